/*
 * Shows the app's open source licenses in a WebView. onCreate picks the dark or light HTML
 * template asset from the theme name, reads it and licenses.html through getString, inserts the
 * licenses into the template with String.format and loads the result; links to http or https
 * addresses open in an external viewer.
 */
package com.bridavik.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.BridavikPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class OpenSourceLicenses extends Activity {
	private int mCurrentTheme;
     
    /**
     * Overloads Activity.getString with a String parameter and reads the named asset as UTF-8;
     * readLine drops line terminators, so "a\nb" comes back as "ab".
     */
    public String getString(String fileName) throws IOException {
        BufferedReader in = null;
        StringBuilder contentBuilder = new StringBuilder();
        
        in = new BufferedReader(new InputStreamReader(getAssets().open(fileName), "UTF-8"));
        
        String line;
        while ((line = in.readLine()) != null) {
            contentBuilder.append(line);
        }
        
        in.close();
        
        return contentBuilder.toString();
    }
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// set and apply the current theme
	    setTheme(mCurrentTheme = ((BridavikApplication)BridavikApplication.getApp(this)).getPrefs().getSelectedTheme());
	    super.onCreate(savedInstanceState);

        WebView wv = new WebView(this);
        BridavikPreferences.ThemeName theme = ((BridavikApplication)BridavikApplication.getApp()).getPrefs().getThemeName();
        String file = "licenses_light.html";
        if (theme == BridavikPreferences.ThemeName.DARK) {
            file = "licenses_dark.html";
        }
 
        try {
            String html = getString(file);
            String licenses = getString("licenses.html");
            // The template drives the formatting, so it needs one %s and any literal percent sign
            // written as %%; a percent sign inside licenses.html is harmless because it is the
            // argument.
            html = String.format(html, licenses);
            wv.loadData(html, "text/html; charset=UTF-8", null);
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // && binds tighter than ||, so a null url matches neither test and the WebView
                    // handles it.
                    if (url != null && url.startsWith("http://") ||
                        url != null && url.startsWith("https://")) {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                    return false;
                }
            });
        	
            setContentView(wv);
        } catch (IOException e) {
            // After a failed read the content view is never set, though the title is still applied
            // below.
            e.printStackTrace();
        }
        
        setTitle(CrashAvoidanceHelper.getText(this, R.string.pref_source_licenses));
    }
 
}

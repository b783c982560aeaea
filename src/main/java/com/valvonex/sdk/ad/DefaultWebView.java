/*
 * Builds the WebView used to render ads. It fills and centers in a RelativeLayout parent, is
 * transparent, and has JavaScript and DOM storage on. Media may autoplay, caching is off, and
 * file-URL cross access is blocked. The constructor is private, so instances come only from
 * create(), which picks the context by API level.
 */
package com.valvonex.sdk.ad;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.valvonex.sdk.util.Config;

public class DefaultWebView extends WebView {

    /**
     * The layout params are RelativeLayout params, so the view expects a RelativeLayout parent.
     */
    private DefaultWebView(Context context) {
        super(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(layoutParams);
        getSettings().setJavaScriptEnabled(true);// enable JS
        int SDK_INT = Build.VERSION.SDK_INT;
        // Lets ad media play without a user tap.
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Together with clearCache(true) at the end, each view loads its content fresh.
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (SDK_INT >= 21) {
            // Only on API 21 and up, where the mixed-content setting exists.
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        getSettings().setDomStorageEnabled(true);
        getSettings().setAppCacheEnabled(true);
        getSettings().setLoadsImagesAutomatically(true);
        getSettings().setAllowUniversalAccessFromFileURLs(false);
        getSettings().setAllowFileAccessFromFileURLs(false);
        // A fully transparent background lets the ad creative show whatever is behind it.
        this.setBackgroundColor(0x00000000);
        // This is a static setting, so it applies to every WebView in the app process. It is on
        // whenever the SDK log level is 1 or higher.
        WebView.setWebContentsDebuggingEnabled(Config.getLogLevel() >= 1);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setWebChromeClient(new WebChromeClient());
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        clearCache(true);
    }

    public static DefaultWebView create(Context context) throws Exception {
        // On API 21 through 25, the view is built from a context created with a new, empty
        // Configuration; other levels use the given context as is. Failures propagate as the
        // declared Exception.
        if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT <= 25) {
            return new DefaultWebView(context.createConfigurationContext(new Configuration()));
        } else {
            return new DefaultWebView(context);
        }
    }
}

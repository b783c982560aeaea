/*
 * Shows a static map picture for one coordinate. onCreate reads latitude and longitude from the
 * intent, builds a Google Static Maps URL as wide as the display and 200 dp high, and hands it to
 * ImageCache with an MD5 of the coordinates as cache key; the E6 helpers convert between degrees
 * and millionths of a degree.
 */
package com.bridavik.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.helper.UIHelper;
import com.bridavik.ui.ImageCache;
import com.solronex.helper.util.SimpleMD5;

public class LocationActivity extends Activity {

    private double lat;
    private double lon;
    public static final  String KEY_LATITUDE = "latitude";
    public static final  String KEY_LONGITUDE = "longitude";

    private boolean showMyLocation = true;

    private int mCurrentTheme;
    
    ImageView mapView;

    /**
     * The coordinates are read and showMyLocation cleared only when both keys are present;
     * otherwise lat and lon keep their values, 0.0 on first use.
     */
    private void parseIntentExtras(Intent intent) {
        Bundle bundle  = intent.getExtras();
        if (bundle != null && bundle.containsKey(KEY_LATITUDE)&& bundle.containsKey(KEY_LONGITUDE)) {
            lat = bundle.getDouble(KEY_LATITUDE);
            lon = bundle.getDouble(KEY_LONGITUDE);
            showMyLocation = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// set and apply the current theme
	    setTheme(mCurrentTheme = ((BridavikApplication)BridavikApplication.getApp(this)).getPrefs().getSelectedTheme());
	    setContentView(R.layout.map_layout);
        super.onCreate(savedInstanceState);
        mapView = (ImageView) findViewById(R.id.mapview);
        parseIntentExtras(getIntent());

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        int width = disp.getWidth();
        // The key is the two numbers' text joined without a separator, so 1.5 and 2.0 hash
        // "1.52.0".
        String md5data = SimpleMD5.MD5(String.valueOf(lat)+String.valueOf((lon)));
        String url = getMapUrlForLocation(lat,lon, width, UIHelper.dpValueToPixels(this, 200));
        
        ImageCache.assignRemoteImageToIcon(md5data, url, mapView, new Handler(), width, false);       
        
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        parseIntentExtras(intent);

    }

    public static double E6ToDegree(int e6){
        return (((double)e6 )/1000000);        
    }

    /**
     * The cast truncates toward zero, so 47.1234567 becomes 47123456.
     */
    public static int degreeToE6(double degree){
        return (int)(degree * 1000000);
    }

    public static String getMapUrlForLocation(double latitude, double longitude,
            int width,
            int height) {
    	
    	// For 1.5, 2.0, 720 and 400 this gives center=1.5,2.0, size=720x400 and a red marker at
    	// the same point, %7C being the encoded pipe before the marker location.
    	return "http://maps.googleapis.com/maps/api/staticmap?" +
		"center=" + latitude + "," + longitude + "&" + 
		"zoom=14&" + "size=" + width + "x" + height + "&" + "sensor=false&" + 
		"markers=color:red%7C"+ latitude + "," + longitude;
    
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
}

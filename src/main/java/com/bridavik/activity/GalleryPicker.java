package com.bridavik.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.net.api.AnalyticsHelper;

public class GalleryPicker extends Activity {
	Context baseContext;
	private int mCurrentTheme;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked; any result other than RESULT_OK, including backing out
		// of the chooser, becomes a cancel with no data.
		if( resultCode == Activity.RESULT_OK ) {
			// all good
			setResult(Activity.RESULT_OK, data);
		}
		else {
			setResult(Activity.RESULT_CANCELED);
		}	
		finish();
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// set and apply the current theme
	    setTheme(mCurrentTheme = ((BridavikApplication)BridavikApplication.getApp(this)).getPrefs().getSelectedTheme());
		super.onCreate(savedInstanceState);
		
		baseContext = getBaseContext();

		Intent intent = new Intent(); 
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, CrashAvoidanceHelper.getText(this, R.string.get_picture)), 1);
	}

	@Override 
	protected void onStart() {
		super.onStart();
		AnalyticsHelper.getInstance().startSession(this);
	}

	@Override
	protected void onStop() { 
		super.onStop();
		AnalyticsHelper.getInstance().endSession(this);
	}

}

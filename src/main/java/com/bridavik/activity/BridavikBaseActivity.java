package com.bridavik.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.bridavik.BridavikApplication;

/**
 * Base of the app's screens. It applies the theme chosen in the preferences and closes the screen
 * when the action bar's home/up button is tapped.
 */
public class BridavikBaseActivity extends AppCompatActivity {

	/**
	 * Page size of every "load more" request for older tweets (timeline, mentions, profile
	 * tweets, favorites).
	 */
	public static final int MAX_LOAD_MORE = 20;

	protected BridavikApplication app;

	/**
	 * Screen name of the user a screen is about; subclasses fill it, e.g. from the intent.
	 */
	protected String username;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate, so the support action bar and the layout
		// are built with it.
		app = BridavikApplication.getApp(this);
		setTheme(app.getPrefs().getSelectedTheme());
		super.onCreate(savedInstanceState);
	}

	/**
	 * The home/up button closes the screen and returns to the one below it. Other items go to the
	 * default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

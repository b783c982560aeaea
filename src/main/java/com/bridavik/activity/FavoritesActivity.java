/*
 * Shows favorites through a FavoriteFragment built from the launching intent's extras and handed
 * to the base class's setFragment, with getTitleResId supplying the screen title.
 */
package com.bridavik.activity;

import android.os.Bundle;

import com.bridavik.R;
import com.bridavik.fragments.twitterprofile.FavoriteFragment;

public class FavoritesActivity extends BridavikBaseInfoActivity {
	private final String TAG = "FavoritesActivity";
	public FavoritesActivity() {
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Bundle args = getIntent().getExtras();
        FavoriteFragment ff = FavoriteFragment.newInstance(args);
		setFragment(ff);
	}

	@Override
	protected int getTitleResId() {
		return R.string.general_favorites;
	}
	
	/**
	 * Search text changes are ignored on this screen.
	 */
	@Override
	protected void onSearchTextChanged(CharSequence s) {
	}


}

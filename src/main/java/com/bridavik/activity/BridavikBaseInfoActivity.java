package com.bridavik.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bridavik.R;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.ThemeHelper;

/**
 * Base of the screens that show one list about a user (followers, following, favorites, lists,
 * muted). It hosts a single fragment below an optional quick-search box, whose typed text goes to
 * onSearchTextChanged. The box is offered when the intent carries EXTRA_QUICK_SEARCH.
 */
public abstract class BridavikBaseInfoActivity extends BridavikBaseActivity {

	private static final String EXTRA_QUICK_SEARCH = "EXTRA_QUICK_SEARCH";

	/**
	 * Title text resolved from getTitleResId() in onCreate and shown in the action bar; subclasses
	 * that build their own header may read it.
	 */
	protected String pendingTitle;

	private EditText mQuickSearchBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_base_info);

		pendingTitle = CrashAvoidanceHelper.getString(this, getTitleResId());
		ThemeHelper.ActionBarStyling(app, this, pendingTitle, getSupportActionBar(), true);

		mQuickSearchBox = (EditText) findViewById(R.id.quick_search_box);
		mQuickSearchBox.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				onSearchTextChanged(s);
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * The new intent replaces the old one, so isQuickSearchEnabled reads its extras, and the
	 * quick-search box is shown or hidden to match.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (isQuickSearchEnabled()) {
			showQuickSearch();
		} else {
			hideQuickSearch();
		}
	}

	/**
	 * Puts the fragment into the container, replacing any fragment already there (such as one
	 * restored after a configuration change), so only the given instance is shown.
	 */
	public void setFragment(Fragment f) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, f);
		ft.commit();
	}

	protected abstract int getTitleResId();

	/**
	 * Called with the full text of the quick-search box on every change.
	 */
	protected abstract void onSearchTextChanged(CharSequence s);

	protected boolean isQuickSearchEnabled() {
		return getIntent().getBooleanExtra(EXTRA_QUICK_SEARCH, false);
	}

	protected void showQuickSearch() {
		mQuickSearchBox.setVisibility(View.VISIBLE);
		mQuickSearchBox.requestFocus();
	}

	protected void hideQuickSearch() {
		mQuickSearchBox.setVisibility(View.GONE);
	}

	protected void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}
}

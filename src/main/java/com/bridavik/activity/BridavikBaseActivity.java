package com.bridavik.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridavik.BridavikApplication;
import com.bridavik.dialog.DialogFactory;
import com.bridavik.fragments.base.BaseBridavikFragment;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.net.legacytasks.base.UIInteractionListener;

/**
 * Base of the app's screens. It applies the theme chosen in the preferences and closes the screen
 * when the action bar's home/up button is tapped. It is the UIInteractionListener every hosted
 * BaseBridavikFragment requires: a loading bar on top of the content, a modal progress dialog,
 * error dialogs and messages, and timeline refresh and redraw of the shown fragments.
 */
public class BridavikBaseActivity extends AppCompatActivity implements UIInteractionListener {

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

	/**
	 * Thin progress bar laid over the top of the content; created on first use.
	 */
	private ProgressBar mLoadingBar;

	private ProgressDialog mModalLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate, so the support action bar and the layout
		// are built with it.
		app = BridavikApplication.getApp(this);
		setTheme(app.getPrefs().getSelectedTheme());
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		hideModalLoadingDialog();
		super.onDestroy();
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

	/**
	 * Shows the loading bar, running until hideLoadingBar; a text, given as resource id (-1 for
	 * none) or string, is shown as a message.
	 */
	@Override
	public void showLoadingBar(final int txtId, final String txt) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				if (mLoadingBar == null) {
					ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
					mLoadingBar = new ProgressBar(BridavikBaseActivity.this, null, android.R.attr.progressBarStyleHorizontal);
					content.addView(mLoadingBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
				}
				mLoadingBar.setIndeterminate(true);
				mLoadingBar.setVisibility(View.VISIBLE);

				if (txt != null) {
					CrashAvoidanceHelper.showToast(BridavikBaseActivity.this, txt);
				} else if (txtId != -1) {
					CrashAvoidanceHelper.showToast(BridavikBaseActivity.this, getTxt(txtId).toString());
				}
			}
		});
	}

	/**
	 * Turns the loading bar into a determinate one at val percent.
	 */
	@Override
	public void updateLoadingBarProgress(final int val) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mModalLoadingDialog != null) {
					mModalLoadingDialog.setProgress(val);
				}
				if (mLoadingBar != null) {
					mLoadingBar.setIndeterminate(false);
					mLoadingBar.setMax(100);
					mLoadingBar.setProgress(val);
				}
			}
		});
	}

	@Override
	public void hideLoadingBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mLoadingBar != null) {
					mLoadingBar.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Asks the fragment the user sees to reload its content.
	 */
	@Override
	public void updateTimeline() {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BaseBridavikFragment.BROADCAST_REFRESH));
	}

	/**
	 * Redraws the lists of the shown fragments from the items they already hold.
	 */
	@Override
	public void redrawTimeline() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (Fragment fragment : getSupportFragmentManager().getFragments()) {
					if (fragment instanceof BaseBridavikFragment && fragment.isAdded()
							&& ((BaseBridavikFragment) fragment).getListAdapter() instanceof BaseAdapter) {
						((BaseAdapter) ((BaseBridavikFragment) fragment).getListAdapter()).notifyDataSetChanged();
					}
				}
			}
		});
	}

	@Override
	public CharSequence getTxt(int id) {
		return getText(id);
	}

	/**
	 * A progress dialog the user can't dismiss, with the text of id followed by msg when given.
	 */
	@Override
	public void showModalLoadingDialog(final int id, final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				CharSequence text = getTxt(id);
				if (msg != null) {
					text = text + " " + msg;
				}
				if (mModalLoadingDialog == null) {
					mModalLoadingDialog = new ProgressDialog(BridavikBaseActivity.this);
					mModalLoadingDialog.setCancelable(false);
				}
				mModalLoadingDialog.setMessage(text);
				mModalLoadingDialog.show();
			}
		});
	}

	@Override
	public void hideModalLoadingDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mModalLoadingDialog != null) {
					mModalLoadingDialog.dismiss();
					mModalLoadingDialog = null;
				}
			}
		});
	}

	/**
	 * An error dialog titled with title, saying err and, when given, the details on a new line.
	 */
	@Override
	public void showErrorDialog(final int title, final int err, final String errDetails) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				String message = getTxt(err).toString();
				if (errDetails != null) {
					message = message + "\n" + errDetails;
				}
				Dialog dialog = DialogFactory.createErrorDialog(BridavikBaseActivity.this, message, getTxt(title).toString());
				CrashAvoidanceHelper.showDialog(dialog);
			}
		});
	}

	/**
	 * A short message: the given text, or else the text of the resource title.
	 */
	@Override
	public void showMessage(int title, String message) {
		CrashAvoidanceHelper.showToast(this, message != null ? message : getTxt(title).toString());
	}
}

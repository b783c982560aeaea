/*
 * Lets the user pick a recipient screen name from an autocomplete field backed by
 * AutoCompleteFriendsAdapter. A suggestion click, the Done button, the IME Done action or Enter
 * passes the choice to the abstract onUserSelect. The refresh button toggles a SyncFriendsTask.
 * That task reports through the UIInteractionListener built here, which swaps the Done and Cancel
 * buttons for a progress layout and back again. setText and disableUpdateFollowers only store
 * flags. They must be called before the dialog is shown: onStart reads pendingText and onCreate
 * reads followersUpdateDisabled.
 */
package com.bridavik.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.model.twitter.User;
import com.bridavik.net.legacytasks.base.TaskParams;
import com.bridavik.net.legacytasks.base.UIInteractionListener;
import com.bridavik.net.tasks.SyncFriendsTask;
import com.bridavik.ui.adapter.AutoCompleteFriendsAdapter;
import com.solronex.async.AsyncTask;

import java.util.List;

public abstract class AutoCompleteDialog extends Dialog {

	AutoCompleteFriendsAdapter friendsAdapter;
	UIInteractionListener interactionListener;
	FrameLayout progressLayout;
	TextView progressText;
	ProgressBar progressBar;
	Context context;

	AutoCompleteTextView recipientInput;
	Button doneButton;
	Button refreshButton;
	Button cancelButton;
	
	/**
	 * Holds the text applied to the input in onStart, so setText works before the views exist.
	 */
	String pendingText = "";
	/**
	 * Read once in onCreate to hide the refresh button. hideModalLoadingDialog also resets it to
	 * false.
	 */
	boolean followersUpdateDisabled = false;

	private BridavikApplication application;
	/**
	 * Non-null from the moment a sync is started here. The refresh handlers use it to choose
	 * between starting a sync and cancelling one.
	 */
	SyncFriendsTask syncFriendsTask;

	public AutoCompleteDialog(Context context) {
		super(context);
		this.context = context;
	}


	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		application = BridavikApplication.getApp();

		final TwitterApiPlus api = application.getCachedApi();

		setContentView(R.layout.dialog_autocomplete);

		// The listener's methods read the view fields only when called, so the views just have to
		// be found before the sync task reports.
		setupUIInteractionListener();

		setTitle(CrashAvoidanceHelper.getText(context, R.string.dialogtitle_autocomplete));

		recipientInput = (AutoCompleteTextView) findViewById(R.id.recipient);

		progressBar = (ProgressBar)findViewById(R.id.progressbar);
		progressLayout = (FrameLayout)findViewById(R.id.progress_layout);

		progressText = (TextView)findViewById(R.id.progresstext);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		// Loads followers from the database off the main thread. Once that finishes, onPostExecute
		// creates the adapter and attaches it to the input.
		new AsyncTask<Void,Void,List<User>>() {

			@Override
			protected void onPostExecute(List<User> result) {
				friendsAdapter = new AutoCompleteFriendsAdapter(AutoCompleteDialog.this.getContext());
				recipientInput.setAdapter(friendsAdapter);
			}

			@Override
			protected List<User> doInBackground(Void... params) {
				return api.DBgetFollowers();
			}
		}.execute();

		recipientInput.setAdapter(friendsAdapter);
		recipientInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView av, View view, int position, long id) {

				// Suggestion clicks can arrive before the background load has created the adapter,
				// and an item can be null. Both cases are ignored.
				if( friendsAdapter == null)
					return;

				if (friendsAdapter.getItem(position) == null)
					return;

				// A picked suggestion sends the user's screenName rather than the text shown in
				// the field.
				onUserSelect(((User) friendsAdapter.getItem(position)).screenName);

				AutoCompleteDialog.this.dismiss();
			}
		});

		doneButton = (Button) findViewById(R.id.buttonDone);
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onUserSelect(recipientInput.getText().toString());
				AutoCompleteDialog.this.dismiss();
			}
		});

		refreshButton = (Button) findViewById(R.id.buttonRefresh);
		if(followersUpdateDisabled){
			refreshButton.setVisibility(View.GONE);
		}else{
			refreshButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The first click starts a sync and turns the button into a stop button. A
					// click while syncFriendsTask is set cancels it with interruption and restores
					// the label.
					if(syncFriendsTask != null ){
						syncFriendsTask.cancel(true);
						syncFriendsTask = null;
						refreshButton.setText(R.string.refresh_list_of_followers);
					}else{
						onRefreshClick();
						refreshButton.setText(R.string.dialogtitle_autocomplete_stop);
					}
				}
			});
		}

		cancelButton = (Button) findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AutoCompleteDialog.this.dismiss();
			}
		});
	}

	private void onRefreshClick() {
		// Sets the active account's stored last friends sync timestamp to 0 before the task
		// starts.
		application.getPrefs().setLastFriendsSyncTimestamp(AccountManager.getInstance().getActiveAccount(), 0L);

		Log.i("AutoCompleteDialog","SyncFriendsTask requested");
		syncFriendsTask = new SyncFriendsTask();
		// The task reports progress through interactionListener, which drives the progress layout
		// and button visibility.
		syncFriendsTask.execute(interactionListener, new TaskParams(application, AccountManager.getInstance().getActiveAccount(), getContext()));
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		// Enter passes the typed text to onUserSelect but does not dismiss the dialog, while Back
		// does dismiss it. Any other key returns false so default handling runs.
		if (keyCode == KeyEvent.KEYCODE_ENTER){
			onUserSelect(recipientInput.getText().toString());
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			AutoCompleteDialog.this.dismiss();
			return true;
		}

		return false;
	}

	@Override
	public void onStart() {
		// Runs on every start, so the field is reset to pendingText each time the dialog is shown.
		recipientInput.setText(pendingText);
		recipientInput.requestFocus();
		try {
			// Puts the cursor at the end of the text. Any exception from setSelection is
			// swallowed.
			recipientInput.setSelection(pendingText.length(), pendingText.length());
		} catch (Exception silent) {
		}
		recipientInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME Done does the same as the Done button: submit the text, then dismiss.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onUserSelect(recipientInput.getText().toString());
					AutoCompleteDialog.this.dismiss();
					return true;
				}
				return false;
			}
		});
	}


	public void setText(String text) {
		// A lone "@" becomes an empty field. Any other text is kept as is, and text must not be
		// null.
		if(!text.equals("@")){
			this.pendingText = text;
		}else{
			this.pendingText = "";
		}
	}

	private void setupUIInteractionListener() {
		interactionListener = new UIInteractionListener() {

			ProgressDialog progressDialog;
			
			// Only the modal loading and progress methods have effects here. The others are
			// deliberate no-ops for this dialog.
			public void showErrorDialog(int whichDialog, int errorTitle, String errorMessage) {}
			public CharSequence getTxt(int textid) {
				return CrashAvoidanceHelper.getText(context, textid);
			}

			// Restores the input controls after a sync and clears followersUpdateDisabled. It also
			// resets the label and attaches the same start/stop toggle used in onCreate.
			public void hideModalLoadingDialog() {
				progressLayout.setVisibility(View.GONE);
				doneButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
				followersUpdateDisabled = false;
				refreshButton.setText(R.string.refresh_list_of_followers);
				refreshButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(syncFriendsTask != null ){
							syncFriendsTask.cancel(true);
							syncFriendsTask = null;
							refreshButton.setText(R.string.refresh_list_of_followers);
						}else{
							onRefreshClick();
							refreshButton.setText(R.string.dialogtitle_autocomplete_stop);
						}
					}
				});
				recipientInput.setEnabled(true);
			}

			public void hideLoadingBar() {				
			}

			public void showLoadingBar(int loadingText, String accountName) {
			}

			// The refresh button stays visible during the sync so it can act as the stop button.
			public void showModalLoadingDialog(int loadingText, String accountName) {
				progressLayout.setVisibility(View.VISIBLE);
				doneButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				recipientInput.setEnabled(false);
			}

			public void showMessage(int formatString, String msg) {}

			// The value is used as an absolute percentage, not a delta. For example, 40 sets the
			// bar to 40 and the text to "40%".
			public void updateLoadingBarProgress(int increment) {
				Log.i("AutoCompleteDialog","Progess "+increment);
				progressBar.setProgress(increment);
				progressText.setText(increment+"%");
			}

			public void updateTimeline() {}

			public void redrawTimeline() {}
		};		
	}

	public abstract void onUserSelect(String user);

	public void disableUpdateFollowers(){
		this.followersUpdateDisabled = true;
	}

	/**
	 * onCreate overwrites this field with BridavikApplication.getApp(), so only a call after
	 * creation affects onRefreshClick.
	 */
	public void setApplication(BridavikApplication application) {
		this.application = application;
	}
}

/*
 * Runs the mute and unmute flows for user, hashtag and client terms by showing dialogs,
 * normalizing typed text into a prefixed term ('@', '#' or '%') and handing the slow work to
 * background threads. Muting goes from mute() to a dialog, then to onMuteConfirmed, which checks
 * for a self-mute and an existing mute on the calling thread. A worker then resolves users through
 * Twitter and starts MuteTermTask, which stores the mute, may tweet a notice, mutes users on
 * Twitter, reports analytics and broadcasts the change. Unmuting removes the stored term at once
 * and does the Twitter unmute and analytics on separate threads. An optional MuteActionListener,
 * read at each callback, hears how each step ends.
 */
package com.bridavik.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.dao.sqlite.UTDatabaseOpenHelper;
import com.bridavik.fragments.echofragments.HomeTimelineFragment;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.model.twitter.User;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.AnalyticsHelper;
import com.bridavik.ui.adapter.AutoCompleteClientsAdapter;
import com.bridavik.ui.adapter.AutoCompleteEmptyAdapter;
import com.bridavik.ui.adapter.AutoCompleteFriendsAdapter;
import com.bridavik.ui.adapter.AutoCompleteHashTagsAdapter;
import com.bridavik.ui.widgets.MyEditText;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

/**
 * One instance serves one activity: its dialogs, toasts, broadcasts and system services all go
 * through the activity passed to the constructor.
 */
public class MuteHelper {

    private final static String TAG = "MuteHelper";
    
    /**
     * Term kinds, recovered from a term's first character by getTermType; UNDFINED covers
     * everything else, including null and empty text.
     */
    public enum MuteTermType {
        USER, HASHTAG, CLIENT, UNDFINED
    }

    /**
     * Callbacks of the flows. continued fires once a dialog is confirmed, before any work.
     * canceled fires on cancel, back-out or a self-mute. muted and unmuted get the prefixed term.
     * error is called from the lookup thread and is not posted to the UI thread.
     */
    public interface MuteActionListener {
        public void continued();
        public void canceled();
        public void unmuted(String muteString, MuteTermType termType);
        public void muted(String muteString, MuteTermType termType);
        public void error();
    }
    
    /**
     * Dialog id passed to CrashAvoidanceHelper.showDialog when MuteTermTask is cancelled.
     */
    private final int DIALOG_CONNECTION_TIMEDOUT = 391;
    /**
     * Dialog id passed to CrashAvoidanceHelper.showDialog when MuteTermTask ends with a null
     * result.
     */
    private final int DIALOG_ERROR = 1;
    private Activity mActivity;
    private BridavikApplication mApplication;
    private LayoutInflater mLayoutInflater;
    private UTDatabaseOpenHelper mDbHelper;
    /**
     * Set by initDb to the shared database held by TwitterApiPlus.
     */
    private SQLiteDatabase mDb;

    /**
     * One suggestion adapter per term type, picked by selectAutoCompleteAdapter; the empty adapter
     * stands for UNDFINED.
     */
    private AutoCompleteFriendsAdapter mFriendsAdapter;
    private AutoCompleteHashTagsAdapter mHashtagsAdapter;
    private AutoCompleteClientsAdapter mClientsAdapter;
    private AutoCompleteEmptyAdapter mEmptyAdapter;
    
    private MuteActionListener mListener;
    
    private SQLiteDatabase getDatabase() {
        if (mDb == null && !mDb.isOpen()) {
            mDb = mDbHelper.getWritableDatabase();
        }
        
        return mDb; 
    }
    
    /**
     * Builds all four adapters on every call. With populate true it also asks AutoCompleteHelper
     * to refresh the friends, hashtag and client data, passing null for the remaining arguments.
     */
    private void initAutoCompleteAdapters(boolean populate) {
        mHashtagsAdapter = new AutoCompleteHashTagsAdapter(getActivity());
        mFriendsAdapter = new AutoCompleteFriendsAdapter(getActivity());
        // Turns off the "include yourself" option on friend suggestions.
        mFriendsAdapter.setIncludeYourself(false);
        mClientsAdapter = new AutoCompleteClientsAdapter(getActivity());
        mEmptyAdapter = new AutoCompleteEmptyAdapter(getActivity());
        
        if (populate) {
            AutoCompleteHelper.updateFriends(mApplication, null, null);
            AutoCompleteHelper.updateHashtags(null, null);
            AutoCompleteHelper.updateClients(null, null);            
        }
    }
    
    /**
     * mActivity is assigned first because getActivity() is used right away for the inflater and
     * for every adapter.
     */
    public MuteHelper(Activity activity, boolean prepareAutoCompleteAdapters) {
        mActivity = activity;
        mApplication = BridavikApplication.getApp();
        mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        initDb();
        initAutoCompleteAdapters(prepareAutoCompleteAdapters);
    }
    
    private MuteTermType getTermType(String term) {
        if (term != null) {
            char first = ' ';
            if (term.length() > 0) {
                first = term.charAt(0);
            }
            if (first == '@') {
                return MuteTermType.USER;
            } else if (first == '#') {
                return MuteTermType.HASHTAG;
            } else if (first == '%') {
                return MuteTermType.CLIENT;
            }
        }
        
        return MuteTermType.UNDFINED;
    }
    
    /**
     * Gives the input field the suggestions and hint that match the term type; UNDFINED clears the
     * hint. It is used only when the field is editable, meaning no default value was given.
     */
    private void selectAutoCompleteAdapter(MyEditText field, MuteTermType adapterType) {
        switch (adapterType) {
        case USER:
            field.setAdapter(mFriendsAdapter);
            field.setHint(R.string.hint_mute);
            break;
            
        case HASHTAG:
            field.setAdapter(mHashtagsAdapter);
            field.setHint(R.string.hint_mute_keyword);
            break;
            
        case CLIENT:
            field.setAdapter(mClientsAdapter);
            field.setHint(R.string.hint_mute_client);
            break;
        
        case UNDFINED:
            field.setAdapter(mEmptyAdapter);
            field.setHint("");
            break;
        }
    }
    
    final String wrapTerm(String term, MuteTermType termType) {
        String wrappedTerm = "";
        
        if (term != null) {
            // ' ' serves as the "no first character" marker, so both "" and any text that starts
            // with a space skip wrapping and come back unchanged: " x" stays " x".
            char first = ' ';
            if (term.length() > 0) {
                first = term.charAt(0);
            }
            if (first != ' ') {
                switch (termType) {
                
                case USER:
                    wrappedTerm = term;
                    if (first != '@') {
                        wrappedTerm = "@" + wrappedTerm;
                    }
                    break;
                  
                case HASHTAG: 
                    wrappedTerm = term.toLowerCase();
                    if (first != '#') {
                        wrappedTerm = "#" + wrappedTerm;
                    }
                    break;
                    
                case CLIENT:
                    wrappedTerm = term.toLowerCase();
                    if (first != '%') {
                        wrappedTerm = "%" + wrappedTerm;
                    }
                    break;
                    
                case UNDFINED:
                    wrappedTerm = "";
                    break;
                }
            } else {
                wrappedTerm = term;
            }
        } 
        
        return wrappedTerm;
    }
    
    /**
     * The active account from AccountManager; the self-mute and already-muted checks go by it.
     */
    private TwitterAccount getSelectedAccount() {
        return AccountManager.getInstance().getActiveAccount();
    }
    
    private void initDb() {
        mDb = TwitterApiPlus.getInstance().getDatabase();
    }

    /**
     * Deletes every row of the muted table for one account. The id is a long joined into the SQL
     * text, so only digits and a possible minus sign reach the statement, which runs through
     * DBHelper.locksafeExecSQL.
     */
    public static void removeAllMutesForAccount(long accountId) {
        SQLiteDatabase db = TwitterApiPlus.getInstance().getDatabase();
        String query = "delete from muted where account_id=" + accountId;
        DBHelper.locksafeExecSQL(db, query);
    }
    
    private void showAlreadyMutedToast(Context context, String alreadyMuted) {
        Toast.makeText(context, context.getString(R.string.toast_already_muted, alreadyMuted), Toast.LENGTH_SHORT).show();
    }
    
    private void showCantMuteYourselfToast(Context context) {
        Toast.makeText(context, context.getString(R.string.toast_cant_mute_yourself), Toast.LENGTH_SHORT).show();
    }
    
    /**
     * One mute request, filled on the worker thread in onMuteConfirmed. term is already prefixed,
     * subterm holds the user's display name for user mutes, and a sendFromAccountId of -1 skips
     * the account switch in doInBackground.
     */
    static class MuteTermTaskParams {
        public String term;
        public String subterm;
        public int sendFromAccountId;
        public boolean sendNotification;
        public String calledFrom;
    }

    /**
     * Outcome handed to onPostExecute: result is "OK" on success and null after a
     * TwitterException; termType is recomputed from the term's prefix.
     */
    static class MuteTermTaskResult {
        public String term;
        public MuteTermType termType;
        public String result;
        public MuteTermTaskResult(String term, MuteTermType termType, String result) {
            this.term = term;
            this.termType = termType;
            this.result = result;
        }
    }

    
    /**
     * Runs one mute off the UI thread, then broadcasts the change, shows an error dialog on
     * failure and calls the listener's muted on the UI thread.
     */
    private class MuteTermTask extends AsyncTask<MuteTermTaskParams, Void, MuteTermTaskResult> {
        
        @Override
        protected void onPreExecute() {
            // Cancel the task if it is still running after 12 seconds
            Thread t = new Thread() {
                // The watchdog thread runs on its own and calls cancel(true) after 12 000 ms,
                // whether or not the task has finished by then.
                public void run() {
                    try {
                        sleep(1000 * 12);
                        MuteTermTask.this.cancel(true);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
            t.start();
        }
        
        @Override
        protected MuteTermTaskResult doInBackground(MuteTermTaskParams... args) {
            String result = null;

            try {
                getApplication().getSoundThemePlayer().playMute();
                getApplication().getCachedApi().muteTerm(args[0].term, args[0].subterm,
                        args[0].sendFromAccountId, true);

                // Looks up the account's position in AccountManager's list from its id, then puts
                // that account on the Twitter API so the calls after this one act as it.
                if (args[0].sendFromAccountId != -1) {
                    AccountManager am = AccountManager.getInstance();
                    TwitterAccount from = am.getAccounts().get(
                            am.getAccountOrderIdFromAccountId(args[0].sendFromAccountId));
                    getApplication().getCachedApi().getTwitterApi().setAccount(from);
                }

                // The notice goes out from the account now set on the Twitter API. Its text is the
                // term followed by the two message strings, with a space between each part.
                if (args[0].sendNotification) {
                    getApplication()
                            .getCachedApi()
                            .getTwitterApi()
                            .sendTweet(
                                    getApplication().getCachedApi().getTwitterApi().getAccount(),
                                    args[0].term + " "
                                            + getResources2().getText(
                                                    R.string.mute_messsage_forever) + " "
                                            + getResources2().getText(R.string.mute_messsage_client),
                                    false, 0, 0, null);
                }

                // Mute in Twitter
                if (args[0].term.startsWith("@")) {
                    // Twitter wants the bare screen name, so "@bob" is sent as "bob"; true mutes
                    // where the unmute flow passes false.
                    getApplication().getCachedApi()
                            .getTwitterApi()
                            .muteUser(
                                    args[0].term.startsWith("@") ? args[0].term.substring(1)
                                            : args[0].term, true);
                }
                try {
                    // false counts muted users and true counts muted hashtags, matching the keys
                    // they are logged under. "total mutes" is their sum, so 3 users and 2 hashtags
                    // log 5.
                    int mutedUserCount = getApplication().getCachedApi().getMutesCount(false);
                    int mutedHashtagCount = getApplication().getCachedApi().getMutesCount(true);
                    AnalyticsHelper.getInstance().event(
                            "muted",
                            AnalyticsHelper.asMap("type",
                                    getTermType(args[0].term),
                                    "source", args[0].calledFrom,
                                    "total mutes",
                                    mutedHashtagCount + mutedUserCount,
                                    "total hashtags",
                                    mutedHashtagCount,
                                    "total users", mutedUserCount));
                    
                    AnalyticsHelper
                            .getInstance()
                            .trackMuted(getTermType(args[0].term), args[0].calledFrom, mutedHashtagCount, 
                                    mutedUserCount);
                } catch (Exception exc) {
                    // Analytics failures are only logged, and the mute still counts as successful.
                    UCLogger.e(TAG, "error syncing mute", exc);
                }
                // Reached only when every Twitter call above returned without a TwitterException.
                result = "OK";
            } catch (TwitterException e) {
                result = null;
            }
            
            MuteTermTaskResult taskResult = null;
            
            if (args.length > 0) {
                taskResult = new MuteTermTaskResult(args[0].term, getTermType(args[0].term), result);
            }
            else {
                taskResult = new MuteTermTaskResult(null, MuteTermType.UNDFINED, result);
            }

            return taskResult;
        }

        /**
         * Runs on the UI thread. Both broadcasts go out even when the mute failed, so receivers
         * reload in either case. The error dialog is shown only for a null result, yet muted still
         * fires for any prefixed term.
         */
        protected void onPostExecute(final MuteTermTaskResult result) {
            ThemeHelper.playMuteSound(getActivity());

            getActivity().sendBroadcast(new Intent(HomeTimelineFragment.MUTE_BRODCAST_RECEIVER));

            // Notify that the mutes were modified
            Intent intent = new Intent("bridavik.broadcast.mutes.modified");
            getActivity().sendBroadcast(intent); 

            String s = result.result;
            if (s != null) {
                UCLogger.i(TAG, s);
            } else {
                CrashAvoidanceHelper.showDialog(getActivity(), DIALOG_ERROR);
            }
            
            // result.term is a wrapped term such as "@bob", "#tag" or "%app", so its type here is
            // known and muted fires; unprefixed text stays UNDFINED and is not reported.
            if (getListener() != null && result.term != null && 
                    result.termType != MuteTermType.UNDFINED) {
                getListener().muted(result.term, result.termType);
            }
        }
 
        /**
         * Shows the timeout dialog when the 12-second watchdog cancels the task.
         */
        protected void onCancelled() {
            UCLogger.i(TAG, "::FlagAbuseTask Cancelled");
            CrashAvoidanceHelper.showDialog(getActivity(), DIALOG_CONNECTION_TIMEDOUT);
        }
    
    }
    
    /**
     * Lets worker threads in onMuteConfirmed show toasts, which must be created on the UI thread.
     */
    private void postToUiThread(Runnable runnable) {
        getActivity().runOnUiThread(runnable);
    }
    
    /**
     * A null term does nothing: no dialog appears and no listener method is called. The term may
     * arrive with or without its prefix, since it is wrapped before it is stored or reported.
     */
    public void unmute(final String term, final MuteTermType termType, 
            final String calledFrom) {
        if (term != null) {
            // Unmute
            new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.appicon_ut)
                    .setTitle(R.string.mute_user_dialog_unmute_title)
                    .setMessage(
                                getResources2().getText(R.string.mute_user_dialog_unmute1) + " "
                                        + term
                                        + getResources2().getText(R.string.mute_user_dialog_ummute2))
                    .setNegativeButton(R.string.general_cancel,
                            new DialogInterface.OnClickListener() {
                                // Cancel button: only the listener is told; nothing is changed.
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    if (getListener() != null) {
                                        getListener().canceled();
                                    }
                                }
                            })
                    .setPositiveButton(R.string.general_ok,
                            new DialogInterface.OnClickListener() {
                                // Order on confirm: continued, local unmute, Twitter unmute
                                // thread, broadcasts, unmuted, analytics thread. None of these
                                // waits for the Twitter call to finish.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (getListener() != null) {
                                        getListener().continued();
                                    }
                                    
                                    // The local unmute is done before the broadcasts below, so
                                    // their receivers read the new state. Stored entries are in
                                    // wrapped form, so the term is wrapped the same way here to
                                    // match the stored row.
                                    getApplication().getCachedApi().unMuteTerm(wrapTerm(term, termType));
                                    // The Twitter unmute runs on a separate thread.
                                    Thread t = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Only user terms are unmuted on Twitter; hashtags and
                                            // clients change only in the stored mutes.
                                            if (termType == MuteTermType.USER) {
                                                try {
                                                    getApplication().getCachedApi()
                                                            .getTwitterApi()
                                                            .muteUser(
                                                                    term.startsWith("@") ? term
                                                                            .substring(1) : term,
                                                                    false);
                                                } catch (TwitterException e) {
                                                    // A Twitter failure is only logged. The stored mute
                                                    // is already gone, and the listener still receives
                                                    // unmuted.
                                                    UCLogger.e(TAG,
                                                            "can't mute/unmute user", e);
                                                }
                                            }
                                        }
                                    });
                                    t.start();

                                    getActivity().sendBroadcast(
                                            new Intent(HomeTimelineFragment.MUTE_BRODCAST_RECEIVER));
                                    Intent intent = new Intent(
                                            "bridavik.broadcast.mutes.modified");
                                    getActivity().sendBroadcast(intent);
                                    
                                    if (getListener() != null) {
                                        // Sends the listener the same prefixed form that was
                                        // removed, for example ("bob", USER) gives "@bob".
                                        String muteString = wrapTerm(term, termType);
                                        getListener().unmuted(muteString, termType);
                                    }
                                
                                    // Report unmute tracking
                                    Thread trackUnmuteThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // These counts are read after the local unmute, so
                                                // they already leave out the removed term.
                                                int mutedUserCount = getApplication().getCachedApi()
                                                        .getMutesCount(false);
                                                int mutedHashtagCount = getApplication().getCachedApi()
                                                        .getMutesCount(true);
                                                AnalyticsHelper
                                                        .getInstance()
                                                        .event(
                                                                "unmuted",
                                                                AnalyticsHelper.asMap(
                                                                        "type",
                                                                        termType,
                                                                        "source",
                                                                        calledFrom,
                                                                        "total mutes",
                                                                        mutedHashtagCount
                                                                                + mutedUserCount,
                                                                        "total hashtags",
                                                                        mutedHashtagCount,
                                                                        "total users",
                                                                        mutedUserCount));
                                                
                                                // Same counts and source as the map event above,
                                                // also passed to the unmute tracker.
                                                AnalyticsHelper
                                                        .getInstance()
                                                        .trackUnmuted(termType, calledFrom, 
                                                                mutedHashtagCount, 
                                                                mutedUserCount);
                                            } catch (Exception exc) {
                                                UCLogger.e(TAG, "error syncing mute settings", exc);
                                            }
                                        }
                                    });
                                    trackUnmuteThread.start();
                                }
                            })
                    .show()
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Attached to the dialog returned by show(), so back presses and outside
                        // touches also report canceled.
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (getListener() != null) {
                                getListener().canceled();
                            }
                        }
                    });
        }
    }

    /**
     * Opens the mute dialog with an empty, editable field and suggestions for the type.
     */
    public void mute(final MuteTermType termType, final String calledFrom) {
        mute(null, termType, calledFrom);
    }

    /**
     * UNDFINED returns at once with no dialog and no callback. A non-empty defaultValue is shown
     * in a disabled field with no suggestions; otherwise the field gets the type's adapter and
     * hint.
     */
    public void mute(final String defaultValue, final MuteTermType termType, 
            final String calledFrom) {
        
        if (termType == MuteTermType.UNDFINED)
            return;

        View layout = getLayoutInflater().inflate(R.layout.dialog_mute, null);

        final MyEditText input = (MyEditText) layout.findViewById(R.id.mute_input);
        if (!TextUtils.isEmpty(defaultValue)) {
            input.setText(defaultValue);
            input.setEnabled(false);
        } else {
            selectAutoCompleteAdapter(input, termType);
        }

        final CheckBox notifyCheckBox = (CheckBox) layout.findViewById(R.id.mute_notify_user);
        // The notify checkbox is shown only for users and starts unchecked either way. For
        // hashtags and clients it stays hidden and unchecked, so sendNotification ends up false.
        boolean alwaysShowNotify = (termType == MuteTermType.USER);
        // Customize color
        if (notifyCheckBox != null) {
            notifyCheckBox.setTextColor(ThemeHelper.getAdditionalThemeParameters()
                    .getCheckboxTextColor());

            if (alwaysShowNotify) {
                notifyCheckBox.setChecked(false);
                notifyCheckBox.setVisibility(View.VISIBLE);
            } else {
                // Default value
                notifyCheckBox.setChecked(false);
                notifyCheckBox.setVisibility(View.GONE);
            }
        }

        // Picks the dialog title by type. An editable hashtag field is prefilled with "#", with
        // the cursor placed after it.
        int titleId = R.string.mute_user_dialog_title;
        switch (termType) {
        case USER:
            titleId = R.string.mute_user_dialog_title;
            break;

        case HASHTAG:
            titleId = R.string.mute_keyword_dialog_title;
            if (TextUtils.isEmpty(defaultValue)) {
                input.setText("#");
                input.moveCursorToTextEnd();
            }
            break;
            
        case CLIENT:
            titleId = R.string.mute_client_dialog_title;
            break;
        }

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.appicon_ut)
                .setTitle((titleId != 0) ? getResources2().getString(titleId) : "")
                .setView(layout)
                .setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (getListener() != null) {
                            getListener().canceled();
                        }
                        // The negative button hides the keyboard itself; the cancel listener below
                        // only notifies the listener.
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                })
                .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // null is passed because a button click already closes the AlertDialog.
                        onMuteConfirmed(input, termType, notifyCheckBox, calledFrom, null);
                    }
                })
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (getListener() != null) {
                                    getListener().canceled();
                                }
                            }
                        })
                .create();

        // The editor listener is attached after create() so it can capture the dialog it must
        // close.
        dialog.show();
        
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {	
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The Done key does not close a dialog on its own, so the dialog is passed in to
				// be dismissed.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onMuteConfirmed(input, termType, notifyCheckBox, calledFrom, dialog);
					return true;
				}
				return false;
			}
		});	
        
    }

    /**
     * Shared by the OK button and the Done key. It closes the dialog and keyboard, calls
     * continued, rejects self-mutes, warns about an existing mute, then resolves the term and
     * starts MuteTermTask on a NetworkManager thread.
     */
    private void onMuteConfirmed(final MyEditText input, final MuteTermType termType, 
            final CheckBox notifyCheckBox, 
            final String calledFrom, AlertDialog dialog) {
        if (dialog != null) {
        	dialog.dismiss();
        }
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        
        if (getListener() != null) {
            getListener().continued();
        }

        String term = input.getText().toString();

        final TwitterAccount account = getSelectedAccount();

        // Compares the raw text with the account's username, with and without "@" and ignoring
        // case. For username "Ann", both "ann" and "@ANN" are rejected, and the listener gets
        // continued followed by canceled.
        if (termType == MuteTermType.USER) {
            if (account.getUsername().equalsIgnoreCase(term)
                    || ("@" + account.getUsername()).equalsIgnoreCase(term)) {
                showCantMuteYourselfToast(input.getContext());
                if (getListener() != null) {
                    getListener().canceled();
                }
                return;
            }
        }

        // These checks take the text as typed, not its wrapped form.
        boolean isMuted = false;
        switch (termType) {
        case USER:
            isMuted = isUserMuted(term, getSelectedAccount().getAccountId());
            break;
        case HASHTAG:
            isMuted = isHashtagMuted(term, getSelectedAccount().getAccountId());
            break;
        case CLIENT:
            isMuted = isClientMuted(term, getSelectedAccount().getAccountId());
            break;
        }

        // Only a toast is shown here; the flow goes on to the background step below.
        if (isMuted) {
            showAlreadyMutedToast(input.getContext(), term);
        }

        NetworkManager.getInstance().executeTask(new Thread(new Runnable() {
            @Override
            public void run() {
                // The text is read again from the field, then wrapped before any lookup, so "bob"
                // is looked up as "@bob".
                String term = input.getText().toString();
                String subterm = null;
                
                term = wrapTerm(term, termType);
                if (termType == MuteTermType.USER) {
                    User user = null;
                    // Any lookup exception is logged and leaves user null, the same as a user that
                    // is not found.
                    try {
                        user = getApplication().getCachedApi().getTwitterApi()
                                .show(term.substring(1));
                    } catch (Exception e) {
                        UCLogger.e(TAG, e.getMessage());
                    }
                    // Unknown user: a toast is posted to the UI thread, error is called from this
                    // thread, and no task starts.
                    if (user == null) {
                        final String finalTerm = term;
                        postToUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                        getActivity(),
                                        getResources2().getText(R.string.info_user_not_found_1)
                                                + " " + finalTerm + " "
                                                + getResources2().getText(
                                                        R.string.info_user_not_found_2),
                                        Toast.LENGTH_LONG).show();
                            }
                        });

                        if (getListener() != null) {
                            getListener().error();
                        }
                        
                        return;
                    }
                    // Replaces the typed name with the screen name Twitter returned, prefixed with
                    // "@", and keeps the display name as the subterm.
                    term = "@" + user.screenName;
                    subterm = user.name;
                }

                final MuteTermTaskParams muteParams = new MuteTermTaskParams();
                muteParams.term = term;
                muteParams.subterm = subterm;
                // The sending account is whichever one TwitterApiPlus holds when this runs.
                muteParams.sendFromAccountId = TwitterApiPlus.getInstance().getAccount().getAccountId();
                muteParams.sendNotification = notifyCheckBox.isChecked();
                muteParams.calledFrom = calledFrom;
                // MuteTermTask is started from this worker thread, not from the UI thread.
                new MuteTermTask().execute(muteParams);
            }
        }));
    }

    protected BridavikApplication getApplication() {
        return mApplication;
    }

    protected LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }

    /**
     * Resources come from the activity passed in, so strings and dialogs follow that activity's
     * configuration.
     */
    protected Resources getResources2() {
        return getActivity().getResources();
    }

    public Activity getActivity() {
        return mActivity;
    }

    public MuteActionListener getListener() {
        return mListener;
    }

    /**
     * Passes the term and account id straight to the cached API; onMuteConfirmed uses this with
     * the raw typed text.
     */
    public boolean isClientMuted(String term, int accountId) {
        return getApplication().getCachedApi().isClientMuted(term,accountId);
    }

    public boolean isHashtagMuted(String term, int accountId) {
        return getApplication().getCachedApi().isHashtagMuted(term,accountId);
    }

    public boolean isUserMuted(String term, int accountId) {
        return getApplication().getCachedApi().isUserMuted(term,accountId);
    }
    
    /**
     * The listener is looked up again at each callback, so it can be replaced while a dialog is
     * open; null silences every callback.
     */
    public void setListener(MuteActionListener listener) {
        mListener = listener;
    }
  
}

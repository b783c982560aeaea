/*
 * Builds the app's Android dialogs through static methods that each configure an
 * AlertDialog.Builder and return the created dialog without showing it. A list-choice dialog draws
 * its items through a nested adapter with an optional font size. A credentials dialog uses a
 * builder subclass that inflates its own layout, wires save, cancel and show-password controls,
 * and passes the entered text to a listener. Confirmation dialogs for retweeting and reporting
 * spam pass the chosen tweet to TwitterHandler, and the rate-limit text is read from the counters
 * held in TwitterApiWrapper.
 */
package com.bridavik.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.bridavik.BridavikApplication;
import com.bridavik.BridavikCustomization;
import com.bridavik.BridavikMain;
import com.bridavik.R;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.net.legacytasks.TwitterHandler;
import com.bridavik.net.legacytasks.base.UIInteractionListener;
import com.bridavik.ui.adapter.TweetAdapter;

import java.text.Format;
import java.text.SimpleDateFormat;

public class DialogFactory {

    /**
     * Supplies the rows of the choice dialog from a plain CharSequence array, with the theme's
     * edit-text colour and an optional size in dip.
     */
    private static final class EllipsisItemsAdapter extends BaseAdapter {

        /**
         * Zero or negative leaves the layout's own text size; createChoiceDialog passes -1 when
         * the caller gives no size.
         */
        private int mFontSize;
        private Context mContext;
        private LayoutInflater mLayoutInflator;
        private CharSequence[] mItems;

        public EllipsisItemsAdapter(Context context) {
            mContext = context;
            mLayoutInflator = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null item array yields an empty list rather than an exception.
            return mItems != null ? mItems.length : 0;
        }

        @Override
        public CharSequence getItem(int position) {
            return mItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public int getFontSize() {
            return mFontSize;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflates a row only when the list has no recycled view, so existing rows are
                // reused and just rebound below.
                convertView = mLayoutInflator.inflate(R.layout.list_item_ellipsis, null);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.text);
            textView.setText(this.getItem(position));

            // Colour is reapplied on every bind, because a recycled row keeps whatever was set for
            // it before.
            textView.setTextColor(ThemeHelper.getAdditionalThemeParameters().getEditTextColor());

            if (getFontSize() > 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getFontSize());
                // getTextSize returns pixels, so the row is at least three text heights tall; for
                // example 16 dip at a density of 2 gives 32 px text and a minimum height of 96 px.
                textView.setMinimumHeight((int)(3*textView.getTextSize()));
            }

            return convertView;
        }

        public void setFontSize(int fontSize) {
            mFontSize = fontSize;
        }

        public void setItems(CharSequence[] items) {
            mItems = items;
        }

    }

    /**
     * Callback for the credentials dialog; the dialog is already dismissed when either method
     * runs.
     */
    public interface CredentialsDialogResultListener {
        public void onCancel();
        public void onSave(String login, String password);
    }

    /**
     * Replaces the standard AlertDialog content with the dialog_credentials layout, which carries
     * its own title, login and password fields and save and cancel buttons.
     */
    private static class CredentialsAlertDialogBuilder extends AlertDialog.Builder {

        private Context mContext;
        private LayoutInflater mLayoutInflater;
        private CharSequence mTitle;
        private CharSequence mLoginTitle;
        private CharSequence mLogin;
        private CharSequence mPassword;
        private EditText mPasswordView;
        private EditText mLoginView;
        private CredentialsDialogResultListener mListener;
        /**
         * Kept from create() so the button handlers can dismiss the dialog they belong to.
         */
        private AlertDialog mCreatedDialog;


        /**
         * The inflater is created only for a non-null context; without it create() skips the
         * custom view and builds a plain dialog.
         */
        protected CredentialsAlertDialogBuilder(Context context) {
            super(context);
            mContext = context;
            if (mContext != null) {
                mLayoutInflater = LayoutInflater.from(mContext);
            }
        }

        /**
         * Dismisses only a dialog that is currently showing.
         */
        private void closeDialog(){
            if((mCreatedDialog != null)&&(mCreatedDialog.isShowing())){
                mCreatedDialog.dismiss();
            }
        }

        @Override
        public AlertDialog create() {
            // All custom content depends on the inflater; if it is null, only super.create() runs.
            if (mLayoutInflater != null) {
                View root = mLayoutInflater.inflate(R.layout.dialog_credentials, null);
                setView(root);

                if(root != null) {

                    // set fields
                    if (mListener != null) {
                        // save
                        final Button saveButton = (Button)root.findViewById(R.id.save);
                        // The save handler reads the two fields when clicked, not when installed,
                        // so it sees the views assigned further down and whatever the user typed;
                        // both values stay null if their view was never found.
                        saveButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                String username = null;
                                String password = null;

                                if (mLoginView != null) {
                                    username = mLoginView.getText().toString();
                                }

                                if (mPasswordView != null) {
                                    password = mPasswordView.getText().toString();
                                }
                                // The dialog is dismissed before the listener runs, so the
                                // listener may open another dialog.
                                closeDialog();
                                mListener.onSave(username, password);


                                    }
                        });

                        // cancel
                       Button cancelButton = (Button)root.findViewById(R.id.cancel);
                        cancelButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                closeDialog();
                                mListener.onCancel();
                            }
                        });

                    }

                    // setTitle is overridden to store the text only, so the title appears solely
                    // in the layout's own header, and an empty title hides that header panel.
                    if (!TextUtils.isEmpty(mTitle)) {
                        TextView title = (TextView)root.findViewById(R.id.alertTitle);
                        title.setText(mTitle);
                    } else {
                        root.findViewById(R.id.topPanel).setVisibility(View.GONE);
                    }

                    // Without a caller label the login field falls back to the general login
                    // string.
                    TextView loginTitleView = (TextView)root.findViewById(R.id.loginTitle);
                    if (!TextUtils.isEmpty(mLoginTitle)) {
                        loginTitleView.setText(mLoginTitle);
                    } else {
                        // set default
                        loginTitleView.setText(CrashAvoidanceHelper.getString(getContext(), R.string.general_login));
                    }

                    // Field references are taken after the button handlers are installed; the
                    // handlers read them only on click, when these are set.
                    mLoginView = (EditText)root.findViewById(R.id.credentials_login);
                    if (!TextUtils.isEmpty(mLogin)) {
                        mLoginView = (EditText)root.findViewById(R.id.credentials_login);
                        mLoginView.setText(mLogin);
                    }

                    mPasswordView = (EditText)root.findViewById(R.id.credentials_password);
                    if (!TextUtils.isEmpty(mPassword)) {
                        mPasswordView.setText(mPassword);
                    }

                    // Toggling the checkbox changes only the password field's input type, so its
                    // text stays as typed.
                    CheckBox showPasswordCheckbox = (CheckBox)root.findViewById(R.id.credentials_show_password);
                    showPasswordCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Adding the visible-password variation makes the characters readable;
                            // unchecking restores the masked text password type.
                            if (isChecked) {
                                int inputType=InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                                mPasswordView.setInputType(inputType);
                            } else {
                                mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            }
                        }
                    });
                }

            }
            // Stored before returning so closeDialog can reach the dialog from the button
            // handlers.
            mCreatedDialog=super.create();
            return mCreatedDialog;
        }

        /**
         * Returns the context passed in the constructor, which create() uses to look up the
         * default login label.
         */
        @Override
        public Context getContext() {
            return mContext;
        }

        /**
         * A null listener leaves the save and cancel buttons without handlers.
         */
        public AlertDialog.Builder setButtonsListener(CredentialsDialogResultListener listener) {
            mListener = listener;
            return this;
        }

        public AlertDialog.Builder setLogin(CharSequence login) {
            mLogin = login;
            return this;
        }

        public AlertDialog.Builder setLoginTitle(CharSequence loginTitle) {
            mLoginTitle = loginTitle;
            return this;
        }

        public AlertDialog.Builder setPassword(CharSequence password) {
            mPassword = password;
            return this;
        }

        /**
         * Stores the title for create() instead of handing it to the standard builder.
         */
        @Override
        public AlertDialog.Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }
    }

    /**
     * Passes -1 as the font size, so rows keep the layout's own text size.
     */
    public final static Dialog createChoiceDialog(Context context, String title, CharSequence[] items,
            DialogInterface.OnClickListener listener, DialogInterface.OnClickListener cancelListener) {
        return createChoiceDialog(context, title, items, -1, listener, cancelListener);
    }

    /**
     * Returns null for a null context instead of building a dialog.
     */
    public final static Dialog createChoiceDialog(Context context, String title, CharSequence[] items, int fontSize,
            DialogInterface.OnClickListener listener, DialogInterface.OnClickListener cancelListener) {

        if (context == null) {
            return null;
        }

        // Both wrappers dismiss the dialog before calling the caller's listener, and tolerate a
        // null listener.
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        };

        DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick(dialog, which);
                }
            }
        };

        // The item listener receives the position of the tapped row as which, while cancel arrives
        // through the negative button.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setTitle(title);
        dialog.setNegativeButton(CrashAvoidanceHelper.getString(context, R.string.general_cancel), cl);
        EllipsisItemsAdapter adapter = new EllipsisItemsAdapter(context);
        adapter.setItems(items);
        adapter.setFontSize(fontSize);
        // setAdapter makes the rows the dialog's list, so tapping one both fires l and closes the
        // choice.
        dialog.setAdapter(adapter, l);

        return dialog.create();
    }

    /**
     * Returns null for a null context; otherwise every value is handed to the builder, whose
     * create() fills the custom layout.
     */
    public final static Dialog createCredentialsDialog(Context context, String title, String loginLabel,
            String login, String password, CredentialsDialogResultListener listener){

        if (context == null){
            return null;
        }

        CredentialsAlertDialogBuilder dialog = new CredentialsAlertDialogBuilder(context);
        dialog.setTitle(title);
        dialog.setLogin(login);
        dialog.setPassword(password);
        dialog.setLoginTitle(loginLabel);
        dialog.setButtonsListener(listener);

        return dialog.create();
    }

    /**
     * The message gets a trailing newline and the positive button has an empty handler, relying on
     * AlertDialog dismissing itself after a button click.
     */
    public final static Dialog createErrorDialog(Context context, String errorTip, String tipText) {
        return new AlertDialog.Builder(context)
                .setIcon(R.drawable.appicon_ut)
                .setMessage(errorTip + "\n")
                .setTitle(tipText)
                .setPositiveButton(R.string.general_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                /* no-op */
                            }
                        }).create();
    }

    /**
     * The message is a string resource id resolved here; retry and cancel are left entirely to the
     * caller's listeners.
     */
    public final static Dialog createLicenseRetryDialog(Activity activity, int errorMessage, DialogInterface.OnClickListener retryListener, DialogInterface.OnClickListener cancelListener) {
        String message = CrashAvoidanceHelper.getString(activity, errorMessage);
        return new AlertDialog.Builder(activity)
                .setIcon(R.drawable.appicon_ut)
                .setTitle(R.string.dialog_license_title)
                .setMessage(message)
                .setPositiveButton(R.string.general_retry, retryListener)
                .setNegativeButton(R.string.general_cancel, cancelListener)
                .create();
    }

    /**
     * Plain informational dialog; the OK handler does nothing beyond the default dismissal.
     */
    public final static Dialog createMsgTooLongDialog(Context ctx) {
        return new AlertDialog.Builder(ctx)
        .setIcon(R.drawable.appicon_ut)
        .setMessage(R.string.dialog_mesage_too_long_text)
        .setTitle(R.string.dialog_mesage_too_long_title)
        .setPositiveButton(R.string.general_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        /* no-op */
                    }
                }).create();
    }

    /**
     * The message body comes from getRateLimitMessage, so it shows the counters as they stand when
     * the dialog is created.
     */
    public final static Dialog createRateLimitDialog(Context context) {
        return new AlertDialog.Builder(context)
        .setIcon(R.drawable.appicon_ut)
        .setMessage(getRateLimitMessage(context))
        .setTitle(R.string.alert_rate_limit_title)
        .setPositiveButton(R.string.general_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        /* no-op */
                    }
                }).create();
    }

    /**
     * Confirms before reporting the tweet as spam; yes passes the tweet, listener and adapter on
     * to TwitterHandler.doReportSpam.
     */
    public final static Dialog createReportSpamDialog(final Activity activity, final Tweet tweet, final UIInteractionListener listener, final TweetAdapter adapter)  {
        return new AlertDialog.Builder(activity)
        .setIcon(R.drawable.appicon_ut)
        .setTitle(R.string.dialog_reportspam)
        .setMessage(R.string.dialog_are_you_sure)
        .setPositiveButton(R.string.alert_dialog_n_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        BridavikApplication app = (BridavikApplication) activity.getApplication();

                        // The application object is cast to the app's own class, which
                        // TwitterHandler needs for the request.
                        TwitterHandler.doReportSpam(app, activity, tweet, listener, adapter);
                    }
                })
                .setNegativeButton(R.string.alert_dialog_n_no,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Confirms a retweet or its reversal before calling TwitterHandler.reTweet.
     */
    public final static Dialog createRetweetAreYouSureDialog(final Activity activity, final Tweet tweet, final TwitterAccount account, final UIInteractionListener listener)  {
        int labelRes = R.string.dialog_retweet;
        // When the tweet is already this account's retweet the title reads unretweet, while the
        // yes action stays the same reTweet call.
        if (TwitterHandler.isMyRetweet(tweet, account)) {
            labelRes = R.string.unretweet;
        }
        return new AlertDialog.Builder(activity)
        .setIcon(R.drawable.appicon_ut)
        .setTitle(labelRes)
        .setMessage(R.string.dialog_are_you_sure)
        .setPositiveButton(R.string.alert_dialog_n_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            BridavikApplication app = (BridavikApplication) activity.getApplication();

                            TwitterHandler.reTweet(app, activity, tweet, account, listener);
                        }
                    })
                    .setNegativeButton(R.string.alert_dialog_n_no,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .create();
    }

    /**
     * Asks for a screen name and opens that user's profile; OK stays disabled while the field
     * holds only whitespace.
     */
    public final static Dialog createSearchUserDialog(final BridavikMain activity)  {

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        final View view = layoutInflater.inflate(R.layout.simple_text_entry_single_line, null);

        final EditText text = (EditText)view.findViewById(R.id.text_edit);
        // Starts empty so the OK button's initial disabled state matches the field.
        text.setText("");

        AlertDialog dialog = new AlertDialog.Builder(activity)
        .setIcon(R.drawable.appicon_ut)
        .setTitle(R.string.dialog_title_search_user)
        .setMessage(R.string.dialog_message_search_user)
        .setView(view)
        .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                EditText editText = (EditText)view.findViewById(R.id.text_edit);

                // The entry is trimmed, so "  name " opens the profile for "name".
                ActivityHelper.showProfile(activity, editText.getText().toString().trim());

                        }
        })
        .setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).create();

        // Buttons exist only once the dialog is shown, so disabling OK and attaching the watcher
        // happen in the show callback.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dlgInterface) {

                AlertDialog dialog = (AlertDialog)dlgInterface;
                // A missing positive button leaves the watcher with nothing to toggle, which
                // afterTextChanged checks first.
                Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (okButton != null) {
                    okButton.setEnabled(false);
                }

                text.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (okButton == null) {

                            return;
                        }

                        // Any non-blank text enables OK; clearing the field or typing only spaces
                        // disables it again.
                        if (s.toString().trim().length()>0) {
                            okButton.setEnabled(true);
                        } else {
                            okButton.setEnabled(false);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                            int count, int after) {


                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                            int before, int count) {


                    }
                });
            }
        });

        return dialog;
    }

    /**
     * The message resource is a format string whose placeholder receives the app's Twitter name;
     * it is formatted only when the lookup returned text.
     */
    public final static Dialog createUnlicensedDialog(Activity activity, int message, DialogInterface.OnClickListener listener) {
        String errorText = CrashAvoidanceHelper.getString(activity, message);

        if (errorText != null) {
            errorText = String.format(errorText, BridavikCustomization.BRIDAVIK_TWITTER_NAME);
        }
        return new AlertDialog.Builder(activity)
                .setIcon(R.drawable.appicon_ut)
                .setTitle(R.string.dialog_license_title)
                .setMessage(errorText)
                .setNegativeButton(R.string.general_close, listener)
                .create();
    }

    /**
     * Combines the rate-limit notice with the maximum, remaining and reset values currently held
     * in TwitterApiWrapper.
     */
    public static String getRateLimitMessage(Context context) {
        // "h:mma" gives a 12-hour time with a marker, such as 3:05PM, in the default locale and
        // time zone.
        Format formatter = new SimpleDateFormat("h:mma");
        return context.getText(R.string.alert_rate_limit)
        + "\n\n"
        + "Maximum Requests: "
        + TwitterApiWrapper.server_rate_max
        + "\n"
        + "Requests Left: "
        + TwitterApiWrapper.server_rate_limit
        + "\n"
        + "Reset at: "
        + formatter.format(Long.valueOf(1000 * (long) TwitterApiWrapper.server_rate_reset));
    }

    /**
     * Static factory; not meant to be instantiated.
     */
    private DialogFactory() {
    }

}

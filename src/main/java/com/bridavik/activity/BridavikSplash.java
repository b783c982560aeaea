/*
 * Sign-in splash screen that gates and starts account setup. onCreate applies the saved theme and
 * starts a background check of remote server switches. It enables the setup button right away, or
 * only after a license check when premium is enabled. The button, or Enter, an unknown key code or
 * D-pad down, records the follow checkbox choice and starts RequestTokenActivity with request code
 * 100; a RESULT_OK for that code marks setup complete and finishes with RESULT_OK. License
 * callbacks cache their outcome in the preferences, and an unlicensed outcome shows a dialog whose
 * dismissal, like the back key, finishes the screen and broadcasts an exit action.
 */
package com.bridavik.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.dialog.DialogFactory;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.net.api.AnalyticsHelper;
import com.bridavik.net.legacytasks.BridavikCheckInService;
import com.bridavik.net.oauth.RequestTokenActivity;
import com.solronex.helper.LicenseHelper;
import com.solronex.helper.UCLogger;

public class BridavikSplash extends Activity {
    final String tag = "BridavikSplash";
    Button setupButton = null;

    /**
     * Read from the TwitterApiPlus singleton when the activity object is constructed, before
     * onCreate runs.
     */
    protected SQLiteDatabase database = TwitterApiPlus.getInstance().getDB();

    private BridavikPreferences prefs;
    /**
     * Dialog ids dispatched by onCreateDialog; the three ids differ, so each case maps to exactly
     * one dialog.
     */
    static final int DIALOG_CONNECTION_FAILED = 1;
    Handler handler;
    private ProgressBar mProgressBar;

    /**
     * Its checked state is saved as the follow preference and sent to analytics on every setup
     * click.
     */
    private CheckBox mFollowBridavikUser;

    private static final int DIALOG_GOTO_MARKET = 1196381263;

    private static final int DIALOG_RETRY = 1380275282;

    /**
     * Built in onCreate before any check starts; its methods run when a license result arrives.
     */
    private LicenseHelper.LicenseCallback mLicenseHelperCallback;

    /**
     * Non-null only after a check was started; used for retries from the retry dialog and released
     * in onDestroy.
     */
    private LicenseHelper.LicenseCheckerData mLicenseCheckerData;

    private BridavikApplication application;

    /**
     * Request code 100 must match the check in onActivityResult, the only place setup is marked
     * complete. The follow choice is stored at click time, even if sign-in is later cancelled.
     */
    private void handleClick() {

        Intent intent = new Intent(this, RequestTokenActivity.class);
        startActivityForResult(intent, 100);

        AnalyticsHelper.getInstance().event("follow_bridavik",
                AnalyticsHelper.asMap("selection", String.valueOf(mFollowBridavikUser.isChecked())));

        AnalyticsHelper.getInstance().trackFollowBridavik(mFollowBridavikUser.isChecked());

        application.getPrefs().setDoFollow(mFollowBridavikUser.isChecked());
    }

    private void initSignUpLink() {
        TextView signUp = (TextView) findViewById(R.id.login_sign_up_here);
        if (signUp != null) {
            signUp.setOnClickListener((new View.OnClickListener() {
                public void onClick(View v) {
                    String url = "https://mobile.twitter.com/signup";
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }));

            Spannable sp = new SpannableString(CrashAvoidanceHelper.getText(this, R.string.login_sign_up_here));
            // Only text after a "?" that is not the first character is coloured: in "New here?
            // Sign up" the span runs from index 9 to the end, colouring " Sign up", while text
            // without a "?" stays plain.
            if (sp.toString().indexOf("?") > 0) {
                sp.setSpan(new ForegroundColorSpan(0xFF0099FF), sp.toString().indexOf("?") + 1, sp.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            signUp.setText(sp);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        UCLogger.i(tag, "onActivityResult");

        if (requestCode == 100) {
            // A cancelled or failed sign-in leaves the splash open so the button can be used
            // again.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                application.getPrefs().setSetupComplete();
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        application = BridavikApplication.getApp(this);
        prefs = application.getPrefs();

        mLicenseHelperCallback = new LicenseHelper.LicenseCallback() {

            // Errors and unsuccessful checks re-enable the button without caching a result, so
            // isLicenseAlreadyChecked stays false and the check runs again on the next launch.
            public void onError() {
                AnalyticsHelper.getInstance().event("license check error", null);
                AnalyticsHelper.getInstance().trackLicenseCheck("error");
                if (setupButton != null) {
                    setupButton.setEnabled(true);
                }
            }

            public void onRetry() {
                AnalyticsHelper.getInstance().event("license check unsuccessfull", null);
                AnalyticsHelper.getInstance().trackLicenseCheck("unsuccessfull");

                if (setupButton != null) {
                    setupButton.setEnabled(true);
                }
            }

            // A granted license is cached as checked and licensed, so later launches skip the
            // check and enable the button at once.
            public void onAllow() {
                if (setupButton != null) {
                    setupButton.setEnabled(true);
                }
                if (prefs != null) {
                    prefs.setLicenseAlreadyChecked(true);
                    prefs.setLicensedVersion(true);
                }
            }

            // An unlicensed result is cached as checked but unlicensed, so every later launch
            // disables the button and shows this dialog without checking again.
            public void onGoToMarket() {

                AnalyticsHelper.getInstance().event("license check pirated", null);
                AnalyticsHelper.getInstance().trackLicenseCheck("pirated");

                CrashAvoidanceHelper.showDialog(BridavikSplash.this, DIALOG_GOTO_MARKET);

                if (prefs != null) {
                    prefs.setLicenseAlreadyChecked(true);
                    prefs.setLicensedVersion(false);
                }

                CrashAvoidanceHelper.showDialog(BridavikSplash.this, DIALOG_GOTO_MARKET);
                // Disable button
                if (setupButton != null) {
                    setupButton.setEnabled(false);
                }
            }

        };
        // The theme is set before super.onCreate and setContentView so the inflated layout uses
        // it.
        setTheme(application.getPrefs().getSelectedTheme());

        super.onCreate(savedInstanceState);
        handler = new Handler();
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_splash);

        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        setupButton = (Button) findViewById(R.id.setup);
        mFollowBridavikUser = (CheckBox) findViewById(R.id.follow_bridavik);
        // The follow option starts checked each time the screen is created.
        mFollowBridavikUser.setChecked(true);

        // Runs on its own thread so the switch check does not block the UI thread; nothing here
        // waits for it to finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
               BridavikCheckInService.checkRemoteServerSwitches(prefs);
            }
        }).start();

        if (prefs != null && prefs.isEnablePremium()) {

            // The first check keeps setup disabled until a callback answers; after that the cached
            // result decides, enabling the button for a licensed install and otherwise disabling
            // it and showing the unlicensed dialog.
            if (!prefs.isLicenseAlreadyChecked()) {
                setupButton.setEnabled(false);
                mLicenseCheckerData = LicenseHelper.check(BridavikSplash.this, mLicenseHelperCallback);
            } else {
                if (!prefs.isLicensedVersion()) {
                    setupButton.setEnabled(false);
                    CrashAvoidanceHelper.showDialog(BridavikSplash.this, DIALOG_GOTO_MARKET);
                } else {
                    setupButton.setEnabled(true);
                }
            }
        } else {
            // Without premium, setup is enabled immediately and no license check runs.
            if (setupButton != null) {
                setupButton.setEnabled(true);
            }
        }

        initSignUpLink();

        AnalyticsHelper.getInstance().event("opened_splash_screen", null);
        AnalyticsHelper.getInstance().trackSplash();

        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick();
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            // The positive button retries the stored check if one exists; the negative button only
            // dismisses.
            case DIALOG_RETRY:
                return DialogFactory.createLicenseRetryDialog(this, R.string.dialog_license_retry_message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (mLicenseCheckerData != null) {
                                    LicenseHelper.retry(mLicenseCheckerData);
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            case DIALOG_GOTO_MARKET:
                Dialog dialog = DialogFactory.createUnlicensedDialog(this, R.string.dialog_license_market_message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // Any dismissal, including through the OK button, ends the splash and broadcasts
                // the "Bridavik.Tabswitch" intent with Action set to exit.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dismissedDialog) {
                        BridavikSplash.this.finish();
                        Intent out = new Intent("Bridavik.Tabswitch");
                        out.putExtra("Action", "exit");
                        sendBroadcast(out);
                    }
                });
                return dialog;
            // The OK button has no action of its own; the dialog simply closes.
            case DIALOG_CONNECTION_FAILED:
                return new AlertDialog.Builder(this)
                        .setIcon(R.drawable.appicon_ut)
                        .setMessage(
                                CrashAvoidanceHelper.getText(BridavikSplash.this, R.string.alert_connection_failed_sentence))
                        .setTitle(CrashAvoidanceHelper.getText(BridavikSplash.this, R.string.dialog_title_error))
                        .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the license checker only when a check was started by this instance.
        if (mLicenseCheckerData != null) {
            if (mLicenseCheckerData.getLicenseChecker() != null) {
                mLicenseCheckerData.getLicenseChecker().onDestroy();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // These keys run the same setup action as the button and consume the event.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_UNKNOWN || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            handleClick();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            Intent out = new Intent("Bridavik.Tabswitch");
            out.putExtra("Action", "exit");
            sendBroadcast(out);
            return true;
        }
        // Other keys are reported as unhandled without calling the base implementation.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        UCLogger.i(tag, "onResume called");
    }
}

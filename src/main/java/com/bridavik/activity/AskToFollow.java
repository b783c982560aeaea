/*
 * Screen that fills a username field from the active account and wires the save button to
 * SaveClickListener. An error dialog built on demand shows the text held in message. Every finish,
 * whether through save or back, broadcasts BridavikMain.ACTION_REFRESH first.
 */
package com.bridavik.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridavik.BridavikApplication;
import com.bridavik.BridavikMain;
import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.ThemeHelper;

public class AskToFollow extends AppCompatActivity    
{
    static final String TAG = "LoginDialog";
    BridavikPreferences settings;
    BridavikApplication app;
    Handler handler;

    EditText usernameField;
    String message;

    static final int DIALOG_ERROR = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        app = BridavikApplication.from(this);
        // Set before super.onCreate so the theme is in place when AppCompat builds the window
        // decor.
        setTheme(app.getSettings().getSelectedTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_asktofollow);
        ThemeHelper.ActionBarStyling(app, this, R.string.pref_asktofollow_title, getSupportActionBar(), false);


        settings = app.getSettings();
        handler = new Handler();

        usernameField = (EditText) findViewById(R.id.username);
        // Requires an active account, because the result of getActiveAccount() is dereferenced
        // directly.
        usernameField.setText(AccountManager.getInstance().getActiveAccount().getUsername());
        Button continueButton = (Button) findViewById(R.id.save);
        continueButton.setOnClickListener(new SaveClickListener(this));
    }

   

    @Override
    protected Dialog onCreateDialog(int id) {
        // The superclass gets the first chance, and this builds a dialog only when it returns
        // null.
        Dialog dialog = super.onCreateDialog(id);
        if (dialog == null)
        {
            switch (id) {
                case (DIALOG_ERROR):
                    // message is read once, when the dialog is first created; Android caches
                    // managed dialogs per id, so message must be set before the first
                    // showDialog(DIALOG_ERROR).
                    dialog = new AlertDialog.Builder(AskToFollow.this)
                    .setIcon(R.drawable.appicon_ut)
                    .setMessage(message)
                    .setTitle(CrashAvoidanceHelper.getString((Context) this, R.string.dialogtitle_error))
                    .setPositiveButton(R.string.general_ok, new ErrorDialogClickListener(this))
                    .create();
                    break;
                default:
                    // Unknown ids yield no dialog.
                    dialog = null;
            }
        }
        return dialog;
    }

    @Override
    public void finish()
    {
        // Sent before super.finish() so receivers registered for ACTION_REFRESH can reload once
        // this screen closes.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BridavikMain.ACTION_REFRESH));
        super.finish();
    }

}

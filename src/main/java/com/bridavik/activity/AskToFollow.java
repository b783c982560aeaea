package com.bridavik.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.widget.Button;
import android.widget.EditText;

import com.bridavik.BridavikApplication;
import com.bridavik.BridavikMain;
import com.bridavik.R;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.util.AppSettings;
import com.bridavik.util.ResourceHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.net.account.AccountHelper;

public class AskToFollow extends ActionBarActivity    
{
    static final String TAG = "LoginDialog";
    AppSettings settings;
    BridavikApplication app;
    Handler handler;

    EditText usernameField;
    String message;

    static final int DIALOG_ERROR = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        app = BridavikApplication.from(this);
        // The theme is applied before super.onCreate, so the support action bar and the layout are
        // built with it.
        setTheme(app.getSettings().getThemeResId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_asktofollow);
        ThemeHelper.apply(this, app);

        ActivityHelper.setupActionBar(app, this, R.string.pref_asktofollow_title, getSupportActionBar(), false);


        settings = app.getSettings();
        // Settings are reloaded before the screen reads them, so it does not show stale values.
        settings.refresh();
        handler = new Handler();

        usernameField = (EditText) findViewById(R.id.username);
        usernameField.setText(AccountHelper.getCurrentUsername(getApplicationContext()));
        Button continueButton = (Button) findViewById(R.id.save);
        continueButton.setOnClickListener(new SaveClickListener(this));
    }

   

    @Override
    protected Dialog onCreateDialog(int id) {
        // A dialog from the superclass takes precedence; only when it returns null is the error
        // dialog built here.
        Dialog dialog = super.onCreateDialog(id);
        if (dialog == null)
        {
            switch (id) {
                case (DIALOG_ERROR):
                    dialog = new AlertDialog.Builder(AskToFollow.this)
                    .setIcon(R.drawable.appicon_ut)
                    .setMessage(message)
                    .setTitle(ResourceHelper.getString((Context) this, R.string.dialogtitle_error))
                    .setPositiveButton(R.string.general_ok, new ErrorDialogClickListener(this))
                    .create();
                    break;
                default:
                    dialog = null;
            }
        }
        return dialog;
    }

    @Override
    public void finish()
    {
        // Every way of closing this screen sends a refresh broadcast, so the main screen reloads
        // after the setting may have changed.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BridavikMain.ACTION_REFRESH));
        super.finish();
    }

}

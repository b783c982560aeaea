/*
 * Shows the clear-cache layout in the user's selected theme, wires the cancel button and starts a
 * background thread that runs CheckinTask with this activity, the application and a Handler.
 */
package com.bridavik;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;

public class ManualCheckinToRegistrationServer extends Activity {
    final static String TAG = "ManualCheckinToRegistrationServer";
    private int theme;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Created on the UI thread, so any Runnable the worker thread posts to it runs on the main
        // looper.
        final Handler handler = new Handler();

        super.onCreate(savedInstanceState);
        BridavikApplication app = BridavikApplication.from(this);
        theme = app.getSettings().getSelectedTheme();
        // The theme must be applied before setContentView so the inflated views use it.
        setTheme(theme);
        setContentView(R.layout.main_clearcache);

        Button cancelBtn = (Button) findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new CancelClickListener(this));

        Thread thread = new Thread(new CheckinTask(this, app, handler));
        thread.start();
    }
}

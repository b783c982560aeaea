/*
 * Acts as a short-lived, full-screen helper that launches another activity described by string
 * extras and reports back when the user returns. onCreate builds an Intent from the action, the
 * data URI and a JSON description of typed extras, then starts it. onResume counts resumes: the
 * first, which follows creation, is ignored, and the second, after the launched activity closes,
 * fires the helper-finished MRAID event for the stored requestId and finishes.
 */
package com.valvonex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.valvonex.sdk.ad.mraid.MraidEventManager;
import com.valvonex.sdk.util.Vlog;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MraidHelperActivity extends Activity {

    private static final String LOG_TAG = "MraidHelperActivity";

    private AtomicBoolean finishOnResume = new AtomicBoolean(false);  // set on the first resume; the next resume finishes this activity
    /**
     * Read from the launching intent in onCreate and handed back to MraidEventManager, so the
     * finished event reaches the ad that asked for this activity.
     */
    private String requestId = null;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before any content view is set, which is why this runs
        // first in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.requestId = getIntent().getStringExtra("requestId");
        String action = getIntent().getStringExtra("action");
        String data = getIntent().getStringExtra("data");
        String extras = getIntent().getStringExtra("extras");

        Vlog.v(LOG_TAG, "Starting activity with intent action=" + action + ", data=" + data +
                ", and extras=" + extras);

        try {
            Intent intent = new Intent(action);
            intent.setData(Uri.parse(data));

            // Extras are a JSON object keyed by extra name, each value an object such as
            // {"type":"Integer","value":5}, which becomes intent.putExtra(name, 5); keys whose
            // value is not an object are skipped.
            JSONObject extrasJson = new JSONObject(extras);
            Iterator iterator = extrasJson.keys();
            while (iterator.hasNext()) {
                String extrasKey = (String)iterator.next();
                JSONObject extraItem = extrasJson.optJSONObject(extrasKey);
                if ( extraItem != null ) {
                    if ( "Boolean".equals(extraItem.opt("type")) ) {
                        intent.putExtra(extrasKey, extraItem.optBoolean("value"));
                    }
                    else if ( "Integer".equals(extraItem.opt("type")) ) {
                        intent.putExtra(extrasKey, extraItem.optInt("value"));
                    }
                    else if ( "Long".equals(extraItem.opt("type")) ) {
                        intent.putExtra(extrasKey, extraItem.optLong("value"));
                    }
                    else if ( "Float".equals(extraItem.opt("type")) || "Double".equals(extraItem.opt("type")) ) {
                        // Float and Double both go through optDouble, so the receiving activity
                        // always gets a double extra for either type.
                        intent.putExtra(extrasKey, extraItem.optDouble("value"));
                    }
                    else if ( "String".equals(extraItem.opt("type")) ) {
                        intent.putExtra(extrasKey, extraItem.optString("value"));
                    }
                    else {
                        // Any other or missing type is stored as the value's string form, or as a
                        // null String when there is no value.
                        intent.putExtra(extrasKey, extraItem.opt("value") != null ?
                                extraItem.opt("value").toString() : null);
                    }
                }
            }

            startActivity(intent);

        } catch (Exception e) {
            // Any failure while parsing the extras or starting the activity ends the helper at
            // once rather than leaving an empty full-screen activity on top.
            e.printStackTrace();
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!finishOnResume.get()) {
            // if we got resumed, and finishOnResume has not been set to true yet, set it to true and quit
            finishOnResume.set(true);
            return;
        }

        if (finishOnResume.get()) {
            // resumed again after the launched activity returned, so we should exit
            MraidEventManager.fireHelperActivityFinishedEvent(this.requestId);
            finish();
        }

    }

}

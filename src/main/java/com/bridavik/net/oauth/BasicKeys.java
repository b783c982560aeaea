/*
 * Supplies the OAuth consumer key and secret for the basic build, preferring the backup values in
 * BridavikCustomization and otherwise returning fixed placeholder strings. TextUtils.isEmpty
 * treats both null and an empty string as absent, so either one leads to the placeholder.
 */
package com.bridavik.net.oauth;

import android.text.TextUtils;
import android.util.Log;

import com.bridavik.BridavikCustomization;
import com.solronex.net.oauth.OAuthKeys;

public class BasicKeys extends OAuthKeys {

    @Override
    public String getConsumerKey() {
        // A non-empty backup key from BridavikCustomization wins; otherwise the placeholder is
        // returned.
        if (!TextUtils.isEmpty(BridavikCustomization.BACKUP_CONSUMER_KEY)) {
            // Logged at error level on every call that returns the backup key.
            Log.e("BasicKeys", "using backup key");
            return BridavikCustomization.BACKUP_CONSUMER_KEY;
        }
        else {
            return "YOUR_CONSUMER_KEY";
        }

    }

    @Override
    public String getConsumerSecret() {
        // Same rule as for the key, but without logging.
        if (!TextUtils.isEmpty(BridavikCustomization.BACKUP_CONSUMER_SECRET)) {
            return BridavikCustomization.BACKUP_CONSUMER_SECRET;
        }
        else {
            return "YOUR_CONSUMER_SECRET";
        }
    }

}

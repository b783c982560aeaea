/*
 * Supplies the OAuth consumer key and secret for the pro build: each getter returns the matching
 * pro backup value from BridavikCustomization when it is neither null nor empty, else a fixed
 * placeholder string, and unlike BasicKeys it logs nothing.
 */
package com.bridavik.net.oauth;

import android.text.TextUtils;

import com.bridavik.BridavikCustomization;
import com.solronex.net.oauth.OAuthKeys;

public class ProKeys extends OAuthKeys {

    @Override
    public String getConsumerKey() {
        if (!TextUtils.isEmpty(BridavikCustomization.BACKUP_CONSUMER_KEY_PRO)) {
            return BridavikCustomization.BACKUP_CONSUMER_KEY_PRO;
        }
        else {
            return "YOUR_PRO_CONSUMER_KEY";
        }

    }

    @Override
    public String getConsumerSecret() {
        if (!TextUtils.isEmpty(BridavikCustomization.BACKUP_CONSUMER_SECRET_PRO)) {
            return BridavikCustomization.BACKUP_CONSUMER_SECRET_PRO;
        }
        else {
            return "YOUR_PRO_CONSUMER_SECRET";
        }
    }
}

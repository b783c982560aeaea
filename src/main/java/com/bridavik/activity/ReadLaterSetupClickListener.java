/*
 * Handles taps on the read-later setup entry: it reads the stored service name and opens the
 * matching credentials dialog, or, for Pocket under the partial-guideline flag, starts
 * authorization directly and refreshes the status only on success.
 */
package com.bridavik.activity;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.text.TextUtils;

import com.bridavik.BridavikCustomization;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.ReadLaterHelper;
import com.bridavik.net.api.PocketAPI;

class ReadLaterSetupClickListener implements OnPreferenceClickListener
{
    final BridavikSettings20 settings;

    ReadLaterSetupClickListener(BridavikSettings20 settings)
    {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // Without the application object no service can be read; returning true marks the click as
        // handled.
        if (settings.app == null) {
            return true;
        }

        final BridavikPreferences prefs = settings.app.getPrefs();

        if (prefs != null) {
            final String readLaterService = prefs.getReadLaterService();
            // Names match ignoring case; an empty or unknown name does nothing.
            if (!TextUtils.isEmpty(readLaterService)) {
                if (readLaterService.equalsIgnoreCase("Instapaper")) {
                    settings.setupInstapaperService();
                } else if (readLaterService.equalsIgnoreCase("Pocket")) {
                    // Exceptions from either Pocket branch are caught here, and the click still
                    // returns true.
                    try{
                        if (BridavikCustomization.POCKET_GUIDLINE_PARTIALLY_ENABLED) {
                            // This path passes no login pair, and a failed authorization leaves
                            // the summary as it was.
                            PocketAPI.authorize(settings, settings.sharedPrefs, new ReadLaterHelper.OnServiceResultListener() {
                                @Override
                                public void onFailed(Exception e) {
                                }

                                @Override
                                public void onSuccess() {
                                    settings.updatePocketServiceStatus();
                                }
                            });
                        } else {
                            settings.setupPocketService();
                        }
                    }catch (Exception npe){}
                } else if (readLaterService.equalsIgnoreCase(
				"Readability")) {
					settings.setupReadabilityService();
				}
            }
        }
        return true;
    }
}

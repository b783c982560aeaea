/*
 * When the read-later service choice changes, updates the service summary and starts the status
 * check for the new service, then returns true so the framework stores the value.
 */
package com.bridavik.activity;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

class ReadLaterServiceChangeListener implements OnPreferenceChangeListener
{
    final BridavikSettings20 settings;

    ReadLaterServiceChangeListener(BridavikSettings20 settings)
    {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newVal)
    {
        settings.updateReadLaterServicePreference(newVal);
        settings.updateCurrentServiceStatus(newVal);
        return true;
    }
}

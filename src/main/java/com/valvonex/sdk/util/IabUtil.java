/*
 * Returns two SharedPreferences stores to be read together, in this order: the app's default
 * preferences, and a private file named from the package name plus a fixed suffix.
 */
package com.valvonex.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

public class IabUtil
{
    public static List<SharedPreferences> getSharedPreferencesList(Context context)
    {
        return Arrays.asList(
                PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()),
                context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE));
    }
}

/*
 * Finds a preference's row in the settings ListView by identity and clicks it, then idles the main
 * looper so the click and any dialog it opens have run before returning. choose builds on tap: it
 * opens a list preference's dialog and picks an entry by its label.
 */
package com.bridavik.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.shadows.ShadowAlertDialog;

/** Taps the settings screen's rows as a user does. */
public final class SettingsRows {

	private SettingsRows() {
	}

	public static void tap(BridavikSettings20 settings, Preference preference) {
		ListView list = settings.getListView();
		ListAdapter rows = list.getAdapter();
		for (int position = 0; position < rows.getCount(); position++) {
			// Adapter items are the Preference objects themselves, so identity finds the row; an
			// unknown preference throws an AssertionError naming its key.
			if (rows.getItem(position) == preference) {
				list.performItemClick(null, position, rows.getItemId(position));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row for " + preference.getKey());
	}

	/** Taps the list preference's row and picks the entry. */
	public static void choose(BridavikSettings20 settings, String key, String entry) {
		tap(settings, settings.findPreference(key));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView entries = dialog.getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			// Entries are matched by their label's toString, and the first match wins; if none
			// matches, an AssertionError is thrown.
			if (entry.equals(entries.getItemAtPosition(i).toString())) {
				shadowOf(dialog).clickOnItem(i);
				// The tap posts the dialog's dismissal to its window, which Robolectric doesn't
				// run; the choice is taken when the dialog is dismissed.
				dialog.dismiss();
				// Idling runs the work the dismissal posts, so the caller reads the new value.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no entry " + entry + " for " + key);
	}
}

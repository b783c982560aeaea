/*
 * Checks BridavikSettings20 under Robolectric: the section list of its first page, that choosing
 * the dark theme and confirming the restart builds a new dark main screen, that a new update
 * interval reschedules the alarm and rebuilds the notification channels, and that a navigation tab
 * choice is written to the stored menu layout. Preferences are set with SettingsRows.choose by key
 * and label. Results are read back from the activities, the AlarmManager shadow,
 * NotificationManager and a newly built SlideMenuSettings. Every account is signed out after each
 * test.
 */
package com.bridavik.activity;

import static com.bridavik.activity.SettingsRows.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListAdapter;

import com.bridavik.AppFlow;
import com.bridavik.BridavikApplication;
import com.bridavik.BridavikMain;
import com.bridavik.R;
import com.bridavik.TestAccounts;
import com.bridavik.TwitterStandIn;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.NotificationHelper;
import com.bridavik.ui.uberbar.SlideMenuSettings;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridavikSettings20Test {

	@Rule
	public final TwitterStandIn twitter = new TwitterStandIn();

	@After
	public void signOutEveryone() {
		TestAccounts.signOutEveryone();
	}

	@Test
	public void theMainScreensSettingsShowTheirSectionsAndTheDarkThemeRestartsTheMainScreenDark() {
		AppFlow flow = new AppFlow();
		BridavikMain main = (BridavikMain) flow.signIn(twitter.stub, true);
		shadowOf(main).clickMenuItem(R.id.main_menu_settings);
		BridavikSettings20 settings = (BridavikSettings20) flow.follow();
		// Only group rows are kept, so this is the order of categories and nested screens on the
		// first page.
		assertEquals(List.of("Accounts", "Appearance", "Navigation tabs", "Timeline", "Notifications", "Sounds", "Composing",
				"Read later", "Advanced", "About"), sections(settings));

		choose(settings, "apk.theme", "Dark");
		// A theme change asks for a restart, which builds the main screen again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		BridavikMain restarted = (BridavikMain) flow.follow();
		// The settings screen finishes, and the main screen after the restart is a new instance.
		assertTrue(settings.isFinishing());
		assertNotSame(main, restarted);
		TypedValue themeSettings = new TypedValue();
		// Under the dark theme, additionalSettings must resolve to this style.
		restarted.getTheme().resolveAttribute(R.attr.additionalSettings, themeSettings, true);
		assertEquals(R.style.ThemeSherlockCustom_Settings, themeSettings.resourceId);
		// The pages take their background from the theme.
		View page = restarted.getCurrentFragment().getView();
		// The page background must match the colour that BaseThemeParameters gives for dark.
		assertEquals(new BaseThemeParameters("dark").getBackgroundColor(), ((ColorDrawable) page.getBackground()).getColor());
	}

	@Test
	public void changingTheIntervalSchedulesTheBackgroundChecksWithIt() {
		// The checks are scheduled only for an account with credentials.
		TestAccounts.signIn("interval_user", 301);

		BridavikSettings20 settings = Robolectric.setupActivity(BridavikSettings20.class);
		choose(settings, "notif_update_interval", "Every hour");

		ShadowAlarmManager alarms = shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
		assertEquals(60 * 60 * 1000L, alarm.getIntervalMs());
		// The notification channels it builds again carry the account's sound.
		NotificationChannel mentions = BridavikApplication.getApp().getSystemService(NotificationManager.class)
				.getNotificationChannel(NotificationHelper.NOTIFICATION_TYPE.MENTION.name());
		// The mention channel's sound must point at the raw chime resource of this package.
		assertEquals(Uri.parse("android.resource://" + settings.getPackageName() + "/raw/chime"), mentions.getSound());
	}

	@Test
	public void choosingATabSwapsItIntoTheStoredMenuLayout() {
		SlideMenuSettings before = BridavikApplication.getApp().getUberbarSettings();
		String favorites = BridavikApplication.getApp().getText(R.string.general_favorites).toString();
		// Slot 3 is navigation_tab_4, since item indexes count from 0 while the keys count from 1.
		String replaced = before.getItem(3).getTitle();
		// Where the favorites tab sat before; after the choice that slot must hold the replaced
		// tab, disabled, so the two swap places.
		int favoritesSlot = indexOf(before, favorites);

		BridavikSettings20 settings = Robolectric.setupActivity(BridavikSettings20.class);
		choose(settings, "navigation_tab_4", favorites);

		// A new SlideMenuSettings reads what was stored, rather than reusing the object read
		// before.
		SlideMenuSettings stored = new SlideMenuSettings(settings, BridavikApplication.getApp());
		assertEquals(favorites, stored.getItem(3).getTitle());
		assertTrue(stored.getItem(3).isEnabled());
		assertEquals(replaced, stored.getItem(favoritesSlot).getTitle());
		assertFalse(stored.getItem(favoritesSlot).isEnabled());

		// The stored layout outlives the test; the tab is chosen back.
		choose(settings, "navigation_tab_4", replaced);
	}

	/** The titles of the first page's groups: its categories and the screens it opens. */
	private static List<String> sections(BridavikSettings20 settings) {
		List<String> titles = new ArrayList<>();
		ListAdapter rows = settings.getListView().getAdapter();
		for (int position = 0; position < rows.getCount(); position++) {
			// PreferenceGroup covers both categories and nested screens; plain preferences are
			// skipped.
			if (rows.getItem(position) instanceof PreferenceGroup) {
				titles.add(((Preference) rows.getItem(position)).getTitle().toString());
			}
		}
		return titles;
	}

	private static int indexOf(SlideMenuSettings menu, String title) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			// Returns the first match and throws instead of returning -1, so a missing tab fails
			// with its title.
			if (menu.getItem(i).getTitle().equals(title)) {
				return i;
			}
		}
		throw new AssertionError("no menu item " + title);
	}
}

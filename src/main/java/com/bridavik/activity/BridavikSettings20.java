/*
 * Builds the app's settings screen from an XML preference resource and attaches behaviour to
 * single entries: web and mail shortcuts, restart prompts for appearance options, navigation-tab
 * choosers, a rate-limit listing, the advertising ID, the notification sound and read-later
 * service setup. onCreate does the wiring, and background work (LoadRatesTask, the ad ID task and
 * the credential-checking threads) fills summaries in when it completes. The read-later flow
 * shares sharedPrefs: the setup methods store credentials there, and the update*ServiceStatus
 * methods read them back, verify them off the UI thread and write a status summary through
 * updateServiceStatus. The two listener classes in this package call the package-private setup and
 * update methods. Navigation tabs are mirrored in mTabEntitiesList and mTabPreferences, and every
 * change is written back to the slide menu settings.
 */
package com.bridavik.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.Toast;

import com.bridavik.BridavikApplication;
import com.bridavik.BridavikCustomization;
import com.bridavik.BridavikMain;
import com.bridavik.R;
import com.bridavik.SingleWebUriActivity;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.dialog.DialogFactory;
import com.bridavik.dialog.DialogFactory.CredentialsDialogResultListener;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.DialogHelper;
import com.bridavik.helper.DozeModeHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.GDPRDialogHelper;
import com.bridavik.helper.PermissionHelper;
import com.bridavik.helper.ReadLaterHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.helper.notification.NotificationHelperNougat;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.model.twitter.TwitterList;
import com.bridavik.net.api.AnalyticsHelper;
import com.bridavik.net.api.InstapaperAPI;
import com.bridavik.net.api.PocketAPI;
import com.bridavik.net.api.ReadabilityAPI;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.net.api.twitter.TwitterApiWrapper.RateLimit;
import com.bridavik.service.IntentReceiver;
import com.bridavik.ui.DevicesCountPreference;
import com.bridavik.ui.uberbar.FragmentMenuItem;
import com.bridavik.ui.uberbar.SlideMenuSettings;
import com.bridavik.ui.uberbar.UberBarItem;
import com.bridavik.ui.widgets.DeviceCountInterface;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BridavikSettings20 extends PreferenceActivity {
	/**
	 * Log tag for the UCLogger calls in this activity and its task; it is not final, so other code
	 * can reassign it.
	 */
	public static String TAG = "PreferencesView";

	/**
	 * Extra keys of the ECHOBAR_ITEMS_CONFIGURED broadcast: the FROM key carries the app tag of
	 * the tab that was replaced, the TO key the tag that took its place.
	 */
	public static final String ECHOBAR_EXTRA_FROM_ITEM_TYPE = "FROM_ITEM_TYPE";
	public static final String ECHOBAR_EXTRA_TO_ITEM_TYPE = "TO_ITEM_TYPE";
	static public final String ECHOBAR_ITEMS_CONFIGURED = "bridavik.broadcast.preferences.echobar.configured";

	public static final String PREFS_NAME = "BridavikPrefs";
	PreferenceCategory preferenceCategory;
	ListPreference urlShortenerPreference;
	ListPreference shortenerListPreference;
	ListPreference startupListPreference;

	SharedPreferences sharedPrefs;
	PreferenceScreen preferenceScreen;
	EditTextPreference bitlyLoginPreference;
	EditTextPreference bitlyApiKeyPreference;

	/**
	 * Read-later entries kept in fields because the listeners, status threads and setup methods
	 * update their summaries after onCreate has returned.
	 */
	private ListPreference mReadLaterServicePreference;
	private Preference mSetupReadLaterPreference;

	/**
	 * One slot per navigation_tab_1 to navigation_tab_5 preference, filled in slide-menu order of
	 * fragment items; a slot stays null when the XML lacks that key.
	 */
	private final ListPreference[] mTabPreferences = new ListPreference[5];
	/**
	 * Mirrors every fragment item of the slide menu with its enabled flag; the tab choosers offer
	 * the entries whose flag is false, meaning items not currently shown as tabs.
	 */
	private final TabEntitiesList mTabEntitiesList = new TabEntitiesList();

	BridavikApplication app;
	BridavikPreferences bridavikPreferences;

	/**
	 * Filled by LoadRatesTask, which replaces the screen's children with one entry per rate limit.
	 */
	private PreferenceScreen rateLimitsScreen;
	private CheckBoxPreference bufferEnabled;

	private static final String PRIVACY_POLICY_LINK_CCPA = "https://privacy.example/privacy-policy/#privacy-notice-ccpa";
	private static final String PRIVACY_POLICY_LINK_OPTOUT = "https://privacy.example/privacy-policy/#opt-out";

	public static final String PRIVACY_POLICY_LINK_GDPR = "https://privacy.example/privacy-policy/#privacy-notice-gdpr";
	public static final String PRIVACY_POLICY_LINK = "https://privacy.example/privacy-policy/#mobile-app-policy";

	/**
	 * Created in onCreate; onActivityResult forwards results to it so it can finish its own
	 * permission request.
	 */
	private DozeModeHelper dozeModeHelper;

	/**
	 * Used both as the preference key in the XML and as the key the notification sound listener
	 * watches in sharedPrefs.
	 */
	private static final String KEY_NOTIFICATION_SOUND = "notification_sound";

	/**
	 * Kept in a field: the preferences hold their listeners only weakly.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener notificationSoundListener;

	public BridavikSettings20() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The application object is fetched first because the helpers, listeners and lookups below
		// use it.
		app = BridavikApplication.getApp(this);

		// The theme has to be set before super.onCreate so that the views the activity creates
		// pick it up.
		setTheme(R.style.ThemeSherlockCustom);

		super.onCreate(savedInstanceState);

		// A granted request needs no action; on denial a warning is shown whose button opens the
		// doze permission dialog again.
		dozeModeHelper = new DozeModeHelper(new DozeModeHelper.OnIgnoreDozeListener() {
			@Override
			public void onGranted() {
			    // do nothing;
			}

			@Override
			public void onDenied() {
				PermissionHelper.showPermissionDozeWarning(
						BridavikSettings20.this, R.string.warning_doze_mode,
						(dialog, which) -> dozeModeHelper.showPermissionsDialog(BridavikSettings20.this));
			}
		});


		// Every findPreference call below depends on this resource having been loaded; a key
		// missing from it gives null.
		addPreferencesFromResource(R.xml.preferences_pro);

		ThemeHelper.ActionBarStyling(app, this, R.string.app_name, null, true);

		// The multiprocess instance is the one the read-later credentials and the notification
		// sound listener go through.
		sharedPrefs = BridavikPreferences.getMultiprocessSharedPrefs(this);
		bridavikPreferences = new BridavikPreferences(this);

		try {
			// Show the version name and code
			final Preference versionPreference = findPreference("version.name");
			if (versionPreference != null) {

				// The package name is chosen by the pro flag; with versionName "X" the summary
				// reads "X (3522)", plus the debugging suffix when that option is on. If the
				// package is not found, the exception skips the rest of the try block, so the tap
				// listener below is never attached.
				versionPreference.setSummary(getPackageManager().getPackageInfo(
						BridavikCustomization.IS_BRIDAVIK_PRO ? "com.echofonpro2" : "com.bridavik",
						PackageManager.GET_META_DATA).versionName
						+ " (" + 3522 + ")"
						+ (BridavikCustomization.IS_ENABLED_SEND_LOGFILE_OPTION ? " - Debugging mode enabled." : "")
				);
			}

			// Tapping the version four times toggles the debugging mode
			versionPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					// versionClicked is an instance field, so the count starts over whenever the
					// activity is recreated.
					versionClicked += 1;

					// Tap one is silent, taps two and three show "Tap 2 more" and "Tap 1 more",
					// and tap four flips the static flag and resets the counter to 0.
					if (versionClicked == 2 || versionClicked == 3) {
						Toast.makeText(app, "Tap " + (4-versionClicked) + " more to enable/disable debug mode.", Toast.LENGTH_SHORT).show();
					} else if (versionClicked == 4) {
						// Only the static field on BridavikCustomization changes here, and the
						// summary is replaced by a short status text instead of the version.
						if (BridavikCustomization.IS_ENABLED_SEND_LOGFILE_OPTION) {
							BridavikCustomization.IS_ENABLED_SEND_LOGFILE_OPTION = false;
							Toast.makeText(app, "Debug mode disabled", Toast.LENGTH_SHORT).show();
							versionPreference.setSummary("Debugging mode disabled.");
						} else {
							BridavikCustomization.IS_ENABLED_SEND_LOGFILE_OPTION = true;
							Toast.makeText(app, "Debug mode enabled", Toast.LENGTH_SHORT).show();
							versionPreference.setSummary("Debugging mode enabled.");
						}
						versionClicked = 0;
					}

					// Returning false leaves the click to the framework's default handling.
					return false;
				}
			});
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

        // The nested advanced-options screen opens in its own dialog; the listener bound below
        // dismisses that dialog when the view with the home id is activated, and the null checks
        // cover a key missing from the XML.
        final PreferenceScreen advancedOptionsScreen = (PreferenceScreen) findPreference("acc_prefs_advanced_options");

        DialogHelper.bindActionToPreferenceScreenDialogView(advancedOptionsScreen,
			    android.R.id.home, new DialogHelper.ClickListener() {
				    @Override
				    public void performed() {
					    Dialog dialog = null;
					    if (advancedOptionsScreen != null) {
						    dialog = advancedOptionsScreen.getDialog();
					    }
					    if (dialog != null && dialog.isShowing()) {
						    dialog.dismiss();
					    }
				    }
			    }
        );

        // With the per-item upload flag on, the global image quality choice is taken out of the
        // advanced options.
        if (BridavikCustomization.INDIVIDUAL_PHOTO_UPLOAD_PREFERENCE
                && advancedOptionsScreen != null) {
            ListPreference imageQualityPref = (ListPreference) findPreference("acc_pref_image_quality");

            if (imageQualityPref != null) {
                advancedOptionsScreen.removePreference(imageQualityPref);
            }
        }

        // The about screen gets the same home-id binding; it is also the parent from which several
        // entries are removed further down.
        final PreferenceScreen aboutScreen = (PreferenceScreen) findPreference("pref_about");

		DialogHelper.bindActionToPreferenceScreenDialogView(aboutScreen,
				android.R.id.home, new DialogHelper.ClickListener() {
					@Override
					public void performed() {
						Dialog dialog = null;
						if (aboutScreen != null) {
							dialog = aboutScreen.getDialog();
						}
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				}
		);

		// support EMail
		PreferenceScreen pref_support = (PreferenceScreen) findPreference("support");
		pref_support.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// A SENDTO intent with a mailto URI hands the address to whichever mail app the
				// system picks.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
				emailIntent.setType("text/html");
				emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				emailIntent.setData(Uri.parse("mailto:support@mail.example"));

				startActivity(emailIntent);

				return false;
			}
		});

		//Privacy Policy
		Preference privacyPlicyPref = findPreference("pref_policy");
		privacyPlicyPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Each policy entry opens the in-app web activity, passing the address in
				// EXTRA_URL and the screen title in EXTRA_TITLE; the EU, CCPA and opt-out entries
				// below differ only in these two extras.
				Intent i = new Intent(getApplicationContext(), SingleWebUriActivity.class);
				i.putExtra("EXTRA_URL", PRIVACY_POLICY_LINK);
				i.putExtra("EXTRA_TITLE", getResources().getString(R.string.pref_privacy_policy));
				startActivity(i);
				return false;
			}
		});

		//Privacy Policy (EU)
		Preference privacyPlicyEuPref = findPreference("pref_policy_eu");
		privacyPlicyEuPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(getApplicationContext(), SingleWebUriActivity.class);
				i.putExtra("EXTRA_URL", PRIVACY_POLICY_LINK_GDPR);
				i.putExtra("EXTRA_TITLE", getResources().getString(R.string.pref_privacy_policy));
				startActivity(i);
				return false;
			}
		});

        //CCPA
        Preference privacyPolicyPrefCcpa = findPreference("pref_privacy_policy_ccpa");
        privacyPolicyPrefCcpa.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent ccpaIntent = new Intent(getApplicationContext(), SingleWebUriActivity.class);
                ccpaIntent.putExtra("EXTRA_URL", PRIVACY_POLICY_LINK_CCPA);
                ccpaIntent.putExtra("EXTRA_TITLE", getResources().getString(R.string.pref_privacy_policy_ccpa));
                startActivity(ccpaIntent);
                return false;
            }
        });

        //Opt Out
        Preference privacyPolicyPrefOptOut = findPreference("pref_privacy_policy_optout");
        privacyPolicyPrefOptOut.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent optOutIntent = new Intent(getApplicationContext(), SingleWebUriActivity.class);
                optOutIntent.putExtra("EXTRA_URL", PRIVACY_POLICY_LINK_OPTOUT);
                optOutIntent.putExtra("EXTRA_TITLE", getResources().getString(R.string.pref_privacy_policy_optout));
                startActivity(optOutIntent);
                return false;
            }
        });

        // The interval choice also re-creates the notification channels and asks to ignore doze
        // mode before the background service is restarted.
        Preference notifIntervalPref = findPreference("notif_update_interval");
        notifIntervalPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Recreate the notification channels and ask to ignore doze mode
				NotificationHelperNougat notifNewHelper = new NotificationHelperNougat();
				notifNewHelper.reCreateChannels(BridavikApplication.getApp().getApplicationContext());
				dozeModeHelper.requestIgnoreDozeMode(BridavikSettings20.this);
				// The new interval is stored first, so the background checks are scheduled again
				// with it.
				((ListPreference) preference).setValue((String) newValue);
				IntentReceiver.startBackgroundService();
                // Returning true lets the framework store the value as well, after the listener
                // has already set it.
                return true;
            }
        });

		// The consent entry only stays for users flagged as EU citizens, and either answer to the
		// consent dialog leads to the restart prompt; for everyone else it is removed from the
		// about screen.
		if (BridavikPreferences.isEUCitizen()) {
			Preference gdprConsent = findPreference("gdpr_consent");
			gdprConsent.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					GDPRDialogHelper.INSTANCE.askGdprPermission(BridavikSettings20.this, new GDPRDialogHelper.GDPRDialogListener() {
						@Override
						public void onPositiveReply() {
							showRestartDialog();
						}

						@Override
						public void onNegativeReply() {
							showRestartDialog();
						}
					});
					return false;
				}
			});
		} else {
			PreferenceScreen prefAbout = (PreferenceScreen) findPreference("pref_about");
			Preference gdprConsent = findPreference("gdpr_consent");
			prefAbout.removePreference(gdprConsent);
		}

        // The startup list chooser is built from the subscribed lists in the cached API's
        // database: entries read "owner@name" (owner "ann" and list "news" give "ann@news"),
        // values are the list URIs, and both keep the database order.
        startupListPreference = (ListPreference) findPreference("default_list_for_startup");
        if (startupListPreference != null) {
            TwitterApiPlus dao = app.getCachedApi();
            ArrayList<TwitterList> lists = dao.DBgetSubscribedTwitterLists();
            ArrayList<CharSequence> listNames = new ArrayList<CharSequence>();
            ArrayList<CharSequence> listUris = new ArrayList<CharSequence>();
            for (TwitterList l : lists) {
                listNames.add(l.getListowner() + "@" + l.getListname());
                listUris.add(l.getUri());
            }
            // With no lists, both startup entries are disabled and show the "no lists" text.
            if (listNames.size() == 0) {
                startupListPreference.setSummary(R.string.dialogtitle_selectlist_no_lists);
                startupListPreference.setEnabled(false);

                Preference enableListPreference = findPreference("enable_list_on_startup");
                enableListPreference.setEnabled(false);
                enableListPreference.setSummary(R.string.dialogtitle_selectlist_no_lists);

            }
            startupListPreference.setEntries(TwitterApiPlus.arrayList2charsequence(listNames));
            startupListPreference.setEntryValues(TwitterApiPlus.arrayList2charsequence(listUris));
            // The summary shows the stored value, which is a list URI, and the change listener
            // below sets the newly picked URI as the summary.
            startupListPreference.setSummary(startupListPreference.getValue());
            startupListPreference
                    .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                        public boolean onPreferenceChange(Preference pref, Object newVal) {
                            pref.setSummary((CharSequence) newVal);
                            return true;
                        }

                    });
        }

        urlShortenerPreference = (ListPreference) findPreference("urlshortener_provider");

        bitlyLoginPreference = (EditTextPreference)findPreference("bitly.login");
        bitlyApiKeyPreference = (EditTextPreference)findPreference("bitly.apikey");

		// Each listed key, where the XML has it, prompts for a restart when its value changes.
		String dependentCheckPrefs[] = { "show_name", "ui_fontsize", "use_italic_style", "use_bold_style", "apk.theme", "disable_swipe_gesture" };
		final Preference.OnPreferenceChangeListener restartOnChangeIfNeeded = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// A list preference re-set to its current value returns without the prompt; any
				// other change, including every check box toggle, shows it. Returning true stores
				// the value whether or not the user restarts.
				if (preference instanceof ListPreference) {
					final String currentValue = ((ListPreference) preference).getValue();
					if (currentValue != null && newValue != null && currentValue.equals(newValue)) {
						return true;
					}
				}
				showRestartDialog();
				return true;
			}
		};
		for (final String depPref : dependentCheckPrefs) {
			final Preference pref = findPreference(depPref);
			if (pref != null) {
				pref.setOnPreferenceChangeListener(restartOnChangeIfNeeded);
			}
		}

        // The separate navigation entry is removed; the per-tab choosers built below take its
        // place.
        aboutScreen.removePreference(findPreference("pref_change_navigation"));
		final SlideMenuSettings slideMenuSettings = app.getUberbarSettings();

		// Summary texts for the five tab slots, indexed like mTabPreferences, so tab slot i gets
		// tabsTitles[i].
		final int[] tabsTitles = new int[] {
				R.string.pref_navigation_tab_first,
				R.string.pref_navigation_tab_second,
				R.string.pref_navigation_tab_third,
				R.string.pref_navigation_tab_forth,
				R.string.pref_navigation_tab_fifth,
		};

        int index = 0;
        // index counts fragment items only, so navigation_tab_N maps to the Nth fragment item in
        // menu order: for a menu of fragment A, non-fragment X and fragment B, A goes to
        // navigation_tab_1 and B to navigation_tab_2, while X is skipped. Items past the fifth
        // still enter mTabEntitiesList but get no chooser.
        for (UberBarItem item : slideMenuSettings) {
			if (item instanceof FragmentMenuItem) {
				final TabEntity tabEntity = new TabEntity();
				tabEntity.title = item.getTitle();
				tabEntity.appTag = item.getAppTag();
				tabEntity.enabled = item.isEnabled();
				mTabEntitiesList.add(tabEntity);

				final int prefIndex = index + 1;
				final Preference preference = (ListPreference) findPreference("navigation_tab_" + prefIndex);
				if (preference != null && index < mTabPreferences.length) {
					mTabPreferences[index] = (ListPreference) preference;
					mTabPreferences[index].setTitle(tabEntity.title);
					// Title shows the item currently in the slot, summary names the slot position,
					// and value and default both hold the item's app tag.
					mTabPreferences[index].setSummary(CrashAvoidanceHelper.getString(this, tabsTitles[index]));
					mTabPreferences[index].setValue(tabEntity.appTag);
					mTabPreferences[index].setDefaultValue(tabEntity.appTag);
				}

				index++;
			}
        }

		// Trace: slot 2 shows B and the user picks C, which is offered because it is disabled. C
		// becomes enabled and B disabled, both in mTabEntitiesList and in the slide menu, where
		// the two items swap positions and the layout is saved. The slot then shows C, and every
		// chooser is refreshed so that B is offered and C is not.
		final OnPreferenceChangeListener tabPreferenceChangedListener = new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final String selectedAppTag = (String) newValue;
				final TabEntity selectedEntity = mTabEntitiesList.findEntityByValue(selectedAppTag);
				final ListPreference listPreference = (ListPreference) preference;
				// The previous tag is read before setValue below overwrites it, since it is needed
				// to find the replaced entity and its menu index.
				final String previousAppTag = listPreference.getValue();
				final TabEntity previousEntity = mTabEntitiesList.findEntityByValue(previousAppTag);
				selectedEntity.enabled = true;
				previousEntity.enabled = false;
				// The menu layout keeps the choice the way the bar's item chooser does: the chosen
				// item takes the slot of the replaced one, which moves to where the chosen one was,
				// and the layout is stored.
				int previousIndex = -1;
				int selectedIndex = -1;
				// The loop looks up both app tags in one pass through the slide menu items.
				for (int i = 0; i < slideMenuSettings.getItemCount(); i++) {
					final String appTag = slideMenuSettings.getItem(i).getAppTag();
					if (appTag.equals(previousAppTag)) {
						previousIndex = i;
					} else if (appTag.equals(selectedAppTag)) {
						selectedIndex = i;
					}
				}
				slideMenuSettings.getItem(selectedIndex).setEnabled(true);
				slideMenuSettings.getItem(previousIndex).setEnabled(false);
				slideMenuSettings.swap(previousIndex, selectedIndex);
				slideMenuSettings.save();
				listPreference.setTitle(selectedEntity.title);
				listPreference.setValue(selectedAppTag);
				final CharSequence[] enabledTabEntities = mTabEntitiesList.getEntities(false);
				final CharSequence[] enabledTabValues = mTabEntitiesList.getValues(false);
				// A null listener only refreshes the choice lists of every slot; the listener
				// already attached stays in place.
				initTabPreferences(null);

				//Broadcast that the nav items have been re-configured
				Intent tabConfigIntent = new Intent(ECHOBAR_ITEMS_CONFIGURED);
				tabConfigIntent.putExtra(ECHOBAR_EXTRA_FROM_ITEM_TYPE, previousAppTag);
				tabConfigIntent.putExtra(ECHOBAR_EXTRA_TO_ITEM_TYPE, selectedAppTag);
				sendBroadcast(tabConfigIntent);
				// Returning true lets the framework persist the new value too.
				return true;
			}
		};

        // Rate limits are loaded in the background; the screen object is passed so the task can
        // fill it when it completes.
        rateLimitsScreen = (PreferenceScreen) findPreference("rate_limits");
        (new LoadRatesTask()).execute(rateLimitsScreen);

        final boolean tweetShortenerEnabled = app.getPrefs().getTweetShortener();
        final String tweetShortenerKey = CrashAvoidanceHelper.getString(this, R.string.pref_tweet_shortener);

        mReadLaterServicePreference = (ListPreference) findPreference("read_later_service");
        mSetupReadLaterPreference = findPreference("pref_setup_read_later_service");
		final boolean readLaterPreferenceAvailable = BridavikCustomization.INDIVIDUAL_READ_LATER_PREFERENCE;
        // Removal from the about screen does not clear the fields; the listeners and summary
        // updates below still act on these objects.
        aboutScreen.removePreference(mReadLaterServicePreference);
        aboutScreen.removePreference(mSetupReadLaterPreference);
		mReadLaterServicePreference.setOnPreferenceChangeListener(new ReadLaterServiceChangeListener(this));
		mSetupReadLaterPreference.setOnPreferenceClickListener(new ReadLaterSetupClickListener(this));
		// The service summary is filled first, then the check for the stored service starts, which
		// may run on a worker thread.
		updateReadLaterServicePreference();
		updateCurrentServiceStatus();
		// The tab listener is attached only after the loop above has filled mTabEntitiesList and
		// mTabPreferences.
		initTabPreferences(tabPreferenceChangedListener);

		// The advertising ID lookup runs only in non-pro builds.
		fillInAdSettings();

		// The notification sound belongs to the active account: the picker starts on the
		// account's sound, and the picker writes its choice straight into the preferences, from
		// where the listener hands it to the account.
		final TwitterAccount activeAccount = AccountManager.getInstance().getActiveAccount();
		final ListPreference notificationSoundPreference = (ListPreference) findPreference(KEY_NOTIFICATION_SOUND);
		if (activeAccount != null && notificationSoundPreference != null) {
			// The account's sound is set before the listener is registered, so the write that
			// setValue makes does not come back to the account.
			notificationSoundPreference.setValue(activeAccount.getNotificationSoundName());
			notificationSoundListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
				@Override
				public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
					if (KEY_NOTIFICATION_SOUND.equals(key)) {
						// If the key was removed, the account keeps its current sound name.
						activeAccount.setNotificationSoundName(prefs.getString(key, activeAccount.getNotificationSoundName()));
						AccountManager.getInstance().updateAccount(activeAccount);
					}
				}
			};
			sharedPrefs.registerOnSharedPreferenceChangeListener(notificationSoundListener);
		}

		// The count is read from the account manager each time the preference asks, so it follows
		// accounts added or removed.
		final DevicesCountPreference devicesCountPreference = (DevicesCountPreference) findPreference("acc_pref_adv_devices_count");
		if (devicesCountPreference != null) {
			devicesCountPreference.setDeviceCountInterface(new DeviceCountInterface() {
				@Override
				public int getCount() {
					return AccountManager.getInstance().getAccounts().size();
				}
			});
		}
	}

	/**
	 * In pro builds the ad ID entry is removed from the about screen; otherwise the ID is fetched
	 * on a background task, because the advertising ID client does blocking work that the platform
	 * forbids on the main thread.
	 */
	private void fillInAdSettings() {
		final Preference pref = findPreference("ad_id");

		if (BridavikCustomization.IS_BRIDAVIK_PRO) {
			PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("pref_about");
			if (preferenceScreen != null && pref != null) {
				preferenceScreen.removePreference(pref);
			}
		} else {
			new AsyncTask<Void, Void, Boolean>() {
				String adId = null;

				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(BridavikSettings20.this);
						if (adInfo != null) {
							adId = adInfo.getId();
						}
					} catch (IOException e) {
						e.printStackTrace();
						adId = null;
					} catch (GooglePlayServicesNotAvailableException e) {
						e.printStackTrace();
						adId = null;
					} catch (GooglePlayServicesRepairableException e) {
						e.printStackTrace();
						adId = null;
					}

					return true;
				}

				@Override
				protected void onPostExecute(Boolean aBoolean) {
					super.onPostExecute(aBoolean);

					// A null ID, from a failure or a missing info object, shows the fallback text
					// instead.
					if (adId != null) {
						pref.setSummary(adId);
					} else {
						pref.setSummary("Can't get ad ID");
					}
				}
			}.execute();
		}
	}

	/**
	 * Both arrays are built once and shared by every slot; they list the entities whose enabled
	 * flag is false, in mTabEntitiesList order, so entry i and value i belong to the same item.
	 */
	private void initTabPreferences(OnPreferenceChangeListener tabPreferenceChangedListener) {
		final CharSequence[] enabledTabEntities = mTabEntitiesList.getEntities(false);
		final CharSequence[] enabledTabValues = mTabEntitiesList.getValues(false);
		for (int i = 0; i < mTabPreferences.length; i++) {
			if (mTabPreferences[i] != null) {
				mTabPreferences[i].setEntries(enabledTabEntities);
				mTabPreferences[i].setEntryValues(enabledTabValues);
				if (tabPreferenceChangedListener != null) {
					mTabPreferences[i].setOnPreferenceChangeListener(tabPreferenceChangedListener);
				}
			}
		}
	}

	/**
	 * A fragment menu item as shown in the tab choosers: enabled means it currently fills a tab
	 * slot.
	 */
	private static final class TabEntity {
		boolean enabled;
		String appTag;
		String title;
	}

	/**
	 * The boolean parameter of the counting and array methods is compared with each entity's
	 * enabled flag, so false selects the entities that are not enabled. With A and B enabled and C
	 * not, getEntities(false) gives C's title and getValues(false) gives C's tag.
	 */
	private static final class TabEntitiesList extends ArrayList<TabEntity> {
		private TabEntitiesList() { }

		/**
		 * Returns the first entity whose app tag equals the value, or null when none does,
		 * including for a null value; every entity's tag has to be non-null for the equals call.
		 */
		public TabEntity findEntityByValue(String value) {
			for (TabEntity entity: this) {
				if (entity.appTag.equals(value)) {
					return entity;
				}
			}

			return null;
		}

		/**
		 * Sizes the arrays of getEntities and getValues, which walk the list in the same order and
		 * apply the same test, so their lengths and positions always match.
		 */
		public int getCount(boolean disabled) {
			int counter = 0;
			for (TabEntity entity: this) {
				if (entity.enabled == disabled) {
					counter += 1;
				}
			}
			return counter;
		}

		public CharSequence[] getEntities(boolean disabled) {
			final CharSequence[] array = new CharSequence[getCount(disabled)];

			int index = 0;
			for (TabEntity entity: this) {
				if (entity.enabled == disabled) {
					array[index] = entity.title;
					index += 1;
				}
			}
			return array;
		}

		public CharSequence[] getValues(boolean disabled) {
			final CharSequence[] array = new CharSequence[getCount(disabled)];

			int index = 0;
			for (TabEntity entity: this) {
				if (entity.enabled == disabled) {
					array[index] = entity.appTag;
					index += 1;
				}
			}
			return array;
		}
	}

	/**
	 * The sound listener exists only when an active account and the sound preference were both
	 * found, hence the null check before unregistering.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (notificationSoundListener != null) {
			sharedPrefs.unregisterOnSharedPreferenceChangeListener(notificationSoundListener);
		}
		// This clears the bindings made through DialogHelper for the nested screens, and the
		// analytics session opened in onStart is ended here.
		DialogHelper.clearBindedListeners();
		AnalyticsHelper.getInstance().endSession(this);
	}

    /**
     * Calls getRateLimits in the background, discarding its result, then builds the screen from
     * the static RATE_LIMITS map. On any exception the result is false and the screen keeps its
     * previous content.
     */
    private class LoadRatesTask extends AsyncTask<PreferenceScreen, Void, Boolean> {
        private PreferenceScreen screen;

        @Override
        protected Boolean doInBackground(PreferenceScreen... args) {
			boolean rv = false;
			try {
				// The screen is stored in a field during the background step so that onPostExecute
				// can reach it.
				screen = args[0];
				app.getCachedApi().getTwitterApi().getRateLimits();
				rv = true;
			} catch (Exception e) {
				UCLogger.e(TAG, "Error getting rate limits", e);
				rv = false;
			}
            return rv;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                try {
                    // The old children and the summary are cleared first, so a second run does not
                    // add duplicate entries.
                    screen.removeAll();
					screen.setSummary("");
                    List<RateLimit> rates = new ArrayList<RateLimit>();
                    rates.addAll(TwitterApiWrapper.RATE_LIMITS.values());
                    // Sorting relies on RateLimit being Comparable, so the order follows its
                    // compareTo.
                    Collections.sort(rates);
                    for (RateLimit rate : rates) {
                        Preference pref = new Preference(BridavikSettings20.this);
                        pref.setTitle(rate.name);
						// A positive limit is shown as a number; zero or less shows the "reached"
						// text with the reset time. resetTime is read as seconds since the epoch,
						// and the 1000L factor makes the product a long, so 3600 becomes
						// Date(3,600,000), shown as HH:mm in the device's time zone.
						if (rate.limit > 0) {
							pref.setSummary(String.valueOf(rate.limit));
						} else {
							SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
							pref.setSummary(getString(R.string.rate_limit_reached) + " " + sdf.format(new Date(rate.resetTime * 1000L)));
						}
						screen.addPreference(pref);
                    }
                } catch (Exception e) {
					UCLogger.e(TAG, "", e);
                }
            }
        }
    }

	/**
	 * Counts taps on the version entry between resets; see the tap listener in onCreate.
	 */
	private int versionClicked = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        UCLogger.i(TAG, "BridavikSettings20.onActivityResult: " + requestCode + " / " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
		// The result goes to the doze helper after the framework call, so it can react to the
		// outcome of its own permission request.
		dozeModeHelper.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		UCLogger.i(TAG, "onContentChanged");
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsHelper.getInstance().startSession(this);
	}

	// Prompts the user to restart after a setting that needs theme re-initialization was changed
    public void showRestartDialog() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.appicon_ut)
                .setTitle(R.string.info_change_restart_needed_title)
                .setMessage(R.string.info_change_restart_needed)
                .setPositiveButton(R.string.info_change_restart_restart_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Refresh the theme, then request a restart
                        Intent intent1 = new Intent(BridavikMain.BRIDAVIK_BROADCAST_NEWTHEMELOADED);
                        sendBroadcast(intent1);

                        Intent intent2 = new Intent("Bridavik.Tabswitch");
                        intent2.putExtra("Action", "EXTRA_ACTION_RESTART");
                        sendBroadcast(intent2);

						finish();
						return;
                    }
                })
                .setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create()
                .show();
    }

    /**
     * The credentials dialog is pre-filled with the stored login and password, or null when they
     * are missing or sharedPrefs is unset. Saving stores both and re-runs the status check, which
     * reads them back from sharedPrefs; cancelling changes nothing.
     */
    final void setupInstapaperService() {
        String login = null;
        String password = null;

        if (sharedPrefs != null) {
            login = sharedPrefs.getString(InstapaperAPI.prefInstapaperLogin(), null);
            password = sharedPrefs.getString(InstapaperAPI.prefInstapaperPassword(), null);
        }

        DialogFactory.createCredentialsDialog(BridavikSettings20.this, null,
                        CrashAvoidanceHelper.getString(this, R.string.general_email_address),
                        login,
                        password,
                        new CredentialsDialogResultListener() {
                            @Override
                            public void onSave(String login, String password) {
                                if (sharedPrefs != null) {
                                    final SharedPreferences.Editor editor = sharedPrefs.edit();
                                    editor.putString(InstapaperAPI.prefInstapaperLogin(), login);
                                    editor.putString(InstapaperAPI.prefInstapaperPassword(), password);
                                    editor.commit();
                                }
                                updateInstapaperServiceStatus();
                            }

                            @Override
                            public void onCancel() {
                                // nothing to do
                            }
                        }
                ).show();
    }

    /**
     * Same dialog as for the other services, labelled with a username. Saving stores the pair,
     * starts authorization with it as "login" and "password" parameters, and refreshes the status
     * at once and again from either authorization callback.
     */
    final void setupPocketService() {
        String login = null;
        String password = null;

        if (sharedPrefs != null) {
            login = sharedPrefs.getString(PocketAPI.prefPocketLogin(), null);
            password = sharedPrefs.getString(PocketAPI.prefPocketPassword(), null);
        }

        DialogFactory.createCredentialsDialog(BridavikSettings20.this, null,
                        CrashAvoidanceHelper.getString(this, R.string.general_username),
                        login,
                        password,
                        new CredentialsDialogResultListener() {
                            @Override
                            public void onSave(String login, String password) {
                                if (sharedPrefs != null) {
                                    final SharedPreferences.Editor editor = sharedPrefs.edit();
                                    editor.putString(PocketAPI.prefPocketLogin(), login);
                                    editor.putString(PocketAPI.prefPocketPassword(), password);

                                    /// Delete the token on new account enter
                                    editor.putString(PocketAPI.prefPocketOAUTHToken(), null);
                                    editor.commit();
                                }

								PocketAPI.authorize(BridavikSettings20.this, sharedPrefs, new ReadLaterHelper.OnServiceResultListener() {
									@Override
									public void onFailed(Exception e) {
										updatePocketServiceStatus();
									}

									@Override
									public void onSuccess() {
										updatePocketServiceStatus();
									}
								}, "login", login,
	                                "password", password);
                                // This runs right after authorize returns, before its callbacks,
                                // so the summary first reflects the stored credentials.
                                updatePocketServiceStatus();
                            }

                            @Override
                            public void onCancel() {
                                // nothing to do
                            }
                        }
                ).show();
    }

	/**
	 * Saving stores the new pair and clears both stored tokens, so no token from the previous
	 * account is kept, then re-runs the status check.
	 */
	final void setupReadabilityService() {
		String login = null;
		String password = null;

		if (sharedPrefs != null) {
			login = sharedPrefs.getString(ReadabilityAPI.prefReadabilityLogin(), null);
			password = sharedPrefs.getString(ReadabilityAPI.prefReadabilityPassword(), null);
		}

		DialogFactory.createCredentialsDialog(BridavikSettings20.this, null,
						CrashAvoidanceHelper.getString(this, R.string.general_username),
						login,
						password,
						new CredentialsDialogResultListener() {
							@Override
							public void onSave(String login, String password) {
								if (sharedPrefs != null) {
									final SharedPreferences.Editor editor = sharedPrefs.edit();
									editor.putString(ReadabilityAPI.prefReadabilityLogin(), login);
									editor.putString(ReadabilityAPI.prefReadabilityPassword(), password);
									editor.putString(ReadabilityAPI.prefOAUTHToken(), null);
									editor.putString(ReadabilityAPI.prefOAUTHTokenSecret(), null);
									editor.commit();
								}
								updateReadabilityServiceStatus();
							}

							@Override
							public void onCancel() {
								// nothing to do
							}
						}
				).show();
	}

	/**
	 * Reads the stored service name and starts the status check for it; without the application
	 * object or its preferences nothing happens.
	 */
	private void updateCurrentServiceStatus() {
        if (app == null) {
            return;
        }

        final BridavikPreferences prefs = app.getPrefs();
        if (prefs != null) {
            updateCurrentServiceStatus(prefs.getReadLaterService());
        }
    }

    /**
     * The value may be any Object because the change listener passes the raw new value.
     * Non-String, null or empty values are ignored; names are matched ignoring case, so "pocket"
     * starts the Pocket check, and an unknown name leaves the summary unchanged.
     */
    final void updateCurrentServiceStatus(Object value) {
        final String serviceType = value != null && value instanceof String ? (String) value : null;
        if (!TextUtils.isEmpty(serviceType)) {
            if (serviceType.equalsIgnoreCase("Instapaper")) {
                updateInstapaperServiceStatus();
            } else if (serviceType.equalsIgnoreCase("Pocket")) {
                updatePocketServiceStatus();
            } else if (serviceType.equalsIgnoreCase("Readability")) {
			    updateReadabilityServiceStatus();
		    }
        }
    }

    private void updateReadLaterServicePreference() {
        if (mReadLaterServicePreference == null ||
                app == null) {
            return;
        }

        final BridavikPreferences prefs = app.getPrefs();
        if (prefs != null) {
            updateReadLaterServicePreference(prefs.getReadLaterService());
        }
    }

    /**
     * Shows the service name as the chooser's summary; null or non-String values leave the summary
     * as it was.
     */
    final void updateReadLaterServicePreference(Object value) {
        if (mReadLaterServicePreference == null) {
            return;
        }

        final String serviceType = value != null && value instanceof String ? (String) value : null;
        if (serviceType != null) {
            mReadLaterServicePreference.setSummary(serviceType);
        }
    }

    /**
     * With stored credentials the summary shows the verifying text while a new thread checks them,
     * keeping network work off the UI thread; an exception counts as not verified and ends in the
     * please-login text. Without credentials that text is shown directly.
     */
    private void updateInstapaperServiceStatus() {
        if (sharedPrefs == null) {
            return;
        }

        boolean hasCredentials = InstapaperAPI.hasCredentials(sharedPrefs);
        if (hasCredentials) {
            setVerifyingServiceStatus(mSetupReadLaterPreference);
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean hasAuthToken = false;
                    try {
                        hasAuthToken = InstapaperAPI.verifyCredentials(sharedPrefs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    updateServiceStatus(hasAuthToken, InstapaperAPI.prefInstapaperLogin());
                }
            });
            thread.start();
        } else {
            updateServiceStatus(mSetupReadLaterPreference, null);
        }
    }

    /**
     * Called from the setup dialog, the setup listener and its own callbacks. The web view helper
     * runs on the calling thread before the worker starts. Under the partial-guideline flag the
     * stored login is reported as logged in without any check; otherwise an existing token
     * decides, and without one the asynchronous verification reports through its callbacks.
     */
    final void updatePocketServiceStatus() {
        if (sharedPrefs == null) {
            return;
        }

        boolean hasCredentials = PocketAPI.hasCredentials(sharedPrefs);
        if (hasCredentials) {
            setVerifyingServiceStatus(mSetupReadLaterPreference);

			PocketAPI.enableHackWebViewIfNeeded(BridavikSettings20.this);

            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
					if (BridavikCustomization.POCKET_GUIDLINE_PARTIALLY_ENABLED) {
						updateServiceStatus(true, PocketAPI.prefPocketLogin());
						return;
					}

                    boolean hasAuthToken = false;
                    try {
                        hasAuthToken = PocketAPI.hasAccessToken(sharedPrefs);
						if (!hasAuthToken) {
							PocketAPI.verifyCredentials(sharedPrefs, new ReadLaterHelper.OnServiceResultListener() {
								@Override
								public void onFailed(Exception e) {
									updateServiceStatus(mSetupReadLaterPreference, null);
								}

								@Override
								public void onSuccess() {
									updateServiceStatus(true, PocketAPI.prefPocketLogin());
								}
							});
							return;
						}

                        updateServiceStatus(hasAuthToken, PocketAPI.prefPocketLogin());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        } else {
            updateServiceStatus(mSetupReadLaterPreference, null);
        }
    }

	/**
	 * Checks a stored token first and only verifies the credentials when there is none; an
	 * exception counts as not verified, giving the please-login text.
	 */
	private void updateReadabilityServiceStatus() {
		if (sharedPrefs == null) {
			return;
		}

		boolean hasCredentials = ReadabilityAPI.hasCredentials(sharedPrefs);
		if (hasCredentials) {
			setVerifyingServiceStatus(mSetupReadLaterPreference);
			final Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					boolean hasAuthToken = false;
					try {
						hasAuthToken = ReadabilityAPI.hasAccessToken(sharedPrefs);
						if (!hasAuthToken) {
							hasAuthToken = ReadabilityAPI.verifyCredentials(sharedPrefs);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					updateServiceStatus(hasAuthToken, ReadabilityAPI.prefReadabilityLogin());
				}
			});
			thread.start();
		} else {
			updateServiceStatus(mSetupReadLaterPreference, null);
		}
	}

    /**
     * Shows the verifying text until the worker thread reports; a null preference is skipped.
     */
    private void setVerifyingServiceStatus(Preference preference) {
        if (preference != null) {
            updateServiceStatus(preference,
                CrashAvoidanceHelper.getString(this, R.string.general_verifying));
        }
    }

    /**
     * Used for all three services; the flag means the check succeeded, and key names the
     * preference holding the login. For a format such as "Logged in as %s" and login "ann" the
     * summary becomes "Logged in as ann"; a false flag, empty format or missing login leaves it
     * null.
     */
    private void updateServiceStatus(boolean instapaperEnabled, String key) {
        String summary = null;
        if (instapaperEnabled) {
            final String loggedInAsString = CrashAvoidanceHelper.getString(this, R.string.general_logged_in_as);
            final String accountName = sharedPrefs != null ? sharedPrefs.getString(key, null) : null;
            if (!TextUtils.isEmpty(loggedInAsString) && !TextUtils.isEmpty(accountName)) {
                summary = String.format(loggedInAsString, accountName);
            }
        }
        updateServiceStatus(mSetupReadLaterPreference, summary);
    }

    /**
     * Worker threads call this, so the update is posted to the UI thread; a null or empty summary
     * falls back to the please-login text.
     */
    private void updateServiceStatus(final Preference preference, final String summary) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (preference != null) {
                    if (!TextUtils.isEmpty(summary)) {
                        preference.setSummary(summary);
                    } else {
                        final String defaultTextString = CrashAvoidanceHelper.getString(BridavikSettings20.this,
                            R.string.general_please_login);
                        preference.setSummary(defaultTextString);
                    }
                }
            }
        });
    }

}

/*
 * Robolectric tests that link each read-later service (Instapaper, Pocket, Readability) in
 * settings and then send a tweet's link to it, all against one ServiceStub whose base URL is given
 * to the three services through system properties. link() opens settings from the main menu, picks
 * the service and saves credentials in its dialog; the test waits for the setup preference's
 * summary to change, finishes settings and follows back to the main screen. open() then taps tweet
 * 2015 in the home timeline, and menu() finds the tweet screen's action menu, whose read-later
 * item is performed. The checks read the links the stub stored for the account and the latest
 * toast.
 */
package com.bridavik.helper;

import static com.bridavik.activity.SettingsRows.tap;
import static com.bridavik.activity.SettingsRows.choose;
import static com.bridavik.TweetRows.listHolding;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.preference.Preference;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;

import com.bridavik.AppFlow;
import com.bridavik.R;
import com.bridavik.TestAccounts;
import com.bridavik.TwitterStandIn;
import com.bridavik.activity.BridavikSettings20;
import com.bridavik.model.twitter.Tweet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servicestub.ServiceStub;

/** A read-later service linked in settings, then a tweet's link sent to it from the tweet's screen. */
@RunWith(RobolectricTestRunner.class)
public class ReadLaterTest {

	@Rule
	public final TwitterStandIn twitter = new TwitterStandIn();

	private final AppFlow flow = new AppFlow();
	private ServiceStub services;

	@Before
	public void startServices() throws Exception {
		services = ServiceStub.start(0);
		// All three services point at the same stub, which keeps the accounts and links of each
		// service apart.
		System.setProperty("bridavik.instapaper.url", services.baseUrl());
		System.setProperty("bridavik.pocket.url", services.baseUrl());
		System.setProperty("bridavik.readability.url", services.baseUrl());
		// The accounts the stub accepts; the login and password passed to link() must match one of
		// them, and the wrong-password test relies on a mismatch being refused.
		services.instapaperAccount("sam@example.com", "harbour42");
		services.pocketAccount("sam@example.com", "tide-7");
		services.readabilityAccount("samrivera", "quay-19");
	}

	@After
	public void stopServices() {
		TestAccounts.signOutEveryone();
		System.clearProperty("bridavik.instapaper.url");
		System.clearProperty("bridavik.pocket.url");
		System.clearProperty("bridavik.readability.url");
		services.stop();
	}

	@Test
	public void withInstapaperLinkedAddToReadLaterStoresTheTweetsLinkThere() {
		Activity main = flow.signIn(twitter.stub, true);
		BridavikSettings20 settings = link(main, "Instapaper", "sam@example.com", "harbour42");
		// The summary starts with "Logged in as" once the stub has accepted the login.
		AppFlow.idleUntil(() -> settings.findPreference("pref_setup_read_later_service").getSummary().toString().startsWith("Logged in as"));
		settings.finish();
		// follow() is called after finish() so the flow is back on the main screen before open()
		// taps a row.
		flow.follow();

		Menu menu = menu(open(main, 2015));
		// The item's identifier is the string resource R.string.dialog_add_to_read_later, not an
		// R.id value.
		menu.performIdentifierAction(R.string.dialog_add_to_read_later, 0);

		AppFlow.idleUntil(() -> !services.instapaperLinks("sam@example.com").isEmpty());
		// The stored link must be the URL carried by tweet 2015.
		assertEquals("https://citynews.example/live", services.instapaperLinks("sam@example.com").get(0));
		AppFlow.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("URL successfully added", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aWrongPasswordIsRefusedInSettingsAndWhenAddingALink() {
		Activity main = flow.signIn(twitter.stub, true);
		BridavikSettings20 settings = link(main, "Instapaper", "sam@example.com", "wrong");
		Preference setup = settings.findPreference("pref_setup_read_later_service");
		// The summary shows the verifying text while the login is checked, so the test waits for
		// it to change before reading the final summary.
		AppFlow.idleUntil(() -> !settings.getString(R.string.general_verifying).contentEquals(setup.getSummary()));
		assertEquals(settings.getString(R.string.general_please_login), setup.getSummary().toString());
		settings.finish();
		flow.follow();

		// The stored credentials still offer the item; the service turns the link down.
		menu(open(main, 2015)).performIdentifierAction(R.string.dialog_add_to_read_later, 0);
		AppFlow.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// Only the success text is ruled out; the exact wording of the refusal is not checked.
		assertNotEquals("URL successfully added", ShadowToast.getTextOfLatestToast());
		assertTrue(services.instapaperLinks("sam@example.com").isEmpty());
	}

	@Test
	public void withPocketLinkedThroughItsSignInPageAddToReadLaterStoresTheTweetsLinkThere() {
		Activity main = flow.signIn(twitter.stub, true);
		BridavikSettings20 settings = link(main, "Pocket", "sam@example.com", "tide-7");
		// Pocket's sign-in page opens in a dialog; the user logs in there and Pocket sends the
		// browser to the app's redirect URI, which the page's client catches.
		AppFlow.idleUntil(() -> pocketPage() != null && shadowOf(pocketPage()).getLastLoadedUrl() != null);
		WebView page = pocketPage();
		// The stub authorises the sign-in URL the web view loaded last and returns the redirect
		// URI the browser would be sent to.
		String back = services.pocketAuthorize(shadowOf(page).getLastLoadedUrl(), "sam@example.com", "tide-7");
		// Passing that URI to the page's WebViewClient plays the browser following the redirect,
		// and the client finishes the link.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, back);
		AppFlow.idleUntil(() -> settings.findPreference("pref_setup_read_later_service").getSummary().toString().equals("Logged in as sam@example.com"));
		settings.finish();
		flow.follow();

		menu(open(main, 2015)).performIdentifierAction(R.string.dialog_add_to_read_later, 0);

		AppFlow.idleUntil(() -> !services.pocketLinks("sam@example.com").isEmpty());
		assertEquals("https://citynews.example/live", services.pocketLinks("sam@example.com").get(0));
	}

	@Test
	public void withReadabilityLinkedAddToReadLaterStoresTheTweetsLinkThere() {
		Activity main = flow.signIn(twitter.stub, true);
		BridavikSettings20 settings = link(main, "Readability", "samrivera", "quay-19");
		AppFlow.idleUntil(() -> settings.findPreference("pref_setup_read_later_service").getSummary().toString().equals("Logged in as samrivera"));
		settings.finish();
		flow.follow();

		menu(open(main, 2015)).performIdentifierAction(R.string.dialog_add_to_read_later, 0);

		AppFlow.idleUntil(() -> !services.readabilityLinks("samrivera").isEmpty());
		assertEquals("https://citynews.example/live", services.readabilityLinks("samrivera").get(0));
	}

	// ---- helpers ----

	/** Opens settings from the main menu, chooses the service and saves the login in its dialog. */
	private BridavikSettings20 link(Activity main, String service, String login, String password) {
		// Settings are opened only once the home timeline holds tweet 2015, so the main screen has
		// loaded before its menu is used.
		AppFlow.idleUntil(() -> listHolding(main.getWindow().getDecorView(), 2015) != null);
		shadowOf(main).clickMenuItem(R.id.main_menu_settings);
		BridavikSettings20 settings = (BridavikSettings20) flow.follow();
		// The service is chosen before its setup row is tapped; tapping that row opens the
		// credentials dialog read below.
		choose(settings, "read_later_service", service);
		tap(settings, settings.findPreference("pref_setup_read_later_service"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.credentials_login)).setText(login);
		((EditText) dialog.findViewById(R.id.credentials_password)).setText(password);
		dialog.findViewById(R.id.save).performClick();
		// Idling the main looper runs the work posted by the save before the caller starts
		// watching the summary.
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}



	/** Taps the tweet's row in the home timeline and returns the screen that opens. */
	private Activity open(Activity main, long id) {
		AppFlow.idleUntil(() -> listHolding(main.getWindow().getDecorView(), id) != null);
		ListView list = listHolding(main.getWindow().getDecorView(), id);
		// An exact measure and layout at 1080 by 8000 pixels makes the ListView create row views,
		// which it has none of before layout; a row beyond 8000 pixels would not be found.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 8000);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Child i shows the item at the first visible position plus i, so the item is read at
			// that position to match the child.
			Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			if (item instanceof Tweet && ((Tweet) item).id == id) {
				// The click goes to the row view itself, taking the path a tap on the row takes,
				// and not through performItemClick.
				list.getChildAt(i).performClick();
				Activity screen = flow.follow();
				// The tweet screen is returned only once its text view has content, that is, once
				// the tweet is shown.
				AppFlow.idleUntil(() -> ((TextView) screen.findViewById(R.id.tweet_text)).getText().length() > 0);
				return screen;
			}
		}
		// Reached when none of the laid-out rows holds the tweet.
		throw new AssertionError("no row for " + id);
	}

	private static Menu menu(Activity activity) {
		// Both the ActionMenuView and the read-later item in its menu must be present, since the
		// item may appear after the menu view does.
		AppFlow.idleUntil(() -> find(activity.getWindow().getDecorView(), ActionMenuView.class) != null
				&& find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu().findItem(R.string.dialog_add_to_read_later) != null);
		return find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu();
	}

	/** The web view of the dialog shown last (Pocket's sign-in page), or null. */
	private static WebView pocketPage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dismissed dialog can still be the latest one, so isShowing is checked and null is
		// returned for it.
		return dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), WebView.class);
	}

	/**
	 * Depth-first search from view, the view itself included, returning the first view of the type
	 * or null.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

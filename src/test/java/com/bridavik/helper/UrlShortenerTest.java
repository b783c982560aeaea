/*
 * Drives the app end to end under Robolectric: it signs in against the twitter rule's stub, opens
 * settings, picks bit.ly and types a login and key, then composes a tweet with a long link and
 * checks what the stub received. The bit.ly endpoint is pointed at a local ServiceStub through a
 * system property. The stub is started before each test, and the property is cleared and the stub
 * stopped after it. AppFlow carries the flow from each opened activity to the next through follow.
 */
package com.bridavik.helper;

import static com.bridavik.activity.SettingsRows.tap;
import static com.bridavik.activity.SettingsRows.choose;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.widget.EditText;

import com.bridavik.AppFlow;
import com.bridavik.R;
import com.bridavik.TestAccounts;
import com.bridavik.TwitterStandIn;
import com.bridavik.activity.BridavikSettings20;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import servicestub.ServiceStub;

import java.util.List;
import java.util.Map;

/** bit.ly chosen as the link shortener in settings, then a tweet with a long link sent. */
@RunWith(RobolectricTestRunner.class)
public class UrlShortenerTest {

	@Rule
	public final TwitterStandIn twitter = new TwitterStandIn();

	private final AppFlow flow = new AppFlow();
	private ServiceStub services;

	@Before
	public void startServices() throws Exception {
		// Port 0 lets the stub take any free port; baseUrl then reports the one it got.
		services = ServiceStub.start(0);
		// Points the bit.ly calls at this test's stub for the whole test; stopServices clears it
		// again.
		System.setProperty("bridavik.bitly.url", services.baseUrl());
	}

	@After
	public void stopServices() {
		// Accounts the flow signed in are removed so the next test starts signed out.
		TestAccounts.signOutEveryone();
		System.clearProperty("bridavik.bitly.url");
		services.stop();
	}

	@Test
	public void withBitLyChosenALongLinkInATweetGoesOutShortenedAndResolvesToTheLongOne() {
		String longUrl = "https://news.example.com/roadworks/main-street/detour-map?from=north&to=harbour";
		Activity main = flow.signIn(twitter.stub, true);
		shadowOf(main).clickMenuItem(R.id.main_menu_settings);
		// follow returns the activity that the menu click started; the cast holds because the
		// settings item opens BridavikSettings20.
		BridavikSettings20 settings = (BridavikSettings20) flow.follow();
		choose(settings, "urlshortener_provider", "bit.ly");
		enter(settings, "bitly.login", "samrivera");
		enter(settings, "bitly.apikey", "R_0123456789");
		// Finishing settings returns to the main screen, and follow moves the flow back to it
		// before the compose item is clicked.
		settings.finish();
		flow.follow();

		shadowOf(main).clickMenuItem(R.id.main_menu_compose);
		Activity compose = flow.follow();
		((EditText) compose.findViewById(R.id.updateText)).setText("Detour map: " + longUrl);
		compose.findViewById(R.id.update).performClick();
		// Sending runs in the background and the compose screen finishes when it is done, so
		// waiting on isFinishing waits for the send.
		AppFlow.idleUntil(compose::isFinishing);

		// The first id the stub holds for the signed-in user is the tweet just sent.
		Map<String, Object> tweet = twitter.stub.tweet(twitter.stub.tweetIds("samrivera").get(0));
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> urls = (List<Map<String, Object>>) ((Map<String, Object>) tweet.get("entities")).get("urls");
		String sent = (String) urls.get(0).get("expanded_url");
		// The sent link must begin with the stub's base URL, which shows it was shortened and not
		// sent as typed.
		assertEquals(services.baseUrl(), sent.substring(0, services.baseUrl().length()));
		// resolve maps the short link back through the stub, proving the long URL was the one
		// handed to the shortener.
		assertEquals(longUrl, services.resolve(sent));
	}


	/** Taps the text preference's row, types the value and taps OK. */
	private static void enter(BridavikSettings20 settings, String key, String value) {
		// The cast fails at once if the key does not name a text preference.
		EditTextPreference preference = (EditTextPreference) settings.findPreference(key);
		tap(settings, preference);
		preference.getEditText().setText(value);
		// tap opened this preference's dialog, so the latest dialog is that one.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// OK stores the typed text; dismiss and the idle then let the change settle before the
		// next row is tapped.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}
}

/*
 * Opens three screens directly with Robolectric.setupActivity while the small_screens account is
 * signed in, and checks each one's first content. These are the first slide of what's new, the
 * licence HTML given to a WebView, and the ask-to-follow form filled with the active account.
 * Screen.describe renders a screen as text for the asserts to search; that text is also the
 * failure message, so a failing test prints what was shown.
 */
package com.bridavik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.bridavik.R;
import com.bridavik.Screen;
import com.bridavik.TestAccounts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The screens reached from the settings open with their content.
 */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

	@Before
	public void signIn() {
		// The signed-in account is what AskToFollow prefills into its username field.
		TestAccounts.signIn("small_screens", 401);
	}

	@After
	public void signOut() {
		TestAccounts.signOutEveryone();
	}

	@Test
	public void whatsNewShowsTheFirstOfItsSlides() {
		WhatsNewActivity screen = Robolectric.setupActivity(WhatsNewActivity.class);

		String shown = Screen.describe(screen);
		assertTrue(shown, shown.contains("action bar: 1 of 4"));
		assertTrue(shown, shown.contains(screen.getString(R.string.whats_new_slidein_title)));
	}

	@Test
	public void openSourceLicensesShowsTheLicenceTexts() {
		OpenSourceLicenses screen = Robolectric.setupActivity(OpenSourceLicenses.class);

		// The WebView is the content root's first child; getLastLoadData returns the HTML handed
		// to loadData without rendering it.
		WebView page = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		String html = shadowOf(page).getLastLoadData().data;
		assertTrue(html.contains("<body><h2>Open source licences</h2>"));
		assertTrue(html.contains("jsoup"));
	}

	@Test
	public void askToFollowOffersTheActiveAccount() {
		AskToFollow screen = Robolectric.setupActivity(AskToFollow.class);

		assertEquals("small_screens", ((EditText) screen.findViewById(R.id.username)).getText().toString());
		String shown = Screen.describe(screen);
		assertTrue(shown, shown.contains("Button: \"" + screen.getString(R.string.asktofollow_button) + "\" [enabled]"));
	}
}

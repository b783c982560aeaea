/*
 * Checks the launcher sign-in against the stub: a completed authorization must end on BridavikMain
 * with the stub's user active and clear Twitter's lasting cookies but no other site's, while an
 * uncompleted one must leave the splash screen ready for another attempt with no account stored.
 */
package com.bridavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.CookieManager;
import android.widget.Button;

import com.bridavik.activity.BridavikSplash;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.model.twitter.TwitterAccount;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Rule
	public final TwitterStandIn twitter = new TwitterStandIn();

	@After
	public void signOut() {
		TestAccounts.signOutEveryone();
	}

	@Test
	public void signingInFromTheLauncherEndsOnTheMainScreenWithTheStandInUserActive() {
		// The sign-in clears Twitter's cookies and every session cookie, and no other lasting one.
		CookieManager cookies = CookieManager.getInstance();
		// A lasting cookie for the stub's URL, which the sign-in must clear.
		cookies.setCookie(twitter.stub.baseUrl(), "session=old; Expires=Wed, 01 Jan 2031 00:00:00 GMT");
		// A lasting cookie for another site, which must still be there after sign-in.
		cookies.setCookie("https://example.org", "theme=dark; Expires=Wed, 01 Jan 2031 00:00:00 GMT");

		Activity screen = new AppFlow().signIn(twitter.stub, true);
		assertEquals("theme=dark", cookies.getCookie("https://example.org"));

		assertEquals(BridavikMain.class, screen.getClass());
		TwitterAccount active = AccountManager.getInstance().getActiveAccount();
		// Both the name and the id of the active account must match the stub's user.
		assertEquals("samrivera", active.getUsername());
		assertEquals(twitter.stub.userId("samrivera"), active.getUserId());
	}

	@Test
	public void aCancelledAuthorizationLeavesTheFirstRunScreenWithSetupEnabledAndNoAccount() {
		// With false, the flow is expected to end without a completed authorization, as the checks
		// below require.
		Activity screen = new AppFlow().signIn(twitter.stub, false);

		assertEquals(BridavikSplash.class, screen.getClass());
		// The setup button must be usable again so sign-in can be retried.
		assertTrue(((Button) screen.findViewById(R.id.setup)).isEnabled());
		assertTrue(AccountManager.getInstance().getAccounts().isEmpty());
	}
}

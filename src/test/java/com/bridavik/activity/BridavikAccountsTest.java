package com.bridavik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import com.bridavik.AppFlow;
import com.bridavik.BridavikMain;
import com.bridavik.R;
import com.bridavik.Screen;
import com.bridavik.TestAccounts;
import com.bridavik.TwitterStandIn;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.fragments.echofragments.HomeTimelineFragment;
import com.bridavik.model.twitter.CommunicationEntity;
import com.bridavik.ui.widgets.AccountDropdown;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridavikAccountsTest {

	@Rule
	public final TwitterStandIn twitter = new TwitterStandIn();

	/**
	 * Running before as well as after clears accounts that an earlier test class may have left.
	 */
	@Before
	@After
	public void signOutEveryone() {
		TestAccounts.signOutEveryone();
	}

	/**
	 * The home timeline of @alicechen at the stand-in, newest first: her tweets and those of the
	 * people she follows (samrivera, dana_photo, citynews), her mention 2014 among them.
	 */
	private static final List<Long> ALICE_HOME = List.of(2015L, 2014L, 2011L, 2010L, 2007L, 2006L, 2004L, 2003L, 2002L, 2001L);

	@Test
	public void aSecondAccountAddedFromTheMainScreenCanBeSwitchedToAndRemoved() throws Exception {
		AppFlow flow = new AppFlow();
		BridavikMain main = (BridavikMain) flow.signIn(twitter.stub, true);
		AccountDropdown dropdown = main.getAccountDropdown();

		// The indicator opens the dropdown; its last row leads to the accounts screen, whose last
		// row adds an account through the sign-in.
		dropdown.getAccountIndicator().performClick();
		// The dropdown's last row leads to the accounts screen, so count minus one picks it.
		tap(dropdown, dropdown.getCount() - 1);
		BridavikAccounts accounts = (BridavikAccounts) flow.follow();
		tap(accounts.getAccountDropdown(), accounts.getAccountDropdown().getCount() - 1);
		Activity login = flow.follow();
		WebView browser = login.findViewById(R.id.browser);
		AppFlow.idleUntil(() -> shadowOf(browser).getLastLoadedUrl() != null);
		// The login screen loads the authorize URL with a request token, which is read back from
		// the URL the web view was asked to load.
		String token = Uri.parse(shadowOf(browser).getLastLoadedUrl()).getQueryParameter("oauth_token");
		// Handing the callback URL to the web view client takes the place of the browser following
		// the redirect, so the login screen can finish the exchange.
		shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, authorizeAs(token, "alicechen"));
		AppFlow.idleUntil(login::isFinishing);
		// The login closes and the accounts screen is back in front, not the main screen.
		assertSame(accounts, flow.follow());
		// The new account's details are read after the sign-in.
		long alice = twitter.stub.userId("alicechen");
		AppFlow.idleUntil(() -> AccountManager.getInstance().getAccountByUserId(alice) != null
				&& "Alice Chen".equals(AccountManager.getInstance().getAccountByUserId(alice).getUserFullName()));
		assertTrue(Screen.describe(accounts).contains("@alicechen"));
		// Adding an account must not change which account is active.
		assertEquals("samrivera", AccountManager.getInstance().getActiveAccount().getUsername());

		// Back on the main screen, the dropdown switches to it and the home page shows its timeline.
		accounts.finish();
		assertSame(main, flow.follow());
		dropdown.getAccountIndicator().performClick();
		// The tap relies on the dropdown listing accounts in the account manager's order.
		tap(dropdown, AccountManager.getInstance().getAccounts().indexOf(AccountManager.getInstance().getAccountByUserId(alice)));
		assertEquals(alice, AccountManager.getInstance().getActiveAccount().getUserId());
		HomeTimelineFragment home = (HomeTimelineFragment) main.getCurrentFragment();
		// Waiting for at least the expected count lets the background load finish before the exact
		// list is compared.
		AppFlow.idleUntil(() -> home.getTweetAdapter().getCount() >= ALICE_HOME.size());
		List<Long> shown = new ArrayList<>();
		for (CommunicationEntity entity : home.getTweetAdapter().getTweets()) {
			shown.add(entity.getId());
		}
		assertEquals(ALICE_HOME, shown);
		assertTrue(Screen.describe(main).contains("\"@alicechen\""));

		// Removed on the accounts screen, it is gone there and from the main screen's dropdown.
		dropdown.getAccountIndicator().performClick();
		tap(dropdown, dropdown.getCount() - 1);
		accounts = (BridavikAccounts) flow.follow();
		remove(accounts, "alicechen");
		assertNull(AccountManager.getInstance().getAccountByUserId(alice));
		assertFalse(Screen.describe(accounts).contains("@alicechen"));
		// Removing an account that is not active leaves the active one unchanged.
		assertEquals("samrivera", AccountManager.getInstance().getActiveAccount().getUsername());
		accounts.finish();
		assertSame(main, flow.follow());
		// Two rows remain: the one account and the row leading to the accounts screen.
		assertEquals(2, dropdown.getCount());
		assertTrue(Screen.describe(main).contains("\"@samrivera\""));
	}

	@Test
	public void removingTheActiveAccountLeavesTheOtherActiveAfterAReload() {
		TestAccounts.signIn("second_user", 102);
		// The account signed in last is active, so the one removed below is the active account.
		TestAccounts.signIn("first_user", 101);

		BridavikAccounts screen = Robolectric.setupActivity(BridavikAccounts.class);
		remove(screen, "first_user");
		// Reloading reads the accounts from storage again, so the check covers what was saved and
		// not only memory.
		AccountManager.getInstance().reloadAccounts();

		assertEquals(102, AccountManager.getInstance().getActiveAccount().getUserId());
		assertTrue(AccountManager.getInstance().hasActiveAccount());
	}

	private static void tap(ListView list, int position) {
		// The adapter's item id goes along as the click's id, as with a real tap.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Answers the authorize page as the user signed in at Twitter as screenName: sends its form
	 * as the web view would and returns the callback URL Twitter redirects to.
	 */
	private String authorizeAs(String token, String screenName) throws Exception {
		HttpURLConnection page = (HttpURLConnection) new URL(twitter.stub.baseUrl() + "/oauth/authorize").openConnection();
		// Redirects are not followed, so the 302 and its Location header, the callback URL, can be
		// read.
		page.setInstanceFollowRedirects(false);
		page.setDoOutput(true);
		page.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream form = page.getOutputStream()) {
			form.write(("oauth_token=" + token + "&screen_name=" + screenName + "&allow=Authorize+app").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(302, page.getResponseCode());
		return page.getHeaderField("Location");
	}

	/** Menu, pick the account in the chooser, confirm. */
	private static void remove(BridavikAccounts screen, String username) {
		shadowOf(screen).clickMenuItem(R.id.accounts_menu_remove);
		Dialog chooser = ShadowDialog.getLatestDialog();
		// The chooser shows one button per account, labelled with its username.
		findButton(chooser.findViewById(R.id.buttonBox), username).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Button findButton(View box, String text) {
		ViewGroup group = (ViewGroup) box;
		for (int i = 0; i < group.getChildCount(); i++) {
			// Every child of the button box is cast to Button, so any other view there throws.
			Button button = (Button) group.getChildAt(i);
			if (button.getText().toString().equals(text)) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}
}

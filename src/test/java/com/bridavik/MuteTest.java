/*
 * Checks muting under Robolectric: a user, a hashtag or a client muted from a tweet screen's menu
 * must vanish from the home timeline, a muted user must show on the Mute page and at the stub, and
 * a mute made at the stub must arrive through MuteSyncService. Each test signs in, finds the home
 * ListView by a tweet id it holds, opens tweet screens by tapping rows, and uses pick to run a
 * menu item and confirm its dialog. Every effect is awaited with AppFlow.idleUntil. After each
 * test all accounts are signed out and the default tabs restored, because some tests swap the Mute
 * page into the main pager.
 */
package com.bridavik;

import static com.bridavik.TweetRows.position;
import static com.bridavik.TweetRows.listHolding;
import static com.bridavik.TweetRows.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.model.MutedUser;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.service.MuteSyncService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Muting users, hashtags and clients from a tweet's menu, the mute page, and the sync with Twitter's mutes. */
@RunWith(RobolectricTestRunner.class)
public class MuteTest {

	@Rule
	public final TwitterStandIn twitter = new TwitterStandIn();

	private final AppFlow flow = new AppFlow();

	@After
	public void signOut() {
		TestAccounts.signOutEveryone();
		// Undoes the Lists-to-Mute swap, which would otherwise carry over into later tests.
		MainScreenPages.restoreDefaultTabs();
	}

	@Test
	public void aUserMutedFromATweetsMenuIsHiddenListedOnTheMutePageAndMutedAtTwitterTillUnmutedThere() {
		BridavikMain main = (BridavikMain) flow.signIn(twitter.stub, true);
		ListView home = home(main);
		Activity screen = open(main, 2014);

		// Mutes the author of tweet 2014, waiting until the same item reads unmute.
		pick(screen, R.string.menu_mute_user, R.string.menu_unmute_user);
		AppFlow.idleUntil(() -> twitter.stub.mutes("samrivera", "dana_photo"));
		// Tweet 2014 must leave the home list, 2002 must go as well, and 2011 must stay.
		AppFlow.idleUntil(() -> position(home.getAdapter(), 2014) < 0);
		assertTrue(position(home.getAdapter(), 2002) < 0);
		assertTrue(position(home.getAdapter(), 2011) >= 0);
		// Closing the tweet screen returns to the main screen before the pages are swapped.
		screen.finish();
		flow.follow();

		// The mute page refreshes the friends it suggests.
		TwitterAccount account = AccountManager.getInstance().getActiveAccount();
		// Read before the page opens, so the later wait proves that a new friends sync ran.
		long synced = BridavikApplication.getApp().getPrefs().getLastSyncFriendsSyncTimestamp(account);
		MainScreenPages.swapIn(main, "Lists", "Mute");
		ListFragment mutes = MainScreenPages.open(main, "Mute");
		AppFlow.idleUntil(() -> BridavikApplication.getApp().getPrefs().getLastSyncFriendsSyncTimestamp(account) > synced);
		AppFlow.idleUntil(() -> mutedUsers(mutes.getListAdapter()).contains("@dana_photo"));
		ListView rows = mutes.getListView();
		// ListView positions count header rows, so the header count is added to the adapter index
		// of the muted user.
		rows.performItemClick(null, rows.getHeaderViewsCount() + mutedUsers(mutes.getListAdapter()).indexOf("@dana_photo"), 0);
		AlertDialog unmute = (AlertDialog) ShadowDialog.getLatestDialog();
		// The confirm dialog names the user with the @ prefix.
		assertEquals("Unmute @dana_photo?", ((TextView) unmute.findViewById(android.R.id.message)).getText().toString());
		unmute.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		AppFlow.idleUntil(() -> !mutedUsers(mutes.getListAdapter()).contains("@dana_photo"));
		AppFlow.idleUntil(() -> !twitter.stub.mutes("samrivera", "dana_photo"));
		// Unmuting must bring back both tweets that the mute hid.
		AppFlow.idleUntil(() -> position(home.getAdapter(), 2014) >= 0 && position(home.getAdapter(), 2002) >= 0);
	}

	@Test
	public void theMutePagesFriendsSyncStoresEveryFollowerAlsoPastTheFirstHundred() {
		List<Long> fans = new ArrayList<>();
		// 150 followers, so the wait below fails if the sync stores only the first hundred.
		for (int i = 0; i < 150; i++) {
			fans.add(twitter.stub.addFollower("fan_" + i, "samrivera"));
		}
		BridavikMain main = (BridavikMain) flow.signIn(twitter.stub, true);

		MainScreenPages.swapIn(main, "Lists", "Mute");
		MainScreenPages.open(main, "Mute");

		TwitterApiPlus cache = BridavikApplication.getApp().getCachedApi();
		// Every follower id must be found in the local follower store.
		AppFlow.idleUntil(() -> fans.stream().allMatch(fan -> cache.DBgetFollower(fan) != null));
	}

	@Test
	public void aMutedHashtagAndAMutedClientHideTheirTweetsAndUnmutingShowsThemAgain() {
		BridavikMain main = (BridavikMain) flow.signIn(twitter.stub, true);
		ListView home = home(main);
		Activity weather = open(main, 2010);

		// Mutes the hashtag of tweet 2010; tweet 2001 must stay in the list.
		pick(weather, R.string.menu_mute_hashtag, R.string.menu_unmute_hashtag);
		AppFlow.idleUntil(() -> position(home.getAdapter(), 2010) < 0);
		assertTrue(position(home.getAdapter(), 2001) >= 0);
		// The same screen's menu toggles back, and the item must read mute again.
		pick(weather, R.string.menu_unmute_hashtag, R.string.menu_mute_hashtag);
		AppFlow.idleUntil(() -> position(home.getAdapter(), 2010) >= 0);

		// Every seeded tweet came from the web client.
		pick(weather, R.string.menu_mute_client, R.string.menu_unmute_client);
		// The client mute hides both tweets, not only the one opened.
		AppFlow.idleUntil(() -> position(home.getAdapter(), 2010) < 0 && position(home.getAdapter(), 2001) < 0);
		pick(weather, R.string.menu_unmute_client, R.string.menu_mute_client);
		AppFlow.idleUntil(() -> position(home.getAdapter(), 2010) >= 0 && position(home.getAdapter(), 2001) >= 0);
	}

	@Test
	public void aMuteMadeAtTwitterArrivesByTheSyncAndHidesTheUsersTweets() {
		BridavikMain main = (BridavikMain) flow.signIn(twitter.stub, true);
		ListView home = home(main);
		// The mute is made at the stub directly, not through the app's menu.
		twitter.stub.mute("samrivera", "eve_lind");

		// The intent service is built and its handleIntent run directly on the test thread.
		Robolectric.buildIntentService(MuteSyncService.class).create().handleIntent();
		int account = AccountManager.getInstance().getActiveAccount().getAccountId();
		// isUserMuted looks users up by the @-prefixed name and the account id.
		AppFlow.idleUntil(() -> BridavikApplication.getApp().getCachedApi().isUserMuted("@eve_lind", account));
		AppFlow.idleUntil(() -> position(home.getAdapter(), 2008) < 0);
	}

	// ---- helpers ----

	private static ListView home(Activity main) {
		// Tweet 2008 serves as a marker: the list that holds it is taken as the home timeline.
		AppFlow.idleUntil(() -> listHolding(main.getWindow().getDecorView(), 2008) != null);
		return listHolding(main.getWindow().getDecorView(), 2008);
	}

	/** Taps the tweet's row in the home timeline and returns the screen that opens. */
	private Activity open(Activity main, long id) {
		AppFlow.idleUntil(() -> listHolding(main.getWindow().getDecorView(), id) != null);
		row(listHolding(main.getWindow().getDecorView(), id), id).performClick();
		Activity screen = flow.follow();
		// Waits for the tweet text so callers get a filled screen.
		AppFlow.idleUntil(() -> ((TextView) screen.findViewById(R.id.tweet_text)).getText().length() > 0);
		return screen;
	}

	/** Picks the menu item titled item, confirms the dialog and waits for the item to read then. */
	private static void pick(Activity screen, int item, int then) {
		Menu menu = Screen.menu(screen, R.string.menu_mute_client);
		// The wanted item may appear or be retitled only after loading, so its id is polled before
		// use.
		AppFlow.idleUntil(() -> idOf(menu, item) != 0);
		// Every mute or unmute asks for confirmation, which the positive button of the latest
		// dialog accepts.
		menu.performIdentifierAction(idOf(menu, item), 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.idleUntil(() -> idOf(menu, then) != 0);
	}

	/** The menu item titled with the text of item (the mute items keep their id when they turn to unmute), or 0. */
	private static int idOf(Menu menu, int item) {
		String title = BridavikApplication.getApp().getString(item);
		for (int i = 0; i < menu.size(); i++) {
			// Items without a title are skipped, so getTitle().toString() is never called on null.
			if (menu.getItem(i).getTitle() != null && title.equals(menu.getItem(i).getTitle().toString())) {
				return menu.getItem(i).getItemId();
			}
		}
		return 0;
	}

	private static List<String> mutedUsers(ListAdapter adapter) {
		List<String> names = new ArrayList<>();
		// A null adapter gives an empty list, so polls made before the page loads simply see no
		// users.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Only MutedUser rows are collected; rows of any other type are skipped.
			if (adapter.getItem(i) instanceof MutedUser) {
				names.add(((MutedUser) adapter.getItem(i)).user_screen_name);
			}
		}
		return names;
	}
}

/*
 * Checks the main screen's home page. The cases are its first load in seed order, its rows laid
 * out above the bottom bar, pull-down refresh, loading more from the end of a trimmed cache, and a
 * restart while the stub is down. Tests sign in with AppFlow, then loaded() waits until the page's
 * adapter holds tweets, and ids() reads the order shown. timeline() drops the mention, so order
 * checks don't depend on when the mentions load ends. restart() clears the application's kept page
 * settings by reflection and launches again, so the pages rebuild from the database.
 */
package com.bridavik.fragments.echofragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridavik.AppFlow;
import com.bridavik.BridavikApplication;
import com.bridavik.BridavikMain;
import com.bridavik.MainScreenPages;
import com.bridavik.R;
import com.bridavik.Screen;
import com.bridavik.TestAccounts;
import com.bridavik.TwitterStandIn;
import com.bridavik.activity.BridavikBaseActivity;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.model.twitter.CommunicationEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTimelineFragmentTest {

	/**
	 * The seed's home timeline of @samrivera, newest first: her own tweets and those of the people
	 * she follows, alicechen's retweet (2006) included; frank_m and bob_okafor aren't followed and
	 * promo_deals is blocked.
	 */
	private static final List<Long> SEED_HOME = List.of(2015L, 2014L, 2011L, 2010L, 2008L, 2007L, 2006L, 2004L, 2003L, 2002L, 2001L);

	/**
	 * bob_okafor's mention of @samrivera: the mentions page stores it, and the home page shows the
	 * stored mentions too, once they are there.
	 */
	private static final long MENTION = 2005L;

	@Rule
	public final TwitterStandIn twitter = new TwitterStandIn();

	/** Tests before this one may have left an account and its cached tweets behind. */
	@Before
	@After
	public void signOut() {
		TestAccounts.signOutEveryone();
	}

	@Test
	public void afterSignInTheHomePageListsTheTimelineNewestFirst() {
		BridavikMain main = (BridavikMain) new AppFlow().signIn(twitter.stub, true);
		HomeTimelineFragment home = loaded(main);

		// The whole seed in order once the mention is removed.
		assertEquals(SEED_HOME, timeline(home));
		String screen = Screen.describe(main);
		assertTrue(screen, screen.contains("City News Desk @citynews"));
		assertTrue(screen, screen.contains("The Main Street detour is now signposted. Updates at citynews.example/live #traffic"));
	}

	@Test
	public void theHomePageShowsItsRowsAboveTheBarAndTheBarSwitchesPages() {
		BridavikMain main = (BridavikMain) new AppFlow().signIn(twitter.stub, true);
		// The home page is measured first, then the mentions page after switching to it through
		// the bar.
		assertRowsAboveTheBar(main, loaded(main).getListView());

		ListView mentions = MainScreenPages.open(main, "Mentions").getListView();
		// The mentions rows load after the switch, so their count is polled before measuring.
		AppFlow.idleUntil(() -> mentions.getCount() > 0);
		assertRowsAboveTheBar(main, mentions);
	}

	private static void assertRowsAboveTheBar(BridavikMain main, ListView list) {
		// Idling runs pending posted work, so positions and heights come from the current layout.
		shadowOf(Looper.getMainLooper()).idle();
		int[] listAt = new int[2];
		int[] barAt = new int[2];
		list.getLocationInWindow(listAt);
		main.findViewById(R.id.main_uber_bar).getLocationInWindow(barAt);
		// The list must lie between the window's top and the bar's top: a list at y 100 with
		// height 600 passes over a bar at y 700, and the same list fails over a bar at y 699.
		assertTrue(list.getHeight() > 0 && listAt[1] >= 0 && listAt[1] + list.getHeight() <= barAt[1]);
		// The first row after the pull-to-refresh header.
		View first = list.getChildAt(list.getHeaderViewsCount());
		// The first real row has height and ends inside the list, so it is laid out, not clipped
		// away.
		assertTrue(first.getHeight() > 0 && first.getBottom() <= list.getHeight());
	}

	@Test
	public void pullingDownShowsANewTweetOnTop() {
		HomeTimelineFragment home = loaded((BridavikMain) new AppFlow().signIn(twitter.stub, true));
		// Added after the first load, so only the refresh can bring it.
		long id = twitter.stub.addTweet("alicechen", "The ferry runs late tonight");

		home.onPullDownToRefresh(home.getPullToRefreshListView());
		AppFlow.idleUntil(() -> ids(home).get(0) == id);

		assertEquals("The ferry runs late tonight", home.getTweetAdapter().getTweets().get(0).getText());
		// The seed follows the new tweet, shifted down by one.
		assertEquals(SEED_HOME, timeline(home).subList(1, SEED_HOME.size() + 1));
	}

	@Test
	public void reachingTheEndOfACleanedUpCacheAppendsTheNextOlderPage() throws Exception {
		// Refreshing on start is off in the settings, so the restarted screen shows what is cached.
		BridavikApplication app = BridavikApplication.getApp();
		// The file is the default preferences name, package name plus _preferences; commit writes
		// it before the restart reads it.
		app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS).edit().putBoolean("auto_refresh", false).commit();
		// More tweets than the cache keeps, newer than the seed's and five seconds apart.
		int cacheSize = app.getPrefs().getCacheSizeForTweets();
		long now = System.currentTimeMillis();
		List<Long> added = new ArrayList<>();
		for (int i = 0; i < cacheSize + 10; i++) {
			// Tweet i is stamped now − (cacheSize + 10 − i) × 5 s, so i = 0 is the oldest. With
			// cacheSize 20, 30 tweets run from now − 150 s to now − 5 s. add(0, …) keeps the list
			// newest first, as the timeline shows it.
			added.add(0, twitter.stub.addTweet("dana_photo", "Harbour photo " + i, now - (cacheSize + 10 - i) * 5_000L));
		}
		// The first load fills the cache before the cleanup trims it.
		loaded((BridavikMain) new AppFlow().signIn(twitter.stub, true));
		// The background service's cleanup keeps the newest tweets; the screen starts again.
		TwitterApiPlus.getInstance().cleanupdb(cacheSize);
		HomeTimelineFragment home = loaded(restart());
		List<Long> first = ids(home);
		// After the cleanup, the restarted page shows exactly the newest cacheSize tweets that
		// were added.
		assertEquals(added.subList(0, cacheSize), first);

		// Pulling up asks for the next older page below the cached rows.
		home.onPullUpToRefresh(home.getPullToRefreshListView());
		AppFlow.idleUntil(() -> home.getTweetAdapter().getCount() > first.size());

		// The next page is the ten added tweets the cleanup dropped, then seed tweets up to
		// MAX_LOAD_MORE; with MAX_LOAD_MORE 20 that is ten added and the seed's first ten.
		List<Long> older = new ArrayList<>(added.subList(cacheSize, cacheSize + 10));
		older.addAll(SEED_HOME.subList(0, BridavikBaseActivity.MAX_LOAD_MORE - 10));
		List<Long> shown = ids(home);
		// The rows shown before stay on top, unchanged.
		assertEquals(first, shown.subList(0, first.size()));
		assertEquals(older, shown.subList(first.size(), shown.size()));
	}

	@Test
	public void withTheServerDownARestartShowsTheCachedTweetsAndTheFailedLoad() throws Exception {
		loaded((BridavikMain) new AppFlow().signIn(twitter.stub, true));
		// Stopped after the first load, so the cache holds the seed and the restart can't reach
		// the server.
		twitter.stub.stop();

		BridavikMain main = restart();
		HomeTimelineFragment home = loaded(main);
		assertEquals(SEED_HOME, timeline(home));

		// The refresh fails and the error bar shows the error title, while the cached rows stay as
		// they were.
		home.onPullDownToRefresh(home.getPullToRefreshListView());
		TextView error = main.findViewById(R.id.error_bar);
		AppFlow.idleUntil(() -> error.getVisibility() == View.VISIBLE);

		assertEquals(main.getString(R.string.dialogtitle_bridavik_error), error.getText().toString());
		assertEquals(SEED_HOME, timeline(home));
	}

	/**
	 * The app started again in a new process: the pages, which the application keeps in its slide
	 * menu settings for its lifetime, are built anew and read what the database holds.
	 */
	private static BridavikMain restart() throws Exception {
		// The field is read by reflection and set to null on the running application; launch then
		// builds the pages anew.
		Field settings = BridavikApplication.class.getDeclaredField("mUberbarSettings");
		settings.setAccessible(true);
		settings.set(BridavikApplication.getApp(), null);
		return (BridavikMain) new AppFlow().launch();
	}

	/** The main screen's current page, the home timeline, once its first load is shown. */
	private static HomeTimelineFragment loaded(BridavikMain main) {
		// Takes the current page to be the home timeline; polls until its adapter exists and holds
		// at least one tweet.
		HomeTimelineFragment home = (HomeTimelineFragment) main.getCurrentFragment();
		AppFlow.idleUntil(() -> home.getTweetAdapter() != null && home.getTweetAdapter().getCount() > 0);
		return home;
	}

	private static List<Long> ids(HomeTimelineFragment home) {
		List<Long> ids = new ArrayList<>();
		for (CommunicationEntity entity : home.getTweetAdapter().getTweets()) {
			ids.add(entity.getId());
		}
		return ids;
	}

	/** The ids shown, without the mention that joins when the mentions page has stored it. */
	private static List<Long> timeline(HomeTimelineFragment home) {
		List<Long> ids = ids(home);
		// A long can't narrow to remove(int), so MENTION is boxed and remove(Object) drops the
		// value, not index 2005; if it isn't there, the list is unchanged.
		ids.remove(MENTION);
		return ids;
	}
}

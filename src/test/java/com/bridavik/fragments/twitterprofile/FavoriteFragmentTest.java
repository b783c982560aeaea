/*
 * Robolectric tests of the Favorites page, swapped into the main screen in place of Lists. One
 * checks the seeded likes and that a refresh from the main menu brings in a like made afterwards;
 * the other takes the network away through the ConnectivityManager shadow, refreshes, restores the
 * network and checks that the page still loads when it is shown again. Both read the page through
 * MainScreenPages.ids() and reset the tabs in teardown, since swapIn changes them.
 */
package com.bridavik.fragments.twitterprofile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.fragment.app.ListFragment;

import com.bridavik.AppFlow;
import com.bridavik.BridavikMain;
import com.bridavik.MainScreenPages;
import com.bridavik.R;
import com.bridavik.TestAccounts;
import com.bridavik.TwitterStandIn;
import com.bridavik.net.NetworkManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.bridavik.MainScreenPages.ids;
import static com.bridavik.MainScreenPages.mark;
import static com.bridavik.MainScreenPages.open;
import static com.bridavik.MainScreenPages.swapIn;

@RunWith(RobolectricTestRunner.class)
public class FavoriteFragmentTest {

	@Rule
	public final TwitterStandIn twitter = new TwitterStandIn();

	@After
	public void signOutEveryone() {
		TestAccounts.signOutEveryone();
		MainScreenPages.restoreDefaultTabs();
	}

	@Test
	public void theFavoritesPageListsTheLikedTweetsAndARefreshAddsANewLike() {
		BridavikMain main = (BridavikMain) new AppFlow().signIn(twitter.stub, true);
		swapIn(main, "Lists", "Favorites");
		ListFragment favorites = open(main, "Favorites");
		// What @samrivera liked in the seed, last liked first.
		AppFlow.idleUntil(() -> ids(favorites).size() == 2);
		assertEquals(Arrays.asList(2003L, 2002L), ids(favorites));
		assertEquals(0, mark(main, "Favorites"));

		// The like is made after the first load, so only the refresh can bring 2015 onto the page,
		// raising it to three ids with 2015 first.
		twitter.stub.like("samrivera", 2015);
		shadowOf(main).clickMenuItem(R.id.main_menu_refresh);
		AppFlow.idleUntil(() -> ids(favorites).size() == 3);
		assertEquals(Arrays.asList(2015L, 2003L, 2002L), ids(favorites));
	}

	@Test
	public void aRefreshWhileOfflineKeepsThePageWorkingWhenItIsShownAgain() {
		BridavikMain main = (BridavikMain) new AppFlow().signIn(twitter.stub, true);
		swapIn(main, "Lists", "Favorites");
		ListFragment favorites = open(main, "Favorites");
		AppFlow.idleUntil(() -> ids(favorites).size() == 2);

		// Offline, the refresh loads nothing.
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the same network info can be put back once the offline part is over.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// The refresh is clicked only after NetworkManager reports the network as gone, so it runs
		// offline.
		AppFlow.idleUntil(() -> !NetworkManager.getInstance().isNetworkAvailable());
		shadowOf(main).clickMenuItem(R.id.main_menu_refresh);
		// The progress view returning to GONE marks the end of the refresh; the page must still
		// hold the two ids it had.
		AppFlow.idleUntil(() -> favorites.getView().findViewById(R.id.progress).getVisibility() == View.GONE);
		assertEquals(Arrays.asList(2003L, 2002L), ids(favorites));
		shadowOf(connectivity).setActiveNetworkInfo(online);
		AppFlow.idleUntil(() -> NetworkManager.getInstance().isNetworkAvailable());

		// Far enough away the page gives up its view; shown again, it loads the favorites anew.
		open(main, "Timeline");
		ListFragment again = open(main, "Favorites");
		AppFlow.idleUntil(() -> ids(again).size() == 2);
		assertEquals(Arrays.asList(2003L, 2002L), ids(again));
	}
}

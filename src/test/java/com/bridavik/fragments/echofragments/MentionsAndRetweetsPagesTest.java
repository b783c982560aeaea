/*
 * Robolectric tests of the Mentions and Retweets pages of the main screen, reached through the
 * MainScreenPages helpers after signing in against the TwitterStandIn stub. Each compares the
 * page's tweet ids with a newest-first order and checks that the page's unread mark is 0. Teardown
 * signs everyone out and also restores the default tabs, because swapIn changes which pages the
 * main screen offers.
 */
package com.bridavik.fragments.echofragments;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.ListFragment;

import com.bridavik.AppFlow;
import com.bridavik.BridavikMain;
import com.bridavik.MainScreenPages;
import com.bridavik.TestAccounts;
import com.bridavik.TwitterStandIn;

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
public class MentionsAndRetweetsPagesTest {

	@Rule
	public final TwitterStandIn twitter = new TwitterStandIn();

	@After
	public void signOutEveryone() {
		TestAccounts.signOutEveryone();
		MainScreenPages.restoreDefaultTabs();
	}

	@Test
	public void theMentionsPageListsTheMentionsNewestFirst() {
		// Added before sign-in so it is the newest mention and must come before the seeded ids
		// 2005 and 2003.
		long mention = twitter.stub.addTweet("frank_m", "@samrivera chess tonight?");
		BridavikMain main = (BridavikMain) new AppFlow().signIn(twitter.stub, true);
		ListFragment mentions = open(main, "Mentions");

		// The mentions of @samrivera, newest first; the one from the blocked @promo_deals is not
		// among them.
		AppFlow.idleUntil(() -> ids(mentions).size() == 3);
		assertEquals(Arrays.asList(mention, 2005L, 2003L), ids(mentions));
		// The mentions shown are no longer new.
		assertEquals(0, mark(main, "Mentions"));
	}

	@Test
	public void theRetweetsPageListsTheUsersRetweetedTweetsNewestFirst() {
		// Both retweets are set up before sign-in; the page must list them by descending id, 2007
		// before 2004.
		twitter.stub.retweet("alicechen", 2004);
		twitter.stub.retweet("bob_okafor", 2007);
		BridavikMain main = (BridavikMain) new AppFlow().signIn(twitter.stub, true);
		// Retweets is swapped in for Profile before open() looks the page up.
		swapIn(main, "Profile", "Retweets");
		ListFragment retweets = open(main, "Retweets");

		AppFlow.idleUntil(() -> ids(retweets).size() == 2);
		assertEquals(Arrays.asList(2007L, 2004L), ids(retweets));
		// Only timeline, mentions and messages carry unread marks.
		assertEquals(0, mark(main, "Retweets"));
	}
}

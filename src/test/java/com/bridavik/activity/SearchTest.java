/*
 * Each test signs in through the stub, opens search from the main screen's menu, and drives the
 * search list by typing into search_box and clicking rows found by title. Rows are Preference
 * items in the activity's android.R.id.list. row returns -1 for a missing title, so tests check
 * presence with >= 0. Result screens hold a ListFragment in fragment_container, which is read once
 * its adapter has rows. Expected tweets are worked out from the stub itself by scanning the tweets
 * of SEED_USERS, so the assertions follow the stub's data.
 */
package com.bridavik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.bridavik.AppFlow;
import com.bridavik.R;
import com.bridavik.TestAccounts;
import com.bridavik.TwitterStandIn;
import com.bridavik.model.twitter.CommunicationEntity;
import com.bridavik.model.twitter.User;
import com.bridavik.ui.widgets.LargeTextPreferenceCategory;
import com.solronex.model.twitter.TrendingLocation;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Search as the user reaches it from the main screen's search item: tweets, people, saved
 * searches and trends, answered by the Twitter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * The handles whose tweets tweetsHolding and tweetsPlacedAt scan; a tweet by a user outside
	 * this list never enters an expected set.
	 */
	private static final String[] SEED_USERS = { "samrivera", "alicechen", "bob_okafor", "citynews", "dana_photo",
			"eve_lind", "frank_m", "promo_deals" };

	@Rule
	public final TwitterStandIn twitter = new TwitterStandIn();

	private final AppFlow flow = new AppFlow();

	@After
	public void signOut() {
		TestAccounts.signOutEveryone();
	}

	@Test
	public void aTypedTermListsExactlyTheStandInsTweetsThatHoldIt() {
		// The added tweet writes "Harbour" with a capital letter, so it is only listed if the
		// search ignores case, as tweetsHolding does by lowercasing.
		twitter.stub.addTweet("alicechen", "Ferry to the Harbour runs late tonight");
		Activity search = openSearch();

		type(search, "harbour");
		Activity results = click(search, "Tweets with harbour");

		assertEquals(SearchResultActivity.class, results.getClass());
		// Both sides become sorted sets, so the check ignores order and duplicates but needs
		// exactly the same ids.
		assertEquals(tweetsHolding("harbour"), new TreeSet<>(listedIds(results)));
	}

	@Test
	public void peopleSearchListsTheMatchingUsers() {
		Activity search = openSearch();

		type(search, "Alice Chen");
		Activity people = click(search, "People named Alice Chen");

		assertEquals(SearchPeopleActivity.class, people.getClass());
		List<String> names = new ArrayList<>();
		for (Object user : items(people)) {
			names.add(((User) user).getScreenName());
		}
		// The full name must match exactly one user, by handle.
		assertEquals(List.of("alicechen"), names);
	}

	@Test
	public void aSavedSearchIsListedRunsAgainAndDeletingItRemovesItAtTheStandIn() {
		Activity again = saveAndReopen("harbour");

		Activity rerun = click(again, "harbour");
		assertEquals(SearchResultActivity.class, rerun.getClass());
		// A rerun must carry hide_save set to true; the default of false makes a missing extra
		// fail.
		assertTrue(rerun.getIntent().getBooleanExtra("hide_save", false));
		assertEquals(tweetsHolding("harbour"), new TreeSet<>(listedIds(rerun)));

		// Finishing the results and following returns the test to the search screen before the
		// delete.
		rerun.finish();
		flow.follow();
		delete(again, "harbour");
		assertFalse(twitter.stub.savedSearches("samrivera").contains("harbour"));
		// Deleting one saved search must leave the other saved search listed.
		assertTrue(row(again, "from:citynews traffic") >= 0);
	}

	@Test
	public void aTermInsideALongerSavedSearchIsSavedAndDeletedOnItsOwn() {
		Activity again = saveAndReopen("traffic");

		// "traffic" also sits inside the saved search "from:citynews traffic"; only the exact one
		// may be deleted at the stub and from the list.
		delete(again, "traffic");
		assertFalse(twitter.stub.savedSearches("samrivera").contains("traffic"));
		assertTrue(twitter.stub.savedSearches("samrivera").contains("from:citynews traffic"));
		assertTrue(row(again, "from:citynews traffic") >= 0);
	}

	@Test
	public void anEmptyTermOffersNearbyTweetsAndABlankTermStartsNoSearch() {
		Activity search = openSearch();
		assertTrue(row(search, "Tweets nearby") >= 0);

		type(search, "   ");
		// A term of spaces hides the nearby row. Clicking "Tweets with    ", spaces kept, must
		// start nothing, so follow hands back the search screen itself.
		assertTrue(row(search, "Tweets nearby") < 0);
		Activity after = click(search, "Tweets with    ");
		assertEquals(search, after);

		// Clearing the text brings the nearby row back and removes the "Tweets with" row.
		type(search, "");
		assertTrue(row(search, "Tweets nearby") >= 0);
		assertTrue(row(search, "Tweets with ") < 0);
	}

	@Test
	public void nearbyTweetsListTheStandInsTweetsAroundTheDevice() {
		Activity search = openSearch();
		// The user allowed location, and the device is on Portland's waterfront by the Harbour Café.
		locateDevice(45.5231, -122.6765);

		Activity nearby = click(search, "Tweets nearby");

		assertEquals(SearchNearbyActivity.class, nearby.getClass());
		// The expected ids are the stub's tweets whose place name is "Harbour Café".
		assertEquals(tweetsPlacedAt("Harbour Café"), new TreeSet<>(listedIds(nearby)));
	}

	@Test
	public void trendsListTheStandInsTrendsForTheChosenPlace() {
		Activity search = openSearch();
		// Opening the screen loads the trends twice (on view creation and on resume): both end first.
		AppFlow.idleTasks();
		flow.follow();
		// The trends section starts with three trends and a "Discover trends" row; clicking that
		// row replaces it with a fourth trend.
		assertEquals(List.of("#android", "World Cup", "#photography", "Discover trends"), trendRows(search));

		click(search, "Discover trends");
		assertEquals(List.of("#android", "World Cup", "#photography", "#books"), trendRows(search));

		// The "Trends: Worldwide" header is found among the list's child views, not its adapter
		// items; clicking it opens a dialog whose adapter holds TrendingLocation places.
		ListView list = list(search);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i) instanceof TextView && "Trends: Worldwide".equals(((TextView) list.getChildAt(i)).getText().toString())) {
				list.getChildAt(i).performClick();
			}
		}
		ListView places = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < places.getCount(); i++) {
			if ("Portland".equals(((TrendingLocation) places.getAdapter().getItem(i)).getName())) {
				places.performItemClick(null, i, 0);
			}
		}
		// Picking Portland reloads the trends; the test waits for one of Portland's trends, and
		// the header must then name the place.
		AppFlow.idleUntil(() -> row(search, "#coffee") >= 0);
		assertTrue(row(search, "Trends: Portland") >= 0);
		assertEquals(List.of("#traffic", "Main Street", "#coffee", "Discover trends"), trendRows(search));
	}

	private Activity openSearch() {
		return reopenSearch(flow.signIn(twitter.stub, true));
	}

	/** Saves the search for term from its results, then goes back to the main screen and into search again, which lists it. */
	private Activity saveAndReopen(String term) {
		Activity search = openSearch();
		type(search, term);
		Activity results = click(search, "Tweets with " + term);
		// The save menu item is only used once the results have loaded.
		idleUntilListed(results);
		shadowOf(results).clickMenuItem(R.string.menu_save_search);
		AppFlow.idleUntil(() -> twitter.stub.savedSearches("samrivera").contains(term));

		// Finishing the results and then the search screen returns to the main screen, where
		// search opens anew and must list the saved term.
		results.finish();
		flow.follow().finish();
		Activity again = reopenSearch(flow.follow());
		AppFlow.idleUntil(() -> row(again, term) >= 0);
		return again;
	}

	/** Deletes the saved search title by a long press on its row and waits till the row is gone. */
	private static void delete(Activity search, String title) {
		ListView list = list(search);
		// The listener is called directly with the row's position and a null view, so it has to
		// work from the position alone.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row(search, title), 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.idleUntil(() -> row(search, title) < 0);
	}

	private Activity reopenSearch(Activity main) {
		shadowOf(main).clickMenuItem(R.id.main_menu_search);
		Activity search = flow.follow();
		assertEquals(SearchActivity.class, search.getClass());
		return search;
	}

	private static void locateDevice(double latitude, double longitude) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(here);
	}

	private void type(Activity search, String text) {
		((EditText) search.findViewById(R.id.search_box)).setText(text);
		flow.follow();
	}

	private Activity click(Activity search, String title) {
		// Clicks the row at the title's position, then returns the screen that opened, or the same
		// search screen if nothing started.
		list(search).performItemClick(null, row(search, title), 0);
		return flow.follow();
	}

	private static ListView list(Activity search) {
		return (ListView) search.findViewById(android.R.id.list);
	}

	/** The list position of the row with this title, or -1. */
	private static int row(Activity search, String title) {
		ListAdapter adapter = list(search).getAdapter();
		// With no adapter yet, the method returns -1 instead of throwing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Rows without a title are skipped, and the match is exact on the whole title.
			if (item instanceof Preference && ((Preference) item).getTitle() != null
					&& title.equals(((Preference) item).getTitle().toString())) {
				return i;
			}
		}
		return -1;
	}

	/** The titles listed below the trends header. */
	private static List<String> trendRows(Activity search) {
		ListAdapter adapter = list(search).getAdapter();
		int header = 0;
		// Skips to the first LargeTextPreferenceCategory header and reads every later row as a
		// Preference title, so the trends must be the last section. With no header, getItem runs
		// past the end.
		while (!(adapter.getItem(header) instanceof LargeTextPreferenceCategory)) {
			header++;
		}
		List<String> out = new ArrayList<>();
		for (int i = header + 1; i < adapter.getCount(); i++) {
			out.add(((Preference) adapter.getItem(i)).getTitle().toString());
		}
		return out;
	}

	private static List<Object> items(Activity screen) {
		// Waits until the fragment lists at least one row, so an empty result times out instead of
		// returning an empty list.
		idleUntilListed(screen);
		ListAdapter adapter = fragment(screen).getListAdapter();
		List<Object> out = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			out.add(adapter.getItem(i));
		}
		return out;
	}

	private static List<Long> listedIds(Activity results) {
		List<Long> ids = new ArrayList<>();
		for (Object tweet : items(results)) {
			ids.add(((CommunicationEntity) tweet).getId());
		}
		return ids;
	}

	private static void idleUntilListed(Activity screen) {
		AppFlow.idleUntil(() -> fragment(screen).getListAdapter() != null && fragment(screen).getListAdapter().getCount() > 0);
	}

	private static ListFragment fragment(Activity screen) {
		// Casts the screen to FragmentActivity and the fragment in fragment_container to
		// ListFragment.
		return (ListFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** The ids of the stand-in's tweets sent from the place with this name. */
	@SuppressWarnings("unchecked")
	private Set<Long> tweetsPlacedAt(String place) {
		Set<Long> ids = new TreeSet<>();
		for (String user : SEED_USERS) {
			for (long id : twitter.stub.tweetIds(user)) {
				// place is a nested map; tweets with no place are skipped.
				Map<String, Object> at = (Map<String, Object>) twitter.stub.tweet(id).get("place");
				if (at != null && place.equals(at.get("name"))) {
					ids.add(id);
				}
			}
		}
		return ids;
	}

	/** The ids of the stand-in's tweets, not retweets, whose text holds the term. */
	private Set<Long> tweetsHolding(String term) {
		Set<Long> ids = new TreeSet<>();
		for (String user : SEED_USERS) {
			for (long id : twitter.stub.tweetIds(user)) {
				Map<String, Object> tweet = twitter.stub.tweet(id);
				// Retweets are left out. full_text is lowercased with Locale.ROOT and compared
				// with the term as given, so the term must be lowercase. For example, "Ferry to
				// the Harbour runs late tonight" becomes "ferry to the harbour runs late tonight"
				// and holds "harbour".
				if (tweet.get("retweeted_status") == null
						&& ((String) tweet.get("full_text")).toLowerCase(Locale.ROOT).contains(term)) {
					ids.add(id);
				}
			}
		}
		return ids;
	}
}

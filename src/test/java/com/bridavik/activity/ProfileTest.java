package com.bridavik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bridavik.AppFlow;
import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.Screen;
import com.bridavik.TestAccounts;
import com.bridavik.TwitterStandIn;
import com.bridavik.model.twitter.Tweet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Rule
	public final TwitterStandIn twitter = new TwitterStandIn();

	private final AppFlow flow = new AppFlow();

	@After
	public void signOut() {
		TestAccounts.signOutEveryone();
	}

	@Test
	public void blockingDropsTheUsersTweetsFromTheCacheAndOffersUnblock() {
		Activity profile = openProfileFromTweet("alicechen");
		waitFor(() -> find(profile, "Unfollow") != null);
		assertTrue(cachedAuthors(profile).contains("alicechen"));

		shadowOf(profile).clickMenuItem(R.string.profile_menu_block);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> find(profile, "Unblock") != null);

		assertTrue(twitter.stub.blocks("samrivera", "alicechen"));
		assertFalse(twitter.stub.follows("samrivera", "alicechen"));
		assertFalse(cachedAuthors(profile).contains("alicechen"));
	}

	private static List<String> cachedAuthors(Activity activity) {
		List<String> authors = new ArrayList<>();
		for (Tweet tweet : ((BridavikApplication) activity.getApplication()).getCachedApi().getTweets(null, null)) {
			authors.add(tweet.user_screenname);
		}
		return authors;
	}

	@Test
	public void anEditedBioReachesTheStandInAndTheOwnProfile() {
		Activity profile = openProfileFromTweet("samrivera");
		waitFor(() -> find(profile, "Edit profile") != null);

		find(profile, "Edit profile").performClick();
		AppFlow.idleUntil(() -> profile.findViewById(R.id.bio_field) != null);
		EditText bio = profile.findViewById(R.id.bio_field).findViewById(R.id.item_value);
		assertEquals(twitter.stub.user("samrivera", false).get("description"), bio.getText().toString());
		bio.setText("Maps, trains and tea now.");
		shadowOf(profile).clickMenuItem(R.string.general_save);
		AppFlow.idleUntil(() -> "Profile updated".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Maps, trains and tea now.", twitter.stub.user("samrivera", false).get("description"));

		profile.onBackPressed();
		AppFlow.idleUntil(() -> find(profile, "Maps, trains and tea now.") != null);
	}

	@Test
	public void theFollowersTabListsTheStandInsFollowers() {
		Activity profile = openProfileFromTweet("alicechen");

		clickRow(find(profile, "Followers"));
		Activity followers = flow.follow();
		assertEquals(FollowersActivity.class, followers.getClass());
		AppFlow.idleUntil(() -> find(followers, "@bob_okafor") != null);
		for (String name : new String[] { "samrivera", "bob_okafor", "eve_lind", "dana_photo" }) {
			assertTrue(name, twitter.stub.follows(name, "alicechen"));
			assertNotNull(name, find(followers, "@" + name));
		}
	}

	/**
	 * Signs in, waits for a tweet of the user in the home timeline and taps its author's name, as
	 * a user does; returns the profile once it shows the user.
	 */
	private Activity openProfileFromTweet(String screenName) {
		Activity main = flow.signIn(twitter.stub, true);
		List<ListView> lists = new ArrayList<>();
		int[] position = new int[1];
		AppFlow.idleUntil(() -> {
			lists.clear();
			collectLists(main.getWindow().getDecorView(), lists);
			for (ListView list : lists) {
				for (int i = 0; i < list.getCount(); i++) {
					Object item = list.getItemAtPosition(i);
					if (item instanceof Tweet && screenName.equals(((Tweet) item).user_screenname)) {
						lists.clear();
						lists.add(list);
						position[0] = i;
						return true;
					}
				}
			}
			return false;
		});
		ListView timeline = lists.get(0);
		timeline.getAdapter().getView(position[0], null, timeline).findViewById(R.id.username).performClick();
		Activity profile = flow.follow();
		AppFlow.idleUntil(() -> find(profile, "@" + screenName) != null);
		return profile;
	}

	/**
	 * The relation shows after the cached check and then the lookup at the stand-in, while the
	 * sign-in's own loads still run: on a loaded machine that can take more than one idleUntil span.
	 */
	private static void waitFor(BooleanSupplier condition) {
		for (int attempt = 1; ; attempt++) {
			try {
				AppFlow.idleUntil(condition);
				return;
			} catch (AssertionError e) {
				if (attempt == 3) {
					throw e;
				}
			}
		}
	}

	private static void collectLists(View view, List<ListView> out) {
		if (view instanceof ListView) {
			out.add((ListView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectLists(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private static View find(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The count beside a row label of the profile, e.g. "Tweets". */
	private static String countOf(Activity profile, String label) {
		ViewGroup row = (ViewGroup) find(profile, label).getParent();
		for (int i = 0; i < row.getChildCount(); i++) {
			View child = row.getChildAt(i);
			if (child instanceof TextView && !label.equals(((TextView) child).getText().toString())) {
				return ((TextView) child).getText().toString();
			}
		}
		return null;
	}

	/** Taps the list row holding the view, as a tap on the row does. */
	private static void clickRow(View inRow) {
		View row = inRow;
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		ListView list = (ListView) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	private static void assertShows(Activity activity, String... texts) {
		String screen = Screen.describe(activity);
		for (String text : texts) {
			assertTrue(text + " in\n" + screen, screen.contains(text));
		}
	}
}

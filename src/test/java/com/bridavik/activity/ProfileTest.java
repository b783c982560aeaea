/*
 * Robolectric tests that sign in against the TwitterStub held by the twitter rule, reach a user's
 * profile by tapping an author name in the home timeline, and check both the screen and the stub's
 * state after following, blocking, editing the bio, changing the avatar or banner, and opening the
 * followers list. The helpers walk the window's view tree: find matches visible TextViews by exact
 * text, collectLists gathers ListViews, countOf reads the number beside a row label, and clickRow
 * taps the list row around a view. Tests poll with idleUntil rather than waiting fixed times,
 * because the app loads and posts in the background.
 */
package com.bridavik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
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
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * twitter.stub is the TwitterStub whose user, tweetIds, follows and blocks calls the asserts
	 * read; each call takes the stub's state lock, as its request handling does, so a read never
	 * sees a request half applied.
	 */
	@Rule
	public final TwitterStandIn twitter = new TwitterStandIn();

	/**
	 * JUnit 4 makes a new instance for each test, so each test gets its own AppFlow.
	 */
	private final AppFlow flow = new AppFlow();

	@After
	public void signOut() {
		// Runs after each test, whether it passed or failed, so accounts signed in by one test
		// don't carry into the next.
		TestAccounts.signOutEveryone();
	}

	@Test
	public void aProfileOpenedFromATweetShowsTheUsersNameCountsAndTweets() {
		Activity profile = openProfileFromTweet("alicechen");
		Map<String, Object> alice = twitter.stub.user("alicechen", false);

		assertEquals(BridavikProfile.class, profile.getClass());
		assertShows(profile, "Alice Chen", "@alicechen", (String) alice.get("description"));
		// Counts in the stub's map are JSON numbers and the screen shows text, so both sides are
		// compared as strings, e.g. 42 becomes "42".
		assertEquals(String.valueOf(alice.get("statuses_count")), countOf(profile, "Tweets"));
		assertEquals(String.valueOf(alice.get("friends_count")), countOf(profile, "Following"));
		assertEquals(String.valueOf(alice.get("followers_count")), countOf(profile, "Followers"));

		// The label sits inside a ListView row; a click on the TextView alone would not reach the
		// list's item click listener.
		clickRow(find(profile, "Tweets"));
		// Her tweets and her retweet, newest first, as the stand-in keeps them.
		List<Long> tweets = twitter.stub.tweetIds("alicechen");
		// The list fills in the background, so the test waits for the full count before reading
		// the ids.
		idleUntil(profile, () -> tweetsShown(profile).size() == tweets.size());
		List<Long> shown = new ArrayList<>();
		for (Tweet tweet : tweetsShown(profile)) {
			shown.add(tweet.id);
		}
		// List equality checks order as well as membership, so the screen must keep the stub's
		// newest-first order.
		assertEquals(tweets, shown);
		assertShows(profile, "This is a beautiful shot @dana_photo", "Retweeted by Alice Chen",
				"Morning @samrivera! Coffee at the harbour café before the meetup? #coffee");
	}

	@Test
	public void followingAndUnfollowingChangeTheStandInsFollowsAndTheButton() {
		Activity profile = openProfileFromTweet("alicechen");
		// The lookup at the stand-in has answered once "Follows you" shows.
		idleUntil(profile, () -> find(profile, "Unfollow") != null && find(profile, "Follows you") != null);

		// find returns null when no visible TextView has the text; the wait above makes sure the
		// button exists before it is clicked.
		find(profile, "Unfollow").performClick();
		// Waits on both the stub and the screen, so neither the request nor the button's
		// relabelling is still pending when the next step runs.
		idleUntil(profile, () -> !twitter.stub.follows("samrivera", "alicechen") && find(profile, "Follow") != null);
		// Alice still follows back.
		assertNotNull(find(profile, "Follows you"));

		find(profile, "Follow").performClick();
		idleUntil(profile, () -> twitter.stub.follows("samrivera", "alicechen") && find(profile, "Unfollow") != null);
		assertNotNull(find(profile, "Follows you"));
	}

	@Test
	public void blockingDropsTheUsersTweetsFromTheCacheAndOffersUnblock() {
		Activity profile = openProfileFromTweet("alicechen");
		idleUntil(profile, () -> find(profile, "Unfollow") != null);
		assertTrue(cachedAuthors(profile).contains("alicechen"));

		shadowOf(profile).clickMenuItem(R.string.profile_menu_block);
		// The latest dialog is the block confirmation; its positive button carries out the block.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(profile, () -> find(profile, "Unblock") != null);

		assertTrue(twitter.stub.blocks("samrivera", "alicechen"));
		// Blocking also ends the signed-in user's follow in the stub.
		assertFalse(twitter.stub.follows("samrivera", "alicechen"));
		// The app's cached tweets must no longer hold any tweet by the blocked author.
		assertFalse(cachedAuthors(profile).contains("alicechen"));

		// Unblocking also clears the app's own block list, which outlives the sign-out.
		find(profile, "Unblock").performClick();
		idleUntil(profile, () -> !twitter.stub.blocks("samrivera", "alicechen") && find(profile, "Follow") != null);
	}

	/** The tweets of the visible lists, in their order. */
	private static List<Tweet> tweetsShown(Activity activity) {
		List<ListView> lists = new ArrayList<>();
		collectLists(activity.getWindow().getDecorView(), lists);
		List<Tweet> tweets = new ArrayList<>();
		for (ListView list : lists) {
			// isShown skips lists in hidden tabs or pages, so only what the user could see is
			// counted.
			if (list.isShown()) {
				for (int i = 0; i < list.getCount(); i++) {
					// Items of other types in the adapter are skipped.
					if (list.getItemAtPosition(i) instanceof Tweet) {
						tweets.add((Tweet) list.getItemAtPosition(i));
					}
				}
			}
		}
		return tweets;
	}

	/**
	 * Screen names of all tweets that getCachedApi().getTweets(null, null) returns, one entry per
	 * tweet, so an author with several tweets appears several times.
	 */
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
		find(profile, "Edit profile").performClick();
		// The edit page loads after the click; bio_field is a row whose item_value child is the
		// EditText.
		AppFlow.idleUntil(() -> profile.findViewById(R.id.bio_field) != null);
		EditText bio = profile.findViewById(R.id.bio_field).findViewById(R.id.item_value);
		// The field starts with the stub's current description.
		assertEquals(twitter.stub.user("samrivera", false).get("description"), bio.getText().toString());
		bio.setText("Maps, trains and tea now.");
		shadowOf(profile).clickMenuItem(R.string.general_save);
		// The "Profile updated" toast is the sign that the save finished; the stub's description
		// is checked only after it appears.
		AppFlow.idleUntil(() -> "Profile updated".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Maps, trains and tea now.", twitter.stub.user("samrivera", false).get("description"));

		// Going back must show the new bio on the profile, so the saved value has to reach the
		// profile screen as well as the stub.
		profile.onBackPressed();
		AppFlow.idleUntil(() -> find(profile, "Maps, trains and tea now.") != null);
	}

	@Test
	public void backBeforeTheSaveEndsStillShowsTheSavedBioOnTheProfile() {
		Activity profile = openProfileFromTweet("samrivera");
		find(profile, "Edit profile").performClick();
		AppFlow.idleUntil(() -> profile.findViewById(R.id.bio_field) != null);
		EditText bio = profile.findViewById(R.id.bio_field).findViewById(R.id.item_value);
		bio.setText("Back before the save.");
		shadowOf(profile).clickMenuItem(R.string.general_save);
		// Back is pressed right after save, before any idling, so the save is still running while
		// the edit page closes; the test checks that its result lands anyway.
		profile.onBackPressed();

		AppFlow.idleUntil(() -> "Profile updated".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Back before the save.", twitter.stub.user("samrivera", false).get("description"));
		// Uses the local idleUntil so a timeout prints what the profile shows.
		idleUntil(profile, () -> find(profile, "Back before the save.") != null);
	}

	@Test
	public void aNewAvatarFromTheGalleryReachesTheStandInAndTheAccount() throws Exception {
		// The picture is written before the profile opens; galleryPicture also grants the storage
		// permissions.
		File picture = galleryPicture("me.png", 96, 96, Color.GREEN);
		Activity profile = openProfileFromTweet("samrivera");
		// The avatar change is detected as inequality with this URL.
		String before = (String) twitter.stub.user("samrivera", false).get("profile_image_url_https");
		find(profile, "Edit profile").performClick();
		saveWithPictureFromGallery(profile, R.id.change_profile_image, picture);

		// The upload waits 5 s for the server before it reads the new avatar back.
		idleUntil(profile, () -> !before.equals(twitter.stub.user("samrivera", false).get("profile_image_url_https"))
				&& twitter.stub.user("samrivera", false).get("profile_image_url_https").equals(AccountManager.getInstance().getActiveAccount().getAvatarUrl()));
	}

	@Test
	public void aNewBannerAloneReachesTheStandInAndLeavesTheCachedAvatar() throws Exception {
		File picture = galleryPicture("harbour.png", 300, 100, Color.BLUE);
		Activity profile = openProfileFromTweet("samrivera");
		Object before = twitter.stub.user("samrivera", false).get("profile_banner_url");
		// The own avatar as an earlier avatar change left it in the image cache.
		File avatar = new File(BridavikPreferences.getImageCachePath() + new User(new JSONObject(twitter.stub.user("samrivera", false))).getAvatarHash());
		// The cache directory may not exist yet in a fresh test environment.
		avatar.getParentFile().mkdirs();
		// The bytes don't matter; only the file's existence is checked at the end.
		Files.write(avatar.toPath(), new byte[] { 1, 2, 3 });
		find(profile, "Edit profile").performClick();
		saveWithPictureFromGallery(profile, R.id.change_profile_banner, picture);

		// Waits until the stub records a new banner URL.
		idleUntil(profile, () -> !before.equals(twitter.stub.user("samrivera", false).get("profile_banner_url")));
		// Then drains AppFlow's tasks and the main looper, so any work that follows the upload has
		// run before the avatar file is checked.
		AppFlow.idleTasks();
		shadowOf(Looper.getMainLooper()).idle();
		// A save that changes only the banner must leave the cached avatar file in place.
		assertTrue(avatar.exists());
	}

	@Test
	public void theFollowersTabListsTheStandInsFollowers() {
		Activity profile = openProfileFromTweet("alicechen");

		clickRow(find(profile, "Followers"));
		// flow.follow() yields the activity the row tap started.
		Activity followers = flow.follow();
		assertEquals(FollowersActivity.class, followers.getClass());
		// Waits for one follower's handle while the list loads.
		AppFlow.idleUntil(() -> find(followers, "@bob_okafor") != null);
		for (String name : new String[] { "samrivera", "bob_okafor", "eve_lind", "dana_photo" }) {
			// The screen name doubles as the assert message, so a failure names the user.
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
		// A one-element array lets the lambda hand the position out, since Java lambdas can only
		// capture effectively final locals.
		int[] position = new int[1];
		AppFlow.idleUntil(() -> {
			// The condition may run many times, so each poll starts from an empty list.
			lists.clear();
			collectLists(main.getWindow().getDecorView(), lists);
			for (ListView list : lists) {
				for (int i = 0; i < list.getCount(); i++) {
					Object item = list.getItemAtPosition(i);
					if (item instanceof Tweet && screenName.equals(((Tweet) item).user_screenname)) {
						// On a match, lists holds only the matching ListView, so lists.get(0)
						// after the wait is that list.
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
		// Builds the row through the adapter rather than finding it on screen, so the row need not
		// be laid out or visible, then taps its username view.
		timeline.getAdapter().getView(position[0], null, timeline).findViewById(R.id.username).performClick();
		Activity profile = flow.follow();
		// The handle shows from the start; the name once the user is loaded from the stand-in.
		AppFlow.idleUntil(() -> {
			TextView name = profile.findViewById(R.id.realname);
			// The name must be both shown and non-empty.
			return name != null && name.isShown() && name.getText().length() > 0;
		});
		return profile;
	}

	/** A picture in the app's cache, readable as the gallery's would be. */
	private static File galleryPicture(String name, int width, int height, int color) throws Exception {
		// Grants storage permissions so the app can read the file the gallery pick hands back.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return picture;
	}

	/**
	 * On the edit profile page: taps the change button, picks the gallery, hands back the picture
	 * and saves.
	 */
	private void saveWithPictureFromGallery(Activity profile, int changeButton, File picture) {
		// The edit page fills in the background, so the test waits for the change button.
		AppFlow.idleUntil(() -> profile.findViewById(changeButton) != null);
		profile.findViewById(changeButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// The chooser intent that the gallery choice started.
		Intent chooser = shadowOf(profile).getNextStartedActivity();
		// Returns RESULT_OK with the file's URI as the result data, as a gallery pick would.
		shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		flow.follow();
		shadowOf(profile).clickMenuItem(R.string.general_save);
	}

	/** Waits for the condition; a timeout tells what the screen shows. */
	private static void idleUntil(Activity activity, BooleanSupplier condition) {
		try {
			AppFlow.idleUntil(condition);
		} catch (AssertionError e) {
			// Keeps the original timeout as the cause and adds a dump of the screen.
			throw new AssertionError("timed out on\n" + Screen.describe(activity), e);
		}
	}

	private static void collectLists(View view, List<ListView> out) {
		// Depth first, every ListView in the subtree, visible or not, nested ones included.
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
		// A hidden or gone view hides its whole subtree, so nothing under it can match.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Whole-text match: "Follow" does not match "Follows you" or "Unfollow".
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				// The first match in depth-first order wins.
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The count beside a row label of the profile, e.g. "Tweets". */
	private static String countOf(Activity profile, String label) {
		// The label must be visible, since find returns null otherwise.
		ViewGroup row = (ViewGroup) find(profile, label).getParent();
		for (int i = 0; i < row.getChildCount(); i++) {
			View child = row.getChildAt(i);
			// Returns the first TextView sibling whose text differs from the label, e.g. "128" in
			// a row of "Tweets" and "128"; returns null if there is none.
			if (child instanceof TextView && !label.equals(((TextView) child).getText().toString())) {
				return ((TextView) child).getText().toString();
			}
		}
		return null;
	}

	/** Taps the list row holding the view, as a tap on the row does. */
	private static void clickRow(View inRow) {
		View row = inRow;
		// Climbs until the direct child of a ListView, which is the row view; inRow must lie
		// inside a ListView.
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		ListView list = (ListView) row.getParent();
		int position = list.getPositionForView(row);
		// Passes the row's position and item id, as a real tap does, so the list's item click
		// listener runs.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	private static void assertShows(Activity activity, String... texts) {
		// Describes the screen once; each text only has to appear somewhere in it, unlike find's
		// exact match, and a failure prints the whole screen.
		String screen = Screen.describe(activity);
		for (String text : texts) {
			assertTrue(text + " in\n" + screen, screen.contains(text));
		}
	}
}

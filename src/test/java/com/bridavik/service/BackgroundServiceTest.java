/*
 * Exercises the background poll and everything that hangs off it: the service that fetches new
 * mentions and posts notifications, the retweet, favorite and reply services those notifications'
 * actions start, the alarm scheduled by the main screen or by boot, and the content provider over
 * the cached timeline. Each test signs in through AppFlow against the twitter rule's stub and
 * seeds tweets there. It then runs the Android component directly and reads the effect back from
 * the stub or from Robolectric's shadows. signOut clears the accounts afterwards so the tests do
 * not depend on each other.
 */
package com.bridavik.service;

import static com.bridavik.TweetRows.listHolding;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.bridavik.AppFlow;
import com.bridavik.BridavikApplication;
import com.bridavik.BridavikMain;
import com.bridavik.MainScreenPages;
import com.bridavik.R;
import com.bridavik.SingleTweetActivity;
import com.bridavik.TestAccounts;
import com.bridavik.TwitterStandIn;
import com.bridavik.fragments.echofragments.MentionsFragment;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.provider.TweetProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/** The background poll, the notifications it posts with their actions, boot and the tweets provider. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

	@Rule
	public final TwitterStandIn twitter = new TwitterStandIn();

	private final AppFlow flow = new AppFlow();

	@After
	public void signOut() {
		TestAccounts.signOutEveryone();
	}

	@Test
	public void aNewMentionBecomesOneNotificationThatOpensTheTweetAndItsActionsWork() throws Exception {
		Activity main = flow.signIn(twitter.stub, true);
		// Once a list in the window holds tweet 2014, the first timeline load has finished.
		AppFlow.idleUntil(() -> listHolding(main.getWindow().getDecorView(), 2014) != null);
		main.finish();
		// Both new tweets mention the signed-in user and are added after that load, so the poll
		// should see two new mentions.
		long mention = twitter.stub.addTweet("dana_photo", "@samrivera the frames arrived");
		long other = twitter.stub.addTweet("alicechen", "@samrivera see you at the pier");

		// Creating the service starts its poll; the test waits for the notifications rather than
		// calling anything on it.
		Robolectric.buildService(BackgroundService.class).create();
		// Messages the user has not opened yet may be notified too; only the mentions are counted here.
		AppFlow.idleUntil(() -> mentionNotifications().size() > 1);

		// Each mention of the poll has its notification, which opens its own tweet.
		Notification notification = null;
		List<Long> opened = new ArrayList<>();
		// Each mention notification's content intent must open SingleTweetActivity; the status ids
		// it carries are collected.
		for (Notification posted : mentionNotifications()) {
			Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
			assertEquals(SingleTweetActivity.class.getName(), opens.getComponent().getClassName());
			opened.add(opens.getLongExtra("EXTRA_STATUS_ID", -1));
			// Keeps the notification whose status id equals mention and otherwise leaves
			// notification as it was, so after the loop it holds the first mention's notification.
			notification = opened.get(opened.size() - 1) == mention ? posted : notification;
		}
		// Exactly two: one per new mention, since mentionNotifications skips group summaries.
		assertEquals(2, opened.size());
		// The list is the failure message, so a mismatch shows which ids were opened.
		assertTrue(opened.toString(), opened.containsAll(List.of(mention, other)));

		// onHandleIntent is called directly with the action's saved intent, so the retweet runs on
		// the test thread and the stub can be read straight after.
		Robolectric.buildIntentService(RetweetService.class).create().get().onHandleIntent(action(notification, "Retweet"));
		// The stub's map values are read as Number and narrowed, whatever numeric type they are
		// stored as.
		assertEquals(1, ((Number) twitter.stub.tweet(mention).get("retweet_count")).intValue());
		Robolectric.buildIntentService(FavoriteService.class).create().get().onHandleIntent(action(notification, "Favorite"));
		assertTrue(twitter.stub.likes("samrivera", mention));

		Intent reply = action(notification, "Reply");
		Bundle typed = new Bundle();
		typed.putCharSequence("TWEET_KEY_REPLY", "@dana_photo glad to hear");
		// Puts the typed text under TWEET_KEY_REPLY into the intent through the action's own
		// RemoteInputs, as a reply typed in the notification would.
		RemoteInput.addResultsToIntent(remoteInputs(notification, "Reply"), reply, typed);
		List<Long> before = twitter.stub.tweetIds("samrivera");
		Robolectric.buildIntentService(ReplyService.class).create().get().onHandleIntent(reply);
		List<Long> after = new ArrayList<>(twitter.stub.tweetIds("samrivera"));
		// Removing the earlier ids leaves just the tweets the reply service sent, whatever order
		// tweetIds returns.
		after.removeAll(before);
		assertEquals(1, after.size());
		Map<String, Object> sent = twitter.stub.tweet(after.get(0));
		// The reply must point at the mention it was sent from.
		assertEquals(mention, ((Number) sent.get("in_reply_to_status_id")).longValue());
		assertTrue(((String) sent.get("full_text")).contains("glad to hear"));
	}

	@Test
	public void aRefreshAfterTheCheckShowsTheNewMentionsCountOnTheMentionsTitle() {
		BridavikMain main = (BridavikMain) flow.signIn(twitter.stub, true);
		// The mentions page beside the timeline has fetched the seed's mentions: none is new.
		AppFlow.idleUntil(() -> mentionsPage(main) != null && MainScreenPages.ids(mentionsPage(main)).size() == 2);
		// Added after that load, so this is the only new mention.
		twitter.stub.addTweet("frank_m", "@samrivera chess tonight?");

		// The check the main screen scheduled comes due, as the host runs it, and notifies the mention.
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		// The saved intent of the next scheduled alarm's PendingIntent is the one the main screen
		// scheduled, so starting the service with it reproduces the alarm firing.
		Intent due = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
		// Delivers that intent with start id 1 and keeps the service instance so that its executor
		// can be reached.
		BackgroundService check = Robolectric.buildService(BackgroundService.class, due).create().startCommand(0, 1).get();
		AppFlow.idleUntil(() -> mentionNotifications().size() > 0);
		// Its sound reloads the accounts on the check's own thread; the user refreshes once it played.
		Future<?> played = ((ExecutorService) check.executor).submit(() -> { });
		AppFlow.idleUntil(played::isDone);

		shadowOf(main).clickMenuItem(R.id.main_menu_refresh);
		// The refresh makes the mentions page fetch; mark is the count shown in its title, and it
		// is waited for before being asserted so that a count still being set is not read.
		AppFlow.idleUntil(() -> MainScreenPages.mark(main, "Mentions") > 0);
		assertEquals(1, MainScreenPages.mark(main, "Mentions"));
	}

	@Test
	public void theTweetsProviderReturnsTheCachedHomeTimeline() {
		Activity main = flow.signIn(twitter.stub, true);
		AppFlow.idleUntil(() -> listHolding(main.getWindow().getDecorView(), 2014) != null);
		// The list holding tweet 2014 is the home timeline.
		ListView timeline = listHolding(main.getWindow().getDecorView(), 2014);

		// The list shows what is already stored, so it is read before the provider.
		List<Long> shown = new ArrayList<>();
		for (int i = 0; i < timeline.getAdapter().getCount(); i++) {
			Object item = timeline.getAdapter().getItem(i);
			// Only Tweet items are collected, since the adapter can hold other kinds of rows.
			if (item instanceof Tweet) {
				shown.add(((Tweet) item).id);
			}
		}
		List<Long> provided = new ArrayList<>();
		// Column 0 is id, as in the projection; try-with-resources closes the cursor.
		try (Cursor cursor = main.getContentResolver().query(TweetProvider.CONTENT_URI, new String[] {"id", "message"}, null, null, null)) {
			while (cursor.moveToNext()) {
				provided.add(cursor.getLong(0));
			}
		}
		for (long id : shown) {
			// Every shown id must come from the provider, which may hold more.
			assertTrue("missing " + id, provided.contains(id));
		}
		// Checked on its own so that an empty timeline list cannot pass the loop.
		assertTrue(provided.contains(2014L));
	}

	@Test
	public void bootSchedulesTheServiceOnlyWhenBackgroundNotificationsAreOn() {
		// The application context, as a boot broadcast would reach it; no activity is started in
		// this test.
		Context context = BridavikApplication.getApp();
		TestAccounts.signIn("samrivera", 1001);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		interval(context, "10000");
		// With an interval of 10000, boot must schedule nothing.
		new BootService().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// There is no alarm to wait for, so a fixed pause gives the receiver's lookup time to
		// finish.
		sleepAndIdle();
		assertNull(shadowOf(alarms).getNextScheduledAlarm());

		interval(context, "30");
		new BootService().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The alarm is set off the main thread, so its appearance is waited for.
		AppFlow.idleUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		assertEquals(BackgroundService.class.getName(),
				shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
		// 30 minutes is 30 * 60 * 1000 = 1,800,000 ms between runs.
		assertEquals(30 * 60 * 1000L, shadowOf(alarms).peekNextScheduledAlarm().interval);
	}

	// ---- helpers ----

	private static void interval(Context context, String minutes) {
		// commit writes synchronously, so the receiver run next already sees the value.
		BridavikPreferences.getMultiprocessSharedPrefs(context).edit().putString("notif_update_interval", minutes).commit();
	}

	/** Gives the boot receiver's background lookup time to finish, then runs what it posted. */
	private static void sleepAndIdle() {
		// Fifty rounds of 10 ms each, about half a second in all.
		for (int i = 0; i < 50; i++) {
			android.os.SystemClock.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static List<Notification> mentionNotifications() {
		NotificationManager manager = (NotificationManager) BridavikApplication.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> found = new ArrayList<>();
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			// Only the MENTION channel counts, and group summaries are skipped so that each
			// mention is counted once.
			if ("MENTION".equals(n.getChannelId()) && (n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
				found.add(n);
			}
		}
		return found;
	}

	private static Notification.Action find(Notification notification, String title) {
		for (Notification.Action action : notification.actions) {
			if (title.contentEquals(action.title)) {
				return action;
			}
		}
		// Fails the test and names the action the notification lacks.
		throw new AssertionError(title + " is not offered");
	}

	private static Intent action(Notification notification, String title) {
		// A copy of the saved intent, so adding the reply results does not change the intent held
		// by the PendingIntent.
		return new Intent(shadowOf(find(notification, title).actionIntent).getSavedIntent());
	}

	private static RemoteInput[] remoteInputs(Notification notification, String title) {
		RemoteInput[] inputs = find(notification, title).getRemoteInputs();
		// A reply action without remote inputs fails here, not later inside addResultsToIntent.
		assertNotNull(inputs);
		return inputs;
	}

	private static ListFragment mentionsPage(BridavikMain main) {
		// Returns null until the fragment manager holds a MentionsFragment.
		for (Fragment page : main.getSupportFragmentManager().getFragments()) {
			if (page instanceof MentionsFragment) {
				return (ListFragment) page;
			}
		}
		return null;
	}
}

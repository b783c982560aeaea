/*
 * Tests the home-screen widgets by placing them through ShadowAppWidgetManager with the layout
 * named in their manifest provider file, then reading the views shown and the rows built by the
 * list service. The data comes from the TwitterApiPlus and AccountManager singletons, and the
 * widget lists and counters live in the WidgetsItemsContainer singleton. signInAndCache seeds one
 * account, four timeline tweets, one mention and one direct message. Every placement and tap is
 * followed by loaded, which runs the main looper and waits until no item type is still updating. A
 * widget's mode switch is undone in tearDown.
 */
package com.bridavik.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.bridavik.AppFlow;
import com.bridavik.BridavikMain;
import com.bridavik.R;
import com.bridavik.SingleTweetActivity;
import com.bridavik.activity.SendTweet;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.model.twitter.CommunicationEntity;
import com.bridavik.model.twitter.DirectMessage;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.ui.StringUrlSpan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	// The avatar downloads the rows start go to a closed local port and fail at once.
	private static final String AVATAR = "http://127.0.0.1:9/bob.png";

	private Application app;
	private ShadowAppWidgetManager widgets;
	/**
	 * The same singleton container the widgets fill, so its lists and counters can be checked.
	 */
	private final WidgetsItemsContainer items = WidgetsItemsContainer.getInstance();
	/**
	 * Ids of the widgets placed in this test, reset to tweets mode in tearDown so that a switch
	 * does not carry into the next test.
	 */
	private final List<Integer> created = new ArrayList<>();
	private int accountId;
	/**
	 * One base time for all seeded items, which fixes their order relative to each other.
	 */
	private long now;

	/** The database, the accounts and the widget lists live in singletons: each test starts them afresh. */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		TwitterApiPlus.getInstance().clearall();
		AccountManager accounts = AccountManager.getInstance();
		// Iterates over a copy because removeAccount changes the list.
		for (TwitterAccount old : new ArrayList<>(accounts.getAccounts())) {
			accounts.removeAccount(old);
		}
		items.setTweets(new ArrayList<>());
		items.setMentions(new ArrayList<>());
		items.setDMs(new ArrayList<>());
		// The counters are plain fields; the chained assignment zeroes all three.
		items.newTweetsCount = items.newMentionsCount = items.newDMCount = 0;
		// Widget4X1 keeps its position in a private static field; reflection sets it back to the
		// first tweet.
		ReflectionHelpers.setStaticField(Widget4X1.class, "position", 0);
		now = System.currentTimeMillis();
	}

	@After
	public void tearDown() {
		for (int id : created) {
			items.setWidgetMode(id, BaseWidget.TYPE_TWEETS);
		}
	}

	private void signInAndCache() {
		TwitterAccount alice = new TwitterAccount();
		alice.setUserId(42);
		alice.setUsername("alice");
		// Marked active and reloaded so that getActiveAccount returns it; its account id then tags
		// every cached tweet.
		alice.setCurrentlyActiveAccount(true);
		AccountManager.getInstance().addAccount(alice);
		AccountManager.getInstance().reloadAccounts();
		accountId = AccountManager.getInstance().getActiveAccount().getAccountId();

		TwitterApiPlus api = TwitterApiPlus.getInstance();
		for (int i = 1; i <= 4; i++) {
			// For i from 1 to 4 this stores ids 101 to 104 at now minus 9, 8, 7 and 6 minutes, so
			// tweet 4 (id 104) is the newest.
			api.insertTweet(tweet(100 + i, "tweet " + i, now - (10 - i) * 60000L), -1, false);
		}
		// The mention is 20 minutes old, older than every timeline tweet.
		api.insertTweet(tweet(200, "@alice a mention", now - 20 * 60000L), 1, false);
		api.insertMessage(new DirectMessage(300, new StringUrlSpan("a message", null), now - 60000L, "Carol", "carol", AVATAR,
				9, 42, false, false, "alice", 42, "Alice", AVATAR), 0);
	}

	private Tweet tweet(long id, String text, long time) {
		return new Tweet(id, 7, new StringUrlSpan(text, null), time, true, "web", false, "Bob", "bob", AVATAR, null,
				accountId, false, 0, null, 0, 0, -1, false, false, 0, null, null, 0);
	}

	/** Places the widget as a host does: its manifest provider file gives the first layout. */
	private int place(Class<? extends BaseWidget> widget) throws Exception {
		// The host-side view is built from the provider's initial layout; the id is recorded for
		// tearDown, and loaded waits for the update's loads.
		int id = widgets.createWidget(widget, providerInfo(widget).initialLayout);
		created.add(id);
		loaded();
		return id;
	}

	/** Delivers what is queued (taps, broadcasts) and waits for the loads it starts. */
	private void loaded() {
		shadowOf(Looper.getMainLooper()).idle();
		// Waits until no item type is still loading, whichever ones the widget asked for.
		AppFlow.idleUntil(() -> !items.isUpdating(BaseWidget.TYPE_TWEETS) && !items.isUpdating(BaseWidget.TYPE_MENTIONS)
				&& !items.isUpdating(BaseWidget.TYPE_DIRECT_MESSAGES));
	}

	private AppWidgetProviderInfo providerInfo(Class<?> widget) throws Exception {
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
		// GET_META_DATA is needed so that the provider xml resource id can be read from the
		// receiver.
		for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA)) {
			if (receiver.activityInfo.name.equals(widget.getName())) {
				AppWidgetProviderInfo info = new AppWidgetProviderInfo();
				XmlResourceParser xml = app.getResources().getXml(receiver.activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
				// Skips to the first start tag, the provider's root element, which carries
				// initialLayout.
				while (xml.next() != XmlResourceParser.START_TAG) {
				}
				info.initialLayout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
				return info;
			}
		}
		throw new AssertionError(widget.getName() + " is not an app widget provider in the manifest");
	}

	/** Taps a widget view whose tap broadcasts to its widget, and lets the widget handle it. */
	private void tap(View view) {
		view.performClick();
		loaded();
	}

	private View shown(int id) {
		// Returns the view shown now, so it is fetched again after each tap to see the update.
		return widgets.getViewFor(id);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The rows the widget's scrolling list gets from its list service. */
	private List<String> rows(int id) {
		Intent adapter = new Intent(app, WidgetScrollService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// Builds the list service as a host would for this widget id, then gets and creates its
		// factory.
		WidgetScrollService service = Robolectric.buildService(WidgetScrollService.class, adapter).create().get();
		WidgetScrollService.ItemsFactory factory = (WidgetScrollService.ItemsFactory) service.onGetViewFactory(adapter);
		factory.onCreate();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < factory.getCount(); i++) {
			RemoteViews row = factory.getViewAt(i);
			// apply inflates the row's RemoteViews into a real view under a throwaway ListView, so
			// its tweet text can be read.
			rows.add(text(row.apply(app, new ListView(app)), R.id.TextTouitText));
		}
		return rows;
	}

	private List<String> texts(List<? extends CommunicationEntity> entities) {
		List<String> texts = new ArrayList<>();
		for (CommunicationEntity entity : entities) {
			texts.add(entity.text.toString());
		}
		return texts;
	}

	@Test
	public void anUpdateOfEachLayoutShowsTheNewestCachedItems() throws Exception {
		signInAndCache();
		TwitterApiPlus api = TwitterApiPlus.getInstance();
		// The database timeline, newest first as the next line checks, is the order every widget
		// is expected to show.
		List<Tweet> timeline = api.DBgetTimeline(accountId, -1);
		assertEquals("tweet 4", timeline.get(0).text.toString());

		View small = shown(place(Widget2X1.class));
		// The small widget shows counts: every cached tweet is new, plus one mention and one
		// message.
		assertEquals(String.valueOf(timeline.size()), text(small, R.id.tweetcount));
		assertEquals("1", text(small, R.id.mentioncount));
		assertEquals("1", text(small, R.id.dmscount));

		View counters = shown(place(Widget3X1.class));
		assertEquals(String.valueOf(timeline.size()), text(counters, R.id.tweetcount));
		assertEquals("@alice", text(counters, R.id.widget_account_label));

		View single = shown(place(Widget4X1.class));
		// The one-tweet widget starts at position 0, the newest tweet.
		assertEquals("tweet 4", text(single, R.id.TextTouitText));
		assertEquals("bob", text(single, R.id.TextTouitSender));

		int scrolling = place(Widget4X2.class);
		assertEquals("Timeline", text(shown(scrolling), R.id.widget_mode_label));
		assertEquals("@alice", text(shown(scrolling), R.id.widget_account_label));
		// The scrolling list rows match the timeline texts in database order.
		assertEquals(texts(timeline), rows(scrolling));

		// A second update brings the same cached tweets again: they are not counted twice.
		place(Widget2X1.class);
		// The list size and the new count both stay at the timeline size after the second
		// placement.
		assertEquals(timeline.size(), items.getTweets().size());
		assertEquals(timeline.size(), items.newTweetsCount);
	}

	@Test
	public void withoutAnAccountTheScrollingWidgetAsksToSignIn() throws Exception {
		// No account is signed in, so the widget shows the tweet holder and no scrolling list.
		View shown = shown(place(Widget4X2.class));

		assertNotNull(shown.findViewById(R.id.tweetholder));
		assertNull(shown.findViewById(R.id.list_scrollable));
		shown.findViewById(R.id.tweetholder).performClick();
		// Tapping the holder starts BridavikMain.
		assertEquals(BridavikMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theMentionsTabSwitchesTheWidgetToMentions() throws Exception {
		signInAndCache();
		int id = place(Widget4X2.class);
		// The seeded mention is counted as new before the tab is tapped.
		assertEquals(1, items.newMentionsCount);

		tap(shown(id).findViewById(R.id.ButtonMentions));

		// After the tap, the label and the list rows show mentions.
		assertEquals("Mentions", text(shown(id), R.id.widget_mode_label));
		assertEquals(List.of("@alice a mention"), rows(id));
		// Once mentions are shown, their counter is hidden.
		assertEquals(View.INVISIBLE, shown(id).findViewById(R.id.mentioncount).getVisibility());
	}

	@Test
	public void nextMovesTheOneTweetWidgetToTheFollowingTweetAndStopsAtTheLast() throws Exception {
		signInAndCache();
		// Another one-tweet widget placed first; the taps on the second move the second.
		place(Widget4X1.class);
		int id = place(Widget4X1.class);
		// The container's tweets, in the order the widget steps through them.
		List<String> timeline = texts(items.getTweets());

		// Starting from index 0, each tap moves one tweet on and is checked against the next text.
		for (int i = 1; i < timeline.size(); i++) {
			tap(shown(id).findViewById(R.id.ImageButtonRight));
			assertEquals(timeline.get(i), text(shown(id), R.id.TextTouitText));
		}
		// One more tap past the last tweet leaves the last one shown.
		tap(shown(id).findViewById(R.id.ImageButtonRight));
		assertEquals(timeline.get(timeline.size() - 1), text(shown(id), R.id.TextTouitText));
	}

	@Test
	public void composeOpensSendTweetAndATweetOpensItThroughTheContextMenu() throws Exception {
		signInAndCache();
		int list = place(Widget4X2.class);
		shown(list).findViewById(R.id.ButtonNewTweet).performClick();
		Intent compose = shadowOf(app).getNextStartedActivity();
		// The compose button starts SendTweet directly.
		assertEquals(new ComponentName(app, SendTweet.class), compose.getComponent());

		int single = place(Widget4X1.class);
		shown(single).findViewById(R.id.TextTouitText).performClick();
		Intent tweetTap = shadowOf(app).getNextStartedActivity();
		// Tapping the tweet text opens WidgetsContextMenu, not the tweet, carrying the id of the
		// newest tweet, 104.
		assertEquals(new ComponentName(app, WidgetsContextMenu.class), tweetTap.getComponent());
		assertEquals(104, tweetTap.getLongExtra("EXTRA_STATUS_ID", -1));

		WidgetsContextMenu menu = Robolectric.buildActivity(WidgetsContextMenu.class, tweetTap).setup().get();
		ListView choices = menu.findViewById(android.R.id.list);
		// The menu offers five choices; the first one opens the tweet.
		assertEquals(5, choices.getCount());
		choices.performItemClick(choices.getChildAt(0), 0, 0);

		Intent open = shadowOf(menu).getNextStartedActivity();
		assertEquals(new ComponentName(app, SingleTweetActivity.class), open.getComponent());
		assertEquals(104, open.getLongExtra("EXTRA_STATUS_ID", -1));
		// The menu finishes itself after starting the tweet.
		assertTrue(menu.isFinishing());
	}
}

/*
 * Checks the single-tweet screen reached by tapping a home-timeline row: its text, author, photo
 * preview, conversation list, like and retweet toggles, links, reply addressing, deletion and what
 * stays gone after a refresh. The open helper waits for the row, taps it, follows to the started
 * activity and waits for tweet text, so each test starts from a filled screen. choose picks a
 * labelled item from the latest dialog and throws if it is missing. Changes are checked at the
 * stub (likes, retweet_count, tweet existence) and in the UI by polling with AppFlow.idleUntil.
 * One test also starts a LongTextStub server and points the app at it through a system property,
 * clearing it afterwards.
 */
package com.bridavik;

import static com.bridavik.TweetRows.position;
import static com.bridavik.TweetRows.listHolding;
import static com.bridavik.TweetRows.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bridavik.activity.SendTweet;
import com.bridavik.fragments.echofragments.HomeTimelineFragment;
import com.bridavik.fragments.preview.ImagePreviewFragment;
import com.bridavik.model.twitter.Tweet;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.solronex.ui.StringSpanInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import longtextstub.LongTextStub;

/** One tweet opened from the home timeline: its screen, its conversation and what is done to it. */
@RunWith(RobolectricTestRunner.class)
public class SingleTweetTest {

	@Rule
	public final TwitterStandIn twitter = new TwitterStandIn();

	private final AppFlow flow = new AppFlow();

	@After
	public void signOut() {
		TestAccounts.signOutEveryone();
	}

	@Test
	public void aTweetTappedInTheHomeTimelineOpensWithItsTextAndAuthor() {
		Activity screen = open(flow.signIn(twitter.stub, true), 2014);

		assertEquals(SingleTweetActivity.class, screen.getClass());
		assertEquals("Prints from the harbour series are ready. Thanks @alicechen for the frames!", text(screen, R.id.tweet_text));
		assertEquals("Dana Park", text(screen, R.id.realname));
		assertEquals("@dana_photo", text(screen, R.id.username));
	}

	@Test
	public void aTweetWithAPhotoOpensWithThePictureInItsPreview() {
		Activity screen = open(flow.signIn(twitter.stub, true), 2002);
		Fragment preview = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.preview_fragment);
		assertTrue(preview instanceof ImagePreviewFragment);
		SubsamplingScaleImageView picture = preview.getView().findViewById(R.id.lp_imgpreview);

		// The picture loads asynchronously, so the test waits for hasImage before reading its
		// source width.
		AppFlow.idleUntil(picture::hasImage);
		assertTrue(picture.getSWidth() > 0 && picture.getVisibility() == View.VISIBLE);
	}

	@Test
	public void theConversationListsTheTweetAndItsRepliesNewestFirst() {
		// Reply times are 120 s and 60 s before now, so the second reply is newer by a minute.
		long bob = twitter.stub.addReply("bob_okafor", 2003, "Count me in too", System.currentTimeMillis() - 120000);
		long frank = twitter.stub.addReply("frank_m", 2003, "Save me a seat", System.currentTimeMillis() - 60000);
		Activity screen = open(flow.signIn(twitter.stub, true), 2003);
		View showConversation = screen.findViewById(R.id.show_conversation);
		AppFlow.idleUntil(() -> showConversation.getVisibility() == View.VISIBLE);

		showConversation.performClick();
		Activity conversation = flow.follow();
		ListView list = conversation.findViewById(android.R.id.list);
		// Four rows: the two added replies plus tweets 2004 and 2003.
		AppFlow.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);

		List<Long> ids = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ids.add(((Tweet) list.getAdapter().getItem(i)).id);
		}
		// Newest first: the later reply, the earlier reply, 2004, then the opened tweet 2003.
		assertEquals(List.of(frank, bob, 2004L, 2003L), ids);
	}

	@Test
	public void likeAndRetweetFromTheTweetScreenChangeTheStandInAndTheirMarksAndTappingAgainUndoesThem() {
		Activity screen = open(flow.signIn(twitter.stub, true), 2010);
		Menu menu = Screen.menu(screen, R.string.menu_favorite);
		View retweetedBy = screen.findViewById(R.id.retweetedby);

		// Menu item ids are the string resource ids, so one id serves the item whether it reads
		// Favorite or Unfavorite.
		menu.performIdentifierAction(R.string.menu_favorite, 0);
		AppFlow.idleUntil(() -> twitter.stub.likes("samrivera", 2010));
		AppFlow.idleUntil(() -> "Unfavorite".contentEquals(menu.findItem(R.string.menu_favorite).getTitle()));
		menu.performIdentifierAction(R.string.menu_favorite, 0);
		AppFlow.idleUntil(() -> !twitter.stub.likes("samrivera", 2010));
		AppFlow.idleUntil(() -> "Favorite".contentEquals(menu.findItem(R.string.menu_favorite).getTitle()));

		// Retweet is an action view whose click opens a dialog; picking Retweet there toggles the
		// retweet.
		View retweet = menu.findItem(R.string.menu_retweet).getActionView();
		retweet.performClick();
		choose("Retweet");
		AppFlow.idleUntil(() -> retweetCount(2010) == 1);
		AppFlow.idleUntil(() -> retweetedBy.getVisibility() == View.VISIBLE);
		// A second retweet undoes the first: the count drops back to 0, a toast confirms it and
		// the retweeted-by view is hidden.
		retweet.performClick();
		choose("Retweet");
		AppFlow.idleUntil(() -> retweetCount(2010) == 0);
		AppFlow.idleUntil(() -> "Retweet undone".equals(ShadowToast.getTextOfLatestToast()));
		AppFlow.idleUntil(() -> retweetedBy.getVisibility() == View.GONE);
	}

	@Test
	public void aLinkTappedInTheTweetScreenOpensItsTarget() {
		Activity screen = open(flow.signIn(twitter.stub, true), 2015);
		Spanned text = (Spanned) ((TextView) screen.findViewById(R.id.tweet_text)).getText();
		// The first StringSpanInfo span in the text; clicking it must start a VIEW intent.
		StringSpanInfo link = text.getSpans(0, text.length(), StringSpanInfo.class)[0];

		link.onClick(screen.findViewById(R.id.tweet_text));

		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// The expected target is the url field of the tweet's first url entity at the stub.
		Map<?, ?> url = (Map<?, ?>) ((List<?>) ((Map<?, ?>) twitter.stub.tweet(2015).get("entities")).get("urls")).get(0);
		assertEquals(url.get("url"), opened.getDataString());
	}

	@Test
	public void aMentionAndALinkAfterSeveralEmojiAreLinkedOnTheirOwnText() {
		// The leading characters are written as surrogate pairs and take two UTF-16 units each, so
		// offsets counted in code points and in chars differ; spans placed with the wrong count
		// would cover the wrong text.
		long id = twitter.stub.addTweet("dana_photo", "\uD83D\uDCF7\uD83C\uDF05\uD83C\uDF0A https://example.org/harbour \uD83D\uDDBC\uD83D\uDDBC @alicechen");
		Activity screen = open(flow.signIn(twitter.stub, true), id);
		Spanned text = (Spanned) ((TextView) screen.findViewById(R.id.tweet_text)).getText();

		List<String> linked = new ArrayList<>();
		for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
			linked.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
		}
		// The link is shown without its scheme, and the rest of the text is unchanged.
		assertEquals("\uD83D\uDCF7\uD83C\uDF05\uD83C\uDF0A example.org/harbour \uD83D\uDDBC\uD83D\uDDBC @alicechen", text.toString());
		// The list of linked texts is the failure message.
		assertTrue(linked.toString(), linked.contains("@alicechen"));
		assertTrue(linked.toString(), linked.contains("example.org/harbour"));
	}

	@Test
	public void accentedLettersInATweetsClientNameAreReadAsLetters() throws Exception {
		JSONObject json = new JSONObject(twitter.stub.tweet(2014));
		// A source whose anchor text holds HTML entities; createFromJson must strip the tag and
		// turn the entities into letters.
		json.put("source", "<a href=\"https://example.org\" rel=\"nofollow\">Caf&eacute; Cr&egrave;me</a>");

		assertEquals("Caf\u00e9 Cr\u00e8me", Tweet.createFromJson(json).source);
	}

	@Test
	public void aTweetWithATmiLinkShowsItsFullTextInTheTweetScreen() throws Exception {
		// A separate server answers the long-text lookup, and its base URL reaches the app through
		// the bridavik.tmi.url property.
		LongTextStub longText = LongTextStub.start(0);
		System.setProperty("bridavik.tmi.url", longText.baseUrl());
		try {
			longText.tmi("k7Hq2", "The harbour series took a year: twelve prints, one for each month, framed by @alicechen.");
			long id = twitter.stub.addTweet("dana_photo", "The harbour series took a year... https://tmi.me/k7Hq2");
			Activity screen = open(flow.signIn(twitter.stub, true), id);

			// The full text must replace the short text that ended in the tmi.me link.
			AppFlow.idleUntil(() -> text(screen, R.id.tweet_text).equals("The harbour series took a year: twelve prints, one for each month, framed by @alicechen."));
		} finally {
			System.clearProperty("bridavik.tmi.url");
			longText.stop();
		}
	}

	@Test
	public void deleteFromTheLongPressMenuRemovesTheOwnTweetFromTheStandInAndTheTimeline() {
		Activity main = flow.signIn(twitter.stub, true);
		AppFlow.idleUntil(() -> listHolding(main.getWindow().getDecorView(), 2007) != null);
		ListView timeline = listHolding(main.getWindow().getDecorView(), 2007);

		// A long-click on the row opens its option dialog.
		row(timeline, 2007).performLongClick();
		choose("Delete");

		AppFlow.idleUntil(() -> twitter.stub.tweet(2007) == null);
		AppFlow.idleUntil(() -> position(timeline.getAdapter(), 2007) < 0);
		// The neighbouring tweet 2008 must remain.
		assertTrue(position(timeline.getAdapter(), 2008) >= 0);
	}

	@Test
	public void aDeletedTweetAndAnUndoneRetweetStayGoneAfterARefresh() {
		BridavikMain main = (BridavikMain) flow.signIn(twitter.stub, true);
		Activity screen = open(main, 2010);
		ListView timeline = listHolding(main.getWindow().getDecorView(), 2010);
		View retweet = Screen.menu(screen, R.string.menu_favorite).findItem(R.string.menu_retweet).getActionView();
		retweet.performClick();
		choose("Retweet");
		AppFlow.idleUntil(() -> retweetCount(2010) == 1);
		// Index 0 of the signed-in user's tweet ids is taken as the retweet just made.
		long ownRetweet = twitter.stub.tweetIds("samrivera").get(0);
		// The home timeline is updated after a retweet and stores the account's retweet.
		AppFlow.idleUntil(() -> position(timeline.getAdapter(), ownRetweet) >= 0);
		retweet.performClick();
		choose("Retweet");
		AppFlow.idleUntil(() -> retweetCount(2010) == 0);
		// Back to the main screen before deleting from the timeline.
		screen.finish();
		flow.follow();
		row(timeline, 2007).performLongClick();
		choose("Delete");
		AppFlow.idleUntil(() -> twitter.stub.tweet(2007) == null && position(timeline.getAdapter(), 2007) < 0);

		// A refresh that brings nothing new shows the list once more.
		shadowOf(Looper.getMainLooper()).idle();
		// A one-element array, so the anonymous observer can write to it.
		boolean[] shown = new boolean[1];
		timeline.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				shown[0] = true;
			}
		});
		HomeTimelineFragment home = (HomeTimelineFragment) main.getCurrentFragment();
		// Starts the pull-to-refresh directly, without a swipe gesture.
		home.onPullDownToRefresh(home.getPullToRefreshListView());
		AppFlow.idleUntil(() -> shown[0]);

		// Neither the deleted tweet nor the undone retweet may come back, while the original tweet
		// 2010 stays.
		assertEquals(-1, position(timeline.getAdapter(), 2007));
		assertEquals(-1, position(timeline.getAdapter(), ownRetweet));
		assertTrue(position(timeline.getAdapter(), 2010) >= 0);
	}

	@Test
	public void aReplyOpensTheComposeScreenAddressedToTheAuthorAndEveryOtherMentionedUser() {
		Activity main = flow.signIn(twitter.stub, true);
		Activity screen = open(main, 2014);
		Screen.menu(screen, R.string.menu_favorite).performIdentifierAction(R.string.menu_reply, 0);
		Activity compose = flow.follow();

		assertEquals(SendTweet.class, compose.getClass());
		// The author, then the other mentioned user, with a trailing space so typing can continue.
		assertEquals("@dana_photo @alicechen ", text(compose, R.id.updateText));
		// The replied-to id travels as an intent extra; the -1 default would show it missing.
		assertEquals(2014L, compose.getIntent().getLongExtra("EXTRA_REPLY_STATUS_ID", -1));

		// The signed-in user is left out of the addressees, even when mentioned.
		compose.finish();
		flow.follow();
		screen.finish();
		flow.follow();
		// For tweet 2003 only one addressee must remain, with the signed-in user left out.
		Screen.menu(open(main, 2003), R.string.menu_favorite).performIdentifierAction(R.string.menu_reply, 0);
		assertEquals("@alicechen ", text(flow.follow(), R.id.updateText));
	}

	// ---- helpers ----

	/** Taps the tweet's row in the home timeline and returns the screen that opens. */
	private Activity open(Activity main, long id) {
		AppFlow.idleUntil(() -> listHolding(main.getWindow().getDecorView(), id) != null);
		row(listHolding(main.getWindow().getDecorView(), id), id).performClick();
		Activity screen = flow.follow();
		AppFlow.idleUntil(() -> text(screen, R.id.tweet_text).length() > 0);
		return screen;
	}

	private int retweetCount(long id) {
		Map<String, Object> tweet = twitter.stub.tweet(id);
		// Read as a Number, so the check works whatever numeric type the stub's map holds.
		return ((Number) tweet.get("retweet_count")).intValue();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Picks the item with this label in the dialog shown last. */
	private static void choose(String label) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		// Labels are compared to each item's toString exactly.
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (label.equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(label + " is not offered");
	}
}

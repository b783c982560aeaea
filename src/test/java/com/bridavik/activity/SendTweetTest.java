/*
 * Drives the compose screen end to end: each test signs in through AppFlow and opens compose from
 * the main screen's menu. It then types, attaches media or picks a place, and taps send. Finally
 * it reads back what the rule's stub stored for samrivera and what the home timeline shows. Each
 * tap that opens or closes a screen is paired with flow.follow(), and its return value is used as
 * the screen the test acts on next. signIn waits for the home page's first load before every test,
 * and signOut clears every account after it, so tests share no signed-in state.
 */
package com.bridavik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.bridavik.AppFlow;
import com.bridavik.R;
import com.bridavik.TestAccounts;
import com.bridavik.TweetRows;
import com.bridavik.TwitterStandIn;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.Outbox;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.net.api.video.NativeVideo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SendTweetTest {

	/**
	 * The rule's stub is the server the tests read back from, through tweetIds and tweet.
	 */
	@Rule
	public final TwitterStandIn twitter = new TwitterStandIn();

	private AppFlow flow;
	private Activity main;

	@Before
	public void signIn() {
		// A new flow per test; main is the activity the sign-in lands on, and every helper below
		// searches its window.
		flow = new AppFlow();
		main = flow.signIn(twitter.stub, true);
		// The home page's first load ends before a test goes on: an update still running turns
		// away the refresh that follows a sent tweet.
		AppFlow.idleUntil(() -> topOfHomeTimeline() != null);
	}

	@After
	public void signOut() {
		TestAccounts.signOutEveryone();
	}

	/** The main screen's compose action. */
	private SendTweet compose() {
		// The menu click starts the compose activity; follow returns it, cast so tests can hand it
		// to helpers typed for SendTweet.
		shadowOf(main).clickMenuItem(R.id.main_menu_compose);
		return (SendTweet) flow.follow();
	}

	private void type(Activity compose, String text) {
		((EditText) compose.findViewById(R.id.updateText)).setText(text);
	}

	/** Taps send and waits until the screen closes. */
	private void send(Activity compose) {
		compose.findViewById(R.id.update).performClick();
		// Sending can take several looper turns, so idling repeats until the screen is finishing;
		// reading the server sooner could miss the tweet.
		AppFlow.idleUntil(compose::isFinishing);
		// Moves the flow back to the screen that is showing once compose has closed.
		flow.follow();
	}

	private Map<String, Object> lastTweet() {
		// Takes the first of samrivera's ids as the newest, so it names the tweet just sent only
		// while nothing of hers is posted after it.
		return twitter.stub.tweet(twitter.stub.tweetIds("samrivera").get(0));
	}

	/** The first tweet of the home timeline's list on the main screen. */
	private Tweet topOfHomeTimeline() {
		// Null until a shown list is in the view tree; the loop condition then ends at once and
		// the method returns null, which lets callers poll it.
		ListView list = findList(main.getWindow().getDecorView());
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			// Items that aren't Tweet instances are skipped, so the first Tweet counts even if
			// other rows come before it.
			if (list.getAdapter().getItem(i) instanceof Tweet) {
				return (Tweet) list.getAdapter().getItem(i);
			}
		}
		return null;
	}

	/**
	 * Depth-first in child order; a ListView that isn't shown still falls through to the ViewGroup
	 * branch, so its children are searched, and with several pages in the tree the visible list is
	 * the one found.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView && view.isShown()) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Lets the app read the location, and puts the device by the harbour café. */
	private void standByTheHarbour() {
		// Granted on the application, so any activity of the app may read the location.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.5231);
		here.setLongitude(-122.6765);
		here.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled and its last known fix set on the shadow, so a lookup gets these
		// coordinates without any update being sent.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** The home timeline's row of the tweet, once the list is laid out tall enough to show it. */
	private View homeRow(long id) {
		ListView list = findList(main.getWindow().getDecorView());
		// Null while the list is missing or the id isn't in its adapter (position below zero);
		// TweetRows.row is asked only when both hold, so callers can poll this in idleUntil.
		return list == null || TweetRows.position(list.getAdapter(), id) < 0 ? null : TweetRows.row(list, id);
	}

	@Test
	public void aTweetTypedAndSentIsAtTheServerAndOnTopOfTheHomeTimeline() {
		SendTweet compose = compose();
		type(compose, "Trains are on time today");
		send(compose);

		assertEquals("Trains are on time today", lastTweet().get("full_text"));
		// The timeline refreshes after the send over several turns, so the new top row is polled
		// for instead of checked once.
		AppFlow.idleUntil(() -> topOfHomeTimeline() != null && "Trains are on time today".equals(topOfHomeTimeline().getText()));
	}

	@Test
	public void aReplyCarriesTheIdOfTheTweetItAnswers() {
		// bob_okafor's mention, once the mentions page has stored it.
		Tweet[] found = new Tweet[1];
		// The mention comes from the mentions page's own load, which can end after the home load
		// that signIn waited for; the stored timeline of the active account is polled until
		// bob_okafor's tweet is there.
		AppFlow.idleUntil(() -> {
			// A one-element array carries the find out of the lambda, which can't assign a local;
			// if several match, the last one wins.
			for (Tweet t : TwitterApiPlus.getInstance().DBgetTimeline(AccountManager.getInstance().getActiveAccount().getAccountId(), -1)) {
				if ("bob_okafor".equals(t.getUser_screenname())) {
					found[0] = t;
				}
			}
			return found[0] != null;
		});
		Tweet bobs = found[0];
		// Given a tweet, showTweetBox opens compose as a reply, prefilled with the author's handle
		// and a trailing space, as checked next.
		ActivityHelper.showTweetBox(main, bobs);
		SendTweet compose = (SendTweet) flow.follow();
		EditText text = compose.findViewById(R.id.updateText);
		assertEquals("@bob_okafor ", text.getText().toString());
		// append keeps the prefill, so the posted text is the handle, the space and these words.
		text.append("yes, read them");
		send(compose);

		Map<String, Object> reply = lastTweet();
		// Read as a Number because the stored JSON value may be an Integer or a Long.
		assertEquals(bobs.getId(), ((Number) reply.get("in_reply_to_status_id")).longValue());
		assertEquals("@bob_okafor yes, read them", reply.get("full_text"));
	}

	@Test
	public void aPhotoAndAPlaceWrittenInTheComposeScreenShowInTheHomeTimelineWithThePhotoMark() throws Exception {
		// Mounted storage and the storage permissions are set up before the media picker is used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The location is set before compose opens, so the place lookup later sees the harbour
		// fix.
		standByTheHarbour();
		// A 64×48 blue PNG in the cache dir; it only has to be a decodable picture with a file
		// Uri.
		File picture = new File(main.getCacheDir(), "harbour.png");
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		SendTweet compose = compose();
		type(compose, "The harbour at dusk");
		// The photo button opens the bottom sheet tagged add_video_dialog_fragment; follow moves
		// the flow past that step before the sheet is looked up.
		compose.findViewById(R.id.bottom_take_photo).performClick();
		flow.follow();
		DialogFragment sheet = (DialogFragment) ((FragmentActivity) compose).getSupportFragmentManager().findFragmentByTag("add_video_dialog_fragment");
		sheet.getDialog().findViewById(R.id.pick_media).performClick();
		// The chooser activity isn't run; its result is handed straight back with the file's Uri,
		// as if the picture had been picked.
		Intent chooser = shadowOf(compose).getNextStartedActivity();
		shadowOf(compose).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// Asked whether to edit the photo first: no.
		AlertDialog editFirst = (AlertDialog) ShadowDialog.getLatestDialog();
		editFirst.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ViewGroup attachments = compose.findViewById(R.id.attachments_holder);
		// The attachment view is added after the picture is loaded, so one child is polled for
		// rather than checked at once.
		AppFlow.idleUntil(() -> attachments.getChildCount() == 1);

		// The places around the device are offered; the café is picked.
		compose.findViewById(R.id.bottom_location).performClick();
		// getLatestDialog still returns the edit prompt until the place list opens, so the wait
		// asks for a different, showing dialog.
		AppFlow.idleUntil(() -> ShadowDialog.getLatestDialog() != editFirst && ShadowDialog.getLatestDialog().isShowing());
		ListView places = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Harbour Café", places.getAdapter().getItem(0).toString());
		// A null view and position 0 pick the first place; place_text then echoes its name.
		places.performItemClick(null, 0, 0);
		assertEquals("Harbour Café", ((TextView) compose.findViewById(R.id.place_text)).getText().toString());
		send(compose);

		Map<String, Object> tweet = lastTweet();
		// The posted text ends with the media link after a space, so only the part before " http"
		// is compared.
		assertEquals("The harbour at dusk", String.valueOf(tweet.get("full_text")).split(" http")[0]);
		List<?> media = (List<?>) ((Map<?, ?>) tweet.get("entities")).get("media");
		assertEquals(1, media.size());
		assertEquals("photo", ((Map<?, ?>) media.get(0)).get("type"));
		assertEquals("07d9db48bc083000", ((Map<?, ?>) tweet.get("place")).get("id"));

		long id = ((Number) tweet.get("id")).longValue();
		// The row appears only after the timeline refresh, so it is polled; its image view is
		// visible and its location line shows the general_from string and the place.
		AppFlow.idleUntil(() -> homeRow(id) != null);
		View row = homeRow(id);
		assertEquals(View.VISIBLE, row.findViewById(R.id.tweet_image).getVisibility());
		assertEquals(compose.getString(R.string.general_from) + " Harbour Café", ((TextView) row.findViewById(R.id.location)).getText().toString());
	}

	@Test
	public void withThePlaceChooserCancelledTheTweetCarriesTheDevicesCoordinates() {
		standByTheHarbour();
		SendTweet compose = compose();
		type(compose, "Somewhere near the water");
		// Remembered so the wait below can tell the place list from any dialog shown earlier; null
		// if none was.
		Dialog before = ShadowDialog.getLatestDialog();
		compose.findViewById(R.id.bottom_location).performClick();
		// Once the place list shows, its negative button cancels it without a choice.
		AppFlow.idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		send(compose);

		Map<String, Object> tweet = lastTweet();
		// With no place chosen there is no place, but geo carries the last known fix as [latitude,
		// longitude].
		assertNull(tweet.get("place"));
		assertEquals(Arrays.asList(45.5231, -122.6765), ((Map<?, ?>) tweet.get("geo")).get("coordinates"));
		long id = ((Number) tweet.get("id")).longValue();
		AppFlow.idleUntil(() -> homeRow(id) != null);
		// The row shows them as the timeline's table keeps them, as floats.
		String shown = ((TextView) homeRow(id).findViewById(R.id.location)).getText().toString();
		// Stored as floats, 45.5231 may print as 45.5231 or as 45.523098, so the pattern fixes
		// only three decimals of each coordinate.
		assertTrue(shown, shown.matches("45\\.523\\d*/-122\\.676\\d*"));
		// The tweet's own screen shows them the same way.
		homeRow(id).performClick();
		// Tapping the row opens the tweet's own screen, whose location line turns visible only
		// after that screen loads.
		TextView onItsScreen = flow.follow().findViewById(R.id.location);
		AppFlow.idleUntil(() -> onItsScreen.getVisibility() == View.VISIBLE);
		assertEquals(shown, onItsScreen.getText().toString());
	}

	@Test
	public void aQuoteFromTheTweetMenuIsPostedWithTheQuotedTweet() {
		// Tweet 2014 is dana_photo's, as the quote text below shows; a long click opens the tweet
		// menu dialog.
		AppFlow.idleUntil(() -> homeRow(2014) != null);
		homeRow(2014).performLongClick();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The row whose label equals the menu_quote string is clicked; if none matches, nothing
		// opens and the cast of follow's result fails.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (main.getString(R.string.menu_quote).equals(menu.getAdapter().getItem(i).toString())) {
				menu.performItemClick(null, i, i);
			}
		}
		SendTweet compose = (SendTweet) flow.follow();
		// The quoted tweet is shown under the typed text, starting with its author and text.
		assertTrue(((TextView) compose.findViewById(R.id.quote_text)).getText().toString().startsWith("@dana_photo: Prints from the harbour series"));
		type(compose, "Good luck with the release");
		send(compose);

		Map<String, Object> quote = lastTweet();
		assertEquals("Good luck with the release", quote.get("full_text"));
		assertEquals(2014L, ((Number) quote.get("quoted_status_id")).longValue());
	}

	@Test
	public void aRecordedVideoIsUploadedInChunksAndArrivesWithTheTweet() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// One byte more than a chunk: two APPEND segments.
		byte[] bytes = new byte[NativeVideo.CHUNK_SIZE + 1];
		for (int i = 0; i < bytes.length; i++) {
			// The bytes change along the file instead of all being zero, so a segment lost or
			// mixed up makes the final comparison fail.
			bytes[i] = (byte) (i * 31 + i / 977);
		}
		File video = new File(main.getCacheDir(), "VID_harbour.mp4");
		try (FileOutputStream out = new FileOutputStream(video)) {
			out.write(bytes);
		}

		SendTweet compose = compose();
		type(compose, "Waves at the pier");
		compose.findViewById(R.id.bottom_attach_video).performClick();
		flow.follow();
		DialogFragment sheet = (DialogFragment) ((FragmentActivity) compose).getSupportFragmentManager().findFragmentByTag("add_video_dialog_fragment");
		// create_media opens PluginVideoRecorder rather than picking a file.
		sheet.getDialog().findViewById(R.id.create_media).performClick();
		PluginVideoRecorder recorder = (PluginVideoRecorder) flow.follow();
		// The camera app records the video.
		shadowOf(recorder).receiveResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
		// The recorder then closes, and the flow is back on the very same compose instance.
		assertTrue(flow.follow() == compose);
		ViewGroup attachments = compose.findViewById(R.id.attachments_holder);
		AppFlow.idleUntil(() -> attachments.getChildCount() == 1);
		send(compose);

		Map<String, Object> tweet = lastTweet();
		assertEquals("Waves at the pier", String.valueOf(tweet.get("full_text")).split(" http")[0]);
		Map<?, ?> media = (Map<?, ?>) ((List<?>) ((Map<?, ?>) tweet.get("extended_entities")).get("media")).get(0);
		assertEquals("video", media.get("type"));
		// The first variant's url is fetched from the stub and compared byte for byte with the
		// file, so both APPEND segments arrived whole and in order.
		String url = (String) ((Map<?, ?>) ((List<?>) ((Map<?, ?>) media.get("video_info")).get("variants")).get(0)).get("url");
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(Arrays.equals(bytes, in.readAllBytes()));
		}
	}

	@Test
	public void anEmptyTweetOrOnePastTheLimitIsRefusedAndNothingIsPosted() {
		// Taken before any send, so the check at the end proves no tweet was added.
		List<Long> before = twitter.stub.tweetIds("samrivera");
		SendTweet compose = compose();

		// Only spaces count as empty: a toast, and no dialog.
		type(compose, "   ");
		compose.findViewById(R.id.update).performClick();
		flow.follow();
		assertEquals(compose.getString(R.string.alert_empty_tweet), ShadowToast.getTextOfLatestToast());

		StringBuilder longText = new StringBuilder();
		// 281 letters, past the limit, which brings the too-long dialog instead of a toast.
		for (int i = 0; i < 281; i++) {
			longText.append('a');
		}
		type(compose, longText.toString());
		compose.findViewById(R.id.update).performClick();
		flow.follow();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(compose.getString(R.string.dialog_mesage_too_long_text),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		// Both refusals leave compose open.
		assertFalse(compose.isFinishing());
		assertEquals(before, twitter.stub.tweetIds("samrivera"));
	}

	@Test
	public void withTheServerDownTheTweetWaitsInTheOutboxAndIsPostedOnceFromThere() {
		// The server url is kept to be restored; port 1 on loopback refuses the connection, so the
		// send fails and the tweet is saved into the outbox.
		String server = System.getProperty("bridavik.twitter.url");
		System.setProperty("bridavik.twitter.url", "http://127.0.0.1:1");
		SendTweet compose = compose();
		type(compose, "Sent from the tunnel");
		send(compose);
		assertEquals(compose.getString(R.string.info_saved_into_outbox), ShadowToast.getTextOfLatestToast());
		// Exactly one item waits in the outbox.
		assertEquals(1, new Outbox(TwitterApiPlus.getInstance().getDatabase()).getItems().size());

		// Restored before the second send, so that one reaches the stub.
		System.setProperty("bridavik.twitter.url", server);
		// The outbox is an entry of the settings, which the main screen's menu opens.
		shadowOf(main).clickMenuItem(R.id.main_menu_settings);
		BridavikSettings20 settings = (BridavikSettings20) flow.follow();
		ListView entries = settings.getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			// Matched by identity with the preference object; the item id is passed on to the
			// click as the list would pass it.
			if (entries.getAdapter().getItem(i) == settings.findPreference("outbox")) {
				entries.performItemClick(null, i, entries.getAdapter().getItemId(i));
			}
		}
		OutboxListing outbox = (OutboxListing) flow.follow();
		ListView list = outbox.getListView();
		// populateItems lays out the list's rows so position 0 can be clicked; the positive button
		// of the dialog that follows opens the tweet again in compose.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SendTweet again = (SendTweet) flow.follow();
		send(again);

		// Counting by text makes one mean both that it was posted and that it wasn't posted twice.
		int posted = 0;
		for (long id : twitter.stub.tweetIds("samrivera")) {
			if ("Sent from the tunnel".equals(twitter.stub.tweet(id).get("full_text"))) {
				posted++;
			}
		}
		assertEquals(1, posted);
		// Posting from the outbox removes the item.
		assertTrue(new Outbox(TwitterApiPlus.getInstance().getDatabase()).getItems().isEmpty());
	}
}

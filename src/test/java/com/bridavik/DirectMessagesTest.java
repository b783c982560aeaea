/*
 * Exercises the direct-message screens under Robolectric against the stub held by the
 * TwitterStandIn rule. messagesPage signs in and swipes the main pager to the messages tab, and
 * openConversationWith taps one thread to reach SingleDirectMessageActivity. Each test then acts
 * through views and dialogs and polls with AppFlow.idleUntil until both the stub's recorded events
 * and the list adapters show the effect. The texts and partners helpers flatten adapters and the
 * stub's event maps into plain lists of strings and ids for the assertions. After each test every
 * account is signed out and the cached messages of the signed-in user's id are wiped.
 */
package com.bridavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.fragments.SingleDirectMessageFragment;
import com.bridavik.fragments.adapter.MainScreenPager;
import com.bridavik.fragments.echofragments.DirectMessageFragment;
import com.bridavik.model.twitter.DirectMessage;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.NetworkManager;
import com.bridavik.ui.StringUrlSpan;
import com.bridavik.ui.adapter.MessageAdapter;
import com.bridavik.ui.uberbar.SlideMenuSettings;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DirectMessagesTest {

	/**
	 * A JUnit rule on an instance field, so each test gets its own stub; ids and message lists
	 * below are read from twitter.stub rather than written out.
	 */
	@Rule
	public final TwitterStandIn twitter = new TwitterStandIn();

	/**
	 * Shared by messagesPage and openConversationWith, so signIn, top and follow all work on the
	 * same flow of screens.
	 */
	private final AppFlow flow = new AppFlow();

	@After
	public void signOut() {
		TestAccounts.signOutEveryone();
		// Cached direct messages are kept by user id, which signing out leaves in place.
		BridavikApplication.getApp().getCachedApi().cleanupDbByAccountId(twitter.stub.userId("samrivera"));
	}

	@Test
	public void theMessagesPageListsTheStandInsConversationsNewestOnTop() {
		// Added on top of the seeded conversations, so this thread must become the newest and move
		// its sender's conversation to row 0.
		twitter.stub.addDirectMessage("bob_okafor", "samrivera", "Lunch at noon?");

		ListAdapter threads = messagesPage();
		// Loading is asynchronous; waiting for the new text keeps the order check from running
		// before the fetched messages reach the adapter.
		AppFlow.idleUntil(() -> texts(threads).contains("Lunch at noon?"));

		// Threads are compared by partner id from getFilterUserId, one row per conversation,
		// newest first.
		assertEquals(List.of(id("bob_okafor"), id("eve_lind"), id("alicechen")), partners(threads));
		assertEquals("Lunch at noon?", ((DirectMessage) threads.getItem(0)).getText().toString());
	}

	@Test
	public void aMessageSentFromAConversationIsAtTheStandInAndInTheConversation() {
		SingleDirectMessageFragment conversation = openConversationWith("alicechen");

		((EditText) conversation.getView().findViewById(R.id.updateText)).setText("See you on Friday");
		// With text in the field, the send button hands the message to the app, which must deliver
		// it to the stub as a message event.
		conversation.getView().findViewById(R.id.update).performClick();

		AppFlow.idleUntil(() -> texts(twitter.stub.directMessages("alicechen")).contains("See you on Friday"));
		// The first recorded event for the recipient is taken as the one just sent; its
		// message_create sender_id must be the signed-in user's id written as a string.
		Map<String, Object> sent = twitter.stub.directMessages("alicechen").get(0);
		assertEquals(String.valueOf(id("samrivera")), create(sent).get("sender_id"));
		// Delivery to the stub is not enough: the open conversation must also list the message.
		AppFlow.idleUntil(() -> texts(conversation.getListAdapter()).contains("See you on Friday"));
	}

	@Test
	public void aDeletedMessageIsGoneFromTheStandInAndTheConversation() {
		SingleDirectMessageFragment conversation = openConversationWith("alicechen");
		ListAdapter messages = conversation.getListAdapter();
		// Row of a seeded message; getView builds that row so its long-click can open the options
		// dialog.
		int row = texts(messages).indexOf("Yes! I'll bring the prototype.");

		messages.getView(row, null, conversation.getListView()).performLongClick();
		AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = options.getListView();
		// Dialog items are matched by label, so where Delete sits in the list does not matter.
		for (int i = 0; i < items.getCount(); i++) {
			if ("Delete".equals(items.getItemAtPosition(i).toString())) {
				items.performItemClick(null, i, i);
			}
		}

		// Deletion is checked first in the signed-in user's event list at the stub, then in the
		// adapter; the other seeded message must remain, so only one row is gone.
		AppFlow.idleUntil(() -> !texts(twitter.stub.directMessages("samrivera")).contains("Yes! I'll bring the prototype."));
		AppFlow.idleUntil(() -> !texts(conversation.getListAdapter()).contains("Yes! I'll bring the prototype."));
		assertTrue(texts(conversation.getListAdapter()).contains("Hi Sam! Are you coming to the design meetup on Friday?"));
	}

	@Test
	public void anEmptyMessageIsRefusedBeforeItReachesTheStandIn() {
		SingleDirectMessageFragment conversation = openConversationWith("alicechen");
		// Counts taken before the tap; both must be unchanged after the refused send.
		int atStandIn = twitter.stub.directMessages("samrivera").size();
		int inConversation = conversation.getListAdapter().getCount();

		// The text field is never filled, so the send runs with empty text.
		conversation.getView().findViewById(R.id.update).performClick();
		AppFlow.idleUntil(() -> true);

		// The last broadcast with ACTION_NETWORK_ERROR is kept; if none was sent, error stays null
		// and the assertion below fails with a NullPointerException.
		Intent error = null;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (NetworkManager.ACTION_NETWORK_ERROR.equals(sent.getAction())) {
				error = sent;
			}
		}
		assertTrue(error.getStringExtra(NetworkManager.NETWORK_ERROR_STRING).endsWith("The message is empty"));
		assertEquals(atStandIn, twitter.stub.directMessages("samrivera").size());
		assertEquals(inConversation, conversation.getListAdapter().getCount());
	}

	@Test
	public void messagesFetchedForAnAccountThatIsNotTheActiveOneKeepWhoSentThem() {
		// sam holds the account active after the first sign-in; signing in a second user
		// afterwards means the fetch below is made for an account other than the one signed in
		// last.
		flow.signIn(twitter.stub, true);
		TwitterAccount sam = AccountManager.getInstance().getActiveAccount();
		TestAccounts.signIn("alicechen", id("alicechen"));

		// Fetched directly through the cached API with 0 and null as arguments, without going
		// through any screen.
		List<DirectMessage> fetched = BridavikApplication.getApp().getCachedApi().UpdateDirectMessagesForAccount(sam, 0, null);

		boolean sentOne = false;
		for (DirectMessage message : fetched) {
			// outbox must be true exactly when the sender id is the fetched-for account's user id;
			// the message text serves as the failure message.
			assertEquals(message.getText().toString(), message.sender_id == sam.getUserId(), message.outbox);
			sentOne |= message.outbox;
		}
		// Fails if every fetched message was inbound, since then the outbox check above would
		// prove nothing about sent messages.
		assertTrue(sentOne);
	}

	@Test
	public void ownMessagesTakeTheRightSideAlsoWithAPartnerWhoseIdIsBelowOurs() {
		SingleDirectMessageFragment conversation = openConversationWith("alicechen");
		ListAdapter seeded = conversation.getListAdapter();
		// View type the adapter gives a seeded message written by the signed-in user, used as the
		// own-side type.
		int ownSide = seeded.getItemViewType(texts(seeded).indexOf("Yes! I'll bring the prototype."));
		long me = id("samrivera");
		// Built by hand: the signed-in user's id appears as the sender of the first message and as
		// the recipient of the second, with the fixed id 7 on the other side of both.
		DirectMessage sent = new DirectMessage(1, new StringUrlSpan("Sent", null), 2000, "Sam Rivera", "samrivera", "", me, 0, true, true,
				"early", 7, "Early Bird", "");
		DirectMessage received = new DirectMessage(2, new StringUrlSpan("Received", null), 1000, "Early Bird", "early", "", 7, 0, true, false,
				"samrivera", me, "Sam Rivera", "");

		MessageAdapter messages = new MessageAdapter(conversation.getActivity(), List.of(sent, received));

		// The adapter may reorder the two messages, so the row of Sent is found by text and the
		// other row is 1 - sentAt.
		int sentAt = texts(messages).indexOf("Sent");
		assertEquals(ownSide, messages.getItemViewType(sentAt));
		assertNotEquals(ownSide, messages.getItemViewType(1 - sentAt));
	}

	/** Signs in, swipes to the messages page and waits for its conversations. */
	private ListAdapter messagesPage() {
		Activity main = flow.signIn(twitter.stub, true);
		ViewPager pager = main.findViewById(R.id.main_pager);
		// The tab index comes from the pager's own lookup by tag, so the test follows whatever tab
		// order is configured.
		pager.setCurrentItem(((MainScreenPager) pager.getAdapter()).getPositionByTag(SlideMenuSettings.TAB_DIRECT_MESSAGES));
		DirectMessageFragment page = null;
		// Searches every attached fragment; the last DirectMessageFragment found wins, and page
		// stays null if there is none.
		for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
			if (fragment instanceof DirectMessageFragment) {
				page = (DirectMessageFragment) fragment;
			}
		}
		// Copied into an effectively final local so the lambda below can capture it.
		DirectMessageFragment shown = page;
		AppFlow.idleUntil(() -> shown.getListAdapter() != null && shown.getListAdapter().getCount() > 0);
		return shown.getListAdapter();
	}

	/** Taps the conversation with the user on the messages page and waits for its messages. */
	private SingleDirectMessageFragment openConversationWith(String screenName) {
		ListAdapter threads = messagesPage();
		int row = partners(threads).indexOf(id(screenName));
		// getView builds the row detached, with a new ListView as its parent, and clicking it
		// starts the conversation screen.
		threads.getView(row, null, new ListView(flow.top())).performClick();
		Activity screen = flow.follow();
		assertEquals(SingleDirectMessageActivity.class, screen.getClass());
		SingleDirectMessageFragment conversation = (SingleDirectMessageFragment) ((FragmentActivity) screen)
				.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// Waits for at least one message so callers can index into the adapter straight away.
		AppFlow.idleUntil(() -> conversation.getListAdapter() != null && conversation.getListAdapter().getCount() > 0);
		return conversation;
	}

	private long id(String screenName) {
		return twitter.stub.userId(screenName);
	}

	/**
	 * Partner id of each thread row, in adapter order.
	 */
	private static List<Long> partners(ListAdapter threads) {
		List<Long> out = new ArrayList<>();
		for (int i = 0; i < threads.getCount(); i++) {
			out.add(((DirectMessage) threads.getItem(i)).getFilterUserId());
		}
		return out;
	}

	private static List<String> texts(ListAdapter messages) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < messages.getCount(); i++) {
			out.add(((DirectMessage) messages.getItem(i)).getText().toString());
		}
		return out;
	}

	/**
	 * Unwraps the message_create object of one stub event.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> create(Map<String, Object> event) {
		return (Map<String, Object>) event.get("message_create");
	}

	/**
	 * Text of each event, read at message_create.message_data.text; String.valueOf turns a missing
	 * text into "null" instead of throwing.
	 */
	@SuppressWarnings("unchecked")
	private static List<String> texts(List<Map<String, Object>> events) {
		List<String> out = new ArrayList<>();
		for (Map<String, Object> event : events) {
			out.add(String.valueOf(((Map<String, Object>) create(event).get("message_data")).get("text")));
		}
		return out;
	}
}

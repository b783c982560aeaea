package com.bridavik.fragments.echofragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bridavik.AppFlow;
import com.bridavik.R;
import com.bridavik.TestAccounts;
import com.bridavik.TwitterStandIn;
import com.bridavik.activity.ListsActivity;
import com.bridavik.activity.SingleListActivity;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterList;
import com.bridavik.ui.uberbar.SlideMenuSettings;
import com.bridavik.ui.widgets.UserActionBarItemView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	@Rule
	public final TwitterStandIn twitter = new TwitterStandIn();

	private final AppFlow flow = new AppFlow();

	@After
	public void signOutEveryone() {
		TestAccounts.signOutEveryone();
	}

	@Test
	public void theListsPageShowsTheSubscribedAndOwnListsEachUnderItsLabel() {
		ListsFragment page = openListsPage();

		assertEquals(Arrays.asList("[" + label(R.string.lists_subscribed_to) + "]", "@citynews/city-voices", "@alicechen/design",
				"[" + label(R.string.lists_my_lists) + "]", "@samrivera/news", "@samrivera/friends"), rows(page));
	}

	@Test
	public void theProfilesListsRowShowsTheListsTheUserIsAMemberOf() {
		Activity main = flow.signIn(twitter.stub, true);
		tab(main.getWindow().getDecorView(), SlideMenuSettings.TAB_PROFILE).performClick();
		ProfileFragment profile = fragment(main, ProfileFragment.class);
		AppFlow.idleUntil(() -> profile.getListAdapter() != null && profile.getListAdapter().getCount() > 4);
		click(profile.getListView(), 4);
		Activity screen = flow.follow();
		UserListsFragment lists = fragment(screen, UserListsFragment.class);
		AppFlow.idleUntil(() -> lists.getListAdapter().getCount() > 0);

		assertEquals(ListsActivity.class, screen.getClass());
		assertEquals(Arrays.asList("[" + screen.getString(R.string.general_Twitter_lists) + "]", "@citynews/city-voices", "@alicechen/design"),
				rows(lists));
	}

	@Test
	public void openingAListShowsItsMembersTweetsNewestFirst() {
		long newest = twitter.stub.addTweet("frank_m", "Chess club moved to Thursday");
		ListsFragment page = openListsPage();
		click(page.getListView(), 1);
		Activity screen = flow.follow();
		SingleListFragment timeline = fragment(screen, SingleListFragment.class);
		AppFlow.idleUntil(() -> timeline.getListAdapter() != null && timeline.getListAdapter().getCount() > 0);

		List<Long> expected = new ArrayList<>();
		for (String member : Arrays.asList("samrivera", "frank_m", "dana_photo")) {
			expected.addAll(twitter.stub.tweetIds(member));
		}
		expected.sort(Collections.reverseOrder());
		List<Long> shown = new ArrayList<>();
		ListAdapter tweets = timeline.getListAdapter();
		for (int i = 0; i < tweets.getCount(); i++) {
			shown.add(((Tweet) tweets.getItem(i)).getId());
		}
		assertEquals(SingleListActivity.class, screen.getClass());
		assertEquals(newest, (long) shown.get(0));
		assertEquals(expected, shown);
	}

	/** Signs in from the launcher and taps the Lists tab of the main screen. */
	private ListsFragment openListsPage() {
		Activity main = flow.signIn(twitter.stub, true);
		tab(main.getWindow().getDecorView(), SlideMenuSettings.TAB_LISTMANAGER).performClick();
		ListsFragment page = fragment(main, ListsFragment.class);
		AppFlow.idleUntil(() -> page.getListAdapter() != null && page.getListAdapter().getCount() > 0);
		return page;
	}

	private static UserActionBarItemView tab(View view, String type) {
		if (view instanceof UserActionBarItemView && type.equals(((UserActionBarItemView) view).getType())) {
			return (UserActionBarItemView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				UserActionBarItemView found = tab(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static <T extends Fragment> T fragment(Activity activity, Class<T> cls) {
		for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return cls.cast(f);
			}
		}
		throw new AssertionError("no " + cls.getSimpleName() + " on " + activity);
	}

	private String label(int id) {
		return flow.top().getString(id).toUpperCase();
	}

	/** The list rows as "@owner/slug", labels as "[text]". */
	private static List<String> rows(androidx.fragment.app.ListFragment fragment) {
		List<String> out = new ArrayList<>();
		ListAdapter adapter = fragment.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			TwitterList list = (TwitterList) adapter.getItem(i);
			out.add(list.isLabel ? "[" + list.getListname() + "]" : list.toString());
		}
		return out;
	}

	/** A tap on the adapter's row, as the list view reports it (header rows counted). */
	private static void click(ListView list, int row) {
		list.performItemClick(null, row + list.getHeaderViewsCount(), row);
	}

	private static void longClick(ListView list, int row) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, row + list.getHeaderViewsCount(), row);
	}
}

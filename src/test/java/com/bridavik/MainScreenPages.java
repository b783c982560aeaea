/*
 * Drives the main screen's page bar the way a user would. Bar items are found by their text in a
 * depth-first walk of the view tree, then tapped or long-pressed. The main looper is drained
 * afterwards, so the page switch or the chooser has happened before anything is read. Titles and
 * unread marks come from the pager adapter, and tweet ids come from the page's list adapter.
 */
package com.bridavik;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.bridavik.fragments.adapter.MainScreenPager;
import com.bridavik.model.twitter.CommunicationEntity;
import com.bridavik.ui.uberbar.SlideMenuSettings;
import com.bridavik.ui.widgets.UserActionBarItemView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The pages of the main screen as a user reaches them: by the uber bar and its tab chooser. */
public final class MainScreenPages {

	private MainScreenPages() {
	}

	/** Long-presses the bar item titled shown and picks chosen from the chooser in its place. */
	public static void swapIn(BridavikMain main, String shown, String chosen) {
		item(main.findViewById(R.id.main_uber_bar), shown).performLongClick();
		// The long-press only posts the chooser; idling lets it show, so the latest alert dialog
		// is this chooser and not an older one.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < chooser.getListView().getCount(); i++) {
			if (chosen.equals(chooser.getListView().getItemAtPosition(i).toString())) {
				shadowOf(chooser).clickOnItem(i);
				// Dismissing and idling after the click lets the swap reach the bar before a
				// caller looks for the new title.
				chooser.dismiss();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no tab " + chosen + " in the chooser");
	}

	/** The tab layout is stored and outlives a test: it is set back to the first start's. */
	public static void restoreDefaultTabs() {
		SlideMenuSettings tabs = BridavikApplication.getApp().getUberbarSettings();
		tabs.initWithDefaultConfig();
		tabs.save();
	}

	/** Taps the bar item titled title and returns the page it shows. */
	public static ListFragment open(BridavikMain main, String title) {
		item(main.findViewById(R.id.main_uber_bar), title).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Idling first lets the pager finish switching, so getCurrentFragment returns the tapped
		// page and not the previous one.
		return (ListFragment) main.getCurrentFragment();
	}

	/** The unread mark of the page titled title. */
	public static int mark(BridavikMain main, String title) {
		MainScreenPager pages = (MainScreenPager) ((ViewPager) main.findViewById(R.id.main_pager)).getAdapter();
		for (int i = 0; i < pages.getCount(); i++) {
			if (pages.getTitle(i).equals(title)) {
				return pages.getUnreadCount(i);
			}
		}
		throw new AssertionError("no page " + title);
	}

	/** Ids of the tweets the page lists, top to bottom. */
	public static List<Long> ids(ListFragment page) {
		List<Long> ids = new ArrayList<>();
		ListAdapter rows = page.getListAdapter();
		// A page with no adapter yet gives an empty list; each row is cast to CommunicationEntity,
		// so a row of another type throws.
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			ids.add(((CommunicationEntity) rows.getItem(i)).getId());
		}
		return ids;
	}

	/**
	 * Children are searched in order, so the first matching item in layout order wins; null when
	 * no item has that text.
	 */
	private static UserActionBarItemView item(View view, String title) {
		if (view instanceof UserActionBarItemView && title.equals(((UserActionBarItemView) view).getText())) {
			return (UserActionBarItemView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				UserActionBarItemView found = item(((ViewGroup) view).getChildAt(i), title);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

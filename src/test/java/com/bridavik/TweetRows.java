/*
 * Finds tweets in list views by id. position scans an adapter, and listHolding walks a view tree
 * depth-first to the first list whose adapter holds the id. row forces a layout so the tweet's row
 * exists as a child view. Items that are not Tweet, such as headers, never match.
 */
package com.bridavik;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bridavik.model.twitter.Tweet;

/** Finds a tweet in the timelines a screen shows: its position, its list, its row. */
public final class TweetRows {

	private TweetRows() {
	}

	/** The tweet's position in the adapter, or -1. */
	public static int position(ListAdapter adapter, long id) {
		// A null adapter, as on a list not yet filled, gives -1.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Tweet && ((Tweet) item).id == id) {
				return i;
			}
		}
		return -1;
	}

	/** The list under the view whose adapter holds the tweet, or null. */
	public static ListView listHolding(View view, long id) {
		if (view instanceof ListView && position(((ListView) view).getAdapter(), id) >= 0) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = listHolding(((ViewGroup) view).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The row showing the tweet, once the list is laid out tall enough to show it. */
	public static View row(ListView list, long id) {
		// The list is forced to a fixed 1080 by 8000 layout so rows get created; a tweet too far
		// down to fit ends in the AssertionError.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 8000);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Child views count from the first visible position, so it is added to get the child's
			// adapter position.
			Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			if (item instanceof Tweet && ((Tweet) item).id == id) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row for " + id);
	}
}

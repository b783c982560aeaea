/*
 * Holds the ordered list of slide-menu items and keeps it in step with the ubconfig table. The
 * constructor builds the icon map first, because createIntentItem reads it, and then loads the
 * saved rows. Only when the table has no rows does it fall back to the default list and write that
 * list back. Callers reorder items with swap and read them by index or by iteration. Changes reach
 * the table only when save is called.
 */
package com.bridavik.ui.uberbar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.fragments.echofragments.DirectMessageFragment;
import com.bridavik.fragments.echofragments.HomeTimelineFragment;
import com.bridavik.fragments.echofragments.ListsFragment;
import com.bridavik.fragments.echofragments.MentionsFragment;
import com.bridavik.fragments.echofragments.MutedFragment;
import com.bridavik.fragments.echofragments.ProfileFragment;
import com.bridavik.fragments.echofragments.RetweetsFragment;
import com.bridavik.fragments.twitterprofile.FavoriteFragment;
import com.bridavik.helper.ThemeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SlideMenuSettings implements Iterable<UberBarItem> {
	private static final boolean DEBUG = false; 

	public final static String TAB_TIMELINE = "TAB_TIMELINE";
	public final static String TAB_MENTIONS = "TAB_MENTIONS";
	public final static String TAB_DIRECT_MESSAGES = "TAB_DIRECT_MESSAGES";
	public final static String TAB_FAVORITES = "TAB_FAVORITES";
	public final static String TAB_PROFILE = "TAB_PROFILE";
	public final static String TAB_RETWEETS = "TAB_RETWEETS";
	public final static String TAB_LISTMANAGER = "TAB_LISTMANAGER";
	public final static String TAB_MUTE = "TAB_MUTE";

	public final static int ITEM_TIMELINE = 0;
	public final static int ITEM_DIRECT_MESSAGES = 1;
	public final static int ITEM_MENTIONS = 2;
	public final static int ITEM_FAVORITES = 3;
	public final static int ITEM_PROFILE = 4;
	public final static int ITEM_RETWEETS = 5;
	public final static int ITEM_LISTMANAGER = 6;
	public final static int ITEM_MUTE = 7;

	/**
	 * Menu order is list order; save writes rows in this order, and load reads them back sorted by
	 * _id.
	 */
	private ArrayList<UberBarItem> items = new ArrayList<UberBarItem>();

	/**
	 * Maps an app tag to its themed drawable. Keys are the TAB_ constants, and some may be missing
	 * if icon loading failed part way.
	 */
	private Map<String, Drawable> uberbarIcons;

	private BridavikApplication application;

	public SlideMenuSettings(Context context, BridavikApplication app) {
		super();
		application = app;
		initUberbarIcons(context);

		// load returns false only for an empty table. If rows exist but all are deleted or have
		// unknown ids, the menu starts empty and the defaults are not restored.
		if (!load()) {
			initWithDefaultConfig();
			save();
		}
	}

	/**
	 * Builds a fresh item and fragment for one ITEM_ id, setting its icon when the map has one,
	 * its localized title, its enabled flag and its id. Timeline, direct messages and mentions are
	 * also marked fixed. Unknown ids return null, which load skips.
	 */
	private UberBarItem createIntentItem(int id) {
		final FragmentMenuItem tmp;
		switch (id) {
		case SlideMenuSettings.ITEM_TIMELINE:
			tmp = new FragmentMenuItem(HomeTimelineFragment.newInstance(null), SlideMenuSettings.TAB_TIMELINE);
			if (uberbarIcons.containsKey(SlideMenuSettings.TAB_TIMELINE)) {
				tmp.setIcon(uberbarIcons.get(SlideMenuSettings.TAB_TIMELINE));
			}
			// setTitle here also passes the title to the fragment as its caption.
			tmp.setTitle(application.getText(R.string.general_timeline).toString());
			tmp.setFixed(true);
			tmp.setEnabled(true);
			tmp.setId(id);
			return tmp;
		case SlideMenuSettings.ITEM_DIRECT_MESSAGES:
			tmp = new FragmentMenuItem(DirectMessageFragment.newInstance(null), TAB_DIRECT_MESSAGES);
			if (uberbarIcons.containsKey(TAB_DIRECT_MESSAGES)) {
				tmp.setIcon(uberbarIcons.get(TAB_DIRECT_MESSAGES));
			}
			tmp.setTitle(application.getText(R.string.general_directs).toString());
			tmp.setFixed(true);
			tmp.setEnabled(true);
			tmp.setId(id);
			return tmp;
		case SlideMenuSettings.ITEM_MENTIONS:
			tmp = new FragmentMenuItem(MentionsFragment.newInstance(null), TAB_MENTIONS);
			if (uberbarIcons.containsKey(TAB_MENTIONS)) {
				tmp.setIcon(uberbarIcons.get(TAB_MENTIONS));
			}
			tmp.setTitle(application.getText(R.string.general_mentions).toString());
			tmp.setFixed(true);
			tmp.setEnabled(true);
			tmp.setId(id);
			return tmp;
		case SlideMenuSettings.ITEM_FAVORITES:
			tmp = new FragmentMenuItem(FavoriteFragment.newInstance(null), TAB_FAVORITES);
			if (uberbarIcons.containsKey(TAB_FAVORITES)) {
				tmp.setIcon(uberbarIcons.get(TAB_FAVORITES));
			}
			tmp.setTitle(application.getText(R.string.general_favorites).toString());
			tmp.setEnabled(false);
			tmp.setId(id);
			return tmp;
		case SlideMenuSettings.ITEM_PROFILE:
			// Only the profile tab gets arguments, which mark it as the user's own account.
			Bundle extras = new Bundle();
			extras.putBoolean("EXTRA_IS_OWN_ACCOUNT", true);
			tmp = new FragmentMenuItem(ProfileFragment.newInstance(extras), TAB_PROFILE);
			if (uberbarIcons.containsKey(TAB_PROFILE)) {
				tmp.setIcon(uberbarIcons.get(TAB_PROFILE));
			}
			tmp.setTitle(application.getText(R.string.general_profile).toString());
			tmp.setEnabled(true);
			tmp.setId(id);
			return tmp;
		case SlideMenuSettings.ITEM_RETWEETS:
			tmp = new FragmentMenuItem(RetweetsFragment.newInstance(null), TAB_RETWEETS);
			if (uberbarIcons.containsKey(TAB_RETWEETS)) {
				tmp.setIcon(uberbarIcons.get(TAB_RETWEETS));
			}
			tmp.setTitle(application.getText(R.string.general_retweets).toString());
			tmp.setEnabled(false);
			tmp.setId(id);
			return tmp;
		case SlideMenuSettings.ITEM_LISTMANAGER:
			tmp = new FragmentMenuItem(ListsFragment.newInstance(null), TAB_LISTMANAGER);
			if (uberbarIcons.containsKey(TAB_LISTMANAGER)) {
				tmp.setIcon(uberbarIcons.get(TAB_LISTMANAGER));
			}
			tmp.setTitle(application.getText(R.string.general_lists).toString());
			tmp.setEnabled(true);
			tmp.setId(id);
			return tmp;
		case SlideMenuSettings.ITEM_MUTE:
			tmp = new FragmentMenuItem(MutedFragment.newInstance(null), TAB_MUTE);
			if (uberbarIcons.containsKey(TAB_MUTE)) {
				tmp.setIcon(uberbarIcons.get(TAB_MUTE));
			}
			tmp.setTitle(application.getText(R.string.general_mute).toString());
			tmp.setEnabled(false);
			tmp.setId(id);
			return tmp;
		default:
			return null;
		}
	}

	/**
	 * loads config from database
	 */
	private boolean load() {
		SQLiteDatabase db = TwitterApiPlus.getInstance().getDB();
		// The list is cleared before reading, so items from an earlier load never remain.
		items.clear();

		Cursor cursor = db.query("ubconfig", null, null, null, null, null, "_id");
		if (cursor.getCount() <= 0) {
			cursor.close();
			return false;
		} else {
			while (cursor.moveToNext()) {
				// fetch tab infos by their column position in the ubconfig table
				final int tabId = cursor.getInt(1);
				// Flags are stored as integers, and any nonzero value counts as true.
				final boolean fixed = cursor.getInt(2) != 0;
				final boolean enabled = cursor.getInt(3) != 0;
				final boolean deleted = cursor.getInt(6) != 0;
				final boolean themeItem = cursor.getInt(7) != 0;

				// Rows flagged deleted are skipped, not removed; they stay in the table until the
				// next save rewrites it.
				if (deleted) {
					continue;
				}

				final UberBarItem item = createIntentItem(tabId);
				if (item == null) {
					continue;
				}
				// Stored flags override the ones createIntentItem chose; for example, a saved row
				// can enable the favorites tab, which is disabled by default.
				item.setFixed(fixed);
				item.setEnabled(enabled);
				item.setThemeItem(themeItem);
				items.add(item);
			}
		}
		cursor.close();

		return true;
	}

	/**
	 * Reapplies icons by app tag to the existing items; an item whose tag has no icon keeps its
	 * old one. When the constructor runs this, the list is still empty.
	 */
	private void updateItemsIcons() {
		if (items != null) {
			for (final UberBarItem item : items) {
				if (item.getAppTag() != null) {
					if (uberbarIcons.containsKey(item.getAppTag())) {
						item.setIcon(uberbarIcons.get(item.getAppTag()));
					}
				}
			}
		}
	}

	/**
	 * Returns null instead of throwing for an index outside 0..size-1.
	 */
	public UberBarItem getItem(int index) {
		if (index < 0 || index >= items.size()) {
			return null;
		}

		return items.get(index);
	}

	public void initUberbarIcons(Context context) {
		uberbarIcons = new HashMap<String, Drawable>();

		// Any exception stops filling the map and is ignored. Entries added before it stay, and
		// the later tabs simply get no icon.
		try {
			uberbarIcons.put(
					SlideMenuSettings.TAB_TIMELINE,
					ThemeHelper.getStyledDrawableByName(context, "ic_home"));
			uberbarIcons.put(
					SlideMenuSettings.TAB_MENTIONS,
					ThemeHelper.getStyledDrawableByName(context, "ic_mentions"));
			uberbarIcons
					.put(SlideMenuSettings.TAB_DIRECT_MESSAGES,
							ThemeHelper
									.getStyledDrawableByName(context,
											"ic_directmsgs"));
			uberbarIcons.put(
					SlideMenuSettings.TAB_FAVORITES,
					ThemeHelper.getStyledDrawableByName(context,
							"ic_favorites"));
			uberbarIcons.put(
					SlideMenuSettings.TAB_PROFILE,
					ThemeHelper.getStyledDrawableByName(context, "ic_profile"));
			uberbarIcons.put(
					SlideMenuSettings.TAB_RETWEETS,
					ThemeHelper.getStyledDrawableByName(context,
							"ic_retweetsofme"));
			uberbarIcons.put(
					SlideMenuSettings.TAB_LISTMANAGER,
					ThemeHelper.getStyledDrawableByName(context, "ic_lists"));
			uberbarIcons.put(SlideMenuSettings.TAB_MUTE,
					ThemeHelper.getStyledDrawableByName(context, "ic_mute"));
		} catch (Exception e) {
		}

		updateItemsIcons();
	}

	/**
	 * The default order differs from the ITEM_ numbering: mentions comes before direct messages,
	 * and lists sits fourth although its id is 6.
	 */
	public void initWithDefaultConfig() {
		items.clear();
		items.add(createIntentItem(SlideMenuSettings.ITEM_TIMELINE));
		items.add(createIntentItem(SlideMenuSettings.ITEM_MENTIONS));
		items.add(createIntentItem(SlideMenuSettings.ITEM_DIRECT_MESSAGES));
		items.add(createIntentItem(SlideMenuSettings.ITEM_LISTMANAGER));
		items.add(createIntentItem(SlideMenuSettings.ITEM_PROFILE));
		items.add(createIntentItem(SlideMenuSettings.ITEM_FAVORITES));
		items.add(createIntentItem(SlideMenuSettings.ITEM_RETWEETS));
		items.add(createIntentItem(SlideMenuSettings.ITEM_MUTE));
	}

	/**
	 * Replaces the whole table with the current list inside one transaction: all rows are deleted,
	 * then one row is inserted per item. If anything throws, the exception is ignored and
	 * endTransaction runs without setTransactionSuccessful, so the old rows are rolled back.
	 */
	public void save() {
		SQLiteDatabase db = TwitterApiPlus.getInstance().getDB();
		try {
			db.beginTransaction();

			// remove old entries
			db.delete("ubconfig", null, null);

			// save the items
			for (UberBarItem item : items) {
				ContentValues values = new ContentValues();
				values.put("tabid", item.getId());
				values.put("caption", item.getTitle());
				values.put("type", item.getType());
				values.put("fixed", item.isFixed());
				// The hidden column receives the isEnabled value.
				values.put("hidden", item.isEnabled());
				values.put("themeitem", item.isThemeItem());

				// Only one icon reference is set at a time, so an item with a drawable icon stores
				// -1 and a null URL.
				values.put("icon", item.getIconResourceId());
				values.put("iconUrl", item.getIconUrl());

				db.insert("ubconfig", null, values);
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
	}

	/**
	 * Changes only the in-memory list until save runs. Both indices must be in range, or ArrayList
	 * throws IndexOutOfBoundsException.
	 */
	public void swap(int number1, int number2) {
		UberBarItem temp1 = items.get(number1);
		UberBarItem temp2 = items.get(number2);

		items.set(number1, temp2);
		items.set(number2, temp1);
	}

	/**
	 * Uses UberBarItem.equals, which compares class, title, theme flag and type, not id or app
	 * tag.
	 */
	public boolean contains(UberBarItem item) {
		return items.contains(item);
	}

	public int getItemCount() {
		return items.size();
	}

	@Override
	public Iterator<UberBarItem> iterator() {
		return items.iterator();
	}

	/**
	 * Rebuilds the icon map from the given context and reapplies it to the current items.
	 */
	public void reloadUberBarIcons(Context context) {
		initUberbarIcons(context);
	}

}

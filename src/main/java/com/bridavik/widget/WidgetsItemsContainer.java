package com.bridavik.widget;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.bridavik.model.twitter.CommunicationEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The items every widget of the process shows: the timeline, the mentions and the direct messages,
 * each kept newest first, with the count of new unread items per list and the mode each widget is
 * in. Types and modes use the same numbers: 0 timeline, 1 direct messages, 2 mentions.
 */
public class WidgetsItemsContainer {

	private static WidgetsItemsContainer instance;

	/**
	 * Unread items added since the widget last switched to that list.
	 */
	public int newTweetsCount = 0;
	public int newMentionsCount = 0;
	public int newDMCount = 0;

	// A list is never changed in place but replaced, so a loader or list service holding the old
	// one reads a consistent list.
	private List<CommunicationEntity> tweets = new ArrayList<CommunicationEntity>();
	private List<CommunicationEntity> mentions = new ArrayList<CommunicationEntity>();
	private List<CommunicationEntity> messages = new ArrayList<CommunicationEntity>();

	private final SparseIntArray widgetModes = new SparseIntArray();
	private final SparseArray<List<WidgetOnUpdateListener>> updateListeners = new SparseArray<List<WidgetOnUpdateListener>>();
	private final boolean[] updating = new boolean[3];

	public static synchronized WidgetsItemsContainer getInstance() {
		if (instance == null) {
			instance = new WidgetsItemsContainer();
		}
		return instance;
	}

	public List<CommunicationEntity> getTweets() {
		return tweets;
	}

	public List<CommunicationEntity> getMentions() {
		return mentions;
	}

	public List<CommunicationEntity> getDM() {
		return messages;
	}

	public synchronized void setTweets(List<CommunicationEntity> items) {
		tweets = sorted(items);
	}

	public synchronized void setMentions(List<CommunicationEntity> items) {
		mentions = sorted(items);
	}

	public synchronized void setDMs(List<CommunicationEntity> items) {
		messages = sorted(items);
	}

	public synchronized void addTweets(List<CommunicationEntity> items) {
		List<CommunicationEntity> merged = new ArrayList<CommunicationEntity>(tweets);
		newTweetsCount += addNew(merged, items);
		tweets = sorted(merged);
	}

	public synchronized void addMentions(List<CommunicationEntity> items) {
		List<CommunicationEntity> merged = new ArrayList<CommunicationEntity>(mentions);
		newMentionsCount += addNew(merged, items);
		mentions = sorted(merged);
	}

	public synchronized void addMessages(List<CommunicationEntity> items) {
		List<CommunicationEntity> merged = new ArrayList<CommunicationEntity>(messages);
		newDMCount += addNew(merged, items);
		messages = sorted(merged);
	}

	/**
	 * Appends the items whose id is not in the list yet and returns how many of them are unread.
	 */
	private static int addNew(List<CommunicationEntity> list, List<CommunicationEntity> items) {
		Set<Long> ids = new HashSet<Long>();
		for (CommunicationEntity entity : list) {
			ids.add(entity.id);
		}
		int unread = 0;
		for (CommunicationEntity entity : items) {
			if (ids.add(entity.id)) {
				list.add(entity);
				if (!entity.isRead) unread++;
			}
		}
		return unread;
	}

	private static List<CommunicationEntity> sorted(List<CommunicationEntity> items) {
		List<CommunicationEntity> list = new ArrayList<CommunicationEntity>(items);
		Collections.sort(list);
		return list;
	}

	/**
	 * A widget that never chose a list shows the timeline.
	 */
	public synchronized int getWidgetMode(int widgetId) {
		return widgetModes.get(widgetId, BaseWidget.TYPE_TWEETS);
	}

	public synchronized void setWidgetMode(int widgetId, int mode) {
		widgetModes.put(widgetId, mode);
	}

	/**
	 * The list of the widget's mode.
	 */
	public List<CommunicationEntity> getItems(int widgetId) {
		switch (getWidgetMode(widgetId)) {
			case BaseWidget.TYPE_DIRECT_MESSAGES:
				return messages;
			case BaseWidget.TYPE_MENTIONS:
				return mentions;
			default:
				return tweets;
		}
	}

	public synchronized boolean isUpdating(int type) {
		return updating[type];
	}

	public synchronized void setUpdatingStatus(boolean status, int type) {
		updating[type] = status;
	}

	/**
	 * The listener is called once, when the next load of that type finishes.
	 */
	public synchronized void addUpdateListener(WidgetOnUpdateListener listener, int type) {
		List<WidgetOnUpdateListener> listeners = updateListeners.get(type);
		if (listeners == null) {
			listeners = new ArrayList<WidgetOnUpdateListener>();
			updateListeners.put(type, listeners);
		}
		listeners.add(listener);
	}

	/**
	 * Ends the load of that type and calls, then forgets, its waiting listeners. They are called
	 * whether or not the list changed, so every widget waiting on the load redraws.
	 */
	public void notifyUpdateListeners(boolean changed, int type) {
		List<WidgetOnUpdateListener> listeners;
		synchronized (this) {
			updating[type] = false;
			listeners = updateListeners.get(type);
			updateListeners.remove(type);
		}
		if (listeners == null) {
			return;
		}
		for (WidgetOnUpdateListener listener : listeners) {
			listener.onUpdateFinished();
		}
	}
}

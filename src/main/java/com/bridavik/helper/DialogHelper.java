/*
 * Keeps one static map from view id to a list of ViewAction entries, shared by every preference
 * screen that binds through this helper. Each bind call adds an entry and, once per screen, wraps
 * the screen's click listener. When the screen is clicked and its dialog exists, the wrapper
 * enables the home button if android.R.id.home is bound and wraps the dialog window's callback
 * once in a CallbacksInterceptor. It then looks up each bound id in that dialog and keeps a weak
 * reference to the view it finds. On every touch-up, the window wrapper tests the touch point
 * against each stored view's on-screen rectangle, fires the listeners that match, and then passes
 * the event on. clearBindedListeners empties the map for all screens at once.
 */
package com.bridavik.helper;

import android.app.ActionBar;
import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.Nullable;

import com.bridavik.net.image.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Helper class for working with native android dialogs.
 */
public class DialogHelper {

	private static final String TAG = "DialogHelper";
	
	/**
	 * Map which keeps views (getting from findById) assigned to some action for
	 * later specifying the right dialog, show by user.
	 */
	private static HashMap<Integer, ArrayList<ViewAction>> mBindedViewsActions;

	/**
	 * The interface for different click listeners.
	 */
	public interface ClickListener {
		/**
		 * Called from the window interceptor on an ACTION_UP whose point falls strictly inside the
		 * bound view's on-screen rectangle.
		 */
		public void performed();
	}

	/**
	 * Assigns views from Map to dialog. Called after clicking on tap dialog.
	 * 
	 * @param dialog
	 */
	private static void assignActionsToViews(Dialog dialog) {
		// Runs on each click of the screen, so ids bound since the last click also get their
		// views. An id with no view in this dialog leaves its entries holding whatever reference
		// they had before.
		HashMap<Integer, ArrayList<ViewAction>> bindedViews = getBindedViewsActions();
		Set<Integer> keys = bindedViews.keySet();
		for (Integer viewId : keys) {
			ArrayList<ViewAction> actions = bindedViews.get(viewId);
			if (actions == null)
				continue;

			for (ViewAction viewAction : actions) {
				viewAction.assignActionToView(dialog, viewId);
			}

		}
	}

	/**
	 * Method to bind viewId (if the view will be found on tap) and listener
	 * 
	 * @param viewId
	 * @param listener
	 */
	private static void bindActionTo(int viewId, ClickListener listener) {
		// Appends rather than replaces, so binding the same id twice gives two entries, and both
		// listeners fire on one tap.
		ArrayList<ViewAction> viewActionSet = null;
		if (getBindedViewsActions().containsKey(viewId)) {
			viewActionSet = getBindedViewsActions().get(viewId);
		} else {
			viewActionSet = new ArrayList<ViewAction>();
			getBindedViewsActions().put(viewId, viewActionSet);
		}

		// The new entry holds no view until assignActionsToViews runs, so isMineCoords returns
		// false for it until the next click on the screen.
		ViewAction viewAction = new ViewAction(listener);
		viewActionSet.add(viewAction);
	}

	/**
	 * 
	 * Method binds actions to views of the dialog shown by the PreferenceScreen;
	 * the touched view is found by its coordinates in the dialog view, for
	 * cases where touchListener/ClickListener doesn't work.
	 * 
	 * @param screen
	 * @param viewId
	 * @param listener
	 */
	public static void bindActionToPreferenceScreenDialogView(PreferenceScreen screen, int viewId, ClickListener listener) {
		// Null arguments and ids of zero or below are ignored without any binding.
		if (screen == null || viewId <= 0 || listener == null) {
			return;
		}

		if (!Utils.hasHoneycomb()) {
			// Available only for Honeycomb and above
			return;
		}

		// Detects a wrapper installed by an earlier call, so the screen's listener is wrapped only
		// once.
		Preference.OnPreferenceClickListener preexistedClickListener = screen.getOnPreferenceClickListener();
		boolean hasOurListener = false;
		if (preexistedClickListener != null && preexistedClickListener instanceof OnPreferenceClickListenerInterceptor) {
			hasOurListener = true;
		}

		// The binding is added before the early return, so later ids on the same screen are served
		// by the wrapper that is already installed.
		bindActionTo(viewId, listener);

		if (hasOurListener)
			// already is setted
			return;

		// The wrapper keeps the listener that was set before it; the constructor unwraps an
		// existing wrapper, so wrappers never nest.
		screen.setOnPreferenceClickListener(new OnPreferenceClickListenerInterceptor(screen.getOnPreferenceClickListener()) {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// When the screen has no dialog, only the previously set listener runs.
				Dialog dialog = screen.getDialog();
				if (dialog != null) {

					ActionBar actionBar = dialog.getActionBar();

					// The home button is enabled only when an action is bound to
					// android.R.id.home.
					if (actionBar != null && hasBindedHomeButtonAction()) {
						setHomeButtonState(actionBar, true);
					}

					// Checking for an existing wrapper stops repeated clicks on the same dialog
					// from stacking wrappers, each of which would fire the listeners again.
					if (!hasCallbacksInterceptor(dialog)) {
						CallbacksInterceptor callBack = new CallbacksInterceptor(dialog.getWindow().getCallback()) {

							@Override
							public boolean dispatchTouchEvent(MotionEvent event) {
								// Only the lift of a touch is tested. Every entry whose view
								// contains the point fires, so overlapping bound views all trigger
								// on one tap.
								if (event != null && event.getAction() == MotionEvent.ACTION_UP) {
									HashMap<Integer, ArrayList<ViewAction>> bindedViews = getBindedViewsActions();
									Set<Integer> keys = bindedViews.keySet();
									for (Integer viewId : keys) {
										ArrayList<ViewAction> actions = bindedViews.get(viewId);
										for (ViewAction viewAction : actions) {
											if (viewAction.isMineCoords(event.getX(), event.getY())) {
												if (viewAction.getListener() != null) {
													viewAction.getListener().performed();
												}
											}
										}
									}
								}
								// The event is always forwarded afterwards, so the dialog's own
								// click handling still runs, and the return value comes from the
								// wrapped callback.
								return super.dispatchTouchEvent(event);
							}
						};
						Window window = dialog.getWindow();
						window.setCallback(callBack);
					}

					assignActionsToViews(dialog);
				}

				// This runs the listener kept at wrap time, or returns false when there was none.
				return super.onPreferenceClick(preference);
			}
		});

	}

	/**
	 * Provides Map with current bindedActions for views on dialogs.
	 */
	private static HashMap<Integer, ArrayList<ViewAction>> getBindedViewsActions() {
		// Created on first use. Every method reaches the map through this getter, so it is never
		// null for them.
		if (mBindedViewsActions == null) {
			mBindedViewsActions = new HashMap<Integer, ArrayList<ViewAction>>();
		}
		return mBindedViewsActions;
	}

	private static boolean hasCallbacksInterceptor(Dialog dialog) {
		// Returns false when there is no dialog or window, which counts as no wrapper installed.
		if (dialog == null || dialog.getWindow() == null)
			return false;

		Window.Callback callback = dialog.getWindow().getCallback();
		return (callback instanceof CallbacksInterceptor);
	}

	/**
	 * Sets both the up indicator and the home button's enabled state to the same value.
	 */
	public static void setHomeButtonState(ActionBar actionBar, boolean enabled) {
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(enabled);
			actionBar.setHomeButtonEnabled(enabled);
		}
	}

	/**
	 * Used for cleaning binded views and actions
	 */
	public static void clearBindedListeners() {
		// Empties the bindings for every screen. Installed wrappers stay in place but find no
		// entries, so they fire nothing until new binds arrive.
		getBindedViewsActions().clear();
	}

	/**
	 * Checks if an action is bound to the home button.
	 */
	private static boolean hasBindedHomeButtonAction() {
		// Tests for the key only; bindActionTo adds an entry whenever it creates a key.
		return (getBindedViewsActions().containsKey(android.R.id.home));
	}

	/**
	 * Interceptor which we put as Callback for dialog window, for intercepting
	 * user's touch event (via dispatchTouchEvent)
	 */
	private static class CallbacksInterceptor implements Window.Callback {
		/**
		 * Receives every call this class does not handle itself.
		 */
		private Window.Callback mCallback;

		public CallbacksInterceptor(Window.Callback callback) {
			mCallback = callback;
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			mCallback.onWindowFocusChanged(hasFocus);

		}

		@Override
		public boolean onSearchRequested(SearchEvent searchEvent) {
			// Returns false without consulting the wrapped callback.
			return false;
		}

		@Override
		public boolean onSearchRequested() {
			return mCallback.onSearchRequested();
		}

		@Override
		public void onPanelClosed(int featureId, Menu menu) {
			mCallback.onPanelClosed(featureId, menu);

		}

		@Override
		public boolean onPreparePanel(int featureId, View v, Menu menu) {
			return mCallback.onPreparePanel(featureId, v, menu);
		}

		@Override
		public boolean onMenuOpened(int featureId, Menu menu) {
			return mCallback.onMenuOpened(featureId, menu);
		}

		@Override
		public boolean onMenuItemSelected(int featureId, MenuItem item) {
			return mCallback.onMenuItemSelected(featureId, item);
		}

		@Override
		public boolean onCreatePanelMenu(int featureId, Menu menu) {
			return mCallback.onCreatePanelMenu(featureId, menu);
		}

		@Override
		public View onCreatePanelView(int featureId) {
			return mCallback.onCreatePanelView(featureId);
		}

		@Override
		public void onContentChanged() {
			mCallback.onContentChanged();

		}

		@Override
		public boolean dispatchTrackballEvent(MotionEvent event) {
			return mCallback.dispatchTrackballEvent(event);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			// Plain forwarding; the anonymous subclass reaches this through super after running
			// its hit test.
			return mCallback.dispatchTouchEvent(event);
		}

		@Override
		public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
			return mCallback.dispatchPopulateAccessibilityEvent(event);
		}

		@Override
		public boolean dispatchKeyShortcutEvent(KeyEvent event) {
			return mCallback.dispatchKeyShortcutEvent(event);
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			return mCallback.dispatchKeyEvent(event);
		}

		@Override
		public boolean dispatchGenericMotionEvent(MotionEvent event) {
			return mCallback.dispatchGenericMotionEvent(event);
		}

		@Override
		public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
			mCallback.onWindowAttributesChanged(attrs);
		}

		@Override
		public ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback) {
			return mCallback.onWindowStartingActionMode(callback);
		}

		@Override
		public void onActionModeStarted(ActionMode mode) {
			mCallback.onActionModeStarted(mode);
		}

		@Override
		public void onActionModeFinished(ActionMode mode) {
			mCallback.onActionModeFinished(mode);
		}

		@Override
		public void onAttachedToWindow() {
			mCallback.onAttachedToWindow();
		}

		@Override
		public void onDetachedFromWindow() {
			mCallback.onDetachedFromWindow();
		}

		@Override
		@Nullable
		public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
			// Returns null without consulting the wrapped callback.
			return null;
		}
	}

	/**
	 * A class for remembering the view bound to an action.
	 */
	private static class ViewAction {
		private ClickListener mListener;
		/**
		 * A weak reference does not keep dialog views alive; once a view is collected,
		 * isMineCoords returns false.
		 */
		private WeakReference<View> mView;

		public ViewAction(ClickListener listener) {
			mListener = listener;
		}

		public void assignActionToView(Dialog dialog, int viewId) {
			// Looks up the id in this dialog's view tree; a missing view leaves any earlier
			// reference in place.
			View view = dialog.findViewById(viewId);
			if (view != null) {
				mView = new WeakReference<View>(view);
			}
		}

		public boolean isMineCoords(float x, float y) {
			View view = mView != null ? mView.get() : null;
			if (view == null)
				return false;

			int[] coords = new int[2];
			view.getLocationOnScreen(coords);
			int left = coords[0];
			int top = coords[1];

			// Bounds are strict. For a view at left 100 with width 50, x of 100 or 150 fails and
			// 101 to 149 pass; y is tested the same way against top and height.
			if ((x > left && x < (left + view.getWidth())) && (y > top && y < (top + view.getHeight()))) {
				return true;
			} else {
				return false;
			}
		}

		public ClickListener getListener() {
			return mListener;
		}

	}

	/**
	 * Class to intercept listener for PreferenceScreen
	 */
	private static class OnPreferenceClickListenerInterceptor implements Preference.OnPreferenceClickListener {

		private Preference.OnPreferenceClickListener mListener;

		public OnPreferenceClickListenerInterceptor(Preference.OnPreferenceClickListener listener) {
			// Unwrapping one level keeps the original listener, so wrapping a wrapper does not
			// build a chain.
			if (listener != null && listener instanceof OnPreferenceClickListenerInterceptor)
				mListener = ((OnPreferenceClickListenerInterceptor) listener).getOriginListener();
			else
				mListener = listener;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Returning false lets the preference carry on with its own click handling.
			if (mListener != null)
				return mListener.onPreferenceClick(preference);

			// return false for dispatching this action on Preference class
			return false;
		}

		public Preference.OnPreferenceClickListener getOriginListener() {
			return mListener;
		}
	}
}

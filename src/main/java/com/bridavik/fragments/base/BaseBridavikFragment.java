/*
 * Base ListFragment for the app's screens. onAttach takes the application, preferences and cached
 * API, and requires the host activity to implement UIInteractionListener. onCreate builds an
 * avatar-sized ImageFetcher, and onActivityCreated applies theme colors once the view exists.
 * Between onResume and onPause it listens on LocalBroadcastManager for three broadcasts. Refresh
 * and jump-to-top act only while the fragment is visible to the user, and init-spinner acts only
 * when its tag extra equals getUniqueTag. Subclasses supply updateContent and showContent and
 * drive the progress, empty and retry views through the show and hide helpers.
 */
package com.bridavik.fragments.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.async.AsyncTaskManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.fragments.PlaceHolderFragment;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.net.image.ImageFetcher;
import com.bridavik.net.legacytasks.base.UIInteractionListener;
import com.solronex.helper.UCLogger;

public abstract class BaseBridavikFragment extends ListFragment {

    private final String TAG = BaseBridavikFragment.class.getSimpleName();

    private static final String IMAGE_CACHE_DIR = "cache";
	
	public static final String BROADCAST_REFRESH = "timelines.refresh";
	public static final String BROADCAST_JUMP_TO_TOP = "timelines.jumptotop";
    public static final String BROADCAST_INIT_SPINNER = "broadcast.init.spinner";

    public static final String EXTRA_USER_SCREEN_NAME = "EXTRA_USER_SCREEN_NAME";

	protected static final int defaultZero = 0;
	protected ProgressBar progressBar;
	protected TextView emptyTextView;
	protected Button retryButton;
	protected LinearLayout emptyView;
	protected BridavikApplication app;
	protected BridavikPreferences prefs;
	protected TwitterApiPlus api;
	/**
	 * A field initializer, so it runs during construction and needs the TwitterApiPlus singleton
	 * to be ready by then.
	 */
	protected SQLiteDatabase database = TwitterApiPlus.getInstance().getDB();
	protected UIInteractionListener uiListener;
	protected boolean enabled = true;
	protected ImageFetcher imageFetcher;

    /**
     * Null until setUniqueTag is called, in which case getUniqueTag falls back to a generated tag.
     */
    private String uniqueTag;
    private String caption = "UnknownColumn";
    private int mAvatarSize;

    private int position;
    /**
     * Released in onDestroy, where any exception is printed and swallowed.
     */
    private final AsyncTaskManager asyncTaskManager = new AsyncTaskManager();

	public abstract void updateContent();
	protected abstract void showContent();

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts sent while the fragment is
     * paused are not received.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BROADCAST_INIT_SPINNER.equals(intent.getAction())) {
                UCLogger.d(TAG, "Init spinner requested");
                String tag = intent.getStringExtra("tag");
                // An init-spinner broadcast without a tag extra, or with another fragment's tag,
                // is ignored.
                if (tag != null && tag.equals(getUniqueTag())) {
                    updateAccountDropdown();
                }
            } else {
                // Both checks must pass, so pages that are created but not the one shown in a
                // pager ignore refresh and jump-to-top.
                if (getUserVisibleHint() && isVisible()) {
                    UCLogger.d(TAG, "handling action: " + intent.getAction());
                    if (BROADCAST_JUMP_TO_TOP.equals(intent.getAction())) {
                        UCLogger.d(TAG, "jumping to top");
                        getListView().setSelection(0);
                    } else if (BROADCAST_REFRESH.equals(intent.getAction())) {
                        updateContent();
                        UCLogger.d(TAG, "Update content requested");
                    }
                } else {
                    UCLogger.d(TAG, "got broadcast, BUT was invisible.");
                }
            }
        }
    };

	
	public BaseBridavikFragment() {
		super();
		UCLogger.w(TAG, "empty constructor used");
	}

    /**
     * Does nothing when detached or not visible to the user. It uses two separate transactions:
     * the first removes any fragment in the single-tweet container, and the second puts a
     * PlaceHolderFragment there only if the activity's layout has that container.
     */
    protected void resetSingleTweetPane() {
        Activity a = getActivity();
        if (a == null) {
            return;
        }
        if (getUserVisibleHint() && isVisible()) {
            FragmentManager fm = getFragmentManager();
            Fragment singleTweetFragment = fm.findFragmentById(R.id.single_tweet_fragment);
            if (singleTweetFragment != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(singleTweetFragment);
                ft.commit();
            }
            if(a.findViewById(R.id.single_tweet_fragment) != null) {
                FragmentTransaction ft1 = fm.beginTransaction();
                PlaceHolderFragment fr = new PlaceHolderFragment();
                ft1.replace(R.id.single_tweet_fragment, fr);
                ft1.commit();
            }
        }
    }

    public void ensurePrefs(){
        // Needs an attached activity, because getActivity() is dereferenced directly.
        prefs = ((BridavikApplication) getActivity().getApplication()).getPrefs();
    }
    
    public AsyncTaskManager getAsyncTaskManager() {
    	return asyncTaskManager;
    }

    public String getCacheDir() {
        return IMAGE_CACHE_DIR;
    }

    public String getCaption() {
        return caption;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Return unique tag that will be used in fragment manager and uber bar
     * to find current fragment
     *
     * @return the tag set, or getClass().getName() + "@" + this.hashCode() if none was set
     */

    public String getUniqueTag() {
        // The fallback is the class name, "@", and this instance's hashCode, so a recreated
        // fragment gets a different tag unless setUniqueTag is called again.
        if (uniqueTag == null)
            return getClass().getName() + "@" + this.hashCode();
        return uniqueTag;
    }

	protected void applyTheme() {
		if (emptyTextView != null)
		{
			emptyTextView.setTextColor(ThemeHelper.getAdditionalThemeParameters().getPrimaryColor());
		}
		
		// getView() must be non-null here, which holds when called from onActivityCreated.
		getView().setBackgroundColor
            (ThemeHelper
                    .getAdditionalThemeParameters()
                        .getBackgroundColor());
	}
	
	protected void hideKeyboard(EditText editText) {		
		// Acts only when the hardware-keyboard state is anything other than HARDKEYBOARDHIDDEN_NO.
		// Otherwise the soft keyboard is left alone.
		if ( getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO ) {
	        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        if ( inputManager != null )
	        	inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	public void hideEmptyViews() {
        if (emptyTextView != null) emptyTextView.setVisibility(View.GONE);
        if (retryButton != null) retryButton.setVisibility(View.GONE);
	}

    public void hideProgressBar() {
        UCLogger.i(getUniqueTag(), "::hideprogressbar");
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    public void hideRetryButton() {
        if (retryButton != null)
            retryButton.setVisibility(View.GONE);
    }

    /**
     * When detached, it only logs and drops the runnable. runOnUiThread runs it at once if already
     * on the UI thread, and posts it otherwise.
     */
    protected final void postToUiThread(Runnable runnable) {
        if (super.getActivity() == null) {
            UCLogger
                    .i(TAG, "getActivity()==null -- failed to run action on UI thread");
        } else {
            getActivity().runOnUiThread(runnable);
        }
    }
	protected final void postToUiThreadChecked(Runnable runnable) {
	  	if (super.getActivity() == null) {
	  		UCLogger.i(TAG, "getActivity()==null -- failed to run action on UI thread");
  		} else {
  			getActivity().runOnUiThread(runnable);
  		}
	}

    public BridavikPreferences getPrefs() {
        // Reads the preferences from the application again on every call, so this too needs an
        // attached activity.
        ensurePrefs();
        return prefs;
    }

	protected void showKeyboard(EditText editText) {
		if ( getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO  ) {
	        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        if ( inputManager != null ) {
	        	// Toggles the soft input first and then asks for it on the given field.
	        	inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	        		
	        	inputManager.showSoftInput(editText, 0);
	        		
	        }
		}
	}

    /** Shows or hides the account indicator of the hosting account switcher */
    protected void updateAccountDropdown() {
        // Does nothing unless the host activity is an AccountSwitcher. Because
        // showsAccountIndicator returns false here, the base class hides the indicator unless a
        // subclass overrides it.
        if (this.getActivity() instanceof BaseTweetTimelineWithAccountSelection.AccountSwitcher) {
            BaseTweetTimelineWithAccountSelection.AccountSwitcher activity = (BaseTweetTimelineWithAccountSelection.AccountSwitcher) getActivity();

            if (showsAccountIndicator()) {
                activity.getAccountDropdown().showIndicator();
                activity.getAccountDropdown().updateCurrentAccountView();
            } else {
                activity.getAccountDropdown().hideIndicator();
            }
        }
    }

    /** Returns whether the account indicator should be shown */
    protected boolean showsAccountIndicator() {
        return false;
    }

	/**
	 * Shows the progress bar, which also hides the empty text and retry button, before starting
	 * the update.
	 */
	public void manualUpdateContent() {
		showProgressBar();
		updateContent();
	}

    /**
     * Empty default for subclasses to override.
     */
    public void markAllTweetsRead() {
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Theme colors are applied here because the fragment's view exists by this point.
		applyTheme();
	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// Fails at attach time with a readable message if the host is not a
        	// UIInteractionListener.
        	uiListener = (UIInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement UIInteractionListener");
        }
        // After super.onAttach, getActivity() returns the same activity that was passed in.
        app = (BridavikApplication) getActivity().getApplication();
        prefs = app.getPrefs();
        api = app.getCachedApi();
    }
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAvatarSize = getResources().getDimensionPixelSize(R.dimen.avatar_size);
        // app is already set because onAttach runs before onCreate. An existing fetcher keeps its
        // settings and only has the cache set again.
        if (imageFetcher == null) {
            imageFetcher = new ImageFetcher(getActivity(), mAvatarSize);
            imageFetcher.setLoadingImage(R.drawable.ic_avatar_loading);
            imageFetcher.setImageCache(app.getImageCache());
        } else {
            imageFetcher.setImageCache(app.getImageCache());
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			asyncTaskManager.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (imageFetcher != null) {
            imageFetcher.clearMemoryCache();
        }
    }
	
	@Override
    public void onPause () {
        super.onPause();
        UCLogger.d(TAG, "unregister broadcast receiver");
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        // Tells the fetcher to stop its pending work and flushes its cache while paused. onResume
        // turns early exit back off. This relies on imageFetcher having been created in onCreate.
        imageFetcher.setExitTasksEarly(true);
        imageFetcher.flushCache();
    }

	@Override
    public void onResume () {
        super.onResume();
        UCLogger.d(TAG, "register broadcast receiver");
        IntentFilter broadcast = new IntentFilter();
        broadcast.addAction(BROADCAST_REFRESH);
        broadcast.addAction(BROADCAST_JUMP_TO_TOP);
        broadcast.addAction(BROADCAST_INIT_SPINNER);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, broadcast);
        imageFetcher.setExitTasksEarly(false);
    }

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Null when the layout has no R.id.progress, which is why the progress helpers check for
		// null.
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
	}
	
	@Override
	public void setEmptyText(CharSequence text) {
		if (emptyTextView != null) emptyTextView.setText(text);
	}
	
	public void setEmptyText(int stringResId) {
		if (emptyTextView != null) emptyTextView.setText(stringResId);
	}
	
	/**
	 * Clears the empty text and retry button first, then lets the list show emptyView whenever it
	 * has no rows.
	 */
	public void setEmptyView() {
		hideEmptyViews();
		if (emptyView != null) {
			getListView().setEmptyView(emptyView);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Returns this so the call can be chained after creating the fragment.
     */
    public BaseBridavikFragment setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /** Set unique tag. It's used to find fragment in FragmentManager and associate it with tab in Ubertab */
    public void setUniqueTag(String tag) {
        uniqueTag = tag;
        UCLogger.d(TAG, "Unique tag was changed to" + uniqueTag);
    }

    public void setUiInteractionListener(UIInteractionListener uiListener) {
        this.uiListener = uiListener;
    }
    
    public void showEmptyViews() {
        if (emptyTextView != null) emptyTextView.setVisibility(View.VISIBLE);
        if (retryButton != null) retryButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the empty text and retry button first so they never show together with the progress
     * bar.
     */
    public void showProgressBar() {
        hideEmptyViews();
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

}

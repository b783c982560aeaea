/*
 * Saves a link to a read-later service, Instapaper, Pocket or Readability, picked from the account
 * or from app-wide preferences. addToReadLater does the network work on a new thread and routes
 * the outcome through ServiceResultListenerWrapper, which posts it onto an Activity's UI thread
 * while holding that context weakly. Preference keys are scoped per account by a prefix built from
 * the account's user id. Link URLs can also be pulled out of a tweet's display text.
 */
package com.bridavik.helper;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.text.style.URLSpan;

import com.bridavik.BridavikApplication;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.InstapaperAPI;
import com.bridavik.net.api.PocketAPI;
import com.bridavik.net.api.ReadabilityAPI;
import com.solronex.helper.UCLogger;
import com.solronex.ui.StringSpanInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ReadLaterHelper {
    private static final String TAG = "ReadLaterHelper";
    private TwitterAccount mAccount;
    /**
     * User id as text when built with an account, else null; getPrefix turns it into the key
     * prefix.
     */
    private String mPrefix;

    public ReadLaterHelper(TwitterAccount account) {
        setAccount(account);
        setupPreferencesPrefix(account);
    }

    /**
     * Returns null when no application object is available; both callers here check for that.
     */
    private BridavikPreferences prefs() {
        BridavikPreferences preferences = null;
        BridavikApplication app = getApplication();
        if (app != null) {
            preferences = getApplication().getPrefs();
        }

        return preferences;
    }
    
    public boolean hasCredentials(String readLaterService) {
        boolean hasCreds = false;
        if(!TextUtils.isEmpty(readLaterService)) {
            BridavikPreferences prefs = prefs();
            if (prefs != null) {
                hasCreds = prefs.isReadLaterServiceHasCredentials(getPrefix(), readLaterService);
            }
        }
        
        return hasCreds;
    }
    
	/**
	 * The account's own setting wins whenever an account is set, even if that setting is null; the
	 * app-wide preference is read only when there is no account.
	 */
	public String getActiveService() {
		String service = null;
        BridavikPreferences prefs = prefs();
		if(getAccount() != null) {
			service = getAccount().getReadLaterService();
		} else if(prefs != null) {
			service = prefs.getReadLaterService();
		}
		
		return service;
	}

	/**
	 * @param context - Context whose UI thread receives the results. May be null, then no results are delivered
	 */
	public void addToReadLater(final Context context, final long statusId, final String url, final OnServiceResultListener l) {
	    final ServiceResultListenerWrapper listener = new ServiceResultListenerWrapper(context, l);
	    Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// With no active service or no preferences the thread ends quietly and the
				// listener gets neither callback.
				String serviceKey = getActiveService();
                if(TextUtils.isEmpty(serviceKey)){
                    return;
                }
				BridavikApplication app = getApplication();
				BridavikPreferences prefs = null;
				if(app != null) {
					prefs = getApplication().getPrefs();
				}
				
				if(prefs == null) {
					return;
				}
				
				try {
					// Service names match case-insensitively; an unrecognized name does nothing
					// and reports nothing.
					if(serviceKey.equalsIgnoreCase("Instapaper")) {
						// Each API class receives this helper's key prefix through a static call
						// immediately before its addUrl.
						InstapaperAPI.prefPrefix(getPrefix());
						InstapaperAPI.addUrl(prefs.getOriginPreferences(), url);
						listener.onSuccess();
					} else if(serviceKey.equalsIgnoreCase("Pocket")) {
						PocketAPI.prefPrefix(getPrefix());
						// Pocket gets the context and the wrapper and reports its own outcome;
						// Instapaper and Readability count as successful once addUrl returns
						// without throwing.
						PocketAPI.addUrl(context, prefs.getOriginPreferences(), url, statusId, listener);
					} else if(serviceKey.equalsIgnoreCase("Readability")) {
						ReadabilityAPI.prefPrefix(getPrefix());
						ReadabilityAPI.addUrl(prefs.getOriginPreferences(), url);
						listener.onSuccess();
					}
				} catch (Exception e) {
					// Any exception from a service becomes onFailed; the message is logged only
					// when non-empty.
					listener.onFailed(e);
					String message = e.getMessage();
					if(!TextUtils.isEmpty(message)) {
                        UCLogger.e(TAG, message);
					}
				}
			}
    	});
    	
		thread.start();
	}
	
	private BridavikApplication getApplication() {
		return BridavikApplication.getApp();
	}

	private String getPrefix() {
		// Example: user id 42 gives "42_"; with no account the prefix is the empty string, so no
		// account part is added to keys.
		return TextUtils.isEmpty(mPrefix) ? "" : mPrefix + "_";
	}
	
	private void setupPreferencesPrefix(TwitterAccount account) {
		mPrefix = account != null ? String.valueOf(account.getUserId()) : null;
	}
	
	public TwitterAccount getAccount() {
		return mAccount;
	}

	public void setAccount(TwitterAccount account) {
		mAccount = account;
	}
	
    /**
     * Collects only spans that are StringSpanInfo, in span order; with a null tweet, no display
     * text, no spans or no matches it returns an empty array, never null.
     */
    public String[] extractTweetUrls(Tweet tweet) {
        ArrayList<String> urls = new ArrayList<String>();
        if (tweet != null && tweet.getDisplayText() != null) {
            URLSpan[] spans = tweet.getDisplayText().getSpans();
            if(spans != null) {
	            for (URLSpan span : spans) {
	                if (span instanceof StringSpanInfo) {
	                    urls.add(span.getURL());
	                }
	            }
	            
	            int size = urls.size();
	            if(size > 0) {
	            	return (String[]) urls.toArray(new String[size]);
	            }
            }
        }
        
        return new String[0];
    }

	public interface OnServiceResultListener {
		void onSuccess();
		void onFailed(Exception e);
	}
	
	private final static class ServiceResultListenerWrapper implements OnServiceResultListener {
		/**
		 * Held weakly so the worker thread does not keep an Activity reachable; null when no
		 * context was given.
		 */
		private final WeakReference<Context> mContext;
		private final OnServiceResultListener mListener;
		
		public ServiceResultListenerWrapper(Context context, OnServiceResultListener listener) {
			mListener = listener;
			if(context != null) {
				mContext = new WeakReference<Context>(context);
			} else {
				mContext = null;
			}
		}
		
		/**
		 * Results are delivered only if the context is still alive and is an Activity; an
		 * application context, a collected Activity or a null context drops them silently.
		 */
		private void runOnUiThread(Runnable run) {
			if(mContext == null) {
				return;
			}
			Context context = mContext.get();
			if(context != null && context instanceof Activity) {
				((Activity)context).runOnUiThread(run);
			}
		}
		
		@Override
		public void onFailed(final Exception e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mListener != null) {
						mListener.onFailed(e);
					}
				}
			});
		}

		@Override
		public void onSuccess() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mListener != null) {
						mListener.onSuccess();
					}
				}
			});
		}
	}
}

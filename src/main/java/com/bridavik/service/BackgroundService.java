/*
 * Runs one background refresh each time the service is created. A worker thread started in
 * onCreate reloads accounts, fetches new timeline tweets, mentions and direct messages through
 * TwitterApiPlus, and stores them in three shared lists. Those lists are then filtered by the
 * active account's settings, counted in preferences, announced by broadcasts and sound, and handed
 * to the main-thread Handler for notifications. Failing fetches retry with a ten-second sleep
 * while a partial wake lock is held, plus a Wi-Fi lock when Wi-Fi is on. Both are released before
 * an image-cache and database cleanup that runs at most every two hours, and then the worker calls
 * stopSelf.
 */
package com.bridavik.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.bridavik.BridavikApplication;
import com.bridavik.BridavikCustomization;
import com.bridavik.BridavikMain;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.NotificationHelper;
import com.bridavik.helper.NotificationHelper.NOTIFICATION_TYPE;
import com.bridavik.helper.util.FileUtils;
import com.bridavik.model.CommunicationNotification;
import com.bridavik.model.twitter.DirectMessage;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.UberCoreAPI;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.net.legacytasks.BridavikCheckInService;
import com.bridavik.net.oauth.BasicKeys;
import com.bridavik.net.oauth.ProKeys;
import com.solronex.helper.UCLogger;
import com.solronex.net.oauth.OAuthKeys;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BackgroundService extends Service {
    final static String TAG = "BridavikBgService";

    
    NotificationManager notificationManager;
    
    /**
     * Created in onCreate, which runs on the main thread, so Runnables the worker posts here run
     * on the main thread.
     */
    Handler handler;

    WifiManager wifiManager;
    
    PowerManager.WakeLock wakeLock;

    public BridavikPreferences prefs;

    boolean collapsed = true;
    /**
     * Results of the latest run, written by the worker thread and read by the notification and
     * pending-intent code; each run clears all three before fetching, and the fetch methods
     * replace them with the lists the API returns.
     */
    List<Tweet> mentions = new ArrayList<Tweet>(4);
    List<DirectMessage> directMessages = new ArrayList<DirectMessage>(4);
    List<Tweet> tweets = new ArrayList<Tweet>(4);

    protected boolean active = true;
    protected boolean started = true;
    /**
     * A single thread, so queued sounds play one after another instead of overlapping.
     */
    Executor executor = Executors.newSingleThreadExecutor();

    WifiManager.WifiLock wifiLock = null;
	/**
	 * Guards aquireWakeLock so repeated failures in one run do not create new locks; it is set
	 * after either lock is acquired.
	 */
	boolean wakeLockHeld = false;

    /**
     * Both come from the TwitterApiPlus singleton when the service object is constructed; db is
     * the handle passed to the preference calls for the direct-message check time and the cleanup
     * time.
     */
    private SQLiteDatabase db = TwitterApiPlus.getInstance().getDB();
    protected TwitterApiPlus api = TwitterApiPlus.getInstance();
    
	private void aquireWakeLock() {
		if( !wakeLockHeld ) {
	        // acquire wake lock
			try {
		        // A partial wake lock keeps the CPU running during the ten-second retry sleeps
		        // even with the screen off. If this step throws, the exception is printed and the
		        // Wi-Fi step below still runs.
		        wakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"DoNotGoToSleep");
		        wakeLock.acquire();
		        wakeLockHeld = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		    // The Wi-Fi lock is only requested while Wi-Fi is enabled, so without Wi-Fi only the
		    // wake lock is held.
		    wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		    if (wifiManager.isWifiEnabled()) {
		      Log.i(TAG, "No 3G/EDGE Connection - Trying to get WIFI lock");
		      wifiLock = wifiManager.createWifiLock(TAG); 
		      if (wifiLock != null){
		    	  try {
		      	   wifiLock.acquire();
		           wakeLockHeld = true;
		          } catch (Exception e) {
		        	  Log.i(TAG, "Wake Lock exception: " + e.toString()); 
		          }
		      }
		    }
		}
	}

	/**
	 * Fetches mentions newer than the id stored under mentions.timestamp and replaces the mentions
	 * list with the result. The loop tests retry before decrementing, so starting from 5 it makes
	 * at most five attempts; setting retry to 0 after a success ends the loop.
	 */
	private void checkForNewMentions(TwitterApiPlus api) {
		// try to get any updates 5 times, waiting 10 seconds after each failure
		int retry = 5;
		for ( ; retry-- > 0 ; ) {
			try {
				UCLogger.i(TAG, "::run update mentions started: "+mentions.size());
				mentions = api.updateAllMentions(true, prefs, false, prefs.getLastTweetId("mentions.timestamp"));
				UCLogger.i(TAG, "::run update mentions: "+mentions.size());
				// when done remove retry flag so we won't retry
				retry = 0;
			} catch (Exception e) {
				// we failed
				Log.i(TAG, "Retry::checkForNewMentions "+retry);
				// When the wrapper's recorded rate limit is below 1, no further attempt is made,
				// but the sleep below still runs once before the loop exits.
				if (TwitterApiWrapper.server_rate_limit < 1) {
					retry = 0;
					Log.i(TAG, "rate limit!! " + TwitterApiWrapper.server_rate_reset);
				}

				e.printStackTrace();
				// failed, sleep
				try {
					// acquire wake and wifi locks
					aquireWakeLock();
					// sleep
					Thread.sleep(10000);	
				} catch (Exception sleepException) {
					Log.i(TAG, "::run sleep interrupted");
				}
			}
		}
	}

	/**
	 * Makes a single attempt with no retry or sleep; on failure directMessages keeps what it held,
	 * which the worker has just cleared. The call passes the active account, the last DM check
	 * time read from db, and the account's latest DB from the cached API.
	 */
	private void checkForNewMessages(TwitterApiPlus api) {
		try {
			directMessages = api.UpdateDirectMessagesForAccount(AccountManager.getInstance().getActiveAccount(), prefs.getLastDirectMessageCheck(db), ((BridavikApplication)BridavikApplication.getApp()).getCachedApi().getLatestDbForAccount(AccountManager.getInstance().getActiveAccount()));
		} catch (Exception e) {
			// we failed
			Log.i(TAG, "Retry::checkForNewMessages");
			if (TwitterApiWrapper.server_rate_limit < 1) {
				Log.i(TAG, "rate limit!! " + TwitterApiWrapper.server_rate_reset);
			}
			e.printStackTrace();
		}

	}

	/**
	 * Same retry pattern as checkForNewMentions, but after each failure it also requests the
	 * application status from the server before taking the locks and sleeping.
	 */
	private void checkForNewTweets(TwitterApiPlus api) {
        // try to get any updates 5 times, waiting 10 seconds after each failure
		int retry = 5;
		for ( ; retry-- > 0 ; ) {
			try {
				UCLogger.i(TAG, "::run update Tweet started");
				long tweetid = prefs.getLastTweetId("timeline.timestamp");
				// last tweet id cannot be zero; that is the default value
				if( tweetid == 0 ) {
					tweetid = -1;
				}
				tweets = api.updateAllMessages(true, prefs, false, tweetid,null);
				UCLogger.i(TAG, "::run update Tweets: " + tweets.size());
				// when done remove retry flag so we won't retry
				retry = 0;
			} catch (Exception e) {
				Log.i(TAG, "Retry::checkForNewTweets " + retry);
				if (TwitterApiWrapper.server_rate_limit < 1) {
					retry = 0;
					Log.i(TAG, "rate limit!! " + TwitterApiWrapper.server_rate_reset);
				}

				e.printStackTrace();
				// failed, check the application status
				checkStatus(api);
				// acquire wake and wifi locks
				aquireWakeLock();
				// failed, sleep
				try {
					Thread.sleep(10000);	
				} catch (Exception sleepException) {
					Log.i(TAG, "::run sleep interrupted");
				}
			}
		}
	
	}

	/**
	 * Builds an UberCoreAPI for the active account with the Pro or Basic key set, chosen by the
	 * build-time IS_BRIDAVIK_PRO flag, and calls checkApplicationStatus; nothing is returned to
	 * the caller.
	 */
	private void checkStatus(TwitterApiPlus api) {
		OAuthKeys keyset = null;
		if( BridavikCustomization.IS_BRIDAVIK_PRO ) {
		   keyset = new ProKeys();
		} else {
		   keyset = new BasicKeys();
		}		
		UberCoreAPI apiCore = new UberCoreAPI(AccountManager.getInstance().getActiveAccount(), prefs.getOriginPreferences(), keyset);
		apiCore.checkApplicationStatus();
	}

	/**
	 * Each lock is released in its own try block and only if it is still held, so a failure on one
	 * does not stop the other from being released.
	 */
	private void releaseWakeLock() {
		// release wake lock
		if (wakeLockHeld) {
			try {
				if( wakeLock.isHeld() )
					wakeLock.release();
			} catch (Exception e) {
				// we don't really care if we fail here...
				e.printStackTrace();
			}
			try {
				if (wifiLock != null && wifiLock.isHeld())
					wifiLock.release();
			} catch (Exception e) {
				Log.i(TAG, "Wake Lock exception: " + e.toString());
			}
		}
	}

	private void databaseCleanup(TwitterApiPlus api) {
		// runs at most every two hours
		GregorianCalendar now = new GregorianCalendar();			
		// The threshold is 120 * 60 * 1000 = 7,200,000 ms. Example: with the last cleanup at
		// 1,000,000 ms and now at 8,000,000 ms, 8,000,000 - 7,200,000 = 800,000 is not above
		// 1,000,000, so nothing runs; at 8,300,000 it does.
		if (now.getTimeInMillis() - 120 * 60 * 1000 > prefs.getLastCleanupCheck(api.getDB()) ) {
			Log.i(TAG, "cleanup start");
			try {
				// Passes the current time to FileUtils along with the image cache directory; a
				// failure here is printed and does not stop the database cleanup.
				FileUtils.deleteFilesInDirectory(new File(BridavikPreferences.getImageCachePath()), now.getTimeInMillis());
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				try { 
					// perform database cleanup
					api.cleanupdb(prefs.getCacheSizeForTweets());
				} catch (Exception eDBCleanup) {
					Log.i(TAG, "::run cleanupdb failed: " + eDBCleanup.toString());
				}
				// The timestamp is saved even when cleanupdb failed, so a failing cleanup is not
				// tried again until another two hours pass.
				try { 
					// update the time the cleanup check was done
					prefs.setLastCleanupCheck(db, now.getTimeInMillis());
				} catch (Exception esetPrefs) {
					Log.i(TAG, "::run saving prefs failed: " + esetPrefs.toString());
				}
				UCLogger.i(TAG, " DB Cleanup finished");
			} catch (Exception e) {
				Log.i(TAG, " DB Cleanup failed: " + e.toString());
			}
		}
	}

    /**
     * Body of the worker thread started in onCreate; it fills the shared lists before posting
     * handleNotifications, which reads them.
     */
    Runnable backgroundTask = new Runnable() {

        @Override
        public void run() {
			// check if account is set up
			AccountManager.getInstance().reloadAccounts();
			TwitterAccount myAcc = AccountManager.getInstance().getActiveAccount();
			// With no active account it returns at once, taking no locks and skipping the fetches
			// and the cleanup.
			if (myAcc == null) {
				UCLogger.i(TAG, "account NULL");
				return;
			}
        	//refresh mutes
			try {
			    // An IllegalStateException from starting the mute sync service is logged so the
			    // refresh still goes on.
			    startService(new Intent(getApplicationContext(), MuteSyncService.class));
			} catch (IllegalStateException ex) {
			    Log.e(TAG, "Can't lunch mute service sync", ex);
			}

        	UCLogger.d(TAG, "UberSocialBackground Service ThreadStart");
        	// prefs is created here on the worker thread, and every helper method below reads it,
        	// so none of them may run before this line.
        	prefs = new BridavikPreferences(BackgroundService.this);
        	
        	// The remote server switches are checked only when the backup consumer key or secret
        	// is empty.
        	if (TextUtils.isEmpty(BridavikCustomization.BACKUP_CONSUMER_KEY) || 
        			TextUtils.isEmpty(BridavikCustomization.BACKUP_CONSUMER_SECRET))
        		BridavikCheckInService.checkRemoteServerSwitches(prefs);
			
			api.setMaxTweets(prefs.getMaxLoadSize());

			api.outboxCount();

			Log.i(TAG, new SimpleDateFormat("hh:mm a").format(System.currentTimeMillis()) + " " + "Background Check started");
			
			try {
				mentions.clear();
				directMessages.clear();
				tweets.clear();
				// Timeline is fetched first, then mentions, then direct messages; each fetch
				// replaces its own list.
				checkForNewTweets(api);
                checkForNewMentions(api);
                // get DMs
                checkForNewMessages(api);
                // The DM check time advances to the server timestamp only when new messages
                // arrived and the wrapper holds a positive timestamp, so an empty or failed fetch
                // keeps the old time.
                if((TwitterApiWrapper.server_time_stamp        > 0) && (directMessages.size() > 0)) {
                    prefs.setLastDirectMessageCheck(db, TwitterApiWrapper.server_time_stamp);
                }

                // Timeline tweets flagged as mentions are appended to mentions and then removed
                // from tweets with List.remove, which matches by equals, so they are handled under
                // the mentions tab. Example: timeline [a, b(mention)] and mentions [c] become
                // tweets [a] and mentions [c, b].
                for (Tweet tweet : tweets) {
                    if (tweet.isMention) mentions.add(tweet);
                }

                for (Tweet tweet : mentions) {
                    tweets.remove(tweet);
                }

				// When the account has both push notifications and site streams enabled, all three
				// lists are emptied, so the counts below add zero and no sounds, per-tab
				// broadcasts or notifications follow; otherwise each kind is kept only if the
				// account checks it.
				if (myAcc.isPushNotificationsEnabled() && myAcc.isSitestreamEnabled()) {
					tweets.clear();
					mentions.clear();
					directMessages.clear();
				} else if (myAcc != null) {
					if (!myAcc.checkTweets()) {
						tweets.clear();
					}
					if (!myAcc.checkMentions()) {
						mentions.clear();
					}
					if (!myAcc.checkDm()) {
						directMessages.clear();
					}
				}

				prefs.addTweetsCount(BackgroundService.this, tweets.size());
				prefs.addMentionsCount(BackgroundService.this, mentions.size());
				prefs.addDirectCount(BackgroundService.this, directMessages.size());

				// DM and mention sounds are played here on the worker thread, apart from the
				// notification sound that handleNotifications plays.
				if(directMessages.size()>0){
					((BridavikApplication) getApplication()).getSoundThemePlayer().playDM();
					notifyTwidroidUpdates(directMessages);
				}
				if (tweets.size() > 0) {
					notifyTwidroidUpdates("TAB_TIMELINE", tweets);
				}
				if (mentions.size() > 0) {
					((BridavikApplication) getApplication()).getSoundThemePlayer().playMention();
					notifyTwidroidUpdates("TAB_MENTIONS", mentions);
				}

				// The stored last-tweet text prefers direct messages, then mentions, then tweets.
				// It takes the last element of the first non-empty list and joins screen name and
				// text with no separator.
				if (directMessages.size() > 0) {
					prefs.setLastTweet(BackgroundService.this, directMessages.get(directMessages.size() - 1).user_screenname + directMessages.get(directMessages.size() - 1).getText());
				} else if (mentions.size() > 0) {
					prefs.setLastTweet(BackgroundService.this, mentions.get(mentions.size() - 1).user_screenname + mentions.get(mentions.size() - 1).getText());
				} else if (tweets.size() > 0) {
					prefs.setLastTweet(BackgroundService.this, tweets.get(tweets.size() - 1).user_screenname + tweets.get(tweets.size() - 1).getText());
				}

				// The generic broadcast and widget update are sent on every completed run, even
				// when nothing is new.
				notifyTwidroidUpdates();
                
                if( (!myAcc.isSitestreamEnabled() || !myAcc.isPushNotificationsEnabled()) &&
                		(mentions.size() > 0 || directMessages.size() > 0 || tweets.size() > 0)) {
                	// Notifications run later on the main thread while the worker goes on to
                	// release locks and clean up; exceptions from them are printed here and do not
                	// reach the Handler.
                	handler.post(new Runnable() { 
                        @Override
                        public void run() { 
        					try {
        						handleNotifications(); 
        	                } catch (Exception e) {
        						e.printStackTrace();
        	                }
                        } 
                    }); 
                }


				GregorianCalendar now = new GregorianCalendar();
	        		// If the stored DM check time lies ahead of the device clock, it is replaced
	        		// by the server timestamp when one is known; without a positive timestamp it
	        		// stays as it is.
	        		if( prefs.getLastDirectMessageCheck(db) > now.getTimeInMillis() ) {
	        			Log.i(TAG, "Last Update Check in the future. Timezone changed? Resetting to present");
						if(TwitterApiWrapper.server_time_stamp > 0){
                            prefs.setLastDirectMessageCheck(db, TwitterApiWrapper.server_time_stamp);
	        			}
	        		}

				// Locks are released before the cleanup, so the cleanup runs without them.
				releaseWakeLock();

				databaseCleanup(api);

				BackgroundService.this.stopSelf();
                
				Log.i(TAG, "background task finished");
			} catch (Exception exUpdate) { 
				exUpdate.printStackTrace();
				Log.i(TAG, "::run >> Exception in Background Service " + exUpdate.toString());
				releaseWakeLock();
			}
        } // done running the Twitter API thread
    }; 
    
    
    private final IBinder mBinder = new Binder() {
    };
    
    /**
     * Builds the intent that opens the tab for an item: tab type 2 is mentions,
     * 3 is direct messages, anything else the timeline.
     */
    PendingIntent buildPendingIntent(int tabType, int i, boolean all) {
    	// Every intent uses request code 0 and flags 0. The timeline and DM intents carry a data
    	// URI built from the current elapsedRealtime, which makes them differ under
    	// Intent.filterEquals so they do not share one PendingIntent. i indexes the list of the
    	// chosen kind and must lie within its size.
    	if (tabType == 2) {
			Tweet mention = mentions.get(i);
			int account_user_id = mention.account_id;
			return PendingIntent.getActivity(this, 0, new Intent(this,
					BridavikMain.class).putExtra(
					"TabName", "TAB_MENTIONS").addFlags(
					Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
		} else if (tabType == 3) {
			DirectMessage dm = directMessages.get(i);
			long dm_id = dm.getId();
			long account_user_id = dm.account_user_id;
			long sender_id = dm.sender_id;
			String sender_name = dm.user_screenname;
			return PendingIntent.getActivity(this, 0, new Intent(this,
					BridavikMain.class).putExtra(
					"TabName",
					"TAB_DIRECT_MESSAGES").addFlags(
					Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
					"twidroid.message_id", dm_id).putExtra(
					"twidroid.account_user_id", account_user_id)
					.putExtra("twidroid.sender_id", sender_id)
					.putExtra("twidroid.sender_name", sender_name).setData(
							Uri.parse("foobar://" + SystemClock.elapsedRealtime())), 0);
		} else {
			Tweet tweet = tweets.get(i);
			int account_id = tweet.account_id;
			// With all set, the timeline intent also carries the tweet's id; otherwise it carries
			// only the timestamp and account id.
			if (all) {
				return PendingIntent.getActivity(this, 0, new Intent(this,
						BridavikMain.class).putExtra(
						"TabName", "TAB_TIMELINE").addFlags(
						Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_CLEAR_TOP)
						.putExtra("twidroid.timestamp", java.lang.System.currentTimeMillis())
						.putExtra("twidroid.account_user_id", account_id)
						.putExtra("tweet_id", tweet.id).setData(
								Uri.parse("foobar://" + SystemClock.elapsedRealtime())), 0);
			}
			return PendingIntent
					.getActivity(
							this,
							0,
							new Intent(this, BridavikMain.class)
									.putExtra("TabName", "TAB_TIMELINE")
									.addFlags(
											Intent.FLAG_ACTIVITY_SINGLE_TOP
													| Intent.FLAG_ACTIVITY_CLEAR_TOP)
									.putExtra("twidroid.timestamp", java.lang.System.currentTimeMillis())
									.putExtra("twidroid.account_user_id", account_id)
									.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), 0);
		}
    	
	}

	/**
     * Shows notifications for the new items, either collapsed or one per item,
     * then plays the notification sound.
     */
	public void handleNotifications() {
        collapsed = true;
        // With the collapse preference on, one notification per non-empty kind is shown; otherwise
        // each item gets its own. The sound plays in both cases.
        if( prefs.isCollapseNotifications() ) {
            handleSimpleNotification();
        	collapsed = false;
        } else {
        	for (int i=0, length = tweets.size(); i<length; i++ ) {
        		Tweet tweet = tweets.get(i);
        		CommunicationNotification notify = new CommunicationNotification();
        		notify.messageId = tweet.id;
        		notify.notificationType = NOTIFICATION_TYPE.TWEET;
        		notify.recipientUserId = tweet.in_reply_to_user_id;
        		notify.senderId = tweet.sender_id;
        		notify.senderUserName = tweet.user_screenname;
        		notify.text = tweet.getText();
        		NotificationHelper.showNotification(this,notify, prefs);
        	}
        	
        	for (int i=0, length = mentions.size(); i<length; i++ ) {
        		Tweet tweet = mentions.get(i);
        		CommunicationNotification notify = new CommunicationNotification();
        		notify.messageId = tweet.id;
        		notify.notificationType = NOTIFICATION_TYPE.MENTION;
        		notify.recipientUserId = tweet.in_reply_to_user_id;
        		notify.senderId = tweet.sender_id;
        		notify.senderUserName = tweet.user_screenname;
        		notify.text = tweet.getText();
        		NotificationHelper.showNotification(this,notify, prefs);
        	}
        	
        	for (int i=0, length = directMessages.size(); i<length; i++ ) {
        		DirectMessage dm = directMessages.get(i);
				// Direct messages sent by the active account itself get no notification.
				if (dm.getSender_id() != AccountManager.getInstance().getActiveAccount().getUserId()) {
	        		CommunicationNotification notify = new CommunicationNotification();
	        		notify.messageId = dm.id;
	        		notify.notificationType = NOTIFICATION_TYPE.DM;
	        		notify.recipientUserId = dm.recipient_id;
	        		notify.senderId = dm.sender_id;
	        		notify.senderUserName = dm.user_screenname;
	        		notify.text = dm.getText();
	        		NotificationHelper.showNotification(this,notify, prefs);
				}
        	}
        }
        playSound();
    }
	
	/**
	 * Shows at most three notifications, one per non-empty kind, each built from the first element
	 * of its list.
	 */
	public void handleSimpleNotification() {
		if (directMessages.size() > 0) {
			CommunicationNotification notify = new CommunicationNotification();
    		notify.messageId = directMessages.get(0).id;
    		notify.notificationType = NOTIFICATION_TYPE.DM;
    		notify.recipientUserId = directMessages.get(0).recipient_id;
    		notify.senderId = directMessages.get(0).sender_id;
    		notify.senderUserName = directMessages.get(0).user_screenname;
    		notify.text = directMessages.get(0).getText();
    		NotificationHelper.showNotification(this,notify, prefs);
		}
		if (mentions.size() > 0) {
			CommunicationNotification notify = new CommunicationNotification();
    		notify.messageId = mentions.get(0).id;
    		notify.notificationType = NOTIFICATION_TYPE.MENTION;
    		notify.recipientUserId = mentions.get(0).in_reply_to_user_id;
    		notify.senderId = mentions.get(0).sender_id;
    		notify.senderUserName = mentions.get(0).user_screenname;
    		notify.text = mentions.get(0).getText();
    		NotificationHelper.showNotification(this,notify, prefs);
		}
		if (tweets.size() > 0) {
			CommunicationNotification notify = new CommunicationNotification();
    		notify.messageId = tweets.get(0).id;
    		notify.notificationType = NOTIFICATION_TYPE.TWEET;
    		// The recipient is the user id of the account that owns the first tweet; if that
    		// lookup throws, recipientUserId keeps its default value.
    		try {
    			notify.recipientUserId = AccountManager.getInstance().getAccountsByAccountId(tweets.get(0).account_id).getUserId();
    		} catch (Exception e) {
    			
    		}
    		notify.senderId = tweets.get(0).sender_id;
    		notify.senderUserName = tweets.get(0).user_screenname;
    		notify.text = tweets.get(0).getText();
    		NotificationHelper.showNotification(this,notify, prefs);
		}
	}

    /**
     * Send an Intent to announce that there has been an update in the timeline. This intent can be
     * received by a {@link BroadcastReceiver} or by a widget.
     */
    public void notifyTwidroidUpdates() {
		try {
	        sendBroadcast(new Intent("twidroid.broadcast"));
			NotificationHelper.sendWidgetsUpdateBroadcast(AccountManager.getInstance().getActiveAccount(), NOTIFICATION_TYPE.TWEET, getApplication());
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void notifyTwidroidUpdates(String tabName, final List<Tweet> items ) {
        // ids follow list order, and an empty list sends an empty array; the intent names
        // BridavikMain as its component.
        long[] ids = new long[items.size()];
        for (int i=0; i < items.size(); i++) {
        	Tweet item = items.get(i);
            ids[i] = item.id;
        }
        Intent intent = new Intent(this, BridavikMain.class);
        intent.putExtra("ids", ids);
        intent.putExtra("TabName", tabName);
        sendBroadcast(intent);
    }
    
    public void notifyTwidroidUpdates(final List<DirectMessage> items ) {
        long[] ids = new long[items.size()];
        for (int i=0; i < items.size(); i++) {
            DirectMessage item = items.get(i);
            ids[i] = item.getId();
        }
        Intent intent = new Intent(this, BridavikMain.class);
        intent.putExtra("ids", ids);
        intent.putExtra("TabName", "TAB_DIRECT_MESSAGES");
        sendBroadcast(intent);
    }

	/**
	 * Each creation of the service starts a new worker thread, and that worker ends the service
	 * with stopSelf.
	 */
	@Override
	public void onCreate() {
		long time = System.currentTimeMillis();
		long backUpdateInterval = BridavikApplication.getApp().getPrefs().getUpdateInterval();
		UCLogger.d(TAG, "onCreate");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        handler = new Handler();
		Intent intent = new Intent(BridavikApplication.getApp(), BackgroundService.class);
		PendingIntent pendingIntent = PendingIntent.getService(BridavikApplication.getApp(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        new Thread(null, backgroundTask, "BackgroundService").start();
		}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		UCLogger.d(TAG, "onDestroy");
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Only logs the next expected run: the interval in minutes times 60,000 ms, added to now.
        // For 15 minutes that is now + 900,000 ms. The return value is the Service default.
        long backUpdateInterval = BridavikApplication.getApp().getPrefs().getUpdateInterval();
        long nextRun = java.lang.System.currentTimeMillis() + backUpdateInterval * 60 * 1000;
        Log.e(TAG, "!!!!! run bgservice, next run:: " + new Timestamp(nextRun).toString());
		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * Plays the active account's notification sound on the executor thread,
     * unless it is "none" or "vibrate" or the phone is in a call.
     */
	private void playSound() {
		// Reloads accounts so the sound name reflects current settings; the names none and vibrate
		// play nothing here.
		executor.execute(new Runnable() {
			public void run() {
				AccountManager instance = AccountManager.getInstance();
				instance.reloadAccounts();
				if (AccountManager.getInstance().getActiveAccount().getNotificationSoundName().equals("none") || AccountManager.getInstance().getActiveAccount().getNotificationSoundName().equals("vibrate"))
					return;
				// The sound name is used as a raw resource name inside this package.
				Uri alert = Uri.parse("android.resource://"
						+ getPackageName() + "/raw/"+
								instance.getActiveAccount().getNotificationSoundName());
				MediaPlayer mPlayer = new MediaPlayer();
				try {
					if(RingtoneManager.getRingtone(BackgroundService.this, alert) == null)
						Log.i(TAG, "Can play ringtone. Ringtone Manager returned NULL");
					else {
						// Don't play sounds if the phone is in a call
						TelephonyManager phoneCheck = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
						// Plays only when there is no TelephonyManager or the call state is idle.
						if (alert != null && (phoneCheck == null ||phoneCheck.getCallState() == TelephonyManager.CALL_STATE_IDLE) ) {
							mPlayer.setDataSource( BackgroundService.this, alert);
							mPlayer.setLooping(false);
							mPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
							mPlayer.prepare();
							mPlayer.start();
							// The executor thread polls every two seconds until playback ends, so
							// the player is released only after the sound has finished; this also
							// holds back the next queued sound.
							do{
								try {
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} while(mPlayer.isPlaying());
						}
					}

				} catch (IOException e) {
					Log.w(TAG,
							"Unable to play ringtone", e);
				} finally {
					// Release runs on every path, including an IOException from setDataSource or
					// prepare.
					mPlayer.release();
				}

			}
		});
	}

}

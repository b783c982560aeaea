package com.bridavik.net.api;

import android.content.Context;
import android.os.Bundle;

import com.bridavik.BridavikApplication;
import com.bridavik.BridavikCustomization;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.MuteHelper;
import com.bridavik.model.twitter.TwitterAccount;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solronex.helper.UCLogger;
import com.solronex.helper.util.SimpleMD5;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton wrapper over Flurry and Firebase Analytics. Every public method first checks
 * BridavikPreferences.isEUCitizen() and does nothing when it is true, so no analytics leave the
 * device for those users.
 */
public class AnalyticsHelper {

    private static AnalyticsHelper instance;

    /**
     * Set only by init() on the non-EU path. The track* methods and identify() dereference it
     * without a null check, so they must not run before init().
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    private AnalyticsHelper() {
    }

    /**
     * Flurry gets an MD5 of the active account's numeric user id rather than the raw id. With no
     * active account the user id is cleared with null.
     */
    protected static void setFlurryUserIdFromAccount() {
        TwitterAccount ta = AccountManager.getInstance().getActiveAccount();
        if (ta != null) {
            FlurryAgent.setUserId(SimpleMD5.MD5(String.valueOf(ta.getUserId())));
        } else {
            FlurryAgent.setUserId(null);
        }
    }

    /**
     * Builds a map from alternating key/value arguments, e.g. asMap("a", 1, "b", null) gives
     * {a=1}. Pairs with a null key or value are dropped, and values are stored via toString(). An
     * odd-length argument list throws ArrayIndexOutOfBoundsException on the last key.
     */
    public static HashMap<String, String> asMap(Object... params) {
        // Sized to the number of pairs; the map still grows if needed.
        HashMap<String, String> map = new HashMap<String, String>(params.length / 2);
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] != null && params[i] != null) {
                map.put(params[i].toString(), params[i + 1].toString());
            }
        }
        return map;
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized AnalyticsHelper getInstance() {
        if (instance == null) {
            instance = new AnalyticsHelper();
        }
        return instance;
    }

    public void endSession(Context context) {
        if (!BridavikPreferences.isEUCitizen()) {
            if (FlurryAgent.isSessionActive()) {
                FlurryAgent.onEndSession(context);
            }
        }
    }

    /**
     * A null params map is replaced by an empty map before logging. Events are only sent to Flurry
     * while a session is active, otherwise they are silently dropped.
     */
    public void event(String eventName, Map<String, String> params) {
        if (!BridavikPreferences.isEUCitizen()) {
            Map<String, String> logParams = params;
            if (logParams == null) {
                logParams = Collections.emptyMap();
            }
            if (FlurryAgent.isSessionActive()) {
                FlurryAgent.logEvent(eventName, logParams);
            }
        }
    }

    /**
     * Sets the same user id on both Flurry and Firebase, but only while a Flurry session is
     * active.
     */
    public void identify(String userId) {
        if (!BridavikPreferences.isEUCitizen()) {
            if (FlurryAgent.isSessionActive()) {
                FlurryAgent.setUserId(userId);
                mFirebaseAnalytics.setUserId(userId);
            }
        }
    }

    /**
     * Must be called before any other method on the non-EU path. In the EU case both SDKs stay
     * uninitialized and mFirebaseAnalytics remains null.
     */
    public void init(BridavikApplication context) {
        if (!BridavikPreferences.isEUCitizen()) {
            new FlurryAgent.Builder()
                    .withLogEnabled(false)
                    .withCaptureUncaughtExceptions(true)
                    .build(context, BridavikCustomization.getFlurryApiKey());
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        } else {
            UCLogger.i("GDPR", "GDPR: user is EU citizen, not going to init AnalyticsHelper");
        }
    }

    /**
     * Logged under the fixed event name "app config".
     */
    public void postParams(Map<String, String> params) {
        if (!BridavikPreferences.isEUCitizen()) {
            if (FlurryAgent.isSessionActive()) {
                FlurryAgent.logEvent("app config", params);
            }
        }
    }

    /**
     * The session is only started when Flurry already reports an active session.
     */
    public void startSession(Context context) {
        if (!BridavikPreferences.isEUCitizen()) {
            if (FlurryAgent.isSessionActive()) {
                FlurryAgent.onStartSession(context);
            }
        }
    }

    /**
     * Tracks when a new account is added.
     *
     * @param totalNumberOfAccounts Total number of accounts.
     */
    public void trackAccountAdded(int totalNumberOfAccounts) {
        if (BridavikPreferences.isEUCitizen()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("count", totalNumberOfAccounts);
        mFirebaseAnalytics.logEvent(AnalyticsEvents.ACCOUNT_ADDED, bundle);
    }

    /**
     * Tracks when the user clicks on the add photo button.
     *
     * @param origin Where the click came from.
     */
    public void trackAddPhotoClicked(String origin) {
        if (BridavikPreferences.isEUCitizen()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("source", origin);
        mFirebaseAnalytics.logEvent(AnalyticsEvents.ADD_PHOTO, bundle);
    }

    /**
     * Tracks when a block user is executed.
     */
    public void trackBlockUser() {
        if (BridavikPreferences.isEUCitizen()) {
            return;
        }
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent(AnalyticsEvents.BLOCK_USER, bundle);
    }

    /**
     * Tracks when a DM is sent.
     *
     * @param origin Where the DM was sent from.
     */
    public void trackDMSent(String origin) {
        if (BridavikPreferences.isEUCitizen()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("origin", origin);
        mFirebaseAnalytics.logEvent(AnalyticsEvents.DM_SENT, bundle);
    }

    /**
     * Tracks whether the user follows Bridavik.
     *
     * @param following TRUE if user is following Bridavik, FALSE otherwise
     */
    public void trackFollowBridavik(boolean following) {
        if (BridavikPreferences.isEUCitizen()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_following", following);
        mFirebaseAnalytics.logEvent(AnalyticsEvents.FOLLOW_BRIDAVIK, bundle);
    }

    /**
     * Tracks when we check the users license.
     *
     * @param type The license check result.
     */
    public void trackLicenseCheck(String type) {
        if (BridavikPreferences.isEUCitizen()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("license", type);
        mFirebaseAnalytics.logEvent(AnalyticsEvents.LICENSE_CHECK, bundle);
    }

    /**
     * Tracks any login into Bridavik, logged with the oauth method.
     */
    public void trackLogIn() {
        if (BridavikPreferences.isEUCitizen()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("method", "oauth");
        mFirebaseAnalytics.logEvent(AnalyticsEvents.LOGIN, bundle);
    }

    /**
     * Tracks when user mutes something.
     *
     * @param type             The kind of mute term.
     * @param totalInfo        Where the mute came from.
     * @param numMutedHashtags Number of hashtags muted.
     * @param numMutedUsers    Number of users muted.
     */
    public void trackMuted(MuteHelper.MuteTermType type, String totalInfo, int numMutedHashtags, int numMutedUsers) {
        if (BridavikPreferences.isEUCitizen()) {
            return;
        }
        Bundle bundle = new Bundle();
        // Throws NullPointerException if type is null.
        bundle.putString("type", type.name());
        bundle.putString("source", totalInfo);
        bundle.putInt("hashtags", numMutedHashtags);
        bundle.putInt("users", numMutedUsers);
        // total_mutes is derived from the two counts, e.g. 3 hashtags + 2 users gives 5. Overflow
        // wraps as in int addition.
        bundle.putInt("total_mutes", numMutedHashtags + numMutedUsers);
        mFirebaseAnalytics.logEvent(AnalyticsEvents.MUTE, bundle);
    }

    /**
     * Tracks the user's answer to a permission request.
     *
     * @param type    The requested permission.
     * @param granted The user's action.
     */
    public void trackPermission(String type, String granted) {
        if (BridavikPreferences.isEUCitizen()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("permission", type);
        bundle.putString("action", granted);
        mFirebaseAnalytics.logEvent(AnalyticsEvents.PERMISSION, bundle);
    }

    /**
     * Tracks when a rate limit is reached.
     *
     * @param minutesLeft time left to next reset.
     * @param type        The area that hit the limit.
     */
    public void trackRateLimit(int minutesLeft, String type) {
        if (BridavikPreferences.isEUCitizen()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("area", type);
        bundle.putInt("reset_time", minutesLeft);
        mFirebaseAnalytics.logEvent(AnalyticsEvents.RATELIMIT_REACHED, bundle);
    }

    /**
     * Tracks when a report user is executed.
     */
    public void trackReportUser() {
        if (BridavikPreferences.isEUCitizen()) {
            return;
        }
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent(AnalyticsEvents.REPORT_USER, bundle);
    }

    /**
     * Tracks when the splash screen has been shown.
     */
    public void trackSplash() {
        if (BridavikPreferences.isEUCitizen()) {
            return;
        }
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent(AnalyticsEvents.SPLASH, bundle);
    }

    /**
     * Tracks when the user clicks on the photo button.
     *
     * @param origin Where the click came from.
     */
    public void trackTakePhotoClicked(String origin) {
        if (BridavikPreferences.isEUCitizen()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("source", origin);
        mFirebaseAnalytics.logEvent(AnalyticsEvents.TAKE_PHOTO, bundle);
    }

    /**
     * Tracks when the user tap on the geo button.
     */
    public void trackTweetLocation() {
        if (BridavikPreferences.isEUCitizen()) {
            return;
        }
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent(AnalyticsEvents.TWEET_LOCATION, bundle);
    }

    /**
     * Tracks when a Tweet is sent out.
     *
     * @param origin The kind of tweet sent.
     */
    public void trackTweetSent(String origin) {
        if (BridavikPreferences.isEUCitizen()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("origin", origin);
        mFirebaseAnalytics.logEvent(AnalyticsEvents.TWEET_SENT, bundle);
    }

    /**
     * Tracks when a block user is undone.
     */
    public void trackUnBlockUser() {
        if (BridavikPreferences.isEUCitizen()) {
            return;
        }
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent(AnalyticsEvents.UNBLOCK_USER, bundle);
    }

    /**
     * Tracks when user unmutes something.
     *
     * @param type             The kind of mute term.
     * @param totalInfo        Where the unmute came from.
     * @param numMutedHashtags Number of muted hashtags.
     * @param numMutedUsers    Number of muted users.
     */
    public void trackUnmuted(MuteHelper.MuteTermType type, String totalInfo, int numMutedHashtags, int numMutedUsers) {
        if (BridavikPreferences.isEUCitizen()) {
            return;
        }
        Bundle bundle = new Bundle();
        // Throws NullPointerException if type is null.
        bundle.putString("type", type.name());
        bundle.putString("source", totalInfo);
        bundle.putInt("hashtags", numMutedHashtags);
        bundle.putInt("users", numMutedUsers);
        bundle.putInt("total_mutes", numMutedHashtags + numMutedUsers);
        mFirebaseAnalytics.logEvent(AnalyticsEvents.UNMUTE, bundle);
    }

    /**
     * Firebase event names; changing one starts a new event series in reports.
     */
    public static class AnalyticsEvents {

        public static final String ACCOUNT_ADDED = "account_added";
        public static final String ADD_PHOTO = "add_photo";
        public static final String BLOCK_USER = "block_user";
        public static final String DM_SENT = "dm_sent";
        public static final String FOLLOW_BRIDAVIK = "follow_bridavik";
        public static final String LICENSE_CHECK = "license_check";
        public static final String LOGIN = "login";
        public static final String MUTE = "mute";
        public static final String PERMISSION = "permission";
        public static final String RATELIMIT_REACHED = "ratelimit_reached";
        public static final String REPORT_USER = "report_user";
        public static final String SPLASH = "splash_screen_shown";
        public static final String TAKE_PHOTO = "take_photo";
        public static final String TWEET_LOCATION = "tweet_location";
        public static final String TWEET_SENT = "tweet_sent";
        public static final String UNBLOCK_USER = "unblock_user";
        public static final String UNMUTE = "unmute";

    }

}

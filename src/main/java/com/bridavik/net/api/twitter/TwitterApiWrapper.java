/*
 * Wraps the Twitter REST endpoints for the app. Public methods build parameter maps, send
 * OAuth-signed requests and turn the JSON replies into Tweet, User, DirectMessage, TwitterList and
 * other model objects, reporting failures as TwitterException with a numeric reason. GET calls go
 * through twitterGet, which retries once, into signedHttpGetString, which checks the cached
 * per-endpoint limits, signs with ReqestSigner, records new limits and the server clock from the
 * headers, then reads the body; POST and DELETE calls go through apiPost or apiDelete into
 * signedHttpPost, where checkResponse turns API error bodies into exceptions. The static account,
 * RATE_LIMITS, clock offset and cursor are shared by all instances, so setAccount decides whose
 * token and host every later call uses.
 */
package com.bridavik.net.api.twitter;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.util.Log;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.activity.BridavikBaseActivity;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.model.twitter.DirectMessage;
import com.bridavik.model.twitter.FriendshipLookupStatus;
import com.bridavik.model.twitter.Place;
import com.bridavik.model.twitter.SavedSearch;
import com.bridavik.model.twitter.Suggestion;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.model.twitter.TwitterList;
import com.bridavik.model.twitter.User;
import com.bridavik.net.ImageCache2;
import com.bridavik.net.api.AnalyticsHelper;
import com.bridavik.net.api.image.NativeImage;
import com.bridavik.net.api.image.PhotoProvider;
import com.bridavik.ui.StringUrlSpan;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solronex.helper.UCLogger;
import com.solronex.helper.util.SimpleMD5;
import com.solronex.model.twitter.TrendingLocation;
import com.solronex.model.twitter.TwitterMediaConfiguration;
import com.solronex.net.ConnectionBuilder;
import com.solronex.net.HttpParameter;
import com.solronex.net.HttpTransport;
import com.solronex.net.MultiPartEntityWithProgress;
import com.solronex.net.MultipartBuilder;
import com.solronex.net.ProgressListener;
import com.solronex.net.api.twitter.TwitterException;
import com.solronex.net.oauth.OAuthKeys;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import oauth.signpost.AbstractOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TwitterApiWrapper extends HttpTransport {

    /**
     * Snapshot of one endpoint's quota: calls remaining, when the window resets and when the entry
     * was last stamped. It is an inner (non-static) class, so instances are created through a
     * wrapper instance, as extractRateLimitFromResponse and getRateLimits do.
     */
    public class RateLimit implements Comparable<RateLimit> {
        /**
         * Remaining calls as last reported; checkRateLimit blocks requests to the endpoint only
         * while this is 0 or less and the reset time lies ahead.
         */
        public int limit;
        /**
         * extractRateLimitFromResponse stores the reset header seconds multiplied by 1000, so
         * entries from that path hold milliseconds and compare directly with
         * System.currentTimeMillis() in checkRateLimit.
         */
        public long resetTime;
        /**
         * Milliseconds of the last stamp; entries built by the three-argument constructor keep 0,
         * so the first checkRateLimit on them always falls into the forced-retry branch and stamps
         * the current time.
         */
        public long lastCall = 0;
        public String name;

        public RateLimit(int limit, long resetTime, String name) {
            this.limit = limit;
            this.resetTime = resetTime;
            this.name = name;
        }

        public RateLimit(int limit, long resetTime, String name, long lastCall) {
            this.limit = limit;
            this.resetTime = resetTime;
            this.name = name;
            this.lastCall = lastCall;
        }

        public long getLastCall() {
            return lastCall;
        }

        public void setLastCall(long lastCall) {
            this.lastCall = lastCall;
        }

        @Override
        public int compareTo(RateLimit another) {
            if (limit > another.limit)
                return 1;
            else if (limit < another.limit)
                return -1;
            else
                return 0;
        }
    }

    /**
     * Signpost consumer for GET requests in signedHttpGetString; it differs from its parent only
     * in the oauth_timestamp it signs, which follows the server's clock rather than the device
     * clock.
     */
    public static class ReqestSigner extends DefaultOAuthConsumer {

        private static final long serialVersionUID = -7874485419605525319L;

        public ReqestSigner(String consumerKey, String consumerSecret) {
            super(consumerKey, consumerSecret);
        }

        // sign requests with the server-corrected timestamp
        @Override
        protected String generateTimestamp() {
            // getCorrectedCurrentTimestamp returns whole seconds; until a Date header has been
            // parsed the stored offset is 0, so the plain device time is signed.
            return String.valueOf(getCorrectedCurrentTimestamp());
        }
    }

    /**
     * One page of ids from a cursored ids endpoint plus the cursors that produced it; callers take
     * the ids in chunks through a moving position, by default 20 at a time, and can also read all
     * of them without disturbing that position.
     */
    public static final class UserIdsResult {
        public static final int MAX_ITEMS_POSSIBLE = 5000;
        /**
         * Default chunk size used by getIds() and hasNext().
         */
        public static final int MAX_ITEMS_PER_REQUEST = 20;

        /**
         * Index of the next id to hand out; getIds(int) advances it by the requested count, so it
         * can pass the array length on the last chunk.
         */
        int position = 0;
        /**
         * Both cursors stay -1 until the fetching method sets them; getBlocksIds, getFollowersIds
         * and getFriendsIds store the request cursor as prev and the response's next_cursor as
         * next.
         */
        long prevCursor = -1;
        long nextCursor = -1;

        long[] ids;

        public UserIdsResult(long[] ids) {
            this.ids = ids;

            // A null input becomes an empty array here, so the later methods can read ids.length
            // without a null check.
            if (ids == null)
                this.ids = new long[0];
        }

        /**
         * Walks every chunk from index 0 and copies them into one array, then puts back the saved
         * position, so a caller reading chunk by chunk is not moved. With 45 ids it copies chunks
         * of 20, 20 and 5 and stops when the fourth call returns an empty array.
         */
        public long[] getAllIds() {

            if (ids == null)
                return new long[0];

            // getIds moves position, so it is saved here and restored before returning.
            int old_position = position;
            position = 0;

            long[] ret = new long[ids.length];

            long[] members = getIds();

            int counter = 0;
            // Ends when getIds returns an empty array, which happens once position has reached or
            // passed the array length.
            while (members.length > 0) {
                for (int i = 0; i < members.length; i++) {
                    ret[counter++] = members[i];
                }
                members = getIds();
            }
            position = old_position;
            return ret;
        }

        /**
         * Boxes the result of getAllIds into a list sized to the full id count; the reading
         * position is left as it was.
         */
        public List<Long> getAllIdsList() {

            if (ids == null)
                return Collections.emptyList();

            List<Long> list = new ArrayList<Long>(ids.length);
            long[] orgids = getAllIds();
            for (long id : orgids)
                list.add(id);
            return list;
        }

        public long[] getIds() {
            return getIds(UserIdsResult.MAX_ITEMS_PER_REQUEST);
        }

        /**
         * Linear scan over all ids, independent of the reading position.
         */
        public boolean hasId(long id) {
            if (ids == null)
                return false;

            for (int i = 0; i < ids.length; i++)
                if (ids[i] == id)
                    return true;

            return false;
        }

        /**
         * True while unread ids remain. With 45 ids and position 40, end is capped from 60 to 45,
         * size is 5, so it returns true; at position 60 the first test returns false.
         */
        public boolean hasNext() {
            if (position >= ids.length) {
                return false;
            } else {
                int end = position + MAX_ITEMS_PER_REQUEST;
                if (end > ids.length)
                    end = ids.length;
                int size = end - position;
                if (size > 0)
                    return true;
                else
                    return false;
            }
        }

        /**
         * Copies ids from position up to position + max_items, capped at the array length, then
         * advances position by max_items. With 45 ids, position 40 and max_items 20 it returns 5
         * ids and leaves position at 60. A max_items of 0 returns an empty array without moving; a
         * negative value makes Arrays.copyOfRange throw IllegalArgumentException.
         */
        public long[] getIds(int max_items) {
            if (position >= ids.length) {
                return new long[0];
            } else {
                int end = position + max_items;
                if (end > ids.length)
                    end = ids.length;
                long[] result = Arrays.copyOfRange(ids, position, end);
                position += max_items;
                return result;
            }
        }

        public long getNextCursor() {
            return nextCursor;
        }

        public int getPosition() {
            return position;
        }

        public long getPrevCursor() {
            return prevCursor;
        }

        /**
         * Total number of ids held, not the number still unread.
         */
        public int getSize() {
            return ids.length;
        }

        /**
         * reset position to 0
         */
        public void resetPosition() {
            position = 0;
        }

        public void setNextCursor(long nextCursor) {
            this.nextCursor = nextCursor;
        }

        public void setPrevCursor(long prevCursor) {
            this.prevCursor = prevCursor;
        }

    }

    /**
     * Ten minutes in milliseconds (600,000), measured against the cache file's modification time
     * in apiGetCachable.
     */
    public static final int CACHE_TIMEOUT_TRENDS = 10 * 60 * 1000; // 10 min

    /**
     * Age limit, in milliseconds, for the cached list subscriptions read by getUsersSubscriptions.
     */
    public static final int CACHE_TIMEOUT_LISTS = 10 * 60 * 1000; // 10min
    /**
     * 100 minutes, 6,000,000 ms, for the cached trend location list in getLocationsForTrends.
     */
    public static final int CACHE_TIMEOUT_TREND_LOCATIONS = 100 * 60 * 1000;
    static final String TAG = "Twitter";
    private static final int connectTimeOutMilliSecs = 50000;
    public static final boolean ENABLE_DEBUG = false;
    /**
     * Filled by parseServerTimeStamp from the X-RateLimit-* headers; isRateLimited treats a
     * remaining count of exactly 0 as limited, and setAccount sets the count to 15 when the
     * account changes.
     */
    public static long server_rate_limit = -1;
    public static long server_rate_max = -1;
    public static long server_rate_reset = -1;
    /**
     * Server time in milliseconds from the last parsed Date header.
     */
    public static long server_time_stamp = -1;
    /**
     * Server milliseconds minus device milliseconds, recomputed in parseServerTimeStamp; a device
     * clock 5 s behind gives +5000, which getCorrectedCurrentTimestamp adds before signing.
     */
    public static long server_timestamp_difference = 0;
    private static final int timeOutMilliSecs = 50000;
    public static final String EMPTYSTRING = "";
    public static final String NULLSTRING = "null";
    public static final String DEFAULT_CHARSET = "utf-8";
    public static final int TWITTER_OPERATION_TIMEOUT = 12000;
    /**
     * Static map shared by all instances, keyed by the endpoint text between "1.1" and ".json" in
     * the URL, e.g. "/statuses/home_timeline" for ".../1.1/statuses/home_timeline.json".
     * extractRateLimitFromResponse adds entries, getRateLimits replaces all of them, and
     * setAccount clears it when the account object changes. HashMap does no locking of its own.
     */
    public static Map<String, RateLimit> RATE_LIMITS = new HashMap<String, RateLimit>();

    // cursor when receiving large user lists
    private static long current_cursor = -1;

    /**
     * Twelve hours in milliseconds: 3,600,000 × 12 = 43,200,000.
     */
    public static final long CHANNELS_CACHE_EXPIRE = 3600000L * 12L;

    private final static Header HTTP_USER_AGENT_HEADER = new BasicHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 2.0.50727)");

    /**
     * Shared by every instance: setAccount replaces it, and most calls read the account id,
     * username and credentials from it. It starts as an empty TwitterAccount.
     */
    public static TwitterAccount account = new TwitterAccount();

    /**
     * Date Formatter for parsing dates.
     */
    final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

    /**
     * Returns the value for the key as string, or null if it is missing.
     */
    protected static String optString(String key, JSONObject obj) {
        // JSONObject.opt yields null only for a missing key; a JSON null comes back as
        // JSONObject.NULL, whose toString gives the text "null".
        Object ret = obj.opt(key);

        return (ret == null) ? null : ret.toString();
    }

    /**
     * Cached result for isRateLimited, refreshed at most once per rateCheckIntervalMs (3000 ms),
     * with lastRateCheck holding the time of the last refresh.
     */
    boolean rateLimited;

    long lastRateCheck = 0;
    long rateCheckIntervalMs = 3000;
    /**
     * Set by setAccount from the account's username; getUserId looks this name up.
     */
    private String name;

    /**
     * Holds the account's OAuth token, copied in setAccount.
     */
    private String password;
    private OAuthKeys oAuthKeys;

    private boolean use_oauth;

    /**
     * Prefix for most endpoint URLs, which append paths such as "/users/show.json"; setAccount
     * replaces it with the account's API URL.
     */
    private String TWITTER_HOSTNAME = TwitterAccount.server("api.twitter.com");

    /**
     * Only the consumer keys are stored; the account and host come from the static account and
     * setAccount.
     */
    public TwitterApiWrapper(OAuthKeys oAuthKeys) {
        this.oAuthKeys = oAuthKeys;
    }

    /**
     * Puts the target id in the query string, e.g. url + "?id=123", and sends a signed DELETE
     * through the three-argument apiDelete with no body parameters.
     */
    private String apiDelete(String url, long target) {
        url += "?id=" + target;
        return apiDelete(url, true,null);
    }

    /**
     * Posts once and, if the reply still carries the JSON text of an "Invalid / used nonce" error,
     * waits 400 ms and posts again with a fresh signature; the second reply is returned whatever
     * it holds. Other failures arrive as TwitterException from signedHttpPost.
     */
    private String apiPost(String url, boolean useAuth, Map<String, String> params) {
        String ret = twitterPost(url, useAuth, params, null, oAuthKeys);

        if (ret != null && ret.contains("error\":\"Invalid / used nonce")) {
            UCLogger.i(TAG, "Invalid / used nonce - retry");
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                UCLogger.i(TAG, "Thread sleep for connection retry interrupted");
            }
            ret = twitterPost(url, useAuth, params, null, oAuthKeys);
        }
        return ret;
    }

    /**
     * Blocks a GET before it is sent when the cached quota for its endpoint is used up and the
     * reset time is still ahead, throwing reason 2 with a message naming the wait. Endpoints
     * missing from RATE_LIMITS always pass.
     */
    private void checkRateLimit(String url) throws IOException {
        // Cuts the map key from the URL: for ".../1.1/lists/show.json" it takes the text after
        // "1.1" up to ".json", "/lists/show". A URL without ".json" makes substring throw, which
        // signedHttpGetString reports as reason 1.
        String endpoint = url.substring(url.indexOf("1.1") + 3, url.indexOf(".json"));
        if (RATE_LIMITS.containsKey(endpoint)) {
            RateLimit limit = RATE_LIMITS.get(endpoint);
            long currTime = System.currentTimeMillis();

            // If the entry was stamped more than 120,000 ms (two minutes) ago, the request goes
            // through whatever the remaining count says, and the stamp is refreshed so the next
            // two minutes are checked normally again.
            if ((currTime - limit.getLastCall()) > (1000 * 120)) {
                UCLogger.e(TAG, "Forced retry intrval exceeded for " + endpoint);
                limit.setLastCall(currTime);
            } else if (limit.limit <= 0 && currTime < limit.resetTime) {
                // Rounds the wait up into buckets for analytics: 0 or 1 minute gives 1, 4 gives 5,
                // 7 gives 10 and anything over 10, e.g. 14, gives 15.
                int minutesLeft = (int) ((limit.resetTime - System.currentTimeMillis()) / 60000);
                int displayMinutes = 0;

                if (minutesLeft <= 1) {
                    displayMinutes = 1;
                } else if (minutesLeft <= 5) {
                    displayMinutes = 5;
                } else if (minutesLeft <= 10) {
                    displayMinutes = 10;
                } else {
                    displayMinutes = 15;
                }

                // Analytics events are sent only when the application instance is available.
                Application app = BridavikApplication.getApp();
                if (app != null) {
                    AnalyticsHelper.getInstance().event("Ratelimit", AnalyticsHelper.asMap("reset_time", displayMinutes, "area", endpoint));
                    AnalyticsHelper.getInstance().trackRateLimit(displayMinutes, endpoint);
                }

                UCLogger.e(TAG, "Rate limit detected for " + endpoint + " / @" + getAccount().getUsername());
                // Reason 2 is the rate-limit code used throughout this class; twitterGet and
                // signedHttpGetString pass it on without retrying.
                throw new TwitterException(getRateLimitMessage(endpoint, limit), 2);
            }
        }
    }

    /**
     * Lets 200 and 204 through and does nothing for an empty or unreadable error body. A body
     * mentioning a duplicate status throws reason 11, and otherwise the first entry of the
     * "errors" array with a non-empty "message" throws reason 0. Bodies that are not such JSON are
     * ignored, so the caller goes on to read the input stream, which fails for error codes.
     */
    private void checkResponse(HttpURLConnection http) throws IOException {
        int responseCode = http.getResponseCode();
        String responseMessage = http.getResponseMessage();

        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == 204) return;
        String errorBody = null;
        try {
            // A failure while reading the error stream leaves errorBody null, handled as an empty
            // body below.
            errorBody = getStringFromStream(http.getErrorStream());
        } catch (IOException e) {
        }
        if (TextUtils.isEmpty(errorBody)) return;
        if (errorBody.contains("Status is a duplicate")) {
            throw new TwitterException("Status is a duplicate", 11);
        }

        try {
            JsonObject jsonObject = new Gson().fromJson(errorBody, JsonObject.class);
            JsonElement errors = jsonObject.get("errors");
            if (errors != null) {
                JsonArray arrayErrors = errors.getAsJsonArray();
                // Only the first error is used; an empty array makes get(0) throw, which the catch
                // below swallows.
                JsonObject firstError = arrayErrors.get(0).getAsJsonObject();
                if (firstError != null && firstError.has("message")) {
                    String message = firstError.get("message").getAsString();
                    if (!TextUtils.isEmpty(message)) {
                        throw new TwitterException(message, 0);
                    }
                }
            }
        } catch (Exception ex) {
            // The catch-all also catches the TwitterException thrown a few lines up, so it is
            // rethrown here and only parsing failures are dropped.
            if (ex instanceof TwitterException) {
                throw ex;
            }
        }
    }

    /**
     * True when any message in the list has the given id or was created after the given timestamp;
     * a null argument switches its test off. && binds tighter than ||, so each pair is tested on
     * its own.
     */
    private boolean dmPageHasItem(List<DirectMessage> list, Long messageId, Long timestamp) {
        for (DirectMessage message : list) {
            if (messageId != null && message.getId() == messageId || timestamp != null && message.getCreatedAt() > timestamp) {
                return true;
            }
        }

        return false;
    }

    /**
     * Records the endpoint's quota from X-Rate-Limit-Remaining and X-Rate-Limit-Reset, stamping
     * lastCall with now; a reset header of 1000 s becomes 1,000,000 ms. A 429 reply then throws
     * reason 2 even without those headers, in which case the endpoint and entry are null and
     * getRateLimitMessage returns the general text.
     */
    private void extractRateLimitFromResponse(HttpURLConnection conn, String url) throws IOException {
        RateLimit rateLimit = null;
        String endpoint = null;
        if (conn.getHeaderField("X-Rate-Limit-Remaining") != null) {
            try {
                endpoint = url.substring(url.indexOf("1.1") + 3, url.indexOf(".json"));
                int limit = Integer.parseInt(conn.getHeaderField("X-Rate-Limit-Remaining"));
                long reset = Long.parseLong(conn.getHeaderField("X-Rate-Limit-Reset")) * 1000;
                RATE_LIMITS.put(endpoint, new RateLimit(limit, reset, endpoint, System.currentTimeMillis()));
            } catch (Exception ex) {
                UCLogger.e(TAG, "Can't get rate limit for " + url, ex);
            }
        }

        // getResponseCode can itself throw IOException, which passes to the caller.
        if (conn.getResponseCode() == 429) {
            // rate limited
            if (RATE_LIMITS.containsKey(endpoint)) {
                rateLimit = RATE_LIMITS.get(endpoint);
            }
            throw new TwitterException(getRateLimitMessage(endpoint, rateLimit), 2);
        }
    }

    private String filterReplyText(String text, List<String> userToExclude) {
        if (text != null) {
            if (userToExclude != null && !userToExclude.isEmpty()) {
                // Splitting on whitespace runs; a text with leading whitespace yields an empty
                // first word, which is skipped.
                String[] splitted = text.split("\\s+");
                if (splitted != null) {
                    String first;
                    for (String item : splitted) {
                        if (item.isEmpty()) {
                            continue;
                        }
                        first = item.substring(0, 1);
                        if (!first.equals("@")) {
                            break;
                        }

                        if (userToExclude.contains(item)) {
                            text = text.replace(item, "");
                        }
                    }
                }
            }
        }

        if (text != null) {
            // Trims the blank left where a leading mention was removed; this also runs when
            // nothing was excluded.
            text = text.trim();
        }

        return text;
    }

    // this method retreat the corrected current timeStamp
    public static long getCorrectedCurrentTimestamp() {
        UCLogger.i(TAG, "Server Timestamp: " + server_time_stamp + "Timestamp Before Correction: " + System.currentTimeMillis() + " After Correction: " + (System.currentTimeMillis() + server_timestamp_difference) + "Diff int:" + server_timestamp_difference);
        // Result is in seconds, as OAuth timestamps need: a device time of 1,000,000 ms with an
        // offset of +5,000 ms gives 1005.
        return (System.currentTimeMillis() + server_timestamp_difference) / 1000;
    }

    /**
     * Looks up an endpoint-specific string resource named "apicall" plus the endpoint in lower
     * case with "/" replaced by "_", so "/statuses/home_timeline" becomes
     * "apicall_statuses_home_timeline". Returns null with no endpoint, no application, no
     * resources or no such resource.
     */
    private String getRateLimitAlternativeMessage(String endpoint) {
        if (TextUtils.isEmpty(endpoint)) {
            return null;
        }

        endpoint = endpoint.toLowerCase();
        endpoint = endpoint.replaceAll("/", "_");

        Application app = BridavikApplication.getApp();
        if (app == null)
            return null;

        Resources r = app.getResources();
        if (r == null)
            return null;

        try {
            int resid = r.getIdentifier("apicall" + endpoint, "string", app.getPackageName());
            if (resid > 0) {
                return r.getString(resid);
            }
        } catch (Exception ex) {
            UCLogger.printStackTrace(ex);
        }

        return null;
    }

    /**
     * Builds the user-facing rate-limit text: English defaults, replaced by the localized strings
     * when resources load, then by the endpoint-specific template when one exists and the
     * RateLimit entry is known. The wait is in whole minutes: 300 s left gives 5 and the minutes
     * template fills the slot, while 119 s gives 1, which is not over 1, so "less than a minute"
     * is used.
     */
    private String getRateLimitMessage(String endpoint, RateLimit rateLimit) {
        String coreMsg = "Rate limit exceeded";
        String lessThanMinute = "less than a minute";
        String minuteTemplate = "%s minutes";

        Application app = BridavikApplication.getApp();
        if (app != null) {
            Resources r = app.getResources();
            if (r != null) {
                try {
                    coreMsg = r.getString(R.string.rate_error_general);
                    lessThanMinute = r.getString(R.string.general_less_than_minute);
                    minuteTemplate = r.getString(R.string.general_minutes_left);
                } catch (Exception ex) {
                    UCLogger.printStackTrace(ex);
                }
            }
        }

        if (!TextUtils.isEmpty(endpoint)){
            String alternativeVariant = getRateLimitAlternativeMessage(endpoint);
            if (!TextUtils.isEmpty(alternativeVariant)){
                if (rateLimit != null) {
                    long remainingSecondtes = (rateLimit.resetTime - System.currentTimeMillis()) / 1000;
                    long minutes = remainingSecondtes / 60;
                    if (minutes > 1) {
                        coreMsg = String.format(alternativeVariant, String.format(minuteTemplate, minutes));
                    } else {
                        coreMsg = String.format(alternativeVariant, lessThanMinute);
                    }
                }
            }
        }

        return coreMsg;
    }

    /**
     * Reads a whole Apache HttpEntity as UTF-8 text, unpacking gzip or deflate according to
     * Content-Encoding. Any failure is logged and the method returns what was set before it, the
     * empty string, and the entity is consumed in the finally block either way.
     */
    public static String getResponse(HttpEntity httpResponse) {
        StringBuffer ret = new StringBuffer(1024);
        String resp = "";

        UCLogger.i(TAG, "Response length: " + httpResponse.getContentLength());

        InputStreamReader in = null;
        try {
            if (httpResponse.getContentEncoding() != null && httpResponse.getContentEncoding().getValue().equals("gzip")) {
                in = new InputStreamReader(new GZIPInputStream(httpResponse.getContent()), "UTF-8");
            } else if (httpResponse.getContentEncoding() != null && httpResponse.getContentEncoding().getValue().equals("deflate")) {
                in = new InputStreamReader(new InflaterInputStream(httpResponse.getContent()), "UTF-8");
            } else {
                in = new InputStreamReader(httpResponse.getContent(), "UTF-8");
            }

            int read;
            char[] buff = new char[1024];
            // Reads at most 1023 chars per call; the loop ends at -1, the end of the stream.
            while ((read = in.read(buff, 0, 1023)) > 0) {
                if (read > 0) {
                    ret.append(buff, 0, read);
                }
            }
            resp = ret.toString();
        } catch (IOException e) {
            e.printStackTrace();

            UCLogger.i(TAG, "getResponse: " + e.toString());
        } catch (OutOfMemoryError e2) {
            e2.printStackTrace();
            // After an out-of-memory error, the partly read text is dropped and "" is returned.
            System.gc();
        } catch (Exception e3) {
            e3.printStackTrace();

            UCLogger.i(TAG, "getResponse: (Exception) " + e3.toString());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                httpResponse.consumeContent();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        UCLogger.i(TAG, "getResponse: " + resp);
        return resp;
    }

    /**
     * Reads the "ids" array of an ids response into a long array; a missing array gives an empty
     * array, and text that is not a JSON object throws reason 4.
     */
    private long[] parseIds(String data) {
        try {
            JSONObject json = new JSONObject(data);

            JSONArray ids = json.optJSONArray("ids");

            if (ids == null) {
                return new long[0];
            }

            int len = ids.length();

            long[] out = new long[len];

            for (int i = 0; i < len; i++)
                out[i] = ids.getLong(i);

            return out;

        } catch (JSONException e) {
            e.printStackTrace();

            throw new TwitterException(e.getMessage(), 4);
        }
    }

    private long parseNextCursor(String data) {
        try {
            // A missing next_cursor reads as 0, the value the paging loop in getAllMutedUsers
            // treats as the last page.
            return new JSONObject(data).optLong("next_cursor", 0);
        } catch (JSONException e) {
            throw new TwitterException(e.getMessage(), 4);
        }
    }

    /**
     * Parses the Date header into server_time_stamp and derives the clock offset used for signing,
     * then copies the X-RateLimit-* headers into the static server_rate fields. Every exception is
     * swallowed, so a bad header never fails the request.
     */
    private void parseServerTimeStamp(HttpURLConnection con) {
        try {
            String time = con.getHeaderField("Date");
            if (!TextUtils.isEmpty(time)) {
                // SimpleDateFormat's Z pattern expects a numeric zone, so the zone names GMT and
                // UTC are turned into "+0000" before parsing.
                time = time.replace("GMT", "+0000").replace("UTC", "+0000");
                synchronized (DATE_FORMAT) {
                    java.util.Date date = DATE_FORMAT.parse(time);
                    server_time_stamp = date.getTime();
                }
            }

            // Recomputed on each call from the stored server time, including when the header was
            // missing and the stored value is from an earlier response.
            server_timestamp_difference = server_time_stamp - System.currentTimeMillis();
            UCLogger.i(TAG, "Server Difference: " + server_timestamp_difference);

            String limit = con.getHeaderField("X-RateLimit-Limit");
            if (!TextUtils.isEmpty(limit)) {
                // Integer.parseInt gives an int, widened into the static long field.
                server_rate_max = Integer.parseInt(limit);
            }

            String rate1 = con.getHeaderField("X-RateLimit-Remaining");
            if (!TextUtils.isEmpty(rate1)) {
                server_rate_limit = Integer.parseInt(rate1);
            }

            String rate2 = con.getHeaderField("X-RateLimit-Reset");
            if (!TextUtils.isEmpty(rate2)) {
                // Kept as sent in the header, without the ×1000 applied in
                // extractRateLimitFromResponse.
                server_rate_reset = Long.parseLong(rate2);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Scans the raw reply for known error texts before parsing: the 503 text throws reason 7, "Not
     * found" and suspension throw reason 5, and the over-capacity page throws reason 9. Otherwise
     * the JSON becomes a User; an embedded "status" object is attached as its tweet, and a failure
     * there is only logged. Text that is not JSON throws reason 1.
     */
    private User parseUserJson(String data) {
        if (data.contains("HTTP Server Error 503 / No available server to handle this request")) {
            throw new TwitterException("No available server to handle this request", 7);
        }

        // user not found
        if (data.contains("\"error\":\"Not found\"")) {
            throw new TwitterException(data, 5);
        }

        if (data.contains("Twitter / Over capacity")) {
            throw new TwitterException(data, 9);
        }

        if (data.contains("\"error\":\"User has been suspended")) {
            throw new TwitterException(data, 5);
        }

        try {
            JSONObject json = new JSONObject(data);

            User u = new User(json, null);

            if (json.has("status")) {
                try {
                    u.tweet = Tweet.createFromJson(json.getJSONObject("status"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return u;
        } catch (JSONException e) {
            throw new TwitterException(e.toString(), 1);
        }
    }

    /**
     * Performs one signed GET and returns the body. It first checks the local quota, signs with
     * the current account's token, connects, turns 410 into reason 15, records rate limits and
     * server time, then reads the stream. The outer catches map failures: unknown host and other
     * I/O errors give reason 1, a 404 gives reason 3, and TwitterException reasons 2, 13 and 15
     * pass unchanged while other reasons are re-thrown with a generic message.
     */
    private String signedHttpGetString(String url2, Map<String, String> params) throws TwitterException {

        UCLogger.i("ApiLog", url2);

        try {
            checkRateLimit(url2);

            ConnectionBuilder cb = new ConnectionBuilder(url2);

            // A new consumer per call so the oauth_timestamp and nonce are generated for this
            // request with the corrected clock.
            AbstractOAuthConsumer consumer = new ReqestSigner(oAuthKeys.getConsumerKey(), oAuthKeys.getConsumerSecret());
            consumer.setTokenWithSecret(getAccount().getOAUTHToken(), getAccount().getOAUTHSecret());

            cb.setConsumer(consumer);
            cb.addParameters(params);
            cb.setHttpMethod("GET");
            cb.setChunkLength(1024);

            HttpURLConnection con = cb.create();

            boolean isTimeStampError = false;

            try {
                con.connect();

                UCLogger.i(TAG, "HttpResponseCode: " + con.getResponseCode() + " " + con.getResponseMessage());

                // A 410 reply is reported as reason 15, which twitterGet passes on without
                // retrying.
                if (con.getResponseCode() == 410) {
                    throw new TwitterException("Twitter has just turned off API v1.", 15);
                }

                // update rate limit
                extractRateLimitFromResponse(con, url2);
                parseServerTimeStamp(con);

                // HttpURLConnection throws FileNotFoundException here for a 404 and IOException
                // for other error codes, which the catches below map to reasons 3 and 1.
                InputStreamReader in = new InputStreamReader(con.getInputStream());

                StringBuilder buf = new StringBuilder();

                char[] read = new char[1024]; // read 1k blocks

                int i = 0;

                while ((i = in.read(read, 0, read.length)) != -1)
                    buf.append(read, 0, i);

                in.close();

                String result = buf.toString();

                return result;

            } finally {
                String err = null;

                try {
                    err = toString(con.getErrorStream(), null);

                    UCLogger.i(TAG, "Error: " + err);

                    // On a timestamp error the clock offset is re-read from this response, so the
                    // retry in twitterGet signs with the server's time; the 401 check below is
                    // then skipped and the original I/O error surfaces as reason 1.
                    if (err != null && err.contains("Timestamp out of bounds")) {
                        isTimeStampError = true;
                        parseServerTimeStamp(con);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (((con.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) && (isTimeStampError == false)))
                    throw new TwitterException("Authorization failed.", 13);

                con.disconnect();

                // The rate-limit text in an error body becomes reason 2 after the connection is
                // closed.
                if (err != null && err.contains("Rate limit exceeded.")) {
                    throw new TwitterException("Rate limit exceeded.", 2);
                }
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();

            UCLogger.i(TAG, "!!! java.net.UnknownHostException " + e.getMessage());
            throw new TwitterException("Could not connect to " + url2 + ":\n" + e.toString(), 1);
        } catch (FileNotFoundException e) {

            UCLogger.e(TAG, "404 not found: " + url2);

            throw new TwitterException("404 Not found.", 3);
        } catch (TwitterException e) {
            UCLogger.i(TAG, "TwitterException on " + url2);
            if (e.getReason() == 2 ||
                    e.getReason() == 13 ||
                    e.getReason() == 15) {
                throw e;
            } else {
                throw new TwitterException("Could not get " + url2, e.getReason());
            }
        } catch (InterruptedIOException e) {
            e.printStackTrace();

            UCLogger.i(TAG, "!!! IntgerruptedIOException " + e.getMessage());
            throw new TwitterException("Could not connect to " + url2 + ":\n" + e.toString(), 1);
        } catch (IOException e) {
            e.printStackTrace();

            UCLogger.i(TAG, "!!! IOException " + e.getMessage());
            throw new TwitterException("Could not connect to " + url2 + ":\n" + e.toString(), 1);
        } catch (Exception e) {
            UCLogger.i(TAG, "!!! Exception " + e.toString());
            throw new TwitterException("Could not connect to " + url2 + ":\n" + e.getMessage(), 1);
        }
    }

    /**
     * Returns users in the order of ids, dropping users whose id is not in the array; an id listed
     * twice yields the matching user twice. The nested loops cost ids × users comparisons.
     */
    private List<User> sortUsers(long[] ids, List<User> userList) {
        List<User> outuser = new ArrayList<User>();

        for (int i = 0; i < ids.length; i++) {
            long cur = ids[i];

            for (User user : userList)
                if (user.getId() == cur)
                    outuser.add(user);
        }

        return outuser;

    }

    /**
     * Returns a GET body from a file cache when the cached copy is non-empty and younger than
     * maxage ms, otherwise fetches with twitterGet and writes the body to the file. With maxage
     * 600,000 a file written five minutes ago is a hit. Write failures are ignored, so the body is
     * still returned uncached.
     */
    public String apiGetCachable(String url, Map<String, String> params, boolean useAuth, long maxage) {
        // The cache file name is the MD5 of the URL and params, so calls with the same URL and
        // different params use separate entries.
        File cached = new File(ImageCache2.IMAGE_CACHE_PATH + "/" + SimpleMD5.MD5(url + (params == null ? "" : params.toString())));

        if (cached.exists()) {
            if (cached.length() > 0) {
                if ((System.currentTimeMillis() - cached.lastModified()) < maxage) {
                    try {
                        InputStream in = new FileInputStream(cached);

                        String ret = toString(in, null);

                        in.close();

                        UCLogger.i(TAG, "Cache hit: " + url);

                        return ret;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // twitterGet throws on failure, so nothing is written to the cache when the request fails.
        String result = twitterGet(url, params, useAuth);

        try {
            FileOutputStream fos = new FileOutputStream(cached);

            // getBytes() uses the platform default charset to write the body to the cache file.
            fos.write(result.getBytes());

            fos.close();
        } catch (IOException e) {
        }

        return result;
    }

    /**
     * Follows the given screen name and returns the followed user from the reply. requireNonNull
     * throws NullPointerException for a null name before any request is made; a reply that is not
     * JSON throws TwitterException.
     */
    public User befriend(String name) throws TwitterException {
        Objects.requireNonNull(name);
        Map<String, String> post = asMap();
        post.put("screen_name", name);
        String t = apiPost(this.getTWITTER_HOSTNAME() + "/friendships/create.json", true, post);
        UCLogger.i("TwitterAPi", "beFriend: " + t);
        try {
            return new User(new JSONObject(t), null);
        } catch (JSONException e) {
            throw new TwitterException(e);
        }

    }

    /**
     * Blocks by screen name, the value of id being sent as screen_name, and asks for a reply
     * without entities or status; the reply is parsed into the blocked User.
     */
    public User blockUser(String id) throws TwitterException {

        Map<String, String> map = HttpTransport.asMap(
                "screen_name", id,
                "include_entities", "false",
                "skip_status", "true"
        );
        String response = apiPost(this.getTWITTER_HOSTNAME() + "/blocks/create.json", true, map);
        try {
            return new User(new JSONObject(response), null);
        } catch (JSONException e) {
            throw new TwitterException(e);
        }

    }

    /**
     * Unfollows by screen name and returns the user from the reply; reply text that is not JSON
     * throws TwitterException.
     */
    public User breakFriendship(String name) throws TwitterException {

        Map<String, String> post = asMap();
        post.put("screen_name", name);

        String t = apiPost(this.getTWITTER_HOSTNAME() + "/friendships/destroy.json", true, post);
        try {
            return new User(new JSONObject(t), null);
        } catch (JSONException e) {
            throw new TwitterException(e);
        }

    }

    /**
     * Polls the media upload STATUS command until processing ends, returning SUCCESS for
     * "succeeded" and FAILED for "failed". Between polls it sleeps check_after_secs × 1000 ms, so
     * 5 gives 5000 ms, and any other state keeps the previous wait, initially 1000 ms. After 100
     * polls, or with an id of 0 or less where no request is made, it returns SUCCESS.
     */
    public NativeImage.MEDIA_UPLOAD_STATUS checkMediaStatus(long mediaActualId) throws Exception {
        // allow for some itiration in case of error.  Keep commands from spamming
        int count = 0;
        String string_url = TwitterAccount.server("upload.twitter.com") + "/1.1/media/upload.json";
        Map<String, String> params = new HashMap<>();
        params.put("command", "STATUS");
        params.put("media_id", String.valueOf(mediaActualId));
        long after_secs = 1000;
        while (count < 100 && mediaActualId > 0) {
            String response = twitterGet(string_url, params, true);
            JSONObject jobject = new JSONObject(response);
            // A reply without processing_info makes getJSONObject throw JSONException, which
            // passes to the caller.
            String processingState = jobject.getJSONObject("processing_info").getString("state");
            if (processingState.equalsIgnoreCase("succeeded")) {
                return NativeImage.MEDIA_UPLOAD_STATUS.SUCCESS;
            } else if (processingState.equalsIgnoreCase("in_progress")) {
                after_secs = jobject.getJSONObject("processing_info").getInt("check_after_secs") * 1000;
            } else if (processingState.equalsIgnoreCase("failed")) {
                return NativeImage.MEDIA_UPLOAD_STATUS.FAILED;

            }

            Thread.sleep(after_secs);
            count++;
        }
        return NativeImage.MEDIA_UPLOAD_STATUS.SUCCESS;

    }


    /**
     * Likes the tweet with the given id and returns it as parsed from the reply; any failure,
     * including a non-JSON reply, is wrapped in TwitterException.
     */
    public Tweet createFavorite(long id) {

        Map<String, String> post = asMap();
        Tweet tweet = null;

        try {
            post.put("id", String.valueOf(id));
            post.put("tweet_mode", "extended");

            String string_url = getTWITTER_HOSTNAME() + "/favorites/create.json";
            String t = apiPost(string_url, true, post);

            tweet = Tweet.createFromJson(new JSONObject(t));

            return tweet;
        } catch (Exception e) {
            throw new TwitterException(e);
        }
    }

    /**
     * Deletes a list identified by slug and owner screen name, sending a POST that carries
     * _method=DELETE as a parameter; the reply is not inspected, so only exceptions from apiPost
     * report failure.
     */
    public void deleteList(TwitterList list) {

        Map<String, String> post = HttpTransport.asMap("_method", "DELETE");

        post.put("slug", list.getListname());
        post.put("owner_screen_name", list.getListowner());

        String result = apiPost(this.getTWITTER_HOSTNAME() + "/lists/destroy.json", true, post);
    }

    public boolean destroyDirectMessage(long messageId) {
        String url = getTWITTER_HOSTNAME() + "/direct_messages/events/destroy.json";
        // Sent as a DELETE with the id in the query string; signedHttpPost clears the body
        // parameters for this URL.
        String result = apiDelete(url, messageId);
        // An empty body (204) or an exact body "ok" counts as deleted; any other body returns false.
        return result.isEmpty() || result.equals("ok");
    }

    /**
     * Removes a like; the reply is ignored and any exception is wrapped in a new TwitterException.
     */
    public void destroyFavorite(long id) {
        Map<String, String> post = asMap();
        try {
            post.put("id", String.valueOf(id));
            String string_url = getTWITTER_HOSTNAME() + "/favorites/destroy.json";
            String t = apiPost(string_url, true, post);
        } catch (Exception e) {
            throw new TwitterException(e);
        }
    }

    /**
     * Deletes one of the account's tweets by id in the URL path; the reply is scanned only for the
     * text about another user's status, and otherwise true is returned, so other failures arrive
     * as exceptions from apiPost.
     */
    public boolean destroyTweet(long id) throws TwitterException {
        Map<String, String> post = asMap();
        String t = apiPost(this.getTWITTER_HOSTNAME() + "/statuses/destroy/" + id + ".json", true, post);

        if (t.contains("You may not delete another user's status.")) {
            throw new TwitterException("You may not delete another user's status.");
        }

        return true;
    }

    /**
     * Pages through the muted-user list for the given account, starting at cursor -1 and following
     * next_cursor until it is 0. The account is switched for the duration and restored in finally;
     * when the two objects differ, each switch also clears RATE_LIMITS through setAccount.
     */
    public List<User> getAllMutedUsers(TwitterAccount acct) throws TwitterException {

        TwitterAccount old = getAccount();
        setAccount(acct);

        try {
            List<User> userList = new ArrayList<User>();
            long cursor = -1;
            do {
                Map<String, String> params = HttpTransport.asMap("cursor", cursor,
                        "skip_status", true, "include_entities", false);
                String it = twitterGet(this.getTWITTER_HOSTNAME() + "/mutes/users/list.json", params, true);
                try {
                    JSONObject jobj = new JSONObject(it);
                    cursor = jobj.getLong("next_cursor");
                    userList.addAll(User.getUsers(it));
                } catch (JSONException e) {
                    // A page that is not JSON, or lacks next_cursor, throws reason 4 and stops the
                    // paging.
                    throw new TwitterException("Can't parse JSON", 4);
                }
            } while (cursor != 0);
            return userList;
        } finally {
            setAccount(old);
        }


    }

    /**
     * Fetches one page of blocked user ids for the given cursor; the authorization flag is passed
     * through to twitterGet.
     */
    public UserIdsResult getBlocksIds(long cursor, boolean authorization) throws TwitterException {
        Map<String, String> map = HttpTransport.asMap("cursor", String.valueOf(cursor));

        String url = this.getTWITTER_HOSTNAME() + "/blocks/ids.json";

        String data = twitterGet(url, map, authorization);
        long[] ids = parseIds(data);

        UserIdsResult result = new UserIdsResult(ids);
        result.setPrevCursor(cursor);
        // The next cursor comes from this response.
        result.setNextCursor(parseNextCursor(data));

        return result;
    }

    public List<DirectMessage> getDirectMessages() throws TwitterException {
        return getDirectMessages(null);
    }

    /**
     * Fetches the static account's own likes, using its username as screen_name and its account id
     * for the tweets.
     */
    public List<Tweet> getFavorites() throws TwitterException {
        int uid = account.getAccountId();
        String url = getTWITTER_HOSTNAME() + "/favorites/list.json";
        Map<String, String> params = new HashMap<>();
        params.put("screen_name", account.getUsername());
        params.put("tweet_mode", "extended");
        String resp = twitterGet(url, params, true);
        return Tweet.getTweets(resp, uid);
    }

    /**
     * Fetches one page of follower ids for username; the authorization flag comes from whether the
     * static account has credentials.
     */
    public TwitterApiWrapper.UserIdsResult getFollowersIds(long cursor, String username) throws TwitterException {

        Map<String, String> map = asMap("screen_name", username, "cursor", String.valueOf(cursor));

        String url = this.getTWITTER_HOSTNAME() + "/followers/ids.json";

        String data = twitterGet(url, map, account.hasCredentials());
        long[] ids = parseIds(data);

        TwitterApiWrapper.UserIdsResult result = new TwitterApiWrapper.UserIdsResult(ids);
        result.setPrevCursor(cursor);
        result.setNextCursor(parseNextCursor(data));

        return result;
    }

    /**
     * Fetches one page of ids the user follows, for the given cursor.
     */
    public UserIdsResult getFriendsIds(long cursor, String username, boolean useAuth) throws TwitterException {

        Map<String, String> map = asMap("screen_name", username, "cursor", String.valueOf(cursor));

        String url = this.getTWITTER_HOSTNAME() + "/friends/ids.json";

        String data = twitterGet(url, map, useAuth);
        long[] ids = parseIds(data);

        UserIdsResult result = new UserIdsResult(ids);
        result.setPrevCursor(cursor);
        result.setNextCursor(parseNextCursor(data));

        return result;
    }

    /**
     * Splits a list URI into its slug and owner, fetches that list and returns it; a null or empty
     * reply, or one that is not JSON, gives null instead of an exception.
     */
    public TwitterList getList(String listname, boolean useAuth) {
        Map<String, String> params = asMap(
                "slug", TwitterList.getListNameFromUri(listname),
                "owner_screen_name", TwitterList.getListOwnerFromUri(listname)
        );

        String ret = twitterGet(this.getTWITTER_HOSTNAME() + "/lists/show.json", params, useAuth);

        if (ret == null || ret.length() == 0) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(ret);
            return new TwitterList(json, getAccount());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches 20 tweets of a list. With since > 0, scrolling up asks for tweets up to that id
     * (max_id) and scrolling down for tweets newer than it (since_id); with since of 0 or less
     * neither is sent. Error texts in the reply map to reason 3 for "Not found" and 6 for "Not
     * authorized".
     */
    public List<Tweet> getListTimeline(TwitterList list, long since, boolean scrollUp) throws TwitterException {
        int uid = account.getAccountId();
        Integer count = 20;

        Map<String, String> params = null;

        if (scrollUp) {
            if (since > 0) {
                params = asMap("count", count, "slug", list.getListname(), "owner_screen_name", list.getListowner());
                params.put("max_id", String.valueOf(since));
            } else {
                params = asMap("count", count, "slug", list.getListname(), "owner_screen_name", list.getListowner());
            }
        } else {
            if (since > 0) {
                params = asMap("count", count, "slug", list.getListname(), "owner_screen_name", list.getListowner());
                params.put("since_id", String.valueOf(since));
            } else {
                params = asMap("count", count, "slug", list.getListname(), "owner_screen_name", list.getListowner());
            }
        }

        params.put("tweet_mode", "extended");

        String ret;
        try {
            ret = twitterGet(this.getTWITTER_HOSTNAME() + "/lists/statuses.json", params, true);
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw new TwitterException("Connection failed.", 1);
        }

        if (ret.contains("error\":\"Not found")) {
            throw new TwitterException("Not found", 3);
        }

        if (ret.contains("error\":\"Not authorized")) {
            throw new TwitterException("Not authorized", 6);
        }

        return Tweet.getTweets(ret, uid);
    }

    /**
     * Returns the locations that have trends, cached for 100 minutes, classified as country, city
     * or worldwide and sorted by TrendingLocation's ordering. A parse error stops the loop and
     * returns the locations read so far, unsorted.
     */
    public List<TrendingLocation> getLocationsForTrends() {
        String url = "/trends/available.json";

        String output = apiGetCachable(getTWITTER_HOSTNAME() + url, null, account.hasCredentials(),
                CACHE_TIMEOUT_TREND_LOCATIONS);


        List<TrendingLocation> temp = new ArrayList<TrendingLocation>();

        try {
            JSONArray resultArrays = new JSONArray(output);
            for (int i = 0; i < resultArrays.length(); i++) {
                JSONObject object = resultArrays.getJSONObject(i);
                TrendingLocation trendingLocation = new TrendingLocation(
                        object.getString("countryCode"),
                        object.getLong("woeid"),
                        object.optLong("parentid"),
                        object.getString("country"),
                        object.getString("name"));
                // "Country" places get TYPE_COUNTRY, everything else TYPE_CITY, then "Supername" is
                // lowered to TYPE_WORLDWIDE, presumably so it sorts first.
                if (resultArrays.getJSONObject(i).getJSONObject("placeType").getString("name").equalsIgnoreCase("Country")) {
                    trendingLocation.setType(TrendingLocation.TYPE_COUNTRY);
                } else {
                    trendingLocation.setType(TrendingLocation.TYPE_CITY);
                }

                if (resultArrays.getJSONObject(i).getJSONObject("placeType").getString("name").equalsIgnoreCase("Supername")) {
                    trendingLocation.setType(TrendingLocation.TYPE_WORLDWIDE);
                }

                temp.add(trendingLocation);
            }
            Collections.sort(temp);
        } catch (JSONException e) {
            UCLogger.i(TAG, e.toString());
        }
        return temp;
    }

    /**
     * Fetches the newest mentions of the account with entities and full-length text.
     */
    public List<Tweet> getMentions(boolean scrollUp) throws TwitterException {
        int uid = account.getAccountId();
        Map<String, String> map = HttpTransport.asMap("include_entities", "true");
        map.put("tweet_mode", "extended");
        String resp = twitterGet(this.getTWITTER_HOSTNAME() + "/statuses/mentions_timeline.json", map, true);
        return Tweet.getTweets(resp, uid, scrollUp);
    }

    /**
     * Fetches mentions older than id; max_id is inclusive, so id - 1 leaves out the tweet the
     * caller already has. A locked-account error gets one retry after 2 s; any other
     * TwitterException is wrapped in a new one.
     */
    public List<Tweet> getMentionsBefore(int count, long id, boolean scrollUp) throws TwitterException {

        Map<String, String> map = asMap("max_id", id - 1, "count", count, "include_entities", "true");
        map.put("tweet_mode", "extended");

        int uid = account.getAccountId();

        try {
            String next = twitterGet(this.getTWITTER_HOSTNAME() + "/statuses/mentions_timeline.json", map, true);
            return Tweet.getTweets(next, uid);
        } catch (TwitterException e) {

            if (e.toString().contains("This account is locked due to too many failed login attempts")) {
                {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                    String next = twitterGet(this.getTWITTER_HOSTNAME() + "/statuses/mentions_timeline.json", map, true);
                    return Tweet.getTweets(next, uid, scrollUp);
                }
            } else {
                throw new TwitterException(e);
            }
        }
    }

    /**
     * Converts the id list to a long array and delegates; null or empty input returns an empty
     * list with no request, and a null element throws NullPointerException while unboxing.
     */
    public List<User> getMultipleUsers(List<Long> idList, long cursor, boolean sort) throws TwitterException {
        if ((idList == null) || (idList.size() == 0)) {
            return Collections.emptyList();
        }

        long[] ids = new long[idList.size()];

        int i = 0;

        for (Long id : idList)
            ids[i++] = id;

        return getMultipleUsers(ids, cursor, sort);

    }

    /**
     * Reads photo size limit, media count and characters reserved per media link from
     * help/configuration without retry. Any failure gives a configuration built with -1 values,
     * which callers can test for.
     */
    public TwitterMediaConfiguration getNativeMediaConfiguration() {
        TwitterMediaConfiguration configuration = null;

        try {
            configuration = new TwitterMediaConfiguration();

            String data = apiGetNoRetry(this.getTWITTER_HOSTNAME() + "/help/configuration.json", null, true);


            JSONObject json = new JSONObject(data);
            configuration.setMaxMediaSize(json.getLong("photo_size_limit"));
            configuration.setMaxMediaCount(json.getInt("max_media_per_upload"));
            configuration.setMediaUrlLength(json.getInt("characters_reserved_per_media"));

            UCLogger.i(TAG, "Updated native image configuration OK");
        } catch (Exception e) {
            UCLogger.i(TAG, "Error getting calling help/configuration.json");
            configuration = new TwitterMediaConfiguration(-1, -1L, -1);
        }

        return configuration;

    }

    /**
     * Searches points of interest near the coordinates, at most 20, through a signed GET without
     * twitterGet's retry; a "Not authorized" reply throws reason 6.
     */
    public List<Place> getPlaces(double lat, double lon) {
        Map<String, String> params = asMap(
                "lat", String.valueOf(lat),
                "long", String.valueOf(lon),
                "granularity", "poi",
                "max_results", "20"
        );

        String resp = signedHttpGetString(this.getTWITTER_HOSTNAME() + "/geo/search.json", params);

        if (resp.contains("error\":\"Not authorized")) {
            throw new TwitterException("Not authorized", 6);
        }

        return Place.getPlaces(resp);
    }

    /**
     * Returns the banner image URL for a user: widths of 320 or less get the "mobile" size and
     * wider screens "mobile_retina". The username is appended to the query without encoding, and
     * any failure is logged and returns null.
     */
    public String getProfileBackgroundUrl(String username, int deviceWidth) {

        String backgroundUrl = TwitterAccount.server("api.twitter.com") + "/1.1/users/profile_banner.json?screen_name=" + username;
        try {
            String respons = signedHttpGetString(backgroundUrl, null);
            JSONObject jsonObject = new JSONObject(respons);
            JSONObject jsonSize = jsonObject.getJSONObject("sizes");
            if (deviceWidth <= 320) {
                JSONObject jsonURL = jsonSize.getJSONObject("mobile");
                return jsonURL.getString("url");
            } else {
                JSONObject jsonURL = jsonSize.getJSONObject("mobile_retina");
                return jsonURL.getString("url");
            }
        } catch (Exception ex) {
            UCLogger.e(TAG, "error getting background banner for profile", ex);
            return null;
        }
    }

    /**
     * Replaces RATE_LIMITS with every limit from rate_limit_status, keyed by the resource names in
     * the reply. The map is cleared before parsing, so a parse error leaves only the entries read
     * so far. These entries keep lastCall 0, so the first checkRateLimit for each one always
     * passes and stamps the time.
     */
    public void getRateLimits() {
        // get all rate limits
        String url = getTWITTER_HOSTNAME() + "/application/rate_limit_status.json";

        String resp = twitterGet(url, null, true);
        try {
            JSONObject json = new JSONObject(resp);

            JSONObject resources = json.getJSONObject("resources");

            Iterator<String> appendix = resources.keys();
            RATE_LIMITS.clear();
            while (appendix.hasNext()) {
                JSONObject curApp = resources.getJSONObject(appendix.next());

                Iterator<String> areas = curApp.keys();
                while (areas.hasNext()) {
                    String area = areas.next();
                    JSONObject curApi = curApp.getJSONObject(area);

                    RateLimit rl = new RateLimit(curApi.getInt("remaining"), curApi.getLong("reset"), area);
                    RATE_LIMITS.put(area, rl);
                }
            }
        } catch (JSONException e) {
            UCLogger.e("Twitter", "Cant parse rate limits", e);
        } catch (Exception e) {
            UCLogger.e("Twitter", "Unexpected error", e);
        }
    }

    /**
     * Fetches related results for a tweet and keeps only tweets with an id greater than replyId,
     * sorted; a TwitterException or JSON error is logged and an empty list is returned.
     */
    public List<Tweet> getRelated(long replyId) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put("include_entities", "1");
            String respose = twitterGet(this.getTWITTER_HOSTNAME() + "/related_results/show/" + replyId + ".json",
                    params, true);

            JSONArray results = new JSONArray(respose);
            if (results.length() > 0) {
                JSONArray result = results.getJSONObject(0).getJSONArray("results");

                List<Tweet> twttieList = new ArrayList<Tweet>();
                for (int i = 0; i < result.length(); i++) {
                    Tweet tweet = Tweet.createFromJson(result.getJSONObject(i).getJSONObject("value"));
                    if (tweet.id > replyId) {
                        twttieList.add(tweet);
                    }
                }
                Collections.sort(twttieList);
                return twttieList;
            }
        } catch (TwitterException e) {
            UCLogger.e("Twitter", "", e);
        } catch (JSONException jex) {
            UCLogger.e("Twitter", "json exception", jex);
        }
        return new ArrayList<Tweet>();
    }

    /**
     * Calls the v1 retweeted_by_user endpoint; the screen name goes in the id parameter and the id
     * argument is sent as the page number.
     */
    public List<Tweet> getRetweeted_by_user(long id, String screenname) throws TwitterException {

        int userid = account.getAccountId();
        String url = TwitterAccount.server("api.twitter.com") + "/1/statuses/retweeted_by_user.json?tweet_mode=extended";

        Map<String, String> params = asMap("id", screenname, "page", "" + id);

        String output = twitterGet(url, params, true);

        return Tweet.getTweets(output, userid);
    }

    /**
     * Fetches the account's tweets that others retweeted. The given account becomes the current
     * one and stays so after the call; since_id and max_id are sent only when greater than 0.
     */
    public List<Tweet> getRetweets_of_me(TwitterAccount twitterAccount, long id, long maxId) throws TwitterException {
        setAccount(twitterAccount);

        Map<String, String> map = new HashMap<String, String>();
        String url = this.getTWITTER_HOSTNAME() + "/statuses/retweets_of_me.json";

        int userid = account.getAccountId();

        if (id > 0)
            map.put("since_id", String.valueOf(id));

        if (maxId > 0) {
            map.put("max_id", String.valueOf(maxId));
        }

        map.put("tweet_mode", "extended");

        String output = twitterGet(url, map, true);

        return Tweet.getTweets(output, userid);
    }

    /**
     * Searches users 20 per page; start counts from 0, so start 0 requests page 1. For non-Twitter
     * accounts the query string is built by hand with the one-argument URLEncoder.encode, which
     * uses the platform default charset.
     */
    public List<User> getSearchUsers(long start, String users) throws TwitterException {

        if (account.isTwitter()) {
            Map<String, String> map = asMap("per_page", "20", "q",
                    users, "page", "" + (start + 1));

            String output = twitterGet(this.getTWITTER_HOSTNAME() + "/users/search.json", map, true);

            return User.getUsers(output);
        } else {
            String string_url = this.getTWITTER_HOSTNAME()
                    + "/users/search.json?per_page=20&q="
                    + URLEncoder.encode(users) + "&page=" + (start + 1);

            String output = twitterGet(string_url, null, true);

            return User.getUsers(output);

        }
    }

    /**
     * Builds the headers for the JSON variant of verify_credentials.
     */
    public Map<String, String> getSignatureHeadersMap(TwitterAccount twitterAccount) {
        return getSignatureHeadersMap(twitterAccount, false);
    }

    @Deprecated
    public List<Tweet> getTrends() {
        // Asks for trends of woeid 1.
        return getTrends(1);
    }

    /**
     * Fetches one tweet by id with full-length text; a reply that is not JSON throws
     * TwitterException.
     */
    public Tweet getTweet(long id) throws TwitterException {

        Map<String, String> params = HttpTransport.asMap("tweet_mode", "extended");

        String response = twitterGet(this.getTWITTER_HOSTNAME() + "/statuses/show/" + id + ".json", params, true);

        try {
            return Tweet.createFromJson(new JSONObject(response));
        } catch (JSONException e) {
            throw new TwitterException(e);
        }
    }

    public long getUserId() {
        // Costs one users/show request by the stored username on each call.
        return show(getName()).id;
    }

    /**
     * createTwitterUrl turns "/lists/list" into host + "/lists/list.json"; the lists are tied to
     * the current account.
     */
    public List<TwitterList> getUserLists(String screenName) {
        String url = this.createTwitterUrl("/lists/list");

        Map<String, String> params = asMap("screen_name", screenName);

        String textList = twitterGet(url, params, true);

        return TwitterList.getLists(textList, getAccount());
    }

    /**
     * Despite the screenname argument, requests the account's home timeline, with since_id only
     * when sinceId > 0. A nonce or OAuth error text triggers one more request before giving up;
     * every exception in the block, including the reason-6 one thrown here, is wrapped in a new
     * TwitterException.
     */
    public List<Tweet> getUserTimeline(String screenname, Integer count, long sinceId, boolean scrollUp) throws TwitterException {
        int uid = account.getAccountId();

        Map<String, String> params;
        if (sinceId > 0) {
            params = asMap("count", count, "since_id", sinceId, "include_entities", "true");
        } else {
            params = asMap("count", count, "include_entities", "true");
        }

        params.put("tweet_mode", "extended");

        if (getName() != null && password != null) {
        }
        String response;
        try {
            response = twitterGet(this.getTWITTER_HOSTNAME() + "/statuses/home_timeline.json", params, true);
            if (response.contains("error\":\"Not authorized")) {
                throw new TwitterException("Not authorized", 6);
            } else if (response.contains("error\":\"Invalid / used nonce") ||
                    response.contains("error\":\"Could not authenticate with OAuth")) {
                //second attept
                UCLogger.i(TAG, "first attempt return Invalid / used nonce - trying a second time before giving up");
                response = twitterGet(this.getTWITTER_HOSTNAME() + "/statuses/home_timeline.json", params, true);
                if (response.contains("error\":\"Not authorized")) {
                    throw new TwitterException("Not authorized", 6);
                } else {
                    return Tweet.getTweets(response, uid, scrollUp);
                }

            }

        } catch (Exception e) {
            throw new TwitterException(e);
        }

        return Tweet.getTweets(response, uid, scrollUp);
    }

    /**
     * Fetches home timeline tweets older than id: max_id is id - 1, or 0 when id is 0 or less.
     */
    public List<Tweet> getUserTimelineBefore(String screenName, Integer count, long id, boolean scrollUp) throws TwitterException {
        int uid = account.getAccountId();

        Map<String, String> params = asMap("count", count, "max_id", (id > 0) ? id - 1 : 0, "include_entities", "true");
        params.put("tweet_mode", "extended");

        boolean useAuth = (getName() != null) && (password != null);

        String response = twitterGet(this.getTWITTER_HOSTNAME() + "/statuses/home_timeline.json", params, useAuth);

        if (response.contains("error\":\"Not authorized") || response.contains("error\":\"Could not authenticate with OAuth")) {
            throw new TwitterException("Not authorized", 6);
        }

        return Tweet.getTweets(response, uid, scrollUp);
    }

    /**
     * Fetches a user's own timeline older than maxId, using maxId - 1 so that tweet is excluded;
     * "Not authorized" text throws reason 6.
     */
    public List<Tweet> getUserTimelineBeforeProfile(String screenName, Integer count, long maxId) throws TwitterException {
        int uid = account.getAccountId();

        Map<String, String> params = asMap("count", count, "max_id", maxId - 1, "include_entities", "true");
        params.put("tweet_mode", "extended");

        params.put("screen_name", screenName);
        String response = twitterGet(this.getTWITTER_HOSTNAME() + "/statuses/user_timeline.json", params, true);

        if (response.contains("error\":\"Not authorized")) {
            throw new TwitterException("Not authorized", 6);
        }

        return Tweet.getTweets(response, uid);
    }


    /**
     * Fetches a user's timeline, newer than id when id > 0, with retweets included or left out by
     * the flag.
     */
    public List<Tweet> getUserTimelineforProfile(String username, Integer count,
                                                 long id, boolean includeRetweets) throws TwitterException {
        int uid = account.getAccountId();

        Map<String, String> params = null;
        if (id > 0) {
            params = asMap("count", count, "since_id", id, "include_rts", includeRetweets, "include_entities", "true");
        } else {
            params = asMap("count", count, "include_rts", includeRetweets, "include_entities", "true");
        }
        params.put("tweet_mode", "extended");

        params.put("screen_name", username);
        String response = twitterGet(this.getTWITTER_HOSTNAME() + "/statuses/user_timeline.json", params, true);

        if (response.contains("error\":\"Not authorized")) {
            throw new TwitterException("Not authorized", 6);
        }

        return Tweet.getTweets(response, uid);
    }

    public List<TwitterList> getUsersSubscriptions(String screenName) {
        // Cached for ten minutes; the cache key includes the params, so each screen name has its
        // own entry.
        final Map<String, String> params = asMap("screen_name", screenName, "count", TwitterApiPlus.MAX_TWEETS);
        final String textList = apiGetCachable(this.getTWITTER_HOSTNAME() + "/lists/subscriptions.json", params, true, CACHE_TIMEOUT_LISTS);
        return TwitterList.getLists(textList, getAccount());
    }

    /**
     * Returns the relationship between two screen names: 3 when the source follows the target and
     * is followed back, 1 when only the source follows, 2 when only the target follows, and 0 for
     * neither or when the reply cannot be parsed. A null or nonce-error reply gets one more
     * request.
     */
    public int isFriendship(String source, String target) throws TwitterException {

        // GET friendships/show

        String url = this.getTWITTER_HOSTNAME() + "/friendships/show.json";

        Map<String, String> map = asMap("source_screen_name", source,
                "target_screen_name", target);
        String data = twitterGet(url, map, true);

        if (data == null) {
            data = twitterGet(url, map, true); // second try
        } else if (data.contains("Invalid / used nonce")) {
            data = twitterGet(url, map, true); // second try
        }
        try {
            JSONObject res = new JSONObject(data);

            boolean following = res.getJSONObject("relationship")
                    .getJSONObject("source").getBoolean("following");
            boolean followedBy = res.getJSONObject("relationship")
                    .getJSONObject("source").getBoolean("followed_by");

            if (following && followedBy)
                return 3;
            else if (following)
                return 1;
            else if (followedBy)
                return 2;
            else
                return 0;
        } catch (JSONException e) {
            UCLogger.i(TAG, "json page: " + data);
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Calls verify_credentials, with one extra request on a null reply, and returns true unless
     * the reply text contains an authentication or signature error. Failures thrown by twitterGet,
     * such as reason 13 on a 401, reach the caller instead of false.
     */
    public boolean isLoginCorrect() throws TwitterException {

        String resp = twitterGet(this.getTWITTER_HOSTNAME() + "/account/verify_credentials.json", null, true);

        if (resp == null) {
            resp = twitterGet(this.getTWITTER_HOSTNAME() + "/account/verify_credentials.json", null, true);
        }

        if (resp != null) {
            if (!resp.contains("Could not authenticate") && !resp.contains("Incorrect signature")) {
                return true;
            }
        }

        UCLogger.i(TAG, "Authentication failed");
        return false;
    }

    /**
     * Refreshes the cached flag at most every 3000 ms from whether server_rate_limit is exactly 0;
     * calls in between return the cached value. With lastRateCheck at 0 the first call always
     * refreshes.
     */
    public boolean isRateLimited() {

        if (lastRateCheck + rateCheckIntervalMs < System.currentTimeMillis()) {
            lastRateCheck = System.currentTimeMillis();
            rateLimited = (TwitterApiWrapper.server_rate_limit == 0);
            UCLogger.i(TAG, "Updating rate limit status NOW: " + rateLimited + " with rate limit: "
                    + TwitterApiWrapper.server_rate_limit);
            return rateLimited;
        }
        return rateLimited;
    }

    /**
     * Looks up the relationships of the given screen names; a null or nonce-error reply returns an
     * empty list, and a reply that is not a JSON array throws reason 4.
     */
    public ArrayList<FriendshipLookupStatus> lookupFriendships(String users) throws TwitterException {

        String url = this.getTWITTER_HOSTNAME() + "/friendships/lookup.json";

        Map<String, String> map = asMap("screen_name", users);

        ArrayList<FriendshipLookupStatus> out = new ArrayList<FriendshipLookupStatus>();

        String data = twitterGet(url, map, true); // might return null

        if (data != null && !data.contains("Invalid / used nonce")) {
            try {
                JSONArray jary = new JSONArray(data);

                for (int i = 0; i < jary.length(); i++) {
                    FriendshipLookupStatus friendship = new FriendshipLookupStatus(
                            jary.getJSONObject(i));
                    out.add(friendship);
                }
            } catch (JSONException e) {
                UCLogger.i(TAG, "json page: " + data);
                UCLogger.printStackTrace(e);

                throw new TwitterException("Json parser failed at friendship method",
                        4);
            }
        }
        return out;
    }

    public User muteUser(String id, boolean mute) throws TwitterException {
        // Mutes or unmutes by screen name, the value of id being sent as screen_name.
        return muteUser(HttpTransport.asMap("screen_name", id), mute);
    }

    /**
     * Reports spam by user id and returns true unless the reply contains "Not found", which
     * throws; other failures come from apiPost.
     */
    public boolean reportTweet(long userId) throws TwitterException {

        // A tweet is reported through its author: callers pass the tweet's sender id.
        Map<String, String> post = asMap("user_id", userId + "");
        String t = apiPost(this.getTWITTER_HOSTNAME() + "/users/report_spam.json", true, post);

        if (t.contains("Not found")) {
            throw new TwitterException("User not found.");
        }

        return true;
    }

    /**
     * Reports the user and asks for a block in the same request.
     */
    public User reportUser(String name) {
        return reportUser(name, true);
    }

    /**
     * Saves a search term and parses the created search from the reply; either of two error texts
     * throws with the same message.
     */
    public SavedSearch saveSearch(String term) throws TwitterException {
        Map<String, String> post = asMap("query", term);
        String string_url = this.getTWITTER_HOSTNAME() + "/saved_searches/create.json";
        String t = apiPost(string_url, true, post);

        if (t.contains("error\":\"Not found")) {
            throw new TwitterException("There was an error creating your search.");
        } else if (t.contains("There was an error creating your search.")) {
            throw new TwitterException("There was an error creating your search.");
        }

        SavedSearch savedSearch = SavedSearch.getSavedSearch(t);

        return savedSearch;
    }

    /**
     * Deletes a saved search by id placed in the URL path.
     */
    public void saveSearchDelete(long id) throws TwitterException {
        Map<String, String> post = asMap();
        String string_url = this.getTWITTER_HOSTNAME() + "/saved_searches/destroy/" + id + ".json";
        String t = apiPost(string_url, true, post);

        if (t.contains("error\":\"Not found")) {
        }
    }

    /**
     * Reverse-geocodes the coordinates to at most 20 points of interest with a signed GET without
     * retry; "Not authorized" throws reason 6.
     */
    public List<Place> searchPlaces(double lat, double lon) {
        Map<String, String> params = asMap(
                "lat", String.valueOf(lat),
                "long", String.valueOf(lon),
                "granularity", "poi",
                "max_results", "20"
        );

        String resp = signedHttpGetString(this.getTWITTER_HOSTNAME() + "/geo/reverse_geocode.json", params);

        if (resp.contains("error\":\"Not authorized")) {
            throw new TwitterException("Not authorized", 6);
        }

        return Place.getPlaces(resp);
    }

    /**
     * Searches 50 tweets at a time. Scrolling up sends max_id for older results, otherwise
     * since_id for newer ones. Twitter accounts use the v1.1 endpoint with " -filter:retweets"
     * appended to the query so retweets are left out; other accounts call search.json under the
     * account's API URL with the plain query.
     */
    public List<Tweet> searchTwitter(String q, long id, boolean scrollUp) {

        if (account.isTwitter()) {
            String string_url = TwitterAccount.server("api.twitter.com") + "/1.1/search/tweets.json?tweet_mode=extended&include_entities=true&count=50&"
                    + (scrollUp ? ("max_id=" + id) : ("since_id=" + id)) + "&q="
                    + URLEncoder.encode(q + " -filter:retweets");

            return Tweet.getSearchResults(signedHttpGetString(string_url, null));
        } else {
            String string_url = account.getApiUrl()
                    + "/search.json?rpp=50&"
                    + (scrollUp ? "max_id=" + id : "since_id=" + id) + "&q="
                    + URLEncoder.encode(String.valueOf(q));

            return Tweet.getSearchResults(twitterGet(string_url, null, false));
        }

    }

    /**
     * Searches with the given query and keeps tweets that reply directly to id; the result is
     * null, not an empty list, when none match or the search returns nothing.
     */
    public List<Tweet> searchTwitterConversation(String q, long id) {
        String string_url = TwitterAccount.server("api.twitter.com") + "/1.1/search/tweets.json?q="
                + URLEncoder.encode(q) + "&tweet_mode=extended";

        List<Tweet> tweets = Tweet.getSearchResults(signedHttpGetString(string_url, null));

        List<Tweet> conv = null;

        if (tweets != null) {
            if (!tweets.isEmpty()) {
                for (Tweet tweet : tweets) {
                    long in_reply = tweet.in_reply_to_status_id;

                    if (in_reply > 0 && in_reply == id) {
                        if (conv == null)
                            conv = new ArrayList<Tweet>();

                        conv.add(tweet);
                    }
                }
            }
        }

        return conv;
    }

    /**
     * Searches tweets around a point: the geocode string joins latitude, longitude and radius, so
     * 52.5, 13.4 and 10 give "52.5,13.4,10km". When scrolling up since_id is sent as max_id. The
     * query is passed raw and encoded with the other parameters.
     */
    public List<Tweet> searchTwitterLocation(String q, double latitude, double longitude, int radius_in_km, long since_id, boolean scrollUp) {
        // A null query stays an empty string; the request encodes the parameter itself.
        String qEncoded = q == null ? "" : q;

        Map<String, String> map = null;
        if (scrollUp) {
            map = asMap("count", "50", "max_id", String.valueOf(since_id),
                    "include_entities", "true", "geocode", latitude + "," + longitude
                            + "," + radius_in_km + "km", "q", qEncoded);
        } else {

            map = asMap("count", "50", "since_id", String.valueOf(since_id),
                    "include_entities", "true", "geocode", latitude + "," + longitude
                            + "," + radius_in_km + "km", "q", qEncoded);
        }

        if (map == null) {
            map = new HashMap();
        }
        map.put("tweet_mode", "extended");
        String response = twitterGet(TwitterAccount.server("api.twitter.com") + "/1.1/search/tweets.json",
                map, false);

        return Tweet.getSearchResults(response);
    }

    /**
     * Sends a direct message event: the JSON built by DirectMessage.toApiJsonObject goes in the
     * "data" entry, which signedHttpPost posts as the raw JSON body for this URL. The message is
     * parsed from the reply's "event" object. The account is switched first when one is given.
     */
    public DirectMessage sendDirectMessage(TwitterAccount account, long id, String text, String mediaIds) throws TwitterException {
        try {
            if (account != null) {
                setAccount(account);
            }

            Map<String, String> post = asMap("data", DirectMessage.toApiJsonObject(id, text, mediaIds));
            String ret = apiPost(this.getTWITTER_HOSTNAME() + "/direct_messages/events/new.json", true, post);

            if (ret != null && ret.contains("You cannot send messages to users who are not following you")) {
                UCLogger.i(TAG, ret);
                throw new TwitterException(String.valueOf(id), 14);
            }

            if (ret != null && ret.contains("There was an error sending your message: Whoops! You already said that.")) {
                UCLogger.i(TAG, ret);
                throw new TwitterException(String.valueOf(id), 11);
            }

            try {
                JSONObject jRet = new JSONObject(ret);
                jRet = jRet.getJSONObject("event");
                return DirectMessage.createFromJson(jRet);
            } catch (JSONException e) {
                throw new TwitterException(e);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new TwitterException(String.valueOf(id), 1);
        }
    }

    /**
     * Retweets a tweet by id, switching accounts first when one is given. Reply texts and
     * exception messages map to reasons: share validation to 10, "Not found" to 8, unresolved host
     * to 1, unknown status id to 17; other TwitterExceptions pass unchanged. A reply that is not
     * JSON is also reported as reason 8.
     */
    public Tweet sendReTweet(TwitterAccount userAccount, long id) throws TwitterException {
        if (userAccount != null) {
            setAccount(userAccount);
        } else {
            UCLogger.i(TAG, "Native retweet with default account");
        }

        Map<String, String> post = asMap("source", "bridavik");
        post.put("tweet_mode", "extended");

        String ret = "";
        try {
            ret = apiPost(this.getTWITTER_HOSTNAME() + "/statuses/retweet/" + id + ".json", true, post);
            if (ret == null) {
                throw new TwitterException("Connection failed.", 1);
            } else if (ret.contains("Share validations failed")) {
                throw new TwitterException("Already retweeted.", 10);
            } else if (ret.contains("error\":\"Not found")) {
                throw new TwitterException("Already retweeted.", 8);
            }
        } catch (TwitterException e) {
            UCLogger.e(TAG, "retweet error:", e);

            if (e.getMessage().contains("Not found")) {
                throw new TwitterException("Already retweeted.", 8);
            } else if (e.getMessage().contains("Unable to resolve host")) {
                throw new TwitterException("Connection error", 1);
            } else if (e.getMessage().contains("No status found with that ID.")) {
                throw new TwitterException("No status found with that ID.", 17);
            }
            throw e;
        }

        try {
            JSONObject json = new JSONObject(ret);
            return Tweet.createFromJson(json);
        } catch (JSONException e) {
            throw new TwitterException("Already retweeted.", 8);
        } catch (Exception e) {
            throw new TwitterException(e);
        }

    }

    public Tweet sendReply(TwitterAccount acc, String text, long replyId, boolean sendLocation, double lat, double lon,
                           String placeId) throws TwitterException {
        // Reply without media, exclusions or filtered mentions.
        return sendReply(acc, text, replyId, sendLocation, lat, lon, placeId, null, null, null);
    }

    public Tweet sendTweet(TwitterAccount acc, String text, boolean sendLocation, double lat, double lon, String placeId)
            throws TwitterException {
        // Tweet without media or attachment URL.
        return sendTweet(acc, text, sendLocation, lat, lon, placeId, null, null);
    }

    /**
     * Makes acc the account for all instances: copies its username, token and OAuth flag, stores
     * it in the static field and takes its API URL as host. When acc is a different object from
     * the current one, by identity, the cached rate state is reset: server_rate_limit to 15, the
     * flag to false and RATE_LIMITS emptied.
     */
    public void setAccount(TwitterAccount acc) {
        this.name = acc.getUsername();
        this.password = acc.getOAUTHToken();
        this.use_oauth = acc.isOAUTH();

        if (TwitterApiWrapper.account != acc) {
            server_rate_limit = 15;
            rateLimited = false;
            RATE_LIMITS.clear();
        }

        TwitterApiWrapper.account = acc;

        setTWITTER_HOSTNAME(acc.getApiUrl());

    }

    /**
     * Fetches a user by numeric id; parseUserJson maps known error texts to reasons before
     * parsing.
     */
    public User show(long user) throws TwitterException {
        Map<String, String> map = HttpTransport.asMap(
                "user_id", user,
                "include_entities", "true"
        );

        String json = twitterGet(this.getTWITTER_HOSTNAME() + "/users/show.json", map, true);

        return parseUserJson(json);
    }

    /**
     * Fetches a list by the id taken from the name part of the URI; a reply that is not JSON
     * throws with the reply text as the message.
     */
    public TwitterList showList(String listsUri) {
        Map<String, String> params = asMap();
        params.put("list_id", TwitterList.getListNameFromUri(listsUri));

        String ret = twitterGet(this.getTWITTER_HOSTNAME() + "/lists/show.json", params, true);
        try {
            JSONObject json = new JSONObject(ret);
            return new TwitterList(json, getAccount());
        } catch (JSONException e) {
            e.printStackTrace();
            throw new TwitterException(ret);
        }
    }

    public String signedHttpPost(String url, Map<String, String> params, Map<String, String> headers, HttpTransport.HttpReturnCode status) throws TwitterException {
        // Plain POST form of the five-argument signedHttpPost.
        return signedHttpPost(url, params, headers, status, false);
    }

    /**
     * POST variant that signs the form parameters into its Authorization header and checks the
     * error body before reading the reply. An error code of 327 throws reason 8, 139 throws reason
     * 16, and a plain "error" field throws reason 0; unparsable error bodies are ignored. Reasons
     * 2, 8, 16 and 0 reach the caller and other failures become reason 1.
     */
    public String signedHttpPost2(String url, Map<String, String> params, Map<String, String> headers, HttpTransport.HttpReturnCode status) throws TwitterException {
        try {
            ConnectionBuilder cb = new ConnectionBuilder(url);

            UCLogger.d("ApiLog", "POST " + url);

            HttpParameter[] httpParams = null;

            if ((params != null) && (params.size() != 0)) {
                httpParams = new HttpParameter[params.size()];

                int index = 0;
                for (Map.Entry<String, String> p : params.entrySet()) {
                    // Entries with null values are left out of the signed parameters.
                    if (p.getValue() == null) {
                        continue;
                    }

                    HttpParameter hp = new HttpParameter(p.getKey(), String.valueOf(p.getValue()));
                    httpParams[index++] = hp;

                }
            }

            cb.addHeader("Authorization",
                    oAuthKeys.generateAuthorizationHeader("POST", url, httpParams, getCorrectedCurrentTimestamp(), account));
            cb.addHeaders(headers);
            cb.addHeader("Content-Type", "application/x-www-form-urlencoded");

            cb.setHttpMethod("POST");
            HttpURLConnection con = cb.create();

            con.setDoOutput(true);
            con.setDoInput(true);

            con.connect();

            StringBuilder encParams = new StringBuilder();
            if ((params != null) && !params.isEmpty()) {
                for (String key : params.keySet()) {
                    encParams.append(key);
                    encParams.append("=");
                    // URLEncoder form-encodes; the replacements give the percent-encoding OAuth
                    // uses, so "a b*~" becomes "a%20b%2A~". The sent body must match the encoding
                    // the signature was computed over.
                    String param = URLEncoder.encode(params.get(key), "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
                    encParams.append(param);
                    encParams.append('&');
                }
                // Drops the trailing "&" after the last pair.
                encParams.delete(encParams.length() - 1, encParams.length());
            }

            OutputStreamWriter outStream = new OutputStreamWriter(con.getOutputStream());
            outStream.write(encParams.toString());

            outStream.flush();
            outStream.close();

            if (status != null) {
                // Filled before the body is read, so the caller sees the code even when reading
                // the reply fails.
                status.setReturncode(con.getResponseCode());
                status.setResponse(con.getResponseMessage());
            }

            extractRateLimitFromResponse(con, url);

            String result = con.getErrorStream() != null
                    ? HttpTransport.getStringFromStream(con.getErrorStream()) : null;

            if (result != null && result.length() > 0) {
                try {
                    JSONObject jResult = new JSONObject(result);
                    if (jResult.has("errors")) {
                        JSONArray errors = jResult.getJSONArray("errors");
                        if (errors != null && errors.length() > 0) {
                            JSONObject firstError = errors.getJSONObject(0);
                            if (firstError != null && firstError.has("code")) {
                                int errorCode = firstError.getInt("code");
                                if (errorCode == 327) {
                                    String badRequestMessage = "";
                                    if (firstError.has("message")) {
                                        badRequestMessage = firstError.getString("message");
                                    }
                                    throw new TwitterException(badRequestMessage, 8);
                                } else if (errorCode == 139) {
                                    String badRequestMessage = "";
                                    if (firstError.has("message")) {
                                        badRequestMessage = firstError.getString("message");
                                    }
                                    throw new TwitterException(badRequestMessage, 16);
                                }
                            }
                        }
                    } else if (jResult.has("error")) {
                        throw new TwitterException(jResult.getString("error"), 0);
                    }
                } catch (Exception ex) {
                    // only API errors are passed on, unparsable error bodies are ignored
                    if (ex instanceof TwitterException) {
                        throw (TwitterException) ex;
                    }
                }
            }

            // read result
            result = HttpTransport.getStringFromStream(con.getInputStream());
            con.disconnect();

            return result;
        } catch (UnknownHostException e) {
            e.printStackTrace();

            UCLogger.i(TAG, "!!! java.net.UnknownHostException " + e.getMessage());
            throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
        } catch (IOException e) {
            e.printStackTrace();

            UCLogger.i(TAG, "!!! IOException " + e.getMessage());

            if (status != null) {
                // When an I/O error follows a recorded 403, it is reported as reason 11; the
                // status is set only after getResponseCode succeeded.
                if (status.getReturncode() == HttpURLConnection.HTTP_FORBIDDEN)
                    throw new TwitterException("", 11);
            }

            throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
        } catch (TwitterException e) {
            if (e.getReason() == 2 || e.getReason() == 8 || e.getReason() == 16 || e.getReason() == 0) {
                throw e;
            } else {
                throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
            }
        } catch (Exception e) {
            UCLogger.i(TAG, "!!! Exception " + e.toString());
            e.printStackTrace();

            throw new TwitterException("Could not connect to " + url + ":\n" + e.getMessage(), 1);
        }
    }

    /**
     * Uploads bytes as a multipart POST: each parameter as its own part, then the data under
     * imagename. The signature is made without parameters, since OAuth leaves multipart bodies out
     * of the signature base. Only reason 2 reaches the caller unchanged; other failures become
     * reason 1, or 11 after a recorded 403.
     */
    public String signedHttpPostBytesMultipart(String url, Map<String, String> params, Map<String, String> headers, byte[] data, String imagename, HttpTransport.HttpReturnCode status, ProgressListener listener) throws TwitterException {
        try {
            ConnectionBuilder cb = new ConnectionBuilder(url);
            UCLogger.d("ApiLog", "POST " + url);


            HttpParameter[] httpParams = null;
            if ((params != null) && (params.size() != 0)) {
                httpParams = new HttpParameter[params.size()];

                int index = 0;
                for (Map.Entry<String, String> p : params.entrySet()) {
                    if ((p.getValue() == null)) {
                        continue;
                    }

                    HttpParameter hp = new HttpParameter(p.getKey(), String.valueOf(p.getValue()));
                    httpParams[index++] = hp;

                }
            }

            cb.addHeader("Authorization",
                    oAuthKeys.generateAuthorizationHeader("POST", url, null, getCorrectedCurrentTimestamp(), account));
            cb.addHeaders(headers);

            cb.setHttpMethod("POST");
            cb.setChunkLength(2048);
            HttpURLConnection con = cb.create();
            con.setDoOutput(true);
            con.setDoInput(true);

            MultipartBuilder multipartBuilder = new MultipartBuilder(con, listener);
            multipartBuilder.startMultipartMessage();


            if ((params != null) && !params.isEmpty()) {
                for (String key : params.keySet()) {
                    multipartBuilder.writePart(params.get(key), key);
                }
            }

            multipartBuilder.writePart(data, imagename);
            multipartBuilder.closeMultipartMessage();

            if (status != null) {
                status.setReturncode(con.getResponseCode());
                status.setResponse(con.getResponseMessage());
            }

            extractRateLimitFromResponse(con, url);

            // read result
            String result = HttpTransport.getStringFromStream(con.getInputStream());
            con.disconnect();

            return result;
        } catch (UnknownHostException e) {
            e.printStackTrace();

            UCLogger.i(TAG, "!!! java.net.UnknownHostException " + e.getMessage());
            throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
        } catch (IOException e) {
            e.printStackTrace();

            UCLogger.i(TAG, "!!! IOException " + e.getMessage());

            if (status != null) {
                if (status.getReturncode() == HttpURLConnection.HTTP_FORBIDDEN)
                    throw new TwitterException("", 11);
            }

            throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
        } catch (TwitterException e) {
            if (e.getReason() == 2) {
                throw e;
            } else {
                throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
            }
        } catch (Exception e) {
            UCLogger.i(TAG, "!!! Exception " + e.toString());
            e.printStackTrace();

            throw new TwitterException("Could not connect to " + url + ":\n" + e.getMessage(), 1);
        }
    }


    /**
     * Uploads a file as a multipart POST signed without parameters. The file part is written
     * first, then any form-encoded parameters on the raw output stream, then the closing boundary;
     * updateBannerImage passes null params, so nothing is written between. Only reason 2 passes
     * unchanged.
     */
    public String signedHttpPostFileMultipart(String url, Map<String, String> params, Map<String, String> headers, File fileToTransfer, String filepartName, String filePartFilename, HttpTransport.HttpReturnCode status, ProgressListener listener) throws TwitterException {
        try {
            ConnectionBuilder cb = new ConnectionBuilder(url);
            UCLogger.d("ApiLog", "POST " + url);

            cb.addHeader("Authorization",
                    oAuthKeys.generateAuthorizationHeader("POST", url, null, getCorrectedCurrentTimestamp(), account));
            cb.addHeaders(headers);

            cb.setHttpMethod("POST");
            cb.setChunkLength(2048);
            HttpURLConnection con = cb.create();
            con.setDoOutput(true);
            con.setDoInput(true);


            MultipartBuilder multipartBuilder = new MultipartBuilder(con, listener);
            multipartBuilder.startMultipartMessage();
            // add the file
            multipartBuilder.writePart(fileToTransfer, filePartFilename, filepartName);

            StringBuilder encParams = new StringBuilder();
            if ((params != null) && !params.isEmpty()) {

                for (String key : params.keySet()) {
                    encParams.append(key);
                    encParams.append("=");
                    String param = URLEncoder.encode(params.get(key), "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
                    encParams.append(param);
                    encParams.append('&');
                }

                encParams.delete(encParams.length() - 1, encParams.length());
            }

            OutputStreamWriter outStream = new OutputStreamWriter(con.getOutputStream());
            outStream.write(encParams.toString());
            multipartBuilder.closeMultipartMessage();
            outStream.flush();
            outStream.close();

            if (status != null) {
                status.setReturncode(con.getResponseCode());
                status.setResponse(con.getResponseMessage());
            }

            extractRateLimitFromResponse(con, url);

            // read result
            String result = HttpTransport.getStringFromStream(con.getInputStream());
            con.disconnect();

            return result;
        } catch (UnknownHostException e) {
            e.printStackTrace();

            UCLogger.i(TAG, "!!! java.net.UnknownHostException " + e.getMessage());
            throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
        } catch (IOException e) {
            e.printStackTrace();

            UCLogger.i(TAG, "!!! IOException " + e.getMessage());

            if (status != null) {
                if (status.getReturncode() == HttpURLConnection.HTTP_FORBIDDEN)
                    throw new TwitterException("", 11);
            }

            throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
        } catch (TwitterException e) {
            if (e.getReason() == 2) {
                throw e;
            } else {
                throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
            }
        } catch (Exception e) {
            UCLogger.i(TAG, "!!! Exception " + e.toString());
            e.printStackTrace();

            throw new TwitterException("Could not connect to " + url + ":\n" + e.getMessage(), 1);
        }
    }

    /**
     * Sends a signed DELETE through signedHttpPost with a fresh status holder; the useAuth and
     * keys arguments are not read here.
     */
    public String twitterDelete(String uri, boolean useAuth, Map<String, String> post, Map<String, String> header,
                                OAuthKeys keys) throws TwitterException {
        UCLogger.i(TAG, "Uri: " + uri);

        return signedHttpPost(uri, post, header, new HttpTransport.HttpReturnCode(), true);

    }

    /**
     * Main GET entry: adds include_entities=true unless present, into the caller's map, and calls
     * signedHttpGetString. Any failure other than reasons 3, 13, 2 and 15, including a null reply,
     * a nonce error or the over-capacity page, gets one more attempt after 400 ms, and a failed
     * second attempt gives a generic TwitterException. The useAuth flag is not read; every request
     * is signed with the current account's token.
     */
    public String twitterGet(String uri, Map<String, String> params, boolean useAuth) throws TwitterException {
        UCLogger.d(TAG, "TWITTERGETURL (ratelimit: " + TwitterApiWrapper.server_rate_limit
                + ")  url: " + uri);
        UCLogger.d(TAG, "Account: " + account.toString());

        if (params == null) {
            params = new HashMap<String, String>();
        }

        if (!params.containsKey("include_entities")) {
            params.put("include_entities", "true");
        }

        long time = System.currentTimeMillis();

        try {

            String data = signedHttpGetString(uri, params);

            if (data == null) {
                UCLogger.i(TAG, "Empty response - wait and try again");
                throw new Exception("Connection failed. Please try again.");
            } else if (data.contains("error\":\"Invalid / used nonce")) {
                UCLogger.i(TAG, "Invalid / used nonce - retry");
                throw new Exception("Invalid / used nonce - retry");
            } else if (data.contains("<title>Twitter / Over capacity</title>")) {
                UCLogger.i(TAG, "Twitter / Over capacity");
                throw new Exception("Twitter is over capacity.");
            } else {
                UCLogger.i(TAG, "twitterGet took " + (System.currentTimeMillis() - time) + " msec");
                return data;
            }

        } catch (Exception ex) {
            if (ex instanceof TwitterException) {
                TwitterException twExc = (TwitterException) ex;
                // Not-found, authorization, rate-limit and API-retired errors would fail the same
                // way again, so they skip the retry.
                if (twExc.getReason() == 3) {
                    throw twExc;
                }

                if (twExc.getReason() == 13) {
                    throw twExc;
                }

                if (twExc.getReason() == 2 ||
                        twExc.getReason() == 15) {
                    throw twExc;
                }
            }

            // no internet, try again
            UCLogger.i(TAG, "RETRY RETRY - connection FAILED connection: " + uri);
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                UCLogger.i(TAG, "Thread sleep for connectio retry interrupted");
            }

            try {
                String data = signedHttpGetString(uri, params);

                if (data == null) {
                    UCLogger.i(TAG, "Empty response - wait and try again");
                    throw new TwitterException("Connection failed. Please try again.");
                }

                UCLogger.i(TAG, "twitterGet took " + (System.currentTimeMillis() - time)
                        + " msec WITH RETRY");

                return data;
            } catch (Exception e) {
                throw new TwitterException("Connection failed. Please try again.");
            }


        } catch (OutOfMemoryError oome) {
            // Out of memory is logged with memory figures around a GC hint and reported as reason
            // 0 without retry.
            UCLogger.e(TAG, "OOM Error in twitterGet !!! ");
            UCLogger.e(TAG, "Trying to free some memory");
            UCLogger.i("Twitter", "mem before GC");
            UCLogger.printMemoryInfo();
            System.gc();
            UCLogger.e(TAG, "mem after GC");
            UCLogger.printMemoryInfo();
            throw new TwitterException("Out of memory", 0);
        }

    }

    /**
     * Sends a signed POST through signedHttpPost with a fresh status holder; useAuth and keys are
     * not read, and the instance's oAuthKeys sign the request.
     */
    public String twitterPost(String uri, boolean useAuth, Map<String, String> post, Map<String, String> header,
                              OAuthKeys keys) throws TwitterException {
        UCLogger.i(TAG, "Uri: " + uri);

        return signedHttpPost(uri, post, header, new HttpTransport.HttpReturnCode());

    }

    /**
     * Undoes a retweet by tweet id, switching accounts first when one is given, and parses the
     * returned tweet. Reply texts map to the same reasons as in sendReTweet.
     */
    public Tweet unReTweet(TwitterAccount userAccount, long id) throws TwitterException {
        if (userAccount != null) {
            setAccount(userAccount);
        } else {
            UCLogger.i(TAG, "Native unretweet with default account");
        }


        Map<String, String> post = asMap("source", "bridavik");
        post.put("tweet_mode", "extended");

        String ret = "";
        try {
            ret = apiPost(this.getTWITTER_HOSTNAME() + "/statuses/unretweet/" + id + ".json", true, post);
            if (ret == null) {
                throw new TwitterException("Connection failed.", 1);
            } else if (ret.contains("Share validations failed")) {
                throw new TwitterException("Already retweeted.", 10);
            } else if (ret.contains("error\":\"Not found")) {
                throw new TwitterException("Already retweeted.", 8);
            }
        } catch (TwitterException e) {
            UCLogger.e(TAG, "retweet error:", e);

            if (e.getMessage().contains("Not found")) {
                throw new TwitterException("Already retweeted.", 8);
            } else if (e.getMessage().contains("Unable to resolve host")) {
                throw new TwitterException("Connection error", 1);
            } else if (e.getMessage().contains("No status found with that ID.")) {
                throw new TwitterException("No status found with that ID.", 17);
            }
        }

        try {
            JSONObject json = new JSONObject(ret);
            return Tweet.createFromJson(json);
        } catch (JSONException e) {
            throw new TwitterException("Already retweeted.", 8);
        } catch (Exception e) {
            throw new TwitterException(e);
        }

    }

    /**
     * Unblocks by screen name and parses the returned User; a reply that is not JSON throws
     * TwitterException.
     */
    public User unblockUser(String id) throws TwitterException {

        Map<String, String> map = HttpTransport.asMap(
                "screen_name", id,
                "include_entities", "false",
                "skip_status", "true"
        );

        String response = apiPost(this.getTWITTER_HOSTNAME() + "/blocks/destroy.json", true, map);
        try {
            return new User(new JSONObject(response), null);
        } catch (JSONException e) {
            throw new TwitterException(e);
        }
    }

    /**
     * Uploads a profile banner. GIF paths are rejected, and while the file is over 5,242,880 bytes
     * (5 × 1024 × 1024) the image is re-encoded to a temporary JPEG. The multipart part is named
     * "banner". Code 400 or 422 throws, 200 to 202 return "ok", and other codes return the reply
     * body.
     */
    public String updateBannerImage(Activity activity, String imagePath) throws IOException {
        try {
            String twitterResponse = null;
            String url = account.getApiUrl() + "/account/update_profile_banner.json";

            if (imagePath.endsWith(".gif")) {
                throw new TwitterException("gif is not supported as banner image");
            }
            File file = new File(imagePath);
            long lastSize = 0;
            long maxFileSize = 5242880;
            while (file.length() > maxFileSize) {
                try {
                    Bitmap compressedImage = PhotoProvider.getBitmapToPost(activity, imagePath, 0);
                    UCLogger.d(TAG, "compressing image...");
                    if (compressedImage == null) {
                        throw new TwitterException("Image preprocessing failed.");
                    }

                    file = PhotoProvider.saveBitmapToTemporaryJPGFile(activity, compressedImage);
                    long currentFileSize = file.length();
                    if (currentFileSize > maxFileSize && lastSize != currentFileSize)
                        lastSize = currentFileSize;
                } catch (OutOfMemoryError oomerror) {
                    UCLogger.e(TAG, "", oomerror);
                    throw new TwitterException(oomerror.getMessage());
                }

            }

            UCLogger.d(TAG, "Total Size determined: " + file.length());
            HttpTransport.HttpReturnCode status = new HttpTransport.HttpReturnCode();
            twitterResponse = signedHttpPostFileMultipart(url, null, null, file, "banner", "image/jpeg", status, null);
            int twitterReturnCode = status.getReturncode();
            // The temporary file is deleted once the upload returns, whatever the status; the
            // original at imagePath is kept.
            if (!file.equals(new File(imagePath))) {
                file.delete();
            }
            UCLogger.d(TAG, "Twitter response code" + twitterReturnCode);

            if (twitterReturnCode == 400) {
                throw new TwitterException("image data could not be processed");
            } else if (twitterReturnCode == 422) {
                throw new TwitterException("The image could not be resized, or is too large");
            } else {
                switch (twitterReturnCode) {
                    case 200:
                    case 201:
                    case 202:
                        return "ok";
                }
            }

            return twitterResponse;
        } catch (TwitterException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (IllegalStateException e) {
            throw new TwitterException(e.getMessage(), 1);
        }
    }


    /**
     * Uploads a new avatar through AndroidHttpClient as a multipart "image" part, with an OAuth
     * header that signs the URL without parameters. The image is re-encoded to a temporary JPEG
     * until its size is 500 bytes or less or comes out the same as the previous pass. The reply is
     * only logged; the client is closed in finally.
     */
    public void updateProfileImage(Activity activity, String imagePath, String accountName) throws IOException, URISyntaxException, TwitterException,JSONException {

        File imageFile = null;
        BufferedReader rd;
        StringBuilder output = new StringBuilder();
        String url = account.getApiUrl() + "/account/update_profile_image.json";
        AndroidHttpClient httpclient = null;
        try {
            httpclient = AndroidHttpClient.newInstance("Android");
            httpclient.getParams().setParameter(
                    "http.protocol.version", HttpVersion.HTTP_1_1);

            HttpPost post = new HttpPost(url);
            post.addHeader("Authorization", getOAuthHeaders(url));

            MultipartEntity entity = new MultiPartEntityWithProgress(HttpMultipartMode.BROWSER_COMPATIBLE,
                    new MultiPartEntityWithProgress.ProgressListener() {
                        @Override
                        public void transferred(long num) {

                        }
                    });

            long lastSize = 0;
            boolean keepGoing = true;
            while (keepGoing) {
                try {
                    Bitmap compressedImage = PhotoProvider.getBitmapToPost(activity, imagePath, 0);
                    UCLogger.d(TAG, "compressing image...");
                    if (compressedImage == null) {
                        throw new TwitterException("Image preprocessing failed.");
                    }

                    imageFile = PhotoProvider.saveBitmapToTemporaryJPGFile(activity, compressedImage);

                    FileBody bin = new FileBody(imageFile, "image/jpeg");
                    long currentSize = bin.getContentLength();
                    // Trace: a first pass of 40,000 bytes against lastSize 0 stores 40,000 and
                    // loops; a second pass that again gives 40,000 adds that file as the part and
                    // ends the loop.
                    if (currentSize > 500 && lastSize != currentSize) {
                        lastSize = currentSize;
                    } else {
                        keepGoing = false;
                        entity.addPart("image", bin);
                    }
                } catch (OutOfMemoryError oomerror) {
                    UCLogger.e(TAG, "", oomerror);
                    throw new TwitterException(oomerror.getMessage());
                }
            }

            UCLogger.d(TAG, "Total Size determined: " + entity.getContentLength());

            post.setEntity(entity);
            HttpResponse response = httpclient.execute(post);

            rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            String line;

            while ((line = rd.readLine()) != null) {
                output.append(line);
            }
            UCLogger.d(TAG, "Twitter response " + output.toString());
            if (imageFile != null)
                imageFile.delete();
        } catch (TwitterException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (IllegalStateException e) {
            throw new TwitterException(e.getMessage(), 1);
        } finally {
            if (httpclient != null)
                httpclient.close();
        }


    }

    /**
     * Updates name, URL, location and description, returning true without inspecting the reply;
     * failures arrive as exceptions from apiPost.
     */
    public boolean updateProfileInfo(String name, String url, String loc, String bio) throws TwitterException {
        Map<String, String> post = asMap("name", name, "url", url, "location", loc, "description", bio);
        String t = apiPost(this.getTWITTER_HOSTNAME() + "/account/update_profile.json", true, post);
        return true;

    }

    /**
     * Fetches one page of the lists the user is a member of, without twitterGet's retry or its
     * include_entities default.
     */
    public List<TwitterList> userLists(String screenName, long cursor) {
        Map<String, String> params = HttpTransport.asMap(
                "screen_name", screenName,
                "cursor", cursor
        );
        String textList = apiGetNoRetry(this.getTWITTER_HOSTNAME() + "/lists/memberships.json", params, true);
        return TwitterList.getLists(textList, getAccount());
    }

    /**
     * Sends the same screen_name map to the create or destroy mute endpoint and returns the User
     * from the reply.
     */
    private User muteUser(Map<String, String> map, boolean mute) throws TwitterException {
        String response = apiPost(this.getTWITTER_HOSTNAME() + (mute ? "/mutes/users/create.json" : "/mutes/users/destroy.json"), true, map);
        try {
            return new User(new JSONObject(response), null);
        } catch (JSONException e) {
            throw new TwitterException(e);
        }
    }

    public List<DirectMessage> getDirectMessages(DirectMessage since_id) throws TwitterException {
        // All direct messages back to since_id, without the timestamp limit.
        return getDirectMessages(since_id, null, false);
    }

    /**
     * @param ssl selects the xml variant of the verify credentials url instead of json
     */
    public Map<String, String> getSignatureHeadersMap(TwitterAccount account, boolean ssl) {
        String verifyCredentialsUrl;
        if (ssl) {
            // Builds ".../1.1/account/verify_credentials.xml" when ssl is set, otherwise the .json
            // form.
            verifyCredentialsUrl = String.format(TwitterAccount.server("api.twitter.com") + "/1.1/account/verify_credentials.%s", "xml");

        } else {
            verifyCredentialsUrl = String.format(TwitterAccount.server("api.twitter.com") + "/1.1/account/verify_credentials.%s", "json");

        }

        return getSignatureHeadersMap(account, verifyCredentialsUrl);

    }

    /**
     * Turns the trends of a place, selected by woeid, into placeholder Tweet objects so lists can
     * show them: index i as id, the trend name as text and the current time in seconds. A reply
     * without a first "trends" array gives an empty list.
     */
    public List<Tweet> getTrends(long woeid) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("id", String.valueOf(woeid));
        String resp = twitterGet(this.getTWITTER_HOSTNAME() + "/trends/place.json", map, true);

        List<Tweet> out = new ArrayList<Tweet>();
        try {
            JSONArray json = new JSONArray(resp);
            JSONArray trendsArray = null;
            try {
                trendsArray = json.getJSONObject(0).getJSONArray("trends");
            } catch (JSONException e) {
                e.printStackTrace();
                return out;
            }
            for (int i = 0; i < trendsArray.length(); i++) {

                String tweetString = trendsArray.getJSONObject(i).getString("name");

                StringUrlSpan tweetStringSpannable = new StringUrlSpan(tweetString, null);

                out.add(new Tweet(i, -1L, tweetStringSpannable, new Date().getTime() / 1000, true, "trends", false, "",
                        "user_screenname", "user_avatar", "reply_user", -1, false, 0L, "", 0.0, 0.0, 0L, false, false, 0, null, "", 0L));
            }
        } catch (JSONException e) {
            UCLogger.i(TAG, e.toString());
        }

        return out;

    }

    /**
     * Reports a user by screen name and sends perform_block from blockToo; the reply is parsed
     * into a User.
     */
    public User reportUser(String id, boolean blockToo) throws TwitterException {

        Map<String, String> map = HttpTransport.asMap(
                "screen_name", id,
                "perform_block", blockToo
        );

        String response = apiPost(this.getTWITTER_HOSTNAME() + "/users/report_spam.json", true, map);
        try {
            return new User(new JSONObject(response), null);
        } catch (JSONException e) {
            throw new TwitterException(e);
        }
    }

    /**
     * Posts a reply. Excluded leading mentions are removed from the text, the reply metadata is
     * filled by the API, and exclude_reply_user_ids is sent only when non-empty. With
     * sendLocation, a place id wins over raw coordinates. A duplicate-status reply throws reason
     * 11.
     */
    public Tweet sendReply(TwitterAccount acc, String tweetString, long replyId, boolean sendLocation, double lat, double lon,
                           String placeID, String mediaIds, String excludUserIds, List<String> excludedUserScreennames) throws TwitterException {

        if (acc != null) {
            setAccount(acc);
        }

        // Create the new Tweet data...
        Map<String, String> post = asMap(
                "status", filterReplyText(tweetString, excludedUserScreennames),
                "in_reply_to_status_id", String.valueOf(replyId),
                "source", "bridavik",
                "auto_populate_reply_metadata", "true",
                "media_ids", mediaIds
        );

        if (excludUserIds != null && excludUserIds.length() > 0) {
            post.put("exclude_reply_user_ids", excludUserIds);
        }

        if (sendLocation) {
            if (placeID == null) {
                post.put("lat", String.valueOf(lat));
                post.put("long", String.valueOf(lon));
            } else {
                post.put("place_id", placeID);
            }
        }

        post.put("tweet_mode", "extended");

        String ret = apiPost(this.getTWITTER_HOSTNAME() + "/statuses/update.json", true, post);

        if (ret != null && ret.contains("error\":\"Status is a duplicate.")) {
            throw new TwitterException("Status is a duplicate.", 11);
        }

        try {
            return Tweet.createFromJson(new JSONObject(ret));
        } catch (JSONException e) {
            throw new TwitterException(e);
        } catch (Exception e) {
            throw new TwitterException(e);
        }

    }

    /**
     * Posts a tweet with optional media ids, trimmed attachment URL and location, a place id
     * winning over coordinates. A duplicate-status reply throws reason 11. When the reply cannot
     * be parsed as JSON the same status is posted a second time, and a duplicate answer to that
     * throws reason 11.
     */
    public Tweet sendTweet(TwitterAccount acc, String tweet, boolean sendLocation, double lat, double lon,
                           String placeID, String mediaIds, String attachmentUrl) throws TwitterException {

        // Create the new Tweet data...
        Map<String, String> data = asMap("status", tweet, "source", "bridavik", "media_ids", mediaIds);

        if (acc != null)
            setAccount(acc);

        data.put("tweet_mode", "compat");

        if (attachmentUrl != null)
            data.put("attachment_url", attachmentUrl.trim());

        if (sendLocation) {
            if (placeID == null) {
                data.put("lat", String.valueOf(lat));
                data.put("long", String.valueOf(lon));
            } else {
                data.put("place_id", placeID);
            }
        }

        String ret = apiPost(this.getTWITTER_HOSTNAME() + "/statuses/update.json", true, data);

        // duplicate
        if (ret != null && ret.contains("Status is a duplicate"))
            throw new TwitterException("Status is a duplicate", 11);

        try {
            return Tweet.createFromJson(new JSONObject(ret));
        } catch (JSONException e) {

            // try again
            try {

                ret = apiPost(this.getTWITTER_HOSTNAME() + "/statuses/update.json", true, data);

                if (ret != null && ret.contains("Status is a duplicate"))
                    throw new TwitterException("Status is a duplicate", 11);
                else {
                    JSONObject jobj = (new JSONObject(ret));
                    Tweet twr = Tweet.createFromJson(jobj);
                    return twr;
                }

            } catch (Exception e1) {
                throw new TwitterException(e1);
            }

        } catch (Exception ex) {
            throw new TwitterException(ex);
        }

    }

    /**
     * Signed POST, or DELETE when isDeleteRequest is set, used by twitterPost and twitterDelete.
     * New direct messages are posted as the raw JSON from the "data" entry, direct message deletes
     * send no body parameters, and other URLs send a form body. checkResponse turns API error
     * bodies into reasons 11 or 0, which reach the caller; other failures become reason 1.
     */
    public String signedHttpPost(String url, Map<String, String> params, Map<String, String> headers, HttpTransport.HttpReturnCode status, boolean isDeleteRequest) throws TwitterException {
        try {
            ConnectionBuilder cb = new ConnectionBuilder(url);
            String stringToPost = null;

            cb.addHeaders(headers);

          if (url.contains("/direct_messages/events/new.json")) {
                cb.addHeader("Content-Type", "application/json");
               stringToPost = params.get("data");
               // Clears the caller's map so the JSON body is not also signed as form parameters; a
               // null params map here throws NullPointerException, reported as reason 1.
               params.clear();
          } else if (url.contains("/direct_messages/events/destroy.json")) {
                cb.addHeader("Content-Type", "application/json");
                if (params != null) {
                params.clear();
              }
          } else {
            cb.addHeader("Content-Type", "application/x-www-form-urlencoded");
          }
            cb.setHttpMethod(isDeleteRequest ? "DELETE" : "POST");
            // Signing takes place after the parameter map is final, since the signature covers
            // exactly those form parameters.
            cb.signPost(oAuthKeys, params, account, getCorrectedCurrentTimestamp(), isDeleteRequest);

            HttpURLConnection con = cb.create();

            con.setDoInput(true);
            con.setDoOutput(true);

            con.connect();

            StringBuilder enc_params = new StringBuilder();
            if ((params != null) && (!params.isEmpty())) {
                for (String key : params.keySet()) {
                    enc_params.append(key);
                    enc_params.append("=");
                    String v = URLEncoder.encode(params.get(key), "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
                    enc_params.append(v);
                    enc_params.append('&');
                }

                enc_params.delete(enc_params.length() - 1, enc_params.length());
            } else if (stringToPost != null) {
                // The JSON body is used only when no form parameters are left, as for new direct
                // messages.
                enc_params = new StringBuilder(stringToPost);
            }

            OutputStreamWriter outStream = new OutputStreamWriter(
                    con.getOutputStream());
            outStream.write(enc_params.toString());

            outStream.flush();
            outStream.close();

            int responseCode = -1;
            try {
                // When getResponseCode fails, the error body is logged and responseCode stays -1
                // in the status.
                responseCode = con.getResponseCode();
            } catch (IOException ex) {
                String ret = HttpTransport.getStringFromStream(con.getErrorStream());
                UCLogger.e("Twitter", ret);
            }

            String responseMessage = con.getResponseMessage();

            // Must run before getInputStream, which throws IOException on error codes and would
            // turn the API's message into a generic reason 1.
            checkResponse(con);

            if (status != null) {
                status.setReturncode(responseCode);
                status.setResponse(responseMessage);
            }

            // read result
            String result = HttpTransport.getStringFromStream(con.getInputStream());
            con.disconnect();

            return result;
        } catch (UnknownHostException e) {
            e.printStackTrace();

            UCLogger.i(TAG, "!!! java.net.UnknownHostException " + e.getMessage());

            throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
        } catch (IOException e) {
            e.printStackTrace();

            UCLogger.i(TAG, "!!! IOException " + e.getMessage());

            throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
        } catch (Exception e) {
            UCLogger.i(TAG, "!!! Exception " + e.toString());
            e.printStackTrace();

            if (e instanceof TwitterException) {
                TwitterException te = (TwitterException) e;
                if (te.getReason() == 11) {
                    throw te;
                }

                if (te.getReason() == 0) {
                    throw te;
                }
            }

            throw new TwitterException("Could not connect to " + url + ":\n" + e.getMessage(), 1);
        }
    }

    /**
     * Same nonce retry as apiPost: one more DELETE after 400 ms when the reply carries the nonce
     * error.
     */
    private String apiDelete(String url, boolean useAuth, Map<String, String> post) {
        String ret = twitterDelete(url, useAuth, post, null, oAuthKeys);

        if (ret != null && ret.contains("error\":\"Invalid / used nonce")) {
            UCLogger.i(TAG, "Invalid / used nonce - retry");
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                UCLogger.i(TAG, "Thread sleep for connection retry interrupted");
            }
            ret = twitterDelete(url, useAuth, post, null, oAuthKeys);
        }

        return ret;
    }

    /**
     * Pages through direct message events 50 at a time, following next_cursor. Paging stops early
     * once the collected messages contain since_id, or, when limiting by timestamp without
     * since_id, once none of them is newer than timestamp. Missing sender or recipient names are
     * then filled by batch user lookups, with "stub" values for users that could not be loaded.
     */
    public List<DirectMessage> getDirectMessages(DirectMessage since_id, Long timestamp, boolean limitByTimestamp) throws TwitterException {

        List<DirectMessage> messages = new ArrayList<DirectMessage>(0);

        String next_cursor = null;
        do {
            Map<String, String> params = HttpTransport.asMap("count", 50);
            if (next_cursor != null)
                params.put("cursor", next_cursor);


            long uid = account.getUserId();

            String resp = twitterGet(this.getTWITTER_HOSTNAME() + "/direct_messages/events/list.json", params, true);
            DirectMessage.DirectMessageApiResult result = DirectMessage.parseMessages(resp, uid);
            next_cursor = result.next_cursor;
            messages.addAll(result.list);
            // dmPageHasItem is given every message collected so far, not only the latest page.
            if (since_id != null && dmPageHasItem(messages, since_id.getId(), null)) {
                next_cursor = null;
            } else if (limitByTimestamp && since_id == null && timestamp != null && !dmPageHasItem(messages, null, timestamp)) {
                next_cursor = null;
            }

        } while (next_cursor != null);

        Map<Long, User> userMap = new HashMap<Long, User>();

        for (DirectMessage directMessage : messages) {
            // Outgoing messages need the recipient and incoming ones the sender; the map starts
            // with null values and later holds the looked-up users.
            if ((directMessage.outbox && (directMessage.recipient_username == null || directMessage.recipient_username.length() == 0))) {
                // need to grab user for recipient
                userMap.put(directMessage.recipient_id, null);
            } else if (!directMessage.outbox && (directMessage.getUser_name() == null || directMessage.getUser_name().length() == 0)) {
                // need to get user for sender
                userMap.put(directMessage.getSender_id(), null);
            }
        }

        // Users are looked up 100 per request: 250 ids give ceil(2.5) = 3 batches, covering
        // indexes 0-99, 100-199 and 200-249.
        int userBatches = (int) Math.ceil(((double) userMap.size()) / 100.0);

        Long[] ids = userMap.keySet().toArray(new Long[0]);

        for (int i = 0; i < userBatches; i++) {
            List<Long> userBatch = new ArrayList<Long>(0);

            // The size test stops the last batch at the end of the id array.
            for (int j = i * 100; j < (i + 1) * 100 && userMap.size() > j; j++) {
                userBatch.add(ids[j]);
            }

            // getMultipleUsers with sort false returns users in reply order; ids the lookup does
            // not return keep their null value.
            List<User> users = getMultipleUsers(userBatch, -1, false);
            for (User user : users) {
                userMap.remove(user.getId());
                userMap.put(user.getId(), user);
            }
        }

        for (DirectMessage directMessage : messages) {
            // expand any users
            if (directMessage.outbox && (directMessage.recipient_username == null || directMessage.recipient_username.length() == 0) && userMap.containsKey(directMessage.recipient_id)) {
                try {
                    directMessage.recipient_avatar = userMap.get(directMessage.recipient_id).getProfileImageUrl();
                    directMessage.recipient_userscreenname = userMap.get(directMessage.recipient_id).getScreenName();
                    directMessage.recipient_username = userMap.get(directMessage.recipient_id).getName();
                } catch (Exception e) {
                    // user could not be loaded, fall back to stub values
                    if (directMessage.recipient_avatar == null || directMessage.recipient_avatar.length() == 0) {
                        directMessage.recipient_avatar = "";
                        directMessage.recipient_userscreenname = "stub";
                        directMessage.recipient_username = "stub";
                    }

                }
            }

            if (!directMessage.outbox && userMap.containsKey(directMessage.sender_id)) {
                try {
                    directMessage.setUser_name(userMap.get(directMessage.getSender_id()).getName());
                    directMessage.setUser_screenname(userMap.get(directMessage.getSender_id()).getScreenName());
                    directMessage.setUser_avatar(userMap.get(directMessage.getSender_id()).getProfileImageUrl());
                } catch (Exception e) {
                    // user could not be loaded, fall back to stub values
                    if (directMessage.getUser_name() == null || directMessage.getUser_name().length() == 0) {
                        directMessage.setUser_name("stub");
                        directMessage.setUser_screenname("stub");
                        directMessage.setUser_avatar("");
                    }
                }
            }
        }

        return messages;
    }

    /**
     * Builds OAuth Echo headers: the verify-credentials URL as X-Auth-Service-Provider and a GET
     * signature for it as X-Verify-Credentials-Authorization. The given account becomes the
     * current one and stays so after the call.
     */
    private Map<String, String> getSignatureHeadersMap(TwitterAccount twitterAccount, String verifyCredentialsUrl) {
        String url;

        setAccount(twitterAccount);

        url = verifyCredentialsUrl;

        Map<String, String> map = new HashMap<String, String>();
        map.put("X-Auth-Service-Provider", verifyCredentialsUrl);
        map.put("X-Verify-Credentials-Authorization", oAuthKeys.generateAuthorizationHeader("GET", url, null, getCorrectedCurrentTimestamp(), twitterAccount));

        return map;
    }

    /**
     * Fetches a user by screen name, mapping known error texts through parseUserJson.
     */
    public User show(String user) throws TwitterException {
        Map<String, String> map = HttpTransport.asMap(
                "screen_name", user,
                "include_entities", "true"
        );

        String json = twitterGet(this.getTWITTER_HOSTNAME() + "/users/show.json", map, true);

        return parseUserJson(json);
    }

    /**
     * Fetches mentions newer than id, with user objects trimmed when trimUser is set.
     */
    public List<Tweet> getMentions(long id, boolean trimUser, boolean scrollUp) throws TwitterException {

        int userid = account.getAccountId();

        Map<String, String> map = HttpTransport.asMap(
                "since_id", "" + id,
                "trim_user", trimUser ? "true" : "false",
                "include_entities", "true"
        );
        map.put("tweet_mode", "extended");

        String data = twitterGet(this.getTWITTER_HOSTNAME() + "/statuses/mentions_timeline.json", map, true);

        return Tweet.getTweets(data, userid, scrollUp);
    }

    /**
     * Fetches the single newest tweet of a user, or null when the timeline is empty.
     */
    public Tweet getTweet(String user) throws TwitterException {

        int userid = account.getAccountId();

        Map<String, String> params = HttpTransport.asMap("count", 1);
        params.put("screen_name", user);

        List<Tweet> ret = Tweet.getTweets(twitterGet(this.getTWITTER_HOSTNAME() + "/statuses/user_timeline.json", params, true), userid);

        return ret.isEmpty() ? null : ret.get(0);
    }

    /**
     * Fetches a page of the account's own likes by page number.
     */
    public List<Tweet> getFavorites(long page) throws TwitterException {
        int uid = account.getAccountId();

        Map<String, String> params = asMap("page", "" + page);
        params.put("screen_name", account.getUsername());
        params.put("tweet_mode", "extended");
        return Tweet.getTweets(twitterGet(this.getTWITTER_HOSTNAME() + "/favorites/list.json", params, true), uid);
    }

    /**
     * Looks up users by id in one request using at most the first 100 ids, joined as "5,7,9" for
     * [5, 7, 9]. The returned cursor is stored for getCursor, and with sort set the users follow
     * the id order through sortUsers. A null array returns an empty list with no request.
     */
    public List<User> getMultipleUsers(long[] ids, long cursor, boolean sort) throws TwitterException {
        if (ids == null) {
            return Collections.emptyList();
        }

        StringBuilder sb = new StringBuilder();

        int n = Math.min(ids.length, 100);

        for (int i = 0; i < n; i++) {
            sb.append(ids[i]);

            if (i != (ids.length - 1)) {
                sb.append(",");
            }
        }

        Map<String, String> map = HttpTransport.asMap(
                "user_id", sb.toString(),
                "cursor", String.valueOf(cursor)
        );

        List<User> users = User.getUsers(twitterGet(this.getTWITTER_HOSTNAME() + "/users/lookup.json", map, account.hasCredentials()));
        TwitterApiWrapper.current_cursor = User.getCursor();

        if (sort) {
            return sortUsers(ids, users);
        } else {
            return users;
        }
    }

    /**
     * Fetches a user's likes, MAX_LOAD_MORE at a time: scrolling up sends max_id for older likes
     * and otherwise since_id for newer ones, only when id > 0. Error texts map to reason 3 for
     * "Not found" and 6 for "Not authorized".
     */
    public List<Tweet> getFavorites(String username, long id, boolean scrollUp) {

        int userid = account.getAccountId();

        Map<String, String> map = HttpTransport.asMap("count", BridavikBaseActivity.MAX_LOAD_MORE, "screen_name", username);
        map.put("tweet_mode", "extended");
        if (scrollUp) {
            if (id > 0) {
                map.put("max_id", String.valueOf(id));
            }
        } else {
            if (id > 0) {
                map.put("since_id", String.valueOf(id));
            }
        }

        String data;
        try {
            data = twitterGet(this.getTWITTER_HOSTNAME() + "/favorites/list.json", map, true);
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw new TwitterException("Connection failed.", 1);

        }

        if (data.contains("error\":\"Not found")) {
            throw new TwitterException("Not found", 3);
        }

        if (data.contains("error\":\"Not authorized")) {
            throw new TwitterException("Not authorized", 6);
        }

        return Tweet.getTweets(data, userid);
    }

    /**
     * Home timeline with optional since_id and max_id, each sent only when greater than 0, and the
     * same single retry on nonce or OAuth error texts as the four-argument form.
     */
    public List<Tweet> getUserTimeline(String username, Integer count, long sinceId, long maxId, boolean scrollUp) throws TwitterException {
        int uid = account.getAccountId();

        Map<String, String> params;
        if (sinceId > 0) {
            params = asMap("count", count, "since_id", sinceId, "include_entities", "true");
        } else {
            params = asMap("count", count, "include_entities", "true");
        }
        params.put("tweet_mode", "extended");
        if (maxId > 0) {
            params.put("max_id", String.valueOf(maxId));
        }

        if ((getName() != null) && (password != null)) {
        }

        String response;
        try {
            response = twitterGet(createTwitterUrl("/statuses/home_timeline"), params, true);
            if (response.contains("error\":\"Not authorized")) {
                throw new TwitterException("Not authorized", 6);
            } else if (response.contains("error\":\"Invalid / used nonce") ||
                    response.contains("error\":\"Could not authenticate with OAuth")) {
                //second attept
                Log.i(TAG, "first attempt return Invalid / used nonce - trying a second time before giving up");
                response = twitterGet(this.getTWITTER_HOSTNAME() + "/statuses/home_timeline.json", params, true);
                if (response.contains("error\":\"Not authorized")) {
                    throw new TwitterException("Not authorized", 6);
                } else {
                    return Tweet.getTweets(response, uid, scrollUp);
                }

            }

        } catch (Exception e) {
            throw new TwitterException(e);
        }

        return Tweet.getTweets(response, uid, scrollUp);
    }

    /**
     * Fetches likes for the given username with full-length text.
     */
    public List<Tweet> getFavorites(String username, long page) throws TwitterException {
        int uid = account.getAccountId();

        Map<String, String> params = null;

        params = new HashMap<String, String>();
        params.put("screen_name", username);

        params.put("tweet_mode", "extended");
        return Tweet.getTweets(twitterGet(this.getTWITTER_HOSTNAME() + "/favorites/list.json", params, true), uid);
    }

    private String createTwitterUrl(String urlPath) {
        // E.g. "/lists/list" becomes host + "/lists/list.json".
        return this.getTWITTER_HOSTNAME() + urlPath + ".json";
    }

    /**
     * Format the specified date in the required format.
     *
     * @param date the date to format.
     * @return a String containing the date in the required format
     * for making queries to the twitter API.
     */
    private String date(Date date) {
        // A null date gives null; otherwise the deprecated toGMTString form, such as "1 Jan 1970
        // 00:00:00 GMT".
        if (date == null) {
            return null;
        }
        return date.toGMTString();
    }

    /**
     * Single signed GET without twitterGet's retry or include_entities default; the useAuth flag
     * is not read.
     */
    public String apiGetNoRetry(String url, Map<String, String> params, boolean useAuth) throws TwitterException {

        return signedHttpGetString(url, params);
    }

    public TwitterAccount getAccount() {
        return account;
    }

    public long getCursor() {
        return TwitterApiWrapper.current_cursor;
    }

    public String getName() {
        return name;
    }

    public String getOAuthHeaders(String url) {
        // POST signature over the URL alone, used for the multipart avatar upload where form
        // parameters are not part of the signature.
        return oAuthKeys.generateAuthorizationHeader("POST", url, null, getCorrectedCurrentTimestamp(), account);
    }

    public OAuthKeys getOAuthKeys() {
        return oAuthKeys;
    }

    public int getRateLimitStatus() {
        // Returns the constant 15 without any request; getRateLimitStatusUncaught does the same.
        return 15;
    }

    public int getRateLimitStatusUncaught() {
        return 15;
    }

    public String getSavedSearches() {
        // Returns the saved searches list as raw JSON text.
        String string_url = this.getTWITTER_HOSTNAME() + "/saved_searches/list.json";
        return twitterGet(string_url, null, true);
    }

    public List<Suggestion> getSuggested() throws TwitterException {
        // Fetches suggestion categories and parses them into Suggestion objects.
        String data = twitterGet(this.getTWITTER_HOSTNAME() + "/users/suggestions.json", null, true);

        return Suggestion.getSuggestions(data);
    }

    public List<User> getSuggestedUsers(String slug) throws TwitterException {
        // The slug is put into the URL path without encoding.
        String data = twitterGet(this.getTWITTER_HOSTNAME() + "/users/suggestions/" + slug + ".json", null, true);

        return User.getUsers(data);
    }

    public String getTWITTER_HOSTNAME() {
        return TWITTER_HOSTNAME;
    }

    public void resetCursor() {
        // Back to -1, the same value the cursor starts with.
        TwitterApiWrapper.current_cursor = -1;
    }

    public void setTWITTER_HOSTNAME(String tWITTER_HOSTNAME) {
        TWITTER_HOSTNAME = tWITTER_HOSTNAME;
    }
}

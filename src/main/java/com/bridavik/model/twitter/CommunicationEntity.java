/*
 * Holds the shared data of a timeline or message item: its id, creation time, display text with
 * link spans, sender and account fields, read and video-preview flags, and the parsed mention,
 * hashtag, url and media entities. Static helpers read tweet JSON: getTweetText picks the text,
 * parseEntities fills the entity arrays of an instance already built, and buildDisplayText turns
 * text plus those arrays into a StringUrlSpan whose spans link emails, mentions, hashtags and
 * urls. parseEntities stamps each entity with getId(), so the id must be set before it runs.
 * Instances sort newest first, and only id, createdAt and text travel through a Parcel.
 */
package com.bridavik.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.ui.StringUrlSpan;
import com.solronex.helper.util.SimpleMD5;
import com.solronex.model.twitter.HashtagEntity;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.model.twitter.MentionEntity;
import com.solronex.model.twitter.UrlEntity;
import com.solronex.model.twitter.VideoEntity;
import com.solronex.ui.MyLinkify;
import com.solronex.ui.MyURLSpan;
import com.solronex.ui.StringSpanInfo;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CommunicationEntity implements Parcelable, Comparable<CommunicationEntity> {

    /**
     * Global switch read by getUserAvatarForResolution for every instance; when true, avatar urls
     * are rewritten from the _normal to the _bigger size.
     */
    public static boolean USE_HIGH_RESOLUTION_AVATARS = false;

    public static final String SENDER_ID = "sender_id";

    public static final String ID = "id";

    public static final String USERNAME = "user_name";

    public static final String SCREENNAME = "user_screenname";

    public static final String AVATAR = "user_avatar";

    public static final String CREATED_AT = "created_at";

    public static final String TYPE = "type";

    public static final String MESSAGE = "message";

    public static final String ACCOUNT = "account";

    public static final String SPANS = "spans";

    public static final String DELETED = "deleted";

    public static final String READFLAG = "readflag";

    public static final int MESSAGE_TYPE_TWEET = 0;
    public static final int MESSAGE_TYPE_RETWEET = 1;
    public static final int MESSAGE_TYPE_MENTION = 2;
    public static final int MESSAGE_TYPE_DIRECT = 3;

    /**
     * Shared zero-length defaults, so the entity fields and getters give an empty array rather
     * than null until parseEntities or a setter replaces them; a zero-length array holds nothing
     * to change, so every instance can share it.
     */
    public static final UrlEntity[] EMPTY_URL_ENTITIES = new UrlEntity[0];
    public static final HashtagEntity[] EMPTY_HASHTAG_ENTITIES = new HashtagEntity[0];
    public static final MentionEntity[] EMPTY_MENTION_ENTITIES = new MentionEntity[0];
    public static final MediaEntity[] EMPTY_MEDIA_ENTITIES = new MediaEntity[0];

    public long id;
    public StringUrlSpan text;
    public long createdAt;
    public long account_user_id;
    public String user_avatar;
    public String user_name;
    public String user_screenname;
    public long sender_id;
    public boolean isRead = false;
    public boolean isVideoPreview = false;
    public String previewUrl;
    /**
     * Package-private so code in this package can fill them directly; the getters return these
     * arrays themselves, not copies.
     */
    UrlEntity[] urls = EMPTY_URL_ENTITIES;
    MediaEntity[] mediaEntities = EMPTY_MEDIA_ENTITIES;
    HashtagEntity[] hashtags = EMPTY_HASHTAG_ENTITIES;
    MentionEntity[] mentions = EMPTY_MENTION_ENTITIES;


    /**
     * Sets only id, creation time and text; every other field keeps its default until set directly
     * or through a setter.
     */
    public CommunicationEntity(long id, long createdAt, StringUrlSpan text) {
        super();
        this.createdAt = createdAt;
        this.id = id;
        this.text = text;
    }

    /**
     * Fills the entity arrays of communicationEntity and tags each entity with
     * communicationEntity.getId(). Media come only from extendedEntities when it is non-null,
     * otherwise from entities; urls, hashtags and mentions always come from entities. An array is
     * replaced only when its JSON list has at least one item, so an empty list leaves the shared
     * empty default. Throws JSONException when a list item is not an object or a media item has no
     * type.
     */
    protected static void parseEntities(@NonNull CommunicationEntity communicationEntity, @Nullable JSONObject entities, @Nullable JSONObject extendedEntities) throws JSONException {

        // Besides ending early, this guard ensures that entities is non-null in the else branch
        // below.
        if (entities == null && extendedEntities == null) {
            return;
        }

        // Parse media entities: taken from extended_entities when present, otherwise from entities.
        if (extendedEntities != null) {

            // Get media entities from extended entities
            if (extendedEntities.has("media")) {
                // media may be a single object instead of an array; it is wrapped into a one-item
                // array so the same loop handles both shapes.
                JSONArray mediaEntities = extendedEntities.optJSONArray("media");
                if (mediaEntities == null) {
                    JSONObject item = extendedEntities.optJSONObject("media");
                    mediaEntities = new JSONArray();
                    mediaEntities.put(item);
                }
                int mediaNumber = mediaEntities.length();
                if (mediaNumber > 0) {
                    communicationEntity.mediaEntities = new MediaEntity[mediaNumber];
                    for (int i = 0; i < mediaNumber; i++) {
                        JSONObject urlEntity = mediaEntities.getJSONObject(i);
                        // Any type other than photo is built as a VideoEntity and stored in the
                        // same MediaEntity array.
                        if ("photo".equals(urlEntity.getString("type"))) {
                            communicationEntity.mediaEntities[i] = MediaEntity.fromJSON(urlEntity);
                        }
                        else {
                            communicationEntity.mediaEntities[i] = VideoEntity.fromJSON(urlEntity);
                        }
                        // The owner id comes from getId(), so the id must already be set on the
                        // instance.
                        communicationEntity.mediaEntities[i].setOwnerId(communicationEntity.getId());
                    }
                }
            }
        }
        else {

            // Get media entities from entities
            JSONArray mediaEntities = entities.optJSONArray("media");

            if (mediaEntities != null) {
                int mediaNumber = mediaEntities.length();
                if (mediaNumber > 0) {
                    communicationEntity.mediaEntities = new MediaEntity[mediaNumber];
                    for (int i = 0; i < mediaNumber; i++) {
                        JSONObject urlEntity = mediaEntities.getJSONObject(i);
                        if ("photo".equals(urlEntity.getString("type"))) {
                            communicationEntity.mediaEntities[i] = MediaEntity.fromJSON(urlEntity);
                        }
                        else {
                            communicationEntity.mediaEntities[i] = VideoEntity.fromJSON(urlEntity);
                        }
                        communicationEntity.mediaEntities[i].setOwnerId(communicationEntity.getId());
                    }
                }
            }
        }

        // Parse url, hashtag and mention entities
        if (entities != null && entities.has("urls")) {
            // getJSONArray throws JSONException if urls exists but is not an array; the same holds
            // for hashtags and user_mentions below.
            JSONArray urlEntities = entities.getJSONArray("urls");
            int urlEntitiesNumber = urlEntities.length();
            if (urlEntitiesNumber > 0) {
                communicationEntity.urls = new UrlEntity[urlEntitiesNumber];
                for (int i = 0; i < urlEntitiesNumber; i++) {
                    JSONObject urlEntity = urlEntities.getJSONObject(i);
                    communicationEntity.urls[i] = UrlEntity.fromJSON(urlEntity);
                    communicationEntity.urls[i].setOwnerId(communicationEntity.getId());
                }
            }
        }

        if (entities != null && entities.has("hashtags")) {
            JSONArray hashtagEntities = entities.getJSONArray("hashtags");
            int hashtagEntitiesNumber = hashtagEntities.length();
            if (hashtagEntitiesNumber > 0) {
                communicationEntity.hashtags = new HashtagEntity[hashtagEntitiesNumber];
                for (int i = 0; i < hashtagEntitiesNumber; i++) {
                    JSONObject hashtagEntity = hashtagEntities.getJSONObject(i);
                    communicationEntity.hashtags[i] = HashtagEntity.fromJSON(hashtagEntity);
                    communicationEntity.hashtags[i].setOwnerId(communicationEntity.getId());
                }
            }
        }

        if (entities != null && entities.has("user_mentions")) {
            JSONArray mentionEntities = entities.getJSONArray("user_mentions");
            int mentionsNumber = mentionEntities.length();
            if (mentionsNumber > 0) {
                communicationEntity.mentions = new MentionEntity[mentionsNumber];
                for (int i = 0; i < mentionsNumber; i++) {
                    communicationEntity.mentions[i] = MentionEntity.fromJSON(mentionEntities.getJSONObject(i));
                    communicationEntity.mentions[i].setOwnerId(communicationEntity.getId());
                }
            }
        }
    }

    private static void parseExtendedMedia(JSONObject extendedEntities) {
    }

    /**
     * Returns a copy of s when it is non-empty, else a copy of backup when that is non-empty, else
     * defaultString. Example: s = "", backup = "bob", defaultString = "?" gives "bob"; with both
     * empty it gives "?".
     */
    public static final String getNotEmptyString(String s, String backup, String defaultString) {
        String result = defaultString;
        if (TextUtils.isEmpty(s)) {
            if (!TextUtils.isEmpty(backup)) {
                result = new String(backup);
            }
        }
        else {
            result = new String(s);
        }
        return result;
    }

    /**
     * Returns defaultValue when data is null, the key is missing or it holds JSON null; otherwise
     * getLong, which throws JSONException if the value cannot be read as a number.
     */
    public static final long getLongOrDefault(JSONObject data, String key, long defaultValue) throws JSONException {
        long v = defaultValue;
        if (data != null && data.has(key) && !data.isNull(key)) {
            v = data.getLong(key);
        }
        return v;
    }

    /**
     * Works like getLongOrDefault, except that an empty string also yields defaultValue.
     */
    public static final String getStringOrDefault(JSONObject data, String key, String defaultValue) throws JSONException {
        String v = defaultValue;
        if (data != null && data.has(key) && !data.isNull(key)) {
            String s = data.getString(key);
            if (!TextUtils.isEmpty(s)) {
                v = s;
            }
        }
        return v;
    }

    /**
     * Picks the tweet text: full_text from extended_tweet when that object exists, otherwise
     * full_text from data itself; when that is missing or empty it falls back to data's text, and
     * to "" if there is none.
     */
    public static final String getTweetText(JSONObject data) throws JSONException {
        JSONObject extendedTweet = null;
        // An extended_tweet that is not an object throws here; the exception is ignored and the
        // text is then read from data.
        try {
            // Try to extract the full text from the extended tweet object
            if (data.has("extended_tweet")) {
                extendedTweet = data.getJSONObject("extended_tweet");
            }
        }
        catch (Exception e) {/* Ignore */}
        JSONObject textData = (extendedTweet != null) ? extendedTweet : data;
        String nlText = getStringOrDefault(textData, "full_text", "");
        // The fallback always reads data's text, so when extended_tweet exists but has no
        // full_text, data's own full_text is not consulted.
        return (nlText.equals("")) ? getStringOrDefault(data, "text", "") : nlText;
    }

    /**
     * Tells whether name, with or without a leading @, matches a signed-in account's username,
     * ignoring case. With all true it checks every account from AccountManager; otherwise it
     * checks only the active one, whose own leading @ is stripped too. Returns false for a null
     * name or when there is no active account, even when all is true.
     */
    public static boolean isMyUserName(String name, boolean all) {
        AccountManager accountManager = AccountManager.getInstance();
        TwitterAccount myAccount = accountManager.getActiveAccount();
        if (name != null) {
            if (myAccount == null) {
                return false;
            }
            else {
                if (name.length() > 0 && name.charAt(0) == '@') {
                    name = name.substring(1);
                }
                if (all) {
                    for (TwitterAccount account : accountManager.getAccounts()) {
                        if (account.getUsername().equalsIgnoreCase(name)) {
                            return true;
                        }
                    }
                    return false;
                }
                else {
                    String myUserName = myAccount.getUsername();

                    if (myUserName.length() > 0 && myUserName.charAt(0) == '@') {
                        return name.equalsIgnoreCase(myUserName.substring(1));
                    }
                    return name.equalsIgnoreCase(myUserName);
                }
            }
        }
        else {
            return false;
        }
    }

    /**
     * Copies text, normalized to NFC, into a SpannableStringBuilder, adds a span for each email
     * address, mention, hashtag, media and url entity, then unescapes the result and wraps it in a
     * StringUrlSpan. Entity offsets count code points while spans need UTF-16 indexes, so each
     * offset is converted first. Any IndexOutOfBoundsException is rethrown with the text and all
     * entities in its message.
     */
    protected static StringUrlSpan buildDisplayText(String text, MentionEntity[] mentions, HashtagEntity[] hashtags,
                                                    UrlEntity[] urls, MediaEntity[] mediaEntities) {
        try {

            // Range checks, email matching and offset conversion below all use the original text
            // and its length, not the normalized copy in span.
            int len = text.length();

            SpannableStringBuilder span = new SpannableStringBuilder(Normalizer.normalize(text, Normalizer.Form.NFC));

            // Extract emails from the text
            Matcher matcher = MyLinkify.EMAIL_ADDRESS_PATTERN.matcher(text);
            // Each email match gets a span whose url is the matched address prefixed with mailto:.
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                if (start <= len && end <= len) {
                    span.setSpan(new StringSpanInfo("mailto:" + matcher.group(), matcher.group(), "mailto:" + matcher.group()), start, end, 0);
                }
            }

            // Apply mentions
            if (mentions != null) {
                int mlen = mentions.length;
                for (int i = 0; i < mlen; i++) {
                    MentionEntity mention = mentions[i];
                    // Mention and hashtag offsets are converted with no range check; an offset
                    // past the text is kept unchanged, setSpan then throws, and the catch below
                    // reports it.
                    int start = getExtraUnicodeChars(text, mention.getStart());
                    int end = getExtraUnicodeChars(text, mention.getEnd());
                    span.setSpan(new MyURLSpan("@" + mention.getScreenName()), start, end, 0);
                }
            }

            // Apply hashtags
            if (hashtags != null) {
                int tlen = hashtags.length;
                for (int i = 0; i < tlen; i++) {
                    HashtagEntity hashtag = hashtags[i];
                    int start = getExtraUnicodeChars(text, hashtag.getStart());
                    int end = getExtraUnicodeChars(text, hashtag.getEnd());
                    span.setSpan(new MyURLSpan("#" + hashtag.getText()), start, end, 0);
                }
            }

            // Save used urls for later check
            List<String> usedUrls = new ArrayList<>();

            // Apply media urls
            if (mediaEntities != null) {
                // Media short urls are recorded in usedUrls so that a url entity with the same
                // short url gets no second span.
                int mlen = mediaEntities.length;
                for (int i = 0; i < mlen; i++) {
                    MediaEntity entity = mediaEntities[i];
                    int start = entity.getStart();
                    int end = entity.getEnd();
                    // An entity that starts past the end of the text is skipped instead of
                    // throwing.
                    if (start > len) {
                        continue;
                    }
                    // Extract count of unicode chars (4bytes each) to compensate
                    // difference between numbers of java chars and real string chars
                    int startKoeff = getExtraUnicodeChars(text, start) - start;
                    // The end is shifted by the start's offset only, so surrogate pairs inside the
                    // entity itself are not counted. Example: in "😀 t.co/x" an entity spanning
                    // code points 2 to 8 has its start converted to 3, giving a koeff of 1, so the
                    // span covers chars 3 to 9.
                    int endKoeff = end + startKoeff;
                    // Skip entities out of range
                    if (endKoeff > len) {
                        continue;
                    }
                    // Only the first media entity with a given short url gets a span.
                    if (!usedUrls.contains(entity.getUrl())) {
                        // Keep track of used urls
                        usedUrls.add(entity.getUrl());
                        span.setSpan(new StringSpanInfo(entity.getMediaUrl(), entity.getDisplayUrl(), entity.getUrl()),
                                start + startKoeff, endKoeff, 0);
                    }
                }
            }

            // Apply other urls, skipping those already used by media
            if (urls != null) {
                int ulen = urls.length;
                for (int i = 0; i < ulen; i++) {
                    UrlEntity url = urls[i];
                    // Skip link to quoted status unless the text itself contains it
                    boolean quotedLink = url.getDisplayUrl().contains("i/web/status");
                    boolean quotedTextHasLink = text.contains("i/web/status");
                    if (quotedLink && !quotedTextHasLink) {
                        continue;
                    }
                    int start = url.getStart();
                    int end = url.getEnd();
                    if (start > len) {
                        continue;
                    }
                    // Extract count of unicode chars (4bytes each) to compensate
                    // difference between numbers of java chars and real string chars
                    int startKoeff = getExtraUnicodeChars(text, start) - start;
                    int endKoeff = end + startKoeff;
                    // Skip entities out of range
                    if (endKoeff > len) {
                        continue;
                    }
                    // Urls already spanned as media are skipped; url entities are never added to
                    // usedUrls, so repeated url entities each get their own span.
                    if (!usedUrls.contains(url.getUrl())) {
                        span.setSpan(new StringSpanInfo(url.getExpandedUrl(), url.getDisplayUrl(), url.getUrl()),
                                start + startKoeff, endKoeff, 0);
                    }


                }
            }

            // Spans are placed before StringUrlSpan.unescape is applied, so all entity offsets
            // refer to the text as passed in.
            return StringUrlSpan.fromSpannable(StringUrlSpan.unescape(span));

        }
        catch (IndexOutOfBoundsException e) {

            // Prints the trace, then throws a new exception whose message lists the text, the
            // cause's message and every entity, so the failing offsets can be seen; the original
            // exception is not attached as its cause.
            e.printStackTrace();
            // Log failed entities information
            StringBuilder sb = new StringBuilder();
            sb.append("failed with entities in ");
            sb.append(text);
            sb.append(" ");
            sb.append(e.getMessage());
            sb.append("\n");
            if (mentions != null) {
                for (int i = 0; i < mentions.length; i++) {
                    MentionEntity obj = mentions[i];
                    sb.append(obj);
                }
            }

            if (hashtags != null) {
                for (int i = 0; i < hashtags.length; i++) {
                    HashtagEntity obj = hashtags[i];
                    sb.append(obj);
                }
            }

            if (urls != null) {
                for (int i = 0; i < urls.length; i++) {
                    UrlEntity obj = urls[i];
                    sb.append(obj);
                }
            }

            if (mediaEntities != null) {
                for (int i = 0; i < mediaEntities.length; i++) {
                    Object obj = mediaEntities[i];
                    sb.append(obj);
                }
            }
            throw new IndexOutOfBoundsException(sb.toString());
        }
    }

    /**
     * Despite the name, this returns position converted to a UTF-16 index: position plus the
     * surrogate pairs within the first position code points. For example, with "😀ab" and
     * position 1, the first code point is "😀" (2 chars), giving 2. Positions past the text's code
     * points are returned unchanged.
     */
    private static int getExtraUnicodeChars(String text, int position) {
        // offsetByCodePoints throws for a position beyond the code point count, so such positions
        // are returned unchanged and left to the callers' range checks.
        if (position > text.codePointCount(0, text.length())) {
            return position;
        }
        return text.offsetByCodePoints(0, position);
    }

    /**
     * Returns the text with shortened (ellipsized) display urls replaced by their full urls.
     */
    public String getTextWithoutShrinking() {
        // For each link span whose display text holds an ellipsis, finds that display text in the
        // plain text and replaces it, from its start through the first ellipsis after it, with the
        // span's url. Any exception returns the plain text unchanged.
        try {
            StringBuilder sb = new StringBuilder(text.toString());
            for (URLSpan span : text.getSpans()) {
                if (span instanceof StringSpanInfo) {
                    StringSpanInfo info = (StringSpanInfo) span;
                    if (info.display.toString().contains("\u2026") && sb.toString().contains(info.display)) {
                        sb.replace(sb.indexOf(info.display.toString()),
                                sb.indexOf("\u2026", sb.indexOf(info.display.toString())) + 1, info.getURL());
                    }
                }
            }
            return sb.toString();
        }
        catch (Exception e) {
            return getText();
        }
    }

    public boolean isReadflag() {
        return isRead;
    }

    public boolean isVideoPreview() {
        return this.isVideoPreview;
    }

    /**
     * Needs the same concrete class and compares ids, time, account, sender, read flag, text and
     * user fields; entity arrays, previewUrl and isVideoPreview are ignored. Because isRead
     * counts, flipping the read flag changes both equals and hashCode, so an instance must not be
     * changed while it is a key in a hash-based collection.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        CommunicationEntity other = (CommunicationEntity) obj;
        if (account_user_id != other.account_user_id) return false;
        if (createdAt != other.createdAt) return false;
        if (id != other.id) return false;
        if (isRead != other.isRead) return false;
        if (sender_id != other.sender_id) return false;
        if (text == null) {
            if (other.text != null) return false;
        }
        else if (!text.equals(other.text)) return false;
        if (user_avatar == null) {
            if (other.user_avatar != null) return false;
        }
        else if (!user_avatar.equals(other.user_avatar)) return false;
        if (user_name == null) {
            if (other.user_name != null) return false;
        }
        else if (!user_name.equals(other.user_name)) return false;
        if (user_screenname == null) {
            if (other.user_screenname != null) return false;
        }
        else if (!user_screenname.equals(other.user_screenname)) return false;
        return true;
    }

    public long getAccount_user_id() {
        return account_user_id;
    }

    /**
     * String.valueOf turns a null screen name into the string "null", so every item without one
     * gets the same hash.
     */
    public String getAvatarHash() {
        String tmpUserName = String.valueOf(this.user_screenname);

        return SimpleMD5.MD5(tmpUserName);

    }

    public long getCreatedAt() {
        return createdAt;
    }

    public StringUrlSpan getDisplayText() {
        return text;
    }

    public StringUrlSpan getDisplayTextWitoutReplays() {
        return text;
    }

    public HashtagEntity[] getHashtags() {
        return hashtags;
    }

    public long getId() {
        return id;
    }

    public MediaEntity[] getMediaEntities() {
        return mediaEntities;
    }

    public MentionEntity[] getMentions() {
        return mentions;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public long getSender_id() {
        return sender_id;
    }

    public String getText() {
        return text.toString();
    }

    public UrlEntity[] getUrls() {
        return urls;
    }

    /**
     * Chooses by the global USE_HIGH_RESOLUTION_AVATARS flag; a null avatar stays null either way.
     */
    public String getUserAvatarForResolution() {
        String ava = null;
        if (USE_HIGH_RESOLUTION_AVATARS) {
            ava = getUserAvatarHighres();
        }
        else {
            ava = user_avatar;
        }
        return ava;
    }

    /**
     * Example: ".../a_normal.png" becomes ".../a_bigger.png"; urls without _normal. are returned
     * unchanged.
     */
    public String getUserAvatarHighres() {
        return user_avatar != null ? user_avatar.replace("_normal.", "_bigger.") : user_avatar;
    }

    /**
     * Drops the size suffix, so ".../a_normal.png" becomes ".../a.png"; it logs the url at error
     * level on every call.
     */
    public String getUserAvatarHiRes() {
        Log.e("AVATAR", "URL: " + user_avatar);
        return user_avatar != null ? user_avatar.replace("_normal.", ".") : user_avatar;
    }

    public String getUser_avatar() {
        return user_avatar;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getUser_screenname() {
        return user_screenname;
    }

    /**
     * Uses exactly the fields that equals compares, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (account_user_id ^ (account_user_id >>> 32));
        result = prime * result + (int) (createdAt ^ (createdAt >>> 32));
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + (isRead ? 1231 : 1237);
        result = prime * result + (int) (sender_id ^ (sender_id >>> 32));
        result = prime * result + ((text == null) ? 0 : text.hashCode());
        result = prime * result + ((user_avatar == null) ? 0 : user_avatar.hashCode());
        result = prime * result + ((user_name == null) ? 0 : user_name.hashCode());
        result = prime * result + ((user_screenname == null) ? 0 : user_screenname.hashCode());

        return result;
    }

    public void setAccount_user_id(long account_user_id) {
        this.account_user_id = account_user_id;
    }

    public void setHashtags(HashtagEntity[] hashtags) {
        this.hashtags = hashtags;
    }

    public void setMediaEntities(MediaEntity[] mediaEntities) {
        this.mediaEntities = mediaEntities;
    }

    public void setMentions(MentionEntity[] mentions) {
        this.mentions = mentions;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public void setReadflag(boolean readflag) {
        this.isRead = readflag;
    }

    public void setSender_id(long sender_id) {
        this.sender_id = sender_id;
    }

    public void setText(StringUrlSpan text) {
        this.text = text;
    }

    public void setUrls(UrlEntity[] urls) {
        this.urls = urls;
    }

    public void setUser_avatar(String user_avatar) {
        this.user_avatar = user_avatar;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public void setUser_screenname(String user_screenname) {
        this.user_screenname = user_screenname;
    }

    public void setVideoPreview(boolean isVideoPreview) {
        this.isVideoPreview = isVideoPreview;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only id, createdAt and text, in the order the Parcel constructor reads them, so the
     * two must change together. User fields, flags, account and entity arrays are not written and
     * come back as their defaults.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(createdAt);
        dest.writeParcelable(text, 0);
    }

    /**
     * Newest first: a later createdAt sorts before an earlier one. Items with equal times compare
     * as 0 even when equals returns false.
     */
    @Override
    public int compareTo(@NonNull CommunicationEntity another) {
        return (createdAt > another.createdAt) ? -1 : (createdAt == another.createdAt) ? 0 : 1;
    }

    /**
     * Reads the fields in the same order that writeToParcel wrote them.
     */
    protected CommunicationEntity(Parcel in) {
        id = in.readLong();
        createdAt = in.readLong();
        text = (StringUrlSpan) in.readParcelable(StringUrlSpan.class.getClassLoader());
    }
}

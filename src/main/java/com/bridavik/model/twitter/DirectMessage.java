/*
 * Converts direct-message events from JSON into DirectMessage objects, builds the JSON body used
 * to send one, and passes messages between Android components as Parcelables. createFromJson reads
 * one event and marks it as outbox when the sender id equals the current account's user id. It
 * fills the account's side from AccountManager and the other party from the stored follower
 * record, then parses entities and rebuilds the display text. parseMessages runs each element of
 * the events array through createFromJson and returns the list with the paging cursor. The display
 * getters return recipient fields for outbox messages and sender fields otherwise, and the parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.bridavik.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.ui.StringUrlSpan;
import com.solronex.helper.UCLogger;
import com.solronex.helper.util.JsonUtils;
import com.solronex.helper.util.SimpleMD5;
import com.solronex.model.twitter.HashtagEntity;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.model.twitter.MentionEntity;
import com.solronex.model.twitter.UrlEntity;
import com.solronex.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message seen from one account: the sender's details live in the inherited user_name,
 * user_screenname, user_avatar and sender_id fields, the recipient's details live here, and outbox
 * says which of the two is the account.
 */
public class DirectMessage extends CommunicationEntity implements Parcelable {

    private static final String TAG = "DirectMessage";

    /**
     * Content type strings in Android's cursor form, the dir type for a set of messages and the
     * item type for a single message.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.bridavik.directmessage";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.bridavik.directmessage";

    /**
     * Recipient columns are stored under target_ names, and the projection below reuses these
     * constants so both refer to the same columns.
     */
    public static final String RECIPIENT_SCREENNAME = "target_screenname";
    public static final String RECIPIENT_USERNAME = "target_username";
    public static final String RECIPIENT_ID = "target_user_id";
    public static final String RECIPIENT_AVATAR = "target_avatar";
    public static final String OUTBOX = "is_outbox";

    public static final String[] DIRECTMESSAGE_PROJECTION = {
            "id",
            "sender_id",
            "message",
            "created_at",
            "user_name",
            "user_screenname",
            "user_avatar",
            "account",
            "type",
            "readflag",
            RECIPIENT_ID,
            RECIPIENT_SCREENNAME,
            RECIPIENT_USERNAME,
            RECIPIENT_AVATAR,
            OUTBOX,
            "spans"};

    public static final int DIRECTMESSAGE = 1;
    public static final int DIRECTMESSAGE_ID = 2;

    /**
     * True when the account sent the message; the display getters use it to choose between
     * recipient and sender fields.
     */
    public boolean outbox;

    public String recipient_userscreenname;
    public long recipient_id;
    public String recipient_username;
    public String recipient_avatar;

    public DirectMessage(long id, StringUrlSpan text, long createdAt, String user_username, String user_userscreenname, String user_avatar, long sender_id, int account_user_id, boolean is_read,
                         boolean is_outbox,
                         String recipient_userscreenname, long recipient_id, String recipient_username, String recipient_avatar) {
        super(id, createdAt, text);
        this.user_name        = user_username;
        this.user_screenname  = user_userscreenname;
        this.user_avatar      = user_avatar;
        this.sender_id        = sender_id;
        this.account_user_id  = account_user_id;
        this.isRead           = is_read;
        this.outbox           = is_outbox;
        this.recipient_userscreenname = recipient_userscreenname;
        this.recipient_id     = recipient_id;
        this.recipient_username = recipient_username;
        this.recipient_avatar = recipient_avatar;
    }

    public static final DirectMessage createFromJson( JSONObject object) throws JSONException {
        // The id is read as a string and parsed, so a non-numeric value throws
        // NumberFormatException rather than JSONException.
        long id = Long.parseLong(object.getString("id"));

        // The text defaults to "" when absent, but message_create and message_data must both exist
        // or getJSONObject throws.
        String utf8Text = CommunicationEntity.getStringOrDefault(object
                .getJSONObject("message_create").getJSONObject("message_data"), "text", "");
        // created_timestamp is epoch milliseconds as a string, and the Date round trip keeps the
        // value unchanged, so "1500000000000" gives createdAt 1500000000000.
        String jsonDate = JsonUtils.jsonGet("created_timestamp",object);
        Date date = new Date(Long.parseLong(jsonDate));
        long createdAt = date.getTime();
        int account_id = TwitterApiWrapper.account.getAccountId();

        // A missing recipient_id or sender_id becomes -1 instead of throwing.
        long target_id = Long.parseLong(object.getJSONObject("message_create").getJSONObject("target").optString("recipient_id", "-1"));
        long sender_id = Long.parseLong(object.getJSONObject("message_create").optString("sender_id", "-1"));
        boolean is_outbox = false;
        // Outbox is decided against the account whose messages are being parsed.
        if (sender_id == TwitterApiWrapper.account.getUserId()) {
            is_outbox = true;
        }

        String sender_name       = null;
        String sender_avatar     = null;
        String sender_screenname = null;
        String recipient_name       = null;
        String recipient_avatar     = null;
        String recipient_screenname = null;

        // For outbox messages the sender is the account itself, and the recipient comes from the
        // local follower table, staying null when that user is not stored.
        if (is_outbox) {
            sender_name = AccountManager.getInstance().getAccountByUserId(sender_id).getUserFullName();
            sender_screenname = AccountManager.getInstance().getAccountByUserId(sender_id).getUsername();
            sender_avatar = AccountManager.getInstance().getAccountByUserId(sender_id).getAvatarUrl();
            User u = TwitterApiPlus.getInstance().DBgetFollower(target_id);
            if (u != null) {
                recipient_name = u.getName();
                recipient_screenname = u.getScreenName();
                recipient_avatar = u.getProfileImageUrl();
            }
        } else {
            // For inbound messages the recipient is the account, and the sender's name, screen
            // name and avatar stay null unless the follower table knows the sender.
            sender_name = null;
            sender_screenname = null;
            sender_avatar = null;
            recipient_name = AccountManager.getInstance().getAccountByUserId(target_id).getUserFullName();
            recipient_screenname = AccountManager.getInstance().getAccountByUserId(target_id).getUsername();
            recipient_avatar = AccountManager.getInstance().getAccountByUserId(target_id).getAvatarUrl();
            User u = TwitterApiPlus.getInstance().DBgetFollower(sender_id);
            if (u != null) {
                sender_name = u.getName();
                sender_screenname = u.getScreenName();
                sender_avatar = u.getProfileImageUrl();
            }
        }

        // Both entities and attachment are optional, and the attachment is only passed on when
        // entities are present.
        JSONObject entities = object.getJSONObject("message_create").getJSONObject("message_data").optJSONObject("entities");
        JSONObject attachment = object.getJSONObject("message_create").getJSONObject("message_data").optJSONObject("attachment");
        // Holds the plain text only; the entity-aware text replaces it once the entities are
        // parsed.
        StringUrlSpan spans = new StringUrlSpan(utf8Text, null);
        // Every parsed message starts unread.
        DirectMessage dm = new DirectMessage(id, spans, createdAt, sender_name, sender_screenname, sender_avatar, sender_id, account_id, false,
                is_outbox,
                recipient_screenname, target_id, recipient_name, recipient_avatar);

        if (entities != null) {
            CommunicationEntity.parseEntities(dm, entities, attachment);
        }
        // Runs whether or not entities were present, rebuilding the text from the raw text and
        // whatever entity arrays the message holds at this point.
        dm.text = CommunicationEntity.buildDisplayText(utf8Text, dm.mentions, dm.hashtags, dm.urls, dm.mediaEntities);
        return dm;
    }

    public static DirectMessageApiResult parseMessages(String json, long account_user_id) throws TwitterException {
        List<DirectMessage> messages;

        // Null, blank or literal "null" input yields an empty result: an empty list and a null
        // cursor.
        if (!(json != null && json.trim().length() != 0 && !json.trim().equalsIgnoreCase("null"))) {
            return new DirectMessageApiResult();
        }

        try {
            JSONObject o = new JSONObject(json);

            // A missing events array throws here and is handled by the error path below instead of
            // producing an empty list.
            messages = new ArrayList<DirectMessage>(o.getJSONArray("events").length());

            for (int i = 0; i < o.getJSONArray("events").length(); i++) {
                // Each event is parsed on its own, so a malformed event is logged and skipped
                // while the rest are kept.
                try {
                    JSONObject dm = o.getJSONArray("events").getJSONObject(i);
                    messages.add(createFromJson(dm));
                    // Overrides the account id set by createFromJson with the caller's
                    // account_user_id on every message collected so far.
                    for (DirectMessage message : messages) {
                        message.account_user_id = account_user_id;
                    }
                } catch (JSONException ex) {
                    UCLogger.e(TAG, "JsonException in parseMessages " + ex.toString());
                }
            }
            DirectMessageApiResult result = new DirectMessageApiResult();
            result.list = messages;

            // When the response has no next_cursor, the result keeps its null default.
            if (o.has("next_cursor")) {
                result.next_cursor = o.getString("next_cursor");
            }

            return result;
        } catch (JSONException jse) {
            jse.printStackTrace();
            try {
                JSONObject o = new JSONObject (json);
                if (o.has("errors")) {
                    throw new TwitterException(o.getJSONArray("errors").getJSONObject(0).getString("message"));
                } else if (o.has("error")){
                    throw new TwitterException(o.getString("error"));
                }
            } catch (JSONException e) {
                throw new TwitterException("Twitter error");
            }
            try {
                JSONObject o = new JSONObject (json);
                if (o.has("error")) {
                    throw new TwitterException(o.getString("error"));
                }
            } catch (JSONException e) {
                throw new TwitterException("Twitter error");
            }
            throw new TwitterException(jse);
        }
    }

    /**
     * Defaults to an empty immutable list and a null cursor, so the list is never null even for
     * empty input.
     */
    public static class DirectMessageApiResult {
        public String next_cursor = null;
        public List<DirectMessage> list = Collections.emptyList();
    }

    // Builds the JSON body of a message_create event for sending a DM.
    public static final String toApiJsonObject(long user_id, String text, String media_id) throws JSONException {
        // The result has the shape
        // {"event":{"type":"message_create","message_create":{"target":{"recipient_id":id},"message_data":{"text":text}}}}.
        JSONObject target = new JSONObject();
        target.put("recipient_id", user_id);

        JSONObject messageData = new JSONObject();
        messageData.put("text", text);
        // A media attachment is added only for a non-null, non-empty media_id; otherwise
        // message_data carries only the text.
        if (media_id != null && media_id.length() > 0) {
            JSONObject attachment = new JSONObject();
            attachment.put("type", "media");
            JSONObject media = new JSONObject();
            media.put("id", media_id);
            attachment.put("media", media);
            messageData.put("attachment", attachment);
        }

        JSONObject messageCreate = new JSONObject();
        messageCreate.put("target", target);
        messageCreate.put("message_data", messageData);
        JSONObject event = new JSONObject();
        event.put("type", "message_create");
        event.put("message_create", messageCreate);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", event);

        return jsonObject.toString();
    }

    @Override
    public String toString() {
        // Shows the sender's screen name but the recipient's full name.
        return "from: " + this.user_screenname + " to: " + this.recipient_username + " : " + this.text;
    }

    /** Returns the network user id most relevant to filtering. */
    public long getFilterUserId() {
        // Always gives the other party's id: the recipient for sent messages and the sender for
        // received ones.
        return outbox ? recipient_id : sender_id;
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public long getCreatedAt() {
        return this.createdAt;
    }

    @Override
    public String getAvatarHash() {
        // Builds screen name, "_", the MD5 of sender_id and the avatar URL's extension, so a
        // screen name of name and avatar ".../a.png" give "name_<md5>.png". user_avatar must be
        // non-null and contain a '.'.
        return this.user_screenname + "_"
                + SimpleMD5.MD5(String.valueOf(this.sender_id)) + this.user_avatar.
                substring(this.user_avatar.lastIndexOf('.'));
    }

    public String getAvatarHash(boolean isOutbox) {
        // Uses the other party's name and avatar extension but still hashes sender_id, so for an
        // outbox message the hash mixes recipient details with the account's id.
        return (getDisplayUsername()  + "_" + SimpleMD5.MD5(String.valueOf(this.sender_id))) + (getDisplayAvatar().substring(getDisplayAvatar().lastIndexOf('.')));
    }

    /**
     * fullName chooses between the other party's full name and screen name; a null screen name
     * falls back to the full name, which may itself be null.
     */
    public String getDisplayTitle(boolean fullName) {
        String title = null;
        if (this.outbox) {
            if (fullName) {
                title = this.recipient_username;
            } else {
                title = this.recipient_userscreenname;
            }
        } else {
            if (fullName) {
                title = this.user_name;
            } else {
                title = this.user_screenname;
            }
        }
        if (title == null) {
            if (this.outbox) {
                title = this.recipient_username;
            } else {
                title = this.user_name;
            }
        }
        return title;
    }

    @Override
    public String getText() {
        // Returns the display text built by createFromJson or restored from a parcel.
        return this.text.toString();
    }

    public String getDisplayAvatar() {
        return this.outbox ? this.recipient_avatar : this.user_avatar;
    }

    public String getDisplayUsername() {
        return (this.outbox ? this.recipient_username : this.user_name);
    }
    public String getDisplayUserScreenName() {
        return (this.outbox ? this.recipient_userscreenname : this.user_screenname);
    }

    /**
     * Reads the superclass part first, then each field in the same order writeToParcel writes it.
     * Booleans travel as 1 or 0 ints and the account id as a long.
     */
    protected DirectMessage(Parcel in) {
        super(in);
        this.user_name = in.readString();
        this.user_screenname = in.readString();
        this.user_avatar = in.readString();
        this.sender_id = in.readLong();
        this.account_user_id = in.readLong();
        this.isRead = (in.readInt() == 1);
        this.recipient_userscreenname = in.readString();
        this.recipient_id = in.readLong();
        this.recipient_avatar = in.readString();
        this.recipient_username = in.readString();
        this.outbox = (in.readInt() == 1);
        urls = in.createTypedArray(UrlEntity.CREATOR);
        mediaEntities = in.createTypedArray(MediaEntity.CREATOR);
        hashtags = in.createTypedArray(HashtagEntity.CREATOR);
        mentions = in.createTypedArray(MentionEntity.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The superclass part is written first, so the parcel constructor can hand the parcel to
        // super before reading the fields declared here.
        super.writeToParcel(out, flags);
        out.writeString(this.user_name);
        out.writeString(this.user_screenname);
        out.writeString(this.user_avatar);
        out.writeLong(this.sender_id);
        out.writeLong(this.account_user_id);
        out.writeInt(this.isRead ? 1 : 0);
        out.writeString(this.recipient_userscreenname);
        out.writeLong(this.recipient_id);
        out.writeString(this.recipient_avatar);
        out.writeString(this.recipient_username);
        out.writeInt(this.outbox ? 1 : 0);
        // The entity arrays go in this order (urls, media, hashtags, mentions), which is the order
        // the parcel constructor reads them back.
        out.writeTypedArray(urls,0);
        out.writeTypedArray(mediaEntities,0);
        out.writeTypedArray(hashtags,0);
        out.writeTypedArray(mentions,0);
    }

    /**
     * Android uses this creator to rebuild messages, and arrays of messages, from a parcel.
     */
    public static final Parcelable.Creator<DirectMessage> CREATOR = new Parcelable.Creator<DirectMessage>(){

        @Override
        public DirectMessage createFromParcel(Parcel source) {
            return new DirectMessage(source);
        }

        @Override
        public DirectMessage[] newArray(int size) {
            return new DirectMessage[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }
}

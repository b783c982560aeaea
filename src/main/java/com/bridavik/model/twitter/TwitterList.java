/*
 * Models a Twitter list identified by owner and name, and writes such lists as rows in the
 * subscribedlists SQLite table. Lists are built from a JSON API response, from a "/owner/name"
 * URI, or from plain fields. getLists parses either a cursored object holding a "lists" array or a
 * bare JSON array, and builds each entry with the JSONObject constructor, which derives owner and
 * name from the "uri" field. Equality and hashing use only owner and name, and getUri rebuilds the
 * same URI shape that the parsing helpers take apart.
 */
package com.bridavik.model.twitter;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.solronex.net.api.twitter.TwitterException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterList implements Serializable {

    public boolean           isMyList;
    private int              account;
    /**
     * Stays -1 until a paged response sets it; getLists stores that page's next_cursor on every
     * list of the page.
     */
    public long              current_cursor = -1;
    public String            listname;
    public String            listowner;
    public String            descriptiveName;
    public boolean           is_public;
    private int              subscriber_count;
    /**
     * Set only by the label constructor, which puts the label text in listname and leaves owner
     * null.
     */
    public boolean           isLabel;
    public String            imageUserUri;
    private int              member_count;
    public static final String LISTS_TABLE       = "subscribedlists";

    public TwitterList(String listowner, String listname, boolean is_public, int account) {
        this.listname = listname;
        this.listowner = listowner;
        this.is_public = is_public;
        this.setAccount(account);
    }

   
    /**
     * Fetches the list through the API wrapper and stores it with no account, so the row gets
     * account -1; a null result stores nothing.
     */
    public static void cacheTwitterList(String listUri, TwitterApiWrapper api, SQLiteDatabase db) {
        TwitterList list = api.getList(listUri, false);
        if (list == null)
            return;
        saveList2DB(list, null, db);
    }

    public static List<TwitterList> getLists(String responseLists, TwitterAccount account)
            throws TwitterException {
        List<TwitterList> lists = new ArrayList<TwitterList>();

        // A blank or "[]" response returns an empty list without reaching the JSON parser.
        if (responseLists.trim().equals("[]") || responseLists.trim().equals("")) {
            return lists;
        }

        try {
            TwitterList newList;
            lists.clear();
            // Cursored responses wrap the array in an object with a "lists" key and a
            // "next_cursor" value; anything else is parsed as a bare array.
            if (responseLists.contains("\"lists\":")) {
                JSONObject jo = new JSONObject(responseLists);

                JSONArray listArray = null;
                try {
                    listArray = jo.getJSONArray("lists");
                } catch (Exception ex) {
                    return lists;
                }
                // A missing next_cursor throws JSONException, which the outer handler turns into a
                // TwitterException.
                long prev_pagecursor = jo.getLong("next_cursor");
                for (int i = 0; i < listArray.length(); i++) {
                    JSONObject listObj = listArray.getJSONObject(i);
                    newList = new TwitterList(listObj, account);
                    newList.current_cursor = prev_pagecursor;
                    lists.add(newList);
                }

            } else {
                JSONArray listArray = new JSONArray(responseLists);

                for (int i = 0; i < listArray.length(); i++) {
                    JSONObject listObj = listArray.getJSONObject(i);
                    newList = new TwitterList(listObj, account);
                    lists.add(newList);
                }
            }
        } catch (JSONException e) {
            // An unparseable body is checked for the rate-limit text, so callers get a
            // TwitterException with code 2 instead of a wrapped parse error.
            if (responseLists.contains("Rate limit exceeded.")) {
                throw new TwitterException(
                        "Rate limit exceeded. Clients may not make more than 350 requests per hour.",
                    2);
            }

            throw new TwitterException(e);
        }
        return lists;
    }

    /**
     * Inserts one row keyed by the "/owner/name" URI, with notifications off and a null account
     * stored as -1. Insert failures such as constraint violations are printed and swallowed, so
     * the caller cannot tell whether the row was written.
     */
    public static void saveList2DB(TwitterList list, TwitterAccount account, SQLiteDatabase db) {

        ContentValues values = new ContentValues();
        values.put("uri", list.getUri());
        values.put("listowner", list.getListowner());
        values.put("listname", list.getListname());
        values.put("imageurl", list.getImageUserUri());
        values.put("is_public", list.is_public());
        values.put("enablenotification", false);
        values.put("subscriber_count", list.subscriber_count);
        values.put("member_count", list.member_count);

        if (account != null)
            values.put("account", account.getAccountId());
        else
            values.put("account", -1);

        try {
            db.insertOrThrow(LISTS_TABLE, null, values);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Two lists are equal when listname and listowner both match, nulls included; account,
     * visibility and counts are ignored, so TwitterListArray.is_active compares the account
     * separately.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TwitterList other = (TwitterList)obj;
        if (listname == null) {
            if (other.listname != null)
                return false;
        } else if (!listname.equals(other.listname))
            return false;
        if (listowner == null) {
            if (other.listowner != null)
                return false;
        } else if (!listowner.equals(other.listowner))
            return false;
        return true;
    }

    /**
     * Hashes the same two fields that equals compares, so equal lists get equal hash codes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((listname == null) ? 0 : listname.hashCode());
        result = prime * result + ((listowner == null) ? 0 : listowner.hashCode());
        return result;
    }

    public TwitterList(String listowner, String listname, boolean is_public, int account,
            String imageUserUri, int subscriber_count, int member_count) {
        this.listname = listname;
        this.listowner = listowner;
        this.is_public = is_public;
        this.setAccount(account);
        this.imageUserUri = imageUserUri;
        this.subscriber_count = subscriber_count;
        this.member_count = member_count;
    }

    public TwitterList(String label) {
        this.listname = label;
        this.isLabel = true;
    }

    /**
     * Leaves account and both counts at 0; the URI must have the "/owner/name" form the helpers
     * below expect.
     */
    public TwitterList(String uri, boolean isPublic) {
        this.listname = getListNameFromUri(uri);
        this.listowner = getListOwnerFromUri(uri);
        this.is_public = isPublic;
    }

    /**
     * Requires "uri", "mode", "full_name", "subscriber_count", "member_count" and a "user" object,
     * and any missing key throws JSONException. Only a mode equal to "public" marks the list
     * public, and the image URL is the owner's profile image.
     */
    public TwitterList(JSONObject listObj, TwitterAccount account) throws JSONException {
        String uri = listObj.getString("uri");
        this.listname = getListNameFromUri(uri);
        this.listowner = getListOwnerFromUri(uri);
        this.is_public = listObj.get("mode").equals("public") ? true : false;
        this.setAccount(account.getAccountId());

        this.descriptiveName = listObj.getString("full_name");
        this.subscriber_count = listObj.getInt("subscriber_count");
        User listOwner = new User(listObj.getJSONObject("user"));
        this.imageUserUri = listOwner.getProfileImageUrl();
        this.member_count = listObj.getInt("member_count");
    }



    /**
     * Takes everything after the last slash, so "/alice/friends" gives "friends".
     */
    public static String getListNameFromUri(String uri) {
        return uri.substring(uri.lastIndexOf("/") + 1);
    }

    /**
     * Takes the text from index 1 up to the first slash at index 2 or later, so "/alice/friends"
     * gives "alice"; the URI must contain such a slash.
     */
    public static String getListOwnerFromUri(String uri) {
        return uri.substring(1, uri.indexOf("/", 2)).replace("/", "");
    }

    public int getAccount() {
        return account;
    }

    public int getAccountId() {
        return getAccount();
    }

    /**
     * Lowercased "owner-name.png", so "Alice" and "Friends" give "alice-friends.png"; a null owner
     * or name appears as "null".
     */
    public String getImageHash() {
        String temp = (listowner + "-" + listname).toLowerCase();
        return temp + ".png";

    }

    public String getImageUserUri() {
        return imageUserUri;
    }

    public String getListname() {
        return listname;
    }

    public String getListowner() {
        return listowner;
    }

    public int getMember_count() {
        return member_count;
    }

    public int getSubscriber_count() {
        return subscriber_count;
    }

    /**
     * Inverse of the two URI helpers: owner "alice" and name "friends" give "/alice/friends".
     */
    public String getUri() {
        return "/" + listowner + "/" + listname;
    }

    public boolean is_public() {
        return is_public;
    }

    public void setAccount(int account) {
        this.account = account;
    }

    public void setAccountId(int id) {
        setAccount(id);
    }

    public void setIs_public(boolean is_public) {
        this.is_public = is_public;
    }

    public void setListname(String listname) {
        this.listname = listname;
    }

    public void setListowner(String listowner) {
        this.listowner = listowner;
    }

    public void setMember_count(int member_count) {
        this.member_count = member_count;
    }

    public void setSubscriber_count(int subscriber_count) {
        this.subscriber_count = subscriber_count;
    }

    @Override
    public String toString() {
        return "@" + listowner + "/" + listname;
    }

}

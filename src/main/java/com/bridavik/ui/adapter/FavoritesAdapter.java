/*
 * Tweet adapter that keeps a query string beside its list and passes -1 as TweetAdapter's third
 * argument. The shorter constructor starts from an empty list.
 */
package com.bridavik.ui.adapter;

import android.app.Activity;

import com.bridavik.model.twitter.Tweet;

import java.util.ArrayList;
import java.util.List;

public class FavoritesAdapter extends TweetAdapter {
    static final String LOG_TAG = "FavoritesAdapter";

    String query;

    public FavoritesAdapter(Activity context, String query) {
        this(context, query, new ArrayList<>());
    }

    public FavoritesAdapter(Activity context, String query, List<Tweet> list) {
        super(context, list, -1L);
        this.query = query;
    }
}

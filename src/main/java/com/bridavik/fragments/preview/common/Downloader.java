/*
 * Keeps one shared OkHttpClient behind an eagerly created singleton and turns a Uri into response
 * body text with a blocking call.
 */
package com.bridavik.fragments.preview.common;

import android.net.Uri;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Downloader {

    private static Downloader ourInstance = new Downloader();
    OkHttpClient client = new OkHttpClient();

    private Downloader() {
    }

    /**
     * Returns the body for 2xx responses and null for any other status. Network errors propagate
     * as IOException.
     */
    public String download(Uri uri) throws IOException {
        Request request = new Request.Builder().url(uri.toString()).build();
        Response response = client.newCall(request).execute();

        if (response.isSuccessful()) {
            return response.body().string();
        }
        return null;
    }

    public static Downloader getInstance() {
        return ourInstance;
    }
}

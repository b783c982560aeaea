/*
 * Resolves a broadcast link into preview data through the public API, using the link's last path
 * segment as both access token and broadcast id. The task first requests getAccessPublic and
 * parses it with this package's JSON VideoUrlFetcher. If that reply has no image, it requests
 * getBroadcastPublic to borrow one. It then records the original link as embedded_url. Results go
 * into the shared static cache under the original link. A link with no path segment produces no
 * callback at all.
 */
package com.bridavik.fragments.preview.periscope;

import android.net.Uri;

import com.bridavik.fragments.preview.common.BaseFetcher;
import com.bridavik.fragments.preview.common.Downloader;
import com.solronex.async.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

public class UrlFetcher extends BaseFetcher {

    private static UrlFetcher ourInstance = new UrlFetcher();

    public UrlFetcher() {
        super();
    }

    private String url = "";

    @Override
    public void fetch(final ViewHolder viewHolder, final String url, final OnHtmlFetchedListener callback) {
        this.url = url;

        Uri uri = Uri.parse(url);
        String sourceUrl;
        String secondUrl;
        String lastSegment = uri.getLastPathSegment();
        // Uses the bridavik.mediasites.url system property as the API base when it is set, and
        // otherwise the public host.
        String api = System.getProperty("bridavik.mediasites.url", "https://api.periscope.tv");
        // Example: for a link whose path ends in /w/abc, the segment abc gives
        // getAccessPublic?token=abc&reply_redirect=false and getBroadcastPublic?broadcast_id=abc.
        // Uri.encode escapes reserved characters in the segment.
        sourceUrl = api + "/api/v2/getAccessPublic?token=" + Uri.encode(lastSegment) + "&reply_redirect=false";
        secondUrl = api + "/api/v2/getBroadcastPublic?broadcast_id=" + Uri.encode(lastSegment);

        // Without a last segment the method just returns: neither onSuccess nor onFail is called,
        // so the caller must not wait for a reply.
        if (lastSegment != null) {
            // The cache key is the original link, not either API URL, so it matches what onSuccess
            // below stores.
            HashMap<String, Object> hashMap = responseCache.get(url);
            if (hashMap != null) {
                if (callback != null) {
                    callback.onSuccess(viewHolder, hashMap);
                }
                return;
            }
            // The three URIs are read by position: uris[0] is the access request, uris[1] the
            // broadcast request, and uris[2] the original link.
            new DownloadFilesTask(viewHolder).setOnHtmlFetchedListener(new OnHtmlFetchedListener() {
                @Override
                public void onSuccess(ViewHolder viewHolder, HashMap<String, Object> output) {
                    responseCache.put(url, output);
                    if (callback != null) {
                        callback.onSuccess(viewHolder, output);
                    }
                }

                @Override
                public void onFail() {
                    if (callback != null) {
                        callback.onFail();
                    }
                }
            }).execute(Uri.parse(sourceUrl), Uri.parse(secondUrl), Uri.parse(url));
        }
    }

    public static UrlFetcher getInstance() {
        return ourInstance;
    }

    private class DownloadFilesTask extends AsyncTask<Uri, Integer, HashMap<String, Object>> {

        OnHtmlFetchedListener listener = null;
        private final ViewHolder viewHolder;

        public DownloadFilesTask(ViewHolder viewHolder) {
            super();
            this.viewHolder = viewHolder;
        }

        @Override
        protected HashMap<String, Object> doInBackground(Uri... uris) {
            String content = null;
            try {
                content = Downloader.getInstance().download(uris[0]);

                if (content != null) {
                    HashMap<String, Object> ret = null;
                    try {
                        ret = new VideoUrlFetcher().fetch(content);
                        if (ret != null) {
                            // The second request runs only when the access reply gave no image,
                            // and it contributes nothing but the image entry.
                            if (!ret.containsKey("image")) {
                                content = Downloader.getInstance().download(uris[1]);
                                // If this download gets a non-2xx reply, content is null, fetch
                                // returns null, and the image is simply left out.
                                HashMap<String, Object> additionalData = new VideoUrlFetcher().fetch(content);
                                if (additionalData != null) {
                                    ret.put("image", additionalData.get("image"));
                                }
                            }
                            // Every non-null result carries the original link, so cached maps hold
                            // it as well.
                            ret.put("embedded_url", uris[2].toString());
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // ret is null when the access reply yielded neither image nor video, and
                    // onPostExecute reports that as onFail.
                    return ret;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        protected void onPostExecute(HashMap<String, Object> result) {
            if (getOnHtmlFetchedListener() != null) {
                if (result != null) {
                    getOnHtmlFetchedListener().onSuccess(viewHolder, result);
                } else {
                    getOnHtmlFetchedListener().onFail();
                }
            }
        }

        public OnHtmlFetchedListener getOnHtmlFetchedListener() {
            return listener;
        }

        public DownloadFilesTask setOnHtmlFetchedListener(OnHtmlFetchedListener listener) {
            this.listener = listener;
            return this;
        }
    }
}

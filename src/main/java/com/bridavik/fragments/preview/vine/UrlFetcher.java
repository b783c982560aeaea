/*
 * Resolves a page URL to a map of preview data, answering repeat requests from the shared response
 * cache and otherwise downloading an embed page in the background. The singleton's fetch checks
 * the cache first. On a miss it builds the embed address from the URL's last path segment and
 * starts a DownloadFilesTask. The task's wrapper listener stores each successful result in the
 * cache before forwarding it. The task downloads on a worker thread, gives the text to
 * VideoUrlFetcher2 for parsing, and reports success or failure when it completes.
 */
package com.bridavik.fragments.preview.vine;

import android.net.Uri;

import com.bridavik.fragments.preview.common.BaseFetcher;
import com.bridavik.fragments.preview.common.Downloader;
import com.solronex.async.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class UrlFetcher extends BaseFetcher {
    /**
     * A single shared instance is created when the class loads, and getInstance always returns
     * this same object.
     */
    private static UrlFetcher ourInstance = new UrlFetcher();

    public static UrlFetcher getInstance() {
        return ourInstance;
    }

    @Override
    public void fetch (final ViewHolder viewHolder, final String url, final OnHtmlFetchedListener listener) {
        // The cache is keyed by the original page URL, not the embed URL, so a hit skips both the
        // download and the parse and calls the listener synchronously on the caller's thread.
        HashMap<String, Object> cachedMap = (HashMap<String, Object>) BaseFetcher.responseCache.get(url);

        if (cachedMap != null) {
            if (listener != null) {
                listener.onSuccess(viewHolder, cachedMap);
            }

        } else {
            final String itemId = Uri.parse(url).getLastPathSegment();
            // The base host comes from a system property with a built-in default; for a URL whose
            // last segment is abc, the request goes to the base followed by /v/abc/embed/simple.
            String fetchUrl = System.getProperty("bridavik.mediasites.url", "https://vine.co") + "/v/" + itemId + "/embed/simple";

            new DownloadFilesTask(viewHolder).setOnHtmlFetchedListener(
                new OnHtmlFetchedListener() {
                    @Override
                    public void onSuccess(ViewHolder viewHolder, HashMap<String, Object> map) {
                        // Only successful maps are cached, so a failed fetch is attempted again on
                        // the next call for the same URL.
                        BaseFetcher.responseCache.put(url, map);
                        if (listener != null) {
                            listener.onSuccess(viewHolder, map);
                        }
                    }

                    @Override
                    public void onFail() {
                        if (listener != null) {
                            listener.onFail();
                        }
                    }
                }).execute(
                Uri.parse(fetchUrl)
            );
        }
    }

    private class DownloadFilesTask extends AsyncTask<Uri, Integer, HashMap<String, Object>> {
        private final BaseFetcher.ViewHolder viewHolder;
        Downloader downloader = Downloader.getInstance();


        OnHtmlFetchedListener listener = null;

        public DownloadFilesTask(ViewHolder viewHolder) {
            super();
            this.viewHolder = viewHolder;
        }

        @Override
        protected HashMap<String, Object> doInBackground(Uri... params) {
            try {
                // A null download, an IOException or a parser exception all end in a null result,
                // which onPostExecute turns into onFail.
                String result = Downloader.getInstance().download(params[0]);
                if (result != null) {
                    try {
                        HashMap<String, Object> map = new VideoUrlFetcher2().fetch(result, params[0]);
                        return map;

                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> map) {
            // Runs when the task completes; if no listener has been set, the result is dropped.
            if (getOnHtmlFetchedListener() != null) {
                if (map != null) {
                    getOnHtmlFetchedListener().onSuccess(viewHolder, map);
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

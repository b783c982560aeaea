/*
 * Resolves a page URL into preview data. fetch first checks the shared response cache. On a miss
 * it runs a DownloadFilesTask, which downloads the page with Downloader and extracts image and
 * video links with this package's VideoUrlFetcher. A successful map is cached under the original
 * URL before the caller's listener hears of it, so later requests for that URL skip the network.
 * Download errors, non-2xx replies and parse failures all reach the caller as onFail.
 */
package com.bridavik.fragments.preview.instagram;

import android.net.Uri;

import com.bridavik.fragments.preview.common.BaseFetcher;
import com.bridavik.fragments.preview.common.Downloader;
import com.solronex.async.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class HTMLUrlFetcher extends BaseFetcher {

    private static HTMLUrlFetcher ourInstance = new HTMLUrlFetcher();

    public HTMLUrlFetcher() {
        super();
    }

    @Override
    public void fetch(final ViewHolder viewHolder, final String url, final OnHtmlFetchedListener callback) {
        // A cache hit calls onSuccess right away, before fetch returns, with the caller's own view
        // holder.
        HashMap<String, Object> hashMap = responseCache.get(url);
        if(hashMap != null){
            if(callback != null){
                callback.onSuccess(viewHolder, hashMap);
            }
            return;
        }
        new DownloadFilesTask(viewHolder).setOnHtmlFetchedListener(new OnHtmlFetchedListener() {
            @Override
            public void onSuccess(ViewHolder viewHolder, HashMap<String, Object> output) {
                // output is never null here, because onPostExecute sends null results to onFail,
                // so LruCache never receives a null value, which it would reject.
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
        }).execute(Uri.parse(url));
    }

    public static HTMLUrlFetcher getInstance() {
        return ourInstance;
    }

    private class DownloadFilesTask extends AsyncTask<Uri, Integer, HashMap<String, Object>> {

        Downloader downloader;
        OnHtmlFetchedListener listener = null;
        private final ViewHolder viewHolder;

        public DownloadFilesTask(ViewHolder viewHolder) {
            super();
            this.downloader = Downloader.getInstance();
            this.viewHolder = viewHolder;
        }

        @Override
        protected HashMap<String, Object> doInBackground(Uri... uris) {
            String content = null;
            try {
                // A null body from a non-2xx reply skips parsing and falls through to the final
                // return null.
                content = Downloader.getInstance().download(uris[0]);

                if (content != null) {
                    HashMap<String, Object> ret = null;
                    try {
                        ret = new VideoUrlFetcher().fetch(content);

                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                    // ret stays null when parsing threw or found no og:image, and onPostExecute
                    // turns that into onFail.
                    return ret;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        /**
         * The listener is the wrapper built in fetch, so success here means caching plus the
         * caller's callback. With no listener set, the result is dropped.
         */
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

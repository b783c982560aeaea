/*
 * Runs the same cache-then-download flow as the instagram fetcher, but parses pages with the moby
 * package's VideoUrlFetcher, which reads the video link from a rel=video_src element. A cache hit
 * answers synchronously. A miss downloads the page in a DownloadFilesTask and stores a non-null
 * result in the shared static cache under the original URL before notifying the caller. Any
 * download or parse failure is reported through onFail.
 */
package com.bridavik.fragments.preview.moby;

import android.net.Uri;

import com.bridavik.fragments.preview.common.BaseFetcher;
import com.bridavik.fragments.preview.common.Downloader;
import com.solronex.async.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class UrlFetcher extends BaseFetcher {

    private static UrlFetcher ourInstance = new UrlFetcher();

    public UrlFetcher() {
        super();
    }

    @Override
    public void fetch(final ViewHolder viewHolder, final String url, final OnHtmlFetchedListener callback) {
        // The cache is shared with every other BaseFetcher subclass, so a map stored by another
        // fetcher under this exact URL is returned as is.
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
                // onPostExecute only calls onSuccess with a non-null map, which keeps null values
                // out of the LruCache.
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

    public static UrlFetcher getInstance() {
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
                // A non-2xx reply returns a null body, which skips parsing and ends in return
                // null.
                content = Downloader.getInstance().download(uris[0]);

                if (content != null) {
                    HashMap<String, Object> ret = null;
                    try {
                        ret = new VideoUrlFetcher().fetch(content);

                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                    // Null here means parsing failed or the page had no og:image element, and it
                    // becomes onFail.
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
         * Routes the background result: a non-null map goes to onSuccess with the holder captured
         * at construction, null goes to onFail.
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

/*
 * Base for tasks whose result carries its own exception. Subclasses do their work in inBackground,
 * and onPostExecute routes the result to a ResponseListener as success or failure. The API handle
 * is taken from the application or passed in directly, and subclasses read it through
 * getTwitterApiPlus.
 */
package com.bridavik.net.tasks;

import com.bridavik.BridavikApplication;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.solronex.async.AsyncTask;

public abstract class BaseAsyncTask<P, S extends ExceptionProvider> extends AsyncTask<P, Void, S> {
    private ResponseListener<S> mListener;
    private TwitterApiPlus mTwitterApiPlus;

    public BaseAsyncTask(BridavikApplication application) {
        // A null application leaves the API handle null; some subclasses check for this and return
        // null early.
        if (application != null) {
            mTwitterApiPlus = application.getCachedApi();
        }
    }

    public BaseAsyncTask(TwitterApiPlus twitterApiPlus) {
        mTwitterApiPlus = twitterApiPlus;
    }

    @Override
    protected S doInBackground(P... taskParams) {
        return inBackground(taskParams);
    }

    public abstract S inBackground(P... taskParams);

    @Override
    protected void onPostExecute(S result) {
        super.onPostExecute(result);
        // Without a listener the result is dropped. A null result is reported as success(null), a
        // result holding an exception goes to failed, and anything else goes to success.
        if (getResponseListener() != null) {
            if (result != null) {
                if (result.getException() != null) {
                    getResponseListener().failed(result.getException());
                } else {
                    getResponseListener().success(result);
                }
            } else {
                getResponseListener().success(null);
            }
            // The listener is released once the result is delivered, so a caller must set it again
            // before running another task.
            setResponseListener(null);
        }
    }

    public interface ResponseListener<T> {
        public void success(T result);

        public void failed(Exception e);
    }

    public void setResponseListener(ResponseListener<S> listener) {
        mListener = listener;
    }

    public ResponseListener<S> getResponseListener() {
        return mListener;
    }

    protected TwitterApiPlus getTwitterApiPlus() {
        return mTwitterApiPlus;
    }
}

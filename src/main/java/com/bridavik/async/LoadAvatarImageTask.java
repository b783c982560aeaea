/*
 * Makes sure an account has an avatar URL, then loads that image into a CachedImageView. The
 * background step returns true at once if the URL is already set; otherwise it returns the result
 * of AccountManager.updateAvatarUrl. After the task, a true result starts the download, and the
 * view is invalidated once the image arrives.
 */
package com.bridavik.async;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.ui.widgets.CachedImageView;
import com.solronex.async.AsyncTask;

public class LoadAvatarImageTask extends AsyncTask<Void, Void, Boolean> {
    
    private final CachedImageView imageView;
    
    private TwitterAccount account;
    
    public LoadAvatarImageTask(CachedImageView imageView, TwitterAccount account) {
        super();
        this.imageView = imageView;
        this.account = account;
    }
    
    @Override
    protected Boolean doInBackground(Void... params) {
        // With no view or no account, the result is false and no download happens.
        if (imageView != null && account != null) {
            if (account.getAvatarUrl() != null && account.getAvatarUrl().length() > 0) {
                return Boolean.TRUE;
            } else {
                return AccountManager.getInstance().updateAvatarUrl(account);
            }
        }
        return Boolean.FALSE;
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            imageView.downloadFromUrl(this.account.getAvatarUrl(),
                new CachedImageView.ImageDownloadListener() {
                    @Override
                    public void imageDownloaded(CachedImageView v) {
                        v.invalidate();
                    }
                });
        }
    }

}

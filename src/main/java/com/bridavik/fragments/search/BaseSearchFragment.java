/*
 * Base for search result lists, supplying a tweet list adapter, toolbar handling and a background
 * task that saves the current term as a saved search. The mSaved flag drives the menu. While it is
 * false a save action is shown. Once a save succeeds, the flag is set and the menu is rebuilt, so
 * onPrepareOptionsMenu removes the action. Subclasses set mTerm, mMode and page and override the
 * refresh and content hooks, and SearchParams carries one request's inputs to their tasks.
 */
package com.bridavik.fragments.search;

import android.app.ProgressDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.fragments.base.BaseTweetTimelineFragment;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.model.twitter.SavedSearch;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.ui.adapter.TweetAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;

public class BaseSearchFragment extends BaseTweetTimelineFragment {

    protected static final String TAG = "SearchResultActivity";

    public String mTerm = new String();
    public String mMode;
    public boolean mSaved = false;
    /**
     * Page counter that subclasses advance when appending results.
     */
    public int page = 1;
    protected ProgressDialog progressDialog;

    @Override
    protected void initContent() {
        TweetAdapter adapter = new TweetAdapter(getActivity(), null, -1);
        adapter.setmImageFetcher(imageFetcher);
        setListAdapter(adapter);
    }

    @Override
    protected void showContent() {

    }

    @Override
    public void updateContent() {
        // no-op
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mSaved == false) {
            // The string resource id doubles as the item id, and both onOptionsItemSelected and
            // onPrepareOptionsMenu match on it.
            MenuItem item = menu.add(-1, R.string.menu_save_search, Menu.NONE, R.string.menu_save_search).setIcon(ThemeHelper.getStyledDrawableByName(getActivity(), "ic_menu_save"));
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                break;

            case R.string.menu_save_search:
                new SaveSearchTask().execute();
                break;
        }
        // Returns true for every item, so items not matched above are still reported as handled.
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Covers a menu that was built before mSaved became true.
        if (mSaved == true) {
            menu.removeItem(R.string.menu_save_search);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void openTweetPreview(final Tweet tweet) {
        if (tweet == null) {
            return;
        }
        // Null tweets are ignored; otherwise the tweet and its id are passed on to open the detail
        // screen.
        ActivityHelper.openTweet(getActivity(), tweet, tweet.id);
    }

    protected class SaveSearchTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... values) {
            try {
                TwitterAccount account = AccountManager.getInstance().getActiveAccount();
                TwitterApiPlus api = ((BridavikApplication) getActivity().getApplication()).getCachedApi();
                // The cached API is pointed at the active account before saving, so the save is
                // made under that account.
                api.getTwitterApi().setAccount(account);
                SavedSearch.save(api.getDB(), api.getTwitterApi(), mTerm, 0, false);
            } catch (Exception e) {
                UCLogger.e(TAG, "error saving search", e);
                // Any failure, including a missing activity or account, returns false, which leads
                // to the failure toast.
                return false;
            }
            mSaved = true;
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The fragment may have left its activity while the task ran, and no UI work is
            // possible then.
            if (getActivity() == null)
                return;

            if (result) {
                mSaved = true;
                try {
                    getActivity().invalidateOptionsMenu();
                } catch (java.lang.NoSuchMethodError e) {
                    // no problems, we just don't have a newer sdk and can't invalidate the menu.
                    // simply open and close the options menu to update it
                    getActivity().openOptionsMenu();
                    getActivity().closeOptionsMenu();
                }

                // Toasts are shown only while the fragment is attached; the failure message is
                // looked up through a helper.
                if (!isDetached())
                    Toast.makeText(getActivity(), getText(R.string.info_saved), Toast.LENGTH_LONG).show();

            } else {
                if (!isDetached())
                    Toast.makeText(getActivity(), CrashAvoidanceHelper.getString(BaseSearchFragment.this, R.string.alert_cant_save_search), Toast.LENGTH_LONG).show();
            }
        }


    }

    /**
     * Inputs for one search request; page defaults to 1 and appending to true unless the caller
     * overrides them.
     */
    protected class SearchParams {
        public String term;
        public double lon;
        public double lat;
        public int page = 1;
        public boolean appending = true;
    }
}

/*
 * Builds the search screen as a preference list: option rows that follow the text typed in the
 * host activity's search box, a nearby-tweets entry, the active account's saved searches, and a
 * trends section for a chosen location. Background tasks fetch saved searches, trend locations and
 * trends, and each rebuilds its own category on the UI thread when it finishes. onViewCreated must
 * run before onResume, because it looks up the preference fields and the search box that onResume
 * and the tasks use. The tasks and listeners share the lists savedSearches, trendsLocations and
 * trends, plus currentTrendsWoeid and the longPressed flag. The chosen trends location is stored
 * in the app preferences and read back each time the view is created.
 */
package com.bridavik.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.preference.PreferenceFragment;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.activity.SearchActivity;
import com.bridavik.activity.SearchNearbyActivity;
import com.bridavik.activity.SearchPeopleActivity;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.model.twitter.CommunicationEntity;
import com.bridavik.model.twitter.SavedSearch;
import com.bridavik.model.twitter.SavedSearchCompat;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.NetworkManager;
import com.bridavik.ui.adapter.TrendingsAdapter;
import com.bridavik.ui.widgets.LargeTextPreferenceCategory;
import com.solronex.async.AsyncTask;
import com.solronex.model.twitter.TrendingLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Needs a SearchActivity host, because the search box is taken from it.
 */
public class SearchFragment extends PreferenceFragment {
	
	/**
	 * Trends shown before the discover row is clicked, so indices 0, 1 and 2 of trends.
	 */
	private final static int DEFAULT_TRENDS_COUNT = 3;
	
    private EditText mSearchBox;
    private ImageButton mSearchBtn;
    
    private PreferenceCategory mSavedCategory;
    private LargeTextPreferenceCategory mTrendsCategory;
    
    private PreferenceScreen mPrefScreen;
    private Preference loadingPreference;
    private Preference mNearby;
    
    private Preference allTrends;
    
    /**
     * Replaced as a whole by UpdateSavedSearchesTask on its background thread, and read by isSaved
     * for case-insensitive matching.
     */
    private List<SavedSearchCompat> savedSearches = new ArrayList<SavedSearchCompat>();
    /**
     * Empty until GetAvalilableTrendsTask fills it; the location dialog indexes this list
     * directly, so its order must match the adapter's items.
     */
    private List<TrendingLocation> trendsLocations = new ArrayList<TrendingLocation>();
    /**
     * Holds every trend from the last non-empty fetch, not just the rows on screen, so the
     * discover row can add the rest later.
     */
    private List<Tweet> trends = new ArrayList<Tweet>();
    
    /**
     * Intent actions for the people and nearby activities; the general nearby search always sends
     * an empty term.
     */
    public static final String SEARCH_ACTION_PEOPLE = "search_people";
    public static final String SEARCH_ACTION_NEARBY = "search_nearby";
    public static final String SEARCH_ACTION_NEARBY_GENERAL = "search_nearby_general";
    /**
     * Extra key under which the trimmed search text is passed to the started activities.
     */
    public static final String SEARCH_EXTRA_TERM = "search_term";
    
    /**
     * WOEID whose trends UpdateTrendsTask fetches, read when the task's background step runs;
     * onViewCreated and the location dialog overwrite this default.
     */
    private long currentTrendsWoeid = 1L;
    
    private TrendingsAdapter trendsAdapter;
    
    /**
     * Set by the list's long-click listener and cleared by the saved-search click listener.
     * Because the long-click listener returns false, a click can follow a long press, and that
     * click only resets this flag instead of starting a search.
     */
    boolean longPressed = false;

    /**
     * Shows or hides the four search options for the given term. When term is empty the option
     * category is removed, so the next non-empty term finds no category and builds a new one with
     * fresh rows. Layouts and titles are set again on every call, so each keystroke updates the
     * titles.
     */
    private void constructSearchOptionsCategory(final PreferenceScreen ps, String term)
    {
        // Returns null on the first call and after any call with an empty term, since that call
        // removes the category from the screen.
        PreferenceCategory cat = (PreferenceCategory)ps.findPreference("search_opts_cat");
        if(cat == null)
        {
            cat = new PreferenceCategory(getActivity());
            // The zero-height layout hides the category header, so only its four rows show.
            cat.setLayoutResource(R.layout.zero_height_view);
            // Order 0 puts the options above the other categories on the screen.
            cat.setOrder(0);
            cat.setKey("search_opts_cat");
            ps.addPreference(cat);
            
            Preference viewTweets = new Preference(getActivity());
            viewTweets.setKey("search_opt_tweets");
            
            Preference viewNear = new Preference(getActivity());
            viewNear.setKey("search_opt_near");
            
            Preference viewPeople = new Preference(getActivity());
            viewPeople.setKey("search_opt_people");
            
            Preference viewUser = new Preference(getActivity());
            viewUser.setKey("search_opt_user");
            
            cat.addPreference(viewTweets);
            cat.addPreference(viewNear);
            cat.addPreference(viewPeople);
            cat.addPreference(viewUser);
        }
        
        // onTextChanged passes untrimmed text, so a box holding only spaces counts as non-empty
        // here, while onResume passes trimmed text.
        if (term.length() == 0)
        {
            ps.addPreference(mNearby);
            ps.removePreference(cat);
        } else
        {
            Preference viewTweets = cat.findPreference("search_opt_tweets");
            viewTweets.setLayoutResource(R.layout.partial_search_list_item);
            
            Preference viewNear = cat.findPreference("search_opt_near");
            viewNear.setLayoutResource(R.layout.partial_search_list_item);
            
            Preference viewPeople = cat.findPreference("search_opt_people");
            viewPeople.setLayoutResource(R.layout.partial_search_list_item);
            
            Preference viewUser = cat.findPreference("search_opt_user");
            viewUser.setLayoutResource(R.layout.partial_search_list_item);
            
            // The nearby-tweets entry and the term options are never shown together; an empty term
            // brings the nearby entry back.
            ps.removePreference(mNearby);
            
            // Each template gets the raw term, for example a template with one %s placeholder and
            // the term "cats" yields a title naming "cats".
            viewTweets.setTitle(String.format(CrashAvoidanceHelper.getString(getActivity(), R.string.search_opt_tweets_template), term));
            viewNear.setTitle(String.format(CrashAvoidanceHelper.getString(getActivity(), R.string.search_opt_nearby_template), term));
            viewPeople.setTitle(String.format(CrashAvoidanceHelper.getString(getActivity(), R.string.search_opt_people_template), term));
            viewUser.setTitle(String.format(CrashAvoidanceHelper.getString(getActivity(), R.string.search_opt_goto_template), term));
            
            
            // The listeners read the box again when clicked and trim that text, rather than using
            // the term this call was given.
            viewPeople.setOnPreferenceClickListener(new OnPreferenceClickListener(){
                public boolean onPreferenceClick(Preference preference) {
                    final Intent queryIntent = new Intent(getActivity(), SearchPeopleActivity.class);
                    queryIntent.setAction(SEARCH_ACTION_PEOPLE);
                    queryIntent.putExtra(SEARCH_EXTRA_TERM, mSearchBox.getText().toString().trim());
                    startActivity(queryIntent);
                    return false;
                }});
            
            viewUser.setOnPreferenceClickListener(new OnPreferenceClickListener(){
                public boolean onPreferenceClick(Preference preference) {
                    ActivityHelper.showProfile(getActivity(), mSearchBox.getText().toString().trim());
                    return false;
                }});
            
            viewNear.setOnPreferenceClickListener(new OnPreferenceClickListener(){
                public boolean onPreferenceClick(Preference preference) {
                    final Intent queryIntent = new Intent(getActivity(), SearchNearbyActivity.class);
                    queryIntent.setAction(SEARCH_ACTION_NEARBY);
                    queryIntent.putExtra(SEARCH_EXTRA_TERM, mSearchBox.getText().toString().trim());
                    startActivity(queryIntent);
                    return false;
                }});
            
            // Starts a search only when the trimmed text is non-empty; isSaved tells performSearch
            // whether the term already matches a saved search, ignoring case.
            viewTweets.setOnPreferenceClickListener(new OnPreferenceClickListener(){
                public boolean onPreferenceClick(Preference preference) {
                    String term = mSearchBox.getText().toString().trim();
                    if(term.length()>0)
                        ActivityHelper.performSearch(getActivity(), term, isSaved(term));
                    return false;
                }});
            
        }
    
    }
    
    /**
     * Returns null when trends is null or empty, when i is past its end, or when the entry is
     * null; with 2 trends, i = 2 returns null. The click listener searches for the row's own title
     * text.
     */
    private Preference constructTrendPreference(int i) throws NullPointerException
    {
    	Preference trend = null;
    	
        if (trends != null && !trends.isEmpty() && i < trends.size() && trends.get(i) != null)
        {
            trend = new Preference(getActivity());
            trend.setLayoutResource(R.layout.partial_search_list_item);
            trend.setTitle(trends.get(i).getDisplayText().toString());
            trend.setOnPreferenceClickListener(new OnPreferenceClickListener(){
                public boolean onPreferenceClick(Preference preference) {
                    ActivityHelper.performSearch(getActivity(),preference.getTitle().toString());
                    return false;
                }
            });
        }
        
        return trend;
    }
    
    /**
     * Deletes the saved search whose text exactly matches params[0]. For the call it switches the
     * API to the account that owns the search, then switches back.
     */
    private class DeleteSearchTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            TwitterApiPlus api = ((BridavikApplication)getActivity().getApplication()).getCachedApi();
            SavedSearch toDelete = SavedSearch.findExact(api.getDB(), params[0]);
            final TwitterAccount originalAccount = api.getAccount();
            // When no account matches the search's owner, the delete runs under whatever account
            // the API already holds, and no switch back is needed.
            TwitterAccount longQueryAccount = AccountManager.getInstance().getAccountsByAccountId(toDelete.getAccountId());
            if (longQueryAccount != null)
            {
                api.getTwitterApi().setAccount(longQueryAccount);
            }
            boolean val = toDelete.delete(api.getDB(), api.getTwitterApi());
            if (longQueryAccount != null)
            {
                // Restores the original account so later API calls keep running as the active
                // account.
                api.getTwitterApi().setAccount(originalAccount);
            }
            
            return val;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success the saved-search list is fetched again; otherwise a long toast reports
            // the failure and the list is left as it is.
            if(result) updateSavedSearches();
            else
            {
                Toast t = Toast.makeText(getActivity(), CrashAvoidanceHelper.getString(getActivity(), R.string.savedsearch_failed_to_delete), Toast.LENGTH_LONG);
                t.show();
            }

        }

        @Override
        protected void onPreExecute() {
        }
        
    }
    
    /**
     * Set in onCreate, then used as the context for adapters and toasts and for reading and
     * writing the trends location preferences.
     */
    BridavikApplication app;
    
    /**
     * Fetches the locations that have trends. Errors are broadcast through NetworkManager and
     * produce a null result.
     */
    private class GetAvalilableTrendsTask extends AsyncTask<Void, Void, List<TrendingLocation>>{

        @Override
        protected List<TrendingLocation> doInBackground(Void... args) {
            try {
                return TwitterApiPlus.getInstance().getTwitterApi().getLocationsForTrends();
            } catch (Exception e) {
                NetworkManager.broadcastError(null, e, getActivity());
                return null;
            }
        }
        
        @Override
        protected void onPostExecute(List<TrendingLocation> result) {
            // A null result or a list of one location or fewer leaves trendsLocations and the
            // adapter unchanged; 2 or more locations replace both.
            if (result==null || result.size() <= 1) return;
            
            // A new adapter is built on each load, and the trends header dialog reuses it.
            trendsAdapter = new TrendingsAdapter(app);
            
            trendsLocations.clear();
            trendsLocations.addAll(result);
            
            trendsAdapter.setItems(trendsLocations);
            
            final String locations[] = new String[result.size()];
            final String namesWithListings[] = new String[result.size()];
            for (int i = 0; i < result.size(); i++)
            {
                locations[i] = result.get(i).getName();
                namesWithListings[i] = Long.toString(result.get(i).getWoeid());
            }
        }
    }
    
    /**
     * onPreExecute shows the loading row; the background step fetches trends for
     * currentTrendsWoeid, and onPostExecute replaces the category with up to three trend rows and
     * a discover row.
     */
    private class UpdateTrendsTask extends AsyncTask<Void, Void, List<Tweet>> {

        @Override
        protected List<Tweet> doInBackground(Void... params) {
            try{
            	return ((BridavikApplication)getActivity().getApplication()).getCachedApi().getTwitterApi().getTrends(currentTrendsWoeid);
            }catch (Exception e){
                NetworkManager.broadcastError(null, e, getActivity());
                return null;
            }
        }
        
       @Override
        protected void onPostExecute(List<Tweet> result) {
        	
        	// the fragment may already be detached
        	if(getActivity() == null) return;
        	
            // Clears the loading row added in onPreExecute, along with any earlier trends.
            mTrendsCategory.removeAll();
            
            // The summary names the location for currentTrendsWoeid; if the locations list has not
            // arrived yet, findTrendNameByWoeid falls back to the default location name.
            if (mTrendsCategory.findPreference("trend_topic_location") == null) {
	            mTrendsCategory
	            .setSummary(findTrendNameByWoeid(currentTrendsWoeid));
            }
            
            // On a null or empty result, trends keeps the previous data and only the discover row
            // is added.
            if (result != null && result.size() > 0) {
            	/*
            	 * All retrieved trends are kept, only the first ones are shown
            	 * until the "discover trends" preference is clicked.
            	 */
            	trends.clear();
            	trends.addAll(result);
            	
            	//add first trends
            	for (int i = 0; i < DEFAULT_TRENDS_COUNT; i++) {
            		// With fewer than three trends the missing indices return null and are
            		// skipped, so 2 trends give 2 rows.
            		Preference trend = constructTrendPreference(i);
            		if (trend != null) {
            			mTrendsCategory.addPreference(trend);
            		}
            	}
            }
            
            // If building the row throws NullPointerException, the category is left with only the
            // trend rows and no discover row or title update.
            try {
            	allTrends = new Preference(getActivity());
			} catch (NullPointerException e) {
				return;
			}
            allTrends.setLayoutResource(R.layout.partial_search_list_item);
            allTrends.setTitle(CrashAvoidanceHelper.getString(getActivity(), R.string.search_discover_trends));
            allTrends.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				public boolean onPreferenceClick(Preference preference) {
					// Removes itself, then appends every trend from index 3 on; for example 10
					// trends add 7 more rows. A NullPointerException for one index only skips that
					// row.
					mTrendsCategory.removePreference(allTrends);
	            	for (int i = DEFAULT_TRENDS_COUNT; i < trends.size(); i++) {
	            		try {
		            		mTrendsCategory.addPreference(constructTrendPreference(i));
		            	} catch (NullPointerException e) {
		            	}
	            	}
					return false;
				}
			});
            
            // the location name is taken from the stored preferences
            mTrendsCategory.setTitle(CrashAvoidanceHelper.getString(getActivity(), R.string.menu_trends)+ ": " 
            		+app.getPrefs().getTrendsLocationName());
            // Added last, so the discover row sits below the trends shown first.
            mTrendsCategory.addPreference(allTrends);
        }

        @Override
        protected void onPreExecute() {
        	// Runs on the UI thread before the fetch, so the category shows only the loading row
        	// while the request is in flight.
        	mTrendsCategory.removeAll();
        	mTrendsCategory.addPreference(loadingPreference);
        }
        
    }
    
    /**
     * Linear scan comparing each saved search's display text to term ignoring case; with an empty
     * list it returns false.
     */
    private boolean isSaved(String term)
    {
        for (SavedSearchCompat ss : savedSearches)
        {
            if (ss.getDisplayText().toString().equalsIgnoreCase(term)) return true;
        }
        
        return false;
    }
    
    /**
     * Same rule as the tweets option: blank input after trimming is ignored.
     */
    private class SearchBtnClickListener implements View.OnClickListener {

        public void onClick(View v) {
            String term = mSearchBox.getText().toString().trim();
            if(term.length()>0)
                ActivityHelper.performSearch(getActivity(), term, isSaved(term));
        }
        
    }
    
    /**
     * Reloads the active account's saved searches in the background. The category is shown only
     * when at least one exists.
     */
    private class UpdateSavedSearchesTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                ((BridavikApplication)getActivity().getApplication()).getCachedApi().getAllSavedSearches();
                // The return value of the first call is not used; the list shown comes from
                // getSavedSearches for the active account ID.
                savedSearches = ((BridavikApplication)getActivity().getApplication()).getCachedApi().getSavedSearches(AccountManager.getInstance().getActiveAccount().getAccountId());
                // False for a null or empty list, and false after any exception, which is first
                // broadcast as an error.
                return savedSearches != null && savedSearches.size() > 0;
            } catch (Exception e) {
                NetworkManager.broadcastError(null, e, getActivity());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Detached first, so on failure or with no saved searches the category stays hidden.
            mPrefScreen.removePreference(mSavedCategory);
            if(result)
            {
                mSavedCategory.removeAll();
                try
                {
                    for(CommunicationEntity savedSearch : savedSearches)
                    {
                        // LongPressPreference marks saved-search rows so the list's long-click
                        // listener can tell them apart from other rows.
                        Preference ss = new LongPressPreference(getActivity());
                        ss.setTitle(savedSearch.getDisplayText().toString());
                        ss.setOnPreferenceClickListener(null); 
                        ss.setOnPreferenceClickListener(new OnPreferenceClickListener(){
                            public boolean onPreferenceClick(Preference preference) {
                                if (longPressed)
                                {
                                    longPressed = false;
                                } else
                                {
                                    String term = preference.getTitle().toString();
                                    // Saved rows always pass true as the saved flag, since their
                                    // titles come from the saved list.
                                    ActivityHelper.performSearch(getActivity(), term, true);
                                }
                                return false;
                            }});
                        mSavedCategory.addPreference(ss);
                        ss.setLayoutResource(R.layout.partial_search_list_item);
                    }
                    // Re-attached only after all rows are added; a NullPointerException while
                    // building rows leaves the category detached.
                    mPrefScreen.addPreference(mSavedCategory);
                } catch (NullPointerException e)
                {
                    
                }
   
            }
        }
    }

    /**
     * Adds no behaviour of its own and serves only as a type marker for saved-search rows.
     */
    private class LongPressPreference extends Preference
    {
        public LongPressPreference(Context c)
        {
            super(c);
        }

    }
    
    /**
     * Request code matched in onRequestPermissionsResult to find the location permission reply.
     */
    private static final int REQUEST_LOCATION = 100;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// app is read before super.onCreate so it is set before any later callback uses it.
    	app = BridavikApplication.getApp(getActivity());
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.main_search);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permissions are requested as coarse and then fine. The nearby search opens when there
        // are at least two results and at least one of the first two was granted; for example,
        // coarse granted with fine denied still opens it. Fewer than two results show the error
        // toast.
        if (requestCode == REQUEST_LOCATION) {

            if (grantResults.length < 2 || (grantResults[0] != PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] != PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(getActivity(), R.string.permission_location_error, Toast.LENGTH_LONG).show();
            } else {
                final Intent queryIntentFullNear = new Intent(getActivity(), SearchNearbyActivity.class);
                queryIntentFullNear.setAction(SEARCH_ACTION_NEARBY_GENERAL);
                queryIntentFullNear.putExtra(SEARCH_EXTRA_TERM, "");
                startActivity(queryIntentFullNear);
            }

        } else {
            // Other request codes go to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Each resume refreshes saved searches and trends, and rebuilds the options from the box's
     * trimmed text, since that text may have changed while the screen was hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateSavedSearches();
        updateTrends();
        constructSearchOptionsCategory(mPrefScreen, mSearchBox.getText().toString().trim());
    }

    private void updateSavedSearches() {
         new UpdateSavedSearchesTask().execute();
    }

    /**
     * Returns the name of the first location whose WOEID matches, or the default location name
     * when none matches, including when trendsLocations is still empty.
     */
    private String findTrendNameByWoeid(long woeid){
    	String name;
    	for (TrendingLocation loc : trendsLocations) {
			if (loc.getWoeid() == woeid) {
				name = loc.getName();
				return name;
			}
		}
    	return CrashAvoidanceHelper.getString(getActivity(), R.string.trending_default_location_name);
    }

    /**
     * Both tasks start together with no ordering between them, so trends may be shown before the
     * location names are known.
     */
    private void updateTrends(){
    	new GetAvalilableTrendsTask().execute();
    	new UpdateTrendsTask().execute();
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        ListView list = (ListView) getListView();
        
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                    int index, long id) {
                // Only saved-search rows open the delete dialog; long presses on other rows do
                // nothing but return false.
                if(getListView().getAdapter().getItem(index) instanceof LongPressPreference)
                {
                    longPressed = true;
                    
                    final LongPressPreference selected = (LongPressPreference)getListView().getAdapter().getItem(index);
                    
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle(R.string.search_delete_saved_search);
                    builder.setMessage(R.string.dialog_are_you_sure);
                    builder.setPositiveButton(CrashAvoidanceHelper.getString(getActivity(), android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The row's title is the text DeleteSearchTask looks up with an exact
                            // match.
                            new DeleteSearchTask().execute(selected.getTitle().toString());
                        }
                    });
                    builder.setNegativeButton(CrashAvoidanceHelper.getString(getActivity(), android.R.string.no), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) { }
                    });
                    builder.setIcon(R.drawable.appicon_ut);
                    builder.create().show();
                                     
                }
                return false;
            }});
        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int index, long id) {
                
                    LongPressPreference selected = (LongPressPreference)getListView().getAdapter().getItem(index);
                    ActivityHelper.performSearch(getActivity(), selected.getTitle().toString(), true);
                
            }});

        // The remaining lookups use keys defined in the main_search preference XML loaded in
        // onCreate.
        mPrefScreen = (PreferenceScreen) this.findPreference("search_screen");

        // Throws ClassCastException if the host activity is not a SearchActivity.
        mSearchBox = ((SearchActivity) getActivity()).getmSearchBox();
        
        mSearchBox.addTextChangedListener(new TextWatcher()  {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Called on every text change, so the options follow each keystroke.
                constructSearchOptionsCategory(mPrefScreen, s.toString());
            }});
        
        mNearby = (Preference) this.findPreference("nearby_tweets");
        mNearby.setOnPreferenceClickListener( new OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // Asks for permission only when neither fine nor coarse location is granted;
                // either one alone is enough to open the nearby search at once.
                if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED)) {
                    requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
                } else {
                    final Intent queryIntentFullNear = new Intent(getActivity(), SearchNearbyActivity.class);
                    queryIntentFullNear.setAction(SEARCH_ACTION_NEARBY_GENERAL);
                    queryIntentFullNear.putExtra(SEARCH_EXTRA_TERM, "");
                    startActivity(queryIntentFullNear);
                }
                return false;
            }
            });

        loadingPreference = (Preference) this.findPreference("trends_loading");

        PreferenceCategory tempCategory = (PreferenceCategory) findPreference("suggested_cat");
        // The suggested category is removed from the screen and not used again.
        getPreferenceScreen().removePreference(tempCategory);
        mSavedCategory = (PreferenceCategory) this.findPreference("saved_searches_cat");
        mTrendsCategory = (LargeTextPreferenceCategory) this.findPreference("trends_cat");
        // Starts with the default location name; UpdateTrendsTask later replaces it with the
        // stored location name.
        mTrendsCategory.setTitle(CrashAvoidanceHelper.getString(getActivity(), R.string.menu_trends) + ": " + CrashAvoidanceHelper.getString(getActivity(), R.string.trending_default_location_name));
        mTrendsCategory.setHeaderOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// A tap before the locations have loaded only shows a toast and opens no dialog.
				if (trendsLocations == null || trendsLocations.size() == 0){
					Toast.makeText(
							app, 
							CrashAvoidanceHelper.getString(getActivity(), R.string.alert_trends_locations_loading), 
							Toast.LENGTH_SHORT).show();
		    		return;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.trending_topics_select_location);						
				
				// Reuses the adapter built by GetAvalilableTrendsTask when one exists, and points
				// it at the current list either way.
				if (trendsAdapter == null) 	trendsAdapter = new TrendingsAdapter(app);
				trendsAdapter.setItems(trendsLocations);
				
                builder.setAdapter(trendsAdapter, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						// which is a position in the adapter, and it indexes trendsLocations
						// because the adapter was given that same list.
						long woeid = trendsLocations.get(which).getWoeid();
						
						mTrendsCategory.setTitle(getString(R.string.menu_trends) + ": " + trendsLocations.get(which).getName());
						currentTrendsWoeid = woeid;
						
						// Storing both the WOEID and the name lets onViewCreated restore the WOEID
						// and lets UpdateTrendsTask build the title from the stored name.
						app.getPrefs().setTrendsLocationWoeid(woeid);
						app.getPrefs().setTrendsLocationName(trendsLocations.get(which).getName());
				    	new UpdateTrendsTask().execute();
						dialog.dismiss();
					}
				});
								
                builder.create().show();				
			}
		});
        
        // Restores the last chosen location before the first fetch; onResume starts another fetch
        // for the same WOEID.
        currentTrendsWoeid = app.getPrefs().getTrendsLocationWoeid();
    	new UpdateTrendsTask().execute();
    }
}

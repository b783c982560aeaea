/*
 * Fetches suggestions from the API in the background and wraps them in a result for
 * BaseAsyncTask's listener routing; it ignores its params.
 */
package com.bridavik.net.tasks;

import com.bridavik.BridavikApplication;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.model.twitter.Suggestion;

import java.util.List;

public class GetSuggestionsAsyncTask extends BaseAsyncTask<Void, GetSuggestionsAsyncTask.GetSuggestionsResult> {
    
    public GetSuggestionsAsyncTask(BridavikApplication application) {
        super(application);
    }
    
    public GetSuggestionsAsyncTask(TwitterApiPlus twitterApiPlus) {
        super(twitterApiPlus);
    }
    
    public static class GetSuggestionsResult extends ExceptionHolder {
        public List<Suggestion> suggestions;
    }
    
    @Override
    public GetSuggestionsResult inBackground(Void... params) {
               
        GetSuggestionsResult result = new GetSuggestionsResult();
        
        // Never returns null: any exception, including a NullPointerException when no API handle
        // was set, is stored in the result, so the listener gets failed.
        try {
            result.suggestions = getTwitterApiPlus().getTwitterApi().getSuggested();
        }
        catch (Exception e) {
            result.setException(e);
        }

        return result;
    }

}

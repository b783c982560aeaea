/*
 * Sends a new profile name, url, location and bio for the account whose user id is given,
 * switching the shared API to that account first. A null result covers both success and nothing
 * done: missing fields, no AccountManager or no matching account all return null without an
 * update. Only an exception from the lookup or API calls comes back in an ExceptionHolder.
 */
package com.bridavik.net.tasks;

import com.bridavik.BridavikApplication;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.model.twitter.TwitterAccount;

public class UpdateUserInfoAsyncTask extends BaseAsyncTask<UpdateUserInfoAsyncTask.UpdateUserInfoAsyncTaskParams, ExceptionHolder>
{
	public static class UpdateUserInfoAsyncTaskParams
	{
	    public String name;
	    public String url;
        public long accountUserId;
	    public String location;
	    public String bio;
	}

	public UpdateUserInfoAsyncTask(BridavikApplication app)
	{
	    super(app);
	}
	
	public UpdateUserInfoAsyncTask(TwitterApiPlus plus)
	{
	    super(plus);
	}
	

	@Override
	public ExceptionHolder inBackground(UpdateUserInfoAsyncTaskParams... params)
	{
	    if (params == null || params.length == 0 || getTwitterApiPlus() == null) return null;
		
	    UpdateUserInfoAsyncTaskParams param = params[0];
	    
	    // All four text fields must be non-null; an empty string passes this check.
	    if (param.name == null || param.url == null || param.location == null || param.bio == null || getTwitterApiPlus() == null) return null;
	    
		try
		{
            AccountManager accountManager = AccountManager.getInstance();

            if(accountManager!=null)
            {
                // An unknown accountUserId yields null here, and the task then returns null
                // without sending anything.
                TwitterAccount account = accountManager.getAccountByUserId(param.accountUserId);
                if(account!=null)
                {
                    // setAccount comes first so the update goes to this account rather than to
                    // whichever account the shared API held before.
                    getTwitterApiPlus().getTwitterApi().setAccount(account);
                    getTwitterApiPlus().getTwitterApi().updateProfileInfo(param.name, param.url, param.location, param.bio);
                }
            }
		} catch(Exception e){
			 return new ExceptionHolder(e);
		}
		return null;
	}
}

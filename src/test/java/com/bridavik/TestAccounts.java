/*
 * Manages test accounts in the app's account manager. signIn stores a made-up account and makes it
 * active. signOutEveryone first lets background tasks finish, then deletes each account's stored
 * data and the account itself.
 */
package com.bridavik;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.model.twitter.TwitterAccount;

import java.util.ArrayList;

/**
 * Accounts for tests that need a signed-in user without going through the sign-in. The account
 * list and the database outlive a test (they are the app's singletons), so tests that store
 * accounts sign everyone out when they end.
 */
public final class TestAccounts {

	private TestAccounts() {
	}

	/** Stores the account as the sign-in screen does and makes it the active one. */
	public static TwitterAccount signIn(String username, long userId) {
		TwitterAccount account = new TwitterAccount();
		account.setUserId(userId);
		account.setUserIdStr(String.valueOf(userId));
		account.setUsername(username);
		// Token and secret are built from the name, so no two test accounts share a pair.
		account.setOAUTHCredentials("token-" + username, "secret-" + username);
		AccountManager.getInstance().addAccount(account);
		AccountManager.getInstance().setActiveAccount(account);
		return account;
	}

	/**
	 * Removes every account with what is stored for it, once the app's background tasks have
	 * ended: one still running would store what it fetched under an account id the next test
	 * reuses.
	 */
	public static void signOutEveryone() {
		AppFlow.idleTasks();
		// A copy is iterated, so removing accounts cannot disturb the loop over the manager's
		// list.
		for (TwitterAccount account : new ArrayList<>(AccountManager.getInstance().getAccounts())) {
			BridavikApplication.getApp().getCachedApi().cleanupDbByAccountId(account.getAccountId());
			AccountManager.getInstance().removeAccount(account);
		}
	}
}

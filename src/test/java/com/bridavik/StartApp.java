package com.bridavik;

import android.app.Activity;

import com.bridavik.fragments.base.BaseTimelineFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import twitterstub.TwitterStub;

/**
 * The README's start command. It starts the Twitter stand-in on a free loopback port, points the
 * app at it, sends the launcher intent, signs in as a user would and prints what the screen then
 * shows. -Dstart.server=off starts no server and prints the first-run screen;
 * -Dstart.authorize=deny cancels the authorization at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppFlow flow = new AppFlow();
		if ("off".equals(System.getProperty("start.server"))) {
			System.out.println(Screen.describe(flow.launch()));
			return;
		}
		TwitterStub stub = TwitterStub.start(0);
		System.setProperty("bridavik.twitter.url", stub.baseUrl());
		try {
			boolean approve = !"deny".equals(System.getProperty("start.authorize"));
			Activity screen = flow.signIn(stub, approve);
			if (screen instanceof BridavikMain) {
				// The home page's first load runs in the background; print once it shows tweets.
				AppFlow.idleUntil(() -> ((BaseTimelineFragment) ((BridavikMain) screen).getCurrentFragment()).getTweetAdapter().getCount() > 0);
			}
			System.out.println(Screen.describe(screen));
			// Signing out after printing keeps the stored account from carrying into the next run.
			TestAccounts.signOutEveryone();
		} finally {
			stub.stop();
		}
	}
}

/*
 * A JUnit rule that starts the stub server on a free port before each test and publishes its base
 * URL as the property the app reads. Afterwards it clears the property and stops the server; stub
 * is exposed for seeding and checking.
 */
package com.bridavik;

import org.junit.rules.ExternalResource;

import twitterstub.TwitterStub;

/** Starts the Twitter stand-in on a free loopback port and points the app at it. */
public class TwitterStandIn extends ExternalResource {

	public TwitterStub stub;

	@Override
	protected void before() throws Exception {
		stub = TwitterStub.start(0);
		System.setProperty("bridavik.twitter.url", stub.baseUrl());
	}

	@Override
	protected void after() {
		System.clearProperty("bridavik.twitter.url");
		stub.stop();
	}
}

/*
 * Opens the manual check-in screen with its server set to a port where nothing listens. It checks
 * that the running message and an enabled Cancel button show, then waits until the failed check-in
 * closes the screen.
 */
package com.bridavik;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManualCheckinTest {

	@After
	public void forgetServer() {
		// System properties are process-wide, so this one is cleared even when the test fails.
		System.clearProperty("bridavik.checkin.url");
	}

	@Test
	public void showsTheCheckInAndClosesWhenItHasRun() {
		// Nothing listens there, so the check-in fails at once.
		System.setProperty("bridavik.checkin.url", "http://127.0.0.1:1/");

		ManualCheckinToRegistrationServer screen = Robolectric.setupActivity(ManualCheckinToRegistrationServer.class);
		String shown = Screen.describe(screen);
		assertTrue(shown, shown.contains(screen.getString(R.string.checkin_running)));
		assertTrue(shown, shown.contains("Button: \"Cancel\" [enabled]"));

		AppFlow.idleUntil(screen::isFinishing);
	}
}

/*
 * Checks that a fresh launch through AppFlow's launcher intent stops on the splash screen, with
 * the setup button shown and enabled and the follow checkbox shown and checked by default.
 */
package com.bridavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.CheckBox;

import com.bridavik.activity.BridavikSplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	@Test
	public void launcherIntentOnAFreshInstallEndsOnTheSetupScreen() {
		Activity screen = new AppFlow().launch();

		assertEquals(BridavikSplash.class, screen.getClass());
		Button setup = screen.findViewById(R.id.setup);
		assertTrue(setup.isShown());
		assertTrue(setup.isEnabled());
		CheckBox follow = screen.findViewById(R.id.follow_bridavik);
		assertTrue(follow.isShown());
		assertTrue(follow.isChecked());
	}
}

/*
 * Checks the licence gate: with premium enabled in the preferences before launch, the splash
 * screen must end up reporting an unlicensed build, keep the setup button disabled and show a
 * dialog.
 */
package com.bridavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;

import com.bridavik.activity.BridavikSplash;
import com.bridavik.helper.BridavikPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenceGateTest {

	@Test
	public void withPremiumOnTheRefusedLicenceKeepsSetupDisabledAndShowsTheMarketDialog() {
		BridavikPreferences prefs = BridavikApplication.getApp().getPrefs();
		// Set before launch, so the splash screen starts with premium already on.
		prefs.setEnablePremium(true);

		AppFlow flow = new AppFlow();
		Activity splash = flow.launch();
		assertEquals(BridavikSplash.class, splash.getClass());
		// The assertions wait until the preference records that the check ran, so they never read
		// the state before the check has finished.
		AppFlow.idleUntil(prefs::isLicenseAlreadyChecked);

		assertFalse(prefs.isLicensedVersion());
		assertFalse(((Button) splash.findViewById(R.id.setup)).isEnabled());
		Dialog market = ShadowDialog.getLatestDialog();
		assertTrue(market.isShowing());
	}
}

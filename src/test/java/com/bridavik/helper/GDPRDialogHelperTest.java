/*
 * Robolectric tests, run with the de-rDE qualifier, of the consent dialog shown after sign-in.
 * answer() signs in, checks that the latest AlertDialog carries the consent title, presses a
 * button and waits for the dialog to close; each test then checks the stored preference and the
 * consent record that ServiceStub received. The stub is started before each test with its URL in a
 * system property, and teardown signs everyone out, clears the property and stops it.
 */
package com.bridavik.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.bridavik.AppFlow;
import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.TestAccounts;
import com.bridavik.TwitterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import servicestub.ServiceStub;

/** The consent dialog a user in the EU is asked on the main screen after signing in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class GDPRDialogHelperTest {

	@Rule
	public final TwitterStandIn twitter = new TwitterStandIn();

	private final AppFlow flow = new AppFlow();
	private ServiceStub services;

	@Before
	public void startServices() throws Exception {
		services = ServiceStub.start(0);
		// The property must point at this stub before answer() signs in, because the answer is
		// sent in that flow.
		System.setProperty("solronex.consent.url", services.baseUrl());
	}

	@After
	public void stopServices() {
		TestAccounts.signOutEveryone();
		System.clearProperty("solronex.consent.url");
		services.stop();
	}

	@Test
	public void acceptingIsStoredAndSent() {
		answer(DialogInterface.BUTTON_POSITIVE);

		assertTrue(BridavikApplication.getApp().getPrefs().userHasAllowedDataCollection());
		AppFlow.idleUntil(() -> !services.consents().isEmpty());
		// The first record received holds the answer; accepting is sent as "1", and declining, in
		// the next test, as "0".
		assertEquals("1", services.consents().get(0).get("consent"));
		assertEquals("android", services.consents().get(0).get("os"));
	}

	@Test
	public void decliningIsStoredAndSentAndTheDialogIsNotAskedAgain() {
		answer(DialogInterface.BUTTON_NEGATIVE);

		assertFalse(BridavikApplication.getApp().getPrefs().userHasAllowedDataCollection());
		// A true getGdprDialogWasShown after a decline is what keeps the dialog from being asked
		// again.
		assertTrue(BridavikApplication.getApp().getPrefs().getGdprDialogWasShown());
		AppFlow.idleUntil(() -> !services.consents().isEmpty());
		assertEquals("0", services.consents().get(0).get("consent"));
	}

	private void answer(int button) {
		flow.signIn(twitter.stub, true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title check makes sure the button pressed belongs to the consent dialog and not to
		// some other dialog shown last.
		assertEquals(BridavikApplication.getApp().getString(R.string.gdpr_data_collection_dlg_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(button).performClick();
		// Preferences are read only after the dialog has closed, so the button's handler has run
		// by then.
		AppFlow.idleUntil(() -> !dialog.isShowing());
	}
}

package com.bridavik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bridavik.R;
import com.bridavik.Screen;
import com.bridavik.TestAccounts;
import com.bridavik.dao.sqlite.AccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BridavikAccountsTest {

	@Before
	@After
	public void signOutEveryone() {
		TestAccounts.signOutEveryone();
	}

	@Test
	public void removingAnAccountDropsItFromTheAccountsAndTheScreen() {
		TestAccounts.signIn("second_user", 102);
		TestAccounts.signIn("first_user", 101);

		BridavikAccounts screen = Robolectric.setupActivity(BridavikAccounts.class);
		remove(screen, "second_user");

		assertNull(AccountManager.getInstance().getAccountByUserId(102));
		String shown = Screen.describe(screen);
		assertFalse(shown, shown.contains("@second_user"));
		assertTrue(shown, shown.contains("@first_user"));
		assertEquals(101, AccountManager.getInstance().getActiveAccount().getUserId());
	}

	@Test
	public void removingTheActiveAccountLeavesTheOtherActiveAfterAReload() {
		TestAccounts.signIn("second_user", 102);
		TestAccounts.signIn("first_user", 101);

		BridavikAccounts screen = Robolectric.setupActivity(BridavikAccounts.class);
		remove(screen, "first_user");
		AccountManager.getInstance().reloadAccounts();

		assertEquals(102, AccountManager.getInstance().getActiveAccount().getUserId());
		assertTrue(AccountManager.getInstance().hasActiveAccount());
	}

	/** Menu, pick the account in the chooser, confirm. */
	private static void remove(BridavikAccounts screen, String username) {
		shadowOf(screen).clickMenuItem(R.id.accounts_menu_remove);
		Dialog chooser = ShadowDialog.getLatestDialog();
		findButton(chooser.findViewById(R.id.buttonBox), username).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Button findButton(View box, String text) {
		ViewGroup group = (ViewGroup) box;
		for (int i = 0; i < group.getChildCount(); i++) {
			Button button = (Button) group.getChildAt(i);
			if (button.getText().toString().equals(text)) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}
}

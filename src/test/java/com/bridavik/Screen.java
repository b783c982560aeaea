/*
 * Renders an activity as plain text for assertions and printouts. The output is a header line with
 * the activity class, the action bar title if it shows, then every visible text view of the window
 * in depth-first order. The latest dialog follows if it is still showing. menu() finds the action
 * menu view in the window and waits until it carries a given item.
 */
package com.bridavik;

import android.app.Activity;
import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;

import org.robolectric.shadows.ShadowDialog;

/** What a screen shows: its visible texts and controls, one a line. */
public final class Screen {

	private Screen() {
	}

	/**
	 * An enabled button reading Cancel becomes the line `  Button: "Cancel" [enabled]`, which is
	 * what tests match on.
	 */
	public static String describe(Activity activity) {
		StringBuilder out = new StringBuilder("screen: ").append(activity.getClass().getName()).append('\n');
		if (activity instanceof AppCompatActivity) {
			ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
			if (bar != null && bar.isShowing()) {
				out.append("action bar: ").append(bar.getTitle()).append('\n');
			}
		}
		walk(activity.getWindow().getDecorView(), out);
		// The latest dialog may already be dismissed, so only one that is still showing is added.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("dialog:\n");
			walk(dialog.getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	/** The action bar's menu of the activity, once it holds the item. */
	public static Menu menu(Activity activity, int item) {
		// Both parts are checked on every pass because the action menu view and its items can
		// appear after the activity starts.
		AppFlow.idleUntil(() -> actionMenu(activity.getWindow().getDecorView()) != null
				&& actionMenu(activity.getWindow().getDecorView()).getMenu().findItem(item) != null);
		return actionMenu(activity.getWindow().getDecorView()).getMenu();
	}

	private static ActionMenuView actionMenu(View view) {
		if (view instanceof ActionMenuView) {
			return (ActionMenuView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ActionMenuView found = actionMenu(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void walk(View view, StringBuilder out) {
		// A view that is not visible hides its whole subtree, so returning here also skips its
		// children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Empty text views that cannot be clicked are left out; empty clickable ones stay, so
			// unlabeled buttons still show their state.
			if (text.getText().length() > 0 || view.isClickable()) {
				out.append("  ").append(view.getClass().getSimpleName()).append(": \"").append(text.getText()).append('"');
				if (view.isClickable()) {
					out.append(view.isEnabled() ? " [enabled]" : " [disabled]");
				}
				if (view instanceof CompoundButton) {
					out.append(((CompoundButton) view).isChecked() ? " [checked]" : " [unchecked]");
				}
				out.append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				walk(group.getChildAt(i), out);
			}
		}
	}
}

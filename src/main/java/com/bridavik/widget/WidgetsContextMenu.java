package com.bridavik.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.bridavik.model.twitter.CommunicationEntity;

/**
 * Menu shown when a widget item is tapped. The intent names the kind of item in
 * "widget_context_menu_mode" and carries it in "EXTRA_TWEET" (TWEET) or "EXTRA_MESSAGE" (DM); the
 * rows are WidetsContextMenuFragment's.
 */
public class WidgetsContextMenu extends FragmentActivity {

	public enum MODE {
		TWEET, DM
	}

	/**
	 * The menu is started from widgets and their broadcast receivers, outside any activity, so the
	 * intent asks for a new task.
	 */
	public static Intent getIntent(Context context) {
		Intent intent = new Intent(context, WidgetsContextMenu.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MODE mode = (MODE) getIntent().getSerializableExtra("widget_context_menu_mode");
		CommunicationEntity item;
		if (mode == MODE.DM) {
			item = getIntent().getParcelableExtra("EXTRA_MESSAGE");
		} else {
			item = getIntent().getParcelableExtra("EXTRA_TWEET");
		}

		// The fragment keeps mode and item in fields only, so a fresh one replaces any fragment
		// restored with the activity.
		WidetsContextMenuFragment fragment = new WidetsContextMenuFragment();
		fragment.setArguments(mode, item);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}
}

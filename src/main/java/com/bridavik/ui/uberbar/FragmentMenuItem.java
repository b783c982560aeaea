/*
 * Menu item bound to a fragment that keeps the fragment's caption equal to the item's title,
 * whichever of setTitle and setFragment is called first.
 */
package com.bridavik.ui.uberbar;

import android.text.TextUtils;

import com.bridavik.fragments.base.BaseBridavikFragment;

public class FragmentMenuItem extends UberBarItem {
	protected BaseBridavikFragment fragment;
	private String caption;

	public FragmentMenuItem(String appTag) {
		super(appTag);
		this.type = TYPE_NORMALTAB;
	}

	public void setFragment(BaseBridavikFragment fragment) {
		this.fragment = fragment;
		if (!TextUtils.isEmpty(caption)) {
			fragment.setCaption(caption);
		}
	}

	
	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		this.caption = title;
		if(fragment != null) {
			fragment.setCaption(caption);
		}
	}

	/**
	 * This constructor leaves type at its default of 0, which equals TYPE_NORMALTAB, and pushes no
	 * caption to the fragment until setTitle runs.
	 */
	public FragmentMenuItem(BaseBridavikFragment fragment, String appTag) {
		super(appTag);
		this.fragment = fragment;
	}

	public BaseBridavikFragment getFragment() {
		return this.fragment;
	}

	@Override
	public boolean isHeader() {
		return false;
	}

}

/*
 * Turns an uberbar item into the fragment it carries, tagged with the item's app tag. Any other
 * item type, including null, gives null, and the account argument is never read.
 */
package com.bridavik.fragments.base;

import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.ui.uberbar.FragmentMenuItem;
import com.bridavik.ui.uberbar.UberBarItem;

/**
 * A class to create new fragment depending on passed uberbar item.
 * */
public class UberFragmentsFactory {

	public static BaseBridavikFragment createFragment(UberBarItem item, TwitterAccount account) {
		if (item instanceof FragmentMenuItem) {
			FragmentMenuItem fragmentItem = (FragmentMenuItem)item;

			BaseBridavikFragment fragment = fragmentItem.getFragment();

			fragment.setUniqueTag(fragmentItem.getAppTag());

			return fragment;
		}

		return null;
	}

	private UberFragmentsFactory() {}

}

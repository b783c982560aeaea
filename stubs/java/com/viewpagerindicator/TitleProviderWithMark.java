// Stand-in for the TitleProviderWithMark interface of the ViewPagerIndicator library
// (com.viewpagerindicator), as used with androidx.viewpager.widget.ViewPager adapters.
package com.viewpagerindicator;

/**
 * A pager adapter that gives each page a title and an unread count to mark it with.
 */
public interface TitleProviderWithMark {
	String getTitle(int position);

	int getUnreadCount(int position);
}

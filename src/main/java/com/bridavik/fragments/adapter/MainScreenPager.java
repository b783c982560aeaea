/*
 * Feeds a FragmentPagerAdapter from a list of MainPagerItem entries, each wrapping an UberBarItem,
 * and gives a title indicator each tab's title and unread count. getItem builds each page through
 * UberFragmentsFactory, using whatever account setAccount last stored. When the list is reordered,
 * getItemPosition finds a live fragment's entry by matching the fragment's unique tag to the
 * entry's app tag. It then compares the entry's current index with the position recorded on it to
 * decide whether the fragment moved or was dropped. Entries are equal when they wrap equal
 * UberBarItems, which is how changeItems carries old indexes over to new entries.
 */
package com.bridavik.fragments.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.bridavik.fragments.base.BaseBridavikFragment;
import com.bridavik.fragments.base.UberFragmentsFactory;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.ui.uberbar.UberBarItem;
import com.solronex.helper.UCLogger;
import com.viewpagerindicator.TitleProviderWithMark;

import java.util.ArrayList;

public class MainScreenPager extends FragmentPagerAdapter implements TitleProviderWithMark {

    private static final String TAG = "MainScreenPager";
    private Context mContext;
    /**
     * The constructor replaces this list with the caller's list, so addItem and changeItems modify
     * the caller's list as well.
     */
    private ArrayList<MainPagerItem> mItems = new ArrayList<MainPagerItem>();
    /**
     * Stays null until setAccount is called, and getItem passes it to the factory as it is at
     * creation time.
     */
    private TwitterAccount mAccount;
    private FragmentManager fm;

    public MainScreenPager(FragmentManager fm, Context current, ArrayList<MainPagerItem> items) {
        super(fm);
        this.mContext = current;
        this.mItems = items;
        this.fm = fm;
    }

    public void addItem(MainPagerItem item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, so the pager only sees the new order once that is
     * called. Example: old [A, B], new [B', A'] with B' equal to B: B' gets position 1 and A' gets
     * 0, so getItemPosition later finds B's fragment moved from 1 to 0.
     */
    public void changeItems(ArrayList<MainPagerItem> items) {
        if (mItems.size() == 0)
           mItems.addAll(items);
        else {
            for(MainPagerItem item:items){
                // indexOf relies on MainPagerItem.equals, which compares only the wrapped
                // UberBarItem, so a new entry with a different title still matches.
                int index = mItems.indexOf(item);
                if (index != -1)
                    item.setPosition(index);
            }
            // Clearing and refilling keeps the same list object instead of replacing the
            // reference.
            mItems.clear();
            mItems.addAll(items);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        UCLogger.d(TAG, "DESTROY ITEM " + object.toString());
    }

    @Override
    public int getCount() {
        // The null check covers setItems being given null.
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public Fragment getItem(int i) {
        // The cast requires the factory to return a BaseBridavikFragment. Otherwise it throws
        // ClassCastException.
        BaseBridavikFragment b = (BaseBridavikFragment) UberFragmentsFactory.createFragment(mItems.get(i).getItem(), mAccount);
        UCLogger.d(TAG, "Creating item for pos #"+i+" with unique tag " + b.getUniqueTag());
        return b;
    }

    /**
     * Returning POSITION_NONE makes the pager destroy the fragment. Returning a new index also
     * stores it on the entry, so a second call for the same fragment reports it unchanged.
     */
    @Override
    public int getItemPosition(Object object) {
        if (object instanceof BaseBridavikFragment){
            BaseBridavikFragment fragment = (BaseBridavikFragment)object;
            MainPagerItem uPagerItem = null;

            String appTag = fragment.getUniqueTag();

            for(MainPagerItem uberBarItem : mItems) {
                // getUniqueTag never returns null, because it falls back to a class-name tag, so
                // calling equals on appTag is safe.
                if (appTag.equals(uberBarItem.getItem().getAppTag())) {
                    uPagerItem = uberBarItem;
                    break;
                }
            }

            if (uPagerItem == null) {
                  UCLogger.d(TAG, "Item with tag " + fragment.getUniqueTag() + " was removed from adapter");
                  return POSITION_NONE;
            }

            int newPosition = mItems.indexOf(uPagerItem);
            int oldPosition = uPagerItem.getPosition();

            if (oldPosition != newPosition){
                UCLogger.d(TAG, "Position changed from "+oldPosition + " to "+ newPosition);
                uPagerItem.setPosition(newPosition);
                return newPosition;
            }
        } else {
            UCLogger.w(TAG, "Fragment is not BaseBridavikFragment!!");
        }
        UCLogger.d(TAG, "Position unchanged");
        return POSITION_UNCHANGED;
    }

    /**
     * Returns the first entry whose app tag matches, or -1 when no entry matches.
     */
    public int getPositionByTag(String tag){
        for (int i =0; i < mItems.size(); i++){
            if (mItems.get(i).getItem().getAppTag().equals(tag)){
                return i;
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter builds the tag under which it stores and finds each fragment from
        // this id. An id tied to the UberBarItem lets a moved tab reuse its existing fragment.
        return mItems.get(position).getItem().getId();
    }

    public String getItemTag(int position) {
        return mItems.get(position).getItem().getAppTag();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object object = super.instantiateItem(container, position);
        UCLogger.d(TAG, "INST ITEM " + object.toString());
        return object;
    }

    /**
     * Matches tabs by three fixed app tags and leaves every other tab's count as it was. It does
     * not notify the adapter.
     */
    public void setIndicators(int tweetsCount, int mentionsCount, int messagesCount) {
        for(int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getItem().getAppTag().equals("TAB_TIMELINE"))
                mItems.get(i).setUnreadCount(tweetsCount);
            if (mItems.get(i).getItem().getAppTag().equals("TAB_MENTIONS"))
                mItems.get(i).setUnreadCount(mentionsCount);
            if (mItems.get(i).getItem().getAppTag().equals("TAB_DIRECT_MESSAGES"))
                mItems.get(i).setUnreadCount(messagesCount);
        }
    }

    public void setItems(ArrayList<MainPagerItem> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public String getTitle(int position) {
        return mItems.get(position).getmTitle().toString();
    }

    @Override
    public int getUnreadCount(int position) {
        return mItems.get(position).getUnreadCount();
    }

    public static class MainPagerItem {
        private CharSequence mTitle;
        /**
         * The index this entry had when last recorded by changeItems or getItemPosition.
         * getItemPosition compares it with the current index.
         */
        private int mPosition;
        private UberBarItem mItem;
        private int mUnreadCount;
        private boolean mCanShowAll;

        public boolean isCanShowAll() {
            return mCanShowAll;
        }

        public void setCanShowAll(boolean canShowAll) {
            mCanShowAll = canShowAll;
        }

        public void setItem(UberBarItem item) {
            mItem = item;
        }

        public void setTitle(CharSequence title) {

            mTitle = title;
        }

        public int getPosition() {
            return mPosition;
        }

        public void setPosition(int position) {
            mPosition = position;
        }


        public CharSequence getmTitle() {
            return mTitle;
        }

        public UberBarItem getItem() {
            return mItem;
        }

        public int getUnreadCount() {
            return mUnreadCount;
        }

        public void setUnreadCount(int unreadCount) {
            mUnreadCount = unreadCount;
        }

        /**
         * Identity depends only on the wrapped UberBarItem. Title, position, unread count and the
         * show-all flag are ignored, and hashCode follows the same rule.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MainPagerItem)) return false;

            MainPagerItem item = (MainPagerItem) o;

            if (mItem != null ? !mItem.equals(item.mItem) : item.mItem != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return mItem != null ? mItem.hashCode() : 0;
        }
    }

    public void setAccount(TwitterAccount account){
        mAccount = account;
    }
}

/*
 * Shows a fixed walkthrough of four slides, each with a title, a description and an image, in a
 * horizontal gallery. setupGallery builds the slide list, hands it to WhatsNewItemsAdapter and
 * installs a selection listener. The listener keeps the action bar title as an "N of M" counter
 * and relabels the single menu action. onOptionsItemSelected uses that same action to step the
 * gallery forward, or to close the screen from the last slide. The gallery and the menu item are
 * fields shared by these callbacks; the menu item may not exist yet when the first selection is
 * reported.
 */
package com.bridavik.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.ThemeHelper;
import com.solronex.ui.widgets.MyGallery;

import java.util.ArrayList;

public class WhatsNewActivity extends BridavikBaseActivity {

    
    /**
     * Data for one slide; imageResId is a drawable resource id passed straight to
     * ImageView.setImageResource when the slide is bound.
     */
    private static class WhatsNewItem {
        public WhatsNewItem(CharSequence title, CharSequence description,
                int imageResId) {
            this.title = title;
            this.description = description;
            this.imageResId = imageResId;
        }
        
        CharSequence title;
        CharSequence description;
        int imageResId;
    }
    
    /**
     * Backs the gallery with the list from setupGallery, held by reference rather than copied, so
     * the gallery's count is that list's size.
     */
    public class WhatsNewItemsAdapter extends BaseAdapter {
        /**
         * Created lazily from the first parent's context in getView and reused for every later
         * inflation.
         */
        protected LayoutInflater inflater;
        protected ArrayList<WhatsNewItem> items;
        
        public WhatsNewItemsAdapter(ArrayList<WhatsNewItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public WhatsNewItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since the slide list never changes after the adapter
            // is built.
            return position;
        }

        /**
         * Caches the three child views in the row's tag, so a recycled row skips the findViewById
         * lookups.
         */
        class ViewHolder {
            TextView title;
            TextView description;
            ImageView image;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WhatsNewItem item = (WhatsNewItem) items.get(position);
            View view = convertView;
            ViewHolder holder;
            // A null convertView means no recyclable view is available, so one is inflated and its
            // holder attached; otherwise the holder stored by an earlier call is reused.
            if (view == null) {
                if (inflater == null)
                    inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.list_item_whats_new, null);
                holder = new ViewHolder();
                holder.title = view.findViewById(R.id.title);
                holder.description = view.findViewById(R.id.description);
                holder.image = view.findViewById(R.id.image);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // All three views are rebound on every call, so a recycled view never keeps the
            // previous slide's text or image.
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            holder.image.setImageResource(item.imageResId);
            return view;
        }

    }

    /* (non-Javadoc)
     * @see com.bridavik.activity.BridavikBaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BridavikApplication app = (BridavikApplication) getApplication();
        this.setContentView(R.layout.main_whats_new);
        ThemeHelper.ActionBarStyling(app, this, R.string.whats_new_title, getSupportActionBar(), true);
        // Home, logo and up affordances are turned off so the bar shows only the slide counter set
        // by setupGallery.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        
        // Must be assigned before setupGallery, which sets the adapter and listener on this view.
        gallery = (MyGallery) findViewById(R.id.gallery);
        gallery.setSpacing(200);
        
        setupGallery();
        
    }
    
    MyGallery gallery;
    
    /**
     * Stays null until onCreateOptionsMenu runs, which is why the selection listener checks it
     * first.
     */
    MenuItem nextMenuItem;
    private final int MENU_ITEM_NEXT_DONE = Menu.FIRST + 1;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The action starts with the "next" label; the selection listener swaps it to "done" on
        // the last slide.
        nextMenuItem = menu.add(-1, MENU_ITEM_NEXT_DONE, 1, R.string.whats_new_next);
        MenuItemCompat.setShowAsAction(nextMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == MENU_ITEM_NEXT_DONE) {
            
            // The last index is count - 1. With four slides, position 3 finishes the activity;
            // position 1 selects position 2 with animation, which triggers the listener and shows
            // "3 of 4".
            if(gallery.getSelectedItemPosition() == gallery.getAdapter().getCount() - 1) {
                // done!
                this.finish();
            }
            else {
                // next
                gallery.setSelection(gallery.getSelectedItemPosition() + 1, true);
            }
        }
        
        return true;
    }
    
    private void setupGallery() {
        // Declared final so the anonymous listener below can read its size.
        final ArrayList<WhatsNewItem> items = new ArrayList<WhatsNewItem>();

        items.add(new WhatsNewItem(CrashAvoidanceHelper.getText(this, R.string.whats_new_slidein_title), CrashAvoidanceHelper.getText(this, R.string.whats_new_slidein_description), R.drawable.wizard1));
        items.add(new WhatsNewItem(CrashAvoidanceHelper.getText(this, R.string.whats_new_swipe_title), CrashAvoidanceHelper.getText(this, R.string.whats_new_swipe_description), R.drawable.wizard2));
        items.add(new WhatsNewItem(CrashAvoidanceHelper.getText(this, R.string.whats_new_camera_title), CrashAvoidanceHelper.getText(this, R.string.whats_new_camera_description), R.drawable.wizard3));
        items.add(new WhatsNewItem(CrashAvoidanceHelper.getText(this, R.string.whats_new_jump_title), CrashAvoidanceHelper.getText(this, R.string.whats_new_jump_description), R.drawable.wizard4));
        
        
        // The counter for the first slide is set directly, as the gallery starts at position 0.
        getSupportActionBar().setTitle("1 of " + items.size());
        
        gallery.setAdapter(new WhatsNewItemsAdapter(items));
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Positions are zero-based, so position 0 shows "1 of 4".
                WhatsNewActivity.this.getSupportActionBar().setTitle(String.valueOf(position + 1) + " of " + items.size());
                if(nextMenuItem != null) {
                    // Only the last index, size - 1, gets the "done" label; moving back from it
                    // restores "next".
                    if(position == items.size() - 1) {
                        // last
                        nextMenuItem.setTitle(R.string.general_done);
                    }
                    else {
                        nextMenuItem.setTitle(R.string.whats_new_next);
                    }
                }
            }

            // Nothing to update when the selection is cleared.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

}

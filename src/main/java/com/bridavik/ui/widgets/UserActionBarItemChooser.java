/*
 * Common contract for the two item choosers, one shown as a dialog and one as a sliding vertical
 * view. Callers add and remove items, show or hide the chooser, and receive the picked item
 * through OnActionListener.
 */
package com.bridavik.ui.widgets;

import java.util.ArrayList;

public interface UserActionBarItemChooser {
    public abstract void addItem(UserActionBarItemView item);
    public abstract void addItem(UserActionBarItemView item, Integer index);
    public abstract void hide();
    public abstract boolean isAnimating();
    public abstract boolean isView();
    public abstract void removeAllItems();
    public abstract int removeItem(UserActionBarItemView item);
    public abstract void show(UserActionBarItemView buttonView);
    public abstract void setOnActionListener(OnActionListener listener);
    public abstract void setItemWidth(int size);
    public abstract void setItemHeight(int size);
    public abstract ArrayList<UserActionBarItemView> getItems();

    public interface OnActionListener {
        void itemSelected(UserActionBarItemView item);
    }
}

/*
 * Base for slide-menu entries, holding a title that falls back to the app tag, type and flag
 * fields, and at most one icon reference, whether drawable, resource id or URL. Subclasses decide
 * isHeader. Equality and hashing both rest on title, theme flag and type only.
 */
package com.bridavik.ui.uberbar;

import android.graphics.drawable.Drawable;

public abstract class UberBarItem {
	final public static String NO_TAG_ASSIGNED = "no_app_tag_assigned_to_item";

	public int badgeCount = 0;

	public static final int TYPE_NORMALTAB = 0;

	public static final int TYPE_USER = 1;

	public static final int TYPE_URI = 3;

	public static final int TYPE_CHANNEL = 5;

	protected int type;

	protected boolean themeItem = false;

	private boolean hidden;

	private boolean fixed;

	private String appTag;

	private String title;

	private int id;

	/**
	 * -1 means no resource icon is set.
	 */
	int iconResourceId = -1;

	String iconUrl = null;

	Drawable icon = null;

	/**
	 * Creates a new uberbar item
	 */
	public UberBarItem(String appTag) {
		this.appTag = appTag;
		// The title starts as the app tag, so an item shows its tag until setTitle is called.
		this.title = appTag;
	}

	/**
	 * Each icon setter calls this first, so setting one kind of icon clears the other two.
	 */
	private void resetIconReferences() {
		iconResourceId = -1;
		iconUrl = null;
		icon = null;
	}

	abstract public boolean isHeader();

	public boolean isFixed() {
		return false;
	}

	/**
	 * Items of the same class with equal title, themeItem and type are equal, even if their ids or
	 * app tags differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UberBarItem other = (UberBarItem) obj;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (themeItem != other.themeItem)
			return false;
		if (type != other.type)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false. Example: a null
		// title, themeItem false and type 0 give 31*1+0=31, then 31*31+1237=2198, then
		// 31*2198+0=68138.
		result = prime * result + (themeItem ? 1231 : 1237);
		result = prime * result + type;
		return result;
	}

	public UberBarItem setIcon(Drawable icon) {
		resetIconReferences();
		this.icon = icon;
		return this;
	}

	public UberBarItem setIconResourceId(int iconResourceId) {
		resetIconReferences();
		this.iconResourceId = iconResourceId;
		return this;
	}

	public UberBarItem setIconUrl(String iconUrl) {
		resetIconReferences();
		this.iconUrl = iconUrl;
		return this;
	}

	/**
	 * @return the appTag
	 */
	public String getAppTag() {
		return appTag;
	}

	/**
	 * @return the icon
	 */
	public Drawable getIcon() {
		return icon;
	}

	/**
	 * @return the iconResourceId
	 */
	public int getIconResourceId() {
		return iconResourceId;
	}

	/**
	 * @return the iconUrl
	 */
	public String getIconUrl() {
		return iconUrl;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	public String getTitle() {
		// A title set to null falls back to the app tag.
		return (title == null ? appTag : title);
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return the hidden
	 */
	public boolean isEnabled() {
		return hidden;
	}

	/**
	 * @return the themeItem
	 */
	public boolean isThemeItem() {
		return themeItem;
	}

	/**
	 * @param hidden
	 *            the hidden to set
	 */
	public void setEnabled(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * @param fixed
	 *            the fixed to set
	 */
	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @param themeItem
	 *            the themeItem to set
	 */
	public UberBarItem setThemeItem(boolean themeItem) {
		this.themeItem = themeItem;
		return this;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}

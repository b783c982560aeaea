/*
 * Resolves theme colours, drawables and drawable resource ids for one theme through ThemeHelper,
 * using the application context captured at construction. The module name picks the theme: "dark"
 * in any case gives DARK, any other non-null name LIGHT, and null leaves UNDEFINED. Most getters
 * pass that ThemeName, while the two featured-drawable getters pass the application instead, and
 * two text colours are chosen by a switch rather than by attribute.
 */
package com.bridavik.helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.ui.UnreadIndicatorDrawable;

public class BaseThemeParameters {
	private final BridavikApplication mApplication;
	private final Context mContext;

	public String moduleName = null;
	private BridavikPreferences.ThemeName mThemeName = BridavikPreferences.ThemeName.UNDEFINED;
	
	/**
	 * BridavikApplication.getApp() must return an instance here, since its context is read
	 * immediately.
	 */
	public BaseThemeParameters(String moduleName) {
		this.moduleName = moduleName;
		if (moduleName != null) {
			if (moduleName.equalsIgnoreCase("dark"))
				mThemeName = BridavikPreferences.ThemeName.DARK;
			else
				mThemeName = BridavikPreferences.ThemeName.LIGHT;
		}
		mApplication = BridavikApplication.getApp();
		mContext = mApplication.getApplicationContext();
	}

	/**
	 * A launchCount of zero or below returns the plain icon; any positive count layers an
	 * UnreadIndicatorDrawable reading "+" over it, as both branches set the same text.
	 */
	public Drawable getShareLoveDrawable(int launchCount) {
		Drawable applicationIcon = getShareLoveDrawable();
		if (launchCount > 0) {
			try {
				Drawable[] layerDrawables = new Drawable[2];
				layerDrawables[0] = applicationIcon;
				
				UnreadIndicatorDrawable indicator = new UnreadIndicatorDrawable(mContext);
				int icon_width = applicationIcon.getIntrinsicWidth();
		        int icon_height = applicationIcon.getIntrinsicHeight();
		        int text_width = indicator.getIntrinsicWidth();
		        int text_height = indicator.getIntrinsicHeight();
		        
				if (launchCount < 10) {
					indicator.setText("+");
				}
				else {
					indicator.setText("+");
				}
				
				layerDrawables[1] = indicator;
				
				LayerDrawable layerDrawable = new LayerDrawable(layerDrawables);
				// The insets push the indicator to the top-right corner: a 48x48 icon with a 20x20
				// indicator gets a left inset of 28 and a bottom inset of 28, so the indicator
				// covers x 28..48 and y 0..20.
				layerDrawable.setLayerInset(1, (icon_width - text_width), 0, 0, (icon_height - text_height));
				return layerDrawable;
			}
			catch(Exception e) {
				return applicationIcon;
			}
		}
		return applicationIcon;
	}


	public Drawable getShareLoveDrawable() {
		// Resolves the attribute against mThemeName, which is UNDEFINED when no module name was
		// given.
		return ThemeHelper.getThemeDrawable(mThemeName, mContext, R.attr.themeShareLoveDrawable);
	}

	/**
	 * Colour getters return the int colour ThemeHelper resolves for the attribute under
	 * mThemeName.
	 */
	public int getActionbarBgColor() {
		return ThemeHelper.getThemeColor(mThemeName, mContext, R.attr.themeActionbarBgColor);
	}

	public Drawable getAttachPhotoDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext, R.attr.themeAttachPhotoDrawable);
	}

	public Drawable getAttachVideoDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext, R.attr.themeAttachVideoDrawable);
	}
	
	public int getBackgroundColor() {
		return ThemeHelper.getThemeColor(mThemeName, mContext, R.attr.themeBackgroundColor);
	}
	
	public Drawable getBrowseMediaDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext, R.attr.themeBrowseMediaDrawable);
	}
	
	public int getCheckboxTextColor() {
		// default sits above DARK and falls into it, so UNDEFINED gives white here, whereas
		// getEditTextColor gives black for every theme but DARK.
		switch (mThemeName) {
			default:
			case DARK:
				return Color.WHITE;
			case LIGHT:
				return Color.BLACK;
		}
	}

	public Drawable getComposeDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext, R.attr.themeComposeDrawable);
	}

	/**
	 * Resource id getters read index 0 of the typed array, giving 0 when it holds no resource
	 * reference.
	 */
	public int getComposeDrawableResourceId() {
		return ThemeHelper.getThemeDrawableTypedArray(mThemeName, mContext, R.attr.themeComposeDrawable).getResourceId(0, 0);
	}

	public int getDirectDrawableResourceId() {
		return ThemeHelper.getThemeDrawableTypedArray(mThemeName, mContext, R.attr.themeDirectDrawable).getResourceId(0, 0);
	}

	public Drawable getDownloadMediaDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext, R.attr.themeDownloadMediaDrawable);
	}

	/**
	 * Only DARK maps to white; LIGHT and UNDEFINED both give black.
	 */
	public int getEditTextColor() {
		switch (mThemeName) {
			case DARK:
				return Color.WHITE;
			default:
				return Color.BLACK;
		}
	}
	
	public Drawable getFavoriteDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext, R.attr.themeFavoriteDrawable);
	}
	
	/**
	 * Passes mApplication where other getters pass mThemeName, so this object's theme name plays
	 * no part in the lookup.
	 */
	public  Drawable getFeaturedDrawable() {
		return ThemeHelper.getThemeDrawable(mApplication, mContext, R.attr.themeMenuFeaturedDrawable);
	}
	
	/**
	 * Same application-based lookup as getFeaturedDrawable, returning the id instead.
	 */
	public int getFeaturedDrawableResourceId() {
		return ThemeHelper.getThemeDrawableTypedArray(mApplication, mContext, R.attr.themeMenuFeaturedDrawable).getResourceId(0, 0);
	}
	
	public int getHomeDrawableResourceId() {
		return ThemeHelper.getThemeDrawableTypedArray(mThemeName, mContext, R.attr.themeHomeDrawable).getResourceId(0, 0);
	}

	/**
	 * Uses the same themeUserNameColor attribute as getTweetNameColor, so links and tweet names
	 * share one attribute.
	 */
	public int getLinkColor() {
		return ThemeHelper.getThemeColor(mThemeName, mContext, R.attr.themeUserNameColor);
	}

	
	public Drawable getLocationOffDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext, R.attr.themeLocationOffDrawable);
	}
	
	public Drawable getLocationOnDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext, R.attr.themeLocationOnDrawable);
	}
	
	public int getMentionsDrawableResourceId() {
		return ThemeHelper.getThemeDrawableTypedArray(mThemeName, mContext, R.attr.themeMentionsDrawable).getResourceId(0, 0);
	}
	
	public int getPrimaryColor() {
		return ThemeHelper.getThemeColor(mThemeName, mContext, R.attr.themePrimaryColor);
	}
	
	public int getRefreshDrawableResourceId() {
		return ThemeHelper.getThemeDrawableTypedArray(mThemeName, mContext, R.attr.themeRefreshDrawable).getResourceId(0, 0);
	}
	
	public Drawable getRotateLeftDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext, R.attr.themeRotateLeftDrawable);
	}
	
	public Drawable getRotateRightDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext, R.attr.themeRotateRightDrawable);
	}
	
	public Drawable getSaveDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext, R.attr.themeSaveDrawable);
	}

	public Drawable getSearchDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext, R.attr.themeSearchDrawable);
	}
	
	public int getSearchDrawableResourceId() {
		return ThemeHelper.getThemeDrawableTypedArray(mThemeName, mContext, R.attr.themeSearchDrawable).getResourceId(0, 0);
	}
	
	public int getSecondaryColor() {
		return ThemeHelper.getThemeColor(mThemeName, mContext, R.attr.themeSecondaryColor);
	}

	public Drawable getSendDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext, R.attr.themeSendDrawable);
	}
	
	public Drawable getShareMediaDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext, R.attr.themeShareMediaDrawable);
	}

	public int getSmallTextColor() {
		return ThemeHelper.getThemeColor(mThemeName, mContext, R.attr.themeSmallTextColor);
	}

	public int getSplitDrawableResourceId() {
		return ThemeHelper.getThemeDrawableTypedArray(mThemeName, mContext, R.attr.themeBackgroundSplit).getResourceId(0, 0);
	}

	
	public Drawable getTakePhotoDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext, R.attr.themeTakePhotoDrawable);
	}

	
	public Drawable getTrashDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext, R.attr.themeTrashDrawable);
	}
	
	public int getTweetNameColor() {
		return ThemeHelper.getThemeColor(mThemeName, mContext, R.attr.themeUserNameColor);
	}

	
	/**
	 * The top and bottom corner ids come from separate attributes;
	 * getWidgetRoundedCornersResourceId reads the widget background attribute instead.
	 */
	public int getWidgetRoundedCornersBottom() {
		return ThemeHelper.getThemeDrawableTypedArray(mThemeName, mContext, R.attr.themeWidgetRoundedCornersBottom).getResourceId(0, 0);
	}
	
	public int getWidgetRoundedCornersResourceId() {
		return ThemeHelper.getThemeDrawableTypedArray(mThemeName, mContext, R.attr.themeWidgetBackgroundDrawable).getResourceId(0, 0);
	}

	public int getWidgetRoundedCornersTop() {
		return ThemeHelper.getThemeDrawableTypedArray(mThemeName, mContext, R.attr.themeWidgetRoundedCornersTop).getResourceId(0, 0);
	}
	
	public int getWidgetScrollDownDrawableResourceId() {
		return ThemeHelper.getThemeDrawableTypedArray(mThemeName, mContext, R.attr.themeWidgetScrollDownDrawable).getResourceId(0, 0);
	}
	public int getWidgetScrollUpDrawableResourceId() {
		return ThemeHelper.getThemeDrawableTypedArray(mThemeName, mContext, R.attr.themeWidgetScrollUpDrawable).getResourceId(0, 0);
	}
}

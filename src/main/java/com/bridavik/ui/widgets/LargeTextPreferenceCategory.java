/*
 * Preference category whose header view gets its font size from the app preferences, a themed text
 * color under the dark theme, and a click handler that forwards to a listener set through
 * setHeaderOnClickListener. onCreateView first tries to treat the superclass view as a TextView.
 * If that cast fails, it logs the error and asks the superclass for a header again, giving the new
 * view only the click forwarding.
 */
package com.bridavik.ui.widgets;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridavik.BridavikApplication;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.ThemeHelper;
import com.solronex.helper.UCLogger;

public class LargeTextPreferenceCategory extends PreferenceCategory {

    private TextView categoryTitle;
    private static final String TAG = "LargeTextPreferenceCategory";

    /**
     * Read when a click happens, not when the view is created, so a listener set after
     * onCreateView still gets clicks; while it is null, clicks do nothing.
     */
    private View.OnClickListener listener;


    public LargeTextPreferenceCategory(Context context) {
        super(context);
    }

    protected View onCreateView(ViewGroup parent) {
        try {
            // Throws ClassCastException when the superclass header is not a TextView, which sends
            // control to the fallback below.
            categoryTitle = (TextView) super.onCreateView(parent);
            categoryTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, BridavikApplication.getApp().getPrefs()
                    .getHeaderFontSize());

            BaseThemeParameters btp = ThemeHelper.getAdditionalThemeParameters();


            // Only the dark theme changes the title color; other themes keep the color the
            // superclass view already has.
            if(BridavikApplication.getApp().getPrefs().getThemeName().equals(BridavikPreferences.ThemeName.DARK))
                categoryTitle.setTextColor(btp.getTweetNameColor());

            categoryTitle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(listener!=null)
                        listener.onClick(v);
                }
            });

            return categoryTitle;
        } catch (ClassCastException e) {
            UCLogger.e(TAG, "", e);
        }

        // Reached only after a failed cast; the first header view was discarded, so this one is
        // created anew and gets no font size or color.
        View header = super.onCreateView(parent);
        header.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(listener!=null)
                    listener.onClick(v);
            }
        });
        return header;
    }


    /**
     * Constructor for inflating from XML.
     */
    public LargeTextPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LargeTextPreferenceCategory(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHeaderOnClickListener(View.OnClickListener listener){
        this.listener = listener;
    }
}

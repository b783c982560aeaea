/*
 * Resolves theme-dependent drawables and colors from the saved ThemeName, styles action bars, sets
 * icons on views and plays short sounds from app assets. Most lookups take two steps:
 * getSelectedThemeStyle maps LIGHT or DARK to a style, that style's additionalSettings attribute
 * names a second style, and the requested attribute is read from that second style. Overloads that
 * take the application read ThemeName from its preferences and delegate to the ThemeName versions.
 * Most lookup failures are caught and turned into null or 0 instead of propagating.
 */
package com.bridavik.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.content.res.AppCompatResources;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.solronex.helper.UCLogger;

import java.io.IOException;

public class ThemeHelper {
    /**
     * Asset-relative path opened by playSound; while it is null, playMuteSound does nothing, and
     * the six fields below behave the same for their play methods.
     */
    public static String mMuteSound;

    public static String mUnfollowSound;

    public static String mFollowSound;

    public static String mSpamSound;

    public static String mFavoriteSound;

    public static String mRetweetSound;

    public static String mBlockSound;

    /**
     * The home-as-up button is enabled only when isHome is true; the app icon is set on any
     * non-null bar.
     */
    public static void ActionBarStyling(BridavikApplication app, Activity activity, ActionBar actionBar, boolean isHome) {
        if (actionBar != null) {
            if (isHome) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            actionBar.setIcon(R.drawable.ic_menu_bridavik);
        }
    }

    public static void ActionBarStyling(BridavikApplication app, Activity activity, int strResId, ActionBar actionBar, boolean isHome) {
        String title = CrashAvoidanceHelper.getString(app, strResId);
        ActionBarStyling(app, activity, title, actionBar, isHome);
    }

    /**
     * Base styling runs first, then the title is applied to the same bar.
     */
    public static void ActionBarStyling(BridavikApplication app, Activity activity, String title, ActionBar actionBar, boolean isHome) {
        ActionBarStyling(app, activity, actionBar, isHome);
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Builds a resource name from name, an underscore and the lowercased theme name, e.g.
     * "ic_reply" under DARK looks up "ic_reply_dark". A missing resource gives id 0, getDrawable
     * then throws, and the catch logs and returns null; a null theme parameter object also ends
     * there.
     */
    public static Drawable getStyledDrawableByName(Context context, String name) {
        Drawable styledDrawable = null;
        if (context != null && name != null && !name.equals("")) {
            try {
                Resources res = context.getResources();
                String mPackageName = context.getPackageName();
                BaseThemeParameters params = ThemeHelper.getAdditionalThemeParameters();
                int resid = res.getIdentifier(mPackageName + ":drawable/" + name + "_" + params.moduleName.toLowerCase(), null, null);
                styledDrawable = res.getDrawable(resid);
            } catch (Exception e) {
                UCLogger.e("ThemeHelper", "No icon for " + name);
            }
        }
        return styledDrawable;
    }

    /**
     * Returns null when the application or its preferences are missing, which
     * getStyledDrawableByName absorbs through its catch.
     */
    public static BaseThemeParameters getAdditionalThemeParameters() {
        BridavikApplication app = BridavikApplication.getApp();
        if (app != null && app.getPrefs() != null) {
            BridavikPreferences prefs = app.getPrefs();
            return new BaseThemeParameters(prefs.getThemeName().name().toLowerCase());
        }
        return null;
    }

    public static Drawable getBottomBarDrawable(BridavikApplication app, Context context) {
        if (app != null && app.getPrefs() != null) {
            return getBottomBarDrawable(app.getPrefs().getThemeName(), context);
        }

        return null;
    }

    /**
     * Unlike the other lookups this is one step: actionBarDivider is read straight from the
     * selected theme style, without going through additionalSettings.
     */
    public static Drawable getVerticalDividerDrawable(BridavikPreferences.ThemeName themeName, Context context) {
        if (context != null) {
            int resId = getSelectedThemeStyle(themeName);
            if (resId != -1) {
                try {
                    return AppCompatResources.getDrawable(context, context.obtainStyledAttributes(resId, new int[] { R.attr.actionBarDivider }).getResourceId(0, 0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static Drawable getBottomBarDrawable(BridavikPreferences.ThemeName themeName, Context context) {
        return getThemeDrawable(themeName, context, R.attr.themeBackgroundSplit);
    }

    /**
     * A theme with no style, an absent attribute or any caught exception all yield 0, the same
     * value as a fully transparent color, so callers cannot tell these cases apart. A null
     * themeName throws from the switch before the try.
     */
    public static int getThemeColor(BridavikPreferences.ThemeName themeName, Context context, int colorType) {
        if (context != null) {
            int resId = getSelectedThemeStyle(themeName);

            if (resId != -1) {
                try {
                    TypedArray a = context.getTheme().obtainStyledAttributes(resId, new int[] { R.attr.additionalSettings });

                    // Resource id of the nested settings style; 0 if the theme does not define
                    // additionalSettings.
                    int secondResId = a.getResourceId(0, 0);
                    TypedArray a2 = context.getTheme().obtainStyledAttributes(secondResId, new int[] { colorType });

                    return a2.getColor(0, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        return 0;
    }

    public static int getThemeColor(BridavikApplication app, Context context, int colorType) {
        if (app != null && app.getPrefs() != null) {
            return getThemeColor(app.getPrefs().getThemeName(), context, colorType);
        }
        return 0;
    }

    public static Drawable getThemeDrawable(BridavikApplication app, Context context, int drawableType) {
        if (app != null && app.getPrefs() != null) {
            return getThemeDrawable(app.getPrefs().getThemeName(), context, drawableType);
        }
        return null;
    }

    public static TypedArray getThemeDrawableTypedArray(BridavikApplication app, Context context,
            int drawableType) {
        if (app != null && app.getPrefs() != null && context != null) {
            return getThemeDrawableTypedArray(app.getPrefs().getThemeName(), context, drawableType);
        }
        return null;
    }

    /**
     * A null TypedArray from the lookup fails inside the try, so this returns null rather than
     * throwing.
     */
    public static Drawable getThemeDrawable(BridavikPreferences.ThemeName themeName, Context context, int drawableType) {
        if (context != null) {
            try {
                TypedArray typedArray = getThemeDrawableTypedArray(themeName, context, drawableType);
                return typedArray.getResources().getDrawable(typedArray.getResourceId(0, 0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * No context check here: a null context fails inside the try and returns null, but the
     * application overload tests it first.
     */
    public static TypedArray getThemeDrawableTypedArray(BridavikPreferences.ThemeName themeName, Context context,
            int drawableType) {
        int resId = getSelectedThemeStyle(themeName);

        if (resId != -1) {
            try {
                TypedArray a = context.getTheme().obtainStyledAttributes(resId, new int[] { R.attr.additionalSettings });
                int secondResId = a.getResourceId(0, 0);
                return context.getTheme().obtainStyledAttributes(secondResId, new int[] { drawableType });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A null drawable leaves the view unchanged; image views get it as their image, any other view
     * as its background, and exceptions are swallowed.
     */
    public static void applyIcon(View v, Drawable d) {
        if (v != null) {
            try {
                if (v instanceof ImageButton && d != null) {
                    ((ImageButton)v).setImageDrawable(d);
                } else if (v instanceof ImageView && d != null) {
                    ((ImageView)v).setImageDrawable(d);
                } else if (d != null) {
                    v.setBackgroundDrawable(d);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Opens the asset, hands it to the player and closes the descriptor once prepare has returned;
     * MediaPlayer does not need the caller's descriptor after setDataSource returns. Only
     * IOException is caught, logged and dropped.
     */
    private static void playSound(Context context, String filePath) {
        if (filePath == null) return;
        
        try {
            AssetFileDescriptor afd = context.getAssets().openFd(filePath);
            try {
                playSound(afd);
            } finally {
                afd.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void playSound(AssetFileDescriptor afd) throws IOException {
        MediaPlayer player = new MediaPlayer();
        // Assets are packed inside the APK, so the player must be given the asset's start offset
        // and length within the shared file descriptor, not just the descriptor.
        long start = afd.getStartOffset();
        long length = afd.getLength();
        player.setDataSource(afd.getFileDescriptor(), start, length);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                while (mp.isPlaying()) {
                }
            }
        });
        // The player releases itself once playback completes.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        // If prepare fails the player is released before the exception goes back to the caller,
        // which logs it.
        try {
            player.prepare();
        } catch (IOException e) {
            player.release();
            throw e;
        }
    }

    /**
     * Only LIGHT and DARK have a style; any other ThemeName gives -1, which callers treat as no
     * theme, and null throws NullPointerException from the switch.
     */
    private static int getSelectedThemeStyle(BridavikPreferences.ThemeName themeName) {
        switch (themeName) {
        case LIGHT:
            return R.style.ThemeSherlockLightCustom;
        case DARK:
            return R.style.ThemeSherlockCustom;
        default:
            return -1;
        }
    }

    public static void playMuteSound(Context context) {
        playSound(context, mMuteSound);
    }

    public static void playUnfollowSound(Context context) {
        playSound(context, mUnfollowSound);
    }

    public static void playFollowSound(Context context) {
        playSound(context, mFollowSound);
    }

    public static void playSpamSound(Context context) {
        playSound(context, mSpamSound);
    }

    public static void playFavoriteSound(Context context) {
        playSound(context, mFavoriteSound);
    }

    public static void playRetweetSound(Context context) {
        playSound(context, mRetweetSound);
    }

    public static void playBlockSound(Context context) {
        playSound(context, mBlockSound);
    }
}

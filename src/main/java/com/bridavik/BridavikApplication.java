package com.bridavik;

import android.app.Application;
import android.content.Context;

import com.bridavik.dao.sqlite.TimelineStateManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.net.ImageCache2;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.AnalyticsHelper;
import com.bridavik.ui.themes.sound.SoundThemePlayer;
import com.bridavik.ui.uberbar.SlideMenuSettings;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * The application object. It sets up the process-wide singletons (database, timeline states,
 * network state, image cache, analytics) and hands out the objects shared by all screens.
 */
public class BridavikApplication extends Application {
	/**
	 * Set in onCreate; null before the application object has been created.
	 */
	private static BridavikApplication instance;

	private BridavikPreferences mPrefs;
	private TwitterApiPlus mCachedApi;
	private ImageCache2 mImageCache;
	private SoundThemePlayer mSoundThemePlayer;
	private SlideMenuSettings mUberbarSettings;
	private String mUserAgent;

	public static BridavikApplication getApp() {
		return instance;
	}

	public static BridavikApplication getApp(Context context) {
		return (BridavikApplication) context.getApplicationContext();
	}

	public static BridavikApplication from(Context context) {
		return getApp(context);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		NetworkManager.getInstance().init(this);

		// Every image path is built from the cache directory, so it is set before any screen can
		// ask for a picture.
		ImageCache2.init(this);
		mImageCache = new ImageCache2();

		// The database and the API wrapper must be ready before anything touches the
		// AccountManager or reads TwitterApiPlus.getInstance().getDB().
		getCachedApi();
		TimelineStateManager.getInstance().init(this);

		AnalyticsHelper.getInstance().init(this);

		mUserAgent = Util.getUserAgent(this, getString(R.string.app_name));
	}

	public synchronized BridavikPreferences getPrefs() {
		if (mPrefs == null) {
			mPrefs = new BridavikPreferences(this);
		}
		return mPrefs;
	}

	/**
	 * The settings are the application's preferences; same object as getPrefs().
	 */
	public BridavikPreferences getSettings() {
		return getPrefs();
	}

	/**
	 * One shared TwitterApiPlus for the whole process. It follows the active account: callers
	 * switch it with getTwitterApi().setAccount(...) when the active account changes.
	 */
	public synchronized TwitterApiPlus getCachedApi() {
		if (mCachedApi == null) {
			mCachedApi = TwitterApiPlus.getInstance();
			mCachedApi.init(this);
		}
		return mCachedApi;
	}

	public ImageCache2 getImageCache() {
		return mImageCache;
	}

	public synchronized SoundThemePlayer getSoundThemePlayer() {
		if (mSoundThemePlayer == null) {
			mSoundThemePlayer = new SoundThemePlayer(this, getPrefs());
		}
		return mSoundThemePlayer;
	}

	/**
	 * The slide menu layout, loaded from the database (or built with the default layout) on first
	 * use.
	 */
	public synchronized SlideMenuSettings getUberbarSettings() {
		if (mUberbarSettings == null) {
			mUberbarSettings = new SlideMenuSettings(this, this);
		}
		return mUberbarSettings;
	}

	/**
	 * Text of a string resource; named like UIInteractionListener.getTxt.
	 */
	public CharSequence getTxt(int id) {
		return getText(id);
	}

	public String getYoutubeApiKey() {
		return BridavikCustomization.YOUTUBE_API_KEY;
	}

	/**
	 * Data sources for the video player. A null bandwidth meter gives a factory without one. The
	 * cookies, name to value, are sent with every HTTP request in one Cookie header.
	 */
	public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter, HashMap<String, String> cookies) {
		DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
				.setUserAgent(mUserAgent)
				.setTransferListener(bandwidthMeter);

		if (cookies != null && !cookies.isEmpty()) {
			StringBuilder cookieHeader = new StringBuilder();
			for (Map.Entry<String, String> cookie : cookies.entrySet()) {
				if (cookieHeader.length() > 0) {
					cookieHeader.append("; ");
				}
				cookieHeader.append(cookie.getKey()).append('=').append(cookie.getValue());
			}
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Cookie", cookieHeader.toString());
			httpFactory.setDefaultRequestProperties(headers);
		}

		return new DefaultDataSourceFactory(this, bandwidthMeter, httpFactory);
	}
}

/*
 * Shows a profile avatar in an ImageView. A fetcher set through setFetcher handles every load;
 * otherwise a non-empty file under the image cache path is shown at once and handed to ImageCache
 * again when older than 2 h 50 min, and with no such file ImageCache is asked directly, leaving
 * the loading placeholder when it returns false.
 */
package com.bridavik.helper;

import android.net.Uri;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bridavik.R;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.image.ImageFetcher;
import com.bridavik.ui.ImageCache;

import java.io.File;

public class AvatarLoadingHelper {
	private static final String TAG = "AvatarLoadingHelper";


	private static ImageFetcher fetcher;


	public static void loadProfileImage (BaseAdapter baseAdapater, ImageView imageView, String filename, String url) {
		if (fetcher != null) {
			fetcher.loadImage(url, imageView);
			return;
		}
		NetworkManager network = NetworkManager.getInstance();

		imageView.setImageResource(R.drawable.ic_avatar_loading);
		filename = BridavikPreferences.getImageCachePath() + filename;
		File f = new File(filename);
		if (f.exists() && f.length() > 0) {
			try {
				// Clearing the URI first makes ImageView reload the file even when the same URI
				// was set before.
				imageView.setImageURI(null);
				imageView.setImageURI(Uri.fromFile(f));

				// 2 * 3,600,000 + 50 * 60,000 = 10,200,000 ms.
				if (f.lastModified() < System.currentTimeMillis() - (1000*60*60*2 + 1000*60*50)) {
					ImageCache.getImage(baseAdapater, imageView, filename, url, 72, false, true, network.isNetworkAvailable());
				}

			} catch (Exception e){
				System.gc();
				e.printStackTrace();
				imageView.setImageResource(R.drawable.ic_avatar_loading);
			} catch (OutOfMemoryError e){
				System.gc();
				e.printStackTrace();
				imageView.setImageResource(R.drawable.ic_avatar_loading);
			}
		} else {
			if (!ImageCache.getImage(baseAdapater, imageView, filename, url, 72, false, true, network.isNetworkAvailable())) {
				imageView.setImageResource(R.drawable.ic_avatar_loading);
			}
		}
	}

	public static void setFetcher (ImageFetcher f) {
		fetcher = f;
	}

}

/*
 * Loads a user's avatar into an ImageView as soon as this object is built. The constructor stores
 * display options and starts an inner task that resolves a user name to a User in the background,
 * then passes the avatar URL to ImageCache on the UI side. RuntimeCache is checked first, and the
 * API is called only on a miss, after which the fetched user is added to the cache.
 */
package com.bridavik.net.legacytasks;

import android.os.Handler;
import android.widget.ImageView;

import com.bridavik.BridavikApplication;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.misc.RuntimeCache;
import com.bridavik.model.twitter.User;
import com.bridavik.ui.ImageCache;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;

public class UserImageLoaderTask {
	
	private static final String TAG = "UserImageLoaderTask";
	Handler handler;
	BridavikApplication application;
	int imageStyle;
	boolean roundedCorners;

	public UserImageLoaderTask(BridavikApplication app, Handler h, int imgStyle, boolean rounded, ImageView imageView, String userName) {
		application = app;
		handler	= h;
		imageStyle = imgStyle;
		roundedCorners = rounded;
		// The option fields are assigned before the task starts because onPostExecute reads
		// imageStyle and roundedCorners.
		UserImageLoader downloader = new UserImageLoader(imageView);
		downloader.execute(userName);
	}
	
	public class UserImageLoader extends AsyncTask<String, Void, User> {
		
		ImageView imageView;
		
		public UserImageLoader (ImageView iv) {
			imageView = iv;
		}
		
		@Override
		protected User doInBackground(String... userName) {
			UCLogger.d(TAG, "Executing ImageLoader for " + userName[0]);
			User user = RuntimeCache.getInstance().getUser(userName[0]);
			if (user == null) {
				try {
					user = application.getCachedApi().getTwitterApi().show(userName[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
				RuntimeCache.getInstance().addUser(user);
			} 
			return user;
		}
		
		@Override
		protected void onPostExecute(User user) {
			super.onPostExecute(user);
			// No image is requested when the lookup returned no user or the user has no profile
			// image URL; the cache file path is the image cache directory plus the avatar hash.
			if ((user!=null) && (user.profileImageUrl!=null)) {
				ImageCache.getImage(
					null, 
					imageView,
					BridavikPreferences.getImageCachePath() + user.getAvatarHash(), 
					user.profileImageUrl, 
					imageStyle, 
					roundedCorners,
					true
				);
			}
		}
	}
	
}

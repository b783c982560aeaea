/*
 * Builds and reads Flickr API requests. calculateAPISig produces the signature for a parameter map
 * sorted by FlickrTreeMapComparator. getPhotoUrl calls flickr.photos.getSizes for one photo and
 * picks an image address from the answer. FLickrBase58Decoder turns the code of a short link into
 * the numeric photo id that getPhotoUrl takes. The three parts share no state.
 */
package com.bridavik.net.api.image;

import com.solronex.helper.UCLogger;
import com.solronex.helper.util.SimpleMD5;
import com.solronex.net.HttpTransport;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Flickr REST client: request signing for the web sign-in, short link decoding, and resolving a
 * photo id to the address of the image file.
 */
public class FlickrAPI {

	private static final String TAG = "FlickrAPI";

	/**
	 * Key the app was registered with at Flickr; photo look-ups send it. Placeholder like the other
	 * service keys in BridavikCustomization.
	 */
	public static final String FLICKR_API_KEY = "YOUR_FLICKR_API_KEY";

	private static final String REST_URL = "https://api.flickr.com/services/rest/";
	private static final String METHOD_GET_SIZES = "flickr.photos.getSizes";
	private static final String SIZE_ORIGINAL = "Original";

	/**
	 * Flickr's request signature: MD5 in lower case hex of the secret followed by every name and
	 * value of params, in the map's order. The map should be built with FlickrTreeMapComparator so
	 * that order is the one Flickr expects.
	 */
	public static String calculateAPISig(TreeMap<String, String> params, String secret) {
		// For example, secret s with params {api_key=k, method=m} gives the string
		// "sapi_keykmethodm", which is then hashed.
		StringBuilder toSign = new StringBuilder();
		toSign.append(secret);
		for (Map.Entry<String, String> entry : params.entrySet()) {
			toSign.append(entry.getKey());
			toSign.append(entry.getValue());
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(toSign.toString().getBytes("UTF-8"));
			return SimpleMD5.convertToHex(digest);
		} catch (Exception e) {
			UCLogger.e(TAG, "Can't sign Flickr request", e);
			// Callers get null instead of an exception, so they must check the result before
			// sending.
			return null;
		}
	}

	/**
	 * Resolves a photo id to the largest image Flickr offers short of the original upload (the
	 * original when it is the only size). Runs a network request, so it must not be called on the
	 * main thread. Throws when the request fails or Flickr reports an error.
	 */
	public static FlickrSourceURL getPhotoUrl(String photoId) throws Exception {
		// Each value is URL-encoded; the answer is parsed below as one plain JSON object.
		String url = REST_URL + "?method=" + METHOD_GET_SIZES +
				"&api_key=" + URLEncoder.encode(FLICKR_API_KEY, "UTF-8") +
				"&photo_id=" + URLEncoder.encode(photoId, "UTF-8") +
				"&format=json&nojsoncallback=1";

		HttpTransport.HttpReturnCode returnCode = new HttpTransport.HttpReturnCode();
		String response = HttpTransport.httpGetString(url, null, returnCode);
		if (response == null) {
			throw new Exception("No answer from Flickr for photo " + photoId);
		}

		JSONObject json = new JSONObject(response);
		// Flickr can report a failure inside a readable answer, with stat other than ok, so the
		// body has to be checked as well.
		if (!"ok".equals(json.optString("stat"))) {
			throw new Exception("Flickr error " + json.optInt("code") + ": " + json.optString("message"));
		}

		// getJSONObject and getJSONArray throw when either part is missing, so a malformed answer
		// fails here.
		JSONArray sizes = json.getJSONObject("sizes").getJSONArray("size");
		// Flickr lists the sizes from smallest to largest.
		String source = null;
		for (int i = 0; i < sizes.length(); i++) {
			JSONObject size = sizes.getJSONObject(i);
			// Every non-original size replaces the previous pick, and the original is taken only
			// while nothing is picked yet. For example, Square, Medium, Large, Original ends on
			// Large, and a list holding only Original ends on Original.
			if (!SIZE_ORIGINAL.equals(size.optString("label")) || source == null) {
				source = size.getString("source");
			}
		}
		if (source == null) {
			throw new Exception("Flickr lists no sizes for photo " + photoId);
		}
		return new FlickrSourceURL(source);
	}

	/**
	 * Address of one image file of a photo.
	 */
	public static class FlickrSourceURL {
		public final String source;

		public FlickrSourceURL(String source) {
			this.source = source;
		}
	}

	/**
	 * Orders request parameters by name, as Flickr's signature requires.
	 */
	public static class FlickrTreeMapComparator implements Comparator<String> {
		@Override
		public int compare(String lhs, String rhs) {
			// String.compareTo orders by character code, so upper case sorts before lower case:
			// "Z" comes before "a".
			return lhs.compareTo(rhs);
		}
	}

	/**
	 * Decodes the base-58 photo codes of flic.kr short links into photo ids.
	 */
	public static class FLickrBase58Decoder {
		private static final String ALPHABET = "123456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";

		/**
		 * Throws IllegalArgumentException for a character outside Flickr's alphabet.
		 */
		public static long decode(String code) {
			// Each character is one digit, most significant first. For example, "21" gives 1 × 58
			// + 0 = 58, because the alphabet has 58 characters and '1' is digit 0. An empty code
			// gives 0. Codes longer than 10 characters can exceed the range of long and wrap.
			long result = 0;
			for (int i = 0; i < code.length(); i++) {
				int digit = ALPHABET.indexOf(code.charAt(i));
				if (digit < 0) {
					throw new IllegalArgumentException("Not a Flickr short code: " + code);
				}
				result = result * ALPHABET.length() + digit;
			}
			return result;
		}
	}
}

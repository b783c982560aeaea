package com.bridavik.model.twitter;

import android.os.Parcelable;

import org.json.JSONObject;

/**
 * This abstract class bundles common methods needed for Twitter entities.
 */
public abstract class BaseEntity implements Parcelable {

	private static final String TAG = BaseEntity.class.getSimpleName();
	
	// Returns the string value for the key, or null when it is missing or empty.
	protected static String getNonEmptyString(String key, JSONObject json) {
		String value = json.optString(key);
		
		if("".equals(value)) {
			return null;
		}
		
		// Returns a separate String object with the same characters.
		return new String(value);
	}
}

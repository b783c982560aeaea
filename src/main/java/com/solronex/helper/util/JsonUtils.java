/*
 * Returns a JSON object's value for a key as text, or null when absent.
 */
package com.solronex.helper.util;

import org.json.JSONObject;

public class JsonUtils {

    public static String jsonGet(final String key,final JSONObject obj) {
        final Object val = obj.opt(key);
        return (val != null ? val.toString() : null);
    }
}

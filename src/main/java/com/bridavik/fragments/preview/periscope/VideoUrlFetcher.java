/*
 * Reads an API JSON reply into preview data. broadcast.image_url becomes image. The top-level
 * hls_url, or replay_url when hls_url yields null, becomes video. A cookies array is flattened
 * into a name-to-value map. Any parse or cast error is printed, and the map as it stood is
 * returned. Null input returns null.
 */
package com.bridavik.fragments.preview.periscope;

import com.solronex.helper.util.JsonUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoUrlFetcher {

    /**
     * Each cookie object contributes its Name and Value, and a repeated name keeps the last value.
     * The same map object is stored under both the cookies and Digest keys.
     */
    private void handleCoockies(JSONArray cookies, HashMap<String, Object> video) throws JSONException {
        int size = cookies.length();
        HashMap<Object, Object> cookies_map = new HashMap<>();

        for (int i = 0; i < size; i++) {
            // An array entry that is not a JSON object fails this cast, and the exception is
            // absorbed by fetch's catch.
            JSONObject cookie = (JSONObject) cookies.get(i);
            if (cookie != null) {
                String cookieName = (String) JsonUtils.jsonGet("Name", cookie);
                String cookieValue = (String) JsonUtils.jsonGet("Value", cookie);
                cookies_map.put(cookieName, cookieValue);
            }
        }
        video.put("cookies", cookies_map);
        video.put("Digest", cookies_map);
    }

    public HashMap<String, Object> fetch(String input) throws JSONException {

        if (input != null) {
            HashMap<String, Object> stepOneReturnMap = null;
            try {
                JSONObject broadcast;
                JSONObject json;
                json = new JSONObject(input);

                // optJSONObject returns null if "broadcast" is missing, and the null check below
                // then skips the image.
                broadcast = json.optJSONObject("broadcast");

                if (broadcast != null) {
                    String el = (String) JsonUtils.jsonGet("image_url", broadcast);
                    if (el != null) {
                        stepOneReturnMap = new HashMap<>();
                        stepOneReturnMap.put("image", el);
                    }
                }
                String el = (String) JsonUtils.jsonGet("hls_url", json);
                if (el != null) {
                    stepOneReturnMap = new HashMap<>();
                    stepOneReturnMap.put("video", el);
                } else {
                    el = (String) JsonUtils.jsonGet("replay_url", json);
                    if (el != null) {
                        stepOneReturnMap = new HashMap<>();
                        stepOneReturnMap.put("video", el);
                    }
                }

                // The has check keeps getJSONArray from throwing on replies that carry no cookies
                // key.
                if (json.has("cookies")) {
                    JSONArray cookies = json.getJSONArray("cookies");
                    if (cookies != null) {
                        handleCoockies(cookies, stepOneReturnMap);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return stepOneReturnMap;
        }
        return null;
    }


}

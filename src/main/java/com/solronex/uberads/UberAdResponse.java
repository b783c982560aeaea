/*
 * Parses the ad server's JSON reply into request metadata and a list of UberAd objects. Callers
 * such as GetAdsTask then read and change that list.
 */
package com.solronex.uberads;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UberAdResponse {

  // Fields
  public static final String EVENT = "event";
  public static final String REQUEST_ID = "request_id";
  public static final String UDID = "udid";
  public static final String LATENCY = "latency";
  public static final String ADS = "ads";

  private String event;
  private String requestId;
  private String udid;
  private int latency;
  private ArrayList<UberAd> ads;

  public UberAdResponse(String event, String requestId, String udid, int latency, ArrayList<UberAd> ads) {
    this.event = event;
    this.requestId = requestId;
    this.udid = udid;
    this.latency = latency;
    this.ads = ads;
  }

  /**
   * The keys event, request_id, udid and latency are all required. "ads" may be absent, which
   * gives an empty list, never null. One malformed ad throws and fails the whole response.
   */
  public static UberAdResponse fromJSON(JSONObject jsonObject) throws JSONException {
    if (jsonObject == null) {
      throw new IllegalStateException("Json object can't be null here.");
    }

    String event = jsonObject.getString(EVENT);
    String requestId = jsonObject.getString(REQUEST_ID);
    String udid = jsonObject.getString(UDID);
    int latency = jsonObject.getInt(LATENCY);

    JSONArray ads = jsonObject.optJSONArray(ADS);
    ArrayList<UberAd> uberAds = new ArrayList<UberAd>();
    if (ads != null && ads.length() > 0) {
      for (int i = 0; i < ads.length(); ++i) {
        uberAds.add(UberAd.fromJSON(ads.getJSONObject(i)));
      }
    }

    UberAdResponse uberAdResponse = new UberAdResponse(event, requestId, udid, latency, uberAds);

    return uberAdResponse;
  }

  /**
   * Returns the live list rather than a copy, so callers' additions change this response.
   */
  public ArrayList<UberAd> getAds() {
    return ads;
  }

  public String getEvent() {
    return event;
  }

  public int getLatency() {
    return latency;
  }

  public String getRequestId() {
    return requestId;
  }

  public String getUdid() {
    return udid;
  }
}

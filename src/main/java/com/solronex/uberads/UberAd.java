/*
 * Holds one ad and converts it to and from two forms: JSON, for the server reply and the stored
 * file, and Parcel, for passing between Android components. The JSON form carries the eight data
 * fields but not the shown flag. The Parcel form also carries the shown flag.
 */
package com.solronex.uberads;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class UberAd implements Parcelable {

  // Fields
  public static final String AD_ID = "ad_id";
  public static final String URL_CLICK = "url_click";
  public static final String URL_IMAGE = "url_image";
  public static final String AD_SIZE = "ad_size";
  public static final String REQUEST_ID = "request_id";
  public static final String HTML = "html";
  public static final String URL_IMPRESSION = "url_impression";
  public static final String URL_IMPRESSION_SSL = "url_impression_ssl";

  private int adId;
  private String urlClick;
  private String urlImage;
  private String adSize;
  private String requestId;
  private String html;
  private String urlImpression;
  private String urlImpressionSSL;
  private boolean isShown = false;

  public UberAd(int adId, String urlClick, String urlImage,
                String adSize, String requestId,
                String html, String urlImpression, String urlImpressionSSL) {
    this.adId = adId;
    this.urlClick = urlClick;
    this.urlImage = urlImage;
    this.adSize = adSize;
    this.requestId = requestId;
    this.html = html;
    this.urlImpression = urlImpression;
    this.urlImpressionSSL = urlImpressionSSL;
  }

  /**
   * Every key except url_impression_ssl is required. getInt and getString throw JSONException when
   * one is missing, which ends the parse of the whole ad.
   */
  public static UberAd fromJSON(JSONObject jsonObject) throws JSONException {
    if (jsonObject == null) {
      throw new IllegalStateException("Json object can't be null here.");
    }

    int adId = jsonObject.getInt(AD_ID);
    String urlClick = jsonObject.getString(URL_CLICK);
    String urlImage = jsonObject.getString(URL_IMAGE);
    String adSize = jsonObject.getString(AD_SIZE);
    String requestId = jsonObject.getString(REQUEST_ID);
    String html = jsonObject.getString(HTML);
    String urlImpression = jsonObject.getString(URL_IMPRESSION);

    // Replies without the SSL impression URL still parse, and that field becomes an empty string.
    String urlImpressionSsl = jsonObject.optString(URL_IMPRESSION_SSL, "");

    UberAd ad = new UberAd(adId, urlClick, urlImage, adSize, requestId, html, urlImpression, urlImpressionSsl);

    return ad;
  }

  public static UberAd fromJSONString(String jsonString) throws JSONException {
    return fromJSON(new JSONObject(jsonString));
  }

  /**
   * The shown flag is not written here, so an ad read back from this JSON always starts unshown.
   */
  public String toJSONString() {
    JSONObject jo = new JSONObject();
    try {
      jo.put(AD_ID, adId);
      jo.put(URL_CLICK, urlClick);
      jo.put(URL_IMAGE, urlImage);
      jo.put(AD_SIZE, adSize);
      jo.put(REQUEST_ID, requestId);
      jo.put(HTML, html);
      jo.put(URL_IMPRESSION, urlImpression);
      jo.put(URL_IMPRESSION_SSL, urlImpressionSSL);
    } catch (JSONException e) {
      // A failed put is only printed, and whatever was already added is still returned.
      e.printStackTrace();
    }

    return jo.toString();
  }

  @Override
  public int describeContents() {
    // Zero because the parcel holds only plain values, with no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(adId);
    out.writeString(urlClick);
    out.writeString(urlImage);
    out.writeString(adSize);
    out.writeString(requestId);
    out.writeString(html);
    out.writeString(urlImpression);
    // The shown flag is written between the impression URL and the SSL impression URL.
    // UberAd(Parcel) must read fields in exactly this order, or every later field is misread.
    out.writeInt(isShown ? 1 : 0);
    out.writeString(urlImpressionSSL);
  }

  /**
   * Android requires this static CREATOR to rebuild UberAd objects from a Parcel.
   */
  public static final Parcelable.Creator<UberAd> CREATOR
    = new Parcelable.Creator<UberAd>() {
    public UberAd createFromParcel(Parcel in) {
      return new UberAd(in);
    }

    public UberAd[] newArray(int size) {
      return new UberAd[size];
    }
  };

  public UberAd(Parcel parcel) {
    adId = parcel.readInt();
    urlClick = parcel.readString();
    urlImage = parcel.readString();
    adSize = parcel.readString();
    requestId = parcel.readString();
    html = parcel.readString();
    urlImpression = parcel.readString();
    // Any positive int means shown, matching the 1 or 0 written in writeToParcel.
    isShown = (parcel.readInt() > 0);
    urlImpressionSSL = parcel.readString();
  }

  public int getAdId() {
    return adId;
  }

  public String getAdSize() {
    return adSize;
  }

  public String getHtml() {
    return html;
  }

  public String getRequestId() {
    return requestId;
  }

  public String getUrlClick() {
    return urlClick;
  }

  public String getUrlImage() {
    return urlImage;
  }

  public String getUrlImpression() {
    return urlImpression;
  }

  public String geturlImpressionSSL() {
    return urlImpressionSSL;
  }

  public boolean isShown() {
    return isShown;
  }

  public void setShown(boolean isShown) {
    this.isShown = isShown;
  }
}

/*
 * Three fixed ad kinds, each carrying a constant lower-case string. InterstitialAdController
 * always requests INTERSTITIAL.
 */
package com.valvonex.sdk.ad;

/**
 * Kind of ad a request is made for. The value is sent to the ad server as "device_placement", and
 * the name is handed to the MRAID page on init.
 */
public enum AdType {

    BANNER("banner"),
    INTERSTITIAL("interstitial"),
    DIGITAL_AUDIO("digital_audio");

    private String value;

    AdType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

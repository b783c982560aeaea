/*
 * Maps each ad engine to the string value that identifies it.
 */
package com.valvonex.sdk.ad;

public enum AdEngine {

    VALVONEX("valvonex"),
    CUSTOM_JS("customjs");

    private String value = null;

    AdEngine(String str) {
        value = str;
    }

    /**
     * The match is exact and case-sensitive, so "customjs" gives CUSTOM_JS. An unknown string or
     * null returns null.
     */
    public static AdEngine getByValue(String str) {
        AdEngine result = null;

        for (AdEngine t : AdEngine.values()) {
            if (t.getValue().equals(str)) {
                result = t;
                break;
            }
        }

        return result;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Maps zone type strings such as "vast" to constants; getByValue matches exactly and
 * case-sensitively, and returns null when nothing matches, including null input.
 */
package com.valvonex.sdk.ad;

public enum ZoneType {

    DAAST("daast"),
    DISPLAY("display"),
    VAST("vast");

    private String value;

    ZoneType(String value) {
        this.value = value;
    }

    public static ZoneType getByValue(String value) {
        for (ZoneType zoneType : ZoneType.values()) {
            if (zoneType.getValue().equals(value)) {
                return zoneType;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }
}

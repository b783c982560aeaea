/*
 * Looks up where the device's public IP is located by fetching a JSON document over HTTP and
 * binding it with Gson into FreeGeoIpResponse. The response's only logic is the isUserFromCa
 * region test. getResponse wraps getResponseStr and turns any failure in fetching or parsing into
 * a logged error and a null result, so callers must handle null.
 */
package com.bridavik.net.api;

import androidx.annotation.Nullable;

import com.google.gson.GsonBuilder;
import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;

public class FreeGeoIp {

    private static final String TAG = "FreeGeoIp";
    private static String API_URL = "https://freegeoip.app/json/";

    @Nullable
    public FreeGeoIpResponse getResponse() {

        // Any exception, including malformed JSON, is caught here. A null or empty body makes Gson
        // return null without throwing, so a null result can mean either case.
        try {
            String response = getResponseStr();
            return new GsonBuilder().create().fromJson(response, FreeGeoIpResponse.class);
        } catch (Exception e) {
            UCLogger.e(TAG, "Failed to get geoip info", e);
            return null;
        }
    }

    public String getResponseStr() {
        UCLogger.d(TAG, "Starting request...");

        HttpTransport.HttpReturnCode rc = new HttpTransport.HttpReturnCode();

        String result = HttpTransport.httpGetString(API_URL, null, rc);

        UCLogger.d(TAG, "Result received: " + result);

        return result;

    }

    public static class FreeGeoIpResponse {

        /**
         * Field names match the JSON keys exactly because Gson binds by field name by default.
         * Renaming a field leaves it unset without any error.
         */
        private String city, country_code, country_name, ip, region_code, region_name, time_zone, zip_code;
        /**
         * These boxed Doubles stay null when the key is absent. metro_code, by contrast, reads 0
         * both when it is missing and when the service sends 0.
         */
        private Double latitude, longitude;
        private int metro_code;

        /**
         * True only for a region code of "CA" in any letter case, e.g. "ca". A null or any other
         * code gives false. It tests the region, not country_code.
         */
        public boolean isUserFromCa() {
            if (region_code != null) {
                return "CA".equalsIgnoreCase(region_code);
            }
            return false;
        }

        public String getCity() {
            return city;
        }

        public String getCountry_code() {
            return country_code;
        }

        public String getCountry_name() {
            return country_name;
        }

        public String getIp() {
            return ip;
        }

        public Double getLatitude() {
            return latitude;
        }

        public Double getLongitude() {
            return longitude;
        }

        public int getMetro_code() {
            return metro_code;
        }

        public String getRegion_code() {
            return region_code;
        }

        public String getRegion_name() {
            return region_name;
        }

        public String getTime_zone() {
            return time_zone;
        }

        public String getZip_code() {
            return zip_code;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setCountry_code(String country_code) {
            this.country_code = country_code;
        }

        public void setCountry_name(String country_name) {
            this.country_name = country_name;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public void setLatitude(Double latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(Double longitude) {
            this.longitude = longitude;
        }

        public void setMetro_code(int metro_code) {
            this.metro_code = metro_code;
        }

        public void setRegion_code(String region_code) {
            this.region_code = region_code;
        }

        public void setRegion_name(String region_name) {
            this.region_name = region_name;
        }

        public void setTime_zone(String time_zone) {
            this.time_zone = time_zone;
        }

        public void setZip_code(String zip_code) {
            this.zip_code = zip_code;
        }
    }
}

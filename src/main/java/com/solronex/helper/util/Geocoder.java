/*
 * Reverse-geocodes a Location by querying the Google Geocoding web service with its latitude and
 * longitude, then copies the postal code, country and locality found in the JSON reply into an
 * Android Address.
 */
package com.solronex.helper.util;

import android.location.Address;
import android.location.Location;

import com.solronex.net.HttpTransport;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Geocoder {
    final static String TAG = "GeoCoder";


    public static Address reverseGeocode(Location location)
    {

        Address reuslt = new Address(Locale.getDefault());
        try
        {
            String response = HttpTransport.httpGetString("http://maps.googleapis.com/maps/api/geocode/json?" +
                    "latlng="+ Double.toString(location.getLatitude())+","+Double.toString(location.getLongitude()) +
                    "&sensor=true", null, null);


            JSONObject accessResult = new JSONObject(response);
            JSONArray results= accessResult.getJSONArray("results");

            // Every result and component is scanned, so a later match overwrites an earlier one
            // for the same field.
            for(int i=0;i<results.length();i++)
            {
                JSONObject o = results.getJSONObject(i);
                JSONArray c = o.getJSONArray("address_components");
                for(int j=0;j<c.length();j++)
                {
                    JSONObject sub = c.getJSONObject(j);
                    // The types array is read as its JSON text, so contains matches substrings;
                    // "locality" also matches "sublocality".
                    if(sub.getString("types").contains("postal_code"))
                        reuslt.setPostalCode(sub.getString("long_name"));
                    if(sub.getString("types").contains("country"))
                    {
                        reuslt.setCountryCode(sub.getString("short_name"));
                        reuslt.setCountryName(sub.getString("long_name"));
                    }
                    if(sub.getString("types").contains("locality"))
                    {
                        reuslt.setLocality(sub.getString("long_name"));
                    }

                }

            }

            // Fields with no matching component stay unset.
            return reuslt;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Any network, parse or missing-key error yields null, so callers must check for it.
            return null;
        }
    }

}

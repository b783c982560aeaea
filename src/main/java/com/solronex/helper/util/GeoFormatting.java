/*
 * Formats a decimal-degree value as whole degrees, minutes and seconds, prefixed with a hemisphere
 * letter chosen by the value's sign.
 */
package com.solronex.helper.util;

public class GeoFormatting
{
    static String getCoordinateAsString(double coordinate)
    {
        // The offset keeps values like 0.5 from flooring to 29' 59'' through float error;
        // fractional seconds are truncated.
        double r1 = Math.abs(coordinate) + 0.00001;
        
        int deg = (int) Math.floor(r1);
        r1 -= Math.floor(r1);
        r1 *= 60;

        int min = (int) Math.floor(r1);
        r1 -= Math.floor(r1);

        int sec = (int) Math.floor(r1 *= 60);
        return deg+"° "+ min+"' "+sec+"''";
    }

    public static String getDMSLat(double lat)
    {
        // Zero is labelled S here, and W in getDMSLon.
        if(lat>0)
            return "N "+ getCoordinateAsString(lat);
        else
            return "S "+ getCoordinateAsString(lat);
    }


    public static String getDMSLon(double lon)
    {
        if(lon>0)
            return "E "+ getCoordinateAsString(lon);
        else
            return "W "+getCoordinateAsString(lon);
    }
}

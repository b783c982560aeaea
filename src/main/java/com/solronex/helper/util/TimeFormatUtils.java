/*
 * Formats a millisecond timestamp either as relative age text, such as "5m ", "3h " or "2d", or as
 * a calendar date and time. The relative forms come from whole minutes elapsed against the current
 * clock. The three SimpleDateFormat instances are static state, built once when the class loads
 * with the default locale and time zone, and shared by all calls.
 */
package com.solronex.helper.util;

import java.text.Format;
import java.text.SimpleDateFormat;

public class TimeFormatUtils {

    public final static String date_format = "dd MMM yy";
    public final static String date_format_short = "d MMM";
    public final static String time_format = "h:mma";
    
    final static String hrs_ago = "h ";
    final static String hr_ago_short = "h";
    final static String hrs_ago_short = "h";
    final static String mins_ago_short = "m";
    final static String days_ago_short = "d";
    final static String mins_ago = "m ";
    final static String min_ago_short = "m";

    final static Format formatter = new SimpleDateFormat(TimeFormatUtils.date_format);
    final static Format exactformatter = new SimpleDateFormat(TimeFormatUtils.time_format + " " + TimeFormatUtils.date_format);
    final static Format shortFormatter = new SimpleDateFormat(TimeFormatUtils.date_format_short);
    
    /**
     * Integer division truncates, so 59 999 ms is 0 minutes and gives "0m ". An age of 1440
     * minutes or more takes the first branch and prints the short date pattern "d MMM". From 60 to
     * 1439 minutes it prints whole hours, so 150 minutes gives "2h ". A time in the future gives
     * negative minutes, which fall into the minutes branch.
     */
    public static String getCreatedAsDistance(long time) {
        long now = System.currentTimeMillis();
        long minutes = (now -time) / 60000;
        long hours = 0;
        String result = "";
        
        if ((int)(minutes / 60 / 24) >= 1) {
            result = shortFormatter.format(time);
        } else if (minutes < 60) {
            result = String.valueOf(minutes) + mins_ago;
        }
        else if (minutes < 60*24) {
            hours = minutes / 60;
            result = Long.toString(hours) + hrs_ago;
        }
        else {
            result = formatter.format(time);
        }
        
        return result;
    }
    
    /**
     * Uses the same thresholds with compact suffixes. At 1440 minutes or more it prints whole
     * days, so 3000 minutes gives "2d". Under an hour it prints minutes with "m". Otherwise it
     * prints whole hours with "h", so 150 minutes gives "2h".
     */
    public static String getCreatedAsDistanceShort(long time) {
        long now = System.currentTimeMillis();
        long minutes = (now -time) / 60000;
        long hours = 0;
        String result = "";
        
        if ((int)(minutes / 60 / 24) >= 1) {
            result = String.valueOf((int) (minutes / 60 / 24)) + days_ago_short;
        } else if (minutes < 60) {
            if (minutes < 2) result = String.valueOf(minutes) + min_ago_short;
            else result = String.valueOf(minutes) + mins_ago_short;
        }
        else if (minutes < 60*24) {
            if (minutes < 119) result = Long.toString(minutes / 60) + hr_ago_short;
            else result = Long.toString(minutes / 60) + hrs_ago_short;
        }
        else {
            result = formatter.format(time);
        }
        
        return result;
    }

    /**
     * Formats the time first and then the date, as "h:mma dd MMM yy". It then lowercases the
     * marker, so "3:05PM" becomes "3:05pm". The replace only has an effect when the locale prints
     * AM or PM.
     */
    public static String getCreatedAsTimestamp(long time) {
        return exactformatter.format(time).replace("AM", "am").replace("PM", "pm");
    }
}

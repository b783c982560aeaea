/*
 * Numeric error codes shared across the network layer, with one mapping from an exception to a
 * code and one from a code to a string resource id.
 */
package com.bridavik.net;

import com.bridavik.R;

public class ErrorTypes
{
    /**
     * Codes 0 to 6 are internal categories, 400, 401 and 403 match HTTP status numbers, and the
     * 700 range covers location failures.
     */
    public static final int ERROR_TIMEOUT = 0;
    public static final int ERROR_UNREACHABLE = 1;
    public static final int ERROR_JSON_FAIL = 2;
    public static final int ERROR_NETWORK_RECOVERABLE = 3;
    public static final int ERROR_NETWORK_UNRECOVERABLE = 4;
    public static final int ERROR_AUTH = 5;
    public static final int ERROR_UNKNOWN_HOST = 6;

    public static final int ERROR_GPS = 700;
    public static final int ERROR_BAD_REQUEST = 400;
    public static final int ERROR_UNAUTORIZED = 403;
    public static final int ERROR_LOGIN_FAILED = 401;
    public static final int ERROR_NO_LOCATION = 701;


    /**
     * Prints the stack trace and returns ERROR_NETWORK_UNRECOVERABLE for every exception, whatever
     * its type.
     */
    public static int getErrorCode(Exception e)
    {
        int code = ERROR_NETWORK_UNRECOVERABLE;
        e.printStackTrace();
        return code;

    }

    /**
     * Only ERROR_GPS and ERROR_NO_LOCATION get their own text; any other code, e.g. 401, gets the
     * generic error title.
     */
    public static int getErrorDescription(int errorCode)
    {
        int resourceId;
        switch (errorCode)
        {
            case ErrorTypes.ERROR_GPS:
                resourceId = R.string.info_gps_no_signal_title;
                break;
            case ErrorTypes.ERROR_NO_LOCATION:
                resourceId = R.string.info_determine_location;
                break;
            default:
                resourceId = R.string.dialogtitle_bridavik_error;
        }
        return resourceId;
    }
}

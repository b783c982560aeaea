/*
 * Performs one HTTP GET or POST as a background task and yields the response body as the task's
 * string result. The constructor copies the query parameters and post data into the task's own
 * maps and sets the task timeout. doWork then builds the URL with the query parameters appended,
 * opens the connection, writes form-encoded post data for POST, and reads the body only when the
 * status is 200. Any other status or exception ends the task with a TaskFailureException carrying
 * a Reason. The connection is kept in a field so doDestroy can disconnect it.
 */
package com.valvonex.sdk.task;

import android.net.Uri;
import android.text.TextUtils;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.Vlog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpTask  extends BackgroundTask<String> {
    private static final String LOG_TAG = "HttpTask";

    /**
     * The constant's name() is sent unchanged as the HTTP verb, so each constant must be a valid
     * method name.
     */
    public enum RequestMethod { GET, POST }

    private String urlBase = null;
    private Map<String, Object> queryParams = new HashMap<>();
    private HttpURLConnection connection = null;
    private Map<String, Object> postData = new HashMap<>();
    private RequestMethod requestMethod;

    public HttpTask(String baseUrl, RequestMethod requestMethod, Map<String, Object> queryParams, Map<String, Object> postData) {
        super(LOG_TAG);

        // Give the task slightly longer than the connection timeout
        withTimeout(Config.getHttpRequestTimeout() + 500);

        this.urlBase = baseUrl;
        this.requestMethod = requestMethod;

        // The caller's maps are copied, so later changes to them do not alter this request; a null
        // map leaves the matching field empty.
        if (queryParams != null) {
            this.queryParams.putAll(queryParams);
        }

        if (postData != null) {
            this.postData.putAll(postData);
        }
    }

    /**
     * Builds name=value pairs joined by '&'. Values are URL-encoded as UTF-8 but names are not,
     * and a null value is written as the literal text null. For example, {a: "x y", b: null} gives
     * "a=x+y&b=null", with pairs in the map's iteration order. A value that fails to encode is
     * left out entirely.
     */
    private String formatPostData(Map<String, Object> postData) {

        StringBuilder postDataStringBuilder = new StringBuilder();

        for (String paramName : postData.keySet()) {

            if (postData.get(paramName) != null) {
                try {
                    String paramValue = URLEncoder.encode(postData.get(paramName).toString(), "UTF-8");

                    postDataStringBuilder.append(paramName);
                    postDataStringBuilder.append("=");
                    postDataStringBuilder.append(paramValue);
                    postDataStringBuilder.append("&");

                } catch (UnsupportedEncodingException e) {
                    Vlog.w(LOG_TAG, "Error encoding HTTP param for " + paramName);
                }

            } else {
                postDataStringBuilder.append(paramName);
                postDataStringBuilder.append("=");
                postDataStringBuilder.append("null");
                postDataStringBuilder.append("&");
            }
        }

        // Drops the trailing '&' added after the last pair; an empty map yields an empty string.
        if (postDataStringBuilder.length() > 0) {
            if (postDataStringBuilder.charAt(postDataStringBuilder.length() - 1) == '&') {
                postDataStringBuilder.deleteCharAt(postDataStringBuilder.length() - 1);
            }
        }

        return postDataStringBuilder.toString();
    }

    @Override
    protected void doDestroy() {
        super.doDestroy();

        // Disconnects a connection still held by the task, then clears the field so it is not
        // disconnected twice from here.
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    @Override
    protected void doWork() throws TaskFailureException {

        // A null or empty URL fails at once, before any network work.
        if (TextUtils.isEmpty(urlBase)) {
            throw new TaskFailureException(Reason.INTERNAL_SDK, "URL is empty");
        }

        // Encode spaces before parsing the URL
        String urlBaseNoSpaces = urlBase.replaceAll(" ", "%20");

        // Query parameters go through Uri.Builder, which encodes them; a null value is sent as the
        // string "null".
        Uri.Builder uriWithoutQueryParams = Uri.parse(urlBaseNoSpaces).buildUpon();

        for (String paramName : queryParams.keySet()) {
            if (queryParams.get(paramName) != null) {
                uriWithoutQueryParams.appendQueryParameter(paramName, queryParams.get(paramName).toString());
            } else {
                uriWithoutQueryParams.appendQueryParameter(paramName, "null");
            }
        }

        String urlString = uriWithoutQueryParams.build().toString();

        Vlog.h(LOG_TAG, "Uri is " + urlString);

        OutputStream out = null;
        BufferedReader in = null;

        try {
            URL url = new URL(urlString);

            connection = (HttpURLConnection)url.openConnection();
            // The task's own timeout, cast to int milliseconds, is used for both connecting and
            // reading.
            connection.setConnectTimeout((int)getTimeout());
            connection.setReadTimeout((int)getTimeout());
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
            // Output is enabled only for POST, since only that branch writes a request body.
            connection.setDoOutput(requestMethod == RequestMethod.POST);
            connection.setRequestMethod(requestMethod.name()); // POST or GET
            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "application/json; charset=utf-8");

            if (requestMethod == RequestMethod.POST) {
                String postDataString = formatPostData(postData);
                Vlog.h(LOG_TAG, "Post data is " + postDataString);
                out = connection.getOutputStream();
                out.write(postDataString.getBytes("UTF-8"));
                out.close();
            }

            int responseCode = connection.getResponseCode();

            // Only status 200 counts as success, so other 2xx codes such as 204 also fail with
            // UNABLE_TO_CONNECT_TO_SERVER.
            if (responseCode == 200) {
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String line = null;
                StringBuilder sb = new StringBuilder();

                // Each line is re-joined with '\n', so the body always ends in a newline when it
                // has at least one line.
                while (null != (line = in.readLine())) {
                    sb.append(line).append("\n");
                }

                Vlog.h(LOG_TAG, "Response body: " + sb.toString());

                setResult(TaskResult.ok(sb.toString()));

            } else {
                throw new TaskFailureException(Reason.UNABLE_TO_CONNECT_TO_SERVER, "HTTP GET returned with response code " + responseCode);
            }

        } catch (MalformedURLException e) {
            throw new TaskFailureException(Reason.INTERNAL_SDK,"Malformed URL: " + e.toString());
        } catch (IOException e) {
            throw new TaskFailureException(Reason.UNABLE_TO_CONNECT_TO_SERVER, "IO exception: " + e.toString());
        } catch (Exception e) {
            // The TaskFailureException thrown for a non-200 status is rethrown unchanged, so its
            // reason is not replaced by UNKNOWN.
            if (e instanceof TaskFailureException) {
                throw e;
            }
            throw new TaskFailureException(Reason.UNKNOWN, "Exception sending HTTP GET: " + e.toString());
        } finally {
            // Streams are closed and the connection is disconnected whether the request succeeded
            // or failed.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

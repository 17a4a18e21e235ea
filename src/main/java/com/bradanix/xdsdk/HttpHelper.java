/*
 * Performs blocking HTTP requests with a fresh Apache HttpClient per call and turns each response
 * into a JSONObject, or a raw string for getWithString. post, postByte and get share one path: set
 * a 10-second connect timeout, execute, treat any status other than 200 as failure, read the body
 * as UTF-8, cut it with JsonFilter and parse it. Every failure yields the same object with ret 1,
 * a localized msg and httpaction. Failures include a non-200 status, an I/O error or unparsable
 * JSON, so callers test ret instead of catching exceptions. Each client is shut down in finally,
 * so no connection state carries over between calls.
 */
package com.bradanix.xdsdk;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpHelper {

    /**
     * Value written under the httpaction key of every error object built in this class. It is
     * static and not final, so reassigning it changes the error objects of all later calls.
     */
    static String httpHelper = "help";
    /**
     * Sends requestStr as the POST body with a form-urlencoded UTF-8 content type and blocks the
     * calling thread until the body is read or an exception occurs. Needs act to define a string
     * resource named ERROR_NETWORD_FAILED, which supplies msg on failure.
     */
    static public JSONObject post(String url, String requestStr, Activity act) {

        HttpClient httpclient = new DefaultHttpClient();
        try {
            // Bounds only connection setup, at 10000 ms; reading the response is not limited here.
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(),10000);
            HttpPost httpPost = new HttpPost(url);
            StringEntity entity = new StringEntity(requestStr);
            httpPost.setHeader("Content-Type",
                    "application/x-www-form-urlencoded; charset=utf-8");
            httpPost.setEntity(entity);
            HttpResponse response = httpclient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            // Any status but 200 returns the error object without reading the body, so 201 or 204
            // count as failures too.
            if (statusCode != HttpStatus.SC_OK) {
                JSONObject result = new JSONObject();
                result.put("ret", 1);
                result.put("msg", act.getString(getIdentifier(act, "ERROR_NETWORD_FAILED", "string")));
                result.put("httpaction", httpHelper);
                return result;
            }
            // The body is decoded as UTF-8 whatever charset the server declares. It is gathered in
            // 1000-char chunks until read returns -1.
            Reader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            StringBuilder buf = new StringBuilder();
            char[] cbuf = new char[1000];
            int len = 0;
            while ((len = r.read(cbuf)) >= 0) {
                buf.append(cbuf, 0, len);
            }
            String responseStr = buf.toString();
            // JsonFilter throws when the body has no '{', and the catch below turns that into the
            // error object.
            responseStr = JsonFilter(responseStr);
            JSONTokener jsonParser = new JSONTokener(responseStr);
            // The filtered text starts at '{', so nextValue yields a JSONObject. Malformed JSON
            // throws JSONException and falls to the catch.
            return (JSONObject) jsonParser.nextValue();
        } catch (Exception e) {
            JSONObject result = new JSONObject();
            try {
                result.put("ret", 1);
                result.put("msg", act.getString(getIdentifier(act, "ERROR_NETWORD_FAILED", "string")));
                result.put("httpaction", httpHelper);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return result;
        } finally {
            // Runs on every return path and closes the per-call client's connections; the returned
            // JSONObject is fully built by then.
            httpclient.getConnectionManager().shutdown();
        }

    }

    /**
     * Same flow as post, but the body is sent as raw bytes. It also logs the status code and any
     * exception message at error level.
     */
    static public JSONObject postByte(String url, byte[] requestStr, Activity act) {
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(),10000);
            HttpPost httpPost = new HttpPost(url);
            ByteArrayEntity entity = new ByteArrayEntity(requestStr);
            httpPost.setHeader("Content-Type",
                    "application/x-www-form-urlencoded; charset=utf-8");
            httpPost.setEntity(entity);
            HttpResponse response = httpclient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            Log.e("HttpHelper", "" + statusCode);
            if (statusCode != HttpStatus.SC_OK) {
                JSONObject result = new JSONObject();
                result.put("ret", 1);
                result.put("msg", act.getString(getIdentifier(act, "ERROR_NETWORD_FAILED", "string")));
                result.put("httpaction", httpHelper);
                return result;
            }
            Reader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            StringBuilder buf = new StringBuilder();
            char[] cbuf = new char[1000];
            int len = 0;
            while ((len = r.read(cbuf)) >= 0) {
                buf.append(cbuf, 0, len);
            }
            String responseStr = buf.toString();
            responseStr = JsonFilter(responseStr);
            JSONTokener jsonParser = new JSONTokener(responseStr);
            return (JSONObject) jsonParser.nextValue();
        } catch (Exception e) {
            Log.e("HttpHelper", "" + e.getLocalizedMessage());
            JSONObject result = new JSONObject();
            try {
                result.put("ret", 1);
                result.put("msg", act.getString(getIdentifier(act, "ERROR_NETWORD_FAILED", "string")));
                result.put("httpaction", httpHelper);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return result;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

    }

    /**
     * GET version of post with no request body. The timeout is set after the request object is
     * built but still before execute.
     */
    static public JSONObject get(String url, Activity act) {

        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet getRequest = new HttpGet (url);
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),10000);
            HttpResponse response = httpClient.execute(getRequest);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                JSONObject result = new JSONObject();
                Log.e("statusCode","" +statusCode);
                result.put("ret", 1);
                result.put("msg", act.getString(getIdentifier(act, "ERROR_NETWORD_FAILED", "string")));
                result.put("httpaction", httpHelper);
                return result;
            }
            Reader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            StringBuilder buf = new StringBuilder();
            char[] cbuf = new char[1000];
            int len = 0;
            while ((len = r.read(cbuf)) >= 0) {
                buf.append(cbuf, 0, len);
            }
            String responseStr = buf.toString();
            responseStr = JsonFilter(responseStr);

            JSONTokener jsonParser = new JSONTokener(responseStr);
            return (JSONObject) jsonParser.nextValue();
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject result = new JSONObject();
            try {
                result.put("ret", 1);
                result.put("msg", act.getString(getIdentifier(act, "ERROR_NETWORD_FAILED", "string")));
                result.put("httpaction", httpHelper);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return result;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

    }

    /**
     * Like get, but returns the body text unfiltered and unparsed. On failure it returns the error
     * object serialized with toString, so callers must inspect the string to tell a failure from a
     * server body.
     */
    static public String getWithString(String url, Activity act) {

        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet getRequest = new HttpGet (url);
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),10000);
            HttpResponse response = httpClient.execute(getRequest);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                JSONObject result = new JSONObject();
                Log.e("statusCode","" +statusCode);
                result.put("ret", 1);
                result.put("msg", act.getString(getIdentifier(act, "ERROR_NETWORD_FAILED", "string")));
                result.put("httpaction", httpHelper);
                return result.toString();
            }
            Reader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            StringBuilder buf = new StringBuilder();
            char[] cbuf = new char[1000];
            int len = 0;
            while ((len = r.read(cbuf)) >= 0) {
                buf.append(cbuf, 0, len);
            }
            // No JsonFilter here: text before the first '{' and CRLF line endings are returned as
            // received.
            return buf.toString();
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject result = new JSONObject();
            try {
                result.put("ret", 1);
                result.put("msg", act.getString(getIdentifier(act, "ERROR_NETWORD_FAILED", "string")));
                result.put("httpaction", httpHelper);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return result.toString();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

    }

    // Drops everything before the first '{' and normalizes line endings
    static public String JsonFilter(String responseStr) {
        // Example: for "abc" followed by CRLF and then {"a":1}, indexOf gives 5 and the result is
        // {"a":1}. With no '{', indexOf returns -1 and substring(-1) throws
        // StringIndexOutOfBoundsException.
        int strIndex = responseStr.indexOf("{");
        responseStr = responseStr.substring(strIndex);
        // Applied after the cut, so only CRLF pairs inside the JSON part change; lone CR
        // characters stay.
        responseStr = responseStr.replace("\r\n", "\n");
        return responseStr;

    }

    /**
     * Looks the name up in the app's own package. Resources.getIdentifier returns 0 when no such
     * resource exists, and getString(0) then throws.
     */
    public static int getIdentifier(Activity act, String resName, String type)
    {
        return act.getApplicationContext().getResources().getIdentifier(resName, type, act.getPackageName());
    }
}

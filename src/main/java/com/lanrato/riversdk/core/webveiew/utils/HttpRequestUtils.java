/*
 * request checks the network on the caller's thread, then runs the blocking get on TaskExecutor
 * and parses the body as JSON. get is also called on its own where the raw bytes are needed, as
 * for cached files. Every callback therefore fires on the worker thread, except the
 * network-unavailable onError, which fires on the caller's thread before anything is queued.
 */
package com.lanrato.riversdk.core.webveiew.utils;

import android.content.Context;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.NetworkUtils;
import com.lanrato.riversdk.common.utils.TaskExecutor;
import com.lanrato.riversdk.core.callback.ResultCallback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs a JSON answer of the form {"result":1,"msg":..,"data":{..}} on a worker thread. result 1
 * gives the data object to onSuccess, another result goes to onFailure, a failed request to onError.
 */
public class HttpRequestUtils {

    public static final String TAG = "HttpRequestUtils";

    /**
     * Milliseconds, applied to connecting and to each read separately, so a slow transfer can take
     * longer than 15 seconds in total.
     */
    private static final int TIMEOUT = 15000;

    public static void request(final Context context, final String url, final ResultCallback<JSONObject> callback) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            callback.onError(-1, "network unavailable");
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json;
                try {
                    json = new JSONObject(new String(get(url), "UTF-8"));
                } catch (Exception e) {
                    LogHelper.e(TAG, "request " + url + " failed: " + e);
                    // Network errors, non-200 statuses and bodies that are not valid JSON all end
                    // here with code -1.
                    callback.onError(-1, e.toString());
                    return;
                }
                // A missing result reads as 0, so such an answer goes to onFailure. onSuccess may
                // receive null when data is missing or is not an object.
                int result = json.optInt("result");
                if (result == 1) {
                    callback.onSuccess(result, json.optJSONObject("data"));
                } else {
                    callback.onFailure(result, json.optString("msg"));
                }
            }
        });
    }

    /**
     * Blocking GET of the body; throws on a status other than 200.
     */
    public static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            // Calling getResponseCode sends the request. Only 200 is accepted, so a 204 or a 206
            // also throws.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } finally {
            // Runs both on success and when an exception is thrown, so the connection is released
            // either way.
            connection.disconnect();
        }
    }
}

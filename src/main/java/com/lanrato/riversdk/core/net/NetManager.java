/*
 * Wraps one shared OkHttp client with fixed timeouts (15 s connect, 30 s read and write). Form
 * POSTs, query GETs and multipart uploads all go through a single enqueue path. The public post
 * variants all end in doPost, which builds the form request and passes the loading flag on.
 * enqueue runs the call on OkHttp's threads, then switches to the main thread through one Handler
 * for both success and error, dismissing any progress dialog first. requestSync is the only path
 * that blocks and bypasses the callback.
 */
package com.lanrato.riversdk.core.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.core.callback.JsonCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The SDK's HTTP client. Parameters go as form fields (POST) or query fields (GET); the answer body
 * is parsed as a JSON object and handed to the callback on the main thread. With showLoading and an
 * Activity, a progress dialog covers the request.
 */
public class NetManager {
    private static final String TAG = "NetManager";
    private static final NetManager INSTANCE = new NetManager();

    /**
     * One client for every request, so OkHttp reuses its connection pool and threads across calls.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();
    /**
     * Bound to the main looper; every callback is posted here, so callbacks may touch the UI.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private NetManager() {
    }

    public static NetManager getInstance() {
        return INSTANCE;
    }

    /**
     * sendRequest, request and post are the same call as doPost with a loading flag.
     */
    public void sendRequest(Context context, String url, Map<String, String> params, boolean showLoading, JsonCallback<JSONObject> callback) {
        doPost(context, url, params, showLoading, callback);
    }

    public void request(Context context, String url, Map<String, String> params, boolean showLoading, JsonCallback<JSONObject> callback) {
        doPost(context, url, params, showLoading, callback);
    }

    public void post(Context context, String url, Map<String, String> params, boolean showLoading, JsonCallback<JSONObject> callback) {
        doPost(context, url, params, showLoading, callback);
    }

    /**
     * Never shows a loading dialog.
     */
    public void doPost(Context context, String url, Map<String, String> params, JsonCallback<JSONObject> callback) {
        doPost(context, url, params, false, callback);
    }

    public void doPost(Context context, String url, Map<String, String> params, boolean showLoading, JsonCallback<JSONObject> callback) {
        enqueue(context, buildPost(url, params), showLoading, callback);
    }

    public void doGet(Context context, String url, Map<String, String> params, JsonCallback<JSONObject> callback) {
        // HttpUrl.parse returns null for a malformed or non-http(s) URL; then the callback gets a
        // "bad url" error on the main thread and nothing is sent.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            deliverError(null, callback, "bad url: " + url);
            return;
        }
        HttpUrl.Builder builder = httpUrl.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // addQueryParameter percent-encodes names and values.
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        // GET requests never show a loading dialog.
        enqueue(context, new Request.Builder().url(builder.build()).get().build(), false, callback);
    }

    /**
     * Posts the params as multipart fields with the file under fileField.
     */
    public void uploadFile(Activity activity, String url, String fileField, String filePath, Map<String, String> params,
                           boolean showLoading, JsonCallback<JSONObject> callback) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        File file = new File(filePath);
        // The file goes as an octet-stream part under fileField, with its own name as the part's
        // filename.
        builder.addFormDataPart(fileField, file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // String.valueOf turns a null value into the text "null".
                builder.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        enqueue(activity, new Request.Builder().url(url).post(builder.build()).build(), showLoading, callback);
    }

    /**
     * Posts on the calling thread; the caller reads and closes the response.
     */
    public Response requestSync(String url, Map<String, String> params) throws IOException {
        LogHelper.d(TAG, "requestSync url=" + url);
        // execute blocks until the answer arrives, so Android forbids calling this on the main
        // thread.
        return client.newCall(buildPost(url, params)).execute();
    }

    private Request buildPost(String url, Map<String, String> params) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A null value is sent as the text "null".
                form.add(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return new Request.Builder().url(url).post(form.build()).build();
    }

    private void enqueue(Context context, final Request request, boolean showLoading, final JsonCallback<JSONObject> callback) {
        LogHelper.d(TAG, request.method() + " " + request.url());
        // The dialog is created on the calling thread before the call starts; it is null when
        // loading is off or showLoading declines.
        final ProgressDialog loading = showLoading ? showLoading(context) : null;
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogHelper.e(TAG, request.url() + " failed: " + e);
                deliverError(loading, callback, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read before the status check, so one read serves both paths.
                    String body = response.body() == null ? "" : response.body().string();
                    // A non-2xx answer becomes an error such as "404 Not Found", and its body is
                    // ignored.
                    if (!response.isSuccessful()) {
                        deliverError(loading, callback, response.code() + " " + response.message());
                        return;
                    }
                    LogHelper.d(TAG, request.url() + " -> " + body);
                    // The body must be a JSON object; an empty body or an array throws and is
                    // delivered as an error.
                    final JSONObject result = new JSONObject(body);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismiss(loading);
                            if (callback != null) {
                                callback.callbackSuccess(result);
                            }
                        }
                    });
                } catch (IOException | JSONException e) {
                    deliverError(loading, callback, e.toString());
                } finally {
                    // Runs on every path, error ones included, so the response is always released.
                    response.close();
                }
            }
        });
    }

    /**
     * Dismisses before calling back, so the callback never sees the dialog still showing.
     */
    private void deliverError(final ProgressDialog loading, final JsonCallback<JSONObject> callback, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dismiss(loading);
                if (callback != null) {
                    callback.callbackError(msg);
                }
            }
        });
    }

    private ProgressDialog showLoading(Context context) {
        // A dialog appears only for a live Activity on the main thread; otherwise this returns
        // null and the request still goes out.
        if (!(context instanceof Activity) || !ActivityUtils.isActivityAlive(context)
                || Looper.myLooper() != Looper.getMainLooper()) {
            return null;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        // Not cancelable, so it closes only when the answer or error arrives.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    private void dismiss(ProgressDialog loading) {
        // Skips the dismiss when ActivityUtils.isContextValid rejects the dialog's context.
        if (loading != null && ActivityUtils.isContextValid(loading.getContext())) {
            loading.dismiss();
        }
    }
}

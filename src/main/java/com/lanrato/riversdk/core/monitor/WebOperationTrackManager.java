/*
 * Keeps the operations as one JSON array string in a private preferences file, capped at the
 * newest MAX_OPERATIONS entries. addOperation appends each entry with a timestamp. report posts
 * the whole array with the common monitor fields to events/web_operation. removeReported deletes
 * only what that post carried, once the server answers result 1. The methods that touch the stored
 * array are synchronized on the instance, so appends and removals do not interleave.
 */
package com.lanrato.riversdk.core.monitor;

import android.content.Context;
import android.text.TextUtils;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.SharedPrefUtils;
import com.lanrato.riversdk.core.RiverSDKApplicationProxy;
import com.lanrato.riversdk.core.callback.JsonCallback;
import com.lanrato.riversdk.core.constant.ApiConstants;
import com.lanrato.riversdk.core.net.NetManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Keeps the trail of the user's steps in the SDK's web pages (pages finished, operations the pages
 * push) and sends it to the events server with a third-party payment result, or at the next start
 * when it was left over.
 */
public class WebOperationTrackManager {
    private static final String TAG = "WebOperationTrackManager";
    private static final String PATH_WEB_OPERATION = "events/web_operation";
    private static final String SP_NAME = "RIVERSDK_WEB_OPERATION_SP_STORAGE";
    private static final String PREF_OPERATIONS = "PREF_OPERATIONS";
    private static final int MAX_OPERATIONS = 50;
    private static final WebOperationTrackManager INSTANCE = new WebOperationTrackManager();

    public static WebOperationTrackManager getInstance() {
        return INSTANCE;
    }

    /**
     * Records a page_finished entry for the URL; addOperation adds the time.
     */
    public void interceptUrl(String url) {
        JSONObject operation = new JSONObject();
        try {
            operation.put("type", "page_finished");
            operation.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addOperation(operation.toString());
    }

    public synchronized void addOperation(String json) {
        Context context = RiverSDKApplicationProxy.getContext();
        if (context == null || TextUtils.isEmpty(json)) {
            return;
        }
        JSONArray operations = load(context);
        try {
            // The text must be one JSON object; anything else is logged and dropped, and the
            // stored array stays as it was.
            JSONObject operation = new JSONObject(json);
            operation.put("time", System.currentTimeMillis());
            operations.put(operation);
        } catch (JSONException e) {
            LogHelper.w(TAG, "not an operation: " + json);
            return;
        }
        // Oldest entries go first: with 50 stored, the 51st append removes index 0 and leaves 50.
        while (operations.length() > MAX_OPERATIONS) {
            operations.remove(0);
        }
        SharedPrefUtils.put(context, SP_NAME, PREF_OPERATIONS, operations.toString());
    }

    public void reportExistedOperations() {
        report(null);
    }

    public void reportThirdPartPayResult(String json) {
        report(json);
    }

    private synchronized void report(String payResult) {
        Context context = RiverSDKApplicationProxy.getContext();
        if (context == null || TextUtils.isEmpty(ApiConstants.EVENTS_API)) {
            return;
        }
        final JSONArray operations = load(context);
        // Without stored operations there is nothing to send unless a pay result is given; a pay
        // result is sent even with an empty array.
        if (operations.length() == 0 && payResult == null) {
            return;
        }
        Map<String, String> params = RiverDataMonitor.commonParams();
        params.put("operations", operations.toString());
        if (payResult != null) {
            params.put("pay_result", payResult);
        }
        // The callback uses this application context to rewrite the file after the post.
        final Context appContext = context.getApplicationContext();
        NetManager.getInstance().doPost(appContext, ApiConstants.EVENTS_API + PATH_WEB_OPERATION, params, new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject result) {
                // Only a result of 1 removes entries; on any other answer or a failure they stay
                // for the next report.
                if (result != null && result.optInt("result") == 1) {
                    // Uses the count taken before the post, so operations appended while it ran
                    // are kept.
                    removeReported(appContext, operations.length());
                }
            }

            @Override
            public void callbackError(String errorMsg) {
                LogHelper.w(TAG, "web operations not reported: " + errorMsg);
            }
        });
    }

    /**
     * Drops the oldest count operations, the ones just reported; later ones stay.
     */
    private synchronized void removeReported(Context context, int count) {
        JSONArray operations = load(context);
        JSONArray left = new JSONArray();
        // Example: with 5 stored and count 3, entries 3 and 4 are kept.
        for (int i = count; i < operations.length(); i++) {
            left.put(operations.opt(i));
        }
        SharedPrefUtils.put(context, SP_NAME, PREF_OPERATIONS, left.toString());
    }

    private JSONArray load(Context context) {
        try {
            // A missing or unreadable stored string yields an empty array.
            return new JSONArray(SharedPrefUtils.get(context, SP_NAME, PREF_OPERATIONS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}

/*
 * Funnels every tracking call through trackEvent(eventId, eventName, data). That method logs the
 * event to Firebase Analytics with all values as strings and, when ApiConstants.EVENTS_API is set,
 * also posts it with commonParams to events/track. The typed track methods only build the data
 * map, mostly via map, under fixed ids such as custom_sdk_func, custom_purchase and custom_web. A
 * private preferences file keeps the first-purchase flag and the running dollar total across
 * starts. Registered interceptors decide the preload flag of web events, and
 * WebOperationTrackManager reuses commonParams.
 */
package com.lanrato.riversdk.core.monitor;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.JsonUtils;
import com.lanrato.riversdk.common.utils.SharedPrefUtils;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.RiverSDKApplicationProxy;
import com.lanrato.riversdk.core.callback.JsonCallback;
import com.lanrato.riversdk.core.constant.ApiConstants;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.ServerRoleInfo;
import com.lanrato.riversdk.core.monitor.constants.CallLoginType;
import com.lanrato.riversdk.core.monitor.handler.TrackEventHandler;
import com.lanrato.riversdk.core.monitor.interceptor.TrackNetworkInterceptor;
import com.lanrato.riversdk.core.net.NetManager;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's event tracker. Each event (id, name, data) goes to the events server and to Firebase
 * analytics, with the game, user and device it happened for.
 */
public class RiverDataMonitor {
    private static final String TAG = "RiverDataMonitor";
    private static final String PATH_TRACK = "events/track";
    private static final String SP_NAME = "RIVERSDK_MONITOR_SP_STORAGE";
    private static final String PREF_REPORTED_EVENT = "PREF_REPORTED_";
    private static final String PREF_TOTAL_DOLLARS = "PREF_TOTAL_DOLLARS";
    private static final RiverDataMonitor INSTANCE = new RiverDataMonitor();

    /**
     * Full class names whose UI shows are not tracked; a synchronized set, so adds and lookups can
     * come from different threads.
     */
    private final Set<String> ignoreUIShowList = Collections.synchronizedSet(new HashSet<String>());
    /**
     * CopyOnWriteArrayList lets isPreloaded iterate while another thread adds an interceptor
     * without a ConcurrentModificationException.
     */
    private final List<TrackNetworkInterceptor> networkInterceptors = new CopyOnWriteArrayList<>();

    private RiverDataMonitor() {
    }

    public static RiverDataMonitor getInstance() {
        return INSTANCE;
    }

    public void trackEvent(String eventId, String eventName, String json) {
        Map<String, Object> data = new HashMap<>();
        // An empty or null json gives an event with no data; otherwise Gson parses it into a map
        // in which JSON numbers become Double, so 3 arrives as 3.0.
        if (!TextUtils.isEmpty(json)) {
            data.putAll(JsonUtils.getGson().fromJson(json, Map.class));
        }
        trackEvent(eventId, eventName, data);
    }

    public void trackEvent(String eventId, Map<String, Object> data) {
        // Sends with an empty event name.
        trackEvent(eventId, "", data);
    }

    public void trackEvent(String eventId, String eventName, Map<String, Object> data) {
        Context context = RiverSDKApplicationProxy.getContext();
        // Without the application context the event is dropped, not queued, for both Firebase and
        // the server.
        if (context == null) {
            LogHelper.w(TAG, "no context, event dropped: " + eventId);
            return;
        }
        // A null map becomes empty; a given map is used as is, not copied.
        Map<String, Object> eventData = data == null ? new HashMap<String, Object>() : data;
        LogHelper.d(TAG, "trackEvent " + eventId + " " + eventName + " " + eventData);
        Bundle bundle = new Bundle();
        bundle.putString("event_name", eventName);
        for (Map.Entry<String, Object> entry : eventData.entrySet()) {
            // Every value goes into the Bundle as text via String.valueOf, so a null value is sent
            // as "null"; event_name is set first, so a data key of that name replaces it.
            bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        FirebaseAnalytics.getInstance(context).logEvent(eventId, bundle);
        // Firebase has already logged the event at this point; an empty EVENTS_API skips only the
        // server copy.
        if (TextUtils.isEmpty(ApiConstants.EVENTS_API)) {
            return;
        }
        Map<String, String> params = commonParams();
        params.put("event_id", eventId);
        params.put("event_name", eventName);
        // The data map travels as one JSON string field beside the common fields; time is the
        // device clock in milliseconds.
        params.put("event_data", new JSONObject(eventData).toString());
        params.put("time", String.valueOf(System.currentTimeMillis()));
        // Success and failure are only logged, and a failed event is not retried.
        NetManager.getInstance().doPost(context, ApiConstants.EVENTS_API + PATH_TRACK, params, new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject result) {
                LogHelper.d(TAG, "event reported: " + result);
            }

            @Override
            public void callbackError(String errorMsg) {
                LogHelper.w(TAG, "event report failed: " + errorMsg);
            }
        });
    }

    /**
     * Package-level so that WebOperationTrackManager adds the same game, user and device fields to
     * its posts; a new map is built on each call, so callers may add to it.
     */
    static Map<String, String> commonParams() {
        Map<String, String> params = new HashMap<>();
        params.put("gameId", GameConfigManager.getInstance().getConfig().getStringData("PRODUCTID"));
        params.put("gameCode", GameConfigManager.getInstance().getConfig().getStringData("GAMECODE"));
        params.put("uid", GameConfigManager.getInstance().getUserId());
        params.put("device", GameConfigManager.getInstance().getDeviceId());
        return params;
    }

    public void trackViewClick(Object source, View view) {
        Map<String, Object> data = new HashMap<>();
        data.put("page", source == null ? "" : source.getClass().getName());
        // Starts as the numeric id, which is "-1" for a view without an id, and is replaced by the
        // resource entry name when one resolves.
        String viewName = String.valueOf(view.getId());
        if (view.getId() != View.NO_ID) {
            try {
                viewName = view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                // An id with no resource name keeps its numeric form.
                LogHelper.d(TAG, "view id without name " + viewName);
            }
        }
        data.put("view", viewName);
        if (view instanceof TextView) {
            data.put("text", String.valueOf(((TextView) view).getText()));
        }
        // The view name doubles as the event name.
        trackEvent("custom_click", viewName, data);
    }

    public void trackUIShow(Object ui) {
        // The ignore list is matched on the full class name, while the event name uses the simple
        // name.
        if (ui == null || ignoreUIShowList.contains(ui.getClass().getName())) {
            return;
        }
        trackEvent("custom_ui_show", ui.getClass().getSimpleName(), map("page", ui.getClass().getName()));
    }

    public void addIgoreUIShowList(Set<String> classNames) {
        // Entries are only added; nothing here removes them.
        ignoreUIShowList.addAll(classNames);
    }

    public void addTrackNetworkInterceptor(TrackNetworkInterceptor interceptor) {
        networkInterceptors.add(interceptor);
    }

    /**
     * True when at least one registered interceptor claims the URL; false for a null URL or when
     * none is registered.
     */
    private boolean isPreloaded(String url) {
        for (TrackNetworkInterceptor interceptor : networkInterceptors) {
            if (url != null && interceptor.intercept(url)) {
                return true;
            }
        }
        return false;
    }

    public void trackWebLoadError(String url, String description, int errorCode) {
        trackEvent("custom_web", "load_error", map("url", url, "description", description, "error_code", errorCode,
                "preload", isPreloaded(url)));
    }

    public void trackWebLoadTime(Map<String, Object> timing) {
        Map<String, Object> data = new HashMap<>(timing);
        // A timing map without url is checked as the text "null"; the caller's map is copied
        // before preload is added.
        data.put("preload", isPreloaded(String.valueOf(timing.get("url"))));
        trackEvent("custom_web", "load_time", data);
    }

    public void trackPurchaseFailed(PurchaseInfo info, PlatformInfo.Platform platform, Map<String, Object> extra) {
        // The caller's extra map is copied; purchase fields and platform are written after it and
        // replace same-named keys.
        Map<String, Object> data = extra == null ? new HashMap<String, Object>() : new HashMap<>(extra);
        TrackEventHandler.addPurchaseParams(info, data);
        data.put("platform", String.valueOf(platform));
        trackEvent("custom_purchase", "purchase_failed", data);
    }

    public void trackPurchaseFailed(PurchaseInfo info, PlatformInfo.Platform platform, int errorCode, String errorMsg) {
        trackPurchaseFailed(info, platform, map("error_code", errorCode, "error_msg", errorMsg));
    }

    public void trackConcretePurchase(PurchaseInfo info, String channel) {
        Map<String, Object> data = map("channel", channel);
        TrackEventHandler.addPurchaseParams(info, data);
        trackEvent("custom_purchase", "select_channel", data);
    }

    /**
     * The flag is set as soon as the event is handed to trackEvent, whether or not the server post
     * succeeds; hasReportedEvent("first_purchase") reads it.
     */
    public void trackFirstPurchase(PurchaseInfo info) {
        Map<String, Object> data = new HashMap<>();
        TrackEventHandler.addPurchaseParams(info, data);
        trackEvent("custom_purchase", "first_purchase", data);
        Context context = RiverSDKApplicationProxy.getContext();
        if (context != null) {
            SharedPrefUtils.put(context, SP_NAME, PREF_REPORTED_EVENT + "first_purchase", true);
        }
    }

    public boolean hasReportedEvent(String eventName) {
        Context context = RiverSDKApplicationProxy.getContext();
        // Reads PREF_REPORTED_ plus the name; false without a context or when the flag was never
        // set.
        return context != null
                && SharedPrefUtils.get(context, SP_NAME, PREF_REPORTED_EVENT + eventName, false);
    }

    /**
     * Adds the dollars of a delivered purchase to the user's running total.
     */
    public void trackNDollars(float dollars) {
        Context context = RiverSDKApplicationProxy.getContext();
        // Example: a stored total of 4.99 and dollars 10.0 give 14.99, which is saved and sent
        // beside the 10.0; with no context the total is just dollars and nothing is saved.
        float total = dollars;
        if (context != null) {
            total += SharedPrefUtils.get(context, SP_NAME, PREF_TOTAL_DOLLARS, 0f);
            SharedPrefUtils.put(context, SP_NAME, PREF_TOTAL_DOLLARS, total);
        }
        trackEvent("custom_purchase", "n_dollars", map("dollars", dollars, "total_dollars", total));
    }

    public void trackAddServerFailed(ServerRoleInfo role, int errorCode, String errorMsg) {
        // role must be non-null, as its fields are read directly.
        trackEvent("custom_sdk_func", "add_server_failed", map("serverId", role.getServerId(), "roleId", role.getRoleId(),
                "roleName", role.getRoleName(), "error_code", errorCode, "error_msg", errorMsg));
    }

    public void trackGameEvent(String eventName, String eventKey, String eventValue) {
        trackEvent("custom_game", eventName, map("event_key", eventKey, "event_value", eventValue));
    }

    public void trackSDKInit() {
        trackEvent("custom_sdk_func", "sdk_init", new HashMap<String, Object>());
    }

    public void trackShowPrivacy() {
        trackEvent("custom_sdk_ui", "show_privacy", new HashMap<String, Object>());
    }

    public void trackUserCenter(String action) {
        trackEvent("custom_sdk_ui", "user_center", map("action", action));
    }

    public void trackSDKRegister(UserType type) {
        // CallLoginType turns the type into its short code, or an empty string for null or an
        // unmapped type.
        trackEvent("custom_sdk_func", "register", map("login_type", CallLoginType.get(type)));
    }

    public void trackRegisterFailed(int errorCode, String errorMsg) {
        trackEvent("custom_sdk_func", "register_failed", map("error_code", errorCode, "error_msg", errorMsg));
    }

    public void trackLoginFailed(UserType type, int errorCode, String errorMsg) {
        trackEvent("custom_sdk_func", "login_failed", map("login_type", CallLoginType.get(type), "error_code", errorCode,
                "error_msg", errorMsg));
    }

    public void trackCallLogin(String loginType) {
        trackEvent("custom_sdk_func", "call_login", map("login_type", loginType));
    }

    public void trackCallBind(String loginType) {
        trackEvent("custom_sdk_func", "call_bind", map("login_type", loginType));
    }

    public void trackLoginCallback(String loginType) {
        trackEvent("custom_sdk_func", "login_callback", map("login_type", loginType));
    }

    public void trackBindCallback(String loginType) {
        trackEvent("custom_sdk_func", "bind_callback", map("login_type", loginType));
    }

    public void trackUseLoginCache(String loginType, Map<String, Object> extra) {
        // extra must be non-null and is copied; login_type replaces any same key in it.
        Map<String, Object> data = new HashMap<>(extra);
        data.put("login_type", loginType);
        trackEvent("custom_sdk_func", "use_login_cache", data);
    }

    /**
     * Takes alternating key and value arguments, each key a String; for example, map("a", 1, "b",
     * 2) gives {a=1, b=2}.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}

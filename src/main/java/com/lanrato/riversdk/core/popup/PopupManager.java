/*
 * Decides whether and when to show a configured popup ad for a game event. fetchPopupConfig posts
 * to the server; when the result is 1, loadConfig keeps the "sdkPopup" section both as a
 * PopupConfig and as raw JSON, the daily count is reset, and preloadPopup runs for add_server.
 * preloadPopup passes only when a config exists, the persisted limits in isPopupBlocked allow it,
 * some ad matches the event within its time window and 5 s have passed in memory; it then stores
 * eventName and hands off to the subclass's showPopupInContext. onPopupWindowFinished updates the
 * counters in shared preferences under SP_STORAGE_NAME, tracks the show, calls showPopupInActivity
 * and may schedule an auto-dismiss that trackVisit cancels.
 */
package com.lanrato.riversdk.core.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.common.utils.DateUtils;
import com.lanrato.riversdk.common.utils.JsonUtils;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.SharedPrefUtils;
import com.lanrato.riversdk.core.RiverSDKApplicationProxy;
import com.lanrato.riversdk.core.callback.JsonCallback;
import com.lanrato.riversdk.core.constant.ApiConstants;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.RequestEntity;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.net.NetManager;
import com.lanrato.riversdk.core.webveiew.SDKWebView;
import com.lanrato.riversdk.core.webveiew.model.WebviewOptions;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PopupManager {

    public static final String LOG_TAG = "PopupManager";
    public static final String WEBVIEW_TAG = "TAG_POPUP_WBVIEW";
    public static final String SDK_POPUP_KEY = "sdkPopup";
    public static final String ADD_SERVER_EVENT="add_server";
    // sdkPopup tracker
    public static final String CHECKED_KEY = "checked";
    public static final String DAYS_KEY = "days";
    public static final String POPUP_IDS_KEY = "popupIds";
    public static final String POPUP_EVENT_KEY = "popupEvent";
    public static final String AD_LIST_KEY = "adList";
    // popup window control. unit:ms
    public static final long MIN_SHOW_INTERVAL_MS = 5000L;
    private static final String SP_STORAGE_NAME = "RIVERSDK_POPUP_SP_STORAGE";
    /**
     * Raw JSON of the sdkPopup section, kept so getFilteredConfig can rebuild it with only the
     * matching ads.
     */
    private String configJson;
    private PopupConfig config;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Event passed to the last showPopupInContext; onPopupWindowFinished and getFilteredConfig
     * read it later.
     */
    private String eventName;
    /**
     * Starts at 0, so the first preload passes the in-memory gap check.
     */
    private long lastShowTime;

    public void loadConfig(String jsonString) {
        // Empty input leaves the previous config in place; on a parse error neither field changes,
        // because configJson is set only after Gson succeeds.
        if (TextUtils.isEmpty(jsonString)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(jsonString);
            String sdkPopupConfig = object.optString(SDK_POPUP_KEY);
            this.config = JsonUtils.getGson().fromJson(sdkPopupConfig, PopupConfig.class);
            this.configJson = sdkPopupConfig;
        } catch (JsonSyntaxException | JSONException e) {
            e.printStackTrace();
        }
    }


    public void fetchPopupConfig(final Activity activity) {
        final Context  appContext = activity.getApplicationContext();
        LogHelper.i(LOG_TAG, "getPopupConfig");
        final String gameId = GameConfigManager.getInstance().getConfigData().getStringData("PRODUCTID");
        final String loginAccount = UserSession.getInstance().getLoginAccount();
        final String uid = UserSession.getInstance().getUserId();
        Bundle bundle = new Bundle();
        bundle.putString("gameId",
                gameId);
        bundle.putString("loginAccount", loginAccount);
        bundle.putString("uid", uid);
        RequestEntity request = RequestEntity.obtain(bundle);
        String url = ApiConstants.SDK_BASE_URL + "sdkInit/enterServer";
        JsonCallback jsonCallback = new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject result) {

                LogHelper.w(LOG_TAG, "getPopupConfig callbackSuccess result:" + (null == result ? "null" : result.toString()));

                if (result != null) {
                    int ret = result.optInt("result");
                    // Only result 1 loads the config; any other result, and any error callback, is
                    // just logged.
                    if (ret == 1) {
                        String dataObj = result.optString("data");
                        loadConfig(dataObj);
                        // Resetting here means a count left from an earlier day is cleared before
                        // preloadPopup runs.
                        resetDailyCountIfNeeded(appContext);
                        //预加载广告
                        preloadPopup(activity,ADD_SERVER_EVENT);
                    } else {
                        LogHelper.i(LOG_TAG, "getPopupConfig Success,But inVaild!");
                    }
                }
            }

            @Override
            public void callbackError(String error) {
                LogHelper.e(LOG_TAG, "getPopupConfig error :" + error);
            }
        };
        NetManager.getInstance().doPost(appContext, url, request, false,
                jsonCallback);
    }

    public static void openPopupWebView(Activity activity, Intent intent, String url) {
        // Proceeds only when the given activity is the current one; it then passes full-screen
        // options, the URL and the preloaded web view tag to the started activity.
        if (RiverSDKApplicationProxy.getCurrentActivity() != activity) {
            LogHelper.w(LOG_TAG, "current activity is not the game activity. cant show popup window!");
            return;
        }
        WebviewOptions options = new WebviewOptions();
        options.setFullScreen(true);
        options.setTransparentBackground(true);
        options.setHideTitleBar(true);
        options.setExitAnim(ResourceUtils.getAnimId(activity, "r1_webview_hide_anim"));
        Bundle bundle = new Bundle();
        bundle.putParcelable("WEBVIEW_OPTIONS", options);
        bundle.putString("URL", url);
        intent.putExtras(bundle);
        intent.putExtra("URL_PRELOADED", true);
        intent.putExtra("PRELOAD_WEBVIEW_TAG",WEBVIEW_TAG);
        activity.startActivity(intent);
        activity.overridePendingTransition(ResourceUtils.getAnimId(activity, "r1_webview_enter_anim"),
                ResourceUtils.getAnimId(activity, "r1_webview_hide_anim"));
    }

    public void preloadPopup(final Activity activity, String eventName) {
        if (config == null || eventName == null) {
            return;
        }
        List<PopupAdInfo> ads = config.getAdInfoList();
        if (ads == null || ads.isEmpty() || TextUtils.isEmpty(config.getPopupLink())) {
            return;
        }

        // Persisted limits are checked before matching ads are looked up.
        if (isPopupBlocked(activity)) {
            return;
        }

        List<PopupAdInfo> matchingAds = getMatchingAds(eventName);
        if (matchingAds.isEmpty()) {
            LogHelper.w(LOG_TAG, "no match advertisement!");
            return;
        }

        // Applied after matching, so trackPreload and showPopupInContext run only when this gap
        // has also passed.
        if (System.currentTimeMillis() - lastShowTime < MIN_SHOW_INTERVAL_MS) {
            return;
        }
        this.eventName = eventName;
        trackPreload(eventName, matchingAds);

        showPopupInContext(activity, config);
        // 记录最后一次窗口展示的时间
        lastShowTime = System.currentTimeMillis();
    }

    private void trackPreload(String eventName, List<PopupAdInfo> matchingAds) {
        Map<String, Object> extraData = new HashMap<>();
        extraData.put(POPUP_EVENT_KEY, eventName);
        extraData.put(POPUP_IDS_KEY, joinPopupIds(matchingAds));
        RiverDataMonitor.getInstance().trackEvent("custom_popup_window", "preload_window", extraData);
    }

    /**
     * Joins popup ids with "|", so ids 3, 7 and 9 give "3|7|9"; an empty or null list gives "".
     */
    private String joinPopupIds(List<PopupAdInfo> ads) {
        if (ads == null || ads.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(ads.get(0).getPopupId());
        if (ads.size() > 1) {
            for (int i = 1; i < ads.size(); i++) {
                builder.append("|").append(ads.get(i).getPopupId());
            }
        }
        return builder.toString();
    }

    /**
     * Needs a loaded config, since it walks config.getAdInfoList(); an empty event name returns an
     * empty list.
     */
    private List<PopupAdInfo> getMatchingAds(String eventName) {
        List<PopupAdInfo> ads = new ArrayList<>();
        if (TextUtils.isEmpty(eventName)) {
            return ads;
        }
        for (PopupAdInfo info : config.getAdInfoList()) {
            if (isAdMatching(eventName, info)) {
                ads.add(info);
            }
        }
        return ads;
    }

    private boolean isAdMatching(String eventName, PopupAdInfo info) {
        long now = System.currentTimeMillis();
        // Both bounds are strict: an ad running from 1000 to 2000 matches at 1500 but not at
        // exactly 1000 or 2000. Event names must be equal exactly.
        boolean inExhibitionPeriod = (now > info.getAdStartTime() && now < info.getAdEndTime());
        return eventName.equals(info.getEventName()) && inExhibitionPeriod;
    }

    /**
     * Rebuilds the raw config with adList reduced to entries that match this.eventName at call
     * time, keeping other keys; if no config is loaded or adList is missing, "" is returned.
     */
    public String getFilteredConfig() {
        try {
            JSONObject jsonObject = new JSONObject(configJson);
            JSONArray adList = jsonObject.getJSONArray(AD_LIST_KEY);
            List<JSONObject> filteredAdList = new ArrayList<>();
            for (int i = 0; i < adList.length(); i++) {
                JSONObject object = adList.getJSONObject(i);
                PopupAdInfo info = JsonUtils.getGson().fromJson(object.toString(), PopupAdInfo.class);
                if (isAdMatching(this.eventName, info)) {
                    filteredAdList.add(object);
                }
            }
            jsonObject.put(AD_LIST_KEY, new JSONArray(filteredAdList));
            LogHelper.d(LOG_TAG, "deliverPopupConfig=" + jsonObject.toString());
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 窗口展示完毕时触发。
     *
     * @param context 上下文
     * @param webView 展示窗口的webView
     */
    public void onPopupWindowFinished(Context context, final SDKWebView webView) {
        LogHelper.i(LOG_TAG, "onPopupWindowFinished");
        // recordShow must read the stored last popup time before saveLastPopupTime overwrites it,
        // or every show would count as today's. Any running hide period is cleared.
        recordShow(context);
        saveHideDays(context, 0);
        saveLastPopupTime(context, System.currentTimeMillis());
        //窗口展示事件
        Map<String, Object> extraData = new HashMap<>();
        extraData.put(POPUP_EVENT_KEY, this.eventName); //事件名称
        // Matching ads are recomputed now, so an ad whose window closed since the preload is left
        // out of this list.
        extraData.put(POPUP_IDS_KEY, joinPopupIds(getMatchingAds(this.eventName))); //满足条件的广告ID
        RiverDataMonitor.getInstance().trackEvent("custom_popup_window", "show_window", extraData);
        //展示弹窗
        showPopupInActivity(RiverSDKApplicationProxy.getCurrentActivity(), config);
        // 自动关闭窗口
        if (config.getAutoDismiss() > 0) {
            // autoDismiss is in seconds, so 10 gives 10000 ms; the runnable finishes the activity
            // that wraps the web view, if it is still alive.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MutableContextWrapper wrapper = (MutableContextWrapper) webView.getContext();
                    if (ActivityUtils.isActivityAlive(wrapper)) {
                        ((Activity) wrapper.getBaseContext()).finish();
                    }
                }
            }, config.getAutoDismiss() * 1000);
        }
    }

    /**
     * 记录当天弹窗展示次数
     */
    private void recordShow(Context context) {
        // A last popup yesterday with count 3 stores 1; a last popup today with count 2 stores 3.
        boolean isToday = DateUtils.isToday(getLastPopupTime(context));
        if (isToday) {
            int current = getShowCountToday(context);
            ++current;
            saveShowCountToday(context, current);
        } else {
            saveShowCountToday(context, 1);
        }
    }

    /**
     * 如果上次弹窗不是今天，清空展示次数
     */
    private void resetDailyCountIfNeeded(Context context) {
        // A time never saved reads as 0, which is not today, so the count is also zeroed then.
        boolean notToday = !DateUtils.isToday(getLastPopupTime(context));
        if (notToday) {
            saveShowCountToday(context, 0);
        }
    }

    public void trackVisit(String extraData) {
        try {
            // A visit cancels every pending callback on the handler, including any auto-dismiss;
            // if the JSON fails to parse, nothing is tracked and the auto-dismiss stays.
            Map<String, Object> map = JsonUtils.getGson().fromJson(extraData, Map.class);
            RiverDataMonitor.getInstance()
                    .trackEvent("custom_popup_window", "visit", map);
            // 取消自动关闭
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks when any of three limits holds: today's count has reached getMaxTimesInDay(), fewer
     * whole hours than getShowInterval() have passed, or a hide period is still running. Hours are
     * truncated, so 90 minutes counts as 1. A max of 0 always blocks. A count left from an
     * earlier day is reset first.
     */
    private boolean isPopupBlocked(Context context) {
        resetDailyCountIfNeeded(context);
        long lastPopupTime = getLastPopupTime(context);

        long interval = System.currentTimeMillis() - lastPopupTime;
        int hours = (int) (interval / 3600000L);

        if (getShowCountToday(context) >= this.config.getMaxTimesInDay()) {
            LogHelper.i(LOG_TAG, "show nums has reached the limit");
            return true;
        }
        if (hours < this.config.getShowInterval()) {
            LogHelper.i(LOG_TAG, "last popup time is during the limit interval time.");
            return true;
        }

        int days = getHideDays(context);
        if (days <= 0) {
            return false;
        }
        // Hide days count from the last popup: with 2 days the limit is 172800000 ms, so a popup
        // 30 hours ago still blocks.
        return interval < (days * 86400000L);
    }

    public void recordHideForDays(Context context, boolean checked, int days, String popupIds, String popupEvent) {
        // The event is tracked only when checked is true, but the day count is saved either way.
        if (checked) {
            Map<String, Object> extraData = new HashMap<>();
            extraData.put("show_times_in_a_day", getShowCountToday(context));
            extraData.put("hide_days", days);
            extraData.put(POPUP_IDS_KEY, popupIds);
            extraData.put(POPUP_EVENT_KEY, popupEvent);
            RiverDataMonitor.getInstance()
                    .trackEvent("custom_popup_window", "within_days_hide", extraData);
        }
        saveHideDays(context, days);
    }

    private void saveLastPopupTime(Context context, long time) {
        SharedPrefUtils.putLong(context, SP_STORAGE_NAME, "PREF_LAST_POPUP_TIME", time);
    }

    /**
     * A default of 0 means no popup was ever recorded; the interval from 0 is then very large, so
     * the hour and hide checks pass.
     */
    private long getLastPopupTime(Context context) {
        return SharedPrefUtils.getLong(context, SP_STORAGE_NAME, "PREF_LAST_POPUP_TIME", 0L);
    }

    public void saveHideDays(Context context, int days) {
        SharedPrefUtils.putInt(context, SP_STORAGE_NAME, "PREF_HIDE_DAYS", days);
    }

    public int getHideDays(Context context) {
        return SharedPrefUtils.getInt(context, SP_STORAGE_NAME, "PREF_HIDE_DAYS", 0);
    }

    public void saveShowCountToday(Context context, int count) {
        SharedPrefUtils.putInt(context, SP_STORAGE_NAME, "PREF_WINDOW_SHOW_NUM_IN_DAY", count);
    }

    public int getShowCountToday(Context context) {
        return SharedPrefUtils.getInt(context, SP_STORAGE_NAME, "PREF_WINDOW_SHOW_NUM_IN_DAY", 0);
    }


    /**
     * Called from onPopupWindowFinished with whatever activity is current at that moment.
     */
    public abstract void showPopupInActivity(Activity activity, PopupConfig config);

    /**
     * Called from preloadPopup once every check has passed.
     */
    public abstract void showPopupInContext(Context activity, PopupConfig config);

}

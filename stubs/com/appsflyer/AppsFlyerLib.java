// Stand-in for the AppsFlyer attribution SDK (an ad/attribution service, not served): the members
// AppsFlyerPlatform calls. No network: the install is attributed as organic, the first start of an
// install reported as the first launch, and each tracked event is written to the log.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyer";
    private static final String PREFS = "appsflyer-data";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private String customerUserId;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /**
     * Ignored here, like setLogLevel; the real SDK turns its logging on or off.
     */
    public void setDebugLog(boolean debug) {
    }

    public void setLogLevel(AFLogger.LogLevel level) {
    }

    public void init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> values) {
        Log.i(TAG, "event " + eventName + " " + values + " uid=" + getAppsFlyerUID(context) + " cuid=" + customerUserId);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> values, AppsFlyerRequestListener listener) {
        if (devKey == null || devKey.isEmpty()) {
            listener.onError(41, "No dev key");
            return;
        }
        trackEvent(context, eventName, values);
        listener.onSuccess();
    }

    /**
     * Answers at once on the caller's thread with only af_status and is_first_launch; the real SDK
     * answers later with data from its servers.
     */
    public void startTracking(Application application, String key) {
        SharedPreferences prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean firstLaunch = !prefs.getBoolean("launched", false);
        prefs.edit().putBoolean("launched", true).apply();
        if (conversionListener == null) {
            return;
        }
        if (key == null || key.isEmpty()) {
            conversionListener.onConversionDataFail("No dev key");
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("af_status", "Organic");
        data.put("is_first_launch", firstLaunch);
        conversionListener.onConversionDataSuccess(data);
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void sendDeepLinkData(Activity activity) {
    }

    /**
     * Ignored here, like setCollectIMEI below.
     */
    public void setCollectAndroidID(boolean collect) {
    }

    public void setCollectIMEI(boolean collect) {
    }

    /**
     * Fixed text rather than a version number.
     */
    public String getSdkVersion() {
        return "stand-in";
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(UUID.randomUUID().getLeastSignificantBits());
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    public void updateServerUninstallToken(Context context, String token) {
        Log.i(TAG, "uninstall token " + token);
    }
}

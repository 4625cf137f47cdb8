/*
 * init creates the attribution platform with the dev key from the SDK config and a listener for
 * its results. Conversion data is turned into a string map, handed to AdChannelManager for waiting
 * callers, and used for the install report. reportInstall posts the init extras without their url,
 * adding the platform id, its name and the attribution as JSON. The done flag is set in shared
 * preferences only when the server answers result 1. attachContext and onResume pass the game
 * activity to the platform once init has created it.
 */
package com.lanrato.riversdk.core.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.lanrato.riversdk.ad.AdConfig;
import com.lanrato.riversdk.ad.AdListener;
import com.lanrato.riversdk.ad.AdPlatform;
import com.lanrato.riversdk.ad.AppsFlyerPlatform;
import com.lanrato.riversdk.ad.LogLevel;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.SharedPrefUtils;
import com.lanrato.riversdk.core.callback.JsonCallback;
import com.lanrato.riversdk.core.helper.DeveloperModeConfig;
import com.lanrato.riversdk.core.model.DataMap;
import com.lanrato.riversdk.core.model.RequestEntity;
import com.lanrato.riversdk.core.net.NetManager;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Drives the attribution platform: set up at SDK init, started with the game activity, and the
 * install's attribution sent once to the install_info url given at init.
 */
public class AdManager {

    public static final String TAG = "AdManager";
    /**
     * Preferences file and key of the flag that stops further install reports once it is true.
     */
    public static final String SP_NAME = "RIVERSDK_AD_SP_STORAGE";
    public static final String PREF_INSTALL_REPORTED = "PREF_INSTALL_REPORTED";

    private static final AdManager instance = new AdManager();

    private Context appContext;
    private AdPlatform platform;
    private Bundle installParams;
    private Activity activity;

    public static AdManager getInstance() {
        return instance;
    }

    public void init(Context context, DataMap sdkConfig, Bundle extras) {
        // The application context is stored rather than the context passed in.
        appContext = context.getApplicationContext();
        installParams = extras;
        platform = new AppsFlyerPlatform();
        // The platform logs at DEBUG in developer mode and only errors otherwise.
        LogLevel logLevel = DeveloperModeConfig.isDeveloperMode() ? LogLevel.DEBUG : LogLevel.ERROR;
        platform.init(appContext, new AdConfig(sdkConfig.getStringData("APPSFLYER_DEV_KEY"), new AdListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                Map<String, String> channelData = new HashMap<>();
                for (Map.Entry<String, Object> entry : conversionData.entrySet()) {
                    // Every value becomes text through String.valueOf, so a null value is stored
                    // as "null" and the number 3 as "3".
                    channelData.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
                // Waiting game callbacks are answered before the install report is sent.
                AdChannelManager.getInstance().onChannelData(channelData);
                reportInstall(channelData);
            }

            @Override
            public void onConversionDataFail(String message) {
                AdChannelManager.getInstance().onChannelDataFailed(message);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                LogHelper.d(TAG, "onAppOpenAttribution " + attributionData);
            }

            @Override
            public void onAttributionFailure(String message) {
                LogHelper.w(TAG, "onAttributionFailure " + message);
            }
        }, logLevel));
    }

    /**
     * Sent until the server accepts it once, with the signed params of init and the attribution.
     */
    private void reportInstall(Map<String, String> channelData) {
        // There is no report without init extras, or once the flag is set. The flag defaults to
        // false, so a fresh install reports.
        if (installParams == null || SharedPrefUtils.get(appContext, SP_NAME, PREF_INSTALL_REPORTED, false)) {
            return;
        }
        RequestEntity entity = RequestEntity.obtain(installParams);
        // url names the endpoint, so it is removed from the posted fields.
        entity.remove("url");
        entity.put("afid", getAfid());
        entity.put("apps", getApps());
        // The attribution goes out as one JSON object string built from the same map the game
        // callbacks received.
        entity.put("attribution", new JSONObject(channelData).toString());
        NetManager.getInstance().doPost(appContext, installParams.getString("url"), entity, new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject result) {
                LogHelper.d(TAG, "install_info result=" + result);
                // Any other answer, a null result or an error leaves the flag false, so the next
                // conversion callback sends the report again.
                if (result != null && result.optInt("result") == 1) {
                    SharedPrefUtils.put(appContext, SP_NAME, PREF_INSTALL_REPORTED, true);
                }
            }

            @Override
            public void callbackError(String errorMsg) {
                LogHelper.e(TAG, "install_info error " + errorMsg);
            }
        });
    }

    public String getAfid() {
        // Before init there is no platform, so the id and the name are both empty.
        return platform == null ? "" : platform.getUniqueId(appContext);
    }

    public String getApps() {
        return platform == null ? "" : platform.getName();
    }

    public void attachContext(Activity activity) {
        // The activity is stored even before init, so onResume can use it later. platform.onCreate
        // is called only if init has already run.
        this.activity = activity;
        if (platform != null && activity != null) {
            platform.onCreate(activity);
        }
    }

    public void attachApplication(Application application) {
        // Fills in the context only when init has not set one.
        if (appContext == null) {
            appContext = application;
        }
    }

    public void onResume(Context context) {
        // Uses the activity stored by attachContext, not the context passed in.
        if (platform != null && activity != null) {
            platform.onResume(activity);
        }
    }

    /**
     * The attribution platform has no ads to load ahead.
     */
    public void preloadAd(Context context) {
        LogHelper.d(TAG, "preloadAd platform=" + getApps());
    }
}

/*
 * Declares the calls a game makes into the SDK: start-up, login, account views, events, purchase
 * and Activity lifecycle. getInstance loads the edition that implements them by class name through
 * ComponentFactory and caches the result per platform string. Each edition object is therefore
 * created once and then shared by every later caller.
 */
package com.lanrato.riversdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.component.ComponentFactory;
import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.callback.ShowViewCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's API for the game. getInstance("global") gives the global edition's
 * com.lanrato.riversdk.global.GlobalSDKApi, one instance per name.
 */
public abstract class RiverSDKApi {
    private static final String TAG = "RiverSDKApi";
    /**
     * Touched only inside the synchronized getInstance, so a plain HashMap is enough.
     */
    private static final Map<String, RiverSDKApi> INSTANCES = new HashMap<>();

    public static synchronized RiverSDKApi getInstance(String platform) {
        RiverSDKApi api = INSTANCES.get(platform);
        if (api == null) {
            // platform must be non-null and non-empty, or charAt and substring throw. Only its
            // first letter is capitalised.
            String className = "com.lanrato.riversdk." + platform + "."
                    + Character.toUpperCase(platform.charAt(0)) + platform.substring(1) + "SDKApi";
            api = (RiverSDKApi) ComponentFactory.createInstance(className);
            LogHelper.d(TAG, "getInstance " + platform + " -> " + api);
            // A failed creation is not cached: that call returns null and the next call tries to
            // create the edition again.
            if (api != null) {
                INSTANCES.put(platform, api);
            }
        }
        return api;
    }

    public abstract void sqSDKInit(Activity activity, SDKCallback callback);

    public abstract void sqSDKSetSwitchAccountCallback(SDKCallback callback);

    public abstract void sqSDKAutoLogin(Activity activity, SDKCallback callback);

    public abstract void sqSDKPresentLoginView(Activity activity, SDKCallback callback);

    public abstract boolean sqSDKhasLogin();

    public abstract void sqSDKLogout(Context context, SDKCallback callback);

    public abstract void sqSDKPresentUserCenterView(Activity activity, ShowViewCallback callback);

    public abstract void sqSDKPresentFAQView(Activity activity, ShowViewCallback callback);

    public abstract void sqSDKReportServerCode(Activity activity, Bundle paramsBundle);

    public abstract void sqSDKTrackGameEvent(String eventName, String eventKey, String eventValue);

    public abstract void sqSDKInAppPurchase(Activity activity, Bundle purchaseParams, SDKCallback callback);

    public abstract void sqSDKOpenLink(Activity activity, String url, ShowViewCallback callback);

    public abstract void onCreate(Activity activity);

    public abstract void onStart(Activity activity);

    public abstract void onRestart(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract void onStop(Activity activity);

    public abstract void onDestroy(Activity activity);

    public abstract void onNewIntent(Activity activity, Intent intent);

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}

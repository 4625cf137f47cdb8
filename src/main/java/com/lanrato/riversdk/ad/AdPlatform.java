/*
 * Contract for one ad platform, initialised with a context and an AdConfig. It takes public
 * key/value data and tracked events, follows the host activity's lifecycle and reports its name,
 * version and a per-device id.
 */
package com.lanrato.riversdk.ad;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * An attribution/ad SDK driven by AdManager.
 */
public interface AdPlatform {

    void init(Context context, AdConfig config);

    void addPublicData(String key, String value);

    void trackEvent(String eventName, Map<String, Object> eventValues);

    /**
     * Like the two-argument form, but the outcome of this event is reported to the given listener.
     */
    void trackEvent(String eventName, Map<String, Object> eventValues, EventTrackListener listener);

    void onCreate(Activity activity);

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    String getSDKVersion();

    String getName();

    String getUniqueId(Context context);

    void updateServerUninstallToken(Context context, String token);
}

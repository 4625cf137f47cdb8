/*
 * Connects the AppsFlyer attribution library to the SDK's ad-platform interface. init stores the
 * application context and dev key, wraps the configured listener in an AppsFlyer conversion
 * listener and starts the library. onCreate then starts tracking with that same key and sets the
 * customer user id from the device's unique id. Both trackEvent methods rely on init having run:
 * when the stored context is missing they only log an error. AppsFlyer callbacks are passed on to
 * the caller's listeners, and each one checks for a null listener first. addPublicData and every
 * lifecycle hook except onCreate are empty.
 */
package com.lanrato.riversdk.ad;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AFLogger;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.lanrato.riversdk.common.log.LogHelper;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerPlatform implements AdPlatform {

    public static final String TAG = "AppsFlyerPlatform";
    public static final String MSG = "msg";

    /**
     * Application context stored by init. It is null until init runs, and trackEvent uses that
     * null as its not-initialised check.
     */
    private Context mContext;
    /**
     * Dev key taken from the config and reused by onCreate when it starts tracking, so init has to
     * run before onCreate.
     */
    private String mKey;

    @Override
    public void init(Context context, final AdConfig config) {
        // Keeps the application context so that holding it in a field does not keep an Activity
        // alive.
        mContext = context.getApplicationContext();
        mKey = config.getDevKey();
        // Declared final so the anonymous callbacks can capture it. It may be null, so each
        // callback checks it before forwarding.
        final AdListener listener = config.getListener();
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> resultMap) {
                if (listener != null) {
                    // Copies the conversion data into a fresh map, so the listener gets its own
                    // map. A null result becomes an empty map, not null.
                    Map<String, Object> advertisementData = new HashMap<>();
                    if (resultMap != null) {
                        for (String key : resultMap.keySet()) {
                            advertisementData.put(key, resultMap.get(key));
                        }
                    }
                    listener.onConversionDataSuccess(advertisementData);
                }
            }

            @Override
            public void onConversionDataFail(String message) {
                if (listener != null) {
                    listener.onConversionDataFail(message);
                }
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> deeplinkDataMap) {
                if (listener != null) {
                    listener.onAppOpenAttribution(deeplinkDataMap);
                }
            }

            @Override
            public void onAttributionFailure(String message) {
                if (listener != null) {
                    listener.onAttributionFailure(message);
                }
            }
        };
        AppsFlyerLib.getInstance().setDebugLog(true);
        // Converts the SDK's level through getRealLogLevel. Any value outside the five mapped
        // levels turns AppsFlyer logging off.
        AppsFlyerLib.getInstance().setLogLevel(getRealLogLevel(config.getLogLevel()));
        // Registers the conversion listener under the dev key. It is given the context that was
        // passed in, not the stored application context.
        AppsFlyerLib.getInstance().init(mKey, conversionListener, context);
    }

    @Override
    public void addPublicData(String key, String value) {

    }

    @Override
    public void trackEvent(String eventName, Map<String, Object> eventValues) {
        // Called before init: the event is logged as an error and dropped, not tracked.
        if (mContext == null) {
            LogHelper.e(TAG, eventName + " event tracked before init!");
            return;
        }
        AppsFlyerLib.getInstance().trackEvent(mContext, eventName, eventValues);
    }

    @Override
    public void trackEvent(String eventName, Map<String, Object> eventValues, final EventTrackListener listener) {
        if (mContext == null) {
            LogHelper.e(TAG, eventName + " evnet tracked before init!");
            return;
        }
        // AppsFlyer reports how the request ended. On success the listener gets an empty map; on
        // failure it gets a map with the message under MSG. The error code is not passed on.
        AppsFlyerLib.getInstance().trackEvent(mContext, eventName, eventValues, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onEventTrackSuccess(new HashMap<String, String>());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (listener != null) {
                    Map<String, String> map = new HashMap<>();
                    map.put(MSG, message);
                    listener.onEventTrackFailure(map);
                }
            }
        });
    }

    @Override
    public void onCreate(Activity activity) {
        // Uses the key stored by init. If init has not run, the key is null.
        AppsFlyerLib.getInstance().startTracking(activity.getApplication(), mKey);
        DeviceInfo deviceInfo = new DeviceInfo(activity);
        // The customer user id comes from DeviceInfo's unique id and is logged at info level
        // before it is set.
        String uniqueId = deviceInfo.getUniqueId().toString();
        LogHelper.i(TAG, uniqueId);
        AppsFlyerLib.getInstance().setCustomerUserId(uniqueId);
        AppsFlyerLib.getInstance().sendDeepLinkData(activity);
        // Turns Android ID collection on and IMEI collection off.
        AppsFlyerLib.getInstance().setCollectAndroidID(true);
        AppsFlyerLib.getInstance().setCollectIMEI(false);
    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public String getSDKVersion() {
        return AppsFlyerLib.getInstance().getSdkVersion();
    }

    @Override
    public String getName() {
        return "AppsFlyer";
    }

    @Override
    public String getUniqueId(Context context) {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(context);
    }

    @Override
    public void updateServerUninstallToken(Context context, String token) {
        AppsFlyerLib.getInstance().updateServerUninstallToken(context, token);
    }

    /**
     * Maps the SDK's LogLevel to AFLogger's. WARN maps to WARNING, and any other value maps to
     * NONE.
     */
    private AFLogger.LogLevel getRealLogLevel(LogLevel logLevel) {
        switch (logLevel) {
            case VERBOSE:
                return AFLogger.LogLevel.VERBOSE;
            case DEBUG:
                return AFLogger.LogLevel.DEBUG;
            case INFO:
                return AFLogger.LogLevel.INFO;
            case WARN:
                return AFLogger.LogLevel.WARNING;
            case ERROR:
                return AFLogger.LogLevel.ERROR;
            default:
                return AFLogger.LogLevel.NONE;
        }
    }
}

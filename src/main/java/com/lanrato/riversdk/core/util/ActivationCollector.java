/*
 * Sends the sdk_activation event once per app data. init returns at once when the ACTIVATED flag
 * is already in preferences; otherwise it reports the device id and game code and then sets the
 * flag.
 */
package com.lanrato.riversdk.core.util;

import android.content.Context;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.SharedPrefUtils;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the first start of the game on this device (its activation) once.
 */
public class ActivationCollector {
    private static final String TAG = "ActivationCollector";
    private static final String SP_NAME = "RIVERSDK_ACTIVATION";
    private static final String KEY_ACTIVATED = "ACTIVATED";
    private static final ActivationCollector INSTANCE = new ActivationCollector();

    private ActivationCollector() {
    }

    public static ActivationCollector getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        if (SharedPrefUtils.get(context, SP_NAME, KEY_ACTIVATED, false)) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("device", GameConfigManager.getInstance().getDeviceId());
            json.put("gameCode", GameConfigManager.getInstance().getConfig().getStringData("GAMECODE"));
        } catch (JSONException e) {
            LogHelper.e(TAG, "init " + e);
        }
        RiverDataMonitor.getInstance().trackEvent("sdk_activation", "activation", json.toString());
        // The flag is set right after trackEvent returns, whatever becomes of the delivery, so a
        // later init does not send again.
        SharedPrefUtils.put(context, SP_NAME, KEY_ACTIVATED, true);
    }
}

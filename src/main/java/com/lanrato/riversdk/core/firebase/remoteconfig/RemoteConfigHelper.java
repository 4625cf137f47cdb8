package com.lanrato.riversdk.core.firebase.remoteconfig;

import android.content.Context;

import com.lanrato.riversdk.common.utils.SharedPrefUtils;
import com.lanrato.riversdk.core.model.GameConfigManager;

/**
 * Keeps the remote-config values the SDK uses: the prediction events and the game's multiple.
 */
public class RemoteConfigHelper {

    public static final String SP_NAME = "RIVERSDK_REMOTE_CONFIG_SP_STORAGE";
    public static final String PREF_PREDICTION_EVENTS = "PREF_PREDICTION_EVENTS";
    public static final String PREF_MULTIPLE = "PREF_MULTIPLE";

    private static final RemoteConfigHelper instance = new RemoteConfigHelper();

    public static RemoteConfigHelper getInstance() {
        return instance;
    }

    /**
     * Each game publishes its multiple under its own key, "multiple_" + GAMECODE.
     */
    public static String getMultipleKey(Context context) {
        return "multiple_" + GameConfigManager.getInstance().getGameConfig().getStringData("GAMECODE");
    }

    public void savePredictionEvents(Context context, String events) {
        SharedPrefUtils.put(context, SP_NAME, PREF_PREDICTION_EVENTS, events);
    }

    public void saveMultiple(Context context, String multiple) {
        SharedPrefUtils.put(context, SP_NAME, PREF_MULTIPLE, multiple);
    }
}

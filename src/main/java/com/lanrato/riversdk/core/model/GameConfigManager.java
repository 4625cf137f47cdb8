/*
 * Holds the game's SDK settings and the device and guest ids that requests carry, in one
 * process-wide instance. loadConfig must run first: it fills the settings map by reflection from a
 * config class and loads the device id and the saved GPID. Until then, getDeviceId returns "" and
 * the map holds only what addCommonParams put in. Every map getter returns the same map, so a
 * change made through one shows through all. The user and server ids are read from UserSession on
 * each call.
 */
package com.lanrato.riversdk.core.model;

import android.content.Context;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.DeviceIdHelper;
import com.lanrato.riversdk.common.utils.SharedPrefUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * The game's SDK settings and the device ids sent with requests. The settings are the public
 * String fields of a config class; a field named RiverSDK_X holds the key "RiverSDK.X".
 */
public class GameConfigManager {
    private static final String TAG = "GameConfigManager";
    private static final String SP_NAME = "RIVERSDK_GAME_CONFIG";
    private static final String KEY_GPID = "GPID";
    private static final GameConfigManager INSTANCE = new GameConfigManager();

    private final DataMap config = new DataMap();
    private Context appContext;
    private String deviceId = "";
    private String gpid = "";
    private String language = "";

    private GameConfigManager() {
    }

    public static GameConfigManager getInstance() {
        return INSTANCE;
    }

    public void loadConfig(Context context, String configClassName) {
        appContext = context.getApplicationContext();
        try {
            Class<?> cls = Class.forName(configClassName);
            Object instance = cls.newInstance();
            HashMap<String, String> values = new HashMap<>();
            for (Field field : cls.getFields()) {
                // Takes the public instance String fields, inherited public ones included; static
                // fields are skipped. The class needs a public no-argument constructor.
                if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                    // Only a leading "RiverSDK_" is rewritten. RiverSDK_PublishPlatform becomes
                    // the key "RiverSDK.PublishPlatform", which getChannelId reads, while
                    // PRODUCTID stays as it is. A null field value is stored as null.
                    values.put(field.getName().replaceFirst("^RiverSDK_", "RiverSDK."), (String) field.get(instance));
                }
            }
            // Values join the map only after every field is read, so a failure part way through
            // adds none of this class's fields.
            config.putAll(values);
        } catch (Exception e) {
            LogHelper.e(TAG, "loadConfig " + configClassName + " failed: " + e);
        }
        // Runs even when reading the class failed, so the ids are loaded either way.
        deviceId = new DeviceIdHelper(appContext).getDeviceId().toString();
        gpid = SharedPrefUtils.get(appContext, SP_NAME, KEY_GPID, "");
        LogHelper.d(TAG, "loadConfig " + configClassName + " = " + config);
    }

    public DataMap getConfig() {
        return config;
    }

    public DataMap getSdkConfig() {
        return config;
    }

    public DataMap getSDKConfig() {
        return config;
    }

    public DataMap getConfigData() {
        return config;
    }

    public DataMap getGameConfig() {
        return config;
    }

    public DataMap getInitParams() {
        return config;
    }

    public DataMap getParams() {
        return config;
    }

    public DataMap getPlatformConfig() {
        return config;
    }

    public DataMap getPublishConfig() {
        return config;
    }

    public void addCommonParams(Map<String, String> params) {
        if (params != null) {
            // The entries go into the shared settings map and replace any setting with the same
            // key.
            config.putAll(params);
        }
    }

    /**
     * The device language, e.g. "zh-TW".
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    public String getDevice() {
        return deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUniqueId() {
        return deviceId;
    }

    /**
     * The id guest logins are made with.
     */
    public String getGpid() {
        return gpid;
    }

    public void saveGpid(Context context, String gpid) {
        this.gpid = gpid;
        // Persisted so the next loadConfig restores it.
        SharedPrefUtils.put(context, SP_NAME, KEY_GPID, gpid);
    }

    public String getChannelId() {
        return config.getStringData("RiverSDK.PublishPlatform");
    }

    /**
     * The server the player's role entered.
     */
    public String getBindServerId() {
        return UserSession.getInstance().getServerId();
    }

    public String getCountry() {
        // Takes what follows the first "-": "zh-TW" gives "TW" and "zh-Hant-TW" gives "Hant-TW". A
        // null language, or one with no "-", gives "".
        int index = language == null ? -1 : language.indexOf('-');
        return index < 0 ? "" : language.substring(index + 1);
    }

    public String getRegion() {
        return getCountry();
    }

    public String getDevicePlate() {
        return "android";
    }

    public String getUserId() {
        return UserSession.getInstance().getUserId();
    }
}

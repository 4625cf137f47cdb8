package com.lanrato.riversdk.common.utils;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A stable id of this device: a name-based UUID of ANDROID_ID, or, when that is missing, a random
 * UUID kept in the SDK's preferences.
 */
public class DeviceIdHelper {

    private static final String SP_NAME = "RIVERSDK_DEVICE_ID";
    private static final String KEY_DEVICE_ID = "DEVICE_ID";

    private final Context context;

    public DeviceIdHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public UUID getDeviceId() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (StringUtils.isNotEmpty(androidId)) {
            return UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
        }
        String stored = SharedPrefUtils.get(context, SP_NAME, KEY_DEVICE_ID, "");
        if (StringUtils.isEmpty(stored)) {
            stored = UUID.randomUUID().toString();
            SharedPrefUtils.put(context, SP_NAME, KEY_DEVICE_ID, stored);
        }
        return UUID.fromString(stored);
    }
}

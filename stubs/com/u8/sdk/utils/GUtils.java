// Stand-in for the U8 framework's utilities: an id of this installation on this device, made once and kept.
package com.u8.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class GUtils {
    private static final String PREFS = "u8_device";
    private static final String KEY_DEVICE_ID = "device_id";

    public static String getDeviceID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }
}

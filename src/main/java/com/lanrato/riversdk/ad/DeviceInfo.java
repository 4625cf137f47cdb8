package com.lanrato.riversdk.ad;

import android.content.Context;

import com.lanrato.riversdk.common.utils.DeviceIdHelper;

/**
 * The device identity handed to ad platforms; the same stable id the guest login uses.
 */
public class DeviceInfo {

    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public Object getUniqueId() {
        return new DeviceIdHelper(context).getDeviceId();
    }
}

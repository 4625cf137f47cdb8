package com.lanrato.riversdk.core.floatview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.lanrato.riversdk.common.log.LogHelper;

/**
 * Asks for the overlay ("draw over other apps") permission through the system settings screen.
 */
public class FloatPermissionHelper {

    private static final String TAG = "FloatPermissionHelper";

    private Context mContext;

    public FloatPermissionHelper(Context appContext) {
        this.mContext = appContext;
    }

    public void requestPermission(Activity activity) {
        // Before API 23 the permission is granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(mContext)) {
            LogHelper.d(TAG, "requestPermission: already granted");
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + mContext.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            LogHelper.e(TAG, "requestPermission error:" + e.getMessage());
        }
    }
}

/*
 * Picks the settings screen by API level and starts it from the given activity.
 */
package com.lanrato.riversdk.core.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public class NotificationPermissionUtil {

    /**
     * Opens the system page where the user allows this app's notifications.
     */
    public static void openSettings(Activity activity) {
        Intent intent;
        // From API 26 the per-app notification page takes the package as an extra; earlier
        // releases get the app details page, addressed by a package URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        }
        activity.startActivity(intent);
    }
}

package com.lanrato.riversdk.common.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.SystemClock;

import com.lanrato.riversdk.common.log.LogHelper;

import java.util.UUID;

/**
 * Activity state checks, request time stamps and small UI helpers.
 */
public class ActivityUtils {

    private static final String TAG = "ActivityUtils";
    private static final long FAST_CLICK_INTERVAL = 1000;

    private static long lastClickTime;

    /**
     * The "timeStamp" request parameter: Unix time in seconds.
     */
    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public static String getTimeStamp() {
        return getTimestamp();
    }

    /**
     * Unwraps ContextWrappers (e.g. a MutableContextWrapper or a dialog's ContextThemeWrapper) down
     * to the Activity, or null when there is none.
     */
    private static Activity findActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static boolean isActivityAlive(Context context) {
        Activity activity = findActivity(context);
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isActivityValid(Activity activity) {
        return isActivityAlive(activity);
    }

    public static boolean isAlive(Activity activity) {
        return isActivityAlive(activity);
    }

    public static boolean isAvailable(Activity activity) {
        return isActivityAlive(activity);
    }

    public static boolean isActive(Activity activity) {
        return isActivityAlive(activity);
    }

    public static boolean isActivityAvailable(Activity activity) {
        return isActivityAlive(activity);
    }

    /**
     * A context without an Activity behind it (e.g. the application) counts as valid.
     */
    public static boolean isContextValid(Context context) {
        if (context == null) {
            return false;
        }
        return findActivity(context) == null || isActivityAlive(context);
    }

    /**
     * True when called again within FAST_CLICK_INTERVAL ms of the last call.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = lastClickTime != 0 && now - lastClickTime < FAST_CLICK_INTERVAL;
        lastClickTime = now;
        return fast;
    }

    public static String getUniqueName() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Dismisses only a showing dialog whose activity is still alive.
     */
    public static void dismissDialog(Dialog dialog) {
        if (dialog == null || !dialog.isShowing() || !isContextValid(dialog.getContext())) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (Exception e) {
            LogHelper.exception(TAG, e);
        }
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager != null) {
            manager.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }
}

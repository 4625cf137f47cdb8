package com.lanrato.riversdk.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * Screen sizes and bars, in pixels.
 */
public class DisPlayUtil {

    public static boolean isScreenPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Converts a size in dp to pixels (the float view and its logo are sized in dp).
     */
    public static int dpToPx(Context context, int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * {width, height} of the whole display, bars included.
     */
    public static int[] getRealScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return new int[]{size.x, size.y};
    }

    public static boolean isStatusBarVisible(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
    }

    public static int getStatusHeight(Activity activity) {
        return getDimensionPixelSize(activity.getResources(), "status_bar_height");
    }

    /**
     * A device without a hardware menu key shows a software navigation bar.
     */
    public static boolean isSupportNavBar(Activity activity) {
        return !ViewConfiguration.get(activity).hasPermanentMenuKey()
                && getNavBarHeight(activity) > 0;
    }

    /**
     * Visible unless the window's system UI flags hide it.
     */
    public static boolean isNavBarVisible(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        return (decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
    }

    public static int getNavBarHeight(Activity activity) {
        return getDimensionPixelSize(activity.getResources(), "navigation_bar_height");
    }

    public static int getDeviceHeight(Context context) {
        return getMetrics(context).heightPixels;
    }

    public static int getDeviceWidth(Context context) {
        return getMetrics(context).widthPixels;
    }

    private static DisplayMetrics getMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    private static int getDimensionPixelSize(Resources resources, String name) {
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}

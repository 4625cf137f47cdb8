/*
 * Resolves names against the context's own package through Resources.getIdentifier. Each typed
 * getter only fixes the resource type, and lookups that find nothing are logged as warnings.
 * Styleables are read by reflection from the static fields of the bundled R class.
 */
package com.lanrato.riversdk.common.utils;

import android.content.Context;

import com.global.dzgjp.R;
import com.lanrato.riversdk.common.log.LogHelper;

/**
 * Looks resources up by name. A missing name gives 0 (an empty string for getString). Styleables
 * are not reachable through getIdentifier, so they are read from the app's R class.
 */
public class ResourceUtils {

    private static final String TAG = "ResourceUtils";

    private static int getIdentifier(Context context, String name, String type) {
        // A null context or an empty name returns 0 at once, with no lookup and no warning.
        if (context == null || StringUtils.isEmpty(name)) {
            return 0;
        }
        // The lookup uses the context's package name, so a library resource is found only when it
        // is merged into the app's resources.
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        if (id == 0) {
            LogHelper.w(TAG, "resource not found: " + type + "/" + name);
        }
        return id;
    }

    public static int getResourceId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static String getString(Context context, String name) {
        int id = getStringId(context, name);
        return id == 0 ? "" : context.getString(id);
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getColorId(Context context, String name) {
        return getIdentifier(context, name, "color");
    }

    /**
     * The resolved ARGB value, not the id.
     */
    public static int getColor(Context context, String name) {
        int id = getColorId(context, name);
        // Resources.getColor(int) resolves the color without a theme; 0 is also transparent black,
        // so a miss looks like a real transparent color.
        return id == 0 ? 0 : context.getResources().getColor(id);
    }

    public static int getAnimId(Context context, String name) {
        return getIdentifier(context, name, "anim");
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getArrayId(Context context, String name) {
        return getIdentifier(context, name, "array");
    }

    public static int getIntegerId(Context context, String name) {
        return getIdentifier(context, name, "integer");
    }

    private static Object getStyleable(String name, Object missing) {
        try {
            // Static field, hence the null receiver; array entries hold int[] and single attribute
            // indexes hold Integer.
            return R.styleable.class.getField(name).get(null);
        } catch (Exception e) {
            LogHelper.w(TAG, "styleable not found: " + name);
            return missing;
        }
    }

    public static int[] getStyleableArray(Context context, String name) {
        // The cast expects an int[] field; a name that holds a single index would throw
        // ClassCastException here.
        return (int[]) getStyleable(name, new int[0]);
    }

    public static int getStyleableId(Context context, String name) {
        // The fallback 0 is autoboxed, so a miss unboxes to 0 safely.
        return (Integer) getStyleable(name, 0);
    }
}

/*
 * Shows a short toast either from a string resource name or from text. The resource overloads
 * resolve the name through ResourceUtils, then follow the text path. Both paths end in show, which
 * drops a null context or empty text and posts the toast to the main thread through TaskExecutor.
 * The caller therefore returns before the toast appears.
 */
package com.lanrato.riversdk.common.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short toasts, posted to the main thread so callers on any thread may use it.
 */
public class ToastUtil {

    public static void toastByResName(Context context, String stringResName) {
        toastByData(context, ResourceUtils.getString(context, stringResName));
    }

    public static void toastByResName(Context context, String stringResName, int gravity) {
        toastByData(context, ResourceUtils.getString(context, stringResName), gravity);
    }

    public static void toastByData(Context context, String text) {
        // -1 means no gravity was given, so the toast keeps its default position.
        show(context, text, -1);
    }

    public static void toastByData(Context context, String text, int gravity) {
        show(context, text, gravity);
    }

    private static void show(final Context context, final String text, final int gravity) {
        if (context == null || StringUtils.isEmpty(text)) {
            return;
        }
        TaskExecutor.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The toast is built on the application context, so the posted runnable uses that
                // rather than the passed context to create it.
                Toast toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
                if (gravity != -1) {
                    toast.setGravity(gravity, 0, 0);
                }
                toast.show();
            }
        });
    }
}

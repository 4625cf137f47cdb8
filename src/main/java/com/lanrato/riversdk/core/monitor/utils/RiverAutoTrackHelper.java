/*
 * Sends a dialog button press to the event tracker as a custom_click event named dialog_button.
 */
package com.lanrato.riversdk.core.monitor.utils;

import android.content.DialogInterface;

import com.lanrato.riversdk.core.monitor.RiverDataMonitor;

import java.util.HashMap;
import java.util.Map;

/**
 * Click tracking for the buttons of system dialogs.
 */
public class RiverAutoTrackHelper {

    /**
     * page holds the dialog's class name, or empty for null; which holds the button value the
     * dialog reported.
     */
    public static void trackDialogClick(DialogInterface dialog, int which) {
        Map<String, Object> data = new HashMap<>();
        data.put("page", dialog == null ? "" : dialog.getClass().getName());
        data.put("which", which);
        RiverDataMonitor.getInstance().trackEvent("custom_click", "dialog_button", data);
    }
}

package com.lanrato.riversdk.core.util;

/**
 * Whether the SDK keeps its error dialogs to itself (RiverSDK.HideErrorDialog).
 */
public class ErrorDialogHelper {
    private static volatile boolean hideErrorDialog;

    public static void setHideErrorDialog(boolean hide) {
        hideErrorDialog = hide;
    }
}

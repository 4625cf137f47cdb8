package com.lanrato.riversdk.core.purchase.view;

/**
 * The purchase error tip: its text, kind and action button text.
 */
public class PurchaseErrorTipDialog {

    public enum Type {
        GOOGLE_LACK_PERM
    }

    public static class ErrorTipInfo {
        public String message;
        public Type type;
        public String actionText;
    }
}

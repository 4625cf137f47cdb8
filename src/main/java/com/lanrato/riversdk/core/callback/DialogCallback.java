package com.lanrato.riversdk.core.callback;

public abstract class DialogCallback {

    public abstract void onConfirm();

    public abstract void onCancel();

    /** Only dialogs with a "don't show again" choice call this. */
    public void onNeverShow() {
    }
}

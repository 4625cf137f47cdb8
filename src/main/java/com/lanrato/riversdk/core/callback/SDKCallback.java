package com.lanrato.riversdk.core.callback;

/**
 * Callback for calls that end with a result; view events are ignored.
 */
public abstract class SDKCallback implements FailureCallback {

    @Override
    public void onViewShow() {
    }

    @Override
    public void onViewDismiss() {
    }
}

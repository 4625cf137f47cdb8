package com.lanrato.riversdk.core.callback;

import java.util.Map;

/**
 * Callback for calls that open a view; results are ignored.
 */
public abstract class ShowViewCallback implements FailureCallback {

    @Override
    public void onResult(int code, Map<String, String> data) {
    }
}

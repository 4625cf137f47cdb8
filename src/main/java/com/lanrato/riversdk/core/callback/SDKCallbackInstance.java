/*
 * Keeps one game callback per SDKCallbackType in a thread-safe map, so flows finishing later can
 * find the listener the game set. setCallback and register store or clear an entry, getCallback
 * reads it, and removeCallback reads and clears it for one-shot delivery.
 */
package com.lanrato.riversdk.core.callback;

import com.lanrato.riversdk.common.log.LogHelper;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the game's callbacks by type, so that results reached later (a switch from the user
 * center, a web page closing...) go to the callback the game registered for them.
 */
public class SDKCallbackInstance {
    private static final String TAG = "SDKCallbackInstance";
    private static final SDKCallbackInstance INSTANCE = new SDKCallbackInstance();

    public enum SDKCallbackType {
        INIT, LOGIN, SWITCH, ACCOUNT_BINDINFO, WEBVIEW, PURCHASE
    }

    /**
     * ConcurrentHashMap rejects null values, which is why a null callback becomes a removal in
     * setCallback.
     */
    private final ConcurrentHashMap<SDKCallbackType, FailureCallback> callbacks = new ConcurrentHashMap<>();

    private SDKCallbackInstance() {
    }

    public static SDKCallbackInstance getInstance() {
        return INSTANCE;
    }

    /**
     * A later call for the same type replaces the earlier callback; null clears the type.
     */
    public void setCallback(SDKCallbackType type, FailureCallback callback) {
        LogHelper.d(TAG, "setCallback type=" + type);
        if (callback == null) {
            callbacks.remove(type);
        } else {
            callbacks.put(type, callback);
        }
    }

    public void register(SDKCallbackType type, FailureCallback callback) {
        setCallback(type, callback);
    }

    /**
     * The caller picks T; asking for a subtype the stored callback doesn't have fails with
     * ClassCastException where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    public <T extends FailureCallback> T getCallback(SDKCallbackType type) {
        return (T) callbacks.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T extends FailureCallback> T removeCallback(SDKCallbackType type) {
        return (T) callbacks.remove(type);
    }

    public boolean hasCallback(SDKCallbackType type) {
        return callbacks.containsKey(type);
    }
}

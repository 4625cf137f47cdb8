package com.lanrato.riversdk.core.resupply.listener;

/**
 * Outcome of one resupply (re-delivery) request.
 */
public interface ResupplyListener<T> {

    void onResupplySuccess(T result);

    void onResupplyFailure(String msg);

    void onResupplyCancel();
}

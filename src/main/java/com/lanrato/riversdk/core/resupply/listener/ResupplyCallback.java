package com.lanrato.riversdk.core.resupply.listener;

/**
 * Resupply outcome seen by the purchase flow, which can also end in the user contacting support.
 */
public interface ResupplyCallback<T> extends ResupplyListener<T> {

    void onContactService();
}

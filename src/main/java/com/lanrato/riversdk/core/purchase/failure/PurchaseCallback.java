package com.lanrato.riversdk.core.purchase.failure;

import java.util.Map;

/**
 * Result of a purchase step or flow: success, a failure, a user cancel, or an error with extras.
 */
public interface PurchaseCallback<T> {

    void onSuccess(T result);

    void onFailure(int code, String msg);

    void onCancel();

    void onError(int code, String msg, Map<String, Object> ext);
}

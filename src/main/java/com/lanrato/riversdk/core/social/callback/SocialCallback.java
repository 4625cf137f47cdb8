/*
 * Receives a social share's outcome: success with a result, failure, cancel or error.
 */
package com.lanrato.riversdk.core.social.callback;

import java.util.Map;

public interface SocialCallback<T> {

    void onSuccess(T result);

    void onFailure(int code, String msg);

    void onCancel();

    void onError(int code, String msg, Map<String, Object> extra);
}

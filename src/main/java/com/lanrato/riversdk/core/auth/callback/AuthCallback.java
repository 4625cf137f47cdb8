/*
 * Two-way result for component calls: a typed value, or a code with a message.
 */
package com.lanrato.riversdk.core.auth.callback;

public interface AuthCallback<T> {

    void onSuccess(T result);

    void onFailure(int code, String msg);
}

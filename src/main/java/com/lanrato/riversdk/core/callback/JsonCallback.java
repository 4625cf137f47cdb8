package com.lanrato.riversdk.core.callback;

/**
 * Answer of a NetManager request: the parsed body, or the error text.
 */
public abstract class JsonCallback<T> {

    public abstract void callbackSuccess(T result);

    public abstract void callbackError(String errorMsg);
}

package com.lanrato.riversdk.core.callback;

public interface ResultCallback<T> {

    void onSuccess(int code, T data);

    /** The server answered with a failure. */
    void onFailure(int code, String msg);

    /** The request itself failed (network, parsing). */
    void onError(int code, String msg);
}

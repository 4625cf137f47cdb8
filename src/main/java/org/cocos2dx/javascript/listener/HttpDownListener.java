package org.cocos2dx.javascript.listener;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Callbacks of OkHttpDownUtil, called off the UI thread.
 */
public interface HttpDownListener {
    void onFailure(Call call, Exception e);

    /**
     * Called for every chunk written with the bytes so far, then once with isFinish true. A reply that is
     * not 2xx gives a single call with isFinish true and nothing written.
     */
    void onResponse(Call call, Response response, long totalLength, long downloadLength, boolean isFinish);
}

/*
 * Hands out the attribution map once the platform answers. getAdChannelData answers at once when
 * data is held and otherwise queues the callback. onChannelData and onChannelDataFailed store the
 * outcome and drain the queue through take.
 */
package com.lanrato.riversdk.core.ad;

import com.lanrato.riversdk.core.callback.ResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The install's ad channel (its attribution data). Callers asking before the platform answered
 * are answered when it does.
 */
public class AdChannelManager {

    private static final AdChannelManager instance = new AdChannelManager();

    private Map<String, String> channelData;
    private final List<ResultCallback<Map<String, String>>> waiting = new ArrayList<>();

    public static AdChannelManager getInstance() {
        return instance;
    }

    public void getAdChannelData(ResultCallback<Map<String, String>> callback) {
        synchronized (this) {
            if (channelData == null) {
                waiting.add(callback);
                return;
            }
        }
        // Success is always reported with code 1, and the callback runs outside the lock.
        callback.onSuccess(1, channelData);
    }

    void onChannelData(Map<String, String> data) {
        for (ResultCallback<Map<String, String>> callback : take(data)) {
            callback.onSuccess(1, data);
        }
    }

    void onChannelDataFailed(String message) {
        for (ResultCallback<Map<String, String>> callback : take(null)) {
            callback.onFailure(0, message);
        }
    }

    /**
     * Stores the outcome and empties the queue under one lock, so each waiting callback is
     * answered once. After a failure the stored data is null, so later callers queue again until
     * data arrives.
     */
    private synchronized List<ResultCallback<Map<String, String>>> take(Map<String, String> data) {
        channelData = data;
        List<ResultCallback<Map<String, String>>> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        return callbacks;
    }
}

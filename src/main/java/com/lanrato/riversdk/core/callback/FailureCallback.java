package com.lanrato.riversdk.core.callback;

import java.util.Map;

/**
 * Callback handed to the game: a result with a code and a string map, and the show/dismiss of a
 * view the SDK opened.
 */
public interface FailureCallback {

    void onResult(int code, Map<String, String> data);

    void onViewShow();

    void onViewDismiss();
}

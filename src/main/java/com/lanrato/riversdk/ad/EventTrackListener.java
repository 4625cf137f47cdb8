/*
 * Receives the outcome of one tracked event as a string map, on success or failure.
 */
package com.lanrato.riversdk.ad;

import java.util.Map;

public interface EventTrackListener {

    void onEventTrackSuccess(Map<String, String> result);

    void onEventTrackFailure(Map<String, String> result);
}

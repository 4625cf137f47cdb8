package com.lanrato.riversdk.core.monitor.interceptor;

/**
 * Tells the monitor whether a loaded URL is one the SDK preloaded.
 */
public interface TrackNetworkInterceptor {
    boolean intercept(String url);
}

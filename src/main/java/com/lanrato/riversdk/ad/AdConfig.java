/*
 * Immutable settings handed to an ad platform's init: a key, the listener that receives
 * attribution results and a log level, all fixed at construction.
 */
package com.lanrato.riversdk.ad;

public class AdConfig {

    private final String devKey;
    private final AdListener listener;
    private final LogLevel logLevel;

    public AdConfig(String devKey, AdListener listener, LogLevel logLevel) {
        this.devKey = devKey;
        this.listener = listener;
        this.logLevel = logLevel;
    }

    public String getDevKey() {
        return devKey;
    }

    public AdListener getListener() {
        return listener;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }
}

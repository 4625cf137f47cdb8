/*
 * Log verbosity carried in AdConfig, ordered from most verbose to NONE.
 */
package com.lanrato.riversdk.ad;

public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR, NONE
}

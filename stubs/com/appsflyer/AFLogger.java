// Stand-in for the AppsFlyer attribution SDK (not served): the log levels AppsFlyerPlatform maps to.
package com.appsflyer;

public class AFLogger {

    public enum LogLevel {
        NONE, ERROR, WARNING, INFO, DEBUG, VERBOSE
    }
}

package com.lanrato.riversdk.common.log.writer;

import android.util.Log;

import com.lanrato.riversdk.common.log.LogHelper;

/**
 * Console (logcat) output of LogHelper in debug mode. Levels other than V..E (e.g. XML) print as D.
 */
public class DebugLogWriter {

    public static void print(int logLevel, String tag, String msg) {
        switch (logLevel) {
            case LogHelper.V:
                Log.v(tag, msg);
                break;
            case LogHelper.I:
                Log.i(tag, msg);
                break;
            case LogHelper.W:
                Log.w(tag, msg);
                break;
            case LogHelper.E:
                Log.e(tag, msg);
                break;
            default:
                Log.d(tag, msg);
                break;
        }
    }
}

package com.lanrato.riversdk.core.startup;

import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import com.lanrato.riversdk.common.log.LogHelper;

public class StartupHelper {
    private static final String TAG = "StartupHelper";

    /**
     * The last start-up step: logs how long the process took to get here.
     */
    public static void onInitFinished() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LogHelper.i(TAG, "SDK init finished " + (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime())
                    + "ms after process start");
        } else {
            LogHelper.i(TAG, "SDK init finished");
        }
    }
}

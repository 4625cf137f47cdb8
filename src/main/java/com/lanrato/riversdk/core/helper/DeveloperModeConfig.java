/*
 * Reports whether the host app is a debuggable build by testing FLAG_DEBUGGABLE in its
 * ApplicationInfo flags; it gives false while RiverSDKApplicationProxy has no context.
 */
package com.lanrato.riversdk.core.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.lanrato.riversdk.core.RiverSDKApplicationProxy;

public class DeveloperModeConfig {

    /**
     * True in a debuggable build of the game.
     */
    public static boolean isDeveloperMode() {
        Context context = RiverSDKApplicationProxy.getContext();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}

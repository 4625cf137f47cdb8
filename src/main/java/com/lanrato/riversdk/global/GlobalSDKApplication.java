/*
 * Application hook for the global SDK: it runs the base class's creation logic first, then calls
 * initDebug with the "RiverSDK_GLOBAL" tag.
 */
package com.lanrato.riversdk.global;

import android.content.Context;

import com.lanrato.riversdk.core.app.BaseSDKApplication;

public class GlobalSDKApplication extends BaseSDKApplication {
    public static final String TAG = "GlobalSDKApplication";

    @Override
    public void onCreate(final Context context) {
        super.onCreate(context);
        initDebug(context, "RiverSDK_GLOBAL");
    }
}

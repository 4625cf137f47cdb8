/*
 * Startup task that hands the Router its context, whose application context is given to routed
 * services created without one.
 */
package com.lanrato.riversdk.global.task;

import android.content.Context;

import com.lanrato.riversdk.core.ignite.SDKTask;
import com.lanrato.riversdk.global.GlobalSDKApi;
import com.lanrato.riversdk.router.Router;

public class RouterInitTask extends SDKTask {

    private static final String TAG = "RouterInitTask";

    private Context context;
    private GlobalSDKApi sdkApi;

    public RouterInitTask(Context context, GlobalSDKApi sdkApi) {
        super(TAG);
        this.context = context;
        this.sdkApi = sdkApi;
    }

    /**
     * Routes (brand, language, privacy dialog, store and sign-in handlers) resolve from here on.
     */
    @Override
    public void execute() {
        Router.getInstance().init(context);
    }
}

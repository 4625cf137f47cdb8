/*
 * Lets the game's Application host the SDK. The host must call onProxyAttachBaseContext before
 * onProxyCreate, because onProxyCreate reads the stored base context. onProxyCreate stores the
 * Application in a static field, registers the Activity tracker and starts the SDK application if
 * that class can be created. The static getters then serve the rest of the SDK.
 */
package com.lanrato.riversdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.component.ComponentFactory;
import com.lanrato.riversdk.core.app.BaseSDKApplication;
import com.u8.sdk.IApplicationListener;

import java.lang.ref.WeakReference;

/**
 * The SDK's hook into the game's Application (listed as a U8 application proxy): it keeps the
 * application context, follows which Activity is in front and starts the SDK application.
 */
public class RiverSDKApplicationProxy implements IApplicationListener {
    private static final String TAG = "RiverSDKApplicationProxy";
    private static final String SDK_APPLICATION = "com.lanrato.riversdk.global.GlobalSDKApplication";

    private static Context appContext;
    /**
     * Starts as an empty reference, so getCurrentActivity returns null rather than throwing before
     * any Activity appears. Being weak, it does not keep a finished Activity reachable.
     */
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private Context baseContext;

    @Override
    public void onProxyAttachBaseContext(Context base) {
        // onProxyCreate depends on this field being set first.
        baseContext = base;
    }

    @Override
    public void onProxyCreate() {
        // The application context is cast to Application, which registering lifecycle callbacks
        // requires.
        Application application = (Application) baseContext.getApplicationContext();
        appContext = application;
        application.registerActivityLifecycleCallbacks(new ActivityTracker());
        // The SDK application is built from its class name. When ComponentFactory returns null,
        // only the log line is written and nothing is started.
        BaseSDKApplication sdkApplication = (BaseSDKApplication) ComponentFactory.createInstance(SDK_APPLICATION);
        LogHelper.d(TAG, "onProxyCreate sdkApplication=" + sdkApplication);
        if (sdkApplication != null) {
            sdkApplication.onCreate(application);
        }
    }

    @Override
    public void onProxyConfigurationChanged(Configuration config) {
    }

    /**
     * The Activity created or resumed last and not yet destroyed; null if there is none.
     */
    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public static Context getContext() {
        return appContext;
    }

    private static class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Creation counts as well as resume, so a new Activity becomes current before it
            // reaches onResume.
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Only the tracked Activity clears the reference; destroying one in the background
            // leaves the current one in place.
            if (currentActivity.get() == activity) {
                currentActivity = new WeakReference<>(null);
            }
        }
    }
}

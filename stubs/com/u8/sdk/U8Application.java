// Stand-in for the U8 framework's application class: it builds the application proxies that the manifest's
// <meta-data android:name="U8_APPLICATION_PROXY_NAME"> names (comma-separated class names with a no-arg
// constructor, implementing IApplicationListener) and hands them the application's start and config changes.
package com.u8.sdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class U8Application extends Application {
    private static final String TAG = "U8Application";
    private static final String PROXY_NAME = "U8_APPLICATION_PROXY_NAME";
    private final List<IApplicationListener> proxies = new ArrayList<IApplicationListener>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        for (String name : proxyNames(base)) {
            try {
                IApplicationListener proxy = (IApplicationListener) Class.forName(name.trim()).newInstance();
                proxy.onProxyAttachBaseContext(base);
                proxies.add(proxy);
            } catch (Exception e) {
                Log.e(TAG, "cannot build the application proxy " + name, e);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        for (IApplicationListener proxy : proxies) {
            proxy.onProxyCreate();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (IApplicationListener proxy : proxies) {
            proxy.onProxyConfigurationChanged(newConfig);
        }
    }

    private static String[] proxyNames(Context base) {
        try {
            Bundle metaData = base.getPackageManager()
                    .getApplicationInfo(base.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String names = metaData == null ? null : metaData.getString(PROXY_NAME);
            return names == null ? new String[0] : names.split(",");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no application info", e);
            return new String[0];
        }
    }
}

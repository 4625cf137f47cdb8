// Stand-in for the U8 framework: an application proxy, built by U8Application from the manifest's
// U8_APPLICATION_PROXY_NAME meta-data and told of the application's start.
package com.u8.sdk;

import android.content.Context;
import android.content.res.Configuration;

public interface IApplicationListener {
    void onProxyCreate();

    void onProxyAttachBaseContext(Context base);

    void onProxyConfigurationChanged(Configuration config);
}

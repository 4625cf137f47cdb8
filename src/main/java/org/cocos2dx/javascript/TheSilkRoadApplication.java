/*
 * Application subclass that installs MultiDex while the base context is being attached, then
 * starts Bugly crash reporting once the parent onCreate has finished.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.tencent.bugly.crashreport.CrashReport;
import com.u8.sdk.U8Application;

public class TheSilkRoadApplication extends U8Application {
    @Override
    public void attachBaseContext(Context base) {
        MultiDex.install(base);
        super.attachBaseContext(base);
    }
    @Override
    public void onCreate() {
        super.onCreate();


        // 初始化Bugly崩溃上报
        CrashReport.initCrashReport(getApplicationContext(),"YOUR_BUGLY_APP_ID",false);

    }
}

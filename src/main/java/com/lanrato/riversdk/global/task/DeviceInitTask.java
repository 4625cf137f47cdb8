/*
 * Startup task that requests the Firebase ID through FirebaseIdHelper and only logs a message once
 * the ID is ready.
 */
package com.lanrato.riversdk.global.task;

import android.content.Context;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.core.firebase.FirebaseIdHelper;
import com.lanrato.riversdk.core.ignite.SDKTask;

import java.lang.ref.WeakReference;

public class DeviceInitTask extends SDKTask {

    public static final String TAG = "FirebaseIdTask";

    // 避免内存泄漏，弱引用Context
    private WeakReference<Context> contextRef;

    public DeviceInitTask(Context context) {
        super(TAG);
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void execute() {
        // get() returns null once the context has been collected, and that null is passed straight
        // on to requestId.
        final Context context = contextRef.get();
        FirebaseIdHelper.requestId(context, new Runnable() {
            @Override
            public void run() {
                LogHelper.d(TAG, "firebase id ready");
            }
        });
    }
}

package com.lanrato.riversdk.global.task;

import android.content.Context;

import com.lanrato.riversdk.core.executor.TaskExecutorHolder;
import com.lanrato.riversdk.core.firebase.FirebaseIdHelper;
import com.lanrato.riversdk.core.ignite.SDKTask;
import com.lanrato.riversdk.core.ignite.TaskChain;

import java.lang.ref.WeakReference;

public class DeviceInitTask extends SDKTask {

    public static final String TAG = "FirebaseIdTask";

    // 避免内存泄漏，弱引用Context
    private WeakReference<Context> contextRef;

    /**
     * Only a weak reference is kept, so the task does not keep the context alive; execute may
     * therefore get null if it was collected.
     */
    public DeviceInitTask(Context context) {
        super(TAG);
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void execute() {
        final Context context = contextRef.get();
        FirebaseIdHelper.requestId(context, new Runnable() {
            @Override
            public void run() {
                //onFirebaseCallback 回调后再开启下一个任务
                TaskChain chain = TaskExecutorHolder.getInstance().createTaskChain();
                chain.addTask(new DeviceInitTask(context));
                chain.start();
            }
        });
    }
}

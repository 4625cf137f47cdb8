/*
 * Times tasks that SDKTask.run brackets with onTaskStart and onTaskFinish. Start times are kept
 * per task in a concurrent map, so tasks on several threads can be timed at once. A start at 1000
 * and a finish at 1250 log 250ms, and a finish with no recorded start logs 0.
 */
package com.lanrato.riversdk.core.ignite;

import android.os.SystemClock;

import com.lanrato.riversdk.common.log.LogHelper;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Logs how long each task of a chain took.
 */
public class TaskMonitor {
    private static final String TAG = "TaskMonitor";
    private final ConcurrentHashMap<SDKTask, Long> startTimes = new ConcurrentHashMap<>();

    public void onTaskStart(SDKTask task) {
        startTimes.put(task, SystemClock.elapsedRealtime());
        LogHelper.d(TAG, "task start: " + task.getTaskName() + " on " + Thread.currentThread().getName());
    }

    public void onTaskFinish(SDKTask task) {
        Long start = startTimes.remove(task);
        long cost = start == null ? 0 : SystemClock.elapsedRealtime() - start;
        LogHelper.d(TAG, "task finish: " + task.getTaskName() + " cost " + cost + "ms");
    }
}

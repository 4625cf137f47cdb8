package com.lanrato.riversdk.core.executor;

import com.lanrato.riversdk.core.ignite.TaskChain;

/**
 * Hands out the task chains the SDK starts its work with.
 */
public class TaskExecutorHolder {
    private static final TaskExecutorHolder INSTANCE = new TaskExecutorHolder();

    private TaskExecutorHolder() {
    }

    public static TaskExecutorHolder getInstance() {
        return INSTANCE;
    }

    public TaskChain createTaskChain() {
        return new TaskChain();
    }
}

package com.lanrato.riversdk.common.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs work on the main thread (posted through a main-looper Handler) or on a shared pool of
 * background threads.
 */
public class TaskExecutor {

    /**
     * Delay of executeDelayed, in milliseconds.
     */
    private static final long DEFAULT_DELAY = 3000;

    private static volatile TaskExecutor instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService workerPool = Executors.newCachedThreadPool();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    /**
     * Always posts, so it returns before the runnable runs even when called on the main thread.
     */
    public void runOnUiThread(Runnable r) {
        mainHandler.post(r);
    }

    public void runOnMainThread(Runnable r) {
        runOnUiThread(r);
    }

    public void executeOnMainThread(Runnable r) {
        runOnUiThread(r);
    }

    public void postDelayed(Runnable r, long delayMillis) {
        mainHandler.postDelayed(r, delayMillis);
    }

    public void execute(Runnable r) {
        workerPool.execute(r);
    }

    public void executeOnWorkThread(Runnable r) {
        execute(r);
    }

    public void runOnWorkerThread(Runnable r) {
        execute(r);
    }

    public void runOnBackground(Runnable r) {
        execute(r);
    }

    /**
     * Background thread: the task may block (e.g. sleep before exiting).
     */
    public void post(Runnable r) {
        execute(r);
    }

    public void executeDelayed(Runnable r) {
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                execute(r);
            }
        }, DEFAULT_DELAY, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the task on the given executor, or on the shared pool when it is null.
     */
    public <T> Future<T> submit(Callable<T> task, ExecutorService executor) {
        return (executor == null ? workerPool : executor).submit(task);
    }
}

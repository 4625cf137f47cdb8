package com.lanrato.riversdk.core.ignite;

import android.os.Process;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One step of the SDK start-up. A TaskChain runs it once every task it depends on has finished;
 * it then tells its listeners so the tasks waiting on it can be released.
 */
public abstract class SDKTask implements Runnable {
    private final String taskName;
    private final int priority;
    private final boolean runOnUiThread;
    private Integer threadPriority;
    private volatile boolean finished;
    private TaskMonitor monitor;
    private final List<SDKTask> afterTasks = new CopyOnWriteArrayList<>();
    private final Set<SDKTask> preTasks = ConcurrentHashMap.newKeySet();
    private final List<TaskExecuteListener> listeners = new CopyOnWriteArrayList<>();

    public SDKTask(String taskName) {
        this(taskName, 0, false);
    }

    /**
     * @param priority      among tasks released together, higher ones are queued first
     * @param runOnUiThread whether the chain runs this task on the main thread
     */
    public SDKTask(String taskName, int priority, boolean runOnUiThread) {
        this.taskName = taskName;
        this.priority = priority;
        this.runOnUiThread = runOnUiThread;
    }

    public abstract void execute();

    @Override
    public void run() {
        if (threadPriority != null && !runOnUiThread) {
            Process.setThreadPriority(threadPriority);
        }
        if (monitor != null) {
            monitor.onTaskStart(this);
        }
        execute();
        finished = true;
        if (monitor != null) {
            monitor.onTaskFinish(this);
        }
        for (TaskExecuteListener listener : listeners) {
            listener.onTaskFinished(this);
        }
    }

    /**
     * A android.os.Process THREAD_PRIORITY_* value, applied to the background thread the task runs on.
     */
    public void setThreadPriority(int threadPriority) {
        this.threadPriority = threadPriority;
    }

    public String getTaskName() {
        return taskName;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean runOnUiThread() {
        return runOnUiThread;
    }

    public boolean hasNext() {
        return !afterTasks.isEmpty();
    }

    public void registerTaskExecuteListener(TaskExecuteListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setMonitor(TaskMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * next runs only after this task; this task becomes one of next's pre-tasks.
     */
    public void addAfterTask(SDKTask next) {
        if (next == null || next == this || afterTasks.contains(next)) {
            return;
        }
        afterTasks.add(next);
        next.preTasks.add(this);
    }

    public List<SDKTask> getAfterTasks() {
        return afterTasks;
    }

    public Collection<SDKTask> getPreTasks() {
        return preTasks;
    }

    @Override
    public String toString() {
        return "SDKTask[" + taskName + "]";
    }
}

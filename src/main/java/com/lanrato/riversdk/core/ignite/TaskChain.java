/*
 * Builds a dependency graph of SDKTask objects and runs it: addTask makes a task current, and the
 * dependsOn calls that follow place it behind unfinished tasks. start or run moves each task that
 * gained no dependency into readyQueue and dispatches one to the UI or a background thread. A
 * finished task comes back through onTaskFinished, which drops it from the shared taskMap, queues
 * its after-tasks whose pre-tasks are all done, and dispatches the next queued task. The needed
 * order is addTask followed by its dependsOn calls, repeated per task, then start.
 */
package com.lanrato.riversdk.core.ignite;

import android.text.TextUtils;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.common.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class TaskChain implements TaskExecuteListener {
    private static final String TAG = "IgniterManager";
    private List<TaskExecuteListener> listeners = new ArrayList<>();

    private SDKTask currentTask; //当前被依赖的目标任务
    /**
     * True once the current task has been placed behind at least one unfinished task; such a task
     * is not put in pendingTasks and enters readyQueue only when removeDependency frees it.
     */
    private AtomicBoolean dependencyAdded = new AtomicBoolean(false);
    private ConcurrentLinkedQueue<SDKTask> readyQueue = new ConcurrentLinkedQueue<>();
    private List<SDKTask> pendingTasks = new ArrayList<>();
    // Shared by all chains, so a task can wait on a task another chain runs (dependsOnTaskNamed).
    private static final ConcurrentHashMap<String, SDKTask> taskMap = new ConcurrentHashMap<>();
    private TaskMonitor monitor = new TaskMonitor();

    public TaskChain() {
    }

    public TaskChain addTask(SDKTask target) {
        if(target == null) {
            LogHelper.e(TAG, "target task is null!!!");
            return this;
        }
        // Must run before currentTask is replaced, otherwise the previous task, if it had no
        // dependency, would never reach the ready queue.
        addCurrentToPending();
        target.registerTaskExecuteListener(this);
        target.setMonitor(monitor);
        dependencyAdded.set(false);
        currentTask = target;
        // Keyed by name, so adding a second task with the same name replaces the first in the map.
        taskMap.put(target.getTaskName(), target);
        return this;
    }

    public TaskChain dependsOn(SDKTask target) {
        if(currentTask == null) {
            LogHelper.e(TAG, "please add a task first!!!");
            return this;
        }
        if(target == null) {
            LogHelper.e(TAG, "target task is null!!!");
            return this;
        }
        // ConcurrentHashMap.contains checks values, so this asks whether the task is still
        // registered; finished tasks have been removed in onTaskFinished.
        if(!taskMap.contains(target)) {
            LogHelper.e(TAG, "the dependsOn task[" + target.getTaskName() + "] is finished!!!");
            return this;
        }
        // A registered but finished task adds no edge, leaving currentTask free to start with the
        // pending tasks.
        if(!target.isFinished()) {
            target.addAfterTask(currentTask);
            dependencyAdded.set(true);
        }
        return this;
    }

    public TaskChain dependsOnAll(SDKTask... targets) {
        if(currentTask == null) {
            LogHelper.e(TAG, "please add a task first!!!");
            return this;
        }
        if(targets == null || targets.length == 0) {
            LogHelper.e(TAG, "target tasks is empty!!!");
            return this;
        }
        for(SDKTask task : targets) {
            // Bad entries are skipped rather than aborting: with targets A (unfinished) and null,
            // only A gains currentTask as an after-task.
            if(task == null || !taskMap.contains(task)) {
                LogHelper.e(TAG, "the dependsOn task[" + StringUtils.valueOf(task) + "] is null or finished!!!");
                continue;
            }
            if (!task.isFinished()) {
                task.addAfterTask(currentTask);
                dependencyAdded.set(true);
            }
        }
        return this;
    }

    public TaskChain dependsOnTaskNamed(String taskName) {
        if(currentTask == null) {
            LogHelper.e(TAG, "please add a task first!!!");
            return this;
        }
        // Name lookup works across chains because taskMap is static; an empty, unknown or already
        // removed name adds no dependency.
        if(!TextUtils.isEmpty(taskName) && taskMap.containsKey(taskName)) {
            SDKTask target = taskMap.get(taskName);
            if(target != null && !target.isFinished()) {
                target.addAfterTask(currentTask);
                dependencyAdded.set(true);
            }
        } else {
            LogHelper.w(TAG, "taskName["+taskName+"] target task finished!!!");
        }
        return this;
    }

    /** 当前TaskNode没有被其他任务依赖
     * 当前TaskNode加入到独立任务节点列表中
     */
    private void addCurrentToPending() {
        if(!dependencyAdded.get() && currentTask != null) {
            pendingTasks.add(currentTask);
        }
    }

    public void start() {
        addCurrentToPending();
        //将独立的任务加入到任务执行队列中
        readyQueue.addAll(pendingTasks);
        pendingTasks.clear();
        currentTask = null;
        executeNext();
    }

    /**
     * Dispatches at most one task per call; the rest wait until onTaskFinished calls this again,
     * so after start one queued task is dispatched per finished task.
     */
    private void executeNext() {
        if(readyQueue.isEmpty()) {
            return;
        }
        SDKTask task = readyQueue.poll();
        if(task != null) {
            if(task.runOnUiThread()) {
                TaskExecutor.getInstance().runOnUiThread(task);
            } else {
                TaskExecutor.getInstance().runOnBackground(task);
            }
        }
    }

    public void run() {
        addCurrentToPending();
        //将独立的任务加入到任务执行队列中
        readyQueue.addAll(pendingTasks);
        pendingTasks.clear();
        currentTask = null;
        executeNext();
    }

    public SDKTask findTask(String taskName) {
        if(!TextUtils.isEmpty(taskName) && taskMap.containsKey(taskName)) {
            return taskMap.get(taskName);
        }
        return null;
    }

    public void addListener(TaskExecuteListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TaskExecuteListener listener) {
        if(listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onTaskFinished(SDKTask task) {
        LogHelper.e(TAG, "onTaskFinished task=" + task.getTaskName());
        if(!listeners.isEmpty()) {
            for(TaskExecuteListener listener : listeners) {
                listener.onTaskFinished(task);
            }
        }
        // Removing the task here makes later dependsOn and dependsOnTaskNamed calls treat it as
        // finished.
        if(taskMap.containsKey(task.getTaskName())) {
            taskMap.remove(task.getTaskName());
        }
        if(task.hasNext()) {
            //如果上一任务结束后，有后续依赖的任务，则去除后续任务的对该已完成任务的依赖关系
            //如果后续任务没有任何其他依赖了，则将后续任务加入到待执行的任务队列中
            TaskHelper.sortTasks(task.getAfterTasks());
            for(SDKTask nextTask : task.getAfterTasks()) {
                removeDependency(task, nextTask);
            }
        }
        //执行队列中的下一个任务
        executeNext();
    }

    public synchronized void removeDependency(SDKTask preTask, SDKTask nextTask) {
        // A task with no pre-tasks left has already been queued or never waited, so returning
        // early avoids offering it twice; with preTasks {A, B}, A finishing leaves {B}, and B
        // finishing empties the set and queues the task.
        if(nextTask.getPreTasks().isEmpty()) {
            return;
        }
        nextTask.getPreTasks().remove(preTask);
        if(nextTask.getPreTasks().isEmpty()) {
            readyQueue.offer(nextTask);
        }
    }

    protected void clear() {
        listeners.clear();
        // taskMap is static, so this also forgets tasks registered by every other chain.
        taskMap.clear();
        readyQueue.clear();
    }
}

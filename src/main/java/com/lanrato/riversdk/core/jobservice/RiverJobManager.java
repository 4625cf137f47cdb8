/*
 * Schedules RiverJob work through the platform JobScheduler and hands it back when the system
 * starts RiverJobService. scheduleJob derives a job id from the job's name, stores the job object
 * in an in-memory map under that id, and then submits a JobInfo built from the RiverJobInfo
 * settings. runJob, called by the service, takes the job out of that map and runs it on a work or
 * main thread through TaskExecutor. init is meant to be called first with a Context. When it was
 * not called, or the device is below Lollipop, the context falls back lazily to the current
 * activity's application context.
 */
package com.lanrato.riversdk.core.jobservice;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.SparseArray;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.TaskExecutor;
import com.lanrato.riversdk.core.RiverSDKApplicationProxy;

/**
 * Job实现任务的调度管理器
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RiverJobManager {
    private final static String TAG = "RiverJobManager";
    private ComponentName jobComponent;
    private JobScheduler jobScheduler;
    private Context context;
    /**
     * Maps job id to the job waiting to run. An entry lives from scheduling until runJob takes it
     * or cancelAllJobs clears it, and its presence blocks rescheduling the same id.
     */
    private SparseArray<RiverJob> pendingJobs = new SparseArray<RiverJob>();
    private volatile static RiverJobManager instance = null;

    /**
     * Double-checked locking on a volatile field, so only one manager is created even when threads
     * race on first use.
     */
    public static RiverJobManager getInstance() {
        if (instance == null) {
            synchronized (RiverJobManager.class) {
                if (instance == null) {
                    instance = new RiverJobManager();
                }
            }
        }
        return instance;
    }

    private RiverJobManager() {
    }

    public void init(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Keeps the application context rather than the caller's, so the singleton does not
            // hold on to an activity.
            this.context = context.getApplicationContext();
            jobScheduler = (JobScheduler) this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobComponent = new ComponentName(this.context, RiverJobService.class);
        }
    }

    /**
     * Lazy fallbacks for the fields init sets. They stay null when neither init nor a current
     * activity has supplied a context, and scheduleJob then does nothing.
     */
    private ComponentName getJobComponent() {
        if (jobComponent == null) {
            if (getContext() != null) {
                jobComponent = new ComponentName(getContext(), RiverJobService.class);
            }
        }
        return jobComponent;
    }

    private Context getContext() {
        if (context == null) {
            if (RiverSDKApplicationProxy.getCurrentActivity() != null) {
                context=RiverSDKApplicationProxy.getCurrentActivity().getApplicationContext();
            }
        }
        return context;
    }

    private JobScheduler getJobScheduler() {
        if (jobScheduler == null) {
            if (getContext() != null) {
                // getContext() in the condition has already filled the context field, so reading
                // the field directly here is non-null.
                jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            }
        }
        return jobScheduler;
    }


    /**
     * Synchronized so two calls for the same job cannot both pass the pending check and schedule
     * the same id twice.
     */
    public synchronized void scheduleJob(RiverJobInfo job, RiverJob.OnScheduleFailedListener listener) {
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
           return;
        }
        if (job == null || job.getJob() == null) {
            return;
        }
        if(getJobComponent()==null||getJobScheduler()==null){
            return;
        }
        // Jobs with the same name, or names whose hash codes collide, share one id, so the second
        // is treated as already pending.
        int jobId=job.getJob().getName().hashCode();
        // A duplicate returns silently, and the failure listener is not called.
        if(pendingJobs.get(jobId)!=null){
            return;
        }
        JobInfo.Builder builder = new JobInfo.Builder(jobId, getJobComponent());
        // Zero means not set, so the builder keeps its defaults. A latency of 0 therefore cannot
        // be requested explicitly.
        if(job.getMinimumLatency()!=0){
            builder.setMinimumLatency(job.getMinimumLatency());
        }
        if(job.getOverrideDeadline()!=0){
            builder.setOverrideDeadline(job.getOverrideDeadline());
        }
        // Network type 1 maps to an unmetered network. Every other value, including 0, maps to any
        // network.
        if(job.getNetworkType()==1){
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        }else{
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }
        builder.setRequiresCharging(job.isRequiresCharging());
        if(job.getExtras()!=null&&job.getExtras().size()>0){
            builder.setExtras(job.getExtras());
        }
        // Registered before schedule(), so the entry already exists whenever the service starts
        // the job. It is removed again on failure so the same name can be scheduled later.
        pendingJobs.put(jobId,job.getJob());
        LogHelper.d(TAG,"Scheduling job");
        // schedule() returns JobScheduler.RESULT_FAILURE (0) when the job could not be scheduled
        if (getJobScheduler().schedule(builder.build()) <= JobScheduler.RESULT_FAILURE) {
            pendingJobs.remove(jobId);
            if(listener!=null){
                listener.onScheduleFailed();
            }
        }
    }

    /**
     * Called from RiverJobService.onStartJob. Removing the entry makes each scheduled instance run
     * once. An id with no entry returns without calling the listener.
     */
    public void runJob(JobParameters parameters, RiverJob.OnJobFinishedListener listener) {
        RiverJob job=pendingJobs.get(parameters.getJobId());
        if(job==null){
            return;
        }
        pendingJobs.remove(parameters.getJobId());
        executeJob(job,listener);
    }

    private void executeJob(RiverJob job, RiverJob.OnJobFinishedListener listener) {
        // The listener is attached before dispatch so the job can report completion back to the
        // service.
        job.setListener(listener);
        if(job.runOnWorkThread()) {
            TaskExecutor.getInstance().executeOnWorkThread(job);
        }else {
            TaskExecutor.getInstance().executeOnMainThread(job);
        }
    }

    /**
     * cancelAll cancels every job this app has scheduled, not only RiverJob ones. The map is
     * cleared only if that call did not throw.
     */
    public void cancelAllJobs(){
        if(getJobScheduler()==null){
            return;
        }
        try {
            getJobScheduler().cancelAll();
            pendingJobs.clear();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}

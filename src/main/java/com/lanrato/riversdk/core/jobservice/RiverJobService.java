/*
 * The service the system starts for jobs scheduled by RiverJobManager. Returning true keeps each
 * job running until the listener calls jobFinished without rescheduling. A stopped job is not
 * rescheduled either.
 */
package com.lanrato.riversdk.core.jobservice;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RiverJobService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        RiverJobManager.getInstance().runJob(params, new RiverJob.OnJobFinishedListener() {
            @Override
            public void onFinished() {
                jobFinished(params, false);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}

/*
 * Wraps the upload in a RiverJob that RiverJobManager schedules with an unmetered-network
 * condition. When the job executes, it builds a WifiUploadHandler from the captured upload info
 * and config and runs it on the job's own thread. If scheduling fails, no upload happens and the
 * shared upload state becomes 4, failed.
 */
package com.lanrato.riversdk.core.logupload;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.core.jobservice.RiverJob;
import com.lanrato.riversdk.core.jobservice.RiverJobInfo;
import com.lanrato.riversdk.core.jobservice.RiverJobManager;
import com.lanrato.riversdk.core.logupload.db.UploadInfo;
import com.lanrato.riversdk.core.logupload.model.UploadConfig;

/**
 * Puts a wifi-only upload off to a job that runs once an unmetered network is there.
 */
public class WifiUploadScheduler {
    private static final String TAG = "WifiUploadScheduler";
    private static final String JOB_NAME = "river_wifi_log_upload";
    private static final int NETWORK_UNMETERED = 1;

    public static void schedule(final UploadInfo uploadInfo, final UploadConfig uploadConfig) {
        RiverJob job = new RiverJob() {
            @Override
            public String getName() {
                return JOB_NAME;
            }

            @Override
            protected void execute() {
                // run is called directly, so execute returns only once the upload has finished or
                // given up.
                WifiUploadHandler handler = new WifiUploadHandler();
                handler.setUploadInfo(uploadInfo);
                handler.setUploadConfig(uploadConfig);
                handler.run();
            }
        };
        RiverJobManager.getInstance().scheduleJob(new RiverJobInfo(job, 0, 0, NETWORK_UNMETERED, false, null),
                new RiverJob.OnScheduleFailedListener() {
                    @Override
                    public void onScheduleFailed() {
                        LogHelper.w(TAG, "wifi upload could not be scheduled");
                        UploadHandler.setState(4);
                    }
                });
    }
}

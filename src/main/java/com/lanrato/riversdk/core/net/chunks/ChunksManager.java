package com.lanrato.riversdk.core.net.chunks;

import android.content.Context;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.TaskExecutor;
import com.lanrato.riversdk.core.logupload.LogZipHandler;
import com.lanrato.riversdk.core.logupload.UploadHandler;
import com.lanrato.riversdk.core.logupload.db.LogDao;

/**
 * Starts the chunked log upload: opens the upload records and, unless an upload is running, asks
 * the server on a worker thread whether logs are wanted and sends them.
 */
public class ChunksManager {
    private static final String TAG = "ChunksManager";

    public static void init(Context context) {
        LogDao.init(context);
        if (UploadHandler.isRunning()) {
            LogHelper.d(TAG, "log upload already running");
            return;
        }
        TaskExecutor.getInstance().executeOnWorkThread(new LogZipHandler());
    }
}

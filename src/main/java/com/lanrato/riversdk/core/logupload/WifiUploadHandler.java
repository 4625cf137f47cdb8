/*
 * Runs deferred Wi-Fi uploads: it continues the upload info already set on the handler, or else
 * resumes the first stored record that is incomplete, has an id and a path, and has mode 1. Server
 * config is fetched only when none is set. With nothing to upload, it marks the shared handler
 * finished with state 3.
 */
package com.lanrato.riversdk.core.logupload;

import android.util.Log;

import com.lanrato.riversdk.core.logupload.db.LogDao;
import com.lanrato.riversdk.core.logupload.db.UploadInfo;
import com.lanrato.riversdk.core.logupload.model.UploadResponse;
import com.lanrato.riversdk.core.net.chunks.ChunkRequest;

import java.util.List;

public class WifiUploadHandler extends UploadHandler {

    private static final String TAG = "WIFIUploadHandler";

    @Override
    protected void handleUpload(ChunkRequest request) throws Exception {
        if (getRetryCount() > 0) {
            super.handleUpload(request);
            return;
        }
        UploadInfo uploadInfo = getUploadInfo();
        // An upload info already set on this handler is sent as a new upload.
        if (uploadInfo != null) {
            request.setFileName(uploadInfo.getFileName());
            request.setFilePath(uploadInfo.getFilePath());
            request.setNewUpload(true);
            uploadWithConfig(request);
            return;
        }

        UploadInfo localUploadInfo = findWifiUploadRecord(request);
        if (localUploadInfo != null) {
            uploadWithConfig(request);
            return;
        }
        // With no preset info and no matching record, nothing is uploaded and the shared state
        // becomes 3.
        UploadHandler.setFinished(true);
        UploadHandler.setState(3);
    }

    private void uploadWithConfig(ChunkRequest request) throws Exception{
        // The server is asked only when no config is held; a failed response still lets the upload
        // proceed without config.
        if (getUploadConfig() == null) {
            final UploadResponse uploadResponse = UploadRequestFactory.requestUpload("");
            if (uploadResponse.isSuccess()) {
                setUploadConfig(uploadResponse.getConfig());
            }
        }
        super.handleUpload(request);
    }

    private UploadInfo findWifiUploadRecord(ChunkRequest request) {
        List<UploadInfo> records = LogDao.getInstance().listRecords();
        if (records == null || records.size() == 0) {
            return null;
        }
        // 只处理带有uploadId的上传文件
        for (UploadInfo uploadInfo : records) {
            // Unlike LogZipHandler's scan, records that don't match are skipped without being
            // deleted.
            if (uploadInfo.isComplete() || !uploadInfo.hasRequiredFields() || !(uploadInfo.getMode() == 1)) {
                continue;
            }

            Log.e(TAG, "getLocalWifiUploadInfo uploadInfo=" + uploadInfo.toString());
            setUploadInfo(uploadInfo);
            request.setFileName(uploadInfo.getFileName());
            request.setFilePath(uploadInfo.getFilePath());
            request.setNewUpload(false);
            return uploadInfo;
        }

        return null;
    }
}

/*
 * Runs a resumable chunked upload of one log file on whatever thread calls run, retrying after
 * ordinary failures. setUploadInfo must be called before run. Before each attempt, handleUpload
 * points the shared ChunkRequest at the first unsent byte and adds the signed common parameters
 * plus the upload's id, token and part count. sendChunk numbers each chunk, checks the server's
 * reply, and records the finished part and any new token both in uploadInfo and in LogDao. A
 * complete upload deletes its LogDao record and the file; the static state and finished flags are
 * shared by all instances.
 */
package com.lanrato.riversdk.core.logupload;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.FileUtils;
import com.lanrato.riversdk.core.logupload.db.LogDao;
import com.lanrato.riversdk.core.logupload.db.UploadInfo;
import com.lanrato.riversdk.core.logupload.model.UploadConfig;
import com.lanrato.riversdk.core.net.chunks.ChunkRequest;
import com.lanrato.riversdk.core.net.chunks.upload.ChunkUploadHandler;

import org.json.JSONObject;

/**
 * Runs one log upload with up to MAX_RETRY retries. Each chunk is sent with the upload's id, token
 * and part number; a chunk the server accepts is recorded in LogDao so an interrupted upload
 * resumes after it.
 */
public abstract class UploadHandler extends ChunkUploadHandler implements Runnable {
    private static final String TAG = "UploadHandler";
    private static final int MAX_RETRY = 3;

    /**
     * 1 uploading, 2 uploaded, 3 nothing to upload, 4 failed, -1 waiting for wifi.
     */
    private static volatile int state;
    /**
     * Starts true, so isRunning is false before any upload begins; run clears it, and its finally
     * sets it back on every exit.
     */
    private static volatile boolean finished = true;

    protected boolean waitingForWifi;
    /**
     * Kept across the loop passes of one run, so with MAX_RETRY 3 the upload is tried at most four
     * times. Failures at counts 0, 1 and 2 raise the count, and a fourth failure at count 3 ends
     * with state 4.
     */
    private int retryCount;
    private UploadInfo uploadInfo;
    private UploadConfig uploadConfig;

    public static void setState(int newState) {
        LogHelper.d(TAG, "state " + state + " -> " + newState);
        state = newState;
    }

    public static void setFinished(boolean isFinished) {
        finished = isFinished;
    }

    public static boolean isRunning() {
        return !finished;
    }

    @Override
    public void run() {
        setFinished(false);
        setState(1);
        // One request object serves all attempts. Its new-upload flag, cleared after the first
        // accepted chunk, tells later attempts to resume rather than restart.
        ChunkRequest request = new ChunkRequest(UploadRequestFactory.getUploadUrl());
        try {
            while (true) {
                try {
                    handleUpload(request);
                    return;
                } catch (FileNotExistsException | ServerReturnException e) {
                    LogHelper.d(TAG, "upload stopped: " + e.getMessage());
                    setState(4);
                    return;
                } catch (Exception e) {
                    LogHelper.e(TAG, "upload failed (retry " + retryCount + "): " + e);
                    if (retryCount >= MAX_RETRY) {
                        setState(4);
                        return;
                    }
                    retryCount++;
                }
            }
        } finally {
            setFinished(true);
        }
    }

    @Override
    protected void handleUpload(ChunkRequest request) throws Exception {
        // Resumes after the last recorded part: with 3 finished parts and a 1024-byte buffer,
        // reading starts at byte 3072.
        request.setSeekPosition(request.isNewUpload() ? 0 : (long) uploadInfo.getFinishedParts() * getBufferSize());
        request.getFormParams().putAll(UploadRequestFactory.buildCommonParams());
        request.getFormParams().put("uploadId", uploadInfo.getUploadId());
        request.getFormParams().put("token", uploadInfo.getToken());
        request.getFormParams().put("totalParts", String.valueOf(uploadInfo.getTotalParts()));
        super.handleUpload(request);
        LogHelper.d(TAG, "uploaded " + uploadInfo.getFilePath());
        LogDao.getInstance().deleteRecord(uploadInfo.getUploadId());
        FileUtils.deleteFile(uploadInfo.getFilePath());
        setState(2);
    }

    @Override
    protected void sendChunk(byte[] bytes, ChunkRequest chunk) throws Exception {
        // Part numbers start at 1: a chunk starting at byte 2048 with a 1024-byte buffer is part
        // 3.
        int part = (int) (chunk.getStart() / getBufferSize()) + 1;
        chunk.getFormParams().put("partNumber", String.valueOf(part));
        super.sendChunk(bytes, chunk);
        JSONObject result = new JSONObject(responseBody);
        // A missing or non-1 result throws ServerReturnException, which run does not retry, and
        // nothing is recorded for this part.
        if (result.optInt("result") != 1) {
            throw new ServerReturnException(result.optString("msg"));
        }
        chunk.setNewUpload(false);
        // Progress is saved only after the server accepts the part. A resume therefore resends any
        // part whose reply never arrived.
        uploadInfo.setFinishedParts(part);
        LogDao.getInstance().updateFinishedParts(uploadInfo.getUploadId(), part);
        JSONObject data = result.optJSONObject("data");
        String token = data == null ? "" : data.optString("token");
        // Adopts a new token from the reply for the remaining chunks and for any later resume. An
        // empty or unchanged token leaves the stored one as it is.
        if (!token.isEmpty() && !token.equals(uploadInfo.getToken())) {
            uploadInfo.setToken(token);
            chunk.getFormParams().put("token", token);
            LogDao.getInstance().updateToken(uploadInfo.getUploadId(), token);
        }
    }

    public int getRetryCount() {
        return retryCount;
    }

    public UploadInfo getUploadInfo() {
        return uploadInfo;
    }

    public void setUploadInfo(UploadInfo uploadInfo) {
        this.uploadInfo = uploadInfo;
    }

    public UploadConfig getUploadConfig() {
        return uploadConfig;
    }

    public void setUploadConfig(UploadConfig uploadConfig) {
        this.uploadConfig = uploadConfig;
    }
}

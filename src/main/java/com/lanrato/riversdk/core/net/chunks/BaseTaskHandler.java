/*
 * Uploads a file in consecutive chunks. handleUpload checks that the file exists and picks the
 * start offset, then calls openSource once. It then loops readChunk, getLastReadLength and
 * sendChunk, moving the request's range and seek position forward after each send. Subclasses
 * supply the source, the reads and the sends, and say whether resuming and ranges are possible.
 * cancel can come from another thread and stops the loop before its next read. All handlers share
 * one lazily built OkHttpClient.
 */
package com.lanrato.riversdk.core.net.chunks;

import com.lanrato.riversdk.common.log.LogHelper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The chunk loop: opens the source at the request's seek position, then reads and sends one chunk
 * after another until the source ends or the task is cancelled.
 */
public abstract class BaseTaskHandler {
    private static final String TAG = "BaseTaskHandler";

    private static OkHttpClient client;

    protected ChunkRequest config;
    /**
     * Volatile so that a cancel from another thread is seen by the upload loop.
     */
    private volatile boolean cancelled;
    private long totalBytesSent;

    protected abstract boolean isResumable();

    protected abstract boolean isRangeSupported();

    protected abstract void openSource(ChunkRequest chunk) throws Exception;

    protected abstract byte[] readChunk(ChunkRequest chunk) throws IOException;

    protected abstract void sendChunk(byte[] bytes, ChunkRequest chunk) throws Exception;

    /**
     * In KB.
     */
    protected abstract int getChunkSize();

    protected abstract int getLastReadLength();

    protected abstract long getFileLength();

    protected void handleUpload(ChunkRequest request) throws Exception {
        config = request;
        if (!request.getFile().isFile()) {
            throw new FileNotExistsException(request.getFile() + " does not exist");
        }
        // Without both resume and range support the upload restarts from byte 0, whatever offset
        // the request carried.
        if (!isResumable() || !isRangeSupported()) {
            request.setSeekPosition(0);
        }
        try {
            openSource(request);
            long position = request.getSeekPosition();
            while (!cancelled) {
                byte[] bytes = readChunk(request);
                int length = getLastReadLength();
                // A read of zero or fewer bytes counts as the end of the source, and that read's
                // bytes are not sent.
                if (length <= 0) {
                    break;
                }
                // The end is exclusive. For example, at position 2048 with 1024 bytes read, the
                // range is 2048 to 3072 and the next position is 3072.
                request.setRange(position, position + length);
                sendChunk(bytes, request);
                position += length;
                totalBytesSent += length;
                // The seek position moves only after sendChunk returns. If the send throws, the
                // request still points at the start of the failed chunk.
                request.setSeekPosition(position);
            }
            if (cancelled) {
                throw new IOException("upload cancelled");
            }
        } finally {
            // Runs on success, on cancel and on failure, so the sent count is back to zero once
            // handleUpload returns.
            reset();
        }
    }

    public void cancel() {
        cancelled = true;
    }

    protected void reset() {
        totalBytesSent = 0;
    }

    protected long getTotalBytesSent() {
        return totalBytesSent;
    }

    protected int getBufferSize() {
        // Converts the KB chunk size to bytes. For example, 512 gives 524288.
        return getChunkSize() * 1024;
    }

    /**
     * Synchronized so that concurrent first calls build a single client. It uses a 15 s connect
     * timeout and 60 s write and read timeouts.
     */
    protected static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();
        }
        return client;
    }

    protected void onBytesSent(int length) {
        LogHelper.d(TAG, "sent " + getTotalBytesSent() + "/" + getFileLength());
    }

    public static class FileNotExistsException extends Exception {
        public FileNotExistsException(String message) {
            super(message);
        }
    }

    public static class ServerReturnException extends Exception {
        public ServerReturnException(String message) {
            super(message);
        }
    }
}

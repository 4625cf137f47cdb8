/*
 * Describes one chunked upload: the target URL, the file path and name, the form fields and
 * headers, and the upload progress. The progress is the seek position and the range of the current
 * chunk, both of which handleUpload rewrites for every chunk. The form and header maps are the
 * request's own maps, so callers fill them through the getters.
 */
package com.lanrato.riversdk.core.net.chunks;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One file sent in chunks: where it goes, which file, and the range of the chunk being sent.
 */
public class ChunkRequest {
    private final String url;
    private final Map<String, String> formParams = new HashMap<>();
    private final Map<String, String> headers = new HashMap<>();
    private String fileName;
    private String filePath;
    private boolean newUpload;
    /**
     * Offset the next read starts from. It is forced to 0 when the handler cannot resume.
     */
    private long seekPosition;
    private long start;
    private long end;

    public ChunkRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public File getFile() {
        // Builds a new File on each call, so setFilePath must come first. new File(null) throws
        // NullPointerException.
        return new File(filePath);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isNewUpload() {
        return newUpload;
    }

    public void setNewUpload(boolean newUpload) {
        this.newUpload = newUpload;
    }

    public long getSeekPosition() {
        return seekPosition;
    }

    public void setSeekPosition(long seekPosition) {
        this.seekPosition = seekPosition;
    }

    public long getStart() {
        return start;
    }

    /**
     * The end is exclusive.
     */
    public long getEnd() {
        return end;
    }

    public void setRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public Map<String, String> getFormParams() {
        return formParams;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}

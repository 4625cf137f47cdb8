/*
 * Holds one upload record, mirroring the table's columns. Mode 1 means Wi-Fi only. isComplete and
 * hasRequiredFields decide whether a stored record is resumed or discarded.
 */
package com.lanrato.riversdk.core.logupload.db;

import android.text.TextUtils;

public class UploadInfo {

    /**
     * These "" defaults are replaced by whatever the constructors receive, so null can still be
     * stored.
     */
    private String uploadId ="";
    private String token = "";
    private String fileName = "";
    private String filePath = "";
    private int finishedParts;
    private int totalParts;
    private long fileSize;
    private int mode;

    /**
     * This constructor leaves mode at 0, so the record is not Wi-Fi only.
     */
    public UploadInfo(String uploadId, String token, int finishedParts, int totalParts,
                      String fileName, String filePath, long fileSize) {
        this.uploadId = uploadId;
        this.token = token;
        this.finishedParts = finishedParts;
        this.totalParts = totalParts;
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileSize = fileSize;
    }

    public UploadInfo(String uploadId, String token, int finishedParts, int totalParts,
                      String fileName, String filePath, long fileSize, int mode) {
        this.uploadId = uploadId;
        this.token = token;
        this.finishedParts = finishedParts;
        this.totalParts = totalParts;
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.mode = mode;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getFinishedParts() {
        return finishedParts;
    }

    public void setFinishedParts(int finishedParts) {
        this.finishedParts = finishedParts;
    }

    public int getTotalParts() {
        return totalParts;
    }

    public void setTotalParts(int totalParts) {
        this.totalParts = totalParts;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * A total of 0 never counts as complete; 4 of 4 parts is complete, 3 of 4 is not.
     */
    public boolean isComplete() {
        return totalParts > 0 && totalParts == finishedParts;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so either makes the record unusable.
     */
    public boolean hasRequiredFields() {
        return !TextUtils.isEmpty(uploadId) && !TextUtils.isEmpty(filePath);
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Only mode 1 is Wi-Fi only; 0 and any other value upload on any network.
     */
    public boolean isWifiOnly() {
        if (mode == 1) {
            return true;
        }
        return false;
    }
}

package com.lanrato.riversdk.core.logupload.model;

/**
 * The server's upload task: which game log to add, the mode ("1" = wifi only) and the server's
 * sign over them.
 */
public class UploadConfig {
    private String gameLogPath;
    private String mode;
    private String taskId;
    private String sign;

    public String getGameLogPath() {
        return gameLogPath;
    }

    public String getMode() {
        return mode;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getSign() {
        return sign;
    }
}

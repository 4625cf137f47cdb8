package com.lanrato.riversdk.common.log.file;

import android.content.Context;

import com.lanrato.riversdk.common.log.LogHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File output of LogHelper when not in debug mode: one file per day, "river_yyyy-MM-dd.log", in
 * the "logs" directory under the app's external files dir (internal files dir when there is
 * none). Also tells the log upload where the files are.
 */
public class LogFileManager {

    private static final String LOG_DIR_NAME = "logs";
    private static final String LOG_FILE_PREFIX = "river_";
    private static final String LOG_FILE_SUFFIX = ".log";

    private static String baseDir = "";
    private static String logDir = "";

    public static synchronized void init(Context appContext) {
        File base = appContext.getExternalFilesDir(null);
        if (base == null) {
            base = appContext.getFilesDir();
        }
        baseDir = base.getAbsolutePath();
        File dir = new File(base, LOG_DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        logDir = dir.getAbsolutePath();
    }

    /**
     * Sets up again when never initialised or when the log directory has been removed.
     */
    public static synchronized void resume(Context appContext) {
        if (logDir.isEmpty() || !new File(logDir).isDirectory()) {
            init(appContext);
        }
    }

    /**
     * Appends one line "time L/tag: msg". Levels outside V..E (e.g. XML) are written as D.
     */
    public static synchronized void write(int logLevel, String tag, String msg) {
        if (logDir.isEmpty()) {
            return;
        }
        char level = logLevel >= LogHelper.V && logLevel <= LogHelper.E ? LogHelper.LOGLEVEL[logLevel - 1] : 'D';
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        String fileName = LOG_FILE_PREFIX + time.substring(0, 10) + LOG_FILE_SUFFIX;
        try (FileWriter writer = new FileWriter(new File(logDir, fileName), true)) {
            writer.write(time + " " + level + "/" + tag + ": " + msg + LogHelper.LINE_SEPARATOR);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * "" until init has run.
     */
    public static String getLogDir() {
        return logDir;
    }

    public static String getBaseDir(String sub) {
        return new File(baseDir, sub).getAbsolutePath();
    }

    /**
     * The most recently modified file in dirPath whose name has an extension, or null.
     */
    public static File selectLogFile(String dirPath) {
        File[] files = new File(dirPath).listFiles();
        File selected = null;
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().lastIndexOf('.') > 0
                        && (selected == null || file.lastModified() > selected.lastModified())) {
                    selected = file;
                }
            }
        }
        return selected;
    }
}

/*
 * File helpers over java.io: recursive delete and size, copy, UTF-8 read and write, and a cache
 * subdirectory. Stream work goes through the shared copy loop. IOExceptions are logged through
 * LogHelper and turned into false or an empty string instead of being thrown.
 */
package com.lanrato.riversdk.common.utils;

import android.content.Context;

import com.lanrato.riversdk.common.log.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static boolean deleteFile(String path) {
        // A null path returns false without touching the file system.
        return path != null && delete(new File(path));
    }

    private static boolean delete(File file) {
        // listFiles is null for a plain file, so the recursion stops there; children go first
        // because a non-empty directory cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Child results are ignored; a child that stays makes the final delete of its
                // parent return false.
                delete(child);
            }
        }
        return file.delete();
    }

    /**
     * Size of a file, or the total size of the files in a directory.
     */
    public static long getSize(File file) {
        // A null or missing file counts as 0 bytes.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Nested directories are summed: a directory holding a 10-byte file and a
                // subdirectory with a 5-byte file gives 15.
                size += getSize(child);
            }
        }
        return size;
    }

    public static boolean isFile(File file) {
        return file != null && file.isFile();
    }

    public static boolean copyFile(String srcPath, String destPath) {
        // Both streams close even on failure; the destination is created or truncated first, so a
        // failed copy can leave a partial file.
        try (InputStream in = new FileInputStream(srcPath); OutputStream out = new FileOutputStream(destPath)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            LogHelper.exception(TAG, e);
            return false;
        }
    }

    /**
     * The directory dirName under the app's cache dir, created when missing.
     */
    public static File getCacheDir(Context context, String dirName) {
        File dir = new File(context.getCacheDir(), dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Replaces the file's content with content (UTF-8).
     */
    public static void writeFile(String path, String content) {
        // FileOutputStream truncates an existing file before writing.
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LogHelper.exception(TAG, e);
        }
    }

    /**
     * The file's content as UTF-8 text, or "" when it can't be read.
     */
    public static String readFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogHelper.exception(TAG, e);
            return "";
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        // read returns -1 at end of stream; only len bytes are written each time, because the last
        // chunk is usually shorter than the 8192-byte buffer.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}

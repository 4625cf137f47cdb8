package org.cocos2dx.javascript.util;

import java.io.File;

public class FileUtil {

    /**
     * Deletes the folder (or file) at path with everything under it; true when nothing is left there.
     */
    public static boolean DeleteFolder(String path) {
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return !file.exists() || file.delete();
    }
}

package org.cocos2dx.javascript.util;

import java.io.File;

public class FileUtil {

    /**
     * Deletes the folder (or file) at path with everything under it.
     */
    public static void DeleteFolder(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}

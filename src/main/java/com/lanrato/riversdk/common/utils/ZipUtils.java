/*
 * Writes a single file, or a whole directory tree, into one zip archive. addEntry recurses through
 * the tree and copies each file's bytes with FileUtils.copy.
 */
package com.lanrato.riversdk.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Zips a file, or a directory with its contents (entries relative to the directory's parent),
     * into outZipPath. False when srcPath doesn't exist.
     */
    public static boolean zip(String srcPath, String outZipPath) throws IOException {
        File src = new File(srcPath);
        if (!src.exists()) {
            return false;
        }
        // An existing file at outZipPath is overwritten. Closing the stream at the end of the try
        // block finishes the archive.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outZipPath))) {
            addEntry(out, src, src.getName());
        }
        return true;
    }

    private static void addEntry(ZipOutputStream out, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // Each directory gets its own entry ending in "/", so empty directories are kept. A
            // source directory "logs" holding a.txt yields the entries "logs/" and "logs/a.txt".
            out.putNextEntry(new ZipEntry(entryName + "/"));
            out.closeEntry();
            // listFiles returns null when the directory cannot be read; then only the directory's
            // own entry is written.
            if (children != null) {
                for (File child : children) {
                    addEntry(out, child, entryName + "/" + child.getName());
                }
            }
            return;
        }
        out.putNextEntry(new ZipEntry(entryName));
        try (InputStream in = new FileInputStream(file)) {
            FileUtils.copy(in, out);
        }
        out.closeEntry();
    }
}

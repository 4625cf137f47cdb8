/*
 * Extracts a zip archive into a directory that is emptied and recreated first, and returns one of
 * three status codes instead of throwing. unzipFile streams entries through a ZipInputStream.
 * Directory entries become folders, and file entries are copied in 64 KB chunks. isInsideFolder
 * rejects any entry whose canonical path falls outside the output directory. A
 * FileNotFoundException maps to the no-permission code, and any other exception maps to the
 * generic failure code. Both streams are closed in the finally block, which also runs on early
 * returns.
 */
package org.cocos2dx.javascript.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cocos2dx.javascript.bugly.BuglyExt;

public class UnzipUtil
{
    private static final String TAG = "UnzipUtil";


    public static final int UNZIP_RESULT_SUCCESS = 0;//解压缩成功
    public static final int UNZIP_RESULT_FAIL_NO_PERMISSION = 1;//无权限导致解压缩失败
    public static final int UNZIP_RESULT_FAIL_OTHER_ERROR = 2;//其他因素解压缩失败

    /**
     * Everything already under outputPath is deleted before extraction. On failure, files
     * extracted so far are left on disk.
     */
    public static int unzipFile(String zipFile, String outputPath)
    {
        FileOutputStream outputStream = null;
        ZipInputStream zipInputStream = null;
        try {

            File inputFile = new File(zipFile);
            if (!inputFile.exists())
            {
                Log.e(TAG, "no zip file " + zipFile);
                return UNZIP_RESULT_FAIL_OTHER_ERROR;
            }
            // A failed delete is only reported. Files that survive it later make createNewFile
            // return false, so extraction then fails.
            try
            {
                FileUtil.DeleteFolder(outputPath);
            }
            catch (Exception e)
            {
                BuglyExt.postException(e);
                Log.e(TAG, "递归删除文件夹失败 " + outputPath);

            }

            File outputFolder = new File(outputPath);
            if (!outputFolder.exists())
            {
                boolean makeResult = outputFolder.mkdirs();
                if (!makeResult)
                {
                    Log.e(TAG, "create unzip dir fail");
                    return UNZIP_RESULT_FAIL_OTHER_ERROR;

                }
            }


            // This is resolved once, after the folder exists, so symlinks and ".." in outputPath
            // are normalised before entries are compared against it.
            String outputBasePath = outputFolder.getCanonicalPath();

            zipInputStream = new ZipInputStream(new FileInputStream(inputFile));
            ZipEntry entry;
            String entryFileName;//实体名
            boolean addFileResult;
            while ((entry = zipInputStream.getNextEntry()) != null)
            {
                entryFileName = entry.getName();
                if (!entry.isDirectory())
                {
                    // Entry names can contain ".." segments. For example, "../x.txt" resolves
                    // beside outputPath rather than inside it and is rejected here.
                    File outputFile = new File(outputPath + File.separator + entryFileName);
                    if (!isInsideFolder(outputBasePath, outputFile))
                    {
                        Log.e(TAG, "zip entry outside unzip dir " + entryFileName);
                        return UNZIP_RESULT_FAIL_OTHER_ERROR;
                    }

                    String parentDir = outputFile.getParent();
                    if (parentDir == null)
                    {
                        Log.e(TAG, "get sub file parent dir fail" + outputFile.getName());
                        return UNZIP_RESULT_FAIL_OTHER_ERROR;

                    }
                    File parentDirFile = new File(parentDir);
                    boolean parentDirResult;
                    // An existing parent directory is reused. Otherwise the whole missing chain is
                    // created.
                    if (parentDirFile.exists() && parentDirFile.isDirectory())
                    {
                        parentDirResult = true;
                    }
                    else
                    {
                        parentDirResult = parentDirFile.mkdirs();
                    }

                    if (parentDirResult)
                    {
                        // createNewFile returns false when the file already exists, so an archive
                        // containing the same file name twice fails at the second copy.
                        addFileResult = outputFile.createNewFile();
                        if (!addFileResult)
                        {
                            Log.e(TAG, "create sub file fail" + outputFile.getName());
                            return UNZIP_RESULT_FAIL_OTHER_ERROR;

                        }

                        // One variable holds each entry's stream and is closed after every copy.
                        // The finally block closes it again only if a write throws midway.
                        outputStream = new FileOutputStream(outputFile);
                        byte[] temp = new byte[64 * 1024];
                        int size;//当前读取到的长度
                        // read returns -1 at the end of the current entry, not the end of the
                        // archive, so this loop copies just one entry.
                        while ((size = zipInputStream.read(temp)) != -1)
                        {
                            outputStream.write(temp, 0, size);
                            outputStream.flush();
                        }
                        outputStream.close();
                    }
                    else
                    {
                        Log.e(TAG, "create sub file parent dir fail" + outputFile.getName());
                        return UNZIP_RESULT_FAIL_OTHER_ERROR;

                    }

                }
                else
                {
                    // Directory entry names end with a slash, so "assets/img/" becomes
                    // "assets/img" before the containment check.
                    String tempFolderName = entryFileName.substring(0, entryFileName.length() - 1);
                    File subDir = new File(outputPath + File.separator + tempFolderName);
                    if (!isInsideFolder(outputBasePath, subDir))
                    {
                        Log.e(TAG, "zip entry outside unzip dir " + entryFileName);
                        return UNZIP_RESULT_FAIL_OTHER_ERROR;
                    }
                    if (!subDir.exists())
                    {
                        boolean makeSubDirResult = subDir.mkdirs();
                        if (!makeSubDirResult)
                        {
                            Log.e(TAG, "create unzip sub dir fail "
                                    + subDir.getName());
                            return UNZIP_RESULT_FAIL_OTHER_ERROR;
                        }
                    }
                }
            }

        }
        catch (FileNotFoundException fe)
        {
            BuglyExt.postException(fe);
            Log.e(TAG, "unzipFile fail, open file fail, exception " + zipFile + " " + outputPath);
            fe.printStackTrace();

            return UNZIP_RESULT_FAIL_NO_PERMISSION;
        }
        catch (Exception e)
        {
            BuglyExt.postException(e);

            Log.e(TAG, "unzipFile fail exception " + zipFile + " " + outputPath);
            e.printStackTrace();
            return UNZIP_RESULT_FAIL_OTHER_ERROR;
        }
        finally
        {
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {
                    BuglyExt.postException(e);

                    e.printStackTrace();
                }
            }
            if (zipInputStream != null)
            {
                try
                {
                    zipInputStream.close();
                }
                catch (IOException e)
                {
                    BuglyExt.postException(e);

                    e.printStackTrace();
                }
            }
        }

        // This is reached only when every entry was processed without an early return or
        // exception.
        return UNZIP_RESULT_SUCCESS;

    }

    /**
     * Comparison uses canonical paths, so ".." and symlinks are resolved. The trailing separator
     * on the prefix stops a sibling such as "/data/out2/a" from matching a base of "/data/out".
     * The base directory itself also counts as inside.
     */
    private static boolean isInsideFolder(String basePath, File file) throws IOException
    {
        String path = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }
}

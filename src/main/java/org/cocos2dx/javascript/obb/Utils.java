/*
 * Extracts the main obb, read as a zip archive, into a fixed folder under the app's private files
 * directory. initObb decides from a first-start preference and the presence of the output folder
 * whether to extract, then calls unzipFile with the path from getObbFilepath. A failed extraction
 * removes the partial output so the next start tries again. The path helpers rebuild the
 * main.<versionCode>.<package>.obb name from the package manager.
 */
package org.cocos2dx.javascript.obb;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.bugly.BuglyExt;
import org.cocos2dx.javascript.util.FileUtil;

public final class Utils {
    private static Utils instance;
    private static String TAG = "Utils";
    private static String OBB_FOLDER = "custom";

    /**
     * Created lazily on the first call; the instance only carries the path helpers and initObb.
     */
    public static Utils getInstance() {
        if (instance == null) {
            instance = new Utils();
        }
        return instance;
    }

    public static boolean isExist(String filepath) {
        File obbFile = new File(filepath);
        return obbFile.exists();
    }

    /**
     * Returns true only if every entry was written; a missing zip, failed folder or file creation,
     * or any I/O error returns false, and the finally block closes both streams even on those
     * early returns.
     */
    public static boolean unzipFile(String zipFilepath, String unzipDir) {
        File zip = new File(zipFilepath);
        if (!zip.exists()) {
            Log.e(TAG, "no zip file " + zipFilepath);
            return false;
        }

        File unzipFile = new File(unzipDir);
        if (!unzipFile.exists()) {
            if (!unzipFile.mkdirs()) {
                Log.e(TAG, "create unzip dir fail");
                return false;
            }
        }

        ZipInputStream zipInputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            zipInputStream = new ZipInputStream(new FileInputStream(zip));
            ZipEntry zipEntry = null;
            // 遍历ZIP压缩文件/目录中的所有项目
            while((zipEntry = zipInputStream.getNextEntry()) != null) {
                String entryName = zipEntry.getName();
                // 解压的内容为文件
                if(!zipEntry.isDirectory()) {
                    // Entry names are joined to the target folder as written, so a nested name
                    // such as a/b.png gets its parent folder created first.
                    File subfile = new File(unzipDir + File.separator + entryName);
                    String parentDirPath = subfile.getParent();
                    if (parentDirPath == null) {
                        Log.e(TAG, "get sub file parent dir fail" + subfile.getName());
                        return false;
                    }
                    File parentDir = new File(parentDirPath);
                    if ((!parentDir.exists() || !parentDir.isDirectory()) && !parentDir.mkdirs()) {
                        Log.e(TAG, "create sub file parent dir fail" + subfile.getName());
                        return false;
                    }
                    // createNewFile returns false when the file already exists, so extracting over
                    // earlier output stops with false.
                    if (!subfile.createNewFile()) {
                        Log.e(TAG, "create sub file fail" + subfile.getName());
                        return false;
                    }

                    fileOutputStream = new FileOutputStream(subfile);
                    int nReadCnt = 0;
                    // Copies in 64 KiB chunks until read returns -1 at the end of the current
                    // entry.
                    byte buf[] = new byte[64*1024];
                    while((nReadCnt = zipInputStream.read(buf)) != -1) {
                        fileOutputStream.write(buf, 0, nReadCnt);
                        fileOutputStream.flush();
                    }
                    // Closed per entry; the field still holds the closed stream, so finally may
                    // close it again, which FileOutputStream tolerates.
                    fileOutputStream.close();
                }else {
                    // Directory entries end in a slash, which is cut off, e.g. res/img/ becomes
                    // res/img.
                    String dirPath = entryName.substring(0,entryName.length()-1);
                    File subDir = new File(unzipDir + File.separator + dirPath);
                    if (!subDir.exists() && !subDir.mkdirs()) {
                        Log.e(TAG, "create unzip sub dir fail " + subDir.getName());
                        return false;
                    }
                }
            }//while结束
        } catch(Exception e) {
            BuglyExt.postException(e);
            Log.e(TAG, "unzipFile fail exception " + zipFilepath + " " + unzipDir);
            e.printStackTrace();
            return false;
        }finally{
            if(fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    BuglyExt.postException(e);
                    e.printStackTrace();
                }
            }
            if(zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    BuglyExt.postException(e);
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Gives main.<versionCode>.<packageName>.obb, or an empty string when the package lookup
     * fails.
     */
    public String getObbFileName() {
        try {
            Context app = AppActivity.getContext();
            String packageName = app.getPackageName();
            PackageInfo packageInfo = app.getPackageManager().getPackageInfo(packageName, 0);
            return "main." + packageInfo.versionCode + "." + packageName + ".obb";
        } catch (PackageManager.NameNotFoundException e) {
            BuglyExt.postException(e);
            e.printStackTrace();
        }
        Log.e(TAG, "getFilepath fail");
        return "";
    }

    public String getObbFilepath() {
        try {
            Context app = AppActivity.getContext();
            String packageName = app.getPackageName();
            PackageInfo packageInfo = app.getPackageManager().getPackageInfo(packageName, 0);
            // Same file name as getObbFileName, placed in the app's obb folder from getObbDir.
            String obbDirPath = app.getObbDir().getPath();
            return obbDirPath + File.separator + "main." + packageInfo.versionCode + "." + packageName + ".obb";
        } catch (PackageManager.NameNotFoundException e) {
            BuglyExt.postException(e);
            e.printStackTrace();
        }
        Log.e(TAG, "getFilepath fail");
        return "";
    }

    public String getObbOutFilepath() {
        Context app = AppActivity.getContext();
        String packageName = app.getPackageName();
        // A hard-coded private path, /data/data/<package>/files/custom/res, not asked from the
        // Context.
        return "/data/data/" + packageName + "/files/" + OBB_FOLDER + "/res";
    }

    /**
     * Extracts on first start or when the output folder is missing; otherwise does nothing.
     */
    public void initObb() {
        Context app = AppActivity.getContext();
        SharedPreferences preferences= app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        Boolean isFirst = preferences.getBoolean("FIRST", true);
        String outDirPath = getObbOutFilepath();
        Boolean isExist = Utils.isExist(outDirPath);
        Log.d(TAG, "是否首次启动" + isFirst);
        Log.d(TAG, "是否已经解压" + isExist);
        if(isFirst || !isExist) {
            if(isFirst) {
                // The flag is cleared before extraction, so later starts depend only on the folder
                // check; commit writes it synchronously.
                preferences.edit().putBoolean("FIRST", false).commit();
            }
            Log.d(TAG, "开始解压");
            if (!Utils.unzipFile(Utils.getInstance().getObbFilepath(), outDirPath)) {
                // An incomplete folder is removed, so the next start extracts again.
                FileUtil.DeleteFolder(outDirPath);
            }
            Log.d(TAG, "解压完毕");
        }else {
            Log.d(TAG, "无需解压");
        }
    }
}

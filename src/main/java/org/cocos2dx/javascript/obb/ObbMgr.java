/*
 * Bridges expansion (.obb) file handling between the JavaScript layer and Android: the script side
 * calls the static methods here, and results reach it as a string "cc.<callbackName>(args)"
 * evaluated on the GL thread. Callback names live in mutable fields of ObbPropertyDefine, so a
 * call that passes a name replaces it for later reports. Downloads first go through the downloader
 * service through the proxy stored by init, whose state and progress arrive in
 * onDownloadStateChanged and onDownloadProgress. A thrown error or certain failure codes switch to
 * ObbHttpDownloadMgr, using the remote path saved by downloadObb.
 */
package org.cocos2dx.javascript.obb;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.DownloaderProxy;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;
import java.lang.reflect.Field;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.bugly.BuglyExt;
import org.cocos2dx.javascript.permission.PermissionMgr;
import org.cocos2dx.javascript.util.MessageDefine;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class ObbMgr {

    /**
     * Set by init; while it is null, the status, pause and continue requests are skipped without
     * any effect.
     */
    private static DownloaderProxy downloadProxy;
    /**
     * Becomes true when state 4 arrives or the HTTP fallback starts; onStart re-queries the
     * download status only while it is true.
     */
    public static boolean isDownloading = false;
    // Set once the HTTP download has started, cleared when it fails.
    public static boolean isHttpDownloading = false;

    /**
     * Saved by downloadObb so the HTTP fallback, which may start later from
     * onDownloadStateChanged, downloads from the same address.
     */
    private static String obbHttpRemotePath;

    public static boolean checkIsUseObb() {
        return MessageDefine.IS_USE_OBB;
    }

    /**
     * Tells script whether this version's main obb is present with the expected length: 0 exists,
     * 1 missing, 2 permission held but the folder is not writable. If write access and permission
     * are both missing, it only asks for permission and sends no callback, so script must call
     * again afterwards.
     */
    public static void checkObbFileStatus(final String callback) {

        ObbPropertyDefine.checkObbFileExistCallback = callback;

        // Stays 1 if the package lookup fails, so the expected name is then built for version 1.
        int versionCode = 1;
        try {
            String packageName = Cocos2dxActivity.getContext().getApplicationInfo().packageName;
            versionCode = Cocos2dxActivity.getContext().getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            BuglyExt.postException(e);
            Log.e(ObbPropertyDefine.LOG_TAG, "获取VersionCode失败!!");
            e.printStackTrace();
        }

        // true selects the main file name, main.<versionCode>.<packageName>.obb.
        final String fileName = Helpers.getExpansionAPKFileName(AppActivity.getContext(), true, versionCode);

        // Writability is probed on a temp.obb path inside the obb save folder before anything
        // there is deleted or checked.
        boolean canRW = PermissionMgr.checkReadWritable(Helpers.getSaveFilePath(AppActivity.getInstance()) + File.separator + "temp.obb");
        if (!canRW) {
            Log.d(ObbPropertyDefine.LOG_TAG, "checkObbFileStatus: 无法读写obb文件夹");
            if (!PermissionMgr.isOwnPermission()) {
                // Runtime permission requests exist only from API 23; older devices get a dialog
                // pointing to the app settings instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.d(ObbPropertyDefine.LOG_TAG, "请求获取权限");
                    PermissionMgr.requestPermission();
                } else {
                    PermissionMgr.showDialogTipUserGoToAppSetting();
                }
            } else {
                Exception e = new Exception("checkObbFileStatus: 发生了异常！有权限但是无法读写文件，需上报bugly");
                BuglyExt.postException(e);
                Log.d(ObbPropertyDefine.LOG_TAG, "checkObbFileStatus: 发生了异常！有权限但是无法读写文件，需上报bugly");
                AppActivity.getInstance().runOnGLThread(new Runnable() {
                    public void run() {
                        int status = ObbPropertyDefine.OBB_PERMISSION_ERROR;
                        String str = "cc." + ObbPropertyDefine.checkObbFileExistCallback + "(" + status + ")";
                        Cocos2dxJavascriptJavaBridge.evalString(str);
                    }
                });
            }

            return;
        }

        // 删除其它版本obb文件
        deleteOtherObbFiles(versionCode);

        // The expected size is the configured OBB_FILE_LENGTH; with the last argument true the
        // downloader helper deletes a file whose size does not match, so a partial file counts as
        // missing.
        final boolean exist = Helpers.doesFileExist(AppActivity.getContext(), fileName,
                MessageDefine.OBB_FILE_LENGTH,
                true);

        Log.d(ObbPropertyDefine.LOG_TAG, "Obb File Name: " + fileName + "  Does Obb File Exist: " + exist);

        // E.g. a present file with the default callback name gives cc.checkObbFileExistReturn(0).
        final int status = exist ? ObbPropertyDefine.OBB_DOES_EXIST : ObbPropertyDefine.OBB_DOES_NO_EXIST;

        AppActivity.getInstance().runOnGLThread(new Runnable() {
            public void run() {
                String str = "cc." + ObbPropertyDefine.checkObbFileExistCallback + "(" + status + ")";
                Cocos2dxJavascriptJavaBridge.evalString(str);
            }
        });
    }

    /**
     * Deletes each .obb file (extension matched case-insensitively) in the save folder except this
     * version's main and patch names; for version 5 it keeps main.5.<pkg>.obb and
     * patch.5.<pkg>.obb but removes main.4.<pkg>.obb. Errors are reported and swallowed so the
     * status check goes on.
     */
    private static void deleteOtherObbFiles(int verCode) {
        String saveFilePath = Helpers.getSaveFilePath(AppActivity.getContext());
        File file = new File(saveFilePath);
        if (!file.exists()) return;

        try {

            String obbFileName = Helpers.getExpansionAPKFileName(AppActivity.getContext(), true, verCode);
            String patchFileName = Helpers.getExpansionAPKFileName(AppActivity.getContext(), false, verCode);

            // listFiles returns null when the path is not a readable directory, hence the null
            // check.
            File[] listFiles = file.listFiles();
            if (listFiles != null && listFiles.length > 0) {
                for (int i = listFiles.length - 1; i >= 0; i--) {
                    String name = listFiles[i].getName();

                    if (!name.equals(obbFileName) && !name.equals(patchFileName)) {
                        String lowerName = name.toLowerCase();
                        if (lowerName.endsWith(".obb")) {
                            listFiles[i].delete();
                        }
                    }
                }
            }

        } catch (Exception e) {
            BuglyExt.postException(e);
            e.printStackTrace();
        }

    }

    /**
     * The size sent is the configured constant MessageDefine.OBB_FILE_LENGTH, not a measurement of
     * any file on disk.
     */
    public static void getObbFileSize(final String callback) {

        ObbPropertyDefine.getObbFileSizeCallback = callback;

        AppActivity.getInstance().runOnGLThread(new Runnable() {
            public void run() {
                String str = "cc." + ObbPropertyDefine.getObbFileSizeCallback + "(" + MessageDefine.OBB_FILE_LENGTH + ")";
                Cocos2dxJavascriptJavaBridge.evalString(str);
            }
        });
    }

    /**
     * The remote path is stored first so both HTTP fallback routes can use it. The pending intent,
     * handed to the downloader service, relaunches this activity class, with CLEAR_TOP reusing an
     * existing instance.
     */
    public static void downloadObb(String remotePath) { // 入口函数
        obbHttpRemotePath = remotePath;

        Log.d(ObbPropertyDefine.LOG_TAG, "调用下载Obb");
        try {
            Intent intent = new Intent(AppActivity.getContext(), AppActivity.getInstance().getClass());

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(AppActivity.getContext(), 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Log.d(ObbPropertyDefine.LOG_TAG, "执行下载逻辑");

            // A missing key throws into the catch below, which switches straight to the HTTP
            // download.
            if (ObbPropertyDefine.BASE64_PUBLIC_KEY == null)
                throw new Exception("获取不到Google Api Key");

            // Request to start the download
            int startResult = DownloaderService.startDownloadServiceIfRequired(AppActivity.getContext(),
                    "downloader-channel",
                    pendingIntent,
                    ObbPropertyDefine.SALT,
                    ObbPropertyDefine.BASE64_PUBLIC_KEY);

            // 0: no download required
            if (startResult == 0) {
                // A result of 0 means the service started nothing, so the current status is asked
                // from the proxy and comes back through onDownloadStateChanged.
                Log.d(ObbPropertyDefine.LOG_TAG, "请求下载状态");
                requestDownloadStatus();
            } else {
                // Any other result means the service is starting a download; script gets
                // DOWNLOAD_WAITING as a single argument.
                AppActivity.getInstance().runOnGLThread(new Runnable() {
                    public void run() {
                        String str = "cc." + ObbPropertyDefine.onDownloadStateChangedCallback + "(" + ObbPropertyDefine.DOWNLOAD_WAITING + ")";
                        Cocos2dxJavascriptJavaBridge.evalString(str);
                    }
                });
            }

        } catch (Exception e) {
            BuglyExt.postException(e);
            Log.e(ObbPropertyDefine.LOG_TAG, "obb下载失败：" + e.toString());
            Log.d(ObbPropertyDefine.LOG_TAG, "开始HTTP下载");
            // Any exception above, including a missing key, lands here and starts the HTTP
            // download from the saved path.
            ObbHttpDownloadMgr.downloadObb(AppActivity.getInstance(), obbHttpRemotePath);
        }
    }

    /**
     * Must be called before the download methods; it stores the proxy and clears both flags, so a
     * second call also forgets any running HTTP fallback.
     */
    public static void init(DownloaderProxy proxy) {
        downloadProxy = proxy;
        isDownloading = false;
        isHttpDownloading = false;
    }

    public static void onStart() {
        // The status is re-requested only when a download was seen running, so script then
        // receives a fresh state callback.
        if (!isDownloading) return;
        Log.d(ObbPropertyDefine.LOG_TAG, "onStart: request download status");
        requestDownloadStatus();
    }

    private static void requestDownloadStatus() {
        if (downloadProxy != null) {
            downloadProxy.requestDownloadStatus();
        }
    }

    public static void requestPauseDownload() {
        if (downloadProxy != null) {
            downloadProxy.requestPauseDownload();
        }
    }

    public static void requestContinueDownload() {
        if (downloadProxy != null) {
            downloadProxy.requestContinueDownload();
        }
    }

    /**
     * Sends the overall bytes done and the total, e.g.
     * cc.onProgressInfoChangedReturn(1048576,4194304) at a quarter of the way.
     */
    public static void onDownloadProgress(final DownloadProgressInfo progress) {
        AppActivity.getInstance().runOnGLThread(new Runnable() {
            public void run() {
                String str = "cc." + ObbPropertyDefine.onProgressInfoChangedCallback + "("
                        + progress.mOverallProgress + "," + progress.mOverallTotal + ")";
                Cocos2dxJavascriptJavaBridge.evalString(str);
            }
        });
    }

    /**
     * Maps the downloader's numeric state to the script's four states and sends both as
     * cc.<callback>(mapped,raw). 1 to 3 become waiting, 4 downloading, 5 completed, and 6 to 14,
     * 17 and 18 failed; 15, 16 and 19 start the HTTP fallback and report waiting. An unlisted code
     * keeps 0, which equals DOWNLOAD_WAITING.
     */
    public static void onDownloadStateChanged(final int newState) {
        Log.d(ObbPropertyDefine.LOG_TAG, "obb下载状态发生变化：" + newState);
        int finalState = 0;
        switch (newState) {
            case 1:
            case 2:
            case 3:
                finalState = ObbPropertyDefine.DOWNLOAD_WAITING; break;

            case 4:
                isDownloading = true;
                finalState = ObbPropertyDefine.DOWNLOAD_DOWNLOADING; break;

            case 5:
                finalState = ObbPropertyDefine.DOWNLOAD_COMPLETED; break;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 17:
            case 18:
                finalState = ObbPropertyDefine.DOWNLOAD_FAILED; break;

            case 15:
            case 16:
            case 19: // 走HTTP下载
                finalState = ObbPropertyDefine.DOWNLOAD_WAITING;
                // Once the fallback runs, further codes in this group return here without a second
                // HTTP download or any script callback.
                if (isHttpDownloading) return;
                isDownloading = true;
                isHttpDownloading = true;

                Log.d(ObbPropertyDefine.LOG_TAG, "google downloader库下载失败，开始HTTP下载");
                ObbHttpDownloadMgr.downloadObb(AppActivity.getInstance(), obbHttpRemotePath);

                break;
        }

        // Copied into a final local because the anonymous Runnable can only capture effectively
        // final variables.
        final int fState = finalState;
        AppActivity.getInstance().runOnGLThread(new Runnable() {
            public void run() {
                String str = "cc." + ObbPropertyDefine.onDownloadStateChangedCallback + "("
                        + fState + "," + newState + ")";
                Cocos2dxJavascriptJavaBridge.evalString(str);
            }
        });
    }

    /**
     * Looks for the key first as a string resource named GOOGLE_API_KEY, then, if that is null or
     * empty, by reflection from the public GOOGLE_API_KEY field of a config class loaded by name.
     * Each failure is reported and swallowed, so the result may be null; ObbPropertyDefine stores
     * it once at class initialization.
     */
    public static String getGoogleApiKey() {
        // 第一种，从string资源中获取GOOGLE_API_KEY
        String strResult = null;
        try {
            int resId = AppActivity.getInstance().getResources().getIdentifier("GOOGLE_API_KEY", "string", AppActivity.getInstance().getPackageName());

            // getIdentifier returns 0 when no such resource exists.
            if (resId > 0) {
                strResult = AppActivity.getInstance().getResources().getString(resId);
            }
        } catch (Exception e) {
            BuglyExt.postException(e);
            e.printStackTrace();
        }

        if (strResult == null || strResult.length() < 1) {
            // 第二种，通过反射读取SDKConfig.GOOGLE_API_KEY
            try {
                Class<?> clsConfig = Class.forName("com.lanrato.riversdk.core.config.SDKConfig");
                // newInstance needs an accessible no-argument constructor; the instance is only
                // used to read the field.
                Object gpConfig = clsConfig.newInstance();
                String fieldKey = "GOOGLE_API_KEY";
                Field fieldObj = clsConfig.getField(fieldKey);
                strResult = (String)fieldObj.get(gpConfig);
            } catch (Exception e) {
                BuglyExt.postException(e);
                e.printStackTrace();
            }
        }
        return strResult;
    }
}

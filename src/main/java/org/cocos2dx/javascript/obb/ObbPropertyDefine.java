/*
 * Holds the shared settings for the obb code: the key and salt given to the downloader service,
 * the script callback names that ObbMgr overwrites on some calls, and the numeric states it
 * reports.
 */
package org.cocos2dx.javascript.obb;

public class ObbPropertyDefine {
    public static final String LOG_TAG = "jsw: ObbDownloader";

    public static final int totalRequestDownloadCnt = 3;
    /**
     * Computed once, at class initialization, by calling ObbMgr.getGoogleApiKey, so the activity
     * must be reachable before this class is first used.
     */
    public static final String BASE64_PUBLIC_KEY = ObbMgr.getGoogleApiKey(); // 获取Google API key
    // placeholder salt; set the app's own values
    public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };


    public static String checkObbFileExistCallback = "checkObbFileExistReturn"; // 检测obb文件存在性的回调函数名
    public static String getObbFileSizeCallback = "getObbFileSizeReturn"; // 获取obb文件总大小的回调函数名
    public static String onDownloadStateChangedCallback = "onDownloadStateChangedReturn";
    public static String onProgressInfoChangedCallback = "onProgressInfoChangedReturn";

    public static int DOWNLOAD_WAITING = 0;
    public static int DOWNLOAD_DOWNLOADING = 1;
    public static int DOWNLOAD_COMPLETED = 2;
    public static int DOWNLOAD_FAILED = 3;

    public static int OBB_DOES_EXIST = 0;
    public static int OBB_DOES_NO_EXIST = 1;
    public static int OBB_PERMISSION_ERROR = 2;
}

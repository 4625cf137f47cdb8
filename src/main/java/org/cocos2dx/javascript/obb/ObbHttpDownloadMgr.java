/*
 * Downloads the OBB expansion file over HTTP with OkHttpDownUtil and reports progress to the
 * script through cc callbacks on the GL thread. downloadObb stores the activity, target file, URL
 * and listener in static fields, which the listener reuses for retries. Failures are retried until
 * a counter passes ObbPropertyDefine.totalRequestDownloadCnt. A final failure or a non-2xx
 * response clears ObbMgr's downloading flags before the script is told.
 */
package org.cocos2dx.javascript.obb;

import android.util.Log;

import java.io.File;

import okhttp3.Call;
import okhttp3.Response;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.listener.HttpDownListener;
import org.cocos2dx.javascript.util.OkHttpDownUtil;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * HTTP下载服务
 */

public class ObbHttpDownloadMgr {
    private static AppActivity app;
    private static OkHttpDownUtil okHttpDownUtil;
    /**
     * Counts failed attempts since the last downloadObb; it is changed only on the UI thread, so
     * increments from separate callbacks do not interleave.
     */
    private static int requestDownloadCnt = 0;
    private static File saveFile;
    private static String obbRemoteUrl;
    private static CustomHttpDownListener mHttpDownListener;

    public static void downloadObb(AppActivity app, String baseUrl) {
        ObbHttpDownloadMgr.app = app;
        // Resetting the counter gives each fresh call the full number of retries again.
        requestDownloadCnt = 0;
        okHttpDownUtil = new OkHttpDownUtil();
        String obbFilepath = Utils.getInstance().getObbFilepath();
        Log.d("jsw: ObbDownloader", obbFilepath);
        mHttpDownListener = new CustomHttpDownListener();
        saveFile = new File(obbFilepath);
        // baseUrl is concatenated directly with the file name, so it must already end with any
        // separator the URL needs.
        obbRemoteUrl = baseUrl + Utils.getInstance().getObbFileName();
        okHttpDownUtil.getDownRequest(obbRemoteUrl, saveFile, mHttpDownListener);
        Log.d("jsw: ObbDownloader", "HTTP下载：开始下载远程OBB文件 url=" + obbRemoteUrl);
        // The script is told DOWNLOADING right after the request is issued, before any response
        // arrives.
        ObbHttpDownloadMgr.app.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("cc." + ObbPropertyDefine.onDownloadStateChangedCallback + "(" + ObbPropertyDefine.DOWNLOAD_DOWNLOADING + ")");
            }
        });
    }



    private static class CustomHttpDownListener implements HttpDownListener {
        @Override
        public void onFailure(Call call, final Exception e) {
            e.printStackTrace();
            app.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With totalRequestDownloadCnt of 3, failures one to three each reissue the
                    // request, and the fourth reports DOWNLOAD_FAILED with 100 as the second
                    // argument, so the request is made at most four times in all.
                    requestDownloadCnt++;
                    if (requestDownloadCnt > ObbPropertyDefine.totalRequestDownloadCnt) {
                        Log.d("jsw: ObbDownloader", "HTTP下载：下载失败");
                        ObbMgr.isDownloading = false;
                        ObbMgr.isHttpDownloading = false;
                        app.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("cc." + ObbPropertyDefine.onDownloadStateChangedCallback + "(" + ObbPropertyDefine.DOWNLOAD_FAILED + ",100)");
                            }
                        });
                    } else {
                        Log.d("jsw: ObbDownloader", "HTTP下载：下载失败，重新请求下载");
                        // Retries reuse the URL, file and listener stored by downloadObb.
                        okHttpDownUtil.getDownRequest(obbRemoteUrl, saveFile, mHttpDownListener);
                    }
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response, final long totalLength, final long downloadLength, final boolean isFinish) {
            // The status code is read on the callback thread and captured in a final local for the
            // posted Runnables.
            final int finalCode = response.code();
            app.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any status outside 200–299 ends the download at once, without a retry, and
                    // passes the status code, e.g. 404, as the second argument.
                    if (!(finalCode >= 200 && finalCode < 300)) {
                        app.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // 下载失败
                                ObbMgr.isDownloading = false;
                                ObbMgr.isHttpDownloading = false;
                                Cocos2dxJavascriptJavaBridge.evalString("cc." + ObbPropertyDefine.onDownloadStateChangedCallback + "(" + ObbPropertyDefine.DOWNLOAD_FAILED + "," + finalCode + ")");
                            }
                        });
                    } else {
                        // A successful response either reports completion or sends progress as
                        // bytes downloaded followed by total length.
                        if (isFinish) {
                            Log.d("jsw: ObbDownloader", "HTTP下载：下载完成");
                            app.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 下载完成
                                    Cocos2dxJavascriptJavaBridge.evalString("cc." + ObbPropertyDefine.onDownloadStateChangedCallback + "(" + ObbPropertyDefine.DOWNLOAD_COMPLETED + ")");
                                }
                            });
                        } else {
                            app.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 下载进度
                                    Cocos2dxJavascriptJavaBridge.evalString("cc." + ObbPropertyDefine.onProgressInfoChangedCallback + "(" + downloadLength + "," + totalLength + ")");
                                }
                            });
                        }
                     }
                }

            });
        }
    }
}

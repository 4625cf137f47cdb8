/*
 * Receives broadcast download progress and state updates for the expansion file and forwards each
 * one unchanged to ObbMgr's static handlers.
 */
package org.cocos2dx.javascript.obb;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.impl.BroadcastDownloaderClient;

/**
 * 下载客户端，将下载进度和状态转交给ObbMgr
 *
 */
public class ObbDownloaderClient extends BroadcastDownloaderClient {

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        ObbMgr.onDownloadProgress(progress);
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        ObbMgr.onDownloadStateChanged(newState);
    }
}

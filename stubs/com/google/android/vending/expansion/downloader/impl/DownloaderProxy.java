// Stand-in for the Play APK-expansion downloader library: the app's handle on the (stand-in) download
// service. A status request or a retry gets the service's state broadcast again.
package com.google.android.vending.expansion.downloader.impl;

import android.content.Context;
import android.util.Log;

public class DownloaderProxy {
    private static final String TAG = "DownloaderProxy";
    private final Context context;

    public DownloaderProxy(Context context) {
        this.context = context;
    }

    public void requestDownloadStatus() {
        DownloaderService.broadcastState(context);
    }

    public void requestPauseDownload() {
        // the stand-in service never has a download running
        Log.d(TAG, "requestPauseDownload: no download running");
    }

    public void requestContinueDownload() {
        DownloaderService.broadcastState(context);
    }
}

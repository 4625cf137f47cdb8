// Stand-in for the Play APK-expansion downloader library: a download client that, while registered,
// receives the download state that the (stand-in) DownloaderService broadcasts inside the app.
package com.google.android.vending.expansion.downloader.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

public abstract class BroadcastDownloaderClient {
    static final String ACTION_STATE_CHANGED = "com.google.android.vending.expansion.downloader.STATE_CHANGED";
    static final String EXTRA_STATE = "state";

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onDownloadStateChanged(intent.getIntExtra(EXTRA_STATE, 0));
        }
    };

    public void register(Context context) {
        context.registerReceiver(receiver, new IntentFilter(ACTION_STATE_CHANGED));
    }

    public void unregister(Context context) {
        context.unregisterReceiver(receiver);
    }

    public abstract void onDownloadStateChanged(int newState);

    public abstract void onDownloadProgress(DownloadProgressInfo progress);
}

// Stand-in for the Play APK-expansion downloader library's download service. There is no Play licensing
// service here to hand out the expansion file's URL, so a requested download ends at once in state 16
// (fetching the URL failed), broadcast to the registered clients; the app then takes its own HTTP path.
package com.google.android.vending.expansion.downloader.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class DownloaderService {
    private static final int DOWNLOAD_REQUIRED = 2;
    private static final int STATE_FAILED_FETCHING_URL = 16;
    // 0 until a download was requested
    private static int state;

    public static int startDownloadServiceIfRequired(Context context, String notificationChannelId,
                                                     PendingIntent notificationClient, byte[] salt, String publicKey) {
        state = STATE_FAILED_FETCHING_URL;
        broadcastState(context);
        return DOWNLOAD_REQUIRED;
    }

    static void broadcastState(Context context) {
        if (state == 0) {
            return;
        }
        Intent intent = new Intent(BroadcastDownloaderClient.ACTION_STATE_CHANGED).setPackage(context.getPackageName());
        intent.putExtra(BroadcastDownloaderClient.EXTRA_STATE, state);
        context.sendBroadcast(intent);
    }
}

// Stand-in for the Play APK-expansion downloader library (com.google.android.vending.expansion.downloader):
// the overall progress a download client is given.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}

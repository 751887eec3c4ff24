/*
 * Stand-in for Google Play's expansion-file downloader library, which no registry serves: only the
 * members that ObbUtil uses. See DownloaderService.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * What the downloader service tells its client. The states are distinct ints.
 */
public interface IDownloaderClient {
    /**
     * These values differ from the library's, where STATE_COMPLETED is 5.
     */
    int STATE_COMPLETED = 1;
    int STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION = 2;
    int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 3;
    int STATE_PAUSED_SDCARD_UNAVAILABLE = 4;
    int STATE_FAILED_UNLICENSED = 5;
    int STATE_FAILED_FETCHING_URL = 6;
    int STATE_FAILED = 7;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}

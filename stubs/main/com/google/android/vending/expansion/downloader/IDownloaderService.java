/*
 * Stand-in for Google Play's expansion-file downloader library, which no registry serves: only the
 * members that ObbUtil uses. See DownloaderService.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * What a client asks of the downloader service.
 */
public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    void onClientUpdated(Messenger clientMessenger);
}

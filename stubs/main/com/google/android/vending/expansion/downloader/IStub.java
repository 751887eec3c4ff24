/*
 * Stand-in for Google Play's expansion-file downloader library, which no registry serves: only the
 * members that ObbUtil uses. See DownloaderService.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * The client's end of the connection to the downloader service.
 */
public interface IStub {
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}

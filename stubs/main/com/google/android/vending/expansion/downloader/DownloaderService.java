/*
 * Stand-in for Google Play's expansion-file downloader library, which no registry serves. The real
 * service fetches the expansion files only after Google Play's licence server allows it; that
 * server is not rebuilt, and its stand-in here always refuses: every client that registers, or
 * asks to continue, is told STATE_FAILED_UNLICENSED, and nothing is fetched.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * The downloader service. Clients reach it through the Messenger that onBind returns.
 */
public class DownloaderService extends Service {
    private Messenger mClient = null;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                mClient = (Messenger) msg.obj;
                checkLicence();
            } else if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD) {
                checkLicence();
            }
            // Pausing and the download flags change nothing while no download runs.
        }
    });

    private void checkLicence() {
        if (mClient == null) {
            return;
        }
        try {
            // The state goes in arg1, matching CreateStub's handler rather than the library's data
            // Bundle.
            mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED,
                    IDownloaderClient.STATE_FAILED_UNLICENSED, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }
}

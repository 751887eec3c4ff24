/*
 * Stand-in for Google Play services' advertising-id service, which lives on the device and is an
 * ad service: it is not rebuilt. The runs that start Launcher register it with Robolectric for the
 * intent that GaidUtils binds.
 */
package com.google.android.gms.ads.identifier;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Answers transaction 1 with the id and transaction 2 with the limit flag, nonzero when limited.
 */
public class AdvertisingIdServiceStandIn extends Binder {
    private static final String DESCRIPTOR =
            "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final String mId;
    private final boolean mLimited;

    public AdvertisingIdServiceStandIn(String id, boolean limited) {
        mId = id;
        mLimited = limited;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code != 1 && code != 2) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        // A reply that arrives over IPC holds only what the service wrote into it.
        reply.setDataSize(0);
        reply.writeNoException();
        if (code == 1) {
            reply.writeString(mId);
        } else {
            reply.writeInt(mLimited ? 1 : 0);
        }
        return true;
    }
}

/*
 * Fetches the Google advertising id on a background thread, first through the Play services client
 * class loaded by reflection and, if that yields nothing, by binding the advertising id service
 * and reading it over a raw binder. A found id is written to shared preferences, handed to every
 * registered Callback and sent as JSON to the DeviceInfoModule. A failed or limited lookup may
 * instead leave an empty string, or no entry, in the cache. requestGaid must run before the cache
 * can be read, because it creates the preferences handle that getCachedGaid and cacheGaid depend
 * on. All state is static, so every request shares one callback set, one module and one cache.
 */
package com.elravo.sdk.modules.deviceinfo;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.text.TextUtils;

import com.elravo.sdk.modules.base.utils.LogModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;

public class GaidUtils implements Runnable {
    private static final String KEY_GAID_CACHED = "gaid_cached";
    private static final String TAG = "GaidUtils";

    public interface Callback {
        void done(String gaid);
    }

    /**
     * set shared by various gaid requestors, when gaid is ready, each callback's done() is run
     */
    private static HashSet<Callback> sCallbackSet = new HashSet<>();
    /**
     * Memo flags for hasInstalledGooglePlayServices: the package lookup runs once per process, and
     * later calls return the stored answer.
     */
    private static boolean sHasCheckedGms = false;
    private static boolean sHasInstalledGms = false;

    private static SharedPreferences sharedPreferences;
    /**
     * Only the module passed to the latest requestGaid call receives the JSON callback, since each
     * call overwrites this field.
     */
    private static DeviceInfoModule deviceInfoModule;

    /**
     * Weak so the worker thread doesn't keep the context alive; run does nothing if it has been
     * collected.
     */
    private WeakReference<Context> mRef;

    private GaidUtils(Context ctx) {
        mRef = new WeakReference<Context>(ctx);
    }

    /**
     * request gaid on a background thread, registered callbacks are run when it is ready
     */
    public static void requestGaid(Context ctx, DeviceInfoModule deviceInfo) {
        deviceInfoModule = deviceInfo;
        Thread t = new Thread(new GaidUtils(ctx));
        // The handle is created before start, so the worker finds it set when it caches.
        if (sharedPreferences == null) {
            sharedPreferences = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        }
        t.start();
    }

    /**
     * cache gaid, stored with key 'gaid_cached' in shared preferences 'GaidUtils'
     */
    @SuppressLint("ApplySharedPref")
    private static void cacheGaid(final String gaid) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // A null gaid goes through putString, which Android treats as removing the key, so
            // getCachedGaid then returns null again.
            editor.putString(KEY_GAID_CACHED, gaid);
            editor.commit();
        }
    }

    /**
     * 获取到 AdvertisingId 时调用
     */
    private static synchronized void doWhenGaidReady(Context context, String gaid) {
        // Callbacks run on the worker thread, not the caller's thread. Synchronized with
        // getCachedGaid(Callback), so a callback registered meanwhile waits for the next id.
        cacheGaid(gaid);
        for (Callback callback : sCallbackSet) {
            if (callback != null) {
                callback.done(gaid);
            }
        }

        if (deviceInfoModule != null) {
            // The gaid is concatenated as-is; e.g. an id abc gives {"methodId": "gaidCallback",
            // "gaid": "abc"}.
            String json = "{\"methodId\": \"gaidCallback\", \"gaid\": \"" + gaid + "\"}";
            deviceInfoModule.gaidCallback(json);
        }

        // The set is emptied after each delivery, so a callback fires at most once per
        // registration and must register again through getCachedGaid(Callback) to hear a later id.
        sCallbackSet.clear();
    }

    /**
     * get cached gaid, read with key 'gaid_cached' from shared preferences 'GaidUtils'
     */
    public static String getCachedGaid() {
        if (sharedPreferences != null) {
            // Returns null when nothing is stored or the key was removed, and an empty string when
            // a lookup marked the id as unavailable.
            return sharedPreferences.getString(KEY_GAID_CACHED, null);
        }

        // Reached before requestGaid has created the preferences handle.
        return null;
    }

    public static synchronized String getCachedGaid(Callback callback) {
        if (callback != null) {
            // HashSet equality means registering the same callback twice still yields one done
            // call.
            sCallbackSet.add(callback);
        }
        // The returned value is whatever is cached now, possibly null or empty; the callback
        // covers an id found later.
        return getCachedGaid();
    }

    /**
     * google 服务是否存在
     */
    @SuppressLint("WrongConstant")
    public static boolean hasInstalledGooglePlayServices(Context context) {
        if (!sHasCheckedGms) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pkgInfo = pm.getPackageInfo("com.google.android.gms", 0);
                LogModule.i(TAG, "gms pkgInfo: " + pkgInfo);
                ApplicationInfo appInfo = pm.getApplicationInfo("com.google.android.gms", 0);
                LogModule.i(TAG, "gms appInfo: " + appInfo);

                PackageInfo store = pm.getPackageInfo("com.android.vending", 0);
                LogModule.i(TAG, "store pkgInfo: " + store);
                ApplicationInfo storeApp = pm.getApplicationInfo("com.android.vending", 0);
                LogModule.i(TAG, "store appInfo: " + storeApp);

                // Reached only when all four lookups succeed, so both the Play services package
                // and the Play Store package must be installed for true.
                sHasInstalledGms = true;
            } catch (Throwable e) {
                // getPackageInfo throws NameNotFoundException for a missing package, so control
                // lands here with sHasInstalledGms still false.
                LogModule.w(TAG, "Google Play services is missing.");
            }
            sHasCheckedGms = true;
        }

        return sHasInstalledGms;
    }

    /**
     * get GAID via GooglePlayServicesClient interface
     */
    private String getFromPlayServiceClient(Context context) {
        String googleId = null;

        try {
            // Reflection lets this class load without the advertising id client library; if that
            // class is absent, Class.forName throws and the catch below handles it.
            Class advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method getAdvertisingIdInfoMethod = advertisingIdClientClass.getDeclaredMethod("getAdvertisingIdInfo", Context.class);
            Object info = getAdvertisingIdInfoMethod.invoke(null, context);
            Class infoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
            Method getId = infoClass.getDeclaredMethod("getId");
            googleId = (String) getId.invoke(info);
            // This path delivers the URL-encoded form, while the binder path delivers the raw id.
            googleId = URLEncoder.encode(googleId, "UTF-8");
            Method isLimitAdTrackingEnabled = infoClass.getDeclaredMethod("isLimitAdTrackingEnabled");
            boolean limit = (Boolean) isLimitAdTrackingEnabled.invoke(info);

            LogModule.i(TAG, "id:" + googleId + " / limit:" + limit);
            if (limit) { // 只要接口返回用户有限制数据则立刻返回空
                LogModule.w(TAG, "gaid limited");
                // An empty string rather than null, so run still treats it as empty and falls
                // through to getFromBindService.
                googleId = "";
            } else if (!TextUtils.isEmpty(googleId)) {
                doWhenGaidReady(context, googleId);
            }

        } catch (Throwable e) {
            // 依赖库或gms不可用
            if (getCachedGaid() == null) { // 从未写入过缓存
                // gms未安装则写入空字符串，代表不具备依赖库；已安装则写入null，不保留缓存
                String cachedValue = hasInstalledGooglePlayServices(context) ? null : "";
                cacheGaid(cachedValue);
            }

            LogModule.i(TAG, "" + e.getMessage());
        }
        // Null on any failure, empty when limited, else the encoded id; run tries the bind path
        // for both null and empty.
        return googleId;
    }

    /**
     * get GAID by binding the advertising id service when the client interface yields nothing
     */
    private void getFromBindService(Context context) {
        final AdvertisingConnection connection = new AdvertisingConnection();
        // setPackage makes the intent explicit to the Play services package.
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");

        try {
            // If bindService returns false, nothing is read and the cache is left unchanged.
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {

                try {
                    // getBinder blocks until onServiceConnected, which Android delivers on the
                    // main thread, puts the binder in the queue; this works only off the main
                    // thread, as it is when called from run.
                    AdvertisingInterface adInterface = new AdvertisingInterface(connection.getBinder());
                    adInterface.getId(context);
                } catch (Exception exception) {
                    exception.printStackTrace();
                } finally {
                    // Once the bind is accepted, unbinding happens whether or not the binder calls
                    // succeeded.
                    context.unbindService(connection);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void run() {
        // If the context was collected before the thread ran, nothing is fetched and no callback
        // fires.
        if (mRef.get() != null) {
            String id = getFromPlayServiceClient(mRef.get());
            if (TextUtils.isEmpty(id)) {
                getFromBindService(mRef.get());
            }
        }
    }

    private static final class AdvertisingConnection implements ServiceConnection {
        boolean retrieved = false;
        /**
         * Capacity one holds the single binder handed from onServiceConnected to the waiting
         * worker.
         */
        private final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<IBinder>(1);

        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                this.queue.put(service);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
        }

        /**
         * Single use: a second call throws IllegalStateException. take has no timeout, so the
         * worker stays blocked if the service never connects.
         */
        public IBinder getBinder() throws InterruptedException {
            if (this.retrieved) {
                throw new IllegalStateException();
            } else {
                this.retrieved = true;
                return this.queue.take();
            }
        }
    }

    private static final class AdvertisingInterface implements IInterface {
        private IBinder binder;

        AdvertisingInterface(IBinder pBinder) {
            binder = pBinder;
        }

        public IBinder asBinder() {
            return binder;
        }


        public void getId(Context context) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean limitAdTracking = false;
            String id = null;

            try {
                // The interface token identifies the service interface the binder checks requests
                // against.
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // The reply to transaction 1 carries an exception header and then the id string.
                binder.transact(1, data, reply, 0);
                reply.readException();
                id = reply.readString();

                // Transaction 2 is sent on the same data parcel with an int 0 appended; a nonzero
                // int in its reply sets limitAdTracking.
                data.writeInt(0);
                binder.transact(2, data, reply, 0);
                reply.readException();
                limitAdTracking = 0 != reply.readInt();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                // Parcels taken from obtain go back to the pool on every path, including after a
                // failed transact.
                reply.recycle();
                data.recycle();
            }

            LogModule.i(TAG, "id:" + id + " / limit:" + limitAdTracking);

            // An empty, failed or limited read caches an empty string and fires no callback.
            if (!TextUtils.isEmpty(id) && !limitAdTracking) {
                doWhenGaidReady(context, id);
            } else {
                cacheGaid("");
            }
        }
    }
}

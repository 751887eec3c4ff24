/*
 * Runs Launcher under Robolectric to test GaidUtils: delivery of the advertising id to registered
 * callbacks, the cache and DeviceInfoModule, registration during delivery, limited ad tracking,
 * and the Play Services check that decides what is cached when the id can't be fetched. Phone
 * supplies the bound services and resets GaidUtils' static state before each run.
 */
package com.elravo.sdk.modules.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.netease.stzb.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GaidUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();

    /**
     * Registers a bare package of that name with the shadow package manager, so GaidUtils' package
     * lookup finds it.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * With nothing cached yet, getCachedGaid returns null and keeps received::add as a callback; a
     * main file of the configured size lets the check pass, so Launcher goes on to request the id.
     */
    private void startGame() throws Exception {
        assertNull(GaidUtils.getCachedGaid(received::add));
        Phone.placeMainObb(Phone.MAIN_OBB_SIZE);
        Phone.startLauncher();
    }

    @Test
    public void launcherHandsTheIdToCallbacksTheCacheAndTheDeviceInfoModule() throws Exception {
        Phone.setUp(Phone.GAID, false);
        startGame();
        Phone.awaitGaid();

        assertEquals(List.of(Phone.GAID), received);
        assertEquals(Phone.GAID, GaidUtils.getCachedGaid());
        // DeviceInfoModule only logs what it gets, so its first log under its own tag is the exact
        // JSON that GaidUtils passed it.
        assertEquals("{\"methodId\": \"gaidCallback\", \"gaid\": \"" + Phone.GAID + "\"}",
                ShadowLog.getLogsForTag("DeviceInfoModule").get(0).msg);
    }

    @Test
    public void aCallbackRegisteredFromAnotherThreadDuringDeliveryIsKeptForTheNextId() throws Exception {
        Phone.setUp(Phone.GAID, false);
        GaidUtils.Callback later = gaid -> received.add("later");
        Thread[] other = new Thread[1];
        // While the first callback runs, another thread registers later; the loop waits until that
        // thread is blocked on a monitor or has ended, so its registration overlaps the delivery.
        GaidUtils.getCachedGaid(gaid -> {
            other[0] = new Thread(() -> GaidUtils.getCachedGaid(later));
            other[0].start();
            while (other[0].getState() != Thread.State.BLOCKED && other[0].getState() != Thread.State.TERMINATED) {
                Thread.yield();
            }
        });
        startGame();
        Phone.awaitGaid();
        other[0].join();

        // later got no call for the id being delivered but is still in sCallbackSet, waiting for
        // the next one.
        assertEquals(List.of(Phone.GAID), received);
        assertEquals(1, ShadowLog.getLogsForTag("DeviceInfoModule").size());
        assertTrue(((Set<?>) ReflectionHelpers.getStaticField(GaidUtils.class, "sCallbackSet")).contains(later));
    }

    @Test
    public void aLimitedIdIsCachedEmptyAndReachesNoCallback() throws Exception {
        // Both Play Services packages are installed and tracking is limited, so the id is fetched
        // but cached as an empty string and given to no one.
        Phone.setUp(Phone.GAID, true);
        install("com.google.android.gms");
        install("com.android.vending");
        startGame();
        Phone.awaitGaid();

        assertTrue(received.isEmpty());
        assertEquals("", GaidUtils.getCachedGaid());
        assertTrue(ShadowLog.getLogsForTag("DeviceInfoModule").isEmpty());
    }

    /**
     * Clears the two remembered results, so hasInstalledGooglePlayServices looks the packages up
     * again instead of returning its earlier answer.
     */
    private boolean playServicesFound() {
        ReflectionHelpers.setStaticField(GaidUtils.class, "sHasCheckedGms", false);
        ReflectionHelpers.setStaticField(GaidUtils.class, "sHasInstalledGms", false);
        return GaidUtils.hasInstalledGooglePlayServices(app);
    }

    @Test
    public void playServicesCountOnlyWithBothPackages() {
        // Neither package, then gms alone, then vending alone all give false; only both together
        // give true.
        assertFalse(playServicesFound());
        install("com.google.android.gms");
        assertFalse(playServicesFound());
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        install("com.android.vending");
        assertFalse(playServicesFound());
        install("com.google.android.gms");
        assertTrue(playServicesFound());
    }

    /** No client library is bundled, so the request always goes through the catch branch. */
    private void startGameWithTheServiceUnbindable() throws Exception {
        // Binding to the id service's intent then fails, and the wait ends once GaidUtils logs a
        // message naming AdvertisingIdClient.
        shadowOf(app).declareActionUnbindable(Phone.GAID_INTENT.getAction());
        startGame();
        Phone.runMainUntil(() -> ShadowLog.getLogsForTag("GaidUtils").stream()
                .anyMatch(log -> log.msg.contains("AdvertisingIdClient")));
    }

    @Test
    public void withoutTheClientLibraryTheCacheTellsWhetherPlayServicesAreMissing() throws Exception {
        Phone.setUp(Phone.GAID, false);
        startGameWithTheServiceUnbindable();
        // With no Play Services packages, the failed request leaves an empty string cached.
        assertEquals("", GaidUtils.getCachedGaid());

        Phone.setUp(Phone.GAID, false);
        // Clears the preferences file GaidUtils caches into and the logs, so neither the earlier
        // empty id nor the earlier message ends this second run early.
        app.getSharedPreferences("GaidUtils", 0).edit().clear().commit();
        ShadowLog.clear();
        install("com.google.android.gms");
        install("com.android.vending");
        startGameWithTheServiceUnbindable();
        // With both packages present, the failure caches nothing and reaches no callback.
        assertNull(GaidUtils.getCachedGaid());
        assertTrue(received.isEmpty());
    }
}

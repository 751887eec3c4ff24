/*
 * Static helpers the tests share to play the phone: setUp registers the binders that Launcher's
 * services bind and resets static state in GaidUtils and StzbInputView, the file helpers place a
 * main expansion file at ObbUtil's path, and the looper helpers run the main thread until the
 * app's posted work and GaidUtils' worker thread have finished. Call setUp before starting
 * Launcher in each test.
 */
package com.netease.stzb;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elravo.sdk.modules.deviceinfo.GaidUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdServiceStandIn;

import org.cocos2dx.lib.StzbInputView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

/**
 * The phone's part in the runs that start Launcher under Robolectric: the services that the app
 * binds, the storage grant and the expansion file.
 */
public final class Phone {
    /** The size of the main expansion file that src/main/assets/obb_config.json names. */
    public static final int MAIN_OBB_SIZE = 1024;
    /** The advertising id that the runs' advertising-id service hands out. */
    public static final String GAID = "38400000-8cf0-11bd-b23e-10b96e40000d";
    /**
     * The intent GaidUtils binds to for the id; the shadow application matches this action and
     * package to hand out the binder registered in setUp.
     */
    public static final Intent GAID_INTENT =
            new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Phone() {
    }

    /**
     * Registers ObbDownloaderService's binder and the advertising-id stand-in, and clears the
     * static state that an earlier run in this process left in the app's classes.
     */
    public static void setUp(String gaid, boolean limitAdTracking) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // The binder comes from a real ObbDownloaderService set up by Robolectric, so download
        // starts reach that service's code.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, ObbDownloaderService.class),
                Robolectric.setupService(ObbDownloaderService.class).onBind(null));
        // AdvertisingIdServiceStandIn answers with the given id and limit-tracking flag.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(GAID_INTENT,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"),
                new AdvertisingIdServiceStandIn(gaid, limitAdTracking));
        // These fields outlive a single test, so each is put back to its empty state; a leftover
        // cache or callback set would change the next run's results.
        ReflectionHelpers.setStaticField(GaidUtils.class, "sharedPreferences", null);
        ReflectionHelpers.setStaticField(GaidUtils.class, "deviceInfoModule", null);
        ReflectionHelpers.setStaticField(GaidUtils.class, "sCallbackSet", new HashSet<>());
        ReflectionHelpers.setStaticField(GaidUtils.class, "sHasCheckedGms", false);
        ReflectionHelpers.setStaticField(GaidUtils.class, "sHasInstalledGms", false);
        ReflectionHelpers.setStaticField(StzbInputView.class, "s_inputView", null);
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The main expansion file at the path that ObbUtil builds, for versionCode 1. */
    public static File mainObb() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Follows the expansion-file name main.<versionCode>.<package>.obb under
        // Android/obb/<package> on external storage.
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main.1." + pkg + ".obb");
    }

    /**
     * Writes size zero bytes, creating the folders first; MAIN_OBB_SIZE - 1 gives a file that
     * fails the size check.
     */
    public static void placeMainObb(int size) throws IOException {
        File obb = mainObb();
        obb.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(obb)) {
            out.write(new byte[size]);
        }
    }

    public static ActivityController<Launcher> startLauncher() {
        // setup takes the activity through create, start and resume; idling then runs what ObbUtil
        // posted, such as its first dialog.
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        idle();
        return controller;
    }

    /** Starts Launcher with its expansion file in place and waits for the advertising id. */
    public static Launcher startGame() throws IOException {
        placeMainObb(MAIN_OBB_SIZE);
        Launcher launcher = startLauncher().get();
        awaitGaid();
        return launcher;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, for ten seconds at most. */
    public static void runMainUntil(BooleanSupplier condition) {
        // Deadline of 10,000 ms; on timeout the loop simply stops without failing, leaving the
        // caller's asserts to report it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            // Yielding gives worker threads time to post their results between idles.
            Thread.yield();
        }
        // One last idle runs whatever the final step posted.
        idle();
    }

    /** Runs the main thread until GaidUtils' worker has unbound the advertising-id service. */
    public static void awaitGaid() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // Any unbound connection counts, so this assumes the id service is the only one unbound
        // before it.
        runMainUntil(() -> !shadowApp.getUnboundServiceConnections().isEmpty());
    }

    /** The text box of StzbInputView's latest dialog. */
    public static EditText inputBox() {
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // Assumes the dialog's content holds a ViewGroup whose first child is the EditText; any
        // other layout throws ClassCastException.
        return (EditText) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    public static AlertDialog dialog() {
        // ProgressDialog extends AlertDialog, so this cast also serves for the download progress
        // dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}

/*
 * Drives Launcher and its ObbUtil under Robolectric through each path of the expansion-file check:
 * a readable file of the configured size, the storage-permission notice and its refusals, a config
 * read from other assets, and the download service's messages, progress and end states. Each test
 * starts from Phone.setUp, acts through the latest dialog's buttons and permission answers, and
 * idles the main looper after every step so posted work runs before the asserts.
 */
package com.netease.stzb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;

import com.elravo.sdk.modules.deviceinfo.GaidUtils;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

import org.cocos2dx.lib.StzbInputView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ObbUtilTest {
    /** Launcher with another obb_config.json in its assets. */
    public static class ConfigLauncher extends Launcher {
        /**
         * Set by startWithConfig before the activity is built; getAssets then serves only that
         * obb_config.json.
         */
        static AssetManager sAssets;

        @Override
        public AssetManager getAssets() {
            return sAssets;
        }
    }

    @Before
    public void setUp() {
        Phone.setUp(Phone.GAID, false);
    }

    /**
     * Looks a string resource up by name in the app's package, so dialog texts are compared with
     * the resources rather than literals.
     */
    private static String string(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    private static void assertShows(String titleName, String messageName) {
        AlertDialog dialog = Phone.dialog();
        assertTrue(dialog.isShowing());
        assertEquals(string(titleName), shadowOf(dialog).getTitle().toString());
        assertEquals(string(messageName), shadowOf(dialog).getMessage().toString());
    }

    /**
     * Idles after the click so handlers the button posts have run before the next assert.
     */
    private static void click(int button) {
        Phone.dialog().getButton(button).performClick();
        Phone.idle();
    }

    /**
     * Replays a permission answer under the request code Launcher last asked with; no grant
     * results at all stand for an interrupted request.
     */
    private static void answer(Launcher launcher, int... grantResults) {
        launcher.onRequestPermissionsResult(shadowOf(launcher).getLastRequestedPermission().requestCode,
                new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE}, grantResults);
        Phone.idle();
    }

    /**
     * The game parts count as started only when StzbInputView's s_mainActivity is this launcher;
     * waiting for the id also lets GaidUtils' worker finish before the next test.
     */
    private static boolean gamePartsStarted(Launcher launcher) {
        boolean started = launcher == ReflectionHelpers.getStaticField(StzbInputView.class, "s_mainActivity");
        Phone.awaitGaid();
        return started;
    }

    @Test
    public void mainFileOfTheConfiguredSizeStartsTheGameParts() throws Exception {
        // Without the grant a main file that can be read is checked all the same.
        assertTrue(gamePartsStarted(Phone.startGame()));
        assertEquals(Phone.GAID, GaidUtils.getCachedGaid());
        // No dialog was shown at any point.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void afterTheGrantAMissingMainFileIsDownloadedAndTheLicenceRefusalFinishes() throws Exception {
        Launcher launcher = Phone.startLauncher().get();
        // Without the grant the first screen is the read-permission notice; its negative button
        // goes on to the request answered below.
        assertShows("neox_read_permission_title", "neox_read_permission_notice_content");
        click(AlertDialog.BUTTON_NEGATIVE);
        Phone.grantStorage();
        // One byte short of the configured size, so the size check fails after the grant.
        Phone.placeMainObb(Phone.MAIN_OBB_SIZE - 1);
        answer(launcher, PackageManager.PERMISSION_GRANTED);

        // The file of the wrong size has been deleted and ObbDownloaderService started.
        assertFalse(Phone.mainObb().exists());
        Intent started = shadowOf(launcher).getNextStartedService();
        assertEquals(ObbDownloaderService.class.getName(), started.getComponent().getClassName());
        // The progress dialog is the second dialog shown, after the permission notice.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
        // The download ends in the failure dialog; quitting from it finishes the activity and
        // dismisses the progress dialog.
        assertShows("neox_launcher_warn", "neox_launcher_failure");
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(launcher.isFinishing());
        assertFalse(progress.isShowing());
    }

    @Test
    public void refusedTwiceTheSettingsButtonOpensTheAppsPage() {
        Launcher launcher = Phone.startLauncher().get();
        click(AlertDialog.BUTTON_NEGATIVE);
        // An empty answer gives the first refusal text; denying again gives the second.
        answer(launcher);
        assertShows("neox_read_permission_title", "neox_read_permission_refused_content_first");
        click(AlertDialog.BUTTON_NEGATIVE);
        answer(launcher, PackageManager.PERMISSION_DENIED);
        assertShows("neox_read_permission_title", "neox_read_permission_refused_content_second");

        // The positive button on the second refusal opens this app's details page, package URI
        // included, and finishes.
        click(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + launcher.getPackageName(), settings.getDataString());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void refusedTwiceTheQuitButtonFinishesAndOtherRequestsAreIgnored() {
        Launcher launcher = Phone.startLauncher().get();
        click(AlertDialog.BUTTON_NEGATIVE);
        // An answer under request code 1, which differs from the code Launcher asked with, changes
        // nothing: still only the first dialog has been shown.
        launcher.onRequestPermissionsResult(1, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
        Phone.idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        answer(launcher, PackageManager.PERMISSION_DENIED);
        click(AlertDialog.BUTTON_NEGATIVE);
        answer(launcher, PackageManager.PERMISSION_DENIED);

        // The negative button on the second refusal starts no settings page and finishes.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertNotEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(launcher).getNextStartedActivity().getAction());
        assertTrue(launcher.isFinishing());
    }

    /**
     * Writes a temporary archive holding only assets/obb_config.json and points a new AssetManager
     * at it, so the ConfigLauncher built next reads that config.
     */
    private static Launcher startWithConfig(String json) throws Exception {
        File apk = File.createTempFile("config", ".apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/obb_config.json"));
            out.write(json.getBytes("UTF-8"));
        }
        ConfigLauncher.sAssets = new AssetManager();
        ConfigLauncher.sAssets.addAssetPath(apk.getPath());
        Launcher launcher = Robolectric.buildActivity(ConfigLauncher.class).setup().get();
        Phone.idle();
        return launcher;
    }

    @Test
    public void theConfigDecidesWhetherAndHowTheFilesAreChecked() throws Exception {
        Phone.grantStorage();
        Phone.placeMainObb(Phone.MAIN_OBB_SIZE);
        // check true with the configured main size, a granted read and a file of that size still
        // ends in neox_launcher_failure_engine under this config.
        startWithConfig("{\"check\": true, \"main\": " + Phone.MAIN_OBB_SIZE + "}");
        assertShows("neox_launcher_warn", "neox_launcher_failure_engine");
        click(AlertDialog.BUTTON_NEGATIVE);

        Phone.mainObb().delete();
        // check false starts the game parts even with no main file at all.
        assertTrue(gamePartsStarted(startWithConfig("{\"check\": false}")));
    }

    @Test
    public void theServicesStatesAndProgressReachTheUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<Message> toService = new ArrayList<>();
        // Message.obtain copies each message, since the looper recycles the original once
        // handleMessage returns.
        Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                toService.add(Message.obtain(msg));
            }
        });
        // Replaces the binder Phone.setUp registered, so every message ObbUtil sends the service
        // lands in toService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ObbDownloaderService.class), service.getBinder());
        Phone.grantStorage();
        Launcher launcher = Phone.startLauncher().get();

        // On connecting, ObbUtil first allows downloads over cellular, then asks for client
        // updates, passing its own Messenger in obj.
        assertEquals(DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS, toService.get(0).what);
        assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, toService.get(0).arg1);
        assertEquals(DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE, toService.get(1).what);
        Messenger client = (Messenger) toService.get(1).obj;
        ProgressDialog progress = (ProgressDialog) Phone.dialog();

        client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS,
                new DownloadProgressInfo(400_000_000L, 100_000_000L, 3000, 1.5f)));
        Phone.idle();
        assertEquals(25, progress.getProgress());

        // Both cellular-permission pauses show the not-Wi-Fi warning; the positive button asks the
        // service to continue, the negative to pause.
        int[][] pauses = {
            {IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION, AlertDialog.BUTTON_POSITIVE,
                    DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD},
            {IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION, AlertDialog.BUTTON_NEGATIVE,
                    DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD},
        };
        for (int[] pause : pauses) {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, pause[0], 0));
            Phone.idle();
            assertShows("neox_launcher_warn", "neox_launcher_not_wifi");
            click(pause[1]);
            assertEquals(pause[2], toService.get(toService.size() - 1).what);
        }

        // A missing SD card shows the no-space text; a failed URL fetch and a general failure both
        // show the failure text.
        String[][] endings = {
            {"" + IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE, "neox_launcher_no_enough_space"},
            {"" + IDownloaderClient.STATE_FAILED_FETCHING_URL, "neox_launcher_failure"},
            {"" + IDownloaderClient.STATE_FAILED, "neox_launcher_failure"},
        };
        for (String[] ending : endings) {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED,
                    Integer.parseInt(ending[0]), 0));
            Phone.idle();
            assertShows("neox_launcher_warn", ending[1]);
        }

        // A file of the configured size must be in place before COMPLETED, since the completion
        // leads to the game parts starting only where the file now passes.
        Phone.placeMainObb(Phone.MAIN_OBB_SIZE);
        client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED,
                IDownloaderClient.STATE_COMPLETED, 0));
        Phone.idle();
        assertFalse(progress.isShowing());
        assertTrue(gamePartsStarted(launcher));
    }
}

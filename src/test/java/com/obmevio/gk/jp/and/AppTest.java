/*
 * Checks two app-level parts under Robolectric: WXEntryActivity finishes after taking a response
 * intent, and the app's manifest declares the ngpush permission.
 */
package com.obmevio.gk.jp.and;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.obmevio.gk.jp.and.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void weChatsResponseIsTakenAndTheEntryFinishes() {
        // The response intent carries command type 1 in the extra _wxapi_command_type.
        Intent response = new Intent().putExtra("_wxapi_command_type", 1);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, response).setup().get();
        assertTrue(entry.isFinishing());
    }

    @Test
    public void theNgpushPermissionIsDeclaredByThisPackage() throws PackageManager.NameNotFoundException {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Manifest here is this package's own Manifest class, not android.Manifest, since it is
        // referred to without an import.
        PermissionInfo info = pm.getPermissionInfo(Manifest.permission.ngpush, 0);
        assertEquals("com.obmevio.gk.jp.and", info.packageName);
    }
}

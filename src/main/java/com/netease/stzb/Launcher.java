/*
 * Starting activity that creates an ObbUtil for itself in onCreate and forwards its resume, stop
 * and permission-result events to it, so ObbUtil drives the expansion-file check and any dialogs.
 * notifyCheckObbSuccess is the step after a passed check: it initialises StzbInputView with this
 * activity and requests the advertising id, handing a fresh DeviceInfoModule to receive it. The
 * helpers look up this package's resources and permissions by name.
 */
package com.netease.stzb;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.elravo.sdk.modules.deviceinfo.DeviceInfoModule;
import com.elravo.sdk.modules.deviceinfo.GaidUtils;

import org.cocos2dx.lib.StzbInputView;

/**
 * The activity that starts the app: it checks the expansion files through ObbUtil and, once they
 * pass, starts the game parts.
 */
public class Launcher extends Activity {

    /**
     * Stays null until onCreate, so onResume, onStop and the permission callback rely on onCreate
     * having run first.
     */
    private ObbUtil mObbUtil = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mObbUtil = new ObbUtil(this);
        mObbUtil.checkObbWithPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mObbUtil.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mObbUtil.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mObbUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Uses checkSelfPermission, which exists from API 23.
     */
    public boolean getPermissionGranted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * getIdentifier gives 0 when this package has no string of that name, and getDrawableId does
     * the same for drawables.
     */
    public int getStringId(String name) {
        return getResources().getIdentifier(name, "string", getPackageName());
    }

    public int getDrawableId(String name) {
        return getResources().getIdentifier(name, "drawable", getPackageName());
    }

    public void notifyCheckObbSuccess() {
        StzbInputView.init(this);
        GaidUtils.requestGaid(this, new DeviceInfoModule());
    }
}

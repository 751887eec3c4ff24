/*
 * gaidCallback writes the JSON it receives to the info log under the tag DeviceInfoModule; the
 * tests read that tag to see what arrived.
 */
package com.elravo.sdk.modules.deviceinfo;

import com.elravo.sdk.modules.base.utils.LogModule;

/**
 * Receives device information results and passes them on to the script side of the engine.
 */
public class DeviceInfoModule {
    private static final String TAG = "DeviceInfoModule";

    public void gaidCallback(String json) {
        LogModule.i(TAG, json);
    }
}

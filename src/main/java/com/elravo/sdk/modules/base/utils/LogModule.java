/*
 * Static helpers that hand a tag and a message straight to android.util.Log at info or warning
 * level.
 */
package com.elravo.sdk.modules.base.utils;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log.
 */
public class LogModule {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}

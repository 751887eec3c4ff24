/*
 * Stand-in for the sign-in SDK's WeChat entry activity: the SDK is served by no registry and its
 * sign-in service is not rebuilt. It takes the response intent that WeChat starts it with and
 * finishes.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class WeChatEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("WeChatEntryActivity", "WeChat response: " + getIntent());
        finish();
    }
}

/*
 * Exposes WeChatEntryActivity unchanged under this package's wxapi.WXEntryActivity name, where the
 * WeChat SDK looks for its entry activity.
 */
package com.obmevio.gk.jp.and.wxapi;

import com.netease.mpay.oversea.thirdapi.WeChatEntryActivity;

public class WXEntryActivity extends WeChatEntryActivity {
    public WXEntryActivity() {
    }
}

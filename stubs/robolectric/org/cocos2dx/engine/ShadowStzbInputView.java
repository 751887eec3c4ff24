/*
 * Stand-in for the game engine, the native side of StzbInputView's callbacks, which is not rebuilt:
 * a Robolectric shadow (named in robolectric.properties) that receives each call and logs it with
 * its values under the tag "Engine".
 */
package org.cocos2dx.engine;

import android.util.Log;

import org.cocos2dx.lib.StzbInputView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(StzbInputView.class)
public class ShadowStzbInputView {
    public static final String TAG = "Engine";

    @Implementation
    protected static void onViewDestroy() {
        Log.i(TAG, "onViewDestroy()");
    }

    @Implementation
    protected static void onTextChange(String text) {
        Log.i(TAG, "onTextChange(" + text + ")");
    }

    @Implementation
    protected static void onTextInsert(String text) {
        Log.i(TAG, "onTextInsert(" + text + ")");
    }

    @Implementation
    protected static void onTextSend() {
        Log.i(TAG, "onTextSend()");
    }

    @Implementation
    protected static void onKeyboardShow(int height, int deltaHeight) {
        Log.i(TAG, "onKeyboardShow(" + height + ", " + deltaHeight + ")");
    }

    @Implementation
    protected static void onKeyboardHide(int deltaHeight) {
        Log.i(TAG, "onKeyboardHide(" + deltaHeight + ")");
    }
}

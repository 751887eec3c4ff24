/*
 * Example run that starts the game, opens a StzbInputView box, types into it and sends it, then
 * reopens the box with a draft and closes it, printing each message logged under the Engine tag.
 */
package com.netease.stzb;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.cocos2dx.lib.StzbInputView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The engine's part in a text box, under Robolectric: `mvn -q test -Dtest=InputExample` prints
 * what the engine stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class InputExample {
    @Test
    public void typeAndSend() throws Exception {
        Phone.setUp(Phone.GAID, false);
        // startGame places the main file and waits for the id, so the check has passed and
        // StzbInputView has its activity before open is called.
        Phone.startGame();

        // Render width 480; a single-line box at (100, 100), 200 x 30, sans-serif 12 in opaque
        // white, centred, with a Send key.
        StzbInputView.open(480, "", 100, 100, 200, 30, "sans-serif", 0xFFFFFF, 255, 12, false,
                "Say something", 1, 1, EditorInfo.IME_ACTION_SEND);
        // open's work is posted to the main looper; idling shows the dialog before inputBox looks
        // it up.
        Phone.idle();
        EditText box = Phone.inputBox();
        box.append("Hi");
        box.append(" all");
        // The Send action, which open was given as the key's action, ends the first box.
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);

        // Reopening with the text draft, then close, shows what the engine is told when a box is
        // shut from outside.
        StzbInputView.open(480, "draft", 100, 100, 200, 30, "sans-serif", 0xFFFFFF, 255, 12, false,
                "Say something", 1, 1, EditorInfo.IME_ACTION_SEND);
        Phone.idle();
        StzbInputView.close();
        Phone.idle();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine")) {
            System.out.println("engine received " + item.msg);
        }
    }
}

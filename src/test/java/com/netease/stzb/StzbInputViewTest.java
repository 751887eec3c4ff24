/*
 * Tests how StzbInputView places and styles its dialog from engine units, what it reports under
 * the Engine log tag while typing, sending and closing, and how it lifts the box above a keyboard.
 * The qualifiers give a 960 × 540 mdpi screen, where one dp is one pixel.
 */
package com.netease.stzb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.cocos2dx.lib.StzbInputView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** A 960 x 540 px screen; the game renders 480 units wide, so one unit is 2 px. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-mdpi")
public class StzbInputViewTest {
    /**
     * Kept so showFrame can make the launcher's layout observers run.
     */
    private Launcher launcher;

    @Before
    public void setUp() throws Exception {
        Phone.setUp(Phone.GAID, false);
        launcher = Phone.startGame();
        // Clears the logs left by starting the game, so engine() returns only this test's
        // messages.
        ShadowLog.clear();
    }

    private static Dialog open(String text, int posy, int height) {
        // Render width 480 on a 960 px screen sets the scale to 2; the box sits at (100, posy)
        // with width 200, in colour 0x336699 at alpha 0x80 and size 12.
        StzbInputView.open(480, text, 100, posy, 200, height, "sans-serif", 0x336699, 0x80, 12, false,
                "say something", 1, 0, EditorInfo.IME_ACTION_DONE);
        Phone.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static List<String> engine() {
        return ShadowLog.getLogsForTag("Engine").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void theBoxShowsWhatTheEngineAsksAndReportsTypingSendingAndClosing() {
        Dialog dialog = open("hello", 100, 30);
        EditText editText = Phone.inputBox();
        WindowManager.LayoutParams position = dialog.getWindow().getAttributes();
        assertTrue(dialog.isShowing());
        assertEquals("hello", editText.getText().toString());
        assertEquals("say something", editText.getHint().toString());
        // Alpha 0x80 goes on top of 0x336699, giving 0x80336699.
        assertEquals(0x80336699, editText.getCurrentTextColor());
        // 12 units × 2 = 24 px.
        assertEquals(24f, editText.getTextSize(), 0f);
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, editText.getGravity());
        // x is 100 × 2 = 200 and y is 540 − 100 × 2 = 340, so the box's top lies 200 px above the
        // screen's bottom; width and height double to 400 × 60.
        assertEquals(List.of(200, 540 - 200, 400, 60),
                List.of(position.x, position.y, position.width, position.height));

        editText.append(" world");
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Phone.idle();
        // The change carries the whole text, and Done also sends and then closes the box.
        assertEquals(List.of("onTextChange(hello world)", "onTextSend()", "onViewDestroy()"), engine());
        assertFalse(dialog.isShowing());

        ShadowLog.clear();
        dialog = open("again", 100, 30);
        // The back key and close each dismiss the box, and each reports one onViewDestroy.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        dialog = open("and again", 100, 30);
        StzbInputView.close();
        Phone.idle();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("onViewDestroy()", "onViewDestroy()"), engine());
    }

    private void showFrame(int visibleHeight) {
        // The display height stands for the visible frame; dispatching a global layout makes the
        // box measure the keyboard again.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(visibleHeight);
        launcher.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        Phone.idle();
    }

    @Test
    public void theBoxRisesAboveTheKeyboardAndGoesBack() {
        Dialog dialog = open("hello", 100, 30);
        WindowManager.LayoutParams position = dialog.getWindow().getAttributes();

        // 200 px or less below the visible frame is no keyboard.
        showFrame(540 - 200);
        // 200 px hidden stays within the no-keyboard margin, so y is unchanged and the engine
        // hears nothing.
        assertEquals(340, position.y);
        assertTrue(engine().isEmpty());

        // The box's bottom at 400 px is 160 px below a 300 px keyboard's top.
        showFrame(540 - 300);
        // The keyboard's top is at 540 − 300 = 240 px and the box's bottom at 340 + 60 = 400 px,
        // so the box moves up 160 px.
        assertEquals(340 - 160, dialog.getWindow().getAttributes().y);
        showFrame(540);
        assertEquals(340, dialog.getWindow().getAttributes().y);
        // In units, the 300 px keyboard is 150 and the 160 px lift is 80; hiding reports the same
        // 80 as the box goes back.
        assertEquals(List.of("onKeyboardShow(150, 80)", "onKeyboardHide(80)"), engine());
    }
}

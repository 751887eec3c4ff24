/*
 * Shows a borderless, transparent dialog holding one EditText over the game surface, so a
 * Cocos2d-x game can take text input with the system keyboard. Game coordinates, sizes and font
 * size are scaled to screen pixels by the ratio of display width to the game's render width, and
 * the y axis is flipped from bottom-up to top-down. One static instance is created or reused by
 * open and torn down by close, the back key, an editor action, dialog cancel or an orientation
 * flip; init must run first, since every path uses the stored activity. A layout listener on the
 * activity's root view infers keyboard height and lifts the dialog when the keyboard would cover
 * it. Text, keyboard and teardown events go back to the game through native methods.
 */
package org.cocos2dx.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class StzbInputView {

    /**
     * Values for s_keyboardState: open sets Showing, onDestroy sets Hiding, and the delayed hide
     * tasks set Hidden.
     */
    private static final int KeyboardHidden = 3;
    private static final int KeyboardHiding = 2;
    private static final int KeyboardShowing = 1;
    private static Activity s_mainActivity = null;
    private static StzbInputView s_inputView = null;
    /**
     * Screen pixels per game unit, recomputed on every open; e.g. a 1080 px wide display and
     * renderWidth 540 give 2.0.
     */
    private static float s_gameScale     = 1.0f;
    private static int s_keyboardState;

    private Dialog dialog;
    private EditText editText;
    private String  curText;
    private String  fontName;
    private float   fontSize;

    private boolean isMultiline;
    private boolean keyboardShowing;
    /**
     * Orientation captured in show; a later layout change under the opposite orientation tears the
     * view down.
     */
    private int     lastOrientation;
    /**
     * Pixels the dialog was lifted for the keyboard, kept so doKeyboardHide can report the amount
     * after restoring initPosY.
     */
    private int     deltaHeight = 0;
    /**
     * Window y set by show: the base that lifting subtracts from and that hiding restores.
     */
    private int     initPosY;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private boolean textWatcherAdded;

    public static void init(Activity activity) {
        s_mainActivity = activity;
    }

    public static void open(final float renderWidth, final String text,
            final int posx, final int posy, final int width, final int height,
            final String fontName, final int color, final int opacity,
            final float fontSize, final boolean isMultiline, final String hintText,
            final int halign, final int valign, final int actionId) {
        // View work is posted to the UI thread, so open may be called from the game thread, but
        // none of it has happened yet when open returns.
        s_mainActivity.runOnUiThread(new Runnable() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                DisplayMetrics metrics = new DisplayMetrics();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    s_mainActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                } else {
                    s_mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                }
                s_gameScale = metrics.widthPixels / renderWidth;

                // A still-open instance is reused with its dialog, listeners and watcher, so only
                // its settings and text are replaced.
                if (s_inputView == null)
                    s_inputView = new StzbInputView();
                s_inputView.setFontSize(fontSize * s_gameScale);
                s_inputView.setFontName(fontName);
                s_inputView.setFontColor(color, opacity);
                // updateFont reads the size and name just stored, so it must follow both setters.
                s_inputView.updateFont();
                // On a fresh instance no watcher is attached yet, so this text isn't reported; on
                // a reused one the watcher reports it through onTextChange.
                s_inputView.setText(text);
                s_inputView.setHint(hintText);
                // Passes the multiline flag and stores isMultiline, which setAlign reads next, so
                // this call must come before setAlign.
                s_inputView.setSingleLine(isMultiline);
                s_inputView.setActionId(actionId);
                s_inputView.setAlign(halign, valign);
                s_inputView.addTextChangeWatcher();

                // At scale 2.0, posx 100, posy 300, width 200 and height 40 become 200, 600, 400
                // and 80 px before show flips y.
                s_inputView.show((int) (posx * s_gameScale), (int) (posy * s_gameScale),
                        (int) (width * s_gameScale), (int) (height * s_gameScale));
                s_keyboardState = KeyboardShowing;
            }
        });
    }

    public static void close() {
        // Teardown happens later on the UI thread; the reference is cleared even when nothing was
        // open.
        s_mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (s_inputView != null) {
                    s_inputView.destroy();
                }
                s_inputView = null;
            }
        });
    }

    public StzbInputView() {
        // The dialog is built on s_mainActivity, so init must have run before the first open.
        dialog = new Dialog(s_mainActivity);
        Window dlgWindow;
        WindowManager.LayoutParams lparams;

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgWindow = dialog.getWindow();
        dlgWindow.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        dlgWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dlgWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        lparams = dlgWindow.getAttributes();
        // Zero dim keeps the game visible, and top-left gravity makes lparams.x and y absolute
        // offsets from the screen's top-left corner.
        lparams.dimAmount = 0;
        lparams.gravity = Gravity.LEFT | Gravity.TOP;
        dlgWindow.setAttributes(lparams);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Sets layoutInDisplayCutoutMode by reflection to the short-edges mode, which lets the
            // window extend into the cutout area.
            setDisplayCutoutModeShortEdges();
        }
        FrameLayout layout = new FrameLayout(s_mainActivity);
        dialog.setContentView(layout);

        editText = new EditText(s_mainActivity);
        layout.addView(editText);
        editText.setCursorVisible(true);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setPadding(0, 0, 0, 0);
        editText.setHorizontallyScrolling(false);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                // Marking the text invisible first makes onDestroy take its branch that hides the
                // keyboard again after 500 ms on a Timer thread; cancel is already closing the
                // dialog, so dismiss isn't called here.
                editText.setVisibility(View.INVISIBLE);
                onDestroy();
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                InputMethodManager mgr = (InputMethodManager) s_mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Both a plain show request and a forced toggle are issued once the window is up.
                mgr.showSoftInput(editText, 0);

                View v = s_mainActivity.getWindow().peekDecorView();
                Log.d("StzbInputView", "showInputView");
                mgr.toggleSoftInputFromWindow(v.getWindowToken(), InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                // Back closes the input and consumes the key, so the dialog's default cancel
                // handling isn't reached.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    destroy();
                    return true;
                }

                return false;
            }
        });

        // The keyboard is detected from the activity window's visible frame, not from the dialog.
        final View activityRootView = s_mainActivity.getWindow().getDecorView().getRootView();
        ViewTreeObserver viewTreeObserver = activityRootView.getViewTreeObserver();
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                DisplayMetrics dm = new DisplayMetrics();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    s_mainActivity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                } else {
                    s_mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                }
                int screenHeight = dm.heightPixels;
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);
                // E.g. a screen height of 1920 and a visible bottom of 1100 give 820, treated as a
                // shown keyboard; gaps of 200 px or less count as no keyboard.
                int keyboardHeight = screenHeight - r.bottom;

                if (keyboardHeight > 200 && keyboardHeight < screenHeight) {
                    doKeyboardShow(screenHeight, keyboardHeight);
                } else {
                    // A hide is reported only after a show, so layout passes without a keyboard do
                    // nothing.
                    if (keyboardShowing) {
                        doKeyboardHide();
                    }
                }
            }
        };
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener);

        keyboardShowing = false;

        editText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int orientation;

                orientation = s_mainActivity.getResources().getConfiguration().orientation;
                // Only a flip between landscape and portrait relative to show's orientation closes
                // the view; other layout changes are ignored.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE && lastOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    destroy();
                } else if (lastOrientation == Configuration.ORIENTATION_LANDSCAPE && orientation == Configuration.ORIENTATION_PORTRAIT) {
                    destroy();
                }
            }
        });
    }

    private void setDisplayCutoutModeShortEdges(){

        Log.e("NeoX", "setDisplayCutoutModeShortEdges");
        Log.e("Build.VERSION.SDK_INT", String.format("%d", Build.VERSION.SDK_INT));
        try {
            if( null != dialog){
                Window window = dialog.getWindow() ;
                WindowManager.LayoutParams params = window.getAttributes();
                // Any failure is caught and logged, leaving the window in its default cutout mode.
                params.getClass().getField( "layoutInDisplayCutoutMode" ).setInt( params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES );
                window.setAttributes(params) ;
            }
        } catch (Exception e){
            e.printStackTrace();
            Log.e("NeoX", "setDisplayCutoutModeShortEdges failed");
        } finally {
            Log.e("NeoX", "finish setDisplayCutoutModeShortEdges");
        }

    }


    @SuppressLint("NewApi")
    private void show(int posx, int posy, int width, int height) {
        Window              dlgWindow;
        WindowManager.LayoutParams lparams;
        LayoutInflater      inflater;
        DisplayMetrics      metrics;

        // Recorded at each show, so the orientation check compares against the orientation at
        // opening.
        lastOrientation = s_mainActivity.getResources().getConfiguration().orientation;
        inflater = LayoutInflater.from(s_mainActivity);
        metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            s_mainActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        } else {
            s_mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        dlgWindow = dialog.getWindow();
        // Asks for the soft keyboard to stay visible while this window has focus.
        dlgWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        lparams = dlgWindow.getAttributes();
        lparams.x = posx;
        // Game y counts up from the bottom and window y down from the top; e.g. a 1920 px tall
        // display and posy 600 put the window top at 1320.
        lparams.y = metrics.heightPixels - posy;
        lparams.width = width;
        lparams.height = height;
        dlgWindow.setAttributes(lparams);
        // No window animation, so the dialog appears in place.
        dlgWindow.setWindowAnimations(0);

        // Saved before any keyboard lift, so doKeyboardShow and doKeyboardHide work from the
        // unshifted position.
        initPosY = lparams.y;
        dialog.show();

        // Cleared so the next keyboard appearance lifts the dialog and reports again.
        keyboardShowing = false;
        // Places the cursor after the existing text.
        editText.setSelection(editText.getText().length());
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.setEnabled(true);
        editText.requestFocus();
    }

    public void setFontSize(float size) {
        fontSize = size;
    }

    public void setFontName(String name) {
        fontName = name;
    }

    public void setFontColor(int color, int opacity) {
        // Expects an RGB color and an opacity of 0 to 255 shifted into the alpha byte; e.g.
        // 0x00FF0000 with opacity 255 gives 0xFFFF0000, opaque red.
        editText.setTextColor(color + (opacity << 24));
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void setSingleLine(boolean multiline) {
        isMultiline = multiline;
        int types = editText.getInputType();
        if (multiline) {
            editText.setInputType(types | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            editText.setInputType(types ^ InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        // Single-line mode is the inverse of the multiline flag.
        editText.setSingleLine(!multiline);
    }

    public void setActionId(int actionId) {
        // An action id of 0 falls back to Send.
        if (actionId == 0)
            actionId = EditorInfo.IME_ACTION_SEND;
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to its full-screen editing
        // view, so typing stays in the positioned field.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|actionId);
        // With IME_FLAG_NO_ENTER_ACTION as the action, no listener is set here.
        if (actionId == EditorInfo.IME_FLAG_NO_ENTER_ACTION)
            return;

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action, whatever its id, reports send and then closes the view.
                onTextSend();
                destroy();
                return true;
            }
        });

    }

    public void setAlign(int halign, int valign) {
        int type = 0;
        // halign 0, 1 and 2 map to left, center and right; other values set no horizontal gravity.
        if (halign == 0)
            type |= Gravity.LEFT;
        else if (halign == 1)
            type |= Gravity.CENTER_HORIZONTAL;
        else if (halign == 2)
            type |= Gravity.RIGHT;

        if (isMultiline) {
            if (valign == 0)
                type |= Gravity.TOP;
            else if (valign == 1)
                type |= Gravity.CENTER_VERTICAL;
            else if (valign == 2)
                type |= Gravity.BOTTOM;
        } else {
            // Single-line fields center vertically, whatever valign says.
            type |= Gravity.CENTER_VERTICAL;
        }

        editText.setGravity(type);
    }

    public void updateFont() {
        // Pixel units, because open already multiplied fontSize by the game scale.
        editText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, fontSize);
        Typeface font = Cocos2dxTypefaces.get(s_mainActivity, fontName);
        editText.setTypeface(font);
    }

    public void addTextChangeWatcher() {
        // open reuses a view that is still showing; its watcher is added only once.
        if (textWatcherAdded) {
            return;
        }
        textWatcherAdded = true;
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit reports the whole current text, not the changed part.
                onTextChange(s.toString());
            }
        });
    }

    private void doKeyboardShow(int screenHeight, int keyboardHeight) {
        // Runs once per keyboard appearance; repeated layouts while it stays up are ignored.
        if (!keyboardShowing) {
            keyboardShowing = true;
            Window dlgWindow = dialog.getWindow();
            WindowManager.LayoutParams lparams = dlgWindow.getAttributes();

            // E.g. y 1320 and height 80 give a bottom of 1400; with screen 1920 and keyboard 820
            // the visible bottom is 1100, so delta is 300 and y becomes 1020.
            int curviewBottom = lparams.y + lparams.height;
            int posYBottom = screenHeight - keyboardHeight;
            deltaHeight = curviewBottom > posYBottom ? (lparams.y + lparams.height) - posYBottom : 0;
            if (deltaHeight > 0) {
                lparams.y = initPosY - deltaHeight;
                dlgWindow.setAttributes(lparams);
            }
            // Heights go back to game units; at scale 2.0, 820 and 300 become 410 and 150.
            onKeyboardShow((int) (keyboardHeight / s_gameScale), (int) (deltaHeight / s_gameScale));
        }
    }

    private void doKeyboardHide() {
        if (keyboardShowing) {
            if (deltaHeight > 0) {
                Window window = dialog.getWindow();
                WindowManager.LayoutParams attrs = window.getAttributes();
                // Returns the window to where show placed it.
                attrs.y = initPosY;
                window.setAttributes(attrs);
            }

            keyboardShowing = false;
            // Reports the lift applied on show, 0 when none was needed.
            onKeyboardHide((int)(deltaHeight / s_gameScale));
        }
    }

    @SuppressLint("NewApi")
    public void onDestroy() {
        boolean viewWasInvisible;

        if (dialog != null) {
            // Reports the keyboard hide while the dialog and deltaHeight are still in place.
            doKeyboardHide();
            if (layoutListener != null) {
                ViewTreeObserver vto = s_mainActivity.getWindow().getDecorView().getRootView().getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // After removal, later layouts no longer reach this instance once its dialog
                    // is dropped.
                    vto.removeOnGlobalLayoutListener(layoutListener);
                } else {
                    vto.removeGlobalOnLayoutListener(layoutListener);
                }
                layoutListener = null;
            }
            onViewDestroy();

            // Nulling dialog makes later onDestroy or destroy calls skip this whole block.
            dialog = null;
            editText.clearFocus();
            viewWasInvisible = editText.getVisibility() == View.INVISIBLE;
            editText.setVisibility(View.INVISIBLE);

            s_keyboardState = KeyboardHiding;
            // Timer tasks run on a Timer thread, not the UI thread; this first one hides the
            // keyboard after 10 ms.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d("StzbInputView", "hideInputViewTimer");
                    View v = s_mainActivity.getWindow().peekDecorView();
                    InputMethodManager imm = (InputMethodManager) s_mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    s_keyboardState = KeyboardHidden;
                }
            }, 10);

            // A second hide follows after 500 ms, on a Timer thread when the text was already
            // invisible, as after cancel, otherwise posted to the EditText's UI queue.
            if (viewWasInvisible) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Log.d("StzbInputView", "hideInputViewSecondTimer");
                        View v = s_mainActivity.getWindow().peekDecorView();
                        InputMethodManager imm = (InputMethodManager) s_mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        s_keyboardState = KeyboardHidden;
                    }
                }, 500);
            } else {
                editText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("StzbInputView", "hideInputView");
                        View v = s_mainActivity.getWindow().peekDecorView();
                        InputMethodManager imm = (InputMethodManager) s_mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        s_keyboardState = KeyboardHidden;
                    }
                }, 500);
            }
        }
        // Cleared on every call, so the next open builds a fresh instance.
        s_inputView = null;
    }

    public void destroy() {
        Dialog nDialog;
        if (dialog != null) {
            // Keeps the dialog because onDestroy nulls the field before dismiss runs.
            nDialog = dialog;
            onDestroy();
            nDialog.dismiss();
        }
    }

    /**
     * Declared native, so each call throws UnsatisfiedLinkError unless a loaded library provides
     * it; onViewDestroy is called once per teardown from onDestroy.
     */
    native private static void onViewDestroy();
    native private static void onTextChange(String text);
    native private static void onTextInsert(String text);
    native private static void onTextSend();
    native private static void onKeyboardShow(int height, int deltaHeight);
    native private static void onKeyboardHide(int deltaHeight);
}

/*
 * Starts Launcher without the storage grant or an expansion file and prints the title, message and
 * visible buttons of the first dialog it shows.
 */
package com.netease.stzb;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone would, under Robolectric: `mvn -q test -Dtest=StartLauncher` prints
 * what Launcher's first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {
    @Test
    public void start() {
        Phone.setUp(Phone.GAID, false);
        Phone.startLauncher();
        AlertDialog dialog = Phone.dialog();
        System.out.println("title: " + shadowOf(dialog).getTitle());
        System.out.println("message: " + shadowOf(dialog).getMessage());
        // A button with no text set is hidden in AlertDialog, so only the buttons the dialog
        // really offers are printed.
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button.getVisibility() == View.VISIBLE) {
                System.out.println("button: " + button.getText());
            }
        }
    }
}

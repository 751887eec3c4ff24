package com.netease.stzb;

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
        Phone.setUp("38400000-8cf0-11bd-b23e-10b96e40000d", false);
        Phone.startLauncher();
        System.out.print(Phone.describe(Phone.dialog()));
    }
}

package com.evrevik.sdocksdriver;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under its host: Robolectric launches the manifest's launcher activity, then each
 * activity that one starts, and this prints every screen reached. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() {
        for (Activity screen = AppRun.launch(); screen != null; screen = AppRun.next(6000)) {
            AppRun.waitFor(() -> false, 500);
            System.out.println("SCREEN " + AppRun.describe(screen));
        }
    }
}

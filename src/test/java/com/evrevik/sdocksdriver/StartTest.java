package com.evrevik.sdocksdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.evrevik.sdocksdriver.activity.LoginActivity;
import com.evrevik.sdocksdriver.activity.MainActivityDriver;
import com.evrevik.sdocksdriver.activity.Splashscreen;
import com.evrevik.sdocksdriver.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashLeadsThroughWelcomeToLoginForADriverNotLoggedIn() {
        Activity splash = AppRun.launch();
        assertEquals(Splashscreen.class, splash.getClass());
        assertEquals("Version: 2.0", ((TextView) splash.findViewById(R.id.txtVersion)).getText().toString());
        Activity welcome = AppRun.next(6000);
        assertEquals(WelcomeActivity.class, welcome.getClass());
        assertTrue(splash.isFinishing());
        assertEquals(LoginActivity.class, AppRun.next(2000).getClass());
    }

    @Test
    public void aLoggedInDriverStartingTheAppAgainGoesThroughWelcomeToTheMainScreen() {
        AppRun.login("maria@sdocks.example", "drive456").finish();
        AppRun.launch();
        assertEquals(WelcomeActivity.class, AppRun.next(6000).getClass());
        assertEquals(MainActivityDriver.class, AppRun.next(2000).getClass());
    }
}

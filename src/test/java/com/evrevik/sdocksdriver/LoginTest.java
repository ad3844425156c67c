package com.evrevik.sdocksdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.evrevik.sdocksdriver.activity.MainActivityDriver;
import com.evrevik.sdocksdriver.helper.SQLiteHandler;
import com.evrevik.sdocksdriver.helper.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void seededDriverLogsInAndIsStored() {
        Activity main = AppRun.login("carlos@sdocks.example", "secret123");
        assertEquals(MainActivityDriver.class, main.getClass());
        SharedPreferences datos = main.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
        assertEquals("7", datos.getString("id_usuario", null));
        assertEquals("61a4c3e2b7d07", datos.getString("unique_id", null));
        assertEquals("carlos@sdocks.example", new SQLiteHandler(main).getUserDetails().get("email"));
        assertEquals(true, new SessionManager(main).isLoggedIn());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        assertNull(AppRun.login("carlos@sdocks.example", "wrong-one"));
        assertEquals("Login credentials are wrong. Please try again!", AppRun.toast());
    }
}

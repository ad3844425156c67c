/*
 * Drives the login screen under Robolectric through the AppRun helpers against the stub server. A
 * successful login must open the main driver screen and copy the server's user record into the
 * MisDatos preferences, the SQLite user table and the session flag. A wrong password must leave no
 * new activity and show the server's own message. A blank field must be refused on the device
 * without any request.
 */
package com.evrevik.sdocksdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.evrevik.sdocksdriver.activity.AppConfig;
import com.evrevik.sdocksdriver.activity.LoginActivity;
import com.evrevik.sdocksdriver.activity.MainActivityDriver;
import com.evrevik.sdocksdriver.helper.SQLiteHandler;
import com.evrevik.sdocksdriver.helper.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void seededDriverLogsInAndIsStored() throws Exception {
        Activity main = AppRun.login("carlos@sdocks.example", "secret123");
        assertEquals(MainActivityDriver.class, main.getClass());
        SharedPreferences datos = main.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
        assertEquals("7", datos.getString("id_usuario", null));
        assertEquals("61a4c3e2b7d07", datos.getString("unique_id", null));
        assertEquals("carlos@sdocks.example", new SQLiteHandler(main).getUserDetails().get("email"));
        assertEquals(true, new SessionManager(main).isLoggedIn());
        // Asks the login endpoint again directly, so each stored profile field is compared with
        // what the server actually sent rather than with hard-coded values.
        JSONObject user = new JSONObject(AppRun.get(AppConfig.URL_LOGIN + "?email=carlos@sdocks.example&password=secret123")).getJSONObject("user");
        for (String key : new String[]{"email", "nombre", "apellidos", "name", "tel", "imagen", "banco", "cel_verificado",
                "tipo_usuario", "token", "tel_country"}) {
            // The key is the assertion message, so a failure names the field that differs.
            assertEquals(key, user.getString(key), datos.getString(key, null));
        }
        // The SQLite row must hold exactly these four entries; any extra stored column makes the
        // map comparison fail.
        assertEquals(Map.of("name", "carlos", "email", "carlos@sdocks.example", "uid", "61a4c3e2b7d07", "imagen", "carlos.png"),
                new SQLiteHandler(main).getUserDetails());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        assertNull(AppRun.login("carlos@sdocks.example", "wrong-one"));
        assertEquals("Login credentials are wrong. Please try again!", AppRun.toast());
    }

    @Test
    public void emptyEmailOrPasswordIsRefusedWithoutARequest() {
        Activity login = AppRun.start(new Intent(AppRun.app(), LoginActivity.class));
        // The first pair has a whitespace-only email, which must count as empty; the second has an
        // empty password.
        for (String[] in : new String[][]{{" ", "secret123"}, {"carlos@sdocks.example", ""}}) {
            ((EditText) login.findViewById(R.id.email)).setText(in[0]);
            ((EditText) login.findViewById(R.id.password)).setText(in[1]);
            login.findViewById(R.id.btnLogin).performClick();
        }
        // No activity starts within 1.5 seconds. Both taps raise the toast, and no progress dialog
        // ever appears, which shows that no request was sent.
        assertNull(AppRun.next(1500));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Please enter your email and password!", AppRun.toast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}

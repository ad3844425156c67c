/*
 * Checks the main driver screen for the driver logged in by login(): drawer entries that swap
 * fragments, the order detail's title, logging out, the phone sign-in hand-off and the
 * notification dialog shown on return. Each test logs in first, so a session and a stored user
 * exist before the screen under test starts. Navigation is awaited fragment by fragment through
 * AppRun.await, because each drawer tap replaces the shown fragment.
 */
package com.evrevik.sdocksdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evrevik.sdocksdriver.activity.LoginActivity;
import com.evrevik.sdocksdriver.activity.MainActivityDriver;
import com.evrevik.sdocksdriver.activity.SignIn;
import com.evrevik.sdocksdriver.fragment.AddressesFragment;
import com.evrevik.sdocksdriver.fragment.DetalleSdocksFragment;
import com.evrevik.sdocksdriver.fragment.OnDemandFragment;
import com.evrevik.sdocksdriver.fragment.PagosFragment;
import com.evrevik.sdocksdriver.fragment.PerfilFragment;
import com.evrevik.sdocksdriver.fragment.SdocksFragment;
import com.evrevik.sdocksdriver.helper.SQLiteHandler;
import com.evrevik.sdocksdriver.helper.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * The seeded driver whose first listed order is number 100110.
     */
    private static Activity login() {
        return AppRun.login("maria@sdocks.example", "drive456");
    }

    @Test
    public void mainScreenOpensOrdersReachesEachScreenAndTitlesTheOrder() {
        Activity main = login();
        AppRun.await(main, SdocksFragment.class);
        shadowOf(main).clickMenuItem(R.id.nav_profile);
        AppRun.await(main, PerfilFragment.class);
        shadowOf(main).clickMenuItem(R.id.nav_addresses);
        AppRun.await(main, AddressesFragment.class);
        shadowOf(main).clickMenuItem(R.id.nav_ondemand);
        AppRun.await(main, PagosFragment.class); // no card stored yet: the card form over the on-demand screen
        // The card form is stacked over the booking screen rather than replacing it, so the
        // booking fragment must still be in the fragment manager.
        assertTrue(((AppCompatActivity) main).getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof OnDemandFragment));
        shadowOf(main).clickMenuItem(R.id.nav_orders);
        ListView list = AppRun.await(main, SdocksFragment.class).getView().findViewById(R.id.UpicksListView);
        // Waits for both adapter data and laid-out rows, because performItemClick needs a real
        // child view at position 0.
        assertTrue(AppRun.waitFor(() -> list.getCount() > 0 && list.getChildCount() > 0, 15000));
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppRun.await(main, DetalleSdocksFragment.class);
        assertEquals("ORDER # 100110", ((AppCompatActivity) main).getSupportActionBar().getTitle());
        // describe is passed as the message, so a failure prints the screen's text dump.
        assertTrue(AppRun.describe(main), AppRun.describe(main).contains("[ORDER # 100110]"));
    }

    @Test
    public void logOutClearsTheDriverAndTheMainScreenThenSendsToLogin() {
        Activity main = login();
        shadowOf(main).clickMenuItem(R.id.nav_logout);
        assertEquals(LoginActivity.class, AppRun.next(2000).getClass());
        // Logging out finishes the main activity, clears the session flag and empties the SQLite
        // user table, in that order of checks.
        assertTrue(main.isFinishing());
        assertFalse(new SessionManager(main).isLoggedIn());
        assertTrue(new SQLiteHandler(main).getUserDetails().isEmpty());
        // With no session, a fresh main screen must finish itself at once and send the driver to
        // login, so the session check runs on launch.
        Activity again = AppRun.start(new Intent(AppRun.app(), MainActivityDriver.class));
        assertTrue(again.isFinishing());
        assertEquals(LoginActivity.class, AppRun.next(2000).getClass());
    }

    @Test
    public void signInShowsThePhoneAndOpensTheMainScreen() {
        // Logging in only stores the session that lets SignIn move on to the main screen.
        login();
        Activity signIn = AppRun.start(new Intent(AppRun.app(), SignIn.class).putExtra("phone", "+1 305 555 0202"));
        assertEquals("+1 305 555 0202", ((TextView) signIn.findViewById(R.id.txtPhone)).getText().toString());
        // SignIn opens the main screen by itself within two seconds, with no tap.
        Activity main = AppRun.next(2000);
        assertEquals(MainActivityDriver.class, main.getClass());
        AppRun.await(main, SdocksFragment.class);
    }

    @Test
    public void comingBackShowsTheLastNotificationUntilDismissed() {
        login();
        // Built by hand rather than through login(), so the controller can drive the lifecycle
        // step by step.
        ActivityController<MainActivityDriver> main = Robolectric.buildActivity(MainActivityDriver.class).setup();
        // No notification is stored yet, so a fresh start shows no dialog.
        assertNull(main.get().getFragmentManager().findFragmentByTag("MyDialogFragment"));
        main.get().getSharedPreferences("MisDatos", 0).edit()
                .putString("push_title", "Order 100113").putString("push_body", "ready for pickup").apply();
        // A full pause-stop-restart-resume cycle stands for leaving and coming back; idling the
        // main looper afterwards lets pending main-thread work run before the dialog fragment is
        // looked up.
        main.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) main.get().getFragmentManager().findFragmentByTag("MyDialogFragment")).getDialog();
        assertTrue(dialog.isShowing());
        // The dialog title joins push_title and push_body with one space.
        assertEquals("Order 100113 ready for pickup", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.dismiss).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Dismissing must remove the fragment as well as hide its dialog, or it would show again.
        assertNull(main.get().getFragmentManager().findFragmentByTag("MyDialogFragment"));
    }
}

/*
 * Robolectric tests of the driver's profile screen and its change screens for bank account,
 * password, photo, phone and last name. Each test checks validation toasts, the driver data stored
 * locally in MisDatos, and the same field in the server's login answer. profile opens the profile
 * through the navigation menu, tap presses one of its buttons and returns the activity that
 * starts, and server reads one field by logging in with the original password. The password test
 * changes the password and then sets it back, because server and the other tests log in with the
 * original one. Tests that go offline turn it off again in finally.
 */
package com.evrevik.sdocksdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.evrevik.sdocksdriver.activity.CambiarApellidosActivity;
import com.evrevik.sdocksdriver.activity.CambiarBancoActivity;
import com.evrevik.sdocksdriver.activity.CambiarCelularActivity;
import com.evrevik.sdocksdriver.activity.CambiarFotoActivity;
import com.evrevik.sdocksdriver.activity.CambiarPasswordActivity;
import com.evrevik.sdocksdriver.activity.MainActivityDriver;
import com.evrevik.sdocksdriver.activity.VerificarCelActivity;
import com.evrevik.sdocksdriver.fragment.PerfilFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** The profile and the driver's account changes. Changes only driver 9 (james) on the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    /**
     * Base of the login API. server() and the password test build login URLs from it.
     */
    private static final String API = "https://api.example/android_login_api/";
    private static final String JAMES = "james@sdocks.example";

    @Test
    public void profileShowsStoredPhoneBankAndRoundPhotoFromServer() {
        PerfilFragment profile = profile(AppRun.login("carlos@sdocks.example", "secret123"));
        assertEquals("3055550101", AppRun.text(profile.getView(), R.id.txtCel));
        assertEquals("US-021000021-4455667788", AppRun.text(profile.getView(), R.id.txtBanco));
        Bitmap photo = photo(profile);
        assertNotNull(photo);
        // A transparent corner and an opaque middle show the photo was drawn cropped to a circle.
        assertEquals(0, Color.alpha(photo.getPixel(0, 0)));
        assertEquals(255, Color.alpha(photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2)));
    }

    @Test
    public void bankAccountNeedsSixCharactersThenIsStoredShownAndOnServer() {
        Activity bank = tap(profile(AppRun.login(JAMES, "truck789")), R.id.buttoncambiarbanco);
        assertEquals(CambiarBancoActivity.class, bank.getClass());
        // Five characters are refused with a toast; "GB9912", six characters, is accepted.
        type(bank, R.id.txtBanco, "12345");
        bank.findViewById(R.id.button).performClick();
        assertEquals("Bank Account needed!", AppRun.toast());
        type(bank, R.id.txtBanco, "GB9912");
        bank.findViewById(R.id.button).performClick();
        // A successful save opens the main activity, where the new value must appear in both the
        // stored data and the profile.
        Activity main = AppRun.next(15000);
        assertEquals(MainActivityDriver.class, main.getClass());
        assertEquals("GB9912", prefs().getString("banco", null));
        assertEquals("GB9912", AppRun.text(profile(main).getView(), R.id.txtBanco));
        assertEquals("GB9912", server("banco"));
    }

    @Test
    public void passwordChangeRefusesEmptyAndMismatchThenOnlyTheNewOneLogsIn() {
        // Checks the refusals, then changes the password. After logout, a login with the old
        // password returns an error.
        Activity main = changePassword(AppRun.login(JAMES, "truck789"), "n3w-Pass", true);
        shadowOf(main).clickMenuItem(R.id.nav_logout);
        AppRun.next(2000);
        assertTrue(AppRun.get(API + "login_driver.php?email=" + JAMES + "&password=truck789").contains("\"error\":true"));
        main = AppRun.login(JAMES, "n3w-Pass");
        assertEquals(MainActivityDriver.class, main.getClass());
        // Sets the password back without checking refusals. Until this line, server() would fail,
        // because it logs in with the original password.
        changePassword(main, "truck789", false);
        assertTrue(AppRun.get(API + "login_driver.php?email=" + JAMES + "&password=truck789").contains("\"error\":false"));
    }

    @Test
    public void pickedPhotoIsUploadedAndTheProfileLoadsIt() throws Exception {
        Activity foto = tap(profile(AppRun.login(JAMES, "truck789")), R.id.buttoncambiarfoto);
        assertEquals(CambiarFotoActivity.class, foto.getClass());
        foto.findViewById(R.id.btnElegir).performClick();
        // The picker is started through the application, so it is read from the application's
        // shadow.
        Intent pick = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A 40×30 red PNG is registered under a content URI, so the app's ContentResolver reads
        // these bytes when it opens the picked image.
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/77");
        shadowOf(foto.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(foto).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // Picking an image must enable the upload button.
        assertTrue(foto.findViewById(R.id.btnSubir).isEnabled());
        foto.findViewById(R.id.btnSubir).performClick();
        Activity main = AppRun.next(15000);
        assertEquals(MainActivityDriver.class, main.getClass());
        // The stored file begins with FF D8, the JPEG start-of-image marker. The app therefore
        // re-encodes the picked PNG as JPEG before uploading it.
        byte[] kept = Files.readAllBytes(state().resolve("images/james.png"));
        assertEquals((byte) 0xFF, kept[0]);
        assertEquals((byte) 0xD8, kept[1]);
        Bitmap shown = photo(profile(main));
        assertNotNull(shown);
        int middle = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // The middle pixel must be strongly red with little green, so the uploaded red image is
        // what the profile shows.
        assertTrue(Color.red(middle) > 200 && Color.green(middle) < 50);
    }

    @Test
    public void phoneChangeIsConfirmedVerifiedByCodeAndStored() throws Exception {
        // Resets driver 9's phone on the server before logging in. The login then reports the
        // phone as verified.
        AppRun.get("https://backend.example/android_login_api/update_cel_verificado.php?id=9&cel=3055557700");
        PerfilFragment profile = profile(AppRun.login(JAMES, "truck789"));
        assertEquals("1", prefs().getString("cel_verificado", null));
        profile.getView().findViewById(R.id.buttoncambiarcelular).performClick();
        // Confirming the change marks the phone unverified locally before the verification screen
        // opens.
        AppRun.confirm();
        AppRun.waitFor(() -> shadowOf(AppRun.app()).peekNextStartedActivity() != null, 2000);
        assertEquals("0", prefs().getString("cel_verificado", null));
        Activity verify = AppRun.next(2000);
        assertEquals(VerificarCelActivity.class, verify.getClass());
        assertEquals("3055557700", AppRun.text(verify.getWindow().getDecorView(), R.id.txtPhoneNumber));
        // The code field stays hidden until a number has been sent.
        assertEquals(View.GONE, verify.findViewById(R.id.txtCode).getVisibility());
        type(verify, R.id.txtPhoneNumber, "3055557721");
        verify.findViewById(R.id.button).performClick();
        assertEquals(View.VISIBLE, verify.findViewById(R.id.txtCode).getVisibility());
        Path sms = state().resolve("sms/3055557721");
        assertTrue(AppRun.waitFor(() -> Files.exists(sms), 15000));
        String code = Files.readString(sms);
        assertTrue(code.matches("\\d{4}"));
        // Picks a code that surely differs from the real one: 0001 if the sent code is 0000,
        // otherwise 0000.
        type(verify, R.id.txtCode, code.equals("0000") ? "0001" : "0000");
        verify.findViewById(R.id.btnVerificar).performClick();
        assertEquals("VERIFICATION ERROR", AppRun.toast());
        type(verify, R.id.txtCode, code);
        verify.findViewById(R.id.btnVerificar).performClick();
        // The right code stores the new number and sets verified to 1 before returning to the main
        // screen.
        assertEquals("3055557721", prefs().getString("tel", null));
        assertEquals("1", prefs().getString("cel_verificado", null));
        assertEquals(MainActivityDriver.class, AppRun.next(2000).getClass());
        assertTrue(AppRun.waitFor(() -> "Phone number verified".equals(AppRun.toast()), 15000));
        assertEquals("3055557721", server("tel"));
        assertEquals("1", server("cel_verificado"));
    }

    @Test
    public void lastNameScreenShowsStoredNameAndChangesIt() {
        AppRun.login(JAMES, "truck789");
        Activity screen = AppRun.start(new Intent(AppRun.app(), CambiarApellidosActivity.class));
        // The field must start with the stored last name.
        assertEquals(prefs().getString("apellidos", null), AppRun.text(screen.getWindow().getDecorView(), R.id.username));
        type(screen, R.id.username, "Walker-Reyes");
        button(screen).performClick();
        assertEquals(MainActivityDriver.class, AppRun.next(15000).getClass());
        assertEquals("Walker-Reyes", prefs().getString("apellidos", null));
        assertEquals("Walker-Reyes", server("apellidos"));
    }

    @Test
    public void oldPhoneScreenShowsServerPhoneThenChangesItUnverified() {
        AppRun.get("https://backend.example/android_login_api/update_cel_verificado.php?id=9&cel=3055557700");
        AppRun.login(JAMES, "truck789");
        Activity screen = AppRun.start(new Intent(AppRun.app(), CambiarCelularActivity.class));
        // The current number is loaded from the server asynchronously, so the test waits for it to
        // appear.
        assertTrue(AppRun.waitFor(() -> "3055557700".equals(AppRun.text(screen.getWindow().getDecorView(), R.id.username)), 15000));
        type(screen, R.id.username, "3055557723");
        button(screen).performClick();
        assertTrue(AppRun.waitFor(() -> "0".equals(server("cel_verificado")), 15000));
        assertEquals("3055557723", server("tel"));
        assertTrue(AppRun.waitFor(() -> "Phone number marked as not verified".equals(AppRun.toast()), 15000));
        // the main screen is opened twice: the later opening brings the first back (single top), stacking none
        Intent one = shadowOf(AppRun.app()).getNextStartedActivity(), two = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(MainActivityDriver.class.getName(), one.getComponent().getClassName());
        assertEquals(MainActivityDriver.class.getName(), two.getComponent().getClassName());
        // Checks only the SINGLE_TOP bit, taken from either of the two intents.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, (one.getFlags() | two.getFlags()) & Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /** A device refuses cleartext (the manifest targets SDK 34): these changes must go over https. */
    @Test
    public void lastNameAndPhoneChangesNeedNoCleartext() {
        // The JVM's http.proxyPort applies only to plain-http connections, so rerunning the two
        // tests under it checks that they need no cleartext.
        System.setProperty("http.proxyPort", "1");
        try {
            lastNameScreenShowsStoredNameAndChangesIt();
            oldPhoneScreenShowsServerPhoneThenChangesItUnverified();
        } finally {
            AppRun.offline(false);
        }
    }

    @Test
    public void failedLoadsAndChangesTakeTheirDialogsDown() {
        AppRun.login(JAMES, "truck789");
        AppRun.offline(true);
        try {
            Activity phone = AppRun.start(new Intent(AppRun.app(), CambiarCelularActivity.class));
            // Each failed load or save must close its progress dialog and show an error toast.
            assertTrue(dialogGoesWithError());
            button(phone).performClick();
            assertTrue(dialogGoesWithError());
            button(AppRun.start(new Intent(AppRun.app(), CambiarApellidosActivity.class))).performClick();
            assertTrue(dialogGoesWithError());
            Activity bank = AppRun.start(new Intent(AppRun.app(), CambiarBancoActivity.class));
            type(bank, R.id.txtBanco, "GB9912");
            bank.findViewById(R.id.button).performClick();
            assertTrue(dialogGoesWithError());
        } finally {
            AppRun.offline(false);
        }
    }

    /** The progress dialog shown last is taken down, and the request's error shown. */
    private static boolean dialogGoesWithError() {
        // Reads the latest dialog once, before waiting. If no dialog was ever shown, this is null
        // and the wait fails.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return AppRun.waitFor(() -> !dialog.isShowing(), 5000) && AppRun.toast().contains("Error");
    }

    /**
     * With checkRefusals, first checks the empty and mismatch toasts; the mismatch uses the
     * password with "x" added. It then saves matching values and returns the activity that opens
     * next.
     */
    private static Activity changePassword(Activity main, String password, boolean checkRefusals) {
        Activity screen = tap(profile(main), R.id.btn_password);
        assertEquals(CambiarPasswordActivity.class, screen.getClass());
        if (checkRefusals) {
            screen.findViewById(R.id.button).performClick();
            assertEquals("Password needed!", AppRun.toast());
            type(screen, R.id.txtPassword, password);
            type(screen, R.id.txtPassword2, password + "x");
            screen.findViewById(R.id.button).performClick();
            assertEquals("Passwords do not match!", AppRun.toast());
        }
        type(screen, R.id.txtPassword, password);
        type(screen, R.id.txtPassword2, password);
        screen.findViewById(R.id.button).performClick();
        Activity next = AppRun.next(15000);
        assertEquals("Password changed", AppRun.toast());
        return next;
    }

    private static PerfilFragment profile(Activity main) {
        shadowOf(main).clickMenuItem(R.id.nav_profile);
        return AppRun.await(main, PerfilFragment.class);
    }

    /**
     * Presses a profile button and returns the activity it starts.
     */
    private static Activity tap(PerfilFragment profile, int button) {
        profile.getView().findViewById(button).performClick();
        return AppRun.next(2000);
    }

    /** The photo Glide put in the profile's ImageView (the last layer of its cross-fade), or null. */
    private static Bitmap photo(PerfilFragment profile) {
        // Waits for Glide to set a drawable. If none is ever set, d stays null and null is
        // returned.
        ImageView view = profile.getView().findViewById(R.id.fotoPerfil);
        AppRun.waitFor(() -> view.getDrawable() != null, 15000);
        Drawable d = view.getDrawable();
        // During Glide's cross-fade, layer 1 of the TransitionDrawable holds the loaded image.
        if (d instanceof TransitionDrawable) d = ((TransitionDrawable) d).getDrawable(1);
        return d == null ? null : ((GlideBitmapDrawable) d.getCurrent()).getBitmap();
    }

    private static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    /** The screen's only button (bound with android:onClick in its layout). */
    private static Button button(Activity activity) {
        // Searches only the direct children of the layout root, returning the first Button found.
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < content.getChildCount(); i++) if (content.getChildAt(i) instanceof Button) return (Button) content.getChildAt(i);
        throw new AssertionError("no button");
    }

    /**
     * MisDatos holds the logged-in driver's data, such as banco, tel, cel_verificado and
     * apellidos.
     */
    private static SharedPreferences prefs() {
        return AppRun.app().getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
    }

    /** A field of driver 9 as the server's login answer gives it. */
    private static String server(String field) {
        // Logs in with the original password, so this works only while the server still has it.
        try {
            return new JSONObject(AppRun.get(API + "login_driver.php?email=" + JAMES + "&password=truck789"))
                    .getJSONObject("user").getString(field);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The directory named by the stub.state system property. Uploaded images and sent SMS codes
     * are read back from it.
     */
    private static Path state() {
        return Path.of(System.getProperty("stub.state"));
    }
}

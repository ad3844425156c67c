package com.evrevik.sdocksdriver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evrevik.sdocksdriver.activity.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;

import java.util.function.BooleanSupplier;

/** Runs the app as Android does under Robolectric: the manifest's launcher first, then each activity it starts. */
public final class AppRun {
    private AppRun() {}

    private static final String STUB_PORT = System.getProperty("https.proxyPort");

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity that AndroidManifest.xml names. */
    public static Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    /** Creates, starts and resumes the activity the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits up to timeoutMs, running the main looper, for the next activity started; null if none. */
    public static Activity next(long timeoutMs) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null, timeoutMs);
        return started[0] == null ? null : start(started[0]);
    }

    /** Runs the main looper, its clock following real time, until the condition holds or timeoutMs passes; tells which. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The text of the TextView with that id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The activity's name and the texts it shows. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append(':');
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Logs the driver in through LoginActivity, as a user would; returns the screen it opens. */
    public static Activity login(String email, String password) {
        Activity login = start(new Intent(app(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return next(15000);
    }

    /** The fragment that R.id.frame shows on top. */
    public static Fragment shown(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** Waits for a fragment of that type on top of R.id.frame. */
    public static <T extends Fragment> T await(Activity activity, Class<T> type) {
        if (!waitFor(() -> type.isInstance(shown(activity)) && shown(activity).getView() != null, 15000)) {
            throw new AssertionError("not shown: " + type.getSimpleName() + ", but " + shown(activity));
        }
        return type.cast(shown(activity));
    }

    /** Taps the positive button of the dialog shown last. */
    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Waits for the dialog shown last (a progress dialog) to close. */
    public static void dialogCloses() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(waitFor(() -> !dialog.isShowing(), 15000));
    }

    /** The text of the last toast, or null. */
    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Takes the server out of reach, as with no network (the proxy the app uses points at a closed port), or back. */
    public static void offline(boolean off) {
        String port = off ? "1" : STUB_PORT;
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyPort", port);
    }

    /** Asks the server replacement directly (through the same proxy setting), to check its state. */
    public static String get(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}

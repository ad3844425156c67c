/*
 * Checks the order list and the order detail for driver 7 against the stub server's order listing,
 * then each detail action: start, scan, signature, deliver, cancel and map directions. Each test
 * logs in afresh, and rows and detail fields are compared with the server's JSON through the
 * STATUS and BUTTONS tables. carlos() gives the server's order sequence, which open and row rely
 * on to find list positions, so that sequence must match the list's.
 */
package com.evrevik.sdocksdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevik.sdocksdriver.activity.Sdock;
import com.evrevik.sdocksdriver.fragment.DetalleSdocksFragment;
import com.evrevik.sdocksdriver.fragment.SdocksFragment;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The orders list, an order's detail and its actions as carlos (driver 7). Changes orders 1 (start), 2 (scan, signature: status kept), 3 (deliver), 8 (cancel), 9 (reload);
 * run in name order so the list and detail checks see the seeded statuses. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OrdersTest {
    /**
     * The same listing that OnDemandTest reads over https, here over plain http.
     */
    private static final String ORDERS = "http://sdocks.example/x/sdocks_todos_driver.php";
    /** Status: label, background, text colour (list and detail alike). */
    private static final Map<String, Object[]> STATUS = Map.of(
            "0", new Object[]{"ORDER CANCELED", Color.BLACK, Color.WHITE},
            "1", new Object[]{"PACKAGE MOVING REQUEST", Color.YELLOW, Color.BLACK},
            "2", new Object[]{"ORDER CONFIRMED", Color.CYAN, Color.BLACK},
            "3", new Object[]{"ORDER PAID", Color.BLUE, Color.GREEN},
            "4", new Object[]{"IN TRANSIT", Color.BLUE, Color.WHITE},
            "5", new Object[]{"DELIVERED", Color.GREEN, Color.WHITE},
            "6", new Object[]{"PAYMENT UNDER/OVER-CHARGED", Color.WHITE, Color.RED});
    /** Buttons shown in the detail, by status (and type when in transit). */
    private static final Map<String, String> BUTTONS = Map.of("0", "Back", "1", "Back", "2", "Back", "3", "Start Back",
            "4ASAP", "Scan Clear Firmar Deliver DirectionsFrom DirectionsTo Back",
            "4DOS", "Paquetes Clear Firmar Deliver DirectionsFrom DirectionsTo Back",
            "4SOL", "Paquetes Scan Clear Firmar Deliver DirectionsFrom DirectionsTo Back",
            "5", "Back", "6", "DirectionsFrom DirectionsTo Back");
    /**
     * The order of these ids sets the order of names in each BUTTONS value; each resource name
     * without its first three letters gives the name, so btnStart becomes Start.
     */
    private static final int[] BUTTON_IDS = {R.id.btnPaquetes, R.id.btnStart, R.id.btnScan, R.id.btnClear, R.id.btnFirmar,
            R.id.btnDeliver, R.id.btnDirectionsFrom, R.id.btnDirectionsTo, R.id.btnCancelar, R.id.btnBack};

    /**
     * Set by logIn before every test.
     */
    private Activity main;

    @Before
    public void logIn() {
        main = AppRun.login("carlos@sdocks.example", "secret123");
    }

    @Test
    public void a_listShowsOnlyTheDriversOrdersAndReloadsEveryTenSeconds() throws Exception {
        List<JSONObject> mine = carlos();
        // Driver 7 has nine seeded orders; the row positions used below (0, 2 and 7, and the last
        // one) rely on this list.
        assertEquals(9, mine.size());
        ListView list = list();
        assertEquals(mine.size(), list.getAdapter().getCount());
        for (int i = 0; i < mine.size(); i++) {
            JSONObject o = mine.get(i);
            View row = row(list, i);
            String status = o.getString("status"), type = o.getString("tipo_sdocks"), comment = o.getString("comentarios");
            assertEquals("Sdocks Order # " + o.getString("num_ondemand"), AppRun.text(row, R.id.txtOrder));
            assertStatus(row.findViewById(R.id.txtStatus), status);
            // Only ASAP and DOS get display labels in the list; any other type is shown as sent.
            assertEquals(type.equals("ASAP") ? "ASAP (Express)" : type.equals("DOS") ? "DELIVERY ON SCHEDULE" : type, AppRun.text(row, R.id.txtType));
            assertEquals("Request Date-Time: " + twelveHour(o.getString("request_dt")), AppRun.text(row, R.id.txtRequest));
            assertEquals("Comments: " + (comment.isEmpty() ? "No comments" : comment), AppRun.text(row, R.id.txtcomentarios));
            // The total is visible only for statuses other than 0 and 1, although its text is
            // filled for every row.
            boolean priced = !status.equals("0") && !status.equals("1");
            assertEquals(o.getString("num_ondemand"), priced, row.findViewById(R.id.txtTotal).isShown());
            assertEquals("Total: $ " + o.getString("total"), AppRun.text(row, R.id.txtTotal));
            assertEquals("Distance: " + o.getString("distance") + " miles", AppRun.text(row, R.id.txtDistance));
            // The ready line must be visible and non-empty exactly for DOS orders.
            assertEquals(o.getString("num_ondemand"), type.equals("DOS"), row.findViewById(R.id.txtReady).isShown() && !AppRun.text(row, R.id.txtReady).isEmpty());
        }
        // The third row's distance shows two decimals, for example Distance: 12.40 miles.
        assertTrue(AppRun.text(row(list, 2), R.id.txtDistance).matches("Distance: \\d+\\.\\d\\d miles"));

        // Cancels order 9 directly on the server; advancing the clock by ten seconds must trigger
        // a reload that shows the last row as canceled.
        AppRun.get("http://sdocks.example/x/cancelar_sdock.php?order=9&status=0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        int last = mine.size() - 1;
        assertTrue(AppRun.waitFor(() -> "ORDER CANCELED".equals(AppRun.text(row(list(), last), R.id.txtStatus)), 15000));
    }

    @Test
    public void a_leavingTheListEndsItsReloads() throws Exception {
        SdocksFragment first = AppRun.await(main, SdocksFragment.class);
        list();
        open("100101").findViewById(R.id.btnBack).performClick();
        list();
        // Holds the first list's sdocks reference, so assertSame can show that no later reload
        // replaced it.
        List<Sdock> shown = first.sdocks;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppRun.waitFor(() -> false, 1000);
        assertSame(shown, first.sdocks);
        StringBuilder pending = new StringBuilder();
        Looper.getMainLooper().dump(line -> pending.append(line).append('\n'), "");
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // matches: one queued SdocksFragment callback gives 2 pieces. Exactly one must remain, so
        // the first list's reload did not survive leaving it.
        assertEquals(pending.toString(), 1, pending.toString().split(SdocksFragment.class.getName() + "\\$", -1).length - 1);
    }

    @Test
    public void b_detailShowsTheStoredOrderWithTheButtonsItsStatusAllows() throws Exception {
        for (JSONObject o : carlos()) {
            String num = o.getString("num_ondemand"), status = o.getString("status"), type = o.getString("tipo_sdocks");
            View d = open(num);
            // Opening an order stores its number and id in MisSdocks for the detail screen.
            assertEquals(num, main.getSharedPreferences("MisSdocks", 0).getString("numero", null));
            assertEquals(o.getString("id_ondemand"), main.getSharedPreferences("MisSdocks", 0).getString("id", null));
            assertEquals("ONDEMAND ORDER # " + num, AppRun.text(d, R.id.txtNumero));
            assertStatus(d.findViewById(R.id.txtEstado), status);
            // Any type other than ASAP or DOS is shown as HOLD & DELIVER ON DEMAND in the detail.
            assertEquals(type.equals("ASAP") ? "ASAP Express" : type.equals("DOS") ? "DELIVERY ON SCHEDULE" : "HOLD & DELIVER ON DEMAND",
                    AppRun.text(d, R.id.txtTipo));
            assertEquals("Request Date/Time: " + twelveHour(o.getString("request_dt")), AppRun.text(d, R.id.txtFecha));
            assertTrue(AppRun.text(d, R.id.txtTo).contains(o.getString("calle2")));
            assertEquals(o.getString("comentarios"), AppRun.text(d, R.id.txtcomentarios));
            StringBuilder shown = new StringBuilder();
            for (int id : BUTTON_IDS) {
                if (d.findViewById(id).getVisibility() == View.VISIBLE) shown.append(' ').append(main.getResources().getResourceEntryName(id).substring(3));
            }
            // Status 4 is keyed with its type, for example 4DOS, because in-transit buttons differ
            // by type.
            assertEquals(num, BUTTONS.get(status.equals("4") ? status + type : status), shown.toString().trim());
            d.findViewById(R.id.btnBack).performClick();
            // Waits for the list again, so the next open finds loaded rows.
            list();
        }
    }

    @Test
    public void c_startingAPaidOrderPutsItInTransit() throws Exception {
        View d = open("100101");
        d.findViewById(R.id.btnStart).performClick();
        AppRun.confirm();
        // Order 100101 is the first row; starting it turns the status to IN TRANSIT both on screen
        // and on the server.
        assertStatus(row(list(), 0).findViewById(R.id.txtStatus), "4");
        assertEquals("4", order("100101").getString("status"));
    }

    @Test
    public void d_scanResultIsShownAndRecordedWithThePickupTime() throws Exception {
        View d = open("100102");
        d.findViewById(R.id.btnScan).performClick();
        // The scan button launches the barcode capture activity for a result, so the test feeds
        // the result back itself.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intents.Scan.ACTION, scan.intent.getAction());
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        Intent result = new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, "PKG-T5-0091")
                .putExtra(Intents.Scan.RESULT_FORMAT, "CODE_128");
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, result);
        assertEquals("PKG-T5-0091", AppRun.text(d, R.id.txtCode));
        assertTrue(AppRun.waitFor(() -> "Pickup time recorded".equals(AppRun.toast()), 15000));
        JSONObject o = order("100102");
        assertEquals("PKG-T5-0091", o.getString("barcode"));
        assertTrue(o.getString("pickup_time"), o.getString("pickup_time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The pickup time must be newly set, not the seeded value.
        assertFalse(o.getString("pickup_time").equals("2025-05-02 10:05:00"));
    }

    @Test
    public void d_cancelledScanKeepsTheCodeAndPostsNothing() throws Exception {
        View d = open("100102");
        String code = AppRun.text(d, R.id.txtCode);
        d.findViewById(R.id.btnScan).performClick();
        // A cancelled scan returns no data intent.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AppRun.waitFor(() -> false, 500);
        assertEquals(code, AppRun.text(d, R.id.txtCode));
        // No dialog is showing, so no request was started.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void e_signatureIsSavedOnTheServerUnderTheOrderNumberAndCleared() throws Exception {
        View d = open("100102");
        SignaturePad pad = d.findViewById(R.id.signature_pad);
        View save = d.findViewById(R.id.btnFirmar), clear = d.findViewById(R.id.btnClear);
        // Save and clear stay disabled while the pad is empty.
        assertFalse(save.isEnabled() || clear.isEnabled());
        long t = SystemClock.uptimeMillis();
        // Each entry is an action with its x and y; the events are spaced 30 ms apart to form one
        // stroke.
        int[][] stroke = {{MotionEvent.ACTION_DOWN, 20, 40}, {MotionEvent.ACTION_MOVE, 60, 90}, {MotionEvent.ACTION_MOVE, 120, 60},
                {MotionEvent.ACTION_MOVE, 180, 120}, {MotionEvent.ACTION_UP, 220, 80}};
        for (int[] p : stroke) {
            t += 30;
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, p[0], p[1], p[2], 0));
        }
        assertFalse(pad.isEmpty());
        assertTrue(save.isEnabled() && clear.isEnabled());
        save.performClick();
        assertTrue(AppRun.waitFor(() -> "Signature Uploaded Successfully".equals(AppRun.toast()), 15000));
        // The stub stores uploads under the folder given by the stub.state property, in a file
        // named after the order number.
        byte[] image = Files.readAllBytes(Paths.get(System.getProperty("stub.state"), "images", "100102"));
        // The first two bytes are the JPEG start-of-image marker, so the signature is uploaded as
        // a JPEG.
        assertEquals((byte) 0xFF, image[0]);
        assertEquals((byte) 0xD8, image[1]);
        clear.performClick();
        assertTrue(pad.isEmpty());
        assertFalse(save.isEnabled() || clear.isEnabled());
    }

    @Test
    public void f_deliveringRecordsTheReceiverAndTime() throws Exception {
        View d = open("100103");
        ((EditText) d.findViewById(R.id.txtReceptor)).setText("Nora Quinn");
        d.findViewById(R.id.btnDeliver).performClick();
        AppRun.confirm();
        // Order 100103 is row 2.
        assertStatus(row(list(), 2).findViewById(R.id.txtStatus), "5");
        JSONObject o = order("100103");
        assertEquals("5", o.getString("status"));
        assertEquals("Nora Quinn", o.getString("receptor"));
        assertTrue(o.getString("delivery_time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void g_cancelHandlerConfirmedCancelsTheOrder() throws Exception {
        View d = open("100108");
        // The cancel button is hidden for this order, but performClick still runs its handler.
        assertEquals(View.GONE, d.findViewById(R.id.btnCancelar).getVisibility());
        d.findViewById(R.id.btnCancelar).performClick();
        AppRun.confirm();
        // Order 100108 is row 7.
        assertStatus(row(list(), 7).findViewById(R.id.txtStatus), "0");
        assertEquals("0", order("100108").getString("status"));
    }

    @Test
    public void g_failedStartDeliverCancelAndPickupCloseTheirDialog() throws Exception {
        View d = open("100102");
        AppRun.offline(true);
        try {
            for (int id : new int[]{R.id.btnStart, R.id.btnDeliver, R.id.btnCancelar, R.id.btnScan}) {
                d.findViewById(id).performClick();
                // Start, deliver and cancel ask for confirmation first; the scan instead needs a
                // capture result before it posts.
                if (id != R.id.btnScan) AppRun.confirm();
                else shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                        new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, "PKG-T5-0092"));
                shadowOf(Looper.getMainLooper()).idle();
                Dialog progress = ShadowDialog.getLatestDialog();
                assertTrue(progress instanceof ProgressDialog);
                assertTrue(AppRun.waitFor(() -> !progress.isShowing(), 15000));
                // The toast shows the error text, which starts with Volley's NoConnectionError
                // class name.
                assertTrue(AppRun.toast(), AppRun.toast().startsWith("com.android.volley.NoConnectionError"));
            }
            assertTrue(AppRun.shown(main) instanceof DetalleSdocksFragment);
        } finally {
            // Always switches back online, even when an assertion above fails.
            AppRun.offline(false);
        }
    }

    @Test
    public void h_directionsOpenTheMapsUrlOfEachStreet() throws Exception {
        JSONObject o = order("100102");
        View d = open("100102");
        // Case 1 goes with the from button and the first street (calle1), case 2 with the to
        // button and calle2.
        String[][] cases = {{"1", o.getString("calle1")}, {"2", o.getString("calle2")}};
        for (String[] c : cases) {
            d.findViewById(c[0].equals("1") ? R.id.btnDirectionsFrom : R.id.btnDirectionsTo).performClick();
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // The street is appended to the maps URL as stored.
            assertEquals("https://maps.google.com/maps?f=d&daddr=" + c[1], view.getDataString());
        }
    }

    private static List<JSONObject> carlos() throws Exception {
        JSONArray all = new JSONArray(AppRun.get(ORDERS));
        List<JSONObject> mine = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            // Keeps the server's sequence, which the list and the row positions follow.
            if (all.getJSONObject(i).getString("driver_ondemand").equals("7")) mine.add(all.getJSONObject(i));
        }
        return mine;
    }

    private static JSONObject order(String num) throws Exception {
        for (JSONObject o : carlos()) if (o.getString("num_ondemand").equals(num)) return o;
        throw new AssertionError("no order " + num);
    }

    private static String twelveHour(String dt) {
        // The space becomes T so LocalDateTime can parse it; for example 2025-05-02 10:05:00
        // becomes 2025-05-02 10:05 AM.
        return LocalDateTime.parse(dt.replace(' ', 'T')).format(DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm a", Locale.US));
    }

    private static void assertStatus(TextView v, String status) {
        Object[] s = STATUS.get(status);
        assertEquals(s[0], v.getText().toString());
        // The cast requires the status background to be a ColorDrawable.
        assertEquals(s[1], ((ColorDrawable) v.getBackground()).getColor());
        assertEquals(s[2], v.getCurrentTextColor());
    }

    /** The orders list once loaded. */
    private ListView list() {
        ListView list = AppRun.await(main, SdocksFragment.class).getView().findViewById(R.id.UpicksListView);
        // The adapter may arrive after the fragment, so both the adapter and the first laid-out
        // rows are awaited.
        assertTrue(AppRun.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0, 15000));
        return list;
    }

    /** The row at that position, scrolled into view. */
    private static View row(ListView list, int pos) {
        View[] row = new View[1];
        AppRun.waitFor(() -> {
            // Children exist only for visible rows, so the index is relative to the first visible
            // position; for example, pos 8 with row 3 first visible is child 5. If that child is
            // missing, setSelection scrolls it into view and the next try finds it.
            if ((row[0] = list.getChildAt(pos - list.getFirstVisiblePosition())) == null) list.setSelection(pos);
            return row[0] != null;
        }, 5000);
        return row[0];
    }

    /** Taps the order in the list; the detail's view. */
    private View open(String num) throws Exception {
        List<JSONObject> mine = carlos();
        int pos = 0;
        while (!mine.get(pos).getString("num_ondemand").equals(num)) pos++;
        ListView list = list();
        // The position doubles as the item id in the click.
        list.performItemClick(row(list, pos), pos, pos);
        return AppRun.await(main, DetalleSdocksFragment.class).getView();
    }
}

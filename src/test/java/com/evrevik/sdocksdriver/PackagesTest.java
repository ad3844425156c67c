/*
 * Robolectric tests for the package list, add form and edit form of order 100104. They drive the
 * app through its real views and check the results against the server's package list for that
 * order. openPackages must run first in each test: it logs in, finds the order, opens its detail
 * and then its packages, and stores the activity in main, which scan and the tests read later.
 * loaded, card and type read and fill views, and serverPackage fetches one package's server record
 * by barcode. Several tests change server data, and the last one holds background tasks back until
 * the fragment has been left.
 */
package com.evrevik.sdocksdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evrevik.sdocksdriver.activity.Sdock;
import com.evrevik.sdocksdriver.fragment.AddPackageFragment;
import com.evrevik.sdocksdriver.fragment.DetalleSdocksFragment;
import com.evrevik.sdocksdriver.fragment.EditPackageFragment;
import com.evrevik.sdocksdriver.fragment.PaquetesFragment;
import com.evrevik.sdocksdriver.fragment.SdocksFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PackagesTest {
    /**
     * The server's full package list for order 100104. It is used both to compare with the screen
     * and to check what a save left on the server.
     */
    private static final String PACKAGES = "http://sdocks.example/x/paquetes_todos.php?id=100104";
    /**
     * Set by openPackages. scan calls shadowOf(main), so scan only works after openPackages has
     * run in the same test.
     */
    private Activity main;

    /** Logs carlos in, taps order 100104 in the list, then Packages in its detail; waits for the loaded list. */
    private RecyclerView openPackages() {
        main = AppRun.login("carlos@sdocks.example", "secret123");
        ListView orders = AppRun.await(main, SdocksFragment.class).getView().findViewById(R.id.UpicksListView);
        AppRun.waitFor(() -> orders.getAdapter() != null && orders.getAdapter().getCount() > 0, 15000);
        // The order is found by its number rather than its position, because the list order comes
        // from the server. The search stops at the first match.
        int pos = 0;
        while (!((Sdock) orders.getAdapter().getItem(pos)).getNum_ondemand().equals("100104")) pos++;
        orders.performItemClick(null, pos, pos);
        View packages = AppRun.await(main, DetalleSdocksFragment.class).getView().findViewById(R.id.btnPaquetes);
        // performClick fires even on a hidden view, so this visibility check is what proves the
        // button is actually offered to the user.
        assertEquals(View.VISIBLE, packages.getVisibility());
        packages.performClick();
        return loaded(AppRun.await(main, PaquetesFragment.class));
    }

    /**
     * The list counts as loaded only when the progress bar is GONE and at least one row is laid
     * out. An order with no packages therefore never passes this check.
     */
    private RecyclerView loaded(PaquetesFragment fragment) {
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerview);
        View spinner = fragment.getView().findViewById(R.id.progressBar);
        assertTrue(AppRun.waitFor(() -> spinner.getVisibility() == View.GONE && list.getChildCount() > 0, 15000));
        return list;
    }

    /**
     * Scrolls first because RecyclerView has view holders only for rows that are laid out. The
     * four texts are joined with "|", for example "50 x 30 x 30|Weight: 70|Pieces: 1|Barcode:
     * PKG100104A".
     */
    private static String card(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // The wait's result is not checked. If the row never appears, the next line fails on a
        // null holder.
        AppRun.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 2000);
        View v = list.findViewHolderForAdapterPosition(position).itemView;
        return AppRun.text(v, R.id.txtDimensions) + "|" + AppRun.text(v, R.id.txtPackWeight) + "|" + AppRun.text(v, R.id.txtPackPieces) + "|" + AppRun.text(v, R.id.txtPackBarcode);
    }

    /**
     * ids and values are parallel arrays: length, width, height, weight. Pieces and barcode are
     * left as they are.
     */
    private static void type(View root, String length, String width, String height, String weight) {
        int[] ids = {R.id.txtLenght, R.id.txtWidth, R.id.txtHeight, R.id.txtWeight};
        String[] values = {length, width, height, weight};
        for (int i = 0; i < 4; i++) ((TextView) root.findViewById(ids[i])).setText(values[i]);
    }

    /** Taps Scan and returns zxing's result as CaptureActivity does; waits for the server's answer to the pickup post. */
    private void scan(View form, String code) {
        form.findViewById(R.id.btnScan).performClick();
        ShadowActivity shadow = shadowOf(main);
        // Pops the intent that the Scan button started. Passing that same intent to receiveResult
        // delivers the result under the request code the app used.
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
        // The pickup post runs asynchronously, so its toast is awaited instead of being read
        // straight away.
        assertTrue(AppRun.waitFor(() -> "Pickup time recorded".equals(AppRun.toast()), 15000));
    }

    /**
     * Linear search by barcode that returns the first match or null. Callers dereference the
     * result, so a missing barcode fails there.
     */
    private static JSONObject serverPackage(String barcode) throws Exception {
        JSONArray all = new JSONArray(AppRun.get(PACKAGES));
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("barcode").equals(barcode)) return all.getJSONObject(i);
        return null;
    }

    @Test
    public void listsTheOrdersPackagesAndCountsTheirPieces() throws Exception {
        RecyclerView list = openPackages();
        // Sums pieces over all server packages. The assertion below then shows the app stores the
        // total piece count in NUMERO_PAQUETES, not the number of packages.
        JSONArray server = new JSONArray(AppRun.get(PACKAGES));
        int pieces = 0;
        for (int i = 0; i < server.length(); i++) pieces += server.getJSONObject(i).getInt("pieces");
        // At least three packages are needed so that card(list, 2) has a row to read.
        assertTrue(server.length() >= 3);
        assertEquals(server.length(), list.getAdapter().getItemCount());
        // Positions 0 and 2 are compared with fixed seed values, which relies on the list keeping
        // the server's order.
        assertEquals("50 x 30 x 30|Weight: 70|Pieces: 1|Barcode: PKG100104A", card(list, 0));
        assertEquals("16 x 12 x 10|Weight: 15|Pieces: 3|Barcode: PKG100104C", card(list, 2));
        SharedPreferences sdocks = main.getSharedPreferences("MisSdocks", Context.MODE_PRIVATE);
        assertEquals(String.valueOf(pieces), sdocks.getString("NUMERO_PAQUETES", null));
        assertEquals("ORDER # 100104", ((AppCompatActivity) main).getSupportActionBar().getTitle().toString());
        // Both Cancel and, after reopening the list, Next must lead back to the order detail.
        AppRun.shown(main).getView().findViewById(R.id.btnCancel).performClick();
        AppRun.await(main, DetalleSdocksFragment.class).getView().findViewById(R.id.btnPaquetes).performClick();
        loaded(AppRun.await(main, PaquetesFragment.class));
        AppRun.shown(main).getView().findViewById(R.id.btnNext).performClick();
        AppRun.await(main, DetalleSdocksFragment.class);
    }

    @Test
    public void addsAScannedPackage() throws Exception {
        openPackages();
        AppRun.shown(main).getView().findViewById(R.id.btnNew).performClick();
        View form = AppRun.await(main, AddPackageFragment.class).getView();
        TextView pieces = form.findViewById(R.id.txtPieces);
        // Minus at 1 leaves the counter at 1, so pieces cannot go below 1. Then +, +, − moves it 1
        // → 2 → 3 → 2.
        form.findViewById(R.id.btnMenos).performClick();
        assertEquals("1", pieces.getText().toString());
        form.findViewById(R.id.btnMas).performClick();
        form.findViewById(R.id.btnMas).performClick();
        form.findViewById(R.id.btnMenos).performClick();
        assertEquals("2", pieces.getText().toString());
        // The scan both fills the barcode and posts a pickup time for the order.
        scan(form, "T6ADD0001");
        assertEquals("T6ADD0001", AppRun.text(form, R.id.txtBarcode));
        JSONArray orders = new JSONArray(AppRun.get("http://sdocks.example/x/sdocks_todos_driver.php"));
        // Index 3 of the driver's orders list is expected to carry the scanned barcode. The pickup
        // time must have the form yyyy-MM-dd HH:mm:ss.
        assertEquals("T6ADD0001", orders.getJSONObject(3).getString("barcode"));
        assertTrue(orders.getJSONObject(3).getString("pickup_time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        type(form, "40", "20", "15", "33");
        // Saving returns to the package list, which is reloaded below.
        form.findViewById(R.id.button).performClick();
        RecyclerView list = loaded(AppRun.await(main, PaquetesFragment.class));
        JSONObject added = serverPackage("T6ADD0001");
        // Compares the server's fields as strings. Pieces is 2 from the counter steps above.
        assertEquals("40 20 15 33 2", added.getString("largo") + " " + added.getString("ancho") + " " + added.getString("alto")
                + " " + added.getString("peso") + " " + added.getString("pieces"));
        // The new package is expected to appear as the last row.
        int last = list.getAdapter().getItemCount() - 1;
        assertEquals("40 x 20 x 15|Weight: 33|Pieces: 2|Barcode: T6ADD0001", card(list, last));
    }

    @Test
    public void refusesAPackageWithAMissingField() throws Exception {
        openPackages();
        AppRun.shown(main).getView().findViewById(R.id.btnNew).performClick();
        View form = AppRun.await(main, AddPackageFragment.class).getView();
        int before = new JSONArray(AppRun.get(PACKAGES)).length();
        // The first case fills all four fields but has no barcode yet, so it is refused for the
        // barcode alone. Each later case blanks exactly one of the four fields.
        String[][] cases = {{"1", "2", "3", "4"}, {"", "2", "3", "4"}, {"1", "", "3", "4"}, {"1", "2", "", "4"}, {"1", "2", "3", ""}};
        for (String[] c : cases) {
            // The identity check on cases[1] runs the scan once, just before the second case.
            if (c == cases[1]) scan(form, "T6MISS001");
            type(form, c[0], c[1], c[2], c[3]);
            form.findViewById(R.id.button).performClick();
            assertEquals("Please, enter all required fields (*)!", AppRun.toast());
            // The condition is always false, so this only lets 300 pass. A delayed navigation
            // would then show up before the form is checked again.
            AppRun.waitFor(() -> false, 300);
            assertTrue(AppRun.shown(main) instanceof AddPackageFragment);
        }
        // An unchanged count proves no refused save reached the server; the scan only posts a
        // pickup time.
        assertEquals(before, new JSONArray(AppRun.get(PACKAGES)).length());
    }

    @Test
    public void editsATappedPackage() throws Exception {
        RecyclerView list = openPackages();
        // Called only to scroll, so that the holder at position 1 exists before it is tapped.
        card(list, 1);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        View form = AppRun.await(main, EditPackageFragment.class).getView();
        SharedPreferences p = main.getSharedPreferences("PAQUETE", Context.MODE_PRIVATE);
        // The edit screen gets the tapped package through the PAQUETE preferences: its id as an
        // int, the other fields as strings.
        assertEquals(5, p.getInt("ID_PAQUETE", 0));
        assertEquals("1 24 18 18 25 PKG100104B", p.getString("PIECES", null) + " " + p.getString("LARGO", null) + " "
                + p.getString("ANCHO", null) + " " + p.getString("ALTO", null) + " " + p.getString("PESO", null) + " " + p.getString("BARCODE", null));
        assertEquals("24 18 18 25 1 PKG100104B", AppRun.text(form, R.id.txtLenght) + " " + AppRun.text(form, R.id.txtWidth) + " "
                + AppRun.text(form, R.id.txtHeight) + " " + AppRun.text(form, R.id.txtWeight) + " " + AppRun.text(form, R.id.txtPieces) + " " + AppRun.text(form, R.id.txtBarcode));
        type(form, "26", "18", "17", "27");
        // Plus raises pieces from 1 to 2.
        form.findViewById(R.id.btnMas).performClick();
        form.findViewById(R.id.button).performClick();
        list = loaded(AppRun.await(main, PaquetesFragment.class));
        // The edited package keeps position 1 rather than moving to the end.
        assertEquals("26 x 18 x 17|Weight: 27|Pieces: 2|Barcode: PKG100104B", card(list, 1));
        JSONObject edited = serverPackage("PKG100104B");
        // The id is unchanged, so the save updated the existing record.
        assertEquals(5, edited.getInt("id_paquete"));
        assertEquals("26 18 17 27 2", edited.getString("largo") + " " + edited.getString("ancho") + " " + edited.getString("alto")
                + " " + edited.getString("peso") + " " + edited.getString("pieces"));
    }

    @Test
    public void failedPickupAndSaveCloseTheirDialog() throws Exception {
        openPackages();
        AppRun.shown(main).getView().findViewById(R.id.btnNew).performClick();
        View form = AppRun.await(main, AddPackageFragment.class).getView();
        // The offline switch is restored in finally, so later tests are not left offline.
        AppRun.offline(true);
        try {
            form.findViewById(R.id.btnScan).performClick();
            // The result carries no SCAN_RESULT_FORMAT, so the app must cope with a missing
            // format.
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("SCAN_RESULT", "T6FAIL001"));
            // The progress dialog of the failed pickup post must close.
            AppRun.dialogCloses();
            type(form, "40", "20", "15", "33");
            form.findViewById(R.id.button).performClick();
            AppRun.dialogCloses();
            // A failed save must leave the add form on screen.
            assertTrue(AppRun.shown(main) instanceof AddPackageFragment);
        } finally {
            AppRun.offline(false);
        }
    }

    @Test
    public void editIgnoresACancelledScan() {
        RecyclerView list = openPackages();
        card(list, 1);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        View form = AppRun.await(main, EditPackageFragment.class).getView();
        form.findViewById(R.id.btnScan).performClick();
        // A cancel with null data must leave the barcode as it was and open no progress dialog.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("PKG100104B", AppRun.text(form, R.id.txtBarcode));
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void packagesLoadSurvivesEmptyPiecesAndBeingLeft() {
        openPackages();
        // Creates, directly on the server, a package for order 100107 whose pieces value is empty.
        AppRun.get("http://sdocks.example/x/new_package_driver.php?num_ondemand=100107&largo=10&ancho=10&alto=10&peso=5&pieces=&barcode=T6NOPCS01");
        SharedPreferences sdocks = main.getSharedPreferences("MisSdocks", Context.MODE_PRIVATE);
        // Switching the stored order number and replacing the fragment makes the list load order
        // 100107. The spinner must still go away despite the empty pieces value.
        sdocks.edit().putString("numero", "100107").commit();
        ((FragmentActivity) main).getSupportFragmentManager().beginTransaction().replace(R.id.frame, new PaquetesFragment()).commit();
        View spinner = AppRun.await(main, PaquetesFragment.class).getView().findViewById(R.id.progressBar);
        assertTrue(AppRun.waitFor(() -> spinner.getVisibility() == View.GONE, 15000));

        // NUMERO_PAQUETES is cleared so the value asserted at the end can only come from the load
        // below.
        sdocks.edit().putString("numero", "100104").remove("NUMERO_PAQUETES").commit();
        // AsyncTask work now queues on this executor and runs only at runAll. The package load is
        // therefore still pending when Cancel leaves the fragment.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        AppRun.shown(main).getView().findViewById(R.id.btnCancel).performClick();
        AppRun.await(main, DetalleSdocksFragment.class).getView().findViewById(R.id.btnPaquetes).performClick();
        AppRun.await(main, PaquetesFragment.class).getView().findViewById(R.id.btnCancel).performClick();
        AppRun.await(main, DetalleSdocksFragment.class);
        // Runs the queued load after the fragment is gone. It must still store the total, 5 pieces
        // for order 100104.
        background.runAll();
        assertEquals("5", sdocks.getString("NUMERO_PAQUETES", null));
    }
}

/*
 * Walks the on-demand booking flow for the client whose orders carry client id 8: the card form
 * that gates booking, choosing pickup and delivery addresses, package details, then an ASAP or a
 * scheduled submission. It checks both the screens and the orders the stub server records. The
 * private helpers chain: payment logs in and opens the card form, bookWithCard saves a card and
 * accepts the pay prompt, chooseSeededAddresses picks stored addresses, and asapConfirmation or
 * scheduledDetails fill in the package details. Failure tests switch AppRun offline, and the
 * @After method switches it back so the next test reaches the server.
 */
package com.evrevik.sdocksdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evrevik.sdocksdriver.fragment.NewDeliveryAddressFragment;
import com.evrevik.sdocksdriver.fragment.NewPickUpAddressFragment;
import com.evrevik.sdocksdriver.fragment.OnDemandFragment;
import com.evrevik.sdocksdriver.fragment.OnDemandFragment2;
import com.evrevik.sdocksdriver.fragment.OnDemandFragment25;
import com.evrevik.sdocksdriver.fragment.OnDemandFragment275;
import com.evrevik.sdocksdriver.fragment.OnDemandFragment300;
import com.evrevik.sdocksdriver.fragment.OnDemandFragment5;
import com.evrevik.sdocksdriver.fragment.PagosFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OnDemandTest {
    /**
     * Read over https, because Java applies the http.proxyPort property only to plain http
     * connections, so the noCleartext tests can still query the server.
     */
    private static final String ORDERS = "https://sdocks.example/x/sdocks_todos_driver.php";
    /**
     * Set only by payment(); prefs() and every check that uses it must run after it.
     */
    private Activity main;
    /** As on a device that refuses cleartext: once logged in, plain http reaches no server. */
    private boolean noCleartext;

    @After
    public void online() {
        AppRun.offline(false);
    }

    @Test
    public void withoutACardTheBookingTakesACompleteOne() {
        View form = payment();
        assertEquals("YOU HAVE NOT ENTERED YOUR BANK CARD INFORMATION, PLEASE ENTER THEM NOW!", AppRun.toast());
        // Twelve digits counts as an incomplete number and is refused with a toast.
        card(form, "411111111111", "08", "2031", "321");
        assertEquals("Please, enter your complete card information!", AppRun.toast());
        // A full number with a two-digit code is also refused: no tiene_tarjeta flag is stored and
        // the card form stays shown.
        card(form, "4111111111114242", "08", "2031", "32");
        assertFalse(prefs("MisDatos").contains("tiene_tarjeta"));
        assertTrue(AppRun.shown(main) instanceof PagosFragment);
        // A complete card saves and opens booking, whose prompt masks all but the last four
        // digits, here 4242.
        card(form, "4111111111114242", "08", "2031", "321");
        AppRun.await(main, OnDemandFragment.class);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Pay with your current card: **** 4242 ?", message.getText().toString());
        SharedPreferences datos = prefs("MisDatos");
        // The card is stored exactly as typed, plus the SI flag; joining the values with | gives
        // one assertion that shows every field on failure.
        assertEquals("4111111111114242|08|2031|321|SI", datos.getString("numeroTarjeta", "") + "|" + datos.getString("mesTarjeta", "")
                + "|" + datos.getString("anoTarjeta", "") + "|" + datos.getString("csvTarjeta", "") + "|" + datos.getString("tiene_tarjeta", ""));
    }

    @Test
    public void asapBookingIsPricedByTheServer() throws Exception {
        View confirm = asapConfirmation();
        SharedPreferences onDemand = prefs("ON_DEMAND");
        // The values typed by asapConfirmation (3, 1, 40, 500) are saved to ON_DEMAND, and VEHICLE
        // is Car although the test never sets it.
        assertEquals("3|1|40|Car|500", onDemand.getString("NUMBER", "") + "|" + onDemand.getString("OVERSIZE", "") + "|"
                + onDemand.getString("WEIGHT", "") + "|" + onDemand.getString("VEHICLE", "") + "|" + onDemand.getString("VALUE", ""));
        // The screen shows the stored address text: street, an empty second line, the type after a
        // comma, then --- and zip, city and state.
        assertEquals("FROM: 15 Industrial Rd, , Business---33010 Hialeah, FL", AppRun.text(confirm, R.id.txt_from));
        assertEquals("TO: 920 Krome Ave, , Residential---33030 Homestead, FL", AppRun.text(confirm, R.id.txt_to));
        ((TextView) confirm.findViewById(R.id.txt_reference)).setText("T8-ASAP");
        confirm.findViewById(R.id.btn_confirm).performClick();
        View priced = AppRun.await(main, OnDemandFragment300.class).getView();
        // The newest order on the server is the one just booked; its street fields use the
        // server's own format (street, city, state and zip), not the screen's.
        JSONObject order = last(new JSONArray(AppRun.get(ORDERS)));
        assertEquals("T8-ASAP|ASAP|1|8|15 Industrial Rd, Hialeah, FL 33010|920 Krome Ave, Homestead, FL 33030",
                order.getString("reference") + "|" + order.getString("tipo_sdocks") + "|" + order.getString("status") + "|"
                + order.getString("client_ondemand") + "|" + order.getString("calle1") + "|" + order.getString("calle2"));
        // The priced screen must show the total the server computed, so no price is hard-coded
        // here.
        assertEquals("Price: $" + order.getString("total") + " USD", AppRun.text(priced, R.id.txt_price));
    }

    @Test
    public void scheduledBookingIsSentFromItsSummary() throws Exception {
        scheduledDetails().findViewById(R.id.btnNext).performClick();
        View summary = AppRun.await(main, OnDemandFragment5.class).getView();
        // The summary echoes the picked dates and times, day 15 at 9:30 and day 16 at 14:05, with
        // minutes zero-padded, plus 2 packages and weight 25.
        assertEquals("2030-01-15 09:30|2030-01-16 14:05|2|25", AppRun.text(summary, R.id.txtpickupdate) + "|"
                + AppRun.text(summary, R.id.txtdeliverydate) + "|" + AppRun.text(summary, R.id.txtnumber) + "|" + AppRun.text(summary, R.id.txtweigth));
        // The count is taken before sending, so the check below proves that exactly one order was
        // added.
        int before = new JSONArray(AppRun.get(ORDERS)).length();
        summary.findViewById(R.id.button10).performClick();
        // String.valueOf turns a missing toast into the text "null", so startsWith never meets a
        // null.
        assertTrue(AppRun.waitFor(() -> String.valueOf(AppRun.toast()).startsWith("Scheduled order"), 15000));
        JSONArray orders = new JSONArray(AppRun.get(ORDERS));
        JSONObject order = last(orders);
        assertEquals(before + 1, orders.length());
        // A scheduled booking reaches the server as type DOS, with status 1 and client 8.
        assertEquals("2030-01-15 09:30|2030-01-16 14:05|DOS|1|8", order.getString("pickup") + "|" + order.getString("delivery")
                + "|" + order.getString("tipo_sdocks") + "|" + order.getString("status") + "|" + order.getString("client_ondemand"));
    }

    @Test
    public void newPickupAndDeliveryAddressesCarryTheBookingOn() {
        // btnNew on the activity creates a new pickup address instead of choosing a stored one.
        bookWithCard().getActivity().findViewById(R.id.btnNew).performClick();
        View pickup = AppRun.await(main, NewPickUpAddressFragment.class).getView();
        address(pickup, "77 Dock St");
        pickup.findViewById(R.id.button).performClick();
        AppRun.await(main, OnDemandFragment2.class).getView().findViewById(R.id.btnNew).performClick();
        int from = prefs("ON_DEMAND").getInt("PICKUP_ADDRESS", 0);
        // The server's pickup list for client 8 must contain the id now stored; the trailing comma
        // keeps id 5 from matching 50.
        assertTrue(AppRun.get("http://sdocks.example/x/direcciones_todas_from.php?id=8").contains("{\"id_address\":" + from + ","));
        View delivery = AppRun.await(main, NewDeliveryAddressFragment.class).getView();
        address(delivery, "5 Pier Rd");
        delivery.findViewById(R.id.button).performClick();
        View confirm = AppRun.await(main, OnDemandFragment275.class).getView();
        int to = prefs("ON_DEMAND").getInt("DELIVERY_ADDRESS", 0);
        assertTrue(AppRun.get("http://sdocks.example/x/direcciones_todas_to.php?id=8").contains("{\"id_address\":" + to + ","));
        // New addresses have no type, so the text between the empty second line and --- is empty.
        assertEquals("FROM: 77 Dock St, , ---33101 Miami, FL", AppRun.text(confirm, R.id.txt_from));
        assertEquals("TO: 5 Pier Rd, , ---33101 Miami, FL", AppRun.text(confirm, R.id.txt_to));
    }

    @Test
    public void asapBookingNeedsNoCleartext() throws Exception {
        // payment() then sets http.proxyPort after logging in, so only the booking's own traffic
        // is affected.
        noCleartext = true;
        asapBookingIsPricedByTheServer();
    }

    @Test
    public void scheduledBookingNeedsNoCleartext() throws Exception {
        noCleartext = true;
        scheduledBookingIsSentFromItsSummary();
    }

    @Test
    public void aFailedAsapBookingTakesItsDialogDown() {
        View confirm = asapConfirmation();
        // Offline only after reaching the confirmation screen, so only the confirm request fails.
        AppRun.offline(true);
        confirm.findViewById(R.id.btn_confirm).performClick();
        AppRun.dialogCloses();
        // The failed request's progress dialog closes and the app stays on the confirmation
        // screen.
        assertTrue(AppRun.shown(main) instanceof OnDemandFragment275);
    }

    @Test
    public void aFailedScheduledBookingTakesItsDialogsDown() {
        View details = scheduledDetails();
        // Both the details step and the summary's send button make requests, and each one's
        // progress dialog must close on failure.
        AppRun.offline(true);
        details.findViewById(R.id.btnNext).performClick();
        View summary = AppRun.await(main, OnDemandFragment5.class).getView();
        AppRun.dialogCloses();
        summary.findViewById(R.id.button10).performClick();
        AppRun.dialogCloses();
    }

    @Test
    public void leavingBeforeThePriceComesIsNoCrash() throws Exception {
        View confirm = asapConfirmation();
        // Kept so it can be removed while its price request is still answering.
        Fragment screen = AppRun.shown(main);
        int before = new JSONArray(AppRun.get(ORDERS)).length();
        confirm.findViewById(R.id.btn_confirm).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // the order is made; its answer waits for the main looper, which has not run since the tap
        for (int i = 0; i < 300 && new JSONArray(AppRun.get(ORDERS)).length() == before; i++) Thread.sleep(50);
        ((FragmentActivity) main).getSupportFragmentManager().beginTransaction().remove(screen).commitNow();
        // The progress dialog still closes, and the priced screen never opens for a removed
        // screen.
        assertTrue(AppRun.waitFor(() -> !progress.isShowing(), 15000));
        assertFalse(AppRun.shown(main) instanceof OnDemandFragment300);
    }

    /** Books maria's seeded addresses up to the ASAP confirmation. */
    private View asapConfirmation() {
        chooseSeededAddresses();
        View details = AppRun.await(main, OnDemandFragment25.class).getView();
        // 3 packages, 1 oversize, weight 40 and value 500.
        details(details, "3", "1", "40", "500");
        details.findViewById(R.id.btnNext).performClick();
        return AppRun.await(main, OnDemandFragment275.class).getView();
    }

    /** Books maria's seeded addresses up to filled details of a scheduled move. */
    private View scheduledDetails() {
        chooseSeededAddresses();
        View details = AppRun.await(main, OnDemandFragment25.class).getView();
        // 2 packages, 0 oversize, weight 25 and value 300.
        details(details, "2", "0", "25", "300");
        // Switching to a scheduled move is what makes the date and time fields usable.
        details.findViewById(R.id.swSchedule).performClick();
        date(details, R.id.txtPickDate, 15);
        time(details, R.id.txtPickTime, 9, 30);
        date(details, R.id.txtDelDate, 16);
        time(details, R.id.txtDelTime, 14, 5);
        return details;
    }

    /** Logs maria in and opens the booking, which asks for her card first. */
    private View payment() {
        main = AppRun.login("maria@sdocks.example", "drive456");
        // Set after login, so the login request itself is not affected.
        if (noCleartext) System.setProperty("http.proxyPort", "1");
        shadowOf(main).clickMenuItem(R.id.nav_ondemand);
        return AppRun.await(main, PagosFragment.class).getView();
    }

    private Fragment bookWithCard() {
        card(payment(), "5500000000000004", "11", "2030", "456");
        OnDemandFragment booking = AppRun.await(main, OnDemandFragment.class);
        // Accepts the pay-with-current-card prompt that opens with the booking screen.
        AppRun.confirm();
        return booking;
    }

    /** Picks maria's seeded pickup (5) and delivery (6) addresses from their cards' menus. */
    private void chooseSeededAddresses() {
        RecyclerView pickups = bookWithCard().getView().findViewById(R.id.recyclerview);
        // The address cards arrive from the server after the screen shows, so their rows are
        // awaited.
        AppRun.waitFor(() -> pickups.getChildCount() > 0, 15000);
        AddressesTest.choose(pickups.getChildAt(0), R.id.action_favourite);
        // The first stored pickup card has id 5, and its full text is stored alongside.
        assertEquals(5, prefs("ON_DEMAND").getInt("PICKUP_ADDRESS", 0));
        assertEquals("15 Industrial Rd, , Business---33010 Hialeah, FL", prefs("ON_DEMAND").getString("PICKUP_ADDRESS_COMPLETA", ""));
        RecyclerView deliveries = AppRun.await(main, OnDemandFragment2.class).getView().findViewById(R.id.recyclerview);
        AppRun.waitFor(() -> deliveries.getChildCount() > 0, 15000);
        // Every card on the delivery step is labelled DELIVERY, so no pickup addresses are
        // offered.
        for (int i = 0; i < deliveries.getChildCount(); i++) assertEquals("DELIVERY", AppRun.text(deliveries.getChildAt(i), R.id.txtfromto));
        AddressesTest.choose(deliveries.getChildAt(0), R.id.action_favourite);
        assertEquals(6, prefs("ON_DEMAND").getInt("DELIVERY_ADDRESS", 0));
    }

    private static void card(View form, String number, String month, String year, String csv) {
        ((TextView) form.findViewById(R.id.txtCardNumber)).setText(number);
        ((TextView) form.findViewById(R.id.txtCardMonth)).setText(month);
        ((TextView) form.findViewById(R.id.txtCardYear)).setText(year);
        ((TextView) form.findViewById(R.id.txtCardCsv)).setText(csv);
        form.findViewById(R.id.btnSaveCard).performClick();
    }

    private static void details(View form, String number, String oversize, String weight, String value) {
        ((TextView) form.findViewById(R.id.txtNumberPackages)).setText(number);
        ((TextView) form.findViewById(R.id.txtOversizePackages)).setText(oversize);
        ((TextView) form.findViewById(R.id.txtTotalWeight)).setText(weight);
        ((TextView) form.findViewById(R.id.txtValueOndemand)).setText(value);
    }

    private static void address(View form, String street) {
        // ids and values are index-aligned; city Miami, state FL and zip 33101 explain the
        // confirmation text checked later.
        int[] ids = {R.id.txtFn, R.id.txtLn, R.id.txtAd1, R.id.txtCity, R.id.txtState, R.id.txtZip, R.id.txtPhone};
        String[] values = {"Maria", "Lopez", street, "Miami", "FL", "33101", "3055550202"};
        for (int i = 0; i < ids.length; i++) ((TextView) form.findViewById(ids[i])).setText(values[i]);
    }

    /** Taps a date field and picks that day of January 2030. */
    private static void date(View form, int field, int day) {
        form.findViewById(field).performClick();
        // The date picker may open only after posted work runs, so it is awaited before the cast.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing(), 5000);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 0 is January.
        picker.updateDate(2030, 0, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> true, 0);
    }

    private static void time(View form, int field, int hour, int minute) {
        form.findViewById(field).performClick();
        // Fetched without waiting, unlike the date picker, so the tap must open this dialog at
        // once.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> true, 0);
    }

    private SharedPreferences prefs(String name) {
        return main.getSharedPreferences(name, 0);
    }

    private static JSONObject last(JSONArray orders) throws Exception {
        // An empty array gives index -1, so getJSONObject throws a JSONException instead of
        // returning null.
        return orders.getJSONObject(orders.length() - 1);
    }
}

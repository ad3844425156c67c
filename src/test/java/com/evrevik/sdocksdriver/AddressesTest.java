/*
 * Robolectric tests of the address screens, driven through AppRun as a user would. Each test logs
 * in a seeded driver, then opens the address list from the navigation menu, uses the cards' popup
 * menus, or fills the general, pickup and delivery new-address forms. The GeocodingService shadow
 * answers reverse geocoding only for the point that pick names. The server's state is read back
 * with AppRun.get.
 */
package com.evrevik.sdocksdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inspector.WindowInspector;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evrevik.sdocksdriver.fragment.AddressesFragment;
import com.evrevik.sdocksdriver.fragment.NewAddressFragment;
import com.evrevik.sdocksdriver.fragment.NewDeliveryAddressFragment;
import com.evrevik.sdocksdriver.fragment.NewPickUpAddressFragment;
import com.google.android.gms.location.places.ui.PlacePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AddressesTest {
    @Test
    public void listsTheDriversSeededAddresses() {
        // This seeded account is expected to hold four addresses, the first a pickup at 1200
        // Harbor Way and the last a delivery.
        Activity main = AppRun.login("carlos@sdocks.example", "secret123");
        shadowOf(main).clickMenuItem(R.id.nav_addresses);
        AddressesFragment fragment = AppRun.await(main, AddressesFragment.class);
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerview);
        // Addresses load asynchronously, so the looper runs for up to 15 s until the first card is
        // bound.
        AppRun.waitFor(() -> list.getChildCount() > 0, 15000);
        assertEquals(4, list.getAdapter().getItemCount());
        TextView first = list.getChildAt(0).findViewById(R.id.txtad1);
        assertEquals("1200 Harbor Way", first.getText().toString());
        assertEquals("PICKUP", ((TextView) list.getChildAt(0).findViewById(R.id.txtfromto)).getText().toString());
        list.scrollToPosition(3);
        // scrollToPosition only requests a layout; a condition that never holds runs the looper
        // for about 200 ms so the layout happens and the last attached child is the fourth card.
        AppRun.waitFor(() -> false, 200);
        TextView last = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.txtfromto);
        assertEquals("DELIVERY", last.getText().toString());
    }

    @Test
    public void cardMenuItemsDoWhatTheirCodeSays() {
        Activity main = AppRun.login("carlos@sdocks.example", "secret123");
        shadowOf(main).clickMenuItem(R.id.nav_addresses);
        RecyclerView list = AppRun.await(main, AddressesFragment.class).getView().findViewById(R.id.recyclerview);
        AppRun.waitFor(() -> list.getChildCount() > 1, 15000);
        // Cards are chosen by position once at least two are bound; the toasts pin each action's
        // text, with "Rivera Moving" being the first card's name in the seeded data.
        choose(list.getChildAt(1), R.id.action_book);
        assertEquals("Booked Ticket for ", AppRun.toast());
        choose(list.getChildAt(0), R.id.action_watch);
        assertEquals("Rivera Moving is added to watchlist", AppRun.toast());
        choose(list.getChildAt(0), R.id.action_favourite);
        assertEquals("Rivera Moving is added to favourite", AppRun.toast());
        // Choosing favourite is also expected to put NewAddressFragment on top of R.id.frame.
        AppRun.await(main, NewAddressFragment.class);
    }

    /** Taps the card, then the item of the popup menu that opens. */
    static void choose(View card, int itemId) {
        card.performClick();
        // A zero timeout still idles the looper once for 20 ms, letting the popup window attach
        // before the newest window is searched.
        AppRun.waitFor(() -> true, 0);
        List<View> windows = WindowInspector.getGlobalWindowViews();
        ListView menu = find(windows.get(windows.size() - 1));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Items are matched by id, not position, so the menu's order does not matter.
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) menu.performItemClick(null, i, i);
        }
        AppRun.waitFor(() -> true, 0);
    }

    private static ListView find(View view) {
        // Depth-first search in which the first ListView found wins; a view that is not a
        // ViewGroup ends the loop at once and yields null.
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Google's geocoding service, answering for the one point a test names. */
    @Implements(Geocoder.class)
    public static class GeocodingService {
        /**
         * Static and shared by every test using this shadow; pick sets it before each picker
         * answer.
         */
        static Address known;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Coordinates are compared exactly with ==, and max is not read; any other point gets
            // an empty list, as if nothing were found there.
            return known.getLatitude() == latitude && known.getLongitude() == longitude ? List.of(known) : List.of();
        }
    }

    @Test
    @Config(shadows = GeocodingService.class)
    public void newAddressIsCheckedFilledFromThePickerAndAdded() {
        Activity main = AppRun.login("maria@sdocks.example", "drive456");
        // Counting "id_address" in the server's list gives the number of stored addresses before
        // the form adds one.
        int before = count(AppRun.get("http://sdocks.example/x/direcciones_todas.php?id=8"), "id_address");
        shadowOf(main).clickMenuItem(R.id.nav_addresses);
        AppRun.await(main, AddressesFragment.class).getView().findViewById(R.id.btnNew).performClick();
        View form = AppRun.await(main, NewAddressFragment.class).getView();
        Dialog shown = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.button).performClick();
        assertEquals("Please, enter all required fields (*)!", AppRun.toast());
        // The failed check shows a toast and opens no new dialog, so the latest dialog is still
        // the one seen before the tap.
        assertSame(shown, ShadowDialog.getLatestDialog());

        pick(main, form, "Ocean Dr", null, "Miami Beach", "FL", null, 25.7825, -80.1340);
        // A missing street number and postal code come out as " s/n" and "00000"; -80.1340 shows
        // as -80.134 because a double prints without trailing zeros.
        assertEquals("Ocean Dr s/n|Miami Beach|FL|00000|25.7825|-80.134", fields(form));
        pick(main, form, "Ocean Dr", "1020", "Miami Beach", "FL", "33139", 25.7812, -80.1301);
        assertEquals("Ocean Dr 1020|Miami Beach|FL|33139|25.7812|-80.1301", fields(form));
        ((TextView) form.findViewById(R.id.txtFn)).setText("Rosa");
        ((TextView) form.findViewById(R.id.txtLn)).setText("Vidal");
        ((TextView) form.findViewById(R.id.txtPhone)).setText("3055550999");
        form.findViewById(R.id.button).performClick();
        // Adding an address is expected to start a new activity, which next waits for and then
        // starts.
        Activity again = AppRun.next(15000);
        assertEquals("Address added", AppRun.toast());
        String mine = AppRun.get("http://sdocks.example/x/direcciones_todas.php?id=8");
        assertEquals(before + 1, count(mine, "id_address"));
        assertEquals(1, count(mine, "\"ad1\":\"Ocean Dr 1020\",\"ad2\":\"\",\"type\":\"\",\"city\":\"Miami Beach\",\"state\":\"FL\",\"zip\":\"33139\""));

        shadowOf(again).clickMenuItem(R.id.nav_addresses);
        RecyclerView list = AppRun.await(again, AddressesFragment.class).getView().findViewById(R.id.recyclerview);
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == before + 1, 15000);
        // The new address is at index before, the last of before + 1 items.
        list.scrollToPosition(before);
        AppRun.waitFor(() -> false, 200);
        TextView last = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.txtad1);
        assertEquals("Ocean Dr 1020", last.getText().toString());
    }

    /** Taps the picker button, then answers as Google's picker does with a place the geocoder knows. */
    private static void pick(Activity main, View form, String street, String number, String city, String state, String zip,
            double lat, double lng) {
        // The place the picker returns and the geocoder's known point share lat and lng, so the
        // form's reverse lookup finds this Address.
        GeocodingService.known = new Address(Locale.US);
        GeocodingService.known.setThoroughfare(street);
        GeocodingService.known.setSubThoroughfare(number);
        GeocodingService.known.setLocality(city);
        GeocodingService.known.setAdminArea(state);
        GeocodingService.known.setPostalCode(zip);
        GeocodingService.known.setLatitude(lat);
        GeocodingService.known.setLongitude(lng);
        form.findViewById(R.id.btnPlacePicker).performClick();
        Intent picker = shadowOf(main).getNextStartedActivity();
        // The form must start Google's place picker, recognised here by its action.
        assertEquals(new PlacePicker.IntentBuilder().build(main).getAction(), picker.getAction());
        Intent place = new Intent().putExtra(PlacePicker.EXTRA_NAME, "Spot").putExtra(PlacePicker.EXTRA_ADDRESS, street + ", Miami Beach")
                .putExtra(PlacePicker.EXTRA_LATITUDE, lat).putExtra(PlacePicker.EXTRA_LONGITUDE, lng);
        // The result is handed back to main for the request that started the picker, as if the
        // user had chosen the place.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, place);
    }

    @Test
    @Config(shadows = GeocodingService.class)
    public void aPlaceWithoutStreetCityOrStateLeavesThoseFieldsEmpty() {
        Activity main = AppRun.login("maria@sdocks.example", "drive456");
        for (Fragment fragment : new Fragment[] {new NewAddressFragment(), new NewPickUpAddressFragment(), new NewDeliveryAddressFragment()}) {
            View form = open(main, fragment);
            pick(main, form, null, "1020", null, null, "33139", 25.7812, -80.1301);
            // Null street, city and state leave those fields empty while the number keeps its
            // leading space, the same for all three forms.
            assertEquals(" 1020|||33139|25.7812|-80.1301", fields(form));
        }
    }

    @Test
    public void loadedAddressesReachTheListOnTheMainThread() throws InterruptedException {
        Activity main = AppRun.login("carlos@sdocks.example", "secret123");
        shadowOf(main).clickMenuItem(R.id.nav_addresses);
        RecyclerView list = AppRun.await(main, AddressesFragment.class).getView().findViewById(R.id.recyclerview);
        Thread.sleep(3000); // the load ends on its own thread meanwhile; the main thread runs nothing
        // After three seconds with the main looper idle, the adapter must still be empty: loaded
        // addresses may reach it only through a task posted to the main thread.
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 4, 15000));
    }

    @Test
    public void aPickupAddressThatCannotBeSentClosesItsDialog() {
        Activity main = AppRun.login("maria@sdocks.example", "drive456");
        View form = open(main, new NewPickUpAddressFragment());
        fill(form);
        // Port 1 makes the proxy unreachable, so the send fails with a NoConnectionError; the
        // finally block restores the port so later tests reach the server again.
        AppRun.offline(true);
        try {
            form.findViewById(R.id.button).performClick();
            AppRun.dialogCloses();
            assertTrue(AppRun.toast().startsWith("com.android.volley.NoConnectionError"));
        } finally {
            AppRun.offline(false);
        }
    }

    @Test
    public void aFormLeftBeforeTheServerAnswersClosesItsDialog() {
        Activity main = AppRun.login("maria@sdocks.example", "drive456");
        for (Fragment fragment : new Fragment[] {new NewAddressFragment(), new NewPickUpAddressFragment(), new NewDeliveryAddressFragment()}) {
            fill(open(main, fragment));
            fragment.getView().findViewById(R.id.button).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            // commitNow removes the form at once, before the looper can deliver the server's
            // answer.
            fragment.getParentFragmentManager().beginTransaction().remove(fragment).commitNow();
            assertTrue(AppRun.waitFor(() -> !progress.isShowing(), 15000));
        }
    }

    /** Shows the form on top of R.id.frame, as the screens that open it do. */
    private static View open(Activity main, Fragment form) {
        ((FragmentActivity) main).getSupportFragmentManager().beginTransaction().add(R.id.frame, form).commit();
        // commit is asynchronous; await runs the looper until the form is on top with a view.
        return AppRun.await(main, form.getClass()).getView();
    }

    private static void fill(View form) {
        int[] ids = {R.id.txtFn, R.id.txtLn, R.id.txtAd1, R.id.txtCity, R.id.txtState, R.id.txtZip, R.id.txtPhone};
        String[] values = {"Rosa", "Vidal", "77 Dock St", "Miami", "FL", "33101", "3055550999"};
        for (int i = 0; i < ids.length; i++) ((TextView) form.findViewById(ids[i])).setText(values[i]);
    }

    private static String fields(View form) {
        StringBuilder out = new StringBuilder();
        for (int id : new int[] {R.id.txtAd1, R.id.txtCity, R.id.txtState, R.id.txtZip, R.id.txtLatitude, R.id.txtLongitude}) {
            // Fields are joined with "|" in the order ad1, city, state, zip, latitude, longitude,
            // which the expected strings follow.
            out.append(out.length() == 0 ? "" : "|").append(((TextView) form.findViewById(id)).getText());
        }
        return out.toString();
    }

    static int count(String text, String part) {
        // Pattern.quote makes part literal, and a limit of -1 keeps trailing empty pieces, so
        // pieces minus one is the count: "a,b," split on "," gives 3 pieces, hence 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}

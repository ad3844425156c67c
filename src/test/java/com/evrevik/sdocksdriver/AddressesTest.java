package com.evrevik.sdocksdriver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrevik.sdocksdriver.fragment.AddressesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressesTest {
    @Test
    public void listsTheDriversSeededAddresses() {
        Activity main = AppRun.login("carlos@sdocks.example", "secret123");
        shadowOf(main).clickMenuItem(R.id.nav_addresses);
        AddressesFragment fragment = AppRun.await(main, AddressesFragment.class);
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerview);
        AppRun.waitFor(() -> list.getChildCount() > 0, 15000);
        assertEquals(4, list.getAdapter().getItemCount());
        TextView first = list.getChildAt(0).findViewById(R.id.txtad1);
        assertEquals("1200 Harbor Way", first.getText().toString());
        assertEquals("PICKUP", ((TextView) list.getChildAt(0).findViewById(R.id.txtfromto)).getText().toString());
        list.scrollToPosition(3);
        AppRun.waitFor(() -> false, 200);
        TextView last = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.txtfromto);
        assertEquals("DELIVERY", last.getText().toString());
    }
}

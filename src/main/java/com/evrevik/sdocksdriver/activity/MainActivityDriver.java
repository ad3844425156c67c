package com.evrevik.sdocksdriver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evrevik.sdocksdriver.R;
import com.evrevik.sdocksdriver.fragment.AddressesFragment;
import com.evrevik.sdocksdriver.fragment.MyDialogFragment;
import com.evrevik.sdocksdriver.fragment.OnDemandFragment;
import com.evrevik.sdocksdriver.fragment.PerfilFragment;
import com.evrevik.sdocksdriver.fragment.SdocksFragment;
import com.evrevik.sdocksdriver.helper.SQLiteHandler;
import com.evrevik.sdocksdriver.helper.SessionManager;

/**
 * The driver's main screen: holds R.id.frame, opens the orders list first and reaches the other
 * top-level screens from the action bar's menu.
 */
public class MainActivityDriver extends AppCompatActivity {
    private static final String TAG = MainActivityDriver.class.getSimpleName();
    private SessionManager session;
    private SQLiteHandler db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_driver);

        db = new SQLiteHandler(getApplicationContext());
        session = new SessionManager(getApplicationContext());
        if (!session.isLoggedIn()) {
            logoutUser();
            return;
        }
        if (savedInstanceState == null) {
            replaceFragment(new SdocksFragment());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_orders) {
            replaceFragment(new SdocksFragment());
        } else if (id == R.id.nav_profile) {
            replaceFragment(new PerfilFragment());
        } else if (id == R.id.nav_addresses) {
            replaceFragment(new AddressesFragment());
        } else if (id == R.id.nav_ondemand) {
            replaceFragment(new OnDemandFragment());
        } else if (id == R.id.nav_logout) {
            logoutUser();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Shows the last notification (MyDialogFragment) each time the screen comes back to the front.
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("SDOCKS", "ESTOY EN : on restart");
        new MyDialogFragment().show(getFragmentManager(), "MyDialogFragment");
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    private void replaceFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
    }

    private void logoutUser() {
        Log.d(TAG, "Logging out");
        session.setLogin(false);
        db.deleteUsers();
        startActivity(new Intent(MainActivityDriver.this, LoginActivity.class));
        finish();
    }
}

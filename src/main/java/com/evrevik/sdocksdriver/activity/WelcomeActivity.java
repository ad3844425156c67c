package com.evrevik.sdocksdriver.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evrevik.sdocksdriver.helper.SessionManager;

/**
 * Sends a logged-in driver to MainActivityDriver and anyone else to LoginActivity.
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(getApplicationContext());
        Class<?> next = session.isLoggedIn() ? MainActivityDriver.class : LoginActivity.class;
        startActivity(new Intent(WelcomeActivity.this, next));
        finish();
    }
}

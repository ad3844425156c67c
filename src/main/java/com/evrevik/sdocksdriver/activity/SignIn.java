/*
 * Shows the phone number passed in the launching intent's "phone" extra, then immediately starts
 * MainActivityDriver.
 */
package com.evrevik.sdocksdriver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evrevik.sdocksdriver.R;

public class SignIn extends AppCompatActivity {


    TextView txtPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);


        txtPhone = findViewById(R.id.txtPhone);

        // getStringExtra returns null when the extra is absent, and the field is then shown empty.
        String phone = getIntent().getStringExtra("phone");
        txtPhone.setText(phone);

        Intent intent= new Intent(this,MainActivityDriver.class);
        startActivity(intent);
    }
}

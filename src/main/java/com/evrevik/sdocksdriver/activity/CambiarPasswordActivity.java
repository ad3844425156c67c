package com.evrevik.sdocksdriver.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evrevik.sdocksdriver.R;

import java.util.HashMap;
import java.util.Map;

public class CambiarPasswordActivity extends AppCompatActivity {
    private EditText txtPassword, txtPassword2;
    private Button button;
    private String pass, pass2, unique_id;
    public static String MISDATOS = "MisDatos";

    ProgressDialog progreso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cambiar_password);
        txtPassword = findViewById(R.id.txtPassword);
        txtPassword2 = findViewById(R.id.txtPassword2);
        button = findViewById(R.id.button);

        SharedPreferences mispreferencias = getSharedPreferences(MISDATOS, Context.MODE_PRIVATE);
        unique_id = mispreferencias.getString("unique_id", "por_defecto@email.com");

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pass = txtPassword.getText().toString();
                pass2 = txtPassword2.getText().toString();
                if (TextUtils.isEmpty(pass) || TextUtils.isEmpty(pass2)) {
                    Toast.makeText(getApplicationContext(), "Password needed!", Toast.LENGTH_LONG).show();
                } else if (!pass.equals(pass2)) {
                    Toast.makeText(getApplicationContext(), "Passwords do not match!", Toast.LENGTH_LONG).show();
                } else {
                    SendData();
                }
            }
        });
    }

    public void SendData() {
        progreso = ProgressDialog.show(CambiarPasswordActivity.this, "Changing Password", "Please, wait...", true);
        StringRequest request = new StringRequest(Request.Method.POST, AppConfig.URL_PASSWORD, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println(response);
                Toast.makeText(CambiarPasswordActivity.this, response, Toast.LENGTH_LONG).show();
                progreso.dismiss();
                startActivity(new Intent(CambiarPasswordActivity.this, MainActivityDriver.class));
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progreso.dismiss();
                Toast.makeText(CambiarPasswordActivity.this, error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("unique_id", unique_id);
                params.put("password", pass);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(request);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
    }
}

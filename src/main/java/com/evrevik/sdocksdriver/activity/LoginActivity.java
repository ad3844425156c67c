package com.evrevik.sdocksdriver.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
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
import com.evrevik.sdocksdriver.helper.SQLiteHandler;
import com.evrevik.sdocksdriver.helper.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();
    public static String MISDATOS = "MisDatos";
    // Fields of the server's "user" object stored in "MisDatos" under the same keys.
    private static final String[] CAMPOS = {"email", "nombre", "apellidos", "name", "tel", "tel_country",
            "imagen", "banco", "cel_verificado", "tipo_usuario", "token"};
    private EditText inputEmail, inputPassword;
    private Button btnLogin;
    private ProgressDialog progreso;
    private SessionManager session;
    private SQLiteHandler db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        inputEmail = findViewById(R.id.email);
        inputPassword = findViewById(R.id.password);
        btnLogin = findViewById(R.id.btnLogin);

        db = new SQLiteHandler(getApplicationContext());
        session = new SessionManager(getApplicationContext());
        if (session.isLoggedIn()) {
            startActivity(new Intent(LoginActivity.this, MainActivityDriver.class));
            finish();
            return;
        }

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = inputEmail.getText().toString().trim();
                String password = inputPassword.getText().toString();
                if (!email.isEmpty() && !password.isEmpty()) {
                    checkLogin(email, password);
                } else {
                    Toast.makeText(getApplicationContext(), "Please enter your email and password!", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void checkLogin(final String email, final String password) {
        progreso = ProgressDialog.show(LoginActivity.this, "Logging in", "Please, wait...", true);
        StringRequest request = new StringRequest(Request.Method.POST, AppConfig.URL_LOGIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progreso.dismiss();
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getBoolean("error")) {
                        Toast.makeText(getApplicationContext(), jObj.getString("error_msg"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    String uid = jObj.getString("uid");
                    JSONObject user = jObj.getJSONObject("user");
                    session.setLogin(true);
                    db.addUser(user.getString("name"), user.getString("email"), uid, user.optString("imagen"));

                    SharedPreferences.Editor editor = getSharedPreferences(MISDATOS, Context.MODE_PRIVATE).edit();
                    editor.putString("id_usuario", user.getString("id"));
                    editor.putString("unique_id", uid);
                    for (String campo : CAMPOS) {
                        editor.putString(campo, user.optString(campo));
                    }
                    editor.apply();
                    Log.d(TAG, "Datos guardados: id " + user.getString("id") + " unique_id " + uid);

                    startActivity(new Intent(LoginActivity.this, MainActivityDriver.class));
                    finish();
                } catch (JSONException e) {
                    Log.e(TAG, "Login answer: " + e.toString());
                    Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Login Error: " + error.toString());
                progreso.dismiss();
                Toast.makeText(LoginActivity.this, error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("password", password);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(request);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
    }
}

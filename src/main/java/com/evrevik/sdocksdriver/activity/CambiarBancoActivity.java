/*
 * Lets the user change their bank account value. onCreate shows the stored "banco" entry from the
 * MisDatos preferences and wires up the button. A click rereads the field and the "id_usuario"
 * entry, checks the account length and calls SendData, which posts both values. On success the
 * preferences get the new value and MainActivityDriver opens; on error only a toast shows. The
 * session check runs last in onCreate, after the SQLite handler exists, because logoutUser needs
 * the handler to delete users.
 */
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
import android.widget.TextView;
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

import java.util.HashMap;
import java.util.Map;

public class CambiarBancoActivity extends AppCompatActivity {
    private Button button;
    private EditText txtBanco;
    private TextView userName;
    private SessionManager session;
    private SQLiteHandler db;
    private ProgressDialog loading;
    private static final String URL = "https://api.example/android_login_api/update_banco.php";
    public static final String USERNAME = "username";
    public static final String USERID = "unique_id";
    /**
     * usuario and banco are set by the click handler and read later by getParams and onResponse.
     */
    private String usuario,banco,pass,pass2,user_uid;
    public static String MISDATOS = "MisDatos";

    ProgressDialog progreso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cambiar_banco);
        txtBanco=findViewById(R.id.txtBanco);
        button = findViewById(R.id.button);

        SharedPreferences mispreferencias = getSharedPreferences(MISDATOS, Context.MODE_PRIVATE);
        // With no stored account, the default string fills the field.
        banco = mispreferencias.getString("banco", "por_defecto@email.com");

        txtBanco.setText(banco);


        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                banco = txtBanco.getText().toString().trim();
                SharedPreferences mispreferencias = getSharedPreferences(MISDATOS, Context.MODE_PRIVATE);
                // Read at click time, so a value written to the preferences after the screen
                // opened is picked up.
                usuario = mispreferencias.getString("id_usuario", "por_defecto@email.com");

                // account number must have at least 6 characters
                if(!TextUtils.isEmpty(banco) && (banco.length() >= 6 )) {
                    // For example "12345" (5 characters) gets the toast, while "123456" is posted.
                    SendData();
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Bank Account needed!", Toast.LENGTH_LONG).show();
                }

            }
        });

        // SQLite database handler
        db = new SQLiteHandler(getApplicationContext());

        // Session manager
        session = new SessionManager(getApplicationContext());
        if (!session.isLoggedIn()) {
            logoutUser();
        }
    }

    private void logoutUser() {
        session.setLogin(false);
        // Also clears the local user table before going to the login screen.
        db.deleteUsers();
        Intent intent = new Intent(CambiarBancoActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    public void SendData(){
        progreso = ProgressDialog.show(CambiarBancoActivity.this, "Changing Bank Account", "Please, wait...", true);
        StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println(response);
                Toast.makeText(CambiarBancoActivity.this, response, Toast.LENGTH_LONG).show();
                progreso.dismiss();

                // Written only on success, so a rejected change keeps the old value for the next
                // time the screen opens.
                Intent intent = new Intent(CambiarBancoActivity.this, MainActivityDriver.class);
                SharedPreferences.Editor editor = getSharedPreferences(MISDATOS, Context.MODE_PRIVATE).edit();
                editor.putString("banco", banco);
                editor.apply();
                startActivity(intent);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progreso.dismiss();
                Toast.makeText(CambiarBancoActivity.this, error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The keys here are "banco" and "usuario", not the USERNAME and USERID constants.
                params.put("banco", banco);
                params.put("usuario", usuario);
                return params;
            }
        };
        // Add the request to the RequestQueue.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(request);
        // One queue per send, stopped when its request finishes, with success or error.
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
    }
}

/*
 * Lets a signed-in user edit their last name. onCreate sends a logged-out user to LoginActivity,
 * then fills the field from the "apellidos" entry of the MisDatos preferences and keeps the
 * "unique_id" entry. SendData posts the edited text with that id to the server. Only on a
 * successful response is the new value written back to the preferences and MainActivityDriver
 * opened; an error just shows a toast. Each send builds its own RequestQueue and stops it once the
 * request finishes.
 */
package com.evrevik.sdocksdriver.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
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
import com.evrevik.sdocksdriver.helper.SessionManager;

import java.util.HashMap;
import java.util.Map;

public class CambiarApellidosActivity extends AppCompatActivity {
    private String name, unique_id, user_uid, apellidos;
    private TextView txtApellidos;
    private SessionManager session;
    private ProgressDialog loading;
    private static final String URL = "https://backend.example/app/android_login_api/update_apellidos.php";
    public static final String USERNAME = "username";
    public static final String USERID = "unique_id";
    /**
     * Preference file also read by the bank and phone screens; the keys used here are "apellidos"
     * and "unique_id".
     */
    public static String MISDATOS = "MisDatos";

    ProgressDialog progreso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cambiar_apellidos);

        txtApellidos = findViewById(R.id.username);

        session = new SessionManager(getApplicationContext());
        if (!session.isLoggedIn()) {
            // No return follows, so the rest of onCreate still runs after LoginActivity is
            // started.
            logoutUser();
        }

        SharedPreferences mispreferencias = getSharedPreferences(MISDATOS, Context.MODE_PRIVATE);
        // Every key falls back to the same default string, so a missing "apellidos" entry puts
        // that string in the field.
        String email=mispreferencias.getString("email", "por_defecto@email.com");
        String id_usuario=mispreferencias.getString("id_usuario", "por_defecto@email.com");
        String nombre=mispreferencias.getString("nombre", "por_defecto@email.com");
        String tipo_usuario=mispreferencias.getString("tipo_usuario", "por_defecto@email.com");
        String imagen=mispreferencias.getString("imagen", "por_defecto@email.com");
        String apellidos=mispreferencias.getString("apellidos", "por_defecto@email.com");
        String celular=mispreferencias.getString("tel", "por_defecto@email.com");
        String name=mispreferencias.getString("name", "por_defecto@email.com");
        String token=mispreferencias.getString("token", "por_defecto@email.com");
        String id_users=mispreferencias.getString("unique_id", "por_defecto@email.com");
        String verificado=mispreferencias.getString("cel_verificado", "por_defecto@email.com");

        this.apellidos = apellidos;
        txtApellidos.setText(apellidos);
        // The id sent with every update comes from the preferences, not from the session.
        unique_id = id_users;
    }

    private void logoutUser() {
        session.setLogin(false);
        Intent intent = new Intent(CambiarApellidosActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Takes a View so it can serve as a click handler; it reads R.id.username directly, the same
     * view as txtApellidos.
     */
    public void SendData(View view){
        progreso = ProgressDialog.show(CambiarApellidosActivity.this, "Updating Last Name", "Please, wait...", true);
        EditText txt = findViewById(R.id.username);
        String nuevosApellidos = txt.getText().toString().trim();
        // Kept in the field so that getParams and onResponse, which run later, both use the text
        // as typed.
        apellidos = txt.getText().toString();
        StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println(response);
                Toast.makeText(CambiarApellidosActivity.this, response, Toast.LENGTH_LONG).show();
                progreso.dismiss();
                // The preferences change only after the server answers with success, so a failed
                // post leaves the stored last name as it was.
                SharedPreferences.Editor editor = getSharedPreferences(MISDATOS, Context.MODE_PRIVATE).edit();
                editor.putString("apellidos", apellidos);
                editor.apply();

                Intent intent = new Intent(CambiarApellidosActivity.this, MainActivityDriver.class);
                startActivity(intent);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progreso.dismiss();
                Toast.makeText(CambiarApellidosActivity.this, error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls getParams when it builds the request body; the last name goes under
                // the "username" key.
                params.put(USERNAME, apellidos);
                params.put(USERID, unique_id);
                return params;
            }
        };
        // Add the request to the RequestQueue.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(request);
        // The listener fires once this single request completes, with success or error, and then
        // stops the queue's threads, because the queue serves no other request.
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
    }
}

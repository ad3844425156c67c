/*
 * Lets the user change their phone number in two server steps. onCreate checks the session, takes
 * name and uid from the SQLite user row and calls getData, which fetches the profile by uid.
 * showJSON puts the profile's "celular" into the field and keeps its "id" in mi_id. SendData posts
 * the new number with the SQLite uid; on success it calls SendDataCambio, which posts mi_id to a
 * second endpoint, and opens MainActivityDriver. SendDataCambio therefore relies on a profile load
 * having set mi_id first; until then mi_id is null.
 */
package com.evrevik.sdocksdriver.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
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
import com.evrevik.sdocksdriver.helper.SQLiteHandler;
import com.evrevik.sdocksdriver.helper.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CambiarCelularActivity extends AppCompatActivity {
    /**
     * user_uid is the SQLite "uid" that SendData sends; mi_id is the profile's "id" that
     * SendDataCambio sends.
     */
    private String name, user_uid, mi_id;
    private TextView txtCelular;
    private SessionManager session;
    private SQLiteHandler db;
    private ProgressDialog loading;
    private static final String URL = "https://backend.example/app/android_login_api/update_celular.php";
    private static final String URL_CAMBIO = "https://backend.example/app/android_login_api/update_cel_verificado_no.php";
    public static final String USERNAME = "username";
    public static final String USERID = "unique_id";

    /**
     * Shared by SendData and SendDataCambio. The latter replaces it with a new dialog, so its own
     * listeners dismiss that new one.
     */
    ProgressDialog progreso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cambiar_celular);

        txtCelular = findViewById(R.id.username);

        // SQLite database handler
        db = new SQLiteHandler(getApplicationContext());

        // Session manager
        session = new SessionManager(getApplicationContext());
        if (!session.isLoggedIn()) {
            logoutUser();
            // Returning here skips the profile load for a logged-out user.
            return;
        }

        HashMap<String, String> user = db.getUserDetails();

        name = user.get("name");

        user_uid = user.get("uid");

        Log.d("PERFIL NAME USERID ", "UID REGISTRADO: " + user_uid);

        getData();
    }

    /**
     * Called only from SendData's success listener in this class. It posts mi_id alone under
     * "unique_id"; a success response shows the server text and brings MainActivityDriver forward.
     */
    public void SendDataCambio(){
        SharedPreferences mispreferencias = getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
        String email=mispreferencias.getString("email", "por_defecto@email.com");
        String id_usuario=mispreferencias.getString("id", "por_defecto@email.com");
        String nombre=mispreferencias.getString("nombre", "por_defecto@email.com");
        String tipo_usuario=mispreferencias.getString("tipo_usuario", "por_defecto@email.com");
        String imagen=mispreferencias.getString("imagen", "por_defecto@email.com");
        String apellidos=mispreferencias.getString("apellidos", "por_defecto@email.com");
        String celular=mispreferencias.getString("tel", "por_defecto@email.com");
        String name=mispreferencias.getString("name", "por_defecto@email.com");
        progreso = ProgressDialog.show(CambiarCelularActivity.this, "Actualizando datos de usuario", "Por favor, espere...", true);
        StringRequest request = new StringRequest(Request.Method.POST, URL_CAMBIO, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println(response);
                Toast.makeText(CambiarCelularActivity.this, response, Toast.LENGTH_LONG).show();
                progreso.dismiss();

                Intent intent = new Intent(CambiarCelularActivity.this, MainActivityDriver.class);
                // SendData has already opened the main screen: bring that one back, open no second one
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progreso.dismiss();
                Toast.makeText(CambiarCelularActivity.this, error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(USERID, mi_id);
                return params;
            }
        };
        // Add the request to the RequestQueue.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(request);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
    }

    private void getData() {
        // Rebuilds the handler and session and repeats the login check from onCreate. No return
        // follows the check, so the fetch below still runs if it fails.
        db = new SQLiteHandler(getApplicationContext());

        // Session manager
        session = new SessionManager(getApplicationContext());
        if (!session.isLoggedIn()) {
            logoutUser();
        }
        HashMap<String, String> user = db.getUserDetails();

        String name = user.get("name");

        String email = user.get("email");

        String imagen = user.get("imagen");

        String uid = user.get("uid");

        Log.d("HOLA PERFIL", "UID REGISTRADO: " + uid);

        // Not cancelable, so only the response or error listener closes it.
        loading = ProgressDialog.show(this,"Please, wait...","Loading data...", false, false);

        // The uid is appended as the id query parameter; this one-argument StringRequest
        // constructor sends a GET.
        String url="https://backend.example/app/android_login_api/get_user_perfil.php?id="+uid;

        StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loading.dismiss();
                showJSON(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading.dismiss();
                Toast.makeText(CambiarCelularActivity.this,error.toString(), Toast.LENGTH_LONG).show();
            }
        });
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
    }

    /**
     * Expects {"result":[{...}]} and reads only the first object.
     */
    private void showJSON(String response){
        String name="",apellidos="";
        String email="";
        String id="";
        String imagen="";
        String celular="";

        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray result = jsonObject.getJSONArray("result");
            // An empty result array throws here; the catch then leaves celular as "", so the field
            // is cleared.
            JSONObject userData = result.getJSONObject(0);
            name = userData.getString("name");

            email = userData.getString("email");
            // Overwrites the "name" value read just above.
            name = userData.getString("nombre");
            apellidos = userData.getString("apellidos");
            celular = userData.getString("celular");
            imagen = userData.getString("imagen");
            // Read last, so any missing key above it, such as "imagen", throws before mi_id is
            // set, and mi_id keeps its previous value.
            id = userData.getString("id");
            mi_id=id;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs after the try, so the field is set even when parsing stopped part way.
        txtCelular.setText(celular);
    }

    private void logoutUser() {
        session.setLogin(false);
        db.deleteUsers();
        Intent intent = new Intent(CambiarCelularActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Takes a View so it can serve as a click handler; it reads R.id.username directly, the same
     * view as txtCelular.
     */
    public void SendData(View view){
        progreso = ProgressDialog.show(CambiarCelularActivity.this, "Updating Phone #", "Please, wait..", true);
        EditText txt = findViewById(R.id.username);
        final String nuevoCelular = txt.getText().toString().trim();

        StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println(response);
                Toast.makeText(CambiarCelularActivity.this, response, Toast.LENGTH_LONG).show();
                progreso.dismiss();
                // Called after this dialog is dismissed; SendDataCambio opens its own dialog and
                // reuses progreso. MainActivityDriver opens at once, without waiting for the
                // second request.
                SendDataCambio();
                Intent intent = new Intent(CambiarCelularActivity.this, MainActivityDriver.class);
                startActivity(intent);


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progreso.dismiss();
                Toast.makeText(CambiarCelularActivity.this, error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(USERNAME, nuevoCelular);
                // Identifies the user by the SQLite uid, while SendDataCambio uses the profile id.
                params.put(USERID, user_uid);
                return params;
            }
        };
        // Add the request to the RequestQueue.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(request);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
    }
}

/*
 * Runs a phone-number check for a driver. On creation it resets the stored "cel_verificado" flag
 * to "0" and fills the number and country from the "MisDatos" preferences. The send button calls
 * enviarCodigo, which makes a four-digit code, saves it as "code_cel" and posts it with the number
 * and country, then swaps to the code-entry views. The verify button compares the typed text with
 * the saved code. On a match it marks the phone verified, calls SendData to post the user id and
 * number, and opens MainActivityDriver. The try-again button swaps the views back, and all steps
 * share state through that preferences file and the numero field.
 */
package com.evrevik.sdocksdriver.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class VerificarCelActivity extends AppCompatActivity {

    private static final String TAG = VerificarCelActivity.class.getSimpleName();
    private Button btnVerificar, btnAgain, button;

    private TextView txtCode,txtCia2, txtCia4, txtTitulo, txtCountry,txtPhoneNumber;
    /**
     * numero holds the phone number taken from txtPhoneNumber; it is what gets saved as "tel" once
     * the code matches. The verify handler declares its own local miCode_cel and rereads
     * preferences, so it sees a code stored after onCreate.
     */
    private String miCode_cel, miTel_country,mi_cel,numero;
    private String mi_id;
    private SessionManager session;
    /**
     * Name of the preferences file that every read and write in this activity goes through.
     */
    public static String MISDATOS = "MisDatos";
    public static final String USERNAME = "username";
    public static final String USERID = "id";

    /**
     * URL is the endpoint SendData posts the verified number to; URL_CEL is the one enviarCodigo
     * posts the new code to.
     */
    private static final String URL = "https://backend.example/android_login_api/update_cel_verificado.php";
    private static final String URL_CEL = "https://backend.example/android_login_api/verificar_cel.php";

    final Context context = this;
    private final int REQUEST_LOGIN=1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verificar_celular);


        // Every creation of this screen clears the verified flag, so it reads "1" again only after
        // a code matches here.
        SharedPreferences sharedPreferences =  getSharedPreferences(MISDATOS,MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("cel_verificado", "0");
        editor.apply();


        txtCountry = findViewById(R.id.txtCountry);

        txtCia2 = findViewById(R.id.txtCia2);
        txtCia4 = findViewById(R.id.txtCia4);

        txtCode = findViewById(R.id.txtCode);

        txtPhoneNumber = findViewById(R.id.txtPhoneNumber);

        txtTitulo = findViewById(R.id.bbvbv2);
        button = findViewById(R.id.button);
        btnAgain = findViewById(R.id.btnAgain);
        btnVerificar = findViewById(R.id.btnVerificar);



        // enviarCodigo runs first so the new code is stored before the entry field appears. The
        // request is asynchronous, so the views swap without waiting for the server's answer.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                enviarCodigo();

                    btnVerificar.setVisibility(View.VISIBLE);
                    txtCia4.setVisibility(View.VISIBLE);
                    txtCode.setVisibility(View.VISIBLE);
                    txtTitulo.setVisibility(View.GONE);
                    txtCountry.setVisibility(View.GONE);
                    txtCia2.setVisibility(View.GONE);
                    txtPhoneNumber.setVisibility(View.GONE);
                    btnAgain.setVisibility(View.VISIBLE);
                    button.setVisibility(View.GONE);

                // The prompt shows the number as it is in the field at the moment of sending.
                String cel = txtPhoneNumber.getText().toString();
                btnAgain.setText("TRY AGAIN IF CODE NOT RECEIVED IN 30 SECONDS");
                txtCia4.setText("ENTER THE 4-DIGIT CODE SENT TO YOU AT " + cel );
            }
        });


        // Returns to number entry; pressing send again makes a new code that overwrites
        // "code_cel", so an earlier code no longer matches.
        btnAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                btnVerificar.setVisibility(View.GONE);
                txtCia4.setVisibility(View.GONE);
                txtCode.setVisibility(View.GONE);
                txtTitulo.setVisibility(View.VISIBLE);
                txtCountry.setVisibility(View.VISIBLE);
                txtCia2.setVisibility(View.VISIBLE);
                txtPhoneNumber.setVisibility(View.VISIBLE);
                btnAgain.setVisibility(View.GONE);
                button.setVisibility(View.VISIBLE);


            }
        });



        btnVerificar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String codigoIngresado = txtCode.getText().toString();

                SharedPreferences sharedPreferences = getSharedPreferences(MISDATOS,MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // If no code was ever stored, the comparison is against this default string, so a
                // typed four-digit code fails.
                String miCode_cel = sharedPreferences.getString("code_cel","por_defecto@email.com");


                // The comparison is exact text, so the zero padding matters: stored "0042" matches
                // typed "0042" but not "42".
                if (codigoIngresado.equals(miCode_cel)){

                    Toast.makeText(VerificarCelActivity.this,"CODE VERIFIED WITH SUCCESS",Toast.LENGTH_LONG).show();

                    sharedPreferences = getSharedPreferences(MISDATOS,MODE_PRIVATE);
                    editor = sharedPreferences.edit();
                    editor.putString("cel_verificado", "1");
                    // numero was last set in enviarCodigo, so the saved tel is the number the code
                    // was sent for.
                    editor.putString("tel", numero);
                    editor.apply();


                    // SendData only enqueues its request; this activity finishes right away, and
                    // the main screen opened here is the one SendData's response later brings
                    // forward.
                    SendData();
                    Intent intent = new Intent(VerificarCelActivity.this, MainActivityDriver.class);
                    startActivity(intent);
                    finish();
                }

                else{
                    Toast.makeText(VerificarCelActivity.this,"VERIFICATION ERROR",Toast.LENGTH_LONG).show();
                }

            }
        });




        SharedPreferences sharedPreferences2 = getSharedPreferences(MISDATOS,MODE_PRIVATE);
        Log.d("HOLA PERFIL", "ESTOY EN VERIFICAR CEL ");


        String email = sharedPreferences2.getString("email","por_defecto@email.com");
        String id_user = sharedPreferences2.getString("id_usuario","por_defecto@email.com");

        String nombre = sharedPreferences2.getString("nombre","por_defecto@email.com");
        String tipo = sharedPreferences2.getString("tipo_usuario","por_defecto@email.com");
        String imagen = sharedPreferences2.getString("imagen","por_defecto@email.com");
        String apellidos = sharedPreferences2.getString("apellidos","por_defecto@email.com");
        String tel = sharedPreferences2.getString("tel","por_defecto@email.com");
        String driver = sharedPreferences2.getString("name","por_defecto@email.com");
        String token = sharedPreferences2.getString("token","por_defecto@email.com");
        String unique_id= sharedPreferences2.getString("unique_id","por_defecto@email.com");
        String cel_verificado= sharedPreferences2.getString("cel_verificado","por_defecto@email.com");
        // The field is filled from preferences here, but the verify handler rereads the value
        // rather than using it.
        miCode_cel = sharedPreferences2.getString("code_cel","por_defecto@email.com");

        miTel_country = sharedPreferences2.getString("tel_country","por_defecto@email.com");
        txtCountry.setText("Your Country is: " + miTel_country);
        txtPhoneNumber.setText(tel);
        // numero starts as the stored number and is refreshed when a code is sent.
        numero = txtPhoneNumber.getText().toString();



        Log.d(TAG, "Datos guardados:email MAINACTIVITY  " + email);
        Log.d(TAG, "Datos guardados:id MAINACTIVITY  " + id_user);
        Log.d(TAG, "Datos guardados:unique_id MAINACTIVITY  " + unique_id);
        Log.d(TAG, "Datos guardados:nombre MAINACTIVITY  " + nombre);
        Log.d(TAG, "Datos guardados:tipo MAINACTIVITY  " + tipo);
        Log.d(TAG, "Datos guardados:imagen MAINACTIVITY  " + imagen);
        Log.d(TAG, "Datos guardados:apellidos MAINACTIVITY  " + apellidos);
        Log.d(TAG, "Datos guardados:name MAINACTIVITY  " + driver);
        Log.d(TAG, "Datos guardados:tel MAINACTIVITY  " + tel);
        // The token value itself never reaches the log, only "***" or an empty string.
        Log.d(TAG, "Datos guardados:token MAINACTIVITY  " + (token.isEmpty() ? "" : "***"));
        Log.d(TAG, "Datos guardados:cel verificado MAINACTIVITY  " + cel_verificado);




    }


    /**
     * Makes a fresh code, stores it, and posts number, country and code. The Volley callbacks run
     * later on the main thread: success only prints the body, and failure shows the error as a
     * toast.
     */
    public void enviarCodigo(){
        numero = txtPhoneNumber.getText().toString();

        // New 4-digit code, stored locally to check the one the user types in
        SecureRandom random = new SecureRandom();
        int val = random.nextInt(10000);
        // nextInt(10000) yields 0 to 9999 and %04d pads to four characters, e.g. 7 becomes "0007".
        final String codigo = String.format("%04d", val);
        Log.d(TAG, "Datos guardados:codigo cel generado");
        // The code is saved before the request, so verification compares against it whether or not
        // the post succeeds.
        getSharedPreferences(MISDATOS,MODE_PRIVATE).edit().putString("code_cel", codigo).apply();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_CEL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println(response);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(VerificarCelActivity.this,error.toString(),Toast.LENGTH_LONG).show();
            }
        }){


            @Override
            protected Map<String, String> getParams(){


                SharedPreferences sharedPreferences = getSharedPreferences(MISDATOS,MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                String email = sharedPreferences.getString("email","por_defecto@email.com");
                String id = sharedPreferences.getString("id_usuario","por_defecto@email.com");

                String code_cel = sharedPreferences.getString("code_cel","por_defecto@email.com");

                getSharedPreferences(MISDATOS,MODE_PRIVATE);
                sharedPreferences.edit();


                Map<String,String> params = new HashMap<String, String>();
                params.put("numero",numero);
                params.put("pais",miTel_country);
                // codigo is the final local captured from the enclosing method, the same value
                // just stored.
                params.put("codigo",codigo);


                return params;
            }
        };



        // A queue is created for this one request and stopped once that request finishes.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());


    }


    /**
     * Saves the verified flag and number again, then posts the user id and number. The response is
     * shown as a toast and brings MainActivityDriver forward.
     */
    public void SendData(){


        SharedPreferences sharedPreferences2= getSharedPreferences(MISDATOS,MODE_PRIVATE);
        SharedPreferences.Editor editor2 = sharedPreferences2.edit();
        editor2.putString("cel_verificado", "1");
        editor2.putString("tel", numero);
        editor2.apply();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                System.out.println(response);

                // The raw response body is shown to the user as is.
                Toast.makeText(VerificarCelActivity.this,response,Toast.LENGTH_LONG).show();


                Intent intent = new Intent(VerificarCelActivity.this,MainActivityDriver.class);
                // the code's check has already opened the main screen: bring that one back, open no second one
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivity(intent);

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {



                Toast.makeText(VerificarCelActivity.this,error.toString(),Toast.LENGTH_LONG).show();
            }
        }){


            @Override
            protected Map<String, String> getParams(){


                SharedPreferences sharedPreferences = getSharedPreferences(MISDATOS,MODE_PRIVATE);
                final SharedPreferences.Editor editor = sharedPreferences.edit();

                String email = sharedPreferences.getString("email","por_defecto@email.com");
                String id = sharedPreferences.getString("id_usuario","por_defecto@email.com");

                String nombre = sharedPreferences.getString("nombre","por_defecto@email.com");
                String tipo = sharedPreferences.getString("tipo_usuario","por_defecto@email.com");
                String imagen = sharedPreferences.getString("imagen","por_defecto@email.com");
                String apellidos = sharedPreferences.getString("apellidos","por_defecto@email.com");
                String tel = sharedPreferences.getString("tel","por_defecto@email.com");
                String name = sharedPreferences.getString("name","por_defecto@email.com");
                String token = sharedPreferences.getString("token","por_defecto@email.com");
                String unique_id= sharedPreferences.getString("unique_id","por_defecto@email.com");
                String cel_verificado= sharedPreferences.getString("cel_verificado","por_defecto@email.com");




                Map<String,String> params = new HashMap<String, String>();


                Log.d("HUO", "cel enviado="+tel);

                // id comes from "id_usuario"; if that key is absent the default string is sent in
                // its place.
                params.put("id",id);
                params.put("cel",tel);


                return params;
            }
        };



        // As in enviarCodigo, a queue is created for this single request and stopped once it
        // finishes.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());


    }



}

/*
 * Builds a form for adding a package to an on-demand order: the driver types length, width, height
 * and weight, sets a piece count with plus and minus buttons, and fills the barcode with a ZXing
 * scan. onCreateView wires the buttons and reads the order number from the "MisSdocks"
 * preferences. A finished scan arrives in onActivityResult, which shows the code, stores it in
 * preferences and at once posts a pickup time through SendPickup. The submit button runs SendData,
 * which checks the required fields, posts them with Volley and swaps in PaquetesFragment on
 * success. Both posts use the shared progreso dialog field, and each stops its own queue when its
 * request ends.
 */
package com.evrevik.sdocksdriver.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.evrevik.sdocksdriver.R;
import com.evrevik.sdocksdriver.activity.LoginActivity;
import com.evrevik.sdocksdriver.activity.MainActivityDriver;
import com.evrevik.sdocksdriver.helper.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class AddPackageFragment extends Fragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1    = "param1";
    private static final String ARG_PARAM2    = "param2";
    private String              codeContent;
    private String              codeFormat;
    public static String        MIDIRECCION   = "Direccion";
    private SharedPreferences   mPref;
    private String              num_ondemand;
    ProgressDialog              progreso;
    private String              miID;
    private TextView            txtBarcode;
    private TextView            txtPieces;
    private ImageButton         botonPlacePicker;
    private Button              btnScan;
    private Button              btnMas;
    private Button              btnMenos;
    private IntentIntegrator    integrator;
    /**
     * LARGO through NUM_ONDEMAND are the form field names SendData's getParams posts, so they must
     * match what the server reads.
     */
    public static final String LARGO       = "largo";
    public static final String ANCHO       = "ancho";
    public static final String ALTO        = "alto";
    public static final String PESO        = "peso";
    public static final String PIECES      = "pieces";
    public static final String BARCODE     = "barcode";
    public static final String NUM_ONDEMAND = "num_ondemand";
    public static final String ID_PAQUETE  = "id_paquete";
    private SessionManager      session;
    private String                                          mParam1;
    private String                                          mParam2;
    private Button btnCancelar;
    private Button button;
    private TextView txtlinea2;
    private TextView txtlinea1;
    private String              city;
    private String              state;
    private String              zip;
    private String              adNumber;
    private String              zipcode;
    private String              ad1;
    private String              fromto;
    private String              latitud;
    private String              longitud;
    private String              user_id;
    private EditText            txtLength;
    private EditText            txtWidth;
    private EditText            txtHeight;
    private EditText            txtWeight;
    private String              barcode;
    /**
     * Preferences file that holds "numero" (read as num_ondemand), "id" (sent as the order by
     * SendPickup) and the scanned "barcode" written in onActivityResult.
     */
    private static final String PREF_NAME = "MisSdocks";
    /**
     * A separate preferences file; onCreateView reads "id_usuario" from it into miID.
     */
    public static String        MISDATOS  = "MisDatos";
    private OnFragmentInteractionListener   mListener;
    private static final String             TAG = MainActivityDriver.class.getSimpleName();
    /**
     * Endpoint SendPickup posts the order, the current time and the scanned barcode to.
     */
    private static final String URL_PICKUP  = "https://parcel-api.example/android_login_api/start_time.php";

    public AddPackageFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1
     *            Parameter 1.
     * @param param2
     *            Parameter 2.
     * @return A new instance of fragment AddPackageFragment.
     */
    public static AddPackageFragment newInstance(String param1, String param2) {
        // Arguments go in a Bundle rather than constructor parameters because the framework
        // rebuilds fragments through the empty constructor and restores their arguments.
        AddPackageFragment fragment = new AddPackageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the fragment was created with the plain constructor and setArguments was never
        // called, as the other screens here do.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }
    /**
     * Endpoint SendData posts the new package to.
     */
    private static final String URL = "https://parcel-api.example/android_addresses_api/new_package_driver.php";
private ProgressDialog loading;


    //Aqui envio los datos del paquete
    public void SendData(final View vistapaquetes) {
        // Looks the fields up again in the view it is given on each call and trims every value, so
        // a field holding only spaces counts as empty.
        String largo,ancho,alto,peso,codigo_barras,piezas;
        txtLength = vistapaquetes.findViewById(R.id.txtLenght);
        largo = txtLength.getText().toString().trim();
        txtWidth = vistapaquetes.findViewById(R.id.txtWidth);
        ancho = txtWidth.getText().toString().trim();
        txtHeight = vistapaquetes.findViewById(R.id.txtHeight);
        alto = txtHeight.getText().toString().trim();
        txtWeight = vistapaquetes.findViewById(R.id.txtWeight);
        peso = txtWeight.getText().toString().trim();
        txtPieces = vistapaquetes.findViewById(R.id.txtPieces);
        piezas = txtPieces.getText().toString().trim();
        // txtBarcode was found in onCreateView and holds either typed text or the last scan
        // result.
        codigo_barras = txtBarcode.getText().toString().trim();

       // Only length, width, height, weight and barcode are required; pieces and num_ondemand are
       // posted without being checked.
       if(!largo.isEmpty() && !ancho.isEmpty() && !alto.isEmpty() && !peso.isEmpty() && !codigo_barras.isEmpty()) {
       // This dialog is dismissed in the success and error listeners below.
       progreso = ProgressDialog.show(getActivity(),"Creating New Package","Please, wait...",true);
       StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The fragment may have been detached while the request was in flight, in
                    // which case there is no activity to toast on or to swap fragments in.
                    if (getActivity() == null) return;
                    System.out.println(response);
                    Log.d("ad", "RESPUESTA JSON" + response);
                    // The body is shown as-is and not parsed, so any response Volley delivers as a
                    // success leads to the list screen, whatever the body says.
                    Toast.makeText(getActivity(), response, Toast.LENGTH_LONG).show();
                        progreso.dismiss();
                        // After a successful post, the package list replaces this fragment in
                        // R.id.frame.
                        PaquetesFragment fragment_packages = new PaquetesFragment();
                        getActivity().getSupportFragmentManager()
                                .beginTransaction().replace(R.id.frame, fragment_packages)
                                .commit();

                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Dismissed before the activity check, so the dialog closes even when the
                    // fragment has already been detached.
                    progreso.dismiss();
                    if (getActivity() == null) return;
                    Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                }
            })
        {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the form-encoded body; the values are the
                // locals captured at click time, plus num_ondemand as read in onCreateView.
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put(NUM_ONDEMAND, num_ondemand);
                parameters.put(LARGO, largo);
                parameters.put(ANCHO, ancho);
                parameters.put(ALTO, alto);
                parameters.put(PESO, peso);
                parameters.put(PIECES, piezas);
                parameters.put(BARCODE, codigo_barras);
                return parameters;
            }
        };
        // A new request queue is created on every submit and stopped once its request ends.
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        requestQueue.add(stringRequest);
        // The listener fires after the request ends, on success or error, and stops this queue's
        // threads.
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
           } else {
               // Shown when any of the five required fields is empty; nothing is sent.
               Toast.makeText(getActivity(), "Please, enter all required fields (*)!", Toast.LENGTH_LONG)
                       .show();

           }

}
    /**
     * Called from onActivityResult after each successful scan, so every new scan posts another
     * pickup time.
     */
    public void SendPickup() {
        progreso = ProgressDialog.show(getActivity(), "Sending Pickup Date/Time", "Please, wait..",true);
        StringRequest stringRequest         = new StringRequest(Request.Method.POST,
                URL_PICKUP, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return;
                System.out.println(response);
                Log.d("MI ID", "response canc :" + response);
                Toast.makeText(getActivity(), response, Toast.LENGTH_LONG).show();
                progreso.dismiss();


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progreso.dismiss();
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {


            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parametros = new HashMap<String, String>();
                // Device clock in its default time zone, formatted as year-month-day and 24-hour
                // hours:minutes:seconds.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Calendar currentTime = Calendar.getInstance();
                String currentTimeString = sdf.format(currentTime.getTime());
                SharedPreferences prefs =
                        getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                // The order comes from "id" in the MisSdocks preferences, with the default string
                // used when that key is absent.
                String miorden = prefs.getString("id", "por_defecto@email.com");
                Log.d("MI ID", "MI ID ENVIADO:" + miorden + " " + currentTimeString + " " + barcode);
                parametros.put("order", String.valueOf(miorden));
                parametros.put("time", currentTimeString);
                // barcode is set by onActivityResult just before it calls this method.
                parametros.put("barcode", barcode);
                return parametros;

            }
        };


        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        requestQueue.add(stringRequest);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View vistapaquetes = inflater.inflate(R.layout.fragment_new_package, container, false);
        button = vistapaquetes.findViewById(R.id.button);
        btnCancelar = vistapaquetes.findViewById(R.id.bntCancelar);
        botonPlacePicker = vistapaquetes.findViewById(R.id.btnPlacePicker);
        btnMas = vistapaquetes.findViewById(R.id.btnMas);
        btnMenos = vistapaquetes.findViewById(R.id.btnMenos);
        // The plus and minus listeners parse this view's text, so the layout's starting text must
        // be an integer.
        txtPieces = vistapaquetes.findViewById(R.id.txtPieces);
        mPref = getActivity().getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
        btnScan = vistapaquetes.findViewById(R.id.btnScan);
        txtBarcode = vistapaquetes.findViewById(R.id.txtBarcode);
        integrator = new IntentIntegrator(getActivity());
        // forSupportFragment makes the scan result come back to this fragment's onActivityResult;
        // it replaces the integrator built on the line above.
        integrator = IntentIntegrator.forSupportFragment(this);
        // Restricts the scanner to one-dimensional barcode formats.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setPrompt (getString(R.string.scan_bar_code));
        integrator.setCameraId(0);  // Use a specific camera of the device
        // "numero" falls back to "0" when missing, and that value is posted as num_ondemand.
        num_ondemand = mPref.getString("numero", "0");// recibo el id del label
        miID = getActivity().getSharedPreferences(MISDATOS,Context.MODE_PRIVATE).getString("id_usuario", "por_defecto@email.com");
        Log.d("MI ID", "MI ID:" + miID);
        btnScan.setOnClickListener(new View.OnClickListener() {
                @Override
            public void onClick(View v) {
                    integrator.initiateScan();

            }
        });
        btnMas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Integer.parseInt throws NumberFormatException if the driver has typed anything
                // that is not an integer; there is no upper limit on the count.
                int pieces = Integer.parseInt(txtPieces.getText().toString());
                pieces++;
                txtPieces.setText(String.valueOf(pieces));
            }
        });
        btnMenos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pieces = Integer.parseInt(txtPieces.getText().toString());
                pieces--;
                // The count never goes below one: 1 becomes 0, and is set back to 1.
                if(pieces < 1){
                    pieces = 1;
                }
                txtPieces.setText(String.valueOf(pieces));
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the inflated view so SendData can find the dimension fields in it.
                    SendData(vistapaquetes);
                }
        });
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel drops the form by replacing it with the package list, without a back
                // stack entry.
                PaquetesFragment fragment = new PaquetesFragment();
               getActivity().getSupportFragmentManager()
                       .beginTransaction().replace(R.id.frame, fragment)
                       .commit();
            }
        });
        return vistapaquetes;
    }

    /**
     * Uses add rather than replace, so ScanFragment sits over this fragment in R.id.frame and this
     * one stays underneath.
     */
    public void scanNow(View view) {
        ScanFragment fragment = new ScanFragment();
        getActivity().getSupportFragmentManager()
                .beginTransaction().add(R.id.frame, fragment)
                .commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // parseActivityResult returns null for request codes that do not belong to the integrator;
        // getContents is null when the scan was cancelled.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // Ignora resultados ajenos al escaner o escaneos cancelados
        if (result == null || result.getContents() == null) {
            return;
        }
        codeContent = result.getContents();
        codeFormat = result.getFormatName(); // format of the barcode
        txtBarcode.setText(codeContent);
        barcode = codeContent;

        //Aqui voy a salvar en las preferencias el codeContent
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE).edit();
        // Stored under "barcode" in the MisSdocks preferences with apply, which writes to disk in
        // the background.
        editor.putString("barcode", codeContent);
        editor.apply();
        // The pickup post runs on every successful scan, before the form is submitted.
        SendPickup();

    }
    private void logoutUser() {
        // Clears the stored login flag through session before opening the login screen.
        session.setLogin(false);

        // Launching the login activity
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    public void onButtonPressed(Uri uri) {
        // Does nothing when no listener has been set; onAttach here does not set one.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer refers to its host after detaching.
        mListener = null;
    }

    /**
     * Callback for passing interactions from this fragment to its host.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Implemented by the host to receive a Uri from onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }
}

/*
 * Lets a driver edit a stored package's dimensions, weight, piece count and barcode, and post the
 * changes to a server. onCreateView fills the form from the "PAQUETE" preferences file, reads the
 * order number from the "MisSdocks" file, and wires the buttons. Save runs SendData, which checks
 * the required fields, POSTs the form with Volley and goes back to PaquetesFragment on success,
 * while Cancel goes back without sending. Scanning goes through ZXing's IntentIntegrator, and an
 * accepted result lands in onActivityResult, which shows and stores the barcode and then posts a
 * pickup time through SendPickup. Both senders share the progreso dialog field.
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

/**
 * Most state here is view references and values loaded in onCreateView; num_ondemand and
 * id_paquete are read there before the Save listener is attached, so SendData always finds them
 * set.
 */
public class EditPackageFragment extends Fragment {
    /**
     * Argument keys that newInstance writes into the Bundle and onCreate reads back into mParam1
     * and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Preferences file holding the order number ("numero"), the order id ("id") and the last
     * scanned barcode ("barcode").
     */
    private static final String PREF_NAME= "MisSdocks";
    public static String MISDATOS="MisDatos";
    public static String MIDIRECCION="Direccion";
    /**
     * Shared by SendData and SendPickup; each call assigns a new dialog, so a listener dismisses
     * whichever dialog was assigned last.
     */
    ProgressDialog progreso;
    private static final String URL_PICKUP="https://delivery.example/android_login_api/start_time_sdock.php";

    /**
     * These constants are the POST parameter names that SendData's getParams sends to the edit
     * endpoint.
     */
    public static final String ID_PAQUETE ="id_paquete";
    public static final String LARGO ="largo";
    public static final String ANCHO ="ancho";
    public static final String ALTO ="alto";
    public static final String PESO ="peso";
    public static final String PIECES ="pieces";
    public static final String BARCODE ="barcode";

    public static final String NUM_ONDEMAND ="num_ondemand";


    /**
     * Built in onCreateView with forSupportFragment, so scan results are delivered to this
     * fragment's onActivityResult rather than only the activity's.
     */
    private IntentIntegrator integrator;

    private Button btnScan;
    private TextView txtBarcode,txtlinea1,txtlinea2,txtPieces;

    private EditText txtLength,txtWidth,txtHeight,txtWeight;
    private String fromto;
    private String zip;
    private String num_ondemand;
    private String codeFormat,codeContent;
    private SessionManager session;
    private Button button,btnCancelar;
    private ImageButton botonPlacePicker;
    private Button btnMas,btnMenos;
    private String zipcode;
    private SharedPreferences mPref;
    /**
     * The barcode field is written only by onActivityResult and read by SendPickup; the local
     * barcode in onCreateView is a separate variable and does not change it.
     */
    private String state, city,barcode,miID;
    private String longitud,latitud;
    private String  adNumber;
    private String ad1 ;
    private String user_id;

    private String mParam1;
    private String mParam2;

    private ProgressDialog loading;


    private static final String URL = "https://delivery.example/android_addresses_api/edit_package_driver.php";

    private static final String TAG = MainActivityDriver.class.getSimpleName();


    private OnFragmentInteractionListener mListener;

    public EditPackageFragment() {
        // Required empty public constructor
    }


    /**
     * Packs the two strings into the arguments Bundle so they survive the fragment being
     * recreated; onCreate unpacks them.
     */
    public static EditPackageFragment newInstance(String param1, String param2) {
        EditPackageFragment fragment = new EditPackageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }


    /**
     * Reads the trimmed text of every field; length, width, height, weight and barcode must be
     * non-empty, but the piece count is not checked, so an empty count is sent as an empty string.
     * The values are captured in finals, so getParams sends what was on screen when Save was
     * tapped.
     */
    public void SendData(View view){
        final String largo= txtLength.getText().toString().trim();
        final String ancho= txtWidth.getText().toString().trim();
        final String alto= txtHeight.getText().toString().trim();
        final String peso= txtWeight.getText().toString().trim();
        final String pieces= txtPieces.getText().toString().trim();
        final String codigo_barras = txtBarcode.getText().toString().trim();



        // If any one of the five fields is empty, only a toast is shown and no request or dialog
        // is created.
        if( !largo.isEmpty() && !ancho.isEmpty() && !alto.isEmpty() && !peso.isEmpty() && !codigo_barras.isEmpty()){

            // Shown as indeterminate. Both the success and error listeners dismiss it (the success
            // listener while the fragment is still attached), so it never stays open after the request.
            progreso = ProgressDialog.show(getActivity(), "Editing Package", "Please, wait...", true);

            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // A response can arrive after the fragment has left its activity; returning
                    // here avoids a null context for the toast and the fragment manager.
                    if (getActivity() == null) return;
                    System.out.println(response);
                    Log.d("ad", "RESPUESTA JSON" + response);
                    Toast.makeText(getActivity(), response, Toast.LENGTH_LONG).show();
                    progreso.dismiss();

                    //solamente regresar a fragment paquetes porque estoy editando el paquete
                    Fragment fragment = new PaquetesFragment();
                    // Replaces whatever sits in R.id.frame with a new PaquetesFragment; no back
                    // stack entry is added, so Back does not return to this form.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();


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
                    // Evaluated when Volley builds the request body, not when the StringRequest is
                    // constructed.
                    Map<String, String> parametros = new HashMap<String, String>();


                    parametros.put(EditPackageFragment.NUM_ONDEMAND, num_ondemand);// enviamos el numero de la orden
                    parametros.put(EditPackageFragment.LARGO, largo);// enviamos los largo editados
                    parametros.put(EditPackageFragment.ANCHO, ancho);// enviamos los ancho editados
                    parametros.put(EditPackageFragment.ALTO, alto);//enviamos alto editado
                    parametros.put(EditPackageFragment.PESO, peso);// enviamos peso editado
                    parametros.put(EditPackageFragment.PIECES, pieces);// enviamos la cantidad de piezas que tiene el paquete
                    parametros.put(EditPackageFragment.BARCODE, codigo_barras); //enviamos el nuevo barcode
                    // id_paquete is the stored package id, or 0 when none was stored, so "0" is
                    // sent in that case.
                    parametros.put(EditPackageFragment.ID_PAQUETE, String.valueOf(id_paquete)); //enviamos el id del paquete

                    return parametros;
                }

            };

            // A fresh request queue is built for each submit and stopped once its request ends.
            RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
            requestQueue.add(stringRequest);
            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

        }else {

            Toast.makeText(getActivity(),"Please, enter all required fields (*)!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loaded from the "ID_PAQUETE" int in the PAQUETE file in onCreateView; SendData reads it when
     * building its parameters.
     */
    private Integer id_paquete;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_edit_package, container, false);

        button=view.findViewById(R.id.button);
        btnCancelar= view.findViewById(R.id.bntCancelar);
        botonPlacePicker = view.findViewById(R.id.btnPlacePicker);
        btnMas= view.findViewById(R.id.btnMas);
        btnMenos= view.findViewById(R.id.btnMenos);
        btnScan=view.findViewById(R.id.btnScan);
        txtBarcode= view.findViewById(R.id.txtBarcode);
        txtPieces= view.findViewById(R.id.txtPieces);


        txtLength= view.findViewById(R.id.txtLenght);
        txtWidth= view.findViewById(R.id.txtWidth);
        txtHeight= view.findViewById(R.id.txtHeight);
        txtWeight= view.findViewById(R.id.txtWeight);

        txtPieces= view.findViewById(R.id.txtPieces);

        //PASO EL NUMERO QUE ESTA EN MI SHARED
        mPref= getActivity().getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
        // Read from MisSdocks before mPref is re-pointed below; "0" is used when no order number
        // was saved.
        num_ondemand = mPref.getString("numero","0");


        // From here on mPref refers to the PAQUETE file, which supplies the package values read
        // below.
        mPref= getActivity().getSharedPreferences("PAQUETE",Context.MODE_PRIVATE);

        new IntentIntegrator(getActivity());
        integrator = IntentIntegrator.forSupportFragment(this);

        // Limits the scanner to one-dimensional barcode types and uses camera id 0, the device's
        // first camera.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setPrompt(getString(R.string.scan_bar_code));
        integrator.setCameraId(0);



        // recupero ID, cantidad de piezas, largo, ancho, alto, peso y barcode del paquete guardado
        id_paquete   = mPref.getInt("ID_PAQUETE",0);
        // Every value falls back to an empty string (the id to 0) when that key was never saved,
        // leaving the field blank.
        String pieces  =  mPref.getString("PIECES","");
        String largo  =  mPref.getString("LARGO","");
        String ancho  =  mPref.getString("ANCHO","");
        String alto  =  mPref.getString("ALTO","");
        String peso  =  mPref.getString("PESO","");
        String barcode  =  mPref.getString("BARCODE","");

        //LINEA 1
        txtPieces.setText(pieces);

        //LINEA2
        txtLength.setText(largo);
        txtWidth.setText(ancho);
        txtHeight.setText(alto);
        txtWeight.setText(peso);


        //LINEA3
        txtBarcode.setText(barcode);


        Log.d("ad","ID_PAQUETE" + id_paquete);
        // Parses the current count and adds one, e.g. "3" becomes "4".
        btnMas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int plus = Integer.parseInt(txtPieces.getText().toString());
                plus++;
                txtPieces.setText(String.valueOf(plus));
            }
        });

        // Subtracts one but never shows less than 1: "3" becomes "2", while "1" gives 0, which is
        // replaced by "1".
        btnMenos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int minus = Integer.parseInt(txtPieces.getText().toString());
                minus--;

                if(minus >=1){

                    txtPieces.setText(String.valueOf(minus));
                } else {

                    txtPieces.setText(String.valueOf(1));
                }


            }
        });



        // boton de procesar la busqueda del codigo de barras
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SE LLAMA a intentintegrator
                integrator.initiateScan();
            }
        });

        // boton que envia todos los datos y edita el paquete
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the fragment's root view; SendData reads the fields from the view
                // references, not from this argument.
                SendData(view);
            }
        });

        // cancelar y regresar a fragmento de paquetes
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same navigation as after a successful save: PaquetesFragment replaces this one
                // in R.id.frame.
                Fragment fragment = new PaquetesFragment();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
            }

        });






        return view;
    }//view



    /**
     * Uses add rather than replace, so ScanFragment is placed over this fragment in R.id.frame and
     * this one stays underneath.
     */
    public void scanNow(View view){
        Fragment fragment = new ScanFragment();
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame, fragment).commit();

    }

    // despues de escanear el barcode se regresa aqui
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //retrieve scan result
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // Ignores results that are not the scanner's and cancelled scans
        if (scanningResult == null || scanningResult.getContents() == null) {
            return;
        }

        // The format name is kept in codeFormat, but only the content is shown, stored and sent.
        codeContent = scanningResult.getContents();
        codeFormat = scanningResult.getFormatName();

        txtBarcode.setText(codeContent);
        // Must be set before SendPickup, because SendPickup's getParams reads this field.
        barcode = codeContent;

        SharedPreferences preferences = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Saved under "barcode" in MisSdocks, while onCreateView fills the form from "BARCODE" in
        // PAQUETE, so this value does not refill the form when it is rebuilt.
        editor.putString("barcode", codeContent);

        editor.apply();

        // Every accepted scan posts a pickup time at once, independent of the Save button.
        SendPickup(); //envio la informacion al servidor
    }//onActivity


    /**
     * Posts the order id, the current local date and time, and the last scanned barcode, with the
     * same dialog and queue handling as SendData but no navigation afterwards.
     */
    public void SendPickup (){
        progreso =ProgressDialog.show(getActivity(),"Sending Pickup Date/Time","Please, wait..",true);


        StringRequest stringRequest =new StringRequest(Request.Method.POST, URL_PICKUP, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return;
                System.out.println(response);
                Log.d("MI ID", "MI ID:" +response);
                Toast.makeText(getActivity(),response, Toast.LENGTH_LONG).show();
                progreso.dismiss();


            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progreso.dismiss();
                if (getActivity() == null) return;
                Toast.makeText(getActivity(),error.toString(), Toast.LENGTH_LONG).show();
            }
        }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> parametros =new HashMap<String, String>();


                // DATOS PARA LA FECHA Y HORA ACTUAL

                Calendar calendario = Calendar.getInstance();


                // Four-digit year, two-digit month and day, and a 24-hour clock; the formatter
                // uses the default locale, and the time comes from Calendar.getInstance in the
                // default time zone.
                String formatoFecha= "yyyy-MM-dd HH:mm:ss" ;
                SimpleDateFormat selecformatoFecha = new SimpleDateFormat(formatoFecha);
                String dateString = selecformatoFecha.format(calendario.getTime());


                // ID DE LA ORDEN GUARDADA EN MIS SHARED PREFERENCES

                String miordenid = getActivity().getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE).getString("id","por_defecto@mail.example");

                Log.d("MI ID", "MI ID ENVIADO:" +miordenid + " "+ dateString+" "+barcode);


                parametros.put("order",String.valueOf(miordenid)); //id de la orden
                parametros.put("time",dateString);            //fecha y hora
                parametros.put("barcode",barcode);            //barcode del paquete




                return parametros;
            }
        };

        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        requestQueue.add(stringRequest);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

    }

    /**
     * Clears the session's login flag first, then opens LoginActivity.
     */
    private void logoutUser() {
        session.setLogin(false);

        startActivity(new Intent(getActivity(),LoginActivity.class));
    }


    /**
     * Forwards the Uri to the host only when a listener is set; otherwise the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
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
        // Drops the listener reference so this fragment keeps no link to the host once detached.
        mListener = null;
    }


    /**
     * Callback a host can implement to receive a Uri from onButtonPressed.
     */
    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }
}

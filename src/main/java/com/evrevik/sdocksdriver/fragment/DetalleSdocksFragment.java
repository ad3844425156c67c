/*
 * Shows one delivery order to the driver and lets the driver act on it. onCreateView reads the
 * order's fields from the "MisSdocks" preferences, fills the labels, relabels the type code, and
 * shows or hides controls according to the status string and type. Buttons then start, cancel or
 * mark the order delivered, scan a barcode to report pickup, and upload a drawn signature, each
 * through its own short-lived Volley queue. The fields miID, status, numero and barcode are set
 * when the screen is built or a scan returns, and they are read later by the request builders, so
 * onCreateView must run before any request and a scan must store barcode before SendPickup.
 * Successful start, cancel and deliver calls replace the container with SdocksFragment.
 */
package com.evrevik.sdocksdriver.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.evrevik.sdocksdriver.R;
import com.evrevik.sdocksdriver.activity.LoginActivity;
import com.evrevik.sdocksdriver.activity.MainActivityDriver;
import com.evrevik.sdocksdriver.helper.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DetalleSdocksFragment extends Fragment {
    /**
     * Name of the preferences file that holds the selected order's fields; onActivityResult also
     * writes to it.
     */
    public static String MISDOCKS = "MisSdocks";
    /**
     * Name of the preferences file with user data; only "id_usuario" is read from it.
     */
    public static String MISDATOS = "MisDatos";
    /**
     * Progress dialog shared by the four Send methods; each call replaces it, and that call's
     * response or error listener dismisses it.
     */
    ProgressDialog progreso;
    /**
     * Request code passed with the storage permission request and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Order identifier sent as "order" in every POST; once onCreateView finishes it holds the
     * order's "id" preference.
     */
    private String miID;
    private SessionManager session;


    /**
     * Bundle keys used by newInstance and onCreate for the two optional string arguments.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String URL_CANCEL = "https://service.example/android_login_api/cancelar_sdock.php";
    private static final String URL_START = "https://service.example/android_login_api/start_sdock.php";
    private static final String URL_PICKUP= "https://service.example/android_login_api/start_time_sdock.php";
    private static final String URL_DELIVER = "https://service.example/android_login_api/deliver_sdock.php";
    private String sdocksID;
    /**
     * Raw status code string from preferences, such as "4"; it decides which controls are visible
     * and is sent back unchanged with start, cancel and deliver.
     */
    private String status;
    /**
     * Order type; onCreateView replaces the stored code with its display label, and later checks
     * compare against those labels.
     */
    private String tipo_sdocks;
    /**
     * Last scanned barcode content; onActivityResult sets it and SendPickup reads it when building
     * its parameters.
     */
    private String barcode;
    private TextView textViewResult;
    private ImageView imgCode;
    private ImageView imgV;
    private ImageView imgProfile;
    private Button btnCancelar;
    private Button btnBack;
    private Button btnScan;
    private Button btnDirectionsFrom;
    private Button btnDirectionsTo;
    private Button btnDeliver;
    private Button btnStart;
    private Button btnClear, btnFirmar, btnPaquetes;
    private EditText txtReceptor;
    private String mParam1;
    /**
     * Order number shown in the header and the action bar title, and sent as "name" with the
     * signature upload.
     */
    private String numero;
    private String mParam2;
    private TextView txtNumero;
    private TextView txtTipo;
    private TextView txtFrom;
    private TextView txtTo;
    private TextView txtFecha;
    private TextView txtDistancia;
    private TextView txtEstado;
    private TextView txtEtiquetaBarcode;
    private TextView txtEtiquetaFirma;
    private TextView txtReference;
    private TextView txtEmail;
    private TextView txtNombreUsuario;
    private TextView txtCelular;
    private TextView txtDriver;
    private TextView txtReady;
    private TextView txtSchedule;
    private TextView txtCode;
    private TextView txtFN;
    private TextView txtLN;


    private TextView txtTotal;
    private TextView txtComentarios;
    private OnFragmentInteractionListener mListener;
    private String codeFormat;
    private String codeContent;
    private SignaturePad mSignaturePad;
    /**
     * Scanner launcher configured in onCreateView; btnScan starts it.
     */
    private IntentIntegrator integrator;
    /**
     * Body of the signature upload, rebuilt on each uploadBitmap call.
     */
    private JSONObject jsonObject;


    /**
     * Progress dialog for the signature upload only, separate from progreso.
     */
    private ProgressDialog dialog = null;
    /**
     * Signature captured when Save is pressed; uploadBitmap reads it, so it must be set first.
     */
    Bitmap signatureBitmap;
    private ProgressDialog loading;
    private String urlProfileImg = "https://service.example/administrar/application/admin/usuarios/";

    public DetalleSdocksFragment() {

    }

    /**
     * Packs both strings into the argument bundle so they survive the system recreating the
     * fragment, which restores arguments but not constructor values.
     */
    public static DetalleSdocksFragment newInstance(String param1, String param2) {
        DetalleSdocksFragment fragment = new DetalleSdocksFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the plain constructor, so both
        // fields stay null then.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_detalle_sdocks, container, false);
        txtNumero = view.findViewById(R.id.txtNumero);
        txtCode = view.findViewById(R.id.txtCode);
        txtFrom = view.findViewById(R.id.txtFrom);
        txtTo = view.findViewById(R.id.txtTo);
        txtDriver = view.findViewById(R.id.txtDriver);
        txtFecha = view.findViewById(R.id.txtFecha);
        txtDistancia = view.findViewById(R.id.txtDistancia);
        txtEstado = view.findViewById(R.id.txtEstado);
        txtComentarios = view.findViewById(R.id.txtcomentarios);
        txtEtiquetaBarcode = view.findViewById(R.id.txtcomentarios3);
        txtEtiquetaFirma = view.findViewById(R.id.txtcomentariosgg3);
        txtTipo = view.findViewById(R.id.txtTipo);
        txtReady = view.findViewById(R.id.txtReady);
        txtSchedule = view.findViewById(R.id.txtSchedule);
        txtReference = view.findViewById(R.id.txtReference);
        btnCancelar = view.findViewById(R.id.btnCancelar);
        btnBack = view.findViewById(R.id.btnBack);
        btnStart = view.findViewById(R.id.btnStart);
        btnScan = view.findViewById(R.id.btnScan);
        btnDeliver = view.findViewById(R.id.btnDeliver);
        btnDirectionsFrom = view.findViewById(R.id.btnDirectionsFrom);
        btnDirectionsTo = view.findViewById(R.id.btnDirectionsTo);
        btnPaquetes = view.findViewById(R.id.btnPaquetes);
        txtReceptor = view.findViewById(R.id.txtReceptor);

        txtCode.setText("");


        btnDeliver = view.findViewById(R.id.btnDeliver);
        btnFirmar = view.findViewById(R.id.btnFirmar);
        btnClear = view.findViewById(R.id.btnClear);

//  Initializing QR Scanner


        new IntentIntegrator(getActivity());
        // Bound to this fragment so the scanner's result is delivered to this fragment's
        // onActivityResult and not only to the host activity's.
        integrator = IntentIntegrator.forSupportFragment(this);
        // Limits decoding to one-dimensional barcode formats, so two-dimensional codes are not
        // read.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setPrompt(getString(R.string.scan_bar_code));
        integrator.setCameraId(0);  // Use a specific camera of the device

        mSignaturePad = view.findViewById(R.id.signature_pad);
        // Save and Clear are enabled only while the pad holds strokes: drawing enables them and
        // clearing disables them.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
                // Shown at the first stroke because the drawing is uploaded only when Save is
                // pressed.
                Toast.makeText(getActivity(), "Please, remember to SAVE the signature", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSigned() {
                btnFirmar.setEnabled(true);
                btnClear.setEnabled(true);
            }

            @Override
            public void onClear() {
                btnFirmar.setEnabled(false);
                btnClear.setEnabled(false);
            }
        });

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing also fires onClear above, which disables both buttons again.
                mSignaturePad.clear();
            }
        });

        btnFirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Captures the pad content at the moment of the press, so strokes drawn later are
                // not part of the upload.
                signatureBitmap = mSignaturePad.getSignatureBitmap();
                uploadBitmap();
            }
        });

        btnPaquetes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v){
                // Replaces this screen in the activity container without a back-stack entry, so
                // Back does not return here.
                PaquetesFragment llamarfragment = new PaquetesFragment();
                int fragmentId = R.id.frame;

                getActivity().getSupportFragmentManager().beginTransaction().replace(fragmentId, llamarfragment).commit();
            }

        });

//  Get user ID from shared preferences
        SharedPreferences pref = getActivity().getSharedPreferences(MISDATOS, Context.MODE_PRIVATE); // 0 - for private mode
        // Replaced further down by the order's "id" value before any request reads miID.
        miID = pref.getString("id_usuario", "por_defecto@email.com");

        pref = getActivity().getSharedPreferences(MISDOCKS, Context.MODE_PRIVATE); // 0 - for private mode
        // Read once here and captured by the two direction listeners below.
        final String dir_pickupMap = pref.getString("frommapa", "por_defecto@email.com");
        Log.d("MI ID", "FROM:" + dir_pickupMap);

        final String dir_deliveryMap = pref.getString("tomapa", "por_defecto@email.com");
        Log.d("MI ID", "FROM:" + dir_deliveryMap);

        btnDirectionsFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a destination (daddr) is given, and the stored address text is appended as
                // it is.
                String map = "https://maps.google.com/maps?f=d&daddr="+ dir_pickupMap;
                // ACTION_VIEW lets whichever installed app handles this web link open the route.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(map));
                startActivity(intent);
            }
        });

        btnDirectionsTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String map = "https://maps.google.com/maps?f=d&daddr="+ dir_deliveryMap;
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(map));
                startActivity(intent);
            }
        });

        // pref now points at the order file, so these keys come from the order and not from the
        // user file.
        String dir_pickup = pref.getString("dir_pickup", "por_defecto@email.com");
        txtFrom.setText("PICKUP ADDRESS: \n" + dir_pickup);

        String dir_delivery = pref.getString("dir_delivery", "por_defecto@email.com");
        txtTo.setText("DELIVERY ADDRESS: \n" + dir_delivery);

        String driver = pref.getString("driver", "por_defecto@email.com");
        txtDriver.setText("DRIVER: "+driver);

        String request = pref.getString("request", "por_defecto@email.com");
        String referencia = pref.getString("referencia", "");
        txtReference.setText("PICKUP REFERENCE #: "+ referencia );

        // The stored request time uses a 24-hour pattern; it is parsed and reformatted to 12-hour
        // with AM/PM, so a time part of 14:05:00 shows as 02:05 PM.
        DateFormat ft =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d = null;
        try {
            d = ft.parse(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ft =new SimpleDateFormat("yyyy-MM-dd hh:mm a");
        String req = ft.format(d);
        Log.d("MI ID", "response request :" + req);

        txtFecha.setText("Request Date/Time: "+req);

        String comentarios = pref.getString("comentarios", "por_defecto@email.com");

        // The three type checks run one after another, but each replaces the code with a label
        // that matches none of the later codes, so at most one of them applies.
        tipo_sdocks = pref.getString("type", "por_defecto@email.com");
        // This type has neither a ready time nor a schedule time, so both labels are hidden.
        if (tipo_sdocks.equals("ASAP")) {
            tipo_sdocks = "ASAP Express";
            txtReady.setVisibility(View.GONE);
            txtSchedule.setVisibility(View.GONE);
        }

        // The pickup address is hidden here and only the schedule time appears.
        if (tipo_sdocks.equals("SOL")) {
            tipo_sdocks = "HOLD & DELIVER ON DEMAND";
            txtReady.setVisibility(View.GONE);
            txtSchedule.setVisibility(View.VISIBLE);
            txtFrom.setVisibility(View.GONE);
            String schedule_date = pref.getString("schedule_date", "por_defecto@email.com");
            String schedule_time = pref.getString("schedule_time", "por_defecto@email.com");
            txtSchedule.setText("Schedule Date-Time: " + schedule_date + "\n "+ schedule_time);
        }

        // Both the ready and the schedule times are filled in; their visibility is left as the
        // layout sets it.
        if (tipo_sdocks.equals("DOS")) {
            tipo_sdocks = "DELIVERY ON SCHEDULE";
            String ready_date = pref.getString("ready_date", "por_defecto@email.com");
            String ready_time = pref.getString("ready_time", "por_defecto@email.com");
            txtReady.setText("Ready Date-Time: "+ ready_date+"\n "+ready_time);

            String schedule_date = pref.getString("schedule_date", "por_defecto@email.com");
            String schedule_time = pref.getString("schedule_time", "por_defecto@email.com");
            txtSchedule.setText("Schedule Date-Time: " + schedule_date + "\n "+ schedule_time);

        }
        // A stored text "null" is shown as a readable message, and "-" is shown when the key is
        // absent.
        String barcodeText = pref.getString("barcode", "-");
        if (barcodeText == null) {
            barcodeText = "";
        }
        if (barcodeText.equals("null")) {
            barcodeText = "Barcode not scanned";

        }
        txtCode.setText(barcodeText);

        txtTipo.setText(tipo_sdocks);

        // From here on miID holds the order id that every request sends.
        miID = pref.getString("id", "por_defecto@email.com");
        Log.d("MI ID", "SDOCKS ID:" + miID);

        // Must hold a decimal number; "3.456" shows as "DISTANCE: 3.46 miles" because the format
        // rounds to two decimals.
        String dist = pref.getString("distancia", "por_defecto@email.com");
        double distancia = Double.parseDouble(dist);
         txtDistancia.setText(String.format("DISTANCE: %.2f", distancia) + " miles");


        // Each status block below is a separate if, but status holds one value, so at most one
        // block runs; an unlisted code leaves every control as the layout sets it.
        status = pref.getString("status", "por_defecto@email.com");
        txtEstado.setText(status);

        txtComentarios.setText(comentarios);

        // Canceled orders show only the read-only details; every action, address link and
        // signature control is hidden.
        if(status.equals("0")) { //Canceled
            txtEstado.setBackgroundColor(Color.BLACK);
            txtEstado.setTextColor(Color.WHITE);
            txtDriver.setVisibility(View.GONE);
            txtDistancia.setVisibility(View.GONE);
            txtCode.setVisibility(View.GONE);
            txtReceptor.setVisibility(View.GONE);
            txtEstado.setText("ORDER CANCELED");
            btnStart.setVisibility(View.GONE);
            btnCancelar.setVisibility(View.GONE);
            btnScan.setVisibility(View.GONE);
            btnClear.setVisibility(View.GONE);
            btnFirmar.setVisibility(View.GONE);
            btnDeliver.setVisibility(View.GONE);
            btnPaquetes.setVisibility(View.GONE);
            txtReceptor.setVisibility(View.GONE);
            mSignaturePad.setVisibility(View.GONE);
            btnDirectionsTo.setVisibility(View.GONE);
            btnDirectionsFrom.setVisibility(View.GONE);
            txtEtiquetaBarcode.setVisibility(View.GONE);
            txtEtiquetaFirma.setVisibility(View.GONE);
        }

        // Before confirmation the driver and distance are hidden along with every action.
        if (status.equals("1")) { //Requested
            txtEstado.setBackgroundColor(Color.YELLOW);
            txtEstado.setTextColor(Color.BLACK);
            txtDriver.setVisibility(View.GONE);
            txtDistancia.setVisibility(View.GONE);
            txtEstado.setText("PACKAGE MOVING REQUEST");
            btnPaquetes.setVisibility(View.GONE);
            btnStart.setVisibility(View.GONE);
            btnCancelar.setVisibility(View.GONE);
            btnScan.setVisibility(View.GONE);
            btnDeliver.setVisibility(View.GONE);
            btnClear.setVisibility(View.GONE);
            btnFirmar.setVisibility(View.GONE);
            txtReceptor.setVisibility(View.GONE);
            txtCode.setVisibility(View.GONE);
            mSignaturePad.setVisibility(View.GONE);
            btnDirectionsTo.setVisibility(View.GONE);
            btnDirectionsFrom.setVisibility(View.GONE);
            txtEtiquetaBarcode.setVisibility(View.GONE);
            txtEtiquetaFirma.setVisibility(View.GONE);
        }

        // Confirmed orders show driver and distance but still offer no action buttons.
        if (status.equals("2")) { //Approved
                txtEstado.setBackgroundColor(Color.CYAN);
            txtEstado.setTextColor(Color.BLACK);
                btnCancelar.setVisibility(View.GONE);
            txtEstado.setText("ORDER CONFIRMED");
            btnStart.setVisibility(View.GONE);
            btnPaquetes.setVisibility(View.GONE);
            btnScan.setVisibility(View.GONE);
            btnClear.setVisibility(View.GONE);
            btnFirmar.setVisibility(View.GONE);
            btnDeliver.setVisibility(View.GONE);
                txtReceptor.setVisibility(View.GONE);
                txtCode.setVisibility(View.GONE);
                txtEtiquetaBarcode.setVisibility(View.GONE);
                txtEtiquetaFirma.setVisibility(View.GONE);
                mSignaturePad.setVisibility(View.GONE);
                btnDirectionsTo.setVisibility(View.GONE);
                btnDirectionsFrom.setVisibility(View.GONE);
            }
        // Start is the only action button left visible here, so this is the status in which the
        // driver can begin the service.
        if (status.equals("3")) { //Paid
            txtEstado.setBackgroundColor(Color.BLUE);
            txtEstado.setTextColor(Color.GREEN);
            btnPaquetes.setVisibility(View.GONE);
            txtEstado.setText("ORDER PAID");
            btnCancelar.setVisibility(View.GONE);
            btnScan.setVisibility(View.GONE);
            btnDeliver.setVisibility(View.GONE);
            btnClear.setVisibility(View.GONE);
            btnFirmar.setVisibility(View.GONE);
            txtReceptor.setVisibility(View.GONE);
            txtCode.setVisibility(View.GONE);
            mSignaturePad.setVisibility(View.GONE);
            btnDirectionsTo.setVisibility(View.GONE);
            btnDirectionsFrom.setVisibility(View.GONE);
            txtEtiquetaBarcode.setVisibility(View.GONE);
            txtEtiquetaFirma.setVisibility(View.GONE);
        }
        // In transit the driver can scan, sign, enter the receiver, get directions and mark
        // delivered; start and cancel are hidden.
        if (status.equals("4")) { //In Transit
            txtEstado.setBackgroundColor(Color.BLUE); // In transit
           txtEstado.setTextColor(Color.WHITE);
            txtEstado.setText("IN TRANSIT");
            btnCancelar.setVisibility(View.GONE);
            btnStart.setVisibility(View.GONE);
            Log.d("MI ID", "SDOCKS IN TRANSIT valor tipo_sdocks:" +tipo_sdocks);
            // This type skips the barcode scan, so the scan button, its label and the code text
            // are hidden.
            if (tipo_sdocks.equals("DELIVERY ON SCHEDULE") ) {
                Log.d("MI ID", "SDOCKS IN TRANSIT DOS:");
                btnScan.setVisibility(View.GONE);
                txtEtiquetaBarcode.setVisibility(View.GONE);
                txtCode.setVisibility(View.GONE);
            }
            // The package list is hidden for this type; for the other types btnPaquetes keeps its
            // layout visibility or is made visible.
            if (tipo_sdocks.equals("ASAP Express") ) {
                Log.d("MI ID", "SDOCKS IN TRANSIT ASAP:");
                btnPaquetes.setVisibility(View.GONE);
            }
            // Shows the package list and schedule and hides the pickup address; the lines after
            // this block repeat the schedule and address part for every type.
            if (tipo_sdocks.equals("HOLD & DELIVER ON DEMAND") ) {
                Log.d("MI ID", "SDOCKS IN TRANSIT ASAP:");
                btnPaquetes.setVisibility(View.VISIBLE);
                txtSchedule.setVisibility(View.VISIBLE);
                txtFrom.setVisibility(View.GONE);
                String schedule_date = pref.getString("schedule_date", "por_defecto@email.com");
                String schedule_time = pref.getString("schedule_time", "por_defecto@email.com");
                txtSchedule.setText("Schedule Date-Time: " + schedule_date + "\n "+ schedule_time);
            }
            // Applies to every type in transit: the schedule time is shown and the pickup address
            // is hidden, including for ASAP and scheduled orders.
            txtSchedule.setVisibility(View.VISIBLE);
            txtFrom.setVisibility(View.GONE);
            String schedule_date = pref.getString("schedule_date", "por_defecto@email.com");
            String schedule_time = pref.getString("schedule_time", "por_defecto@email.com");
            txtSchedule.setText("Schedule Date-Time: " + schedule_date + "\n "+ schedule_time);

        }




        // Delivered orders hide every action and signature control, leaving only the details.
        if (status.equals("5")) { //Delivered
            txtEstado.setBackgroundColor(Color.GREEN);
            txtEstado.setTextColor(Color.WHITE);
            btnStart.setVisibility(View.GONE);
            txtEstado.setText("DELIVERED");
            btnPaquetes.setVisibility(View.GONE);
            btnCancelar.setVisibility(View.GONE);
            btnScan.setVisibility(View.GONE);
            mSignaturePad.setVisibility(View.GONE);
            btnDeliver.setVisibility(View.GONE);
            btnClear.setVisibility(View.GONE);
            btnFirmar.setVisibility(View.GONE);
            txtReceptor.setVisibility(View.GONE);
            mSignaturePad.setVisibility(View.GONE);
            btnDirectionsTo.setVisibility(View.GONE);
            btnDirectionsFrom.setVisibility(View.GONE);
            txtCode.setVisibility(View.GONE);
            txtReceptor.setVisibility(View.GONE);
            txtEtiquetaBarcode.setVisibility(View.GONE);
            txtEtiquetaFirma.setVisibility(View.GONE);
        }

        // Actions are hidden, but unlike the other final states the direction buttons and section
        // labels stay visible.
        if (status.equals("6")) { //Payment under/over-charged
            txtEstado.setBackgroundColor(Color.WHITE);
            txtEstado.setTextColor(Color.RED);
            btnStart.setVisibility(View.GONE);
            txtEstado.setText("PAYMENT UNDER/OVER-CHARGED");
            btnCancelar.setVisibility(View.GONE);
            btnPaquetes.setVisibility(View.GONE);
            btnScan.setVisibility(View.GONE);
            btnDeliver.setVisibility(View.GONE);
            btnClear.setVisibility(View.GONE);
            btnFirmar.setVisibility(View.GONE);
            txtReceptor.setVisibility(View.GONE);
            txtCode.setVisibility(View.GONE);
            mSignaturePad.setVisibility(View.GONE);
        }
        // Read before any listener can fire, so the requests and onResume see the number.
        numero = pref.getString("numero", "por_defecto@email.com");
        txtNumero.setText("ONDEMAND ORDER # " +numero);

        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scan opens a separate screen; its result comes back through
                // onActivityResult, which then reports the pickup.
                integrator.initiateScan();
            }
        });


        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder;
                // The Material alert theme exists only from API 21; older devices get the default
                // dialog theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(getContext());
                }
                builder.setTitle("Cancel SDock?")
                        .setMessage("Are you sure you want to cancel this Sdock?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            // Only a positive answer sends the cancel request; the negative button
                            // just closes the dialog.
                            public void onClick(DialogInterface dialog, int which) {
                                // continue with cancellation
                               SendDataCancel();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        // Delivery is sent only after confirmation; the receiver name is taken from txtReceptor
        // when the request body is built.
        btnDeliver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(getContext());
                }
                builder.setTitle("Service Delivered?")
                        .setMessage("Are you sure you want to mark this Service as Delivered?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // continue with delivery
                                SendDataDelivered();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });


        // Start follows the same confirm-then-send pattern as cancel and deliver.
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(getContext());
                }
                builder.setTitle("Start Service?")
                        .setMessage("Are you sure you want to start this Service?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // continue with start
                                SendDataStart();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // Returns to SdocksFragment by replacing this fragment; no back-stack entry is
                 // kept.
                 SdocksFragment llamarfragment = new SdocksFragment();
                int fragmentId = R.id.frame;

                getActivity().getSupportFragmentManager().beginTransaction().replace(fragmentId, llamarfragment).commit();
            }
        });
        return view;
    }


    /**
     * Returns the bitmap encoded as PNG bytes; PNG is lossless, so the quality value 80 has no
     * effect on the output.
     */
    public byte[] getFileDataFromDrawable(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Uploads the captured signature as JSON with the order number; the dialog blocks input until
     * a response or an error arrives.
     */
    private void uploadBitmap() {

        dialog = new ProgressDialog(getActivity());
        dialog.setMessage("Uploading Signature...");
        // Not cancelable, so the driver cannot dismiss the dialog while the upload runs.
        dialog.setCancelable(false);

        jsonObject = new JSONObject();
        Bitmap bitmap = this.signatureBitmap;
        dialog.show();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG at quality 100 gives the largest JPEG output but is still lossy, and any
        // transparency is lost since JPEG has no alpha channel.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] imageByte = byteArrayOutputStream.toByteArray();
        // The DEFAULT flag inserts line breaks into the Base64 text, and these end up inside the
        // JSON string.
        String encodeimage = Base64.encodeToString(imageByte, Base64.DEFAULT);

        try {
            jsonObject.put("name", numero);
            jsonObject.put("image", encodeimage);
        } catch (JSONException e) {
            Log.e("JSONObject Here", e.toString());
        }
        // Sent as a JSON body, unlike the Send methods, which post form fields.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://service.example/android_login_api/subirfirma.php", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("Message from server", response.toString());
                        // Dismissed before the activity check, so the dialog never outlives the
                        // request even when the fragment has been detached.
                        dialog.dismiss();
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity(), "Signature Uploaded Successfully", Toast.LENGTH_SHORT).show();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Message from server", error.toString());
                // Failures only log and close the dialog; the driver sees no message and can press
                // Save again.
                dialog.dismiss();
            }
        });


        // 5000 ms per attempt, with the library's default retry count and backoff multiplier.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);

        //creating a request queue
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());

        //adding the request to volley
        requestQueue.add(jsonObjectRequest);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request code is handled; an empty result array, as when the prompt is
        // dismissed, counts as a denial.
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), "Cannot write images to external storage", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Returns a folder under the shared Pictures directory; mkdirs also returns false when the
     * folder already exists, so the log line appears then too and the folder is still returned.
     */
    public File getAlbumStorageDir(String albumName) {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        if (!file.mkdirs()) {
            Log.e("SignaturePad", "Directory not created");
        }
        return file;
    }

    /**
     * Redraws the bitmap onto a white canvas of the same size first, because JPEG has no
     * transparency and clear pixels would otherwise come out black.
     */
    public void saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        OutputStream stream = new FileOutputStream(photo);
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        stream.close();
    }

    /**
     * Returns true only when the file was written and handed to the media scanner; an IOException
     * is printed and gives false.
     */
    public boolean addJpgSignatureToGallery(Bitmap signature) {
        boolean result = false;
        try {
            // The current time in milliseconds keeps file names distinct between saves.
            File photo = new File(getAlbumStorageDir("SignaturePad"), String.format("Signature_%d.jpg", System.currentTimeMillis()));
            saveBitmapToJPG(signature, photo);
            scanMediaFile(photo);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Broadcasts the file so the media scanner indexes it and gallery apps can list it; needs an
     * attached activity.
     */
    private void scanMediaFile(File photo) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(photo);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * Writes the SVG text with the platform default charset, then triggers a media scan; returns
     * false on IOException.
     */
    public boolean addSvgSignatureToGallery(String signatureSvg) {
        boolean result = false;
        try {
            File svgFile = new File(getAlbumStorageDir("SignaturePad"), String.format("Signature_%d.svg", System.currentTimeMillis()));
            OutputStream stream = new FileOutputStream(svgFile);
            OutputStreamWriter writer = new OutputStreamWriter(stream);
            writer.write(signatureSvg);
            writer.close();
            stream.flush();
            stream.close();
            scanMediaFile(svgFile);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Static so it can be called with any activity; it prompts only when the write permission is
     * not yet granted, using code 1.
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }


    }

    /**
     * Adds instead of replacing, so this fragment stays in the container beneath the scan screen.
     */
    public void scanNow(View view) {
        ScanFragment llamarfragment = new ScanFragment();
        int fragmentId = R.id.frame;

        getActivity().getSupportFragmentManager().beginTransaction().add(fragmentId, llamarfragment).commit();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for request codes that are not the scanner's.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // Ignores results that are not the scanner's and cancelled scans
        if (result == null || result.getContents() == null) {
            return;
        }
        // barcode must be set before SendPickup below, because SendPickup's parameters read that
        // field.
        codeContent = result.getContents();
        codeFormat = result.getFormatName();
        txtCode.setText(codeContent);
        barcode = codeContent;
        SharedPreferences pref =  getActivity().getSharedPreferences(MISDOCKS, Context.MODE_PRIVATE); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();
        // apply writes to disk asynchronously, but readers of this preferences file see the new
        // value in memory at once.
        editor.putString("BARCODE", codeContent);
        editor.apply();

        // Each successful scan reports the pickup time right away, so scanning again sends another
        // report.
        SendPickup();
    }

    /**
     * Posts order and status as form fields; on success it shows the server's reply text and
     * replaces the container with SdocksFragment.
     */
    public void SendDataCancel() {
        // Indeterminate dialog shown until a response or an error; both listeners dismiss it.
        progreso = ProgressDialog.show(getActivity(), "Cancelling SDOCK", "Please, wait..", true);
        StringRequest request = new StringRequest(Request.Method.POST, URL_CANCEL, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Stops when the fragment has been detached, since Toast and the fragment manager
                // need the activity.
                if (getActivity() == null) return;
                System.out.println(s);
                Log.d("MI ID", "response canc :" + s);
                Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
                progreso.dismiss();
                SdocksFragment fragment = new SdocksFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.frame, fragment, "findThisFragment").commit();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The error path dismisses before the activity check, so the dialog closes even
                // when the fragment is detached.
                progreso.dismiss();
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), volleyError.toString(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("order", miID);
                parameters.put("status", status);

                return parameters;
            }
        };

        // A new queue for each request, stopped once the request finishes so its threads do not
        // linger.
        RequestQueue rQueue = Volley.newRequestQueue(getActivity());
        rQueue.add(request);
        rQueue.addRequestFinishedListener(finished -> rQueue.stop());



    }

    /**
     * Posts order, status, the receiver name and the current time; on success it replaces the
     * container with SdocksFragment, as cancel does.
     */
    public void SendDataDelivered() {
        progreso = ProgressDialog.show(getActivity(), "Delivering SDOCK", "Please, wait..", true);
        StringRequest request = new StringRequest(Request.Method.POST, URL_DELIVER, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (getActivity() == null) return;
                System.out.println(s);
                Log.d("MI ID", "response deliver :" + s);
                Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
                progreso.dismiss();
                SdocksFragment fragment = new SdocksFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.frame, fragment, "findThisFragment").commit();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progreso.dismiss();
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), volleyError.toString(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<String, String>();

                // Read when the body is built; an empty field is sent as an empty string.
                String receptor = txtReceptor.getText().toString();

                //Current date and time
                Calendar c = Calendar.getInstance();
                // Device local time in 24-hour form, such as 14:05:07 for five past two in the
                // afternoon, taken when the body is built and not when Yes was pressed.
                String deliveryTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());

                parameters.put("order", miID);
                parameters.put("status", status);
                parameters.put("receptor", receptor);
                parameters.put("delivery_time", deliveryTime);

                return parameters;
            }
        };

        RequestQueue rQueue = Volley.newRequestQueue(getActivity());
        rQueue.add(request);
        rQueue.addRequestFinishedListener(finished -> rQueue.stop());



    }

    /**
     * Same request shape as SendDataCancel, posted to the start endpoint.
     */
    public void SendDataStart() {
        progreso = ProgressDialog.show(getActivity(), "Starting SDOCK", "Please, wait..", true);
        StringRequest request = new StringRequest(Request.Method.POST, URL_START, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (getActivity() == null) return;
                System.out.println(s);
                Log.d("MI ID", "response canc :" + s);
                Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
                progreso.dismiss();
                SdocksFragment fragment = new SdocksFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.frame, fragment, "findThisFragment").commit();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progreso.dismiss();
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), volleyError.toString(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("order", miID);
                parameters.put("status", status);

                return parameters;
            }
        };

        RequestQueue rQueue = Volley.newRequestQueue(getActivity());
        rQueue.add(request);
        rQueue.addRequestFinishedListener(finished -> rQueue.stop());



    }
    /**
     * Reports the pickup time together with the scanned barcode; unlike the other requests it
     * leaves this screen open after success.
     */
    public void SendPickup() {
        progreso = ProgressDialog.show(getActivity(), "Sending Pickup Date/Time", "Please, wait..", true);
        StringRequest request = new StringRequest(Request.Method.POST, URL_PICKUP, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (getActivity() == null) return;
                System.out.println(s);
                Log.d("MI ID", "response canc :" + s);
                Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
                progreso.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progreso.dismiss();
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), volleyError.toString(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<String, String>();
                //Current date and time
                Calendar c = Calendar.getInstance();
                // Same timestamp pattern as delivery_time, also taken when the body is built.
                String pickupTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());

                parameters.put("order", miID);
                parameters.put("time", pickupTime);
                // Holds the latest scan, which onActivityResult sets before calling this method.
                parameters.put("barcode", barcode);
                return parameters;
            }
        };

        RequestQueue rQueue = Volley.newRequestQueue(getActivity());
        rQueue.add(request);
        rQueue.addRequestFinishedListener(finished -> rQueue.stop());



    }

    /**
     * Clears the login flag through session, then opens the login screen.
     */
    private void logoutUser() {
        session.setLogin(false);

        // Launching the login activity
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Forwards the URI only when a listener is registered; onDetach clears the listener so no
     * callback reaches a detached host.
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
        mListener = null;
    }

    /**
     * Uses the manager that holds this fragment and adds no back-stack entry.
     */
    public void replaceFragment(Fragment someFragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.frame, someFragment);
        transaction.commit();
    }

    //atribuir título na actionbar
    @Override
    public void onResume() {
        // Casts the host to MainActivityDriver, so the fragment works only inside that activity;
        // numero is set by onCreateView, which runs before onResume.
        super.onResume();
        ((MainActivityDriver)getActivity()).setActionBarTitle("ORDER # " + numero);
    }

    public void openDialog1() {

    }

    /**
     * Host callback that receives the URIs forwarded by onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}

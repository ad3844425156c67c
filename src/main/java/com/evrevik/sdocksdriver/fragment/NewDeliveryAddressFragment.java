/*
 * Collects a delivery address in a form, which a place picker can fill in by reverse geocoding,
 * and posts it to a server. onCreateView inflates the layout, caches the address and coordinate
 * fields, wires the picker and submit buttons, and reads the user id from the "MisDatos"
 * preferences. The picker result arrives through onActivityResult and goes to
 * displaySelectedPlaceFromPlacePicker, which writes street, city, state, zip and coordinates into
 * the cached fields. SendData reads every field, checks the required ones and posts them with
 * Volley. A numeric reply is saved as the delivery address id in the "ON_DEMAND" preferences,
 * together with a formatted address line, and then OnDemandFragment275 is added to the frame.
 */
package com.evrevik.sdocksdriver.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.evrevik.sdocksdriver.R;
import com.evrevik.sdocksdriver.activity.LoginActivity;
import com.evrevik.sdocksdriver.activity.MainActivityDriver;
import com.evrevik.sdocksdriver.helper.SQLiteHandler;
import com.evrevik.sdocksdriver.helper.SessionManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Fragment holding the new delivery address form; its views and user_id are set in onCreateView,
 * and SendData and the picker callback both depend on them.
 */
public class NewDeliveryAddressFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Request code passed to startActivityForResult for the picker; onActivityResult handles only
     * results carrying this code.
     */
    private final int REQUEST_CODE_PLACEPICKER = 1;
    private SQLiteHandler db;
    private SessionManager session;

    private OnFragmentInteractionListener mListener;

    public NewDeliveryAddressFragment() {
        // Required empty public constructor
    }

    /**
     * Puts both strings in the arguments bundle so they are kept if the fragment is recreated;
     * onCreate copies them back into mParam1 and mParam2.
     */
    public static NewDeliveryAddressFragment newInstance(String param1, String param2) {
        NewDeliveryAddressFragment fragment = new NewDeliveryAddressFragment();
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
     * Reads each field by id from the given root view, so it must receive the inflated layout and
     * not the clicked button. The values are captured in effectively final locals, and the request
     * callbacks and getParams read them later.
     */
    public void SendData(View view) {

        //aqui capturamos los valores
        String cia = ((EditText) view.findViewById(R.id.txtCia)).getText().toString().trim();
        String fn = ((EditText) view.findViewById(R.id.txtFn)).getText().toString().trim();
        String ln = ((EditText) view.findViewById(R.id.txtLn)).getText().toString().trim();
        // Also stores the looked-up view in txtad1, which holds the same view onCreateView cached.
        String ad1 = (txtad1 = view.findViewById(R.id.txtAd1)).getText().toString().trim();
        String ad2 = ((EditText) view.findViewById(R.id.txtAd2)).getText().toString().trim();
        String type = ((EditText) view.findViewById(R.id.txtType)).getText().toString().trim();
        String city = ((EditText) view.findViewById(R.id.txtCity)).getText().toString().trim();
        String state = ((EditText) view.findViewById(R.id.txtState)).getText().toString().trim();
        String zip = ((EditText) view.findViewById(R.id.txtZip)).getText().toString().trim();
        String phone = ((EditText) view.findViewById(R.id.txtPhone)).getText().toString().trim();
        String ext = ((EditText) view.findViewById(R.id.txtExt)).getText().toString().trim();
        //Obtener los String que contienen las direcciones geograficas de los marcadores
        String latitud = ((EditText) view.findViewById(R.id.txtLatitude)).getText().toString().trim();
        String longitud = ((EditText) view.findViewById(R.id.txtLongitude)).getText().toString().trim();
        String fromto;
        // The switch picks the fromto value: checked sends "2" and unchecked sends "1".
        if (((Switch) view.findViewById(R.id.switch1)).isChecked()) {
            fromto = "2";
        } else {
            fromto = "1";
        }

        //primero validamos
        if (!fn.isEmpty() && !ln.isEmpty() && !ad1.isEmpty() && !city.isEmpty() && !state.isEmpty() && !zip.isEmpty() && !phone.isEmpty()) {
            // Kept in the progreso field so both the success and error listeners can dismiss it.
            progreso = ProgressDialog.show(getActivity(), "Creating New Address", "Please, wait...", true);

            //enviamos volley
            RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    progreso.dismiss();
                    // The reply can arrive after the fragment is detached; getActivity is then
                    // null, and returning here skips the toast, the preference writes and the
                    // fragment transaction.
                    if (getActivity() == null) return;
                    System.out.println(response);
                    Toast.makeText(getActivity(), response, Toast.LENGTH_LONG).show();
                    Log.d("HOLA PERFIL", "USUARIO ON_DEMAND " + "-response: " + response);

                    //Obtenemos la referencia de las preferencias text
                    mPref = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                    //Creamos un editor para las preferencias
                    SharedPreferences.Editor editor = mPref.edit();
                    //Guardamos
                    try {
                        // A reply such as "42" is stored as 42. The edit stays in the editor until
                        // apply, so the catch below returns before either key is written and
                        // before any navigation.
                        editor.putInt(PREF_DELIVERY_ADDRESS, Integer.parseInt(response));
                    } catch (NumberFormatException e) {
                        return; // not an id: the toast above shows the answer, and the form stays
                    }
                    editor.putString(PREF_DELIVERY_ADDRESS_COMPLETA,ad1 + ", " + ad2 + ", " + type + "---" + zip + " " + city + ", " + state);

                    //Guardamos async
                    editor.apply();

                    // apply writes to disk asynchronously, but the in-memory value updates at
                    // once, so this getInt already reads the new id.
                    Log.d("HOLA PERFIL", "USUARIO ON_DEMAND " + "-DELIVERYaddress: " + mPref.getInt(PREF_DELIVERY_ADDRESS, 0));
                    progreso.dismiss();
                    OnDemandFragment275 fragment = new OnDemandFragment275();
                    // add stacks the new fragment in R.id.frame on top of this one without
                    // replacing it, and no back stack entry is recorded.
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame, fragment).commit();
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The dialog is dismissed before the activity check, so it closes even
                            // when the fragment has been detached.
                            progreso.dismiss();
                            if (getActivity() == null) return;
                            Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams()
                {
                    Log.d("HOLA PERFIL", "UID new address COMPROBADO DENTRO DE PARAMS " + user_id);
                    Map<String,String> params = new HashMap<String, String>();
                    params.put(USER, user_id);
                    params.put(CIA, cia);
                    params.put(FN, fn);
                    params.put(LN, ln);
                    params.put(AD1, ad1);
                    params.put(AD2, ad2);
                    params.put(TYPE, type);
                    params.put(CITY, city);
                    params.put(STATE, state);
                    params.put(ZIP, zip);
                    params.put(PHONE, phone);
                    params.put(EXT, ext);
                    params.put(FROMTO, fromto);
                    params.put(LAT, latitud);
                    params.put(LON, longitud);

                    return params;
                }
            };
            //agregar a la cola
            requestQueue.add(stringRequest);
            // Stops this per-submission queue once its request finishes, on success or on error.
            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        } else {
            // Nothing is sent, and the form keeps what the user typed.
            Toast.makeText(getActivity(), "Please, enter all required fields (*)!", Toast.LENGTH_LONG).show();
        }
    }
    private ProgressDialog loading;

    /**
     * Package-private dialog shared by SendData and its anonymous listeners.
     */
    ProgressDialog progreso;
    private ImageButton botonPlacePicker;
    private Button button;

    private EditText txtlatitude, txtlongitude;
    //Declaramos un objeto que nos permita almacenar una referencia hacia las shared preferences
    private SharedPreferences mPref;

    //etiqueta de debug
    private static final String TAG = MainActivityDriver.class.getSimpleName();
    public static String MISDATOS = "MisDatos";
    //Nombre de archivo para las preferencias
    private static final String PREF_NAME = "ON_DEMAND";
    /**
     * Endpoint that receives the address POST.
     */
    private static final String URL = "https://sdocks-server.example/sdocks/android_addresses_api/new_address_ondemand.php";
    // Una llave asociada al nombre de usuario DELIVERY
    private static final String PREF_DELIVERY_ADDRESS = "DELIVERY_ADDRESS";
    /**
     * String preference key holding the formatted address built in the response listener.
     */
    private static final String PREF_DELIVERY_ADDRESS_COMPLETA = "DELIVERY_ADDRESS_COMPLETA";

    //vistas
    private EditText  txtad1 , txtzip, txtciudad, txtestado;
    //string de zipcode
    private String zipcode;
    /**
     * Set in onCreateView from "id_usuario" in MisDatos; if that key is missing, the default
     * string is used.
     */
    private String user_id;

    /**
     * Form parameter names for the POST body; the server reads the fields by these keys.
     */
    public static final String USER = "user";
    public static final String CIA = "cia";
    public static final String FN = "fn";
    public static final String LN = "ln";
    public static final String AD1 = "ad1";
    public static final String AD2 = "ad2";
    public static final String TYPE = "type";
    public static final String CITY = "city";
    public static final String STATE = "state";
    public static final String ZIP = "zip";
    public static final String PHONE = "phone";
    public static final String EXT = "ext";
    public static final String LAT = "latitud";
    public static final String LON = "longitud";
    public static final String FROMTO = "fromto";

    //onact result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
//Parte de los Places Picker, aqui es donde "Print results to the activity and populate TextFields in our layout"
// Se Comprueba el tipo de peticion
        switch (requestCode) {
            // Only this code with RESULT_OK fills the form, so a cancelled picker leaves the
            // fields unchanged.
            case (REQUEST_CODE_PLACEPICKER): {
                if (resultCode == Activity.RESULT_OK) {
// si se obtiene un resultado
                    displaySelectedPlaceFromPlacePicker(data);
                }
            }
        }
    }

    /**
     * Reverse geocodes the picked place's coordinates and writes the first match into the cached
     * fields. The place's name and address are only logged.
     */
    private void displaySelectedPlaceFromPlacePicker(Intent data) {


// Recuperar el objeto Place cuando llamamos data.getParcelableExtra(PlacePicker.EXTRA_PLACE).
// Éste almacena toda la información acerca de un lugar.
        Place place = PlacePicker.getPlace(getActivity(), data);
        final String nombre = place.getName().toString();
        final String direccion = place.getAddress().toString();
        final String latLng = place.getLatLng().toString();

        Log.d("LUGAR SELECCIONADO","LUGAR: "+nombre);
        Log.d("LUGAR SELECCIONADO","LUGAR: "+direccion);
        Log.d("LUGAR SELECCIONADO","LUGAR: "+latLng);
        place = PlacePicker.getPlace(getActivity(), data);
        Geocoder geocoder = new Geocoder(getActivity());

        try {
            // Asks for at most one match and uses only the first. An IOException from the geocoder
            // is caught below, shown in a toast, and leaves the form unchanged.
            List<Address> addressList = geocoder.getFromLocation(place.getLatLng().latitude,
                    place.getLatLng().longitude,1);


            // When no match comes back, the fields stay as they were and no message is shown.
            if (addressList != null && addressList.size() > 0) {
                Address address = addressList.get(0);
                //recuperando direcciones

                String ad1 = Objects.toString(address.getThoroughfare(), "");
                // Objects.toString turns a missing locality or admin area into an empty string
                // instead of "null".
                String city = Objects.toString(address.getLocality(), "");
                String state = Objects.toString(address.getAdminArea(), "");
                // "s/n" stays when getSubThoroughfare returns null, because calling toString on it
                // throws and the catch only logs.
                String number = "s/n";
                try{
                    number = address.getSubThoroughfare().toString();
                }catch (Throwable t){
                    t.printStackTrace();
                    Log.d("LUGAR SELECCIONADO","LUGAR: NUMERO NO ENTREGADO> "+address.getSubThoroughfare());
                }
                //obtener zipcode
                Log.d("LUGAR SELECCIONADO","zip -> " + address.getPostalCode() );

                // A null, empty or literal "null" postal code becomes "00000", so the zip field is
                // filled and passes the required check in SendData.
                if (address.getPostalCode() == null || address.getPostalCode().isEmpty() || address.getPostalCode().equals("null")){
                    zipcode = "00000";
                }else{
                    zipcode = address.getPostalCode().toString();
                }
                // Coordinates come from the geocoded Address and not from place.getLatLng();
                // SendData sends them as text.
                final String latitud = String.valueOf(address.getLatitude());
                final String longitud = String.valueOf(address.getLongitude());



                Log.d("LUGAR SELECCIONADO", "LUGAR: D calle-> " + ad1);
                Log.d("LUGAR SELECCIONADO", "LUGAR:D numero-> " + number);
                Log.d("LUGAR SELECCIONADO", "LUGAR:D ciudad-> " + city);
                Log.d("LUGAR SELECCIONADO", "LUGAR:D estado-> " + state);
                Log.d("LUGAR SELECCIONADO", "LUGAR:D latitud-> " + latitud);
                Log.d("LUGAR SELECCIONADO", "LUGAR:D longitud-> " + longitud);


                //ya obtenidos los datos, colocarlos en los inputs
                txtad1.setText(ad1 + " " + number);
                txtciudad.setText(city);
                txtestado.setText(state);
                txtzip.setText(zipcode);
                txtlatitude.setText(latitud);
                txtlongitude.setText(longitud);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v1 = inflater.inflate(R.layout.fragment_new_addresses_delivery,container,false);
        // Caches the views that displaySelectedPlaceFromPlacePicker writes to later.
        button = v1.findViewById(R.id.button);
        botonPlacePicker = v1.findViewById(R.id.btnPlacePicker);

        txtad1 = v1.findViewById(R.id.txtAd1);
        txtciudad = v1.findViewById(R.id.txtCity);
        txtestado = v1.findViewById(R.id.txtState);
        txtzip = v1.findViewById(R.id.txtZip);

        txtlatitude = v1.findViewById(R.id.txtLatitude);
        txtlongitude = v1.findViewById(R.id.txtLongitude);


        // Starts the picker from the fragment so the result goes to this fragment's
        // onActivityResult; any exception while building the intent is shown as a toast and the
        // picker does not open.
        botonPlacePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                try {
                    Intent intent = builder.build(getActivity());
                    startActivityForResult(intent, REQUEST_CODE_PLACEPICKER);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the root v1 and not the clicked v, because SendData finds every field by
                // id under it.
                SendData(v1);
            }
        });



        // Read each time the view is created, so the id used for sending is the one stored when
        // the form was opened.
        SharedPreferences preferences = getActivity().getSharedPreferences(MISDATOS, Context.MODE_PRIVATE);
        //para obtener los datos se usa
        user_id = preferences.getString("id_usuario", "por_defecto@email.com");
        return v1;
    }

    /**
     * Clears the login flag and deletes stored users before opening LoginActivity.
     */
    private void logoutUser() {
        session.setLogin(false);
        db.deleteUsers();

        // Launching the login activity
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Forwards the uri only when a listener is set; onDetach clears it, so calls after detaching
     * do nothing.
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
        // Drops the host reference so the detached activity is not held.
        mListener = null;
    }


    /**
     * Callback through which onButtonPressed passes a uri to the listener.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}

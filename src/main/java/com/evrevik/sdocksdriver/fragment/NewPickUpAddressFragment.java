/*
 * Collects a new pickup address from a form, which can be pre-filled from a place picker and
 * reverse geocoding, and posts it to a remote endpoint with Volley. onCreateView caches the form
 * fields and reads the user id from the MisDatos preferences; the save button calls SendData,
 * which checks the required fields and sends every form value as a POST parameter. A numeric
 * response is taken as the new address id and is saved, with a readable summary, in the ON_DEMAND
 * preferences, and OnDemandFragment2 is then added to the frame container. The picker button
 * starts PlacePicker, whose result comes back through onActivityResult to fill the street, city,
 * state, zip and coordinates.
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
import androidx.fragment.app.FragmentTransaction;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class NewPickUpAddressFragment extends Fragment {

    /**
     * Endpoint that receives the POST built in SendData; its response body is read as the new
     * address id.
     */
    private static final String URL = "https://addresses.example/sdocks/android_addresses_api/new_address_ondemand.php";
    /**
     * Keys of the POST parameters built in getParams; the server reads each form value under these
     * names, so renaming one changes the request.
     */
    public static final String USER="user";
    public static final String CIA="cia";
    public static final String FN="fn";
    public static final String LN="ln";
    public static final String AD1="ad1";
    public static final String AD2="ad2";
    public static final String TYPE="type";
    public static final String CITY="city";
    public static final String STATE="state";
    public static final String ZIP="zip";
    public static final String PHONE="phone";
    public static final String EXT="ext";
    public static final String FROMTO="fromto";
    public static final String LAT="latitud";
    public static final String LON="longitud";
    /**
     * Modal dialog shown while the request is pending; both Volley listeners dismiss it.
     */
    ProgressDialog progreso;
    /**
     * Read from preferences in onCreateView and sent as the user parameter; it stays null if
     * SendData runs before the view is created.
     */
    private String user_id;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;

    private String mParam2;


    /**
     * Preferences file holding the logged-in user's id under id_usuario.
     */
    public static String MISDATOS = "MisDatos";


    private OnFragmentInteractionListener mListener;
    private static final String TAG = MainActivityDriver.class.getSimpleName();
    private Button button;
    private EditText txtad1;
    private ProgressDialog loading;
    private SessionManager session;
    private SQLiteHandler db;
    private SharedPreferences mPref;

    /**
     * Preferences file where a successful save stores PICKUP_ADDRESS and PICKUP_ADDRESS_COMPLETA.
     */
    private static final String PREF_NAME = "ON_DEMAND";


    /**
     * Passed to startActivityForResult and checked in onActivityResult, so only the picker's
     * result fills the form.
     */
    private final int REQUEST_CODE_PLACEPICKER = 1;
    private ImageButton botonPlacePicker;
    /**
     * Postal code from the last geocoded pick, or 00000 when none was returned.
     */
    private String zipcode;
    private EditText txtciudad;
    private EditText txtestado;
    private EditText txtzip;
    private EditText txtlatitude;
    private EditText txtlongitude;

    public NewPickUpAddressFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * a fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment NewPickUpAddressFragment.
     */
    public static NewPickUpAddressFragment newInstance(String param1, String param2) {
        // Stores both strings in the arguments Bundle, which onCreate reads back into mParam1 and
        // mParam2; arguments survive fragment recreation, unlike constructor parameters.
        NewPickUpAddressFragment fragment = new NewPickUpAddressFragment();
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
     * Reads every form field from the given root view, checks the required ones and posts them;
     * nothing is sent when that check fails.
     */
    public void SendData(final View view){
        // GUARDANDO DATOS EN VARIABLES DEL MODELO
        final EditText txtCia = view.findViewById(R.id.txtCia);
        final String cia = txtCia.getText().toString().trim();

        final EditText txtfn = view.findViewById(R.id.txtFn);
        final String fn = txtfn.getText().toString().trim();

        final EditText txtln = view.findViewById(R.id.txtLn);
        final String ln = txtln.getText().toString().trim();

        txtad1 = view.findViewById(R.id.txtAd1);
        final String ad1 = txtad1.getText().toString().trim();

        final EditText txtad2 = view.findViewById(R.id.txtAd2);
        final String ad2 = txtad2.getText().toString().trim();

        final EditText txtType = view.findViewById(R.id.txtType);
        final String type = txtType.getText().toString().trim();

        final EditText txtCity = view.findViewById(R.id.txtCity);
        final String city = txtCity.getText().toString().trim();

        final EditText txtState = view.findViewById(R.id.txtState);
        final String state = txtState.getText().toString().trim();

        final EditText txtZip = view.findViewById(R.id.txtZip);
        final String zip = txtZip.getText().toString().trim();

        final EditText txtPhone = view.findViewById(R.id.txtPhone);
        final String phone = txtPhone.getText().toString().trim();

        final EditText txtext = view.findViewById(R.id.txtExt);
        final String ext = txtext.getText().toString().trim();

        final EditText txtlat = view.findViewById(R.id.txtLatitude);
        final String latitud = txtlat.getText().toString().trim();

        final EditText txtlon = view.findViewById(R.id.txtLongitude);
        final String longitud = txtlon.getText().toString().trim();

        Switch fromtosw = view.findViewById(R.id.switch1);
        // The switch maps checked to 2 and unchecked to 1, so this initial value is always
        // overwritten; fromto2 is a final copy that the anonymous request can read.
        String fromto = "2";
        if(fromtosw.isChecked()){
            fromto = "2";
        }else {
            fromto = "1";
        }
        final String fromto2 = fromto;

        //Validando Campos
        if ((fn.isEmpty() || ln.isEmpty() || ad1.isEmpty()  || city.isEmpty() || state.isEmpty() || zip.isEmpty() || phone.isEmpty()) ){
            Toast.makeText(getActivity(),"Please, enter all required fields (*)!",Toast.LENGTH_LONG).show();
        }
        else {
            // Indeterminate dialog that blocks the form until one of the listeners dismisses it.
            progreso = ProgressDialog.show(getActivity(), "Creating New Address", "Please, wait...", true);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Dismissed before the activity check so the dialog closes even if the
                    // fragment was detached meanwhile; once detached, getActivity returns null and
                    // the rest is skipped.
                    progreso.dismiss();
                    if (getActivity() == null) return;
                    System.out.println(response);
                    // The raw response is shown whether or not it turns out to be an id.
                    Toast.makeText(getActivity(),response, Toast.LENGTH_LONG).show();

                    //introducirEnPreferencesOndemand
                    mPref = getActivity().getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
                    // The response body must be the new address id in decimal, e.g. "42", because
                    // it is parsed with Integer.parseInt before anything is stored.
                    SharedPreferences.Editor editor = mPref.edit();

                    //Guardar en Shared Preferences el ID de la direccion devuelto por el servidor
                    try {
                        editor.putInt("PICKUP_ADDRESS",
                                Integer.parseInt(response));
                    } catch (NumberFormatException e) {
                        // Returning here leaves the editor unapplied, so neither preference key is
                        // written.
                        return; // not an id: the toast above shows the answer, and the form stays
                    }

                    // Example: ad1 "Main St 12", empty ad2, type "Suite", zip "10001", city
                    // "Springfield", state "IL" give "Main St 12, , Suite---10001 Springfield,
                    // IL"; empty optional parts keep their separators.
                    String direccioncompleta = ad1+", "+ad2+", "+type+"---"+zip+" "+city+", "+state;

                    editor.putString("PICKUP_ADDRESS_COMPLETA", direccioncompleta);
                    Log.d("HOLA PERFIL", "USUARIO ON_DEMAND -response direccion: "+direccioncompleta);
                    // apply writes to disk asynchronously, but the in-memory preferences change at
                    // once, so the getInt below already sees the new id.
                    editor.apply();

                    Log.d("HOLA PERFIL", "USUARIO ON_DEMAND -pickupaddress: "+mPref.getInt("PICKUP_ADDRESS",0));



                    //FRAGMENT TRANSITION

                    Fragment newFragment = new OnDemandFragment2();
                    // add places OnDemandFragment2 in R.id.frame without removing this fragment,
                    // and no back stack entry is recorded.
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                    //Add the new fragment into the frame container
                    ft.add(R.id.frame, newFragment);
                    //Commit the transaction
                    ft.commit();

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any network or HTTP error is shown as the VolleyError text; no preferences
                    // change and the form keeps its values.
                    progreso.dismiss();
                    if (getActivity() == null) return;
                    Toast.makeText(getActivity(),error.toString(), Toast.LENGTH_LONG).show();
                }
            }){
                // Called by Volley when it encodes the request body; it uses the values captured
                // when the button was pressed, not the fields' current text.
                @Override
                protected Map<String, String> getParams() {
                    Log.d("HOLA PERFIL", "UID new address COMPROBADO DENTRO DE PARAMS "+user_id);
                    Map<String, String> params = new HashMap<>();
                    params.put(USER,user_id);
                    params.put(CIA,cia);
                    params.put(FN,fn);
                    params.put(LN,ln);
                    params.put(AD1,ad1);
                    params.put(AD2,ad2);
                    params.put(TYPE,type);
                    params.put(CITY,city);
                    params.put(STATE,state);
                    params.put(ZIP,zip);
                    params.put(PHONE,phone);
                    params.put(EXT,ext);
                    params.put(FROMTO,fromto2);
                    params.put(LAT,latitud);
                    params.put(LON,longitud);
                    return params;
                }

            };

            // A new queue is created for each send and stopped when its request finishes, so its
            // worker threads do not stay running.
            RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
            requestQueue.add(stringRequest);
            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());




        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // A cancelled picker or any other request code leaves the form untouched.
        if (requestCode == REQUEST_CODE_PLACEPICKER && resultCode == Activity.RESULT_OK){
            displaySelectedPlaceFromPlacePicker(data);
        }
    }
    //obtener detalles desde la informacion del Place Picker
    private void displaySelectedPlaceFromPlacePicker(Intent data){
        // Place name, address and coordinates are only logged; the form is filled from reverse
        // geocoding below.
        Place place = PlacePicker.getPlace(getActivity(), data);
        String placename = place.getName().toString();
        String address = place.getAddress().toString();
        String placeLatLng = place.getLatLng().toString();

        Log.d("LUGAR SELECCIONADO","LUGAR: "+placename);
        Log.d("LUGAR SELECCIONADO","LUGAR: "+address);
        Log.d("LUGAR SELECCIONADO","LUGAR: "+placeLatLng);


        Place select = PlacePicker.getPlace(getActivity(), data);
        Geocoder geocoder = new Geocoder(getActivity());

        try {
            // Asks the platform Geocoder for at most one address at the picked coordinates; a null
            // or empty list leaves every field unchanged.
            List<Address> addressList = geocoder.getFromLocation(select.getLatLng().latitude, select.getLatLng().longitude, 1);

            if (addressList != null && addressList.size() > 0) {
                Address direccion = addressList.get(0);
                // A missing street becomes an empty string instead of the text "null".
                String street = Objects.toString(direccion.getThoroughfare(), "");
                String numero;
                try {
                    // A null house number throws here and is caught, leaving s/n as the number.
                    numero = direccion.getSubThoroughfare().toString();
                }
                catch (Throwable t) {
                    //Log it
                    t.printStackTrace();
                    Log.d("LUGAR SELECCIONADO","LUGAR: "+"NUMERO NO ENTREGADO> "+direccion.getSubThoroughfare());
                    numero="s/n";
                }
                String city = Objects.toString(direccion.getLocality(), "");
                String state = Objects.toString(direccion.getAdminArea(), "");
                // Null, empty or the literal text "null" all fall back to 00000, so the required
                // zip field is never left blank.
                if ((direccion.getPostalCode() == null || direccion.getPostalCode().isEmpty() || direccion.getPostalCode().equals("null") )) {
                    zipcode = "00000";
                }
                else{
                    zipcode = direccion.getPostalCode().toString();
                }
                // Coordinates come from the geocoded address, not from the picked place.
                String latitud = String.valueOf(direccion.getLatitude());
                String longitud = String.valueOf(direccion.getLongitude());

                Log.d("LUGAR SELECCIONADO","LUGAR: "+"calle-> "+street);
                Log.d("LUGAR SELECCIONADO","LUGAR: "+"numero-> "+numero);
                Log.d("LUGAR SELECCIONADO","LUGAR: "+"ciudad-> "+city);
                Log.d("LUGAR SELECCIONADO","LUGAR: "+"estado-> "+state);
                Log.d("LUGAR SELECCIONADO","LUGAR: "+"zip-> "+zipcode);
                Log.d("LUGAR SELECCIONADO","LUGAR: "+"latitud-> "+latitud);
                Log.d("LUGAR SELECCIONADO","LUGAR: "+"longitud-> "+longitud);



                //settear los campos del fragment con la info del place picker
                txtad1.setText(street+" "+numero);
                // The first address line, set just above, is street then number, e.g. "Main St"
                // and "12" give "Main St 12"; these fields share ids with the ones SendData reads,
                // so a later save sends the geocoded values.
                txtciudad.setText(city);
                txtestado.setText(state);
                txtzip.setText(zipcode);
                txtlatitude.setText(latitud);
                txtlongitude.setText(longitud);



            }

        } catch (IOException e) {
            // A geocoder I/O failure only shows a toast, and the fields keep their previous
            // values.
            e.printStackTrace();
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
        }

        //select está aportando las coordenadas

    }

    /**
     * Expects an object whose result array holds a user record at index 0; a missing key or
     * malformed text throws JSONException, which is printed, and the parsed values stay in local
     * variables.
     */
    private void showJSON(String response){
        String name="";
        String email="";
        String nombre="";
        String apellidos="";
        String celular="";
        String imagen="";
        String id_usuario="";

        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray result = jsonObject.getJSONArray("result");
            JSONObject userData = result.getJSONObject(0);
            name = userData.getString("name");
            email = userData.getString("email");
            nombre = userData.getString("nombre");
            apellidos = userData.getString("apellidos");
            celular = userData.getString("celular");
            imagen = userData.getString("imagen");
            id_usuario = userData.getString("id_user");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_new_addresses, container, false);

        //VARIABLES AL MOSTRAR VISTA

        button = view.findViewById(R.id.button);
        // The views cached here are the ones displaySelectedPlaceFromPlacePicker fills; SendData
        // looks them up again by id.
        botonPlacePicker = view.findViewById(R.id.btnPlacePicker);
        txtad1 = view.findViewById(R.id.txtAd1);
        txtciudad = view.findViewById(R.id.txtCity);
        txtestado = view.findViewById(R.id.txtState);
        txtzip = view.findViewById(R.id.txtZip);
        txtlatitude = view.findViewById(R.id.txtLatitude);
        txtlongitude = view.findViewById(R.id.txtLongitude);



        botonPlacePicker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                try{
                    // Building the picker intent can throw, for example when Google Play services
                    // are unavailable; the error is then shown as a toast instead of starting the
                    // picker.
                    Intent i= builder.build(getActivity());
                    startActivityForResult(i,REQUEST_CODE_PLACEPICKER);
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                }

            }

        });


        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes the inflated root so SendData can find the form fields by id.
                SendData(view);
            }
        });
        //SACANDO USERID PARA USARLO EN ENVIAR LOS DATOS
        SharedPreferences prefDatos = getActivity().getSharedPreferences(MISDATOS,
                Context.MODE_PRIVATE);

        // Read once when the view is created; if no id is stored, the fallback string is sent as
        // the user id.
        user_id = prefDatos.getString("id_usuario","por_defecto@email.com");


        return view;
    }



    /**
     * Clears the login flag and the locally stored users, then opens the login screen.
     */
    private void logoutUser() {
        session.setLogin(false);

        db.deleteUsers();

        // Launching the login activity


        startActivity(new Intent(getActivity(), LoginActivity.class));

    }

    /**
     * Forwards the URI to the host listener only when one is set.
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
        // Drops the listener so the detached fragment keeps no reference to its host.
        mListener = null;
    }

    /**
     * Callback for passing interaction events from this fragment
     * to its host.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}

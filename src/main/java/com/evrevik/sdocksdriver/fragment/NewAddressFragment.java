/*
 * Shows a form for creating a new address and sends it to a server. The place-picker button opens
 * Google's place picker; the chosen place's coordinates are reverse-geocoded, and the result fills
 * the street, city, state, zip and coordinate fields. The submit button checks the required
 * fields, then POSTs every field plus the stored user id as form parameters through Volley. On
 * success it opens MainActivityDriver. onCreateView must run first, because it binds the EditText
 * fields the place handler writes into and reads user_id, which getParams sends later.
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
import com.evrevik.sdocksdriver.helper.SessionManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewAddressFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Progress dialog for the POST in flight; SendData creates it and both the success and error
     * listeners dismiss it.
     */
    ProgressDialog progreso;
    private String mParam1;
    private String mParam2;

    private static final String TAG = MainActivityDriver.class.getSimpleName();

    private OnFragmentInteractionListener mListener;
    /**
     * Read from SharedPreferences in onCreateView and sent as the "user" form field when Volley
     * builds the request body.
     */
    private String user_id;
    public static String MISDATOS = "MisDatos";
    private SessionManager session;
    /**
     * Postal code from the last geocoded place, or "00000" when the geocoder returned none.
     */
    private  String zipcode;
    private ImageButton botonPlacePicker;
    /**
     * onActivityResult matches this code to tell the place picker's result from other results.
     */
    private final int REQUEST_CODE_PLACEPICKER = 1;
    /**
     * Bound in onCreateView; displaySelectedPlaceFromPlacePicker writes into them, so a pick
     * result must not arrive before the view exists.
     */
    private EditText txtad1, txtciudad, txtestado, txtzip, txtlatitude, txtlongitude;
    private ProgressDialog loading;
    private Button button;

    public NewAddressFragment() {
        // Required empty public constructor
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment NewAddressFragment.
     */
    public static NewAddressFragment newInstance(String param1, String param2) {
        NewAddressFragment fragment = new NewAddressFragment();
        // The framework keeps the arguments bundle across fragment re-creation, which is why
        // onCreate reads the two values back from getArguments.
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the no-arg constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }


    /**
     * Endpoint for the POST; the constants that follow are the form field names getParams puts in
     * the request body.
     */
    private static final String URL = "https://api.example/sdocks/android_addresses_api/new_address.php";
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
    public static final String FROMTO = "fromto";
    public static final String LAT = "latitud";
    public static final String LON = "longitud";

    /**
     * Reads and trims every form field from the fragment's root view, then either shows a toast or
     * sends the request. The values are captured as final locals so the anonymous request can
     * still read them when Volley later calls getParams. Company, second address line, type,
     * extension and coordinates are optional and go out as empty strings when blank.
     */
    public void SendData(final View view) {

        final String cialoc = ((EditText)view.findViewById(R.id.txtCia)).getText().toString().trim();
        final String fnloc = ((EditText)view.findViewById(R.id.txtFn)).getText().toString().trim();
        final String lnloc = ((EditText)view.findViewById(R.id.txtLn)).getText().toString().trim();
        // Re-binds txtad1 to the same view that onCreateView found, so the street value read next
        // matches what the place picker filled in.
        txtad1 = view.findViewById(R.id.txtAd1);
        final String ad1 = txtad1.getText().toString().trim();
        final String ad2 = ((EditText)view.findViewById(R.id.txtAd2)).getText().toString().trim();
        final String typeloc = ((EditText)view.findViewById(R.id.txtType)).getText().toString().trim();
        final String cityloc = ((EditText)view.findViewById(R.id.txtCity)).getText().toString().trim();
        final String stateloc = ((EditText)view.findViewById(R.id.txtState)).getText().toString().trim();
        final String zploc = ((EditText)view.findViewById(R.id.txtZip)).getText().toString().trim();
        final String phoneloc = ((EditText)view.findViewById(R.id.txtPhone)).getText().toString().trim();
        final String extloc = ((EditText)view.findViewById(R.id.txtExt)).getText().toString().trim();
        final String latloc = ((EditText)view.findViewById(R.id.txtLatitude)).getText().toString().trim();
        final String lonloc = ((EditText)view.findViewById(R.id.txtLongitude)).getText().toString().trim();
        Switch switch1 = view.findViewById(R.id.switch1);
        // "2" when the switch is on, "1" otherwise
        final String fromtoloc = switch1.isChecked() ? "2" : "1";




        // Any blank required field stops the submission; for example, an empty phone gives the
        // toast and no request is sent.
        if (fnloc.isEmpty() || lnloc.isEmpty() || ad1.isEmpty() || cityloc.isEmpty() || stateloc.isEmpty() || zploc.isEmpty() || phoneloc.isEmpty()) {
            Toast.makeText(getActivity(),"Please, enter all required fields (*)!", Toast.LENGTH_LONG).show();
        } else {
            // An indeterminate dialog stays up until one of the two listeners below dismisses it.
            progreso = ProgressDialog.show(getActivity(), "Creating New Address", "Please, wait...", true);
            StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The dialog is dismissed before the activity check, so it is removed even
                    // when the fragment has been detached; getActivity() is null then, and the
                    // early return avoids a Toast or Intent with no context.
                    progreso.dismiss();
                    if (getActivity() == null) return;
                    System.out.println(response);
                    Log.d("ad", "RESPUESTA JSON"+response);
                    // Volley sends non-success status codes to the error listener, so reaching
                    // this point means success; the raw body is shown as-is before switching to
                    // the main screen.
                    Toast.makeText(getActivity(), response, Toast.LENGTH_LONG).show();

                    Intent
                            intent = new Intent(getActivity(), MainActivityDriver.class);
                    startActivity(intent);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progreso.dismiss();
                    if (getActivity() == null) return;
                    Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                }
            }) {
                // Volley calls this when it builds the form-encoded body, so user_id is read at
                // send time, not when the button was pressed.
                @Override
                protected Map<String, String> getParams() { //AQUI SE MANDARIAN LOS VALORES PARA ENVIAR JSON
                    Log.d("HOLA PERFIL", "UID new address COMPROBADO DENTRO DE PARAMS " + user_id);
                    Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put(USER, user_id);
                    parameters.put(CIA, cialoc);
                    parameters.put(FN, fnloc);
                    parameters.put(LN, lnloc);
                    parameters.put(AD1, ad1);
                    parameters.put(AD2, ad2);
                    parameters.put(TYPE, typeloc);
                    parameters.put(CITY, cityloc);
                    parameters.put(STATE, stateloc);
                    parameters.put(ZIP, zploc);
                    parameters.put(PHONE, phoneloc);
                    parameters.put(EXT, extloc);
                    parameters.put(FROMTO, fromtoloc);
                    parameters.put(LAT, latloc);
                    parameters.put(LON, lonloc);

                    return parameters;

                }
            };

            // Each submission gets its own queue, and the finished listener stops that queue once
            // its single request completes, so its dispatcher threads do not stay alive.
            RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
            requestQueue.add(request);
            requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        }
    }

    /**
     * Only a confirmed pick from the place picker is handled; a cancelled pick or any other
     * request code leaves the form unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PLACEPICKER && resultCode == Activity.RESULT_OK) {
            displaySelectedPlaceFromPlacePicker(data);
        }
    }
    /**
     * Gets the picked Place, reverse-geocodes its latitude and longitude asking for at most one
     * result, and copies the parts of that address into the form fields.
     */
    private void displaySelectedPlaceFromPlacePicker(Intent intent) {
        Place place = PlacePicker.getPlace(getActivity(), intent);
        Log.d("LUGAR SELECCIONADO","ESTOY EN: displaySelectedPlaceFromPlacePicker-> ");
        String placeName = place.getName().toString();
        String placeAddress = place.getAddress().toString();
        String placeLatLng = place.getLatLng().toString();
        Log.d("LUGAR SELECCIONADO","LUGAR: "+placeName );
        Log.d("LUGAR SELECCIONADO","LUGAR: "+placeAddress );
        Log.d("LUGAR SELECCIONADO","LUGAR: "+placeLatLng );

        String city = "";
        String state = "";
        String calle = "";
        String numero = "";
        String lat, lng;
        PlacePicker.getPlace(getActivity(), intent);

        // getFromLocation may need network access and throws IOException when the lookup fails;
        // the catch below reports it with a toast.
        Geocoder geocoder = new Geocoder(getActivity());
        List<Address> addressList;
        try {
            Log.d("LUGAR SELECCIONADO","ESTOY EN: displaySelectedPlaceFromPlacePicker try-> ");
            addressList = geocoder.getFromLocation(place.getLatLng().latitude, place.getLatLng().longitude, 1);
            // A null or empty result leaves every field as it was.
            if (addressList != null && addressList.size() > 0) {
                Address address1 = addressList.get(0);
                // Objects.toString with a default turns a missing thoroughfare into "" instead of
                // the text "null".
                calle = Objects.toString(address1.getThoroughfare(), "");
                Log.d("LUGAR SELECCIONADO","ESTOY EN: displaySelectedPlaceFromPlacePicker try street -> "+calle);



                // getSubThoroughfare() returns null when the address has no street number; calling
                // toString() on it then throws, and the catch puts "s/n" in its place.
                try {
                    numero = address1.getSubThoroughfare().toString();


                }catch (Throwable t){
                    t.printStackTrace();
                    Log.d("LUGAR SELECCIONADO","LUGAR: NUMERO NO ENTREGADO> "+address1.getSubThoroughfare());
                    numero = "s/n";
                }
                city = Objects.toString(address1.getLocality(), "");

                state = Objects.toString(address1.getAdminArea(), "");

                // The zip is rejected when it is null, empty or the literal text "null", and
                // "00000" is used instead.
                if (address1.getPostalCode() != null && !address1.getPostalCode().isEmpty() && !address1.getPostalCode().equals("null")){
                    zipcode = address1.getPostalCode().toString();

                }else {
                    zipcode = "00000";
                }
                // The coordinates come from the geocoded Address, not from place.getLatLng(), so
                // they describe the address that was found.
                lat = String.valueOf(address1.getLatitude());
                lng = String.valueOf(address1.getLongitude());
                Log.d("LUGAR SELECCIONADO","LUGAR: "+"calle-> "+calle );
                Log.d("LUGAR SELECCIONADO","LUGAR: "+"numero-> "+numero );

                Log.d("LUGAR SELECCIONADO","LUGAR: "+"ciudad-> "+city );
                Log.d("LUGAR SELECCIONADO","LUGAR: "+"estado-> "+state );
                Log.d("LUGAR SELECCIONADO","LUGAR: "+"zip-> "+zipcode );
                Log.d("LUGAR SELECCIONADO","LUGAR: "+"latitud-> "+lat );
                Log.d("LUGAR SELECCIONADO","LUGAR: "+"longitud-> "+lng );



                // Adding a String, a char and a String gives the street followed by the number;
                // for example "Main St" and "12" give "Main St 12", and an empty street gives "
                // 12".
                txtad1.setText(calle+' '+numero);
                txtciudad.setText(city);
                txtestado.setText(state);
                txtzip.setText(zipcode);
                txtlatitude.setText(lat);
                txtlongitude.setText(lng);

            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    private static final String JSON_ARRAY = "result";

    private static final String USER_IMAGE = "imagen";
    private static final String USER_PHONE = "celular";
    private static final String USER_NAME = "nombre";
    private static final String USER_LNAME = "apellidos";

    private static final String USER_EMAIL = "email";
    private static final String USER_ID="id_user";
    private static final String USERNAME="name";

    /**
     * Parses a response whose "result" array holds user objects and reads the seven named string
     * fields of the first one.
     */
    private void showJSON(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray result = jsonObject.getJSONArray(JSON_ARRAY);

            // An empty "result" array or a missing key throws JSONException, which the catch below
            // prints.
            JSONObject userData = result.getJSONObject(0);
            String username = userData.getString(USERNAME);
            String email = userData.getString(USER_EMAIL);
            String nombre = userData.getString(USER_NAME);
            String apellidos = userData.getString(USER_LNAME);
            String phone = userData.getString(USER_PHONE);
            String img = userData.getString(USER_IMAGE);
            String id = userData.getString(USER_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the form, binds the fields the place handler fills, wires the picker and submit
        // buttons, and loads the stored user id.
        final View view = inflater.inflate(R.layout.fragment_new_addresses, container, false);
        button = view.findViewById(R.id.button);
        botonPlacePicker = view.findViewById(R.id.btnPlacePicker);
        Log.d("LUGAR SELECCIONADO","ESTOY EN: ONCREATE NEW ADDRESS-> ");
        txtad1 = view.findViewById(R.id.txtAd1);
        txtciudad = view.findViewById(R.id.txtCity);
        txtestado = view.findViewById(R.id.txtState);
        txtzip = view.findViewById(R.id.txtZip);
        txtlatitude = view.findViewById(R.id.txtLatitude);
        txtlongitude = view.findViewById(R.id.txtLongitude);

        botonPlacePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Building the picker intent can throw when Google Play services is missing or out
                // of date; the catch reports this with a toast instead of opening the picker.
                PlacePicker.IntentBuilder intentBuilder =
                        new PlacePicker.IntentBuilder();
                Intent intent = null;
                try {
                    intent = intentBuilder.build(getActivity());
                    startActivityForResult(intent, REQUEST_CODE_PLACEPICKER);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // Passes the fragment's root view, not the clicked button, because SendData looks
                // up every form field by id inside it.
                SendData(view);
            }
        });
        // The user id is stored under "id_usuario" in the "MisDatos" preferences; if that key is
        // absent, the given default string is used.
        SharedPreferences prefs = getActivity().getSharedPreferences(MISDATOS, Context.MODE_PRIVATE);
        user_id=prefs.getString("id_usuario","por_defecto@email.com");
        return view;
    }
    /**
     * Marks the session as logged out before opening LoginActivity.
     */
    private void logoutUser() {
        session.setLogin(false);

        // Launching the login activity
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }
    /**
     * Forwards the URI only when a listener is set.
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

    /**
     * Clears the listener so the detached fragment no longer holds a reference to its former host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}

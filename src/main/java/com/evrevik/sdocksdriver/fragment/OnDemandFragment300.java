/*
 * Shows the final confirmation screen for an "as soon as possible" on-demand delivery, built from
 * values earlier screens saved in the ON_DEMAND preferences. onCreateView reads those values,
 * fills the from, to, type and price labels, and starts a profile lookup through getPerfil and
 * showJSON. SendData posts the order to the backend; Volley calls getParams only when it builds
 * the request body, so the preferences are read again at send time. getAddressesFromDB loads the
 * user's saved addresses on a background thread into the shared addresses list and then refreshes
 * the adapter on the main thread. Each network call makes its own Volley queue and stops it once
 * its request finishes.
 */
package com.evrevik.sdocksdriver.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evrevik.sdocksdriver.R;
import com.evrevik.sdocksdriver.activity.AddressOnDemand2;
import com.evrevik.sdocksdriver.activity.AddressesAdapterOnDemand2;
import com.evrevik.sdocksdriver.activity.LoginActivity;
import com.evrevik.sdocksdriver.activity.MainActivityDriver;
import com.evrevik.sdocksdriver.helper.SQLiteHandler;
import com.evrevik.sdocksdriver.helper.SessionManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the confirmation view; the confirm button stacks SdocksFragment on top of it, and SendData
 * submits the order over HTTP.
 */
public class OnDemandFragment300 extends Fragment {

    private static final String URL = "https://backend.example/sdocks/android_addresses_api/new_on_demand_asap.php";
    private static final String URL_COORDENADAS = "https://backend.example/sdocks/android_addresses_api/get_coordenadas.php";
    /**
     * Name of the preferences file that holds the logged-in user's id under the key id_usuario.
     */
    public static String MISDATOS = "MisDatos";
    private RecyclerView recyclerView;
    private AddressesAdapterOnDemand2 adapter;
    /**
     * Filled from the background thread in getAddressesFromDB, so it has to be non-null before
     * that method runs.
     */
    public List<AddressOnDemand2> addresses;

    Calendar calendar;
    SimpleDateFormat simpledateformat;
    private String user_id;

    private TextView from, to, type, price;
    private Button btn_confirm;
    /**
     * Handle to the ON_DEMAND preferences; both onCreateView and getParams reassign it before they
     * read from it.
     */
    private SharedPreferences mPref;

    private static final String PREF_NAME = "ON_DEMAND";
    /**
     * Blocking dialog shown by SendData; both Volley listeners dismiss it, so neither a success
     * nor an error leaves it on screen.
     */
    ProgressDialog progreso;

    // ProgressDialog para ser mostrado en las conexiones con el servidor
    private ProgressDialog loading;
    //objeto para la creacion de la DB
    private SQLiteHandler db;

    private SessionManager session;

    /**
     * These constants are the POST field names that SendData uses; the string values, not the
     * constant names, are what the server receives.
     */
    public static final String CLIENT_ONDEMAND = "client_ondemand";
    public static final String FROM_ONDEMAND = "from_ondemand";
    public static final String TO_ONDEMAND = "to_ondemand";
    public static final String NUMBER_PACKAGES = "number_packages";
    public static final String OVERSIZE_PACKAGES = "oversize_packages";
    /**
     * The key that goes on the wire is the literal "total_weigth" exactly as written here.
     */
    public static final String TOTAL_WEIGHT = "total_weigth";
    public static final String TYPE_TRANSPORT = "type_transport";
    public static final String VALUE_ONDEMAND = "value_ondemand";
    public static final String PICKUP = "pickup";
    public static final String DELIVERY = "delivery";
    public static final String TYPE = "type";

    public static final String REFERENCE = "reference";

    private GridLayoutManager gridLayout;

    private Button btnSchedule;

    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public OnDemandFragment300() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment OnDemandFragment300.
     */
    public static OnDemandFragment300 newInstance(String param1, String param2) {
        // Stores the arguments in a Bundle, not in fields, so the framework can restore them when
        // it recreates the fragment.
        OnDemandFragment300 fragment = new OnDemandFragment300();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment made with the empty constructor has no arguments, so both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);

        }

    }

    private static final String TAG = MainActivityDriver.class.getSimpleName();

    /**
     * Parses the profile response and reads each user field from the first element of "result".
     */
    private void showJSON(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // getJSONArray throws JSONException when "result" is missing or is not an array; the
            // catch below logs it and nothing else happens.
            JSONArray result = jsonObject.getJSONArray("result");

            // An empty "result" array makes this throw, so an unknown user id ends here without
            // any visible error.
            JSONObject userData = result.getJSONObject(0);

            // getString throws on a missing key, so these calls fail on the first absent field;
            // the values they return are not stored.
            userData.getString("name");
            userData.getString("email");
            userData.getString("nombre");
            userData.getString("apellidos");
            userData.getString("celular");
            userData.getString("imagen");
            userData.getString("id_user");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the layout, restores the order summary from preferences, starts the profile request
     * and wires the confirm button.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_ondemand300, container, false);

        from = v.findViewById(R.id.txt_from);
        to = v.findViewById(R.id.txt_to);
        type = v.findViewById(R.id.txt_type);
        price = v.findViewById(R.id.txt_price);
        btn_confirm = v.findViewById(R.id.btn_confirm);


        // Keys written by earlier steps of the on-demand flow; a missing string key returns the
        // placeholder default shown below.
        mPref = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: " + "USUARIO ESTOY EN 5");
        String usuario = mPref.getString("USUARIO", "por_defecto@email.com");
        // Address ids are stored as ints and default to 0 when absent, which getPerfil only logs.
        int pickupAddress = mPref.getInt("PICKUP_ADDRESS", 0);
        int deliveryAddress= mPref.getInt("DELIVERY_ADDRESS", 0);
        String number = mPref.getString("NUMBER", "por_defecto@email.com");
        String oversize = mPref.getString("OVERSIZE", "por_defecto@email.com");
        String weight = mPref.getString("WEIGHT", "por_defecto@email.com");
        String vehicle = mPref.getString("VEHICLE", "por_defecto@email.com");
        String value = mPref.getString("VALUE", "por_defecto@email.com");
        String pickupDate = mPref.getString("PICKUP_DATE", "por_defecto@email.com");
        String pickupTime = mPref.getString("PICKUP_TIME", "por_defecto@email.com");
        String deliveryDate = mPref.getString("DELIVERY_DATE", "por_defecto@email.com");
        String deliveryTime = mPref.getString("DELIVERY_TIME", "por_defecto@email.com");
        String delivery_address_completa = mPref.getString("DELIVERY_ADDRESS_COMPLETA", "por_defecto@email.com");
        String pickup_address_completa = mPref.getString("PICKUP_ADDRESS_COMPLETA", "por_defecto@email.com");
        String precio = mPref.getString("PRICE", "por_defecto@email.com");

        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND300: " + "USUARIO "+usuario);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND300: " + "PICKUP "+pickupAddress);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND300: " + "DELIVERY "+deliveryAddress);

        // user_id has to be set before getPerfil runs, because getPerfil puts it into the request
        // URL.
        SharedPreferences shared = getActivity().getSharedPreferences(MISDATOS, Context.MODE_PRIVATE);
        user_id = shared.getString("id_usuario", "por_defecto@email.com");

        getPerfil(pickupAddress, deliveryAddress);

        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND300: " + "NUMBER "+number);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND300: " + "OVERSIZE "+ oversize);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND300: " + "WEIGHT "+weight);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND300: " + "VEHICLE "+vehicle);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND300: " + "VALUE "+value);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND300: " + "PICKTDATE "+pickupDate);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND300: " + "PICKTTIME "+pickupTime);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND300: " + "DELDATE "+deliveryDate);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND300: " + "DELTIME "+deliveryTime);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND300: " + "PICKUP COMPLETA "+pickup_address_completa);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND300: " + "DELIVERY COMPLETA "+delivery_address_completa);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND300: " + "PRECIO "+precio);


        from.setText("FROM: "+pickup_address_completa);
        to.setText("TO: "+delivery_address_completa);
        type.setText("Type: AS SOON AS POSSIBLE");
        // The stored price string is inserted as it is; a saved "25.50" shows as "Price: $25.50
        // USD".
        price.setText("Price: $"+precio+" USD");

        btnSchedule = v.findViewById(R.id.btn_schedule);


        // Looks up the same view id a second time, so btn_confirm points to the same button as
        // before.
        btn_confirm = v.findViewById(R.id.btn_confirm);

        btn_confirm.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND300: " + "CLICK BOTON");
                Fragment fragment = new SdocksFragment();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Uses add rather than replace, so this fragment stays in R.id.frame beneath
                // SdocksFragment; no back-stack entry is recorded.
                fragmentTransaction.add(R.id.frame, fragment).commit();
            }
        });

        return v;
    }

    /**
     * Sends the ASAP order as form fields and, on success, starts MainActivityDriver.
     */
    public void SendData(View view) {

        // Indeterminate and non-cancelable because the last argument is true; only the Volley
        // listeners close it.
        progreso = ProgressDialog.show(getActivity(), "Creating New On Demand Appointment", "Please, wait...", true);

        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);
                        // Shows the raw server reply as the toast text, so whatever the server
                        // sends is what the user sees.
                        Toast.makeText(getActivity(), response, Toast.LENGTH_LONG).show();
                        progreso.dismiss();
                        // Starts MainActivityDriver only after a successful reply; on an error the
                        // user stays on this screen.
                        Intent intent = new Intent(getActivity(), MainActivityDriver.class);
                        startActivity(intent);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                        progreso.dismiss();
                    }
                }) {
            // Volley calls this while it builds the body, on its own thread, so the values sent
            // are whatever the preferences hold at that moment.
            @Override
            protected Map<String, String> getParams() {

                mPref = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: " + "USUARIO ESTOY EN 5");
                String usuario = mPref.getString("USUARIO", "por_defecto@email.com");
                // Address ids default to 0, which String.valueOf below sends as "0".
                int pickup_address = mPref.getInt("PICKUP_ADDRESS", 0);
                int delivery_address= mPref.getInt("DELIVERY_ADDRESS", 0);
                String number = mPref.getString("NUMBER", "por_defecto@email.com");
                String oversize = mPref.getString("OVERSIZE", "por_defecto@email.com");
                String weight = mPref.getString("WEIGHT", "por_defecto@email.com");
                String vehicle = mPref.getString("VEHICLE", "por_defecto@email.com");
                String value = mPref.getString("VALUE", "por_defecto@email.com");
                String pickupDate = mPref.getString("PICKUP_DATE", "por_defecto@email.com");
                String pickupTime = mPref.getString("PICKUP_TIME", "por_defecto@email.com");
                String deliveryDate = mPref.getString("DELIVERY_DATE", "por_defecto@email.com");
                String deliveryTime = mPref.getString("DELIVERY_TIME", "por_defecto@email.com");
                String delivery_address_completa = mPref.getString("DELIVERY_ADDRESS_COMPLETA", "por_defecto@email.com");
                String pickup_address_completa = mPref.getString("PICKUP_ADDRESS_COMPLETA", "por_defecto@email.com");

                Map<String, String> params = new HashMap<>();

                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "USUARIO "+usuario);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "PICKUP "+pickup_address);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "DELIVERY "+delivery_address);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "NUMBER "+number);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "OVERSIZE "+ oversize);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "WEIGHT "+weight);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "VEHICLE "+vehicle);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "VALUE "+value);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "PICKTDATE "+pickupDate);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "PICKTTIME "+pickupTime);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "DELDATE "+deliveryDate);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "DELTIME "+deliveryTime);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "PICKUP COMPLETA "+pickup_address_completa);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "DELIVERY COMPLETA "+delivery_address_completa);

                //obtenemos la hora/fecha del sistema
                calendar = Calendar.getInstance();
                // SimpleDateFormat uses the device's default time zone and locale; this pattern
                // gives a 19-character string with a 24-hour clock.
                simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String pickteDate = simpledateformat.format(calendar.getTime());
                //insertar en la base de datos remota la hora/fecha agregada
                String picktDate_completa = pickteDate;

                // Pickup and delivery get the same current timestamp; the PICKUP_DATE and
                // DELIVERY_DATE values read above are logged but not sent.
                String deliveryDate_completa = pickteDate;


                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: PICKTDATE completa " + picktDate_completa);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: DELIVERYDATE completa " + deliveryDate_completa);


                params.put(CLIENT_ONDEMAND, usuario);
                params.put(FROM_ONDEMAND, String.valueOf(pickup_address));
                params.put(TO_ONDEMAND, String.valueOf(delivery_address));
                params.put(NUMBER_PACKAGES, number);
                params.put(OVERSIZE_PACKAGES, oversize);
                params.put(TOTAL_WEIGHT, weight);
                params.put(TYPE_TRANSPORT, vehicle);
                params.put(VALUE_ONDEMAND, value);
                params.put(PICKUP, picktDate_completa);
                params.put(DELIVERY, deliveryDate_completa);
                // The order type is always the literal "ASAP", whatever is in preferences.
                params.put(TYPE, "ASAP");


                return params;
            }
        };


        // A new queue is made per call; the finished-listener stops it after its single request
        // completes, so its worker threads do not linger.
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        requestQueue.add(stringRequest);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
    }

    /**
     * Loads every saved address of user_id from the backend into addresses, then tells adapter to
     * redraw.
     */
    private void getAddressesFromDB(final int toId){
        Log.d("HOLA PERFIL", "ESTOY AQUI 758: " + user_id);
        AsyncTask<Integer, Void, Void> addressesFromDB = new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... integers) {

                // The network call runs in doInBackground because OkHttp's execute blocks the
                // calling thread.
                Log.d("HOLA PERFIL", "UID REGISTRADO ANTES DE CARGAR REECYCLER: " + user_id);
                OkHttpClient okHttpClient = new OkHttpClient();
                // user_id is concatenated into the query string without URL encoding.
                Request request = new Request.Builder()
                        .url("https://backend.example/sdocks/android_addresses_api/direcciones_todas_to.php?id="+user_id)
                        .build();
                try {
                    okhttp3.Response response = okHttpClient.newCall(request).execute();
                    // body().string() reads the whole reply into memory; if it is not a JSON
                    // array, JSONException stops the load.
                    JSONArray jsonArray = new JSONArray(response.body().string());
                    // An exception part-way through leaves the addresses already added in the
                    // list, because the catch blocks do not remove them.
                    for (int i = 0; i<jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        Log.d("HOLA ADDRESSES", "DIRECCION LEIDA to: " + i);

                        // Argument order follows the AddressOnDemand2 constructor; getInt throws
                        // if id_address or fromto is not numeric.
                        AddressOnDemand2 address = new AddressOnDemand2(

                                jsonObject.getInt("id_address"),
                                jsonObject.getString("address_image"),
                                jsonObject.getString("cia"),
                                jsonObject.getString("fn"),
                                jsonObject.getString("ln"),
                                jsonObject.getString("ad1"),
                                jsonObject.getString("ad2"),
                                jsonObject.getString("type"),
                                jsonObject.getString("city"),
                                jsonObject.getString("state"),
                                jsonObject.getString("zip"),
                                jsonObject.getString("phone"),
                                jsonObject.getString("ext"),
                                jsonObject.getInt("fromto"),
                                jsonObject.getString("user")
                        );

                        // The list is changed off the main thread; the adapter is only told about
                        // it later in onPostExecute.
                        addresses.add(address);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread after doInBackground returns, including when it returned
                // after a caught exception.
                adapter.notifyDataSetChanged();
            }
        };
        addressesFromDB.execute(toId);
    }

    /**
     * Marks the session as logged out and deletes the users stored in SQLite before opening the
     * login screen; session and db have to be set first.
     */
    private void logoutUser() {
        session.setLogin(false);

        db.deleteUsers();

        // Launching the login activity
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Fetches the user's profile by user_id and hands a successful reply to showJSON; the two
     * address ids are only logged.
     */
    private void getPerfil(int pickupAddress, int deliveryAddress) {
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND275: " + "PICKUP coordenadas"+pickupAddress);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND275: " + "DELIVERY coordenadas "+deliveryAddress);
        String url = "https://backend.example/sdocks/android_login_api/get_user_perfil.php?id=" + user_id;
        StringRequest strReq = new StringRequest(com.android.volley.Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Called on the main thread; showJSON catches its own parsing errors, so a
                        // malformed body does not crash here.
                        showJSON(response);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The reply can arrive after the fragment has left its activity; without
                        // this check the Toast would get a null context.
                        if (getActivity() == null) return;
                        // String.valueOf turns a null error message into the text "null" instead
                        // of throwing.
                        Toast.makeText(getActivity(), String.valueOf(error.getMessage()),Toast.LENGTH_LONG).show();
                    }
                });


        // Stopped after its one request finishes, in the same way as the queue in SendData.
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        requestQueue.add(strReq);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
    }

    /**
     * Forwards the uri to the host only while a listener is set; otherwise the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Only calls the superclass, so mListener is not assigned here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the listener so the fragment keeps no reference to the detached host.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the uri passed to onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }
}

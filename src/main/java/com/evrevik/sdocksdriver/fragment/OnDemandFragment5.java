/*
 * Confirms an on-demand order built in earlier steps. onCreateView reads the order values from the
 * private "ON_DEMAND" SharedPreferences file, shows them in text views, and calls getData to check
 * the session and fetch the user profile. Pressing the confirm button calls SendData, which reads
 * the same preferences again and posts them as form fields through Volley; on success it shows the
 * server reply and starts MainActivityDriver. The same click adds a NewDeliveryAddressFragment
 * right away, without waiting for that reply. Each Volley call builds its own request queue and
 * stops it once its request finishes.
 */
package com.evrevik.sdocksdriver.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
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
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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
 * A simple {@link Fragment} subclass.
 * Use the {@link OnDemandFragment5#newInstance} factory method to
 * create an instance of this fragment.
 */
public class OnDemandFragment5 extends Fragment implements View.OnClickListener {

    /**
     * Name of the preferences file read by both onCreateView and getParams. Both read the same
     * keys, so the values shown and the values posted come from one store, though getParams reads
     * it again at send time.
     */
    private static final String PREF_NAME= "ON_DEMAND";
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String TAG = MainActivityDriver.class.getSimpleName();
    private String mParam1;
    private String mParam2;
    private SQLiteHandler db;
    private SessionManager session;
    /**
     * Dialog shown by getData while the profile request runs. It is dismissed in both the success
     * and the error callback.
     */
    private ProgressDialog loading;
    private GridLayoutManager gridLayout;
    private OnFragmentInteractionListener mListener;
    private RecyclerView recyclerView;
    private AddressesAdapterOnDemand2 adapter;
    /**
     * Filled from the background thread of getAddressesFromDB, so it must already hold a list
     * before that method runs.
     */
    public List<AddressOnDemand2> addresses;
    /**
     * Set by getData from the "uid" entry of the SQLite user details. It is appended to the
     * address URL in getAddressesFromDB.
     */
    private String user_id;
    private TextView txtpickaddress, txtdeladdress, txtnumber, txtoversize, txtweigth, txtvalue,
            txtpickupdate, txtpickuptime, txtdeliverydate, txtdeliverytime;
    private Button btnConfirm;
    /**
     * Endpoint that receives the POST built in SendData, with the body coming from getParams.
     */
    private static final String URL = "https://api.example/sdocks/android_addresses_api/new_on_demand.php";
    /**
     * Form field names for the POST body. getParams uses each one as a map key with the matching
     * preference value.
     */
    public static final String CLIENT_ONDEMAND = "client_ondemand";
    public static final String FROM_ONDEMAND = "from_ondemand";
    public static final String TO_ONDEMAND = "to_ondemand";
    public static final String NUMBER_PACKAGES = "number_packages";
    public static final String OVERSIZE_PACKAGES = "oversize_packages";
    public static final String TOTAL_WEIGHT = "total_weigth";
    public static final String TYPE_TRANSPORT = "type_transport";
    public static final String VALUE_ONDEMAND = "value_ondemand";
    public static final String PICKUP = "pickup";
    public static final String DELIVERY = "delivery";
    private SharedPreferences mPref;

    /**
     * Modal dialog shown by SendData. It is dismissed in the success callback and in the error
     * callback.
     */
    ProgressDialog progreso;

    public OnDemandFragment5() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment OnDemandFragment5.
     */
    public static OnDemandFragment5 newInstance(String param1, String param2) {
        // The two parameters go into the arguments bundle so they survive the fragment being
        // recreated. onCreate reads them back.
        OnDemandFragment5 fragment = new OnDemandFragment5();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was made with the empty constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Expects a JSON object whose "result" array holds the profile as its first element. The
     * fields are only read into locals. A missing key, an empty array or a reply that is not JSON
     * throws a JSONException, which is caught and printed.
     */
    private void showJSON(String json){

        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray result = jsonObject.getJSONArray("result");
            // Throws a JSONException when "result" is empty; the catch below handles it.
            JSONObject userData = result.getJSONObject(0);

            String name = userData.getString("name");
            String email = userData.getString("email");
            String nombre = userData.getString("nombre");
            String apellidos = userData.getString("apellidos");
            String celular = userData.getString("celular");
            String imagen = userData.getString("imagen");
            String uid = userData.getString("id_user");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_ondemand5, container, false);

        // getActivity() is non-null here because onCreateView only runs while the fragment is
        // attached.
        mPref = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: USUARIO ESTOY EN 5");
        // Each string key falls back to the same placeholder text when absent, so a missing value
        // shows that text on screen. The two int address ids fall back to 0.
        String usuario = mPref.getString("USUARIO", "por_defecto@email.com");
        int pickaddress = mPref.getInt("PICKUP_ADDRESS",0);
        int deliveryaddress = mPref.getInt("DELIVERY_ADDRESS",0);
        String number = mPref.getString("NUMBER", "por_defecto@email.com");
        String oversize = mPref.getString("OVERSIZE", "por_defecto@email.com");
        String weigth = mPref.getString("WEIGHT", "por_defecto@email.com");
        String vehicle = mPref.getString("VEHICLE", "por_defecto@email.com");
        String value = mPref.getString("VALUE", "por_defecto@email.com");
        String pickupdate = mPref.getString("PICKUP_DATE", "por_defecto@email.com");
        String pickuptime = mPref.getString("PICKUP_TIME", "por_defecto@email.com");
        String deliverydate = mPref.getString("DELIVERY_DATE", "por_defecto@email.com");
        String deliverytime = mPref.getString("DELIVERY_TIME", "por_defecto@email.com");
        String deladdressco = mPref.getString("DELIVERY_ADDRESS_COMPLETA", "por_defecto@email.com");
        String pickaddressco = mPref.getString("PICKUP_ADDRESS_COMPLETA", "por_defecto@email.com");


        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: USUARIO " + usuario);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: PICKUP " + pickaddress);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: DELIVERY " + deliveryaddress);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: NUMBER " + number);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: OVERSIZE " + oversize);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: WEIGHT " + weigth);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: VEHICLE " + vehicle);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: VALUE " + value);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: PICKTDATE " + pickupdate);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: PICKTTIME " + pickuptime);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: DELDATE " + deliverydate);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: DELTIME " + deliverytime);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: PICKUP COMPLETA " + pickaddressco);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: DELIVERY COMPLETA " + deladdressco);

        txtpickaddress = rootView.findViewById(R.id.txtpickupaddress);
        txtpickaddress.setText(pickaddressco);

        txtdeladdress = rootView.findViewById(R.id.txtdeliveryaddress);
        txtdeladdress.setText(deladdressco);

        txtnumber = rootView.findViewById(R.id.txtnumber);
        txtnumber.setText(number);

        txtoversize = rootView.findViewById(R.id.txtoversize);
        txtoversize.setText(oversize);

        txtweigth = rootView.findViewById(R.id.txtweigth);
        txtweigth.setText(weigth);

        txtvalue = rootView.findViewById(R.id.txtvalue);
        txtvalue.setText(value);

        txtpickupdate = rootView.findViewById(R.id.txtpickupdate);
        // Date and time are joined with one space, the same form getParams sends. For example,
        // date D and time "10:30" display as "D 10:30".
        txtpickupdate.setText(pickupdate + " " + pickuptime);

        txtdeliverydate = rootView.findViewById(R.id.txtdeliverydate);
        txtdeliverydate.setText(deliverydate + " " + deliverytime);


        // button10 is the confirm button; onClick matches the same id.
        btnConfirm = rootView.findViewById(R.id.button10);
        btnConfirm.setOnClickListener(this);


        // Runs after the views are filled. If the session is not logged in, getData starts
        // LoginActivity, but rootView is still returned.
        getData();

        return rootView;
    }

    @Override
    public void onClick(View view) {

        // Only button10 is handled; clicks on any other id do nothing.
        switch (view.getId()) {
            case R.id.button10:

                Fragment fragment = new NewDeliveryAddressFragment();
                // SendData only queues the POST and returns at once. The new fragment is therefore
                // added before the server replies, and the success callback starts
                // MainActivityDriver later.
                SendData(view);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // add, not replace, places the new fragment in R.id.frame over this one. Nothing
                // is pushed to the back stack.
                fragmentTransaction.add(R.id.frame, fragment).commit();

                break;

        }
    }

    DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // DatePicker months are zero-based, hence month+1. There is no zero padding, so year
            // Y, month index 2 and day 5 become "Y-3-5". This replaces the combined date-and-time
            // text from onCreateView and does not touch the preferences, so getParams still sends
            // the stored values.
            txtpickupdate.setText(String.valueOf(year) +"-" + String.valueOf(month+1) +"-"+ String.valueOf(dayOfMonth));

        }
    };

    /**
     * Same formatting as ondate, but the result goes to the delivery date view.
     */
    DatePickerDialog.OnDateSetListener ondate2 = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            txtdeliverydate.setText(String.valueOf(year) +"-" + String.valueOf(month+1) +"-"+ String.valueOf(dayOfMonth));

        }
    };

    /**
     * Both hour and minute are padded to two digits, so hour 9 and minute 5 give "09:05".
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            String minutos = String.format("%02d", minute);
            String horas = String.format("%02d", hourOfDay);
            Log.d("LUGAR SELECCIONADO", "HORA EN SELECCIONAR: " + hourOfDay);
            txtpickuptime.setText(horas + ":" + minutos);
        }
    };

    /**
     * Same padding as timeSetListener, written to the delivery time view.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener2 = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            String minutos = String.format("%02d", minute);
            String horas = String.format("%02d", hourOfDay);
            Log.d("LUGAR SELECCIONADO", "HORA EN SELECCIONAR: " + hourOfDay);
            txtdeliverytime.setText(horas + ":" + minutos);
        }
    };

    /**
     * Shows an indeterminate dialog, then builds a POST whose form body comes from getParams when
     * Volley builds the request body. The view argument is not read.
     */
    public void SendData(final View view){
        progreso= ProgressDialog.show(getActivity(), "Creating New On Demand Appointment", "Please, wait...", true);

        //Creating a string request
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, URL, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //Showing response message
                        System.out.println(response);
                        // After the fragment detaches, getActivity() returns null, so the callback
                        // stops before using it as a Context.
                        if (getActivity() == null) return;

                        Toast.makeText(getActivity(), response, Toast.LENGTH_LONG).show();

                        progreso.dismiss();

                        // Going to: MainActivityDriver activity
                        Intent intent = new Intent(getActivity(), MainActivityDriver.class);
                        // Starts the main activity with the activity as the Context; this fragment
                        // is not removed here.
                        startActivity(intent);
                    }

                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The dialog is dismissed before the activity check, so it closes even
                        // when the fragment has detached.
                        progreso.dismiss();
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                    }
                }){
            @Override
            protected Map<String,String> getParams(){
                // Re-reads the preferences at send time, so anything written since onCreateView is
                // included. This needs the fragment to still be attached when Volley builds the
                // body.
                mPref = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: USUARIO ESTOY EN 5");
                String usuario = mPref.getString("USUARIO", "por_defecto@email.com");
                int pickaddress = mPref.getInt("PICKUP_ADDRESS",0);
                int deliveryaddress = mPref.getInt("DELIVERY_ADDRESS",0);
                String number = mPref.getString("NUMBER", "por_defecto@email.com");
                String oversize = mPref.getString("OVERSIZE", "por_defecto@email.com");
                String weigth = mPref.getString("WEIGHT", "por_defecto@email.com");
                String vehicle = mPref.getString("VEHICLE", "por_defecto@email.com");
                String value = mPref.getString("VALUE", "por_defecto@email.com");
                String pickupdate = mPref.getString("PICKUP_DATE", "por_defecto@email.com");
                String pickuptime = mPref.getString("PICKUP_TIME", "por_defecto@email.com");
                String deliverydate = mPref.getString("DELIVERY_DATE", "por_defecto@email.com");
                String deliverytime = mPref.getString("DELIVERY_TIME", "por_defecto@email.com");
                String deladdressco = mPref.getString("DELIVERY_ADDRESS_COMPLETA", "por_defecto@email.com");
                String pickaddressco = mPref.getString("PICKUP_ADDRESS_COMPLETA", "por_defecto@email.com");

                //Creating parameters
                Map<String,String> params = new HashMap<String, String>();

                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: USUARIO " + usuario);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: PICKUP " + pickaddress);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: DELIVERY " + deliveryaddress);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: NUMBER " + number);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: OVERSIZE " + oversize);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: WEIGHT " + weigth);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: VEHICLE " + vehicle);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: VALUE " + value);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: PICKTDATE " + pickupdate);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: PICKTTIME " + pickuptime);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: DELDATE " + deliverydate);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: DELTIME " + deliverytime);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: PICKUP COMPLETA " + pickaddressco);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: DELIVERY COMPLETA " + deladdressco);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: PICKTDATE completa " + pickupdate + " " + pickuptime);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: DELIVERYDATE completa " + deliverydate + " " + deliverytime);

                params.put(CLIENT_ONDEMAND, usuario);
                // The int address ids are sent as decimal strings; a missing key sends "0".
                params.put(FROM_ONDEMAND, String.valueOf(pickaddress));
                params.put(TO_ONDEMAND, String.valueOf(deliveryaddress));
                params.put(NUMBER_PACKAGES, number);
                params.put(OVERSIZE_PACKAGES, oversize);
                params.put(TOTAL_WEIGHT, weigth);
                params.put(TYPE_TRANSPORT, vehicle);
                params.put(VALUE_ONDEMAND, value);
                // Date and time become one field joined by a space. For example, date D and time T
                // send "D T"; the delivery field below is built the same way.
                params.put(PICKUP, pickupdate + " " + pickuptime);
                params.put(DELIVERY, deliverydate + " " + deliverytime);


                return params;
            }
        };

        //Creating a request queue
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());

        //Adding request to the queue
        requestQueue.add(stringRequest);
        // The queue is created for this one call. The listener stops it once that request
        // finishes, on success or error, so its dispatcher threads do not stay running.
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
    }

    /**
     * Passes today's year, zero-based month and day to the picker as arguments. ondate is its
     * callback, so a chosen date lands in txtpickupdate.
     */
    private void showDatePicker() {
        DatePickerFragment datePickerFragment = new DatePickerFragment();

        final Calendar calendar = Calendar.getInstance();
        Bundle args = new Bundle();
        args.putInt("year", calendar.get(Calendar.YEAR));
        args.putInt("month", calendar.get(Calendar.MONTH));
        args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
        datePickerFragment.setArguments(args);

        datePickerFragment.setCallBack(ondate);
        datePickerFragment.show(getFragmentManager(), "Date Picker");
    }

    /**
     * Same as showDatePicker, but it uses DatePickerFragment2 and ondate2, so the chosen date goes
     * to txtdeliverydate. Both pickers use the tag "Date Picker".
     */
    private void showDatePicker2() {
        DatePickerFragment2 datePickerFragment2 = new DatePickerFragment2();

        final Calendar calendar = Calendar.getInstance();
        Bundle args = new Bundle();
        args.putInt("year", calendar.get(Calendar.YEAR));
        args.putInt("month", calendar.get(Calendar.MONTH));
        args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
        datePickerFragment2.setArguments(args);

        datePickerFragment2.setCallBack(ondate2);
        datePickerFragment2.show(getFragmentManager(), "Date Picker");
    }

    /**
     * fromto reaches doInBackground as params, but the request URL depends only on user_id.
     */
    private void getAddressesFromDB(final int fromto) {
        Log.d("HOLA PERFIL", "ESTOY AQUI 758: " + user_id);
        //Creating an asynctask to perform background operation
        AsyncTask<Integer, Void, Void> asyncTask = new AsyncTask<Integer, Void, Void>() {

            @Override
            protected Void doInBackground(Integer... params) {

                Log.d("HOLA PERFIL", "UID REGISTRADO ANTES DE CARGAR REECYCLER: " + user_id);

                // client para descargar informacion con la info del URL
                OkHttpClient client = new OkHttpClient();

                // String concatenation turns a null user_id into the text "null" in the query.
                Request request = new Request.Builder()
                        .url("https://api.example/sdocks/android_addresses_api/direcciones_todas_to.php?id=" + user_id)
                        .build();

                okhttp3.Response response = null;
                try {
                    // Aqui cargamos la informacion del "Request" que es el URL, se ejecuta y se obtiene la respuesta en el "Response"
                    response = client.newCall(request).execute();

                    // la funcion .string() lee y convierte la respuesta en TEXTO STRING
                    String responseData = response.body().string();

                    // The reply must be a top-level JSON array. Each element needs every key read
                    // below, or a JSONException ends the loop, and the addresses added before it
                    // stay in the list.
                    JSONArray jsonArray = new JSONArray(responseData);

                    // Recorremos el JSON Array desde el indice cero
                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONObject adobject = jsonArray.getJSONObject(index);
                        Log.d("HOLA ADDRESSES", "DIRECCION LEIDA to: " + index);

                        //Creating an address object with the JSONobjects
                        AddressOnDemand2 address = new AddressOnDemand2(
                                adobject.getInt("id_address"),
                                adobject.getString("address_image"),
                                adobject.getString("cia"),
                                adobject.getString("fn"),
                                adobject.getString("ln"),
                                adobject.getString("ad1"),
                                adobject.getString("ad2"),
                                adobject.getString("type"),
                                adobject.getString("city"),
                                adobject.getString("state"),
                                adobject.getString("zip"),
                                adobject.getString("phone"),
                                adobject.getString("ext"),
                                adobject.getInt("fromto"),
                                adobject.getString("user")
                        );

                        //Adding address to list
                        addresses.add(address);
                    }
                } catch (IOException e) {
                    // Network and parse errors are only printed. onPostExecute still runs and
                    // refreshes the adapter with whatever was added.
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread after doInBackground, so the adapter is notified from
                // the UI thread. It must already be set.
                adapter.notifyDataSetChanged();
            }
        };

        //Executing the async task
        asyncTask.execute(fromto);
    }

    /**
     * Clears the login flag and the stored user rows before opening LoginActivity, so the next
     * isLoggedIn check also fails.
     */
    private void logoutUser() {
        session.setLogin(false);

        db.deleteUsers();

        // Launching the login activity
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Creates the database and session helpers with the application context. If the user is not
     * logged in, it logs out and returns before any request is made.
     */
    private void getData() {

        // SqLite database handler
        db = new SQLiteHandler(getActivity().getApplicationContext());
        // session manager
        session = new SessionManager(getActivity().getApplicationContext());

        if (!session.isLoggedIn()) {
            logoutUser();
            return;
        }

        // Fetching user details from sqlite
        HashMap<String, String> user = db.getUserDetails();

        String name = user.get("name");
        String email = user.get("email");
        String imagen = user.get("imagen");
        user_id = user.get("uid");

        Log.d("HOLA PERFIL", "UID REGISTRADO: " + user_id);

        // The last argument makes the dialog non-cancelable, so it stays until one of the
        // callbacks dismisses it.
        loading = ProgressDialog.show(getActivity(),"Please weait...","Loading data...",false,false);

        // GET request for the profile, with the user id as a query parameter.
        String url = "https://api.example/sdocks/android_login_api/get_user_perfil.php?id="+user_id;

        StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loading.dismiss();
                // The reply is handed to showJSON for parsing.
                showJSON(response);
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading.dismiss();
                if (getActivity() == null) return;
                // getMessage() can be null; String.valueOf then shows the text "null" instead of
                // throwing.
                Toast.makeText(getActivity(),String.valueOf(error.getMessage()),Toast.LENGTH_LONG).show();
            }
        });

        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        requestQueue.add(stringRequest);
        // Stops this one-off queue once the profile request finishes, as in SendData.
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

    }

    /**
     * Forwards the URI to the host listener only while mListener is non-null.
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
        // Clears the listener so the fragment keeps no reference to its host after detaching.
        mListener = null;
    }

    /**
     * Callback for passing interactions in this fragment to its host.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called by onButtonPressed with the URI passed to it.
         */
        void onFragmentInteraction(Uri uri);
    }
}

/*
 * Shows a confirmation screen for an "as soon as possible" on-demand order whose details earlier
 * screens stored in the ON_DEMAND shared preferences, and posts that order to the backend.
 * onCreateView fills the labels from those preferences, fires a profile request through getPerfil
 * and wires the confirm and cancel buttons. Confirm runs SendData, whose getParams builds the POST
 * form from the same preferences, the current time and the reference field. On success it stores
 * the raw reply under PRICE and adds OnDemandFragment300 to the frame. The card number passes
 * through encrypt, keyed by generateKey, and each Volley request gets its own queue that stops
 * once the request finishes.
 */
package com.evrevik.sdocksdriver.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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
import com.evrevik.sdocksdriver.activity.AppConfig;
import com.evrevik.sdocksdriver.activity.LoginActivity;
import com.evrevik.sdocksdriver.activity.MainActivityDriver;
import com.evrevik.sdocksdriver.helper.SQLiteHandler;
import com.evrevik.sdocksdriver.helper.SessionManager;

import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnDemandFragment275 extends Fragment {
    /**
     * Name of the preferences file holding the driver's id under "id_usuario", read in
     * onCreateView before any request is built.
     */
    public static String MISDATOS = "MisDatos";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = MainActivityDriver.class.getSimpleName();
    private static final String URL = "https://backend.example/sdocks/android_login_api/new_on_demand_asap.php";
    private static final String URL_COORDENADAS = "https://backend.example/sdocks/android_addresses_api/get_coordenadas.php";
    /**
     * These constants are the form field names of the POST body built in getParams; each value is
     * sent exactly as written, so editing one changes the field name on the wire.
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
    public static final String TYPE = "type";
    public static final String REFERENCE = "reference";
    /**
     * Card fields travel under these short names, while the values themselves are read from
     * preference keys such as "NUM_TARJETA", which are different strings.
     */
    public static final String NUM_TARJETA = "nT" ;
    public static final String ANO_TARJETA = "aT" ;
    public static final String MES_TARJETA = "mT" ;
    public static final String CSV_TARJETA = "cT" ;
    /**
     * Preferences file shared with the screens that collect the order; this fragment reads every
     * order value from it and writes "PRICE" back after a successful POST.
     */
    private static final String PREF_NAME = "ON_DEMAND";
    private Button btn_confirm, btn_cancel;
    private SessionManager session;
    private SQLiteHandler db;
    private String user_id;
    private EditText reference;
    private SharedPreferences mPref;
    /**
     * Dialog opened by SendData for the length of the POST; both Volley listeners dismiss it
     * before their getActivity check, so it closes even when the fragment has been detached.
     */
    ProgressDialog progreso;
    private TextView from, to, type;
    /**
     * getAddressesFromDB appends to this list from a background thread and refreshes the adapter
     * only afterwards.
     */
    public List<AddressOnDemand2> addresses;

    private String mParam1;
    private String mParam2;


    private OnFragmentInteractionListener mListener;
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayout;
    private AddressesAdapterOnDemand2 adapter;
    private Button btnNew;
    /**
     * Base64 ciphertext produced by encrypt inside getParams and sent as the "nT" field; if
     * encrypt throws, it keeps whatever value it held before.
     */
    private String num_tarjeta_encriptada;
    private String num_tarjeta_desencriptada;
    /**
     * Plain "AES" leaves mode and padding to the provider default, so encrypt and decrypt must
     * keep using the same string to stay compatible.
     */
    String AES = "AES";
    SimpleDateFormat simpledateformat;
    Calendar calendar;
    private ProgressDialog loading;

    public OnDemandFragment275() {
        // Required empty public constructor
    }

    /**
     * Arguments go into a Bundle rather than fields so they survive the framework recreating the
     * fragment through the empty constructor; onCreate copies them back.
     */
    public static OnDemandFragment275 newInstance(String param1, String param2) {
        OnDemandFragment275 fragment = new OnDemandFragment275();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built with the bare constructor has no arguments, in which case mParam1 and
        // mParam2 stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Expects an object with a "result" array and reads its first element; an empty array or any
     * missing key throws JSONException, which is only printed, so the screen is unaffected.
     */
    private void showJSON(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray result = jsonObject.getJSONArray("result");
            JSONObject userData = result.getJSONObject(0);
            String name = userData.getString("name");
            String email = userData.getString("email");
            String nombre = userData.getString("nombre");
            String apellidos = userData.getString("apellidos");
            String celular = userData.getString("celular");
            String imagen = userData.getString("imagen");
            String id_user = userData.getString("id_user");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ondemand275, container, false);
        from = view.findViewById(R.id.txt_from);
        to = view.findViewById(R.id.txt_to);
        type = view.findViewById(R.id.txt_type);
        reference = view.findViewById(R.id.txt_reference);
        btn_confirm = view.findViewById(R.id.btn_confirm);
        btn_cancel = view.findViewById(R.id.btn_cancel);
        mPref = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: " +"USUARIO ESTOY EN 5");
        // Each string lookup falls back to the placeholder text when the key is absent and each
        // int lookup to 0, so a missing value shows up as that placeholder rather than as null.
        String usuario = mPref.getString("USUARIO", "por_defecto@email.com");
        int pickup = mPref.getInt("PICKUP_ADDRESS", 0);
        int delivery = mPref.getInt("DELIVERY_ADDRESS", 0);
        String number = mPref.getString("NUMBER", "por_defecto@email.com");
        String oversize = mPref.getString("OVERSIZE", "por_defecto@email.com");
        String weight = mPref.getString("WEIGHT", "por_defecto@email.com");
        String vehicle = mPref.getString("VEHICLE", "por_defecto@email.com");
        String value = mPref.getString("VALUE", "por_defecto@email.com");
        String picktdate = mPref.getString("PICKUP_DATE", "por_defecto@email.com");
        String picktime = mPref.getString("PICKUP_TIME", "por_defecto@email.com");
        String deliverydate = mPref.getString("DELIVERY_DATE", "por_defecto@email.com");
        String deliverytime = mPref.getString("DELIVERY_TIME", "por_defecto@email.com");
        String deliveryCompleta = mPref.getString("DELIVERY_ADDRESS_COMPLETA", "por_defecto@email.com");
        String pickupCompleta = mPref.getString("PICKUP_ADDRESS_COMPLETA", "por_defecto@email.com");
        //Obtenemos el id del usuario conductor de las preferencias comunes
        SharedPreferences mPrefe = getActivity().getSharedPreferences(MISDATOS, Context.MODE_PRIVATE);
        // user_id must be read before the getPerfil call below, because getPerfil builds its
        // request URL from this field.
        user_id = mPrefe.getString("id_usuario", "por_defecto@email.com");
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND275: " + "USUARIO " + usuario);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND275: " + "PICKUP " + pickup);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND275: " + "DELIVERY " + delivery);
        // The pickup and delivery ids are only logged inside getPerfil; the profile request itself
        // depends on user_id alone.
        getPerfil(pickup, delivery);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND275: " + "NUMBER " + number);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND275: " + "OVERSIZE " + oversize);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND275: " + "WEIGHT " + weight);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND275: " + "VEHICLE " + vehicle);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND275: " + "VALUE " + value);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND275: " + "PICKTDATE " + picktdate);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND275: " + "PICKTTIME " + picktime);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND275: " + "DELDATE " + deliverydate);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND275: " + "DELTIME " + deliverytime);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND275: " + "PICKUP COMPLETA " + pickupCompleta);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND275: " + "DELIVERY COMPLETA " + deliveryCompleta);
        // Labels show the full address texts saved by the earlier screens, not the numeric address
        // ids that are sent to the server.
        from.setText("FROM: " + pickupCompleta);
        to.setText("TO: " + deliveryCompleta);
        type.setText("Type: " + "AS SOON AS POSSIBLE");

        btn_confirm = view.findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // view is the inflated layout captured from onCreateView; SendData reads the
                // reference field directly, not through it.
                SendData(view);
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel uses add rather than replace and no back stack entry, so OnDemandFragment
                // is stacked on top of this fragment inside R.id.frame.
                OnDemandFragment fragment = new OnDemandFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.frame, fragment).commit();
            }
        });

        return view;
    }




    public void SendData(final View view){
        //Mostrara el siguiente Progress Dialog cuando se de clic al boton
        progreso = ProgressDialog.show(getActivity(),"Creating New On Demand Appointment", "Please, wait...", true);



        // Volley calls getParams only when it builds the request body, so the preferences and the
        // reference field are read at send time, not when the button is pressed.
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, URL,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);
                        progreso.dismiss();
                        // The reply can arrive after the fragment is detached; returning here
                        // avoids calling getSharedPreferences on a null activity.
                        if (getActivity() == null) return;
                        mPref = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = mPref.edit();
                        // The whole response body is stored unparsed as "PRICE" before the next
                        // screen is added.
                        editor.putString("PRICE", response);
                        editor.apply();
                        OnDemandFragment300 fragment = new OnDemandFragment300();
                        mPref = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        // Like cancel, this stacks OnDemandFragment300 on top with add and no back
                        // stack entry.
                        fragmentTransaction.add(R.id.frame, fragment).commit();
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progreso.dismiss();
                        if (getActivity() == null) return;
                        // VolleyError.toString gives the error class name together with its
                        // message.
                        Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                    }
                }){
            @Override
            protected Map<String, String> getParams(){

                mPref = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: " +"USUARIO ESTOY EN 5");
                String usuario = mPref.getString("USUARIO", "por_defecto@email.com");
                int pickup = mPref.getInt("PICKUP_ADDRESS", 0);
                int delivery = mPref.getInt("DELIVERY_ADDRESS", 0);
                String number = mPref.getString("NUMBER", "por_defecto@email.com");
                String oversize = mPref.getString("OVERSIZE", "por_defecto@email.com");
                String weight = mPref.getString("WEIGHT", "por_defecto@email.com");
                String vehicle = mPref.getString("VEHICLE", "por_defecto@email.com");
                String value = mPref.getString("VALUE", "por_defecto@email.com");
                String picktdate = mPref.getString("PICKUP_DATE", "por_defecto@email.com");
                String picktime = mPref.getString("PICKUP_TIME", "por_defecto@email.com");
                String deliverydate = mPref.getString("DELIVERY_DATE", "por_defecto@email.com");
                String deliverytime = mPref.getString("DELIVERY_TIME", "por_defecto@email.com");
                // Card values come from the ON_DEMAND file under these keys and fall back to the
                // same placeholder text when absent.
                String numTarjeta = mPref.getString("NUM_TARJETA", "por_defecto@email.com");
                String anoTarjeta = mPref.getString("ANO_TARJETA", "por_defecto@email.com");
                String mesTarjeta = mPref.getString("MES_TARJETA", "por_defecto@email.com");
                String csvTarjeta = mPref.getString("CSV_TARJETA", "por_defecto@email.com");
                String deliveryCompleta = mPref.getString("DELIVERY_ADDRESS_COMPLETA", "por_defecto@email.com");
                String pickupCompleta = mPref.getString("PICKUP_ADDRESS_COMPLETA", "por_defecto@email.com");




                Map<String,String> params = new HashMap<String,String>();
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "USUARIO " + usuario);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "PICKUP " + pickup);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "DELIVERY " + delivery);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "NUMBER " + number);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "OVERSIZE " + oversize);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "WEIGHT " + weight);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "VEHICLE " + vehicle);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "VALUE " + value);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "PICKTDATE " + picktdate);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "PICKTTIME " + picktime);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "DELDATE " + deliverydate);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "DELTIME " + deliverytime);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "PICKUP COMPLETA " + pickupCompleta);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: " + "DELIVERY COMPLETA " + deliveryCompleta);



                calendar = Calendar.getInstance();
                // The pattern yields a 24-hour, zero-padded timestamp in the device's default time
                // zone and locale.
                simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String fecha_completa = simpledateformat.format(calendar.getTime());
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: PICKTDATE completa " + fecha_completa);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5 2: DELIVERYDATE completa " + fecha_completa);


                try {
                    // Encryption failure is printed and swallowed, so the request still goes out
                    // with the previous value of num_tarjeta_encriptada.
                    num_tarjeta_encriptada = encrypt(numTarjeta,AppConfig.REBU);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Round-trips the ciphertext; the result lands in num_tarjeta_desencriptada
                    // and is not put into params.
                    num_tarjeta_desencriptada = decrypt(num_tarjeta_encriptada, AppConfig.REBU);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                params.put(CLIENT_ONDEMAND,usuario);
                params.put(FROM_ONDEMAND, String.valueOf(pickup));
                params.put(TO_ONDEMAND, String.valueOf(delivery));
                params.put(NUMBER_PACKAGES,number);
                params.put(OVERSIZE_PACKAGES,oversize);
                params.put(TOTAL_WEIGHT,weight);
                params.put(TYPE_TRANSPORT,vehicle);
                params.put(VALUE_ONDEMAND,value);
                // Pickup and delivery both carry the same current timestamp and TYPE is fixed to
                // "ASAP"; the stored date and time values are only logged.
                params.put(PICKUP,fecha_completa);
                params.put(DELIVERY,fecha_completa);
                params.put(TYPE,"ASAP");
                // The reference is taken from the EditText as typed at send time, and may be
                // empty.
                params.put(REFERENCE, reference.getText().toString());

                // Only the card number is encrypted; year, month and the code are sent as stored.
                params.put(NUM_TARJETA,num_tarjeta_encriptada);
                params.put(ANO_TARJETA,anoTarjeta );
                params.put(MES_TARJETA,mesTarjeta);
                params.put(CSV_TARJETA,csvTarjeta);


                return params;
            }
        };

        // A fresh queue per call; the finished listener stops it after its single request
        // completes so its dispatcher threads end.
        RequestQueue requestQueue= Volley.newRequestQueue(getActivity());

        requestQueue.add(stringRequest);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

    }
    /**
     * Text becomes bytes in the platform default charset. With the usual provider default padding,
     * a 16-digit number becomes 16 bytes and is padded to 32. Base64.DEFAULT then gives 44
     * characters plus a trailing newline, and longer output is wrapped at 76 characters.
     */
    private String encrypt(String data, String password) throws Exception {
        SecretKeySpec key = generateKey(password);
        Cipher c = Cipher.getInstance(AES);
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] encVal = c.doFinal(data.getBytes());
        String encryptedValue = Base64.encodeToString(encVal,Base64.DEFAULT);
        return encryptedValue;
    }

    /**
     * Reverses encrypt: Base64 decode, decrypt with a key derived from the same password, then
     * build a String in the default charset; a different password or altered text throws.
     */
    private String decrypt(String data, String password) throws Exception {
        SecretKeySpec key = generateKey(password);
        Cipher c = Cipher.getInstance(AES);
        c.init(Cipher.DECRYPT_MODE, key);
        byte[] decodedValue = Base64.decode(data, Base64.DEFAULT);
        byte[] decValue = c.doFinal(decodedValue);
        String decryptedValue = new String(decValue);
        return decryptedValue;
    }

    /**
     * SHA-256 turns a password of any length into exactly 32 bytes, an AES-256 key. The same
     * password always yields the same key, which lets decrypt undo encrypt without storing a key.
     */
    private SecretKeySpec generateKey(String password) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] key = password.getBytes("UTF-8");
        sha.update(key, 0, key.length);
        byte[] hashedkey = sha.digest();
        return new SecretKeySpec(hashedkey, "AES");
    }

    //From Addresses To
    private void getAddressesFromDB(int i){
        Log.d("HOLA PERFIL", "ESTOY AQUI 758: " + user_id);
        // doInBackground makes a blocking OkHttp call off the main thread for the "to" addresses
        // of user_id. onPostExecute then runs on the main thread to refresh the adapter.
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... integers) {
                Log.d("HOLA PERFIL", "UID REGISTRADO ANTES DE CARGAR REECYCLER: " + user_id);
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url("https://backend.example/sdocks/android_addresses_api/direcciones_todas_to.php?id=" + user_id)
                        .build();
                try {
                    okhttp3.Response response = client.newCall(request).execute();
                    // The whole body is read as one string; a body that is not a JSON array throws
                    // JSONException, which is caught below, leaving the list unchanged.
                    JSONArray jsonarray = new JSONArray(response.body().string());
                    for (int m = 0; m < jsonarray.length(); m++) {
                        JSONObject jsonobject = jsonarray.getJSONObject(m);
                        Log.d("HOLA ADDRESSES", "DIRECCION LEIDA to: " + m);
                        // Each element must carry every listed key; a missing key aborts the loop,
                        // so elements parsed before it stay in the list and later ones are
                        // skipped.
                        AddressOnDemand2 l = new AddressOnDemand2(

                                jsonobject.getInt("id_address"),
                                jsonobject.getString("address_image"),
                                jsonobject.getString("cia"),
                                jsonobject.getString("fn"),
                                jsonobject.getString("ln"),
                                jsonobject.getString("ad1"),
                                jsonobject.getString("ad2"),
                                jsonobject.getString("type"),
                                jsonobject.getString("city"),
                                jsonobject.getString("state"),
                                jsonobject.getString("zip"),
                                jsonobject.getString("phone"),
                                jsonobject.getString("ext"),
                                jsonobject.getInt("fromto"),
                                jsonobject.getString("user")
                        );
                        // Entries are appended to what the list already holds, so calling this
                        // twice adds the same addresses again.
                        addresses.add(l);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                // Runs whether or not the fetch succeeded, refreshing the adapter with whatever
                // the list now holds.
                adapter.notifyDataSetChanged();
            }
        }.execute(i);
    }

    /**
     * Clears the login flag and the local user rows before opening LoginActivity, so the login
     * screen starts with no stored session.
     */
    private void logoutUser() {
        session.setLogin(false);
        db.deleteUsers();

        // Launching the login activity
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Does nothing while mListener is null, as it is after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    private void getPerfil(final int id1, final int id2){
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND275: " + "PICKUP coordenadas" + id1);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND275: " + "DELIVERY coordenadas " + id2);

        // The profile is fetched by user_id with a GET; a successful reply goes to showJSON.
        String url = "https://backend.example/sdocks/android_login_api/get_user_perfil.php?id=" + user_id;
        StringRequest stringRequest = new StringRequest(url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showJSON(response);

                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        // String.valueOf turns a null error message into the text "null" instead
                        // of throwing.
                        Toast.makeText(getActivity(), String.valueOf(error.getMessage()), Toast.LENGTH_LONG).show();
                    }
                });
        RequestQueue requestQueue= Volley.newRequestQueue(getActivity());

        requestQueue.add(stringRequest);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener keeps the fragment from holding a reference to a host it no longer
        // belongs to.
        mListener = null;
    }

    /**
     * Callback for interactions in this fragment.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the Uri forwarded by onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }
}

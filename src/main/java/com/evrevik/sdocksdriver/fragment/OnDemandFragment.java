/*
 * Shows the driver's saved pickup addresses in a two-column grid and first checks whether a bank
 * card is on file. onCreateView reads the user id and card fields from the "MisDatos" preferences
 * and either sends the user to PagosFragment or asks them to confirm the stored card. It then
 * copies the user id and card fields into the "ON_DEMAND" preferences, where OnDemandFragment2
 * reads the user back. The address list starts empty; getAddressesFromDB fills it from a network
 * request on a worker thread and refreshes the adapter on the main thread. The buttons stack
 * NewPickUpAddressFragment or SdocksFragment on top of this fragment in R.id.frame.
 */
package com.evrevik.sdocksdriver.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrevik.sdocksdriver.R;
import com.evrevik.sdocksdriver.activity.AddressOnDemand1;
import com.evrevik.sdocksdriver.activity.AddressesAdapterOnDemand1;
import com.evrevik.sdocksdriver.activity.LoginActivity;
import com.evrevik.sdocksdriver.activity.MainActivityDriver;
import com.evrevik.sdocksdriver.helper.SQLiteHandler;
import com.evrevik.sdocksdriver.helper.SessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link OnDemandFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class OnDemandFragment extends Fragment {

    private static final String TAG = MainActivityDriver.class.getSimpleName();
    private Button btnNew;
    private Button btn_cancel;
    private RecyclerView recyclerView;
    /**
     * Built empty in onCreateView and handed to the adapter; rows are appended to it only in
     * onPostExecute, on the main thread.
     */
    public List<AddressOnDemand1> addresses;
    private AddressesAdapterOnDemand1 adapter;
    private GridLayoutManager gridLayout;
    private ProgressDialog loading;
    private SessionManager session;
    private String user_id;
    private SQLiteHandler db;
    /**
     * Name of the preferences file the user id, card fields and card flag are read from.
     */
    public static String MISDATOS = "MisDatos";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private SharedPreferences mPref;
    /**
     * Preferences file this fragment writes the user and card values into; OnDemandFragment2 opens
     * the same name to read "USUARIO".
     */
    private static final String PREF_NAME = "ON_DEMAND";

    /**
     * Card values copied from MisDatos in onCreateView and then written again under ON_DEMAND
     * keys.
     */
    private String miNumtarjeta, miAnotarjeta, miMestarjeta, miCSVtarjeta, tienetarjeta;

    /**
     * Cleared in onDetach and null-checked in onButtonPressed, so interaction events are dropped
     * whenever no listener is set.
     */
    private OnFragmentInteractionListener mListener;

    public OnDemandFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     *
     * @return A new instance of fragment OnDemandFragment.
     */

    public static OnDemandFragment newInstance(String param1, String param2) {
        // Values passed through the arguments Bundle are kept when the system recreates the
        // fragment, and onCreate reads them back.
        OnDemandFragment fragment = new OnDemandFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the no-arg constructor is used directly, as every transaction in
        // this class does, so both params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.d("HOLA PERFIL","ESTOY EN ONDEMAND ");
        View rootView = inflater.inflate(R.layout.fragment_ondemand, container, false);
        SharedPreferences prefs = getActivity().getSharedPreferences(MISDATOS, Context.MODE_PRIVATE);

        // The same default string comes back for every card field whose key is missing.
        final String idUsuario = prefs.getString("id_usuario", "por_defecto@email.com");
        miNumtarjeta = prefs.getString("numeroTarjeta", "por_defecto@email.com");
        miAnotarjeta = prefs.getString("anoTarjeta", "por_defecto@email.com");
        miMestarjeta = prefs.getString("mesTarjeta", "por_defecto@email.com");
        miCSVtarjeta = prefs.getString("csvTarjeta", "por_defecto@email.com");

        // A missing flag reads as "NO", so a user who never stored a card is sent to the payment
        // screen.
        tienetarjeta = prefs.getString("tiene_tarjeta","NO");

        Log.d("HOLA PERFIL","ESTOY EN ONDEMAND TIENE TARJETA:"+tienetarjeta);

        // The card number and CSV are logged only as fixed masked text, while year and month are
        // logged as stored.
        Log.d("HOLA PERFIL","ESTOY EN ONDEMAND  NUM:****");
        Log.d("HOLA PERFIL","ESTOY EN ONDEMAND AÑO: "+miAnotarjeta);
        Log.d("HOLA PERFIL","ESTOY EN ONDEMAND MES: "+miMestarjeta);
        Log.d("HOLA PERFIL","ESTOY EN ONDEMAND CSV: ***");


        // Takes the last four characters, e.g. "123456789" (length 9) gives substring(5, 9) =
        // "6789". It runs before the flag check, so a stored number shorter than four characters
        // throws StringIndexOutOfBoundsException even when the flag is "NO".
        String fourlastnumbers = miNumtarjeta.substring(miNumtarjeta.length() - 4,miNumtarjeta.length());



        // With no card, PagosFragment is stacked with add rather than replace, so this fragment's
        // view stays underneath and the rest of onCreateView still runs, including the address
        // load.
        if(tienetarjeta.equals("NO"))
        {
            Toast.makeText(getContext(),"YOU HAVE NOT ENTERED YOUR BANK CARD INFORMATION, PLEASE ENTER THEM NOW!",Toast.LENGTH_LONG).show();
            PagosFragment fragment = new PagosFragment();
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.frame, fragment)
                    .commit();
        }
        // Only the exact strings "NO" and "SI" are handled; any other value shows neither the
        // toast nor the dialog.
        if(tienetarjeta.equals("SI"))
        {
            AlertDialog.Builder builder;
            // The Material alert theme is applied from API 21 up; older devices get the default
            // dialog theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(getContext());
            }
            builder.setTitle("Confirm your Payment method")
                    .setMessage("Pay with your current card: **** "+fourlastnumbers+" ?")
                    .setPositiveButton(R.string.current, new DialogInterface.OnClickListener() {
                        // Choosing the current card only dismisses the dialog, and the stored card
                        // values stay as copied below.
                        public void onClick(DialogInterface dialog, int which) {
                            // keep the current card
                        }
                    })
                    .setNegativeButton(R.string.other, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            PagosFragment fragment = new PagosFragment();
                            FragmentTransaction fragmentTransaction =
                                    getActivity().getSupportFragmentManager().beginTransaction();
                            // Replace removes whatever fragment is in R.id.frame, this one
                            // included, before showing the payment screen.
                            fragmentTransaction.replace(R.id.frame, fragment);
                            fragmentTransaction.commit();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }


        // getAddressesFromDB builds its URL from this field, so it must be set before the call
        // further down.
        user_id = idUsuario;
        SharedPreferences mPref;
        mPref = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPref.edit();
        mEditor.putString("USUARIO",user_id);

        mEditor.putString("NUM_TARJETA",miNumtarjeta);
        mEditor.putString("ANO_TARJETA",miAnotarjeta);
        mEditor.putString("MES_TARJETA",miMestarjeta);
        mEditor.putString("CSV_TARJETA",miCSVtarjeta);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the read just below already sees "USUARIO".
        mEditor.apply();

        SharedPreferences mPrefs = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        final String stringusuario = mPrefs.getString("USUARIO", "por_defecto@email.com");
        Log.d("HOLA PERFIL","USUARIO ON_DEMAND1 11111: "+"USUARIO "+stringusuario);


        btnNew = rootView.findViewById(R.id.btnNew);
        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Added over this fragment, not replacing it, so this fragment stays in the
                // container beneath the new form.
                NewPickUpAddressFragment fragment = new NewPickUpAddressFragment();
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.frame, fragment)
                        .commit();
            }
        });

        recyclerView = rootView.findViewById(R.id.recyclerview);
        addresses = new ArrayList<>();
        // Called before the adapter exists; this works because onPostExecute is posted to the main
        // thread and cannot run until onCreateView has returned and the adapter is set.
        getAddressesFromDB(0);
        // Two columns, so rows fill left to right, two addresses per row.
        gridLayout = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(gridLayout);
        adapter = new AddressesAdapterOnDemand1(getActivity(), addresses);
        recyclerView.setAdapter(adapter);

        btn_cancel = rootView.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SdocksFragment fragment = new SdocksFragment();
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.frame, fragment)
                        .commit();
            }
        });

        return rootView;
    }

    /**
     * function to get all addresses from DB with API
     *
     * */
    private void getAddressesFromDB(int requestCode){
        // The HTTP call and JSON parsing run in doInBackground on a worker thread and collect into
        // the task's own list; only onPostExecute touches the shared list and the adapter.
        new AsyncTask<Integer, Void, Void>() {
            private final List<AddressOnDemand1> loaded = new ArrayList<>();
            private Exception error;

            @Override
            protected Void doInBackground(Integer ... integers) {
                Log.d("HOLA PERFIL","UID REGISTRADO ANTES DE CARGAR REECYCLER: "+user_id);
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url("https://api.example/sdocks/android_addresses_api/direcciones_todas_from.php?id="+user_id)
                        .build();
                try {
                    Response response = client.newCall(request).execute();
                    // The body must be a JSON array, otherwise JSONException is thrown and nothing
                    // is loaded.
                    JSONArray jsonArray = new JSONArray(response.body().string());

                    // Each element must hold every key below with a matching type; a missing or
                    // mistyped key throws JSONException and ends the loop, and elements parsed
                    // before it are still shown.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        Log.d("HOLA ADDRESSES","DIRECCION LEIDA: "+i);
                        AddressOnDemand1 address = new AddressOnDemand1(object.getInt("id_address"),
                                object.getString("address_image"),
                                object.getString("cia"),
                                object.getString("fn"),
                                object.getString("ln"),
                                object.getString("ad1"),
                                object.getString("ad2"),
                                object.getString("type"),
                                object.getString("city"),
                                object.getString("state"),
                                object.getString("zip"),
                                object.getString("phone"),
                                object.getString("ext"),
                                object.getInt("fromto"),
                                object.getString("user"));
                        loaded.add(address);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    error = e;
                } catch (JSONException e) {
                    e.printStackTrace();
                    error = e;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The error toast needs an attached activity, but the list merge and adapter
                // refresh run either way.
                if (error != null && getActivity() != null) Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                // Appends without clearing, so a second load adds the same addresses again.
                addresses.addAll(loaded);
                adapter.notifyDataSetChanged();
            }
        }.execute(requestCode);
    }

    /**
     * function to logout user
     * */
    private void logoutUser() {
        // Clears the login flag and the locally stored users before opening LoginActivity.
        session.setLogin(false);
        db.deleteUsers();
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    public void onButtonPressed(Uri uri) {
        // After onDetach the listener is null and calls here do nothing.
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
     * Callback for passing interaction events from this fragment
     * to the hosting activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}

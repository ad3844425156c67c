/*
 * Shows the driver's saved delivery addresses in a two-column grid, as the second step after the
 * pickup list in OnDemandFragment. onCreateView reads the user and pickup address id from the
 * "ON_DEMAND" preferences, but only logs them. It takes the user id used for the request from
 * "MisDatos". getAddressesFromDB loads the rows on a worker thread and appends them on the main
 * thread. The buttons stack NewDeliveryAddressFragment or a fresh OnDemandFragment on top of this
 * one in R.id.frame.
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrevik.sdocksdriver.R;
import com.evrevik.sdocksdriver.activity.AddressOnDemand2;
import com.evrevik.sdocksdriver.activity.AddressesAdapterOnDemand2;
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
 * Use the {@link OnDemandFragment2#newInstance} factory method to
 * create an instance of this fragment.
 */
public class OnDemandFragment2 extends Fragment {

    private static final String TAG = MainActivityDriver.class.getSimpleName();
    private Button btnNew;
    private Button btn_cancel;
    private RecyclerView recyclerView;
    /**
     * Handed to the adapter while still empty; onPostExecute is the only place rows are added.
     */
    public List<AddressOnDemand2> addresses;
    private AddressesAdapterOnDemand2 adapter;
    private GridLayoutManager gridLayout;
    private ProgressDialog loading;
    private SessionManager session;

    private SQLiteHandler db;
    /**
     * Same preferences file name as in OnDemandFragment, read here only for "id_usuario".
     */
    public static String MISDATOS = "MisDatos";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private String user_id;

    private SharedPreferences mPref;
    /**
     * Matches the name OnDemandFragment writes to, so "USUARIO" set there is visible here.
     */
    private static final String PREF_NAME = "ON_DEMAND";

    /**
     * Never set in this class; onDetach clears it and onButtonPressed checks it for null.
     */
    private OnFragmentInteractionListener mListener;

    public OnDemandFragment2() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     *
     * @return A new instance of fragment OnDemandFragment2.
     */

    public static OnDemandFragment2 newInstance(String param1, String param2) {
        // Arguments go into a Bundle so they survive recreation; onCreate copies them into mParam1
        // and mParam2.
        OnDemandFragment2 fragment = new OnDemandFragment2();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, which is the case for the no-arg construction used elsewhere, the
        // params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_ondemand2, container, false);
        mPref = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The default string is returned if OnDemandFragment has not stored a user yet.
        final String usuario = mPref.getString("USUARIO", "por_defecto@email.com");
        // Falls back to 0 when no pickup address id is stored; the value is only logged here.
        final int pickupAddress = mPref.getInt("PICKUP_ADDRESS", 0);
        Log.d("HOLA PERFIL","USUARIO ON_DEMAND2: "+"USUARIO"+usuario);
        Log.d("HOLA PERFIL","USUARIO ON_DEMAND2: "+"PICKUP"+pickupAddress);

        Log.d("HOLA PERFIL","24-09-2017 fragment 2->USUARIO ON_DEMAND: "+usuario);
        Log.d("HOLA PERFIL","24-09-2017 fragment 2->PICKUP_ADDRESS ON_DEMAND: "+pickupAddress);

        SharedPreferences prefs = getActivity().getSharedPreferences(MISDATOS, Context.MODE_PRIVATE);
        // This value, not "USUARIO" from ON_DEMAND, goes into the request URL.
        user_id = prefs.getString("id_usuario", "por_defecto@email.com");

        btnNew = rootView.findViewById(R.id.btnNew);
        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stacked with add, so this fragment stays beneath the new delivery form.
                NewDeliveryAddressFragment fragment = new NewDeliveryAddressFragment();
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.frame, fragment)
                        .commit();
            }
        });

        btn_cancel = rootView.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going back creates a new OnDemandFragment and adds it on top, so it runs its
                // card check and address load again.
                OnDemandFragment fragment = new OnDemandFragment();
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.frame, fragment)
                        .commit();
            }
        });

        recyclerView = rootView.findViewById(R.id.recyclerview);
        addresses = new ArrayList<>();
        // The request starts before the adapter is built; the result is posted to the main thread
        // and cannot arrive until this method has returned.
        getAddressesFromDB(0);
        gridLayout = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(gridLayout);
        adapter = new AddressesAdapterOnDemand2(getActivity(), addresses);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    /**
     * function to get all addresses from DB with API
     *
     * */
    private void getAddressesFromDB(int requestCode){
        Log.d("HOLA PERFIL","ESTOY AQUI 758: "+user_id);
        // Worker-thread fetch of the delivery ("to") addresses; parsed rows go into the task's own
        // list and reach the shared list only in onPostExecute.
        new AsyncTask<Integer, Void, Void>() {
            private final List<AddressOnDemand2> loaded = new ArrayList<>();
            private Exception error;

            @Override
            protected Void doInBackground(Integer ... integers) {
                Log.d("HOLA PERFIL","UID REGISTRADO ANTES DE CARGAR REECYCLER: "+user_id);
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url("https://api.example/sdocks/android_addresses_api/direcciones_todas_to.php?id="+user_id)
                        .build();
                try {
                    Response response = client.newCall(request).execute();
                    // A body that is not a JSON array throws JSONException here, leaving the grid
                    // empty.
                    JSONArray jsonArray = new JSONArray(response.body().string());

                    // Every element needs all fifteen keys below; the first missing or mistyped
                    // one stops the loop, and earlier rows are kept.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        Log.d("HOLA ADDRESSES","DIRECCION LEIDA to: "+i);
                        AddressOnDemand2 address = new AddressOnDemand2(object.getInt("id_address"),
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
                // The toast is skipped once the fragment is detached, while rows are still
                // appended and the adapter notified.
                if (error != null && getActivity() != null) Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                // Adds to whatever is already in the list, so running the load twice shows each
                // address twice.
                addresses.addAll(loaded);
                adapter.notifyDataSetChanged();
            }
        }.execute(requestCode);
    }

    /**
     * function to logout user
     * */
    private void logoutUser() {
        // Drops the login flag and local user rows, then starts LoginActivity.
        session.setLogin(false);
        db.deleteUsers();
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    public void onButtonPressed(Uri uri) {
        // Does nothing when no listener is set, including after onDetach.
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

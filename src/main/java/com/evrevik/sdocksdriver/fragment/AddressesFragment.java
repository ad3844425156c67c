/*
 * Shows the logged-in user's saved addresses in a two-column grid and opens NewAddressFragment on
 * top when the new button is pressed. onCreateView reads the user id from the "MisDatos"
 * preferences, starts the address fetch and sets up the RecyclerView with an adapter over the
 * shared addresses list. The fetch uses OkHttp on a background thread and builds Address objects
 * into a list of its own. Only in onPostExecute, on the main thread, are they appended to
 * addresses and the adapter notified, so the adapter's list changes only on that thread.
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
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrevik.sdocksdriver.R;
import com.evrevik.sdocksdriver.activity.Address;
import com.evrevik.sdocksdriver.activity.AddressesAdapter;
import com.evrevik.sdocksdriver.activity.LoginActivity;
import com.evrevik.sdocksdriver.activity.MainActivityDriver;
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

public class AddressesFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static String MISDATOS = "MisDatos";
    private String user_id;
    /**
     * The list the adapter displays; onCreateView makes a new one for each view, and only
     * onPostExecute fills it.
     */
    public List<Address> addresses;
    private Button btnNew;
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayout;
    private AddressesAdapter adapter;
    private SessionManager session;
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private static final String TAG = MainActivityDriver.class
            .getSimpleName();

    private ProgressDialog loading;

    public AddressesFragment() {
        // Required empty public constructor
    }

    public static AddressesFragment newInstance(String param1,
                                    String param2) {
        AddressesFragment fragment = new AddressesFragment();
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
     * Reads the keys of the first entry in the "result" array into local variables; an empty array
     * or a missing key throws JSONException, which is printed and stops the reading.
     */
    private void showJSON(String response){
        String name = "";
        String nombre = "";
        String apellidos ="";
        String celular = "";
        String imagen = "";
        String email = "";
        String id_user = "";
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray result = jsonObject.getJSONArray("result");
            JSONObject userData = result.getJSONObject(0);
            name = userData.getString("name");
            nombre = userData.getString("nombre");
            apellidos = userData.getString("apellidos");
            celular = userData.getString("celular");
            imagen = userData.getString("imagen");
            email = userData.getString("email");
            id_user = userData.getString("id_user");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * When add is true, the top back stack entry is popped before the replace, so the new fragment
     * takes that entry's place instead of stacking above it; the replace is always added to the
     * back stack with a fade.
     */
    public void transactFragment(Fragment fragment, boolean add) {
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        if (add)
            getFragmentManager().popBackStack();
        trans.replace(R.id.frame, fragment);
        trans.addToBackStack(null);
        trans.commit();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_addresses, container, false);
        SharedPreferences prefs = getActivity().getSharedPreferences(MISDATOS,Context.MODE_PRIVATE);
        Log.d("HOLA ADDRESSES", "ESTOY EN START:CREATE ");

        // The default string is used when "id_usuario" is absent, and becomes the id sent to the
        // server.
        user_id = prefs.getString("id_usuario","por_defecto@email.com");
        btnNew = view.findViewById(R.id.btnNew);
        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Aqui cargo el fragmento donde se agregan las direcciones
                NewAddressFragment fragment = new NewAddressFragment();
                // add rather than replace keeps this list under the new address form, and no back
                // stack entry is made.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame, fragment)
                        .commit();
            }
        });
        recyclerView = view.findViewById(R.id.recyclerview);
        addresses = new ArrayList<>();
        //recycler
        getAddressesFromDB(0);
        // Span count 2 lays the addresses out in two columns.
        gridLayout = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(gridLayout);
        adapter = new AddressesAdapter(getActivity(), addresses);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        recyclerView.invalidate();
        // A second adapter over the same list replaces the first, and onPostExecute notifies
        // whichever adapter is in the field at that time, which is this one.
        adapter = new AddressesAdapter(getActivity(), addresses);
        recyclerView.setAdapter(adapter);



        return view;
    }






    private void getAddressesFromDB(int level){

        // Declared inside the method so it can reach user_id, addresses and adapter of the
        // enclosing fragment.
        class GetAddresses extends AsyncTask<Integer,Void,Void> {
            private final List<Address> loaded = new ArrayList<>();
            private Exception error;

            @Override
            protected Void doInBackground(Integer... params) {
                Log.d("HOLA PERFIL", "UID REGISTRADO ANTES DE CARGAR REECYCLER: " +user_id );

                OkHttpClient client = new OkHttpClient();
                // The user id is placed in the id query parameter of the request.
                Request request = new Request.Builder()
                        .url("https://address-api.example/app/android_addresses_api/direcciones_todas.php?id="+user_id )
                        .build();
                try {
                    // execute blocks this background thread until the response arrives.
                    Response response = client.newCall(request).execute();
                    // The body must be a top-level JSON array; an object or non-JSON text throws
                    // JSONException before any address is read.
                    JSONArray array = new JSONArray(response.body().string());
                    //traversing through all the objects
                    for (int i = 0; i < array.length(); i++) {

                        //getting address object from json array
                        JSONObject addressObject = array.getJSONObject(i);
                        Log.d("HOLA ADDRESSES", "DIRECCION LEIDA: " + i);
                        // Every key must be present. getInt and getString throw JSONException,
                        // which ends the loop, and addresses already read are still shown.
                        Address address = new Address(
                                addressObject.getInt("id_address"),
                                addressObject.getString("address_image"),
                                addressObject.getString("cia"),
                                addressObject.getString("fn"),
                                addressObject.getString("ln"),
                                addressObject.getString("ad1"),
                                addressObject.getString("ad2"),
                                addressObject.getString("type"),
                                addressObject.getString("city"),
                                addressObject.getString("state"),
                                addressObject.getString("zip"),
                                addressObject.getString("phone"),
                                addressObject.getString("ext"),
                                addressObject.getInt("fromto"),
                                addressObject.getString("user")
                        );

                        // Collected on the background thread; the adapter's list gets them on the
                        // main thread, in onPostExecute.
                        loaded.add(address);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // Saved so onPostExecute can show it on the main thread, where Toast must be
                    // called.
                    error = e;
                } catch (JSONException e) {
                    e.printStackTrace();
                    error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The activity may be gone if the fragment was detached during the fetch.
                if (error != null && getActivity() != null) {
                    Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                }
                // Appended even when an error was recorded, so addresses read before a failure are
                // still shown.
                addresses.addAll(loaded);
                adapter.notifyDataSetChanged();

            }

        }
        GetAddresses gl = new GetAddresses();
        gl.execute(level);
    }

    private void logoutUser() {
        session.setLogin(false);

        // Launching the login activity
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer refers to its host after detaching.
        mListener = null;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Notifies the adapter and invalidates the grid as the fragment's view is being torn down.
        adapter.notifyDataSetChanged();
        recyclerView.invalidate();

        Log.d("HOLA ADDRESSES", "ESTOY EN START:ONDESTROYVIEW ");
    }




    public interface OnFragmentInteractionListener {
        /**
         * Implemented by the host to receive a Uri from this fragment.
         */
        void onFragmentInteraction(Uri uri);
    }
}

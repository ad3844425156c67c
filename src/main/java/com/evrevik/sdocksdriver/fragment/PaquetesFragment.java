/*
 * Shows the packages of an on-demand order in a two-column grid and lets the driver go on to add a
 * package or to the order details. onCreateView reads the order number and other order values from
 * the "MisSdocks" preferences, wires the three buttons, then calls getPaquetesFromDB. That method
 * fetches the order's packages over HTTP on a background thread, sums their pieces into the
 * preference NUMERO_PAQUETES, and hands the parsed list to the adapter on the main thread. The
 * order number read in onCreateView is used both in the request URL and in the action bar title
 * set in onResume.
 */
package com.evrevik.sdocksdriver.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrevik.sdocksdriver.R;
import com.evrevik.sdocksdriver.activity.LoginActivity;
import com.evrevik.sdocksdriver.activity.MainActivityDriver;
import com.evrevik.sdocksdriver.activity.Paquete;
import com.evrevik.sdocksdriver.activity.PaquetesAdapter;
import com.evrevik.sdocksdriver.helper.SessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaquetesFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Name of the preferences file that holds the logged-in user's data, read here for
     * "id_usuario".
     */
    public static String MISDATOS = "MisDatos";
    /**
     * Name of the preferences file that holds the current on-demand order; the package loop also
     * writes NUMERO_PAQUETES into it.
     */
    private static final String PREF_NAME = "MisSdocks";

    private static final String TAG = MainActivityDriver.class.getSimpleName();

    private String user_id;

    private String mParam1;
    private String mParam2;

    /**
     * Order number from the preference "numero", or "0" when none is saved; used as the request id
     * and in the title.
     */
    private String num_ondemand;

    /**
     * The same list instance is handed to the adapter, so clearing or refilling it shows on screen
     * only after notifyDataSetChanged.
     */
    public List<Paquete> paquetes;
    private RecyclerView recyclerView;
    private PaquetesAdapter adapter;
    private GridLayoutManager gridLayout;
    private SessionManager session;
    private ProgressBar spinner;
    /**
     * Running total of pieces over all packages, written by the background task.
     */
    private Integer numero_pieces;

    private static Cache diskCache;
    private static LruCache lruCache;

    private SharedPreferences mPref;

    private OnFragmentInteractionListener mListener;

    private Button btnNext, btnNew, btnCancel;

    public PaquetesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment PaquetesFragment.
     */
    public static PaquetesFragment newInstance(String param1, String param2) {
        // Parameters go into the arguments bundle so they are still there when the system
        // recreates the fragment.
        PaquetesFragment fragment = new PaquetesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the empty constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }
    private void showJSON(String json) {
        try { JSONObject jsonObject = new JSONObject(json);
            JSONArray result = jsonObject.getJSONArray("result");

            JSONObject c = result.getJSONObject(0);

            String name = c.getString("name");
            String email = c.getString("email");
            String nombre = c.getString("nombre");
            String apellidos = c.getString("apellidos");
            String celular = c.getString("celular");
            String imagen = c.getString("imagen");
            String id_user = c.getString("id_user");

        } catch (JSONException e) { e.printStackTrace();
        }
    }

    /**
     * Swaps the fragment in R.id.frame and always adds the change to the back stack; with
     * backStack true the current top entry is popped first, so the new fragment takes its place
     * instead of stacking on it.
     */
    public void transactFragment(Fragment fragment, boolean backStack)
    {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        if(backStack) {
            getFragmentManager().popBackStack();
        }

        transaction.replace(R.id.frame, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_paquetes, container, false);

        //Aqui inicio el recycler view
        recyclerView = view.findViewById(R.id.recyclerview);
        // getPaquetesFromDB refills this same list, so it must exist before the adapter is
        // created.
        paquetes = new ArrayList<>();
        adapter = new PaquetesAdapter(getActivity(), paquetes);
        recyclerView.setAdapter(adapter);
        // Two columns, so packages appear in pairs per row.
        gridLayout = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(gridLayout);

        //***************************************************************
        //*****************Leo variables onDemand de SharedPreferences tag MisSdocks
        mPref = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        //Aqui leo el email del usuario desde las PREFERENCIAS LOCALES
        String USUARIO = mPref.getString("USUARIO", "por_defecto@email.com");

        // 0 and "0" are the values when no order details were saved.
        int PICKUP_ADDRESS = mPref.getInt("PICKUP_ADDRESS", 0);
        int DELIVERY_ADDRESS = mPref.getInt("DELIVERY_ADDRESS", 0);
        String READY_DATE = mPref.getString("READY_DATE","0");
        String READY_TIME = mPref.getString("READY_TIME", "0");
        String SCHEDULED_DATE = mPref.getString("SCHEDULED_DATE","0");
        String SCHEDULED_TIME = mPref.getString("SCHEDULED_TIME", "0");

        // With the "0" default the request is made for id=0.
        num_ondemand = mPref.getString("numero", "0");

        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: USUARIO " + USUARIO);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: PICKUP " + PICKUP_ADDRESS);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: DELIVERY " + DELIVERY_ADDRESS);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: READY DATE " + READY_DATE);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: READY TIME " + READY_TIME);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: SCHEDULED DATE " + SCHEDULED_DATE);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: SCHEDULED TIME " + SCHEDULED_TIME);
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND5: NUM ONDEMAND " + num_ondemand);

        //*******************************************************

        spinner = view.findViewById(R.id.progressBar);
        spinner.setVisibility(View.GONE);
        // Net effect is a visible spinner until onPostExecute hides it.
        spinner.setVisibility(View.VISIBLE);

        // UID del usuario
        SharedPreferences drvSetting = getActivity().getSharedPreferences(MISDATOS, Context.MODE_PRIVATE);
        Log.d("HOLA ADDRESSES", "ESTOY EN START:CREATE ");
        user_id = drvSetting.getString("id_usuario","por_defecto@email.com");

        // Evento Button btnNew (Nuevo Paquete)
        btnNew=view.findViewById(R.id.btnNew);
        // These buttons replace the frame content without adding to the back stack, unlike
        // transactFragment.
        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment2 = new AddPackageFragment();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment2).commit();
            }
        });

        // Evento Button btnCancel (Detalles Sdock)
        btnCancel=view.findViewById(R.id.btnCancel);
        // btnCancel and btnNext both open DetalleSdocksFragment.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment2 = new DetalleSdocksFragment();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment2).commit();
            }
        });

        // Evento Button btnNext (Detalles Sdock)
        btnNext=view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment2 = new DetalleSdocksFragment();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment2).commit();
            }
        });

        //LLAMADA A FUNCION QUE LLENA EL NUEVO RECYCLEVIEW DE PAQUETES
        getPaquetesFromDB();

        return view;
    }

    /**
     * Clears the shown list, then loads the order's packages on a background thread and fills the
     * grid when they arrive; called from onCreateView after the adapter and spinner exist.
     */
    private void getPaquetesFromDB() {
        //showing proggress spinner
        spinner.setVisibility(View.VISIBLE);
        //clearing the previous package list
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
        paquetes.clear();

        // Parsed packages go into the task's own list, so the adapter's list is only changed on
        // the main thread, in onPostExecute.
        new AsyncTask<Integer, Void, Void>() {
            private final List<Paquete> loaded = new ArrayList<>();
            private Exception error;

            @Override
            protected Void doInBackground(Integer... params) {
                Log.d("HOLA PERFIL", "UID REGISTRADO ANTES DE CARGAR REECYCLER: " + num_ondemand);


                //------------------------------------------------
                OkHttpClient client = new OkHttpClient.Builder().cache(diskCache)
                        .connectTimeout(6000, TimeUnit.MILLISECONDS)
                        .build();

                // The order number is the id query value, e.g. id=0 when no order is saved.
                String url = "https://service.example/android_addresses_api/paquetes_todos.php?id="+num_ondemand;

                // The no-cache header asks for a response revalidated with the server rather than
                // a stored copy.
                Request request = new Request.Builder()
                        .addHeader("Cache-Control", "no-cache")
                        .url(url).build();

                try {
                    Response response = client.newCall(request).execute();
                    // The body must be a JSON array of package objects; if parsing fails partway,
                    // packages read before the failure stay in loaded and are still shown.
                    JSONArray result = new JSONArray(response.body().string());
                    // Reset before summing so a reload does not add onto the last total.
                    numero_pieces=0;
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject jsonObject = result.getJSONObject(i);

                        Log.d("HOLA ADDRESSES", "DIRECCION LEIDA: " + i);

                        Paquete paquete = new Paquete(
                                jsonObject.getInt("id_paquete"), jsonObject.getString("largo"),
                                jsonObject.getString("ancho"), jsonObject.getString("alto"), jsonObject.getString("peso"),
                                jsonObject.getString("minimo"), jsonObject.getString("medio"), jsonObject.getString("maximo"),
                                jsonObject.getString("girth"), jsonObject.getString("paquete"), jsonObject.getString("tipo"),
                                jsonObject.getString("volumen"), jsonObject.getString("pieces"), jsonObject.getString("barcode"));

                        // "pieces" arrives as a string and is summed, e.g. "2" and "3" give 5. A
                        // non-numeric value throws NumberFormatException, which ends the loop like
                        // a JSONException.
                        numero_pieces = numero_pieces + Integer.parseInt(jsonObject.getString("pieces"));

                        Log.d("HOLA ADDRESSES", "barcode: " + jsonObject.getString("barcode"));

                        // Saved on every iteration, so NUMERO_PAQUETES holds the total after the
                        // last package; with an empty array nothing is written and the earlier
                        // value stays.
                        SharedPreferences.Editor editSetting = mPref.edit();

                        editSetting.putString("NUMERO_PAQUETES", String.valueOf(numero_pieces));

                        editSetting.apply();

                        loaded.add(paquete);
                    }
                    Log.d("HOLA ADDRESSES", "numero de pieces: " + String.valueOf(numero_pieces));
                } catch (IOException e) { e.printStackTrace(); error = e;
                } catch (JSONException | NumberFormatException e) { e.printStackTrace(); error = e;
                }
                return null;
            }
            // Runs on the main thread after the whole loop. The spinner is hidden even when the
            // request failed; doInBackground keeps the error, which is shown here.
            @Override
            protected void onPostExecute(Void result) {
                // The fragment may be detached by the time the request ends; then there is no
                // screen to update.
                if (getActivity() == null) return;
                paquetes.addAll(loaded);
                //after call notify ...
                adapter.notifyDataSetChanged();
                //hide the progress spinner
                spinner.setVisibility(View.GONE);
                // The toast shows the exception's type and message.
                if (error != null) Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
            }
        }.execute();

    }

    /**
     * Marks the session as logged out, then opens the login screen.
     */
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
        // Drops the host listener reference once the fragment leaves its activity.
        mListener = null;
    }

    @Override
    public void onResume(){
        super.onResume();
        ((MainActivityDriver) getActivity()).setActionBarTitle("ORDER # "+num_ondemand);
    }

    /**
     * Callback a host activity can implement to receive a Uri from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}

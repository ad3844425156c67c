/*
 * Fetches the full list of deliveries from a web endpoint with a Volley GET, parses the JSON array
 * into Sdock objects, and shows in a ListView only those whose driver field matches the user id
 * stored in the "MisDatos" preferences. Tapping a row copies that delivery's fields into the
 * "MisSdocks" preferences and swaps the container to DetalleSdocksFragment, which can read them
 * from there. onCreateView must create the request queue and find both views before the first
 * request, because the response callback writes to them. A Handler posts a self-repeating task
 * that re-runs the request every ten seconds. onDestroyView cancels that task and stops the queue.
 */
package com.evrevik.sdocksdriver.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evrevik.sdocksdriver.R;
import com.evrevik.sdocksdriver.activity.LoginActivity;
import com.evrevik.sdocksdriver.activity.MainActivityDriver;
import com.evrevik.sdocksdriver.activity.Sdock;
import com.evrevik.sdocksdriver.activity.SdocksAdapter;
import com.evrevik.sdocksdriver.helper.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdocksFragment extends Fragment {
    /**
     * Bundle keys shared by newInstance and onCreate, so the two strings survive fragment
     * recreation through the arguments Bundle.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Name of the preferences file holding the logged-in user's id; MISDOCKS names the file that
     * receives the tapped delivery's fields.
     */
    public static String MISDATOS = "MisDatos";
    public static String MISDOCKS = "MisSdocks";

    ListView sdocksListView;
    /**
     * Replaced by a new list on each successful response and passed to a new adapter, so a row
     * position in the ListView indexes the same element here.
     */
    public List<Sdock> sdocks;
    /**
     * Uses MainActivityDriver's simple name, so this fragment's error logs appear under that
     * activity's tag.
     */
    private static final String TAG = MainActivityDriver.class.getSimpleName();
    private GridLayoutManager gridLayout;
    private String tomapa;
    ProgressBar progressBar;
    /**
     * Read from preferences in onCreateView and compared as text with each record's
     * driver_ondemand value.
     */
    private String miID;
    private RecyclerView recyclerView;
    private String user_id;

    private String mParam1;
    private String mParam2;
    private ProgressDialog loading;
    private SessionManager session;
    private Button btnNew;
    /**
     * The endpoint returns deliveries for all drivers; the per-driver filtering happens on the
     * device in the response listener.
     */
    private String url = "https://sdocks.example/android_addresses_api/sdocks_todos_driver.php";
    private StringRequest mStringRequest;
    private RequestQueue mRequestQueue;
    /**
     * Created with the fragment and bound to the looper of the constructing thread; it both
     * schedules the periodic refresh and is emptied in onDestroyView.
     */
    private final Handler handler = new Handler();


    private SdocksAdapter adapter;
    /**
     * Overwritten for every parsed record, so after a response it holds the pickup street of the
     * last record in the array.
     */
    private String frommapa;

    private OnFragmentInteractionListener mListener;

    public SdocksFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SdocksFragment.
     */
    public static SdocksFragment newInstance(String param1, String param2) {
        // The arguments Bundle must be set before the fragment is attached, which is why it is set
        // here rather than later.
        SdocksFragment fragment = new SdocksFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the no-arg constructor, as with new
        // SdocksFragment(), and both params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }
    private void showJSON(String response) {
        String nombre = "";
        String apellidos = "";
        String email = "";
        String imagen = "";
        String celular = "";
        String user_id="";
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray result = jsonObject.getJSONArray("result");
            JSONObject userData = result.getJSONObject(0);
            String name = userData.getString("name");
            email = userData.getString("email");
            nombre = userData.getString("nombre");
            apellidos = userData.getString("apellidos");
            celular = userData.getString("celular");
            imagen = userData.getString("imagen");
            user_id = userData.getString("id_user");


        } catch (JSONException e) {
            e.printStackTrace();

        }
    }



    /**
     * Builds a new request on each call and adds it to mRequestQueue, so the queue must already
     * exist; onCreateView creates it before the first call.
     */
    private void sendAndRequestResponse() {

        //String Request initialized
        mStringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A response can arrive after the fragment is detached; getActivity is then null,
                // and the views and context used below would not be usable.
                if (getActivity() == null) return;

                try {
                    // The body must be a top-level JSON array; an object or malformed text throws
                    // JSONException and goes to the catch below, which shows it in a toast.
                    JSONArray array = new JSONArray(response);

                    Log.d("USUARIIO", "JSON ARRAY " + array);

                    // A fresh list on each refresh, so repeated polls do not pile up duplicates of
                    // the same deliveries.
                    sdocks = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        Sdock sdock= new Sdock();
                        // getString throws if any listed key is missing from a record, which
                        // abandons the whole response at the catch, so the ListView keeps whatever
                        // adapter it had before.
                        JSONObject jo = array.getJSONObject(i);
                        String id_ondemand = jo.getString("id_ondemand");
                        Log.d("USUARIIO", "JSON ARRAY " + "id_ondemand" + id_ondemand);
                        sdock.setId_ondemand(id_ondemand);
                        String client_ondemand = jo.getString("client_ondemand");
                        sdock.setClient_ondemand(client_ondemand);
                        String driver_ondemand = jo.getString("driver_ondemand");
                        sdock.setDriver_ondemand(driver_ondemand);

                        String to_ondemand = jo.getString("driver_ondemand");
                        sdock.setDriver_ondemand(to_ondemand);

                        String pickup = jo.getString("pickup");
                        sdock.setPickup(pickup);

                        String distance = jo.getString("distance");
                        sdock.setDistance(distance);
                        String total = jo.getString("total");
                        sdock.setTotal(total);
                        String reference = jo.getString("reference");
                        sdock.setReference(reference);
                        String num_ondemand = jo.getString("num_ondemand");
                        sdock.setNum_ondemand(num_ondemand);
                        String comentarios = jo.getString("comentarios");
                        sdock.setComentarios(comentarios);
                        String request = jo.getString("request_dt");
                        sdock.setrequest(request);
                        String tipo= jo.getString("tipo_sdocks");
                        sdock.settype(tipo);
                        String barcode= jo.getString("barcode");
                        sdock.setbarcode(barcode);
                        String readydate= jo.getString("ready_date");
                        String readytime= jo.getString("ready_time");
                        sdock.setready_date(readydate);
                        sdock.setready_time(readytime);
                        String scheduledate= jo.getString("schedule_date");
                        String scheduletime= jo.getString("schedule_time");
                        sdock.setschedule_date(scheduledate);
                        sdock.setschedule_time(scheduletime);
                        String delivery = jo.getString("delivery");
                        sdock.setDelivery(delivery);
                        String cia1 = jo.getString("cia1");
                        String fn1 = jo.getString("fn1");
                        String ln1 = jo.getString("ln1");
                        String calle1 = jo.getString("calle1");
                        String type1 = jo.getString("type1");
                        String phone1 = jo.getString("phone1");
                        String cia2 = jo.getString("cia2");
                        String fn2 = jo.getString("fn2");
                        String ln2 = jo.getString("ln2");
                        String calle2 = jo.getString("calle2");
                        String type2 = jo.getString("type2");
                        String phone2 = jo.getString("phone2");
                        // Builds the multi-line display text; for example cia1 "Acme", fn1 "Ana",
                        // ln1 "Ruiz", calle1 "Main 5", type1 "Office", phone1 "555" gives "Acme",
                        // "Ana Ruiz", "Main 5 (Office)" and "Phone: 555" on four lines.
                        String dir_pickup = cia1 + "\n"+ fn1 +" "+ ln1 +"\n"+ calle1 + " " +"("+type1+")"+"\n"+"Phone: "+ phone1;
                        String dir_delivery = cia2 + "\n"+ fn2+" "+ ln2+"\n"+ calle2 + " "+"("+type2+")"+"\n"+"Phone: "+ phone2;

                        // The bare street value is kept separately from the formatted text, under
                        // the map fields, so it carries no name or phone lines.
                        String from= jo.getString("calle1");
                        sdock.setdir_pickup_mapa(from);
                        String to= jo.getString("calle2");
                        sdock.setdir_delivery_mapa(to);
                        String nombre_driver = jo.getString("nombre_driver");
                        String apellido_driver = jo.getString("apellidos_driver");
                        // First and last name joined with a single space, for example "Ana" and
                        // "Ruiz" become "Ana Ruiz".
                        sdock.setNombre_driver(nombre_driver+" "+apellido_driver);
                        String status = jo.getString("status");
                        sdock.setStatus(status);
                        Log.d("USUARIIO", "USUARIO from=" + from);
                        Log.d("USUARIIO", "USUARIO to =" + to);
                        String type = jo.getString("type");
                        Log.d("USUARIIO", "POSI TYPE =" + type);
                        Log.d("USUARIIO", "USUARIO CALLE 1 nueevo=" + calle1);
                        Log.d("USUARIIO", "USUARIO CALLE 2 nueevo=" + calle2);
                        sdock.setDireccion_pickup(dir_pickup);
                        sdock.setDireccion_delivery(dir_delivery);
                        frommapa=from;
                        tomapa=to;
                        // Only the deliveries assigned to this driver are listed
                        if (driver_ondemand.equals(miID)) {
                            // Records for other drivers are still parsed in full but dropped here,
                            // so the list can be empty even when the server returned many rows.
                            sdocks.add(sdock);
                        }
                    }
                    // Made visible even when no record matched, in which case the list simply
                    // shows no rows.
                    sdocksListView.setVisibility(View.VISIBLE);
                    if (sdocks != null) {
                        // A new adapter on every refresh replaces the previous one, and this local
                        // variable hides the adapter field of the same name.
                        SdocksAdapter adapter = new SdocksAdapter(sdocks, getContext());
                        sdocksListView.setAdapter(adapter);

                    }
                    // Hidden only after a successful parse; if parsing throws, the progress bar
                    // stays as it was.
                    progressBar.setVisibility(View.GONE);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logged before the null check, so failures are still recorded when the fragment
                // has already been detached.
                Log.i(TAG, "Error :" + error.toString());
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
            }
        });

        //String request is added to RequestQueue
        mRequestQueue.add(mStringRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_sdocks, container, false);
        // One queue per created view; onDestroyView stops it so no further callbacks are
        // dispatched from it.
        mRequestQueue = Volley.newRequestQueue(this.getContext());
        SharedPreferences settings = getActivity().getSharedPreferences(MISDATOS, Context.MODE_PRIVATE);
        // If no id was ever stored, this fallback string is used as the id and is compared with
        // each record's driver field like any other value.
        miID = settings.getString("id_usuario", "por_defecto@email.com");
        sdocksListView = view.findViewById(R.id.UpicksListView);
        progressBar = view.findViewById(R.id.ProgressBar1);
        // Loads the list at once; the Handler task below only starts the later refreshes after the
        // first delay.
        sendAndRequestResponse();
        sdocksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The position comes from the ListView, whose adapter was built from this same
                // list, so the index lines up with the row the user tapped.
                String id=sdocks.get(position).getId_ondemand();
                String cliente=sdocks.get(position).getClient_ondemand();
                String from=sdocks.get(position).getFrom_ondemand();
                String to=sdocks.get(position).getTo_ondemand();
                String driver=sdocks.get(position).getDriver_ondemand();
                String distance=sdocks.get(position).getDistance();
                String dirpickup=sdocks.get(position).getDireccion_pickup();
                String dirdelivery=sdocks.get(position).getDireccion_delivery();
                String delivery=sdocks.get(position).getDelivery();
                String pickup=sdocks.get(position).getPickup();
                String total=sdocks.get(position).getTotal();
                String status=sdocks.get(position).getStatus();
                String nombre_driver=sdocks.get(position).getNombre_driver();
                String number=sdocks.get(position).getNum_ondemand();
                String comentarios=sdocks.get(position).getComentarios();
                String type=sdocks.get(position).gettype();
                String readydate=sdocks.get(position).getready_date();
                String readytime=sdocks.get(position).getready_time();
                String scheduledate=sdocks.get(position).getschedule_date();
                String scheduletime=sdocks.get(position).getschedule_time();
                String barcode=sdocks.get(position).getbarcode();
                String referencia= sdocks.get(position).getReference();
                String reservacion= sdocks.get(position).getrequest();
                String frommapa= sdocks.get(position).getdir_pickup_mapa();
                String tomapa= sdocks.get(position).getdir_delivery_mapa();

                Log.d("POSI", "POSI ID" + id);
                Log.d("POSI", "POSI CLIENTE" + cliente);
                Log.d("POSI", "POSI FROM" + from);
                Log.d("POSI", "POSI TO" + to);
                Log.d("POSI", "POSI DRIVER" + driver);
                Log.d("POSI", "POSI DISTANCE" + distance);
                Log.d("POSI", "POSI DIR.PICKUP" + dirpickup);
                Log.d("POSI", "POSI DIR.DELIVERY" + dirdelivery);
                Log.d("POSI", "POSI DELIVERY" + delivery);
                Log.d("POSI", "POSI TOTAL" + total);
                Log.d("POSI", "POSI STATUS" + status);
                Log.d("POSI", "POSI NOMBRE DRIVER" + nombre_driver);
                Log.d("POSI", "POSI COMENTARIOS" + comentarios);
                Log.d("POSI", "POSI TO REQUEST" + reservacion);
                Log.d("POSI", "POSI TO 40" + frommapa);
                Log.d("POSI", "POSI TO 41" + tomapa);

                // Store the selected delivery for the detail screen
                SharedPreferences settings = getActivity().getSharedPreferences(MISDOCKS, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                editor.putString("id", id);
                editor.putString("dir_pickup", dirpickup);
                editor.putString("dir_delivery", dirdelivery);
                editor.putString("driver", nombre_driver);
                // Key names differ from field names here: "fecha" holds the pickup value and
                // "distancia" holds the distance.
                editor.putString("fecha", pickup);
                editor.putString("total", total);
                editor.putString("distancia", distance);
                editor.putString("status", status);
                editor.putString("numero", number);
                editor.putString("comentarios", comentarios);
                editor.putString("type", type);
                editor.putString("ready_date", readydate);
                editor.putString("ready_time", readytime);
                editor.putString("schedule_date", scheduledate);
                editor.putString("schedule_time", scheduletime);
                editor.putString("barcode", barcode);
                editor.putString("frommapa", frommapa);
                editor.putString("tomapa", tomapa);
                editor.putString("request", reservacion);
                editor.putString("referencia", referencia);
                editor.apply();

                DetalleSdocksFragment detalle = new DetalleSdocksFragment();
                // Replacing the fragment in R.id.frame destroys this fragment's view, which
                // through onDestroyView also ends the periodic refresh; the transaction is not
                // added to the back stack.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame, detalle, "findThisFragment").commit();


            }
        });
        // Reload the list periodically, until the view is destroyed
        final int delay = 10000; //milliseconds

        // The first run comes one delay after the view is created, and each run posts itself
        // again, so requests go out at 10000, 20000, 30000 ms and so on, and tiempo after the
        // third run reads 30000.
        handler.postDelayed(new Runnable(){
            private long tiempo = 0L;

            public void run(){
                sendAndRequestResponse();
                tiempo=tiempo + delay;
                Log.d("TimerExample", "Going for...sdocks " + tiempo);
                handler.postDelayed(this, delay);
            }
        }, delay);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token removes every pending callback and message, which breaks the self-reposting
        // loop; without it the task would keep firing against a destroyed view.
        handler.removeCallbacksAndMessages(null);
        // Stopping the queue halts its dispatch threads for this view, and onCreateView builds a
        // new queue if the view is created again.
        mRequestQueue.stop();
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
        // Clears the listener reference when the fragment leaves its host, so the fragment no
        // longer refers to that host through it.
        mListener = null;
    }

    /**
     * Callback contract that a host can implement to receive a Uri from the fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}

/*
 * Lists AddressOnDemand1 items as cards and lets the user pick one as the pickup address for an
 * on-demand flow. Binding and tapping follow the same path as AddressesAdapter: address_card is
 * inflated, one item is copied into the cached views, and a tap opens menu_context_ondemand1 with
 * a MenuClickListener that remembers the tapped position. The favourite option formats the chosen
 * item into one address string and saves it with the item's id in the ON_DEMAND SharedPreferences
 * file. It then adds an OnDemandFragment2 to the activity's frame container.
 */
package com.evrevik.sdocksdriver.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.evrevik.sdocksdriver.R;
import com.evrevik.sdocksdriver.fragment.OnDemandFragment2;

import java.util.List;

public class AddressesAdapterOnDemand1 extends RecyclerView.Adapter<AddressesAdapterOnDemand1.ViewHolder> {
    private List<AddressOnDemand1> addresses;
    private Context context;
    /**
     * Assigned only in the favourite branch of MenuClickListener, not in the constructor, so it
     * stays null until that option is first chosen.
     */
    private SharedPreferences mPref;
    /**
     * Name of the preferences file that the pickup selection is written to; it is opened with
     * MODE_PRIVATE.
     */
    private static final String PREF_NAME = "ON_DEMAND";

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView txtcia, txtad1, txtad2, txtextra, txtcity, txtstate, txttel, txtfromto;
        public ImageView imageView;

        public ViewHolder(View v) {
            super(v);

            txtcia = v.findViewById(R.id.txtcia);
            imageView = v.findViewById(R.id.image);

            txtad1 = v.findViewById(R.id.txtad1);
            txtad2 = v.findViewById(R.id.txtad2);
            txtextra = v.findViewById(R.id.txtextra);
            txtcity = v.findViewById(R.id.txtcity);
            txtstate = v.findViewById(R.id.txtstate);
            txttel = v.findViewById(R.id.txttel);
            txtfromto = v.findViewById(R.id.txtfromto);

            /* Asignar Listener OnClick en ViewHolder*/
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the card is tapped and passed into the popup's listener,
            // so menu actions use the holder's current index.
            int position = getAdapterPosition();
            showPopupMenu(v, position);
        }
    }

    public AddressesAdapterOnDemand1(Context context, List<AddressOnDemand1> addresses) {
        this.context = context;
        this.addresses = addresses;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.address_card, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        viewHolder.txtcia.setText(addresses.get(i).getCia());
        viewHolder.txtad1.setText(addresses.get(i).getAd1());
        viewHolder.txtad2.setText(addresses.get(i).getAd2());
        viewHolder.txtextra.setText(addresses.get(i).getType());
        // Zip and city share one line: zip 10001 and city Springfield show as "10001 Springfield".
        viewHolder.txtcity.setText(addresses.get(i).getZip() + " " + addresses.get(i).getCity());
        viewHolder.txtstate.setText(addresses.get(i).getState());
        viewHolder.txttel.setText("Phone: " + addresses.get(i).getPhone());

        Log.d("HOLA ADDRESSES", "DIRECCION ad1: " + addresses.get(i).getFromto());
        /*Creo variable para leer tipo de address y asi selecciono el color de fin in fot*/
        int fromto = addresses.get(i).getFromto();

        // Only fromto 1 (purple PICKUP) and 2 (green DELIVERY) set the badge; other values leave
        // txtfromto unchanged.
        if (fromto == 1) {
            viewHolder.txtfromto.setTextColor(ContextCompat.getColor(context, R.color.white));
            viewHolder.txtfromto.setBackgroundColor(ContextCompat.getColor(context, R.color.purple_700));
            viewHolder.txtfromto.setText("PICKUP");
        }

        if (fromto == 2) {
            viewHolder.txtfromto.setTextColor(ContextCompat.getColor(context, R.color.white));
            viewHolder.txtfromto.setBackgroundColor(ContextCompat.getColor(context, R.color.green_600));
            viewHolder.txtfromto.setText("DELIVERY");
        }
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    private void showPopupMenu(View view, final int position) {
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        // This menu resource differs from the one AddressesAdapter uses, but the item ids handled
        // below are the same three.
        inflater.inflate(R.menu.menu_context_ondemand1, popup.getMenu());
        popup.setOnMenuItemClickListener(new MenuClickListener(position));
        popup.show();
    }

    class MenuClickListener implements PopupMenu.OnMenuItemClickListener {

        /* Me traigo en constructor la posicion de la card del recycler donde se abrio el menu emergente,
         * que es la posicion que uso al hacer click en una opcion del menu
         */
        int pos;

        public MenuClickListener(int pos) {
            this.pos = pos;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            int itemId = menuItem.getItemId();
            // Returning true marks the click as consumed; unknown ids fall through to false.
            if (itemId == R.id.action_book) {
                Toast.makeText(context, "Booked Ticket for " + addresses.get(pos).getCia(), Toast.LENGTH_SHORT).show();
                return true;
            } else if (itemId == R.id.action_favourite) {
                Log.d("HOLA PERFIL", "UID SELECCIONADO ANTES DE CARGAR REECYCLER id address pickup: " + addresses.get(pos).getId_address());
                String ad1 = addresses.get(pos).getAd1();
                String ad2 = addresses.get(pos).getAd2();
                String tipo = addresses.get(pos).getType();
                String zip = addresses.get(pos).getZip();
                String city = addresses.get(pos).getCity();
                String state = addresses.get(pos).getState();

                // The parts are joined with fixed separators. For ad1 "12 Main St", ad2 "Suite 4",
                // type "Office", zip 10001, city Springfield and state IL, the result is "12 Main
                // St, Suite 4, Office---10001 Springfield, IL". A null part is written as "null"
                // by string concatenation.
                String direccionCompleta = ad1 + ", " + ad2 + ", " + tipo + "---" + zip + " " + city + ", " + state;
                Log.d("HOLA PERFIL", "UID SELECCIONADO ANTES DE CARGAR REECYCLER id direccion completa: " + direccionCompleta);

                mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mPref.edit();

                // These puts stay pending in the editor until apply() below, so the stored values
                // are not changed yet.
                editor.putInt("PICKUP_ADDRESS", addresses.get(pos).getId_address());
                editor.putString("PICKUP_ADDRESS_COMPLETA", direccionCompleta);

                String miUsuario = mPref.getString("USUARIO", "por_defecto@email.com");
                String mi_pickup_address_completa = mPref.getString("PICKUP_ADDRESS_COMPLETA", "por_defecto@email.com");
                int mi_pickup_id = mPref.getInt("PICKUP_ADDRESS", 0);

                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND: " + miUsuario);

                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the read that follows already sees the new pickup id.
                editor.apply();

                // The default 9 is returned only when the key is missing, and the put and apply
                // above have just set it.
                int pickupAddressId = mPref.getInt("PICKUP_ADDRESS", 9);
                Log.d("HOLA PERFIL", "USUARIO ON_DEMAND-PICKUP: " + pickupAddressId);

                Log.d("HOLA PERFIL", "24-09-2017 ->" + "USUARIO ON_DEMAND: " + miUsuario);
                Log.d("HOLA PERFIL", "24-09-2017 ->" + "PICKUP_ADDRESS ON_DEMAND: " + mi_pickup_address_completa);
                Log.d("HOLA PERFIL", "24-09-2017 ->" + "PICKUP_ADDRESS ON_DEMAND ID: " + mi_pickup_id);


                OnDemandFragment2 onDemandFragment2 = new OnDemandFragment2();
                // The cast needs context to be MainActivityDriver. The fragment is added on top of
                // R.id.frame's current content rather than replacing it.
                FragmentTransaction transaction = ((MainActivityDriver) context).getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame, onDemandFragment2).commit();

                return true;
            } else if (itemId == R.id.action_watch) {
                // Like the book option, this only shows a toast naming the item's cia; nothing is
                // stored.
                Toast.makeText(context, addresses.get(pos).getCia() + " is added to watchlist", Toast.LENGTH_SHORT).show();
                return true;
            }
            return false;
        }
    }

}

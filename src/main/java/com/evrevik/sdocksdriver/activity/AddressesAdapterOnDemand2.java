/*
 * Shows a list of pickup and delivery addresses as cards and lets the driver act on one through a
 * popup menu. onCreateViewHolder inflates a card, onBindViewHolder fills in its text and tags it
 * by the fromto value, and a tap on the card goes through ViewHolder.onClick to showPopupMenu,
 * which hands the tapped position to a MenuClickListener. The favourite action writes the chosen
 * address to the "ON_DEMAND" preferences and then adds OnDemandFragment25 to the activity's frame,
 * so the adapter's Context must be a MainActivityDriver.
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
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrevik.sdocksdriver.R;
import com.evrevik.sdocksdriver.fragment.OnDemandFragment25;

import java.util.List;

public class AddressesAdapterOnDemand2 extends RecyclerView.Adapter<AddressesAdapterOnDemand2.ViewHolder>{

    /**
     * Used for colours, the popup, toasts, preferences and, through a cast, the fragment manager.
     */
    private Context context;
    /**
     * Kept as passed in, not copied; binding, counting and the menu actions all index into this
     * same list by adapter position.
     */
    private List<AddressOnDemand2> addresses;

    private static final String PREF_NAME = "ON_DEMAND";
    private SharedPreferences mPref;

    public AddressesAdapterOnDemand2(Context context, List<AddressOnDemand2> addresses) {
        this.context = context;
        this.addresses = addresses;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.address_card, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {

        viewHolder.txtcia.setText(addresses.get(i).getCia());
        viewHolder.txtad1.setText(addresses.get(i).getAd1());
        viewHolder.txtad2.setText(addresses.get(i).getAd2());
        viewHolder.txtextra.setText(addresses.get(i).getType());
        // Zip comes before city, e.g. zip "10001" and city "Springfield" show as "10001
        // Springfield".
        viewHolder.txtcity.setText(addresses.get(i).getZip() + " " + addresses.get(i).getCity());
        viewHolder.txtstate.setText(addresses.get(i).getState());
        viewHolder.txttel.setText("Phone: " + addresses.get(i).getPhone());
        Log.d("HOLA ADDRESSES", "DIRECCION ad1: " + addresses.get(i).getFromto());
        // A value of 1 marks a pickup, shown white on purple_700, and 2 marks a delivery, shown
        // white on green_600.
        int fromto = addresses.get(i).getFromto();
        if (fromto == 1){
            viewHolder.txtfromto.setTextColor(ContextCompat.getColor(context, R.color.white));
            viewHolder.txtfromto.setBackgroundColor(ContextCompat.getColor(context, R.color.purple_700));
            viewHolder.txtfromto.setText("PICKUP");
        }

        if (fromto == 2){
            viewHolder.txtfromto.setTextColor(ContextCompat.getColor(context, R.color.white));
            viewHolder.txtfromto.setBackgroundColor(ContextCompat.getColor(context, R.color.green_600));
            viewHolder.txtfromto.setText("DELIVERY");
        }
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }



    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView txtcia;
        public ImageView imageView;
        public TextView txtad1, txtad2, txtextra, txtcity, txtstate, txttel, txtfromto;


        public ViewHolder(View itemView) {
            super(itemView);
            txtcia = itemView.findViewById(R.id.txtcia);
            imageView = itemView.findViewById(R.id.image);
            txtad1 = itemView.findViewById(R.id.txtad1);
            txtad2 = itemView.findViewById(R.id.txtad2);
            txtextra = itemView.findViewById(R.id.txtextra);
            txtcity = itemView.findViewById(R.id.txtcity);
            txtstate = itemView.findViewById(R.id.txtstate);
            txttel = itemView.findViewById(R.id.txttel);
            txtfromto = itemView.findViewById(R.id.txtfromto);

            // The whole card is the click target, and this holder is its listener, so no listener
            // has to be set on each bind.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // The position is read when the card is clicked, not when it is bound, so it reflects
            // the item's current place in the list.
            int position = getAdapterPosition();
            showPopupMenu(v, position);

        }
    }

    /**
     * Builds a popup from menu_context_ondemand2, anchored to the tapped card; each popup gets its
     * own listener tied to that one position.
     */
    private void showPopupMenu(View v, int position) {
        // inflate menu
        PopupMenu popup = new PopupMenu(context, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_context_ondemand2, popup.getMenu());
        popup.setOnMenuItemClickListener(new MenuClickListener(position));
        popup.show();
    }

    class MenuClickListener implements PopupMenu.OnMenuItemClickListener {
        /**
         * Position captured when the popup opened; every menu action reads addresses.get(pos).
         */
        int pos;

        public MenuClickListener(int position) {

            this.pos = position;
        }


        /**
         * Returns true for the three handled ids so the menu counts the click as consumed; any
         * other id returns false.
         */
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_watch:
                    Toast.makeText(context, addresses.get(pos).getCia() + " is added to watchlist",
                            Toast.LENGTH_SHORT).show();
                    return true;
                case R.id.action_book:
                    Toast.makeText(context, "Booked Ticket for " + addresses.get(pos).getCia(),
                            Toast.LENGTH_SHORT).show();
                    return true;
                case R.id.action_favourite:
                    Log.d("HOLA PERFIL", "UID SELECCIONADO ANTES DE CARGAR REECYCLER id address pickup: " + addresses.get(pos).getId_address());
                    String ad1 = addresses.get(pos).getAd1();
                    String ad2 = addresses.get(pos).getAd2();
                    String city = addresses.get(pos).getCity();
                    String zip = addresses.get(pos).getZip();
                    String state = addresses.get(pos).getState();
                    String type = addresses.get(pos).getType();
                    // Joins the parts into one line, e.g. "12 Main St", "Suite 4", "Office",
                    // "10001", "Springfield", "NY" give "12 Main St, Suite 4, Office---10001
                    // Springfield, NY".
                    String mi_direccion = ad1 + ", " + ad2 + ", " + type + "---" + zip + " " + city + ", " + state;
                    mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mPref.edit();

                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so the log below already reads the new id rather than its
                    // default 9.
                    editor.putInt("DELIVERY_ADDRESS", addresses.get(pos).getId_address());
                    editor.putString("DELIVERY_ADDRESS_COMPLETA", mi_direccion);
                    editor.apply();
                    Log.d("HOLA PERFIL", "USUARIO ON_DEMAND-ELIVERY adapter: " + mPref.getInt("DELIVERY_ADDRESS", 9));

                    // Both preference values are written before this fragment is created and
                    // committed. The cast throws a ClassCastException unless the adapter's Context
                    // is a MainActivityDriver.
                    OnDemandFragment25 fragment = new OnDemandFragment25();
                    FragmentManager fragmentManager = ((MainActivityDriver)context).getSupportFragmentManager();
                    // add() places the fragment over whatever R.id.frame already holds instead of
                    // replacing it.
                    fragmentManager.beginTransaction().add(R.id.frame, fragment).commit();

                    return true;
            }
            return false;
        }
    }
}

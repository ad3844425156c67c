/*
 * Shows a list of Address items as cards in a RecyclerView and opens a popup menu on each card.
 * onCreateViewHolder inflates address_card, the ViewHolder caches its TextViews and registers
 * itself as the card's click listener, and onBindViewHolder copies one Address into those views. A
 * tap calls showPopupMenu with the holder's adapter position, and a MenuClickListener keeps that
 * position so it can look the Address up again when an option is chosen. The favourite option
 * opens a NewAddressFragment in the hosting activity.
 */
package com.evrevik.sdocksdriver.activity;

import android.content.Context;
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
import com.evrevik.sdocksdriver.fragment.NewAddressFragment;

import java.util.List;

public class AddressesAdapter extends RecyclerView.Adapter<AddressesAdapter.ViewHolder> {
    /**
     * Read by index on every bind and every menu click; the adapter keeps the caller's list
     * reference, so getItemCount reports that list's current size.
     */
    private List<Address> addresses;
    /**
     * Used for colors, toasts and popups, and cast to MainActivityDriver by the favourite option,
     * so it must be that activity whenever that option is used.
     */
    private Context context;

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

            // The whole card responds to taps, not a single field inside it.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so it reflects the holder's current place in the
            // adapter rather than the index it was first bound at.
            int position = getAdapterPosition();
            showPopupMenu(v, position);
        }
    }

    public AddressesAdapter(Context context, List<Address> addresses) {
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

        // Only fromto values 1 and 2 change the badge. 1 gives a white-on-purple PICKUP label and
        // 2 a white-on-green DELIVERY label; any other value leaves txtfromto as it was.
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
        inflater.inflate(R.menu.menu_context, popup.getMenu());
        // Each popup gets its own listener, which carries the position of the card that was
        // tapped.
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
            // Returning true marks the click as consumed; an unrecognised id falls through to
            // false so the menu can pass the event on.
            if (itemId == R.id.action_book) {
                Toast.makeText(context, "Booked Ticket for " + addresses.get(pos).getCia(), Toast.LENGTH_SHORT).show();
                return true;
            } else if (itemId == R.id.action_favourite) {
                Toast.makeText(context, addresses.get(pos).getCia() + " is added to favourite", Toast.LENGTH_SHORT).show();

                Log.d("HOLA PERFIL", "UID SELECCIONADO ANTES DE CARGAR REECYCLER: " + addresses.get(pos).getId_address());
                NewAddressFragment newAddressFragment = new NewAddressFragment();
                // The cast throws ClassCastException unless context is a MainActivityDriver. add,
                // rather than replace, puts the new fragment on top of whatever R.id.frame already
                // holds, and the transaction is not placed on the back stack.
                FragmentTransaction transaction = ((MainActivityDriver) context).getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame, newAddressFragment).commit();

                return true;
            } else if (itemId == R.id.action_watch) {
                Toast.makeText(context, addresses.get(pos).getCia() + " is added to watchlist", Toast.LENGTH_SHORT).show();
                return true;
            }
            return false;
        }
    }

}

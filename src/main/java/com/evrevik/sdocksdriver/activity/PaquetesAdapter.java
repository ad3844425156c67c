package com.evrevik.sdocksdriver.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.evrevik.sdocksdriver.R;
import com.evrevik.sdocksdriver.fragment.EditPackageFragment;

import java.util.List;

/**
 * Binds each Paquete to a paquete_card; tapping a card stores that package in the "PAQUETE"
 * preferences and opens EditPackageFragment.
 */
public class PaquetesAdapter extends RecyclerView.Adapter<PaquetesAdapter.ViewHolder> {
    private static final String PREF_NAME = "PAQUETE";
    private List<Paquete> paquetes;
    private Context context;

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView txtDimensions, txtPackWeight, txtPackPieces, txtPackBarcode;

        public ViewHolder(View v) {
            super(v);
            txtDimensions = v.findViewById(R.id.txtDimensions);
            txtPackWeight = v.findViewById(R.id.txtPackWeight);
            txtPackPieces = v.findViewById(R.id.txtPackPieces);
            txtPackBarcode = v.findViewById(R.id.txtPackBarcode);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Paquete paquete = paquetes.get(getAdapterPosition());
            Log.d("HOLA PAQUETES", "PAQUETE SELECCIONADO: " + paquete.getId_paquete());

            SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
            editor.putInt("ID_PAQUETE", paquete.getId_paquete());
            editor.putString("PIECES", paquete.getPieces());
            editor.putString("LARGO", paquete.getLargo());
            editor.putString("ANCHO", paquete.getAncho());
            editor.putString("ALTO", paquete.getAlto());
            editor.putString("PESO", paquete.getPeso());
            editor.putString("BARCODE", paquete.getBarcode());
            editor.apply();

            FragmentTransaction transaction = ((MainActivityDriver) context).getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame, new EditPackageFragment());
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    public PaquetesAdapter(Context context, List<Paquete> paquetes) {
        this.context = context;
        this.paquetes = paquetes;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.paquete_card, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        Paquete paquete = paquetes.get(i);
        viewHolder.txtDimensions.setText(paquete.getLargo() + " x " + paquete.getAncho() + " x " + paquete.getAlto());
        viewHolder.txtPackWeight.setText("Weight: " + paquete.getPeso());
        viewHolder.txtPackPieces.setText("Pieces: " + paquete.getPieces());
        viewHolder.txtPackBarcode.setText("Barcode: " + paquete.getBarcode());
    }

    @Override
    public int getItemCount() {
        return paquetes.size();
    }
}

/*
 * When the save button is tapped, the four card fields are read, trimmed and checked only for
 * length or emptiness. On success they are written, with a "tiene_tarjeta" flag of "SI", into the
 * private preferences named by MISDATOS. Only then is the fragment in R.id.frame replaced by a new
 * OnDemandFragment, so that screen can read the card as soon as it is created.
 */
package com.evrevik.sdocksdriver.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evrevik.sdocksdriver.R;

/**
 * Takes the driver's payment card, keeps it in "MisDatos" and goes back to the on-demand booking.
 */
public class PagosFragment extends Fragment {
    /**
     * Preference file name used when saving; the keys written there are numeroTarjeta, mesTarjeta,
     * anoTarjeta, csvTarjeta and tiene_tarjeta.
     */
    public static String MISDATOS = "MisDatos";
    private EditText txtCardNumber, txtCardMonth, txtCardYear, txtCardCsv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pagos, container, false);
        txtCardNumber = view.findViewById(R.id.txtCardNumber);
        txtCardMonth = view.findViewById(R.id.txtCardMonth);
        txtCardYear = view.findViewById(R.id.txtCardYear);
        txtCardCsv = view.findViewById(R.id.txtCardCsv);

        Button btnSave = view.findViewById(R.id.btnSaveCard);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming before the checks means surrounding spaces neither count towards the
                // lengths nor get stored.
                String numero = txtCardNumber.getText().toString().trim();
                String mes = txtCardMonth.getText().toString().trim();
                String ano = txtCardYear.getText().toString().trim();
                String csv = txtCardCsv.getText().toString().trim();

                // OnDemandFragment shows the card's last four digits, so a number needs at least 13
                if (numero.length() < 13 || mes.isEmpty() || ano.isEmpty() || csv.length() < 3) {
                    // Only lengths and emptiness are tested, so for example a 12-character number
                    // or a 2-character code stops here; nothing is written and the form stays
                    // open.
                    Toast.makeText(getActivity(), "Please, enter your complete card information!", Toast.LENGTH_LONG).show();
                    return;
                }

                SharedPreferences.Editor editor = getActivity().getSharedPreferences(MISDATOS, Context.MODE_PRIVATE).edit();
                editor.putString("numeroTarjeta", numero);
                editor.putString("mesTarjeta", mes);
                editor.putString("anoTarjeta", ano);
                editor.putString("csvTarjeta", csv);
                editor.putString("tiene_tarjeta", "SI");
                editor.apply();

                // No back-stack entry is added, so Back does not return to this form.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frame, new OnDemandFragment())
                        .commit();
            }
        });

        return view;
    }
}

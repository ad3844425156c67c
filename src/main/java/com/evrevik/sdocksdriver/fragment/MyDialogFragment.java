/*
 * Shows the most recent push notification in a simple dialog. onCreateView reads "push_title" and
 * "push_body" from the "MisDatos" preferences, defaulting to empty strings, joins them with a
 * space in one TextView, and closes the dialog when the dismiss button is tapped.
 */
package com.evrevik.sdocksdriver.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evrevik.sdocksdriver.R;

public class MyDialogFragment extends DialogFragment {

    private TextView title;
    public static String MISDATOS="MisDatos";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sample_dialog, container, false);
        title = view.findViewById(R.id.title);

        //NOTIFICACIONES SHARED PREFERENCES
        SharedPreferences mPref= getActivity().getSharedPreferences(MISDATOS, Context.MODE_PRIVATE);
        String push_title = mPref.getString("push_title","");
        String push_body = mPref.getString("push_body","");


        Log.d("SDOCKS","ESTOY EN  : on restart df title:"+push_title+ " body:"+push_body);
        // When both values are missing, the label shows only the joining space.
        title.setText(push_title + " "+ push_body);


        Button btnDismiss = view.findViewById(R.id.dismiss);
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }


}

package com.evrevik.sdocksdriver.fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evrevik.sdocksdriver.R;

import java.util.Calendar;

/**
 * Details step of the on-demand booking: packages, weight, vehicle, value and, for a scheduled
 * move, pickup and delivery date/time; stored in "ON_DEMAND" before OnDemandFragment275 (ASAP)
 * or OnDemandFragment5 (scheduled) opens.
 */
public class OnDemandFragment25 extends Fragment {
    private static final String PREF_NAME = "ON_DEMAND";
    private EditText txtNumber, txtOversize, txtWeight, txtValue;
    private Spinner spnVehicle;
    private Switch swSchedule;
    private TextView txtPickDate, txtPickTime, txtDelDate, txtDelTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ondemand25, container, false);
        txtNumber = view.findViewById(R.id.txtNumberPackages);
        txtOversize = view.findViewById(R.id.txtOversizePackages);
        txtWeight = view.findViewById(R.id.txtTotalWeight);
        txtValue = view.findViewById(R.id.txtValueOndemand);
        spnVehicle = view.findViewById(R.id.spnVehicle);
        swSchedule = view.findViewById(R.id.swSchedule);
        txtPickDate = view.findViewById(R.id.txtPickDate);
        txtPickTime = view.findViewById(R.id.txtPickTime);
        txtDelDate = view.findViewById(R.id.txtDelDate);
        txtDelTime = view.findViewById(R.id.txtDelTime);
        final LinearLayout layoutSchedule = view.findViewById(R.id.layoutSchedule);

        swSchedule.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                layoutSchedule.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        txtPickDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(new DatePickerFragment(), txtPickDate);
            }
        });
        txtDelDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(new DatePickerFragment2(), txtDelDate);
            }
        });
        txtPickTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(txtPickTime);
            }
        });
        txtDelTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(txtDelTime);
            }
        });

        Button btnNext = view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendData();
            }
        });

        Button btnCancel = view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.frame, new OnDemandFragment())
                        .commit();
            }
        });

        return view;
    }

    private void SendData() {
        String number = txtNumber.getText().toString().trim();
        String oversize = txtOversize.getText().toString().trim();
        String weight = txtWeight.getText().toString().trim();
        String value = txtValue.getText().toString().trim();
        String vehicle = spnVehicle.getSelectedItem().toString();
        boolean scheduled = swSchedule.isChecked();
        String pickupdate = txtPickDate.getText().toString();
        String pickuptime = txtPickTime.getText().toString();
        String deliverydate = txtDelDate.getText().toString();
        String deliverytime = txtDelTime.getText().toString();

        if (number.isEmpty() || oversize.isEmpty() || weight.isEmpty() || value.isEmpty()
                || (scheduled && (pickupdate.isEmpty() || pickuptime.isEmpty() || deliverydate.isEmpty() || deliverytime.isEmpty()))) {
            Toast.makeText(getActivity(), "Please, enter all required fields (*)!", Toast.LENGTH_LONG).show();
            return;
        }

        SharedPreferences.Editor editor = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("NUMBER", number);
        editor.putString("OVERSIZE", oversize);
        editor.putString("WEIGHT", weight);
        editor.putString("VEHICLE", vehicle);
        editor.putString("VALUE", value);
        if (scheduled) {
            editor.putString("PICKUP_DATE", pickupdate);
            editor.putString("PICKUP_TIME", pickuptime);
            editor.putString("DELIVERY_DATE", deliverydate);
            editor.putString("DELIVERY_TIME", deliverytime);
        }
        editor.apply();
        Log.d("HOLA PERFIL", "USUARIO ON_DEMAND25: " + number + " " + oversize + " " + weight + " " + vehicle + " " + value + " " + scheduled);

        Fragment fragment = scheduled ? new OnDemandFragment5() : new OnDemandFragment275();
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.frame, fragment)
                .commit();
    }

    private void showDatePicker(DatePickerFragment datePickerFragment, final TextView target) {
        final Calendar calendar = Calendar.getInstance();
        Bundle args = new Bundle();
        args.putInt("year", calendar.get(Calendar.YEAR));
        args.putInt("month", calendar.get(Calendar.MONTH));
        args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
        datePickerFragment.setArguments(args);

        datePickerFragment.setCallBack(new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                target.setText(String.format("%d-%02d-%02d", year, month + 1, dayOfMonth));
            }
        });
        datePickerFragment.show(getFragmentManager(), "Date Picker");
    }

    private void showTimePicker(final TextView target) {
        Calendar calendar = Calendar.getInstance();
        new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                target.setText(String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute));
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }
}

/*
 * Binds a list of Sdock orders to the rows of a list view, one row per list element, with the row
 * position used as the item id. getView inflates the row layout only when no recycled view is
 * given, caches its TextViews in a ViewItem kept as the view's tag, and on every call resets the
 * fields it may hide. It then fills the addresses, times, reference, order number, request time,
 * total, distance, driver and comments. Last, it applies the order type and the numeric status
 * code, which together decide which fields stay visible and how the status label is coloured.
 */
package com.evrevik.sdocksdriver.activity;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrevik.sdocksdriver.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SdocksAdapter extends BaseAdapter {


    /**
     * Holds the caller's list reference, so getCount and getView always read its current contents.
     */
    List<Sdock> sdock_list;
    Context context;



    public SdocksAdapter(List<Sdock> sdock_list, Context context) {
        this.context = context;
        this.sdock_list = sdock_list;

    }





    @Override
    public int getCount() {
        return sdock_list.size();
    }

    @Override
    public Object getItem(int i) {
        return sdock_list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id names a slot rather than a particular order.
        return i;
    }


    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final ViewItem viewItem;
        Date newDate = null;

        // A null view means there is no recycled row to reuse, so the layout is inflated and its
        // children are looked up once.
        if (view == null) {

            viewItem = new ViewItem();
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.listview_items, null);


            viewItem.txtPickup = view.findViewById(R.id.txtPickup);
            viewItem.txtDelivery = view.findViewById(R.id.txtDelivery);
            viewItem.txtPickupTime = view.findViewById(R.id.txtPickupTime);
            viewItem.txtDeliveryTime = view.findViewById(R.id.txtDeliveryTime);
            viewItem.txtStatus = view.findViewById(R.id.txtStatus);
            viewItem.txtNombreDriver = view.findViewById(R.id.txtNombreDriver);
            viewItem.txtTotal = view.findViewById(R.id.txtTotal);
            viewItem.txtDistance = view.findViewById(R.id.txtDistance);
            viewItem.txtComentarios = view.findViewById(R.id.txtcomentarios);
            viewItem.txtOrder = view.findViewById(R.id.txtOrder);
            viewItem.txtRequest = view.findViewById(R.id.txtRequest);
            viewItem.txtType = view.findViewById(R.id.txtType);
            viewItem.txtSchedule = view.findViewById(R.id.txtSchedule);
            viewItem.txtReady = view.findViewById(R.id.txtReady);
            viewItem.txtReference = view.findViewById(R.id.txtReference);


            // Storing the holder as the tag lets later calls with a recycled view skip every
            // findViewById.
            view.setTag(viewItem);

        } else {
            viewItem = (ViewItem) view.getTag();


        }
        // A recycled row may still have fields set to GONE by an earlier order's type or status,
        // so every field that can be hidden is made visible again before this order is applied.
        for (View hidden : new View[]{viewItem.txtReady, viewItem.txtSchedule, viewItem.txtTotal, viewItem.txtDistance,
                viewItem.txtNombreDriver, viewItem.txtPickupTime, viewItem.txtDeliveryTime}) hidden.setVisibility(View.VISIBLE);
        // Only "DOS" orders fill these two fields, so they are cleared first to drop text left
        // over from a recycled row.
        viewItem.txtReady.setText("");
        viewItem.txtSchedule.setText("");



        viewItem.txtPickup.setText(sdock_list.get(i).getDireccion_pickup());
        viewItem.txtDelivery.setText(sdock_list.get(i).getDireccion_delivery());
        viewItem.txtPickupTime.setText(sdock_list.get(i).getPickup());
        viewItem.txtDeliveryTime.setText(sdock_list.get(i).getDelivery());
        viewItem.txtReference.setText("Pickup Reference #: "+sdock_list.get(i).getReference());


        // Both values arrive as strings and are parsed here to be formatted to two decimals below,
        // e.g. "12.5" gives "Total: $ 12.50" and "3.456" gives "Distance: 3.46 miles".
        double total =  Double.parseDouble(sdock_list.get(i).getTotal());
        double distance =  Double.parseDouble( sdock_list.get(i).getDistance());

        String valuenum = sdock_list.get(i).getNum_ondemand();
        viewItem.txtOrder.setText("Sdocks Order # "+valuenum);

        //FECHA
        String value= sdock_list.get(i).getrequest();
        // The request time is read in 24-hour form and rewritten in 12-hour form with an AM/PM
        // marker from the default locale, so a time part of 14:30 becomes 02:30 PM; if parsing
        // throws, the trace is printed and newDate stays null.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");


        try
        {
            newDate = formatter.parse(value);


        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }

        String reg_date = new SimpleDateFormat("yyyy-MM-dd hh:mm a").format(newDate);
        Log.d("MI ID", "response request :" + reg_date);

        viewItem.txtRequest.setText("Request Date-Time: "+reg_date);
        Log.d("USUARIIO", "JSON ARRAY id_ondemandESTOT EN SDSOCKS ADAPTER");
        viewItem.txtTotal.setText(String.format("Total: $ %.2f", total));
        viewItem.txtDistance.setText(String.format("Distance: %.2f", distance)+" miles");

        final String driver_ondemand = sdock_list.get(i).getDriver_ondemand();
        String comentarios=sdock_list.get(i).getComentarios();
        Log.d("USUARIIO", "COMENTARIOS+driver="+comentarios+" "+driver_ondemand);
        viewItem.txtNombreDriver.setText("Driver: "+sdock_list.get(i).getNombre_driver());
        // Only an exactly empty string gets the placeholder; any other value, including one made
        // only of spaces, is shown as it is.
        if (comentarios.equals(""))
        {
            viewItem.txtComentarios.setText("Comments: No comments");
        }
        else
        {
            viewItem.txtComentarios.setText("Comments: "+sdock_list.get(i).getComentarios());
        }


        //CUANDO ES ASAP

        String type = sdock_list.get(i).gettype();
        // ASAP orders have no ready or schedule time, so those fields are hidden, and the
        // displayed type gets a longer label.
        if (type.equals("ASAP")){
            viewItem.txtReady.setVisibility(View.GONE);
            viewItem.txtSchedule.setVisibility(View.GONE);
            type = "ASAP (Express)";
        }


        //CUANDO ES DELIVERY ON SCHEDULE
        if (type.equals("DOS")){
            String ready_date = sdock_list.get(i).getready_date();
            String ready_time = sdock_list.get(i).getready_time();
            String schedule_date = sdock_list.get(i).getschedule_date();
            String schedule_time = sdock_list.get(i).getschedule_time();

            viewItem.txtReady.setText("Ready Date-Time: "+ready_date+"\n "+ ready_time);
            viewItem.txtSchedule.setText("Schedule Date-Time: "+schedule_date+"\n "+schedule_time);

            type = "DELIVERY ON SCHEDULE";

        }

        // Any type other than "ASAP" or "DOS" is shown exactly as received.
        viewItem.txtType.setText(type);


        ///STATUS DE LA ORDEN
        String status= sdock_list.get(i).getStatus();


        if (type.equals("ASAP")){
            viewItem.txtReady.setVisibility(View.GONE);
            viewItem.txtSchedule.setVisibility(View.GONE);

        }


        // Each code sets its own label and colours; codes 1 and 0 also hide price, distance,
        // driver and both times, codes 2, 3, 4 and 6 hide only the times, and code 5 keeps every
        // field. Once a branch matches, status is replaced by its label text, so none of the later
        // code checks can match it.
        if (status.equals("1"))
        {
            status = "PACKAGE MOVING REQUEST";
            viewItem.txtStatus.setBackgroundColor(Color.YELLOW);
            viewItem.txtStatus.setTextColor(Color.BLACK);
            viewItem.txtStatus.setText("PACKAGE MOVING REQUEST");
            viewItem.txtTotal.setVisibility(View.GONE);
            viewItem.txtDistance.setVisibility(View.GONE);
            viewItem.txtNombreDriver.setVisibility(View.GONE);
            viewItem.txtPickupTime.setVisibility(View.GONE);
            viewItem.txtDeliveryTime.setVisibility(View.GONE);

        }

        if (status.equals("0"))
        {
            status = "ORDER CANCELED";
            viewItem.txtStatus.setBackgroundColor(Color.BLACK);
            viewItem.txtStatus.setTextColor(Color.WHITE);
            viewItem.txtStatus.setText("ORDER CANCELED");
            viewItem.txtTotal.setVisibility(View.GONE);
            viewItem.txtDistance.setVisibility(View.GONE);
            viewItem.txtNombreDriver.setVisibility(View.GONE);
            viewItem.txtPickupTime.setVisibility(View.GONE);
            viewItem.txtDeliveryTime.setVisibility(View.GONE);


        }



        if (status.equals("2"))
        {
            status = "ORDER CONFIRMED";
            viewItem.txtStatus.setBackgroundColor(Color.CYAN);
            viewItem.txtStatus.setTextColor(Color.BLACK);
            viewItem.txtStatus.setText("ORDER CONFIRMED");

            viewItem.txtPickupTime.setVisibility(View.GONE);
            viewItem.txtDeliveryTime.setVisibility(View.GONE);

        }

        if (status.equals("3"))
        {
            status = "ORDER PAID";
            viewItem.txtStatus.setBackgroundColor(Color.BLUE);
            viewItem.txtStatus.setTextColor(Color.GREEN);
            viewItem.txtStatus.setText("ORDER PAID");

            viewItem.txtPickupTime.setVisibility(View.GONE);
            viewItem.txtDeliveryTime.setVisibility(View.GONE);

        }



        if (status.equals("4"))
        {
            status = "IN TRANSIT";
            viewItem.txtStatus.setBackgroundColor(Color.BLUE);
            viewItem.txtStatus.setTextColor(Color.WHITE);
            viewItem.txtStatus.setText("IN TRANSIT");

            viewItem.txtPickupTime.setVisibility(View.GONE);
            viewItem.txtDeliveryTime.setVisibility(View.GONE);

        }



        if (status.equals("5"))
        {
            status = "DELIVERED";
            viewItem.txtStatus.setBackgroundColor(Color.GREEN);
            viewItem.txtStatus.setTextColor(Color.WHITE);
            viewItem.txtStatus.setText("DELIVERED");


        }


        // Code 6 is the last check, so status is left as it is.
        if (status.equals("6"))
        {
            viewItem.txtStatus.setBackgroundColor(Color.WHITE);
            viewItem.txtStatus.setTextColor(Color.RED);
            viewItem.txtStatus.setText("PAYMENT UNDER/OVER-CHARGED");

            viewItem.txtPickupTime.setVisibility(View.GONE);
            viewItem.txtDeliveryTime.setVisibility(View.GONE);
        }





        return view;
    }



}

package com.evrevik.sdocksdriver.activity;

import android.widget.TextView;

// Holds references to an item's text views
class ViewItem {

    TextView txtStatus, txtRequest, txtReference, txtOrder,txtNombreDriver,
            txtType, txtReady, txtSchedule, txtDelivery, txtPickup,
            txtTotal, txtDistance, txtDeliveryTime, txtPickupTime, txtComentarios;

}

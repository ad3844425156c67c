// Stands in for Google Play services' place picker Place, which no registry here serves.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public class Place {
    private final CharSequence name, address;
    private final LatLng latLng;

    public Place(CharSequence name, CharSequence address, LatLng latLng) {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public CharSequence getName() { return name; }
    public CharSequence getAddress() { return address; }
    public LatLng getLatLng() { return latLng; }
}

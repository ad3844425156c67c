package com.evrevik.sdocksdriver.activity;

/**
 * An address offered as the delivery of an on-demand booking.
 */
public class AddressOnDemand2 extends Address {
    public AddressOnDemand2(int id_address, String address_image, String cia, String fn, String ln, String ad1,
                            String ad2, String type, String city, String state, String zip, String phone,
                            String ext, int fromto, String user) {
        super(id_address, address_image, cia, fn, ln, ad1, ad2, type, city, state, zip, phone, ext, fromto, user);
    }
}

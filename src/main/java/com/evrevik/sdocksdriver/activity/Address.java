package com.evrevik.sdocksdriver.activity;

/**
 * One saved address of a user, as direcciones_todas.php lists it; fromto is 1 for pickup, 2 for
 * delivery.
 */
public class Address {
    private int id_address, fromto;
    private String address_image, cia, fn, ln, ad1, ad2, type, city, state, zip, phone, ext, user;

    public Address(int id_address, String address_image, String cia, String fn, String ln, String ad1,
                   String ad2, String type, String city, String state, String zip, String phone,
                   String ext, int fromto, String user) {
        this.id_address = id_address;
        this.address_image = address_image;
        this.cia = cia;
        this.fn = fn;
        this.ln = ln;
        this.ad1 = ad1;
        this.ad2 = ad2;
        this.type = type;
        this.city = city;
        this.state = state;
        this.zip = zip;
        this.phone = phone;
        this.ext = ext;
        this.fromto = fromto;
        this.user = user;
    }

    public int getId_address() { return id_address; }
    public String getCia() { return cia; }
    public String getAd1() { return ad1; }
    public String getAd2() { return ad2; }
    public String getType() { return type; }
    public String getCity() { return city; }
    public String getState() { return state; }
    public String getZip() { return zip; }
    public String getPhone() { return phone; }
    public int getFromto() { return fromto; }
}

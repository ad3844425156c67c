package com.evrevik.sdocksdriver.activity;

/**
 * One on-demand order ("sdock") as SdocksFragment reads it from the server; accessor names are
 * the ones its callers use.
 */
public class Sdock {

    private String id_ondemand, client_ondemand, from_ondemand, to_ondemand, driver_ondemand, pickup,
            delivery, distance, total, reference, num_ondemand, comentarios, request, type, barcode,
            ready_date, ready_time, schedule_date, schedule_time, dir_pickup_mapa, dir_delivery_mapa,
            nombre_driver, status, direccion_pickup, direccion_delivery;

    public String getId_ondemand() { return id_ondemand; }
    public void setId_ondemand(String id_ondemand) { this.id_ondemand = id_ondemand; }
    public String getClient_ondemand() { return client_ondemand; }
    public void setClient_ondemand(String client_ondemand) { this.client_ondemand = client_ondemand; }
    public String getFrom_ondemand() { return from_ondemand; }
    public String getTo_ondemand() { return to_ondemand; }
    public String getDriver_ondemand() { return driver_ondemand; }
    public void setDriver_ondemand(String driver_ondemand) { this.driver_ondemand = driver_ondemand; }
    public String getPickup() { return pickup; }
    public void setPickup(String pickup) { this.pickup = pickup; }
    public String getDelivery() { return delivery; }
    public void setDelivery(String delivery) { this.delivery = delivery; }
    public String getDistance() { return distance; }
    public void setDistance(String distance) { this.distance = distance; }
    public String getTotal() { return total; }
    public void setTotal(String total) { this.total = total; }
    public String getReference() { return reference; }
    public void setReference(String reference) { this.reference = reference; }
    public String getNum_ondemand() { return num_ondemand; }
    public void setNum_ondemand(String num_ondemand) { this.num_ondemand = num_ondemand; }
    public String getComentarios() { return comentarios; }
    public void setComentarios(String comentarios) { this.comentarios = comentarios; }
    public String getrequest() { return request; }
    public void setrequest(String request) { this.request = request; }
    public String gettype() { return type; }
    public void settype(String type) { this.type = type; }
    public String getbarcode() { return barcode; }
    public void setbarcode(String barcode) { this.barcode = barcode; }
    public String getready_date() { return ready_date; }
    public void setready_date(String ready_date) { this.ready_date = ready_date; }
    public String getready_time() { return ready_time; }
    public void setready_time(String ready_time) { this.ready_time = ready_time; }
    public String getschedule_date() { return schedule_date; }
    public void setschedule_date(String schedule_date) { this.schedule_date = schedule_date; }
    public String getschedule_time() { return schedule_time; }
    public void setschedule_time(String schedule_time) { this.schedule_time = schedule_time; }
    public String getdir_pickup_mapa() { return dir_pickup_mapa; }
    public void setdir_pickup_mapa(String dir_pickup_mapa) { this.dir_pickup_mapa = dir_pickup_mapa; }
    public String getdir_delivery_mapa() { return dir_delivery_mapa; }
    public void setdir_delivery_mapa(String dir_delivery_mapa) { this.dir_delivery_mapa = dir_delivery_mapa; }
    public String getNombre_driver() { return nombre_driver; }
    public void setNombre_driver(String nombre_driver) { this.nombre_driver = nombre_driver; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getDireccion_pickup() { return direccion_pickup; }
    public void setDireccion_pickup(String direccion_pickup) { this.direccion_pickup = direccion_pickup; }
    public String getDireccion_delivery() { return direccion_delivery; }
    public void setDireccion_delivery(String direccion_delivery) { this.direccion_delivery = direccion_delivery; }
}

package com.evrevik.sdocksdriver.activity;

/**
 * One package of an order, as paquetes_todos.php lists it.
 */
public class Paquete {
    private int id_paquete;
    private String largo, ancho, alto, peso, minimo, medio, maximo, girth, paquete, tipo, volumen, pieces, barcode;

    public Paquete(int id_paquete, String largo, String ancho, String alto, String peso, String minimo,
                   String medio, String maximo, String girth, String paquete, String tipo, String volumen,
                   String pieces, String barcode) {
        this.id_paquete = id_paquete;
        this.largo = largo;
        this.ancho = ancho;
        this.alto = alto;
        this.peso = peso;
        this.minimo = minimo;
        this.medio = medio;
        this.maximo = maximo;
        this.girth = girth;
        this.paquete = paquete;
        this.tipo = tipo;
        this.volumen = volumen;
        this.pieces = pieces;
        this.barcode = barcode;
    }

    public int getId_paquete() { return id_paquete; }
    public String getLargo() { return largo; }
    public String getAncho() { return ancho; }
    public String getAlto() { return alto; }
    public String getPeso() { return peso; }
    public String getPieces() { return pieces; }
    public String getBarcode() { return barcode; }
}

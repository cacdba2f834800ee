package com.google.android.gms.fitness.data;

/** Stand-in for Google Play services (not on this host): the Google Fit data types, only as the app builds them. */
public final class Value {

    private Float valor;

    public boolean isSet() {
        return valor != null;
    }

    public float asFloat() {
        return valor;
    }

    void setFloat(float valor) {
        this.valor = valor;
    }
}

package com.google.android.gms.common.api;

/** Stand-in for Google Play services (not on this host): behaves as a phone without them. */
public final class Api<O> {

    private final String nombre;

    public Api(String nombre) {
        this.nombre = nombre;
    }

    public String getName() {
        return nombre;
    }

    public interface ApiOptions {
    }
}

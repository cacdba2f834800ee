package com.google.android.gms.common.api;

/** Stand-in for Google Play services (not on this host): behaves as a phone without them. */
public final class Api<O> {

    public Api(String nombre) {
    }

    public interface ApiOptions {
    }
}

package com.google.android.gms.common.api;

/** Stand-in for Google Play services (not on this host): behaves as a phone without them. */
public final class Scope {

    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    public String getScopeUri() {
        return uri;
    }
}

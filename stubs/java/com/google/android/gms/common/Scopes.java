package com.google.android.gms.common;

/** Stand-in for Google Play services (not on this host): behaves as a phone without them. */
public final class Scopes {
    public static final String EMAIL = "email";

    private Scopes() {
    }
}

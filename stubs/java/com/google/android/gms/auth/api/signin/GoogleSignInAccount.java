package com.google.android.gms.auth.api.signin;

/** Stand-in for Google Play services (not on this host): behaves as a phone without them. */
public final class GoogleSignInAccount {

    private final String email;

    public GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}

package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play services (not on this host): the Google Fit data types, only as the app builds them. */
public final class SessionReadResult {

    private final List<Session> sessions = new ArrayList<>();

    public List<Session> getSessions() {
        return sessions;
    }
}

package com.google.android.gms.fitness.request;

import java.util.concurrent.TimeUnit;

/** Stand-in for Google Play services (not on this host): the Google Fit data types, only as the app builds them. */
public final class SessionReadRequest {

    private SessionReadRequest() {
    }

    public static final class Builder {
        public Builder readSessionsFromAllApps() {
            return this;
        }

        public Builder setTimeInterval(long inicio, long fin, TimeUnit unit) {
            return this;
        }

        public Builder enableServerQueries() {
            return this;
        }

        public Builder setSessionId(String sessionId) {
            return this;
        }

        public SessionReadRequest build() {
            return new SessionReadRequest();
        }
    }
}

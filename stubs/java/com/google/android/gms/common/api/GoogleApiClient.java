package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for Google Play services (not on this host): the client of a phone without them, which
 * never connects.
 */
public final class GoogleApiClient {

    public static final int SIGN_IN_MODE_OPTIONAL = 2;

    private GoogleApiClient() {
    }

    public boolean isConnected() {
        return false;
    }

    /**
     * Does nothing, so isConnected() stays false and added callbacks never run, whereas the Play
     * services connect() starts connecting.
     */
    public void connect(int signInMode) {
    }

    public void disconnect() {
    }

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public static final class Builder {

        public Builder(Context context) {
        }

        public Builder addApi(Api<?> api) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}

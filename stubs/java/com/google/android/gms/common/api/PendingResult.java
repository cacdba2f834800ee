package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Play services (not on this host): a call made through a client. The client
 * never connects here, so waiting for the result fails as it does on a phone without the services.
 */
public final class PendingResult<R> {

    private final GoogleApiClient client;

    public PendingResult(GoogleApiClient client) {
        this.client = client;
    }

    public R await() {
        return await(0, TimeUnit.MILLISECONDS);
    }

    public R await(long time, TimeUnit unit) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        throw new IllegalStateException("Google Play services are not available.");
    }
}

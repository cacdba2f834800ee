package com.android.billingclient.api;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the store's billing client: there is no store on this host, so nothing has been
 * bought and every product answers unpaid.
 */
public class BillingClient {

    private static final Set<String> compras = new HashSet<>();

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isPurchased(String producto) {
        return compras.contains(producto);
    }

    public static class Builder {
        public BillingClient build() {
            return new BillingClient();
        }
    }
}

package com.samsung.android.sdk.healthdata;

/**
 * Stand-in for Samsung Health on the phone (a device app, not on this host): one weight, in
 * kilograms, with the body fat percentage when known.
 */
public class Weight {
    public long time;
    public double weight;
    public Double bodyFat;

    public Weight(long time, double weight, Double bodyFat) {
        this.time = time;
        this.weight = weight;
        this.bodyFat = bodyFat;
    }
}

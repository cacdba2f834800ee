package com.samsung.android.sdk.healthdata;

/**
 * Stand-in for Samsung Health on the phone (a device app, not on this host): one exercise, with its
 * totals and its location and heart rate samples (times in epoch milliseconds).
 */
public class Exercise {
    public String uuid;
    public int exerciseType;
    public long startTime;
    /**
     * Milliseconds.
     */
    public long duration;
    /**
     * Metres.
     */
    public double distance;
    public double calorie;
    public double meanHeartRate;
    public double maxHeartRate;
    public String title;
    public String comment;
    public double[] locationTimes, latitudes, longitudes, altitudes;
    public double[] heartRateTimes, heartRates;
}

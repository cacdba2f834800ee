/*
 * Each type holds only its name, without the field list Google Fit's types carry; equality and
 * hash code go by that name alone.
 */
package com.google.android.gms.fitness.data;

/**
 * Stand-in for Google Play services (not on this host): the Google Fit data types. As in the real
 * library, the aggregate of calories and of distance is the same type as its raw data.
 */
public final class DataType {

    public static final DataType TYPE_WEIGHT = new DataType("com.google.weight");
    public static final DataType TYPE_BODY_FAT_PERCENTAGE = new DataType("com.google.body.fat.percentage");
    public static final DataType TYPE_DISTANCE_DELTA = new DataType("com.google.distance.delta");
    public static final DataType TYPE_CYCLING_PEDALING_CADENCE = new DataType("com.google.cycling.pedaling.cadence");
    public static final DataType TYPE_STEP_COUNT_CADENCE = new DataType("com.google.step_count.cadence");
    public static final DataType TYPE_HEART_RATE_BPM = new DataType("com.google.heart_rate.bpm");
    public static final DataType TYPE_POWER_SAMPLE = new DataType("com.google.power.sample");
    public static final DataType TYPE_SPEED = new DataType("com.google.speed");
    public static final DataType TYPE_LOCATION_SAMPLE = new DataType("com.google.location.sample");
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType("com.google.calories.expended");
    public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType("com.google.activity.segment");
    public static final DataType AGGREGATE_CALORIES_EXPENDED = TYPE_CALORIES_EXPENDED;
    public static final DataType AGGREGATE_DISTANCE_DELTA = TYPE_DISTANCE_DELTA;
    public static final DataType AGGREGATE_HEART_RATE_SUMMARY = new DataType("com.google.heart_rate.summary");
    public static final DataType AGGREGATE_SPEED_SUMMARY = new DataType("com.google.speed.summary");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataType && ((DataType) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}

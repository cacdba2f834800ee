/*
 * Fields hold just a name, with no value format, and compare by identity; Google Fit's Field
 * compares name and format.
 */
package com.google.android.gms.fitness.data;

/** Stand-in for Google Play services (not on this host): the Google Fit data types, only as the app builds them. */
public final class Field {

    public static final Field FIELD_WEIGHT = new Field("weight");
    public static final Field FIELD_PERCENTAGE = new Field("percentage");
    public static final Field FIELD_DISTANCE = new Field("distance");
    public static final Field FIELD_RPM = new Field("rpm");
    public static final Field FIELD_BPM = new Field("bpm");
    public static final Field FIELD_WATTS = new Field("watts");
    public static final Field FIELD_SPEED = new Field("speed");
    public static final Field FIELD_LONGITUDE = new Field("longitude");
    public static final Field FIELD_LATITUDE = new Field("latitude");
    public static final Field FIELD_ALTITUDE = new Field("altitude");
    public static final Field FIELD_ACCURACY = new Field("accuracy");
    public static final Field FIELD_CALORIES = new Field("calories");
    public static final Field FIELD_AVERAGE = new Field("average");
    public static final Field FIELD_MAX = new Field("max");
    public static final Field FIELD_ACTIVITY = new Field("activity");

    private final String name;

    private Field(String name) {
        this.name = name;
    }
}

package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play services (not on this host): the Google Fit data types, only as the app builds them. */
public final class DataReadResult {

    private final List<DataSet> dataSets = new ArrayList<>();
    private final List<Bucket> buckets = new ArrayList<>();

    public List<DataSet> getDataSets() {
        return dataSets;
    }

    public List<Bucket> getBuckets() {
        return buckets;
    }
}

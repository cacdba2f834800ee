package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

/** Stand-in for Google Play services (not on this host): the Google Fit data types, only as the app builds them. */
public final class DataReadRequest {

    private DataReadRequest() {
    }

    public static final class Builder {
        public Builder setTimeRange(long inicio, long fin, TimeUnit unit) {
            return this;
        }

        public Builder read(DataType dataType) {
            return this;
        }

        public Builder aggregate(DataType dataType, DataType aggregate) {
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit unit) {
            return this;
        }

        public DataReadRequest build() {
            return new DataReadRequest();
        }
    }
}

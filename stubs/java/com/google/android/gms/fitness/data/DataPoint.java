package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Stand-in for Google Play services (not on this host): the Google Fit data types, only as the app builds them. */
public final class DataPoint {

    private final DataSource dataSource;
    private final Map<Field, Value> valores = new HashMap<>();
    private long inicioNanos;
    private long finNanos;

    DataPoint(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static Builder builder(DataSource dataSource) {
        return new Builder(new DataPoint(dataSource));
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(inicioNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(finNanos, TimeUnit.NANOSECONDS);
    }

    public Value getValue(Field field) {
        Value valor = valores.get(field);
        if (valor == null) {
            valor = new Value();
            valores.put(field, valor);
        }
        return valor;
    }

    public DataPoint setTimeInterval(long inicio, long fin, TimeUnit unit) {
        inicioNanos = unit.toNanos(inicio);
        finNanos = unit.toNanos(fin);
        return this;
    }

    /**
     * The values in the order of the fields of its type; the app only sets the weight or the body
     * fat this way.
     */
    public DataPoint setFloatValues(float... values) {
        // Only values[0] is kept, and it goes to FIELD_PERCENTAGE for every type other than
        // weight.
        Field field = getDataType().equals(DataType.TYPE_WEIGHT) ? Field.FIELD_WEIGHT : Field.FIELD_PERCENTAGE;
        getValue(field).setFloat(values[0]);
        return this;
    }

    public static final class Builder {
        private final DataPoint dataPoint;

        private Builder(DataPoint dataPoint) {
            this.dataPoint = dataPoint;
        }

        public Builder setTimeInterval(long inicio, long fin, TimeUnit unit) {
            dataPoint.setTimeInterval(inicio, fin, unit);
            return this;
        }

        public Builder setField(Field field, float value) {
            dataPoint.getValue(field).setFloat(value);
            return this;
        }

        /**
         * The activity is dropped, whereas Play services stores it as the field's value.
         */
        public Builder setActivityField(Field field, String activity) {
            return this;
        }

        public DataPoint build() {
            return dataPoint;
        }
    }
}

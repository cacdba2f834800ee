/*
 * Holders for a sports service's replies: a weight reading with its unit preference, the reply to
 * an activity upload with its id map, and a list of activities. Each activity carries tags,
 * summary values per metric, and metric series whose values are timestamped samples. No method
 * here does any work beyond holding data.
 */
package com.valtaria.trackers.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Map;

public class ModelsNike {

    public static class PesoNike{
        public Measurement measurements;
        public Preference preferences;
    }

    public static class Measurement{
        public double weight;
    }

    public static class Preference{
        public String weightUnit;
    }

    public static class SubidaActividad{
        public Integer statusCode;
        public String message;
        /**
         * Map from the service's keys to activity ids, as sent back after an upload.
         */
        public Map<String,String> activity_ids;
    }

    public static class ListaActividadesNike{
        public ArrayList<ActivityNike> activities;
    }

    public static class ActivityNike{
        public String id;
        public Tags tags;
        public ArrayList<Metrics> metrics;
        public String type;
        public ArrayList<Summary> summaries;
        public long start_epoch_ms;
        public long active_duration_ms;
    }

    public static class Summary{
        public String metric;
        public Double value;
    }

    public static class Metrics{
        public String unit;
        public String type;
        public ArrayList<Value> values;
    }

    public static class Value{
        public Long start_epoch_ms;
        public Double value;
    }

    public static class Tags{
        /**
         * The JSON key contains dots and so cannot be a Java field name, which is why Gson's
         * annotation binds it to name.
         */
        @SerializedName("com.nike.name")
        public String name;
        public String notes;
    }
}

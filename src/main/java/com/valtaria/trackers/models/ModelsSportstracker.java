/*
 * Holders for a sports service: the login reply with session and user keys, a weight payload,
 * workout lists, and the upload reply, each of which may carry an Error with a code and
 * description. ActividadSportsTracker doubles as an outgoing record: its toString builds the JSON
 * array the upload sends, taking a subset of its fields plus the heart-rate values from HRData.
 */
package com.valtaria.trackers.models;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ModelsSportstracker {

    public static class User{
        public Error error;
        public String username;
        public String sessionkey;
        public String userKey;
    }

    public static class PesoSportstracker{
        public Payload payload;
    }

    public static class Payload{
        /**
         * The weight is a whole number, so fractional values from the service cannot be held here.
         */
        public int weight;
        public int sharingFlagPreference;
    }

    public static class Workouts{
        public Error error;
        public ArrayList<ActividadSportsTracker> payload;
    }

    public static class ActividadSportsTracker{
        public int activityId;
        public double totalDistance;
        public String workoutName;
        public String workoutKey;
        public long startTime;
        public int sharingFlags;
        public HRData hrdata;
        public double totalTime;
        public int energyConsumption;
        public String description;
        public CenterPosition centerPosition;
        public String key;

        /**
         * Writes a one-element JSON array by concatenation. hrdata must be non-null or this throws
         * NullPointerException. A null workoutKey is written as the quoted text null, the
         * description as a JSON string (null when absent), and hrmax and avg go out under the keys
         * hrMaxValue and hrAvgValue.
         */
        @Override
        public String toString() {
            // Doubles go out in Java's own format, so a distance of 1500 becomes 1500.0 and
            // 12000000 becomes 1.2E7, both valid JSON numbers; workoutName, key and centerPosition
            // are never written.
            return "[{\"totalDistance\":" + totalDistance + ","
                    + "\"workoutKey\":\"" + workoutKey + "\","
                    + "\"activityId\":" + activityId + ","
                    + "\"startTime\":" + startTime + ","
                    + "\"totalTime\":" + totalTime + ","
                    + "\"description\":" + new Gson().toJson(description) + ","
                    + "\"hrMaxValue\":" + hrdata.hrmax + ","
                    + "\"hrAvgValue\":" + hrdata.avg + ","
                    + "\"energyConsumption\":" + energyConsumption + ","
                    + "\"sharingFlags\":" + sharingFlags
                    + "}]";
        }
    }

    public static class ActividadSinMapa{
        public int activityId;
        public long totalDistance;
        public long startTime;
        public int sharingFlags;
        public int timeZoneOffset;
        /**
         * Heart-rate values are strings here, unlike the ints in HRData.
         */
        public String hrMax;
        public String hrAvg;
        public int duration;
        public int energy;
        public String description;
    }

    public static class HRData{
        public int hrmax;
        public int avg;
    }

    public static class CenterPosition{
        public double x;
        public double y;
    }

    public static class ActividadSubida{
        public ActividadSportsTracker payload;
        public Error error;
    }

    public static class Error{
        public String code;
        public String description;
    }
}

/*
 * Plain holders for replies from a fitness service: a login reply carrying an access token or a
 * list of error messages, weight logs, and activities delivered either one at a time or as a list.
 * The classes hold no logic, and a JSON mapper fills their public fields by name.
 */
package com.valtaria.trackers.models;

import java.util.List;

public class ModelsFitbit {

    public static class LoginApi{
        public List<Error> errors;
        public String access_token;
    }

    public static class Error{
        public String message;
    }

    public static class PesoFitbit{
        public List<Weight> weight;
    }

    public static class Weight{
        public Double bmi;
        public Double fat;
        public Double weight;
        public Long logId;
    }

    public static class ActividadFitbit{
        public Activities activityLog;
    }

    public static class ActividadesFitbit{
        public List<Activities> activities;
    }

    public static class Activities{
        public long duration;
        /**
         * This field and the Weight fields are boxed, so a missing key leaves null, while
         * primitives such as duration, distance and calories fall back to zero.
         */
        public Long activeDuration;
        public String activityName;
        public double distance;
        public String distanceUnit;
        public boolean hasGps;
        public String startTime;
        public int calories;
        public long logId;
        public int activityTypeId;
    }
}

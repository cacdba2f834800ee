/*
 * Holders for a route service: login credentials, the user record with weight, unit flag and auth
 * token, bikes, trip records, and the two steps of a file upload. An upload reply gives a task_id,
 * and a later check lists queued tasks by id and status, whose associated objects carry the trip
 * that was created.
 */
package com.valtaria.trackers.models;

import java.util.ArrayList;

public class ModelsRidewithgps {

    /**
     * Sent as the credentials body, so the field names must match the keys the service expects.
     */
    public static class Usuario{
        public String email;
        public String password;
    }

    public static class PesoRWGPS{
        public User user;
    }

    public static class User{
        public long id;
        public double weight;
        public boolean metric_units;
        public String auth_token;
    }

    public static class Bike{
        public int id;
        public String type;
    }

    public static class ActividadRWGPS{
        public double avg_hr;
        public int calories;
        public String departed_at;
        public String description;
        public double distance;
        /**
         * Durations arrive as text, not numbers, so any arithmetic first needs parsing.
         */
        public String duration;
        public int gear_id;
        public String id;
        public boolean is_gps;
        public boolean is_stationary;
        public double max_hr;
        public String moving_time;
        public String name;
        public boolean processed;
        public int visibility;
    }

    public static class SubidaArchivo{
        public int success;
        public int task_id;
    }

    public static class ComprobacionArchivo{
        /**
         * Each queued task can be matched to the task_id returned by SubidaArchivo.
         */
        public ArrayList<QueuedTasks> queued_tasks;
    }

    public static class QueuedTasks{
        public ArrayList<AssociatedObjects> associated_objects;
        public int id;
        public int status;
    }

    public static class AssociatedObjects{
        public Trip trip;
    }

    public static class Trip{
        public double distance;
        public int gear_id;
        public int id;
        public String name;
        public int visibility;
    }
}

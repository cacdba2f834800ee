package com.valtaria.trackers.deportes;

import java.util.HashMap;
import java.util.Map;

/**
 * The Google Fit activity name (FitnessActivities) to the application's sport and back. The application's sports: 0 running, 1 cycling
 * (transport), 2 cycling (sport), 3 mountain biking, 16 hiking, 18 walking, 20 swimming, 21 indoor
 * cycling, 22 other, 73 cycling; deportesInverso holds 22, the fallback of the tracker.
 */
public class DeportesGooglefit {

    public static final Map<String, Integer> deportes = new HashMap<>();

    static {
        deportes.put("running", 0);
        deportes.put("biking", 2);
        deportes.put("biking.road", 2);
        deportes.put("biking.mountain", 3);
        deportes.put("walking", 18);
        deportes.put("swimming", 20);
        deportes.put("other", 22);
    }

    public static final Map<Integer, String> deportesInverso = new HashMap<>();

    static {
        deportesInverso.put(0, "running");
        deportesInverso.put(1, "biking");
        deportesInverso.put(2, "biking");
        deportesInverso.put(3, "biking.mountain");
        deportesInverso.put(18, "walking");
        deportesInverso.put(20, "swimming");
        deportesInverso.put(22, "other");
    }
}

package com.valtaria.trackers.deportes;

import java.util.HashMap;
import java.util.Map;

/**
 * The Runkeeper activityType to the application's sport and back. The application's sports: 0 running, 1 cycling
 * (transport), 2 cycling (sport), 3 mountain biking, 16 hiking, 18 walking, 20 swimming, 21 indoor
 * cycling, 22 other, 73 cycling; deportesInverso holds 22, the fallback of the tracker.
 */
public class DeportesRunkeeper {

    public static final Map<String, Integer> deportes = new HashMap<>();

    static {
        deportes.put("RUN", 0);
        deportes.put("BIKE", 2);
        deportes.put("MOUNTAINBIKE", 3);
        deportes.put("WALK", 18);
        deportes.put("SWIMMING", 20);
        deportes.put("OTHER", 22);
    }

    public static final Map<Integer, String> deportesInverso = new HashMap<>();

    static {
        deportesInverso.put(0, "RUN");
        deportesInverso.put(1, "BIKE");
        deportesInverso.put(2, "BIKE");
        deportesInverso.put(3, "MOUNTAINBIKE");
        deportesInverso.put(18, "WALK");
        deportesInverso.put(20, "SWIMMING");
        deportesInverso.put(22, "OTHER");
    }
}

package com.valtaria.trackers.deportes;

import java.util.HashMap;
import java.util.Map;

/**
 * The Ride with GPS recreation type of the gear to the application's sport and back. The application's sports: 0 running, 1 cycling
 * (transport), 2 cycling (sport), 3 mountain biking, 16 hiking, 18 walking, 20 swimming, 21 indoor
 * cycling, 22 other, 73 cycling; deportesInverso holds 73, the fallback of the tracker.
 */
public class DeportesRidewithgps {

    public static final Map<String, Integer> deportes = new HashMap<>();

    static {
        deportes.put("1", 2);
        deportes.put("2", 3);
        deportes.put("3", 1);
        deportes.put("4", 0);
        deportes.put("5", 21);
    }

    public static final Map<Integer, String> deportesInverso = new HashMap<>();

    static {
        deportesInverso.put(0, "4");
        deportesInverso.put(1, "3");
        deportesInverso.put(2, "1");
        deportesInverso.put(3, "2");
        deportesInverso.put(21, "5");
        deportesInverso.put(73, "1");
    }
}

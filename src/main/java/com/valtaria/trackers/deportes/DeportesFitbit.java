package com.valtaria.trackers.deportes;

import java.util.HashMap;
import java.util.Map;

/**
 * The Fitbit activityTypeId to the application's sport and back. The application's sports: 0 running, 1 cycling
 * (transport), 2 cycling (sport), 3 mountain biking, 16 hiking, 18 walking, 20 swimming, 21 indoor
 * cycling, 22 other, 73 cycling; deportesInverso holds 22, the fallback of the tracker.
 */
public class DeportesFitbit {

    public static final Map<String, Integer> deportes = new HashMap<>();

    static {
        deportes.put("90009", 0);
        deportes.put("90013", 18);
        deportes.put("90001", 2);
        deportes.put("1071", 2);
        deportes.put("90024", 20);
        deportes.put("3000", 22);
    }

    public static final Map<Integer, String> deportesInverso = new HashMap<>();

    static {
        deportesInverso.put(0, "90009");
        deportesInverso.put(1, "90001");
        deportesInverso.put(2, "90001");
        deportesInverso.put(3, "90001");
        deportesInverso.put(18, "90013");
        deportesInverso.put(20, "90024");
        deportesInverso.put(22, "3000");
    }
}

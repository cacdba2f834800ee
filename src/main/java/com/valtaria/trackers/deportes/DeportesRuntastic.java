package com.valtaria.trackers.deportes;

import java.util.HashMap;
import java.util.Map;

/**
 * The Runtastic sportTypeId (a number) to the application's sport and back. The application's sports: 0 running, 1 cycling
 * (transport), 2 cycling (sport), 3 mountain biking, 16 hiking, 18 walking, 20 swimming, 21 indoor
 * cycling, 22 other, 73 cycling; deportesInverso holds 22, the fallback of the tracker.
 */
public class DeportesRuntastic {

    public static final Map<String, Integer> deportes = new HashMap<>();

    static {
        deportes.put("1", 0);
        deportes.put("3", 2);
        deportes.put("4", 3);
        deportes.put("7", 16);
        deportes.put("19", 18);
        deportes.put("18", 20);
        deportes.put("9", 22);
    }

    public static final Map<Integer, String> deportesInverso = new HashMap<>();

    static {
        deportesInverso.put(0, "1");
        deportesInverso.put(1, "3");
        deportesInverso.put(2, "3");
        deportesInverso.put(3, "4");
        deportesInverso.put(16, "7");
        deportesInverso.put(18, "19");
        deportesInverso.put(20, "18");
        deportesInverso.put(22, "9");
    }
}

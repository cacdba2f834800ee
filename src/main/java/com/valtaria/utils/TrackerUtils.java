package com.valtaria.utils;

import java.util.List;

public final class TrackerUtils {

    private TrackerUtils() {
    }

    /**
     * A series with a missing value can't be lined up with its times, so it gives null.
     */
    public static double[] listToArray(List<Double> lista) {
        double[] array = new double[lista.size()];
        for (int i = 0; i < array.length; i++) {
            if (lista.get(i) == null)
                return null;
            array[i] = lista.get(i);
        }
        return array;
    }
}

package com.valtaria.utils;

public final class PesoUtils {

    private PesoUtils() {
    }

    /**
     * Two weights are the same if they differ by no more than the measuring error.
     */
    public static boolean sonEquivalentes(double peso, double otroPeso, double error) {
        return Math.abs(peso - otroPeso) <= error;
    }
}

/*
 * Tells whether a date falls on today's calendar day by matching its year and day of year.
 */
package com.valtaria.utils;

import java.util.Calendar;

public final class DateUtils {

    private DateUtils() {
    }

    public static boolean isToday(Calendar fecha) {
        Calendar hoy = Calendar.getInstance();
        return hoy.get(Calendar.YEAR) == fecha.get(Calendar.YEAR) && hoy.get(Calendar.DAY_OF_YEAR) == fecha.get(Calendar.DAY_OF_YEAR);
    }
}

package com.valtaria.utils;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

/**
 * ISO-8601 dates as the services send them: with or without fraction of a second, with Z, with an
 * offset or with no zone (then local time).
 */
public final class CalendarUtils {

    private CalendarUtils() {
    }

    public static Calendar getCalendarValue(String fecha) {
        long millis;
        try {
            millis = OffsetDateTime.parse(fecha.trim()).toInstant().toEpochMilli();
        } catch (Exception e) {
            millis = LocalDateTime.parse(fecha.trim()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * The date in the calendar's own zone with its offset, e.g. 2024-05-01T10:00:00.000+02:00.
     */
    public static String formatCalendarWithTimezone(Calendar calendar) {
        return OffsetDateTime.ofInstant(calendar.toInstant(), calendar.getTimeZone().toZoneId())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx"));
    }
}

package ru.pelraro.utils;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Day arithmetic on millisecond times, in the device's time zone.
 */
public class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Whole days from one time to the other (negative when to is before from).
     */
    public static long daysBetween(long fromMillis, long toMillis) {
        return TimeUnit.MILLISECONDS.toDays(toMillis - fromMillis);
    }

    public static boolean isSameDay(long first, long second) {
        Calendar a = calendarOf(first);
        Calendar b = calendarOf(second);
        return a.get(Calendar.ERA) == b.get(Calendar.ERA)
                && a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * True when the time falls on a later day than the other one.
     */
    public static boolean isAfter(long time, long other) {
        return startOfDay(time) > startOfDay(other);
    }

    /**
     * True when the time falls on an earlier day than the other one.
     */
    public static boolean isBefore(long time, long other) {
        return startOfDay(time) < startOfDay(other);
    }

    private static long startOfDay(long time) {
        Calendar calendar = calendarOf(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static Calendar calendarOf(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    /**
     * The clock; replaced in tests.
     */
    public static class TimeProvider {

        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }
    }
}

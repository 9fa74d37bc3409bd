/*
 * One shared instance formats message timestamps by choosing DateUtils flags from how recent the
 * time is, then letting DateUtils render them in the context's locale; the year test uses
 * calendars in the device's default time zone.
 */
package ru.pelraro.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;

/**
 * Message dates for lists and headers: the time for today, day and month for this year, the full
 * date otherwise.
 */
public class TimeFormatter {

    private static final TimeFormatter INSTANCE = new TimeFormatter();

    private TimeFormatter() {
    }

    public static TimeFormatter getInstance() {
        return INSTANCE;
    }

    public String formatTime(long time, Context context) {
        int flags;
        // Today is tested first, so a time from today never reaches the year check.
        if (DateUtils.isToday(time)) {
            flags = DateUtils.FORMAT_SHOW_TIME;
        } else if (isThisYear(time)) {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR;
        } else {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR;
        }
        return DateUtils.formatDateTime(context, time, flags);
    }

    private static boolean isThisYear(long time) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        // Only calendar years are compared, so a message from late December falls to the full
        // numeric date right after New Year.
        return then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
    }
}

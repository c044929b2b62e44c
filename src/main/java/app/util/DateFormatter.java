/*
 * Formats topic times for the lists: isSameDay tells whether two times share a calendar day.
 * formatTime or formatDate then render a time with the device's time or date format in a given
 * zone.
 */
package app.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** A topic's time as the lists show it: the time of day for today, else the date, in the device's formats. */
public final class DateFormatter {

    private DateFormatter() {
    }

    public static boolean isSameDay(Date a, Date b) {
        // Compares year and day of year in the default zone, not the zone passed to the
        // formatters.
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(Context context, Date date, TimeZone zone) {
        return format(android.text.format.DateFormat.getTimeFormat(context), date, zone);
    }

    public static String formatDate(Context context, Date date, TimeZone zone) {
        return format(android.text.format.DateFormat.getDateFormat(context), date, zone);
    }

    private static String format(DateFormat format, Date date, TimeZone zone) {
        // The zone is set on the formatter the platform returns, just before formatting.
        format.setTimeZone(zone);
        return format.format(date);
    }
}

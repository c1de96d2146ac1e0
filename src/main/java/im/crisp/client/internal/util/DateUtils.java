package im.crisp.client.internal.util;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers for grouping messages by day and for relative times in the header.
 */
public final class DateUtils {

    /**
     * Compares calendar days in the device time zone.
     */
    public static boolean isSameDay(@NonNull Date first, @NonNull Date second) {
        // Both calendars use the default time zone, so the same two instants can fall on one day
        // on one device and not on another.
        Calendar firstCalendar = Calendar.getInstance();
        firstCalendar.setTime(first);
        Calendar secondCalendar = Calendar.getInstance();
        secondCalendar.setTime(second);
        // The year is compared as well, since DAY_OF_YEAR alone would match the same date in
        // different years.
        return firstCalendar.get(Calendar.YEAR) == secondCalendar.get(Calendar.YEAR)
                && firstCalendar.get(Calendar.DAY_OF_YEAR) == secondCalendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Formats a duration from now, e.g. "in 5 minutes"; a negative duration reads "5 minutes ago".
     */
    @NonNull
    public static String formatRelativeTime(@NonNull Context context, long durationMs) {
        // context is unused. MINUTE_IN_MILLIS is the smallest unit shown, so a span under a minute
        // is never given in seconds.
        long now = System.currentTimeMillis();
        return android.text.format.DateUtils.getRelativeTimeSpanString(
                now + durationMs,
                now,
                android.text.format.DateUtils.MINUTE_IN_MILLIS
        ).toString();
    }

    /**
     * Formats a date relative to now, e.g. "5 minutes ago".
     */
    @NonNull
    public static String formatRelativeTime(@NonNull Context context, @NonNull Date date) {
        // Negative for past dates: a date five minutes back gives about -300000 ms, which reads as
        // 5 minutes ago.
        return formatRelativeTime(context, date.getTime() - System.currentTimeMillis());
    }
}

/*
 * Formats timestamps as times, weekdays and dates, and compares them by hour, day or year. All
 * methods share one static SimpleDateFormat and one static Calendar and change their pattern and
 * time zone on each call. Each call sets what it needs and leaves that state behind for the next.
 * Time zones come from a TimeZoneModel id when one is present, otherwise from the device default.
 */
package com.brinedor.weather.widget.util;

import android.provider.Settings;
import android.text.TextUtils;

import com.brinedor.weather.ipc.data.TimeZoneModel;
import com.brinedor.weather.widget.App;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WeekdayFormatter {

    /**
     * A SimpleDateFormat fixes its locale when it is built, so this rebuilds the shared formatter
     * to pick up the current default locale.
     */
    public static void resetFormatter() {
        formatter = new SimpleDateFormat("", Locale.getDefault());
    }

    public static final String FORMAT_24H = "HH:mm";
    public static final String FORMAT_12H = "h:mm";
    public static final String FORMAT_12H_AMPM = "h:mm a";
    public static final String FORMAT_HOUR_AMPM = "hh a";
    public static final String FORMAT_MONTH_DAY = "M/dd";
    public static final String FORMAT_AMPM = "a";

    private static SimpleDateFormat formatter = new SimpleDateFormat("", Locale.getDefault());
    /**
     * Its time zone is whatever formatWeekday set last, and the isSame methods read their fields
     * in that zone.
     */
    private static Calendar calendar = Calendar.getInstance();

    public static String formatTime(long milliseconds) {

        // The 12-hour pattern drops the leading zero and the AM/PM marker, e.g. 13:05 becomes
        // 1:05; the 24-hour path below gives 13:05.
        if (is12HourClock()) {
            try {
                formatter.applyLocalizedPattern(FORMAT_12H);
                formatter.setTimeZone(TimeZone.getDefault());
                return formatter.format(milliseconds);
            } catch (Exception ignored) {

            }
        }

        // Reached on 24-hour devices and when the 12-hour attempt throws.
        formatter.applyLocalizedPattern(FORMAT_24H);
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter.format(milliseconds);
    }

    public static String formatWeekday(long milliseconds) {
        return formatWeekday(milliseconds, Calendar.SHORT);
    }

    public static String formatWeekday(long milliseconds, int width) {
        return formatWeekday(milliseconds, width, null);
    }

    public static String formatWeekday(long milliseconds, TimeZoneModel timeZoneModel) {
        return formatWeekday(milliseconds, Calendar.SHORT, timeZoneModel);
    }

    public static String formatWeekday(long milliseconds, int width, TimeZoneModel timeZoneModel) {

        calendar.setTimeInMillis(milliseconds);

        if (timeZoneModel == null || TextUtils.isEmpty(timeZoneModel.getTimezoneId())) {
            calendar.setTimeZone(TimeZone.getDefault());
        } else {
            // An unrecognised id makes TimeZone.getTimeZone fall back to GMT.
            calendar.setTimeZone(TimeZone.getTimeZone(timeZoneModel.getTimezoneId()));
        }

        // Calendar.SHORT gives the abbreviated name, e.g. Mon in an English locale, for the day in
        // the zone set above.
        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, width, Locale.getDefault());
    }

    public static boolean isSameHour(long m1, long m2) {
        calendar.setTimeInMillis(m1);
        int h1 = calendar.get(Calendar.HOUR_OF_DAY);

        calendar.setTimeInMillis(m2);
        int h2 = calendar.get(Calendar.HOUR_OF_DAY);

        // Both hours are read before isSameDay runs, because that call moves the shared calendar.
        return isSameDay(m1, m2) && h1 == h2;
    }

    public static boolean isSameDay(long m1, long m2) {
        calendar.setTimeInMillis(m1);
        int d1 = calendar.get(Calendar.DAY_OF_YEAR);

        calendar.setTimeInMillis(m2);
        int d2 = calendar.get(Calendar.DAY_OF_YEAR);

        // Day-of-year numbers repeat every year, so the year check is needed; 1 March of two
        // different years would otherwise match.
        return isSameYear(m1, m2) && d1 == d2;
    }

    public static boolean isSameYear(long m1, long m2) {
        calendar.setTimeInMillis(m1);
        int y1 = calendar.get(Calendar.YEAR);

        calendar.setTimeInMillis(m2);
        int y2 = calendar.get(Calendar.YEAR);

        return y1 == y2;
    }

    public static String formatDate(long milliseconds) {
        return formatDate(milliseconds, null);
    }

    public static String formatDate(long milliseconds, TimeZoneModel timeZoneModel) {
        // M/dd pads only the day, e.g. 7 March gives 3/07.
        formatter.applyLocalizedPattern(FORMAT_MONTH_DAY);

        if (timeZoneModel == null || TextUtils.isEmpty(timeZoneModel.getTimezoneId())) {
            formatter.setTimeZone(TimeZone.getDefault());
        } else {
            formatter.setTimeZone(TimeZone.getTimeZone(timeZoneModel.getTimezoneId()));
        }

        return formatter.format(milliseconds);
    }

    public static String formatCustom(long milliseconds, String format) {
        return formatCustom(milliseconds, format, null);
    }

    public static String formatCustom(long milliseconds, String format, TimeZoneModel timeZoneModel) {

        Date date = new Date(milliseconds);
        SimpleDateFormat simpleDateFormat;

        if (TextUtils.isEmpty(format)) {
            formatter.applyLocalizedPattern(FORMAT_24H);
            // An empty or null format falls back to the shared formatter with HH:mm, which is why
            // formatDefault yields 24-hour time. Any other pattern gets its own instance, and an
            // invalid pattern makes that constructor throw.
            simpleDateFormat = formatter;
        } else {
            simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        }

        if (timeZoneModel == null || TextUtils.isEmpty(timeZoneModel.getTimezoneId())) {
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
        } else {
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneModel.getTimezoneId()));
        }

        return simpleDateFormat.format(date);
    }

    public static String formatDefault(long milliseconds) {
        return formatCustom(milliseconds, null);
    }

    public static boolean is12HourClock() {

        String timeFormat = Settings.System.getString(
                App.getContext().getContentResolver(), Settings.System.TIME_12_24);

        // Only the exact setting value 12 counts, so null or 24 return false. A true result also
        // leaves the shared formatter on the 12-hour pattern in the default zone.
        if ("12".equals(timeFormat)) {

            try {
                formatter.applyLocalizedPattern(FORMAT_12H);
                formatter.setTimeZone(TimeZone.getDefault());
                return true;
            } catch (Exception ignored) {

            }
        }

        return false;
    }

}

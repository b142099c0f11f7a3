/*
 * Tests WeekdayFormatter at one fixed instant: weekday and date in the model's zone or the
 * device's, custom patterns, the 12/24-hour setting, and the same-hour and same-day checks.
 */
package com.brinedor.weather.widget.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.brinedor.weather.ipc.data.TimeZoneModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.PhoneTestBase;

import org.junit.Test;

public class WeekdayFormatterTest extends PhoneTestBase {

    /** Monday 2025-12-15 20:05 UTC, which is Tuesday 05:05 in Tokyo. */
    private static final long MONDAY_EVENING_UTC = 1765829100000L;
    private static final long HOUR = 3600_000L;

    @Test
    public void weekdayAndDateFollowTheModelsZoneElseTheDevices() {
        // Without a model the device zone gives Mon; formatTime's 20:05 below shows that this zone
        // keeps UTC time.
        assertEquals("Mon", WeekdayFormatter.formatWeekday(MONDAY_EVENING_UTC));
        assertEquals("Tue", WeekdayFormatter.formatWeekday(MONDAY_EVENING_UTC, new TimeZoneModel("Asia/Tokyo")));
        assertEquals("Mon", WeekdayFormatter.formatWeekday(MONDAY_EVENING_UTC, new TimeZoneModel("")));
        // Tokyo is UTC+9, so 20:05 plus 9 h is 05:05 on the 16th, which formats as 12/16.
        assertEquals("12/16", WeekdayFormatter.formatDate(MONDAY_EVENING_UTC, new TimeZoneModel("Asia/Tokyo")));
        assertEquals("2025 20", WeekdayFormatter.formatCustom(MONDAY_EVENING_UTC, "yyyy HH"));
    }

    @Test
    public void timeIsTwelveHourOnlyWhenTheSystemSaysTwelve() {
        assertEquals("20:05", WeekdayFormatter.formatTime(MONDAY_EVENING_UTC));
        Settings.System.putString(App.getContext().getContentResolver(), Settings.System.TIME_12_24, "12");
        // Only the value 12 switches the format: 20:05 becomes 8:05, with no leading zero and no
        // AM/PM marker.
        assertEquals("8:05", WeekdayFormatter.formatTime(MONDAY_EVENING_UTC));
    }

    @Test
    public void sameHourNeedsSameDayAndSameDayNeedsSameYear() {
        assertTrue(WeekdayFormatter.isSameHour(MONDAY_EVENING_UTC, MONDAY_EVENING_UTC + HOUR / 2));
        // A day later has the same clock hour, so isSameHour must compare the date as well.
        assertFalse(WeekdayFormatter.isSameHour(MONDAY_EVENING_UTC, MONDAY_EVENING_UTC + 24 * HOUR));
        long january10th2025 = 1736467200000L;
        // 2025 has 365 days, so this lands on January 10th 2026: the same date in another year,
        // which is not the same day.
        assertFalse(WeekdayFormatter.isSameDay(january10th2025, january10th2025 + 365 * 24 * HOUR));
        assertTrue(WeekdayFormatter.isSameDay(january10th2025, january10th2025 + 23 * HOUR));
    }
}

/*
 * Carries one time zone id string; there is no setter, so it never changes after construction.
 */
package com.brinedor.weather.ipc.data;

/**
 * The time zone of a place, as a java.util.TimeZone id such as "Asia/Tokyo".
 */
public class TimeZoneModel {

    private String timezoneId;

    public TimeZoneModel(String timezoneId) {
        this.timezoneId = timezoneId;
    }

    public String getTimezoneId() {
        return timezoneId;
    }
}

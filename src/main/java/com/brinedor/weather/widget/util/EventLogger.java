/*
 * A thin logcat wrapper: every event goes out at info level under one fixed tag, so filtering by
 * that tag shows all of them.
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

public class EventLogger {

    private static final String TAG = "EventLogger";

    /**
     * Writes a user or lifecycle event to logcat.
     */
    public static void log(String event) {
        Log.i(TAG, event);
    }
}

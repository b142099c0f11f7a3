/*
 * Drives the widget's background weather refresh through AlarmManager. schedulePeriodicRefresh
 * requests weather data at once and sets an inexact repeating alarm every 30 minutes.
 * cancelPeriodicRefresh removes that alarm by rebuilding a matching PendingIntent. onReceive
 * starts a weather request for the periodic action, but only while WidgetSettings is enabled and
 * AppInstallChecker permits refreshing.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.WidgetSettings;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.AppInstallChecker;

public class PeriodicRefreshReceiver extends BroadcastReceiver {

    public static final long ONE_MILLION = 1000 * 1000L;

    public static final int SECOND_MILLIS = 1000;

    public static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;

    /**
     * Equals 3,600,000 ms. MINUTE_MILLIS is 60,000, so the refresh period 30L * MINUTE_MILLIS is
     * 1,800,000 ms.
     */
    public static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;

    /**
     * Set as the action of the alarm's PendingIntent, which is addressed to WeatherClientService.
     */
    public static final String ACTION_PERIODIC_ALARM
            = "com.brinedor.weather.widget.green.receiver.action.widget.PERIODIC_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {

        // The settings are checked before the intent, so a disabled widget ignores even a valid
        // alarm.
        if (!WidgetSettings.isEnabled() || !AppInstallChecker.isRefreshAllowed(context)) {
            return;
        }

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (action != null) {

            switch (action) {
                case ACTION_PERIODIC_ALARM:
                    WeatherClientService.startWeatherAction(
                            context,
                            "com.brinedor.weather.widget.greenservice.REQUEST_WEATHER_DAT"
                    );
                    break;
                default:
                    break;
            }

        }

    }

    public static void schedulePeriodicRefresh(Context context) {

        if (!WidgetSettings.isEnabled()) {
            return;
        }

        final AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        // The first request goes out immediately; the alarm below covers only later ones.
        WeatherClientService.startWeatherAction(
                context,
                "com.brinedor.weather.widget.greenservice.REQUEST_WEATHER_DAT"
        );

        // set periodic alarm
        PendingIntent pendingIntent = PendingIntent.getService(
                context,
                0,
                new Intent(context, WeatherClientService.class)
                        .setAction(ACTION_PERIODIC_ALARM),
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Uses the same component, action and request code 0 as any earlier alarm, so this cancel
        // clears the old schedule and repeated calls never stack alarms. FLAG_UPDATE_CURRENT
        // reuses the existing PendingIntent.
        alarmManager.cancel(pendingIntent);

        /* set inexact repeating */
        alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime()
                        + 30L * MINUTE_MILLIS,
                30L * MINUTE_MILLIS,
                pendingIntent
        );

    }

    public static void cancelPeriodicRefresh(Context context) {

        final AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        // Built to match the schedulePeriodicRefresh intent (WeatherClientService,
        // ACTION_PERIODIC_ALARM, request code 0), because AlarmManager cancels by a matching
        // PendingIntent.
        Intent intent = new Intent(context, WeatherClientService.class);

        alarmManager.cancel(
                PendingIntent.getService(
                        context,
                        0,
                        intent.setAction(ACTION_PERIODIC_ALARM),
                        PendingIntent.FLAG_CANCEL_CURRENT
                )
        );

    }

}

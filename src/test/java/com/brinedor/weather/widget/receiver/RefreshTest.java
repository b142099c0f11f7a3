/*
 * Robolectric tests of how the widget keeps its weather current: the half-hourly alarm and its
 * removal together with the service, the refresh button's timed spinner, the alarm's need for a
 * placed widget and a network, and the ten-minute limit on screen-on refreshes. Steps are checked
 * through the action lists startsAfter returns and the CLICK_REFRESH count that broadcasts gives.
 */
package com.brinedor.weather.widget.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.brinedor.weather.widget.PhoneTestBase;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.PreferenceHelper;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;

public class RefreshTest extends PhoneTestBase {

    private static final String REQUEST = WeatherClientService.ACTION_REQUEST_WEATHER;
    private static final String ALARM = PeriodicRefreshReceiver.ACTION_PERIODIC_ALARM;
    /**
     * Must equal the refresh button's action, because the expected lists and the broadcast counts
     * match this exact string.
     */
    private static final String CLICK_REFRESH = "com.brinedor.weather.widget.green.CLICK_REFRESH";

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void placingSchedulesHalfHourlyRefreshAndRemovingStopsServiceAndAlarm() throws Throwable {
        start(false);
        placeWidgetWithData();
        assertTrue(services.startedActions.contains(REQUEST));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // 30 * 60 * 1000 = 1,800,000 ms; ELAPSED_REALTIME_WAKEUP counts from boot and wakes the
        // device, so wall-clock changes don't move the repeat.
        assertEquals(30 * 60 * 1000L, alarm.interval);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(new ComponentName(app, WidgetProvider.class)));
        // Without run, the provider's stop is only recorded and the service would still be found.
        services.run();
        assertNull(services.get(WeatherClientService.class));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void refreshTapShowsSpinnerForFiveSecondsOverTheWeatherAndRequestsWeather() throws Throwable {
        start(false);
        View widget = placeWidgetWithData();
        // CLICK_REFRESH must come first, followed by the weather request it leads to.
        List<String> starts = startsAfter(() -> widget.findViewById(R.id.refresh).performClick());
        assertEquals(Arrays.asList(CLICK_REFRESH, REQUEST), starts);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.progress).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.refresh).getVisibility());
        assertEquals(1, alarms().getScheduledAlarms().size());
        // Waits 500 ms past the spinner's five seconds before checking that the button is back.
        Thread.sleep(5500);
        assertEquals(View.GONE, widget.findViewById(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.refresh).getVisibility());
        View rotated = rotatedWidget();
        assertEquals("Lisbon", text(rotated, R.id.city));
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.refresh).getVisibility());
    }

    @Test
    public void alarmRequestsWeatherOnlyWhilePlacedAndOnline() throws Throwable {
        start(false);
        // The alarm action must cause nothing while no widget is placed.
        assertEquals(Arrays.asList(), startsAfter(() -> app.sendBroadcast(new Intent(ALARM))));
        placeWidgetWithData();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Sending the scheduled PendingIntent itself checks that the alarm carries the ALARM
        // action; while online it leads to exactly one REQUEST.
        assertEquals(Arrays.asList(ALARM, REQUEST), startsAfter(() -> alarm.operation.send()));
        // With no active network the alarm still arrives but must request nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(Arrays.asList(ALARM), startsAfter(() -> alarm.operation.send()));
    }

    @Test
    public void screenOnRefreshesTheWidgetAtMostOncePerTenMinutes() throws Throwable {
        start(false);
        placeWidgetWithData();
        ThrowingRunnable screenOn = () -> app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        startsAfter(screenOn);
        assertEquals(1, broadcasts(CLICK_REFRESH));
        long tenMinutes = 10 * 60 * 1000;
        // 'screen_on' is the time the limit counts from; set 5 s short of ten minutes ago, only 9
        // min 55 s have passed, so there is no refresh.
        PreferenceHelper.putLong(app, "screen_on", System.currentTimeMillis() - tenMinutes + 5000);
        startsAfter(screenOn);
        assertEquals(1, broadcasts(CLICK_REFRESH));
        // Ten minutes ago, plus the moments until the broadcast, reaches the limit, so the count
        // becomes 2.
        PreferenceHelper.putLong(app, "screen_on", System.currentTimeMillis() - tenMinutes);
        startsAfter(screenOn);
        assertEquals(2, broadcasts(CLICK_REFRESH));
    }

    @Test
    public void screenOnWithMainAppReschedulesAndSoRequestsWeather() throws Throwable {
        start(true);
        placeWidgetWithData();
        assertEquals(Arrays.asList(REQUEST), startsAfter(() -> app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON))));
        assertEquals(0, broadcasts(CLICK_REFRESH));
    }
}

/*
 * Robolectric tests of WeatherClientService's two sources of weather. With the main app, the
 * service joins under the widget's package, registers one listener, draws the main app's set in
 * its unit, reacts to config options, and on stop leaves and unbinds. Without the main app, a
 * request loads from the API server, and a failed load leaves the cached set alone.
 */
package com.brinedor.weather.widget.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.brinedor.weather.WeatherApi;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.PhoneTestBase;
import com.brinedor.weather.widget.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeatherClientServiceTest extends PhoneTestBase {

    @Test
    public void withMainAppJoinsDrawsItsDataInItsUnitAndLeavesOnDestroy() throws Exception {
        start(true);
        View widget = placeWidgetWithData();
        assertEquals("Oslo", text(widget, R.id.city));
        assertEquals("Light snow", text(widget, R.id.weather_des));
        assertEquals("29°/15°", text(widget, R.id.max_min));
        // getClients is keyed by the join token, so this ties the app's listener token to a join
        // made with the widget's package name.
        assertEquals("com.brinedor.weather.widget", mainApp.getClients().get(App.getInstance().getListenerToken()));
        assertEquals(1, mainApp.listenerCount());

        WeatherClientService.stopWeatherService(app);
        services.run();
        // services.run destroyed the service; its teardown must leave the main app, drop its one
        // listener and unbind exactly one connection.
        assertNull(services.get(WeatherClientService.class));
        assertTrue(mainApp.getClients().isEmpty());
        assertEquals(0, mainApp.listenerCount());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void configOptionZeroRedrawsTheCachedSetAndOptionTwoRequestsData() throws Exception {
        start(true);
        View widget = placeWidgetWithData();
        long updates = weatherUpdates();
        mainApp.changeConfig(new WeatherConfig(0), 0);
        services.run();
        // Option 0 redraws the cached Oslo set in the new config's unit, giving -1°/-9° and one
        // more weather update.
        assertEquals("-1°/-9°", text(widget, R.id.max_min));
        assertEquals(updates + 1, weatherUpdates());
        mainApp.changeConfig(new WeatherConfig(1), 2);
        services.run();
        assertEquals(updates + 2, weatherUpdates());
        // Option 2 adds an update through a data request, yet max/min stays -1°/-9° although
        // WeatherConfig(1) drew 29°/15° before; option 1 adds no update.
        assertEquals("-1°/-9°", text(widget, R.id.max_min));
        mainApp.changeConfig(new WeatherConfig(1), 1);
        services.run();
        assertEquals(updates + 2, weatherUpdates());
    }

    @Test
    public void withoutMainAppLoadsFromTheApiAndKeepsTheCachedSetWhenItFails() throws Exception {
        start(false);
        Intent request = new Intent(app, WeatherClientService.class).setAction(WeatherClientService.ACTION_REQUEST_WEATHER);
        app.startService(request);
        // runUntil is used rather than run because the API load finishes off the main thread; one
        // weather update marks its end.
        services.runUntil(() -> weatherUpdates() == 1);
        assertEquals("Lisbon", WeatherApi.getInstance(app).getCachedSetModel().getWeatherModel().getCity());

        api.close();
        api = null;
        // An exception that reaches the main thread's handler ends the app's process.
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler processDeath = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            app.startService(request);
            services.run();
            // The sleep lets the failing load end; the second run handles whatever it posted to
            // the main looper.
            Thread.sleep(500);
            services.run();
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(processDeath);
        }
        assertEquals(Collections.emptyList(), crashes);
        assertEquals(1, weatherUpdates());
        // A failed load must not crash, must not count as an update and must not replace the
        // cached Lisbon set.
        assertEquals("Lisbon", WeatherApi.getInstance(app).getCachedSetModel().getWeatherModel().getCity());
    }

    @Test
    public void runsInTheForegroundThroughForegroundService() throws Exception {
        start(false);
        WeatherClientService.startWeatherService(app);
        services.run();
        WeatherClientService service = services.get(WeatherClientService.class);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // 2 is the notification id the service passes when it goes to the foreground.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(services.startedActions.contains(null));
        assertNull(services.get(ForegroundService.class));
    }
}

/*
 * The base for Robolectric tests that run the widget app on a simulated phone with a tall screen
 * qualifier and native graphics. Each test calls start first; it launches the local weather API
 * server from stubs/data and either installs the main app double, already bound to the client
 * service, or marks it absent. The helpers drive the Services runner until a condition holds. They
 * count weather updates by their broadcasts, so settle can wait until every ACTION_REQUEST_WEATHER
 * start has been answered. After each test the server is closed and the default zone restored.
 */
package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brinedor.weather.stubs.MainWeatherApp;
import com.brinedor.weather.stubs.Services;
import com.brinedor.weather.stubs.ShadowHomeScreen;
import com.brinedor.weather.stubs.WeatherApiServer;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.junit.After;
import org.junit.Before;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * The phone that the tests run on: the app, its services, the home screen, and the stand-ins of
 * the main weather app and the API.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHomeScreen.class, qualifiers = "h900dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PhoneTestBase {

    public static final String STORE_LISTING =
            "https://play.google.com/store/apps/details?id=com.brinedor.temperature.weather";

    /**
     * JUnit creates a new instance for every test method, so these fields, including services and
     * its startedActions list, start fresh for each test.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final Services services = new Services(app);
    protected WeatherApiServer api;
    protected MainWeatherApp mainApp;

    /** The phone's zone is UTC, so that day labels don't depend on the machine's. */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @Before
    public void setZone() {
        // Set before each test; without it, day labels derived from dt would move with the build
        // machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void stopApiAndRestoreZone() {
        // The zone is restored first, so a failure while closing the server cannot leave UTC in
        // place for later tests.
        TimeZone.setDefault(deviceZone);
        // api is null when a test never called start, as in a test that expects the catalogue load
        // to fail.
        if (api != null) {
            api.close();
        }
    }

    /**
     * Starts the API stand-in, and installs the main app stand-in, with the client service
     * already connected to it, or declares it absent.
     */
    protected void start(boolean withMainApp) throws Exception {
        api = new WeatherApiServer(app, Paths.get("stubs/data"));
        if (withMainApp) {
            mainApp = new MainWeatherApp(Paths.get("stubs/data/mainapp.json"));
            mainApp.install(app);
            // Starting the service and running the services before returning means the client is
            // already connected when the test body begins.
            WeatherClientService.startWeatherService(app);
            services.run();
        } else {
            MainWeatherApp.declareAbsent(app);
        }
    }

    /** Places a widget and runs until it shows weather and every request is answered. */
    protected View placeWidgetWithData() throws Exception {
        int id = ShadowHomeScreen.placeWidget(app);
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        // The widget counts as showing weather once relativeLayout is VISIBLE; settle then waits
        // for any requests still open.
        services.runUntil(() -> widget.findViewById(R.id.relativeLayout).getVisibility() == View.VISIBLE);
        settle();
        return widget;
    }

    /** Runs until every weather request has been answered. */
    protected void settle() throws Exception {
        // Waits until the number of update broadcasts is at least the number of
        // ACTION_REQUEST_WEATHER starts recorded; for example, three requests need three
        // ACTION_UPDATE_WEATHER broadcasts. Both counts are re-read on every check, so a request
        // started while waiting raises the target.
        services.runUntil(() -> weatherUpdates()
                >= Collections.frequency(services.startedActions, WeatherClientService.ACTION_REQUEST_WEATHER));
    }

    protected long weatherUpdates() {
        return broadcasts("com.brinedor.weather.widget.green.ACTION_UPDATE_WEATHER");
    }

    protected long broadcasts(String action) {
        // Counts every matching broadcast sent since the test began, not only new ones, so callers
        // compare against running totals.
        return shadowOf(app).getBroadcastIntents().stream().filter(intent -> action.equals(intent.getAction())).count();
    }

    /** The actions that reached the services after the trigger, once its requests are answered. */
    protected List<String> startsAfter(ThrowingRunnable trigger) throws Throwable {
        // Noting the size first lets the returned list cover only the starts caused by the trigger
        // and the requests it led to.
        int before = services.startedActions.size();
        trigger.run();
        settle();
        // The result is a view backed by startedActions, not a copy.
        return services.startedActions.subList(before, services.startedActions.size());
    }

    /** The placed widget as the home screen draws it anew from the views it keeps, as after a rotation. */
    protected View rotatedWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Only the first placed widget is rebuilt; the tests that call this place a single widget.
        int id = manager.getAppWidgetIds(new ComponentName(app, WidgetProvider.class))[0];
        shadowOf(manager).reconstructWidgetViewAsIfPhoneWasRotated(id);
        return shadowOf(manager).getViewFor(id);
    }

    protected static String text(View root, int id) {
        // The view is cast to TextView, so id must name a TextView inside root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected Intent nextActivity() {
        // getNextStartedActivity also removes the intent from the recorded queue, so each call
        // returns the next one, and null once none remain.
        return shadowOf(app).getNextStartedActivity();
    }
}

/*
 * An Application subclass that publishes itself through a static field in onCreate, so code
 * without a Context can reach the weather config, the listener token and the request parameters.
 * The config is replaced as a whole by setWeatherConfig, and readers get whichever object was set
 * last. getInstance and getContext return null if they are called before onCreate has run.
 */
package com.brinedor.weather.widget;

import android.app.Application;
import android.content.Context;
import android.os.Binder;
import android.os.IBinder;

import com.brinedor.weather.ipc.data.WeatherConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The widget app. It holds the weather config, which is Celsius until the main weather app sends
 * its own, so that the widget also draws without the main app.
 */
public class App extends Application {

    /**
     * Set in onCreate; the framework creates the Application before the process's other
     * components, so receivers and services find it set.
     */
    private static App instance;

    private WeatherConfig weatherConfig = new WeatherConfig(0);

    private int supportMiniVersion;

    /**
     * Identifies this app's client to the main weather app for as long as the process lives.
     */
    private final IBinder listenerToken = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public WeatherConfig getWeatherConfig() {
        return weatherConfig;
    }

    public void setWeatherConfig(WeatherConfig weatherConfig) {
        this.weatherConfig = weatherConfig;
    }

    public void setSupportMiniVersion(int supportMiniVersion) {
        this.supportMiniVersion = supportMiniVersion;
    }

    public IBinder getListenerToken() {
        return listenerToken;
    }

    /**
     * The query parameters of the API's weather request: the device's language and time zone.
     */
    public Map<String, String> getRequestParams() {
        // Built fresh on each call, so a change to the device language or zone shows up in the
        // next request; an English device in UTC gives lang=en and timezone=UTC.
        Map<String, String> params = new HashMap<>();
        params.put("lang", Locale.getDefault().getLanguage());
        params.put("timezone", TimeZone.getDefault().getID());
        return params;
    }
}

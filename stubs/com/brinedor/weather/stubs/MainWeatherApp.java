/*
 * Stand-in for the main weather app (package com.brinedor.temperature.weather), which can't be
 * had here: its WeatherRemoteService binder. It keeps the clients that joined and their
 * listeners, answers from the config, minimum version and weather set of the JSON file it is
 * given, and tells the listeners when its config changes. install() makes the package, its
 * launcher activity and OtherSettingActivity known to Robolectric's package manager and registers
 * the binder; declareAbsent() makes binding fail, as on a phone without the app.
 */
package com.brinedor.weather.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;
import com.google.gson.Gson;

import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainWeatherApp extends IWeatherProviderService.Stub {

    public static final String PACKAGE = "com.brinedor.temperature.weather";
    public static final ComponentName SERVICE =
            new ComponentName(PACKAGE, "com.brinedor.weather.appwidget.WeatherRemoteService");
    public static final ComponentName LAUNCHER = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");
    public static final ComponentName SETTINGS =
            new ComponentName(PACKAGE, "com.brinedor.weather.view.acitivity.OtherSettingActivity");

    /** The JSON file's shape. */
    private static class Given {
        WeatherConfig config;
        int supportMiniVersion;
        WeatherSetModel weather;
    }

    private final Given given;
    private final Map<IBinder, String> clients = new HashMap<>();
    private final Map<IBinder, List<IWeatherDataListener>> listeners = new HashMap<>();

    public MainWeatherApp(Path file) throws IOException {
        given = new Gson().fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Given.class);
    }

    public void install(Application application) {
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = PACKAGE;
        packageManager.installPackage(packageInfo);
        packageManager.addActivityIfNotPresent(LAUNCHER);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(LAUNCHER, launcher);
        packageManager.addActivityIfNotPresent(SETTINGS);
        Intent bind = new Intent(IWeatherProviderService.class.getName()).setComponent(SERVICE);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, SERVICE, this);
    }

    public static void declareAbsent(Application application) {
        shadowOf(application).declareComponentUnbindable(SERVICE);
    }

    /** What the main app's settings screen does when the user changes a setting. */
    public void changeConfig(WeatherConfig config, int configOption) throws RemoteException {
        given.config = config;
        for (List<IWeatherDataListener> clientListeners : listeners.values()) {
            for (IWeatherDataListener listener : clientListeners) {
                listener.onWeatherConfigSettingChanged(config, configOption);
            }
        }
    }

    public Map<IBinder, String> getClients() {
        return clients;
    }

    public int listenerCount() {
        int count = 0;
        for (List<IWeatherDataListener> clientListeners : listeners.values()) {
            count += clientListeners.size();
        }
        return count;
    }

    @Override
    public WeatherConfig requestWeatherConfig() {
        return given.config;
    }

    @Override
    public int getSupportMiniVersion() {
        return given.supportMiniVersion;
    }

    @Override
    public void join(IBinder token, String packageName, int flags) {
        clients.put(token, packageName);
    }

    @Override
    public void leave(IBinder token) {
        clients.remove(token);
        listeners.remove(token);
    }

    @Override
    public void registerWeatherDataListener(IBinder token, IWeatherDataListener listener) {
        listeners.computeIfAbsent(token, key -> new ArrayList<>()).add(listener);
    }

    @Override
    public void unregisterWeatherDataListener(IBinder token, IWeatherDataListener listener) {
        List<IWeatherDataListener> clientListeners = listeners.get(token);
        if (clientListeners != null) {
            clientListeners.remove(listener);
        }
    }

    @Override
    public void requestData(IBinder token) throws RemoteException {
        for (IWeatherDataListener listener : listeners.getOrDefault(token, new ArrayList<>())) {
            listener.onLoadWeatherData(given.weather);
        }
    }
}

/*
 * Static checks the widget makes before acting: whether the main weather app's package exists,
 * whether opening it makes sense, and whether a network is up for a refresh. Each call queries the
 * system afresh, so no result is cached.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brinedor.weather.widget.WidgetSettings;

public class AppInstallChecker {

    private static final String MAIN_APP_PACKAGE = "com.brinedor.temperature.weather";

    /**
     * True when the main weather app's package is installed.
     */
    public static boolean isMainAppInstalled(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for a missing package, and that
            // exception is the only sign of absence used here; flag 0 asks for no extra details.
            context.getPackageManager().getPackageInfo(MAIN_APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A newly installed main app is worth opening only when a widget is placed for it to serve.
     */
    public static boolean shouldLaunchMainApp(Context context) {
        return WidgetSettings.isEnabled();
    }

    /**
     * Refreshing is allowed while a network is connected.
     */
    public static boolean isRefreshAllowed(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // With no active network the result is null and the method returns false; a network that
        // is still connecting also gives false.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static int screenWidth(Context context) {
        // The width in pixels for the current orientation, from the resources' display metrics.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

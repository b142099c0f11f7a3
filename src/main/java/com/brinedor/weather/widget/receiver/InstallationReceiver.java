/*
 * Reacts to package-added and package-removed broadcasts, acting only when the package is the main
 * weather app. On install it sends the installed action through WidgetProvider. When
 * AppInstallChecker.shouldLaunchMainApp allows, it also launches that app and starts periodic
 * refreshes. On removal it sends only the removal action; both action strings match the filter in
 * MainActivity's receiver.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.AppInstallChecker;

public class InstallationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null || intent.getData() == null) {
            return;
        }

        final String action = intent.getAction();

        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                // The intent data is a package: URI, so its scheme-specific part is the package
                // name.
                String addedPackage = intent.getData().getSchemeSpecificPart();

                if ("com.brinedor.temperature.weather".equals(addedPackage)) {

                    // broadcast install message
                    WidgetProvider.broadcastAction(context, "com.brinedor.weather.widget.green.INSTALLED_MAINAPP");

                    if (AppInstallChecker.shouldLaunchMainApp(context)) {

                        PackageManager packageManager = context.getPackageManager();

                        try {
                            Intent launchIntent = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                            // getLaunchIntentForPackage returns null when the package has no
                            // launcher entry. The resulting exception, like any start failure, is
                            // swallowed, and scheduling below still runs. FLAG_ACTIVITY_NEW_TASK
                            // is needed because a receiver's context is not an activity.
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(launchIntent);
                        } catch (Exception ignored) {

                        }

                        // Runs only on the launch path, not for every install of the main app.
                        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);

                    }

                }

                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                String removedPackage = intent.getData().getSchemeSpecificPart();

                if ("com.brinedor.temperature.weather".equals(removedPackage)) {

                    // broadcast uninstall message
                    WidgetProvider.broadcastAction(context, "com.brinedor.weather.widget.green.REMOVE_MAINAPP");

                }

                break;
            default:
                break;
        }

    }

}

/*
 * Refreshes weather when the screen turns on, at most once per ten minutes, using a timestamp
 * stored under the screen_on preference; screen-off and other actions do nothing.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.AppInstallChecker;
import com.brinedor.weather.widget.util.PreferenceHelper;

public class ScreenListenerReceiver extends BroadcastReceiver {

    private static final String TAG = "ScreenListenerReceiver";

    private static final long REFRESH_INTERVAL_MILLIS = 10 * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null || intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {
            case Intent.ACTION_SCREEN_ON:
                refreshOnScreenOn(context);
                break;
            case Intent.ACTION_SCREEN_OFF:
                break;
            default:
                break;
        }

    }

    private void refreshOnScreenOn(Context context) {

        long lastScreenOnMillis = PreferenceHelper.getLong(context, "screen_on", 0L);
        long currentTimeMillis = System.currentTimeMillis();

        // Example: a stored value of 1,000,000 and a current time of 1,500,000 give a gap of
        // 500,000, which is below 600,000, so nothing happens. The default of 0 makes the first
        // screen-on always refresh, while a wall clock set backwards gives a negative gap and
        // delays refreshes.
        if (currentTimeMillis - lastScreenOnMillis >= REFRESH_INTERVAL_MILLIS) {

            PreferenceHelper.putLong(context, "screen_on", currentTimeMillis);

            // With the main app installed the periodic schedule is rebuilt, which also requests
            // data at once; otherwise the widget gets the refresh broadcast.
            if (AppInstallChecker.isMainAppInstalled(context)) {
                PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
            } else {
                WidgetProvider.broadcastAction(context, "com.brinedor.weather.widget.green.CLICK_REFRESH");
            }

        }

    }

}

/*
 * Both services post under the same notification id, so the order of calls matters. prepare must
 * first run on the other service, and only then is this service started. If this service is
 * started on its own, it just shows its notification and stops itself.
 */
package com.brinedor.weather.widget.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.brinedor.weather.widget.R;

/**
 * Keeps WeatherClientService in the foreground: prepare puts that service in the foreground, and
 * this service, once started, takes the same notification id in the foreground and stops itself,
 * which takes the notification away while the other service stays in the foreground.
 */
public class ForegroundService extends Service {

    /**
     * Shared by prepare and onStartCommand; removing the notification depends on both using this
     * one value.
     */
    private static final int NOTIFICATION_ID = 2;

    public static void prepare(Service service) {
        service.startForeground(NOTIFICATION_ID, buildNotification(service));
    }

    private static Notification buildNotification(Context context) {
        return new Notification.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification(this));
        stopSelf();
        // START_NOT_STICKY because the service stops itself at once, so the system has nothing to
        // recreate it for after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Stand-in for the phone's activity manager, for services: Robolectric only records startService
 * and stopService. run() creates each started service once, hands it each start intent, destroys
 * it when it is stopped or stops itself, and idles the main looper in between, until nothing is
 * left to do.
 */
package com.brinedor.weather.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class Services {

    private final Application application;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /** The action of each start that a service of this app was handed, in order. */
    public final List<String> startedActions = new ArrayList<>();
    private int startId;

    public Services(Application application) {
        this.application = application;
    }

    public void run() throws ClassNotFoundException {
        ShadowApplication shadow = shadowOf(application);
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Intent intent; (intent = shadow.getNextStartedService()) != null; busy = true) {
                start(intent);
            }
            for (Intent intent; (intent = shadow.getNextStoppedService()) != null; busy = true) {
                stop(intent.getComponent().getClassName());
            }
        }
    }

    /** Runs until done holds, waiting for work on other threads, for at most ten seconds. */
    public void runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        for (run(); !done.getAsBoolean() && System.currentTimeMillis() < end; run()) {
            Thread.sleep(50);
        }
    }

    public <T extends Service> T get(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    private void start(Intent intent) throws ClassNotFoundException {
        if (!application.getPackageName().equals(intent.getComponent().getPackageName())) {
            return; // Robolectric records a bind as a start too; the other app's stand-in serves it.
        }
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            running.put(name, controller);
        }
        startedActions.add(intent.getAction());
        // In this stub one counter serves all services and is never reset, unlike Android, which
        // numbers start IDs per service.
        controller.withIntent(intent).startCommand(0, ++startId);
        if (shadowOf(controller.get()).isStoppedBySelf()) {
            stop(name);
        }
    }

    private void stop(String name) {
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller != null) {
            // This stub destroys the service on any stop even while clients are bound, unlike
            // Android, which keeps a started service with bound clients until they unbind.
            controller.destroy();
        }
    }
}

/*
 * Robolectric tests of how the widget reacts when the main weather app is installed or removed,
 * and when that app's broadcasts arrive. Package changes are handed straight to
 * InstallationReceiver, and startsAfter records the service actions they cause. The tests check
 * the widget's settings icon and where its two tap targets lead: to the store listing while the
 * main app is absent, and to its settings and launcher activities once it is present.
 * rotatedWidget is used where a check must see the widget as rebuilt from its stored views rather
 * than the live view from placement.
 */
package com.brinedor.weather.widget.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.brinedor.weather.stubs.MainWeatherApp;
import com.brinedor.weather.widget.PhoneTestBase;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.junit.Test;

import java.nio.file.Paths;
import java.util.List;

public class InstallationReceiverTest extends PhoneTestBase {

    private static final String INSTALLED = "com.brinedor.weather.widget.green.INSTALLED_MAINAPP";

    /**
     * Delivered by hand, as the system does: Robolectric registers manifest receivers with their
     * actions only, so a broadcast with a package: URI matches none of them.
     */
    private List<String> packageChanged(String action, String packageName) throws Throwable {
        // The intent data is "package:" followed by the package name, as the system's package
        // broadcasts carry it; for example, "package:com.example.other".
        return startsAfter(() -> new InstallationReceiver().onReceive(app, new Intent(action, Uri.parse("package:" + packageName))));
    }

    private void assertOpensStoreListing(View widget) {
        // The settings icon and the weather body must both lead to the store listing; each click
        // is checked on its own because nextActivity consumes one started intent.
        widget.findViewById(R.id.settings).performClick();
        assertEquals(STORE_LISTING, nextActivity().getDataString());
        widget.findViewById(R.id.relativeLayout).performClick();
        assertEquals(STORE_LISTING, nextActivity().getDataString());
    }

    private int settingsIcon(View widget) {
        // getCreatedFromResId gives the resource the drawable was inflated from, so icons are
        // compared by resource id rather than by pixels.
        return shadowOf(((ImageView) widget.findViewById(R.id.settings)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void installingMainAppOpensItAndPointsWidgetTapsAtIt() throws Throwable {
        start(false);
        placeWidgetWithData();
        View widget = rotatedWidget();
        // Without the main app, the settings slot shows R.mipmap.logo and both taps lead to the
        // store.
        assertEquals(R.mipmap.logo, settingsIcon(widget));
        assertOpensStoreListing(widget);

        // The package is installed before PACKAGE_ADDED is delivered, the same order as on a
        // device, so the receiver finds the package already present.
        new MainWeatherApp(Paths.get("stubs/data/mainapp.json")).install(app);
        List<String> starts = packageChanged(Intent.ACTION_PACKAGE_ADDED, MainWeatherApp.PACKAGE);
        // Installing must cause a fresh weather request, one INSTALLED broadcast and a launch of
        // the main app.
        assertTrue(starts.contains(WeatherClientService.ACTION_REQUEST_WEATHER));
        assertEquals(1, broadcasts(INSTALLED));
        assertEquals(MainWeatherApp.LAUNCHER, nextActivity().getComponent());
        // Settling again lets the widget update from that request be drawn before the icon is
        // checked.
        settle();
        assertEquals(R.mipmap.icon_settings, settingsIcon(widget));
        widget.findViewById(R.id.settings).performClick();
        assertEquals(MainWeatherApp.SETTINGS, nextActivity().getComponent());
        widget.findViewById(R.id.relativeLayout).performClick();
        assertEquals(MainWeatherApp.LAUNCHER, nextActivity().getComponent());
    }

    @Test
    public void afterInstalledBroadcastBodyGoesThroughServiceToMainApp() throws Throwable {
        start(true);
        placeWidgetWithData();
        app.sendBroadcast(new Intent(INSTALLED));
        services.run();
        View widget = rotatedWidget();
        assertEquals("Oslo", text(widget, R.id.city));
        widget.findViewById(R.id.settings).performClick();
        assertEquals(MainWeatherApp.SETTINGS, nextActivity().getComponent());
        // Noting the size lets the first start after the click be picked out.
        int before = services.startedActions.size();
        widget.findViewById(R.id.relativeLayout).performClick();
        services.run();
        // The body tap first reaches a service with the CLOCK_WIDGET_BACKGROUD action, and then
        // the main app's launcher opens.
        assertEquals("com.brinedor.weather.widget.green.CLOCK_WIDGET_BACKGROUD", services.startedActions.get(before));
        assertEquals(MainWeatherApp.LAUNCHER, nextActivity().getComponent());
    }

    @Test
    public void removingMainAppPointsWidgetTapsAtStoreListing() throws Throwable {
        start(true);
        View widget = placeWidgetWithData();
        widget.findViewById(R.id.relativeLayout).performClick();
        assertEquals(MainWeatherApp.LAUNCHER, nextActivity().getComponent());

        // The package is removed before PACKAGE_REMOVED is delivered, matching a device, where the
        // package is already gone by then.
        shadowOf(app.getPackageManager()).removePackage(MainWeatherApp.PACKAGE);
        packageChanged(Intent.ACTION_PACKAGE_REMOVED, MainWeatherApp.PACKAGE);
        assertEquals(1, broadcasts("com.brinedor.weather.widget.green.REMOVE_MAINAPP"));
        // The live widget view, not a rotated one, must already show the logo again.
        assertEquals(R.mipmap.logo, settingsIcon(widget));
        assertOpensStoreListing(widget);
    }

    @Test
    public void otherPackagesChangeNothing() throws Throwable {
        start(false);
        placeWidgetWithData();
        // A package other than the main app's must cause no INSTALLED broadcast and start no
        // activity.
        packageChanged(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
        assertEquals(0, broadcasts(INSTALLED));
        assertEquals(null, nextActivity());
    }

    @Test
    public void clickWidgetBroadcastOpensMainApp() throws Throwable {
        start(true);
        placeWidgetWithData();
        // A CLICK_WIDGET broadcast on its own, with no tap, must open the main app's launcher.
        app.sendBroadcast(new Intent("com.brinedor.weather.widget.green.CLICK_WIDGET"));
        services.run();
        assertEquals(MainWeatherApp.LAUNCHER, nextActivity().getComponent());
    }
}

/*
 * Robolectric tests of WidgetProvider's drawing: the header from day zero with at most four day
 * rows, temperatures cut toward zero in the unit WeatherConfig selects, a new widget drawn from
 * the cached set while the server is closed, and the map from icon codes to mipmap resources. New
 * data arrives as an ACTION_UPDATE_WEATHER broadcast carrying a WeatherSetModel, and
 * services.run() finishes the work that broadcast starts.
 */
package com.brinedor.weather.widget.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.PhoneTestBase;
import com.brinedor.weather.widget.R;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

public class WidgetProviderTest extends PhoneTestBase {

    @Test
    public void drawsWeatherWithMaxMinOfDayZeroAndAtMostFourDayRows() throws Exception {
        start(false);
        View widget = placeWidgetWithData();
        assertEquals(View.GONE, widget.findViewById(R.id.loading_error).getVisibility());
        assertEquals("Lisbon", text(widget, R.id.city));
        assertEquals("Partly cloudy", text(widget, R.id.weather_des));
        assertNotNull(((ImageView) widget.findViewById(R.id.temp)).getDrawable());
        // Row 0 shows 19°/11°, not the header's 18°/10°, so the header comes from day zero, which
        // is not row 0.
        assertEquals("18°/10°", text(widget, R.id.max_min));
        ViewGroup rows = widget.findViewById(R.id.linearLayout);
        assertEquals(4, rows.getChildCount());
        assertEquals("Tue", text(rows.getChildAt(0), R.id.item_week));
        assertEquals("19°/11°", text(rows.getChildAt(0), R.id.item_temp));
        assertEquals("Fri", text(rows.getChildAt(3), R.id.item_week));
    }

    @Test
    public void temperaturesAreTruncatedTowardZeroInTheConfiguredUnit() throws Exception {
        start(false);
        View widget = placeWidgetWithData();
        // The path is relative to the working directory, so the test has to run from the folder
        // that holds stubs/data.
        String json = new String(Files.readAllBytes(Paths.get("stubs/data/mainapp.json")), "UTF-8");
        WeatherSetModel oslo = new Gson().fromJson(
                JsonParser.parseString(json).getAsJsonObject().get("weather"), WeatherSetModel.class);
        Intent update = new Intent("com.brinedor.weather.widget.green.ACTION_UPDATE_WEATHER").putExtra("INTENT_KEY_DATA", oslo);
        app.sendBroadcast(update);
        services.run();
        // Truncation toward zero shows a raw -1.6 as -1, where rounding down would give -2.
        assertEquals("-1°/-9°", text(widget, R.id.max_min));
        App.getInstance().setWeatherConfig(new WeatherConfig(1));
        // The same set is sent again, so the WeatherConfig is the only difference between the two
        // draws; the row check shows that the unit reaches the day rows too.
        app.sendBroadcast(update);
        services.run();
        assertEquals("29°/15°", text(widget, R.id.max_min));
        assertEquals("30°/16°", text(((ViewGroup) widget.findViewById(R.id.linearLayout)).getChildAt(0), R.id.item_temp));
    }

    @Test
    public void newlyPlacedWidgetDrawsTheCachedSet() throws Exception {
        start(false);
        placeWidgetWithData();
        // With the server closed and api null, no network load can succeed, so Lisbon on the new
        // widget must come from the cached set.
        api.close();
        api = null;
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.weather_widget);
        assertEquals("Lisbon", text(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id), R.id.city));
    }

    @Test
    public void iconCodesOutsideZeroToNineteenGiveClearAndOddCodesUpToFiveGiveNight() {
        WidgetProvider provider = new WidgetProvider();
        // -1 and 20 lie outside 0 to 19 and give clear; 5 gives the night form of 4's icon, and 1
        // gives the night form of clear.
        assertEquals(R.mipmap.clear, provider.getWeatherIconRes(-1));
        assertEquals(R.mipmap.clear, provider.getWeatherIconRes(20));
        assertEquals(R.mipmap.nt_clear, provider.getWeatherIconRes(1));
        assertEquals(R.mipmap.mostlycloudy, provider.getWeatherIconRes(4));
        assertEquals(R.mipmap.nt_mostlycloudy, provider.getWeatherIconRes(5));
        assertEquals(R.mipmap.cloudy, provider.getWeatherIconRes(7));
        assertEquals(R.mipmap.hazy, provider.getWeatherIconRes(10));
        assertEquals(R.mipmap.snow, provider.getWeatherIconRes(18));
        assertEquals(R.mipmap.tstorm, provider.getWeatherIconRes(16));
        assertEquals(R.mipmap.sleet, provider.getWeatherIconRes(17));
        assertEquals(R.mipmap.rain, provider.getWeatherIconRes(19));
    }
}

/*
 * Stand-in for the phone, the README's start command: what the launcher and the home screen do.
 * It starts the API stand-in on a data folder (-Dphone.data, default stubs/data), installs the
 * main-app stand-in only when given its file (-Dphone.mainapp), opens MainActivity, places the
 * widget, lets the app run until it settles, prints what the landing screen and the widget show,
 * and saves target/landing.png and target/widget.png.
 */
package com.brinedor.weather.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHomeScreen.class, qualifiers = "h900dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String mainAppFile = System.getProperty("phone.mainapp", "");
        if (mainAppFile.isEmpty()) {
            MainWeatherApp.declareAbsent(app);
        } else {
            new MainWeatherApp(Paths.get(mainAppFile)).install(app);
        }
        try (WeatherApiServer api = new WeatherApiServer(app, Paths.get(System.getProperty("phone.data", "stubs/data")))) {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            int widgetId = ShadowHomeScreen.placeWidget(app);
            View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
            RecyclerView grid = activity.findViewById(R.id.recyclerview);
            Services services = new Services(app);
            services.runUntil(() -> grid.getChildCount() > 0
                    && widget.findViewById(R.id.relativeLayout).getVisibility() == View.VISIBLE);
            for (int seen = -1; seen != shadowOf(app).getBroadcastIntents().size(); services.run()) {
                seen = shadowOf(app).getBroadcastIntents().size();
                Thread.sleep(500);
            }

            System.out.println("Landing screen");
            print(activity.findViewById(R.id.tv_down), "download tip");
            print(activity.findViewById(R.id.tv_sucess), "activated tip");
            print(activity.findViewById(R.id.bt), "button");
            for (int i = 0; i < grid.getChildCount(); i++) {
                View item = grid.getChildAt(i);
                boolean installed = item.findViewById(R.id.fragment_item_already_down).getVisibility() == View.VISIBLE;
                System.out.println("  widget: " + ((TextView) item.findViewById(R.id.fragment_widget_title)).getText()
                        + (installed ? " [installed]" : " [download]"));
            }
            System.out.println("Widget");
            print(widget.findViewById(R.id.loading_error), "status");
            if (widget.findViewById(R.id.relativeLayout).getVisibility() == View.VISIBLE) {
                print(widget.findViewById(R.id.city), "city");
                print(widget.findViewById(R.id.weather_des), "description");
                print(widget.findViewById(R.id.max_min), "max/min");
                ViewGroup rows = widget.findViewById(R.id.linearLayout);
                for (int i = 0; i < rows.getChildCount(); i++) {
                    View row = rows.getChildAt(i);
                    System.out.println("  day: " + ((TextView) row.findViewById(R.id.item_week)).getText()
                            + " " + ((TextView) row.findViewById(R.id.item_temp)).getText());
                }
            }
            save(activity.getWindow().getDecorView(), "target/landing.png");
            widget.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
            widget.layout(0, 0, 640, 360);
            save(widget, "target/widget.png");
        }
    }

    private static void print(TextView view, String label) {
        if (view.getVisibility() == View.VISIBLE) {
            System.out.println("  " + label + ": " + view.getText());
        }
    }

    private static void save(View view, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + path);
    }
}

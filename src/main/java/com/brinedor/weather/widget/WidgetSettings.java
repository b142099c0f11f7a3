/*
 * Tells whether the widget is on the home screen by asking AppWidgetManager for the ids bound to
 * WidgetProvider, using the App context so that callers need not pass one.
 */
package com.brinedor.weather.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.brinedor.weather.widget.receiver.WidgetProvider;

public class WidgetSettings {

    /**
     * True while at least one instance of the widget is placed.
     */
    public static boolean isEnabled() {
        Context context = App.getContext();
        int[] ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        // A null result and an empty array both count as no widget placed.
        return ids != null && ids.length > 0;
    }
}

/*
 * Stand-in for the home screen's side of AppWidgetManager. Robolectric 4.18.1 drops
 * updateAppWidget(ComponentName, RemoteViews), which every WidgetProvider update uses; this shadow
 * applies it to each placed widget of that provider, as a launcher does. Partial updates, which
 * Robolectric doesn't handle, are applied to the widget and merged into the views it keeps, which
 * reconstructWidgetViewAsIfPhoneWasRotated draws anew. Give it with
 * @Config(shadows = ShadowHomeScreen.class).
 */
package com.brinedor.weather.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.WidgetProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@Implements(AppWidgetManager.class)
public class ShadowHomeScreen extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        Map<Integer, Object> widgets = ReflectionHelpers.getField(this, "widgetInfos");
        for (int id : appWidgetIds) {
            Object widget = widgets.get(id);
            RemoteViews kept = ReflectionHelpers.getField(widget, "lastRemoteViews");
            if (kept == null) {
                ReflectionHelpers.setField(widget, "lastRemoteViews", views);
            } else {
                kept.mergeRemoteViews(views);
            }
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
        }
    }

    /** Places a widget as a launcher does: the provider gets its update, then ENABLED. */
    public static int placeWidget(Context context) {
        int id = shadowOf(AppWidgetManager.getInstance(context))
                .createWidget(WidgetProvider.class, R.layout.weather_widget);
        // The provider receives its update from createWidget before this ENABLED broadcast,
        // whereas Android sends ENABLED to the provider before the UPDATE for its first placed
        // widget.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
                .setComponent(new ComponentName(context, WidgetProvider.class)));
        return id;
    }
}

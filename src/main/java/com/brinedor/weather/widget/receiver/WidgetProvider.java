/*
 * Renders weather data into every placed instance of this home-screen widget and reacts to the
 * widget's own broadcast actions. Data reaches updateWidget either from the ACTION_UPDATE_WEATHER
 * extra or, in onUpdate, from the cached set model in WeatherApi. updateWidget replaces the whole
 * layout, then bindClickHandlers and its helpers merge click targets and the settings icon back in
 * through partial updates. Whether the main weather app is installed decides whether taps open
 * that app or its store page. Enabling and updating schedule the periodic refresh through
 * PeriodicRefreshReceiver, and disabling stops the client service and cancels it.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherApi;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.AppInstallChecker;
import com.brinedor.weather.widget.util.TextBitmapFactory;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.TextStyleProvider;
import com.brinedor.weather.widget.util.WeekdayFormatter;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Set by updateWidget as soon as a set model with a non-null weather model arrives, even if it
     * then returns for a missing config. onUpdate reads it on this same receiver object to decide
     * whether to load the cached model.
     */
    private boolean mWidgetDataShown = false;

    /**
     * Merges these views into every placed instance of the provider, keeping what they show, where
     * updateAppWidget would replace it.
     */
    private static void partiallyUpdate(Context context, ComponentName provider, RemoteViews remoteViews) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // getAppWidgetIds lists every instance of the provider, so one call updates them all. An
        // empty array updates nothing.
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(provider), remoteViews);
    }

    /**
     * Sends an implicit broadcast that carries only the action. Any exception is printed and not
     * rethrown.
     */
    public static void broadcastAction(Context context, String action) {
        try {
            Intent intent = new Intent(action);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate, onEnabled,
        // onDeleted and onDisabled before the custom actions below are matched.
        super.onReceive(context, intent);
        String action = intent.getAction();

        // 判断widget是否存在 不存在 不响应
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // 1.获取widget组件
            ComponentName componentName = new ComponentName(context, WidgetProvider.class);
            // 获取widget id
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            // Nothing is handled while no instance is placed. The null check also has to come
            // before the switch, because switching on a null String throws.
            if (appWidgetIds.length == 0 || action == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        // Actions not listed here, including the standard widget broadcasts already handled by
        // super, fall through and do nothing.
        switch (action) {
            case "com.brinedor.weather.widget.green.CLICK_REFRESH":
                EventLogger.log("点击刷新");
                showRefreshing(context);
                break;

            case "com.brinedor.weather.widget.green.ACTION_UPDATE_WEATHER":
                WeatherSetModel data = intent.getParcelableExtra("INTENT_KEY_DATA");
                // A missing extra is tolerated, because updateWidget returns on null. updateWidget
                // never reads its second argument, so -1 here and 0 in onUpdate have the same
                // effect.
                updateWidget(context, -1, data);
                break;

            case "com.brinedor.weather.widget.green.INSTALLED_MAINAPP":
                EventLogger.log("成功下载主天气app");
                setSettingsToApp(context);
                // The settings icon is set before the body click. Each helper merges its own
                // RemoteViews into every instance of this provider, keeping what is shown.
                setupClockBackground(context);
                break;

            case "com.brinedor.weather.widget.green.REMOVE_MAINAPP":
                EventLogger.log("移除主天气app");
                // After removal, the settings icon and the body tap both point to the store
                // listing.
                setSettingsToStore(context);
                setDownloadClick(context);
                break;

            case "com.brinedor.weather.widget.green.CLOCK_WIDGET_BACKGROUD":
                EventLogger.log("点击进入主天气app");
                launchMainApp(context);
                break;

            case "com.brinedor.weather.widget.green.CLICK_WIDGET":
                // The activity is started from a receiver context, which is not an Activity, so
                // NEW_TASK is needed. CLEAR_TOP with SINGLE_TOP hands the intent to an existing
                // top instance instead of stacking another.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.brinedor.temperature.weather");
                // 设置启动的intent 参数
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(launchIntent);
                break;
        }
    }


    /**
     * The body tap goes to WeatherClientService with the CLOCK_WIDGET_BACKGROUD action instead of
     * opening an activity directly. Request code 0 is shared with the refresh intent, but the
     * actions differ, so the two stay separate PendingIntents.
     */
    private void setupClockBackground(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        Intent intentClock = new Intent(context, WeatherClientService.class);
        intentClock.setAction("com.brinedor.weather.widget.green.CLOCK_WIDGET_BACKGROUD");
        remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0, intentClock, PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName provider = new ComponentName(context, WidgetProvider.class);
        partiallyUpdate(context, provider, remoteViews);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Scheduling runs on every update, not only in onEnabled.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        // The cached model is drawn only when no data has been shown yet through this receiver
        // object. A null cache leaves the widget as it is.
        if (!mWidgetDataShown)  {
            WeatherSetModel cachedSetModel = WeatherApi.getInstance(context).getCachedSetModel();
            if (cachedSetModel != null) {
                updateWidget(context, 0, cachedSetModel);
                Log.d("CCC", "data____" + cachedSetModel);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        EventLogger.log("添加桌面小部件");
        // Runs when the first instance is placed, so the refresh is already scheduled before any
        // onUpdate.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Nothing is cleaned up per removed id. Shared work is stopped only in onDisabled, after
        // the last instance goes.
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        EventLogger.log("移除桌面小部件");
        // The service and the periodic alarm are both stopped before super, once no instance
        // remains.
        WeatherClientService.stopWeatherService(context);
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);
        super.onDisabled(context);
    }

    /**
     * Hides the refresh button and shows the progress bar at once, then restores them after a
     * fixed 5000 ms. The restore does not wait for new data to arrive. The periodic refresh is
     * also rescheduled on each tap.
     */
    private void showRefreshing(final Context context) {
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        ComponentName provider = new ComponentName(context, WidgetProvider.class);

        remoteViews.setViewVisibility(R.id.refresh, View.GONE);
        remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);

        // Each tap creates its own Timer, and the restore runs on that timer's thread, which
        // ends once the restore has run.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // 创建一个远程视图，指定应用程序包和布局
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                // 指定窗口小部件提供者
                ComponentName provider = new ComponentName(context, WidgetProvider.class);

                // 恢复刷新按钮，隐藏进度条
                remoteViews.setViewVisibility(R.id.refresh, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progress, View.GONE);
                partiallyUpdate(context, provider, remoteViews);
                // Cancelling from inside run lets the current run finish and discards the timer,
                // so no second run is possible.
                timer.cancel();
            }
        };

        // The restore is scheduled before the progress state is pushed, but the 5000 ms delay
        // means the progress bar is applied first.
        timer.schedule(task, 5000);
        partiallyUpdate(context, provider, remoteViews);
    }


    /**
     * Returns without touching the widget on a null set model, a null weather model or a null
     * config. Otherwise one RemoteViews is built and applied to all instances as a full update.
     */
    public void updateWidget(Context context, int restTimes, WeatherSetModel setModel) {
        if (setModel == null) {
            return;
        }
        WeatherModel weatherModel = setModel.getWeatherModel();
        if (weatherModel == null) {
            return;
        }
        mWidgetDataShown = true;

        WeatherConfig weatherConfig = App.getInstance().getWeatherConfig();
        if (weatherConfig == null) {
            return;
        }

        ComponentName provider = new ComponentName(context, WidgetProvider.class);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // Switches the layout from its error state to content: the icon and body are shown and the
        // error view is hidden.
        remoteViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.loading_error, View.GONE);
        remoteViews.setTextViewText(R.id.city, weatherModel.getCity()); // 城市

        remoteViews.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc()); //天气描述
        // The temperature is drawn into a bitmap in Roboto Light at this pixel size and set on an
        // ImageView, instead of being set as plain text.
        int textSizePx = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);

        int weatherIconRes = getWeatherIconRes(weatherModel.getWeatherIconID());
        remoteViews.setImageViewResource(R.id.icon_weather, weatherIconRes);

        // Unit 0 uses getCurrentTemp, and any other value uses getCurrentTempFah. A fractional
        // value is truncated toward zero by the int cast, so 21.8 gives "21°" and -3.7 gives
        // "-3°".
        if (weatherConfig.getTemperatureUnit() == 0) {
            Bitmap bitmap = TextBitmapFactory.renderText(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTemp()), TextStyleProvider.getRobotoLight(), textSizePx, Color.WHITE);
            remoteViews.setImageViewBitmap(R.id.temp, bitmap); // 温度
        } else {
            Bitmap bitmap = TextBitmapFactory.renderText(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTempFah()), TextStyleProvider.getRobotoLight(), textSizePx, Color.WHITE);
            remoteViews.setImageViewBitmap(R.id.temp, bitmap); // 温度
        }

        WeatherDailyModel dailyModel = setModel.getDailyModel();
        if (dailyModel != null && dailyModel.getWeathers() != null) {
            List<WeatherDailyModel.WeatherDailyInfo> weatherDailyInfos = null;
            // Keeps at most the first five entries. Entry 0 fills the max/min text of the header,
            // and entries 1 to 4 become rows. For example, seven days show today plus four rows,
            // and one day shows only the header with no rows.
            if (dailyModel.getWeathers().size() > 5) {
                weatherDailyInfos = dailyModel.getWeathers().subList(0, 5); // 最多显示5天
            } else {
                weatherDailyInfos = dailyModel.getWeathers();
            }

            // Clears any rows already in the container before the new ones are added. If the daily
            // model or its list is null, the header and rows are left unset in these views.
            remoteViews.removeAllViews(R.id.linearLayout);
            for (int i = 0; i < weatherDailyInfos.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo weatherDailyInfo = weatherDailyInfos.get(i);

                if (i == 0) {
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) weatherDailyInfo.getTempMax(), (int) weatherDailyInfo.getTempMin()));
                    } else {
                        remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) weatherDailyInfo.getTempMaxFah(), (int) weatherDailyInfo.getTempMinFah()));
                    }
                } else {
                    RemoteViews remoteViewsDaily = new RemoteViews(context.getPackageName(), R.layout.item);

                    if (weatherConfig.getTemperatureUnit() == 0) {
                        remoteViewsDaily.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) weatherDailyInfo.getTempMax(), (int) weatherDailyInfo.getTempMin()));
                    } else {
                        remoteViewsDaily.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) weatherDailyInfo.getTempMaxFah(), (int) weatherDailyInfo.getTempMinFah()));
                    }
                    // The weekday label is derived from the entry's getDt value by
                    // WeekdayFormatter.
                    remoteViewsDaily.setTextViewText(R.id.item_week, WeekdayFormatter.formatWeekday(weatherDailyInfo.getDt()));
                    remoteViewsDaily.setImageViewResource(R.id.item_weather, getWeatherIconRes(weatherDailyInfo.getWeatherIconID()));

                    remoteViews.addView(R.id.linearLayout, remoteViewsDaily);
                }
            }
        }

        // This full update replaces the views of every instance, including clicks and the settings
        // icon set earlier.
        AppWidgetManager.getInstance(context).updateAppWidget(provider, remoteViews);
        // The click handlers and the settings icon, which bindClickHandlers and its helpers set
        // on separate views, are merged in after this full update, which would replace them.
        bindClickHandlers(context, new RemoteViews(context.getPackageName(), R.layout.weather_widget));
    }

    /**
     * 根据服务端返回的天气code获取对应的图标
     *
     * @param commonWeather 服务端返回的天气code
     * @return 对应的图标
     */
    public int getWeatherIconRes(final int commonWeather) {
        // Any code outside 0 to 19, negative codes included, falls to the default clear icon.
        // Several codes share an icon: 2 and 4 give mostlycloudy, and 11 to 14 and 19 give rain.
        int iconRes = R.mipmap.clear;
        switch (commonWeather) {
            case 0:
                iconRes = R.mipmap.clear;
                break;
            case 1:
                iconRes = R.mipmap.nt_clear;
                break;
            case 2:
                iconRes = R.mipmap.mostlycloudy;
                break;
            case 3:
                iconRes = R.mipmap.nt_mostlycloudy;
                break;
            case 4:
                iconRes = R.mipmap.mostlycloudy;
                break;
            case 5:
                iconRes = R.mipmap.nt_mostlycloudy;
                break;
            case 6:
                iconRes = R.mipmap.cloudy;
                break;
            case 7:
                iconRes = R.mipmap.cloudy;
                break;
            case 8:
                iconRes = R.mipmap.fog;
                break;
            case 9:
                iconRes = R.mipmap.fog;
                break;
            case 10:
                iconRes = R.mipmap.hazy;
                break;
            case 11:
                iconRes = R.mipmap.rain;
                break;
            case 12:
                iconRes = R.mipmap.rain;
                break;
            case 13:
                iconRes = R.mipmap.rain;
                break;
            case 14:
                iconRes = R.mipmap.rain;
                break;
            case 15:
                iconRes = R.mipmap.snow;
                break;
            case 16:
                iconRes = R.mipmap.tstorm;
                break;
            case 17:
                iconRes = R.mipmap.sleet;
                break;
            case 18:
                iconRes = R.mipmap.snow;
                break;
            case 19:
                iconRes = R.mipmap.rain;
                break;
            default:
                break;
        }
        return iconRes;
    }

    /**
     * Points the body tap at the store listing through an ACTION_VIEW activity intent. It logs the
     * event each time it runs, including on every full update while the main app is absent. The
     * partial update is applied even if building the intent throws.
     */
    public void setDownloadClick(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        try {
            EventLogger.log("下载天气app");
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.brinedor.temperature.weather");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            remoteViews.setOnClickPendingIntent(R.id.relativeLayout,
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName provider = new ComponentName(context, WidgetProvider.class);
        partiallyUpdate(context, provider, remoteViews);
    }

    /**
     * The install check runs twice, and each helper it triggers pushes its own partial update.
     * When the app is absent, that makes three partial updates (settings to store, body to store,
     * then refresh). When it is installed, it makes two, because the launch click and the refresh
     * click travel together in remoteViews.
     */
    private void bindClickHandlers(Context context, RemoteViews remoteViews) {
        if (!AppInstallChecker.isMainAppInstalled(context)) { //当未安装天气的主app
            setSettingsToStore(context);
        } else { // 安装后
            setSettingsToApp(context);
        }

        if (!AppInstallChecker.isMainAppInstalled(context)) { // 当未安装主天气app
            setDownloadClick(context);
        } else {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.brinedor.temperature.weather");
            // 设置启动的intent 参数
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // When installed, the body tap starts the main app directly through getActivity,
            // unlike setupClockBackground, which routes the tap through the service.
            remoteViews.setOnClickPendingIntent(R.id.relativeLayout,
                    PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // The refresh tap reaches WeatherClientService with CLICK_REFRESH. It shares request code
        // 0 with the other service intent, but its different action keeps its PendingIntent
        // distinct.
        Intent intentRefresh = new Intent(context, WeatherClientService.class);
        intentRefresh.setAction("com.brinedor.weather.widget.green.CLICK_REFRESH");
        remoteViews.setOnClickPendingIntent(R.id.refresh,
                PendingIntent.getService(context, 0, intentRefresh, PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName provider = new ComponentName(context, WidgetProvider.class);
        partiallyUpdate(context, provider, remoteViews);
    }

    /**
     * If the package has no launch intent, or the start fails, the exception is printed and
     * swallowed.
     */
    public void launchMainApp(Context context) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.brinedor.temperature.weather");
            // 设置启动的intent 参数
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the logo in the settings slot and points its tap at the store listing. This intent
     * matches the one in setDownloadClick, so both resolve to the same PendingIntent.
     */
    public void setSettingsToStore(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteViews.setImageViewResource(R.id.settings, R.mipmap.logo);
        try {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.brinedor.temperature.weather");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            remoteViews.setOnClickPendingIntent(R.id.settings,
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName provider = new ComponentName(context, WidgetProvider.class);
        partiallyUpdate(context, provider, remoteViews);
    }

    /**
     * Shows the settings icon and targets an explicit activity component inside the main app's
     * package, with the action set to the same class name.
     */
    public void setSettingsToApp(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteViews.setImageViewResource(R.id.settings, R.mipmap.icon_settings);
        try {
            // 组装 Intent
            Intent intent = new Intent();
            intent.setAction("com.brinedor.weather.view.acitivity.OtherSettingActivity");
            intent.setComponent(new ComponentName("com.brinedor.temperature.weather", "com.brinedor.weather.view.acitivity.OtherSettingActivity"));

            remoteViews.setOnClickPendingIntent(R.id.settings,
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName provider = new ComponentName(context, WidgetProvider.class);
        // 通过AppWidget manager 更新
        partiallyUpdate(context, provider, remoteViews);
    }
}

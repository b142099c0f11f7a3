/*
 * Runs as a foreground service that binds to a weather provider service in another package and
 * registers with it under a listener token. Weather data the provider sends back is rebroadcast to
 * the widgets. Provider callbacks are posted to ServiceHandler, so broadcasting and config
 * handling run on the looper that created the service. When the provider is not reachable or the
 * main-app check fails, ACTION_REQUEST_WEATHER loads data directly through WeatherApi. The last
 * model sent is kept in cachedModel, so a config change can rebroadcast it without a new request.
 */
package com.brinedor.weather.widget.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.brinedor.weather.WeatherApi;
import com.brinedor.weather.com.brinedor.rxkit.RxSchedulers;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.util.AppInstallChecker;
import com.brinedor.weather.widget.util.EventLogger;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class WeatherClientService extends Service {

    //用于主动请求天气更新
    public static final String ACTION_REQUEST_WEATHER = "com.brinedor.weather.widget.greenservice.REQUEST_WEATHER_DAT";
    public static final String GREEN_WIDGET_PACKAGE = "com.brinedor.weather.widget.green";

    private static final String TAG = "WeatherClientService";


    /**
     * "what" codes for ServiceHandler. MSG_LOAD_DATA is also the "what" of the delayed retry in
     * requestWeatherData, but that message goes to a separate Handler with its own callback and
     * never reaches ServiceHandler.
     */
    private static final int MSG_LOAD_DATA = 0;
    private static final int MSG_CONFIG_CHANGED = 1;
    private static final int MSG_REQUEST_ERROR = 2;
    private static final int MSG_LOAD_PAGER = 3;

    /**
     * Used only on the pre-JELLY_BEAN_MR2 path in onCreate.
     */
    private static final int FOREGROUND_ID = 2;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Null means there is no live
     * proxy to call.
     */
    private IWeatherProviderService weatherProvider;
    /**
     * Set to true as soon as bindService is called, before the connection completes, so
     * isConnected also checks weatherProvider.
     */
    private boolean isBound = false;
    private boolean isRunning = false;

    private BroadcastReceiver screenReceiver;
    /**
     * Read from App in onCreate and passed to every provider call: join, register, requestData,
     * unregister and leave.
     */
    private IBinder listenerToken;
    /**
     * Built during field initialisation, so it uses the looper of the thread that constructs the
     * service.
     */
    private ServiceHandler handler = new ServiceHandler(Looper.myLooper());
    /**
     * The last non-null model passed to broadcastUpdate. It is never cleared.
     */
    private WeatherSetModel cachedModel;

    private final CompositeSubscription subscriptions = new CompositeSubscription();

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA:
                    broadcastUpdate((WeatherSetModel) msg.obj);
                    break;
                case MSG_CONFIG_CHANGED:
                    // arg1 carries the config option that applyConfigChange switches on.
                    WeatherConfig config = (WeatherConfig) msg.obj;
                    try {
                        applyConfigChange(config, msg.arg1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_REQUEST_ERROR:
                    handleRequestError(msg.arg1);
                    break;
                case MSG_LOAD_PAGER:
                    onPagerLoaded((WeatherPager) msg.obj);
                    break;
            }
        }
    }

    /**
     * Binder callbacks do no work themselves. Each one that has work to do packs its arguments
     * into a message for handler.
     */
    private IWeatherDataListener dataListener = new IWeatherDataListener.Stub() {
        @Override
        public void onLoadedData(int status, String message) throws RemoteException {

        }

        @Override
        public void onWeatherConfigSettingChanged(WeatherConfig config, int configOption) throws RemoteException {
            handler.obtainMessage(MSG_CONFIG_CHANGED, configOption, 0, config).sendToTarget();
        }

        @Override
        public void onLoadWeatherPager(WeatherPager pager) throws RemoteException {
            Log.e(TAG, "onLoadWeatherPager: " + pager);
        }

        @Override
        public void onLoadWeatherData(WeatherSetModel weatherModelSet) throws RemoteException {
            Log.e(TAG, "onLoadWeatherData: ");
            handler.obtainMessage(MSG_LOAD_DATA, 0, 0, weatherModelSet).sendToTarget();
        }

        @Override
        public void onRequestError(int error) throws RemoteException {
            Log.e(TAG, "onRequestError: " + error);
            // The error code travels in arg1. handleRequestError receives it but has no body.
            handler.obtainMessage(MSG_REQUEST_ERROR, error, 0).sendToTarget();
        }
    };

    /**
     * Any exception from startService is printed and swallowed, so callers never see a failure.
     */
    public static void startWeatherAction(Context context, String action) {
        try {
            Intent intent = new Intent(context, WeatherClientService.class);
            intent.setAction(action);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startWeatherService(Context context) {
        try {
            Intent intent = new Intent(context, WeatherClientService.class);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopWeatherService(Context context) {
        try {
            Intent intent = new Intent(context, WeatherClientService.class);
            context.stopService(intent);
        } catch (Exception ignored) {
        }
    }

    private void onPagerLoaded(WeatherPager pager) {

    }

    private void handleRequestError(int error) {

    }

    /**
     * Option 0 stores the new config, then rebroadcasts cachedModel, or requests fresh data if
     * nothing is cached yet. Option 2 only requests data. Other options are ignored. For example,
     * option 0 with no cache calls requestData, and the provider's reply comes back through
     * onLoadWeatherData, MSG_LOAD_DATA and broadcastUpdate, which fills the cache.
     */
    private void applyConfigChange(WeatherConfig config, int option) throws RemoteException {
        switch (option) {
            case 0:
                App.getInstance().setWeatherConfig(config);
                if(cachedModel == null) {
                    weatherProvider.requestData(listenerToken);
                } else {
                    broadcastUpdate(cachedModel);
                }
                break;
            case 2:
                weatherProvider.requestData(listenerToken);
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The token is read before binding because every provider call made after the connection
        // passes it.
        listenerToken = App.getInstance().getListenerToken();
        // From API 18 the foreground work is handed to ForegroundService. Older versions call
        // startForeground directly with an empty Notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForegroundCompat();
        } else {
            startForeground(FOREGROUND_ID, new Notification());
        }
        bindWeatherService();
        registerScreenReceiver();
    }

    private void broadcastUpdate(WeatherSetModel weatherModels) {
        // A null model is dropped and the cache keeps its previous value. Otherwise the cache is
        // replaced before the broadcast is sent.
        if (weatherModels != null) {
            cachedModel = weatherModels;
            Intent intent = new Intent();
            intent.setAction("com.brinedor.weather.widget.green.ACTION_UPDATE_WEATHER");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("INTENT_KEY_DATA", weatherModels);
            sendBroadcast(intent);
        }
    }

    private void registerScreenReceiver() {
        // A second call is a no-op because screenReceiver is already set.
        if (screenReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new ScreenListenerReceiver();
            registerReceiver(screenReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what the system passes when it restarts a sticky service. The service
        // then starts itself again through the plain start helper.
        if (intent == null) {
            WeatherClientService.startWeatherService(this);
            return super.onStartCommand(intent, START_STICKY, startId);
        } else {
            try {
                // A RemoteException from the provider calls in handleAction is swallowed, and the
                // start still returns normally.
                handleAction(intent);
            } catch (RemoteException ignored) {

            }
        }

        return super.onStartCommand(intent, START_STICKY, startId);
    }

    /**
     * A start without an action only keeps the service alive. The refresh, alarm and widget body
     * actions are rebroadcast under the same action string. Other actions are ignored.
     */
    private void handleAction(Intent intent) throws RemoteException {
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case WeatherClientService.ACTION_REQUEST_WEATHER:
                    // Ask the main app for data when it is available, otherwise load it directly
                    if (AppInstallChecker.isMainAppInstalled(this) && isConnected()) {
                        requestWeatherData();
                        EventLogger.log("主应用请求数据");
                    } else {
                        loadWeatherData();
                        EventLogger.log("独立请求数据");
                    }

                    break;
                case "com.brinedor.weather.widget.green.CLICK_REFRESH":
                    sendBroadcast(new Intent("com.brinedor.weather.widget.green.CLICK_REFRESH"));
                    break;
                case "com.brinedor.weather.widget.green.receiver.action.widget.PERIODIC_ALARM":
                    sendBroadcast(new Intent("com.brinedor.weather.widget.green.receiver.action.widget.PERIODIC_ALARM"));
                    break;
                case "com.brinedor.weather.widget.green.CLOCK_WIDGET_BACKGROUD":
                    sendBroadcast(new Intent("com.brinedor.weather.widget.green.CLOCK_WIDGET_BACKGROUD"));
                    break;
            }
        }
    }

    /**
     * With a proxy present, data is requested only while the bind flag is also set. With no proxy
     * yet, a retry is scheduled 3000 ms later.
     */
    private void requestWeatherData() {
        try {
            if (weatherProvider != null) {
                if (isConnected()) {
                    weatherProvider.requestData(listenerToken);
                }
            } else {
                // Handler(Callback) uses the current thread's looper, so handleRefreshMessage runs
                // there once the delay ends.
                new Handler(this::handleRefreshMessage).sendEmptyMessageDelayed(MSG_LOAD_DATA, 3000);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * After the delay it requests data if connected. Otherwise it binds again, and the new
     * connection's onServiceConnected issues the request itself.
     */
    private boolean handleRefreshMessage(Message msg) {
        try {
            if (isConnected()) {
                if (weatherProvider != null) {
                    weatherProvider.requestData(listenerToken);
                }
            } else {
                bindWeatherService();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning false lets the Handler's own handleMessage run as well, which does nothing for
        // a plain Handler.
        return false;
    }

    /**
     * Used when the provider cannot be reached. The subscription is kept so onDestroy can cancel
     * it. A failed load is printed and leaves the widget as it is.
     */
    private void loadWeatherData() {
        // The request params are read from App at call time. The result is moved to the main
        // thread before broadcastUpdate caches and sends it.
        addSubscription(WeatherApi
                .getInstance(this)
                .requestWeather(App.getInstance().getRequestParams())
                .observeOn(RxSchedulers.mainThread())
                .subscribe(this::broadcastUpdate, Throwable::printStackTrace));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is unregistered and the client leaves while the binder is still bound.
        // Unbinding first would make these calls fail. A failing remote call skips none of the
        // releases after it.
        try {
            if (weatherProvider != null) {
                weatherProvider.unregisterWeatherDataListener(listenerToken, dataListener);
                weatherProvider.leave(listenerToken);
            }
        } catch (Exception ignored) {

        }
        try {
            unbindWeatherService();
            unregisterReceiver(screenReceiver);
            subscriptions.unsubscribe();
        } catch (Exception ignored) {

        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startForegroundCompat() {
        try {
            ForegroundService.prepare(this);
            Intent fg = new Intent(this, ForegroundService.class);
            startService(fg);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unbindWeatherService() {
        // The flag guards against unbinding twice and is reset so a later bind can be undone
        // again.
        if (isBound) {
            unbindService(connection);
            isBound = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Uses an explicit component in the provider's package, with the AIDL interface name as the
     * action. isBound is set whatever bindService returns.
     */
    private void bindWeatherService() {

        Log.d(TAG, "bindService: ");
        Intent intent = new Intent(IWeatherProviderService.class.getName());
        intent.setClassName("com.brinedor.temperature.weather", "com.brinedor.weather.appwidget.WeatherRemoteService");
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        isBound = true;
    }

    /**
     * Connection callbacks arrive on the main thread. A RemoteException at any step stops the
     * steps after it.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "onServiceConnected: ");

            weatherProvider = IWeatherProviderService.Stub.asInterface(service);

            try {
                WeatherConfig config = weatherProvider.requestWeatherConfig();
                App.getInstance().setWeatherConfig(config);
                App.getInstance().setSupportMiniVersion(weatherProvider.getSupportMiniVersion());
                // Joining and registering the listener come before the first requestData, so the
                // provider has a listener to send the reply to.
                registerClient();
                weatherProvider.requestData(listenerToken);
            } catch (RemoteException e) {
                Log.e(TAG, "onServiceConnected: error:" + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (weatherProvider != null) {
                try {
                    weatherProvider.leave(listenerToken);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Clearing the proxy makes isConnected false, so the next delayed refresh rebinds.
            // isBound stays true.
            weatherProvider = null;
            Log.e(TAG, "onServiceDisconnected: ");
        }
    };

    private void registerClient() throws RemoteException {
        // The client joins with its package name before registering the listener under the same
        // token.
        weatherProvider.join(listenerToken, getPackageName(), 0);
        weatherProvider.registerWeatherDataListener(listenerToken, dataListener);
    }

    protected boolean isConnected() {
        // Both conditions are needed: the flag is set before the connection exists, and the proxy
        // may outlive nothing after a disconnect clears it.
        return isBound && weatherProvider != null;
    }

    protected void addSubscription(Subscription s) {
        subscriptions.add(s);
    }
}

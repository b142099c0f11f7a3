/*
 * Shows the widget gallery screen: a full-screen page that lists widget entries from WeatherApi in
 * a two-column grid and shows whether the main weather app is installed. onCreate binds the views
 * and starts the asynchronous widget load. It then picks the activated or not-activated state from
 * AppInstallChecker and registers a receiver that switches between those states when install or
 * removal broadcasts arrive. The Rx subscription and the receiver both live until onDestroy, which
 * releases them. The show methods need the tip views and the button bound first.
 */
package com.brinedor.weather.widget.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brinedor.weather.api.model.WidgetsBean;
import com.brinedor.weather.WeatherApi;
import com.brinedor.weather.com.brinedor.rxkit.RxTransformers;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.AppInstallChecker;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.views.WidgetAdapter;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class MainActivity extends Activity {

    private WidgetAdapter adapter;

    /**
     * Holds every subscription made through addSubscription so onDestroy can cancel them together,
     * which stops late results from reaching the adapter.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    TextView downloadTip;

    TextView activatedTip;

    /**
     * Must be bound in onCreate before showActivated or showNotActivated runs, since both change
     * its visibility.
     */
    Button button;

    /**
     * Stays null until registerInstallReceiver runs. The null check there limits it to one
     * registration, and onDestroy unregisters it.
     */
    private BroadcastReceiver installReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must come before setContentView, otherwise the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        ( (ScrollView)findViewById(R.id.scrollview)).smoothScrollTo(0, 0);

        final ImageView widgetImage = findViewById(R.id.img_widget);
        downloadTip = findViewById(R.id.tv_down);
        activatedTip = findViewById(R.id.tv_sucess);
        EventLogger.log("进入widget主app");

        adapter = new WidgetAdapter(this);
        // The adapter is created before the load starts because the success callback writes into
        // it. The result arrives asynchronously, so it may land after the RecyclerView below is
        // attached.
        loadWidgets();

        widgetImage.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        ViewGroup.LayoutParams params = widgetImage.getLayoutParams();
                        // Keeps a 680:510 aspect ratio from the measured width, e.g. a width of
                        // 1080 px gives 510*1080/680 = 810 px high.
                        params.height = (int)( 510*widgetImage.getWidth()/680.0f );
                        widgetImage.setLayoutParams(params);

                        // Removing the listener makes the resize run only once; the
                        // setLayoutParams call above triggers another layout pass that would
                        // otherwise call it again.
                        widgetImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    }

                }
        );

        button = findViewById(R.id.bt);
        // Sets the starting state only; later switches come from the receiver registered next.
        if (AppInstallChecker.isMainAppInstalled(this.getApplication())){
            showActivated();
        }else{
            showNotActivated();
        }
        registerInstallReceiver();

        TextView tvAdd = findViewById(R.id.tv_add);
        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this,WidgetActivity.class);
                startActivity(intent);
                // Slides WidgetActivity in while this screen holds still; onDestroy uses the same
                // two animations swapped.
                overridePendingTransition(R.anim.anim, R.anim.hold);
            }
        });

        final RecyclerView recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);

    }

    public void showActivated(){
        activatedTip.setVisibility(View.VISIBLE);
        downloadTip.setVisibility(View.GONE);
        button.setVisibility(View.GONE);
        // Parsed with Html.fromHtml so any markup in the string resource renders as styling.
        activatedTip.setText(Html.fromHtml(getString(R.string.tip_actived_widget)));
        EventLogger.log("已激活");
    }

    public void showNotActivated(){
        activatedTip.setVisibility(View.GONE);
        downloadTip.setVisibility(View.VISIBLE);
        button.setVisibility(View.VISIBLE);
        // Each call sets the listener again, replacing the previous one, so repeated calls from
        // the receiver leave a single handler.
        button.setOnClickListener( (v) ->
                openPlayStore(v)
        );
    }

    private void openPlayStore(View view) {

        // Any failure, such as no app able to open the store page, is caught and ignored, so the
        // tap simply does nothing.
        try {
            EventLogger.log("Button点击下载天气app");
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.brinedor.temperature.weather");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    private void registerInstallReceiver() {

        if (installReceiver == null) {

            IntentFilter intentFilter = new IntentFilter();
            // These are the same action strings InstallationReceiver passes to
            // WidgetProvider.broadcastAction when the main app is added or removed.
            intentFilter.addAction("com.brinedor.weather.widget.green.INSTALLED_MAINAPP");
            intentFilter.addAction("com.brinedor.weather.widget.green.REMOVE_MAINAPP");

            installReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    // A null intent or an empty action is ignored, leaving the displayed state
                    // unchanged.
                    if (intent == null) {
                        return;
                    }

                    final String action = intent.getAction();

                    if (TextUtils.isEmpty(action)) {
                        return;
                    }

                    switch (action) {
                        case "com.brinedor.weather.widget.green.INSTALLED_MAINAPP":
                            showActivated();
                            break;
                        case "com.brinedor.weather.widget.green.REMOVE_MAINAPP":
                            EventLogger.log("移除主天气app");
                            showNotActivated();
                            break;
                        default:
                            break;
                    }

                }

            };

            registerReceiver(installReceiver, intentFilter);

        }

    }

    public void loadWidgets() {

        // The subscription goes into subscriptions so onDestroy can cancel it. On success the list
        // replaces the adapter's data; errors go to ThrowableHandler, which hands them to
        // logThrowable.
        addSubscription( WeatherApi.getInstance(this).widgets()
                        .compose( RxTransformers.applySchedulers())
                        .subscribe(new Action1<List<WidgetsBean>>() {

                            @Override
                            public void call(List<WidgetsBean> widgets) {
                                onWidgetsLoaded(widgets);
                            }

                            public void onWidgetsLoaded(List<WidgetsBean> widgets) {
                                MainActivity.this.adapter.setListData(widgets);
                            }

                        }, ThrowableHandler.getInstance())
        );


    }

    // Errors while loading widgets are ignored
    static void logThrowable(Throwable throwable) {
    }

    protected void addSubscription(Subscription subscription) {
        subscriptions.add(subscription);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.overridePendingTransition(R.anim.hold, R.anim.anim);
        // Unsubscribing stops a pending widget load from calling back into the adapter of a
        // destroyed screen.
        subscriptions.unsubscribe();
        // Pairs with the single registration in onCreate; unregisterReceiver throws if the
        // receiver was never registered.
        unregisterReceiver(installReceiver);
    }

}

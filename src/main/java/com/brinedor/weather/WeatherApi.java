/*
 * Fetches the widget catalogue and one place's weather over HTTP from the base URL in the app's
 * string resources, and decodes the JSON bodies with Gson. Both calls are wrapped in Observables,
 * so nothing touches the network until someone subscribes. The private get method does the
 * blocking request and reads the whole body as UTF-8. A successful weather request also writes its
 * raw JSON into a private preferences file, and getCachedSetModel decodes that same text again, so
 * the cache holds exactly the body of the last successful request.
 */
package com.brinedor.weather;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinedor.weather.api.model.WidgetsBean;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * The weather web API, at the base URL of the weather_api_base_url setting. The last weather set
 * it returned is kept in SharedPreferences, so it outlives the process.
 */
public class WeatherApi {

    private static final String PREFS_NAME = "weather_api";
    private static final String KEY_CACHED_SET = "cached_set";

    private final Context context;
    /**
     * One Gson instance decodes every response; Gson is safe to share across threads, which
     * matters because requests run on io threads.
     */
    private final Gson gson = new Gson();

    private WeatherApi(Context context) {
        // The application context is kept rather than the caller's, so an instance held by a long
        // subscription cannot keep an Activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Holds no state of its own beyond the context, so each call may hand out a new instance.
     */
    public static WeatherApi getInstance(Context context) {
        return new WeatherApi(context);
    }

    /**
     * The widget catalogue, GET base/widgets, a JSON array.
     */
    public Observable<List<WidgetsBean>> widgets() {
        // The anonymous TypeToken subclass carries the generic element type to Gson at run time;
        // with a plain List.class the entries would not be decoded as WidgetsBean. No subscribeOn
        // is applied here, so the request runs on the subscribing thread unless the caller adds a
        // scheduler.
        return Observable.fromCallable(() -> gson.<List<WidgetsBean>>fromJson(get("widgets"),
                new TypeToken<List<WidgetsBean>>() { }.getType()));
    }

    /**
     * GET base/weather with the given query parameters, on the io scheduler. Each result is kept
     * as the cached set.
     */
    public Observable<WeatherSetModel> requestWeather(Map<String, String> params) {
        return Observable.fromCallable(() -> {
            // Every pair is URL-encoded and followed by '&', so two params give
            // "weather?lang=en&timezone=UTC&" with the trailing separator, and an empty map leaves
            // "weather?".
            StringBuilder query = new StringBuilder("weather?");
            for (Map.Entry<String, String> param : params.entrySet()) {
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8")).append('&');
            }
            String json = get(query.toString());
            WeatherSetModel setModel = gson.fromJson(json, WeatherSetModel.class);
            // The JSON is stored only after Gson has parsed it, so a body that fails to decode
            // throws before the cache is overwritten.
            preferences().edit().putString(KEY_CACHED_SET, json).apply();
            return setModel;
        }).subscribeOn(Schedulers.io());
    }

    /**
     * The last set that requestWeather returned, or null if none came yet.
     */
    public WeatherSetModel getCachedSetModel() {
        String json = preferences().getString(KEY_CACHED_SET, null);
        // Decoded anew on every call, so each caller gets its own object.
        return json == null ? null : gson.fromJson(json, WeatherSetModel.class);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String get(String path) throws IOException {
        // No separator is inserted between base and path, so the base URL resource has to end
        // where a path may follow.
        URL url = new URL(context.getString(R.string.weather_api_base_url) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Any status other than 200, including other 2xx codes, becomes an IOException, which
            // the Observable delivers as onError.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks until read returns -1, so bodies of any length are
                // gathered.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toString("UTF-8");
        } finally {
            // disconnect runs in finally, so the connection is released both on success and after
            // the error thrown above.
            connection.disconnect();
        }
    }
}

/*
 * Loads font files from the app's assets and caches each Typeface by asset path, so each getter
 * returns the same instance after its first successful load.
 */
package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

import com.brinedor.weather.widget.App;

import java.util.HashMap;
import java.util.Map;

public class TextStyleProvider {

    private static final Map<String, Typeface> typefaceCache = new HashMap<>();

    private static Typeface loadTypeface(final String path) {
        final Typeface typeface;

        try {
            // Locking the map keeps concurrent first calls from loading the same font twice.
            synchronized (typefaceCache) {
                if (!typefaceCache.containsKey(path)) {
                    typefaceCache.put(path, Typeface.createFromAsset(App.getContext().getAssets(), path));
                }
                typeface = typefaceCache.get(path);
            }
        } catch (Exception ignored) {
            // createFromAsset throws before the put, so a failed font is not cached and null is
            // returned; the next call tries again.
            return null;
        }

        return typeface;
    }

    public static Typeface getRobotoLight() {
        return loadTypeface("fonts/Roboto-Light.ttf");
    }

    public static Typeface getRobotoRegular() {
        return loadTypeface("fonts/Roboto-Regular.ttf");
    }

    public static Typeface getDigitalFont() {
        return  loadTypeface("fonts/digifaw.ttf");
    }

}

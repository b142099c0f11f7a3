/*
 * A Parcelable wrapper around a single int, so the temperature unit can pass between processes.
 * The Parcel constructor and writeToParcel must keep the same field order.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The main weather app's display settings. A temperature unit of 0 is Celsius, any other value
 * Fahrenheit.
 */
public class WeatherConfig implements Parcelable {

    private int temperatureUnit;

    public WeatherConfig(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    protected WeatherConfig(Parcel in) {
        // Reads the single int that writeToParcel wrote; a new field has to be added at the same
        // position on both sides.
        temperatureUnit = in.readInt();
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(temperatureUnit);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherConfig> CREATOR = new Creator<WeatherConfig>() {
        @Override
        public WeatherConfig createFromParcel(Parcel in) {
            return new WeatherConfig(in);
        }

        @Override
        public WeatherConfig[] newArray(int size) {
            return new WeatherConfig[size];
        }
    };
}

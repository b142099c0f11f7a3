/*
 * A Parcelable with no fields: writeToParcel writes nothing and the creator reads nothing, so it
 * always arrives as a fresh empty instance.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A page of weather that the main weather app may send; the widget only logs it, so it carries
 * nothing here.
 */
public class WeatherPager implements Parcelable {

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherPager> CREATOR = new Creator<WeatherPager>() {
        @Override
        public WeatherPager createFromParcel(Parcel in) {
            // Consumes no bytes from the parcel, matching the empty writeToParcel; if data is ever
            // written there, it must be read back here, or later values in the same parcel shift.
            return new WeatherPager();
        }

        @Override
        public WeatherPager[] newArray(int size) {
            return new WeatherPager[size];
        }
    };
}

/*
 * Pairs the current conditions with the daily forecast. An instance is built either by Gson from
 * the weather response or from a Parcel. Each half is written as a nested Parcelable, which
 * records its class name, so reading it back needs a class loader that can find that class.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

/**
 * One place's weather: the current conditions and the daily forecast.
 */
public class WeatherSetModel implements Parcelable {

    private WeatherModel weatherModel;

    private WeatherDailyModel dailyModel;

    protected WeatherSetModel(Parcel in) {
        // The model classes' own loader is passed because the default one may not load app classes
        // when unparcelling. The read order must match writeToParcel below.
        weatherModel = in.readParcelable(WeatherModel.class.getClassLoader());
        dailyModel = in.readParcelable(WeatherDailyModel.class.getClassLoader());
    }

    public WeatherModel getWeatherModel() {
        return weatherModel;
    }

    public WeatherDailyModel getDailyModel() {
        return dailyModel;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable accepts null and writes a marker for it, so a set with either half
        // missing survives the round trip as null.
        dest.writeParcelable(weatherModel, flags);
        dest.writeParcelable(dailyModel, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
        @Override
        public WeatherSetModel createFromParcel(Parcel in) {
            return new WeatherSetModel(in);
        }

        @Override
        public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };
}

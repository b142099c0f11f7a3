/*
 * Current conditions as decoded by Gson or rebuilt from a Parcel. Temperatures stay in Celsius,
 * and getCurrentTempFah converts through WeatherDailyModel.toFahrenheit, so both models share one
 * formula. The Parcel constructor and writeToParcel exchange the same four values in the same
 * order.
 */
package com.brinedor.weather.ipc.data.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Current conditions of a place. Temperatures are kept in Celsius.
 */
public class WeatherModel implements Parcelable {

    private String city;

    private String weatherDesc;

    private int weatherIconID;

    private double currentTemp;

    protected WeatherModel(Parcel in) {
        // readString pairs with writeString and returns null for a null that was written, so a
        // missing city or description stays null across processes.
        city = in.readString();
        weatherDesc = in.readString();
        weatherIconID = in.readInt();
        currentTemp = in.readDouble();
    }

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        // For example, a currentTemp of -5 gives 23.
        return WeatherDailyModel.toFahrenheit(currentTemp);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(city);
        dest.writeString(weatherDesc);
        dest.writeInt(weatherIconID);
        dest.writeDouble(currentTemp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherModel> CREATOR = new Creator<WeatherModel>() {
        @Override
        public WeatherModel createFromParcel(Parcel in) {
            return new WeatherModel(in);
        }

        @Override
        public WeatherModel[] newArray(int size) {
            return new WeatherModel[size];
        }
    };
}

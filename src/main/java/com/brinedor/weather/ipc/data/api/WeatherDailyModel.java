/*
 * Holds the forecast as a typed list of per-day entries, decoded by Gson or unpacked from a
 * Parcel. Fahrenheit values are derived on demand rather than stored. The package-private
 * toFahrenheit helper is shared with WeatherModel, so both classes convert the same way. The list
 * is written with writeTypedList and read with createTypedArrayList using the nested CREATOR, and
 * each entry writes and reads its own fields in a fixed order.
 */
package com.brinedor.weather.ipc.data.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The daily forecast of a place, today first. Temperatures are kept in Celsius.
 */
public class WeatherDailyModel implements Parcelable {

    private List<WeatherDailyInfo> weathers;

    protected WeatherDailyModel(Parcel in) {
        // createTypedArrayList returns null when a null list was written, so getWeathers may be
        // null after a round trip as well as after decoding a response without the field.
        weathers = in.createTypedArrayList(WeatherDailyInfo.CREATOR);
    }

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    static double toFahrenheit(double celsius) {
        // celsius is multiplied first, so 9 / 5 is done in double math and never becomes the
        // integer 1: 20 gives 68, 0 gives 32, and -40 gives -40.
        return celsius * 9 / 5 + 32;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(weathers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherDailyModel> CREATOR = new Creator<WeatherDailyModel>() {
        @Override
        public WeatherDailyModel createFromParcel(Parcel in) {
            return new WeatherDailyModel(in);
        }

        @Override
        public WeatherDailyModel[] newArray(int size) {
            return new WeatherDailyModel[size];
        }
    };

    /**
     * One day of the forecast; dt is the day's time in milliseconds.
     */
    public static class WeatherDailyInfo implements Parcelable {

        private long dt;

        private int weatherIconID;

        private double tempMax;

        private double tempMin;

        protected WeatherDailyInfo(Parcel in) {
            // The field order here is the contract with writeToParcel: long, int, double, double.
            dt = in.readLong();
            weatherIconID = in.readInt();
            tempMax = in.readDouble();
            tempMin = in.readDouble();
        }

        public long getDt() {
            return dt;
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        /**
         * Converted on every call from the stored Celsius value; for example, a tempMax of 25
         * returns 77.
         */
        public double getTempMaxFah() {
            return toFahrenheit(tempMax);
        }

        public double getTempMinFah() {
            return toFahrenheit(tempMin);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(dt);
            dest.writeInt(weatherIconID);
            dest.writeDouble(tempMax);
            dest.writeDouble(tempMin);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<WeatherDailyInfo> CREATOR = new Creator<WeatherDailyInfo>() {
            @Override
            public WeatherDailyInfo createFromParcel(Parcel in) {
                return new WeatherDailyInfo(in);
            }

            @Override
            public WeatherDailyInfo[] newArray(int size) {
                return new WeatherDailyInfo[size];
            }
        };
    }
}

package com.brinedor.weather.ipc.service;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;

/** Callbacks from the main weather app to a joined client. */
interface IWeatherDataListener {
    void onLoadedData(int status, String message);
    void onWeatherConfigSettingChanged(in WeatherConfig config, int configOption);
    void onLoadWeatherPager(in WeatherPager pager);
    void onLoadWeatherData(in WeatherSetModel weatherModelSet);
    void onRequestError(int error);
}

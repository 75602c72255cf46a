/*
 * Retrofit call for a ten-day daily JSON forecast in imperial units at the given latitude and
 * longitude strings.
 */
package com.obteren.bluehour.weather;

import retrofit2.http.GET;
import retrofit2.http.Query;

import retrofit2.Call;

public interface  WeatherService {
    @GET("forecast/daily?cnt=10&units=imperial&mode=json&APPID=YOUR_OPENWEATHERMAP_APP_ID") Call<ForecastResponse> getWeatherForecast(@Query("lat") String str, @Query("lon") String str2);
}

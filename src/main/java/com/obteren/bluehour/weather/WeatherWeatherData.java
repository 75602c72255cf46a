/*
 * Wraps the icon code of one weather condition, read by Gson from the JSON member icon. The
 * constructor and setter reject null, but Gson can still leave the field null, which
 * getWeatherIcon allows for.
 */
package com.obteren.bluehour.weather;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class WeatherWeatherData {
    @SerializedName("icon")
    public String sWeatherIcon;

    public WeatherWeatherData(String sWeatherIcon) {
        Intrinsics.checkParameterIsNotNull(sWeatherIcon, "sWeatherIcon");
        this.sWeatherIcon = sWeatherIcon;
    }

    public final String getSWeatherIcon() {
        return this.sWeatherIcon;
    }

    public final void setSWeatherIcon(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        this.sWeatherIcon = str;
    }
}

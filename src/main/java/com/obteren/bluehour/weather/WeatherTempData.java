/*
 * Holds one day's maximum and minimum temperature; Gson fills them from the JSON members max and
 * min, and WeatherData sets them from stored rows.
 */
package com.obteren.bluehour.weather;

import com.google.gson.annotations.SerializedName;

public final class WeatherTempData {
    @SerializedName("max")
    public float fTempMax;
    @SerializedName("min")
    public float fTempMin;

    public final float getFTempMax() {
        return this.fTempMax;
    }

    public final float getFTempMin() {
        return this.fTempMin;
    }

    public final void setFTempMax(float f) {
        this.fTempMax = f;
    }

    public final void setFTempMin(float f) {
        this.fTempMin = f;
    }
}

/*
 * Represents one forecast day: the day as epoch seconds, a maximum and minimum temperature pair
 * and a list of condition entries, of which only the first icon is used. It is filled either by
 * Gson from the JSON members named in its annotations or by its constructor from a single Weather
 * row. saveEntry writes it back as a new row stamped with the current time. getDay and compareTo
 * scale the day to milliseconds, the form ForecastResponse filters and sorts on.
 */
package com.obteren.bluehour.weather;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import unnamed.BlueHourDatabase;
import kotlin.collections.CollectionsKt;

public final class WeatherData implements Comparable<Object> {
    /**
     * Seconds since the epoch, read from the JSON member dt; getDay returns it times 1000.
     */
    @SerializedName("dt")
    public double fDay;
    public WeatherTempData temp = new WeatherTempData();
    /**
     * getWeatherIcon reads only element 0, and a stored row carries only one icon.
     */
    public List<WeatherWeatherData> weather = new ArrayList();

    /**
     * An iID of -1 or less skips the database and keeps the defaults. Errors from the query itself
     * propagate; a failed read is swallowed, keeping whichever fields were already set.
     */
    public WeatherData(int iID, BlueHourDatabase db) {
        Intrinsics.checkParameterIsNotNull(db, "db");
        if (iID > -1) {
            Cursor cursor = null;
            try {
                SQLiteDatabase database = db.getDatabase();
                if (database != null) {
                    cursor = database.rawQuery("SELECT ID, TemperatureMax, TemperatureMin, Day, Icon FROM Weather WHERE ID=? LIMIT 1", new String[]{String.valueOf(iID)});
                }
                if (cursor != null && cursor.moveToFirst()) {
                    try {
                        this.fDay = cursor.getDouble(cursor.getColumnIndexOrThrow("Day"));
                        this.temp.setFTempMax(cursor.getFloat(cursor.getColumnIndexOrThrow("TemperatureMax")));
                        this.temp.setFTempMin(cursor.getFloat(cursor.getColumnIndexOrThrow("TemperatureMin")));

                        // Replaced before the icon is read, so a null icon, which the check below
                        // turns into an exception, leaves this list empty and getWeatherIcon then
                        // returns an empty string.
                        this.weather = new ArrayList();
                        String icon = cursor.getString(cursor.getColumnIndexOrThrow("Icon"));
                        Intrinsics.checkExpressionValueIsNotNull(icon, "cursor.getString(cursor.\u2026row(WeatherColumns.ICON))");
                        this.weather.add(new WeatherWeatherData(icon));
                    } catch (Exception ignored) {
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Orders ascending by day; both sides are scaled by 1000, so the order matches comparing raw
     * seconds. A non-WeatherData argument throws ClassCastException, and a NaN day on either side
     * makes both tests fail and returns 1.
     */
    @Override
    public int compareTo(Object other) {
        Intrinsics.checkParameterIsNotNull(other, "other");
        if (this.fDay * 1000 == ((WeatherData) other).getDay()) {
            return 0;
        }
        return this.fDay * 1000 < ((WeatherData) other).getDay() ? -1 : 1;
    }

    /**
     * Example: fDay 1,700,000,000 gives 1,700,000,000,000 milliseconds.
     */
    public final double getDay() {
        return this.fDay * 1000;
    }

    public final double getFDay() {
        return this.fDay;
    }

    public final WeatherTempData getTemp() {
        return this.temp;
    }

    public final float getTempMax() {
        return this.temp.getFTempMax();
    }

    public final float getTempMin() {
        return this.temp.getFTempMin();
    }

    public final List<WeatherWeatherData> getWeather() {
        return this.weather;
    }

    /**
     * Falls back to an empty string when the list is empty or its first element holds a null icon,
     * so saveEntry always has a non-null value to store.
     */
    public final String getWeatherIcon() {
        WeatherWeatherData orNull = CollectionsKt.getOrNull(this.weather, 0);
        if (orNull != null) {
            String sWeatherIcon = orNull.getSWeatherIcon();
            if (sWeatherIcon != null) {
                return sWeatherIcon;
            }
        }
        return "";
    }

    /**
     * Always inserts a new row rather than updating one, so repeated saves for a day pile up and
     * readWeatherData picks the newest. TimestampLoaded is in seconds, matching isUpdateable's
     * arithmetic. Returns false only when an exception is thrown; a null database still gives
     * true.
     */
    public final boolean saveEntry(BlueHourDatabase db, int iLocationID) {
        Intrinsics.checkParameterIsNotNull(db, "db");
        ContentValues values = new ContentValues();
        boolean saved = false;
        try {
            values.put("Icon", getWeatherIcon());
            values.put("Location", iLocationID);
            values.put("TemperatureMax", this.temp.getFTempMax());
            values.put("TemperatureMin", this.temp.getFTempMin());
            values.put("TimestampLoaded", System.currentTimeMillis() / 1000);
            values.put("Day", fDay);
            SQLiteDatabase database = db.getDatabase();
            if (database != null) {
                database.insert("Weather", null, values);
            }
            saved = true;
        } catch (Exception ignored) {
        }
        return saved;
    }

    /**
     * Takes seconds like setFDay, not the milliseconds getDay returns.
     */
    public final void setDay(double f) {
        this.fDay = f;
    }

    public final void setFDay(double f) {
        this.fDay = f;
    }


    public final void setTemp(WeatherTempData weatherTempData) {
        Intrinsics.checkParameterIsNotNull(weatherTempData, "<set-?>");
        this.temp = weatherTempData;
    }

    /**
     * Writes into the current temp object, which setTemp may have shared with another holder.
     */
    public final void setTempMax(float f) {
        this.temp.setFTempMax(f);
    }


    public final void setTempMin(float f) {
        this.temp.setFTempMin(f);
    }

    public final void setWeather(List<WeatherWeatherData> list) {
        Intrinsics.checkParameterIsNotNull(list, "<set-?>");
        this.weather = list;
    }
}

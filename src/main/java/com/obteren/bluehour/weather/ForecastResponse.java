/*
 * Holds one location's daily forecast entries and rebuilds them from the local Weather table.
 * readWeatherData records the location id, clears the list, loads the newest stored rows for that
 * location and keeps those dated from local midnight onwards. It then calls isUpdateable so that
 * timestampUpdated reflects the newest load. isUpdateable also works on its own, deciding from
 * that timestamp whether a fresh download is due. getWeatherList sorts the shared list in place,
 * so every holder of that list sees the new order.
 */
package com.obteren.bluehour.weather;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import unnamed.PreferenceSettings;
import unnamed.BlueHourDatabase;
import java.util.Collections;

public final class ForecastResponse {
    /**
     * Public and mutable; readWeatherData clears this same instance, so a list handed in through
     * setList is emptied too.
     */
    public ArrayList<WeatherData> list = new ArrayList();

    /**
     * Set by readWeatherData; isUpdateable queries by it, so it must hold the right id before
     * isUpdateable is called on its own.
     */
    public int iLocationID;
    /**
     * Seconds since the epoch, as saveEntry writes TimestampLoaded; left unchanged when no row is
     * found.
     */
    public long timestampUpdated;

    private void addWeatherEntry(WeatherData entry) {
        this.list.add(entry);
    }

    public final ArrayList<WeatherData> getList() {
        return this.list;
    }

    public final long getTimestampUpdated() {
        return this.timestampUpdated;
    }

    /**
     * Returns the same list instance that getList returns, after sorting it in place;
     * WeatherData orders by day.
     */
    public final List<WeatherData> getWeatherList() {
        Collections.sort(this.list);
        return this.list;
    }

    /**
     * With a null database no query runs, and with no row or a failed read dateLoaded stays 0, so
     * the result is true for any current clock. Errors from the query itself are not caught here
     * and reach the caller.
     */
    public final boolean isUpdateable(BlueHourDatabase dbHelper) {
        Intrinsics.checkParameterIsNotNull(dbHelper, "dbHelper");
        Cursor cursor = null;
        long dateLoaded = 0;
        SQLiteDatabase db;
        try {
            db = dbHelper.getDatabase();
            if (db != null) {
                cursor = db.rawQuery("SELECT TimestampLoaded FROM Weather WHERE Location=? ORDER BY TimestampLoaded DESC LIMIT 1", new String[]{String.valueOf(this.iLocationID)});
            }
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    // Read as int because the stored values are whole seconds. Example: loaded
                    // 1,700,000,000 and now 1,700,003,600 gives 3,600, so the result is true only
                    // when getHourSeconds returns less than 3,600.
                    dateLoaded = cursor.getInt(cursor.getColumnIndexOrThrow("TimestampLoaded"));
                    this.timestampUpdated = dateLoaded;
                } catch (Exception e) {
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Updateable once the newest stored entry is older than the configured interval
        return (System.currentTimeMillis() / 1000) - dateLoaded > PreferenceSettings.INSTANCE.getHourSeconds();
    }

    @SuppressLint("SimpleDateFormat")
    public final void readWeatherData(BlueHourDatabase db, int iLocationID) {
        Intrinsics.checkParameterIsNotNull(db, "db");
        this.iLocationID = iLocationID;
        this.list.clear();
        // Newest rows first, capped by getCacheVersion concatenated into the SQL; rows from
        // several loads of the same day can all come back, and nothing here drops repeats.
        String sQueryToExecute = "SELECT ID FROM Weather WHERE Location=? ORDER BY TimestampLoaded DESC LIMIT " + PreferenceSettings.INSTANCE.getCacheVersion();
        Cursor cursor = null;
        // Any exception ends the load silently, keeping whatever entries were already added.
        try {
            SQLiteDatabase publicDatabase = db.getDatabase();
            if (publicDatabase != null) {
                cursor = publicDatabase.rawQuery(sQueryToExecute, new String[]{String.valueOf(this.iLocationID)});
            }
            Calendar cal = Calendar.getInstance();
            Date date = new Date();
            // Calendar.MONTH counts from 0, hence the minus 1: "03" for March becomes 2. These
            // three calls copy today's date in the default time zone, and the next four move it to
            // 00:00:00.000.
            cal.set(Calendar.DATE, Integer.parseInt(new SimpleDateFormat("dd").format(date)));
            cal.set(Calendar.MONTH, Integer.parseInt(new SimpleDateFormat("MM").format(date)) - 1);
            cal.set(Calendar.YEAR, Integer.parseInt(new SimpleDateFormat("yyyy").format(date)));

            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        // Each ID costs a second query inside the WeatherData constructor; an
                        // entry that throws is skipped and the loop goes on.
                        WeatherData weatherEntry =new WeatherData(cursor.getInt(cursor.getColumnIndexOrThrow("ID")), db);
                        // Only keep entries from the start of today onwards
                        if ((weatherEntry.getDay()/1000) >= cal.getTimeInMillis()/1000) {
                            addWeatherEntry(weatherEntry);
                        }
                    } catch (Exception ignored) {}
                } while (cursor.moveToNext());
            }
            // Called only to refresh timestampUpdated; its result is dropped.
            isUpdateable(db);
        } catch (Exception e) {
    	} finally {
            if (cursor != null) {
                cursor.close();
            }
    	}
    }

    /**
     * Stores the reference without copying, so later sorts and clears act on the caller's list.
     */
    public final void setList(ArrayList<WeatherData> arrayList) {
        Intrinsics.checkParameterIsNotNull(arrayList, "<set-?>");
        this.list = arrayList;
    }
}

/*
 * Tests the persistence classes directly against the database, with no screens involved.
 * LocationEntry and AlarmEntry are created with row id -1, save assigns the real id, and
 * constructing one with an id reads that row back. Deleting a location also removes its Weather
 * rows. ForecastResponse must read only today's and later weather, sorted by day. It must still
 * allow an update when the only row is 3700 s old, but refuse one once a freshly saved row exists.
 */
package com.obteren.bluehour.data;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;

import com.obteren.bluehour.weather.ForecastResponse;
import com.obteren.bluehour.weather.WeatherData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

import unnamed.BlueHourDatabase;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private BlueHourDatabase db() {
        return BlueHourDatabase.Companion.getInstance(context, 0);
    }

    private int weatherRows(BlueHourDatabase db, int location) {
        // Counts only the rows linked to one location through the Location column.
        return (int) android.database.DatabaseUtils.queryNumEntries(db.getDatabase(), "Weather", "Location=?",
                new String[]{String.valueOf(location)});
    }

    @Test
    public void locationIsSavedReadUpdatedAndDeletedWithItsWeather() {
        BlueHourDatabase db = db();
        // -1 asks for a new, unsaved entry.
        LocationEntry entry = new LocationEntry(-1, context, db);
        entry.setName("Zurich");
        entry.setLatitude(47.3769);
        entry.setLongitude(8.5417);
        entry.setTimezone("Europe/Zurich");
        entry.setCurrentTimezone(0);
        entry.setOrderId(3);
        assertTrue(entry.save(false, db));
        int id = entry.getRowId();
        assertTrue(id > 0);

        LocationEntry read = new LocationEntry(id, context, db);
        assertEquals("Zurich", read.getName());
        assertEquals(47.3769, read.getLatitude(), 1e-9);
        assertEquals(8.5417, read.getLongitude(), 1e-9);
        assertEquals("Europe/Zurich", read.getTimezone());
        assertFalse(read.isCurrentTimezone());
        assertEquals(3, read.getOrderId());

        read.setName("Zürich");
        // Saving an entry that already has an id updates that row rather than adding another.
        assertTrue(read.save(false, db));
        assertEquals("Zürich", new LocationEntry(id, context, db).getName());

        WeatherData day = new WeatherData(-1, db);
        // Days are seconds since the epoch, held as a float.
        day.setDay(System.currentTimeMillis() / 1000f);
        assertTrue(day.saveEntry(db, id));
        assertEquals(1, weatherRows(db, id));

        read.deleteFromDatabase(db);
        // Reading a deleted id gives an entry with an empty name rather than an error.
        assertEquals("", new LocationEntry(id, context, db).getName());
        assertEquals(0, weatherRows(db, id));
        db.close();
    }

    @Test
    public void locationWithoutNameIsNotSaved() {
        BlueHourDatabase db = db();
        LocationEntry entry = new LocationEntry(-1, context, db);
        entry.setName("   ");
        assertFalse(entry.save(false, db));
        // A refused save leaves the row id at -1 and writes no row.
        assertEquals(-1, entry.getRowId());
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(db.getDatabase(), "Locations"));
    }

    @Test
    public void alarmIsSavedAndReadBack() {
        BlueHourDatabase db = db();
        AlarmEntry alarm = new AlarmEntry(-1, context, db);
        Calendar event = Calendar.getInstance();
        // Calendar.set keeps the milliseconds from getInstance, which is why the comparisons below
        // work in whole seconds.
        event.set(2026, Calendar.DECEMBER, 24, 16, 30, 15);
        Calendar date = (Calendar) event.clone();
        // 16:30:15 becomes 15:45:15, 45 minutes earlier, matching the offset set below.
        date.add(Calendar.MINUTE, -45);
        alarm.setDate(date);
        alarm.setEventDate(event);
        alarm.setLocation(7);
        alarm.setEvent(3);
        alarm.setReminderOffset(45);
        alarm.setVibrate(true);
        alarm.setSound(false);
        alarm.setLight(true);
        alarm.setSelectedSound("");
        assertTrue(alarm.save(false, db));

        AlarmEntry read = new AlarmEntry(alarm.getRowId(), context, db);
        assertEquals(date.getTimeInMillis() / 1000, read.getAlarmDate().getTimeInMillis() / 1000);
        assertEquals(event.getTimeInMillis() / 1000, read.eventDate.getTimeInMillis() / 1000);
        assertEquals(7, read.getLocation());
        assertEquals(3, read.getEvent());
        assertEquals(45, read.getReminderOffset());
        assertTrue(read.isVibrate());
        assertFalse(read.isSound());
        assertTrue(read.isLight());

        assertTrue(read.deleteFromDatabase(db));
        // After deleting, reading the same id gives no alarm date.
        assertNull(new AlarmEntry(alarm.getRowId(), context, db).getAlarmDate());
    }

    @Test
    public void weatherIsReadFromTodayOnSortedByDay() {
        BlueHourDatabase db = db();
        long now = System.currentTimeMillis() / 1000;
        // Two days ahead, three days back and one day ahead, stored out of order for location 5.
        long[] days = {now + 2 * 86400, now - 3 * 86400, now + 86400};
        for (long day : days) {
            WeatherData data = new WeatherData(-1, db);
            data.setDay(day);
            data.setTempMax(70);
            data.setTempMin(50);
            data.saveEntry(db, 5);
        }
        ForecastResponse response = new ForecastResponse();
        response.readWeatherData(db, 5);
        List<WeatherData> list = response.getWeatherList();
        // The past day is dropped, leaving two.
        assertEquals(2, list.size());
        assertTrue(list.get(0).getDay() < list.get(1).getDay());
        // The 200 s tolerance covers float rounding. Near 1.7e9 a float holds only multiples of
        // 128, so the stored day can be off by up to 64 s.
        assertEquals((float) (now + 86400), list.get(0).getFDay(), 200f);
    }

    @Test
    public void weatherCacheIsUpdateableOnlyWhenOlderThanAnHour() {
        BlueHourDatabase db = db();
        ForecastResponse response = new ForecastResponse();
        response.iLocationID = 9;
        assertTrue(response.isUpdateable(db));

        ContentValues old = new ContentValues();
        old.put("Location", 9);
        // Loaded 3700 s ago, just past the 3600 s of an hour, so an update is still allowed.
        old.put("TimestampLoaded", System.currentTimeMillis() / 1000 - 3700);
        db.getDatabase().insert("Weather", null, old);
        assertTrue(response.isUpdateable(db));

        new WeatherData(-1, db).saveEntry(db, 9);
        // A row saved now makes the cache fresh and blocks the update.
        assertFalse(response.isUpdateable(db));
    }
}

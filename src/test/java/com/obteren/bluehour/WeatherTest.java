/*
 * Exercises the main screen's daily weather view against a local WeatherServer and the cached
 * Weather rows. The first test covers one server lifetime: a fetch shown in Fahrenheit, then a
 * second screen that reuses the cache in Celsius without another request, then a manual reload
 * that does request again. The other tests check the weekday label of a day stored at midnight
 * UTC, and what the screen shows when no server answers or weather is switched off.
 */
package com.obteren.bluehour;

import static org.junit.Assert.*;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.obteren.bluehour.weather.WeatherData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.TimeZone;

import stubs.WeatherServer;
import unnamed.BlueHourDatabase;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private static String firstMax(MainActivity main) {
        return ((TextView) main.findViewById(R.id.dwvDay1).findViewById(R.id.tvTemperatureMax)).getText().toString();
    }

    /** Today's maximum for Zürich in the stand-in's data, in degrees Celsius. */
    private static double todaysMax() throws Exception {
        JsonArray days = new Gson().fromJson(new String(Files.readAllBytes(Paths.get("stubs/weather.json")), "UTF-8"), JsonArray.class)
                .get(0).getAsJsonObject().getAsJsonArray("days");
        // Picks the entry by UTC day number modulo the list length, so the expected day rotates
        // daily. With 7 days, epoch day 20000 gives index 1.
        return days.get((int) (LocalDate.now(ZoneOffset.UTC).toEpochDay() % days.size())).getAsJsonObject().get("max").getAsDouble();
    }

    @Test
    public void mainScreenShowsTheNextDaysAndCachesThem() throws Exception {
        TestSupport.saveLocation(context, "Zurich", 47.37, 8.54, "", false);
        try (WeatherServer server = WeatherServer.start()) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Fahrenheit is what the screen shows before any unit preference is set.
            TestSupport.waitFor(() -> firstMax(main).endsWith("°F") && !main.loadingWeather);
            // Celsius is converted and rounded. A maximum of 21.5 gives 70.7, shown as "71 °F".
            assertEquals(Math.round(todaysMax() * 1.8 + 32) + " °F", firstMax(main));
            assertEquals(1, server.getRequestCount());
            main.finish();

            // commit writes synchronously, so the next activity already reads the metric unit.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("metricsystem", "metric").commit();
            MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
            // There is no wait here, so the value must come from the rows cached by the first
            // screen.
            assertEquals(Math.round(todaysMax()) + " °C", firstMax(second));
            ShadowLooper.idleMainLooper();
            // Still one request after idling, because the cached rows are less than an hour old.
            assertEquals(1, server.getRequestCount());

            second.findViewById(R.id.btnReloadWeather).performClick();
            // The reload button fetches again despite the fresh cache.
            TestSupport.waitFor(() -> server.getRequestCount() == 2 && !second.loadingWeather);
            assertEquals(Math.round(todaysMax()) + " °C", firstMax(second));
        }
    }

    @Test
    public void dayStartingAtMidnightIsLabelledWithItsOwnDay() {
        TimeZone device = TimeZone.getDefault();
        // The device zone is pinned to UTC so the stored midnight is midnight on the device too.
        // The finally block restores it because the default zone is JVM-wide and would leak into
        // later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            int id = TestSupport.saveLocation(context, "Zurich", 47.37, 8.54, "", false);
            BlueHourDatabase db = BlueHourDatabase.Companion.getInstance(context, 0);
            WeatherData day = new WeatherData(-1, db);
            day.setDay(1894233600); // Thursday 10 January 2030, 00:00 UTC
            day.saveEntry(db, id);
            db.close();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals("Thu", ((TextView) main.findViewById(R.id.dwvDay1).findViewById(R.id.tvDate)).getText().toString());
        } finally {
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void failedRequestLeavesThePlaceholders() throws Exception {
        // No WeatherServer is started here, so the request fails.
        TestSupport.saveLocation(context, "Zurich", 47.37, 8.54, "", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> !main.loadingWeather);
        assertEquals("-", firstMax(main));
        // The reload button stays available after the failure.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnReloadWeather).getVisibility());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showweather", false).commit();
        MainActivity off = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With showweather off, the whole weather card is hidden rather than left showing
        // placeholders.
        assertEquals(View.GONE, off.findViewById(R.id.cvWeatherData).getVisibility());
    }
}

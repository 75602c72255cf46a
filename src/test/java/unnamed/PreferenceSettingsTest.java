/*
 * Checks that PreferenceSettings turns the default SharedPreferences into a theme style, a map
 * type and temperature text. Robolectric starts each test with empty preferences, so the first
 * assertion of each test sees the defaults.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obteren.bluehour.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PreferenceSettings settings = PreferenceSettings.INSTANCE;
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void themeResourceFollowsThemeAndFont() {
        // With nothing stored the result is light_light, which is not the same style theme "0"
        // with a plain font gives at the end.
        assertEquals(R.style.BlueHour_light_light, settings.getThemeResource(context));
        prefs.edit().putString("theme", "1").putString("font", "sans-serif-condensed").commit();
        // Theme "1" with the condensed font picks the condensed dark style; any other font falls
        // back to the plain style of that theme.
        assertEquals(R.style.BlueHour_dark_condensed, settings.getThemeResource(context));
        prefs.edit().putString("font", "serif").commit();
        assertEquals(R.style.BlueHour_dark, settings.getThemeResource(context));
        prefs.edit().putString("theme", "0").commit();
        assertEquals(R.style.BlueHour_light, settings.getThemeResource(context));
    }

    @Test
    public void mapTypeNamesAndIdsGoBothWays() {
        // With no stored map type the id is 1. Ids 1 to 4 line up with the NORMAL to HYBRID
        // constants of GoogleMap.
        assertEquals(1, settings.getMapTypeId(context));
        for (int id = 1; id <= 4; id++) {
            // Each id is stored as a name and must read back as the same id.
            settings.setMapType(context, id);
            assertEquals(id, settings.getMapTypeId(context));
        }
        settings.setMapType(context, 3);
        assertEquals("terrain", prefs.getString("maptype", null));
        // An id outside 1 to 4 is stored as "normal", so it reads back as 1.
        settings.setMapType(context, 9);
        assertEquals("normal", prefs.getString("maptype", null));
    }

    @Test
    public void temperatureIsFahrenheitUnlessMetric() {
        // Input is always Fahrenheit and is shown as a whole number: 50.4 gives "50 °F".
        assertEquals("50 °F", settings.formatTemperature(context, 50.4f));
        prefs.edit().putString("metricsystem", "metric").commit();
        // Metric converts first: (50.4 - 32) × 5 / 9 ≈ 10.2 gives "10 °C", and 212 gives exactly
        // 100.
        assertEquals("10 °C", settings.formatTemperature(context, 50.4f));
        assertEquals("100 °C", settings.formatTemperature(context, 212f));
    }
}

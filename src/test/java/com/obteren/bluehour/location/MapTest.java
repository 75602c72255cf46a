/*
 * Checks the map screen for one stored location. It covers the sun and moon times and azimuths
 * shown for the day chosen on the main screen, the time slider, and map taps that move the
 * location's marker. It also covers the sunrise colour picker, the rise/set panel toggle, and
 * closing when no usable location id is given. openLisbon is the shared entry: it stores the
 * location, sets the main screen's static selected date, opens the map screen from the main
 * screen's button and waits until the screen is populated. Expected values are computed here with
 * SunCalculator and MoonCalculator for the same coordinates and zone, and formatted in that zone,
 * so the test compares what the screen shows.
 */
package com.obteren.bluehour.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obteren.bluehour.MainActivity;
import com.obteren.bluehour.TestSupport;
import com.obteren.bluehour.R;
import com.obteren.bluehour.views.ColorSelectActivity;
import com.obteren.bluehour.views.ColorSelect_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import unnamed.GeoLocation;
import unnamed.MoonCalculator;
import unnamed.PreferenceSettings;
import unnamed.SunCalculator;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * The location's zone, used when storing it and for every expected value, so expected times
     * are formatted in the same zone the location carries.
     */
    private static final TimeZone LISBON = TimeZone.getTimeZone("Europe/Lisbon");
    private final Application context = RuntimeEnvironment.getApplication();

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Location_Map_Activity openLisbon() throws Exception {
        TestSupport.saveLocation(context, "Lisboa", 38.7078, -9.1366, "Europe/Lisbon", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity.selectedDate is static, so it is set after the main screen's setup and
        // before the button press that opens the map screen.
        MainActivity.selectedDate = new GregorianCalendar(2026, Calendar.SEPTEMBER, 23, 12, 0).getTime();
        main.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertTrue(intent.getIntExtra("location_id", -1) > 0);
        Location_Map_Activity map = Robolectric.buildActivity(Location_Map_Activity.class, intent).setup().get();
        // Both the sunrise text and the private map field are filled in after setup returns, so
        // the test polls for both; the field is read by reflection.
        TestSupport.waitFor(() -> text(map, R.id.tvSunrise).length() > 0 && ReflectionHelpers.getField(map, "map") != null);
        return map;
    }

    @Test
    public void showsTheRiseAndSetTimesAndAzimuthsOfTheSelectedDay() throws Exception {
        Location_Map_Activity map = openLisbon();
        Calendar day = new GregorianCalendar(LISBON);
        // Built in the location's zone so the calculators work on the same calendar day the screen
        // shows.
        day.set(2026, Calendar.SEPTEMBER, 23, 4, 0, 0);
        SunCalculator sun = new SunCalculator(new GeoLocation(38.7078, -9.1366), LISBON);
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
        time.setTimeZone(LISBON);
        assertEquals(time.format(sun.getSunrise(day).getTime()), text(map, R.id.tvSunrise));
        assertEquals(time.format(sun.getSunset(day).getTime()), text(map, R.id.tvSunset));
        // The azimuth goes through the At_Degree format resource, so the expected string carries
        // the same wording and number format as the label.
        assertEquals(String.format(map.getString(R.string.At_Degree), sun.getAzimuth(sun.getSunrise(day))), text(map, R.id.tvSunriseAzimuth));
        MoonCalculator.MoonResult moon = new MoonCalculator(38.7078, -9.1366, 0, day, LISBON).getRiseSet();
        // MoonResult.rise is a fractional hour: the whole part sets the hour and the fraction
        // times 60 the minute, e.g. 7.75 gives 07:45. Seconds are lost, so only the start of the
        // label is compared.
        Calendar moonrise = (Calendar) day.clone();
        moonrise.set(Calendar.HOUR_OF_DAY, (int) moon.rise);
        moonrise.set(Calendar.MINUTE, (int) ((moon.rise - (int) moon.rise) * 60));
        assertTrue(text(map, R.id.tvMoonrise).startsWith(time.format(moonrise.getTime())));
        assertEquals("Lisboa", text(map, R.id.tvLocation));

        SeekBar slider = map.findViewById(R.id.sbTime);
        // Setting the slider to 144 must show 12:00: both the sun azimuth and the time label are
        // compared with values for noon on the same day.
        slider.setProgress(144);
        Calendar noon = new GregorianCalendar(LISBON);
        noon.set(2026, Calendar.SEPTEMBER, 23, 12, 0, 0);
        // Clears milliseconds so the expected azimuth is computed for exactly 12:00:00.
        noon.set(Calendar.MILLISECOND, 0);
        assertEquals(String.format(map.getString(R.string.Degree), sun.getAzimuth(noon)), text(map, R.id.tvAzimuthSun));
        assertEquals(time.format(noon.getTime()), text(map, R.id.tvTime));

        GoogleMap googleMap = ReflectionHelpers.getField(map, "map");
        // A tap must move the location's marker to the tapped point; the marker list is polled
        // because the update does not happen within the click.
        googleMap.click(new LatLng(38.0, -8.0));
        TestSupport.waitFor(() -> {
            for (Marker marker : googleMap.getMarkers()) {
                if ("Lisboa".equals(marker.getTitle()) && marker.getPosition().latitude == 38.0) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void pickedColourIsStoredAndColoursTheIndicator() throws Exception {
        Location_Map_Activity map = openLisbon();
        // Tapping the sunrise row starts the older picker for a result with request code 0, and
        // the picker is built from that same intent.
        map.findViewById(R.id.llSunrise).performClick();
        ShadowActivity.IntentForResult request = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(0, request.requestCode);
        ColorSelect_Activity picker = Robolectric.buildActivity(ColorSelect_Activity.class, request.intent).setup().get();
        picker.findViewById(R.id.llColorRed).performClick();
        assertTrue(picker.isFinishing());
        int red = ContextCompat.getColor(context, R.color.tile_red);
        assertEquals(red, shadowOf(picker).getResultIntent().getIntExtra("color", 0));

        // Returns the picker's result to the map screen, which must store the colour in
        // preferences and paint the sunrise indicator with it.
        shadowOf(map).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(red, PreferenceSettings.INSTANCE.getSunriseColor(context));
        assertEquals(red, ((ColorDrawable) map.findViewById(R.id.vColorIndicatorSunrise).getBackground()).getColor());

        // The newer picker is checked separately: choosing blue must finish with RESULT_OK and the
        // blue tile colour in the "color" extra.
        ColorSelectActivity newer = Robolectric.buildActivity(ColorSelectActivity.class).setup().get();
        newer.findViewById(R.id.llColorBlue).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(newer).getResultCode());
        assertEquals(ContextCompat.getColor(context, R.color.tile_blue), shadowOf(newer).getResultIntent().getIntExtra("color", 0));
    }

    @Test
    public void riseSetPanelTogglesAndKeepsTheChoice() throws Exception {
        Location_Map_Activity map = openLisbon();
        // Each click flips the rise/set panel. The preference changes at once, while the panel's
        // visibility is polled because it reaches GONE later.
        map.findViewById(R.id.btnShowHideRiseSetValues).performClick();
        assertFalse(PreferenceSettings.INSTANCE.isRiseSetValuesVisible(context));
        TestSupport.waitFor(() -> map.findViewById(R.id.llRiseSetValues).getVisibility() == android.view.View.GONE);
        map.findViewById(R.id.btnShowHideRiseSetValues).performClick();
        assertTrue(PreferenceSettings.INSTANCE.isRiseSetValuesVisible(context));
    }

    @Test
    public void closesWithoutALocationId() {
        // A missing id and an id of -1 must each make the screen finish during setup.
        assertTrue(Robolectric.buildActivity(Location_Map_Activity.class, new Intent()).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(Location_Map_Activity.class, new Intent().putExtra("location_id", -1))
                .setup().get().isFinishing());
    }
}

/*
 * Robolectric tests of the day view for a saved location: the shown sunrise and sunset match
 * SunCalculator in the location's zone, menu items step the selected day, the moon image follows
 * the date, and a current-position location uses the device fix, asking for permission when
 * needed.
 */
package com.obteren.bluehour;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import unnamed.GeoLocation;
import unnamed.SunCalculator;

@RunWith(RobolectricTestRunner.class)
public class MainDayTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Polls up to 200 times, 20 ms apart (about 4 s), idling the main looper each time so results
     * posted from background work reach the view; it returns the text as it stands, even if still
     * empty.
     */
    static String waitForText(MainActivity main, int id) throws InterruptedException {
        TextView view = main.findViewById(id);
        for (int i = 0; i < 200 && view.getText().length() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return view.getText().toString();
    }

    @Test
    public void dayShowsTheCalculatorsTimesInTheLocationsZone() throws Exception {
        TimeZone tokyo = TimeZone.getTimeZone("Asia/Tokyo");
        TestSupport.saveLocation(context, "Kyoto", 35.0210, 135.7556, "Asia/Tokyo", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Calendar day = new GregorianCalendar(2026, Calendar.JUNE, 21, 12, 0);
        // selectedDate is static, so setting it and calling showLocation redraws for that day
        // without a new activity.
        MainActivity.selectedDate = day.getTime();
        main.showLocation();

        Calendar inZone = new GregorianCalendar(tokyo);
        // 04:00 in Tokyo lies on 21 June there; SunCalculator only reads the zone's date from it,
        // so any time that day gives the same results.
        inZone.set(2026, Calendar.JUNE, 21, 4, 0, 0);
        SunCalculator calculator = new SunCalculator(new GeoLocation(35.0210, 135.7556), tokyo);
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
        time.setTimeZone(tokyo);
        assertTrue(waitForText(main, R.id.tvSunrise).startsWith(time.format(calculator.getSunrise(inZone).getTime()) + " "));
        assertTrue(waitForText(main, R.id.tvSunset).startsWith(time.format(calculator.getSunset(inZone).getTime()) + " "));
        assertEquals("Asia/Tokyo", ((TextView) main.findViewById(R.id.tvTimezone)).getText().toString());

        shadowOf(main).clickMenuItem(R.id.action_nextday);
        // dayOfMonth reads the date in the device's zone, the zone the day was built in above.
        assertEquals(22, dayOfMonth(MainActivity.selectedDate));
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(MainActivity.selectedDate),
                main.getSupportActionBar().getSubtitle().toString());
        shadowOf(main).clickMenuItem(R.id.action_previousday);
        // Two steps back from the 22nd land on the 20th, one day before the starting 21st.
        shadowOf(main).clickMenuItem(R.id.action_previousday);
        assertEquals(20, dayOfMonth(MainActivity.selectedDate));
    }

    @Test
    public void moonImageFollowsTheDaysPhase() {
        TestSupport.saveLocation(context, "Kyoto", 35.0210, 135.7556, "Asia/Tokyo", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] expected = {R.drawable.moon4, R.drawable.moon0};
        // Noon in the device's zone on 3 and 19 March; each date must show its own image, checked
        // through the resource id the drawable was created from.
        Calendar[] days = {new GregorianCalendar(2026, Calendar.MARCH, 3, 12, 0), new GregorianCalendar(2026, Calendar.MARCH, 19, 12, 0)};
        for (int i = 0; i < days.length; i++) {
            MainActivity.selectedDate = days[i].getTime();
            main.showLocation();
            assertEquals(expected[i], shadowOf(((android.widget.ImageView) main.findViewById(R.id.mvMoonPhase)).getDrawable()).getCreatedFromResId());
        }
    }

    private static int dayOfMonth(java.util.Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    @Test
    public void currentPositionLocationTakesTheDevicesFix() {
        // The permission is granted and the fix set before the activity is built, so the position
        // is available from its first setup.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestSupport.simulateFix(context, -33.9249, 18.4241);
        // Saved at 0, 0; the asserts expect the fix's coordinates instead.
        TestSupport.saveLocation(context, "Here", 0, 0, "", true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(-33.9249, main.latitude, 1e-9);
        assertEquals(18.4241, main.longitude, 1e-9);
        assertEquals(String.format(main.getString(R.string.Position_Value), -33.9249, 18.4241),
                ((TextView) main.findViewById(R.id.tvPosition)).getText().toString());
    }

    @Test
    public void currentPositionLocationAsksForThePermissionAndShowsItOnceGranted() {
        TestSupport.saveLocation(context, "Here", 0, 0, "", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without the permission, setup asks for ACCESS_FINE_LOCATION; the shadow records the
        // request and answers nothing.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        TestSupport.simulateFix(context, -33.9249, 18.4241);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not deliver the answer itself, so the test calls the callback with the
        // recorded request code and a grant.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(String.format(main.getString(R.string.Position_Value), -33.9249, 18.4241),
                ((TextView) main.findViewById(R.id.tvPosition)).getText().toString());
    }

    @Test
    public void withoutLocationsTheAddButtonOpensTheAddScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnNewLocation).performClick();
        // 101 is the request code that the add screen is started with for a result.
        assertEquals(101, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }
}

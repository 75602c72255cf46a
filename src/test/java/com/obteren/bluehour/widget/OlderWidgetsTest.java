/*
 * Covers the BlueHour_Widget_4x2 widget with its configuration activity and GPS service, reusing
 * WidgetsTest's helpers to place and configure a widget, read its views and compute the expected
 * sunrise. One test follows a widget from configuration through a date change to deletion, after
 * which its stored settings must be gone. The other grants the fine location permission, stores a
 * current-position location and starts the service for the widget. It then feeds a fix and expects
 * the stored row to take its coordinates.
 */
package com.obteren.bluehour.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.obteren.bluehour.TestSupport;
import com.obteren.bluehour.R;
import com.obteren.bluehour.views.Dateselect_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormat;
import java.util.Calendar;

import unnamed.BlueHourWidgetPrefs;

@RunWith(RobolectricTestRunner.class)
public class OlderWidgetsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of this manager supplies the inflated widget view and the provider for
     * a widget id.
     */
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);

    @Test
    public void configuredWidgetShowsItsDayAndPickedDateAndForgetsItsSettingsWhenDeleted() {
        TestSupport.saveLocation(context, "Zurich", 47.3769, 8.5417, "Europe/Zurich", false);
        int id = WidgetsTest.placeAndConfigure(BlueHour_Widget_4x2.class, BlueHour_WidgetConfigureActivity.class);
        // The only stored location has id 1, and configuration must save it for this widget.
        assertEquals(1, BlueHourWidgetPrefs.instance.getLocation(context, id));
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals("Zurich", WidgetsTest.text(widget, R.id.tvLocation));
        // The space after the expected time keeps a shorter time from matching a longer one, e.g.
        // "7:1 " cannot match "7:15 ...".
        assertTrue(WidgetsTest.text(widget, R.id.tvSunrise).startsWith(WidgetsTest.sunriseAtZurich(Calendar.getInstance()) + " "));

        widget.findViewById(R.id.btnChangeDate).performClick();
        Intent picker = shadowOf(context).getNextStartedActivity();
        assertEquals(Dateselect_Activity.class.getName(), picker.getComponent().getClassName());
        // Builds the date picker from the intent the widget's button started. A day two days ahead
        // is chosen, and the view is fetched again because the update replaces it.
        Robolectric.buildActivity(Dateselect_Activity.class, picker).setup();
        Calendar day = WidgetsTest.chooseDayFromToday(2);
        widget = shadowOf(manager).getViewFor(id);
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(day.getTime()), WidgetsTest.text(widget, R.id.tvDate));
        assertTrue(WidgetsTest.text(widget, R.id.tvSunrise).startsWith(WidgetsTest.sunriseAtZurich(day) + " "));

        shadowOf(manager).getAppWidgetProviderFor(id).onDeleted(context, new int[]{id});
        // Deleting the widget must leave its preference file with no entries at all.
        assertTrue(context.getSharedPreferences("com.obteren.bluehour.widget.BlueHourWidget", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void currentPositionWidgetTakesTheLocationManagersFix() {
        shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Stored with the flag set to true, unlike the other tests, as the current-position
        // location the service is to update.
        TestSupport.saveLocation(context, "Here", 0, 0, "", true);
        int id = WidgetsTest.placeAndConfigure(BlueHour_Widget_4x2.class, BlueHour_WidgetConfigureActivity.class);
        Robolectric.buildService(BlueHour_Widget_GPSService.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).create().startCommand(0, 1);
        // The looper is drained after starting the service and again after the simulated fix, so
        // each step's posted work has run before the row is read.
        ShadowLooper.idleMainLooper();
        TestSupport.simulateFix(context, -33.9249, 18.4241);
        ShadowLooper.idleMainLooper();
        unnamed.BlueHourDatabase db = unnamed.BlueHourDatabase.Companion.getInstance(context, 1);
        // Row 1 must now hold the simulated latitude exactly.
        assertEquals(-33.9249, new com.obteren.bluehour.data.LocationEntry(1, context, db).getLatitude(), 1e-9);
        db.close();
    }
}

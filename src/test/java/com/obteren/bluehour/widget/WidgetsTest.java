/*
 * Robolectric tests that drive the home-screen widgets the way a user would, then check what the
 * widget shows and what it scheduled or started. Each test first saves a location through
 * TestSupport. It then places a widget with placeAndConfigure and clicks save on its configure
 * screen. Finally it reads the rendered RemoteViews, the pending alarm, started activities and
 * services, the job scheduler or the widget's preferences. chooseDayFromToday needs a date dialog
 * already on screen. Expected sunrise strings come from SunCalculator run in Zurich's zone,
 * independent of the widget code.
 */
package com.obteren.bluehour.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.obteren.bluehour.TestSupport;
import com.obteren.bluehour.R;
import com.obteren.bluehour.data.LocationEntry;
import com.obteren.bluehour.views.DateselectActivity;
import com.obteren.bluehour.views.Dateselect_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import unnamed.BlueHourDatabase;
import unnamed.BlueHourWidgetPrefs;
import unnamed.GeoLocation;
import unnamed.SunCalculator;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Must match the zone string passed to TestSupport.saveLocation for Zurich, so the expected
     * sunrise is formatted in the same zone the widget uses.
     */
    private static final TimeZone ZURICH = TimeZone.getTimeZone("Europe/Zurich");
    private final Application context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);

    /** Places a widget of this provider and saves its configure screen, as a user would. */
    static int placeAndConfigure(Class<? extends android.appwidget.AppWidgetProvider> provider,
                                 Class<? extends android.app.Activity> configure) {
        // The method is static and cannot use the instance field, so it looks up the manager from
        // the application itself.
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // Makes every update inflate a fresh view tree instead of reapplying onto the old one.
        // That lets getSourceLayoutResId show a layout switch, as the four-by-four test relies on.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        // The layout given here is only what the shadow inflates first; the provider's own update
        // after configuring replaces the views.
        int id = shadowOf(manager).createWidget(provider, R.layout.blue_hour_widget_4x2_light);
        // The widget id extra tells the configure activity which widget it is setting up; setup()
        // takes it through create, start and resume.
        android.app.Activity screen = Robolectric.buildActivity(configure,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // Runs anything the activity posted to the main looper during setup, so the save button
        // acts on a fully loaded screen.
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.btnSaveWidget).performClick();
        // RESULT_OK shows the configure screen accepted the widget; a host discards a widget whose
        // configure activity does not return it.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return id;
    }

    /** Chooses today plus this many days in the open date dialog and confirms it. */
    static Calendar chooseDayFromToday(int days) {
        // Takes whichever dialog was shown last, so the caller must have just opened the date
        // dialog; with none shown this is null and the next call throws.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Uses the default time zone, which the UTC test changes. Adding days rolls over months,
        // e.g. 3 days from 29 March gives 1 April.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        ((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the confirmed date reach the widget before the caller reads its views.
        ShadowLooper.idleMainLooper();
        return day;
    }

    /**
     * Throws if the id is missing or is not a TextView, which fails the calling test.
     */
    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    static String sunriseAtZurich(Calendar day) {
        // Year, month and day are read in day's own zone and set on a Zurich calendar at 04:00, so
        // the query asks for that date's sunrise as Zurich sees it.
        Calendar at4 = new GregorianCalendar(ZURICH);
        at4.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 4, 0, 0);
        // Short time format in the default locale, the same formatter family the expected text is
        // compared against.
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
        time.setTimeZone(ZURICH);
        return time.format(new SunCalculator(new GeoLocation(47.3769, 8.5417), ZURICH).getSunrise(at4).getTime());
    }

    @Test
    public void configuredWidgetShowsTheLocationsDay() {
        TestSupport.saveLocation(context, "Zurich", 47.3769, 8.5417, "Europe/Zurich", false);
        int id = placeAndConfigure(BlueHourWidget4x2.class, BlueHourWidgetConfigureActivity.class);
        // The configure screen stored the saved Zurich location, id 1, as this widget's location.
        assertEquals(1, BlueHourWidgetPrefs.instance.getLocation(context, id));
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals(R.layout.blue_hour_widget_4x2_light, widget.getSourceLayoutResId());
        assertEquals("Zurich", text(widget, R.id.tvLocation));
        // The trailing space requires the widget to follow the time with more text, so only a
        // complete matching time at the start passes.
        assertTrue(text(widget, R.id.tvSunrise).startsWith(sunriseAtZurich(Calendar.getInstance()) + " "));

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Unwraps the alarm's PendingIntent to the Intent it would send, to check which component
        // redraws the widget later.
        Intent redraw = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(BlueHourWidgetAlarmService.class.getName(), redraw.getComponent().getClassName());
        // Robolectric attaches the RemoteViews click PendingIntents to the inflated views, so this
        // click starts the activity the widget button targets.
        widget.findViewById(R.id.btnChangeDate).performClick();
        assertEquals(DateselectActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tallWidgetTakesTheFourByFourLayout() {
        TestSupport.saveLocation(context, "Zurich", 47.3769, 8.5417, "Europe/Zurich", false);
        int id = placeAndConfigure(BlueHourWidget4x4.class, BlueHourWidgetConfigureActivity.class);
        Bundle options = new Bundle();
        // A minimum height of 250 must carry the provider into its tall layout when the options
        // change; view recreation from placeAndConfigure makes the new layout id visible.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 250);
        manager.updateAppWidgetOptions(id, options);
        assertEquals(R.layout.blue_hour_widget_4x4_light, shadowOf(manager).getViewFor(id).getSourceLayoutResId());
    }

    @Test
    public void pickedDateIsShownByTheWidget() {
        TestSupport.saveLocation(context, "Zurich", 47.3769, 8.5417, "Europe/Zurich", false);
        int id = placeAndConfigure(BlueHourWidget4x2.class, BlueHourWidgetConfigureActivity.class);
        // Opens the date screen the way the widget's button does: the widget flag plus the widget
        // id, so the chosen date is saved for that widget.
        Robolectric.buildActivity(DateselectActivity.class, new Intent().putExtra("widget", true)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        Calendar day = chooseDayFromToday(3);
        View widget = shadowOf(manager).getViewFor(id);
        // The date line must use the default locale's short date format of the chosen day.
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(day.getTime()), text(widget, R.id.tvDate));
        assertTrue(text(widget, R.id.tvSunrise).startsWith(sunriseAtZurich(day) + " "));
    }

    @Test
    public void pickedDayWestOfTheDevicesZoneCarriesNoDateLineInEitherFamily() {
        TimeZone device = TimeZone.getDefault();
        // With the device on UTC, Hilo lies ten hours west. A sunset around 18:30 Hilo time is
        // already about 04:30 UTC of the next date, so mixing the two zones would push events onto
        // another day.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            TestSupport.saveLocation(context, "Hilo", 19.7297, -155.09, "Pacific/Honolulu", false);
            // The older, underscore-named widget family is driven through its real button, and the
            // date activity is built from the very Intent that button started.
            int older = placeAndConfigure(BlueHour_Widget_4x2.class, BlueHour_WidgetConfigureActivity.class);
            shadowOf(manager).getViewFor(older).findViewById(R.id.btnChangeDate).performClick();
            Robolectric.buildActivity(Dateselect_Activity.class, shadowOf(context).getNextStartedActivity()).setup();
            chooseDayFromToday(1);
            // The newer family gets the same day, opened directly with the widget extras as in
            // pickedDateIsShownByTheWidget.
            int newer = placeAndConfigure(BlueHourWidget4x2.class, BlueHourWidgetConfigureActivity.class);
            Robolectric.buildActivity(DateselectActivity.class, new Intent().putExtra("widget", true)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, newer)).setup();
            chooseDayFromToday(1);
            for (int id : new int[]{older, newer}) {
                View widget = shadowOf(manager).getViewFor(id);
                // A parenthesis would mean the widget marked the time as belonging to another day.
                // The time text is also the failure message, so a failing run prints it.
                assertFalse(text(widget, R.id.tvSunrise), text(widget, R.id.tvSunrise).contains("("));
                assertFalse(text(widget, R.id.tvSunset), text(widget, R.id.tvSunset).contains("("));
            }
        } finally {
            // Restores the device zone so later tests in the same JVM are not shifted to UTC.
            TimeZone.setDefault(device);
        }
    }

    /**
     * Builds JobParameters by reflection, since its constructors are not public API. It picks the
     * constructor with the most parameters and fills each one by type: the extras for a
     * PersistableBundle, 0 for int, false for boolean, null otherwise. The job id is therefore 0,
     * and only appWidgetId in the extras tells the service which widget to serve.
     */
    static JobParameters jobFor(int widgetId) {
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("appWidgetId", widgetId);
        Constructor<?> constructor = JobParameters.class.getDeclaredConstructors()[0];
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (c.getParameterCount() > constructor.getParameterCount()) {
                constructor = c;
            }
        }
        Object[] args = new Object[constructor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = constructor.getParameterTypes()[i];
            args[i] = type == PersistableBundle.class ? extras : type == int.class ? 0 : type == boolean.class ? false : null;
        }
        try {
            constructor.setAccessible(true);
            return (JobParameters) constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure becomes an AssertionError so the test fails instead of
            // passing silently.
            throw new AssertionError(e);
        }
    }

    @Test
    public void currentPositionWidgetTakesTheLocationManagersFix() {
        // Without this grant the job ends at once, as positionJobWithoutThePermissionEndsAtOnce
        // checks.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Saved at 0,0 with no zone and the current-position flag set, so any coordinates found
        // later can only have come from the fix.
        TestSupport.saveLocation(context, "Here", 0, 0, "", true);
        int id = placeAndConfigure(BlueHourWidget4x2.class, BlueHourWidgetConfigureActivity.class);
        WidgetGPSJobService job = Robolectric.buildService(WidgetGPSJobService.class).create().get();
        job.onStartJob(jobFor(id));
        // Runs work the job posted to the main looper, so its location request is registered
        // before the fix arrives. The location stub delivers updates on the main looper too.
        ShadowLooper.idleMainLooper();
        TestSupport.simulateFix(context, 46.2044, 6.1432);
        // Delivers the simulated fix and lets the job store it and redraw the widget.
        ShadowLooper.idleMainLooper();

        BlueHourDatabase db = BlueHourDatabase.Companion.getInstance(context, 1);
        // Reads row 1 back from the database rather than trusting in-memory state, so the fix must
        // have been saved. The entry is loaded before the close, so reading it afterwards still
        // works.
        LocationEntry here = new LocationEntry(1, context, db);
        db.close();
        assertEquals(46.2044, here.getLatitude(), 1e-9);
        assertEquals(6.1432, here.getLongitude(), 1e-9);
        assertEquals("Here", text(shadowOf(manager).getViewFor(id), R.id.tvLocation));
    }

    @Test
    public void positionJobWithoutThePermissionEndsAtOnce() {
        TestSupport.saveLocation(context, "Here", 0, 0, "", true);
        int id = placeAndConfigure(BlueHourWidget4x2.class, BlueHourWidgetConfigureActivity.class);
        WidgetGPSJobService job = Robolectric.buildService(WidgetGPSJobService.class).create().get();
        job.onStartJob(jobFor(id));
        // The job must call jobFinished itself from within onStartJob, with no looper run, when
        // the location permission is missing.
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    @Test
    public void currentPositionWidgetsTapAsksForAFixApartFromItsMidnightAlarm() {
        TestSupport.saveLocation(context, "Here", 0, 0, "", true);
        int id = placeAndConfigure(BlueHourWidget4x2.class, BlueHourWidgetConfigureActivity.class);
        shadowOf(manager).getViewFor(id).findViewById(R.id.llLocationView).performClick();
        Intent tap = shadowOf(context).getNextStartedService();
        // The tap's service Intent carries gps=true, asking for a fresh position.
        assertTrue(tap.getBooleanExtra("gps", false));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The tap must target a different component from the alarm set at configure time, so a
        // routine redraw never triggers a position request.
        assertNotEquals(tap.getComponent(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent());

        // Runs the tapped service with start flags 0 and start id 1. No permission is granted
        // here, so the job must be scheduled regardless of the permission.
        Robolectric.buildService(BlueHourWidgetUpdateService.class, tap).create().startCommand(0, 1);
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The service schedules under job id 123 and passes the widget id in the extras under the
        // key jobFor also uses.
        assertEquals(id, jobs.getPendingJob(123).getExtras().getInt("appWidgetId"));
    }

    @Test
    public void deletedWidgetLeavesNoSettings() {
        TestSupport.saveLocation(context, "Zurich", 47.3769, 8.5417, "Europe/Zurich", false);
        int id = placeAndConfigure(BlueHourWidget4x2.class, BlueHourWidgetConfigureActivity.class);
        shadowOf(manager).getAppWidgetProviderFor(id).onDeleted(context, new int[]{id});
        // Checks the whole preference file, so after the only widget is deleted no key at all may
        // remain, not just the keys for this id.
        assertTrue(context.getSharedPreferences("com.obteren.bluehour.widget.BlueHourWidget", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}

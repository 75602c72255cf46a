/*
 * Drives the preferences screen under Robolectric. It checks page titles chosen by the "pref"
 * extra and list settings picked through their dialogs. It also checks what those choices change:
 * stored preferences, the theme of later screens, the restart prompt and temperature formatting.
 * open builds the screen and drains the looper. choose taps a setting by its position on the page,
 * then a dialog entry by position, so the tests depend on the order of settings and entries.
 */
package com.obteren.bluehour.preferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.obteren.bluehour.MainActivity;
import com.obteren.bluehour.R;
import com.obteren.bluehour.about.About_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private static Preferences_Activity open(String page) {
        // A null page leaves out the "pref" extra, which opens the main settings page.
        Intent intent = page == null ? new Intent() : new Intent().putExtra("pref", page);
        Preferences_Activity screen = Robolectric.buildActivity(Preferences_Activity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Taps the setting at this place of the page, then the dialog's choice at that place. */
    private static void choose(Preferences_Activity screen, int setting, int choice) {
        ListView list = screen.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(setting);
        // Drained after each tap so the dialog exists before it is read and the choice has been
        // handled before the next step.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog.getListView()).performItemClick(choice);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachPageOpensWithItsTitleAndUpCloses() {
        assertEquals(context.getString(R.string.action_settings), open(null).getSupportActionBar().getTitle());
        assertEquals(context.getString(R.string.Settings_Weather), open("weather").getSupportActionBar().getTitle());
        Preferences_Activity timeFormat = open("timeformat");
        assertEquals(context.getString(R.string.Settings_TimeFormat), timeFormat.getSupportActionBar().getTitle());
        shadowOf(timeFormat).clickMenuItem(android.R.id.home);
        assertTrue(timeFormat.isFinishing());
    }

    @Test
    public void darkThemeAndCondensedFontStyleTheNextScreen() {
        Preferences_Activity screen = open(null);
        // On the main page, setting 1 entry 1 must store theme "1" and setting 2 entry 2 the
        // condensed font, as the assertions below check.
        choose(screen, 1, 1);
        choose(screen, 2, 2);
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(context).getString("theme", null));
        assertEquals("sans-serif-condensed", PreferenceManager.getDefaultSharedPreferences(context).getString("font", null));

        About_Activity next = Robolectric.buildActivity(About_Activity.class).setup().get();
        // getThemeResId is called by reflection; both a plain screen and the main screen must pick
        // the dark condensed style from the stored choices.
        assertEquals(R.style.BlueHour_dark_condensed, (int) ReflectionHelpers.callInstanceMethod(next, "getThemeResId"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.style.BlueHour_dark_condensed, (int) ReflectionHelpers.callInstanceMethod(main, "getThemeResId"));
    }

    @Test
    public void languageListOffersOnlyTheLanguagesWithTexts() {
        ListView list = open(null).findViewById(android.R.id.list);
        // Setting 0 opens the language dialog, which must list exactly two entries with English
        // second.
        shadowOf(list).performItemClick(0);
        ShadowLooper.idleMainLooper();
        ListView languages = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(2, languages.getAdapter().getCount());
        assertEquals("English", languages.getAdapter().getItem(1).toString());
    }

    @Test
    public void changedThemeClosesTheAppThroughTheDialogsButton() {
        Preferences_Activity screen = open(null);
        choose(screen, 1, 1);
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.Settings_Restart), shadowOf(restart).getMessage().toString());
        // Changing the theme shows a restart prompt; its positive button must kill the app's own
        // process, which Robolectric records rather than performs.
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void metricSettingIsStoredByTheWeatherPage() {
        choose(open("weather"), 1, 1);
        assertEquals("metric", PreferenceManager.getDefaultSharedPreferences(context).getString("metricsystem", null));
        // Once metric is stored, formatTemperature must turn 50f into "10 °C".
        assertEquals("10 °C", unnamed.PreferenceSettings.INSTANCE.formatTemperature(context, 50f));
    }
}

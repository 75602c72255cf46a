/*
 * Robolectric tests of the main screen's drawer: locations saved through TestSupport appear in
 * order and can be selected, an empty store shows the empty texts, and the fixed drawer rows start
 * their screens.
 */
package com.obteren.bluehour;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obteren.bluehour.about.About_Activity;
import com.obteren.bluehour.alarm.Alarm_Activity;
import com.obteren.bluehour.preferences.Preferences_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void drawerListsLocationsInOrderAndSelectsOne() {
        // Zurich is saved before Oslo, yet the assertions expect Oslo in the first row, so row
        // order does not follow insertion order.
        TestSupport.saveLocation(context, "Zurich", 47.37, 8.54, "", false, 2);
        TestSupport.saveLocation(context, "Oslo", 59.91, 10.75, "", false, 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // The shadow ListView has no child rows until populateItems lays them out; without it
        // getChildAt(0) is null.
        shadowOf(list).populateItems();
        assertEquals("Oslo", ((TextView) list.getChildAt(0).findViewById(R.id.tvLocation)).getText().toString());
        // With no click yet, the screen already shows the drawer's first location.
        assertEquals("Oslo", ((TextView) activity.findViewById(R.id.tvLocation)).getText().toString());
        shadowOf(list).performItemClick(1);
        assertEquals("Zurich", ((TextView) activity.findViewById(R.id.tvLocation)).getText().toString());
    }

    @Test
    public void withoutLocationsTheDrawerShowsItsEmptyText() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoLocations).getVisibility());
    }

    @Test
    public void drawerRowsOpenTheirScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        java.util.List<Class<? extends android.app.Activity>> screens = java.util.Arrays.asList(Alarm_Activity.class, Preferences_Activity.class, About_Activity.class);
        int[] rows = {R.id.rlManageReminder, R.id.rlSettings, R.id.rlAbout};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), started.getComponent().getClassName());
            // Starting each screen from the intent it was sent checks that it opens without
            // throwing.
            Robolectric.buildActivity(screens.get(i), started).setup();
        }
    }
}

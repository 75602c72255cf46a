/*
 * Exercises the add/edit location screen, the main screen's drawer list and its remove button,
 * running each activity under Robolectric and checking rows in the Locations table. Helpers build
 * the add/edit screen and drain the main looper, and they type into or read views by id. Tests
 * seed rows through TestSupport.saveLocation with an explicit order value and drive the screens
 * with clicks and menu items. They then check the row count, the location cache and the visible
 * views. Drawer order is read by a newly started main screen after the one that changed it has
 * finished, so the check does not reuse that screen's list.
 */
package com.obteren.bluehour.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.obteren.bluehour.MainActivity;
import com.obteren.bluehour.R;
import com.obteren.bluehour.TestSupport;
import com.obteren.bluehour.data.LocationEntry;

import org.junit.Test;
import org.osmdroid.util.BoundingBoxE6;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.NominatimServer;
import unnamed.BlueHourDatabase;
import unnamed.NominatimGeocoder;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
    /**
     * Robolectric's application context, shared by the database helpers and the activities; the
     * tests expect an empty Locations table at their start, e.g. two seeded rows dropping to one
     * after a single removal.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Opens the database, counts every row in Locations and closes the handle again, so each call
     * sees what the screens have written so far and no handle outlives the check.
     */
    private long count() {
        BlueHourDatabase db = BlueHourDatabase.Companion.getInstance(context, 1);
        long n = DatabaseUtils.queryNumEntries(db.getDatabase(), "Locations");
        db.close();
        return n;
    }

    /**
     * Runs the full setup lifecycle for the given intent, then drains the main looper. Work the
     * screen posts during setup, such as the map arriving (still null after create alone), has
     * then run before the test types or asserts.
     */
    private static Location_AddEdit_Activity open(Intent intent) {
        Location_AddEdit_Activity screen = Robolectric.buildActivity(Location_AddEdit_Activity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * Listeners on the field run synchronously inside setText, which is why the map camera has
     * already followed a typed coordinate when the next assertion runs.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void addedLocationIsStoredWithTheNextOrderAndSelected() {
        // One seeded row with order 1, so the new location is expected to get order 2 in the
        // assertion below.
        TestSupport.saveLocation(context, "Oslo", 59.91, 10.74, "", false, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fabAddLocation).performClick();
        // The add button starts the edit screen for a result; that same intent opens the screen,
        // so whatever the main screen put into it reaches the screen unchanged.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        Location_AddEdit_Activity screen = open(request);
        type(screen, R.id.editName, "Kyoto");
        type(screen, R.id.editLatitude, "35.02");
        type(screen, R.id.editLongitude, "135.76");
        // With a valid name and coordinates, saving through the menu item must finish the screen
        // with RESULT_OK.
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Hands the result back to the main screen. After that, its location cache, its drawer
        // list (two rows) and its header (Kyoto) must all reflect the insert.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, request);
        LocationEntry kyoto = MainActivity.state.getLocationCache().findByName("Kyoto");
        assertEquals(2, kyoto.getOrderId());
        assertEquals(35.02, kyoto.getLatitude(), 1e-6);
        assertEquals(135.76, kyoto.getLongitude(), 1e-6);
        assertEquals(2, ((ListView) main.findViewById(android.R.id.list)).getAdapter().getCount());
        assertEquals("Kyoto", text(main, R.id.tvLocation));
    }

    @Test
    public void failedInsertKeepsTheScreenOpen() {
        BlueHourDatabase db = BlueHourDatabase.Companion.getInstance(context, 0);
        // A trigger that aborts every insert into Locations makes the save fail inside the
        // database. The handle is closed before the screen opens, and the screen must then stay
        // open with no row written.
        db.getDatabase().execSQL("CREATE TRIGGER refuse BEFORE INSERT ON Locations BEGIN SELECT RAISE(ABORT, 'full'); END");
        db.close();
        Location_AddEdit_Activity screen = open(new Intent());
        type(screen, R.id.editName, "Kyoto");
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertFalse(screen.isFinishing());
        assertEquals(0, count());
    }

    @Test
    public void savingWithoutNameOrWithALoneMinusStoresNothing() {
        Location_AddEdit_Activity screen = open(new Intent());
        // A name of a single space counts as missing: save must refuse, keep the screen open and
        // put the required-field error on the name field.
        type(screen, R.id.editName, " ");
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.Error_Required), ((EditText) screen.findViewById(R.id.editName)).getError().toString());

        type(screen, R.id.editName, "Somewhere");
        // A lone minus sign in the latitude is not a number, so save must again store nothing,
        // seen as a row count of 0.
        type(screen, R.id.editLatitude, "-");
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertFalse(screen.isFinishing());
        assertEquals(0, count());
    }

    @Test
    public void searchFillsTheFieldsAndMovesTheMap() throws Exception {
        // The stub geocoding server lives for the whole test; try-with-resources closes it even
        // when an assertion fails.
        try (NominatimServer server = NominatimServer.start()) {
            Location_AddEdit_Activity screen = open(new Intent());
            type(screen, R.id.editName, "oslo");
            // The search result arrives asynchronously, so the test polls with TestSupport.waitFor
            // until the latitude starts with the expected prefix instead of asserting right after
            // the click.
            screen.findViewById(R.id.btnSearchLocation).performClick();
            TestSupport.waitFor(() -> text(screen, R.id.editLatitude).startsWith("59.91"));
            assertEquals("10.7389701", text(screen, R.id.editLongitude));
            assertEquals(59.9133301, screen.map.getCameraPosition().target.latitude, 1e-6);
            // Asks the geocoder directly for the same name to read the bounding box the stub
            // returns. Its E6 values are millionths of a degree, so dividing by 1e6 gives degrees,
            // compared to within 0.01.
            BoundingBoxE6 box = new NominatimGeocoder().getFromLocationName("oslo", 1).get(0).getExtras().getParcelable("boundingbox");
            assertEquals(10.95, box.getLonEastE6() / 1e6, 0.01);
            assertEquals(10.49, box.getLonWestE6() / 1e6, 0.01);

            // A name the stub cannot resolve: the search's progress dialog must end up showing the
            // search error, and the fields keep the previous result.
            type(screen, R.id.editName, "Atlantis");
            screen.findViewById(R.id.btnSearchLocation).performClick();
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            // Appending an empty string turns the dialog's CharSequence message into a String, so
            // equals compares the characters rather than the object types.
            TestSupport.waitFor(() -> screen.getString(R.string.Search_Error).equals(shadowOf(dialog).getMessage() + ""));
            assertTrue(text(screen, R.id.editLatitude).startsWith("59.91"));
        }
    }

    @Test
    public void mapFollowsTheFieldsAndTheLockSwitchesGestures() {
        Location_AddEdit_Activity screen = open(new Intent());
        type(screen, R.id.editLatitude, "12.5");
        assertEquals(12.5, screen.map.getCameraPosition().target.latitude, 1e-9);
        // Moving the camera must write the target back into both fields as plain decimals, "-33.9"
        // and "18.4".
        screen.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-33.9, 18.4), 10));
        assertEquals("-33.9", text(screen, R.id.editLatitude));
        assertEquals("18.4", text(screen, R.id.editLongitude));

        // The lock button toggles map gestures. The first click disables scrolling and shows the
        // lock icon, and the second turns gestures back on, checked here through zoom.
        screen.findViewById(R.id.btnLock).performClick();
        assertFalse(screen.map.getUiSettings().isScrollGesturesEnabled());
        assertEquals(R.drawable.ic_map_lock, shadowOf(((android.widget.ImageButton) screen.findViewById(R.id.btnLock)).getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.btnLock).performClick();
        assertTrue(screen.map.getUiSettings().isZoomGesturesEnabled());
    }

    @Test
    public void lockSwitchedBeforeTheMapArrivesHolds() {
        // Only create() has run, so the map is still null when the lock is clicked. The rest of
        // the lifecycle and the looper run afterwards, and the lock must then apply to the map
        // once it arrives.
        ActivityController<Location_AddEdit_Activity> controller = Robolectric.buildActivity(Location_AddEdit_Activity.class, new Intent()).create();
        assertNull(controller.get().map);
        controller.get().findViewById(R.id.btnLock).performClick();
        controller.start().resume().visible();
        ShadowLooper.idleMainLooper();
        assertFalse(controller.get().map.getUiSettings().isScrollGesturesEnabled());
        assertFalse(controller.get().map.getUiSettings().isRotateGesturesEnabled());
    }

    @Test
    public void clearedCoordinateSurvivesARestart() {
        // After the latitude is cleared and the activity recreated, the field must come back empty
        // rather than refilled with a value.
        ActivityController<Location_AddEdit_Activity> controller = Robolectric.buildActivity(Location_AddEdit_Activity.class, new Intent()).setup();
        ShadowLooper.idleMainLooper();
        type(controller.get(), R.id.editLatitude, "");
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals("", text(controller.get(), R.id.editLatitude));
    }

    @Test
    public void editShowsTheStoredValuesAndUpdatesTheRow() {
        int id = TestSupport.saveLocation(context, "Lisboa", 38.7077, -9.1366, "", false, 1);
        // The "edit" and "location_id" extras open the screen in edit mode on the row just stored;
        // saveLocation returns that row's id.
        Intent intent = new Intent().putExtra("edit", true).putExtra("location_id", id);
        Location_AddEdit_Activity screen = open(intent);
        assertEquals("Lisboa", text(screen, R.id.editName));
        assertEquals("38.7077", text(screen, R.id.editLatitude));
        type(screen, R.id.editName, "Lisbon");
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertTrue(screen.isFinishing());
        // Rereads the row through a new handle. The name must change while the order stays 1 and
        // no second row appears, so the edit updates the existing row.
        BlueHourDatabase db = BlueHourDatabase.Companion.getInstance(context, 1);
        LocationEntry stored = new LocationEntry(id, context, db);
        db.close();
        assertEquals("Lisbon", stored.getName());
        assertEquals(1, stored.getOrderId());
        assertEquals(1, count());
    }

    @Test
    public void removeDeletesTheSelectedLocationAndSelectsAnother() {
        // With Oslo at order 1 and Kyoto at order 2, the first removal must take Oslo and select
        // Kyoto. The second must empty the table and show the list's empty view.
        TestSupport.saveLocation(context, "Oslo", 59.91, 10.74, "", false, 1);
        TestSupport.saveLocation(context, "Kyoto", 35.02, 135.76, "", false, 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnRemove).performClick();
        assertEquals(1, count());
        assertEquals("Kyoto", text(main, R.id.tvLocation));
        main.findViewById(R.id.btnRemove).performClick();
        assertEquals(0, count());
        assertEquals(android.view.View.VISIBLE, main.findViewById(android.R.id.empty).getVisibility());
    }

    /** The drawer's rows, top to bottom, as a newly started main screen shows them. */
    private static String drawerOrder() {
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = restarted.findViewById(android.R.id.list);
        // Lays out the list's children so getChildAt returns row views; without this the loop sees
        // no children and returns an empty string.
        shadowOf(list).populateItems();
        String order = "";
        // Row names are joined with no separator, so single-letter names give strings such as
        // "BCA".
        for (int i = 0; i < list.getChildCount(); i++) {
            order += ((TextView) list.getChildAt(i).findViewById(R.id.tvLocation)).getText();
        }
        return order;
    }

    @Test
    public void draggingARowStoresTheNewOrder() {
        TestSupport.saveLocation(context, "A", 1, 1, "", false, 1);
        TestSupport.saveLocation(context, "B", 2, 2, "", false, 2);
        TestSupport.saveLocation(context, "C", 3, 3, "", false, 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Calls the drop listener directly instead of simulating a drag; moving position 0 to 2 in
        // A, B, C must store B, C, A.
        main.navigationDrawerFragment.dropListener.drop(0, 2);
        // Finished before drawerOrder starts another main screen.
        main.finish();
        assertEquals("BCA", drawerOrder());
    }

    @Test
    public void draggingAfterARemovalMovesTheDraggedRow() {
        // Seeds A to D with orders 1 to 4; substring(i - 1, i) picks the i-th letter.
        for (int i = 1; i <= 4; i++) {
            TestSupport.saveLocation(context, "ABCD".substring(i - 1, i), i, i, "", false, i);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selecting row 1 (B) makes the removal delete B, leaving A, C, D. Dropping position 2 (D)
        // onto 0 must then give D, A, C, so the drop works on positions in the list after the
        // removal.
        shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(1);
        main.findViewById(R.id.btnRemove).performClick();
        main.navigationDrawerFragment.dropListener.drop(2, 0);
        main.finish();
        assertEquals("DAC", drawerOrder());
    }
}

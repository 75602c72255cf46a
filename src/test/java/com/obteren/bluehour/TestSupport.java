/*
 * Helpers shared by the Robolectric tests. saveLocation writes a location row through
 * LocationEntry and returns its row id. simulateFix hands a GPS position to the shadowed
 * LocationManager. waitFor alternates short sleeps with main-looper idling, so work finished on
 * background threads can post its results before a test asserts on them.
 */
package com.obteren.bluehour;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.obteren.bluehour.data.LocationEntry;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import unnamed.BlueHourDatabase;

/** What the tests share: a stored location, a device position, and waiting for the app's background work. */
public final class TestSupport {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private TestSupport() {
    }

    /** Stores a location as the add screen would; an empty zone follows the device's. */
    public static int saveLocation(Context context, String name, double lat, double lon, String timezone,
                                   boolean current, int order) {
        // The database is opened for this call only and closed before returning, so the row id is
        // read from the entry object afterwards.
        BlueHourDatabase db = BlueHourDatabase.Companion.getInstance(context, 0);
        LocationEntry entry = new LocationEntry(-1, context, db);
        entry.setName(name);
        entry.setLatitude(lat);
        entry.setLongitude(lon);
        entry.setTimezone(timezone);
        entry.setCurrentTimezone(timezone.isEmpty() ? 1 : 0);
        entry.setCurrentPosition(current ? 1 : 0);
        entry.setOrderId(order);
        entry.save(false, db);
        db.close();
        // Stays -1 when save refuses the entry, as DataLayerTest shows for a blank name.
        return entry.getRowId();
    }

    public static int saveLocation(Context context, String name, double lat, double lon, String timezone, boolean current) {
        return saveLocation(context, name, lat, lon, timezone, current, 1);
    }

    /** Hands the device's location manager a GPS fix at this point, taken now. */
    public static void simulateFix(Context context, double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // Stamped with the current time so the fix looks freshly reported.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Runs the main looper until done holds, for at most six seconds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 300 rounds of 20 ms make the six seconds. The sleep lets background threads progress,
        // and idling the paused main looper runs whatever they posted.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The condition is checked once more after the loop, so one that never held fails the test
        // instead of letting it pass.
        assertTrue(done.getAsBoolean());
    }
}

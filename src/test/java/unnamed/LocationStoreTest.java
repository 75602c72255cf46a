/*
 * Checks LocationStore, a snapshot of the saved locations loaded from the database. It is looked
 * up by drawer position, order id, row id and name, and it only sees database changes after load
 * is called again.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.Context;

import com.obteren.bluehour.data.LocationEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Row id -1 makes a new entry. After save inserts it, getRowId returns the id the database
     * assigned.
     */
    private int save(BlueHourDatabase db, String name, int order) {
        LocationEntry entry = new LocationEntry(-1, context, db);
        entry.setName(name);
        entry.setOrderId(order);
        entry.save(false, db);
        return entry.getRowId();
    }

    @Test
    public void lookupsFollowTheDrawerOrderAndReloadReadsChanges() {
        BlueHourDatabase db = BlueHourDatabase.Companion.getInstance(context, 0);
        LocationStore store = new LocationStore();
        store.load(context, db);
        assertEquals(0, store.getCount());
        // An empty store reports 0 as its largest order id.
        assertEquals(0, store.getMaxOrderId());

        // Order ids 3, 1, 2 are saved out of order, so position lookup must sort: position 0 is
        // Rome (1), 1 is Lima (2), 2 is Paris (3).
        int paris = save(db, "Paris", 3);
        int rome = save(db, "Rome", 1);
        save(db, "Lima", 2);
        store.load(context, db);
        assertEquals(3, store.getCount());
        assertEquals("Rome", store.getByPosition(0).getName());
        assertEquals("Paris", store.getByPosition(2).getName());
        assertEquals("Lima", store.getByOrderId(2).getName());
        assertEquals(paris, store.getById(paris).getRowId());
        assertEquals(rome, store.findByName("Rome").getRowId());
        // Unknown names and ids give null rather than throwing.
        assertNull(store.findByName("Oslo"));
        assertNull(store.getById(999));
        assertEquals(3, store.getMaxOrderId());

        // Deleting through the database leaves the store unchanged until the next load.
        store.getById(rome).deleteFromDatabase(db);
        store.load(context, db);
        assertEquals(2, store.getCount());
        // Order ids are not renumbered after Rome goes: Lima keeps order id 2 yet moves to
        // position 0, because positions follow sort order rather than the stored numbers.
        assertEquals("Lima", store.getByPosition(0).getName());
        db.close();
    }
}

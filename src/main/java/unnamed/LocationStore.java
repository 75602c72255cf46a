/*
 * Loads every saved location once into an in-memory list, then answers lookups by row id, order
 * id, position and name by linear scan. load must run before any lookup; running it again replaces
 * the list instead of adding to it. Each LocationEntry is built from its ID, the context and the
 * database, and the list is then put into LocationEntry's natural ordering, which is what position
 * refers to.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import com.obteren.bluehour.data.LocationEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The saved locations, read at once from the Locations table and kept in drawer order, so that
 * the database may be closed after load.
 */
public final class LocationStore {
    private final List<LocationEntry> entries = new ArrayList<>();

    public void load(Context context, BlueHourDatabase database) {
        entries.clear();
        // The cursor is closed by try-with-resources even if building an entry throws.
        try (Cursor c = database.getDatabase().rawQuery("SELECT ID FROM Locations", null)) {
            while (c.moveToNext()) {
                entries.add(new LocationEntry(c.getInt(0), context, database));
            }
        }
        Collections.sort(entries);
    }

    public List<LocationEntry> getEntries() {
        // Returns the live list, not a copy, so callers that change it change the store.
        return entries;
    }

    public int getCount() {
        return entries.size();
    }

    /** The entry with this row id, or null. */
    public LocationEntry getById(int rowId) {
        for (LocationEntry entry : entries) {
            if (entry.getRowId() == rowId) {
                return entry;
            }
        }
        return null;
    }

    /** The entry with this order id, or null. */
    public LocationEntry getByOrderId(int orderId) {
        for (LocationEntry entry : entries) {
            if (entry.getOrderId() == orderId) {
                return entry;
            }
        }
        return null;
    }

    /** The entry at this place of the drawer order; throws for a place that does not exist. */
    public LocationEntry getByPosition(int position) {
        return entries.get(position);
    }

    /** The first entry with this name, or null. */
    public LocationEntry findByName(String name) {
        for (LocationEntry entry : entries) {
            if (entry.getName().equals(name)) {
                return entry;
            }
        }
        return null;
    }

    /** The highest order id, 0 when there are no entries. */
    public int getMaxOrderId() {
        // Starting at 0 means an empty store, or one whose order ids are all negative, gives 0.
        int max = 0;
        for (LocationEntry entry : entries) {
            max = Math.max(max, entry.getOrderId());
        }
        return max;
    }
}

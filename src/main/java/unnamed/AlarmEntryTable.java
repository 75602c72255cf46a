package unnamed;

import android.content.Context;
import android.database.Cursor;

import com.obteren.bluehour.data.AlarmEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored reminders, read at once from the Alarms table, earliest alarm first.
 */
public final class AlarmEntryTable {
    private final List<AlarmEntry> entries = new ArrayList<>();

    public void open(Context context, BlueHourDatabase database) {
        entries.clear();
        try (Cursor c = database.getDatabase().rawQuery("SELECT ID FROM Alarms ORDER BY Date", null)) {
            while (c.moveToNext()) {
                entries.add(new AlarmEntry(c.getInt(0), context, database));
            }
        }
    }

    public List<AlarmEntry> getEntries() {
        return entries;
    }
}

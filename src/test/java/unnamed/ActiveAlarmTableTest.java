package unnamed;

import static org.junit.Assert.*;

import android.content.Context;

import com.obteren.bluehour.data.LocationEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActiveAlarmTableTest {
    private final Context context = RuntimeEnvironment.getApplication();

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
        ActiveAlarmTable table = new ActiveAlarmTable();
        table.load(context, db);
        assertEquals(0, table.getCount());
        assertEquals(0, table.getMaxOrderId());

        int paris = save(db, "Paris", 3);
        int rome = save(db, "Rome", 1);
        save(db, "Lima", 2);
        table.load(context, db);
        assertEquals(3, table.getCount());
        assertEquals("Rome", table.getByPosition(0).getName());
        assertEquals("Paris", table.getByPosition(2).getName());
        assertEquals("Lima", table.getByOrderId(2).getName());
        assertEquals(paris, table.getById(paris).getRowId());
        assertEquals(rome, table.findByName("Rome").getRowId());
        assertNull(table.findByName("Oslo"));
        assertNull(table.getById(999));
        assertEquals(3, table.getMaxOrderId());

        table.getById(rome).deleteFromDatabase(db);
        table.load(context, db);
        assertEquals(2, table.getCount());
        assertEquals("Lima", table.getByPosition(0).getName());
        db.close();
    }
}

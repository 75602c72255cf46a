package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database with the tables Locations, Alarms and Weather. Companion.getInstance takes
 * SQLiteDatabase open flags (0 read-write, 1 read-only, CREATE_IF_NECESSARY); getDatabase() opens
 * the database on first use, creating the tables when the file is new.
 */
public final class BlueHourDatabase extends SQLiteOpenHelper {
    public static final Companion Companion = new Companion();

    private final int flags;
    private SQLiteDatabase database;

    private BlueHourDatabase(Context context, int flags) {
        super(context.getApplicationContext(), "bluehour.db", null, 1);
        this.flags = flags;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Locations (ID INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Latitude REAL, Longitude REAL, "
                + "CurrentPosition INTEGER, OrderID INTEGER, Timezone TEXT, CurrentTimezone INTEGER)");
        db.execSQL("CREATE TABLE Alarms (ID INTEGER PRIMARY KEY AUTOINCREMENT, Date TEXT, EventDate TEXT, Location INTEGER, "
                + "Event INTEGER, ReminderOffset INTEGER, Vibrate INTEGER, Sound INTEGER, Light INTEGER, SelectedSound TEXT)");
        db.execSQL("CREATE TABLE Weather (ID INTEGER PRIMARY KEY AUTOINCREMENT, Location INTEGER, TemperatureMax REAL, "
                + "TemperatureMin REAL, Day REAL, Icon TEXT, TimestampLoaded INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        database = (flags & SQLiteDatabase.OPEN_READONLY) != 0 ? getReadableDatabase() : getWritableDatabase();
    }

    public SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            open();
        }
        return database;
    }

    @Override
    public synchronized void close() {
        super.close();
        database = null;
    }

    public static final class Companion {
        public BlueHourDatabase getInstance(Context context, int flags) {
            return new BlueHourDatabase(context, flags);
        }
    }
}

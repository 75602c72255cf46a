package unnamed

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's database with the tables Locations, Alarms and Weather. getInstance takes
 * SQLiteDatabase open flags (0 read-write, 1 read-only, CREATE_IF_NECESSARY); getDatabase() opens
 * the database on first use, creating the tables when the file is new.
 */
class BlueHourDatabase private constructor(context: Context, private val flags: Int) :
    SQLiteOpenHelper(context.applicationContext, "bluehour.db", null, 1) {

    private var database: SQLiteDatabase? = null

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE Locations (ID INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Latitude REAL, Longitude REAL, " +
                "CurrentPosition INTEGER, OrderID INTEGER, Timezone TEXT, CurrentTimezone INTEGER)")
        db.execSQL("CREATE TABLE Alarms (ID INTEGER PRIMARY KEY AUTOINCREMENT, Date TEXT, EventDate TEXT, Location INTEGER, " +
                "Event INTEGER, ReminderOffset INTEGER, Vibrate INTEGER, Sound INTEGER, Light INTEGER, SelectedSound TEXT)")
        db.execSQL("CREATE TABLE Weather (ID INTEGER PRIMARY KEY AUTOINCREMENT, Location INTEGER, TemperatureMax REAL, " +
                "TemperatureMin REAL, Day REAL, Icon TEXT, TimestampLoaded INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun open() {
        database = if (flags and SQLiteDatabase.OPEN_READONLY != 0) readableDatabase else writableDatabase
    }

    fun getDatabase(): SQLiteDatabase {
        if (database?.isOpen != true) {
            open()
        }
        return database!!
    }

    @Synchronized
    override fun close() {
        super.close()
        database = null
    }

    companion object {
        fun getInstance(context: Context, flags: Int): BlueHourDatabase = BlueHourDatabase(context, flags)
    }
}

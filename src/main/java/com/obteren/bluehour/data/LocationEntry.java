/*
 * Holds one saved place from the Locations table with coordinates, timezone settings, flags and a
 * sort position, and moves it between SQLite, a Parcel and public fields. An entry is loaded by
 * row id, or rebuilt from a Parcel that carries rowKey but not rowId. save refuses blank names,
 * then updates or inserts. Updating or deleting also removes the Weather rows keyed to the
 * location, and deleting also removes it from the widget preferences. Entries sort by orderId.
 */
package com.obteren.bluehour.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.obteren.bluehour.R;

import unnamed.BlueHourDatabase;
import unnamed.BlueHourWidgetPrefs;

@SuppressLint("DefaultLocale")
public class LocationEntry implements Comparable, Parcelable {

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the same order as the reads in the Parcel constructor; rowId is not
        // written, rowKey is.
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(currentPosition);
        dest.writeInt(orderId);
        dest.writeInt(currentTimezone);
        dest.writeString(timezone);
        dest.writeInt(rowKey);
    }
    public static final Creator<LocationEntry> CREATOR = new Creator<LocationEntry>() {
        @Override
        public LocationEntry createFromParcel(Parcel source) {
            return new LocationEntry(source);
        }

        @Override
        public LocationEntry[] newArray(int size) {
            return new LocationEntry[size];
        }
    };

    public LocationEntry(Parcel in) {
        // Example: an entry with id 7 is parcelled and comes back with rowId -1 and rowKey 7;
        // saving it inserts a new row, say 12, and rowKey stays 7 because it is not below 0.
        rowId = -1;

        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        currentPosition = in.readInt();
        orderId = in.readInt();
        currentTimezone = in.readInt();
        timezone = in.readString();
        rowKey = in.readInt();
    }

    public String name;
    public double latitude;
    public double longitude;
    public int currentPosition;
    public int orderId;
    public String timezone;
    public int currentTimezone;
    public Context context;

    public int rowId;
    public int rowKey;

    /**
     * Defaults give orderId -1 and currentTimezone 1, so a new entry reports isCurrentTimezone
     * true until changed.
     */
    public LocationEntry(int rowId, Context context, BlueHourDatabase database) {

        name = "";
        latitude = 0;
        longitude = 0;
        currentPosition = 0;
        orderId = -1;
        timezone = "";
        currentTimezone = 1;

        this.rowId = rowId;
        // rowKey starts equal to rowId, so it is -1 for an entry not yet stored.
        this.rowKey = rowId;
        this.context = context;

        if (rowId > -1) {
            Cursor c = null;
            try {
                c  = database.getDatabase().rawQuery("SELECT Name, Longitude, Latitude, CurrentPosition, OrderID, Timezone, CurrentTimezone FROM Locations WHERE ID=? LIMIT 1",
                        new String[] { String.valueOf(this.rowId) });

                // With no matching row the defaults set above remain.
                if (c.moveToFirst()) {
                    name = c.getString(c.getColumnIndexOrThrow("Name"));
                    latitude = c.getDouble(c.getColumnIndexOrThrow("Latitude"));
                    longitude = c.getDouble(c.getColumnIndexOrThrow("Longitude"));
                    currentPosition = c.getInt(c.getColumnIndexOrThrow("CurrentPosition"));
                    orderId = c.getInt(c.getColumnIndexOrThrow("OrderID"));
                    currentTimezone = c.getInt(c.getColumnIndexOrThrow("CurrentTimezone"));
                    timezone = c.getString(c.getColumnIndexOrThrow("Timezone"));
                }
            }
            finally {
                // Runs even if the query or a column lookup throws, so the cursor is always
                // closed.
                if (c != null)
                    c.close();
            }
        }
    }

    /**
     * Does nothing for an unsaved entry; otherwise removes the location row, then its Weather
     * rows, then its widget entry, all keyed by rowId.
     */
    public void deleteFromDatabase(BlueHourDatabase database) {
        if (rowId > -1) {
            database.getDatabase().delete("Locations", "ID=" + getRowId(), null);
            database.getDatabase().delete("Weather", "Location=" + getRowId(), null);

            BlueHourWidgetPrefs.instance.removeLocation(context, getRowId());
        }
    }

    public boolean save(boolean notifyOnError, BlueHourDatabase database) {

        // A blank name returns false at once, with no database work and no snackbar even when
        // notifyOnError is set.
        if (!hasName())
            return false;

        ContentValues c = new ContentValues();

        boolean success = true;

        try {

            c.put("Name", name);
            c.put("Latitude", latitude);
            c.put("Longitude", longitude);
            c.put("CurrentPosition", currentPosition);
            c.put("OrderID", orderId);
            c.put("CurrentTimezone", currentTimezone);
            c.put("Timezone", timezone);

            if (rowId > -1) {
                database.getDatabase().update("Locations", c, "ID=" + getRowId(), null);
                // Every update of an existing location also removes its stored Weather rows.
                database.getDatabase().delete("Weather", "Location=" + getRowId(), null);
            } else {
                // insertOrThrow throws on failure, so a failed insert reports false below.
                rowId = (int) database.getDatabase().insertOrThrow("Locations", null, c);

                // a new entry takes its first row id as key
                if (rowKey < 0)
                    rowKey = rowId;
            }
        } catch (Exception e) {
            // success is only cleared here, so any failure in building values, updating or
            // inserting makes save return false.
            success = false;

            if (notifyOnError) {
                // context must be an Activity here; the cast is not guarded.
                View view = ((Activity) context).findViewById(R.id.clContent);
                if (view != null) {
                    Snackbar sb = Snackbar.make(view, R.string.Location_Save_Error, Snackbar.LENGTH_LONG);

                    TextView snack_message = (TextView)sb.getView().findViewById(R.id.snackbar_text);

                    if (snack_message != null) {
                        snack_message.setTextColor(Color.WHITE);
                    }

                    sb.show();
                }
            }
        }

        return success;
    }

    public int getRowId() {
        return rowId;
    }

    public int getRowKey() {
        return rowKey;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isCurrentPosition() {
        return currentPosition == 1;
    }

    public boolean isCurrentTimezone() {
        return currentTimezone == 1;
    }

    public int getOrderId() {
        return orderId;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getLatitudeText() {
        // Cuts the decimal text to 8 characters without rounding: 48.1234567 becomes 48.12345 and
        // -122.4194155 becomes -122.419.
        return String.valueOf(latitude).length() > 8 ? String.valueOf(latitude).substring(0, 8) : String.valueOf(latitude);
    }

    public String getLongitudeText() {
        return String.valueOf(longitude).length() > 8 ? String.valueOf(longitude).substring(0, 8) : String.valueOf(longitude);
    }

    public boolean hasName() {
        // Whitespace-only names count as no name.
        return name != null && name.trim().length() != 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Only the value 1 counts as set in isCurrentPosition; any other value reads as false.
     */
    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public void setCurrentTimezone(int currentTimezone) {
        this.currentTimezone = currentTimezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setRowId(int id) {
        this.rowId = id;
    }

    @Override
    public int compareTo(Object o) {
        // Compares by orderId alone, so two locations with equal orderId tie at 0; o must be a
        // LocationEntry.
        return orderId == ((LocationEntry)o).getOrderId() ? 0 : (orderId < ((LocationEntry)o).getOrderId() ? -1 : 1);
    }
}

/*
 * Holds one alarm from the Alarms table and moves it between SQLite, a Parcel and public fields.
 * An entry is built either from a row id, which loads that row when the id is above -1, or from a
 * Parcel written by writeToParcel. save then updates the stored row or inserts a new one and
 * adopts the generated id. Both calendars travel as text in the instance's yyyy-MM-dd HH:mm:ss
 * pattern, so seconds are the finest unit kept: 06:30:15.500 comes back as 06:30:15. The vibrate,
 * sound and light flags are kept as ints, and entries sort by alarm date.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import unnamed.BlueHourDatabase;

@SuppressLint("DefaultLocale")
public class AlarmEntry  implements Comparable, Parcelable {

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor field for field;
        // rowId and context are not written.
        dest.writeString(dateFormat.format(date.getTime()));
        dest.writeString(dateFormat.format(eventDate.getTime()));
        dest.writeInt(location);
        dest.writeInt(event);
        dest.writeInt(reminderOffset);
        dest.writeInt(vibrate);
        dest.writeInt(sound);
        dest.writeInt(light);
        dest.writeString(selectedSound);
    }

    public static final Creator<AlarmEntry> CREATOR = new Creator<AlarmEntry>() {
        @Override
        public AlarmEntry createFromParcel(Parcel source) {
            return new AlarmEntry(source);
        }

        @Override
        public AlarmEntry[] newArray(int size) {
            return new AlarmEntry[size];
        }
    };

    public AlarmEntry(Parcel in) {
        // A parcelled copy carries no row id, so a later save inserts a new row unless setRowId is
        // called first.
        rowId = -1;

        try {

            // Both calendars are created before parsing, so if a string fails to parse they hold
            // the current time, and every field after the failing read keeps its default (0 or
            // null).
            date = Calendar.getInstance();
            eventDate = Calendar.getInstance();

            Date dtDate = dateFormat.parse(in.readString());

            date.setTime(dtDate);

            Date dtEventDate = dateFormat.parse(in.readString());

            eventDate.setTime(dtEventDate);

            location = in.readInt();
            event = in.readInt();
            reminderOffset = in.readInt();
            vibrate = in.readInt();
            sound = in.readInt();
            light = in.readInt();
            selectedSound = in.readString();

        } catch (ParseException e) {

        }
    }

    /**
     * Used only when save reports an error, where it is cast to Activity to find the view for the
     * snackbar.
     */
    public Context context;

    /**
     * -1 marks an entry not yet stored; save and deleteFromDatabase branch on whether the id is
     * above -1.
     */
    public int rowId = -1;

    public Calendar date;
    public Calendar eventDate;
    public int location;
    public int event;
    public int reminderOffset;
    public int vibrate;
    public int sound;
    public String selectedSound;
    public int light;

    /**
     * One formatter per entry, because SimpleDateFormat keeps mutable state and is not
     * thread-safe.
     */
    @SuppressLint("SimpleDateFormat")
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * With an id of -1 or less, or with no matching row, date and eventDate stay null, so callers
     * must set both before save or writeToParcel.
     */
    public AlarmEntry(int rowId, Context context, BlueHourDatabase database) {
        this.rowId = rowId;
        this.context = context;

        if (rowId > -1) {
            Cursor c = null;
            try {
                c  = database.getDatabase().rawQuery("SELECT Date, Location, Event, Vibrate, Sound, ReminderOffset, Light, SelectedSound, EventDate FROM Alarms WHERE ID=? LIMIT 1",
                        new String[] { String.valueOf(this.rowId) });

                // moveToFirst returns false when no row has this ID, and every field then keeps
                // its default.
                if (c.moveToFirst()) {

                    try {
                        Date dtDate;

                        // Any parse or column failure below ends the remaining assignments without
                        // a report; fields already read keep their values.
                        date = Calendar.getInstance();
                        eventDate = Calendar.getInstance();

                        dtDate = dateFormat.parse(c.getString(c.getColumnIndexOrThrow("Date")));
                        date.setTime(dtDate);

                        dtDate = dateFormat.parse(c.getString(c.getColumnIndexOrThrow("EventDate")));
                        eventDate.setTime(dtDate);

                        location = c.getInt(c.getColumnIndexOrThrow("Location"));
                        event = c.getInt(c.getColumnIndexOrThrow("Event"));
                        vibrate = c.getInt(c.getColumnIndexOrThrow("Vibrate"));
                        sound = c.getInt(c.getColumnIndexOrThrow("Sound"));
                        light = c.getInt(c.getColumnIndexOrThrow("Light"));

                        reminderOffset = c.getInt(c.getColumnIndexOrThrow("ReminderOffset"));

                        selectedSound = c.getString(c.getColumnIndexOrThrow("SelectedSound"));

                    } catch (Exception ex) {
                    }
                }
            }
            finally {
                // Runs even if rawQuery throws, so the cursor is released on every path.
                if (c != null)
                    c.close();
            }
        }
    }

    public boolean deleteFromDatabase(BlueHourDatabase database) {
        if (rowId > -1) {
            // Reports true whenever the entry has a row id, whatever number of rows the delete
            // removed.
            database.getDatabase().delete("Alarms", "ID=" + getRowId(), null);

            return true;
        }

        return false;
    }

    public boolean save(boolean notifyOnError, BlueHourDatabase database) {

        ContentValues c = new ContentValues();

        try {

            c.put("Date", dateFormat.format(date.getTime()));
            c.put("EventDate", dateFormat.format(eventDate.getTime()));
            c.put("Event", event);
            c.put("ReminderOffset", reminderOffset);
            c.put("Location", location);
            c.put("Sound", sound);
            c.put("Vibrate", vibrate);
            c.put("Light", light);

            c.put("SelectedSound", selectedSound);

            // An entry with an id rewrites its own row; one without gets the id the insert
            // returns.
            if (rowId > -1) {
                database.getDatabase().update("Alarms", c, "ID=" + getRowId(), null);
            } else {
                // insertOrThrow throws when the row could not be added, so save reports false.
                rowId = (int) database.getDatabase().insertOrThrow("Alarms", null, c);
            }
        } catch (Exception e) {
            if (notifyOnError) {

                // context must be an Activity here; the cast sits inside the catch block, so a
                // ClassCastException would escape save.
                View view = ((Activity) context).findViewById(R.id.clContent);

                if (view != null) {

                    Snackbar sb = Snackbar.make(view, R.string.Alarm_Save_Error, Snackbar.LENGTH_LONG);

                    // Finds the Snackbar's message view by its id so the text can be set to white.
                    TextView snack_message = (TextView)sb.getView().findViewById(R.id.snackbar_text);

                    if (snack_message != null) {
                        snack_message.setTextColor(Color.WHITE);
                    }

                    sb.show();
                }
            }

            return false;
        }

        return true;
    }

    public int getEvent() {
        return event;
    }

    /**
     * Returns the held Calendar itself, the same object getDate returns, so a caller's changes
     * alter this entry.
     */
    public Calendar getAlarmDate() {
        return date;
    }

    public Calendar getDate() {
        return date;
    }

    public int getRowId() { return rowId; }

    public int getReminderOffset() {
        return reminderOffset;
    }

    public int getLocation() {
        return location;
    }

    /**
     * Any nonzero value counts as on, matching the 0/1 written by the setters.
     */
    public boolean isLight() {
        return light != 0;
    }

    public boolean isSound() {
        return sound != 0;
    }

    public boolean isVibrate() {
        return vibrate != 0;
    }

    public void setEvent(int event) {
        this.event = event;
    }

    public void setSelectedSound(String sound) {
        this.selectedSound = sound;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public void setReminderOffset(int reminderOffset) {
        this.reminderOffset = reminderOffset;
    }

    public void setLight(boolean light) {
        this.light = light ? 1 : 0;
    }

    public void setRowId(int id) {
        this.rowId = id;
    }

    public void setSound(boolean sound) {
        this.sound = sound ? 1 : 0;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate ? 1 : 0;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public void setEventDate(Calendar date) {
        this.eventDate = date;
    }

    @Override
    public int compareTo(Object o) {
        // Orders by the alarm date's instant; o must be an AlarmEntry and both dates must be set,
        // or a ClassCastException or NullPointerException follows.
        return date.compareTo(((AlarmEntry)o).getAlarmDate());
    }
}

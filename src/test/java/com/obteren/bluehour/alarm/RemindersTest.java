/*
 * Drives reminders end to end. A reminder is created from the main screen's context menu, and its
 * stored times are checked against SunCalculator, as are its AlarmManager entry and PendingIntent.
 * Further tests fire it through AlarmReceiver, snooze and dismiss its notification, edit and
 * delete it from the list, and reschedule it after boot. The tests expect the saved location to
 * get row id 1 and alarms to be numbered from 1 in save order, which is why ids are written as
 * literals. Stored times are compared in whole seconds, while scheduled trigger times must equal
 * the stored milliseconds.
 */
package com.obteren.bluehour.alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obteren.bluehour.MainActivity;
import com.obteren.bluehour.TestSupport;
import com.obteren.bluehour.R;
import com.obteren.bluehour.data.AlarmEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.TimeZone;

import unnamed.AlarmEntryTable;
import unnamed.BlueHourDatabase;
import unnamed.GeoLocation;
import unnamed.SunCalculator;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of this manager records every scheduled alarm for the assertions.
     */
    private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);


    private static void pickDay(Alarm_AddEdit_Activity screen, Calendar day) {
        // Opens the screen's date dialog, sets the day, confirms it, and idles the looper so the
        // date listener has run before the caller continues.
        screen.findViewById(R.id.btnChangeDate).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Calendar tomorrow() {
        // Keeps the current time of day, in the device's default zone.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        return day;
    }

    /** Sets a reminder 30 minutes before tomorrow's sunset at Oslo through the screens. */
    private AlarmEntry setReminder() {
        TestSupport.saveLocation(context, "Oslo", 59.9133, 10.739, "", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The reminder is started from the main screen's context menu, which supplies the intent
        // for the edit screen.
        shadowOf(main).clickMenuItem(R.id.context_menu_setreminder);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Alarm_AddEdit_Activity screen = Robolectric.buildActivity(Alarm_AddEdit_Activity.class, intent).setup().get();
        ((Spinner) screen.findViewById(R.id.spinEvent)).setSelection(3);
        // Idles so the spinner's selection listener runs before the date is picked.
        ShadowLooper.idleMainLooper();
        pickDay(screen, tomorrow());
        shadowOf(screen).clickMenuItem(R.id.action_save);
        // A finishing screen shows the save was accepted.
        assertTrue(screen.isFinishing());
        BlueHourDatabase db = BlueHourDatabase.Companion.getInstance(context, 1);
        AlarmEntry alarm = new AlarmEntry(1, context, db);
        db.close();
        return alarm;
    }

    private static long sunsetTomorrow() {
        Calendar sunset = new SunCalculator(new GeoLocation(59.9133, 10.739), TimeZone.getDefault()).getSunset(tomorrow());
        // Drops the milliseconds so comparisons work in whole seconds. 1234567 ms becomes 1234000.
        return sunset.getTimeInMillis() / 1000 * 1000;
    }

    @Test
    public void setReminderStoresTheAlarmAndSchedulesIt() {
        AlarmEntry alarm = setReminder();
        // Event 3 is the spinner position chosen in setReminder. 30 is the offset the screen
        // applies when none is picked.
        assertEquals(3, alarm.getEvent());
        assertEquals(30, alarm.getReminderOffset());
        assertEquals((sunsetTomorrow() - 30 * 60000) / 1000, alarm.getAlarmDate().getTimeInMillis() / 1000);
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarms).getNextScheduledAlarm();
        // The AlarmManager trigger must equal the stored alarm time to the millisecond.
        assertEquals(alarm.getAlarmDate().getTimeInMillis(), scheduled.getTriggerAtMs());
        Intent fired = shadowOf(scheduled.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        // The PendingIntent targets AlarmReceiver and names the alarm row it should fire.
        assertEquals(1, fired.getIntExtra("alarm_id", -1));
    }

    @Test
    public void twilightRemindersFallBetweenDawnAndSunriseAndBetweenSunsetAndDusk() {
        TestSupport.saveLocation(context, "Oslo", 59.9133, 10.739, "", false);
        SunCalculator sun = new SunCalculator(new GeoLocation(59.9133, 10.739), TimeZone.getDefault());
        // Windows run from getBlueHourDawnStart to getSunrise and from getSunset to
        // getBlueHourDuskEnd, paired with spinner positions 5 and 6 by the loop index.
        Calendar[][] twilights = {{sun.getBlueHourDawnStart(tomorrow()), sun.getSunrise(tomorrow())},
                {sun.getSunset(tomorrow()), sun.getBlueHourDuskEnd(tomorrow())}};
        for (int i = 0; i < 2; i++) {
            // No main screen here: the intent carries the location row id directly.
            Alarm_AddEdit_Activity screen = Robolectric.buildActivity(Alarm_AddEdit_Activity.class,
                    new Intent().putExtra("location_id", 1)).setup().get();
            ((Spinner) screen.findViewById(R.id.spinEvent)).setSelection(5 + i);
            ShadowLooper.idleMainLooper();
            pickDay(screen, tomorrow());
            shadowOf(screen).clickMenuItem(R.id.action_save);
            BlueHourDatabase db = BlueHourDatabase.Companion.getInstance(context, 1);
            // Each pass saves one more alarm, so pass i reads row i + 1.
            AlarmEntry alarm = new AlarmEntry(i + 1, context, db);
            db.close();
            // A third of the twilight before its end, then the default 30 minutes before that.
            long end = twilights[i][1].getTimeInMillis();
            // Start minus end is negative, and integer division truncates toward zero. A 40-minute
            // window gives -2,400,000 ms, which is -40 min, then -13 min after dividing by 3. The
            // target is therefore 13 minutes before the end, and the alarm 43 minutes before it.
            long third = (twilights[i][0].getTimeInMillis() - end) / 1000 / 60 / 3 * 60000;
            assertEquals((end + third - 30 * 60000) / 1000, alarm.getAlarmDate().getTimeInMillis() / 1000);
        }
    }

    @Test
    public void removedLocationTakesItsRemindersAlong() {
        setReminder();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Removes the location shown on the main screen, here the only one.
        main.findViewById(R.id.btnRemove).performClick();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        BlueHourDatabase db = BlueHourDatabase.Companion.getInstance(context, 1);
        AlarmEntryTable reminders = new AlarmEntryTable();
        reminders.open(context, db);
        db.close();
        // The alarm rows are gone too, not only the AlarmManager entry.
        assertTrue(reminders.getEntries().isEmpty());
    }

    @Test
    public void reminderInThePastIsRefused() {
        TestSupport.saveLocation(context, "Oslo", 59.9133, 10.739, "", false);
        Alarm_AddEdit_Activity screen = Robolectric.buildActivity(Alarm_AddEdit_Activity.class,
                new Intent().putExtra("location_id", 1)).setup().get();
        // A week back is in the past at any time of day. No event is chosen, so the screen's
        // default event applies.
        Calendar lastWeek = Calendar.getInstance();
        lastWeek.add(Calendar.DAY_OF_MONTH, -7);
        pickDay(screen, lastWeek);
        shadowOf(screen).clickMenuItem(R.id.action_save);
        // The screen stays open and marks the target time in red instead of saving.
        assertFalse(screen.isFinishing());
        assertEquals(context.getColor(R.color.Red), ((TextView) screen.findViewById(R.id.tvTargetAlarm)).getCurrentTextColor());
        BlueHourDatabase db = BlueHourDatabase.Companion.getInstance(context, 1);
        assertEquals(0, DatabaseUtils.queryNumEntries(db.getDatabase(), "Alarms"));
        db.close();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void firedReminderPostsTheNotificationAndSnoozeAndDismissWork() {
        setReminder();
        // Calls the receiver directly, as the AlarmManager would when the saved reminder comes
        // due.
        new AlarmReceiver().onReceive(context, new Intent().putExtra("alarm_id", 1));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        // The title joins the location name with the event's entry in Events_Array, here index 3
        // as stored.
        assertEquals("Oslo: " + context.getResources().getStringArray(R.array.Events_Array)[3],
                notification.extras.getString(Notification.EXTRA_TITLE));
        // There are two actions, snooze first and dismiss second. Their PendingIntents are
        // unwrapped to reach the activity intents.
        assertEquals(2, notification.actions.length);
        Intent snooze = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Intent dismiss = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals(Alarms_Notification_Snooze.class.getName(), snooze.getComponent().getClassName());

        // Cleared so the only scheduled alarm afterwards is the one the snooze creates.
        shadowOf(alarms).getScheduledAlarms().clear();
        long before = System.currentTimeMillis();
        Robolectric.buildActivity(Alarms_Notification_Snooze.class, snooze).setup();
        assertNull(shadowOf(manager).getNotification(1));
        long trigger = shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs();
        // The snooze must land five minutes after the click: no earlier than before + 5 min less
        // one second of slack, and no later than now + 5 min.
        assertTrue(trigger >= before + 5 * 60000 - 1000 && trigger <= System.currentTimeMillis() + 5 * 60000);

        // Fires again to repost the notification, so the dismiss action has one to remove.
        new AlarmReceiver().onReceive(context, new Intent().putExtra("alarm_id", 1));
        assertNotNull(shadowOf(manager).getNotification(1));
        Robolectric.buildActivity(Alarms_Notification_Cancel.class, dismiss).setup();
        assertNull(shadowOf(manager).getNotification(1));
    }

    @Test
    public void listShowsEditsAndDeletesReminders() {
        setReminder();
        Alarm_Activity list = Robolectric.buildActivity(Alarm_Activity.class).setup().get();
        ListView view = list.findViewById(R.id.alarmList);
        // populateItems lays out the adapter's rows so getChildAt can return them.
        shadowOf(view).populateItems();
        assertEquals("Oslo", ((TextView) view.getChildAt(0).findViewById(R.id.tvLocation)).getText().toString());
        shadowOf(view).performItemClick(0);
        Intent edit = shadowOf(list).getNextStartedActivity();
        // A click opens the edit screen with edit set to true, rather than starting a new
        // reminder.
        assertTrue(edit.getBooleanExtra("edit", false));
        Alarm_AddEdit_Activity screen = Robolectric.buildActivity(Alarm_AddEdit_Activity.class, edit).setup().get();
        ((Spinner) screen.findViewById(R.id.spinReminder)).setSelection(9);
        // Idles so the offset listener runs. Position 9 is expected to give 60 minutes.
        ShadowLooper.idleMainLooper();
        shadowOf(screen).clickMenuItem(R.id.action_save);
        BlueHourDatabase db = BlueHourDatabase.Companion.getInstance(context, 1);
        AlarmEntry edited = new AlarmEntry(1, context, db);
        db.close();
        assertEquals(60, edited.getReminderOffset());
        // The alarm time is recomputed from the same sunset with the new offset.
        assertEquals((sunsetTomorrow() - 60 * 60000) / 1000, edited.getAlarmDate().getTimeInMillis() / 1000);

        // Deletes every alarm the list holds. The adapter and the AlarmManager must both end up
        // empty.
        list.deleteAlarms(list.alarms);
        assertEquals(0, view.getAdapter().getCount());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void bootReschedulesFutureRemindersOnly() {
        AlarmEntry future = setReminder();
        BlueHourDatabase db = BlueHourDatabase.Companion.getInstance(context, 0);
        AlarmEntry past = new AlarmEntry(-1, context, db);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Dated yesterday, so only the reminder from setReminder lies ahead.
        past.setDate(yesterday);
        past.setEventDate(yesterday);
        past.setLocation(1);
        past.setSelectedSound("");
        past.save(false, db);
        db.close();

        // Cleared to mimic a reboot, which drops all AlarmManager entries.
        shadowOf(alarms).getScheduledAlarms().clear();
        new AlarmSetter().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(future.getAlarmDate().getTimeInMillis(), shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
    }
}

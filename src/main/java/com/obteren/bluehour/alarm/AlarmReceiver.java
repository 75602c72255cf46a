package com.obteren.bluehour.alarm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.obteren.bluehour.R;
import com.obteren.bluehour.data.AlarmEntry;
import com.obteren.bluehour.data.LocationEntry;

import java.text.DateFormat;
import java.util.Calendar;

import unnamed.BlueHourDatabase;

/**
 * Rings a reminder: posts the notification of the alarm in the "alarm_id" extra, under that id,
 * with its snooze and dismiss actions, vibrating, sounding and lighting as the alarm says.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int alarmId = intent.getIntExtra("alarm_id", -1);
        if (alarmId < 0) {
            return;
        }
        BlueHourDatabase database = BlueHourDatabase.Companion.getInstance(context, SQLiteDatabase.OPEN_READONLY);
        AlarmEntry alarm = new AlarmEntry(alarmId, context, database);
        LocationEntry location = new LocationEntry(alarm.getLocation(), context, database);
        database.close();
        if (alarm.getAlarmDate() == null) {
            return;
        }

        String[] events = context.getResources().getStringArray(R.array.Events_Array);
        String event = alarm.getEvent() >= 0 && alarm.getEvent() < events.length ? events[alarm.getEvent()] : "";
        Calendar eventTime = (Calendar) alarm.getAlarmDate().clone();
        eventTime.add(Calendar.MINUTE, alarm.getReminderOffset());
        String text = String.format(context.getString(R.string.Alarm_Time),
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(eventTime.getTime()));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = "reminders_" + (alarm.isVibrate() ? 1 : 0) + (alarm.isSound() ? 1 : 0) + (alarm.isLight() ? 1 : 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.Alarm_Channel),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(alarm.isVibrate());
            channel.enableLights(alarm.isLight());
            channel.setSound(alarm.isSound() ? sound : null, null);
            manager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(location.getName() + ": " + event)
                .setContentText(text)
                .setAutoCancel(true)
                .addAction(0, context.getString(R.string.Snooze), action(context, Alarms_Notification_Snooze.class, alarmId))
                .addAction(0, context.getString(R.string.Dismiss), action(context, Alarms_Notification_Cancel.class, alarmId));
        if (alarm.isVibrate()) {
            builder.setVibrate(new long[]{0, 500, 250, 500});
        }
        if (alarm.isSound()) {
            builder.setSound(sound);
        }
        if (alarm.isLight()) {
            builder.setLights(Color.BLUE, 1000, 1000);
        }
        manager.notify(alarmId, builder.build());
    }

    private static PendingIntent action(Context context, Class<?> activity, int alarmId) {
        Intent intent = new Intent(context, activity);
        intent.putExtra("alarm_id", alarmId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}

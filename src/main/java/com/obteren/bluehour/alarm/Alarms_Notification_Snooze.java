/*
 * Snooze action with no screen of its own. It clears the alarm's notification, then sends the same
 * alarm to AlarmReceiver again five minutes from now. Like the add and edit screen, it uses the
 * alarm id as request code with FLAG_UPDATE_CURRENT, so a pending broadcast for that alarm is
 * replaced, not doubled.
 */
package com.obteren.bluehour.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;

/*****************************************
 * Activity for the Snooze Button - snoozes the alarm for 5 minutes
 *****************************************/

public class Alarms_Notification_Snooze extends Activity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(null);
	    
	    Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("alarm_id")) {

			final NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			manager.cancel(extras.getInt("alarm_id")); //cancel notification

			Intent alarmIntent = new Intent(Alarms_Notification_Snooze.this, AlarmReceiver.class); //create new intent
			alarmIntent.putExtra("alarm_id", extras.getInt("alarm_id")); //add alarm_id to intent
			AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE); //create AlarmManager
			PendingIntent pi = PendingIntent.getBroadcast(this, extras.getInt("alarm_id"), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT); //piggyback intent
			Calendar time = Calendar.getInstance();
			// For example, tapping at 07:10:30 schedules the next alarm for about 07:15:30.
			time.add(Calendar.MINUTE, 5);

			am.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pi); //set alarm
		}
		finish();
	}
}

/*
 * Dismisses the notification whose id is given in the alarm_id extra, then closes at once without
 * showing a screen; an intent without that extra only closes it.
 */
package com.obteren.bluehour.alarm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

public class Alarms_Notification_Cancel extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("alarm_id")) {

			final NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(extras.getInt("alarm_id")); //cancel notification


		}
		finish();
	}
}

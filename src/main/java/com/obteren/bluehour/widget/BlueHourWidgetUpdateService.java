/*
 * Redraws one widget and, when the "gps" extra is true, also arranges a location refresh for it.
 * On API 23 and later it schedules WidgetGPSJobService with the widget id. On older releases it
 * starts BlueHourWidgetGPSService directly. Either way, it redraws at once with the stored data
 * and then stops.
 */
package com.obteren.bluehour.widget;

import android.annotation.SuppressLint;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

public class BlueHourWidgetUpdateService extends Service {
    /**
     * Set from the "appWidgetId" extra; 0 means no widget was named.
     */
    public int widgetId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @SuppressLint({"NewApi"})
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            widgetId = extras.getInt("appWidgetId", 0);
        }

        if (this.widgetId == 0) {
            stopSelf();
        }

        // A missing or false "gps" extra skips the location refresh, and only the redraw happens.
        if (extras != null && extras.getBoolean("gps", false)) {
            if (Build.VERSION.SDK_INT >= 23) {
                PersistableBundle bundle = new PersistableBundle();
                bundle.putInt("appWidgetId", widgetId);
                // Job id 123 with a 100 ms minimum latency; the widget id travels in a
                // PersistableBundle, where onStartJob reads it.
                JobInfo jobInfo = (new JobInfo.Builder(123, new ComponentName(getApplicationContext(),
                        WidgetGPSJobService.class))).setExtras(bundle).setMinimumLatency(100L).build();
                Context context = getApplicationContext();

                Object systemService = context.getSystemService("jobscheduler");
                JobScheduler jobScheduler = systemService instanceof JobScheduler ? (JobScheduler) systemService : null;
                if (jobScheduler != null) {
                    // cancelAll drops every job this app has scheduled, including a still-pending
                    // earlier location job, before the new one is queued.
                    jobScheduler.cancelAll();
                    jobScheduler.schedule(jobInfo);
                }
            } else {
                // Below API 23 the GPS service is started directly, and it gets the widget id as
                // an intent extra.
                Intent intent2 = new Intent(getApplicationContext(), BlueHourWidgetGPSService.class);
                intent2.putExtra("appWidgetId", widgetId);
                getApplicationContext().startService(intent2);
            }
        }

        // This redraw uses the data already stored; the job or service draws the widget again
        // after it saves a fix.
        BlueHourWidget.Companion.updateWidget(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()),
                widgetId);
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Redraws one widget from stored data at once. When the intent carries a true "gps" boolean, it
 * first starts BlueHour_Widget_GPSService for the same widget, which redraws again once a fix
 * arrives. The service then stops itself.
 */
package com.obteren.bluehour.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class BlueHour_Widget_UpdateService extends Service {

    /**
     * Kept between starts and only replaced when the intent has extras. It starts at 0, which
     * equals INVALID_APPWIDGET_ID, so a first start without an id just stops.
     */
    private int widgetId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if(extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        if(extras != null && extras.getBoolean("gps", false)) {
            Intent gpsIntent = new Intent(getApplicationContext(),
                    BlueHour_Widget_GPSService.class);
            // The GPS service reads the widget id from its own start intent, so it must be passed
            // on here.
            gpsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            getApplicationContext().startService(gpsIntent);
        }

        BlueHour_Widget.updateWidget(getApplicationContext(),
                AppWidgetManager.getInstance(getApplicationContext()), widgetId);
        stopSelf();

        return super.onStartCommand(intent, flags, startId);
    }
}

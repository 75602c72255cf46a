/*
 * Started with a widget id in EXTRA_APPWIDGET_ID, it redraws that one widget through
 * BlueHour_Widget.updateWidget on the application context and then stops itself; binding is not
 * offered.
 */
package com.obteren.bluehour.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class BlueHour_Widget_AlarmService extends Service {

    /**
     * Only replaced when the intent has extras. It starts at 0, which equals INVALID_APPWIDGET_ID,
     * so a first start without an id just stops.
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

        BlueHour_Widget.updateWidget(getApplicationContext(),
                AppWidgetManager.getInstance(getApplicationContext()), widgetId);
        stopSelf();

        return super.onStartCommand(intent, flags, startId);
    }
}

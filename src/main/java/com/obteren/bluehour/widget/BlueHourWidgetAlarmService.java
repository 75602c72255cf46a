package com.obteren.bluehour.widget;

/**
 * Started by a widget's midnight alarm. Its own component keeps the alarm's PendingIntent apart
 * from the location tap's, so the tap's "gps" extra is not replaced; without that extra it only
 * redraws the one widget of its start.
 */
public class BlueHourWidgetAlarmService extends BlueHourWidgetUpdateService {
}

/*
 * Re-registers saved alarms with the system AlarmManager whenever this receiver gets a broadcast.
 * It reads the alarm entries and the stored locations from a read-only database, closes it, and
 * then schedules a wakeup broadcast to AlarmReceiver for each entry that still has a known
 * location and a time in the future.
 */
package com.obteren.bluehour.alarm

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import java.util.Calendar
import unnamed.AlarmEntryTable
import unnamed.BlueHourDatabase
import unnamed.CommonUtils
import unnamed.LocationStore

class AlarmSetter : BroadcastReceiver() {

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    override fun onReceive(context: Context?, intent: Intent?) {
        // With a null context nothing is read or scheduled.
        context?.let {
            BlueHourDatabase.getInstance(context, SQLiteDatabase.OPEN_READONLY).let { database ->
                val table = AlarmEntryTable().apply {
                    open(context, database)
                }
                val locations = LocationStore().apply {
                    load(context, database)
                }
                // The database is closed before the loop, so getEntries and getById rely on what
                // open and load have already read.
                database.close()
                table.getEntries().forEach { entry ->
                    if (locations.getById(entry.location) != null) {
                        // Alarms whose time has already passed are dropped, not fired late.
                        if (entry.alarmDate.timeInMillis > Calendar.getInstance().timeInMillis) {
                            try {
                                CommonUtils.cancelAlarm(entry.rowId, context)
                                val intent = Intent(context, AlarmReceiver::class.java)
                                intent.putExtra("alarm_id", entry.rowId)
                                val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                                // The request code is the row id, so each entry has its own
                                // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras of
                                // an existing one.
                                val sender = PendingIntent.getBroadcast(context, entry.rowId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                                // Setting an alarm with an equal PendingIntent replaces the
                                // earlier one, so repeated broadcasts do not stack alarms.
                                am.set(AlarmManager.RTC_WAKEUP, entry.alarmDate.timeInMillis, sender)
                            } catch(e: Exception) {
                                // entries that cannot be scheduled are skipped
                            }
                        }
                    }
                }

            }
        }
    }

}

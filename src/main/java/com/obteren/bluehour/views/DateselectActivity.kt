/*
 * Shows a date picker dialog and, when launched for a widget, stores the chosen day for that
 * widget and redraws it. onCreate reads the launching intent first, because it needs the widget id
 * to pick the dialog theme. OK saves midnight of the picked day and the current time as the change
 * time. Today saves midnight of today. Both then call BlueHourWidget.updateWidget. Every button
 * and a cancel finish the activity, so it lives only as long as the dialog. Without the "widget"
 * flag the dialog still works but saves nothing.
 */
package com.obteren.bluehour.views

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.DatePicker
import com.obteren.bluehour.R
import com.obteren.bluehour.widget.BlueHourWidget
import java.util.Calendar
import unnamed.BlueHourWidgetPrefs.instance as BlueHourWidgetPrefs
import unnamed.CommonUtils
import unnamed.PreferenceSettings.INSTANCE as PreferenceSettings

class DateselectActivity : Activity() {

    var datePicker: DatePicker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The locale is applied before super.onCreate and inflation, so the dialog strings use the
        // chosen language.
        CommonUtils.setAppLocale(PreferenceSettings.getLanguage(this), baseContext)

        val arguments = intent.extras
        var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID
        if (arguments != null && arguments.getBoolean("widget", false)) {
            widgetId = arguments.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        }
        // The widget flag is set, but no valid id came with it, so there is no widget to update
        // and the activity closes at once.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID && arguments != null && arguments.getBoolean("widget")) {
            finish()
            return
        }
        val theme = PreferenceSettings.getDialogTheme(BlueHourWidgetPrefs.getTheme(this, widgetId))
        // The theme must be set before super.onCreate so the dialog picks it up. When no widget id
        // was given, getTheme receives INVALID_APPWIDGET_ID.
        setTheme(theme)
        super.onCreate(savedInstanceState)
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.activity_dateselect, null)
        val widget = arguments?.getBoolean("widget")
        // Inside the anonymous listeners, this means the listener, so the activity and the widget
        // id are captured here.
        val that = this
        val wid = widgetId
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.Select_Date))
            .setView(view)
            .setOnCancelListener(object : DialogInterface.OnCancelListener {
                override fun onCancel(dialog: DialogInterface?) {
                    finish()
                }
            })
            .setPositiveButton(getString(R.string.OK), object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // The picker is looked up through the dialog when OK is clicked and is kept in
                    // the datePicker field.
                    datePicker = (dialog as AlertDialog).findViewById(R.id.datePicker1)
                    datePicker?.let { picker ->
                        val cal = Calendar.getInstance()
                        // The time fields are zeroed first, so the saved value is 00:00:00.000 of
                        // the picked day in the default time zone.
                        cal.set(Calendar.HOUR_OF_DAY, 0)
                        cal.set(Calendar.MINUTE, 0)
                        cal.set(Calendar.SECOND, 0)
                        cal.set(Calendar.MILLISECOND, 0)
                        cal.set(Calendar.DAY_OF_MONTH, picker.dayOfMonth)
                        cal.set(Calendar.MONTH, picker.month)
                        cal.set(Calendar.YEAR, picker.year)
                        if(widget == true) {
                            BlueHourWidgetPrefs.saveDate(that, wid, cal)
                            // Only OK records the change time. Today saves the date alone.
                            BlueHourWidgetPrefs.saveDateChanged(that, wid, Calendar.getInstance())
                            val appWidgetManager = AppWidgetManager.getInstance(that)
                            BlueHourWidget.updateWidget(that, appWidgetManager, wid)
                        }
                        finish()
                    }
                }
            })
            .setNegativeButton(getString(R.string.Cancel), object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    finish()
                }
            })
            .setNeutralButton(getString(R.string.Today), object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    val cal = Calendar.getInstance()
                    cal.set(Calendar.HOUR_OF_DAY, 0)
                    cal.set(Calendar.MINUTE, 0)
                    cal.set(Calendar.SECOND, 0)
                    cal.set(Calendar.MILLISECOND, 0)
                    if(widget == true) {
                        BlueHourWidgetPrefs.saveDate(that, wid, cal)
                        val appWidgetManager = AppWidgetManager.getInstance(that)
                        BlueHourWidget.updateWidget(that, appWidgetManager, wid)
                    }
                    // Only the Today path sets RESULT_OK before finishing.
                    setResult(Activity.RESULT_OK, null)
                    finish()
                }
            }).create().show()
    }

    override fun onStart() {
        super.onStart()
        setVisible(true)
    }
}

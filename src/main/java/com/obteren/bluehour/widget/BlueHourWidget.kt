/*
 * Renders a home-screen widget that shows the selected date, a background and, for a named
 * location, the times returned by SunCalculator and SolarTime for that location and date. Each
 * widget instance keeps its own settings in BlueHourWidgetPrefs, keyed by its widget id, and
 * onDeleted removes them. Both onUpdate (through updateWidget) and onAppWidgetOptionsChanged
 * follow the same order: read the widget's minimum height, let chooseLayout pick a RemoteViews
 * layout from theme, height tier and font family, then let fillViews fill a fresh copy and push
 * it. Besides filling text, fillViews attaches click PendingIntents, schedules a one-shot alarm
 * for just after the next midnight, and applies the user's language and time-format settings.
 */
package com.obteren.bluehour.widget

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.obteren.bluehour.MainActivity
import com.obteren.bluehour.R
import com.obteren.bluehour.data.LocationEntry
import com.obteren.bluehour.views.DateselectActivity
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import unnamed.BlueHourDatabase
import unnamed.BlueHourWidgetPrefs.instance as BlueHourWidgetPrefs
import unnamed.CommonUtils
import unnamed.GeoLocation
import unnamed.PreferenceSettings.INSTANCE as PreferenceSettings
import unnamed.SolarTime
import unnamed.SunCalculator

/**
 * The rendering logic sits in the companion object, so it can be called without a provider
 * instance.
 */
open class BlueHourWidget : AppWidgetProvider() {

    /**
     * A null id array redraws nothing; each id is handled on its own, and updateWidget returns
     * early when context or manager is null.
     */
    override fun onUpdate(context: Context?, manager: AppWidgetManager?, appWidgetIds: IntArray?) {
        appWidgetIds?.forEach { id -> updateWidget(context, manager, id) }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun onAppWidgetOptionsChanged(context: Context?, manager: AppWidgetManager?, appWidgetId: Int, newOptions: Bundle?) {
        if (context == null || manager == null) return
        // getInt yields 0 when the option is absent, which gives size tier 1 and therefore a 4x2
        // layout.
        val minHeight = manager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
        manager.updateAppWidget(appWidgetId, chooseLayout(context, minHeight, appWidgetId))
        super.onAppWidgetOptionsChanged(context, manager, appWidgetId, newOptions)
        fillViews(context, chooseLayout(context, minHeight, appWidgetId), appWidgetId, manager)
    }

    /**
     * Clears all thirteen per-widget settings for each removed id, so a later widget that reuses
     * an id starts from the defaults.
     */
    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        appWidgetIds?.forEach { id ->
            BlueHourWidgetPrefs.removeLocation(context, id)
            BlueHourWidgetPrefs.removeDate(context, id)
            BlueHourWidgetPrefs.removeDateChanged(context, id)
            BlueHourWidgetPrefs.removeBackground(context, id)
            BlueHourWidgetPrefs.removeAzimuth(context, id)
            BlueHourWidgetPrefs.removeSolarNoon(context, id)
            BlueHourWidgetPrefs.removeSun(context, id)
            BlueHourWidgetPrefs.removeGoldenHour(context, id)
            BlueHourWidgetPrefs.removeBlueHour(context, id)
            BlueHourWidgetPrefs.removeCivilTwilight(context, id)
            BlueHourWidgetPrefs.removeNauticalTwilight(context, id)
            BlueHourWidgetPrefs.removeAstronomicalTwilight(context, id)
            BlueHourWidgetPrefs.removeTheme(context, id)
        }
    }

    override fun onEnabled(context: Context?) {}
    override fun onDisabled(context: Context?) {}

    companion object {
        @JvmStatic
        fun onSizeChanged(appWidgetId: Int) {

        }

        /**
         * Maps the minimum height in dp to a tier from 1 to 4; for example, 200 gives 3 and 250
         * gives 4. chooseLayout only checks for a tier above 3.
         */
        fun sizeTier(minHeight: Int): Int = when {
            minHeight >= 250 -> 4
            minHeight >= 180 -> 3
            minHeight >= 110 -> 2
            else -> 1
        }

        /**
         * Theme 0 selects the light layout set and any other value the dark set. A height of 250
         * dp or more picks 4x4, otherwise 4x2. The font families "sans-serif-light" and
         * "sans-serif-condensed" pick their own variants, and any other value picks the plain one.
         * Example: theme 1, height 180, condensed font gives tier 3, so the result is
         * blue_hour_widget_dark_4x2_condensed.
         */
        private fun chooseLayout(context: Context, minHeight: Int, appWidgetId: Int): RemoteViews =
                if (BlueHourWidgetPrefs.getTheme(context, appWidgetId) == 0)
                    if (sizeTier(minHeight) > 3)
                        if (PreferenceSettings.getFontFamily(context) == "sans-serif-light")
                            RemoteViews(context.packageName, R.layout.blue_hour_widget_4x4_light)
                        else if (PreferenceSettings.getFontFamily(context) == "sans-serif-condensed")
                            RemoteViews(context.packageName, R.layout.blue_hour_widget_4x4_condensed)
                        else
                            RemoteViews(context.packageName, R.layout.blue_hour_widget_4x4)
                    else if (PreferenceSettings.getFontFamily(context) == "sans-serif-light")
                        RemoteViews(context.packageName, R.layout.blue_hour_widget_4x2_light)
                    else if (PreferenceSettings.getFontFamily(context) == "sans-serif-condensed")
                        RemoteViews(context.packageName, R.layout.blue_hour_widget_4x2_condensed)
                    else
                        RemoteViews(context.packageName, R.layout.blue_hour_widget_4x2)
                else
                    if(sizeTier(minHeight) > 3)
                        if (PreferenceSettings.getFontFamily(context) == "sans-serif-light")
                            RemoteViews(context.packageName, R.layout.blue_hour_widget_dark_4x4_light)
                        else if (PreferenceSettings.getFontFamily(context) == "sans-serif-condensed")
                            RemoteViews(context.packageName, R.layout.blue_hour_widget_dark_4x4_condensed)
                        else
                            RemoteViews(context.packageName, R.layout.blue_hour_widget_dark_4x4)
                    else
                        if (PreferenceSettings.getFontFamily(context) == "sans-serif-light")
                            RemoteViews(context.packageName, R.layout.blue_hour_widget_dark_4x2_light)
                        else if (PreferenceSettings.getFontFamily(context) == "sans-serif-condensed")
                            RemoteViews(context.packageName, R.layout.blue_hour_widget_dark_4x2_condensed)
                        else
                            RemoteViews(context.packageName, R.layout.blue_hour_widget_dark_4x2)

        @SuppressLint("NewApi")
        fun updateWidget(context: Context?, manager: AppWidgetManager?, appWidgetId: Int) {
            if (context == null || manager == null) return
            val minHeight = manager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
            manager.updateAppWidget(appWidgetId, chooseLayout(context, minHeight, appWidgetId))
            fillViews(context, chooseLayout(context, minHeight, appWidgetId), appWidgetId, manager)
        }

        @SuppressLint("WrongConstant", "SimpleDateFormat")
        @Suppress("LocalVariableName", "DEPRECATION")
        private fun fillViews(context: Context, views: RemoteViews, appWidgetId: Int, manager: AppWidgetManager) {

            val dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT)
            // With no stored date, the widget shows the current moment.
            var date = BlueHourWidgetPrefs.getDate(context, appWidgetId) ?: Date()
            val c_now = Calendar.getInstance()

            // Fall back to today when both the selected date and the date of its change are outdated
            val c_sel = Calendar.getInstance()
            c_sel.time = date
            // Today replaces the stored date only when both the selected date and the time it was
            // changed pass CommonUtils.isBeforeAt5am against now. If either check fails, the
            // stored date is kept.
            if (CommonUtils.isBeforeAt5am(c_sel, c_now)) {
                val c_change = Calendar.getInstance()
                c_change.time = BlueHourWidgetPrefs.getDateChanged(context, appWidgetId)
                if (CommonUtils.isBeforeAt5am(c_change, c_now)) {
                    date = Date()
                }
            }

            // This text is set even when the location has no name; for a named location it is
            // written again further down with the same short format.
            views.setTextViewText(R.id.tvDate, dateFormatter.format(date))

            /* Background */
            val background: Int = if (BlueHourWidgetPrefs.getTheme(context, appWidgetId) == 0) {
                // Background levels 1 to 10 map to the matching drawable. Any other stored value,
                // including 0, falls back to card_background_0 in both themes.
                when (BlueHourWidgetPrefs.getBackground(context, appWidgetId)) {
                    1 -> R.drawable.card_background_10
                    2 -> R.drawable.card_background_20
                    3 -> R.drawable.card_background_30
                    4 -> R.drawable.card_background_40
                    5 -> R.drawable.card_background_50
                    6 -> R.drawable.card_background_60
                    7 -> R.drawable.card_background_70
                    8 -> R.drawable.card_background_80
                    9 -> R.drawable.card_background_90
                    10 -> R.drawable.card_background_100
                    else -> R.drawable.card_background_0
                }
            } else {
                when (BlueHourWidgetPrefs.getBackground(context, appWidgetId)) {
                    1 -> R.drawable.card_background_dark_10
                    2 -> R.drawable.card_background_dark_20
                    3 -> R.drawable.card_background_dark_30
                    4 -> R.drawable.card_background_dark_40
                    5 -> R.drawable.card_background_dark_50
                    6 -> R.drawable.card_background_dark_60
                    7 -> R.drawable.card_background_dark_70
                    8 -> R.drawable.card_background_dark_80
                    9 -> R.drawable.card_background_dark_90
                    10 -> R.drawable.card_background_dark_100
                    else -> R.drawable.card_background_0
                }
            }
            views.setImageViewResource(R.id.backgroundImage, background)


            /* Click listeners */
            var intent = Intent(context, MainActivity::class.java)
            intent.action = Intent.ACTION_MAIN
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            // Using the widget id as the request code gives each widget its own PendingIntent for
            // each target, and FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
            views.setOnClickPendingIntent(R.id.imageView1, PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT))

            intent = Intent(context, BlueHourWidgetConfigureActivity::class.java)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            views.setOnClickPendingIntent(R.id.ivSettings, PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT))

            // The database is open only while LocationEntry is built; every later read of model
            // happens after close().
            val db = BlueHourDatabase.getInstance(context, SQLiteDatabase.CREATE_IF_NECESSARY)
            db.open()
            var location = BlueHourWidgetPrefs.getLocation(context, appWidgetId)
            val model = LocationEntry(location, context, db)
            db.close()

            // Without a name, only the date, the background and the two click targets above are
            // set before the final updateAppWidget.
            if(model.hasName()) {
                intent = Intent(context, DateselectActivity::class.java)
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                intent.putExtra("widget", true)
                views.setOnClickPendingIntent(R.id.btnChangeDate, PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT))

                // Tapping the location area starts BlueHourWidgetUpdateService for this widget and
                // passes model.isCurrentPosition as the "gps" extra.
                intent = Intent(context, BlueHourWidgetUpdateService::class.java)
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                intent.putExtra("gps", model.isCurrentPosition)
                views.setOnClickPendingIntent(R.id.llLocationView, PendingIntent.getService(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT))


                /* Alarm */
                val alarmTime = Calendar.getInstance()

                // The day is added before the fields are zeroed, so the result is always the next
                // calendar day at 00:00:01 in the default time zone. Example: from 22:15 today,
                // the alarm fires at 00:00:01 tomorrow.
                alarmTime.add(Calendar.DAY_OF_YEAR, 1)
                alarmTime.set(Calendar.HOUR_OF_DAY, 0)
                alarmTime.set(Calendar.MINUTE, 0)
                alarmTime.set(Calendar.SECOND, 1)
                alarmTime.set(Calendar.MILLISECOND, 0)

                intent = Intent(context, BlueHourWidgetAlarmService::class.java)
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // Because the request code and component are the same each time, a new set()
                // replaces this widget's earlier alarm instead of adding another one.
                val pendingIntent = PendingIntent.getService(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                if (alarmMgr != null) {
                    alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmTime.timeInMillis, pendingIntent)
                }


                /* Formatter */
                val dateformatShort = DateFormat.getDateInstance(DateFormat.SHORT)
                val dateformat: DateFormat
                val dateformatWeekday: DateFormat
                val timeFormat: DateFormat
                // Only when the chosen language differs from the first entry of Languages_Values
                // is an explicit Locale built for every formatter; otherwise the default locale is
                // used. A time-format setting of 12 gives "hh:mm a", 24 gives "HH:mm", and any
                // other value gives the locale's short time style.
                if(PreferenceSettings.getLanguage(context) != (context.resources.getStringArray(R.array.Languages_Values)[0])) {
                    dateformat = DateFormat.getDateInstance(DateFormat.LONG, Locale(PreferenceSettings.getLanguage(context)))
                    dateformatWeekday = DateFormat.getDateInstance(DateFormat.SHORT, Locale(PreferenceSettings.getLanguage(context)))
                    timeFormat = if(PreferenceSettings.getTimeFormat(context) == 12)
                        SimpleDateFormat("hh:mm a",Locale(PreferenceSettings.getLanguage(context)))
                    else if(PreferenceSettings.getTimeFormat(context) == 24)
                        // "HH" prints midnight as 00:00, as in the default branch.
                        SimpleDateFormat("HH:mm", Locale(PreferenceSettings.getLanguage(context)))
                    else
                        DateFormat.getTimeInstance(DateFormat.SHORT, Locale(PreferenceSettings.getLanguage(context)))
                } else {
                    dateformat = DateFormat.getDateInstance(DateFormat.LONG)
                    dateformatWeekday = DateFormat.getDateInstance(DateFormat.SHORT)
                    timeFormat = if(PreferenceSettings.getTimeFormat(context) == 12)
                        SimpleDateFormat("hh:mm a")
                    else if(PreferenceSettings.getTimeFormat(context) == 24)
                        SimpleDateFormat("HH:mm")
                    else
                        DateFormat.getTimeInstance(DateFormat.SHORT)
                }
                // The device zone is used when the entry follows the current zone or has an empty
                // zone id; otherwise the stored id is looked up, and Java's TimeZone turns an
                // unknown id into GMT.
                val timezone = if(model.isCurrentTimezone || (!model.isCurrentTimezone && model.timezone == "")) TimeZone.getDefault() else TimeZone.getTimeZone(model.timezone)
                dateformat.timeZone = timezone
                dateformatWeekday.timeZone = timezone
                timeFormat.timeZone = timezone
                // Prints the zone's short name in the default locale, for the footer text.
                val formatTimezone = SimpleDateFormat("z")
                formatTimezone.timeZone = timezone


                views.setTextViewText(R.id.tvLocation, model.name)
                // dateformatShort keeps the default zone, so this shows the stored date as seen on
                // the device, not in the location's zone.
                views.setTextViewText(R.id.tvDate, dateformatShort.format(date))
                var sunrise: Calendar? = null
                var sunset: Calendar? = null
                var goldenHourRise: Calendar? = null
                var goldenHourSet: Calendar? = null
                var blueHourRise: Calendar? = null
                var blueHourSet: Calendar? = null
                val coordinates = GeoLocation(model.latitude, model.longitude)
                val calculator = SunCalculator(coordinates, timezone)
                // Day, month and year are taken from date as formatted in the default zone, then
                // set on a calendar in the location's zone at 04:00:00.000. "MM" gives 1 to 12
                // while Calendar.MONTH starts at 0, so "03" becomes 2.
                val calendar = Calendar.getInstance(timezone)
                calendar.set(Calendar.DAY_OF_MONTH, SimpleDateFormat("dd").format(date).toInt())
                calendar.set(Calendar.MONTH, SimpleDateFormat("MM").format(date).toInt() - 1)
                calendar.set(Calendar.YEAR, SimpleDateFormat("yyyy").format(date).toInt())
                calendar.set(Calendar.HOUR_OF_DAY, 4)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)

                // Each section is calculated only when its flag equals 1; otherwise its row is set
                // to GONE.
                if(BlueHourWidgetPrefs.getSun(context, appWidgetId) == 1) {
                    sunrise = calculator.getSunrise(calendar)
                    sunset = calculator.getSunset(calendar)
                    views.setViewVisibility(R.id.llSunData, View.VISIBLE)
                } else {
                    views.setViewVisibility(R.id.llSunData, View.GONE)
                }

                if(BlueHourWidgetPrefs.getGoldenHour(context, appWidgetId) == 1) {
                    goldenHourRise = calculator.getGoldenHourDawnEnd(calendar)
                    goldenHourSet = calculator.getGoldenHourDuskStart(calendar)
                    views.setViewVisibility(R.id.llGoldenHourData, View.VISIBLE)
                } else {
                    views.setViewVisibility(R.id.llGoldenHourData, View.GONE)
                }

                // Blue hour needs sunrise and sunset even when the sun row is hidden, because its
                // ranges are measured from them. In that case the hidden tvSunrise and tvSunset
                // still get their text.
                if(BlueHourWidgetPrefs.getBlueHour(context, appWidgetId) == 1) {
                    if(sunrise == null)
                        sunrise = calculator.getSunrise(calendar)
                    if(sunset == null)
                        sunset = calculator.getSunset(calendar)
                    blueHourRise = calculator.getBlueHourDawnStart(calendar)
                    blueHourSet = calculator.getBlueHourDuskEnd(calendar)
                    views.setViewVisibility(R.id.llBlueHourData, View.VISIBLE)
                } else {
                    views.setViewVisibility(R.id.llBlueHourData, View.GONE)
                }

                // Any exception stops filling the remaining fields, but the final updateAppWidget
                // below still runs with whatever was set so far.
                try {
                    if (sunrise != null) {
                        var formatSunrise = ""
                        // When the azimuth flag is anything other than 0, the At_Degree string
                        // with calculator.getAzimuth is appended after the time.
                        if (BlueHourWidgetPrefs.getAzimuth(context, appWidgetId) == 0)
                            formatSunrise = timeFormat.format(sunrise.time)
                        else {
                            formatSunrise = timeFormat.format(sunrise.time)
                            formatSunrise += " " + String.format(context.getString(R.string.At_Degree), calculator.getAzimuth(sunrise).toString())
                        }
                        // When the event falls on a different calendar date in the location's zone
                        // than the selected date, that date is added on a second line.
                        views.setTextViewText(R.id.tvSunrise, if(CommonUtils.isSameDateInZone(sunrise, timezone, date)) formatSunrise else formatSunrise + "\n(" + dateformatWeekday.format(sunrise.time) + ")")
                    } else {
                        views.setTextViewText(R.id.tvSunrise, context.resources.getString(R.string.Calculation_Error))
                    }
                    if (sunset != null) {
                        var formatSunset = ""
                        if (BlueHourWidgetPrefs.getAzimuth(context, appWidgetId) == 0)
                            formatSunset = timeFormat.format(sunset.time)
                        else {
                            formatSunset = timeFormat.format(sunset.time)
                            formatSunset += " " + String.format(context.getString(R.string.At_Degree), calculator.getAzimuth(sunset).toString())
                        }
                        views.setTextViewText(R.id.tvSunset, if(CommonUtils.isSameDateInZone(sunset, timezone, date)) formatSunset else formatSunset + "\n(" + dateformatWeekday.format(sunset.time) + ")")
                    } else {
                        views.setTextViewText(R.id.tvSunset, context.resources.getString(R.string.Calculation_Error))
                    }
                    // Solar noon is shown only when both the sun and solar-noon flags are 1 and
                    // both sunrise and sunset were calculated; every other case hides it.
                    if (BlueHourWidgetPrefs.getSun(context, appWidgetId) == 1 && BlueHourWidgetPrefs.getSolarNoon(context, appWidgetId) == 1) {
                        if (sunrise != null && sunset != null) {
                            val minutesOfDay = SolarTime.getSolarMinutes(model.longitude, date, timezone).toInt()
                            // Splits the minutes into hours and minutes; for example, 731 gives 12
                            // hours and 11 minutes.
                            val hours = minutesOfDay / 60
                            val min = minutesOfDay - hours * 60
                            calendar.set(Calendar.HOUR_OF_DAY, hours)
                            calendar.set(Calendar.MINUTE, min)
                            calendar.set(Calendar.SECOND, 0)
                            val offsetHours: Double = (timezone.getOffset(calendar[Calendar.ERA], calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH] + 1, calendar[Calendar.DAY_OF_WEEK], calendar[Calendar.MILLISECOND])).toDouble() / (1000 * 60 * 60)
                            calendar.add(Calendar.HOUR_OF_DAY, offsetHours.toInt())
                            calendar.add(Calendar.MINUTE, ((offsetHours - offsetHours.toInt()) * 60).toInt())
                            val solarNoonTitle = String.format(context.resources.getString(R.string.Solar_Noon), timeFormat.format(calendar.time))
                            views.setTextViewText(R.id.tvSolarNoon, solarNoonTitle)
                            views.setViewVisibility(R.id.tvSolarNoon, View.VISIBLE)
                        } else {
                            views.setViewVisibility(R.id.tvSolarNoon, View.GONE)
                        }
                    } else {
                        views.setViewVisibility(R.id.tvSolarNoon, View.GONE)
                    }
                    if (goldenHourRise != null) {
                        var riseTitle = String.format(context.resources.getString(R.string.Until), timeFormat.format(goldenHourRise.time))
                        if(!CommonUtils.isSameDateInZone(goldenHourRise, timezone, date))
                            riseTitle += "\n(" + dateformatWeekday.format(goldenHourRise.time) + ")"
                        views.setTextViewText(R.id.tvGoldenHourRise, riseTitle)
                    } else {
                        views.setTextViewText(R.id.tvGoldenHourRise, context.resources.getString(R.string.Calculation_Error))
                    }

                    if (goldenHourSet != null) {
                        var setTitle = String.format(context.resources.getString(R.string.From), timeFormat.format(goldenHourSet.time))
                        if(!CommonUtils.isSameDateInZone(goldenHourSet, timezone, date))
                            setTitle += "\n(" + dateformatWeekday.format(goldenHourSet.time) + ")"
                        views.setTextViewText(R.id.tvGoldenHourSet, setTitle)
                    } else {
                        views.setTextViewText(R.id.tvGoldenHourSet, context.resources.getString(R.string.Calculation_Error))
                    }

                    if (blueHourRise != null) {
                        // The morning range runs from blueHourRise to one third of the way toward
                        // sunrise. Example: 05:30 to a 06:30 sunrise is 60 minutes, so a third is
                        // 20 and the text reads "05:30 - 05:50". Integer division rounds down, so
                        // 62 minutes also gives 20. Without a sunrise, the end is shown as "?".
                        val blueHourStart = blueHourRise.clone() as Calendar
                        val value = if (sunrise != null) sunrise.time.time - blueHourRise.time.time else 0L
                        if (sunrise != null) {
                            blueHourStart.add(Calendar.MINUTE, (value / 1000 / 60 / 3).toString().toInt())
                        }
                        val blueHourTime = if (sunrise != null) timeFormat.format(blueHourRise.time) + " - " + timeFormat.format(blueHourStart.time) else timeFormat.format(blueHourRise.time) + " - ?"
                        views.setTextViewText(R.id.tvBlueHourRise, blueHourTime)
                        if (!CommonUtils.isSameDateInZone(blueHourRise, timezone, date))
                            views.setTextViewText(R.id.tvBlueHourRise, blueHourTime + "\n(" + dateformatWeekday.format(blueHourRise.time) + ")")
                    } else {
                        views.setTextViewText(R.id.tvBlueHourRise, context.resources.getString(R.string.Calculation_Error))
                    }
                    if (blueHourSet != null) {
                        // The evening range ends at blueHourSet and starts one third of the way
                        // back toward sunset. Example: sunset 19:00 and blueHourSet 20:00 give -60
                        // minutes, a third of that is -20, and the text reads "19:40 - 20:00". The
                        // date check below uses this start time.
                        val blueHourStart = blueHourSet.clone() as Calendar
                        val value = if (sunset != null) sunset.time.time - blueHourSet.time.time else 0L
                        if (sunset != null) {
                            blueHourStart.add(Calendar.MINUTE, (value / 1000 / 60 / 3).toString().toInt())
                        }
                        val blueHourTitle: String = if (sunset != null) {
                            timeFormat.format(blueHourStart.time) + " - " + timeFormat.format(blueHourSet.time)
                        } else "? - " + timeFormat.format(blueHourSet.time)
                        views.setTextViewText(R.id.tvBlueHourSet, blueHourTitle)
                        if (!CommonUtils.isSameDateInZone(blueHourStart, timezone, date))
                            views.setTextViewText(R.id.tvBlueHourSet, blueHourTitle + "\n(" + dateformatWeekday.format(blueHourStart.time) + ")")
                    } else {
                        views.setTextViewText(R.id.tvBlueHourSet, context.resources.getString(R.string.Calculation_Error))
                    }

                    // The zone name comes from calendar.time, which is the 04:00 instant or, if
                    // solar noon was shown, the adjusted solar-noon instant. This decides whether
                    // a daylight-saving name is shown.
                    val infoTimezoneText = String.format(context.getString(R.string.Data_In_Timezone_Widget), formatTimezone.format(calendar.time))

                    views.setTextViewText(R.id.tvTimezone, infoTimezoneText)

                } catch (e: Exception) {
                    // calculation errors leave the remaining fields unchanged
                }

            }

            // This runs for every widget, with or without a named location and even after a caught
            // exception.
            manager.updateAppWidget(appWidgetId, views)
        }

    }
}

/*
 * Builds one horizontal row of a sun-time forecast for a single date and location. The constructor
 * inflates the row layout, shows the date without its year, and starts a SunTimesTask. That task
 * receives its inputs through setters before execute(), computes sunrise, sunset, golden-hour and
 * blue-hour times off the main thread into its own fields, and writes them into the row's text
 * views in onPostExecute. An empty zone string means the device default zone, both here and in the
 * task. applyRowColor is independent of the calculation and only recolours the row's seven text
 * views.
 */
package com.obteren.bluehour.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.os.AsyncTask
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.obteren.bluehour.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import unnamed.CommonUtils
import unnamed.GeoLocation
import unnamed.PreferenceSettings.INSTANCE as PreferenceSettings
import unnamed.ResourceIds
import unnamed.SunCalculator

@SuppressLint("SimpleDateFormat")
class ForecastRowView(private val ctx: Context, cCal: Calendar, timezone: String, private val latitude: Double, private val longitude: Double) : LinearLayout(ctx, null) {
    /**
     * The row's date at 04:00:00.000 in the row's zone. It is used both for the date label and as
     * the task's input.
     */
    private val calendar: Calendar

    init {

        this.orientation = HORIZONTAL

        val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The layout is attached to this view, so every later findViewById in this class finds its
        // views inside this row.
        inflater.inflate(R.layout.view_forecast, this, true)

        this.calendar = if (timezone != "")
            Calendar.getInstance(TimeZone.getTimeZone(timezone))
        else
            Calendar.getInstance(TimeZone.getDefault())

        // Only the year, month and day are copied, read in cCal's own zone, so the time of day and
        // zone of cCal do not carry over.
        this.calendar.set(Calendar.DAY_OF_MONTH, cCal.get(Calendar.DAY_OF_MONTH))
        this.calendar.set(Calendar.MONTH, cCal.get(Calendar.MONTH))
        this.calendar.set(Calendar.YEAR, cCal.get(Calendar.YEAR))
        this.calendar.set(Calendar.HOUR_OF_DAY, 4)
        this.calendar.set(Calendar.MINUTE, 0)
        this.calendar.set(Calendar.SECOND, 0)
        this.calendar.set(Calendar.MILLISECOND, 0)

        val tvDay: TextView = findViewById(ResourceIds.tvDay)

        val df: SimpleDateFormat
        // set locale specific DateFormat
        if (PreferenceSettings.getLanguage(context) != resources.getStringArray(R.array.Languages_Values)[0]) {
            // set locale specific DateFormat to current language
            df = DateFormat.getDateInstance(DateFormat.SHORT, Locale(PreferenceSettings.getLanguage(context))) as SimpleDateFormat
        } else {
            df = DateFormat.getDateInstance(DateFormat.SHORT) as SimpleDateFormat// set default locale
        }

        var pattern = df.toLocalizedPattern() // shows '27/03/2015'
        // The year and an adjacent separator are removed. For "dd/MM/yyyy" the regex matches "/yy"
        // and then "yy", which leaves "dd/MM". For "M/d/yy" it leaves "M/d".
        pattern = pattern.replace("(/|-)?[Yy].?".toRegex(), "") // removes the year information from the pattern
        val locDf = SimpleDateFormat(pattern)
        // The formatter uses the row's zone, so the 04:00 instant is printed as the same date that
        // was set on the calendar.
        locDf.timeZone = this.calendar.timeZone

        tvDay.text = locDf.format(this.calendar.timeInMillis)

        // Every row starts its own calculation as soon as it is constructed.
        startCalculation(timezone)
    }

    // calculates the sun times of this row in the background and shows them when done
    fun startCalculation(timezone: String) {
        // start new thread
        val t = SunTimesTask()
        // All setters must run before execute(), because doInBackground reads these fields. The
        // language pair decides which locale the task's formats use, in the same way as in the
        // constructor.
        t.setLanguage(PreferenceSettings.getLanguage(context))
        t.setDefaultLanguage(resources.getStringArray(R.array.Languages_Values)[0])
        t.setTimezone(timezone)
        t.setLatitude(latitude)
        t.setLongitude(longitude)
        // The task receives this row's calendar object, but replaces its own reference with a
        // freshly built calendar before computing, so the row's calendar is not changed by the
        // task.
        t.setCalendar(calendar)

        // doInBackground runs on a worker thread, and onPostExecute then runs on the main thread,
        // where the views may be touched.
        t.execute()
    }

    /**
     * A rowId of 0 selects the forecast_row1 theme attribute, and any other value selects
     * forecast_row2. This allows consecutive rows to alternate colours.
     */
    fun applyRowColor(rowId: Int) {

        //Transform attribute into a color integer:
        val attrs: TypedArray
        attrs = if (rowId == 0)
            ctx.obtainStyledAttributes(intArrayOf(R.attr.forecast_row1)) ?: return
        else
            ctx.obtainStyledAttributes(intArrayOf(R.attr.forecast_row2)) ?: return
        // If the attribute does not resolve to a colour, the fallback 0 is used as the background
        // colour.
        val attributeColor = attrs.getColor(0, 0)

        val tvDay: TextView = findViewById(ResourceIds.tvDay)
        val tvSunrise: TextView = findViewById(ResourceIds.tvSunrise)
        val tvSunset: TextView = findViewById(ResourceIds.tvSunset)
        val tvBlueHourRise: TextView = findViewById(ResourceIds.tvBlueHourRise)
        val tvBlueHourSet: TextView = findViewById(ResourceIds.tvBlueHourSet)
        val tvGoldenHourRise: TextView = findViewById(ResourceIds.tvGoldenHourRise)
        val tvGoldenHourSet: TextView = findViewById(ResourceIds.tvGoldenHourSet)

        tvDay.setBackgroundColor(attributeColor)
        tvSunrise.setBackgroundColor(attributeColor)
        tvSunset.setBackgroundColor(attributeColor)
        tvBlueHourRise.setBackgroundColor(attributeColor)
        tvBlueHourSet.setBackgroundColor(attributeColor)
        tvGoldenHourRise.setBackgroundColor(attributeColor)
        tvGoldenHourSet.setBackgroundColor(attributeColor)
        // The TypedArray is recycled only after its colour has been read.
        attrs.recycle()
    }

    /**
     * This is an inner class, so it can reach the outer row's ctx, resources and findViewById when
     * it fills in the results.
     */
    private inner class SunTimesTask : AsyncTask<String, Void, String>() {
        private var latitude: Double = 0.toDouble()
        private var longitude: Double = 0.toDouble()
        /**
         * This is set through setCalendar and later replaced in doInBackground by a new calendar
         * at 04:00 on the same date in timeZone. onPostExecute compares each event's day against
         * it.
         */
        private var calendar: Calendar? = null
        private var language: String? = null
        private var defaultLanguage: String? = null
        private var dateLongFormat: DateFormat? = null
        private var dateShortFormat: DateFormat? = null
        private var timeFormat: DateFormat? = null
        private var timezone: String? = null
        private var timeZone: TimeZone? = null

        /**
         * These six result fields are written on the worker thread and read on the main thread.
         * Any field left null is shown as Calculation_Error.
         */
        private var sunRiseCalendar: Calendar? = null
        private var goldenRiseCalendar: Calendar? = null
        private var civilRiseCalendar: Calendar? = null
        private var sunSetCalendar: Calendar? = null
        private var goldenSetCalendar: Calendar? = null
        private var civilSetCalendar: Calendar? = null

        /**
         * The calculator is kept after doInBackground because onPostExecute also uses it for
         * azimuths.
         */
        private var st: SunCalculator? = null


        @SuppressLint("SimpleDateFormat")
        override fun doInBackground(vararg urls: String): String {

            // Any exception ends the remaining steps silently. Results assigned before that point
            // keep their values, and the rest stay null.
            try {
                if (language != defaultLanguage) {
                    dateLongFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale(language))
                    dateShortFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale(language))
                    timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale(language))
                } else {
                    dateLongFormat = DateFormat.getDateInstance(DateFormat.LONG)
                    dateShortFormat = DateFormat.getDateInstance(DateFormat.SHORT)
                    timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
                }

                timeZone = if (timezone == "") {
                    TimeZone.getDefault()
                } else {
                    TimeZone.getTimeZone(timezone)
                }

                // All three formats print in the row's zone, so the times and dates match the
                // location's local clock.
                dateLongFormat!!.timeZone = timeZone
                dateShortFormat!!.timeZone = timeZone
                timeFormat!!.timeZone = timeZone

                val tzFormat = SimpleDateFormat("z")
                tzFormat.timeZone = timeZone

                val geoPosition = GeoLocation(latitude, longitude)

                st = SunCalculator(geoPosition, timeZone!!)
                // The date is rebuilt at 04:00 in the task's zone from the received calendar's
                // year, month and day fields.
                val temp = Calendar.getInstance(timeZone!!)
                temp.set(Calendar.DAY_OF_MONTH, this.calendar!!.get(Calendar.DAY_OF_MONTH))
                temp.set(Calendar.MONTH, this.calendar!!.get(Calendar.MONTH))
                temp.set(Calendar.YEAR, this.calendar!!.get(Calendar.YEAR))
                temp.set(Calendar.HOUR_OF_DAY, 4)
                temp.set(Calendar.MINUTE, 0)
                temp.set(Calendar.SECOND, 0)
                temp.set(Calendar.MILLISECOND, 0)
                this.calendar = temp

                // sun rise time
                val sunRiseTimes = st!!.getDawnTimes(this.calendar!!)
                sunRiseCalendar = if (sunRiseTimes != null && sunRiseTimes.size > 0) {
                    sunRiseTimes[0]
                } else {
                    st!!.getSunrise(this.calendar!!)
                }

                // golden hour rise time
                goldenRiseCalendar = if (sunRiseTimes != null && sunRiseTimes.size > 1) {
                    sunRiseTimes[1]
                } else {
                    st!!.getGoldenHourDawnEnd(this.calendar!!)
                }

                // blue hour rise time
                civilRiseCalendar = if (sunRiseTimes != null && sunRiseTimes.size > 2) {
                    sunRiseTimes[2]
                } else {
                    st!!.getBlueHourDawnStart(this.calendar!!)
                }

                // sun set time
                val sunSetTimes = st!!.getDuskTimes(this.calendar!!)
                sunSetCalendar = if (sunSetTimes != null && sunSetTimes.size > 0) {
                    sunSetTimes[0]
                } else {
                    st!!.getSunset(this.calendar!!)
                }

                // golden hour set time
                goldenSetCalendar = if (sunSetTimes != null && sunSetTimes.size > 1) {
                    sunSetTimes[1]
                } else {
                    st!!.getGoldenHourDuskStart(this.calendar!!)
                }

                // blue hour set time
                civilSetCalendar = if (sunSetTimes != null && sunSetTimes.size > 2) {
                    sunSetTimes[2]
                } else {
                    st!!.getBlueHourDuskEnd(this.calendar!!)
                }
            } catch (e: Exception) {
            }

            // onPostExecute ignores this result and reads the fields instead.
            return ""
        }

        /**
         * This runs on the main thread. If timeFormat is still null here, the first !! throws and
         * the catch leaves the remaining views unchanged.
         */
        public override fun onPostExecute(result: String) {

            val sunR = sunRiseCalendar

            val sunS = sunSetCalendar

            val goldenR = goldenRiseCalendar

            val goldenS = goldenSetCalendar

            val blueR = civilRiseCalendar

            val blueS = civilSetCalendar

            try {
                // apply the calculated times to the text views
                if (sunR != null) {
                    val tvSunrise: TextView = this@ForecastRowView.findViewById(ResourceIds.tvSunrise)
                    // The text is the local time followed by At_Degree filled with the sun's
                    // azimuth at that moment.
                    tvSunrise.text = timeFormat!!.format(sunR.time) + " " + String.format(ctx.getString(R.string.At_Degree), st!!.getAzimuth(sunR).toString())

                    // When the event falls on a different day than the row's date, the short date
                    // is added on a second line, for example a time that falls after midnight.
                    if (!CommonUtils.isSameDay(sunR, this.calendar!!)) {
                        val tvSunrise1: TextView = this@ForecastRowView.findViewById(ResourceIds.tvSunrise)
                        tvSunrise1.text = tvSunrise1.text.toString() + "\n(" + dateShortFormat!!.format(sunR.time) + ")"
                    }
                } else {
                    val tvSunrise: TextView = this@ForecastRowView.findViewById(ResourceIds.tvSunrise)
                    tvSunrise.text = ctx.getString(R.string.Calculation_Error)
                }

                if (sunS != null) {
                    val tvSunset: TextView = this@ForecastRowView.findViewById(ResourceIds.tvSunset)
                    tvSunset.text = timeFormat!!.format(sunS.time) + " " + String.format(ctx.getString(R.string.At_Degree), st!!.getAzimuth(sunS).toString())

                    if (!CommonUtils.isSameDay(sunS, this.calendar!!)) {
                        val tvSunset1: TextView = this@ForecastRowView.findViewById(ResourceIds.tvSunset)
                        tvSunset1.text = tvSunset1.text.toString() + "\n(" + dateShortFormat!!.format(sunS.time) + ")"
                    }
                } else {
                    val tvSunset: TextView = this@ForecastRowView.findViewById(ResourceIds.tvSunset)
                    tvSunset.text = ctx.getString(R.string.Calculation_Error)
                }

                if (goldenR != null) {
                    val tvGoldenHourRise: TextView = this@ForecastRowView.findViewById(ResourceIds.tvGoldenHourRise)
                    // Golden hour at dawn is shown as "until" its end time. At dusk, further down,
                    // it is shown as "from" its start time.
                    tvGoldenHourRise.text = String.format(this@ForecastRowView.resources
                            .getString(R.string.Until),
                            timeFormat!!.format(goldenR.time))

                    if (!CommonUtils.isSameDay(goldenR, this.calendar!!)) {
                        val tvGoldenHourRise1: TextView = this@ForecastRowView.findViewById(ResourceIds.tvGoldenHourRise)
                        tvGoldenHourRise1.text = tvGoldenHourRise1.text.toString() + "\n(" + dateShortFormat!!.format(goldenR.time) + ")"
                    }
                } else {
                    val tvGoldenHourRise: TextView = this@ForecastRowView.findViewById(ResourceIds.tvGoldenHourRise)
                    tvGoldenHourRise.text = ctx.getString(R.string.Calculation_Error)
                }

                if (goldenS != null) {
                    val tvGoldenHourSet: TextView = this@ForecastRowView.findViewById(ResourceIds.tvGoldenHourSet)
                    tvGoldenHourSet.text = String.format(this@ForecastRowView.resources.getString(R.string.From),
                            timeFormat!!.format(goldenS.time))

                    if (!CommonUtils.isSameDay(goldenS, this.calendar!!)) {
                        val tvGoldenHourSet1: TextView = this@ForecastRowView.findViewById(ResourceIds.tvGoldenHourSet)
                        tvGoldenHourSet1.text = tvGoldenHourSet1.text.toString() + "\n(" + dateShortFormat!!.format(goldenS.time) + ")"
                    }
                } else {
                    val tvGoldenHourSet: TextView = this@ForecastRowView.findViewById(ResourceIds.tvGoldenHourSet)
                    tvGoldenHourSet.text = ctx.getString(R.string.Calculation_Error)
                }

                if (blueR != null) {
                    val blueHourEntStart = blueR.clone() as Calendar
                    if (sunR != null) {
                        val diffTime = sunR.time.time - blueR.time.time
                        // The end of the blue hour is placed one third of the way from the blue
                        // hour start to sunrise. With a blue start of 06:00 and sunrise at 06:45,
                        // the difference is 45 minutes, which gives 15, so the row shows "06:00 -
                        // 06:15". The Long is converted to Int through its string form.
                        val diffMinutes = (diffTime / 1000 / 60 / 3).toString().toInt()

                        blueHourEntStart.add(Calendar.MINUTE, diffMinutes)

                        val tvBlueHourRise: TextView = this@ForecastRowView.findViewById(ResourceIds.tvBlueHourRise)
                        tvBlueHourRise.text = timeFormat!!.format(blueR.time) + " - " + timeFormat!!.format(blueHourEntStart.time)
                    } else {
                        val tvBlueHourRise: TextView = this@ForecastRowView.findViewById(ResourceIds.tvBlueHourRise)
                        // Without a sunrise, the end of the blue hour cannot be derived, so it is
                        // shown as "?".
                        tvBlueHourRise.text = timeFormat!!.format(blueR.time) + " - ?"
                    }

                    if (!CommonUtils.isSameDay(blueR, this.calendar!!)) {
                        val tvBlueHourRise1: TextView = this@ForecastRowView.findViewById(ResourceIds.tvBlueHourRise)
                        tvBlueHourRise1.text = tvBlueHourRise1.text.toString() + "\n(" + dateShortFormat!!.format(blueR.time) + ")"
                    }
                } else {
                    val tvBlueHourRise: TextView = this@ForecastRowView.findViewById(ResourceIds.tvBlueHourRise)
                    tvBlueHourRise.text = ctx.getString(R.string.Calculation_Error)
                }

                if (blueS != null) {
                    val blueHourEntEnd = blueS.clone() as Calendar

                    val tvBlueHourSet: TextView = this@ForecastRowView.findViewById(ResourceIds.tvBlueHourSet)
                    val sb = StringBuilder()

                    if (sunS != null) {
                        // At dusk the difference is usually negative, so the start moves back from
                        // the blue hour end. With sunset at 19:00 and a blue end at 19:45, the
                        // difference is -45 minutes, which gives -15, so the row shows "19:30 -
                        // 19:45".
                        val diffTime = sunS.time.time - blueS.time.time
                        val diffMinutes = (diffTime / 1000 / 60 / 3).toString().toInt()

                        blueHourEntEnd.add(Calendar.MINUTE, diffMinutes)
                        sb.append(timeFormat!!.format(blueHourEntEnd.time))
                        sb.append(" - ")
                        sb.append(timeFormat!!.format(blueS.time))
                    } else {
                        sb.append("? - ")
                        sb.append(timeFormat!!.format(blueS.time))
                    }

                    tvBlueHourSet.text = sb.toString()


                    // The day check uses the derived start, which equals blueS when there is no
                    // sunset, and not the blue hour end itself.
                    if (!CommonUtils.isSameDay(blueHourEntEnd, this.calendar!!)) {
                        val tvBlueHourSet1: TextView = this@ForecastRowView.findViewById(ResourceIds.tvBlueHourSet)
                        tvBlueHourSet1.text = tvBlueHourSet1.text.toString() + "\n(" + dateShortFormat!!.format(blueHourEntEnd.time) + ")"
                    }

                } else {
                    val tvBlueHourSet: TextView = this@ForecastRowView.findViewById(ResourceIds.tvBlueHourSet)
                    tvBlueHourSet.text = ctx.getString(R.string.Calculation_Error)
                }
            } catch (e: Exception) {
            }

        }

        /**
         * The setters below only store the inputs. startCalculation calls all of them before
         * execute().
         */
        fun setCalendar(cal: Calendar) {
            this.calendar = cal
        }

        fun setLatitude(lat: Double) {
            this.latitude = lat
        }

        fun setLongitude(lon: Double) {
            this.longitude = lon
        }

        fun setLanguage(lang: String?) {
            this.language = lang
        }

        fun setDefaultLanguage(lang: String?) {
            this.defaultLanguage = lang
        }

        fun setTimezone(tz: String?) {
            this.timezone = tz
        }
    }
}

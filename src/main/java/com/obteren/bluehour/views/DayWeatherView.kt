/*
 * Builds a vertical day cell from view_dayweather with a date label and maximum and minimum
 * temperature labels, and lets callers fill them. resetViews puts the "-" placeholders and the wna
 * icon back. setDate formats a millisecond value as a weekday name or as a short date without the
 * year, in the language chosen in the app settings. setWeatherIcon maps a condition code to a
 * drawable shown below the date text.
 */
package com.obteren.bluehour.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.obteren.bluehour.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import androidx.core.content.ContextCompat
import unnamed.PreferenceSettings.INSTANCE as PreferenceSettings
import unnamed.ResourceIds

/**
 * A Linearlayout contains a View with a date and temperature
 *
 *
 * The Typeface isn't set here!
 *
 *
 */
@SuppressLint("SimpleDateFormat")
class DayWeatherView : LinearLayout {

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        setOrientation(LinearLayout.VERTICAL)
        val li = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
        // attachToRoot is true, so the layout's children become direct children of this
        // LinearLayout and findViewById on this view finds them.
        li?.inflate(R.layout.view_dayweather, this, true)
    }

    fun resetViews() {
        findViewById<TextView>(ResourceIds.tvDate).text = "-"
        findViewById<TextView>(ResourceIds.tvDate).setCompoundDrawablesWithIntrinsicBounds(null, null, null,
            ContextCompat.getDrawable(context, R.drawable.wna))
        findViewById<TextView>(ResourceIds.tvTemperatureMax).text = "-"
        findViewById<TextView>(ResourceIds.tvTemperatureMin).text = "-"

    }

    /**
     * DateFormat.format accepts a Number and uses its long value as epoch milliseconds, so any
     * fractional part of date is dropped.
     */
    fun setDate(date: Double) {
        if (PreferenceSettings.shouldShowDayNames(context)) {
            val sdf: SimpleDateFormat
            // The first entry of Languages_Values stands for the device default. Any other value
            // is used directly as a Locale language code.
            if (PreferenceSettings.getLanguage(context) != resources.getStringArray(R.array.Languages_Values)[0]) {
                sdf = SimpleDateFormat("E", Locale(PreferenceSettings.getLanguage(context)))
            } else {
                sdf = SimpleDateFormat("E")
            }
            findViewById<TextView>(ResourceIds.tvDate).text = sdf.format(date)
        } else {
            val sdf: SimpleDateFormat
            val df: DateFormat
            if (PreferenceSettings.getLanguage(context) != resources.getStringArray(R.array.Languages_Values)[0]) {
                df = DateFormat.getDateInstance(DateFormat.SHORT, Locale(PreferenceSettings.getLanguage(context)))
            } else {
                df = DateFormat.getDateInstance(DateFormat.SHORT)
            }
            // The cast holds only if getDateInstance returns a SimpleDateFormat. The pattern is
            // read in its localized form.
            var format = (df as SimpleDateFormat).toLocalizedPattern()
            // drop the year part from the short date pattern
            val pattern = "(/|-)?[Yy].?"
            // For example, "M/d/yy" matches "/yy" and becomes "M/d". For "dd.MM.yyyy", each "yy"
            // is removed and "dd.MM." remains.
            format = format.replace(Regex(pattern), "")
            sdf = SimpleDateFormat(format)
            findViewById<TextView>(ResourceIds.tvDate).text = sdf.format(date)
        }
    }

    fun setMaxTemperature(maxValue: String) {
        findViewById<TextView>(ResourceIds.tvTemperatureMax).text = maxValue
    }

    fun setMinTemperature(minValue: String) {
        findViewById<TextView>(ResourceIds.tvTemperatureMin).text = minValue
    }

    fun setWeatherIcon(value: String) {
        // Each pair of codes ending in d and n maps to a single drawable. Any other value,
        // including an empty one, keeps wna.
        var drwdl = R.drawable.wna
        when (value) {
            "01d", "01n" -> drwdl = R.drawable.w01d
            "02d", "02n" -> drwdl = R.drawable.w02n
            "03d", "03n" -> drwdl = R.drawable.w03n
            "04d", "04n" -> drwdl = R.drawable.w04n
            "09d", "09n" -> drwdl = R.drawable.w09n
            "10d", "10n" -> drwdl = R.drawable.w10n
            "11d", "11n" -> drwdl = R.drawable.w11n
            "13d", "13n" -> drwdl = R.drawable.w13n
            "50d", "50n" -> drwdl = R.drawable.w50n
        }
        // The icon is drawn below the date label, the same spot that resetViews clears.
        findViewById<TextView>(ResourceIds.tvDate).setCompoundDrawablesWithIntrinsicBounds(null, null, null,
            ContextCompat.getDrawable(context, drwdl))
    }

}

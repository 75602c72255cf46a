/*
 * A vertical LinearLayout showing one day's forecast: a date label with a weather icon drawn below
 * it, plus maximum and minimum temperature labels. The constructor inflates view_dayweather into
 * this view and keeps the three TextViews. Callers then fill the view either with
 * showPlaceholders, or with setDate, setMaxTemperature, setMinTemperature and setWeatherIcon. The
 * icon is the bottom compound drawable of the date label, so showPlaceholders and setWeatherIcon
 * each replace it and whichever runs last decides what is shown.
 */
package com.obteren.bluehour.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obteren.bluehour.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import unnamed.Preferences;
import unnamed.ek;

public class DayWeather_View extends LinearLayout {

    private final TextView dateView;
    private final TextView maxTemperatureView;
    private final TextView minTemperatureView;
    /**
     * Kept for resolving drawables through ek.a in the icon methods.
     */
    private final Context context;

    public DayWeather_View(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        setOrientation(LinearLayout.VERTICAL);

        final LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes this view the parent of the inflated children, which is why the
        // findViewById calls below can be made on this view.
        mInflater.inflate(R.layout.view_dayweather, this, true);
        dateView = (TextView) findViewById(R.id.tvDate);
        maxTemperatureView = (TextView) findViewById(R.id.tvTemperatureMax);
        minTemperatureView = (TextView) findViewById(R.id.tvTemperatureMin);

    }
    /**
     * Shows a dash in all three labels and the wna icon, the same icon setWeatherIcon uses for
     * unrecognised codes.
     */
    public void showPlaceholders() {
        dateView.setText("-");
        dateView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ek.a(context, R.drawable.wna));
        maxTemperatureView.setText("-");
        minTemperatureView.setText("-");
    }

    /**
     * The double is boxed to a Number, which DateFormat formats as milliseconds since the epoch,
     * truncating any fractional part.
     */
    public void setDate(double date) {
        // The preference chooses between a short date with the year stripped and the weekday name
        // alone.
        if (!(Preferences.showWeekdayOnly(getContext()))) { //Short date without year
            SimpleDateFormat formatter;
            //Select format based on Chosen Language
            if (!Preferences.getLanguage(getContext()).equals(getResources().getStringArray(R.array.Languages_Values)[0])) {
                formatter = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, new Locale(Preferences.getLanguage(getContext())));
            } else {
                formatter = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
            }
            //Remove year
            String customPattern = formatter.toLocalizedPattern();
            // The regex removes a year field together with one separator before it and one
            // character after it; for example "M/d/yy" matches "/yy" and becomes "M/d".
            customPattern = customPattern.replaceAll("(/|-)?[Yy].?", "");
            // The rebuilt formatter takes only the pattern and formats with the default locale.
            formatter = new SimpleDateFormat(customPattern);

            dateView.setText(formatter.format(date));
        } else { //Only show the Weekday
            SimpleDateFormat formatter;
            //Select format based on Chosen Language
            if (!Preferences.getLanguage(getContext()).equals(getResources().getStringArray(R.array.Languages_Values)[0])) {
                // Pattern "E" yields the abbreviated weekday name.
                formatter = new SimpleDateFormat("E", new Locale(Preferences.getLanguage(getContext())));
            } else {
                formatter = new SimpleDateFormat("E");
            }

            dateView.setText(formatter.format(date));
        }
    }

    /**
     * The text is shown exactly as passed, so the caller is responsible for units and formatting.
     */
    public void setMaxTemperature(String temperature) {
        maxTemperatureView.setText(temperature);
    }

    public void setMinTemperature(String temperature) {
        minTemperatureView.setText(temperature);
    }

    public void setWeatherIcon(String iconCode) {
        // A null code throws NullPointerException, because a switch on a String calls its
        // hashCode. Codes that differ only in a trailing "d" or "n" share one drawable.
        switch (iconCode) {
            case "01n":
            case "01d":
                dateView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ek.a(context, R.drawable.w01d));
                break;
            case "02d":
            case "02n":
                dateView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ek.a(context, R.drawable.w02n));
                break;
            case "03n":
            case "03d":
                dateView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ek.a(context, R.drawable.w03n));
                break;
            case "04n":
            case "04d":
                dateView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ek.a(context, R.drawable.w04n));
                break;
            case "09n":
            case "09d":
                dateView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ek.a(context, R.drawable.w09n));
                break;
            case "10d":
            case "10n":
                dateView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ek.a(context, R.drawable.w10n));
                break;
            case "11n":
            case "11d":
                dateView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ek.a(context, R.drawable.w11n));
                break;
            case "13n":
            case "13d":
                dateView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ek.a(context, R.drawable.w13n));
                break;
            case "50n":
            case "50d":
                dateView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ek.a(context, R.drawable.w50n));
                break;
            // Any unlisted code, including the empty string, falls back to the wna icon.
            default:
                dateView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ek.a(context, R.drawable.wna));
                break;
        }
    }

}

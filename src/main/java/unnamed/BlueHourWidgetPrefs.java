/*
 * Stores and reads per-widget settings in one private shared preferences file. Each key is a fixed
 * prefix followed by the widget id, so widgets never share a value. Most settings come as save,
 * get and remove methods on an int, and each get supplies its own default when the key is absent.
 * The two date settings are kept as strings in the pattern yyyy-MM-dd HH:mm:ss and parsed back
 * into Date, with the current time as the fallback. Save and get methods throw on a null context,
 * while every remove method quietly does nothing in that case.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kotlin.jvm.internal.Intrinsics;

public final class BlueHourWidgetPrefs {

    /**
     * Single shared instance. The class holds no fields, so every call goes straight to the
     * preferences file reached through the given context.
     */
    public static final BlueHourWidgetPrefs instance = new BlueHourWidgetPrefs();

    /**
     * Writes position under appwidget_location_ plus the id; for id 7 the key is
     * appwidget_location_7. apply() updates the in-memory store at once and writes to disk in the
     * background, so a getLocation right after this already sees the new value.
     */
    public void saveLocation(Context context, int appWidgetId, int position) {

        // This check throws for a null context, unlike removeLocation, which simply skips the
        // work.
        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(
                "com.obteren.bluehour.widget.BlueHourWidget",
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(
                "appwidget_location_" + appWidgetId,
                position
        );
        prefsEditor.apply();
    }

    /**
     * Each step is guarded by the previous non-null result, so a null context makes the whole call
     * a no-op. After removal, getLocation reports -1 again.
     */
    public void removeLocation(Context context, int appWidgetId) {

        SharedPreferences prefs = null;
        SharedPreferences.Editor prefsEditor = null;

        if (context != null) {
            prefs = context.getSharedPreferences(
                    "com.obteren.bluehour.widget.BlueHourWidget",
                    Context.MODE_PRIVATE
            );
        }
        if (prefs != null) {
            prefsEditor = prefs.edit();
        }

        if (prefsEditor != null) {
            prefsEditor.remove("appwidget_location_" + appWidgetId);
        }

        if (prefsEditor != null) {
            prefsEditor.apply();
        }
    }

    /**
     * Returns -1 when nothing is stored for this id. A caller cannot tell that apart from a
     * position of -1 that was saved on purpose.
     */
    public int getLocation(Context context, int appWidgetId) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(
                "com.obteren.bluehour.widget.BlueHourWidget",
                Context.MODE_PRIVATE
        );
        return prefs.getInt(
                "appwidget_location_" + appWidgetId,
                - 1
        );
    }

    /**
     * Stores the theme position for one widget under the appwidget_theme_ key.
     */
    public void saveTheme(Context context, int appWidgetId, int position) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(
                "com.obteren.bluehour.widget.BlueHourWidget",
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(
                "appwidget_theme_" + appWidgetId,
                position
        );
        prefsEditor.apply();
    }

    /**
     * Clears the theme key for this widget id; a null context makes it a no-op.
     */
    public void removeTheme(Context context, int appWidgetId) {

        SharedPreferences prefs = null;
        SharedPreferences.Editor prefsEditor = null;

        if (context != null) {
            prefs = context.getSharedPreferences(
                    "com.obteren.bluehour.widget.BlueHourWidget",
                    Context.MODE_PRIVATE
            );
        }
        if (prefs != null) {
            prefsEditor = prefs.edit();
        }

        if (prefsEditor != null) {
            prefsEditor.remove("appwidget_theme_" + appWidgetId);
        }

        if (prefsEditor != null) {
            prefsEditor.apply();
        }
    }

    /**
     * The default is 0, so a widget with no saved theme reads the same as one that saved position
     * 0.
     */
    public int getTheme(Context context, int appWidgetId) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(
                "com.obteren.bluehour.widget.BlueHourWidget",
                Context.MODE_PRIVATE
        );
        return prefs.getInt(
                "appwidget_theme_" + appWidgetId,
                0
        );
    }

    /**
     * When cal falls on today's date in the default time zone, as judged by
     * CommonUtils.isSameDateInZone, the literal today is stored instead of a timestamp. getDate
     * then returns the current moment on every later read rather than a fixed one.
     */
    @SuppressLint("SimpleDateFormat")
    public void saveDate(Context context, int appWidgetId, Calendar cal) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(cal, "cal");
        SharedPreferences.Editor prefsEditor;
        // The current moment is captured once and used only for the same-day test.
        Date today = new Date();
        if (CommonUtils.isSameDateInZone(cal, TimeZone.getDefault(), today)){
            prefsEditor = context.getSharedPreferences(
                    "com.obteren.bluehour.widget.BlueHourWidget",
                    Context.MODE_PRIVATE
            ).edit();
            prefsEditor.putString(
                    "appwidget_date_" + appWidgetId,
                    "today"
            );
        }
        else {
            // The formatter uses the default time zone and drops milliseconds, so cal's own zone
            // and any sub-second part are not kept in the stored text.
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            prefsEditor = context.getSharedPreferences(
                    "com.obteren.bluehour.widget.BlueHourWidget",
                    Context.MODE_PRIVATE
            ).edit();
            prefsEditor.putString(
                    "appwidget_date_" + appWidgetId,
                    dateFormat.format(cal.getTime())
            );
        }

        prefsEditor.apply();
    }

    /**
     * Clears the date key for this widget id; a null context makes it a no-op.
     */
    public void removeDate(Context context, int appWidgetId) {

        SharedPreferences prefs = null;
        SharedPreferences.Editor prefsEditor = null;

        if (context != null) {
            prefs = context.getSharedPreferences(
                    "com.obteren.bluehour.widget.BlueHourWidget",
                    Context.MODE_PRIVATE
            );
        }
        if (prefs != null) {
            prefsEditor = prefs.edit();
        }

        if (prefsEditor != null) {
            prefsEditor.remove("appwidget_date_" + appWidgetId);
        }

        if (prefsEditor != null) {
            prefsEditor.apply();
        }
    }

    /**
     * A missing key or the marker today gives the current time. Any other text is parsed with the
     * same pattern, in the default time zone.
     */
    @SuppressLint("SimpleDateFormat")
    public Date getDate(Context context, int appWidgetId) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(
                "com.obteren.bluehour.widget.BlueHourWidget",
                Context.MODE_PRIVATE
        );
        String titleValue = prefs.getString(
                "appwidget_date_" + appWidgetId,
                null
        );
        Date date;
        if(titleValue != null && ! Intrinsics.areEqual(titleValue, "today")) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            // This current time is kept as the fallback when parsing throws ParseException, so
            // unreadable text also yields the current time.
            date = new Date();
            try {
                date = dateFormat.parse(titleValue);
            } catch (ParseException e) {
                // ignore exception
            }
        }
        else {
            date = new Date();
        }
        return date;
    }

    /**
     * Stores the background position under the appwidget_background_ key.
     */
    public void saveBackground(Context context, int appWidgetId, int position) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(
                "com.obteren.bluehour.widget.BlueHourWidget",
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(
                "appwidget_background_" + appWidgetId,
                position
        );
        prefsEditor.apply();
    }

    /**
     * Clears the background key for this widget id; a null context makes it a no-op.
     */
    public void removeBackground(Context context, int appWidgetId) {

        SharedPreferences prefs = null;
        SharedPreferences.Editor prefsEditor = null;

        if (context != null) {
            prefs = context.getSharedPreferences(
                    "com.obteren.bluehour.widget.BlueHourWidget",
                    Context.MODE_PRIVATE
            );
        }
        if (prefs != null) {
            prefsEditor = prefs.edit();
        }

        if (prefsEditor != null) {
            prefsEditor.remove("appwidget_background_" + appWidgetId);
        }

        if (prefsEditor != null) {
            prefsEditor.apply();
        }
    }

    /**
     * A widget with no saved background reads 10.
     */
    public int getBackground(Context context, int appWidgetId) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(
                "com.obteren.bluehour.widget.BlueHourWidget",
                Context.MODE_PRIVATE
        );
        return prefs.getInt(
                "appwidget_background_" + appWidgetId,
                10
        );
    }

    /**
     * Stores the sun setting under the appwidget_sun_ key.
     */
    public void saveSun(Context context, int appWidgetId, int position) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(
                "com.obteren.bluehour.widget.BlueHourWidget",
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(
                "appwidget_sun_" + appWidgetId,
                position
        );
        prefsEditor.apply();
    }

    /**
     * Clears the sun key for this widget id; a null context makes it a no-op.
     */
    public void removeSun(Context context, int appWidgetId) {

        SharedPreferences prefs = null;
        SharedPreferences.Editor prefsEditor = null;

        if (context != null) {
            prefs = context.getSharedPreferences(
                    "com.obteren.bluehour.widget.BlueHourWidget",
                    Context.MODE_PRIVATE
            );
        }
        if (prefs != null) {
            prefsEditor = prefs.edit();
        }

        if (prefsEditor != null) {
            prefsEditor.remove("appwidget_sun_" + appWidgetId);
        }

        if (prefsEditor != null) {
            prefsEditor.apply();
        }
    }

    /**
     * Defaults to 1 when the key is absent, as do the golden hour, blue hour, azimuth and solar
     * noon getters.
     */
    public int getSun(Context context, int appWidgetId) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(
                "com.obteren.bluehour.widget.BlueHourWidget",
                Context.MODE_PRIVATE
        );
        return prefs.getInt(
                "appwidget_sun_" + appWidgetId,
                1
        );
    }

    /**
     * Clears the astronomical twilight key; a null context makes it a no-op.
     */
    public void removeAstronomicalTwilight(Context context, int appWidgetId) {

        SharedPreferences prefs = null;
        SharedPreferences.Editor prefsEditor = null;

        if (context != null) {
            prefs = context.getSharedPreferences(
                    "com.obteren.bluehour.widget.BlueHourWidget",
                    Context.MODE_PRIVATE
            );
        }
        if (prefs != null) {
            prefsEditor = prefs.edit();
        }

        if (prefsEditor != null) {
            prefsEditor.remove("appwidget_astronomicaltwilight_" + appWidgetId);
        }

        if (prefsEditor != null) {
            prefsEditor.apply();
        }
    }

    /**
     * Clears the nautical twilight key; a null context makes it a no-op.
     */
    public void removeNauticalTwilight(Context context, int appWidgetId) {

        SharedPreferences prefs = null;
        SharedPreferences.Editor prefsEditor = null;

        if (context != null) {
            prefs = context.getSharedPreferences(
                    "com.obteren.bluehour.widget.BlueHourWidget",
                    Context.MODE_PRIVATE
            );
        }
        if (prefs != null) {
            prefsEditor = prefs.edit();
        }

        if (prefsEditor != null) {
            prefsEditor.remove("appwidget_nauticaltwilight_" + appWidgetId);
        }

        if (prefsEditor != null) {
            prefsEditor.apply();
        }
    }

    /**
     * Clears the civil twilight key; a null context makes it a no-op.
     */
    public void removeCivilTwilight(Context context, int appWidgetId) {

        SharedPreferences prefs = null;
        SharedPreferences.Editor prefsEditor = null;

        if (context != null) {
            prefs = context.getSharedPreferences(
                    "com.obteren.bluehour.widget.BlueHourWidget",
                    Context.MODE_PRIVATE
            );
        }
        if (prefs != null) {
            prefsEditor = prefs.edit();
        }

        if (prefsEditor != null) {
            prefsEditor.remove("appwidget_civiltwilight_" + appWidgetId);
        }

        if (prefsEditor != null) {
            prefsEditor.apply();
        }
    }

    /**
     * Stores the golden hour setting under the appwidget_goldenhour_ key.
     */
    public void saveGoldenHour(Context context, int appWidgetId, int position) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(
                "com.obteren.bluehour.widget.BlueHourWidget",
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(
                "appwidget_goldenhour_" + appWidgetId,
                position
        );
        prefsEditor.apply();
    }

    /**
     * Clears the golden hour key for this widget id; a null context makes it a no-op.
     */
    public void removeGoldenHour(Context context, int appWidgetId) {

        SharedPreferences prefs = null;
        SharedPreferences.Editor prefsEditor = null;

        if (context != null) {
            prefs = context.getSharedPreferences(
                    "com.obteren.bluehour.widget.BlueHourWidget",
                    Context.MODE_PRIVATE
            );
        }
        if (prefs != null) {
            prefsEditor = prefs.edit();
        }

        if (prefsEditor != null) {
            prefsEditor.remove("appwidget_goldenhour_" + appWidgetId);
        }

        if (prefsEditor != null) {
            prefsEditor.apply();
        }
    }

    /**
     * Returns 1 when nothing is stored.
     */
    public int getGoldenHour(Context context, int appWidgetId) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(
                "com.obteren.bluehour.widget.BlueHourWidget",
                Context.MODE_PRIVATE
        );
        return prefs.getInt(
                "appwidget_goldenhour_" + appWidgetId,
                1
        );
    }

    /**
     * Stores the blue hour setting under the appwidget_bluehour_ key.
     */
    public void saveBlueHour(Context context, int appWidgetId, int position) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(
                "com.obteren.bluehour.widget.BlueHourWidget",
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(
                "appwidget_bluehour_" + appWidgetId,
                position
        );
        prefsEditor.apply();
    }

    /**
     * Clears the blue hour key for this widget id; a null context makes it a no-op.
     */
    public void removeBlueHour(Context context, int appWidgetId) {

        SharedPreferences prefs = null;
        SharedPreferences.Editor prefsEditor = null;

        if (context != null) {
            prefs = context.getSharedPreferences(
                    "com.obteren.bluehour.widget.BlueHourWidget",
                    Context.MODE_PRIVATE
            );
        }
        if (prefs != null) {
            prefsEditor = prefs.edit();
        }

        if (prefsEditor != null) {
            prefsEditor.remove("appwidget_bluehour_" + appWidgetId);
        }

        if (prefsEditor != null) {
            prefsEditor.apply();
        }
    }

    /**
     * Returns 1 when nothing is stored.
     */
    public int getBlueHour(Context context, int appWidgetId) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(
                "com.obteren.bluehour.widget.BlueHourWidget",
                Context.MODE_PRIVATE
        );
        return prefs.getInt(
                "appwidget_bluehour_" + appWidgetId,
                1
        );
    }

    /**
     * Stores the azimuth setting under the appwidget_azimuth_ key.
     */
    public void saveAzimuth(Context context, int appWidgetId, int position) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(
                "com.obteren.bluehour.widget.BlueHourWidget",
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(
                "appwidget_azimuth_" + appWidgetId,
                position
        );
        prefsEditor.apply();
    }

    /**
     * Clears the azimuth key for this widget id; a null context makes it a no-op.
     */
    public void removeAzimuth(Context context, int appWidgetId) {

        SharedPreferences prefs = null;
        SharedPreferences.Editor prefsEditor = null;

        if (context != null) {
            prefs = context.getSharedPreferences(
                    "com.obteren.bluehour.widget.BlueHourWidget",
                    Context.MODE_PRIVATE
            );
        }
        if (prefs != null) {
            prefsEditor = prefs.edit();
        }

        if (prefsEditor != null) {
            prefsEditor.remove("appwidget_azimuth_" + appWidgetId);
        }

        if (prefsEditor != null) {
            prefsEditor.apply();
        }
    }

    /**
     * Returns 1 when nothing is stored.
     */
    public int getAzimuth(Context context, int appWidgetId) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(
                "com.obteren.bluehour.widget.BlueHourWidget",
                Context.MODE_PRIVATE
        );
        return prefs.getInt(
                "appwidget_azimuth_" + appWidgetId,
                1
        );
    }

    /**
     * Stores the solar noon setting under the appwidget_solarnoon_ key.
     */
    public void saveSolarNoon(Context context, int appWidgetId, int position) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(
                "com.obteren.bluehour.widget.BlueHourWidget",
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(
                "appwidget_solarnoon_" + appWidgetId,
                position
        );
        prefsEditor.apply();
    }

    /**
     * Clears the solar noon key for this widget id; a null context makes it a no-op.
     */
    public void removeSolarNoon(Context context, int appWidgetId) {

        SharedPreferences prefs = null;
        SharedPreferences.Editor prefsEditor = null;

        if (context != null) {
            prefs = context.getSharedPreferences(
                    "com.obteren.bluehour.widget.BlueHourWidget",
                    Context.MODE_PRIVATE
            );
        }
        if (prefs != null) {
            prefsEditor = prefs.edit();
        }

        if (prefsEditor != null) {
            prefsEditor.remove("appwidget_solarnoon_" + appWidgetId);
        }

        if (prefsEditor != null) {
            prefsEditor.apply();
        }
    }

    /**
     * Returns 1 when nothing is stored.
     */
    public int getSolarNoon(Context context, int appWidgetId) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(
                "com.obteren.bluehour.widget.BlueHourWidget",
                Context.MODE_PRIVATE
        );
        return prefs.getInt(
                "appwidget_solarnoon_" + appWidgetId,
                1
        );
    }

    /**
     * Unlike saveDate, this always writes a formatted timestamp, even for today. It uses the
     * default time zone and drops milliseconds.
     */
    @SuppressLint("SimpleDateFormat")
    public void saveDateChanged(Context context, int appWidgetId, Calendar cal) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(cal, "cal");
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        SharedPreferences.Editor prefsEditor;
        prefsEditor = context.getSharedPreferences(
                "com.obteren.bluehour.widget.BlueHourWidget",
                Context.MODE_PRIVATE
        ).edit();

        prefsEditor.putString(
                "appwidget_date_changed_" + appWidgetId,
                dateFormat.format(cal.getTime())
        );
        prefsEditor.apply();
    }

    /**
     * Clears the date-changed key for this widget id; a null context makes it a no-op.
     */
    public void removeDateChanged(Context context, int appWidgetId) {

        SharedPreferences prefs = null;
        SharedPreferences.Editor prefsEditor = null;

        if (context != null) {
            prefs = context.getSharedPreferences(
                    "com.obteren.bluehour.widget.BlueHourWidget",
                    Context.MODE_PRIVATE
            );
        }
        if (prefs != null) {
            prefsEditor = prefs.edit();
        }

        if (prefsEditor != null) {
            prefsEditor.remove("appwidget_date_changed_" + appWidgetId);
        }

        if (prefsEditor != null) {
            prefsEditor.apply();
        }
    }

    /**
     * Reads the value the same way getDate does. A missing key, the marker today, or text that
     * fails to parse all give the current time.
     */
    @SuppressLint("SimpleDateFormat")
    public Date getDateChanged(Context context, int appWidgetId) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(
                "com.obteren.bluehour.widget.BlueHourWidget",
                Context.MODE_PRIVATE
        );
        String titleValue = prefs.getString(
                "appwidget_date_changed_" + appWidgetId,
                null
        );
        Date date;
        if(titleValue != null && ! Intrinsics.areEqual(titleValue, "today")) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            date = new Date();
            try {
                date = dateFormat.parse(titleValue);
            } catch (ParseException e) {
                // ignore exception
            }
        }
        else {
            date = new Date();
        }
        return date;
    }
}

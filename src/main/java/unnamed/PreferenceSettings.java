/*
 * Reads and writes the app's settings in the default SharedPreferences and turns the stored values
 * into map type ids, style resources, colors and formatted text. The class holds no state of its
 * own, and each method fetches the default preferences again on every call. Setters store with
 * apply(), so a later getter in the same process reads the new value. Several numbers are stored
 * as decimal strings and parsed on read: time format, theme, last location, colors and start page.
 * Each setter and its getter must therefore agree on that string form. Theme lookups combine the
 * "theme" index with the "font" value.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.obteren.bluehour.R;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class PreferenceSettings {
    /**
     * The single shared instance; with no other fields, every setting it exposes lives in
     * SharedPreferences.
     */
    public static final PreferenceSettings INSTANCE = new PreferenceSettings();

    /**
     * Subtracts 32 and divides by 1.8, e.g. 212 gives 180 / 1.8 = 100; formatTemperature uses this
     * for metric display.
     */
    public final float fahrenheitToCelsius(float fahrenheit) {
        return (fahrenheit - 32) / 1.8f;
    }


    /**
     * The fallback is the first entry of Languages_Values, so a missing "language" key yields that
     * entry. The checkParameterIsNotNull calls here and below throw when context is null.
     */
    public final String getLanguage(Context context) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty stored string is replaced by the same first array entry instead of being
        // returned as is.
        if(TextUtils.isEmpty(prefs.getString("language", context.getResources().getStringArray(R.array.Languages_Values)[0]))){

            return context.getResources().getStringArray(R.array.Languages_Values)[0];
        } else {

            String language = prefs.getString("language", context.getResources().getStringArray(R.array.Languages_Values)[0]);
            // The string "default" is returned only when the lookup gives null.
            return language == null ? "default" : language;
        }
    }

    /**
     * Returns 0 whenever "timeformat_force" is off, whatever "timeformat_value" holds. When
     * forcing is on, the stored string is parsed, e.g. "12" gives 12, and an absent value gives
     * 24.
     */
    public final int getTimeFormat(Context context) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean forceTimeFormat = prefs.getBoolean("timeformat_force", false);
        int timeFormat = 0;
        if(forceTimeFormat){

            String timeFormatValue = prefs.getString("timeformat_value", "24");

            timeFormat = Integer.parseInt(timeFormatValue == null?"24":timeFormatValue);
        }

        return timeFormat;
    }

    public final boolean shouldShowDayNames(Context context) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Day names are shown unless "showdaynames" has been stored as false.
        return prefs.getBoolean("showdaynames", true);
    }

    /**
     * Writes the "rate" flag that isRateEnabled reads; it counts as enabled until false is written
     * here.
     */
    public final void setRateEnabled(Context context,  boolean isEnabled) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("rate", isEnabled).apply();
    }

    public final boolean isRateEnabled(Context context) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("rate", true);
    }

    public final void setMapDetailsEnabled(Context context,
                                           boolean isEnabled) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Same key as isMapDetailsEnabled, which defaults to true when nothing is stored.
        prefs.edit().putBoolean("map_details", isEnabled).apply();
    }

    public final boolean isMapDetailsEnabled(Context context) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("map_details", true);
    }

    /**
     * Maps the stored name under "maptype" to a GoogleMap constant; setMapType writes the names
     * this switch expects.
     */
    public final int getMapTypeId(Context context) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String mapType = prefs.getString("maptype", "normal");
        // A switch on a null String throws NullPointerException, so null skips the switch and
        // falls to the normal default.
        if(mapType != null){
            switch(mapType) {
                case "satellite":
                    return GoogleMap.MAP_TYPE_SATELLITE;
                case "terrain":
                    return GoogleMap.MAP_TYPE_TERRAIN;
                case "hybrid":
                    return GoogleMap.MAP_TYPE_HYBRID;
                case "normal":
                    return GoogleMap.MAP_TYPE_NORMAL;
            }
        }

        // Any unknown or null stored name maps to the same id as "normal".
        return GoogleMap.MAP_TYPE_NORMAL;
    }

    /**
     * Inverse of getMapTypeId: satellite, terrain and hybrid have names, and every other id is
     * stored as "normal", so it reads back as MAP_TYPE_NORMAL.
     */
    public final void setMapType(Context context,
                                 int mapType) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String typeStr;
        switch(mapType) {
            case GoogleMap.MAP_TYPE_SATELLITE:
                typeStr = "satellite";
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                typeStr = "terrain";
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                typeStr = "hybrid";
                break;
            default:
                typeStr = "normal";
        }

        prefs.edit().putString("maptype", typeStr).apply();
    }

    public final boolean shouldShowWeather(Context context) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Weather is shown unless "showweather" is stored as false.
        return prefs.getBoolean("showweather", true);
    }

    /**
     * Parses "theme" as an integer index, "0" when unset. getThemeResource and getActionBarTheme
     * parse the same key the same way.
     */
    public final int getThemeIndex(Context context) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String themeValue = prefs.getString("theme", "0");

        return Integer.parseInt(themeValue == null?"0":themeValue);
    }

    /**
     * The theme index chooses the family: 1 is dark, and 0 or any other number is light. The font
     * then chooses the variant: "sans-serif-light" gives the _light style, "sans-serif-condensed"
     * the _condensed style, and any other font the plain one. For example, theme "1" with font
     * "sans-serif-condensed" gives BlueHour_dark_condensed.
     */
    public final int getThemeResource(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String themeValue = prefs.getString("theme", "0");

        int themeIndex = Integer.parseInt(themeValue == null?"0":themeValue);
        int themeResource;
        switch(themeIndex) {
            case 0:
                // getFontFamily reads preferences again on each call, so one branch may read
                // "font" twice.
                if(Intrinsics.areEqual(getFontFamily(context), "sans-serif-light")) {
                    themeResource = R.style.BlueHour_light_light;
                } else if(Intrinsics.areEqual(getFontFamily(context), "sans-serif-condensed")) {
                    themeResource = R.style.BlueHour_light_condensed;
                } else {
                    themeResource = R.style.BlueHour_light;
                }

                return themeResource;
            case 1:
                if(Intrinsics.areEqual(getFontFamily(context), "sans-serif-light")) {
                    themeResource = R.style.BlueHour_dark_light;
                } else if(Intrinsics.areEqual(getFontFamily(context), "sans-serif-condensed")) {
                    themeResource = R.style.BlueHour_dark_condensed;
                } else {
                    themeResource = R.style.BlueHour_dark;
                }

                return themeResource;
            default:
                // Tests the conditions in a different order but maps each font to the same style
                // as case 0.
                if(Intrinsics.areEqual(getFontFamily(context), "sans-serif-light")) {
                    themeResource = R.style.BlueHour_light_light;
                } else if(!Intrinsics.areEqual(getFontFamily(context), "sans-serif-condensed")) {
                    themeResource = R.style.BlueHour_light;
                } else {
                    themeResource = R.style.BlueHour_light_condensed;
                }

                return themeResource;
        }
    }

    /**
     * Takes the index as an argument instead of reading preferences; a value from getThemeIndex
     * fits. Only 1 selects the dark dialog style.
     */
    public final int getDialogTheme(int value) {

        int dialogTheme;
        switch(value) {
            case 0:
                dialogTheme = R.style.BlueHour_light_Dialog;
                break;
            case 1:
                dialogTheme = R.style.BlueHour_dark_Dialog;
                break;
            default:
                dialogTheme = R.style.BlueHour_light_Dialog;
        }

        return dialogTheme;
    }

    /**
     * Uses the same index rule as getThemeResource, dark only for 1, but ignores the font.
     */
    public final int getActionBarTheme(Context context) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String themeValue = prefs.getString("theme", "0");

        int themeIndex = Integer.parseInt(themeValue == null?"0":themeValue);
        int actionBarTheme;
        switch(themeIndex) {
            case 0:
                actionBarTheme = R.style.BaseTheme_ActionBar_Light;
                break;
            case 1:
                actionBarTheme = R.style.BaseTheme_ActionBar_Dark;
                break;
            default:
                actionBarTheme = R.style.BaseTheme_ActionBar_Light;
        }

        return actionBarTheme;
    }

    /**
     * Falls back to the first entry of MetricSystems_Values when "metricsystem" is unset; unlike
     * most methods here it does not check context first.
     */
    public final String getMetricSystem(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String metricSystemPrefValue = prefs.getString("metricsystem", context.getResources().getStringArray(R.array.MetricSystems_Values)[0]);
        return metricSystemPrefValue;
    }

    /**
     * The input is taken as Fahrenheit and converted only when the metric system equals "metric".
     * The value is then rounded to the nearest integer and inserted as a string into the matching
     * format resource. For example, 68.4 gives (36.4) / 1.8 ≈ 20.2, shown as 20 in metric and as
     * 68 otherwise.
     */
    public final String formatTemperature(Context context, float temperature) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        String formatted;
        if(Intrinsics.areEqual(getMetricSystem(context), "metric")) {
            formatted = String.format(context.getResources().getString(R.string.Weather_Temperature_Celsius), String.valueOf(Math.round(fahrenheitToCelsius(temperature))));
        } else {
            formatted = String.format(context.getResources().getString(R.string.Weather_Temperature_Fahrenheit), String.valueOf(Math.round(temperature)));
        }

        return formatted;
    }

    /**
     * Stores the city id as a decimal string, which getLastLocation parses back.
     */
    public final void setLastLocation(Context context,
                                      int cityId) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("last_location", String.valueOf(cityId)).apply();
    }

    public final int getLastLocation(Context context) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        // Stays 0 when the key is unset or the try block throws NullPointerException.
        int lastLocation = 0;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String lastLocationValue = prefs.getString("last_location", "0");

            lastLocation = Integer.parseInt(lastLocationValue == null?"0":lastLocationValue);
        } catch (NullPointerException e) {

        }

        return lastLocation;
    }

    /**
     * The fallback "sans-serif-light" is the first font getThemeResource checks, so an unset font
     * selects the _light style variants.
     */
    public final String getFontFamily(Context context) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String fontFamily = prefs.getString("font", "sans-serif-light");

        return fontFamily == null?"sans-serif-light":fontFamily;
    }

    /**
     * Uses the app-specific external files directory with a null type. It returns null when the
     * platform gives no such directory; otherwise it makes sure the directory exists and returns
     * its absolute path.
     */
    public final String getOrCreateExternalFilesDir(Context context) {
        String result;
        Intrinsics.checkParameterIsNotNull(context, "context");
        File externalFilesDir = context.getExternalFilesDir(null);
        if(externalFilesDir != null) {
            String absolutePath = externalFilesDir.getAbsolutePath();
            File directory = new File(absolutePath);
            // mkdirs runs only when the path is missing or is not a directory, so an existing
            // directory is left as it is.
            if(!(directory.exists() && directory.isDirectory())) {
                directory.mkdirs();
            }

            result = absolutePath;

            return result;
        } else {

            result = null;

            return result;
        }
    }

    public final String getDatabasesPath(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");

        // Built from the app's data directory string; the trailing slash lets callers append a
        // database file name directly.
        return context.getApplicationInfo().dataDir + "/databases/";
    }

    public final int getHourSeconds() {
        // Seconds in one hour: 60 × 60.
        return 3600;
    }

    public final String getCacheVersion() {
        return "7";
    }

    /**
     * Colors are stored as the decimal string of the int and read back by the matching getter with
     * parseInt. For example, 255 is stored as "255" and read as 255, and negative ints round-trip
     * because String.valueOf keeps the sign.
     */
    public final void setSunriseColor(Context context, int color) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("color_sunrise", String.valueOf(color)).apply();
    }

    public final void setSunsetColor(Context context, int color) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("color_sunset", String.valueOf(color)).apply();
    }

    public final void setMoonriseColor(Context context, int color) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("color_moonrise", String.valueOf(color)).apply();
    }

    public final void setMoonsetColor(Context context, int color) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("color_moonset", String.valueOf(color)).apply();
    }

    /**
     * When "color_sunrise" is unset, the literal default string is parsed instead; each of the
     * four color getters uses its own literal in both fallback paths.
     */
    public final int getSunriseColor(Context context) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String colorValue = prefs.getString("color_sunrise", "-26624");

        int sunriseColor = Integer.parseInt(colorValue == null?"-26624":colorValue);

        return sunriseColor;
    }

    public final int getSunsetColor(Context context) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String colorValue = prefs.getString("color_sunset", "-43230");

        int sunsetColor = Integer.parseInt(colorValue == null? "-43230" :colorValue);

        return sunsetColor;
    }

    public final int getMoonriseColor(Context context) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String colorValue = prefs.getString("color_moonrise", "-6381922");

        int moonriseColor = Integer.parseInt(colorValue == null? "-6381922" :colorValue);

        return moonriseColor;
    }

    public final int getMoonsetColor(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String colorValue = prefs.getString("color_moonset", "-10453621");

        int moonsetColor = Integer.parseInt(colorValue == null?"-10453621":colorValue);

        return moonsetColor;
    }

    /**
     * Stores the position as a string under "start" and does not check context; getStartPage
     * parses it back and gives 0 when unset.
     */
    public final void setStartPage(Context context,  int position) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("start", String.valueOf(position)).apply();
    }

    public final int getStartPage(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String startValue = prefs.getString("start", "0");

        return Integer.parseInt(startValue == null?"0":startValue);
    }

    public final boolean isMapWifiOnly(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // Defaults to false, unlike most flags here, which default to true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("map_wifi_only", false);
    }

    public final boolean isRiseSetValuesVisible(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // Visible unless setRiseSetValuesVisible has written false to "riseset_visible".
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("riseset_visible", true);
    }

    public final void setRiseSetValuesVisible(Context context, boolean visible) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("riseset_visible", visible).apply();
    }
}

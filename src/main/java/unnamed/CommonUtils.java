/*
 * Stateless static helpers for screens, services and widgets, grouped around views, alarms, files
 * and calendar days. Nothing is kept between calls, so each method depends only on its arguments
 * and the Context passed in, and the methods may be called in any order. The day comparisons turn
 * a moment into the calendar day of a given time zone before comparing year and day of year, so
 * two instants hours apart can still count as the same day.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;

import com.obteren.bluehour.R;
import com.obteren.bluehour.alarm.AlarmReceiver;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers shared by the screens, services and widgets.
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    /**
     * Shows the app's texts in the language of the settings; the first of Languages_Values stands
     * for the device's language.
     */
    public static void setAppLocale(String language, Context base) {
        Resources resources = base.getResources();
        // A null language, or the array's first value, falls back to the system locale, read from
        // Resources.getSystem() because the app's own resources may already carry an earlier
        // override.
        Locale locale = language == null || language.equals(resources.getStringArray(R.array.Languages_Values)[0])
                ? Resources.getSystem().getConfiguration().locale : new Locale(language);
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Does nothing when no view has focus, since the window token to hide from comes from the
     * focused view.
     */
    public static void hideKeyboard(Activity activity, Context context) {
        View focus = activity.getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && manager != null) {
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** Shakes the view sideways to point at a wrong or missing input. */
    public static void shakeView(View view, Context context) {
        // Moves from 0 to 10 dp right; CycleInterpolator(4) turns progress into a sine wave, so
        // the view swings between -10 dp and +10 dp four times in 500 ms, 125 ms per swing (30 px
        // each way at density 3.0).
        TranslateAnimation shake = new TranslateAnimation(0, 10 * context.getResources().getDisplayMetrics().density, 0, 0);
        shake.setDuration(500);
        shake.setInterpolator(new CycleInterpolator(4));
        view.startAnimation(shake);
    }

    /** Lets go of the drawables of a view tree that is being destroyed. */
    public static void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            // AdapterView rejects removeAllViews with an UnsupportedOperationException, so its
            // children are unbound but left attached.
            if (!(view instanceof AdapterView)) {
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    /** Cancels the reminder that AlarmReceiver would ring for this alarm id. */
    public static void cancelAlarm(int alarmId, Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("alarm_id", alarmId);
        // Same target class and request code as the alarm was set with; extras take no part in
        // PendingIntent matching, so the alarm id used as request code is what picks the alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        pendingIntent.cancel();
    }

    /**
     * Copies the file into the Uri in 8 KB chunks until read returns -1; any exception while
     * opening, reading or writing gives false, and both streams are closed either way.
     */
    public static boolean copyFileToUri(String path, Uri uri, Context context) {
        try (InputStream in = new FileInputStream(path);
             OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Whether the moment in first falls on the day of second, in second's time zone. */
    public static boolean isSameDay(Calendar first, Calendar second) {
        // Example: first at 23:30 UTC on 20 June and second in Asia/Tokyo on 21 June; moment
        // becomes 08:30 on 21 June in Tokyo, so the result is true.
        Calendar moment = Calendar.getInstance(second.getTimeZone());
        moment.setTimeInMillis(first.getTimeInMillis());
        return moment.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && moment.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Whether the moment in cal, seen in the given zone, falls on the day that date stands for:
     * the one picked, read in the device's zone.
     */
    public static boolean isSameDateInZone(Calendar cal, TimeZone timeZone, Date date) {
        Calendar local = Calendar.getInstance();
        local.setTime(date);
        Calendar picked = Calendar.getInstance(timeZone);
        // clear() zeroes the time fields, so picked is 00:00 of the chosen date in timeZone; only
        // the calendar date moves across zones, not the instant.
        picked.clear();
        picked.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        return isSameDay(cal, picked);
    }

    /** Whether selected lies before the last 05:00 up to now: a day picked stays until then. */
    public static boolean isBeforeAt5am(Calendar selected, Calendar now) {
        Calendar fiveAm = (Calendar) now.clone();
        fiveAm.set(Calendar.HOUR_OF_DAY, 5);
        fiveAm.set(Calendar.MINUTE, 0);
        fiveAm.set(Calendar.SECOND, 0);
        fiveAm.set(Calendar.MILLISECOND, 0);
        // Example: now at 03:00 on 21 June gives 05:00 on 21 June, still ahead, so it moves back
        // to 05:00 on 20 June; at 07:00 it stays 05:00 on 21 June.
        if (fiveAm.after(now)) {
            fiveAm.add(Calendar.DAY_OF_YEAR, -1);
        }
        return selected.before(fiveAm);
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
}

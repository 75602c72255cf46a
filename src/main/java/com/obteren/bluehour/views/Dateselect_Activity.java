/*
 * Hosts a date-picker dialog and, when launched for a home-screen widget, stores the chosen date
 * for that widget. onCreate reads the "widget" flag and widget ID from the launch intent, exits
 * early when a widget launch has no valid ID, and applies that widget's theme. It then builds an
 * AlertDialog whose buttons lead to applySelectedDate, applyToday or finish. Both apply methods
 * set a Calendar to local midnight. For widget launches only, they save it through
 * BlueHourWidgetPrefs and ask BlueHour_Widget to redraw that widget before finishing.
 */
package com.obteren.bluehour.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.obteren.bluehour.R;
import com.obteren.bluehour.widget.BlueHour_Widget;

import java.util.Calendar;

import unnamed.PreferenceSettings;
import unnamed.CommonUtils;
import unnamed.BlueHourWidgetPrefs;

public class Dateselect_Activity extends Activity {

    private DatePicker datePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        int appWidgetId = 0;
        boolean widget = false;

        CommonUtils.setAppLocale(PreferenceSettings.INSTANCE.getLanguage(this), this.getBaseContext());

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getBoolean("widget")) {
                widget = true;
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
        }
        // Only widget launches need a real ID; other launches keep 0, which equals
        // INVALID_APPWIDGET_ID, and carry on.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID && widget) {
            finish();
            return;
        }

        // For a non-widget launch the theme is looked up with ID 0.
        int theme = BlueHourWidgetPrefs.instance.getTheme(this, appWidgetId);
        setTheme(PreferenceSettings.INSTANCE.getDialogTheme(theme));

        super.onCreate(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(this);
        // With a null root the inflated view gets no parent yet; the dialog becomes its parent
        // through setView.
        final View view = inflater.inflate(R.layout.activity_dateselect, null);
        // widget and appWidgetId are reassigned above, so they are not effectively final and the
        // lambdas cannot capture them; these final copies can be captured.
        final boolean forWidget = widget;
        final int widgetId = appWidgetId;

        AlertDialog alertDialog = new AlertDialog.Builder(
                this).setTitle(getString(R.string.Select_Date))
                .setView(view)
                .setOnCancelListener(
                        this::finishOnCancel)
                .setPositiveButton(getString(R.string.OK),
                        (d, i) -> applySelectedDate(forWidget, this, widgetId, d, i))
                .setNegativeButton(getString(R.string.Cancel),
                        this::finishOnButton)
                .setNeutralButton(getString(R.string.Today),
                        (d, i) -> applyToday(forWidget, this, widgetId, d, i))
                .create();

        alertDialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        setVisible(true);
    }

    public void finishOnCancel(DialogInterface d) {
        finish();
    }

    public void finishOnButton(DialogInterface d, int i) {
        finish();
    }

    /**
     * Stores today's date regardless of the picker, normalised to 00:00:00.000 in the default time
     * zone.
     */
    public void applyToday(boolean widget, Context context, int appWidgetId, DialogInterface d, int i) {

        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        if (widget) {
            BlueHourWidgetPrefs.instance.saveDate(context, appWidgetId, c);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            BlueHour_Widget.updateWidget(context, appWidgetManager, appWidgetId);
        }

        // The result carries RESULT_OK and no data.
        setResult(RESULT_OK, null);
        finish();
    }

    public void applySelectedDate(boolean widget, Context context, int appWidgetId, DialogInterface d, int i) {

        // The picker is found through the dialog because that is where its layout was inflated;
        // the lookup happens on every OK press.
        datePicker = (DatePicker) ((AlertDialog) d).findViewById(R.id.datePicker1);

        // If the picker is not found, nothing is saved and the activity stays open.
        if (datePicker != null) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // DatePicker and Calendar both number months from zero, so getMonth() goes in
            // unchanged. Calendar also defers recomputation until it is read, so setting the day
            // before the month does not roll the date over.
            c.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
            c.set(Calendar.MONTH, datePicker.getMonth());
            c.set(Calendar.YEAR, datePicker.getYear());

            if (widget) {
                BlueHourWidgetPrefs.instance.saveDate(context, appWidgetId, c);
                // Besides the chosen date, the current moment (not midnight) is saved as the time
                // of the change.
                BlueHourWidgetPrefs.instance.saveDateChanged(context, appWidgetId, Calendar.getInstance());

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                BlueHour_Widget.updateWidget(context, appWidgetManager, appWidgetId);
            }
            finish();
        }
    }
}

/*
 * Shows a month of sun-event forecast rows for one place whose name, time zone and coordinates
 * arrive as intent extras, and exports that month to an .xls workbook for sharing or saving.
 * onCreate reads the extras and calls loadForecastRows. The previous-month, next-month and
 * date-picker actions change the shared month and year fields and then call it again. Export runs
 * exportWorkbook on a background thread and reports through a ProgressDialog. It then starts
 * either a send intent or a create-document picker, and onActivityResult copies the file at
 * exportPath into the picked document.
 */
package com.obteren.bluehour.location;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.obteren.bluehour.R;
import com.obteren.bluehour.views.ForecastRowView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import unnamed.CommonUtils;
import unnamed.GeoLocation;
import unnamed.PreferenceSettings;
import unnamed.SunCalculator;

@SuppressWarnings("SameParameterValue")
public class Forecast_Activity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Coordinates come from the "lat" and "lon" extras and default to 0 when a key is missing.
     */
    private double latitude;
    private double longitude;
    private String locationName;
    /**
     * The export thread sets this, and onActivityResult reads it later to find the file it must
     * copy into the chosen document.
     */
    private String exportPath;
    /**
     * Zero-based like Calendar.MONTH, kept in 0..11 by the menu handlers; year rolls over when
     * month wraps.
     */
    private int month;
    private int year;
    /**
     * An empty string means the device default time zone; otherwise it is passed to
     * TimeZone.getTimeZone.
     */
    private String timeZoneId;
    /**
     * Shared by the export thread and the two message Runnables, which are posted to the UI thread
     * to change its text.
     */
    private ProgressDialog progressDialog;
    /**
     * Recreated on each load from the calling thread, the main thread here, so blocks posted to it
     * run on that thread.
     */
    private Handler handler;
    /**
     * Holds the latest loader thread; the row-building block checks this field for interruption
     * before each row.
     */
    private Thread loaderThread;
    private LinearLayout forecastLayout;
    private FloatingActionButton floatingButton;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Type 0 shares the exported file through ACTION_SEND; any other value opens a create-document
     * picker. The progress dialog is shown on the calling thread before the worker thread starts.
     */
    private void exportAndShare(final int type)
    {
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.Export_In_Progress));
        final Forecast_Activity activity = this;

        new Thread(() ->
        {
            // Month is zero-based, so month 2 is written as 3 in the name, giving something like
            // "Place_3_<year>.xls".
            String filename = locationName + "_" + String.valueOf(month + 1) + "_" + year + ".xls";
            final String path = PreferenceSettings.INSTANCE.getOrCreateExternalFilesDir(activity);
            boolean success = true;

            // A null directory skips the export, shows the error message and closes the dialog
            // without starting any intent.
            if (path != null)
            {
                exportPath = path + "/" + filename;
                try
                {
                    // exportWorkbook returns false rather than throwing on a failed write, so the
                    // error message is posted here.
                    if (exportWorkbook(exportPath))
                    {
                        runOnUiThread(exportSuccessTask);
                    } else
                    {
                        runOnUiThread(exportErrorTask);
                        success = false;
                    }
                } catch (Exception ex)
                {
                    // The finally block still runs before this return, so the dialog is dismissed,
                    // but no intent is started.
                    return;
                } finally
                {
                    if (progressDialog != null)
                    {
                        try
                        {
                            // The one-second pause keeps the success or error message readable
                            // before the dialog closes.
                            Thread.sleep(1000);
                        } catch (InterruptedException ignore)
                        {
                        }
                        progressDialog.dismiss();
                    }
                }

                // An intent is started only after a successful write.
                if (success && progressDialog != null)
                {
                    if (type == 0)
                    {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        // FileProvider turns the private file path into a content Uri. The
                        // authority string has to match a FileProvider registered for the app, or
                        // getUriForFile throws.
                        Uri tempUri = FileProvider.getUriForFile(activity, "com.obteren.bluehour.fileprovider", new File(exportPath));
                        sendIntent.putExtra(Intent.EXTRA_STREAM, tempUri);
                        sendIntent.setType("application/*");
                        // Request code 1 has no branch in onActivityResult, so nothing follows the
                        // share.
                        startActivityForResult(sendIntent, 1);
                    } else
                    {
                        // The picker suggests the export's file name. Its result comes back with
                        // request code 2, where the file is copied into the chosen document.
                        Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        saveIntent.putExtra(Intent.EXTRA_TITLE, filename);
                        saveIntent.setType("*/*");
                        startActivityForResult(saveIntent, 2);
                    }
                }
            } else
            {
                runOnUiThread(exportErrorTask);
                // As after an export, the pause keeps the message readable before the dialog closes.
                SystemClock.sleep(1000);
                progressDialog.dismiss();
            }
        }).start();
    }


    // region - Threads + Tasks -
    // ------------------------------------------------------------------------------------

    private final Runnable exportSuccessTask = () ->
            progressDialog.setMessage(Forecast_Activity.this.getResources().getString(R.string.XLS_Export_Success));
    /**
     * Both message tasks only change the progress dialog text. They run through runOnUiThread
     * because the export runs on a worker thread.
     */
    private final Runnable exportErrorTask = () ->
            progressDialog.setMessage(Forecast_Activity.this.getResources().getString(R.string.XLS_Export_Error));


    /**
     * Only request code 2, the save picker, is handled. resultCode is not checked, so the only
     * guard is the null check on data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 2)
        {
            if (data != null)
            {
                Uri result = data.getData();
                Snackbar snackbar;
                TextView textView;

                // The copy helper's boolean decides whether the success or the error snackbar is
                // shown.
                if (CommonUtils.copyFileToUri(exportPath, result, this))
                {
                    snackbar = Snackbar.make(coordinatorLayout, R.string.XLS_Export_Success, Snackbar.LENGTH_LONG);
                    // The snackbar text view is looked up by id and null-checked. If it is
                    // missing, the text keeps its default color.
                    textView = snackbar.getView().findViewById(R.id.snackbar_text);

                    if (textView != null)
                    {
                        textView.setTextColor(Color.WHITE);
                    }
                } else
                {
                    snackbar = Snackbar.make(coordinatorLayout, R.string.XLS_Export_Error, Snackbar.LENGTH_LONG);
                    textView = snackbar.getView().findViewById(R.id.snackbar_text);

                    if (textView != null)
                    {
                        textView.setTextColor(Color.WHITE);
                    }
                }

                snackbar.show();
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // Only the floating button is handled. Its popup maps Share to export type 0 and Save to
        // type 1.
        if (v.getId() == R.id.fab)
        {
            PopupMenu popup = new PopupMenu(this, floatingButton);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.context_menu_shareforecast, popup.getMenu());
            popup.setOnMenuItemClickListener(item ->
            {
                switch (item.getItemId())
                {
                    case R.id.context_menu_share:
                        exportAndShare(0);
                        break;
                    case R.id.context_menu_save:
                        exportAndShare(1);
                        break;
                }
                // Returns true for every item, so any click is treated as consumed even if it
                // matches neither case.
                return true;
            });
            popup.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Locale and theme are applied before super.onCreate and setContentView, because a theme
        // set after the layout is inflated would not take effect.
        CommonUtils.setAppLocale(PreferenceSettings.INSTANCE.getLanguage(this), getBaseContext());
        setTheme(PreferenceSettings.INSTANCE.getThemeResource(this));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forecast);

        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.action_forecast));

        // Starts on the current month and year; the time zone extra plays no part in this choice.
        Calendar calendar = Calendar.getInstance();
        month = calendar.get(Calendar.MONTH);
        year = calendar.get(Calendar.YEAR);

        Bundle extras = getIntent().getExtras();
        // Without extras the activity finishes at once, and the return skips every view lookup and
        // the first load. The defaults are "-" for the name, "" for the device zone and 0 for the
        // coordinates.
        if (extras != null)
        {
            locationName = extras.getString("location", "-");
            timeZoneId = extras.getString("tz", "");
            latitude = extras.getDouble("lat", 0);
            longitude = extras.getDouble("lon", 0);
        } else
        {
            finish();
            return;
        }

        coordinatorLayout = findViewById(R.id.clContent);
        // Replaces the generic forecast title set above with the location name.
        actionBar.setTitle(locationName);
        forecastLayout = findViewById(R.id.llLocationForecastData);

        floatingButton = findViewById(R.id.fab);
        floatingButton.setOnClickListener(this);

        // Below API 21 the floating button's margins are zeroed.
        if (android.os.Build.VERSION.SDK_INT < 21)
        {
            ViewGroup.MarginLayoutParams newParams = (ViewGroup.MarginLayoutParams) floatingButton.getLayoutParams();
            newParams.setMargins(0, 0, 0, 0);
            floatingButton.setLayoutParams(newParams);
        }

        // First load, for the current month.
        loadForecastRows();
    }


    // region - Technical stuff -
    // ------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.forecast_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Drawables under the root layout are released after the activity is torn down.
        CommonUtils.unbindDrawables(coordinatorLayout);
    }

    /**
     * The dialog opens on day 1 of the shown month. Only year and month from the picker are used,
     * and the day is ignored.
     */
    private DatePickerDialog createDatePickerDialog()
    {
        DatePickerDialog dlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
        {
            // The flag limits the listener to one reload per dialog instance, so a repeated
            // onDateSet call does not reload again.
            private boolean dateApplied = false;

            @Override
            public void onDateSet(DatePicker view, int year, int month, int day)
            {
                if (!dateApplied)
                {
                    Forecast_Activity.this.year = year;
                    Forecast_Activity.this.month = month;
                    loadForecastRows();

                    dateApplied = true;
                }
            }
        }, year, month, 1);

        // Hide the day field so that only month and year can be picked
        try
        {
            // Reflection finds the private DatePicker inside the dialog and hides its day field.
            // If neither field name exists nothing is hidden, and any exception is swallowed, so
            // the dialog still works with the day visible.
            java.lang.reflect.Field[] f1 = dlg.getClass().getDeclaredFields();
            for (java.lang.reflect.Field field : f1)
            {
                if (field.getName().equals("mDatePicker"))
                {
                    field.setAccessible(true);
                    DatePicker datePicker = (DatePicker) field.get(dlg);
                    java.lang.reflect.Field[] f2 = field.getType().getDeclaredFields();
                    for (java.lang.reflect.Field datePickerField : f2)
                    {
                        if ("mDayPicker".equals(datePickerField.getName())
                                || "mDaySpinner".equals(datePickerField.getName()))
                        {
                            datePickerField.setAccessible(true);
                            Object dayPicker = datePickerField.get(datePicker);
                            ((View) dayPicker).setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (Exception ignore)
        {
        }

        return dlg;
    }

    /**
     * Clears the list, then starts a thread whose only job is to post one block to the handler.
     * That block builds every row on the handler's thread, reading month, year and time zone from
     * the fields when it runs.
     */
    private void loadForecastRows()
    {
        forecastLayout.removeAllViews();
        handler = new Handler();

        // A still-running previous loader is interrupted before the field is pointed at the new
        // thread.
        if (loaderThread != null && loaderThread.isAlive())
        {
            loaderThread.interrupt();
            loaderThread = null;
        }

        final AppCompatActivity activity = this;

        loaderThread = new Thread(() -> handler.post(() ->
        {
            // A block posted by an earlier load builds the current month too, so each starts empty.
            forecastLayout.removeAllViews();
            Calendar currentDate;

            // Same time-zone rule as the export: an empty id means the device default zone.
            if (timeZoneId.equals(""))
            {
                currentDate = Calendar.getInstance();
            } else
            {
                currentDate = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            }
            // Only the date fields change; the time of day taken from "now" stays in the calendar.
            currentDate.set(year, month, 1);

            ActionBar actionBar = getSupportActionBar();
            SimpleDateFormat sdfDate;

            // When the saved language differs from the first entry of Languages_Values, a Locale
            // is built from it. Otherwise the device default locale formats the date.
            if (!(PreferenceSettings.INSTANCE.getLanguage(activity).equals(getResources().getStringArray(R.array.Languages_Values)[0])))
            {
                sdfDate = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.LONG, new Locale(PreferenceSettings.INSTANCE.getLanguage(activity)));
            } else
            {
                sdfDate = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.LONG);
            }

            // Strip the day part so that only month and year remain
            String localizedPattern = sdfDate.toLocalizedPattern();
            // Removes a 'd' with one following character and any adjacent slash or hyphen. For
            // example "d MMMM y" becomes "MMMM y", so the subtitle shows only month and year.
            localizedPattern = localizedPattern.replaceAll("(/|-)?[d].?(/|-)?", "");
            if (!(PreferenceSettings.INSTANCE.getLanguage(activity).equals(getResources().getStringArray(R.array.Languages_Values)[0])))
            {
                sdfDate = new SimpleDateFormat(localizedPattern, new Locale(PreferenceSettings.INSTANCE.getLanguage(activity)));
            } else
            {
                sdfDate = new SimpleDateFormat(localizedPattern);
            }

            // The leading-whitespace strip removes any space left at the start of the subtitle by
            // the pattern edit.
            actionBar.setSubtitle(sdfDate.format(currentDate.getTimeInMillis()).replaceAll("^\\s+", ""));

            // The row count comes from the calendar, so February in a leap year gives 29 rows.
            int daysInMonth = currentDate.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int d = 0; d < daysInMonth; d++)
            {
                // Checks the current loaderThread field. When a newer load has interrupted the
                // thread this field refers to, the remaining rows are skipped.
                if (loaderThread.isInterrupted())
                {
                    break;
                }
                ForecastRowView layout = new ForecastRowView(activity, currentDate,
                        timeZoneId, latitude, longitude);
                // d % 2 alternates the row color argument between 0 and 1.
                layout.applyRowColor(d % 2);
                forecastLayout.addView(layout);

                // Advances the shared calendar to the next row's date.
                currentDate.add(Calendar.DAY_OF_MONTH, 1);
            }
        }));

        loaderThread.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_selectdate:
                DatePickerDialog dlg = createDatePickerDialog();
                dlg.show();
                return true;
            case R.id.action_nextmonth:
                // month stays in 0..11, so the two branches cover every case. For example, month
                // 11 in a given year becomes month 0 of the next year.
                if (month < 11)
                {
                    month += 1;
                    loadForecastRows();
                } else if (month == 11)
                {
                    month = 0;
                    year += 1;
                    loadForecastRows();
                }

                return true;
            case R.id.action_previousmonth:
                // Going back from month 0 wraps to month 11 of the previous year.
                if (month > 0)
                {
                    month -= 1;
                    loadForecastRows();
                } else if (month == 0)
                {
                    month = 11;
                    year -= 1;
                    loadForecastRows();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds a one-sheet .xls workbook for the shown month and writes it to usedPath. Rows 0 to 2
     * hold location, position and month, row 3 stays empty, row 4 holds the headers, and data
     * starts at row 5. Any exception yields false; true means the file was written.
     */
    private boolean exportWorkbook(String usedPath)
    {
        Workbook wb = new HSSFWorkbook();
        Sheet sheet = wb.createSheet(getString(R.string.app_name));
        Calendar currentDate;
        if (timeZoneId.equals(""))
        {
            currentDate = Calendar.getInstance();
        } else
        {
            currentDate = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        }
        currentDate.set(year, month, 1);
        int daysInMonth = currentDate.getActualMaximum(Calendar.DAY_OF_MONTH);

        DateFormat dfDateLong;
        DateFormat dfDateShort;
        SimpleDateFormat sdfDateShort;
        DateFormat sdfTimeShort;
        SimpleDateFormat sdfTimeShortGMT;
        TimeZone tz;

        // The two branches differ only in the Locale used for the formats; the time zone is chosen
        // the same way in both.
        if (!(PreferenceSettings.INSTANCE.getLanguage(this).equals(getResources().getStringArray(R.array.Languages_Values)[0])))
        {
            dfDateLong = DateFormat.getDateInstance(DateFormat.LONG, new Locale(PreferenceSettings.INSTANCE.getLanguage(this)));
            dfDateShort = DateFormat.getDateInstance(DateFormat.SHORT, new Locale(PreferenceSettings.INSTANCE.getLanguage(this)));
            sdfDateShort = (SimpleDateFormat) dfDateShort;
            sdfTimeShort = DateFormat.getTimeInstance(DateFormat.SHORT, new Locale(PreferenceSettings.INSTANCE.getLanguage(this)));
            if (timeZoneId.equals(""))
            {
                tz = TimeZone.getDefault();
            } else
            {
                tz = TimeZone.getTimeZone(timeZoneId);
            }
        } else
        {
            dfDateLong = DateFormat.getDateInstance(DateFormat.LONG);
            dfDateShort = DateFormat.getDateInstance(DateFormat.SHORT);
            sdfDateShort = (SimpleDateFormat) dfDateShort;
            sdfTimeShort = DateFormat.getTimeInstance(DateFormat.SHORT);
            if (timeZoneId.equals(""))
            {
                tz = TimeZone.getDefault();
            } else
            {
                tz = TimeZone.getTimeZone(timeZoneId);
            }
        }

        // All formatters use the location's zone, so printed times are local to the place and not
        // to the device.
        dfDateLong.setTimeZone(tz);
        sdfDateShort.setTimeZone(tz);
        sdfTimeShort.setTimeZone(tz);

        sdfTimeShortGMT = new SimpleDateFormat("z");
        sdfTimeShortGMT.setTimeZone(tz);

        try
        {
            List<String> xlsHeaderArray = new ArrayList<>();
            List<List<String>> xlsValueList = new ArrayList<>();
            // Seven headers. Each row adds its values in the same order below, and that order, not
            // the variable names, pairs values with columns.
            xlsHeaderArray.add(getResources().getString(R.string.Day_XLS));
            xlsHeaderArray.add(getResources().getString(R.string.BlueHour_Dawn));
            xlsHeaderArray.add(getResources().getString(R.string.Sunrise));
            xlsHeaderArray.add(getResources().getString(R.string.GoldenHour_Dawn));
            xlsHeaderArray.add(getResources().getString(R.string.GoldenHour_Dusk));
            xlsHeaderArray.add(getResources().getString(R.string.Sunset));
            xlsHeaderArray.add(getResources().getString(R.string.BlueHour_Dusk));

            for (int i = 0; i < daysInMonth; i++)
            {
                List<String> xlsRowValue = new ArrayList<>();
                xlsRowValue.add(sdfDateShort.format(currentDate.getTimeInMillis()));

                // A new calculator is built each day from the same coordinates and zone.
                GeoLocation gp = new GeoLocation(latitude, longitude);
                SunCalculator stc = new SunCalculator(gp, tz);
                // Index 0 of the dawn list is taken as sunrise, 1 as the end of golden hour dawn,
                // and 2 as the start of blue hour dawn. Each index falls back to its own getter
                // when the list is null or too short.
                List<Calendar> officialSunrise = stc.getDawnTimes(currentDate);
                Calendar officialCday = null;
                if (officialSunrise != null && officialSunrise.size() > 0)
                {
                    officialCday = officialSunrise.get(0);
                } else
                {
                    officialCday = stc.getSunrise(currentDate);
                }
                Calendar officialCdusk = null;
                if (officialSunrise != null && officialSunrise.size() > 1)
                {
                    officialCdusk = officialSunrise.get(1);
                } else
                {
                    officialCdusk = stc.getGoldenHourDawnEnd(currentDate);
                }
                Calendar officialGlowrise = null;
                if (officialSunrise != null && officialSunrise.size() > 2)
                {
                    officialGlowrise = officialSunrise.get(2);
                } else
                {
                    officialGlowrise = stc.getBlueHourDawnStart(currentDate);
                }

                // For the dusk list, index 0 is sunset, 1 is the start of golden hour dusk, and 2
                // is the end of blue hour dusk, with the same per-index fallback.
                List<Calendar> officialSunset = stc.getDuskTimes(currentDate);
                Calendar officialCnight = null;
                if (officialSunset != null && officialSunset.size() > 0)
                {
                    officialCnight = officialSunset.get(0);
                } else
                {
                    officialCnight = stc.getSunset(currentDate);
                }

                Calendar officialCdawn = null;
                if (officialSunset != null && officialSunset.size() > 1)
                {
                    officialCdawn = officialSunset.get(1);
                } else
                {
                    officialCdawn = stc.getGoldenHourDuskStart(currentDate);
                }

                Calendar officialGlowset = null;
                if (officialSunset != null && officialSunset.size() > 2)
                {
                    officialGlowset = officialSunset.get(2);
                } else
                {
                    officialGlowset = stc.getBlueHourDuskEnd(currentDate);
                }

                String bdawn = "";
                String sdawn = "";
                String gdawn = "";
                String gdusk = "";
                String sdusk = "";
                String bdusk = "";

                if (officialCday != null)
                {
                    // Time plus azimuth through the At_Degree format.
                    bdawn = sdfTimeShort.format(officialCday.getTime()) + " "
                            + String.format(getString(R.string.At_Degree),
                            String.valueOf(stc.getAzimuth(officialCday)));

                    // An event falling on another calendar day than the row gets its own short
                    // date on a second line.
                    if (!CommonUtils.isSameDay(officialCday, currentDate))
                    {
                        bdawn += "\n(" + sdfDateShort.format(officialCday.getTime()) + ")";
                    }
                } else
                {
                    // A null event prints the Calculation_Error text in place of a time.
                    bdawn = getString(R.string.Calculation_Error);
                }

                if (officialCnight != null)
                {
                    sdawn = sdfTimeShort.format(officialCnight.getTime()) + " "
                            + String.format(getString(R.string.At_Degree),
                            String.valueOf(stc.getAzimuth(officialCnight)));

                    if (!CommonUtils.isSameDay(officialCnight, currentDate))
                    {
                        sdawn += "\n(" + sdfDateShort.format(officialCnight.getTime()) + ")";
                    }
                } else
                {
                    sdawn = getString(R.string.Calculation_Error);
                }

                if (officialCdusk != null)
                {
                    // The golden-hour cells use the Until and From format strings around a single
                    // time.
                    gdawn = String.format(getString(R.string.Until),
                            sdfTimeShort.format(officialCdusk.getTime()));
                    if (!CommonUtils.isSameDay(officialCdusk, currentDate))
                    {
                        gdawn += "\n(" + sdfDateShort.format(officialCdusk.getTime()) + ")";
                    }
                } else
                {
                    gdawn = getString(R.string.Calculation_Error);
                }

                if (officialCdawn != null)
                {
                    gdusk = String.format(getString(R.string.From),
                            sdfTimeShort.format(officialCdawn.getTime()));

                    if (!CommonUtils.isSameDay(officialCdawn, currentDate))
                    {
                        gdusk += "\n(" + sdfDateShort.format(officialCdawn.getTime()) + ")";
                    }
                } else
                {
                    gdusk = getString(R.string.Calculation_Error);
                }

                // The blue hour is taken as a third of the span between its outer bound and sunrise/sunset
                String bdawnGolden = "";
                if (officialGlowrise != null)
                {
                    Calendar clonedOfficialGlowrise = (Calendar) officialGlowrise.clone();

                    if (officialCday != null)
                    {
                        // Adds a third of the minutes from blue hour start to sunrise. For
                        // example, 06:00 to 06:45 is 45 minutes, a third is 15, giving "06:00 -
                        // 06:15"; integer division turns 44 minutes into 14.
                        clonedOfficialGlowrise.add(Calendar.MINUTE,
                                Integer.valueOf(String.valueOf(((officialCday.getTime().getTime() - officialGlowrise.getTime().getTime()) / 1000 / 60) / 3)));
                        bdawnGolden = sdfTimeShort.format(officialGlowrise.getTime()) + " - "
                                + sdfTimeShort.format(clonedOfficialGlowrise.getTime());
                    } else
                    {
                        // Without a sunrise, the end of the span is shown as "?".
                        bdawnGolden = sdfTimeShort.format(officialGlowrise.getTime()) + " - ?";
                    }

                    if (!CommonUtils.isSameDay(officialGlowrise, currentDate))
                    {
                        bdawnGolden += "\n(" + sdfDateShort.format(officialGlowrise.getTime()) + ")";
                    }

                } else
                {
                    bdawnGolden = getString(R.string.Calculation_Error);
                }

                String bduskGolden = "";
                if (officialGlowset != null)
                {
                    Calendar clonedOfficialGlowset = (Calendar) officialGlowset.clone();
                    if (officialCnight != null)
                    {
                        // Here the difference is sunset minus blue hour end, so it is negative.
                        // For example, sunset 20:00 and end 20:45 give -45 / 3 = -15, moving the
                        // start back to 20:30, printed as "20:30 - 20:45".
                        clonedOfficialGlowset.add(Calendar.MINUTE,
                                Integer.valueOf(String.valueOf(((officialCnight.getTime().getTime() - officialGlowset.getTime().getTime()) / 1000 / 60) / 3)));
                        bduskGolden = sdfTimeShort.format(clonedOfficialGlowset.getTime()) + " - "
                                + sdfTimeShort.format(officialGlowset.getTime());
                    } else
                    {
                        bduskGolden = "? - " + sdfTimeShort.format(officialGlowset.getTime());
                    }

                    // The dusk span is checked against its computed start, which is the end itself
                    // when sunset is null. The dawn span is checked against its start time.
                    if (!CommonUtils.isSameDay(clonedOfficialGlowset, currentDate))
                    {
                        bduskGolden += "\n(" + sdfDateShort.format(clonedOfficialGlowset.getTime()) + ")";
                    }
                } else
                {
                    bduskGolden = getString(R.string.Calculation_Error);
                }

                xlsRowValue.add(bdawnGolden);
                xlsRowValue.add(bdawn);
                xlsRowValue.add(gdawn);
                xlsRowValue.add(gdusk);
                xlsRowValue.add(sdawn);
                xlsRowValue.add(bduskGolden);
                xlsValueList.add(xlsRowValue);
                currentDate.add(Calendar.DAY_OF_MONTH, 1);
            }

            // Data rows start at index 5, leaving row 3 empty between the info block and the
            // header row at 4.
            int rowNum = 5;
            org.apache.poi.ss.usermodel.CellStyle xlsStyleBold = wb.createCellStyle();
            org.apache.poi.ss.usermodel.Font xlsFontBold = wb.createFont();
            xlsFontBold.setBoldweight(org.apache.poi.ss.usermodel.Font.BOLDWEIGHT_BOLD);
            xlsStyleBold.setFont(xlsFontBold);
            xlsStyleBold.setWrapText(true);
            xlsStyleBold.setAlignment(org.apache.poi.ss.usermodel.CellStyle.ALIGN_GENERAL);
            // Holds, per column, the longest text length in characters, which later sets the
            // column widths.
            int[] colAutosize = new int[xlsHeaderArray.size()];
            for (int c = 0; c < colAutosize.length; c++)
            {
                colAutosize[c] = 0;
            }
            Row rowA = sheet.createRow((short) 0);
            Cell cellA0 = rowA.createCell((short) 0);
            cellA0.setCellValue(getString(R.string.Location));
            cellA0.setCellStyle(xlsStyleBold);
            Cell cellA1 = rowA.createCell((short) 1);
            cellA1.setCellValue(locationName);
            cellA1.setCellStyle(xlsStyleBold);
            Row rowB = sheet.createRow((short) 1);
            Cell cellB0 = rowB.createCell((short) 0);
            cellB0.setCellValue(getString(R.string.Position));
            cellB0.setCellStyle(xlsStyleBold);
            Cell cellB1 = rowB.createCell((short) 1);
            // Position is written as "latitude ; longitude" in the default Double string form.
            cellB1.setCellValue(String.valueOf(latitude) + " ; " + String.valueOf(longitude));
            cellB1.setCellStyle(xlsStyleBold);
            Row rowC = sheet.createRow((short) 2);
            Cell cellC0 = rowC.createCell((short) 0);
            cellC0.setCellValue(getString(R.string.Month));
            cellC0.setCellStyle(xlsStyleBold);
            Cell cellC1 = rowC.createCell((short) 1);

            SimpleDateFormat sdfDate;
            if (!(PreferenceSettings.INSTANCE.getLanguage(this).equals(getResources().getStringArray(R.array.Languages_Values)[0])))
            {
                sdfDate = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.LONG, new Locale(PreferenceSettings.INSTANCE.getLanguage(this)));
            } else
            {
                sdfDate = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.LONG);
            }

            String localizedPattern = sdfDate.toLocalizedPattern();
            localizedPattern = localizedPattern.replaceAll("(/|-)?[d].?(/|-)?", "");
            if (!(PreferenceSettings.INSTANCE.getLanguage(this).equals(getResources().getStringArray(R.array.Languages_Values)[0])))
            {
                sdfDate = new SimpleDateFormat(localizedPattern, new Locale(PreferenceSettings.INSTANCE.getLanguage(this)));
            } else
            {
                sdfDate = new SimpleDateFormat(localizedPattern);
            }

            // After the day loop the date points to the next month, so step back one month
            Calendar dateLabel = (Calendar) currentDate.clone();
            // For example, a loop that began on the 1st of March ends on the 1st of April, so
            // subtracting a month labels the sheet March.
            dateLabel.add(Calendar.MONTH, -1);
            cellC1.setCellValue(sdfDate.format(dateLabel.getTimeInMillis()).replaceAll("^\\s+", ""));
            cellC1.setCellStyle(xlsStyleBold);
            Row xlsRowHeader = sheet.createRow((short) 4);
            int cellCount = 0;
            for (String val : xlsHeaderArray)
            {
                Cell cell = xlsRowHeader.createCell(cellCount);
                cell.setCellValue(val);
                cell.setCellStyle(xlsStyleBold);
                // Header lengths seed the widths, so a column is never narrower than its header
                // text.
                if (colAutosize[cellCount] < val.length())
                {
                    colAutosize[cellCount] = val.length();
                }
                cellCount++;
            }
            org.apache.poi.ss.usermodel.CellStyle xlsStyle = wb.createCellStyle();
            xlsStyle.setWrapText(true);
            for (List<String> rowValue : xlsValueList)
            {
                Row xlsRow = sheet.createRow((short) rowNum);
                int cellNum = 0;
                for (String columnValue : rowValue)
                {
                    Cell cell = xlsRow.createCell(cellNum);
                    cell.setCellValue(columnValue);
                    cell.setCellStyle(xlsStyle);
                    // For wrapped cells only the text before the first newline counts, because the
                    // extra date line sits below it.
                    if (columnValue.contains("\n"))
                    {
                        if (colAutosize[cellNum] < columnValue.substring(0, columnValue.indexOf("\n")).length())
                        {
                            colAutosize[cellNum] = columnValue.substring(0, columnValue.indexOf("\n")).length();
                        }
                    } else
                    {
                        if (colAutosize[cellNum] < columnValue.length())
                        {
                            colAutosize[cellNum] = columnValue.length();
                        }
                    }
                    cellNum++;
                }
                rowNum++;
            }
            // POI column widths are in 1/256 of a character. For example, 8 characters in column 0
            // give 8*3100/8 = 3100, about 12 characters wide; 13 characters in another column give
            // 4030.
            for (int f = 0; f < colAutosize.length; f++)
            {
                int autosize = colAutosize[f];
                if (f == 0)
                {
                    autosize = autosize * 3100 / 8;
                } else
                {
                    autosize = autosize * 3100 / 10;
                }
                sheet.setColumnWidth(f, Math.abs((autosize * 256) / 256));
            }
            // The file is created if missing, and FileOutputStream then overwrites any earlier
            // export with the same name.
            File xlsFile = new File(usedPath);
            if (!xlsFile.exists())
            {
                xlsFile.createNewFile();
            }
            FileOutputStream fileOut = null;
            try
            {
                fileOut = new FileOutputStream(xlsFile);
                wb.write(fileOut);
            } catch (IOException cio)
            {
                // A write failure returns false; the finally block closes the stream either way
                // and ignores close errors.
                return false;
            } catch (Exception e)
            {
                return false;
            } finally
            {
                if (fileOut != null)
                {
                    try
                    {
                        fileOut.close();
                    } catch (Exception e)
                    {
                    }
                }
            }
        } catch (Exception ex)
        {
            // Any earlier failure while building the sheet also returns false, and no file is
            // written.
            return false;
        }

        return true;
    }

}

/*
 * Lets the user configure one home-screen widget instance, identified by the id in the launching
 * intent. onCreate reads that id and fills the location and theme spinners. It then restores each
 * checkbox, the theme and the transparency bar from BlueHourWidgetPrefs for that id. The save
 * button writes every control back under the same id, redraws the widget through
 * BlueHour_Widget.updateWidget and returns the id with RESULT_OK. Location names act as keys: the
 * spinner selection is matched to a stored entry by name, both when restoring and when saving.
 */
package com.obteren.bluehour.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obteren.bluehour.R;
import com.obteren.bluehour.data.LocationEntry;

import java.util.ArrayList;

import unnamed.BlueHourDatabase;
import unnamed.LocationStore;
import unnamed.PreferenceSettings;
import unnamed.CommonUtils;
import unnamed.BlueHourWidgetPrefs;

/**
 * Configuration screen for one widget instance. It writes that widget's settings through
 * BlueHourWidgetPrefs and returns the widget id to the host.
 */
public class BlueHour_WidgetConfigureActivity extends AppCompatActivity
        implements SeekBar.OnSeekBarChangeListener {

    private SeekBar transparencySeekBar;
    private TextView transparencyText;
    /**
     * Filled by loadLocations and queried by name on save, so it must be loaded before the save
     * listener can run.
     */
    private LocationStore locationStore;

    private CheckBox showAzimuthBox;
    private CheckBox showSunBox;
    private CheckBox showGoldenHourBox;
    private CheckBox showBlueHourBox;
    private CheckBox showSolarNoonBox;

    private ScrollView configScroll;

    private Spinner locationSpinner;
    private Spinner themeSpinner;

    /**
     * Backing list of locationAdapter; it holds a single placeholder string when no location is
     * stored.
     */
    private ArrayList<String> locationNames;
    private ArrayAdapter<String> locationAdapter;

    /**
     * Stays invalid unless the intent carries EXTRA_APPWIDGET_ID, and an invalid id closes the
     * screen at once.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView so the inflated views
        // pick it up.
        setTheme(PreferenceSettings.INSTANCE.getThemeResource(this));
        super.onCreate(savedInstanceState);
        // Setting the cancelled result first means that leaving the screen any way other than a
        // successful save reports RESULT_CANCELED to the widget host.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.blue_hour__widget_configure);

        locationSpinner = (Spinner) findViewById(R.id.spinLocations);
        themeSpinner = (Spinner) findViewById(R.id.spinTheme);
        transparencySeekBar = (SeekBar) findViewById(R.id.sbTransparency);
        transparencyText = (TextView) findViewById(R.id.tvTransparency);

        showAzimuthBox = (CheckBox) findViewById(R.id.cbShowAzimuth);
        showSunBox = (CheckBox) findViewById(R.id.cbShowSun);
        showGoldenHourBox = (CheckBox) findViewById(R.id.cbShowGoldenHour);
        showBlueHourBox = (CheckBox) findViewById(R.id.cbShowBlueHour);
        showSolarNoonBox = (CheckBox) findViewById(R.id.cbShowSolarNoon);

        configScroll = (ScrollView) findViewById(R.id.svWidgetConfig);

        transparencySeekBar.setOnSeekBarChangeListener(this);

        findViewById(R.id.btnSaveWidget).setOnClickListener(saveClickListener);
        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if(extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Without a valid id there is nothing to configure, so the activity finishes with the
        // cancelled result already set.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        } else {
            locationNames = new ArrayList<>();
            // The adapter wraps locationNames directly, so loadLocations only has to refill the
            // list and notify.
            locationAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, locationNames);
            locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            locationSpinner.setAdapter(locationAdapter);

            ArrayAdapter<CharSequence> themeAdapter = ArrayAdapter.createFromResource(this,
                    R.array.Settings_Spinner_Themes, android.R.layout.simple_spinner_item);
            themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            themeSpinner.setAdapter(themeAdapter);

            // Must run after the adapter exists, since loadLocations fills locationNames and
            // notifies locationAdapter.
            loadLocations();

            // The stored location is only looked up when a location exists and the widget has a
            // saved id above -1; otherwise the spinner keeps its first entry.
            if (locationStore.getCount() > 0 && locationSpinner.getCount() > 0
                    && BlueHourWidgetPrefs.instance.getLocation(this, widgetId) > -1) {
                LocationEntry entry = locationStore.getById(
                        BlueHourWidgetPrefs.instance.getLocation(this, widgetId));
                if (entry != null) {
                    // Selects the first spinner entry whose text equals the stored entry's name,
                    // so with duplicate names the first one wins.
                    for (int counter = 0; counter < locationSpinner.getCount(); counter++) {
                        if (locationSpinner.getItemAtPosition(counter).toString()
                                .equals(entry.getName())) {
                            locationSpinner.setSelection(counter);
                            break;
                        }
                    }
                }
            }

            // Each flag is stored as an int where 1 means shown; any other value leaves the box
            // unchecked.
            if (BlueHourWidgetPrefs.instance.getAzimuth(this, widgetId) == 1) {
                showAzimuthBox.setChecked(true);
            } else {
                showAzimuthBox.setChecked(false);
            }

            if (BlueHourWidgetPrefs.instance.getSolarNoon(this, widgetId) == 1) {
                showSolarNoonBox.setChecked(true);
            } else {
                showSolarNoonBox.setChecked(false);
            }

            if (BlueHourWidgetPrefs.instance.getSun(this, widgetId) == 1) {
                showSunBox.setChecked(true);
            } else {
                showSunBox.setChecked(false);
            }

            if (BlueHourWidgetPrefs.instance.getGoldenHour(this, widgetId) == 1) {
                showGoldenHourBox.setChecked(true);
            } else {
                showGoldenHourBox.setChecked(false);
            }

            if (BlueHourWidgetPrefs.instance.getBlueHour(this, widgetId) == 1) {
                showBlueHourBox.setChecked(true);
            } else {
                showBlueHourBox.setChecked(false);
            }

            // A stored theme of 1 selects the second spinner entry and anything else the first; on
            // save the selected position itself is stored.
            if (BlueHourWidgetPrefs.instance.getTheme(this, widgetId) == 1) {
                themeSpinner.setSelection(1);
            } else {
                themeSpinner.setSelection(0);
            }

            // The bar position is stored as-is, and the label shows 100 minus ten times it, so
            // position 3 reads 70 and position 10 reads 0.
            transparencySeekBar.setProgress(BlueHourWidgetPrefs.instance.getBackground(this, widgetId));
            transparencyText.setText(String.format(getResources().getString(R.string.X_Percent),
                    String.valueOf(100 - (BlueHourWidgetPrefs.instance.getBackground(this, widgetId) * 10))));
        }
    }

    /**
     * Load all locations that are defined by the users and add them to the list.
     */
    private void loadLocations() {
        locationStore = new LocationStore();
        // The database is opened, created if needed, only for the load and closed right after it.
        BlueHourDatabase db = BlueHourDatabase.Companion.getInstance(this, SQLiteDatabase.CREATE_IF_NECESSARY);
        db.open();
        locationStore.load(this, db);
        locationStore.load(this, db);
        db.close();

        if (locationStore != null) {
            locationNames.clear();
            // An empty store puts the No_Locations_Defined text into the spinner, so the spinner
            // is never empty.
            if (locationStore.getCount() > 0) {
                for (LocationEntry entry : locationStore.getEntries()) {
                    String name = entry.getName();
                    locationNames.add(name);
                }
            } else {
                locationNames.add(getString(R.string.No_Locations_Defined));
            }
        } else {
            locationNames.add(getString(R.string.No_Locations_Defined));
        }
        // The adapter reads locationNames directly and must be told that the list changed.
        locationAdapter.notifyDataSetChanged();
    }

    /**
     * Saves every control under widgetId only when the selected spinner text names a stored
     * location; otherwise it shows the No_Locations_Defined toast and the screen stays open with
     * the cancelled result.
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Context context = BlueHour_WidgetConfigureActivity.this;

            if (locationStore.findByName(locationSpinner.getSelectedItem().toString()) != null) {
                // The row id of the matched entry, not the spinner position, is stored as the
                // widget's location.
                int locationId = locationStore.findByName(locationSpinner.getSelectedItem()
                        .toString()).getRowId();

                // Save config data
                BlueHourWidgetPrefs.instance.saveLocation(context, widgetId, locationId);
                // The raw bar position is stored, the same value the label math in
                // onProgressChanged and onCreate reads back.
                BlueHourWidgetPrefs.instance.saveBackground(context, widgetId, transparencySeekBar.getProgress());
                // Checkboxes are written as 1 or 0, matching the == 1 checks used when the screen
                // is restored.
                if (showAzimuthBox.isChecked()) {
                    BlueHourWidgetPrefs.instance.saveAzimuth(context, widgetId, 1);
                } else {
                    BlueHourWidgetPrefs.instance.saveAzimuth(context, widgetId, 0);
                }
                if (showSolarNoonBox.isChecked()) {
                    BlueHourWidgetPrefs.instance.saveSolarNoon(context, widgetId, 1);
                } else {
                    BlueHourWidgetPrefs.instance.saveSolarNoon(context, widgetId, 0);
                }
                if (showSunBox.isChecked()) {
                    BlueHourWidgetPrefs.instance.saveSun(context, widgetId, 1);
                } else {
                    BlueHourWidgetPrefs.instance.saveSun(context, widgetId, 0);
                }
                if (showGoldenHourBox.isChecked()) {
                    BlueHourWidgetPrefs.instance.saveGoldenHour(context, widgetId, 1);
                } else {
                    BlueHourWidgetPrefs.instance.saveGoldenHour(context, widgetId, 0);
                }
                if (showBlueHourBox.isChecked()) {
                    BlueHourWidgetPrefs.instance.saveBlueHour(context, widgetId, 1);
                } else {
                    BlueHourWidgetPrefs.instance.saveBlueHour(context, widgetId, 0);
                }
                BlueHourWidgetPrefs.instance.saveTheme(context, widgetId, themeSpinner.getSelectedItemPosition());

                // Update the widget with the new configuration
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // Redraws the widget with the new settings before the host receives the result.
                BlueHour_Widget.updateWidget(context, appWidgetManager, widgetId);

                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                // The result intent carries the same widget id that arrived in the launching
                // intent.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            } else {
                Toast.makeText(context,
                        BlueHour_WidgetConfigureActivity.this.getResources()
                            .getString(R.string.No_Locations_Defined),
                        Toast.LENGTH_LONG).show();
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After teardown the root scroll view is passed to CommonUtils.unbindDrawables.
        CommonUtils.unbindDrawables(configScroll);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Reads the bar itself rather than the progress argument; it is the only bar with this
        // listener, so both hold the same value.
        transparencyText.setText(String.format(getResources().getString(R.string.X_Percent),
                String.valueOf(100 - (transparencySeekBar.getProgress() * 10))));
    }

    /**
     * Only progress changes update the label; touch start and stop need no handling.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

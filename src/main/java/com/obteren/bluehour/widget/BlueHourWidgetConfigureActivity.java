/*
 * Configures one home-screen widget, identified by the widget id in the launching intent. onCreate
 * first sets a cancelled result and then fills a location spinner from a LocationStore loaded from
 * the database, plus a theme spinner from a resource array. It restores that widget's saved
 * choices into the checkboxes, spinners and transparency bar. The save handler writes every choice
 * back under the same widget id, asks BlueHourWidget to update it, and returns RESULT_OK. All view
 * lookups go through a small id-to-view cache.
 */
package com.obteren.bluehour.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obteren.bluehour.R;
import com.obteren.bluehour.data.LocationEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import unnamed.BlueHourDatabase;
import unnamed.BlueHourWidgetPrefs;
import kotlin.jvm.internal.Intrinsics;
import unnamed.CommonUtils;
import unnamed.LocationStore;
import unnamed.PreferenceSettings;
import unnamed.ResourceIds;

public final class BlueHourWidgetConfigureActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {
    /**
     * Created lazily by _$_findCachedViewById; maps view ids to views.
     */
    public HashMap _$_findViewCache;
    /**
     * Null until loadLocations runs; the save handler checks it before any lookup.
     */
    public LocationStore locationStore;
    /**
     * Wraps locationNames itself, so loadLocations edits that list in place and only notifies this
     * adapter.
     */
    public ArrayAdapter<String> locationAdapter;
    /**
     * Must be changed in place and never replaced, since the adapter keeps this exact list.
     */
    public ArrayList<String> locationNames = new ArrayList<>();
    /**
     * 0 means no widget id came in; onCreate then finishes at once.
     */
    public int widgetId;
    /**
     * Matches the chosen location by its display name, not by spinner position. The first lookup
     * only decides between saving and the toast; the second repeats it to get the entry that is
     * saved.
     */
    public final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            LocationEntry entry;

            LocationStore store = locationStore;
            if (store != null) {
                Spinner spinner = (Spinner) BlueHourWidgetConfigureActivity.this._$_findCachedViewById(ResourceIds.spinLocations);
                Intrinsics.checkExpressionValueIsNotNull(spinner, "spinLocations");
                entry = store.findByName(spinner.getSelectedItem().toString());
            } else {
                entry = null;
            }
            if (entry != null) {
                LocationStore selectedStore = locationStore;
                LocationEntry selectedEntry;
                if (selectedStore != null) {
                    Spinner selectedSpinner = (Spinner) BlueHourWidgetConfigureActivity.this._$_findCachedViewById(ResourceIds.spinLocations);
                    Intrinsics.checkExpressionValueIsNotNull(selectedSpinner, "spinLocations");
                    selectedEntry = selectedStore.findByName(selectedSpinner.getSelectedItem().toString());
                } else {
                    selectedEntry = null;
                }
                if (selectedEntry != null) {
                    // Stores the location's row id, which onCreate later passes to getById to find
                    // the name to select.
                    BlueHourWidgetPrefs.instance.saveLocation(BlueHourWidgetConfigureActivity.this, widgetId, selectedEntry.getRowId());
                    SeekBar seekBar = (SeekBar) BlueHourWidgetConfigureActivity.this._$_findCachedViewById(ResourceIds.sbTransparency);
                    Intrinsics.checkExpressionValueIsNotNull(seekBar, "sbTransparency");
                    // Stores the bar's raw step; the label shows 100 minus ten times that step as
                    // a percentage.
                    BlueHourWidgetPrefs.instance.saveBackground(BlueHourWidgetConfigureActivity.this, widgetId, seekBar.getProgress());
                    CheckBox azimuthBox = (CheckBox) BlueHourWidgetConfigureActivity.this._$_findCachedViewById(ResourceIds.cbShowAzimuth);
                    Intrinsics.checkExpressionValueIsNotNull(azimuthBox, "cbShowAzimuth");
                    // Each checkbox is stored as 1 or 0, and onCreate checks a box only when the
                    // stored value equals 1.
                    if (azimuthBox.isChecked()) {
                        BlueHourWidgetPrefs.instance.saveAzimuth(BlueHourWidgetConfigureActivity.this, widgetId, 1);
                    } else {
                        BlueHourWidgetPrefs.instance.saveAzimuth(BlueHourWidgetConfigureActivity.this, widgetId, 0);
                    }
                    CheckBox solarNoonBox = (CheckBox) BlueHourWidgetConfigureActivity.this._$_findCachedViewById(ResourceIds.cbShowSolarNoon);
                    Intrinsics.checkExpressionValueIsNotNull(solarNoonBox, "cbShowSolarNoon");
                    if (solarNoonBox.isChecked()) {
                        BlueHourWidgetPrefs.instance.saveSolarNoon(BlueHourWidgetConfigureActivity.this, widgetId, 1);
                    } else {
                        BlueHourWidgetPrefs.instance.saveSolarNoon(BlueHourWidgetConfigureActivity.this, widgetId, 0);
                    }
                    CheckBox sunBox = (CheckBox) BlueHourWidgetConfigureActivity.this._$_findCachedViewById(ResourceIds.cbShowSun);
                    Intrinsics.checkExpressionValueIsNotNull(sunBox, "cbShowSun");
                    if (sunBox.isChecked()) {
                        BlueHourWidgetPrefs.instance.saveSun(BlueHourWidgetConfigureActivity.this, widgetId, 1);
                    } else {
                        BlueHourWidgetPrefs.instance.saveSun(BlueHourWidgetConfigureActivity.this, widgetId, 0);
                    }
                    CheckBox goldenHourBox = (CheckBox) BlueHourWidgetConfigureActivity.this._$_findCachedViewById(ResourceIds.cbShowGoldenHour);
                    Intrinsics.checkExpressionValueIsNotNull(goldenHourBox, "cbShowGoldenHour");
                    if (goldenHourBox.isChecked()) {
                        BlueHourWidgetPrefs.instance.saveGoldenHour(BlueHourWidgetConfigureActivity.this, widgetId, 1);
                    } else {
                        BlueHourWidgetPrefs.instance.saveGoldenHour(BlueHourWidgetConfigureActivity.this, widgetId, 0);
                    }
                    CheckBox blueHourBox = (CheckBox) BlueHourWidgetConfigureActivity.this._$_findCachedViewById(ResourceIds.cbShowBlueHour);
                    Intrinsics.checkExpressionValueIsNotNull(blueHourBox, "cbShowBlueHour");
                    if (blueHourBox.isChecked()) {
                        BlueHourWidgetPrefs.instance.saveBlueHour(BlueHourWidgetConfigureActivity.this, widgetId, 1);
                    } else {
                        BlueHourWidgetPrefs.instance.saveBlueHour(BlueHourWidgetConfigureActivity.this, widgetId, 0);
                    }
                    Spinner themeSpinner = (Spinner) BlueHourWidgetConfigureActivity.this._$_findCachedViewById(ResourceIds.spinTheme);
                    Intrinsics.checkExpressionValueIsNotNull(themeSpinner, "spinTheme");
                    // Stores the spinner position; onCreate selects position 1 only for a stored 1
                    // and position 0 for anything else.
                    BlueHourWidgetPrefs.instance.saveTheme(BlueHourWidgetConfigureActivity.this, widgetId, themeSpinner.getSelectedItemPosition());
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(BlueHourWidgetConfigureActivity.this);
                    // Runs before finish so the widget is updated with the values just saved.
                    BlueHourWidget.Companion.updateWidget(BlueHourWidgetConfigureActivity.this, appWidgetManager, widgetId);
                    Intent intent = new Intent();
                    // "appWidgetId" is AppWidgetManager.EXTRA_APPWIDGET_ID. Without it and
                    // RESULT_OK, the host discards the new widget.
                    intent.putExtra("appWidgetId", widgetId);
                    BlueHourWidgetConfigureActivity.this.setResult(RESULT_OK, intent);
                    BlueHourWidgetConfigureActivity.this.finish();
                }
                // Also reached when the second lookup finds nothing; then nothing is saved, no
                // toast appears and the screen stays open.
                return;
            }
            // Shown when no store exists or the selected name has no entry.
            Toast.makeText(BlueHourWidgetConfigureActivity.this, BlueHourWidgetConfigureActivity.this.getResources().getString(R.string.No_Locations_Defined), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Builds a new store on every call. Loading must happen between open and close, since close
     * follows directly after it.
     */
    public final void loadLocations() {
        this.locationStore = new LocationStore();
        BlueHourDatabase db = BlueHourDatabase.Companion.getInstance(this, SQLiteDatabase.CREATE_IF_NECESSARY);
        db.open();
        LocationStore store = this.locationStore;
        if (store != null) {
            store.load(this, db);
        }
        db.close();
        if (this.locationStore != null) {
            // Cleared first so that calling this again does not duplicate names.
            this.locationNames.clear();
            LocationStore currentStore = this.locationStore;
            if (currentStore.getCount() > 0) {
                for (LocationEntry items : currentStore.getEntries()) {
                    String name = items.getName();
                    this.locationNames.add(name);
                }
            } else {
                // A placeholder name so the spinner is never empty; pressing save on it goes
                // through the same name lookup.
                this.locationNames.add(getString(R.string.No_Locations_Defined));
            }
        } else {
            this.locationNames.add(getString(R.string.No_Locations_Defined));
        }
        // Null if this runs before onCreate creates the adapter; in onCreate the adapter already
        // exists, so this refreshes the spinner.
        ArrayAdapter arrayAdapter = this.locationAdapter;
        if (arrayAdapter != null) {
            arrayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Looks up each id once and keeps the result. A null result is stored too, but the next get
     * returns null again, so that id is searched afresh each time.
     */
    public View _$_findCachedViewById(int i) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }
        View view = (View) this._$_findViewCache.get(Integer.valueOf(i));
        if (view == null) {
            view = findViewById(i);
            this._$_findViewCache.put(Integer.valueOf(i), view);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras;
        ArrayAdapter themeAdapter;
        Spinner spinner;
        CheckBox checkBox;
        TextView textView;
        PreferenceSettings preferenceSettings = PreferenceSettings.INSTANCE;
        Context context = this;
        // Set before super.onCreate so the theme applies to the views inflated below.
        setTheme(preferenceSettings.getThemeResource(context));
        super.onCreate(savedInstanceState);
        // Set first so that a back press or the early finish below leaves the widget placement
        // cancelled.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.blue_hour__widget_configure);
        ((SeekBar) _$_findCachedViewById(ResourceIds.sbTransparency)).setOnSeekBarChangeListener(this);
        ((Button) _$_findCachedViewById(ResourceIds.btnSaveWidget)).setOnClickListener(this.saveClickListener);
        Intent intent = getIntent();
        Intrinsics.checkExpressionValueIsNotNull(intent, "intent");
        // Without extras, or without the key, widgetId stays 0.
        if (!(intent.getExtras() == null || (extras = intent.getExtras()) == null)) {
            this.widgetId = extras.getInt("appWidgetId", 0);
        }
        if (this.widgetId == 0) {
            finish();
        }else {
            // Backed by locationNames, which stays empty until loadLocations fills it.
            this.locationAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, this.locationNames);
            ArrayAdapter arrayAdapter = this.locationAdapter;
            if (arrayAdapter != null) {
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            }
            spinner = (Spinner) _$_findCachedViewById(ResourceIds.spinLocations);
            Intrinsics.checkExpressionValueIsNotNull(spinner, "spinLocations");
            spinner.setAdapter(this.locationAdapter);
            themeAdapter = ArrayAdapter.createFromResource(context, R.array.Settings_Spinner_Themes, android.R.layout.simple_spinner_item);
            Intrinsics.checkExpressionValueIsNotNull(themeAdapter, "ArrayAdapter.createFromR…yout.simple_spinner_item)");
            themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner themeSpinner = (Spinner) _$_findCachedViewById(ResourceIds.spinTheme);
            Intrinsics.checkExpressionValueIsNotNull(themeSpinner, "spinTheme");
            themeSpinner.setAdapter(themeAdapter);
            // Runs after the adapter is attached so its notify call refreshes the spinner.
            loadLocations();
            LocationStore store = this.locationStore;
            if (store != null) {
                LocationEntry entry;
                if (store.getCount() > 0) {
                    spinner = (Spinner) _$_findCachedViewById(ResourceIds.spinLocations);
                    Intrinsics.checkExpressionValueIsNotNull(spinner, "spinLocations");
                    // A saved location below 0 counts as none, and the spinner keeps its first
                    // item.
                    if ((spinner.getCount() > 0) && (BlueHourWidgetPrefs.instance.getLocation(context, this.widgetId) > -1)) {
                        store = this.locationStore;
                        if (store != null) {
                            entry = store.getById(BlueHourWidgetPrefs.instance.getLocation(context, this.widgetId));
                        } else {
                            entry = null;
                        }
                        if (entry != null) {
                            spinner = (Spinner) _$_findCachedViewById(ResourceIds.spinLocations);
                            Intrinsics.checkExpressionValueIsNotNull(spinner, "spinLocations");
                            int count = spinner.getCount();
                            // The first item whose name equals the saved entry's name is selected;
                            // names that appear twice resolve to the earliest.
                            for (int i = 0; i < count; i++) {
                                String itemName = ((Spinner) _$_findCachedViewById(ResourceIds.spinLocations)).getItemAtPosition(i).toString();
                                if (Intrinsics.areEqual(itemName, entry.getName())) {
                                    ((Spinner) _$_findCachedViewById(ResourceIds.spinLocations)).setSelection(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            checkBox = (CheckBox) _$_findCachedViewById(ResourceIds.cbShowAzimuth);
            Intrinsics.checkExpressionValueIsNotNull(checkBox, "cbShowAzimuth");
            checkBox.setChecked(BlueHourWidgetPrefs.instance.getAzimuth(context, this.widgetId) == 1);
            checkBox = (CheckBox) _$_findCachedViewById(ResourceIds.cbShowSolarNoon);
            Intrinsics.checkExpressionValueIsNotNull(checkBox, "cbShowSolarNoon");
            checkBox.setChecked(BlueHourWidgetPrefs.instance.getSolarNoon(context, this.widgetId) == 1);
            checkBox = (CheckBox) _$_findCachedViewById(ResourceIds.cbShowSun);
            Intrinsics.checkExpressionValueIsNotNull(checkBox, "cbShowSun");
            checkBox.setChecked(BlueHourWidgetPrefs.instance.getSun(context, this.widgetId) == 1);
            checkBox = (CheckBox) _$_findCachedViewById(ResourceIds.cbShowGoldenHour);
            Intrinsics.checkExpressionValueIsNotNull(checkBox, "cbShowGoldenHour");
            checkBox.setChecked(BlueHourWidgetPrefs.instance.getGoldenHour(context, this.widgetId) == 1);
            checkBox = (CheckBox) _$_findCachedViewById(ResourceIds.cbShowBlueHour);
            Intrinsics.checkExpressionValueIsNotNull(checkBox, "cbShowBlueHour");
            checkBox.setChecked(BlueHourWidgetPrefs.instance.getBlueHour(context, this.widgetId) == 1);
            if (BlueHourWidgetPrefs.instance.getTheme(context, this.widgetId) == 1) {
                ((Spinner) _$_findCachedViewById(ResourceIds.spinTheme)).setSelection(1);
            } else {
                ((Spinner) _$_findCachedViewById(ResourceIds.spinTheme)).setSelection(0);
            }
            SeekBar seekBar = (SeekBar) _$_findCachedViewById(ResourceIds.sbTransparency);
            Intrinsics.checkExpressionValueIsNotNull(seekBar, "sbTransparency");
            // A change callback fires only when the value differs from the bar's current progress,
            // so the label is also set explicitly below.
            seekBar.setProgress(BlueHourWidgetPrefs.instance.getBackground(context, this.widgetId));
            textView = (TextView) _$_findCachedViewById(ResourceIds.tvTransparency);
            Intrinsics.checkExpressionValueIsNotNull(textView, "tvTransparency");
            String string = getResources().getString(R.string.X_Percent);
            Intrinsics.checkExpressionValueIsNotNull(string, "resources.getString(R.string.X_Percent)");
            // Example: a saved value of 3 shows 70, 0 shows 100, and 10 shows 0.
            Object[] args = new Object[]{String.valueOf(100 - (BlueHourWidgetPrefs.instance.getBackground(context, this.widgetId) * 10))};
            String format = String.format(string, Arrays.copyOf(args, args.length));
            Intrinsics.checkExpressionValueIsNotNull(format, "java.lang.String.format(format, *args)");
            textView.setText(format);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Goes through the view cache, so the root ScrollView found during onCreate is reused.
        CommonUtils.unbindDrawables((ScrollView) _$_findCachedViewById(ResourceIds.svWidgetConfig));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        TextView textView = (TextView) _$_findCachedViewById(ResourceIds.tvTransparency);
        Intrinsics.checkExpressionValueIsNotNull(textView, "tvTransparency");
        String string = getResources().getString(R.string.X_Percent);
        Intrinsics.checkExpressionValueIsNotNull(string, "resources.getString(R.string.X_Percent)");
        SeekBar transparencyBar = (SeekBar) _$_findCachedViewById(ResourceIds.sbTransparency);
        Intrinsics.checkExpressionValueIsNotNull(transparencyBar, "sbTransparency");
        Object[] args = new Object[]{String.valueOf(100 - (transparencyBar.getProgress() * 10))};
        String format = String.format(string, Arrays.copyOf(args, args.length));
        Intrinsics.checkExpressionValueIsNotNull(format, "java.lang.String.format(format, *args)");
        textView.setText(format);
    }

    /**
     * Required by OnSeekBarChangeListener; the label is updated only in onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

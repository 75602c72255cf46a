/*
 * Provides the screen for creating or editing a stored location: its name, its coordinates and its
 * timezone, with an embedded map kept in step with the coordinate fields. onCreate builds the
 * form, loads an existing entry from the database when launched with edit extras, and requests the
 * map. onMapReady then hands the map to the fragment and centres it on the typed coordinates. Two
 * shared flags, textWatcherEnabled and cameraUpdatesEnabled, stop field edits and camera moves
 * from endlessly rewriting each other. A name search runs a geocoder on a background thread and
 * posts its outcome back through two runnables, and saving validates the input and writes the
 * entry inside one database transaction.
 */
package com.obteren.bluehour.location;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Address;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.obteren.bluehour.MainActivity;
import com.obteren.bluehour.R;
import com.obteren.bluehour.data.LocationEntry;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.BlueHourDatabase;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import unnamed.CommonUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.MapsInitializer;
import unnamed.NominatimGeocoder;
import unnamed.PreferenceSettings;

/**
 * Activity to add / edit a location. Provides functionality to provide input from map or via text boxes
 */
@SuppressWarnings("FieldCanBeLocal")
public class Location_AddEdit_Activity extends AppCompatActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, OnMapReadyCallback {

    /**
     * Written by the search thread and read by foundLocationRunnable on the UI thread. These hold
     * only the last search result, not the saved coordinates.
     */
    public double latitude;                                     // Latitude value
    public double longitude;                                    // Longitude value
    public boolean textWatcherEnabled = true;                   // Move map camera when coordinate text changes
    public boolean cameraUpdatesEnabled = true;                 // Update coordinate fields when map camera changes
    /**
     * Set to -1 when adding, so the LocationEntry built at save time starts as a new row.
     * Otherwise it holds the loaded entry's row id.
     */
    public int locationId;                                      // Unique id for this location
    public GoogleMap map;                                   // Embedded map
    public LocationEntry locationEntry;                         // Loaded location entry from database
    public NestedScrollView scrollView;                         // Scroll view
    public CoordinatorLayout coordinatorLayout;                 // Coordinator layout
    public EditText nameEdit;                                   // Edit for location name
    public EditText latitudeEdit;                               // Edit for latitude
    public EditText longitudeEdit;                              // Edit for longitude
    public Spinner timezoneSpinner;                             // Spinner to define timezone
    public CheckBox currentTimezoneCheckBox;                    // Checkbox to indicate if current timezone should always be used
    public CheckBox currentPositionCheckBox;                    // Checkbox to indicate if current position should always be used
    public ImageButton lockButton;                              // Button to lock map
    public ProgressDialog progressDialog;                       // Shown during search for location name
    public ImageButton searchButton;                            // Button to search for location name
    public TableRow coordinatesRow;                             // TableRow for location coordinates (latitude and longitude)
    public RelativeLayout mapContainer;                         // RelativeLayout for map fragment


    /**
     * Depth-first walk that switches the view itself and then every descendant. For example,
     * disabling the coordinates row also disables both coordinate edits inside it, because they
     * are children of the row.
     */
    public final void setViewEnabledRecursively(View v, boolean isEnabled) {
        v.setEnabled(isEnabled);
        if (v instanceof ViewGroup) {
            ViewGroup grp = (ViewGroup) v;
            for (int i = 0; i < grp.getChildCount(); i++) {
                setViewEnabledRecursively(grp.getChildAt(i), isEnabled);
            }
        }
    }


    /**
     * Does nothing until onMapReady has set map. The map type id comes straight from the stored
     * preferences.
     */
    public final void applyMapSettings() {
        // Load settings and apply to map
        if (map != null) {
            map.setMapType(PreferenceSettings.INSTANCE.getMapTypeId(getApplicationContext()));
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Listener callbacks fire only when the checked state actually changes. In edit mode,
        // calling setChecked(true) in onCreate therefore runs this branch and replaces the loaded
        // name with the Current_Position string.
        if (buttonView.getId() == R.id.cbAlwaysUseCurrentPosition) {
            if (currentPositionCheckBox.isChecked()) {
                // Always use current position -> set name and disable everything but checkboxes
                nameEdit.setText(getString(R.string.Current_Position));
                // Only the checkboxes stay usable. The map, name, search button and coordinate
                // fields are locked because the coordinates are not taken from the form while this
                // box is checked.
                setViewEnabledRecursively(mapContainer, false);
                setViewEnabledRecursively(nameEdit, false);
                setViewEnabledRecursively(searchButton, false);
                setViewEnabledRecursively(coordinatesRow, false);
            } else {
                // Don't always user current position -> enable all
                nameEdit.setText("");
                setViewEnabledRecursively(mapContainer, true);
                setViewEnabledRecursively(nameEdit, true);
                setViewEnabledRecursively(searchButton, true);
                setViewEnabledRecursively(coordinatesRow, true);
            }
        } else if (buttonView.getId() == R.id.cbAlwaysUseCurrentTimezone) {
            // The spinner is editable only when a fixed timezone is chosen. At save time the
            // spinner's selection is ignored while this box is checked.
            if (currentTimezoneCheckBox.isChecked()) {
                timezoneSpinner.setEnabled(false);
            } else {
                timezoneSpinner.setEnabled(true);
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSearchLocation:
                // A name that is only whitespace counts as empty and goes to the error branch, so
                // the geocoder is never asked with blank input.
                if (nameEdit.getText().toString().trim().length() > 0) {
                    CommonUtils.hideKeyboard(this, this);
                    final NominatimGeocoder geocoder = new NominatimGeocoder();
                    // The dialog stays on screen while the thread runs, and its message is
                    // replaced by whichever runnable reports the outcome.
                    progressDialog = ProgressDialog.show(this, "", getString(R.string.Search_Location));
                    Thread t = new Thread() {

                        @Override
                        public void run() {
                            try {
                                // Asks for at most one match. The name is read again here on the
                                // background thread rather than captured before the thread starts.
                                List<Address> addresses = geocoder.getFromLocationName(nameEdit.getText().toString(), 1);
                                // A null list would throw here and end up in the catch, so it
                                // shows the same error message as an empty result.
                                if (addresses.size() > 0) {
                                    latitude = addresses.get(0).getLatitude();
                                    longitude = addresses.get(0).getLongitude();
                                    runOnUiThread(foundLocationRunnable);
                                } else {
                                    runOnUiThread(searchErrorRunnable);
                                }
                            } catch (Exception e) {
                                runOnUiThread(searchErrorRunnable);
                            } finally {
                                if (progressDialog != null) {
                                    try {
                                        // Keeps the found-location or error message visible for
                                        // about one second before the dialog closes.
                                        Thread.sleep(1000);
                                    } catch (InterruptedException t) {
                                    }
                                    progressDialog.dismiss();
                                }
                            }
                        }
                    };
                    t.start();
                } else {
                    CommonUtils.shakeView(nameEdit, this);
                    nameEdit.setError(getResources().getString(R.string.Error_Required));
                    Snackbar snack = Snackbar.make(coordinatorLayout, R.string.Error_No_Location_Defined, Snackbar.LENGTH_LONG);
                    View view = snack.getView();
                    // Looks up the snackbar's own text view to colour it white. The null check
                    // leaves the default colour if that view is absent.
                    TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
                    if (textView != null) {
                        textView.setTextColor(Color.WHITE);
                    }
                    snack.show();
                }
                break;
            case R.id.btnLock:
                // The fragment is found through the platform fragment manager because it extends
                // the platform MapFragment. While locked, the fragment turns off scroll, zoom and
                // rotate gestures and its touch wrapper stops reporting touches.
                if (((Location_AddEdit_MapFragment) getFragmentManager().findFragmentById(R.id.fragment_map)).isMapTouchEnabled()) {
                    ((Location_AddEdit_MapFragment) getFragmentManager().findFragmentById(R.id.fragment_map)).setMapTouchEnabled(false);
                    // The icon reflects the new state: the lock icon after touch is switched off,
                    // the unlock icon after it is switched back on.
                    lockButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_map_lock));
                } else {
                    ((Location_AddEdit_MapFragment) getFragmentManager().findFragmentById(R.id.fragment_map)).setMapTouchEnabled(true);
                    lockButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_map_unlock));
                }
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Apply language and theme
        CommonUtils.setAppLocale(PreferenceSettings.INSTANCE.getLanguage(this), getBaseContext());
        // The theme must be set before setContentView inflates the layout, or the views would be
        // styled with the manifest theme.
        setTheme(PreferenceSettings.INSTANCE.getThemeResource(this));

        // Continue with creation
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_addedit);

        // Scroll view
        scrollView = (NestedScrollView) findViewById(R.id.svAddEdit);

        // Coordinator Layout
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.clContent);

        // Lock button
        lockButton = (ImageButton) findViewById(R.id.btnLock);
        lockButton.setOnClickListener(this);

        // Search button
        searchButton = (ImageButton) findViewById(R.id.btnSearchLocation);
        searchButton.setOnClickListener(this);

        // Always use current position checkbox
        currentPositionCheckBox = (CheckBox) findViewById(R.id.cbAlwaysUseCurrentPosition);
        currentPositionCheckBox.setOnCheckedChangeListener(this);

        // Always use current timezone checkbox
        currentTimezoneCheckBox = (CheckBox) findViewById(R.id.cbAlwaysUseCurrentTimezone);
        currentTimezoneCheckBox.setOnCheckedChangeListener(this);

        // Coordinates row
        coordinatesRow = (TableRow) findViewById(R.id.trRow2);

        // Map container
        mapContainer = (RelativeLayout) findViewById(R.id.rlMapView);

        // Latitude
        latitudeEdit = (EditText) findViewById(R.id.editLatitude);
        // Typing a latitude keeps the camera's current longitude and zoom and moves only the
        // latitude. Clearing cameraUpdatesEnabled first keeps the resulting camera-change callback
        // from writing the camera position back into the fields while the user types.
        latitudeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // This is false while onMapTouch is writing camera values into the fields, so
                    // those programmatic setText calls do not move the camera again.
                    if (textWatcherEnabled) {
                        cameraUpdatesEnabled = false;
                        // Partial input such as "-" or "", and a map that is still null, both
                        // throw here. The empty catch simply leaves the camera where it is.
                        CameraUpdate cameraUpdate = CameraUpdateFactory
                                .newLatLngZoom(new LatLng(Double.valueOf(latitudeEdit.getText().toString()),
                                        map.getCameraPosition().target.longitude), map.getCameraPosition().zoom);
                        map.moveCamera(cameraUpdate);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Longitude
        longitudeEdit = (EditText) findViewById(R.id.editLongitude);
        longitudeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (textWatcherEnabled) {
                        cameraUpdatesEnabled = false;
                        // Mirrors the latitude watcher: it keeps the camera's latitude and zoom
                        // and replaces only the longitude.
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(map.getCameraPosition().target.latitude,
                                Double.valueOf(longitudeEdit.getText().toString())), map.getCameraPosition().zoom);
                        map.moveCamera(cameraUpdate);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Name
        nameEdit = (EditText) findViewById(R.id.editName);

        // Timezone spinner
        ArrayAdapter<CharSequence> timezoneSpinnerAdapter = new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_spinner_item);
        timezoneSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Copies the platform zone IDs into a list that holds each ID only once. The list is
        // sorted alphabetically, so the spinner's positions follow that order.
        String[] ids = TimeZone.getAvailableIDs();
        ArrayList<String> allTimezones = new ArrayList<String>();
        for (String z : ids) {
            if (allTimezones.contains(z) == false) {
                allTimezones.add(z);
            }
        }
        Collections.sort(allTimezones);
        for (int i = 0; i < allTimezones.size(); i++) {
            timezoneSpinnerAdapter.add(allTimezones.get(i));
        }

        timezoneSpinner = (Spinner) findViewById(R.id.spinTimezone);
        timezoneSpinner.setAdapter(timezoneSpinnerAdapter);

        // Preselect default timezone
        for (int i = 0; i < timezoneSpinnerAdapter.getCount(); i++) {
            // Picks the first entry, in sorted order, whose ID occurs within the device's default
            // zone ID. If no entry matches, the spinner keeps position 0.
            if (TimeZone.getDefault().getID().contains((String) timezoneSpinnerAdapter.getItem(i))) {
                timezoneSpinner.setSelection(i);
                break;
            }
        }
        // The spinner starts disabled. Only edit mode or unchecking the current timezone box
        // enables it.
        timezoneSpinner.setEnabled(false);

        // Request the map; setup continues in onMapReady
        ((Location_AddEdit_MapFragment) getFragmentManager().findFragmentById(R.id.fragment_map)).getMapAsync(this);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Create or edit location?
        Bundle b = getIntent().getExtras();
        // Edit mode needs all of these: extras present, both keys present, and edit set to true.
        // Any other launch is treated as adding a new location.
        if (b != null && b.containsKey("edit") && b.containsKey("location_id") && b.getBoolean("edit") == true) {

            // Edit -> retrieve location from database
            BlueHourDatabase db = BlueHourDatabase.Companion.getInstance(this, SQLiteDatabase.OPEN_READWRITE);
            // The entry is loaded through the database and the connection is closed right
            // afterwards. All later values come from the entry object.
            locationEntry = new LocationEntry(b.getInt("location_id"), this, db);
            db.close();

            // Fill UI
            nameEdit.setText(locationEntry.getName());
            // The "0" pattern with English symbols prints a '.' separator and no exponent, which
            // Double.valueOf can parse later. For example, 1.0E-5 becomes "0.00001" and 48.1372
            // becomes "48.1372".
            DecimalFormat locCoords = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
            locCoords.setMaximumFractionDigits(340); // As in  java.text.DecimalFormat
            latitudeEdit.setText(locCoords.format(locationEntry.getLatitude()));
            longitudeEdit.setText(locCoords.format(locationEntry.getLongitude()));
            if (locationEntry.isCurrentPosition()) {
                currentPositionCheckBox.setChecked(true);
            } else {
                currentPositionCheckBox.setChecked(false);
            }
            if (locationEntry.isCurrentTimezone() == false) {
                currentTimezoneCheckBox.setChecked(false);
                for (int m = 0; m < timezoneSpinnerAdapter.getCount(); m++) {
                    // Matches the stored timezone exactly against the spinner entries. If it is
                    // not found, the default preselection from above stays.
                    if (TextUtils.equals((String) timezoneSpinnerAdapter.getItem(m), locationEntry.getTimezone())) {
                        timezoneSpinner.setSelection(m);
                        break;
                    }
                }
                timezoneSpinner.setEnabled(true);
            } else {
                currentTimezoneCheckBox.setChecked(true);
                timezoneSpinner.setEnabled(false);
            }


            // For later usage
            locationId = locationEntry.getRowId();
            getSupportActionBar().setTitle(getString(R.string.Edit_Location));
        } else {
            // Create -> no location id yet
            locationId = -1;
            getSupportActionBar().setTitle(getString(R.string.Add_Location));
        }


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the drawables under the root layout once the activity is gone.
        CommonUtils.unbindDrawables(coordinatorLayout);
    }


    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Passing the map to the fragment makes it install a camera-change listener that calls
        // onMapTouch. It also reapplies any lock set before the map arrived.
        map = googleMap;
        ((Location_AddEdit_MapFragment) getFragmentManager().findFragmentById(R.id.fragment_map))
                .setMap(map);
        try {
            // A MapsInitializer failure is only logged; map setup continues.
            MapsInitializer.initialize(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        applyMapSettings();

        if (map != null) {
            // Zoom buttons and the compass stay available even when the lock has switched the
            // gestures off.
            map.getUiSettings().setZoomControlsEnabled(true);
            // Gestures follow the fragment's lock, which setMap applied to this map.
            boolean touchEnabled = ((Location_AddEdit_MapFragment) getFragmentManager().findFragmentById(R.id.fragment_map)).isMapTouchEnabled();
            map.getUiSettings().setScrollGesturesEnabled(touchEnabled);
            map.getUiSettings().setZoomGesturesEnabled(touchEnabled);
            map.getUiSettings().setCompassEnabled(true);

            // Map touches update the coordinate fields
            Location_AddEdit_MapFragment.MapTouchListener listener = new Location_AddEdit_MapFragment.MapTouchListener() {
                @Override
                public void onMapTouch() {
                    // Stops the scroll view from taking the gesture, so dragging the map pans it
                    // instead of scrolling the form.
                    scrollView.requestDisallowInterceptTouchEvent(true);
                    // With the watchers muted, writing the camera target into the fields does not
                    // trigger another camera move. Both flags are reset to true at the end, ready
                    // for the next edit or touch.
                    textWatcherEnabled = false;
                    // This is false right after a field edit moved the camera. In that case the
                    // camera-change callback leaves the user's text as it was, rather than
                    // replacing it with the camera's formatted value.
                    if (cameraUpdatesEnabled) {
                        latitudeEdit.setText(String.valueOf(map.getCameraPosition().target.latitude));
                        longitudeEdit.setText(String.valueOf(map.getCameraPosition().target.longitude));
                    }
                    textWatcherEnabled = true;
                    cameraUpdatesEnabled = true;
                }
            };
            ((Location_AddEdit_MapFragment) getFragmentManager().findFragmentById(R.id.fragment_map)).setListener(listener);

            // The my-location layer is turned on for releases before Marshmallow, or when the
            // location permission is already granted.
            if (!CommonUtils.isMarshmallowOrLater() || CommonUtils.hasLocationPermission(this)) {
                map.setMyLocationEnabled(true);
            }

            // Move map camera to desired position
            try {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(latitudeEdit.getText().toString()),
                        Double.valueOf(longitudeEdit.getText().toString())), 10);
                // Centers on the coordinates in the text fields at zoom 10. In edit mode these were
                // filled in onCreate; a field left empty or half typed keeps the camera where it is.
                map.moveCamera(cameraUpdate);
            } catch (NumberFormatException e) {
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_save:
                CommonUtils.hideKeyboard(this, this);
                boolean locationAddSuccess = false;
                // A name is always required. Coordinates must be non-blank and not a lone "-" (a
                // half-typed negative number), unless the current position box is checked. Other
                // unparseable text passes here; the parse below then throws, the transaction rolls
                // back, a save error shows and the screen stays open.
                if ((nameEdit.getText().toString().trim().length() > 0 && latitudeEdit.getText().toString().trim().length() > 0 && !latitudeEdit.getText().toString().equals("-") && longitudeEdit.getText().toString().trim().length() > 0 && !longitudeEdit.getText().toString().equals("-"))
                        || (nameEdit.getText().toString().trim().length() > 0 && currentPositionCheckBox.isChecked())) {
                    // Everything written by save shares this one transaction. It commits only if
                    // setTransactionSuccessful runs, so any exception rolls the row back.
                    BlueHourDatabase db = BlueHourDatabase.Companion.getInstance(this, SQLiteDatabase.OPEN_READWRITE);
                    db.open();
                    db.getDatabase().beginTransaction();
                    try {

                        // Create new entry (overwriting old one) and write to database
                        locationEntry = new LocationEntry(locationId, this, db);
                        locationEntry.setName(nameEdit.getText().toString());
                        // Coordinates
                        if (!currentPositionCheckBox.isChecked()) {
                            // The coordinates are sent through the map camera and the camera
                            // target is stored. The LatLng constructor clamps latitude to the
                            // range -90 to 90 and wraps longitude, so a typed latitude of 100 is
                            // saved as 90.
                            cameraUpdatesEnabled = false;
                            CameraUpdate cameraUpdate = CameraUpdateFactory
                                    .newLatLngZoom(new LatLng(Double.valueOf(latitudeEdit.getText().toString()),
                                            Double.valueOf(longitudeEdit.getText().toString())), map
                                            .getCameraPosition().zoom);
                            map.moveCamera(cameraUpdate);
                            locationEntry.setLatitude(map.getCameraPosition().target.latitude);
                            locationEntry.setLongitude(map.getCameraPosition().target.longitude);
                            locationEntry.setCurrentPosition(0);
                        } else { // Current position set (use "0" (or any other constant value) as lat, long
                            // When the current position is always used, the stored coordinates are
                            // placeholders and the flag value 1 marks them.
                            locationEntry.setLatitude(0);
                            locationEntry.setLongitude(0);
                            locationEntry.setCurrentPosition(1);
                        }
                        // Timezone
                        if (!currentTimezoneCheckBox.isChecked()) {
                            locationEntry.setTimezone(timezoneSpinner.getSelectedItem().toString());
                            locationEntry.setCurrentTimezone(0);
                        } else { // Current timezone is always used
                            // An empty timezone together with the flag 1 means the device's
                            // timezone at the time of use.
                            locationEntry.setTimezone("");
                            locationEntry.setCurrentTimezone(1);
                        }
                        // Order id
                        if (locationId == -1 || locationEntry.getOrderId() == -1) {
                            // New entries, and entries without an order, go to the end of the
                            // list. For example, a cached maximum order id of 4 gives this entry
                            // 5.
                            locationEntry.setOrderId(MainActivity.state.getLocationCache().getMaxOrderId() + 1);
                        }
                        // If save or anything before it throws, locationAddSuccess stays false,
                        // the snackbar shows and the screen stays open with the user's input.
                        locationAddSuccess = locationEntry.save(true, db);
                        db.getDatabase().setTransactionSuccessful();
                    } catch (Exception e) {
                        Snackbar.make(coordinatorLayout, R.string.Location_Save_Error, Snackbar.LENGTH_LONG).show();
                    } finally {
                        db.getDatabase().endTransaction();
                        db.close();
                    }

                    if (locationAddSuccess) {
                        // Returns the launching intent unchanged along with RESULT_OK.
                        setResult(RESULT_OK, this.getIntent());
                        finish();
                    }
                } else {
                    // Missing input
                    CommonUtils.shakeView(nameEdit, this);
                    nameEdit.setError(getResources().getString(R.string.Error_Required));
                    Snackbar snack = Snackbar.make(coordinatorLayout, R.string.Location_Add_Error, Snackbar.LENGTH_LONG);
                    View view = snack.getView();
                    TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
                    if (textView != null) {
                        textView.setTextColor(Color.WHITE);
                    }
                    snack.show();
                }
                return true;
            case android.R.id.home:
                // Leaves without saving, so nothing in the form is written.
                CommonUtils.hideKeyboard(this, this);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Runs on the UI thread. Setting the fields fires the text watchers, which move the camera;
     * animateCamera then pans to the exact result at the current zoom.
     */
    public final Runnable foundLocationRunnable = new Runnable() {
        @Override
        public void run() {
            latitudeEdit.setText(String.valueOf(latitude));
            longitudeEdit.setText(String.valueOf(longitude));
            if (map != null) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), map.getCameraPosition().zoom);
                map.animateCamera(cameraUpdate);
            }
            // The message shows the result as "(latitude;longitude)", for example "(48.1;11.5)".
            // The dialog is closed later by the search thread.
            progressDialog.setMessage(getString(R.string.Found_Location) + " ("
                    + String.valueOf(latitude) + ";" + String.valueOf(longitude) + ")");
        }
    };

    /**
     * Used both for an empty result and for any exception during the search. The fields and the
     * map are left untouched in that case.
     */
    public final Runnable searchErrorRunnable = new Runnable() {
        @Override
        public void run() {
            progressDialog.setMessage(getString(R.string.Search_Error));
        }
    };

}

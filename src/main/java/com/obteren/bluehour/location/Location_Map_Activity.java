/*
 * Draws, on a Google map around a chosen point, the bearings of sunrise, sunset, moonrise and
 * moonset for MainActivity.selectedDate, plus the sun and moon bearings at a time picked on a
 * slider. onCreate loads a stored location by its intent id, requests the map and starts
 * LocationTimesTask. That task computes rise and set times and azimuths off the main thread, then
 * fills the text views and calls updateAll to redraw. Map taps, date changes and colour picks flow
 * back through the same task or through updateAll. Every map-drawing step is skipped while map is
 * null, so work done before onMapReady only updates text.
 */
package com.obteren.bluehour.location;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroupOverlay;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.obteren.bluehour.MainActivity;
import com.obteren.bluehour.R;
import com.obteren.bluehour.data.LocationEntry;
import com.obteren.bluehour.views.ColorSelect_Activity;
import com.obteren.bluehour.views.SlidingLinearLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.MoonCalculator;
import unnamed.SunCalculator;
import unnamed.GeoLocation;
import unnamed.PreferenceSettings;
import unnamed.BlueHourDatabase;
import unnamed.CommonUtils;
import androidx.core.content.ContextCompat;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

/**
 * Acts as its own listener for clicks, slider moves, camera changes, map taps and map readiness.
 * These callbacks and the task's onPostExecute run on the main thread and share the fields below.
 */
public class Location_Map_Activity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener, OnMapReadyCallback {

    /**
     * Null until onMapReady. Each drawing method checks it, while getScaledMarkerOffset and
     * moveCamera assume it is already set.
     */
    private GoogleMap map;
    /**
     * Created on the first draw and only moved after that. The four rise/set markers are removed
     * and set back to null when their event is missing, so the next draw recreates them.
     */
    Marker locationMarker, sunriseMarker, sunsetMarker, moonriseMarker, moonsetMarker, sunMarker, moonMarker;
    /**
     * Same lifecycle as the markers. Rise/set line colours are set when a line is created and
     * later changed only in onActivityResult.
     */
    Polyline sunriseLine, sunsetLine, moonriseLine, moonsetLine, sunAzimuthLine, moonAzimuthLine;

    /**
     * Progress counts five-minute steps from midnight: progress 150 is 750 minutes, read as 12:30.
     */
    private SeekBar timeSeekBar;

    /**
     * Loaded once in onCreate. Its name and time zone stay in use after map taps have changed
     * position.
     */
    private LocationEntry location;

    private TextView timeText;
    private TextView sunriseText, sunsetText, moonriseText, moonsetText;
    private TextView sunriseAzimuthText, sunsetAzimuthText, moonriseAzimuthText, moonsetAzimuthText, sunAzimuthText, moonAzimuthText;
    private View sunriseIndicator, sunsetIndicator, moonriseIndicator, moonsetIndicator;
    /**
     * Start point of every line and marker. It begins at the loaded location and is replaced by
     * each map tap.
     */
    private LatLng position;
    /**
     * Zoom last seen by onCameraChange. It is -1 until onMapReady sets the initial zoom of 8.
     */
    private float lastZoom = -1;
    /**
     * Hold the value sunCalculator.getAzimuth returns for the sunrise and sunset calendars. They
     * are set in displayTimes and used as bearings in degrees for the sunrise and sunset lines and
     * icons.
     */
    private long sunriseMillis, sunsetMillis;
    /**
     * Moon azimuth at the rebuilt moonrise and moonset times, written by
     * LocationTimesTask.calculateTimes on its background thread.
     */
    private double moonriseAzimuth, moonsetAzimuth;
    /**
     * Decide whether each rise/set line and icon is drawn. The sun pair is set in displayTimes and
     * the moon pair in calculateTimes.
     */
    private boolean hasSunrise, hasSunset, hasMoonrise, hasMoonset;
    private RelativeLayout contentLayout;
    private SlidingLinearLayout riseSetLayout;
    /**
     * Written by the task on its background thread. updateSunMarkers reads them to choose the sun
     * line colour, and a null in either one gives the not-visible colour.
     */
    private Calendar sunriseCalendar, sunsetCalendar;

    /**
     * Renders a drawable resource into a marker icon bitmap of the drawable's intrinsic size,
     * drawing into the top-left two thirds of each side. A 96 by 96 drawable yields a 96 by 96
     * bitmap whose image fills the 64 by 64 top-left area, with the rest left transparent.
     */
    private Bitmap drawableToBitmap(int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(this, drawableId);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, (int) (canvas.getWidth() / 1.5), (int) (canvas.getHeight() / 1.5));
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * End point of every azimuth line: 550 km from position along the bearing in degrees, computed
     * by destinationPoint.
     */
    private LatLng getBearingPoint(double bearing) {
        return destinationPoint(position, 550000, bearing);
    }

    // Point reached from origin after the given distance (meters) along the given bearing (degrees)
    public static LatLng destinationPoint(LatLng origin, double distance, double bearing) {
        // The formula below treats the earth as a sphere with this radius in meters, the WGS84
        // equatorial radius.
        double EARTH_RADIUS = 6378137;

        // Angular distance in radians. For the 550 km lines this is 550000 / 6378137, about
        // 0.0862.
        double ad = distance / EARTH_RADIUS;
        double brng = Math.toRadians(bearing);

        double lat1 = Math.toRadians(origin.latitude);
        double lon1 = Math.toRadians(origin.longitude);

        // Great-circle destination on a sphere. Worked case: origin 0,0, bearing 90 and 550 km
        // give lat2 = asin(sin(0.0862)·cos(90°)) = 0 and lon2 = atan2(sin(0.0862), cos(0.0862)) =
        // 0.0862 rad, about 4.94 degrees east.
        double lat2 = Math.asin(Math.sin(lat1)*Math.cos(ad) + Math.cos(lat1)*Math.sin(ad) * Math.cos(brng));
        // lon2 is the start longitude plus the eastward angle and is not wrapped into -180..180
        // here.
        double lon2 = lon1 + Math.atan2(Math.sin(brng) * Math.sin(ad) * Math.cos(lat1), Math.cos(ad) - Math.sin(lat1) * Math.sin(lat2));

        return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }

    /**
     * Chooses the tile type. With the wifi-only preference on, the preferred type is used only
     * while a wifi network is connected; otherwise MAP_TYPE_NONE leaves markers and lines on a
     * blank map. Does nothing until the map exists, and is rerun from onResume, onMapReady and
     * updateAll, so a change in connectivity shows up on those events.
     */
    private void applyMapType() {
        if (map != null) {
            if (PreferenceSettings.INSTANCE.isMapWifiOnly(getApplicationContext())) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                // Checks the wifi network's own state, not whichever network happens to be active.
                NetworkInfo activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (activeNetInfo != null && activeNetInfo.isConnected()) {
                    map.setMapType(PreferenceSettings.INSTANCE.getMapTypeId(getApplicationContext()));
                } else {
                    map.setMapType(GoogleMap.MAP_TYPE_NONE);
                }
            } else {
                map.setMapType(PreferenceSettings.INSTANCE.getMapTypeId(getApplicationContext()));
            }
        }
    }

    // Circular reveal in the window overlay, starting at the given offset inside the view
    @SuppressLint("NewApi")
    private void animateReveal(final View view, float xOffset, float yOffset, int backgroundColor) {
        // The coloured layer lives in the decor view's overlay, so it can cover contentLayout
        // without taking part in its layout. It copies contentLayout's on-screen rectangle, and
        // the target view starts fully transparent so only the layer shows at first.
        final ViewGroupOverlay overlay = (ViewGroupOverlay) getWindow().getDecorView().getOverlay();

        Rect contentRect = new Rect();
        contentLayout.getGlobalVisibleRect(contentRect);
        view.setAlpha(0);

        final View revealView = new View(this);
        revealView.setTop(contentRect.top);
        revealView.setBottom(contentRect.bottom);
        revealView.setLeft(contentRect.left);
        revealView.setRight(contentRect.right);
        revealView.setBackgroundColor(backgroundColor);
        overlay.add(revealView);

        // Reveal centre: the view's position in the window plus the offsets passed in, then made
        // relative to the layer's left and top edges.
        int[] hostLocationOnScreen = new int[2];
        view.getLocationInWindow(hostLocationOnScreen);
        hostLocationOnScreen[0] += xOffset;
        hostLocationOnScreen[1] += yOffset;
        int x = hostLocationOnScreen[0] - revealView.getLeft();
        int y = hostLocationOnScreen[1] - revealView.getTop();

        // The radius is the larger of two distances computed from the centre against the layer's
        // left/top and right/top edges. The circle grows from 0 to that radius.
        double leftDistance = Math.pow(revealView.getLeft() - x, 2);
        double rightDistance = Math.pow(revealView.getRight() - x, 2);
        double topDistance = Math.pow(revealView.getTop() - y, 2);
        float fullRadius = (float) Math.max(Math.sqrt(leftDistance + topDistance), Math.sqrt(rightDistance + topDistance));

        Animator circularReveal = ViewAnimationUtils.createCircularReveal(revealView, x, y, 0, fullRadius);
        circularReveal.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));

        Animator fadeOut = ObjectAnimator.ofFloat(revealView, View.ALPHA, 0);
        fadeOut.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        fadeOut.setStartDelay(getResources().getInteger(android.R.integer.config_shortAnimTime));

        Animator fadeIn = ObjectAnimator.ofFloat(view, View.ALPHA, 1);
        fadeIn.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));

        AnimatorSet animatorSet = new AnimatorSet();
        // Every builder call relates to circularReveal. fadeIn runs alongside it, and fadeOut
        // starts after it ends plus fadeOut's own short start delay.
        animatorSet.play(circularReveal).before(fadeOut).with(fadeIn);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        // The layer is removed from the overlay only when the whole set has ended.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                overlay.remove(revealView);
            }
        });
        animatorSet.start();
    }

    /**
     * Draws the sun's bearing at the slider time. The azimuth comes from SunCalculator, is shown
     * as text, and is drawn as a thin line to the 550 km point. A sun icon sits closer in, at 0.95
     * of half the visible width, so its distance follows the zoom.
     */
    private void updateSunMarkers(TimeZone timeZone, Calendar specificTimeCalendar) {
        if (map != null) {
            GeoLocation geoLocation = new GeoLocation(position.latitude, position.longitude);
            SunCalculator sunCalculator = new SunCalculator(geoLocation, timeZone);
            long specificSunAzimuth = sunCalculator.getAzimuth(specificTimeCalendar);

            sunAzimuthText.setText(String.format(getString(R.string.Degree), String.valueOf(specificSunAzimuth)));

            int lineColor;

            // The colour compares seconds since midnight read from each calendar. Normal day:
            // sunrise 06:30 = 23400, sunset 20:15 = 72900 and slider 12:00 = 43200, which lies
            // between them, so the visible colour is used. When sunrise seconds are not below
            // sunset seconds, the span wraps midnight: sunrise 22:00 = 79200, sunset 02:00 = 7200
            // and slider 23:00 = 82800 lies outside 7200..79200, so the result is visible.
            if (sunriseCalendar != null && sunsetCalendar != null) {
                int sunriseSeconds = sunriseCalendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + sunriseCalendar.get(Calendar.MINUTE) * 60 + sunriseCalendar.get(Calendar.SECOND);
                int sunsetSeconds = sunsetCalendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + sunsetCalendar.get(Calendar.MINUTE) * 60 + sunsetCalendar.get(Calendar.SECOND);
                int activeSeconds = specificTimeCalendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + specificTimeCalendar.get(Calendar.MINUTE) * 60 + specificTimeCalendar.get(Calendar.SECOND);

                if (sunriseSeconds < sunsetSeconds) {
                    if (activeSeconds >= sunriseSeconds && activeSeconds <= sunsetSeconds) {
                        lineColor = ContextCompat.getColor(this, R.color.map_azimuth_visible);
                    } else {
                        lineColor = ContextCompat.getColor(this, R.color.map_azimuth_notvisible);
                    }
                } else {
                    if (activeSeconds <= sunriseSeconds && activeSeconds >= sunsetSeconds) {
                        lineColor = ContextCompat.getColor(this, R.color.map_azimuth_notvisible);
                    } else {
                        lineColor = ContextCompat.getColor(this, R.color.map_azimuth_visible);
                    }
                }
            } else {
                // Without both a sunrise and a sunset calendar, the line takes the not-visible
                // colour.
                lineColor = ContextCompat.getColor(this, R.color.map_azimuth_notvisible);
            }

            // The line is created once and then updated in place, colour included, because the
            // colour can change with every slider step.
            if (sunAzimuthLine == null) {
                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.width(10.0f);
                polylineOptions.geodesic(true);
                polylineOptions.color(lineColor);
                polylineOptions.add(position);
                polylineOptions.add(getBearingPoint(specificSunAzimuth));

                sunAzimuthLine = map.addPolyline(polylineOptions);

            } else {
                sunAzimuthLine.setColor(lineColor);
                sunAzimuthLine.setPoints(Arrays.asList(position, getBearingPoint(specificSunAzimuth)));
            }

            // The icon is placed by destinationPoint at the scaled offset, so zoom changes move it
            // along the same bearing.
            if (sunMarker == null) {
                Bitmap sunBitmap = drawableToBitmap(R.drawable.goldenhour_set);

                sunMarker = map.addMarker(new MarkerOptions().position(destinationPoint(position, getScaledMarkerOffset(0.95f), specificSunAzimuth)).icon(BitmapDescriptorFactory.fromBitmap(sunBitmap)).anchor(0.5f, 0.5f).title(getString(R.string.Sun)));
            } else {
                sunMarker.setPosition(destinationPoint(position, getScaledMarkerOffset(0.95f), specificSunAzimuth));
            }
        }
    }

    /**
     * Centres the camera on position. A zoomFactor above 0 sets that zoom; any other value keeps
     * the current zoom. The animation flag picks animateCamera over an instant moveCamera.
     */
    private void moveCamera(boolean animation, float zoomFactor) {
        CameraUpdate cameraUpdate;

        if (zoomFactor > 0) {
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, zoomFactor);
        } else {
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, map.getCameraPosition().zoom);
        }

        if (!animation) {
            map.moveCamera(cameraUpdate);
        } else {
            map.animateCamera(cameraUpdate);
        }
    }

    /**
     * Returns the distance in meters from the centre of the visible bounds to the point at the
     * same latitude on the west edge, which is half the visible width. That distance is multiplied
     * by scale and capped at 550000, so an icon never lies past the end of its 550 km line.
     * Example: a half-width of 20000 m with scale 0.95 gives 19000 m; at a wide zoom with a 900 km
     * half-width, the cap gives 550000.
     */
    private double getScaledMarkerOffset(double scale) {
        VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();

        // The provider string only labels the Location objects; distanceTo uses just their
        // coordinates.
        Location center = new Location("center");
        center.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
        center.setLongitude(visibleRegion.latLngBounds.getCenter().longitude);

        Location corner = new Location("center");
        corner.setLatitude(center.getLatitude());
        corner.setLongitude(visibleRegion.latLngBounds.southwest.longitude);

        float distance = center.distanceTo(corner);

        if (distance * scale < 550000) {
            return (distance * scale);
        } else {
            return 550000;
        }
    }

    /**
     * Full redraw in a fixed order: tile type, the four rise/set lines and icons, then the slider
     * text with the sun and moon markers, then the location pin. It is triggered after the task
     * finishes, on zoom changes, on slider release, on time reset and on a colour pick.
     */
    private void updateAll() {
        applyMapType();
        updateSunriseLine();
        updateSunsetLine();
        updateMoonriseLine();
        updateMoonsetLine();

        updateTimeDisplays();
        updateLocationMarker();
    }

    private void loadLocation(int locationId) {
        // Opens a read-only handle, builds one LocationEntry by id from it, and closes the handle
        // as soon as the entry is built.
        BlueHourDatabase db = BlueHourDatabase.Companion.getInstance(getApplicationContext(), SQLiteDatabase.OPEN_READONLY);

        this.location = new LocationEntry(locationId, getApplicationContext(), db);

        db.close();
    }

    /**
     * Moon counterpart of updateSunMarkers. The position at the slider time comes from
     * MoonCalculator.getPosition, and the azimuth is truncated to an int for the text. The line
     * uses the fixed map_moon colour, and the icon sits at 0.925 of the visible half-width. Later
     * calls here move the line without recolouring it.
     */
    private void updateMoonMarkers(TimeZone timeZone, Calendar specificTime) {
        if (map != null) {
            MoonCalculator moonCalculator = new MoonCalculator(position.latitude, position.longitude, 0, specificTime, timeZone);
            MoonCalculator.MoonResult specificMoonResult = moonCalculator.getPosition();
            double specificMoonAzimuth = specificMoonResult.azimuth;

            moonAzimuthText.setText(String.format(getString(R.string.Degree), String.valueOf(((int) specificMoonAzimuth))));

            if (moonAzimuthLine == null) {
                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.width(10.0f);
                polylineOptions.geodesic(true);
                polylineOptions.color(ContextCompat.getColor(this, R.color.map_moon));
                polylineOptions.add(position);
                polylineOptions.add(getBearingPoint(specificMoonAzimuth));

                moonAzimuthLine = map.addPolyline(polylineOptions);

            } else {
                moonAzimuthLine.setPoints(Arrays.asList(position, getBearingPoint(specificMoonAzimuth)));
            }

            if (moonMarker == null) {
                Bitmap moonBitmap = drawableToBitmap(R.drawable.moon);

                moonMarker = map.addMarker(new MarkerOptions().position(destinationPoint(position, getScaledMarkerOffset(0.925f), specificMoonAzimuth)).icon(BitmapDescriptorFactory.fromBitmap(moonBitmap)).anchor(0.5f, 0.5f).title(getString(R.string.Moon)));
            } else {
                moonMarker.setPosition(destinationPoint(position, getScaledMarkerOffset(0.925f), specificMoonAzimuth));
            }

        }
    }

    /**
     * Builds the instant the slider points to and redraws the sun and moon markers for it. The
     * zone is the location's stored zone, or the device default when that string is empty. The
     * first entry of Languages_Values selects the device locale; any other value builds a Locale
     * from the stored string.
     */
    private void updateTimeDisplays() {
        java.text.DateFormat timeFormat;
        TimeZone timeZone;

        if (!PreferenceSettings.INSTANCE.getLanguage(getApplicationContext()).equals(getResources().getStringArray(R.array.Languages_Values)[0])) {
            timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, new Locale(PreferenceSettings.INSTANCE.getLanguage(getApplicationContext())));

            if (!location.getTimezone().equals("")) {
                timeZone = TimeZone.getTimeZone(location.getTimezone());
            } else {
                timeZone = TimeZone.getDefault();
            }
        } else {
            timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);

            if (!location.getTimezone().equals("")) {
                timeZone = TimeZone.getTimeZone(location.getTimezone());
            } else {
                timeZone = TimeZone.getDefault();
            }
        }

        timeFormat.setTimeZone(timeZone);
        Calendar specificTimeCalendar = Calendar.getInstance(timeZone);
        specificTimeCalendar.setTime(MainActivity.selectedDate);
        specificTimeCalendar.set(Calendar.MILLISECOND, 0);
        specificTimeCalendar.set(Calendar.SECOND, 0);
        specificTimeCalendar.set(Calendar.MINUTE, 0);
        // The date comes from MainActivity.selectedDate and the time from the slider. Progress 200
        // is 1000 minutes, giving hour 1000 / 60 = 16 and minute 1000 % 60 = 40.
        specificTimeCalendar.set(Calendar.HOUR_OF_DAY, (timeSeekBar.getProgress() * 5) / 60);
        specificTimeCalendar.set(Calendar.MINUTE, (timeSeekBar.getProgress() * 5) % 60);

        // updateTimeText builds this same calendar on its own, so both must change together if the
        // slider step changes.
        updateTimeText();

        updateSunMarkers(timeZone, specificTimeCalendar);
        updateMoonMarkers(timeZone, specificTimeCalendar);
    }

    /**
     * Shows the slider time as a short time in the chosen locale, formatted in the location's
     * zone.
     */
    private void updateTimeText() {
        java.text.DateFormat timeFormat;
        TimeZone timeZone;

        if (!PreferenceSettings.INSTANCE.getLanguage(getApplicationContext()).equals(getResources().getStringArray(R.array.Languages_Values)[0])) {
            timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, new Locale(PreferenceSettings.INSTANCE.getLanguage(getApplicationContext())));

            if (!location.getTimezone().equals("")) {
                timeZone = TimeZone.getTimeZone(location.getTimezone());
            } else {
                timeZone = TimeZone.getDefault();
            }
        } else {
            timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);

            if (!location.getTimezone().equals("")) {
                timeZone = TimeZone.getTimeZone(location.getTimezone());
            } else {
                timeZone = TimeZone.getDefault();
            }
        }

        timeFormat.setTimeZone(timeZone);
        Calendar specificTimeCalendar = Calendar.getInstance(timeZone);
        specificTimeCalendar.setTime(MainActivity.selectedDate);
        specificTimeCalendar.set(Calendar.MILLISECOND, 0);
        specificTimeCalendar.set(Calendar.SECOND, 0);
        specificTimeCalendar.set(Calendar.MINUTE, 0);
        specificTimeCalendar.set(Calendar.HOUR_OF_DAY, (timeSeekBar.getProgress() * 5) / 60);
        specificTimeCalendar.set(Calendar.MINUTE, (timeSeekBar.getProgress() * 5) % 60);

        timeText.setText(timeFormat.format(specificTimeCalendar.getTime()));
    }

    /**
     * A single pin, created on the first draw and then moved to position. Its title stays the
     * loaded location's name even after map taps have moved it.
     */
    private void updateLocationMarker() {
        if (map != null) {
            if (locationMarker == null) {
                locationMarker = map.addMarker(new MarkerOptions().position(position).title(location.getName()));
            } else {
                locationMarker.setPosition(position);
            }
        }
    }

    /**
     * When there is a sunrise, draws or moves a thick line from position along the sunrise bearing
     * out to 550 km, plus an icon at 0.925 of the visible half-width. Without a sunrise, it
     * removes both and nulls the fields so a later draw recreates them. The line takes its
     * preference colour only when it is created.
     */
    private void updateSunriseLine() {
        if (map != null) {
            if (hasSunrise) {
                if (this.sunriseLine == null) {
                    PolylineOptions polylineOptions = new PolylineOptions();
                    polylineOptions.width(15.0f);
                    polylineOptions.geodesic(true);
                    polylineOptions.color(PreferenceSettings.INSTANCE.getSunriseColor(this));
                    polylineOptions.add(position);
                    polylineOptions.add(getBearingPoint(sunriseMillis));

                    this.sunriseLine = map.addPolyline(polylineOptions);

                } else {
                    this.sunriseLine.setPoints(Arrays.asList(position, getBearingPoint(sunriseMillis)));
                }

                if (sunriseMarker == null) {
                    Bitmap sunriseBitmap = drawableToBitmap(R.drawable.sunrise);
                    sunriseMarker = map.addMarker(new MarkerOptions().position(destinationPoint(position, getScaledMarkerOffset(0.925f), sunriseMillis)).icon(BitmapDescriptorFactory.fromBitmap(sunriseBitmap)).anchor(0.5f, 0.5f).title(getString(R.string.Sunrise)));
                } else {
                    sunriseMarker.setPosition(destinationPoint(position, getScaledMarkerOffset(0.925f), sunriseMillis));
                }
            } else {
                if (this.sunriseLine != null) {
                    this.sunriseLine.remove();
                }

                this.sunriseLine = null;

                if (sunriseMarker != null) {
                    sunriseMarker.remove();
                }
                sunriseMarker = null;
            }
        }

        // Runs even when map is null, so the panel's colour swatch tracks the preference after
        // each colour pick.
        this.sunriseIndicator.setBackgroundColor(PreferenceSettings.INSTANCE.getSunriseColor(this));
    }

    /**
     * Same steps as updateSunriseLine, using the sunset bearing, colour, icon and flag.
     */
    private void updateSunsetLine() {
        if (map != null) {
            if (hasSunset) {
                if (sunsetLine == null) {
                    PolylineOptions polylineOptions = new PolylineOptions();
                    polylineOptions.width(15.0f);
                    polylineOptions.geodesic(true);
                    polylineOptions.color(PreferenceSettings.INSTANCE.getSunsetColor(this));
                    polylineOptions.add(position);
                    polylineOptions.add(getBearingPoint(sunsetMillis));

                    sunsetLine = map.addPolyline(polylineOptions);

                } else {
                    sunsetLine.setPoints(Arrays.asList(position, getBearingPoint(sunsetMillis)));
                }

                if (sunsetMarker == null) {
                    Bitmap sunsetBitmap = drawableToBitmap(R.drawable.sunset);
                    sunsetMarker = map.addMarker(new MarkerOptions().position(destinationPoint(position, getScaledMarkerOffset(0.925f), sunsetMillis)).icon(BitmapDescriptorFactory.fromBitmap(sunsetBitmap)).anchor(0.5f, 0.5f).title(getString(R.string.Sunset)));
                } else {
                    sunsetMarker.setPosition(destinationPoint(position, getScaledMarkerOffset(0.925f), sunsetMillis));
                }
            } else {
                if (this.sunsetLine != null) {
                    this.sunsetLine.remove();
                }

                this.sunsetLine = null;

                if (sunsetMarker != null) {
                    sunsetMarker.remove();
                }
                sunsetMarker = null;
            }
        }

        // The swatch colour refreshes whether or not the map exists.
        this.sunsetIndicator.setBackgroundColor(PreferenceSettings.INSTANCE.getSunsetColor(this));
   }

    /**
     * Same steps as updateSunriseLine, using the moonrise azimuth from calculateTimes. Its icon
     * sits nearer the point, at 0.775 of the visible half-width, than the 0.925 icons.
     */
    private void updateMoonriseLine() {
        if (map != null) {
            if (hasMoonrise) {
                if (this.moonriseLine == null) {
                    PolylineOptions polylineOptions = new PolylineOptions();
                    polylineOptions.width(15.0f);
                    polylineOptions.geodesic(true);
                    polylineOptions.color(PreferenceSettings.INSTANCE.getMoonriseColor(this));
                    polylineOptions.add(position);
                    polylineOptions.add(getBearingPoint(moonriseAzimuth));

                    this.moonriseLine = map.addPolyline(polylineOptions);

                } else {
                    this.moonriseLine.setPoints(Arrays.asList(position, getBearingPoint(moonriseAzimuth)));
                }

                if (moonriseMarker == null) {
                    Bitmap moonriseBitmap = drawableToBitmap(R.drawable.moon_rise);
                    moonriseMarker = map.addMarker(new MarkerOptions().position(destinationPoint(position, getScaledMarkerOffset(0.775f), moonriseAzimuth)).icon(BitmapDescriptorFactory.fromBitmap(moonriseBitmap)).anchor(0.5f, 0.5f).title(getString(R.string.Moon_Rise)));
                } else {
                    moonriseMarker.setPosition(destinationPoint(position, getScaledMarkerOffset(0.775f), moonriseAzimuth));
                }
            } else {
                if (this.moonriseLine != null) {
                    this.moonriseLine.remove();
                }

                this.moonriseLine = null;

                if (moonriseMarker != null) {
                    moonriseMarker.remove();
                }
                moonriseMarker = null;
            }
        }

        this.moonriseIndicator.setBackgroundColor(PreferenceSettings.INSTANCE.getMoonriseColor(this));
    }

    /**
     * Same steps as updateMoonriseLine, using the moonset azimuth, colour, icon and flag.
     */
    private void updateMoonsetLine() {
        if (map != null) {
            if (hasMoonset) {
                if (this.moonsetLine == null) {
                    PolylineOptions polylineOptions = new PolylineOptions();
                    polylineOptions.width(15.0f);
                    polylineOptions.geodesic(true);
                    polylineOptions.color(PreferenceSettings.INSTANCE.getMoonsetColor(this));
                    polylineOptions.add(position);
                    polylineOptions.add(getBearingPoint(moonsetAzimuth));

                    this.moonsetLine = map.addPolyline(polylineOptions);

                } else {
                    this.moonsetLine.setPoints(Arrays.asList(position, getBearingPoint(moonsetAzimuth)));
                }

                if (moonsetMarker == null) {
                    Bitmap moonsetBitmap = drawableToBitmap(R.drawable.moon_set);
                    moonsetMarker = map.addMarker(new MarkerOptions().position(destinationPoint(position, getScaledMarkerOffset(0.775f), moonsetAzimuth)).icon(BitmapDescriptorFactory.fromBitmap(moonsetBitmap)).anchor(0.5f, 0.5f).title(getString(R.string.Moon_Set)));
                } else {
                    moonsetMarker.setPosition(destinationPoint(position, getScaledMarkerOffset(0.775f), moonsetAzimuth));
                }
            } else {
                if (this.moonsetLine != null) {
                    this.moonsetLine.remove();
                }

                this.moonsetLine = null;

                if (moonsetMarker != null) {
                    moonsetMarker.remove();
                }
                moonsetMarker = null;
            }
        }

        this.moonsetIndicator.setBackgroundColor(PreferenceSettings.INSTANCE.getMoonsetColor(this));
    }

    /**
     * Puts the slider at the current time in the location's zone, or the device zone when none is
     * stored, rounded down to a five-minute step. For example, 14:37 is 877 minutes, and 877 / 5 =
     * 175, which reads back as 14:35.
     */
    private void resetTimeSlider() {
        Calendar currCal = Calendar.getInstance(!location.getTimezone().equals("") ? TimeZone.getTimeZone(location.getTimezone()) : TimeZone.getDefault());

        int currentMinutes = currCal.get(Calendar.MINUTE);
        int currentMinutes2 = currCal.get(Calendar.HOUR_OF_DAY) * 60 + currentMinutes;

        timeSeekBar.setProgress(currentMinutes2 / 5);
    }

    /**
     * Starts a new LocationTimesTask with the zone id and coordinates copied at call time. The
     * background work therefore uses the point as it was when the call was made.
     */
    private void startCalculation() {
        if (this != null) {
            LocationTimesTask locationTimesTask = new LocationTimesTask();
            locationTimesTask.timeZoneId = location.getTimezone();
            locationTimesTask.latitude = position.latitude;
            locationTimesTask.longitude = position.longitude;
            locationTimesTask.execute(new String[0]);
        }
    }

    /**
     * DatePickerDialog callback. It keeps the device-zone time of day, swaps in the picked year,
     * zero-based month and day, stores the result in MainActivity's shared selectedDate,
     * recomputes, and sets MainActivity.dateChanged.
     */
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        MainActivity.selectedDate = calendar.getTime();

        startCalculation();

        MainActivity.dateChanged = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            int selectedColor = data.getIntExtra("color", 0);

            if (selectedColor != 0) {
                if (requestCode == 0) {
                    PreferenceSettings.INSTANCE.setSunriseColor(this, selectedColor);

                    if (sunriseLine != null) {
                        // Existing lines are recoloured here because the update methods set a
                        // line's colour only when they create it.
                        sunriseLine.setColor(selectedColor);
                    }
                } else if (requestCode == 1) {
                    PreferenceSettings.INSTANCE.setSunsetColor(this, selectedColor);

                    if (sunsetLine != null) {
                        sunsetLine.setColor(selectedColor);
                    }
                } else if (requestCode == 2) {
                    PreferenceSettings.INSTANCE.setMoonriseColor(this, selectedColor);

                    if (moonriseLine != null) {
                        moonriseLine.setColor(selectedColor);
                    }
                } else if (requestCode == 3) {
                    PreferenceSettings.INSTANCE.setMoonsetColor(this, selectedColor);

                    if (moonsetLine != null) {
                        moonsetLine.setColor(selectedColor);
                    }
                }
            }

            updateAll();
        }
    }

    @Override
    public void onCameraChange(CameraPosition newPosition) {
        // Redraws only when newPosition.zoom differs from lastZoom. Marker offsets depend on the
        // visible region, and callbacks with an unchanged value skip redoing every line and
        // marker.
        if (newPosition.zoom != lastZoom) {
            lastZoom = newPosition.zoom;

            updateAll();
        }
    }

    @Override
    public void onClick(View v) {
        // Routes the panel toggle, the four colour rows and the reset button. The request code
        // sent with each colour row is what onActivityResult uses to pick the preference.
        switch (v.getId()) {
            case R.id.btnShowHideRiseSetValues:
                // The visibility choice is saved, so onCreate restores the panel the same way next
                // time.
                if (riseSetLayout.getVisibility() == View.GONE) {
                    riseSetLayout.show();

                    PreferenceSettings.INSTANCE.setRiseSetValuesVisible(this, true);
                } else {
                    riseSetLayout.hide();

                    PreferenceSettings.INSTANCE.setRiseSetValuesVisible(this, false);
                }
                break;

            case R.id.llSunrise:
                Intent i = new Intent(Location_Map_Activity.this, ColorSelect_Activity.class);
                startActivityForResult(i, 0);
                break;


            case R.id.llSunset:
                Intent i1 = new Intent(Location_Map_Activity.this, ColorSelect_Activity.class);
                startActivityForResult(i1, 1);
                break;

            case R.id.llMoonrise:
                Intent i2 = new Intent(Location_Map_Activity.this, ColorSelect_Activity.class);
                startActivityForResult(i2, 2);
                break;

            case R.id.llMoonset:
                Intent i3 = new Intent(Location_Map_Activity.this, ColorSelect_Activity.class);
                startActivityForResult(i3, 3);
                break;

            case R.id.btnResetTime:
                // setProgress already fires onProgressChanged, which redraws the time text and the
                // sun and moon markers. updateAll then redraws everything else.
                resetTimeSlider();
                updateAll();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Locale and theme are applied before super.onCreate and setContentView so the inflated
        // views pick them up.
        CommonUtils.setAppLocale(PreferenceSettings.INSTANCE.getLanguage(this), getBaseContext());
        setTheme(PreferenceSettings.INSTANCE.getThemeResource(this));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location_map);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        final Bundle extras = getIntent().getExtras();

        this.contentLayout = (RelativeLayout) findViewById(R.id.rlContent);
        TextView locationNameText = (TextView) findViewById(R.id.tvLocation);
        this.sunriseText = (TextView) findViewById(R.id.tvSunrise);
        this.sunsetText = (TextView) findViewById(R.id.tvSunset);
        this.moonriseText = (TextView) findViewById(R.id.tvMoonrise);
        this.moonsetText = (TextView) findViewById(R.id.tvMoonset);
        this.sunriseAzimuthText = (TextView) findViewById(R.id.tvSunriseAzimuth);
        this.sunsetAzimuthText = (TextView) findViewById(R.id.tvSunsetAzimuth);
        this.moonriseAzimuthText = (TextView) findViewById(R.id.tvMoonriseAzimuth);
        this.moonsetAzimuthText = (TextView) findViewById(R.id.tvMoonsetAzimuth);
        this.sunriseIndicator = findViewById(R.id.vColorIndicatorSunrise);
        this.sunsetIndicator = findViewById(R.id.vColorIndicatorSunset);
        this.moonriseIndicator = findViewById(R.id.vColorIndicatorMoonrise);
        this.moonsetIndicator = findViewById(R.id.vColorIndicatorMoonset);
        this.timeText = (TextView) findViewById(R.id.tvTime);
        this.sunAzimuthText = (TextView) findViewById(R.id.tvAzimuthSun);
        this.moonAzimuthText = (TextView) findViewById(R.id.tvAzimuthMoon);

        ImageButton showHideButton = (ImageButton) findViewById(R.id.btnShowHideRiseSetValues);
        showHideButton.setOnClickListener(this);

        final LinearLayout sunriseLayout = (LinearLayout) findViewById(R.id.llSunrise);
        final LinearLayout sunsetLayout = (LinearLayout) findViewById(R.id.llSunset);
        final LinearLayout moonriseLayout = (LinearLayout) findViewById(R.id.llMoonrise);
        final LinearLayout moonsetLayout = (LinearLayout) findViewById(R.id.llMoonset);

        riseSetLayout = (SlidingLinearLayout) findViewById(R.id.llRiseSetValues);

        if (PreferenceSettings.INSTANCE.isRiseSetValuesVisible(this)) {
            riseSetLayout.setVisibility(View.VISIBLE);
        } else {
            riseSetLayout.setVisibility(View.GONE);
        }

        sunriseLayout.setOnClickListener(this);
        sunsetLayout.setOnClickListener(this);
        moonriseLayout.setOnClickListener(this);
        moonsetLayout.setOnClickListener(this);

        // With no location_id extra, or with a negative one, the activity finishes at once.
        if (extras != null && extras.containsKey("location_id")) {
            int locationId = extras.getInt("location_id");

            if (locationId > -1) {
                // On Lollipop and later, the window's own transition is turned off. Only on a
                // fresh start, not a restore, a circular reveal in the accent colour runs from
                // fab_x, fab_y once contentLayout has been laid out and has real bounds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setWindowAnimations(0);

                    if (savedInstanceState == null) {
                        this.contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (Build.VERSION.SDK_INT >= 16) {
                                    // The listener removes itself first, so the reveal runs on the
                                    // first layout pass only.
                                    contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    contentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }

                                int[] attrs = {R.attr.colorAccent};
                                TypedArray ta = obtainStyledAttributes(attrs);
                                int colorAccent = ta.getColor(0, 0);
                                ta.recycle();

                                animateReveal(contentLayout, extras.getFloat("fab_x", 0.0f), extras.getFloat("fab_y", 0.0f), colorAccent);
                            }
                        });
                    }
                }

                loadLocation(locationId);

                locationNameText.setText(this.location.getName());
                // position must be set before startCalculation and before the map draws, because
                // both read it.
                position = new LatLng(this.location.getLatitude(), this.location.getLongitude());
                this.timeSeekBar = (SeekBar) findViewById(R.id.sbTime);
                // The slider listener is attached only after this call, so the initial setProgress
                // does not trigger a redraw.
                resetTimeSlider();

                this.timeSeekBar.setOnSeekBarChangeListener(this);

                ImageButton resetButton = (ImageButton) findViewById(R.id.btnResetTime);
                resetButton.setOnClickListener(this);

                MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
                // The map arrives asynchronously in onMapReady. Until then, the drawing methods
                // skip their map work and only the text updates.
                mapFragment.getMapAsync(this);

                startCalculation();

            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu holds the date picker and the previous and next day items handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.dayselect_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Removes every marker and line from the map, then passes the content views to
        // CommonUtils.unbindDrawables.
        super.onDestroy();

        if (this.map != null) {
            map.clear();
        }

        CommonUtils.unbindDrawables(contentLayout);
    }

    @Override
    public void onMapClick(LatLng latlng) {
        // Moves the reference point to the tap and recomputes times there. The zone used stays the
        // loaded location's zone.
        this.position = latlng;

        startCalculation();
    }

    @SuppressLint("NewApi")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map, sets its gestures and listeners, centres it on position at zoom 8, and
        // applies the tile type. Lines appear once the task's displayTimes calls updateAll.
        this.map = googleMap;
        this.map.getUiSettings().setMyLocationButtonEnabled(false);

        // Request code 4 is answered in onRequestPermissionsResult. Where runtime permissions are
        // not needed, or are already granted, setMyLocationEnabled(true) is called directly.
        if (CommonUtils.isMarshmallowOrLater()) {
            if (!CommonUtils.hasLocationPermission(this)) {
                requestPermissions(new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, 4);
            } else {
                this.map.setMyLocationEnabled(true);
            }
        } else {
            this.map.setMyLocationEnabled(true);
        }

        try {
            MapsInitializer.initialize(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.map.getUiSettings().setZoomGesturesEnabled(true);
        this.map.getUiSettings().setZoomControlsEnabled(true);
        this.map.getUiSettings().setScrollGesturesEnabled(true);
        this.map.getUiSettings().setMyLocationButtonEnabled(true);
        this.map.getUiSettings().setRotateGesturesEnabled(true);
        this.map.getUiSettings().setCompassEnabled(true);
        this.map.getUiSettings().setTiltGesturesEnabled(true);

        this.map.setOnMapClickListener((GoogleMap.OnMapClickListener) this);
        this.map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) this);

        // lastZoom is set before the camera moves, so a camera callback reporting zoom 8 matches
        // it and skips updateAll.
        this.lastZoom = 8;
        moveCamera(false, lastZoom);

        applyMapType();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every date item ends in startCalculation and sets MainActivity.dateChanged. All paths
        // except home fall through to the super call.
        switch (item.getItemId()) {
            case android.R.id.home:
                CommonUtils.hideKeyboard(Location_Map_Activity.this, this);
                finish();
                return true;

            case R.id.action_selectdate:
                // The picker opens on today's date, not on selectedDate.
                final Calendar calendar = Calendar.getInstance();
                DatePickerDialog datePicker = new DatePickerDialog(Location_Map_Activity.this, this::onDateSet, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                datePicker.show();

                break;
            case R.id.action_nextday:
                // Shifts the shared selectedDate by one calendar day in the device zone. The
                // previous-day branch mirrors this with -1.
                final Calendar nextDay = Calendar.getInstance();
                nextDay.setTime(MainActivity.selectedDate);
                nextDay.add(Calendar.DAY_OF_MONTH, 1);

                MainActivity.selectedDate = nextDay.getTime();

                startCalculation();

                MainActivity.dateChanged = true;
                break;
            case R.id.action_previousday:
                final Calendar previousDay = Calendar.getInstance();
                previousDay.setTime(MainActivity.selectedDate);
                previousDay.add(Calendar.DAY_OF_MONTH, -1);

                MainActivity.selectedDate = previousDay.getTime();

                startCalculation();

                MainActivity.dateChanged = true;
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires for user drags and for setProgress calls. Only the time text and the sun and moon
        // markers redraw here; the rest waits for onStopTrackingTouch.
        updateTimeDisplays();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 4 matches the request made in onMapReady. A first result of 0, which is
        // PackageManager.PERMISSION_GRANTED, turns on the my-location layer. A denial or an empty
        // result shows a long Snackbar with white text.
        if (requestCode == 4) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                if (map != null) {
                    map.setMyLocationEnabled(true);
                }
            } else {
                Snackbar snackbar = Snackbar.make(contentLayout, R.string.Permission_Denied_GPS, Snackbar.LENGTH_LONG);

                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                if (textView != null) {
                    textView.setTextColor(Color.WHITE);
                }

                snackbar.show();
            }
        }
    }

    @Override
    public void onResume() {
        // Rechecks the tile type, because wifi may have connected or dropped while the activity
        // was paused.
        super.onResume();

        applyMapType();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A full redraw after the drag ends refreshes the lines and icon offsets along with the
        // markers.
        updateAll();
    }

    /**
     * Computes rise and set data for one point. doInBackground runs calculateTimes off the main
     * thread, writing the sun calendars and moon fields of the activity. onPostExecute then passes
     * the result to displayTimes on the main thread, which fills the texts, sets the sun flags and
     * calls updateAll.
     */
    class LocationTimesTask extends AsyncTask {
        /**
         * Set by startCalculation before execute. An empty zone id means the device default zone.
         */
        public String timeZoneId;
        public double latitude, longitude;
        TimeZone timeZone;
        DateFormat longDateFormat, mediumDateFormat, timeFormat;
        SimpleDateFormat zoneFormat;
        Calendar morningLevelOne, morningLevelTwo, eveningLevelOne, eveningLevelTwo, baseDate, moonriseCalendar, moonsetCalendar;
        SunCalculator sunCalculator;

        private LocationTimesTask() {
        }

        @SuppressLint("SimpleDateFormat")
        protected String calculateTimes(String... strings) {
            // The first entry of Languages_Values means the device locale; any other value builds
            // a Locale from the stored string.
            if (!PreferenceSettings.INSTANCE.getLanguage(getApplicationContext()).equals(getResources().getStringArray(R.array.Languages_Values)[0])) {
                longDateFormat = DateFormat.getDateInstance(DateFormat.LONG, new Locale(PreferenceSettings.INSTANCE.getLanguage(getApplicationContext())));
                mediumDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, new Locale(PreferenceSettings.INSTANCE.getLanguage(getApplicationContext())));
                timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, new Locale(PreferenceSettings.INSTANCE.getLanguage(getApplicationContext())));

                if (!timeZoneId.equals("")) {
                    timeZone = TimeZone.getTimeZone(timeZoneId);
                } else {
                    timeZone = TimeZone.getDefault();
                }
            } else {
                longDateFormat = DateFormat.getDateInstance(DateFormat.LONG);
                mediumDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

                if (!timeZoneId.equals("")) {
                    timeZone = TimeZone.getTimeZone(timeZoneId);
                } else {
                    timeZone = TimeZone.getDefault();
                }
            }

            // All three formats render in the location zone, so the shown times and dates match
            // it.
            longDateFormat.setTimeZone(timeZone);
            mediumDateFormat.setTimeZone(timeZone);
            timeFormat.setTimeZone(timeZone);

            zoneFormat = new SimpleDateFormat("z");
            zoneFormat.setTimeZone(timeZone);

            GeoLocation geoLocation = new GeoLocation(latitude, longitude);
            // Kept as a field because displayTimes reuses it for the sunrise and sunset azimuths.
            sunCalculator = new SunCalculator(geoLocation, timeZone);

            baseDate = Calendar.getInstance(timeZone);

            // A null selectedDate becomes the current moment and is stored back in
            // MainActivity.selectedDate.
            if (MainActivity.selectedDate == null) {
                MainActivity.selectedDate = new Date();
            }

            // Day, month and year are read by formatting selectedDate with SimpleDateFormat in the
            // device zone, then set on a calendar in the location zone. The month is reduced by
            // one because Calendar.MONTH counts from 0, so "03" becomes 2.
            baseDate.set(Calendar.DAY_OF_MONTH, Integer.parseInt(new SimpleDateFormat("dd").format(MainActivity.selectedDate)));
            baseDate.set(Calendar.MONTH, Integer.parseInt(new SimpleDateFormat("MM").format(MainActivity.selectedDate)) - 1);
            baseDate.set(Calendar.YEAR, Integer.parseInt(new SimpleDateFormat("yyyy").format(MainActivity.selectedDate)));

            // Fixes the calendar at 04:00 in the location zone; this is the moment handed to the
            // sun and moon calculators.
            baseDate.set(Calendar.HOUR_OF_DAY, 4);
            baseDate.set(Calendar.MINUTE, 0);
            baseDate.set(Calendar.SECOND, 0);
            baseDate.set(Calendar.MILLISECOND, 0);

            // Index 0 of the list feeds sunriseCalendar, index 1 morningLevelOne and index 2
            // morningLevelTwo. Each missing index falls back to its own SunCalculator getter, and
            // a null list falls back for all three.
            List<Calendar> morningCalendars = sunCalculator.getDawnTimes(baseDate);

            if (morningCalendars != null && morningCalendars.size() > 0) {
                sunriseCalendar = morningCalendars.get(0);
            } else {
                sunriseCalendar = sunCalculator.getSunrise(baseDate);
            }

            if (morningCalendars != null && morningCalendars.size() > 1) {
                morningLevelOne = morningCalendars.get(1);
            } else {
                morningLevelOne = sunCalculator.getGoldenHourDawnEnd(baseDate);
            }

            if (morningCalendars != null && morningCalendars.size() > 2) {
                morningLevelTwo = morningCalendars.get(2);
            } else {
                morningLevelTwo = sunCalculator.getBlueHourDawnStart(baseDate);
            }

            // The dusk list follows the same pattern: 0 is sunset, 1 is eveningLevelOne and 2 is
            // eveningLevelTwo, each with its own fallback getter.
            List<Calendar> eveningCalendars = sunCalculator.getDuskTimes(baseDate);

            if (eveningCalendars != null && eveningCalendars.size() > 0) {
                sunsetCalendar = eveningCalendars.get(0);
            } else {
                sunsetCalendar = sunCalculator.getSunset(baseDate);
            }

            if (eveningCalendars != null && eveningCalendars.size() > 1) {
                eveningLevelOne = eveningCalendars.get(1);
            } else {
                eveningLevelOne = sunCalculator.getGoldenHourDuskStart(baseDate);
            }

            if (eveningCalendars != null && eveningCalendars.size() > 2) {
                eveningLevelTwo = eveningCalendars.get(2);
            } else {
                eveningLevelTwo = sunCalculator.getBlueHourDuskEnd(baseDate);
            }

            MoonCalculator moonCalculator = new MoonCalculator(latitude, longitude, 0, baseDate, timeZone);
            MoonCalculator.MoonResult moonResult = moonCalculator.getRiseSet();

            // rise is read as an hour of the day with a fraction: 5.75 gives hour 5 and minute
            // (5.75 - 5) * 60 = 45, with seconds dropped. NaN or exactly 0 leaves the calendar
            // null, so no moonrise is drawn.
            if (!Double.isNaN(moonResult.rise) && moonResult.rise != 0) {
                moonriseCalendar = Calendar.getInstance(timeZone);
                moonriseCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(new SimpleDateFormat("dd").format(MainActivity.selectedDate)));
                moonriseCalendar.set(Calendar.MONTH, Integer.parseInt(new SimpleDateFormat("MM").format(MainActivity.selectedDate)) - 1);
                moonriseCalendar.set(Calendar.YEAR, Integer.parseInt(new SimpleDateFormat("yyyy").format(MainActivity.selectedDate)));
                moonriseCalendar.set(Calendar.HOUR_OF_DAY, (int) moonResult.rise);
                moonriseCalendar.set(Calendar.MINUTE, (int) ((moonResult.rise - (int) moonResult.rise) * 60));
                moonriseCalendar.set(Calendar.SECOND, 0);
                moonriseCalendar.set(Calendar.MILLISECOND, 0);
            } else {
                moonriseCalendar = null;
            }
            // Moonset uses the same conversion and the same null rule.
            if (!Double.isNaN(moonResult.set) && moonResult.set != 0) {
                moonsetCalendar = Calendar.getInstance(timeZone);
                moonsetCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(new SimpleDateFormat("dd").format(MainActivity.selectedDate)));
                moonsetCalendar.set(Calendar.MONTH, Integer.parseInt(new SimpleDateFormat("MM").format(MainActivity.selectedDate)) - 1);
                moonsetCalendar.set(Calendar.YEAR, Integer.parseInt(new SimpleDateFormat("yyyy").format(MainActivity.selectedDate)));
                moonsetCalendar.set(Calendar.HOUR_OF_DAY, (int) moonResult.set);
                moonsetCalendar.set(Calendar.MINUTE, (int) ((moonResult.set - (int) moonResult.set) * 60));
                moonsetCalendar.set(Calendar.SECOND, 0);
                moonsetCalendar.set(Calendar.MILLISECOND, 0);
            } else {
                moonsetCalendar = null;
            }

            // The azimuth is the moon's position at the rebuilt rise time, from a MoonCalculator
            // of its own. The flag tells updateMoonriseLine whether to draw.
            if (moonriseCalendar != null) {
                MoonCalculator fixedOnMoonrise = new MoonCalculator(latitude, longitude, 0, moonriseCalendar, timeZone);
                MoonCalculator.MoonResult fixedMoonResult = fixedOnMoonrise.getPosition();

                moonriseAzimuth = fixedMoonResult.azimuth;

                hasMoonrise = true;
            } else {
                hasMoonrise = false;
            }

            if (moonsetCalendar != null) {
                MoonCalculator fixedOnMoonset = new MoonCalculator(latitude, longitude, 0, moonsetCalendar, timeZone);
                MoonCalculator.MoonResult fixedMoonResult = fixedOnMoonset.getPosition();

                moonsetAzimuth = fixedMoonResult.azimuth;

                hasMoonset = true;
            } else {
                hasMoonset = false;
            }

            return "";
        }

        @SuppressLint("SetTextI18n")
        protected void displayTimes(String s) {
            try {
                DateFormat dateFormat;

                if (!PreferenceSettings.INSTANCE.getLanguage(getApplicationContext()).equals(getResources().getStringArray(R.array.Languages_Values)[0])) {
                    dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, new Locale(PreferenceSettings.INSTANCE.getLanguage(getApplicationContext())));
                } else {
                    dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
                }

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(dateFormat.format(MainActivity.selectedDate));
                }

                if (sunriseCalendar != null) {
                    // sunriseMillis takes the value getAzimuth returns at the sunrise time;
                    // updateSunriseLine later uses it as the bearing.
                    sunriseMillis = sunCalculator.getAzimuth(sunriseCalendar);

                    hasSunrise = true;

                    sunriseText.setText(timeFormat.format(sunriseCalendar.getTime()));

                    if (!CommonUtils.isSameDateInZone(sunriseCalendar, timeZone, MainActivity.selectedDate)) {
                        sunriseText.setText(sunriseText.getText().toString() + "\n(" + mediumDateFormat.format(sunriseCalendar.getTime()) + ")");
                    }

                    if (hasSunrise) {
                        sunriseAzimuthText.setText(String.format(getString(R.string.At_Degree), String.valueOf(sunriseMillis)));
                    }
                } else {
                    sunriseText.setText(getString(R.string.Calculation_Error));
                    sunriseAzimuthText.setText("");

                    hasSunrise = false;
                }

                if (sunsetCalendar != null) {
                    sunsetMillis = sunCalculator.getAzimuth(sunsetCalendar);

                    hasSunset = true;

                    sunsetText.setText(timeFormat.format(sunsetCalendar.getTime()));

                    if (!CommonUtils.isSameDateInZone(sunsetCalendar, timeZone, MainActivity.selectedDate)) {
                        sunsetText.setText(sunsetText.getText().toString() + "\n(" + mediumDateFormat.format(sunsetCalendar.getTime()) + ")");
                    }

                    if (hasSunset) {
                        sunsetAzimuthText.setText(String.format(getString(R.string.At_Degree), String.valueOf(sunsetMillis)));
                    }
                } else {
                    sunsetText.setText(getString(R.string.Calculation_Error));
                    sunsetAzimuthText.setText("");

                    hasSunset = false;
                }

                if (moonriseCalendar != null) {
                    moonriseText.setText(timeFormat.format(moonriseCalendar.getTime()));

                    if (!CommonUtils.isSameDateInZone(moonriseCalendar, timeZone, MainActivity.selectedDate)) {
                        moonriseText.setText(moonriseText.getText().toString() + "\n(" + mediumDateFormat.format(moonriseCalendar.getTime()) + ")");
                    }

                    if (hasMoonrise) {
                        moonriseAzimuthText.setText(String.format(getString(R.string.At_Degree), String.valueOf(((int) moonriseAzimuth))));
                    }
                } else {
                    moonriseText.setText(getString(R.string.Calculation_Error));
                    moonriseAzimuthText.setText("");
                }

                if (moonsetCalendar != null) {
                    moonsetText.setText(timeFormat.format(moonsetCalendar.getTime()));

                    if (!CommonUtils.isSameDateInZone(moonsetCalendar, timeZone, MainActivity.selectedDate)) {
                        moonsetText.setText(moonsetText.getText().toString() + "\n(" + mediumDateFormat.format(moonsetCalendar.getTime()) + ")");
                    }

                    if (hasMoonset) {
                        moonsetAzimuthText.setText(String.format(getString(R.string.At_Degree), String.valueOf(((int) moonsetAzimuth))));
                    }
                } else {
                    moonsetText.setText(getString(R.string.Calculation_Error));
                    moonsetAzimuthText.setText("");
                }

                // The redraw comes last, after all flags and azimuths are in place.
                updateAll();
            } catch (Exception ignored) { }
        }

        @Override
        @SuppressLint("SimpleDateFormat")
        protected Object doInBackground(Object[] params) {
            // The cast holds because startCalculation calls execute with a String[].
            return calculateTimes((String[]) params);
        }

        @Override
        @SuppressLint("SetTextI18n")
        protected void onPostExecute(Object o) {
            // calculateTimes returns a String, so this cast holds.
            displayTimes((String) o);
        }
    }
}

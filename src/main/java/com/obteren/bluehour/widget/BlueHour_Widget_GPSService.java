/*
 * Refreshes the stored coordinates of a widget's location from one fused location fix, then
 * redraws that widget and stops. onCreate connects a GoogleApiClient and arms a 30 second timeout,
 * and onStartCommand records which widget to serve. onConnected asks for high-accuracy updates,
 * and the first onLocationChanged writes the fix and stops the service. onDestroy removes the
 * update request, disconnects and nulls the client, which also turns the timeout task into a
 * no-op. Without location permission on Marshmallow or later, the service stops before connecting.
 */
package com.obteren.bluehour.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.obteren.bluehour.data.LocationEntry;

import com.google.android.gms.common.api.GoogleApiClient;
import unnamed.BlueHourDatabase;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import unnamed.CommonUtils;
import unnamed.BlueHourWidgetPrefs;

/**
 * This service is responsible for refreshing the location. It only runs when the widget is
 * being updated and shuts down as soon as the location has been found or a timeout has passed.
 */
public class BlueHour_Widget_GPSService extends Service
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private GoogleApiClient googleApiClient;

    /**
     * Shared by all instances; the service stops after the first fix, so the intervals only matter
     * until that fix arrives.
     */
    private static final LocationRequest locationRequest = LocationRequest.create()
            .setInterval(10000L)
            .setFastestInterval(16L)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    /**
     * Set in onStartCommand and read in onLocationChanged; it starts at 0, which equals
     * INVALID_APPWIDGET_ID.
     */
    private int widgetId;

    private void buildApiClient() {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                    .build();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Reads as (Marshmallow or later and permission granted) or older than Marshmallow, so the
        // runtime permission is only checked where it exists.
        if (CommonUtils.isMarshmallowOrLater() && CommonUtils.hasLocationPermission(this)
                || !CommonUtils.isMarshmallowOrLater()) {
            buildApiClient();
            googleApiClient.connect();
            // The handler is created in onCreate, so the timeout runs on that thread's looper.
            Handler gpsTimeoutHandler = new Handler();
            gpsTimeoutHandler.postDelayed(new GpsTimeoutTask(), 30000);
        } else {
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = (intent != null && intent.getExtras() != null)
                ? intent.getExtras() : null;

        if(extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Stopping here leaves the connection started in onCreate for onDestroy to take down.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        if (googleApiClient != null) {
            if(googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }
            googleApiClient.disconnect();
            googleApiClient = null;
        }

        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Updates can only be requested once connected; onDestroy removes them.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest,
                this);
    }

    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}

    @Override
    public void onLocationChanged(Location location) {
        BlueHourDatabase db = BlueHourDatabase.Companion.getInstance(getApplicationContext(), SQLiteDatabase.OPEN_READWRITE);
        // The transaction is opened before the entry is loaded, so loading and saving commit
        // together or not at all.
        db.getWritableDatabase().beginTransaction();
        int widgetLocationId = BlueHourWidgetPrefs.instance.getLocation(getApplicationContext(), widgetId);

        try {
            LocationEntry entry = new LocationEntry(widgetLocationId, getApplicationContext(),
                    db);
            // Only an entry flagged as the current position gets the new coordinates; for a fixed
            // location the transaction ends unmarked and nothing is written.
            if (entry.isCurrentPosition()) {
                entry.setLatitude(location.getLatitude());
                entry.setLongitude(location.getLongitude());
                entry.save(false, db);
                db.getWritableDatabase().setTransactionSuccessful();
            }
        } catch (Exception ignored) {
        } finally {
            // If loading or saving threw, the transaction was never marked successful and is
            // rolled back here. The widget is still redrawn below with whatever is stored.
            db.getWritableDatabase().endTransaction();
            db.close();
        }

        BlueHour_Widget.updateWidget(getApplicationContext(),
                AppWidgetManager.getInstance(getApplicationContext()), widgetId);

        // A single fix is enough, so the service stops and onDestroy removes the update request.
        stopSelf();
    }

    class GpsTimeoutTask implements Runnable {

        private GpsTimeoutTask() {}

        @Override
        public void run() {
            // Once onDestroy has run the client is null, so a timeout firing later does nothing.
            if (googleApiClient != null) {
                googleApiClient.disconnect();
                stopSelf();
            }
        }
    }
}

/*
 * Fetches one high-accuracy location fix for a home-screen widget, writes it into the location
 * entry that widget shows, redraws the widget and stops. onCreate checks location permission,
 * builds and connects the Play services client, and posts a 30-second timeout. onStartCommand
 * reads the widget id from the intent extras. onConnected requests updates with the shared static
 * request, and the first fix reaches onLocationChanged, which saves the coordinates inside a
 * database transaction, refreshes the widget and stops the service. onDestroy removes the updates
 * and disconnects the client.
 */
package com.obteren.bluehour.widget;

import android.annotation.SuppressLint;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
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
import unnamed.BlueHourWidgetPrefs;
import kotlin.jvm.internal.Intrinsics;
import unnamed.CommonUtils;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

public final class BlueHourWidgetGPSService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Built once in the static block and shared by every instance: high-accuracy fixes every 10000
     * ms, accepted as often as every 16 ms, though the service stops after the first one.
     */
    public static final LocationRequest locationRequest;

    /**
     * Created lazily by buildApiClient and set to null in onDestroy; the timeout task checks it
     * for null, so a timeout that fires after destruction does nothing.
     */
    public GoogleApiClient googleApiClient;
    /**
     * Stays 0 until onStartCommand reads the "appWidgetId" extra, and 0 is treated as no widget.
     */
    public int widgetId;

    /**
     * The client is built only once, with this service registered for connection callbacks and
     * failures, so connect() leads to onConnected or onConnectionFailed.
     */
    public final void buildApiClient() {
        if (googleApiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getApplicationContext());
            builder.addApi(LocationServices.API);
            builder.addOnConnectionFailedListener(this);
            builder.addConnectionCallbacks(this);
            googleApiClient = builder.build();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    @SuppressLint("MissingPermission")
    public void onConnected(Bundle bundle) {
        // Fixes are delivered to onLocationChanged on this service; the permission was already
        // checked in onCreate before connect was called.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Intrinsics.checkParameterIsNotNull(connectionResult, "arg0");
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Below Marshmallow, location permission is granted at install time, so only newer
        // releases need the runtime check. Without permission, neither the client nor the timeout
        // is created, and the service stops.
        if ((CommonUtils.isMarshmallowOrLater() && CommonUtils.hasLocationPermission(this))
                || !CommonUtils.isMarshmallowOrLater()) {
            buildApiClient();

            // connect is asynchronous; the 30000 ms timeout posted next stops the service if no
            // fix has arrived by then. widgetId is still 0 at this point and is set later by
            // onStartCommand.
            googleApiClient.connect();
            (new Handler()).postDelayed(new BlueHourWidgetGPSService
                    .ServiceTimeoutTask(), 30 * 1000L);
        } else {
            stopSelf();
        }

    }

    @Override
    public void onDestroy() {
        // Update removal is only attempted on a connected client; afterwards the field is cleared
        // so a pending timeout task skips its work.
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, (LocationListener) this);
            }

            googleApiClient.disconnect();
            googleApiClient = null;
        }

        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        Context applicationContext = getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "applicationContext");
        // All writes go into one transaction that is committed only if setTransactionSuccessful is
        // reached; otherwise endTransaction in the finally block rolls it back.
        BlueHourDatabase blueHourDatabase = BlueHourDatabase.Companion.getInstance(applicationContext, SQLiteDatabase.OPEN_READWRITE);
        SQLiteDatabase database = blueHourDatabase.getWritableDatabase();
        if (database != null)
            database.beginTransaction();

        BlueHourWidgetPrefs prefs = BlueHourWidgetPrefs.instance;
        Context prefsContext = getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(prefsContext, "applicationContext");
        // The widget's preference names the saved location entry it shows, and that entry receives
        // the new coordinates.
        int locationListItem = prefs.getLocation(prefsContext, widgetId);
        try {
            LocationEntry locationEntry = new LocationEntry(locationListItem, getApplicationContext(),
                    blueHourDatabase);
            // Only a non-null fix for an entry that has a name is saved; in any other case the
            // transaction ends unmarked and nothing is committed.
            if (location != null && locationEntry.hasName()) {
                locationEntry.setLatitude(location.getLatitude());
                locationEntry.setLongitude(location.getLongitude());
                locationEntry.save(false, blueHourDatabase);
                SQLiteDatabase writableDatabase = blueHourDatabase.getWritableDatabase();
                if (writableDatabase != null)
                    writableDatabase.setTransactionSuccessful();
            }
        } catch (
                Exception e) {
        } finally {

            SQLiteDatabase writableDatabase2 = blueHourDatabase.getWritableDatabase();
            if (writableDatabase2 != null)
                writableDatabase2.endTransaction();
            blueHourDatabase.close();
        }
        // The widget is redrawn whether or not the save happened, and the service then stops, so
        // only the first fix is ever used.
        BlueHourWidget.Companion.updateWidget(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()),
                this.widgetId);
        this.stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or missing extras leaves widgetId at its earlier value.
        Bundle extras = intent != null && intent.getExtras() != null ? intent.getExtras() : null;
        if (extras != null) {
            widgetId = extras.getInt("appWidgetId", 0);
        }
        // With no widget id the service stops, and the client connected in onCreate is torn down
        // in onDestroy.
        if (widgetId == 0) {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static {
        locationRequest = LocationRequest.create()
                .setInterval(10 * 1000L)
                .setFastestInterval(16L)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Being an inner class, it reaches the outer client field and stopSelf; if onDestroy has
     * already cleared the client, it does nothing.
     */
    public final class ServiceTimeoutTask implements Runnable {
        @Override
        public void run() {
            if (googleApiClient != null) {
                googleApiClient.disconnect();
                BlueHourWidgetGPSService.this.stopSelf();
            }

        }
    }
}

/*
 * Scheduled job that fetches one high-accuracy location fix for a widget and stores it, used on
 * API 23 and later instead of BlueHourWidgetGPSService. onStartJob reads the widget id, checks
 * permission, connects the Play services client and posts a 15-second timeout. onConnected
 * requests updates, and the first fix reaches onLocationChanged. That method saves the coordinates
 * in a transaction, disconnects, cancels the timeout, redraws the widget and finishes the job.
 * Connection failure, suspension, the timeout and a system stop each end the job without asking
 * for a reschedule.
 */
package com.obteren.bluehour.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.obteren.bluehour.data.LocationEntry;

import com.google.android.gms.common.api.GoogleApiClient;
import unnamed.BlueHourDatabase;
import unnamed.BlueHourWidgetPrefs;
import unnamed.CommonUtils;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

@TargetApi(21)
public class WidgetGPSJobService extends JobService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Built once in the static block: high-accuracy fixes every 5000 ms, accepted as often as
     * every 16 ms; only the first fix is used.
     */
    public static final LocationRequest locationRequest;
    public int widgetId;
    /**
     * Kept from onStartJob because every later jobFinished call, from callbacks or the timeout,
     * must name this same job.
     */
    public android.app.job.JobParameters jobParams;
    public GoogleApiClient apiClient;
    /**
     * Created in onStartJob only on the path that connects; onStopJob checks it for null because
     * the other paths leave it unset.
     */
    public Handler handler;
    /**
     * A single instance, so the Runnable posted in onStartJob is the same one later removed in
     * onLocationChanged and onStopJob.
     */
    public JobTimeoutTask timeoutTask = new JobTimeoutTask();

    public final void buildApiClient() {
        if (apiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getApplicationContext());
            builder.addApi(LocationServices.API);
            builder.addOnConnectionFailedListener(this);
            builder.addConnectionCallbacks(this);
            apiClient = builder.build();
        }

    }

    @Override
    @SuppressLint("MissingPermission")
    public void onConnected(Bundle bundle) {
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // The job ends without a reschedule request, so no location is saved for this run.
        this.jobFinished(this.jobParams, false);
        this.stopSelf();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        this.jobFinished(this.jobParams, false);
        this.stopSelf();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (this.getApplicationContext() != null) {
            Context applicationContext = this.getApplicationContext();
            BlueHourDatabase blueHourDatabase = BlueHourDatabase.Companion.getInstance(applicationContext, SQLiteDatabase.OPEN_READWRITE);
            blueHourDatabase.getWritableDatabase().beginTransaction();

            int locationListItem = BlueHourWidgetPrefs.instance.getLocation(this.getApplicationContext(),
                    this.widgetId);
            try {
                LocationEntry locationEntry = new LocationEntry(locationListItem, this.getApplicationContext
                        (), blueHourDatabase);
                // Only a named entry marked as the current position takes the new coordinates;
                // other entries keep their stored values.
                if (locationEntry.hasName() && locationEntry.isCurrentPosition()) {
                    locationEntry.setLatitude(location.getLatitude());
                    locationEntry.setLongitude(location.getLongitude());
                    locationEntry.save(false, blueHourDatabase);
                    // Without this call, the endTransaction in the finally block rolls the write
                    // back.
                    blueHourDatabase.getWritableDatabase().setTransactionSuccessful();
                }
            } catch (Exception e) {
            } finally {
                blueHourDatabase.getWritableDatabase().endTransaction();
                blueHourDatabase.close();
            }

            try {
                if (this.apiClient != null) {
                    this.apiClient.disconnect();
                }

                // Cancelling the pending timeout keeps it from calling jobFinished a second time
                // after this method has already done so.
                this.handler.removeCallbacks(this.timeoutTask);
            } catch (Exception e) {
            }

            BlueHourWidget.Companion.updateWidget(this.getApplicationContext(), AppWidgetManager
                    .getInstance(this.getApplicationContext()), this.widgetId);
        }
        // Passing false tells the scheduler the job is done and needs no retry.
        this.jobFinished(this.jobParams, false);
        this.stopSelf();

    }

    @Override
    public boolean onStartJob(android.app.job.JobParameters params) {
        // Holds the widget id put there by BlueHourWidgetUpdateService; without it, widgetId stays
        // 0.
        PersistableBundle extras = params.getExtras();
        this.jobParams = params;
        if (extras != null) {
            this.widgetId = extras.getInt("appWidgetId", 0);
        }

        // Id 0 means there is no widget, so the job ends at once. Without location permission, no
        // client or timeout is started and the job ends too.
        if (this.widgetId == 0) {
            this.jobFinished(this.jobParams, false);
            this.stopSelf();
        } else if (!CommonUtils.isMarshmallowOrLater() || CommonUtils.hasLocationPermission(this)) {

            this.buildApiClient();

            this.apiClient.connect();
            this.handler = new Handler();
            this.handler.postDelayed(timeoutTask, 15 * 1000L);
        } else {
            // Without the permission no fix can come, so the job ends at once.
            this.jobFinished(this.jobParams, false);
            this.stopSelf();
        }


        // Returning true tells the scheduler the work goes on after this method returns; it ends
        // through jobFinished from a callback or the timeout, or has already ended in the
        // early-exit branches.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (this.apiClient != null) {
            this.apiClient.disconnect();
        }

        Handler currentHandler = this.handler;
        if (currentHandler != null) {
            currentHandler.removeCallbacks(timeoutTask);
        }

        // Returning false asks the scheduler not to reschedule a job it has stopped.
        return false;
    }

    /**
     * Runs 15000 ms after onStartJob if no fix has arrived, and ends the job without saving
     * anything.
     */
    public class JobTimeoutTask implements Runnable {
        @Override
        public void run() {
            try {
                if (apiClient != null) {
                    apiClient.disconnect();
                }
            } catch (Exception e) {
            }
            jobFinished(jobParams, false);
            stopSelf();

        }
    }

    static {
        locationRequest = LocationRequest.create().setInterval(5 * 1000L).setFastestInterval(16L).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }
}

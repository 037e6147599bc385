package com.example.burnairmap.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Bound service that takes the phone's GPS fixes and broadcasts each one in the app.
 */
public class LocationUpdatesService extends Service {

    public static final String ACTION_BROADCAST = "com.example.burnairmap.service.broadcast";
    public static final String EXTRA_LOCATION = "com.example.burnairmap.service.location";

    /**
     * About 3 s a fix, so that 60 fixes span the 3 minutes of the slow landing detection.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 3000;

    private final IBinder mBinder = new LocalBinder();
    private LocationManager mLocationManager;

    private final LocationListener mLocationListener = location ->
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent(ACTION_BROADCAST).putExtra(EXTRA_LOCATION, location));

    public class LocalBinder extends Binder {
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Callers check the fine location permission first. Started as well as bound, so the updates go
     * on while the activity is unbound.
     */
    public void requestLocationUpdates() {
        startService(new Intent(getApplicationContext(), LocationUpdatesService.class));
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                UPDATE_INTERVAL_IN_MILLISECONDS, 0, mLocationListener, Looper.getMainLooper());
    }

    public void removeLocationUpdates() {
        mLocationManager.removeUpdates(mLocationListener);
    }

    public void releaseService() {
        removeLocationUpdates();
        stopSelf();
    }
}

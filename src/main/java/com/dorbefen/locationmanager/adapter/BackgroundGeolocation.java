package com.dorbefen.locationmanager.adapter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;

/**
 * The library's one instance: starts and stops tracking, posting each Location on the default EventBus.
 */
public class BackgroundGeolocation {

    private static BackgroundGeolocation instance;

    private final Context context;
    private final LocationListener listener = location -> EventBus.getDefault().post(location);

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public static synchronized BackgroundGeolocation getInstance(Context context, Intent intent) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new BackgroundGeolocation(application);
        }
        return instance;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void startOnSchedule() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            TSLog.logger.error(TSLog.error("Tracking not started: no location permission"));
            return;
        }
        locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
    }

    public void stopOnSchedule() {
        locationManager().removeUpdates(listener);
    }
}

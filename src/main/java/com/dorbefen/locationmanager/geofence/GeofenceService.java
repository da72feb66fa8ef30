/*
 * Handles geofence transition intents on the IntentService worker thread: it reads the
 * GeofencingEvent, logs a box listing the fired fence ids under a transition label, adds battery
 * level and charging state to the triggering location's extras, then posts the event on the
 * default EventBus. Every log text, label and extras key comes from StringDecryptor.decrypt, whose
 * output depends on the calling stack frame, so moving these calls into another method changes
 * what they return.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Handles geofencing events delivered by intent and posts them on the EventBus.
 */
public class GeofenceService extends IntentService {

    /**
     * Decrypted once during class initialisation, so the keying frame comes from that stack rather
     * than from onHandleIntent.
     */
    private static final String TAG = StringDecryptor.decrypt(GeofenceService$TSGeofenceManager.setExtras(""));
    public GeofenceService() {
        // IntentService uses this name for its worker thread.
        super(StringDecryptor.decrypt(GeofenceService$TSGeofenceManager.setExtras("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time; BackgroundGeolocation.getInstance is
        // given the intent before the event is inspected.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        BackgroundGeolocation.getInstance(this, intent);

        // On error only the error code is logged and nothing is posted.
        if (geofencingEvent.hasError()) {
            int errorCode = geofencingEvent.getErrorCode();
            TSLog.logger.warn(TSLog.warn(StringDecryptor.decrypt(GeofenceService$TSGeofenceManager.setExtras("")) + errorCode));
        } else {
            // Map the reported transition to its label
            int transitionType = geofencingEvent.getGeofenceTransition();
            // Kept as the label when the transition is none of enter, exit or dwell.
            String action = StringDecryptor.decrypt(GeofenceService$TSGeofenceManager.setExtras(""));
            switch (transitionType) {
                case Geofence.GEOFENCE_TRANSITION_ENTER:
                    action = StringDecryptor.decrypt(GeofenceService$TSGeofenceManager.setExtras(""));
                    break;
                case Geofence.GEOFENCE_TRANSITION_EXIT:
                    action = StringDecryptor.decrypt(GeofenceService$TSGeofenceManager.setExtras(""));
                    break;
                case Geofence.GEOFENCE_TRANSITION_DWELL:
                    action = StringDecryptor.decrypt(GeofenceService$TSGeofenceManager.setExtras(""));
                    break;
            }

            // The log entry is one block: a header naming the action, one boxed row per triggering
            // fence request id, then a closing line.
            StringBuffer sb = new StringBuffer();
            sb.append(TSLog.header(StringDecryptor.decrypt(GeofenceService$TSGeofenceManager.setExtras("")) + action));
            List<Geofence> triggered = geofencingEvent.getTriggeringGeofences();

            for (Geofence fence : triggered) {
                sb.append(TSLog.boxRow(fence.getRequestId()));
            }
            sb.append(StringDecryptor.decrypt(GeofenceService$TSGeofenceManager.setExtras("")));
            TSLog.logger.info(sb.toString());

            Location location = geofencingEvent.getTriggeringLocation();
            // A location without extras gets a new Bundle so the keys below can always be added.
            Bundle extras = location.getExtras();
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putString(StringDecryptor.decrypt(GeofenceService$TSGeofenceManager.setExtras("")), StringDecryptor.decrypt(GeofenceService$TSGeofenceManager.setExtras("")));

            // Grab Android Battery info
            Intent batteryIntent = this.registerReceiver(null, new IntentFilter(StringDecryptor.decrypt(GeofenceService$TSGeofenceManager.setExtras(""))));
            // Registering a null receiver for the sticky battery broadcast returns its last intent
            // without subscribing; when it is null no battery extras are written.
            if (batteryIntent != null) {
                int level = batteryIntent.getIntExtra(StringDecryptor.decrypt(GeofenceService$TSGeofenceManager.setExtras("")), -1);
                int scale = batteryIntent.getIntExtra(StringDecryptor.decrypt(GeofenceService$TSGeofenceManager.setExtras("")), -1);
                // Float division gives the fraction, e.g. level 45 with scale 100 gives 0.45; if
                // both extras are absent, -1 / -1 gives 1.0, and a scale of 0 gives Infinity or
                // NaN rather than an exception.
                float batteryLevel = (float)level / scale;
                extras.putFloat(StringDecryptor.decrypt(GeofenceService$TSGeofenceManager.setExtras("")), batteryLevel);
                // Are we charging / charged?
                int status = batteryIntent.getIntExtra(StringDecryptor.decrypt(GeofenceService$TSGeofenceManager.setExtras("")), -1);
                // A full battery counts as charging, as does charging; a discharging or unknown
                // status gives false.
                boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL);
                extras.putBoolean(StringDecryptor.decrypt(GeofenceService$TSGeofenceManager.setExtras("")), isCharging);
            }

            // Stores the bundle on the location, which matters at least when a new Bundle was
            // created above.
            location.setExtras(extras);

            // Only the three known transitions are posted; subscribers receive the same event
            // object whose triggering location now carries the extras.
            switch (geofencingEvent.getGeofenceTransition()) {
                case Geofence.GEOFENCE_TRANSITION_ENTER:
                case Geofence.GEOFENCE_TRANSITION_EXIT:
                case Geofence.GEOFENCE_TRANSITION_DWELL:
                    EventBus.getDefault().post(geofencingEvent);
                break;
            }
        }
    }
}

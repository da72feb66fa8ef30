package com.dorbefen.locationmanager.geofence;

// Stand-in for the missing inner string class: passes its text through unchanged.
class GeofenceService$TSGeofenceManager {

    static String setExtras(String text) {
        return text;
    }
}

package com.dorbefen.locationmanager.geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored geofence, as GeofenceDatabase reads and writes it.
 */
public class TSGeofence {

    private final String identifier;
    private final float radius;
    private final double latitude;
    private final double longitude;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    private final JSONObject extras;

    private TSGeofence(Builder builder, JSONObject extras) {
        identifier = builder.identifier;
        radius = builder.radius;
        latitude = builder.latitude;
        longitude = builder.longitude;
        notifyOnEntry = builder.notifyOnEntry;
        notifyOnExit = builder.notifyOnExit;
        notifyOnDwell = builder.notifyOnDwell;
        loiteringDelay = builder.loiteringDelay;
        this.extras = extras;
    }

    public String getIdentifier() { return identifier; }

    public float getRadius() { return radius; }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public boolean getNotifyOnEntry() { return notifyOnEntry; }

    public boolean getNotifyOnExit() { return notifyOnExit; }

    public boolean getNotifyOnDwell() { return notifyOnDwell; }

    public int getLoiteringDelay() { return loiteringDelay; }

    public JSONObject getExtras() { return extras; }

    /** Thrown by build() when the values can't make a geofence. */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    public static class Builder {
        private String identifier;
        private float radius;
        private double latitude;
        private double longitude;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        private String extras;

        public Builder setIdentifier(String identifier) { this.identifier = identifier; return this; }

        public Builder setRadius(float radius) { this.radius = radius; return this; }

        public Builder setLatitude(double latitude) { this.latitude = latitude; return this; }

        public Builder setLongitude(double longitude) { this.longitude = longitude; return this; }

        public Builder setNotifyOnEntry(boolean notify) { notifyOnEntry = notify; return this; }

        public Builder setNotifyOnExit(boolean notify) { notifyOnExit = notify; return this; }

        public Builder setNotifyOnDwell(boolean notify) { notifyOnDwell = notify; return this; }

        public Builder setLoiteringDelay(int delay) { loiteringDelay = delay; return this; }

        /** JSON object text, or null for none. */
        public Builder setExtras(String extras) { this.extras = extras; return this; }

        public TSGeofence build() throws Exception {
            if (identifier == null || identifier.isEmpty()) {
                throw new Exception("A geofence needs an identifier");
            }
            if (!(radius > 0)) {
                throw new Exception("A geofence needs a radius above 0: " + identifier);
            }
            JSONObject json = null;
            if (extras != null) {
                try {
                    json = new JSONObject(extras);
                } catch (JSONException e) {
                    throw new Exception("Geofence extras are not a JSON object: " + identifier);
                }
            }
            return new TSGeofence(this, json);
        }
    }
}

/*
 * Stores geofences in a local SQLite database and reads them back, through one shared instance
 * that holds a single writable connection. Each public method gets the connection from
 * openDatabase and synchronizes on it, so reads and writes from different threads are serialized
 * on that object. Inserts go through toContentValues and reads go through fromCursor. Each
 * geofence is stored with precomputed sine and cosine of its latitude and longitude, which
 * findNearby uses for its spherical distance query. Mutating calls and getAllGeofences first empty
 * the shared errors list, so getErrors reports only failures from the latest such call.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorbefen.locationmanager.data.crypto.DatabaseHelper;
import com.dorbefen.locationmanager.data.database.LocationDatabaseHelper.StringCipher;
import com.dorbefen.locationmanager.data.database.LocationDatabaseHelper.StringTable;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Lazily created singleton; the connection and the errors list are shared by every caller.
 */
public class GeofenceDatabase {


    /**
     * Volatile so that a thread reading it without the lock in getInstance sees a fully
     * constructed object.
     */
    private static volatile GeofenceDatabase instance       = null;
    /**
     * Reused across calls and reopened by openDatabase whenever it is null or has been closed.
     */
    private SQLiteDatabase database;
    private Context context;
    /**
     * For collecting any errors that occur on inserting or removing geofences.
     */
    private List<String> errors = new ArrayList<>();

    /**
     * Opens the connection eagerly, so a database that cannot be opened makes construction throw.
     */
    private GeofenceDatabase(Context context) {
        this.context = context;
        openDatabase();
    }

    /**
     * Double-checked locking: the unsynchronized check avoids taking the lock on every call, and
     * createInstance repeats the check under the lock.
     */
    public static GeofenceDatabase getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context);
        }
        return instance;
    }

    /**
     * The application context is stored instead of the caller's context, so the long-lived
     * singleton does not hold on to a shorter-lived one.
     */
    private static synchronized GeofenceDatabase createInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Runs a one-row-limited query bound to the identifier and reports whether any row came back.
     */
    private boolean hasGeofence(String identifier) {
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.query(StringCipher.destroy(StringTable.lookup("")), new String[] {StringCipher.destroy(StringTable.lookup(""))}, StringCipher.destroy(StringTable.lookup("")), new String[] {identifier}, null, null, null, StringCipher.destroy(StringTable.lookup("")));
        boolean exists = (cursor.getCount() > 0);
        cursor.close();

        return exists;
    }

    /**
     * Called at the start of most public operations, so errors from an earlier call are lost once
     * the next one starts.
     */
    private void clearErrors() {
        errors.clear();
    }

    /**
     * Opens the writable database if it isn't open yet.
     * @return SQLiteDatabase
     */
    private SQLiteDatabase openDatabase() {
        // A closed connection is replaced rather than reused, so callers always get an open handle
        // unless opening fails.
        if (database == null || !database.isOpen()) {
            try {
                database = DatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(StringCipher.destroy(StringTable.lookup(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.logger.error(TSLog.error(StringCipher.destroy(StringTable.lookup(""))), e);
                // Rethrown after logging, so callers see the failure instead of getting a null
                // database.
                throw e;
            }
        }

        return database;
    }

    /**
     * Insert a list of geofences, collecting any SQLExceptions into errors and returning the number or successfully inserted geofences.
     * @return count of inserted geofences
     */
    public int insertGeofences(List<TSGeofence> geofences) {
        // Loops over the list inside one transaction and returns how many rows were inserted, not
        // how many geofences were passed in.
        clearErrors();
        int count = 0;
        SQLiteDatabase db = openDatabase();

        // Locks the same object that hasGeofence and removeGeofence lock again; Java monitors are
        // reentrant, so the nested locks on this thread do not block.
        synchronized (db) {
            db.beginTransaction();
            for (TSGeofence geofence : geofences) {
                try {
                    ContentValues values = toContentValues(geofence);
                    String identifier = geofence.getIdentifier();
                    // An existing row with the same identifier is deleted first, so the insert
                    // acts as a replace.
                    if (hasGeofence(identifier)) {
                        // removeGeofence empties the errors list, so errors gathered for earlier
                        // geofences in this batch are copied here and put back in front
                        // afterwards.
                        List<String> earlierErrors = new ArrayList<>(errors);
                        removeGeofence(identifier);
                        errors.addAll(0, earlierErrors);
                    }
                    // insertOrThrow returns the new row id, and only a positive id is counted.
                    if (db.insertOrThrow(StringCipher.destroy(StringTable.lookup("")), null, values) > 0) {
                        TSLog.logger.info(TSLog.ok(identifier));
                        ++count;
                    }
                } catch (SQLiteException e) {
                    errors.add(e.getMessage());
                    TSLog.logger.error(TSLog.error(e.getMessage()), e);
                }
            }
            // Marked successful even when some items failed, so every row that did insert is
            // committed together when the transaction ends.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return count;
    }

    /**
     * @return errors collected since they were last cleared
     */
    public List<String> getErrors() {
        // Returns the live list itself, so later calls that clear or add errors change what the
        // caller holds.
        return errors;
    }

    /**
    * Search Database for Geofences within a specified region
    */
    public List<TSGeofence> findNearby(double distance, double lat0, double lng0, int limit) {
        List<TSGeofence> results = new ArrayList<>();
        Cursor c = null;
        SQLiteDatabase db = openDatabase();

        // The centre's trigonometric values are computed once here and embedded as literal numbers
        // in the query text, matching the sine and cosine values stored for each row.
        Double sinLat0 = Math.sin(toRadians(lat0));
        Double cosLat0 = Math.cos(toRadians(lat0));
        Double sinLng0 = Math.sin(toRadians(lng0));
        Double cosLng0 = Math.cos(toRadians(lng0));
        // Converts the search radius in meters to an angle in radians and takes its cosine; for
        // example 500 m gives 0.5 / 6371 ≈ 7.85e-5 rad, whose cosine is just below 1.
        Double cosDistance = Math.cos((distance / 1000)/earthRadiusKm);   // distance/1000 to convert meters to kilometers.

        // Built by concatenation rather than bound arguments, so the doubles and the limit are
        // written in their Java string form.
        String query = StringCipher.destroy(StringTable.lookup("")) + sinLat0 +
                StringCipher.destroy(StringTable.lookup("")) + cosLat0 +
                StringCipher.destroy(StringTable.lookup("")) + cosLng0 +
                StringCipher.destroy(StringTable.lookup("")) + sinLng0 +
                StringCipher.destroy(StringTable.lookup("")) +
                StringCipher.destroy(StringTable.lookup("")) +
                StringCipher.destroy(StringTable.lookup("")) + cosDistance +
                StringCipher.destroy(StringTable.lookup("")) + limit;

        // Synchronize the data we read and write into the Database.
        synchronized (db) {
            try {
                // The cursor is closed in the finally block even if reading a row throws an
                // unchecked exception.
                c = db.rawQuery(query, null);
                while (c.moveToNext()) {
                    try {
                        // A row that the builder rejects is logged and skipped, so the result can
                        // be shorter than the number of matching rows.
                        results.add(fromCursor(c));
                    } catch (TSGeofence.Exception e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            } finally {
                if (c != null ) c.close();
            }
        }
        return results;
    }

    /**
     * Insert a TSGeofence into the database.
     * @return true if the geofence was inserted
     */
    public boolean insertGeofence(TSGeofence geofence) {
        // Same replace-then-insert steps as insertGeofences for one geofence, without a
        // transaction.
        clearErrors();
        SQLiteDatabase db = openDatabase();

        // Synchronize writing into the Database.
        synchronized (db) {
            // Stays 0 when an exception is caught, which makes the method return false.
            long id = 0;

            try {
                ContentValues values = toContentValues(geofence);
                // The identifier is read back from the built values rather than from the geofence.
                String identifier = values.get(StringCipher.destroy(StringTable.lookup(""))).toString();
                // If the geofence we're attempting to insert already exists:
                // delete it first
                if (hasGeofence(identifier)) {
                    removeGeofence(identifier);
                }

                id = db.insertOrThrow(StringCipher.destroy(StringTable.lookup("")), null, values);
                TSLog.logger.info(TSLog.ok(StringCipher.destroy(StringTable.lookup(""))+identifier));
            } catch (SQLiteException e) {
                errors.add(e.getMessage());
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
            // True only when the insert produced a positive row id.
            return (id > 0);
        }
    }


    /**
     * Deletes rows whose identifier matches and treats exactly one deleted row as success.
     */
    public boolean removeGeofence(String identifier) {
        clearErrors();
        SQLiteDatabase db = openDatabase();
        int rowsAffected;

        synchronized (db) {
            // delete returns the number of rows removed, which picks one of the three branches
            // below.
            rowsAffected = db.delete(StringCipher.destroy(StringTable.lookup("")), StringCipher.destroy(StringTable.lookup("")), new String[] { identifier });

            // One row is the normal case; zero is logged as a warning and more than one as an
            // error, and both add an entry to errors.
            if (rowsAffected == 1) {
                TSLog.logger.info(TSLog.ok(identifier));
            } else if (rowsAffected == 0) {
                errors.add(StringCipher.destroy(StringTable.lookup(""))+identifier+StringCipher.destroy(StringTable.lookup("")));
                TSLog.logger.warn(TSLog.warn(StringCipher.destroy(StringTable.lookup(""))+identifier));
            } else {
                errors.add(StringCipher.destroy(StringTable.lookup(""))+identifier+StringCipher.destroy(StringTable.lookup("")));
                TSLog.logger.error(TSLog.error(StringCipher.destroy(StringTable.lookup("")) + identifier));
            }
        }

        // False for both zero and several deleted rows, even though several rows are gone in the
        // second case.
        return (rowsAffected == 1);
    }

    /**
     * Reads the single integer in the first column of the first row of the query result.
     */
    public int count() {
        Cursor c = null;
        SQLiteDatabase db = openDatabase();
        String query = StringCipher.destroy(StringTable.lookup(""));
        synchronized (db) {
            try {
                c = db.rawQuery(query, null);
                // The return value of moveToFirst is not checked; getInt then reads the current
                // row.
                c.moveToFirst();
                return c.getInt(0);
            } finally {
                if (c != null) c.close();
            }
        }

    }

    /**
     * Returns null when no row matches or when the stored row cannot be rebuilt into a geofence.
     */
    public TSGeofence getGeofence(String identifier) {
        TSGeofence geofence = null;
        Cursor c = null;
        SQLiteDatabase db = openDatabase();
        synchronized (db) {
            try {
                // Null columns selects every column, and the last argument limits the rows
                // returned.
                c = db.query(StringCipher.destroy(StringTable.lookup("")),
                        null,
                        StringCipher.destroy(StringTable.lookup("")),
                        new String[] { identifier },
                        null,
                        null,
                        null,
                        StringCipher.destroy(StringTable.lookup("")));

            // Only the first row is read, even if more than one row matched.
            if (c.moveToFirst()) {
                try {
                    geofence = fromCursor(c);
                } catch (TSGeofence.Exception e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                    e.printStackTrace();
                }
            }
        } finally {
            if (c != null) c.close();
        }

        return geofence;
        }
    }

    /**
     * Passing a null where clause deletes every row, and delete then reports how many were
     * removed.
     */
    public boolean removeAll() {
        clearErrors();
        SQLiteDatabase db = openDatabase();
        int rowsAffected;

        synchronized (db) {
            // For an empty table the count is 0, which still counts as success below.
            rowsAffected = db.delete(StringCipher.destroy(StringTable.lookup("")), null, null);

            if (rowsAffected >= 0) {
                TSLog.logger.info(StringCipher.destroy(StringTable.lookup("")));
            } else {
                errors.add(StringCipher.destroy(StringTable.lookup("")));
                TSLog.logger.error(TSLog.error(StringCipher.destroy(StringTable.lookup(""))));
            }
        }

        // True whenever the reported count is zero or more.
        return (rowsAffected >= 0);
    }

    /**
     * Return All Geofences
     * @return List of all stored Geofences
     */
    public List<TSGeofence> getAllGeofences() {
        clearErrors();
        List<TSGeofence> geofences = new ArrayList<>();
        Cursor c = null;
        SQLiteDatabase db = openDatabase();
        synchronized (db) {
            try {
                // Distinct set to false and every other argument null: all columns of all rows, in
                // the database's own order.
                c = db.query(false,
                        StringCipher.destroy(StringTable.lookup("")),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);
            while (c.moveToNext()) {
                try {
                    // A row that fails to build is logged and left out, and the loop goes on with
                    // the next row.
                    geofences.add(fromCursor(c));
                } catch (TSGeofence.Exception e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                    e.printStackTrace();
                }
            }
        } finally {
            if (c != null ) c.close();
        }
        return geofences;
        }
    }

    /**
     * Convenience to pull a TSGeofence from a database Cursor
     * @return TSGeofence
     */
    private TSGeofence fromCursor(Cursor c) throws TSGeofence.Exception {
        // Flags are stored as integers and only the value 1 reads as true; any other value reads
        // as false.
        boolean notifyOnEntry   = (c.getInt(c.getColumnIndex(StringCipher.destroy(StringTable.lookup("")))) == 1);
        boolean notifyOnExit    = (c.getInt(c.getColumnIndex(StringCipher.destroy(StringTable.lookup("")))) == 1);
        boolean notifyOnDwell   = (c.getInt(c.getColumnIndex(StringCipher.destroy(StringTable.lookup("")))) == 1);

        // Only nine stored columns are read back; the sine and cosine columns exist just for
        // findNearby.
        return new TSGeofence.Builder()
                .setIdentifier(c.getString(c.getColumnIndex(StringCipher.destroy(StringTable.lookup("")))))
                .setRadius(c.getFloat(c.getColumnIndex(StringCipher.destroy(StringTable.lookup("")))))
                .setLatitude(c.getDouble(c.getColumnIndex(StringCipher.destroy(StringTable.lookup("")))))
                .setLongitude(c.getDouble(c.getColumnIndex(StringCipher.destroy(StringTable.lookup("")))))
                .setNotifyOnEntry(notifyOnEntry)
                .setNotifyOnExit(notifyOnExit)
                .setNotifyOnDwell(notifyOnDwell)
                .setLoiteringDelay(c.getInt(c.getColumnIndex(StringCipher.destroy(StringTable.lookup("")))))
                .setExtras(c.getString(c.getColumnIndex(StringCipher.destroy(StringTable.lookup("")))))
                .build();
    }

    // For Spherical Trigonometry equations, we store sin & cos of latitude & longitude.
    private ContentValues toContentValues(TSGeofence geofence) {
        // Thirteen values per geofence: identifier, radius, latitude and longitude each with their
        // sine and cosine, three notify flags, loitering delay and extras.
        ContentValues values= new ContentValues();

        JSONObject extras = geofence.getExtras();
        values.put(StringCipher.destroy(StringTable.lookup("")), geofence.getIdentifier());
        values.put(StringCipher.destroy(StringTable.lookup("")), geofence.getRadius());
        values.put(StringCipher.destroy(StringTable.lookup("")), geofence.getLatitude());
        // Sine and cosine are taken in radians, the same conversion findNearby applies to the
        // search centre, so the stored and queried values can be combined.
        values.put(StringCipher.destroy(StringTable.lookup("")), Math.sin(toRadians(geofence.getLatitude())));
        values.put(StringCipher.destroy(StringTable.lookup("")), Math.cos(toRadians(geofence.getLatitude())));
        values.put(StringCipher.destroy(StringTable.lookup("")), geofence.getLongitude());
        values.put(StringCipher.destroy(StringTable.lookup("")), Math.sin(toRadians(geofence.getLongitude())));
        values.put(StringCipher.destroy(StringTable.lookup("")), Math.cos(toRadians(geofence.getLongitude())));
        values.put(StringCipher.destroy(StringTable.lookup("")), geofence.getNotifyOnEntry());
        values.put(StringCipher.destroy(StringTable.lookup("")), geofence.getNotifyOnExit());
        values.put(StringCipher.destroy(StringTable.lookup("")), geofence.getNotifyOnDwell());
        values.put(StringCipher.destroy(StringTable.lookup("")), geofence.getLoiteringDelay());
        // Extras are stored as JSON text, or as null when the geofence has none; fromCursor reads
        // the text back with getString.
        values.put(StringCipher.destroy(StringTable.lookup("")), (extras != null) ? extras.toString() : null);
        return values;
    }

    /**
     * Dividing the distance in kilometers by this radius gives the central angle in radians.
     */
    private static long    earthRadiusKm   = 6371L; // Mean Radius of the Earth in kilometers
    // Converts degrees to radians
    private static double toRadians (double angle) {
        // Multiplies by pi and divides by 180; for example 90 degrees gives about 1.5708 and 180
        // degrees gives pi.
        return Math.PI * angle / 180.0;
    }
}

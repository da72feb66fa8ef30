/*
 * Supplies one shared SQLiteOpenHelper for schema version 4, created lazily from the application
 * context. When the database is opened, the Android framework calls onCreate, onUpgrade or
 * onDowngrade depending on the stored version compared with 4. Every SQL statement, name and log
 * text is built at runtime by passing a packed literal through StringLiterals.unpack and then
 * StringDecryptor.destroy.
 */
package com.dorbefen.locationmanager.data.crypto;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

/**
 * Singleton SQLite helper for the plugin database (schema version 4).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The framework compares this with the stored version; raising it makes the next open call
     * onUpgrade with the old stored version.
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * Volatile so that the unlocked null check in getInstance sees a fully constructed helper once
     * createInstance publishes it.
     */
    private static volatile DatabaseHelper instance = null;

    /**
     * Each statement constant is resolved once, when the class is initialized.
     */
    public final static String SQL_CREATE_LOCATIONS = StringDecryptor.destroy(StringLiterals.unpack(""));
    public final static String SQL_CREATE_GEOFENCES = StringDecryptor.destroy(StringLiterals.unpack(""));
    private static final String SQL_CREATE_TABLE_D = StringDecryptor.destroy(StringLiterals.unpack(""));
    private static final String SQL_CREATE_TABLE_F = StringDecryptor.destroy(StringLiterals.unpack(""));
    private static final String SQL_CREATE_TABLE_G = StringDecryptor.destroy(StringLiterals.unpack(""));
    private static final String SQL_CREATE_TABLE_H = StringDecryptor.destroy(StringLiterals.unpack(""));
    private static final String SQL_CREATE_TABLE_I = StringDecryptor.destroy(StringLiterals.unpack(""));
    private static final String SQL_CREATE_TABLE_J = StringDecryptor.destroy(StringLiterals.unpack(""));
    private static final String SQL_CREATE_TABLE_K = StringDecryptor.destroy(StringLiterals.unpack(""));
    private static final String SQL_CREATE_TABLE_L = StringDecryptor.destroy(StringLiterals.unpack(""));
    private static final String SQL_CREATE_TABLE_M = StringDecryptor.destroy(StringLiterals.unpack(""));

    /**
     * Double-checked locking: after the first call, callers return without taking the class lock.
     * A null ctx throws NullPointerException.
     */
    public static DatabaseHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = createInstance(ctx.getApplicationContext());
        }
        return instance;
    }

    private synchronized static DatabaseHelper createInstance(Context context) {
        // Checks again under the class lock, so two threads that both passed the first check build
        // only one helper.
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        // The null cursor factory makes the framework use its default cursors.
        super(context, StringDecryptor.destroy(StringLiterals.unpack("")), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs when the database has no stored version, and also at the end of onDowngrade.
        db.execSQL(StringDecryptor.destroy(StringLiterals.unpack("")));
        db.execSQL(StringDecryptor.destroy(StringLiterals.unpack("")));
        TSLog.logger.debug(StringDecryptor.destroy(StringLiterals.unpack("")));
        TSLog.logger.debug(StringDecryptor.destroy(StringLiterals.unpack("")));
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through on purpose.
        switch (newVersion) {
            // For example, newVersion 1 runs both statements and 2 runs only the second; any other
            // value runs neither before onCreate.
            case 1:
                db.execSQL(StringDecryptor.destroy(StringLiterals.unpack("")));
            case 2:
                db.execSQL(StringDecryptor.destroy(StringLiterals.unpack("")));
        }
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(StringDecryptor.destroy(StringLiterals.unpack("")), StringDecryptor.destroy(StringLiterals.unpack("")) + oldVersion + StringDecryptor.destroy(StringLiterals.unpack("")) + newVersion);
        // Cases fall through so every step from the old version onward runs.
        switch (oldVersion) {
            // For example, oldVersion 1 runs every step, 2 starts at the guarded statement, 3 runs
            // only the last two, and any other value runs nothing.
            case 1:
                db.execSQL(StringDecryptor.destroy(StringLiterals.unpack("")));
            case 2:
                // The SQLiteException is logged and swallowed, so the version 3 steps still run
                // and the upgrade completes.
                try {
                    db.execSQL(StringDecryptor.destroy(StringLiterals.unpack("")));
                } catch (SQLiteException e) {
                    Log.i(StringDecryptor.destroy(StringLiterals.unpack("")), StringDecryptor.destroy(StringLiterals.unpack("")) + e.getMessage());
                }
            case 3:
                // Unlike its neighbours, this statement is unguarded, so an error here propagates
                // out of onUpgrade.
                db.execSQL(StringDecryptor.destroy(StringLiterals.unpack("")));

                try {
                    db.execSQL(StringDecryptor.destroy(StringLiterals.unpack("")));
                } catch (SQLiteException e) {
                    Log.i(StringDecryptor.destroy(StringLiterals.unpack("")), StringDecryptor.destroy(StringLiterals.unpack("")) + e.getMessage());
                }
                break;
        }
    }
}

package com.dorbefen.locationmanager.data.database;

import com.dorbefen.locationmanager.data.crypto.StringDecryptor;

/**
 * The string helpers that GeofenceDatabase imports.
 */
class LocationDatabaseHelper {

    /** The data.crypto decoder under the name that GeofenceDatabase uses. */
    static class StringCipher extends StringDecryptor {
    }

    // Stand-in for the missing inner string class: passes its text through unchanged.
    static class StringTable {

        static String lookup(String text) {
            return text;
        }
    }
}

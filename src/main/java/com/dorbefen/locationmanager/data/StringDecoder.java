package com.dorbefen.locationmanager.data;

// Stand-in for the missing inner string class: passes its text through unchanged.
class StringDecoder {

    static String unlock(String text) {
        return text;
    }
}

package com.dorbefen.locationmanager.data.crypto;

// Stand-in for the missing inner string class: passes its text through unchanged.
class StringLiterals {

    static String unpack(String text) {
        return text;
    }
}

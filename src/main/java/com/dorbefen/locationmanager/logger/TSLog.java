package com.dorbefen.locationmanager.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's logger and the markers that its log lines carry.
 */
public class TSLog {

    public static final Logger logger = LoggerFactory.getLogger(TSLog.class);

    public static String header(String text) { return "=== " + text + " ==="; }

    public static String boxRow(String text) { return "\n| " + text; }

    public static String ok(String text) { return "[OK] " + text; }

    public static String warn(String text) { return "[WARN] " + text; }

    public static String error(String text) { return "[ERROR] " + text; }
}

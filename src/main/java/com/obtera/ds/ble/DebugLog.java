package com.obtera.ds.ble;

/**
 * Every method has an empty body, so every call to it has no effect.
 */
public class DebugLog {

    static void log(String message) {
    }

    public static void debug(String tag, String message) {
    }

    public static void info(String tag, String message) {
    }
}

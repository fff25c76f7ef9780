package com.obtera.ds.ble;

/**
 * log has an empty body, so every call to it has no effect.
 */
public class DebugLog {

    static void log(String message) {
    }
}

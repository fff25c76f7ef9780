package com.obtera.ds.ble;

import com.obtera.ds.tytangpsplus.Logger;

/**
 * log has an empty body, so every call to it has no effect.
 * debug and info go to the app's Logger.
 */
public class DebugLog {

    static void log(String message) {
    }

    public static void debug(String tag, String message) {
        Logger.logDebug(tag, message);
    }

    public static void info(String tag, String message) {
        Logger.logInfo(tag, message);
    }
}

package com.obtera.ds.tytangpsplus;

/**
 * Every method is empty, so nothing is logged, though callers still build their message strings.
 */
public class AppLog
{
    public static void logDebug(String tag, String message)
    {
    }

    public static void logMessage(String message)
    {
    }

    public static void logWarning(String tag, String message)
    {
    }

    public static void logInfo(String tag, String message)
    {
    }

    public static void logError(String tag, String message)
    {
    }
}

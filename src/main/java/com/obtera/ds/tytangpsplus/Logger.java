/*
 * Static logging entry points, plus a console writer that appends timestamped lines to a text file
 * at the root of external storage.
 */
package com.obtera.ds.tytangpsplus;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The log* methods are empty, so nothing is logged, though callers still build their message
 * strings. Only Joker Control's console is written to a file (writeLog).
 */
public class Logger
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

    public static String getLogFilePath()
    {
        return new File(Environment.getExternalStorageDirectory(), "jokercontrol-console.txt").getAbsolutePath();
    }

    public static String getTimestamp()
    {
        // Gives the time of day to the millisecond, such as 14:03:07.215, with no date part.
        return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
    }

    public static void writeLog(String message)
    {
        try {
            // The file is opened in append mode and closed again for each line; any failure is
            // printed and that message is dropped.
            FileWriter writer = new FileWriter(getLogFilePath(), true);
            writer.write(getTimestamp() + ": " + message + "\n");
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package com.obtera.ds.tytangpsplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

/**
 * Handles the parking-meter alarm. If both flags are set, only the reminder branch runs on this
 * broadcast; the time-up check waits for a later alarm.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logDebug(MainActivity.LOG_TAG, "AlarmReceiver onReceive context:" + context.toString());
        SharedPreferences sharedPreferences = context.getSharedPreferences(PackageNames.parkPackageName, Context.MODE_PRIVATE);
        boolean showReminder = sharedPreferences.getBoolean(ParkingMeterSetFragment.keyParkShowReminder, false);
        boolean parkStarted = sharedPreferences.getBoolean(ParkingMeterSetFragment.keyParkIsStarted, false);
        String text;
        String title;
        // The value 0 is Toast.LENGTH_SHORT. The time-up branch switches to 1, which is
        // LENGTH_LONG.
        int toastLength = Toast.LENGTH_SHORT;
        if (showReminder || parkStarted) {
            // Load settings and apply the app locale
            CommonUtils.loadSettings(context);
            CommonUtils.setLocale(context, CommonUtils.appLocale);
        }
        if (showReminder) {
            // Notify message
            sharedPreferences.edit().putBoolean(ParkingMeterSetFragment.keyParkShowReminder, false).commit();
            String strReminder = context.getString(R.string.STR_PARKINGMETER_NOTIFICATION_REMINDER_TEXT);
            // The text says 2 minutes and the next alarm below uses 120, so change the two values
            // together.
            text = strReminder.replace("%minutes%", "2");
            title = context.getString(R.string.STR_PARKINGMETER_NOTIFICATION_TITLE);
            CommonUtils.showParkmeterNotification(context, title, text, CommonUtils.useVibrations);
            ParkingmeterFragment.setAlarm(context, 120);
            // Toast message
            if (MainActivity.instance != null && !MainActivity.instance.paused) {
                Toast.makeText(MainActivity.instance, text, toastLength).show();
            }
        } else if (parkStarted && ParkingmeterFragment.isTimeUp(context)) {
            // Notify message
            sharedPreferences.edit().putBoolean(ParkingMeterSetFragment.keyParkIsStarted, false).commit();
            HomeFragment.parkometerVisible = false;
            toastLength = Toast.LENGTH_LONG;
            text = context.getString(R.string.STR_PARKINGMETER_NOTIFICATION_TEXT);
            title = context.getString(R.string.STR_PARKINGMETER_NOTIFICATION_TITLE);
            CommonUtils.showParkmeterNotification(context, title, text, CommonUtils.useVibrations);
            // Toast message
            if (MainActivity.instance != null && !MainActivity.instance.paused) {
                Toast.makeText(MainActivity.instance, text, toastLength).show();
            }
        }
    }
}

package com.obtera.ds.tytangpsplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms do not survive a reboot, so the keep-alive alarm is scheduled again here.
        Logger.logDebug(MainActivity.LOG_TAG, "BootReceiver onReceive() --- BOOT start server asking ---");
        // Set alarm for keeping gcm service alive
        CommonUtils.setKeepAliveAlarm(context);

    }
}

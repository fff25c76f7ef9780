package com.obtera.ds.tytangpsplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Periodic alarm receiver. It reschedules itself and, when enabled, polls the server for events in
 * case a push was missed.
 */
public class GCMKeepAliveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logDebug(MainActivity.LOG_TAG, "+++ GCMKeepAliveReceiver onReceive context:"+context.toString()+" +++");

        CommonUtils.startBackgroundTask(context);
        try {
            // Load settings
            CommonUtils.loadSettings(context);

            // Set new alarm manager timer
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Set new alarm
                CommonUtils.setKeepAliveAlarm(context);
            }

            // Ask server for events
            if (CommonUtils.askPeriodicallyForEvents) {
                try {
                    Logger.logDebug(MainActivity.LOG_TAG, "GCMKeepAliveReceiver server pool initLogsFilePath");
                    CommonUtils.initAnalytics(context);
                    // Shared objects are rebuilt because this may run in a process where no
                    // activity created them.
                    new HistoryManager(context);
                    ServerApi.instance = new ServerApi(context);
                    CommonUtils.updatePhoneName();
                    CommonUtils.lastSmsText = MainActivity.getStoredRegistrationId(context);
                    // Only a logged-in user polls, and the debug beep marks each poll.
                    if (CommonUtils.isLoggedIn(context)) {
                        Logger.logDebug(MainActivity.LOG_TAG, "GCMKeepAliveReceiver periodically serverGetEvents()");
                        ServerApi.instance.serverGetEvents(context, 1);
                        if (CommonUtils.isDebugAudioEnabled) {
                            CommonUtils.playBeep(context);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}

package com.obtera.ds.tytangpsplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getAction();

        try {
            // Check if remove notification msg is received
            String action  = intent.getStringExtra("action");
            // Swiping the notification away stops the siren.
            if (action != null && action.equalsIgnoreCase("notificationSwipe"))
            {
                CommonUtils.stopSirene(context);
            }

            // Handle click on event item
            int historyItemID = intent.getIntExtra("historyItemID", 0);
            Logger.logDebug(MainActivity.LOG_TAG, "NotificationBroadcastReceiver NOTIFICATION_EXTRAS_NAME_HISTORY_ITEM_ID:"+historyItemID);
            if (historyItemID != 0) {
                // A HistoryManager is constructed when none exists, because instance is used on
                // the next line.
                if (HistoryManager.instance == null) {
                    new HistoryManager(context);
                }
                HistoryManager.instance.markAsReadAndSave(context, historyItemID);

                // The UI is refreshed only when the activity is in the foreground and a callback
                // is registered.
                if (MainActivity.instance != null && !MainActivity.instance.paused && CommonUtils.updateController != null) {
                    CommonUtils.updateController.onUpdate();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "NotificationBroadcastReceiver Exception: " + e.toString());
        }
    }
}

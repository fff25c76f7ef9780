/*
 * Runs one BleController background pass on the IntentService worker thread, but only when
 * notifications are enabled.
 */
package com.obtera.ds.ble;

import android.app.IntentService;
import android.content.Intent;

import com.obtera.ds.tytangpsplus.Logger;

public class JokerAlarmService extends IntentService {

    public JokerAlarmService() {
        super("JokerAlarmService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logInfo("trakeyCar-BLE", "JokerAlarmService onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo("trakeyCar-BLE", "JokerAlarmService onDestroy()");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.logInfo("trakeyCar-BLE", "JokerAlarmService onHandleIntent()");
        if (BleController.isNotificationEnabled) {
            BleController.backgroundTask(this);
        }
        // Called on every path so the wake lock taken by
        // JokerAlarmWakefulReceiver.startWakefulService is released; skipping it would leave that
        // wake lock held.
        JokerAlarmWakefulReceiver.completeWakefulIntent(intent);
    }
}

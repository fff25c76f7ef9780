/*
 * Alarm-driven counterpart to BLEJobService: after loading settings and locale, it re-arms the
 * next alarm through BleController.setAlarm and runs one background pass, but only when
 * shouldRunBle allows. Otherwise this receiver sets no new alarm. The BLE notification is
 * refreshed on every broadcast, even before Android 5.0.
 */
package com.obtera.ds.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obtera.ds.tytangpsplus.CommonUtils;
import com.obtera.ds.tytangpsplus.Logger;

public class JokerAlarmReceiver extends BroadcastReceiver {

    public JokerAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("trakeyCar-BLE", "- - - - - - - - - - - - - - - - - - - - JokerAlarmReceiver onReceive() - - - - - - - - - - - - - - - - - - - -");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CommonUtils.loadSettings(context);
            CommonUtils.setLocale(context, CommonUtils.appLocale);
            if (BLEJobService.shouldRunBle(context)) {
                BleController.setAlarm(context, 5000, false, 101);
                BleController.backgroundTask(context);
            }
        }
        BleController.updateBLENotification(context);
    }
}

package com.obtera.ds.ble;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.obtera.ds.tytangpsplus.CommonUtils;
import com.obtera.ds.tytangpsplus.Logger;

/**
 * Receives BOOT_COMPLETED. Unlike JokerAlarmReceiver, it requires only notifications and login,
 * not shouldRunBle. So it re-arms even with no active vehicle or flag, and it sets no locale. The
 * background pass runs in JokerAlarmService under this receiver's wake lock.
 */
public class JokerAlarmWakefulReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("trakeyCar-BLE", "- - - - - - - - - - - - - - - - - - - - JokerAlarmWakefulReceiver onReceive() - - - - - - - - - - - - - - - - - - - -");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CommonUtils.loadSettings(context);
            if (BleController.isNotificationEnabled && CommonUtils.isLoggedIn(context)) {
                BleController.jokerTriggered = BleController.isJokerEnabled();
                BleController.rangeEnabled = BleController.isVehicleRegistered();
                BleController.setAlarm(context, 5000, false, 101);
                startWakefulService(context, new Intent(context, JokerAlarmService.class));
            }
        }
        BleController.updateBLENotification(context);
    }
}

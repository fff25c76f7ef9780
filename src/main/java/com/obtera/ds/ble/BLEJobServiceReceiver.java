/*
 * Starts or restarts the BLEJobService chain: any broadcast this receiver gets just queues the job
 * through BleUtil.scheduleJob.
 */
package com.obtera.ds.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtera.ds.tytangpsplus.Logger;

public class BLEJobServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("trakeyCar-BLE", "BLEJobServiceReceiver onReceive()");
        BleUtil.scheduleJob(context);
    }
}

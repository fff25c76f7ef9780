/*
 * Decides, on each JobScheduler run, whether background BLE work continues. onStartJob loads
 * settings, then either runs BleController.backgroundTask and queues the next run through
 * BleUtil.scheduleJob, or stops the active vehicle's persistent connection. Both paths refresh the
 * BLE notification. Only the run path reschedules, so the chain of runs ends once notifications
 * are off or shouldRunBle returns false.
 */
package com.obtera.ds.ble;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import com.obtera.ds.tytangpsplus.CommonUtils;
import com.obtera.ds.tytangpsplus.Logger;

/**
 * Job run by JobScheduler. Each run reschedules itself through BleUtil.scheduleJob while BLE work
 * is wanted; otherwise it stops the active vehicle's persistent connection.
 */
public class BLEJobService extends JobService {

    /**
     * Requires login, then refreshes BleController.jokerTriggered and rangeEnabled as a side
     * effect; with either set, the answer is whether an active vehicle exists, otherwise false.
     */
    static boolean shouldRunBle(Context context) {
        boolean shouldRun;

        shouldRun = false;
        if (CommonUtils.isLoggedIn(context)) {
            BleController.jokerTriggered = BleController.isJokerEnabled();
            BleController.rangeEnabled = BleController.isVehicleRegistered();
            if (BleController.jokerTriggered || BleController.rangeEnabled) {
                shouldRun = BleController.hasActiveVehicle(context);
            }
        }
        return shouldRun;
    }

    @Override
    public boolean onStartJob(JobParameters job) {
        Logger.logInfo("trakeyCar-BLE", "- - - - - - - - - - - - - - - - - - - -  BLEJobService onStartJob() - - - - - - - - - - - - - - - - - - - - ");
        Context context;

        context = getApplicationContext();
        // Settings are loaded before CommonUtils.appLocale and the BLE checks below are read.
        CommonUtils.loadSettings(context);
        CommonUtils.setLocale(this, CommonUtils.appLocale);
        if (BleController.isNotificationEnabled) {
            if (shouldRunBle(context)) {
                BleController.backgroundTask(this);
                BleUtil.scheduleJob(context);
            } else {
                BleController.sendBLE_PersistConn_Stop(context, CommonUtils.activeVehicleId);
            }
            BleController.updateBLENotification(context);
        }
        // All work above runs synchronously, so the job is finished here with no retry requested.
        jobFinished(job, false);

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        Logger.logInfo("trakeyCar-BLE", "--- BLEJobService onStopJob() ---");

        return true;
    }

}

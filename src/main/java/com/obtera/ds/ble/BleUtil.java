/*
 * Queues a single BLEJobService run on Android 6.0 and later; BLEJobService and
 * BLEJobServiceReceiver call it to keep the job chain going.
 */
package com.obtera.ds.ble;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.obtera.ds.tytangpsplus.Logger;

public class BleUtil {

    public static void scheduleJob(Context context) {
        Logger.logInfo("trakeyCar-BLE", "BLEUtil scheduleJob()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                ComponentName serviceComponent = new ComponentName(context, BLEJobService.class);
                // The fixed job id 10001 makes each call replace any pending job with that id
                // rather than add another, so repeated calls keep one job queued.
                JobInfo.Builder builder = new JobInfo.Builder(10001, serviceComponent);
                builder.setMinimumLatency(5000);
                builder.setOverrideDeadline(2000);
                // Persisting keeps the job across reboots, which JobScheduler allows only with the
                // RECEIVE_BOOT_COMPLETED permission.
                builder.setPersisted(true);
                builder.setRequiresDeviceIdle(false);
                JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
                jobScheduler.schedule(builder.build());
            } catch (Exception e) {
                Logger.logInfo("trakeyCar-BLE", "BLEUtil scheduleJob() Exception:" + e.toString());
            }
        }
    }

}

/*
 * Periodic job that reloads settings and refreshes the widget, and app shortcuts on Android 7.1
 * and later, then schedules its next run.
 */
package com.obtera.ds.tytangpsplus;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

public class WidgetJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters args) {
        CommonUtils.loadSettings(getApplicationContext());
        CommonUtils.updateWidget(this);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            CommonUtils.updateShortcuts(this, false);
        }
        WidgetUtil.scheduleWidgetJob(getApplicationContext());
        // Ends the job here, asking for a reschedule, while the return value reports work still
        // pending.
        jobFinished(args, true);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters args) {
        return true;
    }
}

/*
 * Schedules one run of WidgetJobService through JobScheduler about five seconds after the call.
 * This happens only on API 23 and up; on older versions the method does nothing.
 */
package com.obtera.ds.tytangpsplus;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

public class WidgetUtil {

        public static void scheduleWidgetJob(Context context) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    ComponentName serviceName = new ComponentName(context, WidgetJobService.class);
                    // Fixed job id 13701: scheduling again replaces a pending job with the same id
                    // instead of adding another.
                    JobInfo.Builder builder = new JobInfo.Builder(13701, serviceName);
                    builder.setMinimumLatency(5000);
                    // Equal minimum latency and deadline pin the run to roughly 5000 ms after
                    // scheduling.
                    builder.setOverrideDeadline(5000);
                    builder.setPersisted(true);
                    builder.setRequiresDeviceIdle(false);
                    JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
                    jobScheduler.schedule(builder.build());

                } catch (Exception ex) {

                    // A scheduling failure is only logged; no retry follows.
                    Logger.logInfo(MainActivity.LOG_TAG, "WidgetUtil scheduleJob() Exception:"+ex.toString());
                }
            }



        }

    }

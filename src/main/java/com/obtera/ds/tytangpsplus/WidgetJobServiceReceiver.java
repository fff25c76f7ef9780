/*
 * Re-arms the periodic widget refresh job for any broadcast this receiver gets, without checking
 * the intent's action.
 */
package com.obtera.ds.tytangpsplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WidgetJobServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Reschedule the widget job.
        Logger.logInfo(MainActivity.LOG_TAG, "WidgetJobServiceReceiver onReceive()");
        WidgetUtil.scheduleWidgetJob(context);
    }
}

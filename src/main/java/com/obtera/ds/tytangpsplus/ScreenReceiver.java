package com.obtera.ds.tytangpsplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only logs screen broadcasts and takes no other action.
        Logger.logDebug(MainActivity.LOG_TAG, "+++ ScreenReceiver onReceive() +++");
    }
}

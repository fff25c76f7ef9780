/*
 * Builds two heartbeat broadcast intents once, in the constructor, and sends both through the
 * given Context on each broadcastIntents call.
 */
package com.obtera.ds.tytangpsplus;

import android.content.Context;
import android.content.Intent;

public class GcmKeepAlive {
    protected Intent gtalkHeartbeatIntent;
    protected Intent mcsHeartbeatIntent;

    public GcmKeepAlive() {
        gtalkHeartbeatIntent = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
        mcsHeartbeatIntent = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
    }

    public void broadcastIntents(Context context) {
        try {
            // The two intents are sent in order. An exception from either send is only logged, and
            // if the first send throws, the second is skipped.
            context.sendBroadcast(gtalkHeartbeatIntent);
            context.sendBroadcast(mcsHeartbeatIntent);
        } catch(Exception e) {
            Logger.logDebug(MainActivity.LOG_TAG,"========================= GCMKeepAlive broadcastIntents() Exception:" + e.toString());
        }
    }
}

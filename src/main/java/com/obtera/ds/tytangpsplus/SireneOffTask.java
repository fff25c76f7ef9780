/*
 * Timer task that stops the sirene through CommonUtils, using the context given at construction.
 * With a null context it only logs that the context is missing.
 */
package com.obtera.ds.tytangpsplus;

import android.content.Context;

import java.util.TimerTask;

public class SireneOffTask extends TimerTask {

    Context context = null;

    SireneOffTask(Context context)
    {
        this.context = context;
    }

    @Override
    public void run()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "SireneOffTask run()");

        if(context != null)
        {
            CommonUtils.stopSirene(context);
        }
        else
        {
            Logger.logDebug(MainActivity.LOG_TAG, "SireneOffTask context == null");
        }
    }
}

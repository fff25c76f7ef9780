package com.obtera.ds.tytangpsplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.obtera.ds.ble.BleController;

/**
 * Started from an app shortcut. It initialises the shared state this process may lack, runs the
 * one command named in the intent extra, and finishes in onResume.
 */
public class ShortcutActivity extends Activity
{
    String logTag = MainActivity.LOG_TAG;
    /**
     * The command methods use this static field. It is cleared in onDestroy.
     */
    static ShortcutActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.logDebug(logTag, "ShortcutActivity onCreate()");
        instance = this;
        // The initialisation here matches the other entry points, because MainActivity may never
        // have run in this process.
        ServerApi.instance = new ServerApi(this);
        CommonUtils.loadSettings(this);
        CommonUtils.setLocale(this, CommonUtils.appLocale);

        // Refresh BLE state for the active vehicle
        if (BleController.isNotificationEnabled) {
            BleController.init(this);
            int index = BleController.getPairedIndexForVehicle(this, CommonUtils.activeVehicleId);
            if (index >= 0 && BleController.checkBTAdapterOn(this)) {
                BleController.updateBLEStateForVehicleID(this, CommonUtils.activeVehicleId, false);
            }
        }

        // Store token
        CommonUtils.lastSmsText = MainActivity.getStoredRegistrationId(this);

        // Initialize history manager
        new HistoryManager(this);

        CommonUtils.initAnalytics(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        instance = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Logger.logDebug(logTag, "ShortcutActivity onResume()");
        checkShortcutsCommandInExtras();
        // The activity finishes right after handling, so it never stays on screen.
        this.finish();
    }

    void checkShortcutsCommandInExtras()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "ShortcutActivity checkShortcutsCommandInExtras()");

        try {
            Intent launchIntent = instance.getIntent();
            if (launchIntent != null) {
                try {
                    String strExtraCommand = launchIntent.getStringExtra("com.obtera.ds.tytangpsplus.extra_shortcut");
                    if (strExtraCommand != null) {
                        // Remove value from intent
                        launchIntent.removeExtra("com.obtera.ds.tytangpsplus.extra_shortcut");
                        // Names are matched ignoring case, and unrecognised names are ignored.
                        if (strExtraCommand.compareToIgnoreCase("shortcut_lock")==0) {
                            doLock();
                        } else if (strExtraCommand.compareToIgnoreCase("shortcut_unlock")==0) {
                            doUnlock();
                        } else if (strExtraCommand.compareToIgnoreCase("shortcut_aux_on")==0) {
                            doAuxOn();
                        } else if (strExtraCommand.compareToIgnoreCase("shortcut_aux_off")==0) {
                            doAuxOff();
                        }
                    }
                    else {
                        Logger.logDebug(MainActivity.LOG_TAG, "ShortcutActivity checkShortcutsCommandInExtras() strExtraCommand == null");
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            else {
                Logger.logDebug(MainActivity.LOG_TAG, "ShortcutActivity checkShortcutsCommandInExtras() intent == null");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "ShortcutActivity checkShortcutsCommandInExtras() Exception: "+e);
        }
    }

    void doLock()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "ShortcutActivity doLock()");

        // Lock and unlock can go over BLE, so they proceed without internet when the active
        // vehicle's BLE device is found. The aux commands below require a network.
        if (!CommonUtils.isNetworkAvailable(this) && !BleController.isDeviceFound(CommonUtils.activeVehicleId)) {
            showNoInternetToast();
            return;
        }
        MainActivity.appReady = true;
        HomeFragment.lockVehicle(instance, true);
    }

    void doUnlock()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "ShortcutActivity doUnlock()");

        if (!CommonUtils.isNetworkAvailable(this) && !BleController.isDeviceFound(CommonUtils.activeVehicleId)) {
            showNoInternetToast();
            return;
        }
        MainActivity.appReady = true;
        HomeFragment.unlockVehicle(instance, true);
    }

    void doAuxOn()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "ShortcutActivity doAuxOn()");

        if (!CommonUtils.isNetworkAvailable(this)) {
            showNoInternetToast();
            return;
        }
        AuxFragment.sendAux1On(instance, true);
    }

    void doAuxOff()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "ShortcutActivity doAuxOff()");

        if (!CommonUtils.isNetworkAvailable(this)) {
            showNoInternetToast();
            return;
        }
        AuxFragment.sendAux1Off(instance, true);
    }

    void showNoInternetToast ()
    {
        Toast.makeText(this, getResources().getString(R.string.STR_NO_INTERNET_CONNECTION), Toast.LENGTH_SHORT).show ();
    }
}

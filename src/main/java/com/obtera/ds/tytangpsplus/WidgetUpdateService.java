/*
 * Background service that carries out widget commands forwarded by WidgetProvider. onStartCommand
 * matches the intent action. Lock, unlock and aux handlers first call prepareServices to rebuild
 * the shared state from stored settings, then call the static command methods in HomeFragment or
 * AuxFragment. The send-command action opens MainActivity with a command extra. The get-vehicles
 * action reuses the current ServerApi.instance without preparing anything.
 */
package com.obtera.ds.tytangpsplus;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.obtera.ds.ble.BleController;

public class WidgetUpdateService extends Service
{
	/**
	 * Holds the service that last received a start command; it is set on every onStartCommand and
	 * nothing here clears it.
	 */
	public static Context instance;

	public WidgetUpdateService()
	{
		super();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Logger.logDebug(MainActivity.LOG_TAG, "WidgetUpdateService onBind()");
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Logger.logDebug(MainActivity.LOG_TAG, "WidgetUpdateService onStartCommand()");
		instance = this;

		try
		{
			// A null intent or action throws inside this try and is only logged; the method still
			// returns through super.onStartCommand.
			if (intent.getAction().equals("com.obtera.ds.tytangpsplus.action_WIDGET_LOCK"))
			{
				doLock(this);
			}
			else if (intent.getAction().equals("com.obtera.ds.tytangpsplus.action_WIDGET_UNLOCK"))
			{
				doUnlock(this);
			}
			else if (intent.getAction().equals("com.obtera.ds.tytangpsplus.action_WIDGET_AUX_ON"))
			{
				doAuxOn(this);
			}
			else if (intent.getAction().equals("com.obtera.ds.tytangpsplus.action_WIDGET_AUX_OFF"))
			{
				doAuxOff(this);
			}
			else if (intent.getAction().equals("com.obtera.ds.tytangpsplus.action_SEND_COMMAND"))
			{
				// The command text passed to MainActivity is the same fixed string whatever the
				// widget sends.
				sendCommandToSecuredApp("WIDGET_COMMAND_AUX_OFF");
			}
			else if (intent.getAction().equals("com.obtera.ds.tytangpsplus.action_WIDGET_GET_VEHICLES"))
			{
				// Relies on ServerApi.instance already existing, because no prepareServices call
				// comes before it.
				ServerApi.instance.serverGetVehicles(this, 0);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "WidgetUpdateService onStartCommand() Exception: " + e);
		}

		return super.onStartCommand(intent, flags, startId);
	}

	void doLock(Context context)
	{
		Logger.logDebug(MainActivity.LOG_TAG, "WidgetUpdateService doLock()");

		prepareServices(context);

		// Lock and unlock set appReady after preparing and before sending the command; the aux
		// handlers do not set it.
		MainActivity.appReady = true;

		// lock
		HomeFragment.lockVehicle(context, true);
	}

	void doUnlock(Context context)
	{
		Logger.logDebug(MainActivity.LOG_TAG, "WidgetUpdateService doUnlock()");

		prepareServices(context);

		MainActivity.appReady = true;

		// unlock
		HomeFragment.unlockVehicle(context, true);
	}


	void doAuxOn(Context context)
	{
		Logger.logDebug(MainActivity.LOG_TAG, "WidgetUpdateService doAuxOn()");

		prepareServices(context);

		// send AUX on command
		AuxFragment.sendAux1On(context, true);
	}

	void doAuxOff(Context context)
	{
		Logger.logDebug(MainActivity.LOG_TAG, "WidgetUpdateService doAuxOff()");

		prepareServices(context);

		// send AUX off command
		AuxFragment.sendAux1Off(context, true);
	}

	/**
	 * The order matters. ServerApi is replaced first. Settings load before setLocale, which reads
	 * appLocale, and before the BLE steps, which use activeVehicleId. The BLE state is refreshed
	 * only when BLE is enabled, a pairing exists for the active vehicle and the adapter is on.
	 */
	void prepareServices(Context context)
	{
		ServerApi.instance = new ServerApi(context);

		CommonUtils.loadSettings(context);
		CommonUtils.setLocale(context, CommonUtils.appLocale);

		// BLE
		if (BleController.isNotificationEnabled)
		{
			BleController.init(context);
			// A negative paired index means the active vehicle has no pairing, so the BLE state is
			// not touched.
			if (BleController.getPairedIndexForVehicle(context, CommonUtils.activeVehicleId) >= 0)
			{
				if (BleController.checkBTAdapterOn(context))
				{
					BleController.updateBLEStateForVehicleID(context, CommonUtils.activeVehicleId, false);
				}
			}
		}

		CommonUtils.lastSmsText = MainActivity.getStoredRegistrationId(context);
		HistoryManager historyManager = new HistoryManager(context);

		CommonUtils.initAnalytics(context);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because a service starts the activity, not another
	 * activity. The command text travels in the WIDGET_COMMAND extra.
	 */
	void sendCommandToSecuredApp(final String commandText)
	{
		Logger.logDebug(MainActivity.LOG_TAG, "WidgetUpdateService doSendCommandToCodeSecuredApp()");
		Intent startIntent = new Intent(this, MainActivity.class);
		startIntent.setAction("com.obtera.ds.tytangpsplus.action_SEND_COMMAND");
		startIntent.putExtra("com.obtera.ds.tytangpsplus.WIDGET_COMMAND", commandText);
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startIntent);
	}
}

/*
 * Home-screen widget that shows the active vehicle's status and turns button taps into vehicle
 * commands. onUpdate builds a RemoteViews for each widget and fills it through updateWidgetUI. It
 * wires each button to a broadcast PendingIntent whose action points back at this provider.
 * onReceive matches that action and calls the send method for it. Each send method passes a shared
 * two-second throttle, then forwards the same action to WidgetUpdateService, which does the work.
 * onEnabled prepares settings and a ServerApi and requests the vehicle list when the first widget
 * is placed.
 */
package com.obtera.ds.tytangpsplus;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.obtera.ds.ble.BleController;

public class WidgetProvider extends AppWidgetProvider
{
	/**
	 * Static, so the throttle window is shared by every action and every receiver instance in the
	 * process; starting at 0 lets the first command through.
	 */
	static long lastThrottleTime=0;

	/**
	 * Like the lock, unlock and send-command methods below, this drops the command when any
	 * command went out in the last two seconds. Otherwise it hands the action string unchanged to
	 * WidgetUpdateService.
	 */
	void sendAuxOffCommand(final Context context)
	{
		if (isThrottled())
		{
			Logger.logDebug(MainActivity.LOG_TAG, "WidgetProvider doAuxOff() is throttled, return... ");
			return;
		}
		Intent startIntent = new Intent(context, WidgetUpdateService.class);
		startIntent.setAction("com.obtera.ds.tytangpsplus.action_WIDGET_AUX_OFF");
		context.startService(startIntent);
	}

	void sendAuxOnCommand(final Context context)
	{
		if (isThrottled())
		{
			Logger.logDebug(MainActivity.LOG_TAG, "WidgetProvider doAuxOn() is throttled, return... ");
			return;
		}
		Intent startIntent = new Intent(context, WidgetUpdateService.class);
		startIntent.setAction("com.obtera.ds.tytangpsplus.action_WIDGET_AUX_ON");
		context.startService(startIntent);
	}

	void sendLockCommand(final Context context)
	{
		if (isThrottled())
		{
			Logger.logDebug(MainActivity.LOG_TAG, "WidgetProvider doLock() is throttled, return... ");
			return;
		}
		Intent startIntent = new Intent(context, WidgetUpdateService.class);
		startIntent.setAction("com.obtera.ds.tytangpsplus.action_WIDGET_LOCK");
		context.startService(startIntent);
	}

	/**
	 * Logs before the throttle check, unlike the other send methods, so each tap is logged even
	 * when it is dropped.
	 */
	void sendCommandToSecuredApp(final Context context)
	{
		Logger.logDebug(MainActivity.LOG_TAG, "WidgetProvider doSendCommandToCodeSecuredApp()");
		if (isThrottled())
		{
			Logger.logDebug(MainActivity.LOG_TAG, "WidgetProvider doSendCommandToCodeSecuredApp() is throttled, return... ");
			return;
		}
		Intent startIntent = new Intent(context, WidgetUpdateService.class);
		startIntent.setAction("com.obtera.ds.tytangpsplus.action_SEND_COMMAND");
		context.startService(startIntent);
	}

	void sendUnlockCommand(final Context context)
	{
		if (isThrottled())
		{
			Logger.logDebug(MainActivity.LOG_TAG, "WidgetProvider doUnlock() is throttled, return... ");
			return;
		}
		Intent startIntent = new Intent(context, WidgetUpdateService.class);
		startIntent.setAction("com.obtera.ds.tytangpsplus.action_WIDGET_UNLOCK");
		context.startService(startIntent);
	}

	/**
	 * The window starts only when a command passes, and dropped calls do not extend it. Example: a
	 * pass at 10000 ms, a call at 11500 (dt 1500) is throttled, a call at 12000 (dt 2000) is still
	 * throttled, and a call at 12001 passes and resets the window. Because one timestamp covers
	 * all actions, an unlock tapped right after a lock is dropped.
	 */
	boolean isThrottled()
	{
		long currentTime = System.currentTimeMillis();
		long dt = currentTime - lastThrottleTime;
		Logger.logDebug(MainActivity.LOG_TAG, "WidgetProvider isThrottleCommandSend() dt: " + dt);
		if (dt > 2000)
		{
			lastThrottleTime = currentTime;
			return false;
		}

		return true;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);
		Logger.logDebug(MainActivity.LOG_TAG, "+++ WidgetProvider onDeleted() +++");
	}

	@Override
	public void onDisabled(Context context)
	{
		super.onDisabled(context);
		Logger.logDebug(MainActivity.LOG_TAG, "+++ WidgetProvider onDisabled() +++");
	}

	@Override
	public void onEnabled(Context context)
	{
		super.onEnabled(context);
		Logger.logDebug(MainActivity.LOG_TAG, "+++ WidgetProvider onEnabled() +++");
		// Settings load first so that ServerApi and the vehicle request below work from stored
		// values.
		CommonUtils.loadSettings(context);
		HistoryManager historyManager = new HistoryManager(context);
		// Replaces the process-wide ServerApi before serverGetVehicles uses it on the next lines.
		ServerApi.instance = new ServerApi(context);
		CommonUtils.updatePhoneName();

		CommonUtils.lastSmsText = MainActivity.getStoredRegistrationId(context);

		ServerApi.instance.serverGetVehicles(context, 0);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The custom actions are handled first, then super.onReceive still runs, so standard
		// widget broadcasts such as update and delete reach onUpdate and onDeleted.
		if (intent != null)
		{
			Logger.logDebug(MainActivity.LOG_TAG, "WidgetProvider onReceive() intent.getAction():" + intent.getAction());

			try
			{
				// A null action makes equals throw; the catch below only logs it, and
				// super.onReceive still runs.
				if (intent.getAction().equals("com.obtera.ds.tytangpsplus.action_WIDGET_LOCK"))
				{
					sendLockCommand(context);
				}
				else if (intent.getAction().equals("com.obtera.ds.tytangpsplus.action_WIDGET_UNLOCK"))
				{
					sendUnlockCommand(context);
				}
				else if (intent.getAction().equals("com.obtera.ds.tytangpsplus.action_WIDGET_AUX_ON"))
				{
					sendAuxOnCommand(context);
				}
				else if (intent.getAction().equals("com.obtera.ds.tytangpsplus.action_WIDGET_AUX_OFF"))
				{
					sendAuxOffCommand(context);
				}
				else if (intent.getAction().equals("com.obtera.ds.tytangpsplus.action_SEND_COMMAND"))
				{
					sendCommandToSecuredApp(context);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Logger.logDebug(MainActivity.LOG_TAG, "WidgetProvider onReceive() Exception: " + e);
			}

			super.onReceive(context, intent);
		}
		else
		{
			Logger.logDebug(MainActivity.LOG_TAG, "WidgetProvider onReceive() intent == null");
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		Logger.logDebug(MainActivity.LOG_TAG, "+++ WidgetProvider onUpdate() +++");
		// Applies the stored locale first so the strings set in updateWidgetUI use the app
		// language.
		CommonUtils.setLocale(context, CommonUtils.appLocale);
		for (int i = 0; i < appWidgetIds.length; i++)
		{
			int appWidgetId = appWidgetIds[i];
			Intent intent = new Intent(context, WidgetConfigureActivity.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			// Setting the data URI from the intent's own contents makes intents for different
			// widget ids compare as different, since extras are ignored when intents are matched.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));//URI_INTENT_SCHEME

			RemoteViews updateViews= new RemoteViews(context.getPackageName(), R.layout.widget_layout);

			// set remote adapter
			updateViews.setRemoteAdapter(
					appWidgetIds[i],
					R.id.linearLayout_widget,
					intent);

			updateViews.setEmptyView(R.id.linearLayout_widget, R.id.linearLayout_widget);

			// update widget status icons and labels
			updateWidgetUI(context, updateViews);

			// display click listener
			Intent accIntent = new Intent(context, WidgetProvider.class);
			accIntent.setAction("com.obtera.ds.tytangpsplus.action_SEND_COMMAND");
			accIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			accIntent.setData(Uri.parse(accIntent.toUri(Intent.URI_INTENT_SCHEME)));//URI_INTENT_SCHEME
			// Every PendingIntent uses request code 0, so only the action and the per-widget data
			// URI keep them apart. FLAG_UPDATE_CURRENT refreshes the extras of a matching existing
			// one.
			PendingIntent pendingAccIntent = PendingIntent.getBroadcast(context, 0, accIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.linearLayout_widget_display, pendingAccIntent);

			// aux buttons click listeners
			if (VehicleStatus.isVehicleReady())
			{
				// The aux on and off buttons get click intents only while VehicleStatus reports
				// the vehicle ready, which matches updateWidgetUI showing the aux row only in that
				// case.
				Intent ax1onIntent = new Intent(context, WidgetProvider.class);
				ax1onIntent.setAction("com.obtera.ds.tytangpsplus.action_WIDGET_AUX_ON");
				ax1onIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
				ax1onIntent.setData(Uri.parse(ax1onIntent.toUri(Intent.URI_INTENT_SCHEME)));//URI_INTENT_SCHEME
				PendingIntent pendingAux1OnIntent = PendingIntent.getBroadcast(context, 0, ax1onIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				updateViews.setOnClickPendingIntent(R.id.widget_button_aux_on, pendingAux1OnIntent);

				Intent ax1offIntent = new Intent(context, WidgetProvider.class);
				ax1offIntent.setAction("com.obtera.ds.tytangpsplus.action_WIDGET_AUX_OFF");
				ax1offIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
				ax1offIntent.setData(Uri.parse(ax1offIntent.toUri(Intent.URI_INTENT_SCHEME)));//URI_INTENT_SCHEME
				PendingIntent pendingAux1OffIntent = PendingIntent.getBroadcast(context, 0, ax1offIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				updateViews.setOnClickPendingIntent(R.id.widget_button_aux_off, pendingAux1OffIntent);
			}

			// lock button click listener
			Intent lockIntent = new Intent(context, WidgetProvider.class);
			// Lock and unlock are wired whatever the vehicle or network state, so their taps
			// always reach onReceive.
			lockIntent.setAction("com.obtera.ds.tytangpsplus.action_WIDGET_LOCK");
			lockIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			lockIntent.setData(Uri.parse(lockIntent.toUri(Intent.URI_INTENT_SCHEME)));//URI_INTENT_SCHEME
			PendingIntent pendingLockIntent = PendingIntent.getBroadcast(context, 0, lockIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.widget_button_lock, pendingLockIntent);

			// unlock button click listener
			Intent unlockIntent = new Intent(context, WidgetProvider.class);
			unlockIntent.setAction("com.obtera.ds.tytangpsplus.action_WIDGET_UNLOCK");
			unlockIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			unlockIntent.setData(Uri.parse(unlockIntent.toUri(Intent.URI_INTENT_SCHEME)));//URI_INTENT_SCHEME

			PendingIntent pendingUnlockIntent = PendingIntent.getBroadcast(context, 0, unlockIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.widget_button_unlock, pendingUnlockIntent);

			// update widget
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
		}

		// Runs after every widget's views have been pushed.
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Fills status views on the given RemoteViews and does not push them; the caller sends them
	 * with updateAppWidget. RemoteViews only records calls, so if an exception stops this partway,
	 * the calls made so far still apply and later views keep their layout defaults.
	 */
	void updateWidgetUI(Context context, RemoteViews updateViews)
	{
		Logger.logDebug(MainActivity.LOG_TAG, "WidgetProvider updateWidgetUI()");
		try
		{
			// update active vehicle information
			updateViews.setTextViewText(R.id.widget_textView_title, CommonUtils.getActiveVehicleInfo(context));

			// look for remote vehicle
			VehicleStatus activeVehicle = MainActivity.findRemoteActiveVehicle(context);

			// A vehicle found through the remote lookup wins, and the local lookup is tried only
			// when that finds none.
			if (activeVehicle == null)
			{
				activeVehicle = MainActivity.findLocalActiveVehicle();
			}

			if (activeVehicle == null)
			{
				// no vehicle case
				Logger.logDebug(MainActivity.LOG_TAG, "WidgetProvider updateWidgetUI() activeVehicle == null");
				// With no vehicle, every status area and both command buttons are hidden, and only
				// the no-internet notice may show.
				updateViews.setViewVisibility(R.id.widget_relativelayout_display_arm_status, View.INVISIBLE);
				updateViews.setViewVisibility(R.id.widget_relativelayout_display_acc_status, View.INVISIBLE);
				updateViews.setViewVisibility(R.id.widget_relativelayout_display_aux_status, View.INVISIBLE);
				updateViews.setViewVisibility(R.id.linearLayout_widget_aux_name_and_buttons, View.GONE);
				updateViews.setViewVisibility(R.id.widget_relativelayout_display_ble_status, View.INVISIBLE);
				updateViews.setViewVisibility(R.id.widget_relativelayout_lock, View.INVISIBLE);
				updateViews.setViewVisibility(R.id.widget_relativelayout_unlock, View.INVISIBLE);
				// The notice is hidden when the network is up and shown when it is not.
				if (CommonUtils.isNetworkAvailable(context) == true)
				{
					updateViews.setViewVisibility(R.id.textView_widget_no_internet_connection, View.INVISIBLE);
				}
				else
				{
					updateViews.setViewVisibility(R.id.textView_widget_no_internet_connection, View.VISIBLE);
				}
			}
			else
			{
				// vehicle detected case
				Logger.logDebug(MainActivity.LOG_TAG, "WidgetProvider updateWidgetUI() activeVehicle != null");

				// With a vehicle and a network, arm, voltage and commands are shown. Without a
				// network, the status areas are hidden but lock and unlock stay visible.
				if (CommonUtils.isNetworkAvailable(context) == true)
				{
					updateViews.setViewVisibility(R.id.textView_widget_no_internet_connection, View.INVISIBLE);

					// arm
					if (activeVehicle.armed)
					{
						updateViews.setViewVisibility(R.id.widget_relativelayout_display_arm_status, View.VISIBLE);
					}
					else
					{
						updateViews.setViewVisibility(R.id.widget_relativelayout_display_arm_status, View.INVISIBLE);
					}

					// acc
					updateViews.setViewVisibility(R.id.widget_relativelayout_display_acc_status, View.VISIBLE);
					updateViews.setViewVisibility(R.id.widget_textView_display_acc_status, View.VISIBLE);
					// Plain string concatenation, so a voltage of 12.6 displays as "12.6V".
					updateViews.setTextViewText(R.id.widget_textView_display_acc_status, activeVehicle.accuVoltage + "V");

					// lock
					updateViews.setViewVisibility(R.id.widget_relativelayout_lock, View.VISIBLE);
					updateViews.setViewVisibility(R.id.widget_relativelayout_unlock, View.VISIBLE);

					// The aux row, aux labels and aux backgrounds are set only when the vehicle is
					// ready; otherwise the row is removed with GONE.
					if (VehicleStatus.isVehicleReady())
					{
						// aux
						updateViews.setViewVisibility(R.id.linearLayout_widget_aux_name_and_buttons, View.VISIBLE);

						updateViews.setTextViewText(R.id.widget_textView_aux_on, context.getString(R.string.STR_MORE_BUTTON_AUX_ON));
						updateViews.setTextViewText(R.id.widget_textView_aux_off, context.getString(R.string.STR_MORE_BUTTON_AUX_OFF));

						// The aux name line joins the status text and the duration formatted from
						// retryCount, with one space between them.
						updateViews.setTextViewText(R.id.widget_textView_aux_name, activeVehicle.statusText +
								" " + AuxFragment.formatDuration(activeVehicle.retryCount));
						// The aux status icon shows only while auxOutput is true, and its image
						// depends on linkMode.
						if (activeVehicle != null && activeVehicle.auxOutput == true)
						{
							updateViews.setViewVisibility(R.id.widget_relativelayout_display_aux_status, View.VISIBLE);
							updateViews.setImageViewIcon(R.id.widget_imageView_display_aux_status,
									Icon.createWithResource(context, CommonUtils.getDisplayIconResource(activeVehicle.linkMode)));
						}
						else
						{
							updateViews.setViewVisibility(R.id.widget_relativelayout_display_aux_status, View.INVISIBLE);
						}

						if (activeVehicle != null)
						{
							try
							{
								// RemoteViews calls setBackgroundResource by name on the target
								// view. The inner catch means a failure here skips only the
								// backgrounds, not the BLE and progress-bar updates that follow.
								updateViews.setInt(R.id.widget_button_aux_on, "setBackgroundResource", CommonUtils.getWidgetAuxBackground(activeVehicle.linkMode));
								updateViews.setInt(R.id.widget_button_aux_off, "setBackgroundResource", CommonUtils.getWidgetAuxBackground(activeVehicle.linkMode));
							}
							catch (Exception e)
							{
								e.printStackTrace();
								Logger.logDebug(MainActivity.LOG_TAG, "WidgetProvider updateWidgetUI() Exception 1:" + e);
							}
						}
					}
					else
					{
						updateViews.setViewVisibility(R.id.widget_relativelayout_display_aux_status, View.INVISIBLE);
						updateViews.setViewVisibility(R.id.linearLayout_widget_aux_name_and_buttons, View.GONE);
					}
				}
				else
				{
					updateViews.setViewVisibility(R.id.textView_widget_no_internet_connection, View.VISIBLE);

					updateViews.setViewVisibility(R.id.widget_relativelayout_display_arm_status, View.INVISIBLE);
					updateViews.setViewVisibility(R.id.widget_relativelayout_display_acc_status, View.INVISIBLE);
					updateViews.setViewVisibility(R.id.widget_textView_display_acc_status, View.INVISIBLE);
					updateViews.setViewVisibility(R.id.widget_relativelayout_lock, View.VISIBLE);
					updateViews.setViewVisibility(R.id.widget_relativelayout_unlock, View.VISIBLE);
					updateViews.setViewVisibility(R.id.widget_relativelayout_display_aux_status, View.INVISIBLE);
					updateViews.setViewVisibility(R.id.linearLayout_widget_aux_name_and_buttons, View.GONE);
				}

				// BLE
				if (BleController.isNotificationEnabled)
				{
					// This whole BLE block runs only when BleController.isNotificationEnabled is
					// set; otherwise the BLE area is hidden.
					boolean bleReady = HomeFragment.isBleReady(context);
					boolean bleAuthorized = BleController.isBleCommandStarted && BleController.isJokerManAuthorized;
					if (bleReady == true)
					{
						updateViews.setViewVisibility(R.id.widget_relativelayout_display_ble_status, View.VISIBLE);
					}
					else
					{
						if (true)
						{
							updateViews.setViewVisibility(R.id.widget_relativelayout_display_ble_status, View.INVISIBLE);
						}
					}
					// The BLE icon reflects whether a device was found for the active vehicle id;
					// the area's visibility comes from isBleReady.
					if (BleController.isDeviceFound(CommonUtils.activeVehicleId) == true)
					{
						updateViews.setImageViewIcon(R.id.widget_imageView_display_ble_status, Icon.createWithResource(context, R.drawable.icon_bt));
					}
					else
					{
						updateViews.setImageViewIcon(R.id.widget_imageView_display_ble_status, Icon.createWithResource(context, R.drawable.icon_bt_light));
					}
				}
				else
				{
					updateViews.setViewVisibility(R.id.widget_relativelayout_display_ble_status, View.INVISIBLE);
				}
			}

			// progress bar
			{
				int progressVisibility;
				// The progress bar shows when settings are loaded and is hidden when they are not.
				if (CommonUtils.isSettingsLoaded == false)
				{
					progressVisibility = View.INVISIBLE;
				}
				else
				{
					progressVisibility = View.VISIBLE;
				}
				updateViews.setViewVisibility(R.id.widget_progressBar_network_activity, progressVisibility);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "WidgetProvider updateWidgetUI() Exception:" + e);
		}
	}
}

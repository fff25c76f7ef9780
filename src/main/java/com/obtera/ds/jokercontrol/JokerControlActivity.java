/*
 * Runs a Bluetooth LE control screen for a joker device. It starts and binds BluetoothLeService,
 * listens to its GATT broadcasts, parses notification payloads into console text, dialogs and a
 * list of recently seen devices, and sends fixed command arrays back through sendCommandToJoker.
 * Two layouts share the activity, tracked in the static currentScreen (1 for the main controls, 2
 * for the debug console), and back handling, the refresh task, logging and broadcast routing all
 * branch on it. Between onResume and onPause, a Timer posts UiRefreshTask to the UI thread every
 * 200 ms to update buttons, expire the please-wait overlay, age the device list and redraw the
 * connection line. Pairing can also go through the server via ServerApi, and its replies come back
 * through the StatusCallback methods onProgress and onFailure.
 */
package com.obtera.ds.jokercontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obtera.ds.ble.BleController;
import com.obtera.ds.qr.BarcodeCaptureActivity;
import com.obtera.ds.tytangpsplus.Logger;
import com.obtera.ds.tytangpsplus.CommonUtils;
import com.obtera.ds.tytangpsplus.HistoryManager;
import com.obtera.ds.tytangpsplus.MainActivity;
import com.obtera.ds.tytangpsplus.R;
import com.obtera.ds.tytangpsplus.ServerApi;
import com.obtera.ds.tytangpsplus.StatusCallback;
import com.obtera.ds.tytangpsplus.VehicleStatus;
import com.google.android.gms.common.api.CommonStatusCodes;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class JokerControlActivity extends Activity  implements StatusCallback{

	/**
	 * Sent by both sendVibrateStatusCommand and onVibrateClick, and each of them raises the
	 * please-wait overlay first.
	 */
	static final byte[] statusCommand = new byte[] {1,2,3,4,5,6,7,8, 9,9 };
	static final byte[] jokerCommand10 = new byte[] {1,2,3,4,5,6,7,8, 9,10 };
	/**
	 * Sent from the debug screen by onVibrateDebugClick.
	 */
	static final byte[] debugCommand = new byte[] {1,2,3,4,5,6,7,8, 0,0 };
	static final byte[] debugCommand1 = new byte[] {1,2,3,4,5,6,7,8, 0,1 };


	/**
	 * Static, so this flag and the two fields below outlive a recreated activity instance.
	 * onBackPressed checks it before any navigation, so while it is set a back press only calls
	 * stopVibration.
	 */
	static boolean vibrationActive = false;
	/**
	 * Set in onCreate before showMainLayout runs, because updateTitle reads resources through it.
	 * onDestroy clears it.
	 */
	static JokerControlActivity activeInstance = null;
	/**
	 * 1 while the main layout is shown, 2 for the debug console. Only showMainLayout and
	 * showDebugLayout assign it.
	 */
	static int currentScreen = 1;


	public static String LOG_TAG = "trakeyCar-JokerControl";

	/**
	 * Time of the last type-1 debug dump written to the console. It is static like lastDebugData,
	 * so a new instance continues the 15 s repeat interval.
	 */
	static long lastDebugDataTime = 0;

	static Vibrator vibrator  = null;

	Button jokerOffButton;
	Button vibrateButton;
	Button blePairButton;
	Button bleStatusButton;
	Button bleDfuButton;


	Button vibrateDebugButton;
	Button clearAllCountersButton;
	Button clearBondCounterButton;
	Button clearSequenceButton;
	CheckBox dfuCheckBox;
	CheckBox filteringCheckBox;
	Button disconnectButton;


	TextView visibleJokersText;

	TextView titleText;
	TextView consoleText;
	ScrollView consoleScroll;
	TextView logsPathText;
	FrameLayout pleaseWaitLayout;


	/**
	 * Last name passed to updateConnectionStatus, or null when disconnected. Both layout builders
	 * redraw the status line from it.
	 */
	String connectedJokerName;

	/**
	 * Filled by a subtype-0 packet in parseBleStatusData and displayed when a later subtype-0xff
	 * packet arrives, so all four stay null until the first subtype-0 packet.
	 */
	String deviceIdText;
	String firmwareVersion;
	String batteryVoltage;
	String batteryPercent;


	/**
	 * Null until onServiceConnected runs, and null again after onServiceDisconnected or onDestroy.
	 * The command senders call isConnected on it directly.
	 */
	private BluetoothLeService bluetoothService;

	FrameLayout topNotchLayout;
	TextView vehicleNameTitle;

	TextView connectedJokerInfoText;

	RelativeLayout connectedInfoLayout;
	ImageView connectedInfoImage;

	TextView vibrocommandInfoText;

	SeekBar vibrationsSeekBar;

	LinearLayout disconnectLayout;
	LinearLayout bleCommandsLayout;

	/**
	 * Set when a server pairing request goes out in sendBlePairCommand. It is cleared by the
	 * overlay timeout in UiRefreshTask or by the offline path. While it is set, showBondPopup
	 * shows nothing.
	 */
	boolean bondingInProgress = false;

	/**
	 * Toggled only by the debug screen's checkbox. showMainLayout reads it while building the main
	 * layout, so a change shows up on the next return to that layout.
	 */
	boolean showDfuButton = false;

	/**
	 * Sent by onJokerOffClick under the please-wait overlay.
	 */
	final byte[] jokerOffCommand 		= new byte[] {1,2,3,4,5,6,7,8, 9,1};
	/**
	 * Sent directly by sendBondCommand and onBondClick, and by onProgress after the server answers
	 * status 1.
	 */
	final byte[] bondCommand 			= new byte[] {1,2,3,4,5,6,7,8, 9,2};
	/**
	 * Sent by sendDfuCommand from the DFU button, which is visible only when showDfuButton is set.
	 */
	final byte[] dfuCommand 			= new byte[] {1,2,3,4,5,6,7,8, 9,3};
	/**
	 * Sent by sendDisconnectCommand just before the app drops all links.
	 */
	final byte[] disconnectCommand 		= new byte[] {1,2,3,4,5,6,7,8, 9,8};
	/**
	 * Sent from the debug screen by onClearAllClick.
	 */
	final byte[] clearDebugCountersCommand 	= new byte[]   {1,2,3,4,5,6,7,8, 0,2};
	/**
	 * Sent by confirmClearBondCounter, but only after the user confirms the dialog.
	 */
	final byte[] clearBondSuccessCommand 	= new byte[]   {1,2,3,4,5,6,7,8, 0,3};
	/**
	 * Sent from the debug screen by onClearSequenceClick.
	 */
	final byte[] clearAccelSequenceCommand 	= new byte[]   {1,2,3,4,5,6,7,8, 0,4};

	/**
	 * Copy of the last type-1 debug payload. isDebugDataChanged keeps it for a byte-by-byte
	 * comparison with the next payload.
	 */
	static byte[] lastDebugData;

	boolean bleEnabled = false;

	/**
	 * Device ID text returned by the barcode scanner. Its characters 8 to 15 give the four hex
	 * pairs matched against the visible list. It is null when filtering is off or no code came
	 * back.
	 */
	String deviceIdFilter = null;
	boolean filteringEnabled = false;

	/**
	 * Recently seen devices, one entry per cropped serial. updateVisibleJokers rebuilds it in
	 * place, and refreshVisibleJokersUI prunes entries not seen for 8 s.
	 */
	Vector<JokerEntry> visibleJokers = new Vector<JokerEntry>();


	/**
	 * Holds console lines while the debug layout is not shown. showDebugLayout copies this into
	 * the console view, and showMainLayout copies the view text back here.
	 */
	String consoleLog = "";

	private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristics =
			new ArrayList<>();

	private BluetoothAdapter bluetoothAdapter;


	/**
	 * Non-null only between onResume and onPause. startRefreshTimer cancels any existing timer
	 * before it creates a new one.
	 */
	Timer refreshTimer=null;
	//  Management of service lifecycle to connect activity ====================================================================================================
	private final ServiceConnection bluetoothServiceConnection = new ServiceConnection()
	{
		@Override
		public
		void onBindingDied(ComponentName name)
		{
			Log.i(LOG_TAG, " - - - " + "JokerControlActivity ServiceConnection onBindingDied()");
		}

		// Takes the service instance from the binder, initializes it and starts an LE scan. If
		// initialize fails, the activity is asked to finish.
		@Override
		public
		void onServiceConnected(ComponentName componentName, IBinder service)
		{
			Log.i(LOG_TAG, " - - - " + "JokerControlActivity ServiceConnection onServiceConnected()");
			bluetoothService = ((BluetoothLeService.LocalBinder) service).getService();
			if(!bluetoothService.initialize())
			{
				Log.i(LOG_TAG, "Unable to initialize BluetoothLeService");
				finish();
			}
			bluetoothService.scanLeDevice(true);
		}

		@Override
		public
		void onServiceDisconnected(ComponentName componentName)
		{
			Log.i(LOG_TAG, " - - - " + "JokerControlActivity ServiceConnection onServiceDisconnected()");
			bluetoothService = null;
		}
	};

	/**
	 * Counts back presses on the main screen. It is capped at 1 and reset in onResume.
	 */
	int backPressCount = 0;

    /**
     * On the main screen a back press is used in this order: stop a running vibration, else close
     * the please-wait overlay, else leave the activity after setting MainActivity.bleEnableResult.
     * On the debug screen it either stops vibration or returns to the main layout, and never
     * leaves the activity.
     */
    @Override
    public void onBackPressed() {
		switch(currentScreen) {
			case 1:
				if(backPressCount < 1) {
					backPressCount++;
				}
				if(vibrationActive) {
					stopVibration();
				} else {
					if(pleaseWaitLayout.getVisibility() == View.VISIBLE) {
						hidePleaseWait();
					} else {
						MainActivity.bleEnableResult = true;
						super.onBackPressed();
					}
				}
				return;

			case 2:
				if(vibrationActive) {
					stopVibration();
					return;
				}
				showMainLayout();
				return;
		}
    }

	/**
	 * Cancels the vibrator, clears the flag, resets the progress bar to 0 and re-applies the bar
	 * style. It also hides the RSSI text. Any failure, such as an unbound seek bar, is only
	 * printed.
	 */
	void stopVibration() {
		try {
			if(vibrator!=null) {
				vibrator.cancel();
			}
			vibrationActive = false;
			vibrationsSeekBar.setProgress(0);
			setupSeekBarStyle();
			hideRssiIndicator();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Time and ID of the last DFU advertisement written to the console. parseJokerDebugData uses
	 * them to log a repeated ID at most once per 3 s.
	 */
	long lastDfuIdTime = 0;
	String lastDfuId = "";

    /**
     * Handles a raw notification on the main screen. The first byte selects the payload type and
     * the remaining bytes are copied into cleanData. Type 2 carries an 8-byte device ID that
     * updates the visible list. Type 1 is a debug record whose form is chosen by the top four bits
     * of bytes 22 and 23. An index past the end of a short payload throws, and the catch at the
     * bottom logs it.
     */
    void parseJokerDebugData(byte[] data) {


	   	if(data==null) {
	   		return;
	   	}
	   	if(data.length==0) {
	   		return;
	   	}

	   	try {

		   	byte typeByte = data[0];
		   	// cleanData is the payload without its type byte, so cleanData[i] equals data[i + 1]
		   	// and every offset below is shifted by one.
		   	byte[] cleanData = new byte[data.length-1];
		   	for(int i=0; i< data.length-1; i++) {
		   		cleanData[i] = data[i+1];
		   	}

		   	if(typeByte==2) {
				String strDeviceID = "";
				// Formats each byte as two hex digits plus a space, giving a 24-character string
				// with a trailing space. updateVisibleJokers relies on that layout when it crops.
				for (int i = 0; i < 8; i++) {
					strDeviceID += String.format("%02X ", cleanData[i]);
				}
				// Every type-2 packet refreshes the device's last-seen time, even when the console
				// line below is suppressed.
				updateVisibleJokers(strDeviceID, 2);


				long nowMS = System.currentTimeMillis();
				long diff = nowMS - lastDfuIdTime;
				// A new ID is always logged. The same ID is logged again only once more than 3000
				// ms have passed since its last log, so a device announcing every second appears
				// about every fourth second.
				if(!strDeviceID.equalsIgnoreCase(lastDfuId) || diff>3000) {
					logToConsole("DFU DEVICEID: " + strDeviceID);
					lastDfuId = strDeviceID;
					lastDfuIdTime = nowMS;
				}
		   	}


		   	if(typeByte==1)
		   	{

				// isDebugDataChanged must stay the first operand. It also stores the incoming
				// bytes for the next comparison, and with the time check first it would be skipped
				// whenever 15 s had passed. Unchanged data is still logged once every 15 s.
				if (isDebugDataChanged(cleanData) || System.currentTimeMillis() - lastDebugDataTime >= 15 * 1000) {
					lastDebugDataTime = System.currentTimeMillis();
					// The bytes are first hex-dumped to logcat. Then bytes 22 and 23 are read
					// big-endian, and only their top four bits are kept to pick the record form.
					if (cleanData.length > 0) {
						String str = "";
						for (int i = 0; i < cleanData.length; i++) {
							str += String.format("%02X ", cleanData[i]);
						}
						Log.i(LOG_TAG, "data: " + str);
						// Example: cleanData[22] = 0x1C and cleanData[23] = 0x20 give 0x1C20,
						// which masks to 0x1000 and selects the interrupt-times form. Bytes 0x0C
						// and 0xE4 give 0x0CE4, which masks to 0 and selects the counter dump.
						int debugInfo = ((cleanData[22] & 0xff) << 8) + (cleanData[23] & 0xff);

						debugInfo &= 0xF000;

						// In this form the same two bytes, unmasked, are also printed as the
						// battery value, so 0x0CE4 is logged as 3300 mV.
						if (debugInfo == 0) {

							logToConsole("centralID: " + String.format("xx xx xx xx %02X %02X %02X %02X", cleanData[5], cleanData[6], cleanData[7], cleanData[8]));
							logToConsole("isJokerOn(ON-0xA5, OFF-0x5A): " + String.format("%02X", cleanData[10]));
							logToConsole("counterWrongFlagJokerOn: " + (cleanData[0] & 0xff));
							logToConsole("counterCommandBond: " + (cleanData[11] & 0xff));
							logToConsole("counterCommandJokerOn: " + (cleanData[1] & 0xff));
							logToConsole("counterCommandJokerOff: " + (cleanData[2] & 0xff));
							logToConsole("counterCommandDFU: " + (cleanData[3] & 0xff));
							logToConsole("counterCommandButton: " + (cleanData[4] & 0xff));
							logToConsole("counterBondSuccess: " + String.format("%d ", ((int) cleanData[9]) &0xff));
							logToConsole("fw: " + (cleanData[12] >> 4) + "." + (cleanData[12]&0x0f) + "." + cleanData[13]);
							logToConsole("DEVICEID[0][1]: " + String.format("%02X %02X %02X %02X %02X %02X %02X %02X ", cleanData[14], cleanData[15], cleanData[16], cleanData[17], cleanData[18], cleanData[19], cleanData[20], cleanData[21]));
							logToConsole("Vbatt: " + (((cleanData[22] & 0xff) << 8) + (cleanData[23] & 0xff)) + " mV");

						} else if (debugInfo == 0x1000) {
							String strInterruptStr = "";
							String strInterruptMS = "";
							// cleanData[0] holds the number of interrupt entries. One byte per
							// entry follows, starting at cleanData[1].
							int errorCount = cleanData[0] & 0xff;
							for (int i = 0; i < errorCount; i++) {
								int interruptCycles = cleanData[i + 1] & 0xff;
								strInterruptStr += interruptCycles;
								// Converts a count to milliseconds. A count of 4 gives 4 * 500000
								// / 16384 = 122.07, logged as 122. The first of the two console
								// lines shows the raw counts.
								double interruptTime = (double) interruptCycles * 500000 / 16384;
								strInterruptMS += (int) interruptTime;
								if (i < errorCount - 1) {
									strInterruptStr += ", ";
									strInterruptMS += ", ";
								}
							}
							logToConsole("interr. times [30,5ms] after last joker_off:");
							logToConsole(strInterruptStr);
							logToConsole("interr. times [ms] after last joker_off:");
							logToConsole(strInterruptMS);
						} else {
							// Any other top nibble returns without writing anything to the
							// console, not even the blank separator line.
							return;
						}

						// A blank line separates one dump from the next in the console.
						logToConsole("");
					}

				}
			}

		} catch(Exception e){
			e.printStackTrace();
			Log.i(LOG_TAG, "JokerControlActivity parseJokerE8DebugData() Exception:" + e);
		}
	}

	/**
	 * Parses a debug reply whose first byte is 0xDE, and the second byte picks the layout. Subtype
	 * 0xff carries counters, battery and accelerometer error data. Subtype 0 carries the firmware
	 * version and two 8-byte IDs. Other headers or subtypes are ignored, and short packets throw
	 * into the catch.
	 */
	void parseBleDebugData(byte[] bleData) {
			Log.d(LOG_TAG, "JokerControlActivity parseJokerE8BLEDebugData()");

		try {

			if(bleData==null) {
					return;
			}

			if(bleData.length==0) {
				return;
			}

			if(bleData[0]!=(byte)0xDE) {
				return;
			}

			switch(bleData[1]) {
				case (byte) 0xff:
					logToConsole("counterWrongFlagJokerOn: " + (bleData[2] & 0xff));
					logToConsole("counterCommandJokerOn: " + (bleData[3] & 0xff));
					logToConsole("counterCommandJokerOff: " + (bleData[4] & 0xff));
					logToConsole("counterCommandDFU: " + (bleData[5] & 0xff));
					logToConsole("counterCommandButton: " + (bleData[6] & 0xff));
					logToConsole("counterBondSuccess: " + (bleData[7] & 0xff));
					logToConsole("isJokerOn(ON-0xA5, OFF-0x5A): 0x"+String.format("%02X", bleData[8]));
					logToConsole("counterCommandBond: " + (bleData[9] & 0xff));
					logToConsole("isVibrocommandsEnabled: " + (bleData[10] & 0xff));
					// The battery value is big-endian here, so bytes 0x0C, 0xE4 are logged as 3300
					// mV.
					logToConsole("Vbatt: " + (((bleData[11] & 0xff) << 8) + (bleData[12] & 0xff)) + " mV");

					// The two accelerometer error counters are little-endian, unlike the battery
					// value. Bytes 0x05, 0x01 give 5 + (1 << 8) = 261.
					int cntAccelCfgErrorWakeUp = (bleData[13] & 0xff) + ((bleData[14] & 0xff) << 8);
					int cntAccelCfgErrorSystemOff = (bleData[15] & 0xff) + ((bleData[16] & 0xff) << 8);
					int accelCfgErrorCode = (bleData[17] & 0xff);
					logToConsole("cntAccelCfgErrorWakeUp: " + cntAccelCfgErrorWakeUp);
					logToConsole("cntAccelCfgErrorSystemOff: " + cntAccelCfgErrorSystemOff);
					String strReg = "?";
					try {
						// Codes index registerNames starting from 1, so code 4 gives
						// LIS3DH_REG_CTRL1. Code 0 or any code above 11 throws, the exception is
						// caught, and the name stays "?".
						strReg = registerNames[accelCfgErrorCode-1];
					} catch (Exception e) {
						e.printStackTrace();
					}
					logToConsole("accelCfgErrorCode: " + accelCfgErrorCode + "  " + strReg);
					logToConsole(" ");

					// Only the 0xff subtype closes the please-wait overlay. A subtype-0 packet
					// leaves it open.
					hidePleaseWait();
					break;

				case 0:
					// The version is built from the high nibble of byte 2, then its low nibble,
					// then the low nibble of byte 3. Bytes 0x12, 0x05 give "1.2.5".
					String strFwVersion = ""+((((bleData[2] & 0xff))>>4)&0x0f)+"."+((bleData[2] & 0x0f))
							+"."+((bleData[3] & 0x0f));

					logToConsole("fw version: " + strFwVersion);
					logToConsole("DEVICEID: " + String.format("%02X %02X %02X %02X %02X %02X %02X %02X ", bleData[4], bleData[5], bleData[6], bleData[7], bleData[8], bleData[9], bleData[10], bleData[11]));
					logToConsole("centralID: " + String.format("%02X %02X %02X %02X %02X %02X %02X %02X ", bleData[12], bleData[13], bleData[14], bleData[15], bleData[16], bleData[17], bleData[18], bleData[19]));
					break;
			}

		} catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Parses a status reply that starts with 0x55, in two steps. A subtype-0 packet stores the
	 * version, ID and battery fields. A subtype-0xff packet then closes the overlay and shows
	 * those stored fields in a dialog. If 0xff arrives before any 0 packet, the dialog shows null
	 * values.
	 */
	void parseBleStatusData(byte[] bleData) {
		Log.d(LOG_TAG, "JokerControlActivity parseJokerE8BLEStatusData()");

		try {

			if(bleData==null) {
				return;
			}

			if(bleData.length==0) {
				return;
			}

			if(bleData[0]!=(byte)0x55) {
				return;
			}

			switch(bleData[1]) {

				case (byte) 0xff:

					String strDeviceId = String.format("%02X %02X %02X %02X %02X %02X %02X %02X ", bleData[2], bleData[3], bleData[4], bleData[5], bleData[6], bleData[7], bleData[8], bleData[9]);
					hidePleaseWait();
					showInfoDialog("", getString(R.string.STR_JOKER_CONTROL_STATUS_ID) + " " + deviceIdText + "\n"
							+ getString(R.string.STR_JOKER_CONTROL_STATUS_BATTERY) + " " + batteryPercent + "\n"
							+ getString(R.string.STR_JOKER_CONTROL_STATUS_BATTERY_VOLTAGE) + " " + batteryVoltage + "\n"
							+ getString(R.string.STR_JOKER_CONTROL_STATUS_FIRMWARE_VERSION) + " " + firmwareVersion + "\n");
					break;

				case 0:
					firmwareVersion = ""+((((bleData[2] & 0xff))>>4)&0x0f)+"."+((bleData[2] & 0x0f))
							+"."+((bleData[3] & 0x0f));
					deviceIdText = String.format("%02X %02X %02X %02X %02X %02X %02X %02X ", bleData[4], bleData[5], bleData[6], bleData[7], bleData[8], bleData[9], bleData[10], bleData[11]);
					// Big-endian millivolts are divided by 1000 and shown with two decimals, so
					// 0x0B, 0xB8 is 3000 and shows as "3.00 V".
					batteryVoltage = String.format("%.2f V", (float) (((bleData[12] & 0xff) << 8) + (bleData[13] & 0xff)) / 1000);
					// Byte 14 is read unsigned, so 0x64 shows as "100%".
					batteryPercent = (bleData[14] & 0xff) + "%";
					break;

			}


		} catch(Exception e){
			e.printStackTrace();
			Log.d(LOG_TAG, "JokerControlActivity parseJokerE8BLEStatusData() Exception: " + e);
		}

	}


	/**
	 * Enables the command buttons, with white text, only while the service reports a connection;
	 * otherwise they are disabled with grey text. The null checks cover buttons that
	 * showMainLayout has not bound yet. If the service is not bound, isConnected throws and the
	 * catch leaves the states unchanged.
	 */
	void refreshButtonStates()
	{
		try {
			if(disconnectButton!=null) {
				disconnectButton.setEnabled(bluetoothService.isConnected());
				disconnectButton.setTextColor(bluetoothService.isConnected() ? Color.WHITE : 0xFF808080);
			}

			if(blePairButton!=null) {
				blePairButton.setEnabled(bluetoothService.isConnected());
				blePairButton.setTextColor(bluetoothService.isConnected() ? Color.WHITE : 0xFF808080);
			}

			if(jokerOffButton!=null) {
				jokerOffButton.setEnabled(bluetoothService.isConnected());
				jokerOffButton.setTextColor(bluetoothService.isConnected() ? Color.WHITE : 0xFF808080);
			}

			if(bleStatusButton!=null) {
				bleStatusButton.setEnabled(bluetoothService.isConnected());
				bleStatusButton.setTextColor(bluetoothService.isConnected() ? Color.WHITE : 0xFF808080);
			}

			if(bleDfuButton!=null) {
				bleDfuButton.setEnabled(bluetoothService.isConnected());
				bleDfuButton.setTextColor(bluetoothService.isConnected() ? Color.WHITE : 0xFF808080);
			}

		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Asks the device to disconnect and then drops every link on the app side. The service flag
	 * needLongScanDelay is set before the command goes out. The connection is checked again before
	 * disconnectAllDevices, so that call is skipped if the link has already dropped.
	 */
	void sendDisconnectCommand()
	{
	    try {

            if (bluetoothService.isConnected()) {
            	bluetoothService.needLongScanDelay = true;
                bluetoothService.sendCommandToJoker(disconnectCommand);
            } else {
                Toast.makeText(JokerControlActivity.this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
            }

            if (bluetoothService.isConnected()) {
                bluetoothService.disconnectAllDevices();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Shows the active filter in the checkbox label as four hex pairs taken from characters 8 to
	 * 15 of deviceIdFilter. For example, "0011223344556677" gives the title followed by " XX XX XX
	 * XX 44 55 66 77". A filter shorter than 16 characters shows only the title.
	 */
	void refreshFilteringInfo() {

		try {
			if(filteringEnabled) {
				String strMac = "";
				if(deviceIdFilter!=null && deviceIdFilter.length() >= (8+8)) {
					String strDs = "";
					for(int i=0; i<4; i++) {
						int posStart = 8 + (i * 2);
						int posStop = posStart + 2;
						strDs += deviceIdFilter.substring(posStart, posStop) + " ";
					}
					strMac = " XX XX XX XX " + strDs.trim();
				}
				String strFilteringInfo = getString(R.string.STR_FILTERING_TITLE) + strMac;
				Log.i(LOG_TAG, "JokerControlActivity refreshFilteringInfo() strFilteringInfo:" + strFilteringInfo);
				filteringCheckBox.setText(strFilteringInfo);
			} else {
				filteringCheckBox.setText(getString(R.string.STR_FILTERING_TITLE));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	void refreshDebugView()
	{

	}

	/**
	 * Replaces any running refresh timer with a new one. The new timer first runs UiRefreshTask
	 * after 100 ms and then every 200 ms. onResume calls this, and onPause cancels the timer.
	 */
	void startRefreshTimer()
	{
		try {
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		refreshTimer = new Timer();
		refreshTimer.schedule(new UiRefreshTask(), 100, 200);
	}


	/**
	 * Sends straight to the device without raising the overlay. Without a connection, only a toast
	 * is shown.
	 */
	void sendDfuCommand()
	{
		if(bluetoothService.isConnected()){
			bluetoothService.sendCommandToJoker(dfuCommand);
		} else {
			Toast.makeText(JokerControlActivity.this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
		}
	}



	/**
	 * Sends bondCommand directly, with no server request. The offline and subscription-expired
	 * dialogs use it when they are confirmed.
	 */
	public void sendBondCommand()
   {
		if(bluetoothService.isConnected()){

			bluetoothService.sendCommandToJoker(bondCommand);

		} else {
            	Toast.makeText(JokerControlActivity.this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
		}
   }

	/**
	 * Starts pairing through the server, with checks in this order: an expired subscription
	 * (subscriptionDays 0) shows an alert, no network shows the offline alert, and a failed login
	 * check stops silently. Only after all three pass is the overlay shown, a history item
	 * recorded and the request sent. The reply arrives through onProgress or onFailure.
	 */
	public void sendBlePairCommand()
	{
		Log.i(LOG_TAG, "JokerControlActivity sendCommandToServer_BLEStartPair()");

		try {

			//check if subscription expired
			VehicleStatus vehicle = MainActivity.getActiveVehicle();
			if (vehicle != null && vehicle.subscriptionDays == 0) {
				showSubscriptionExpiredAlert();
				return;
			}

			if(!CommonUtils.isNetworkAvailable(MainActivity.instance)) {
				showBleOfflineAlert();
				bondingInProgress = false;
				return;
			}


			if(!CommonUtils.checkLoggedIn(MainActivity.instance)) {
				return;
			}
			// Set before the overlay appears, so bond advertisements seen during the server round
			// trip do not raise showBondPopup dialogs.
			bondingInProgress = true;

			// This uses the long 20 s deadline instead of showPleaseWait, because the round trip
			// through the server takes longer.
			showPleaseWaitCommand();

			//request on server
			String commandId = CommonUtils.nextCommandId(MainActivity.instance);
			// The same commandId ties together the history entry, the server request and the later
			// callbacks, which mark errors by it.
			int historyPos = HistoryManager.instance.addItem(MainActivity.instance,
					118, -1,
					MainActivity.getActiveVehicleId(), commandId);


			ServerApi.instance.deviceCommandBleStartPair(MainActivity.instance, commandId, historyPos);

		} catch (Exception e) {
			e.printStackTrace();
			Log.i(LOG_TAG, "JokerControlActivity sendCommandToServer_BLEStartPair() Exception: " + e);
		}
	}




	/**
	 * Turns the seek bar into a read-only progress indicator: it is disabled and its thumb made
	 * transparent. On API 16 and above, it also gets a blue rounded bar, clipped from the left by
	 * the progress level, over a drawable background. mutate keeps the alpha change from affecting
	 * other users of the same thumb drawable.
	 */
	void setupSeekBarStyle()
	{
		try {

			vibrationsSeekBar.setEnabled(false);

			//make thumb invisible
            vibrationsSeekBar.getThumb().mutate().setAlpha(0);

			//background color of progressbar
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
				float[] outerR = new float[] {1, 1, 1, 1, 1, 1, 1, 1};
				ShapeDrawable progressDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
				progressDrawable.getPaint().setColor(Color.parseColor("#FF40B6FF"));
				ClipDrawable progress = new ClipDrawable(progressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
				vibrationsSeekBar.setProgressDrawable(progress);
				vibrationsSeekBar.setBackground(getResources().getDrawable(R.drawable.button_progress_horizontal_2));
			}
			vibrationsSeekBar.invalidate();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Closes the overlay, then reacts to the confirmation id. Id 3 ends the activity with
	 * RESULT_CANCELED and a JC_DATA_PAIR_STARTED extra. Ids 2, 5, 6 and 7 show an OK dialog naming
	 * the four serial bytes. Ids 1, 8 and any unlisted id show nothing.
	 */
	void showBleCommandConfirm(int confirmId, String dsSerial)
	{

		Log.d(LOG_TAG, "JokerControlActivity showBLECommandConfirmPopup() confirmID: " + confirmId);

		try {

			hidePleaseWait();

			String strTitle = null;

			switch (confirmId) {

				case 1:
					break;

				case 2:

					// For this id the serial replaces the #jokerName# placeholder inside the
					// string, rather than being appended.
					strTitle = getResources().getString(R.string.STR_JOKER_COMMAND_CONFIRM_JOKER_OFF)
							.replace("#jokerName#", "\nXX XX XX XX " + dsSerial);
					break;

				case 3:
					strTitle = getResources().getString(R.string.STR_JOKER_ADVERTISING_BOND_APPEAR) + "\nXX XX XX XX " + dsSerial;
					break;

				case 5:
					strTitle = getResources().getString(R.string.STR_JOKER_CONFIRM_DEBUG_CLEAR_ALL_COUNTERS) + "\nXX XX XX XX " + dsSerial;
					break;

                case 6:
                    strTitle = getResources().getString(R.string.STR_JOKER_CONFIRM_DEBUG_CLEAR_BOND_SUCCESS_COUNTER) + "\nXX XX XX XX " + dsSerial;
                    break;

                case 7:
                    strTitle = getResources().getString(R.string.STR_JOKER_CONFIRM_DEBUG_CLEAR_ACCEL_SEQUEN_COUNTER) + "\nXX XX XX XX " + dsSerial;
                    break;

				case 8:

					break;

			}

			if(confirmId==3) {
            	Intent rsltIntent = new Intent();
            	rsltIntent.putExtra("com.obtera.ds.jokercontrol.jcdata",
                        "JC_DATA_PAIR_STARTED");
            	setResult(RESULT_CANCELED, rsltIntent);
            	finish();

			} else {

				if (strTitle != null) {
					AlertDialog.Builder alert = new AlertDialog.Builder(JokerControlActivity.this);
					alert.setTitle("");
					alert.setMessage(strTitle);
					alert.setIcon(android.R.drawable.ic_dialog_info);
					alert.setPositiveButton(android.R.string.ok, null);
					AlertDialog ad = alert.show();
					ad.setCanceledOnTouchOutside(false);
				}
			}

		} catch(Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "JokerControlActivity showPopupJokerBond() Exception: " + e);
		}
	}



	/**
	 * Pairs only when the link is up and BleController.isNotificationEnabled is set. With
	 * CommonUtils.isAppBackground set, the request goes through the server; otherwise bondCommand
	 * goes straight to the device. With notifications disabled, the click does nothing.
	 */
	void onBondClick()
	{
			Log.i(LOG_TAG, "JokerControlActivity onClick_command_Bond()");

			if(bluetoothService.isConnected()) {
				if (BleController.isNotificationEnabled) {
					if(CommonUtils.isAppBackground) {
						sendBlePairCommand();
					} else {
						Log.i(LOG_TAG, "JokerControlActivity onClick_command_Bond() only for joker");
						bluetoothService.sendCommandToJoker(bondCommand);
					}
				}

			} else {
				Toast.makeText(JokerControlActivity.this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
		   }
	}

	/**
	 * Raises the overlay before sending, so an unanswered command leaves it up until the 7 s
	 * timeout in UiRefreshTask.
	 */
	void onVibrateClick()
	{
			if(bluetoothService.isConnected()) {
				showPleaseWait();
				bluetoothService.sendCommandToJoker(statusCommand);
			} else {
				Toast.makeText(JokerControlActivity.this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
		   }
	}

	/**
	 * Same pattern as onVibrateClick: the overlay is raised first and closed by a reply or by the
	 * refresh-task timeout.
	 */
	void onJokerOffClick()
	{
			if(bluetoothService.isConnected()) {
				showPleaseWait();
				bluetoothService.sendCommandToJoker(jokerOffCommand);
			} else {
				Toast.makeText(JokerControlActivity.this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
		   }
	}

	/**
	 * Shown when server pairing fails for lack of network. Pressing OK falls back to sending
	 * bondCommand directly, with the short overlay. With notifications disabled nothing is shown,
	 * and sendBlePairCommand just returns.
	 */
	public void showBleOfflineAlert() {
		Log.i(LOG_TAG, "JokerControlActivity showBLEOfflineAlert()");
		if(BleController.isNotificationEnabled) {
            try {
                String strInfo = getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_OFFLINE_INFO);
                new AlertDialog.Builder(JokerControlActivity.this)
                        .setTitle("")
                        .setMessage(strInfo)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showPleaseWait();

                                //start pairing
                                sendBondCommand();
                            }
                        }).show();
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(LOG_TAG, "JokerControlActivity showBLEOfflineAlert() Exception: " + e);
            }
        }
	}


	/**
	 * Shown for server status 0xEA, with the vehicle ID in place of #vehicleName#. Because
	 * setCancelable is false, back does not dismiss it; only OK does.
	 */
	void showPairListFullAlert() {
		if(BleController.isNotificationEnabled) {
			try {
				String strInfo = getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_PAIR_ERROR_LIST_FULL);
				strInfo = strInfo.replace("#vehicleName#", MainActivity.getActiveVehicleId());
				AlertDialog.Builder builder= new AlertDialog.Builder(JokerControlActivity.this)
						.setTitle("")
						.setMessage(strInfo)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});

				builder.setCancelable(false);
				builder.show();


			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Shown for server status 3. The string is read through MainActivity.instance rather than this
	 * activity, so if that instance is null the catch swallows the failure and no dialog appears.
	 */
	void showPairBusyAlert() {
		if(BleController.isNotificationEnabled) {
			try {
				String strInfo = MainActivity.instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_PAIR_ERROR_MODULE_BUSY);
				strInfo = strInfo.replace("#vehicleName#", MainActivity.getActiveVehicleId());
				new AlertDialog.Builder(JokerControlActivity.this)
						.setTitle("")
						.setMessage(strInfo)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shown when the active vehicle has no subscription days left. Pressing OK still sends
	 * bondCommand directly to the device.
	 */
	void showSubscriptionExpiredAlert() {
		if(BleController.isNotificationEnabled) {
			try {
				String strInfo = getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_BLE_SUBSCRIPTION_EXPIRED);
				new AlertDialog.Builder(JokerControlActivity.this)
						.setTitle("")
						.setMessage(strInfo)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								//start pairing
								sendBondCommand();
							}
						}).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	void onVibrateDebugClick()
	{
			Log.i(LOG_TAG, "JokerControlActivity onClick_command_Debug()");
			if(bluetoothService.isConnected()) {
				showPleaseWait();
				bluetoothService.sendCommandToJoker(debugCommand);
			} else {
				Toast.makeText(JokerControlActivity.this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
		   }
	}


	void onClearSequenceClick()
	{
		if(bluetoothService.isConnected()) {
			showPleaseWait();
			bluetoothService.sendCommandToJoker(clearAccelSequenceCommand);
		} else {
			Toast.makeText(JokerControlActivity.this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();

		}
	}


	/**
	 * Asks for confirmation with hard-coded text before sending clearBondSuccessCommand, and the
	 * overlay appears only after the user confirms. Cancel does nothing, and a touch outside the
	 * dialog does not dismiss it.
	 */
	void confirmClearBondCounter()
	{
		if(bluetoothService.isConnected()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(JokerControlActivity.this);
			alert.setTitle("");
			alert.setMessage("Skasowanie licznika bondSuccessCounter spowoduje ustawienie jokera w stan bondowania po każdym włożeniu baterii (jak bezpośrednio po produkcji).\n" +
					"Po skasowaniu licznika, aby ponownie tą aplikacją sterować jokerem, wymagane będzie jedno poprawne sparowanie jokera.\n" +
					"\nCzy skasować licznik?");
			alert.setIcon(android.R.drawable.ic_dialog_info);
			alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showPleaseWait();
					bluetoothService.sendCommandToJoker(clearBondSuccessCommand);
				}
			});
			alert.setNegativeButton(android.R.string.cancel, null);
			AlertDialog ad = alert.show();
			ad.setCanceledOnTouchOutside(false);

		} else {
			Toast.makeText(JokerControlActivity.this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();

		}

	}


	void onClearAllClick()
	{
		if(bluetoothService.isConnected()) {
			showPleaseWait();
			bluetoothService.sendCommandToJoker(clearDebugCountersCommand);
		} else {
			Toast.makeText(JokerControlActivity.this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();

		}
	}



	/**
	 * The info text has #buttonName# replaced by the disconnect button's title. The dialog is
	 * dismissed only through OK.
	 */
	void showConnectedInfoDialog()
    {
    	try {
            Log.d(LOG_TAG, "JokerControlActivity showConnectToJokerInfo()");
            AlertDialog.Builder alert = new AlertDialog.Builder(JokerControlActivity.this);
            String strDisconnect = getString(R.string.STR_BUTTON_DISCONNECT_BLE_TITLE);
            String strInfo = getResources().getString(R.string.STR_JOKER_CONNECTED_INFO).replace("#buttonName#", strDisconnect);
            alert.setTitle("");
            alert.setMessage(strInfo);
            alert.setIcon(android.R.drawable.ic_dialog_info);
            alert.setPositiveButton(android.R.string.ok, null);
            AlertDialog ad = alert.show();
            ad.setCanceledOnTouchOutside(false);
        } catch(Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "JokerControlActivity showConnectToJokerInfo() Exception: " + e);
        }
    }


	void showConnectedJokerInfo() {
        showConnectedInfoDialog();
	}


	/**
	 * Registered in onCreate and onResume, and unregistered in onPause. It forwards every matching
	 * broadcast to onGattBroadcast on the main thread.
	 */
	private final BroadcastReceiver gattReceiver = new BroadcastReceiver()
	{
		@Override
		public
		void onReceive(Context context, Intent intent)
		{
			onGattBroadcast(context, intent);
		}
	};

	/**
	 * Indexed by accelCfgErrorCode - 1 in parseBleDebugData, so the order of entries matters.
	 * Codes beyond its 11 entries display "?".
	 */
	final String[] registerNames = new String[]{

			"LIS3DH_REG_WHOAMI",
			"LIS3DH_REG_CTRL0",
			"LIS3DH_REG_TEMPCFG",
			"LIS3DH_REG_CTRL1",
			"LIS3DH_REG_CTRL2",
			"LIS3DH_REG_CTRL4",
			"LIS3DH_REG_CTRL6",
			"LIS3DH_REG_CLICKCFG",
			"LIS3DH_REG_CLICKTHS",
			"LIS3DH_REG_TIMELIMIT",
			"LIS3DH_REG_TIMELATENCY"

	};


	/**
	 * Sets the title from a string resource read through activeInstance, so it must run after
	 * onCreate has set that field. Any failure is only printed.
	 */
	void updateTitle() {
		try {

			String ver = activeInstance.getPackageManager().getPackageInfo(activeInstance.getPackageName(), 0 ).versionName;
			ver += "d";

			String title = activeInstance.getResources().getString(R.string.STR_JOKER_CONTROL_APP_NAME);

			titleText.setText(title);

		} catch(Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * lastPopupTime limits showJokerOffConfirm to one dialog per 5 s. lastRssiTime is set by
	 * showRssi and lets the refresh task hide the RSSI text 5 s later.
	 */
	long lastPopupTime = 0;
	long lastRssiTime = 0;



	/**
	 * Runs on the Timer thread and posts all its work to the UI thread, since views may only be
	 * touched there. Each tick on the main screen clears stale RSSI text and refreshes the
	 * buttons. Every tick closes an expired overlay. When more than 1000 ms have passed since the
	 * last slow pass, it redraws the device list and the connection line. lastRefreshTime starts
	 * at 0, so the first tick does the slow pass at once.
	 */
	class UiRefreshTask extends TimerTask {
		@Override
		public void run() {
			try {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						try {

							long nowTime = System.currentTimeMillis();

							switch (currentScreen) {

								case 1:

									// Example: showRssi at t = 10000 keeps the text until a tick
									// at t >= 15000 clears it. Later ticks clear the already empty
									// text again.
									if(nowTime - lastRssiTime >=5000) {
										//clear info
										vibrocommandInfoText.setText("");
										vibrocommandInfoText.setVisibility(View.INVISIBLE);
									}

									refreshButtonStates();
									break;
							}

							//check please wait OFF
							if(pleaseWaitLayout!=null) {
								if(pleaseWaitLayout.getVisibility()==View.VISIBLE) {
									// The overlay closes 7 s after pleaseWaitDeadline.
									// showPleaseWait sets the deadline to now, so it lasts about
									// 7 s; showPleaseWaitCommand adds 20 s, so it lasts about 27
									// s. Checks run every 200 ms, so the close can come up to 200
									// ms late.
									if(nowTime - pleaseWaitDeadline > 7000) {
										hidePleaseWait();
										// Clearing the flag here ends the server pairing window,
										// so bond popups can appear again.
										bondingInProgress = false;
									}
								}
							}

							if(nowTime - lastRefreshTime > 1000) {
								refreshVisibleJokersUI();
								lastRefreshTime = nowTime;


								// If the service is not bound yet this throws, and the catch below
								// skips only the connection line, because the list has already
								// been redrawn.
								if(bluetoothService.isConnected()) {
									updateConnectionStatus(bluetoothService.deviceName);
								}
								else {
									updateConnectionStatus(null);
								}


							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Time from which the overlay's 7 s timeout in UiRefreshTask is counted. It is set only when
	 * the overlay is shown.
	 */
	long pleaseWaitDeadline = 0;


	void showPleaseWait()
	{
		Log.d(LOG_TAG, "JokerControlActivity showPleaseWait()");
		try {
			pleaseWaitLayout.setVisibility(View.VISIBLE);
			pleaseWaitDeadline = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "JokerControlActivity showPleaseWait() Exception:" + e);
		}
	}

	void showPleaseWaitCommand()
	{
		Log.d(LOG_TAG, "JokerControlActivity showPleaseWaitCommandToServer()");
		try {
			pleaseWaitLayout.setVisibility(View.VISIBLE);
			pleaseWaitDeadline = System.currentTimeMillis() + 20*1000;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "JokerControlActivity showPleaseWaitCommandToServer() Exception:" + e);
		}
	}


	/**
	 * Hides the overlay without touching pleaseWaitDeadline. The deadline is read only while the
	 * overlay is visible.
	 */
	void hidePleaseWait()
	{
		Log.d(LOG_TAG, "JokerControlActivity hidePleaseWait()");
		try {
			pleaseWaitLayout.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * lastRefreshTime paces the 1 s pass of UiRefreshTask. lastTitleClickTime and
	 * titleClickCounter detect the two quick title taps that open the debug screen.
	 */
	long lastRefreshTime = 0;
	long lastTitleClickTime = 0;
	int titleClickCounter = 0;

	//back to main menu layout
	void showMainLayout()
	{

		// Each call inflates a fresh main layout, rebinds all its view fields and listeners, and
		// redraws the connection, RSSI and title state from fields. It therefore also applies a
		// changed showDfuButton.
		Log.i(LOG_TAG, "JokerControlActivity showLayout_Main()");

		try {

			// The console text must be saved before setContentView discards the debug views.
			// consoleText still points at the old view afterwards, but logToConsole writes to it
			// only on screen 2.
			if(consoleText!=null) {
				consoleLog = consoleText.getText().toString();
			}

			currentScreen = 1;

			setContentView(R.layout.joker_control);

			disconnectLayout = (LinearLayout) findViewById(R.id.linearLayout_disconnect);
			disconnectLayout.setVisibility(View.VISIBLE);

			Log.i(LOG_TAG, "JokerControlActivity showLayout_Main() 1");

			topNotchLayout = (FrameLayout) findViewById(R.id.frameLayout_top_notch_fix);
			// The top spacer stays only when CommonUtils.notchFix is set.
			if(CommonUtils.notchFix == false) {
				topNotchLayout.setVisibility(View.GONE);
			}

			vehicleNameTitle = (TextView) findViewById(R.id.textView_jc_edited_vehicle_name_title);
			// With CommonUtils.isAppBackground set, MainActivity fills this title with the active
			// vehicle, provided that instance exists. Otherwise the title row is hidden.
			if(CommonUtils.isAppBackground) {
				if (MainActivity.instance != null) {
					MainActivity.instance.refreshActiveCarInfo(vehicleNameTitle, null);
				}
			} else {
				vehicleNameTitle.setVisibility(View.GONE);
			}

            connectedJokerInfoText = (TextView) findViewById(R.id.textView_connected_joker_info);

            connectedInfoLayout = (RelativeLayout) findViewById(R.id.relativeLayout_connected_info);
            connectedInfoImage = (ImageView) findViewById(R.id.imageView_connected_info);
            connectedInfoImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showConnectedJokerInfo();
                }
            });

			vibrocommandInfoText = (TextView) findViewById(R.id.textView_vibrocommand_info);


			vibrationsSeekBar = (SeekBar) findViewById(R.id.seekBar_vibrations_progress);

            setupSeekBarStyle();

			Log.i(LOG_TAG, "JokerControlActivity showLayout_Main() 2");




			titleText = (TextView) findViewById(R.id.textView_title);
			titleText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleTitleClick();
				}
			});

			titleText.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					handleTitleLongClick();
					return false;
				}
			});

			Log.i(LOG_TAG, "JokerControlActivity showLayout_Main() 3");

			vibrateButton = (Button) findViewById(R.id.button_vibrate_button);
			vibrateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onVibrateClick();
				}
			});
			vibrateButton.setText(getString(R.string.STR_BUTTON_VIBRATE_STATUS_TITLE));

			// This second listener replaces the one set above, so a tap goes to
			// sendVibrateStatusCommand. Both send statusCommand under the overlay.
			vibrateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendVibrateStatusCommand();
				}
			});

			bleCommandsLayout = (LinearLayout) findViewById(R.id.linearLayout_buttons_ble_commands);

			LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.linearLayout_buttons);

			LinearLayout moreLayout = (LinearLayout) findViewById(R.id.linearLayout_buttons_more);

			bleCommandsLayout.setVisibility(View.VISIBLE);

            disconnectButton = (Button) findViewById(R.id.button_disconnect);
            disconnectButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sendDisconnectCommand();
                }
            });


            blePairButton = (Button) findViewById(R.id.button_ble_pair);
            blePairButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBondClick();
				}
			});


			// The pair button names the active vehicle under the same isAppBackground condition
			// that makes onBondClick go through the server.
			if(CommonUtils.isAppBackground) {
				String strBlePairVehicleTitle = getString(R.string.STR_BUTTON_VIBRATE_BOND_WITH_VEHICLE_TITLE)
						.replace("#vehicleName#", "'" + MainActivity.getActiveVehicleId() + "'");
				blePairButton.setText(strBlePairVehicleTitle);
			} else {
				blePairButton.setText(getString(R.string.STR_BUTTON_VIBRATE_BOND_TITLE));
			}


            jokerOffButton = (Button) findViewById(R.id.button_ble_joker_off);
            jokerOffButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onJokerOffClick();
                }
            });


            bleStatusButton = (Button) findViewById(R.id.button_ble_status);
            bleStatusButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sendVibrateStatusCommand();
                }
            });

            bleDfuButton = (Button) findViewById(R.id.button_ble_dfu);
            bleDfuButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sendDfuCommand();
                }
            });
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            bleDfuButton.setVisibility(showDfuButton ? View.VISIBLE : View.INVISIBLE);



            visibleJokersText = (TextView) findViewById(R.id.textView_visible_jokers);

			//joker info and filtering
			filteringCheckBox = (CheckBox) findViewById(R.id.checkBox_filtering);
			// Filtering is offered only while the DFU option is on. A click stores the checkbox
			// state and starts the scan, and onActivityResult unticks the box again if no ID comes
			// back.
			if(showDfuButton) {
				filteringCheckBox.setChecked(filteringEnabled);
				filteringCheckBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						filteringEnabled = filteringCheckBox.isChecked();
						startBarcodeScan();
					}
				});
				refreshFilteringInfo();
			} else {
				filteringCheckBox.setVisibility(View.INVISIBLE);
			}

			// The overlay starts hidden on every rebuild, even if it was showing before the
			// switch.
			pleaseWaitLayout = (FrameLayout) findViewById(R.id.framelayout_please_wait);
			pleaseWaitLayout.setVisibility(View.INVISIBLE);


			//redraw connection status
			updateConnectionStatus(connectedJokerName);
			hideRssiIndicator();
			updateTitle();

		} catch (Exception e) {
			e.printStackTrace();
			Log.i(LOG_TAG, "JokerControlActivity showMainLayout() Exception:" + e.toString());
		}
	}


   /**
    * Counts taps on the title. A tap within 800 ms of the previous one increments the counter, and
    * a slower tap restarts it at 1. Taps at 0, 500 and 1000 ms give 1, 2 and 3.
    */
   void handleTitleClick()
   {
		long now = System.currentTimeMillis();

		if(now - lastTitleClickTime < 800) {
			titleClickCounter++;
		} else {
			titleClickCounter = 1;
		}
		lastTitleClickTime = now;

	   Log.d(LOG_TAG, "JokerControlActivity onTitleClick() titleClickCounter: " + titleClickCounter);



   }

	/**
	 * A long press opens the debug screen only when exactly two quick taps came before it; three
	 * taps followed by a long press do nothing. The counter resets either way.
	 */
	void handleTitleLongClick() {

		Log.d(LOG_TAG, "JokerControlActivity onTitleLongClick() titleClickCounter: " + titleClickCounter);

		if(titleClickCounter == 2) {
			showDebugLayout();
		}
		titleClickCounter = 0;
	}

	/**
	 * Refreshes the label first. With filtering on, it launches the scanner under request code
	 * 12347, which onActivityResult handles. With filtering off, it drops the filter at once.
	 */
	void startBarcodeScan()
	{
        Log.d(LOG_TAG, "JokerControlActivity onTitleLongClick() titleClickCounter: " + titleClickCounter);

		refreshFilteringInfo();

        if(filteringEnabled) {
            Intent intent = new Intent(JokerControlActivity.this, BarcodeCaptureActivity.class);
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);
            startActivityForResult(intent, 12347);
        } else{
            deviceIdFilter = null;
        }
	}







	void showDebugLayout()
	{
		// Inflates the debug console, restores its text from consoleLog and rebinds the debug
		// buttons. pleaseWaitLayout and connectedJokerInfoText are rebound to this layout's views.
		// Main-screen fields such as vibrocommandInfoText keep pointing at detached views, which
		// the refresh task touches only on screen 1.
		Log.i(LOG_TAG, "JokerControlActivity showLayout_MenuDebug()");
		try {

			currentScreen = 2;


			setContentView(R.layout.joker_control_debug);


            connectedJokerInfoText = (TextView) findViewById(R.id.textView_debug_connected_joker_info);


			consoleText = (TextView) findViewById(R.id.textView_console);
			consoleText.setText(consoleLog);
			consoleScroll = (ScrollView) findViewById(R.id.scrollView_console);


			vibrateDebugButton = (Button) findViewById(R.id.button_vibrate_debug);
			vibrateDebugButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onVibrateDebugClick();
				}
			});


			clearAllCountersButton = (Button) findViewById(R.id.button_vibrate_debug_clear_all_counters);
			clearAllCountersButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onClearAllClick();
				}
			});


            clearBondCounterButton = (Button) findViewById(R.id.button_vibrate_clear_bond_success_counter);
            clearBondCounterButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    confirmClearBondCounter();
                }
            });

            clearSequenceButton = (Button) findViewById(R.id.button_vibrate_clear_accelerometer_sequence);
            clearSequenceButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onClearSequenceClick();
                }
            });

			logsPathText = (TextView) findViewById(R.id.textView_logs_path);
			logsPathText.setText("plik logów z konsoli: " + Logger.getLogFilePath());


			dfuCheckBox = (CheckBox) findViewById(R.id.checkBox_debug_switch_dfu);
			dfuCheckBox.setChecked(showDfuButton);
			// Unticking also clears the filter. The main layout hides the filtering checkbox when
			// showDfuButton is false, so filtering could not be switched off there.
			dfuCheckBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.i(LOG_TAG, "JokerControl onClick() cbShowDFU.isChecked(): " + dfuCheckBox.isChecked());
					showDfuButton = dfuCheckBox.isChecked();
					if(!showDfuButton) {
						deviceIdFilter = null;
						filteringEnabled = false;
					}
				}
			});


			pleaseWaitLayout = (FrameLayout) findViewById(R.id.framelayout_please_wait);
			pleaseWaitLayout.setVisibility(View.INVISIBLE);

			//redraw connection status
			updateConnectionStatus(connectedJokerName);

			refreshDebugView();

			hideRssiIndicator();

		} catch (Exception e) {
			e.printStackTrace();
			Log.i(LOG_TAG, "JokerControlActivity showMenuDebugLayout() Exception:" + e.toString());
		}

	}




	/**
	 * Records a sighting of a device, keyed by the last four bytes of its formatted serial. An
	 * existing entry gets a new time and type, and a new serial is appended. A change into type 6,
	 * or a new entry of type 6, raises showBondPopup. The list is redrawn afterwards.
	 */
	void updateVisibleJokers(String dsSerial, int type) {

		try {
			int len = dsSerial.length();
			// Cropping example: "AA BB CC DD EE FF 11 22 " has length 24, so posStart is 12, and
			// the trimmed string from index 12 is "EE FF 11 22". A serial shorter than 12
			// characters gives a negative index, which throws, is logged, and leaves the list
			// unchanged.
			int posStart = len -12;
			String dsCropped = dsSerial.trim().substring(posStart).trim();

			if(visibleJokers.size() > 0) {

				// The list is copied into tempList and then back, in the same order. A known
				// serial is updated in its existing entry, so a device never appears twice.
				Vector <JokerEntry> tempList = new Vector <JokerEntry>();

				long now = System.currentTimeMillis();
				String strTime = CommonUtils.getCurrentTime();

				boolean foundOnList = false;
				for(int i=0; i<visibleJokers.size(); i++) {

					JokerEntry jNow = visibleJokers.get(i);
					if(dsCropped.equalsIgnoreCase(jNow.dsSerial)) {
						jNow.lastSeenTime = now;
						jNow.strTime = strTime;

						// Only a change into type 6 raises the popup, so repeated type-6 sightings
						// of the same device show it once.
						if (jNow.type != 6 && type == 6) {
							showBondPopup(jNow.dsSerial);
						}

						jNow.type = type;
						foundOnList = true;
					}
					tempList.add(jNow);

				}
				if(!foundOnList) {
					JokerEntry newJoker = new JokerEntry(strTime, now, dsCropped, type);
					tempList.add(newJoker);

					if (newJoker.type == 6) {
						showBondPopup(newJoker.dsSerial);
					}
				}

				visibleJokers.clear();
				for(int i=0; i<tempList.size(); i++) {
					visibleJokers.add(tempList.get(i));
				}

			} else {
				// With an empty list, the first non-empty serial starts it.
				if(dsCropped!=null) {
					if(dsCropped.length()>0) {

						long now = System.currentTimeMillis();
						String strTime = CommonUtils.getCurrentTime();
						JokerEntry newJoker = new JokerEntry(strTime, now, dsCropped, type);
						visibleJokers.add(newJoker);

						if (newJoker.type == 6) {
							showBondPopup(newJoker.dsSerial);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.i(LOG_TAG, "JokerControlActivity updateVisibleJokersList() Exception: " + e);
		}

		// The list is redrawn even after a caught exception.
		refreshVisibleJokersUI();
	}




	/**
	 * Writes a timestamped header and one line per listed device. When filtering has a usable ID,
	 * only the matching device is shown. Numbering uses the position in the whole list, so
	 * filtered output can skip numbers. After printing, entries not seen for 8000 ms are dropped,
	 * so a stale entry is shown one last time.
	 */
	void refreshVisibleJokersUI() {

		try {

			visibleJokersText.setText("");
			String title = getString(R.string.STR_VISIBLE_JOKERS);
			visibleJokersText.append(CommonUtils.getCurrentTime() + "  " + title);

			String strMAC = "";
			// Builds the same four hex pairs as refreshFilteringInfo, joined by spaces (for
			// example "44 55 66 77"), which matches the cropped serial format.
			if(filteringEnabled && deviceIdFilter!=null && deviceIdFilter.length() >= (8+8)) {
				//filter strings
				String strDs = "";
				for(int i=0; i<4; i++) {
					int posStart = 8 + (i * 2);
					int posStop = posStart + 2;
					strDs += deviceIdFilter.substring(posStart, posStop) + " ";
				}
				strMAC = strDs.trim();
			}


			if(visibleJokers.size() > 0) {

				long now = System.currentTimeMillis();
				Vector <JokerEntry> tempList = new Vector <JokerEntry>();

				for(int i=0; i<visibleJokers.size(); i++) {
					JokerEntry jNow = visibleJokers.get(i);


					// With filtering enabled but no usable ID, strMAC is empty and no entry
					// matches, so only the header appears.
					if(jNow.dsSerial.trim().equalsIgnoreCase(strMAC) || !filteringEnabled) {

						String strType = "";
						switch(jNow.type) {

							case 2:
								strType = getString(R.string.STR_JOKER_NAME_DFU);
								break;

							case 3:
								strType = getString(R.string.STR_JOKER_NAME_JOKER);
								break;

							case 6:
								strType = getString(R.string.STR_JOKER_NAME_BOND);
								break;

							default:
								strType = "";
								break;
						}


						visibleJokersText.append("\n " + (i+1) + ". " + jNow.strTime + " " + strType + ": XX XX XX XX " + jNow.dsSerial);
					}
					// Example: an entry last seen at t = 1000 is kept at t = 8999 and dropped at t
					// = 9000.
					if(now - jNow.lastSeenTime < 8000) {
						tempList.add(jNow);
					}
				}

				visibleJokers.clear();
				if(tempList.size() > 0) {
					for(int i=0; i<tempList.size(); i++) {
						visibleJokers.add(tempList.get(i));
					}
				}
			}

		} catch (Exception e) {
			Log.i(LOG_TAG, "JokerControlActivity updateVisibleJokersUI() Exception: " + e);
		}
	}


    /**
     * Shows the bond advertisement notice with the four serial bytes, unless a server pairing is
     * in progress.
     */
    void showBondPopup(String strJOkerDSSerialization4Bytes) {

        Log.d(LOG_TAG, "JokerControlActivity showPopupJokerBond() strJOkerDSSerialization4Bytes: " + strJOkerDSSerialization4Bytes);


        try {

			if(!bondingInProgress) {

				AlertDialog.Builder alert = new AlertDialog.Builder(JokerControlActivity.this);
				String strInfo = getResources().getString(R.string.STR_JOKER_ADVERTISING_BOND_APPEAR) + "\nXX XX XX XX " + strJOkerDSSerialization4Bytes;
				alert.setTitle("");
				alert.setMessage(strInfo);
				alert.setIcon(android.R.drawable.ic_dialog_info);
				alert.setPositiveButton(android.R.string.ok, null);
				AlertDialog ad = alert.show();
				ad.setCanceledOnTouchOutside(false);
			}

        } catch(Exception e) {

            e.printStackTrace();
            Log.d(LOG_TAG, "JokerControlActivity showPopupJokerBond() Exception: " + e);
        }
    }


	/**
	 * Shows at most one dialog per 5 s, and only for type 3. The timestamp is taken before the
	 * type check, so a call with any other type also blocks the next dialog for 5 s.
	 */
	void showJokerOffConfirm(String strJOkerDSSerialization4Bytes, int type) {

		try {

			long now = System.currentTimeMillis();
			if(now - lastPopupTime < 5*1000) {
				return;
			}
			lastPopupTime = now;

			String strInfo = null;

			switch(type) {

				case 3:
					strInfo = getResources().getString(R.string.STR_JOKER_COMMAND_CONFIRM_JOKER_OFF) + "\nXX XX XX XX " + strJOkerDSSerialization4Bytes;
					break;

			}


			if(strInfo!=null) {
				AlertDialog.Builder alert = new AlertDialog.Builder(JokerControlActivity.this);
				alert.setTitle("");
				alert.setMessage(strInfo);
				alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				AlertDialog ad = alert.show();
				ad.setCanceledOnTouchOutside(false);
			}

		} catch(Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, "JokerControlActivity showPopupJokerBond() Exception: " + e);
		}
	}






	/**
	 * Routes service broadcasts by screen. On the main screen only data broadcasts are used: the
	 * extra is read as a byte array and passed to parseJokerDebugData, while the connection
	 * actions match but do nothing. On the debug screen the same extra is read as a string. A
	 * "menu_N" value switches layout, and anything else is appended to the console.
	 */
	void onGattBroadcast(Context context, Intent intent)
	{
		String action = intent.getAction();

		switch(currentScreen) {

			case 1 :

				if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				} else
					if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				} else
					if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				} else
					if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

					byte[] bleData = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
					parseJokerDebugData(bleData);

				}
				break;


			case 2 :

				if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
					String strData = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");

					if (strData.startsWith("menu_"))
					{
						switchDebugMenu(strData);
					} else {

						logRawData(strData);
						logToConsole(strData);
					}
				}

				refreshDebugView();
				break;


		}
	}

	private void logRawData(String strData) {


	}

	/**
	 * "menu_1" shows the main layout and "menu_2" the debug layout. Other numbers are ignored, and
	 * a non-numeric suffix throws NumberFormatException, which is caught.
	 */
	void switchDebugMenu(String strData)
	{
		Log.i(LOG_TAG, "JokerControlActivity debug_switchMenu() try switch to menu:" + strData);

		try {

    		String strMenu = strData.replace("menu_", "").trim();

	    	int menuNumber = Integer.parseInt(strMenu);

	    	switch(menuNumber)
	    	{

				case 1:
					showMainLayout();
					break;

				case 2:
					showDebugLayout();
					break;

			}

		} catch(Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Handles two requests: 12347 is the barcode scan for the device filter, and 1 is the
	 * Bluetooth enable prompt.
	 */
	@Override
	protected
	void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i(LOG_TAG, "JokerControlActivity onActivityResult() requestCode:" + requestCode + "   resultCode:" +resultCode);

		if (requestCode == 12347) {

			try {

				if (resultCode == CommonStatusCodes.SUCCESS) {
					if (data != null) {

						String strDeviceID = data.getStringExtra("com.obtera.ds.qr.deviceid").trim();
						Log.d(LOG_TAG, "JokerControlActivity onActivityResult() strDeviceID: " + strDeviceID);

						if(strDeviceID!=null) {
							deviceIdFilter = strDeviceID;
						}

					} else {
						Log.d(LOG_TAG, "JokerControlActivity onActivityResult() No barcode captured, intent data is null");
					}
				} else {
					// A failed scan logs the status name and clears the filter.
					String strAdditionalError = CommonStatusCodes.getStatusCodeString(resultCode);
					Log.d(LOG_TAG, "JokerControlActivity onActivityResult(): " + getString(R.string.STR_QRCODE_BARCODE_ERROR) + " " + strAdditionalError);
					deviceIdFilter = null;
				}

				// Without an ID, filtering is switched off and the checkbox unticked, so the label
				// and the list agree with the missing filter.
				if(deviceIdFilter==null) {
					filteringEnabled = false;
					if(filteringCheckBox!=null) {
						filteringCheckBox.setChecked(filteringEnabled);
					}
				}

				refreshFilteringInfo();

			} catch (Exception e) {
				e.printStackTrace();
				Log.d(LOG_TAG, "JokerControlActivity onActivityResult() Exception:" + e.toString());
			}
		}



		// A declined Bluetooth prompt returns here, before super.onActivityResult is called.
		if(requestCode == 1 && resultCode == RESULT_CANCELED) {
			return;
		}

		// After Bluetooth is switched on, the scan is stopped and then started again.
		if(requestCode == 1 && resultCode == RESULT_OK) {

			try {
				Log.i(LOG_TAG, "JokerControlActivity onActivityResult() try stop and start scan");
				//stop
				bluetoothService.scanLeDevice(false);
				//start again
				bluetoothService.scanLeDevice(true);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(LOG_TAG, "JokerControlActivity onActivityResult() Exception:" + e.toString());
			}
		}



		super.onActivityResult(requestCode, resultCode, data);
	}

	void sendVibrateStatusCommand() {
		if(bluetoothService.isConnected()){
			showPleaseWait();
			bluetoothService.sendCommandToJoker(statusCommand);

		} else {
			Toast.makeText(JokerControlActivity.this, R.string.STR_JOKER_DISCONNECTED, Toast.LENGTH_SHORT).show();
		}

	}

	  /**
	   * Unbinds before stopping the service and logs whether stopService found it running. Then it
	   * clears the static instance reference and cancels any vibration before the base call.
	   */
	  @Override
	  protected
	  void onDestroy()
	  {

		  Log.i(LOG_TAG, "JokerControlActivity onDestroy()");

		  unbindService(bluetoothServiceConnection);
		  boolean stopped = stopService(new Intent(this, BluetoothLeService.class));
		  Log.i(LOG_TAG, "JokerControlActivity onDestroy() stopService():" + stopped);
		  bluetoothService = null;
		  activeInstance = null;

		  if(1==0) {
			  if (Build.VERSION.SDK_INT >= 21) {
				  if (1 == 0) {
					  ((BluetoothLeService) null).onDestroy();
				  }
			  }
		  }

		  try {

			if(vibrator!=null) {
                   vibrator.cancel();
			}

		   } catch (Exception e) {
				e.printStackTrace();
		   }

	      super.onDestroy();
	  }

   /**
	* When activity is paused.
	*/
   @Override
	protected
	void onPause()
	{
		// Stops the refresh timer so no UI ticks run while paused, and unregisters the receiver.
		// onResume restores both.
		super.onPause();

		try {
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		hideRssiIndicator();

		unregisterReceiver(gattReceiver);

	}


	/**
	 * vibrocommandInfoText is bound only by showMainLayout, and the catch covers the case where
	 * that has not happened.
	 */
	void hideRssiIndicator() {

		try {
			vibrocommandInfoText.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

   /**
	* When activity is resumed.
	*/
   @Override
	protected
	void onResume()
	{
		// Resets the back counter, restarts the refresh timer and registers the receiver again
		// after onPause removed it.
		super.onResume();

		Log.i(LOG_TAG, "JokerControlActivity onResume()");

		backPressCount = 0;

		//restart timer
		startRefreshTimer();

		registerReceiver(gattReceiver, createGattIntentFilter());

	}

	/**
	 * Uses the same four action strings that onGattBroadcast compares against.
	 */
	private static IntentFilter createGattIntentFilter()
	{
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return filter;
	}

	/**
	 * When activity is started.
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected
	void onStart()
	{
		super.onStart();

		Log.i(LOG_TAG, "JokerControlActivity onStart()");
	}

	/**
	 * This overload only empties the visible-device list after the base call.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState)
	{
		super.onCreate(savedInstanceState, persistentState);
		visibleJokers.clear();
	}

	/**
	 * When activity is created.
	 *
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	public
	void onCreate(Bundle savedInstanceState)
	{
		// Order matters here. activeInstance is set before showMainLayout because updateTitle
		// reads through it, and the layout is built before the checks. Next, BLE support and an
		// adapter are required, Bluetooth enable and permissions are requested, and location is
		// checked. Finally the service is started if it is not running and then bound, which leads
		// to onServiceConnected and a scan.
		Log.i(LOG_TAG, "JokerControlActivity onCreate()");

	    super.onCreate(savedInstanceState);

	    activeInstance = this;

		CommonUtils.setLocale(this, CommonUtils.appLocale);
		Logger.writeLog("start BLE Vibro");

	    showMainLayout();

		if(BleController.isNotificationEnabled) {
			CommonUtils.settingsStore = this;
		}

		// Use this check to determine whether BLE is supported on the device.
		if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			Toast.makeText(this, R.string.STR_BLE_NOT_SUPPORTED, Toast.LENGTH_SHORT).show();
			finish();
		}

	    // Below API 18 the adapter is never looked up, so bluetoothAdapter stays null and the
	    // activity finishes with the unsupported toast.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		   bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

	    if(bluetoothAdapter == null)
	    {
	    	Toast.makeText(this, R.string.STR_BLUETOOTH_NOT_SUPPORTED, Toast.LENGTH_SHORT).show();
			finish();
			return;
	    }

		requestBluetoothEnable();

	    requestLocationPermission();
		// Storage is requested after the location prompt has been answered, since only one
		// permission request may be pending at a time.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			requestStoragePermission();
		}

		checkLocationEnabled();


		// Because the service is started explicitly and also bound with BIND_AUTO_CREATE, it keeps
		// running after unbinding until onDestroy calls stopService.
		if (!BluetoothLeService.isRunning) {
			startService(new Intent(this, BluetoothLeService.class));
		}
	    boolean bindResult = bindService(new Intent(this, BluetoothLeService.class), bluetoothServiceConnection, BIND_AUTO_CREATE |BIND_ABOVE_CLIENT);
	    registerReceiver(gattReceiver, createGattIntentFilter());

	}


	 /**
	  * Uses request code 1, which onActivityResult answers. Nothing happens when Bluetooth is
	  * already on.
	  */
	 void requestBluetoothEnable()
	 {
	  if(bluetoothAdapter != null && !bluetoothAdapter.isEnabled())
	  {
	     Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	     startActivityForResult(intent, 1);
	  }
	 }

	/**
	 * A null name means disconnected and shows the disconnected string in red. A name shows the
	 * connected string in green, with the name in quotes. The value is kept in connectedJokerName
	 * for the next layout rebuild.
	 */
	void updateConnectionStatus(String connectedDeviceName)
	{

		try {

			connectedInfoLayout.setVisibility(View.VISIBLE);


			String strJokerStatus = "";
			if(connectedDeviceName==null) {
                strJokerStatus = getString(R.string.STR_JOKER_DISCONNECTED);
                connectedJokerInfoText.setText(strJokerStatus);

                connectedJokerInfoText.setTextColor(Color.RED);

			} else {
				strJokerStatus = getString(R.string.STR_JOKER_CONNECTED) + " '" + connectedDeviceName + "'";
                connectedJokerInfoText.setText(strJokerStatus);

                connectedJokerInfoText.setTextColor(Color.GREEN);

			}

			connectedJokerName = connectedDeviceName;

		} catch(Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * The RSSI is shown only on the main screen. -50 or more is green, so -48 is green and -70
	 * red. lastRssiTime lets UiRefreshTask clear the text 5 s later.
	 */
	void showRssi(int rssi)
	{
		try {

			switch(currentScreen) {

				case 1:

					vibrocommandInfoText.setText("RSSI: " + rssi);

					vibrocommandInfoText.setVisibility(View.VISIBLE);

					if(rssi >= -50) {
						vibrocommandInfoText.setTextColor(Color.GREEN);
					} else {
						vibrocommandInfoText.setTextColor(Color.RED);
					}

					lastRssiTime = System.currentTimeMillis();

					break;

			}
		} catch (Exception e) {
        	e.printStackTrace();
        	Log.d(LOG_TAG, "JokerControlActivity showRSSIIndicator() Exception: " + e);
        }
    }


    /**
     * Checks only the GPS provider. If it is off, or the check throws, a dialog is shown whose OK
     * closes the activity. If it is on, the connected-info dialog is shown instead.
     */
    void checkLocationEnabled()
    {
		Log.i(LOG_TAG, "MainActivity checkLocalisationEnabled()");

		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		boolean isGPS = false;

		try	{

			isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		} catch (Exception e) {
			e.printStackTrace();
			Log.i(LOG_TAG, "MainActivity checkLocalisationEnabled() Exception: " + e);
		}

		if(!isGPS) {

			try	{

				Log.d(MainActivity.LOG_TAG, "MainActivity checkLocalisationEnabled() show popup");
				AlertDialog.Builder alert = new AlertDialog.Builder(JokerControlActivity.this);
				String strInfo = getResources().getString(R.string.STR_LOCALIZATIONS_NOT_ENABLED_INFO);
				alert.setTitle("");
				alert.setMessage(strInfo);
				alert.setIcon(android.R.drawable.ic_dialog_info);
				alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				});
				AlertDialog ad = alert.show();
				ad.setCanceledOnTouchOutside(false);

			} catch (Exception e) {
				e.printStackTrace();
				Log.d(MainActivity.LOG_TAG, "MainActivity showPopupJokerBond() Exception: " + e);
			}
		} else {
			showConnectedInfoDialog();
		}
	}


	/**
	 * Any answer to the location request 1209, granted or denied, triggers the storage request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1209) {
			requestStoragePermission();
		}
	}

	/**
	 * Requests on a background thread. The answer arrives later in onRequestPermissionsResult
	 * under code 1209.
	 */
	public void requestLocationPermission() {
		new Thread(new Runnable() {
			public void run() {

				checkPermission(
						android.Manifest.permission.ACCESS_FINE_LOCATION,
						1209,
						false,
						""
				);
			}
		}).start();
	}

	public void requestStoragePermission() {
		new Thread(new Runnable() {
			public void run() {

				checkPermission(
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
						1210,
						false,
						""
				);
			}
		}).start();
	}


	/**
	 * Does nothing when the permission is already granted. Both request methods pass forceCheck
	 * false, so they always take the requestPermissions path under their own code.
	 */
	public
	void checkPermission(final String permission, final int permCode, boolean forceCheck, final String permTitle)
	{

		try {

			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					if (!forceCheck) {

						ActivityCompat.requestPermissions(
								this, new String[]{permission}, permCode);

					} else {

						if (ActivityCompat.shouldShowRequestPermissionRationale(
								this, permission)) {
							runOnUiThread(
									new Runnable() {
										public void run() {
										}
									}
							);

						}
					}
			}

		} catch(Exception e) {
			e.printStackTrace();
			Log.i(LOG_TAG, "JokerControlActivity checkPermissions() Exception:" + e.toString());
		}
	}



    /**
     * Show info popup dialog.
     * @param strTitle Title String
     * @param strMessage Message String
     */
    void showInfoDialog(String strTitle, String strMessage)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(strTitle);
        alert.setMessage(strMessage);
        alert.setIcon(android.R.drawable.ic_dialog_info);
        alert.setPositiveButton(android.R.string.ok, null);
        AlertDialog ad = alert.show();
        ad.setCanceledOnTouchOutside(false);
    }

	   /**
	    * On the debug screen, the line is appended to the view with a timestamp, written to the
	    * Logger file, and the view is scrolled to the bottom. On other screens the line only goes
	    * into consoleLog, not to the file, and appears when the debug screen opens.
	    */
	   void logToConsole(String strCommandToConsole)
	   {
			if (currentScreen == 2) {
				try {
					consoleText.append(Logger.getTimestamp() + ": " + strCommandToConsole + "\n");
					Logger.writeLog(strCommandToConsole);
					// post defers the scroll until after the pending layout, so fullScroll sees
					// the new text height.
					consoleScroll.post(new Runnable() {
						public void run() {
							consoleScroll.fullScroll(View.FOCUS_DOWN);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					Log.i(LOG_TAG, "JokerControlActivity logToConsole() Exception:" + e.toString());
				}
			} else {
				if(consoleLog!=null) {
					consoleLog += Logger.getTimestamp() + ": " + strCommandToConsole + "\n";
				}
			}
		}

	   /**
	    * Returns false only when a previous payload exists with the same length and identical
	    * bytes. In every other case, including the first call and any length change, it stores a
	    * copy of the incoming bytes and returns true. An exception also leads to true.
	    */
	   boolean isDebugDataChanged(byte[] incomingData) {

	   		try {

	   			if(lastDebugData != null && incomingData.length == lastDebugData.length) {

	   				boolean isDataDifferent = false;
	   				for(int i=0; i<incomingData.length; i++) {
	   					if(lastDebugData[i] != incomingData[i]) {
	   						isDataDifferent = true;
	   						Log.i(LOG_TAG, "JokerControlActivity isDebugDataChanged() isDataDifferent = true");
	   						break;
	   					}
	   				}

                    if(!isDataDifferent) {
                        return false;
                    }
                }

	   			// first compare, other length or other content: remember the new data
                lastDebugData = new byte[incomingData.length];
                for(int i=0; i<incomingData.length; i++) {
                    lastDebugData[i] = incomingData[i];
                }

			} catch(Exception e) {
				Log.i(LOG_TAG, "JokerControlActivity isDebugDataChanged() Exception: " + e);
            }

	   		Log.i(LOG_TAG, "JokerControlActivity isDebugDataChanged() return true");
	   		return true;
   		}

	   /**
	    * Only logs the status as decimal and hex.
	    */
	   @Override
	   public void onSuccess(int status, String strCommandId) {
		   Log.d(MainActivity.LOG_TAG, "JokerControlActivity onBLEDeletePairedDevice() status:" + status + ", " + String.format("0X%02X", status));
	   }


	/**
	 * Handles the end of a server pairing. Status 0xE9 shows the success alert, 0xEA the list-full
	 * alert, and 1 the server error. Statuses 0, 1, 0xE8 and 0xEA mark the history entry as
	 * failed, and unknown codes call CommonUtils.playCommandFail. The overlay closes in every
	 * case.
	 */
	@Override
	public void onFailure(int status, String strCommandId) {

		Log.d(MainActivity.LOG_TAG, "JokerControlActivity onBLEEndPairStatus() status:" + status + ", " + String.format("0X%02X", status));

		try {

			switch(status)
			{

				case 0:
					HistoryManager.instance.markErrorByCommandId(MainActivity.instance, strCommandId, true);
					break;

				case 1:
					showPairServerError();
					HistoryManager.instance.markErrorByCommandId(MainActivity.instance, strCommandId, true);
					break;

				case 0xE8: //failure

					HistoryManager.instance.markErrorByCommandId(MainActivity.instance, strCommandId, true);

					break;

				case 0xE9: //success

					showPairSuccessAlert();
					break;

				case 0xEA: //pair list full

					showPairListFullAlert();

					HistoryManager.instance.markErrorByCommandId(MainActivity.instance, strCommandId, true);
					break;

				default:
					CommonUtils.playCommandFail(MainActivity.instance);
					break;

			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.d(MainActivity.LOG_TAG, "JokerControlActivity onBLEEndPairStatus() Exception: " + e);
		}

		hidePleaseWait();
	}




	/**
	 * Handles the server's reply to the pairing start. Status 3 shows the busy alert, and 0 and 4
	 * show the server error; each of these marks the history entry as failed. Every status other
	 * than 1 closes the overlay.
	 */
	@Override
	public void onProgress(int status, String strCommandId) {

		Log.d(MainActivity.LOG_TAG, "JokerControlActivity onBLEStartPairStatus() status:" + status + ", " + String.format("0X%02X", status));

		try {

			switch(status)
			{

				case 0:

					showPairServerError();
					HistoryManager.instance.markErrorByCommandId(MainActivity.instance, strCommandId, true);
					break;

				case 1:

					// send bond command to the joker, please wait stays visible
					if(bluetoothService.isConnected()) {
						if (BleController.isNotificationEnabled) {
							bluetoothService.sendCommandToJoker(bondCommand);
						}
					}
					// Returning here skips hidePleaseWait, so the overlay closes on a later
					// onFailure reply or after the 20 s plus 7 s timeout.
					return;

				case 3:

					showPairBusyAlert();
					HistoryManager.instance.markErrorByCommandId(MainActivity.instance, strCommandId, true);
					break;

				case 4:

					showPairServerError();
					HistoryManager.instance.markErrorByCommandId(MainActivity.instance, strCommandId, true);
					break;

				default:
					CommonUtils.playCommandFail(MainActivity.instance);
					break;

			}

			hidePleaseWait();


		} catch (Exception e) {
			e.printStackTrace();
			Log.d(MainActivity.LOG_TAG, "JokerControlActivity onBLEStartPairStatus() Exception:" + e);
		}

	}


	/**
	 * Used for statuses 0 and 4 in onProgress and status 1 in onFailure, with the vehicle ID in
	 * place of #vehicleName#.
	 */
	public void showPairServerError() {

		try {
		   String strInfo = getResources().getString(R.string.STR_CAR_EDIT_BLE_PAIR_STATUS_FROM_SERVER_ERROR);
		   strInfo = strInfo.replace("#vehicleName#", MainActivity.getActiveVehicleId());
		   new AlertDialog.Builder(JokerControlActivity.this)
				   .setTitle("")
				   .setMessage(strInfo)
				   .setIcon(android.R.drawable.ic_dialog_info)
				   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int which) {
					   }
				   }).show();
		} catch (Exception e) {
		   e.printStackTrace();
		}

	}

	void showPairSuccessAlert() {

		try {
			String strInfo = getResources().getString(R.string.STR_JOKER_CONTROL_PAIRED_SUCCESS);
			strInfo = strInfo.replace("#vehicleName#", MainActivity.getActiveVehicleId());
			new AlertDialog.Builder(JokerControlActivity.this)
					.setTitle("")
					.setMessage(strInfo)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * One row of the visible-device list. lastSeenTime drives the 8 s expiry, strTime is the
	 * displayed clock, dsSerial holds the four cropped serial bytes used as the key, and type is
	 * the packet kind that labels the row (2, 3 or 6).
	 */
	class JokerEntry {

		long lastSeenTime = 0;
		String strTime = "";
        String dsSerial = null;
        int type = 0;

        public JokerEntry(String strTime, long now, String dsCropped, int type) {

        	lastSeenTime = now;
        	this.strTime = strTime;
            dsSerial = dsCropped;
            this.type = type;
        }
    }
}

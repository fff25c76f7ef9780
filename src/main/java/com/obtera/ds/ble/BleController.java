/*
 * Runs the phone as a Bluetooth LE peripheral that delivers 20-byte text commands to a paired
 * vehicle unit. It opens a GATT server with one characteristic and advertises a service UUID whose
 * last groups carry the target's 8-byte central ID. When the peer connects and writes the
 * enable-notifications value, sendBLEPacket pushes the command as a notification. The normal call
 * order is sendBLEQueue, startBLECommunication, initBleService, gattServer_onServiceAdded,
 * startAdvertising and startTimerBLEAdvertising, then gattServer_onConnected and
 * gattServer_onDescriptorWriteRequest. All state sits in static fields shared by the UI thread,
 * Bluetooth callbacks and many short worker threads, and the records in MainActivity.bleDevices
 * keyed by CommonUtils.activeVehicleId decide which device is accepted. Failures fall back to
 * resetBLE, fullReset or a rate-limited adapter off/on cycle.
 */
package com.obtera.ds.ble;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obtera.ds.tytangpsplus.CommonUtils;
import com.obtera.ds.tytangpsplus.Logger;
import com.obtera.ds.tytangpsplus.MainActivity;
import com.obtera.ds.tytangpsplus.R;
import com.obtera.ds.tytangpsplus.UpdateCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

public class BleController {
    public static final String LOG_TAG = "trakeyCar-BLE";
    /**
     * A 20-character command: a two-character prefix, eight spaces and ten placeholder characters.
     * sendBLEPacket dispatches on the prefix, may overwrite positions 10 to 15, writes the app
     * version into 12 and 13 and the battery level into the last two characters.
     */
    public static final String STR_CMD_JOKER = "C7        ----------";
    /**
     * Same 20-character layout with '1' at index 10. sendBLE_Bond queues it with the bond flag
     * set, so startAdvertising advertises bondUuid and startBLECommunication uses an all-zero
     * central ID.
     */
    public static final String STR_CMD_BOND = "C0        1---------";

    /**
     * Set when the GATT server reports a connection; gattServer_onDisconnected subtracts it from
     * the current time to log how long the connection lasted.
     */
    static long lastConnectTimeMillis;
    /**
     * Selects which log line gattServer_onDisconnected writes, and that method resets it to false.
     */
    static boolean debugIsJokerExecuteCommandOrAddToQueue;
    /**
     * Rebuilt on every initBleService call with bleCharacteristic as its only characteristic, then
     * handed to gattServer.addService.
     */
    static BluetoothGattService bleService;
    /**
     * The outgoing command slot: sendBLEPacket sets its value and then notifies the connected
     * peer, so it must exist before any packet is sent.
     */
    private static BluetoothGattCharacteristic bleCharacteristic;
    public static BluetoothManager bluetoothManager;
    public static BluetoothAdapter bluetoothAdapter;
    static AdvertiseData advertiseData;
    static AdvertiseData scanResponseData;
    static AdvertiseSettings advertiseSettings;
    private static BluetoothLeAdvertiser advertiser;
    /**
     * Checked by backgroundTask when jokerTriggered is false; only when this is true does a
     * periodic tick send the range command.
     */
    public static boolean rangeEnabled;
    /**
     * Set by the joker thread in updateBLEStateForVehicleID. While true, backgroundTask takes the
     * joker branch and decides between the joker and range commands.
     */
    public static boolean jokerTriggered;
    private static BluetoothGattServer gattServer;
    private static AdvertiseCallback advertiseCallback;
    private static BluetoothGattServerCallback gattServerCallback;
    private static BluetoothGattCallback gattClientCallback;
    /**
     * Time of the last manual-auth alert. gattServer_onConnected shows a new alert only after
     * CommonUtils.jokerManualAuthDisconnectSeconds have passed since this time.
     */
    public static long jokerManAuthTimeMillis;
    /**
     * Filled by startBLECommunication: a copy of the target's central ID, or 8 zero bytes for a
     * bond command.
     */
    static byte[] centralIdBytes;
    /**
     * gattServer_onConnected holds back the manual-auth alert until more than 5000 ms have passed
     * since this time.
     */
    public static long jokerSoundTimeMillis;
    /**
     * Uppercase hex of centralIdBytes, two digits per byte. startAdvertising refuses to advertise
     * when it is null or shorter than 16 digits (8 bytes).
     */
    static String centralIdHex;
    public static String notificationChannelId = "trakeyCar BLE";
    static long lastConnectedTimeMillis;
    /**
     * While true, backgroundTask does nothing and ACL broadcasts drive the pairing state.
     * cancelBond clears it.
     */
    public static boolean isBlePairMode;
    /**
     * Set on an ACL connect only in pair mode, and cleared on any ACL disconnect seen by
     * onBroadcastReceive.
     */
    public static boolean isAclConnected;
    /**
     * Counts consecutive backgroundTask ticks that found a command still marked as started; the
     * third one forces fullReset.
     */
    static int commandStartedTimeoutCount;
    public static boolean isJokerManAuthorized;
    public static boolean isInRange;
    public static boolean isIdle;
    /**
     * App-level switch read by updateBLENotification; when false the status notification is hidden
     * whatever the flags are.
     */
    public static boolean isNotificationEnabled = true;
    /**
     * Maps to the advertise TX power in startAdvertising: 1 gives MEDIUM, 2 gives LOW, 3 gives
     * ULTRA_LOW, and any other value keeps HIGH.
     */
    public static int advertiseTxPowerLevel = 1;
    /**
     * Written by init from the adapter, forced true on the device model matched by isHuaweiDevice,
     * and reset to false on exceptions. updateBLENotification hides the notification while it is
     * false.
     */
    public static boolean isMultiAdvertisingSupported;
    /**
     * One of three conditions, with connectCount >= 3 and at least 60 s since lastResetTimeMillis,
     * under which gattServer_onDisconnected cycles the adapter instead of reconnecting.
     */
    static boolean needsFullReset;
    /**
     * Incremented on each server connection and zeroed when a notification is sent successfully,
     * so it counts connections that delivered nothing.
     */
    static int connectCount;
    static long lastResetTimeMillis;
    /**
     * Context from the latest backgroundTask call; offOnBTInThisThread falls back to it when
     * initContext is null.
     */
    static Context appContext;
    /**
     * Time the lock overlay was last shown. lockScreenJustForMoment uses it to keep the overlay up
     * for at least 800 ms.
     */
    static long lockScreenTimeMillis;
    /**
     * Context shared by most callbacks for toasts, notifications, settings and connectGatt; it is
     * set by init, or lazily by updateBLEStateForVehicleID and saveSNAndNameAndID.
     */
    static Context initContext;
    /**
     * Each entry is [command, "1" or "0" for the bond flag, central ID hex of the active vehicle
     * or "null"]. sendBLEQueue adds an entry only while the queue is empty, so it holds at most
     * one pending command; it starts when the running command's advertising times out.
     */
    static Vector<Vector<String>> commandQueue = new Vector<>();
    /**
     * Set when a command starts; gattServer_onDisconnected logs the elapsed time from it.
     */
    static long commandStartTimeMillis = 0L;
    static int backgroundTaskCount = 0;
    /**
     * Time of the last Bluetooth-problem notification. Together with btProblemNotifyIntervalMillis
     * (60000 ms) it lets the watchdog post at most one such notification per minute.
     */
    static long lastBtProblemNotifyTimeMillis = 0L;
    static long btProblemNotifyIntervalMillis = 60000L;
    /**
     * In startAdvertising only the first 19 characters (the first three groups and their dashes)
     * are kept for normal commands; the last two groups are replaced by the central ID.
     */
    private static final UUID serviceUuid = UUID.fromString("cab33fa1-41dc-12b3-0945-28a614b77eee");
    /**
     * Advertised as a whole, with no central ID, while a bond command runs.
     */
    private static final UUID bondUuid = UUID.fromString("cab34fa1-41dc-12b3-0945-28a614b76eee");
    /**
     * Shared by the command characteristic and its descriptor in initBleService.
     */
    private static final UUID characteristicUuid = UUID.fromString("8216ddc9-3bdc-c188-9f4d-23d210215809");
    /**
     * Told onFinished after most state changes. onChanged receives 1 when a pairing record is
     * saved, 2 on an "ER:" write from the peer, and 4 on an ACL disconnect during pair mode.
     */
    public static ProgressListener stateListener = null;
    public static StateListener screenLocker = null;
    /**
     * Busy flag for one command at a time. sendBLEQueue sets it, and it is cleared on connect
     * (non-bond), on disconnect, on advertising timeout, on advertise failure and by fullReset.
     */
    public static boolean isBleCommandStarted = false;
    /**
     * Most-recent-first list of central IDs seen in "SN:" writes; it is kept index-aligned with
     * savedCentralNames.
     */
    public static Vector<Integer> savedCentralIds = new Vector<>();
    public static Vector<String> savedCentralNames = new Vector<>();
    public static boolean isGattConnected = false;
    /**
     * Marks a live startTimerBLEAdvertising thread, so a second call only restarts its count
     * instead of starting another thread. resetBLE also clears it.
     */
    public static boolean isAdvertisingTimeoutRunning = false;
    /**
     * Set just before addService and cleared by gattServer_onServiceAdded. If it is still true
     * after 1 s, the watchdog cycles the adapter.
     */
    public static boolean isWaitingServiceAdd = false;
    /**
     * Zero means the next sendBLEPacket sends bleCommand itself. Any other value sends a 20-dash
     * filler, and each send increments it.
     */
    static int packetNumber = 0;
    /**
     * The command sendBLEPacket sends. Direct senders overwrite it, sendBLEQueue sets it for
     * queued starts, and the advertising timeout clears it to "".
     */
    static String bleCommand = "";
    public static boolean isBondCommand = false;
    /**
     * Ticks of 100 ms counted by the advertising timer. Twenty ticks (2000 ms) end in a timeout,
     * and a repeat call to startTimerBLEAdvertising sets it back to 0.
     */
    static int advertisingTimeoutCount = 0;
    /**
     * Limits the "too many advertisers" toast to one every 60000 ms.
     */
    static long lastTooManyAdvertisersToastTimeMillis = 0L;
    /**
     * The peer's Device Name characteristic, found during bond-mode service discovery and read to
     * fill deviceName.
     */
    static BluetoothGattCharacteristic nameCharacteristic = null;
    /**
     * Client connection opened back to the peer only during a bond command, to read its name; it
     * is set to null on non-bond connections.
     */
    static BluetoothGatt clientGatt = null;
    /**
     * Text of the peer's name characteristic from the last read. It is stored as the BLE name of
     * the new pairing record.
     */
    static String deviceName = null;
    static BluetoothDevice connectedDevice = null;
    static long lastBackgroundTaskTimeMillis = 0L;
    static boolean isOffOnInProgress = false;
    static long lastOffOnTimeMillis = 0L;
    /**
     * Consecutive sendBLEQueue calls that found a command running. It is zeroed only by a call
     * that finds the link idle.
     */
    static int queueBusyCount = 0;
    /**
     * Written into byte 11 of a "05" command by sendBLEPacket, cut to 8 bits by the byte cast.
     */
    static int commandParamLow = 0;
    /**
     * Written into byte 10 of a "05" command, cut to 8 bits like commandParamLow.
     */
    static int commandParamHigh = 0;
    /**
     * Last joker send from sendBLE_Joker_InBackground; on the device model matched by
     * isMotorolaXT1572, sends within 500 ms of it are skipped.
     */
    static long lastJokerSendTimeMillis = 0L;
    /**
     * True while a lock-overlay hide thread is pending, so repeated show calls only refresh the
     * timestamp.
     */
    static boolean isLockScreenHold = false;
    /**
     * Notification id used by showNotificationBTProblem, kept apart from 1237 (status) and 1239
     * (manual auth).
     */
    public static int btProblemNotificationId = 2200;
    /**
     * Single ACL receiver instance. It is non-null only while registered, which makes
     * registerBluetoothReceiver idempotent.
     */
    public static BroadcastReceiver bluetoothReceiver = null;

    /**
     * Finds the live GATT connection for a vehicle. The vehicle's stored BLE address comes from
     * the first case-insensitive ID match in MainActivity.bleDevices, then the system's
     * GATT-connected devices are searched for an LE device with that address. It returns null when
     * no record matches, when the device is not connected, or when a lookup throws, for example
     * while bluetoothManager is still null before init.
     */
    public static BluetoothDevice findConnectedDevice(String pVehicleID) {

        BluetoothDevice rDSDevice = null;
        String strBLEDeviceAddress = null;
        try {
            int indexSelected = -1;
            if (MainActivity.bleDevices.size() > 0) {
                int idx = 0;
                for (PairedVehicle vehicle : MainActivity.bleDevices) {
                    if (vehicle.vehicleId.equalsIgnoreCase(pVehicleID)) {
                        strBLEDeviceAddress = vehicle.bleAddress;
                        indexSelected = idx;
                        break;
                    }
                    idx++;
                }
            }

            if (indexSelected >= 0 && strBLEDeviceAddress != null) {
                // Only devices with an open GATT connection are considered, so a bonded but idle
                // vehicle counts as absent; callers take null as the cue to start a fresh
                // advertising session.
                List<BluetoothDevice> vConnectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                for (BluetoothDevice bleDevice : vConnectedDevices) {
                    int type = bleDevice.getType();
                    // Devices reporting any type other than DEVICE_TYPE_LE, including dual-mode,
                    // are skipped.
                    if (type == BluetoothDevice.DEVICE_TYPE_LE) {
                        if (bleDevice.getAddress() == null) {
                            continue;
                        }
                        if (bleDevice.getAddress().equalsIgnoreCase(strBLEDeviceAddress)) {
                            rDSDevice = bleDevice;
                            break;
                        }
                    }
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            Logger.logInfo(LOG_TAG, "BLE getBLEConnectedDeviceForVehicleID() Exception:" + ee.toString());

        }
        return rDSDevice;
    }

    // replaces the last two characters of the command with the battery level
    static void updateBatteryInCommand(Context context) {
        try {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            // The capacity is a percentage; capping at 99 keeps it to two digits, so 100 becomes
            // "99" and 7 becomes "07" through %02d.
            int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            if (batLevel > 99)
                batLevel = 99;
            // bleCommand needs at least two characters. With the empty string the advertising
            // timeout leaves behind, substring throws and the catch leaves the command unchanged.
            bleCommand = bleCommand.substring(0, bleCommand.length() - 2) + String.format("%02d", Integer.valueOf(batLevel));
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Returns the first record whose vehicle ID matches case-insensitively, or null when none does
     * or the list is empty.
     */
    public static PairedVehicle getVehicleRecord(String activeVehicleId) {
        PairedVehicle rVehicle = null;
        if (MainActivity.bleDevices.size() > 0) {
            for (PairedVehicle pairedVehicle : MainActivity.bleDevices) {
                if (pairedVehicle.vehicleId.equalsIgnoreCase(activeVehicleId)) {
                    rVehicle = pairedVehicle;
                    break;
                }
            }

        }
        return rVehicle;
    }

    /**
     * Refreshes in-range state, the status notification and the listener. The argument is only
     * logged: isInRange is derived from whether findConnectedDevice finds a live connection for
     * the active vehicle.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void updateInRangeStatus(boolean pIsInRange) {
        Logger.logInfo(LOG_TAG, "BLE updateDeviceInRangeStatus() isInRange:" + pIsInRange);


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        // A null initContext is only logged; the notification calls that follow then throw inside
        // their own catch blocks, and only the listener update takes effect.
        if (initContext == null) {
            Logger.logInfo(LOG_TAG, "BLE updateDeviceInRangeStatus() contextFromInit == null !!!");
        }

        BluetoothDevice device = BleController.findConnectedDevice(CommonUtils.activeVehicleId);
        if (device == null) {
            isInRange = false;
        } else {
            isInRange = true;
        }

        updateBLENotification(initContext);

        if (stateListener != null) {
            stateListener.onFinished();
        }
    }

    /**
     * Returns the stored BLE name, or "" when no record exists for the ID.
     */
    public static String getBleNameForVehicleID(String pVehicleID) {
        PairedVehicle vehicle = getVehicleRecord(pVehicleID);
        if (vehicle != null) {
            return vehicle.bleName;
        }
        return "";
    }

    /**
     * Stores the joker-function flag on the active vehicle's record, possibly sending a joker or
     * range command on a worker thread first. It then persists settings and re-arms the alarm, job
     * and notification through saveFlagsAndUpdateBackgroundTask. With no record for the active
     * vehicle, only the save and reschedule path runs.
     */
    public static void updateJokerFunctionFlag(final boolean pIsFunctionEnabled) {
        Logger.logInfo(LOG_TAG, "BLE updateEditedActiveVehicleFlagJokerFunction()  isFunctionEnabled:" + pIsFunctionEnabled);
        try {

            // Disabling refreshes the in-range state and notification before the record changes.
            if (pIsFunctionEnabled == false) {
                updateInRangeStatus(false);
            }

            int indexSelected = -1;
            if (MainActivity.bleDevices.size() > 0) {
                int idx = 0;
                for (PairedVehicle pairedVehicle : MainActivity.bleDevices) {
                    if (pairedVehicle.vehicleId.equalsIgnoreCase(CommonUtils.activeVehicleId)) {
                        indexSelected = idx;
                        break;
                    }
                    idx++;
                }
            }

            if (indexSelected >= 0) {
                PairedVehicle vehicle = MainActivity.bleDevices.get(indexSelected);

                // Only a change triggers a send. The branch below tests the new value with the
                // other flags as stored before the assignment further down. Sends run on a new
                // thread because a direct send may block on queueing and advertising.
                if (vehicle.isJokerFunctionEnabled != pIsFunctionEnabled) {
                    if (vehicle.isBleArmDisarmEnabled && pIsFunctionEnabled && vehicle.isJokerEnabled) {

                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity activity = MainActivity.instance;
                                if (activity != null) {
                                    sendBLE_Joker(activity, CommonUtils.activeVehicleId);
                                }
                            }
                        });
                        t.start();

                        // The name is set after start, so the first log lines from the thread may
                        // carry the default name.
                        t.setName("BLE-updateEditedActiveVehicleFlagJokerFunction-joker-" + System.currentTimeMillis());
                    } else if (vehicle.isBleArmDisarmEnabled) {

                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity activity = MainActivity.instance;
                                if (activity != null) {
                                    sendBLE_Range(activity, CommonUtils.activeVehicleId);
                                }
                            }
                        });
                        t.start();

                        t.setName("BLE-updateEditedActiveVehicleFlagJokerFunction-joker-" + System.currentTimeMillis());
                    }
                }

                vehicle.isJokerFunctionEnabled = pIsFunctionEnabled;
                // Any matching record is marked arm/disarm-enabled here, whatever its previous
                // value.
                vehicle.isBleArmDisarmEnabled = true;
                MainActivity.bleDevices.set(indexSelected, vehicle);

                saveFlagsAndUpdateBackgroundTask(vehicle.isJokerEnabled, vehicle.isBleArmDisarmEnabled);
            } else {
                // The arguments of saveFlagsAndUpdateBackgroundTask are only logged; it re-reads
                // the flags from the records itself.
                saveFlagsAndUpdateBackgroundTask(false, false);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    public static String getVehicleNameForVehicleID(String pVehicleID) {
        PairedVehicle vehicle = getVehicleRecord(pVehicleID);
        if (vehicle != null) {
            return vehicle.vehicleName;
        }
        return "";
    }

    /**
     * Updates the manual-confirm flag on the active vehicle's record. Settings are persisted only
     * when MainActivity.instance exists; otherwise the change stays in memory until the next save.
     */
    public static void updateEditedActiveVehicleBLEFlagJokerManConfirm(boolean isChecked) {
        Logger.logInfo(LOG_TAG, "BLE updateEditedActiveVehicleBLEFlagJokerManConfirm()  isChecked:" + isChecked);

        int indexSelected = -1;
        if (MainActivity.bleDevices.size() > 0) {
            int idx = 0;
            for (PairedVehicle vehicle : MainActivity.bleDevices) {
                if (vehicle.vehicleId.equalsIgnoreCase(CommonUtils.activeVehicleId)) {
                    indexSelected = idx;
                    break;
                }
                idx++;
            }
        }

        if (indexSelected >= 0) {
            PairedVehicle vehicle = MainActivity.bleDevices.get(indexSelected);
            vehicle.isJokerManConfirm = isChecked;
            MainActivity.bleDevices.set(indexSelected, vehicle);
            if (MainActivity.instance != null) {
                Logger.logInfo(LOG_TAG, "BLE updateEditedActiveVehicleBLEFlagJokerManConfirm()  settingsSave()");

                CommonUtils.saveSettings(MainActivity.instance);
            }
        }
    }

    /**
     * Decodes pairs of hex digits into bytes. An odd trailing digit is dropped because the length
     * is halved, so "0A1" gives the single byte 0x0A. On a non-hex pair, parseInt throws and the
     * partly filled array is returned, with the rest of it zero, rather than null. Example: "null"
     * gives two zero bytes.
     */
    public static byte[] hexToBytes(String s) {
        byte[] ret = null;
        if (s == null) {
            return null;
        }
        try {
            ret = new byte[s.length() / 2];
            for (int i = 0; i < ret.length; i++) {
                // Two hex digits give 0 to 255, and the byte cast wraps 128 to 255 to negative
                // values, so "FF" is stored as -1.
                ret[i] = (byte) (0xFF & Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16));
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            Logger.logInfo(LOG_TAG, "BLE getBytes() Exception:" + ee);
        }
        return ret;
    }

    /**
     * Stores the joker flag on the active vehicle's record. A send is started only when the flag
     * actually changes and pIsBLEEnabled is true: joker when it turns on, range when it turns off.
     * pIsBLEEnabled does not reach the record, which is marked arm/disarm-enabled in any case.
     */
    public static void updateEditedActiveVehicleBLEJokerEnabled(boolean pIsJokerEnabled, boolean pIsBLEEnabled) {
        Logger.logInfo(LOG_TAG, "BLE updateEditedActiveVehicleBLEJokerEnabled()  pIsJokerEnabled:" + pIsJokerEnabled + "  pIsBLEEnabled:" + pIsBLEEnabled);
        try {

            // Turning both features off first refreshes the in-range state and the notification.
            if (pIsJokerEnabled == false && pIsBLEEnabled == false) {
                updateInRangeStatus(false);
            }

            int indexSelected = -1;
            if (MainActivity.bleDevices.size() > 0) {
                int idx = 0;
                for (PairedVehicle pairedVehicle : MainActivity.bleDevices) {
                    if (pairedVehicle.vehicleId.equalsIgnoreCase(CommonUtils.activeVehicleId)) {
                        indexSelected = idx;
                        break;
                    }
                    idx++;
                }
            }

            if (indexSelected >= 0) {
                PairedVehicle vehicle = MainActivity.bleDevices.get(indexSelected);

                if (vehicle.isJokerEnabled != pIsJokerEnabled) {
                    if (pIsBLEEnabled) {
                        if (pIsJokerEnabled) { // joker
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity activity = MainActivity.instance;
                                    if (activity != null) {
                                        sendBLE_Joker(activity, CommonUtils.activeVehicleId);
                                    }
                                }
                            });

                            t.start();

                            t.setName("BLE-updateEditedActiveVehicleBLEJokerEnabled-joker-" + System.currentTimeMillis());
                        } else { // range
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity activity = MainActivity.instance;
                                    if (activity != null) {
                                        sendBLE_Range(activity, CommonUtils.activeVehicleId);
                                    }
                                }
                            });
                            t.start();

                            t.setName("BLE-updateEditedActiveVehicleBLEJokerEnabled-joker-" + System.currentTimeMillis());
                        }
                    }
                }
                vehicle.isJokerEnabled = pIsJokerEnabled;
                vehicle.isBleArmDisarmEnabled = true;
                MainActivity.bleDevices.set(indexSelected, vehicle);
                saveFlagsAndUpdateBackgroundTask(pIsJokerEnabled, pIsBLEEnabled);
            } else {
                saveFlagsAndUpdateBackgroundTask(false, false);
            }
        } catch (Exception ef) {
            ef.printStackTrace();
            Logger.logWarning(LOG_TAG, "BLE updateEditedActiveVehicleBLEJokerEnabled()  Exception:" + ef);
        }
    }

    /**
     * Returns the stored hex central ID for the vehicle. It returns null when there are no
     * records, when the ID is null or empty, or when no record matches; every sender treats null
     * as "do nothing".
     */
    public static String getCentralIDForVehicleID(String pVehicleID) {

        String strCentralID = null;

        Logger.logInfo(LOG_TAG, "BLE getCentralIDForVehicleID() for vehicleID:" + pVehicleID);

        if (MainActivity.bleDevices.size() == 0) {
            Logger.logInfo(LOG_TAG, "BLE getCentralIDForVehicleID() MainActivity.vPairedBLEDevices.size() == 0, return");
            return strCentralID;
        }

        int idx = -1;
        if (pVehicleID != null && pVehicleID.length() > 0) {
            if (MainActivity.bleDevices.size() > 0) {
                for (int i = 0; i < MainActivity.bleDevices.size(); i++) {
                    PairedVehicle vehicle = MainActivity.bleDevices.get(i);
                    if (vehicle.vehicleId.equalsIgnoreCase(pVehicleID)) {
                        idx = i;
                        break;
                    }
                }
            }
        }

        if (idx >= 0 && idx < MainActivity.bleDevices.size()) {
            strCentralID = MainActivity.bleDevices.get(idx).centralId;
        }

        Logger.logInfo(LOG_TAG, "getSNForVehicleID() idx:" + idx + "   strCentralID:" + strCentralID);

        return strCentralID;
    }

    /**
     * Sets the motion-gating flag on the active vehicle's record and saves with the caller's
     * context. Nothing is saved when there is no record.
     */
    public static void updateEditedActiveVehicleBLEFlagJokerMoving(Context context, boolean isChecked) {
        Logger.logInfo(LOG_TAG, "BLE updateEditedActiveVehicleBLEFlagJokerMoving()  isChecked:" + isChecked);
        int indexSelected = -1;
        if (MainActivity.bleDevices.size() > 0) {
            int idx = 0;
            for (PairedVehicle pairedVehicle : MainActivity.bleDevices) {
                if (pairedVehicle.vehicleId.equalsIgnoreCase(CommonUtils.activeVehicleId)) {
                    indexSelected = idx;
                    break;
                }
                idx++;
            }
        }

        if (indexSelected >= 0) {
            PairedVehicle vehicle = MainActivity.bleDevices.get(indexSelected);
            vehicle.isJokerMoving = isChecked;
            MainActivity.bleDevices.set(indexSelected, vehicle);
            CommonUtils.saveSettings(context);
        }
    }

    /**
     * Returns the user-visible alias through the hidden getAliasName method, falling back to
     * getName when reflection fails. device must be non-null: only reflection exceptions are
     * caught.
     */
    static String getDeviceAlias(BluetoothDevice device) {
        String strRes = device.getName();
        try {
            Method method = device.getClass().getMethod("getAliasName");

            if (method != null) {
                strRes = (String) method.invoke(device);
            }
        } catch (NoSuchMethodException nsme) {
            nsme.printStackTrace();
        } catch (InvocationTargetException ite) {
            ite.printStackTrace();
        } catch (IllegalAccessException ite) {
            ite.printStackTrace();
        }
        return strRes;
    }

    /**
     * Returns the index of the vehicle's record, or -1. It also syncs with the system: when the
     * adapter is on and the record's address is no longer among the bonded devices, the record is
     * removed and settings saved. While the adapter is off the bond check is skipped and the index
     * is returned as is.
     */
    public static int getPairedIndexForVehicle(final Context context, String strClickedVehicleID) {
        int indexSelected = -1;

        try {
            // Lazily fetches the adapter, because this can run before init.
            if (bluetoothAdapter == null) {
                bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
            }

            PairedVehicle matchedVehicle = null;

            if (MainActivity.bleDevices.size() > 0) {
                if (strClickedVehicleID != null && strClickedVehicleID.length() > 0) {
                    int idx = 0;
                    for (PairedVehicle pairedVehicle : MainActivity.bleDevices) {
                        if (pairedVehicle.vehicleId.equalsIgnoreCase(strClickedVehicleID)) {
                            indexSelected = idx;
                            matchedVehicle = pairedVehicle;
                            break;
                        }
                        idx++;
                    }

                    if (indexSelected < 0) {
                        return -1;
                    }

                    if (matchedVehicle == null) {
                        return -1;
                    }
                    String strBluetoothDeviceAddress = matchedVehicle.bleAddress;

                    int paired = 0;
                    // A bonded device with a null address would throw here, and the outer catch
                    // then returns the index found so far.
                    for (BluetoothDevice bleDevice : bluetoothAdapter.getBondedDevices()) {
                        if (bleDevice.getAddress().equalsIgnoreCase(strBluetoothDeviceAddress)) {
                            paired = 1;
                            break;
                        }
                    }

                    // device no longer bonded in the system - forget it
                    if (bluetoothAdapter.isEnabled() && paired == 0) {
                        // Removal needs MainActivity.instance for the save. Without it the record
                        // stays, but -1 is still returned.
                        if (indexSelected >= 0 && MainActivity.instance != null) {
                            Logger.logInfo(LOG_TAG, "BLE getPairedIndexForVehicleID()  remove idx:" + indexSelected);
                            MainActivity.bleDevices.remove(indexSelected);
                            CommonUtils.saveSettings(MainActivity.instance);
                        }
                        return -1;
                    }
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            Logger.logInfo(LOG_TAG, "BLE getPairedIndexForVehicleID()  Exception:" + ee.toString());
        }

        return indexSelected;
    }

    /**
     * Cancels the status notification (id 1237, the id showNotificationBLE posts). On API 26 and
     * up the cancel is skipped when the status channel was never created, since nothing can have
     * been posted on it.
     */
    public static void hideNotificationBLE(Context context) {
        Logger.logInfo(LOG_TAG, "BLE hideNotificationBLE()");
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(notificationChannelId) == null) {
                Logger.logInfo(LOG_TAG, "BLE hideNotificationBLE() mChannel == null");
            } else {
                notificationManager.cancel(1237);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Refreshes the manager, the adapter and isMultiAdvertisingSupported on every background tick,
     * and keeps the context for later callbacks. Below Lollipop, and after any exception, the
     * support flag ends up false.
     */
    public static void init(Context context) {
        Logger.logInfo(LOG_TAG, "BLE init()");
        initContext = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();

                // On that device model with the adapter off, the method returns before touching
                // the support flag, which keeps its previous value.
                if (isHuaweiDevice()) {
                    if (bluetoothAdapter.isEnabled() == false) {
                        Logger.logInfo(LOG_TAG, "BLE init() Huawei_P9Lite, BT adapter is off, return");
                        return;
                    }
                }
                isMultiAdvertisingSupported = false;
                isMultiAdvertisingSupported = bluetoothAdapter.isMultipleAdvertisementSupported();

                if (isHuaweiDevice()) {
                    isMultiAdvertisingSupported = true;
                }

                Logger.logInfo(LOG_TAG, "BLE init() is_MultipleAdvertisementSupported(): " + isMultiAdvertisingSupported);
                // When advertising is unsupported the in-range refresh runs, and through
                // updateBLENotification this hides the status notification.
                if (isMultiAdvertisingSupported == false) {
                    updateInRangeStatus(false);
                }
                return;
            } catch (Exception ee) {
                ee.printStackTrace();
                Logger.logWarning(LOG_TAG, "BLE init() Exception: " + ee.toString());
            }
        } else {
            Logger.logInfo(LOG_TAG, "BLE init() 2");
        }
        isMultiAdvertisingSupported = false;
    }

    /**
     * Builds a fresh GATT server for one command. It first tears down any previous server and
     * advertiser, then creates the service, opens the server and asks to add the service. Adding
     * completes asynchronously in gattServer_onServiceAdded, which starts advertising, and a 1 s
     * watchdog covers a missing callback. Early returns leave gattServer null, which
     * startBLECommunication detects and treats by clearing the busy flag.
     */
    public static void initBleService(Context context) {
        Logger.logInfo(LOG_TAG, "initBLEService()");
        DebugLog.log("initBLEService()");

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return;
            }

            Logger.logInfo(LOG_TAG, "BLE initBLEService() Thread  call resetBLE()");
            // resetBLE also nulls advertiseCallback, and startAdvertising recreates it later.
            resetBLE();


            // Read and write need an encrypted link, so the peer must be bonded before it can read
            // the value or write commands such as "SN:".
            bleCharacteristic = new BluetoothGattCharacteristic(characteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY
                            | BluetoothGattCharacteristic.PROPERTY_READ
                            | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    // encrypted read | encrypted write
                    BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED
                            | BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED);

            // The descriptor reuses the characteristic's UUID. Peer writes to it arrive in
            // gattServer_onDescriptorWriteRequest, which looks for the same two bytes preset
            // below.
            BluetoothGattDescriptor extendedPropertiesDescriptor
                    = new BluetoothGattDescriptor(characteristicUuid, BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED | BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED);

            bleCharacteristic.addDescriptor(extendedPropertiesDescriptor);
            extendedPropertiesDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            // add characteristic to service
            bleService = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            bleService.addCharacteristic(bleCharacteristic);

            // The manager and adapter are fetched after the service object exists; a null at
            // either step shows a toast and returns before any server is opened.
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Logger.logInfo(LOG_TAG, "mBluetoothManager is null ...");
                if (context != null) {
                    Toast.makeText(context, "mBluetoothManager is null ...", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                Logger.logInfo(LOG_TAG, "mBluetoothAdapter is null ...");
                if (context != null) {
                    Toast.makeText(context, "mBluetoothAdapter is null ...", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            boolean isMultipleAdvertisementSupported = bluetoothAdapter.isMultipleAdvertisementSupported();

            if (isHuaweiDevice()) {
                isMultipleAdvertisementSupported = true;
            }

            // Without multi-advertisement support no server is opened, so startBLECommunication
            // sees a null gattServer and clears isBleCommandStarted.
            if (isMultipleAdvertisementSupported == false) {
                Logger.logInfo(LOG_TAG, "Multi advertising not supported by chipset ...");
                return;
            }


            // Both callback objects are recreated on every call, so stale references from the
            // previous session are not reused.
            initGattServerCallback();
            initGattCallback();

            gattServer = bluetoothManager.openGattServer(context, gattServerCallback);
            if (gattServer == null) {
                Logger.logInfo(LOG_TAG, "initBLEService() mGattServer == null");
                DebugLog.log("initBLEService() mGattServer == null");
                // When openGattServer fails, the adapter is cycled synchronously, which blocks
                // this thread for up to about 16 s.
                offOnBTInThisThread();
                return;
            }

            Logger.logInfo(LOG_TAG, "initBLEService() try add BLE Service");

            // Set before addService so the watchdog started next can tell whether onServiceAdded
            // arrived within 1 s.
            isWaitingServiceAdd = true;
            boolean status = gattServer.addService(bleService);
            // A false return is only logged; if no onServiceAdded callback follows, the watchdog's
            // adapter cycle takes over.
            if (status == false) {
                DebugLog.log("initBLEService() - error mGattServer.addService(), " + System.currentTimeMillis());
            }
            startTimeoutOffOnBTWhenWaitForAddService();
        } catch (Exception ee) {
            ee.printStackTrace();
            Logger.logInfo(LOG_TAG, "initBLEService() EXCEPTION:" + ee.toString());
            DebugLog.log("initBLEService() EXCEPTION:" + ee.toString());
        }
    }

    /**
     * Creates the advertise callback that startAdvertising passes in and that resetBLE and
     * stopAdvertising use to stop it. On failure, a worker thread cycles the adapter, clears the
     * busy flag, tears everything down and refreshes range, which drops the running command. On
     * success, only the listener is updated.
     */
    static void initAdvertiseCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }


        advertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);
                String strMessage;

                DebugLog.log("AdvertiseCallback onStartFailure(), " + System.currentTimeMillis() + ", " + "errorCode:" + errorCode);

                switch (errorCode) {
                    case ADVERTISE_FAILED_DATA_TOO_LARGE: {
                        strMessage = "STR_NOT_ADVERTISING_DATA_TOO_LARGE";
                    }
                    break;
                    case ADVERTISE_FAILED_TOO_MANY_ADVERTISERS: {
                        if (initContext != null) {
                            try {
                                long timeMillis = System.currentTimeMillis();
                                // Limits this toast to once per 60000 ms, since failures can
                                // repeat on each command.
                                if (timeMillis - lastTooManyAdvertisersToastTimeMillis > 60000L) {
                                    lastTooManyAdvertisersToastTimeMillis = timeMillis;

                                    String strToUser = initContext.getString(R.string.STR_BLE_TO_MANY_ADVERTISERS);
                                    String strAppName = initContext.getString(R.string.app_name);
                                    // The "#appName#" placeholder in the string resource is
                                    // replaced with the app's own name.
                                    strToUser = strToUser.replace("#appName#", strAppName);
                                    Toast.makeText(initContext, strToUser, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        strMessage = "STR_NOT_ADVERTISING_TOO_MANY_ADVERTISERS";
                    }
                    break;
                    case ADVERTISE_FAILED_ALREADY_STARTED: {
                        strMessage = "STR_NOT_ADVERTISING_ALREADY_STARTED";
                    }
                    break;
                    case ADVERTISE_FAILED_INTERNAL_ERROR: {
                        strMessage = "STR_NOT_ADVERTISING_INTERNAL_ERROR";
                    }
                    break;
                    case ADVERTISE_FAILED_FEATURE_UNSUPPORTED: {
                        strMessage = "STR_ADVERTISING_UNSUPPORTED";
                    }
                    break;
                    default: {
                        Logger.logInfo(LOG_TAG, "Unhandled error: " + errorCode);
                        strMessage = "STR_NOT_ADVERTISING_UNHANDLED_ERROR";
                    }
                }

                Logger.logInfo(LOG_TAG, "BLE AdvertiseCallback onStartFailure() errorCode: " + errorCode + "   " + strMessage);

                // Failure handling restarts Bluetooth on a worker thread, then clears the
                // in-progress flag and tears down server and advertiser. Any pending command is
                // therefore dropped, not retried.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        offOnBTInThisThread();

                        isBleCommandStarted = false;

                        Logger.logInfo(LOG_TAG, "BLE mAdvCallback onStartFailure() call resetBLE()");
                        resetBLE();
                        updateInRangeStatus(false);
                    }
                }).start();
            }

            @Override
            public void onStartSuccess(AdvertiseSettings advSettings) {
                super.onStartSuccess(advSettings);
                Logger.logInfo(LOG_TAG, "BLE AdvertiseCallback onStartSuccess()");
                DebugLog.log("BLE AdvertiseCallback onStartSuccess()" + System.currentTimeMillis() + ", " + backgroundTaskCount);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    Logger.logInfo(LOG_TAG, " " + advSettings.toString());
                }

                try {
                    if (initContext != null && BleController.stateListener != null) {
                        BleController.stateListener.onFinished();
                    }
                } catch (Exception ef) {
                    ef.printStackTrace();
                }
            }
        };
    }

    /**
     * Creates the client-side callback used only for the bond-mode connection back to the peer.
     * Connect leads to service discovery, discovery to a name read, and the read stores
     * deviceName. The other events are only logged.
     */
    static void initGattCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }

        gattClientCallback
                = new BluetoothGattCallback() {
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                Logger.logInfo(LOG_TAG, "BluetoothGattCallback onCharacteristicChanged()");
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);

                gatt_onCharacteristicRead(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                Logger.logInfo(LOG_TAG, "BluetoothGattCallback onCharacteristicWrite()");
            }


            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);


                // States other than connected and disconnected, such as connecting, are only
                // logged.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    BleController.gatt_onConnected(gatt, status, newState);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    BleController.gatt_onDisconnected(gatt, status, newState);
                } else {
                    Logger.logInfo(LOG_TAG, " other state ...");
                    DebugLog.log("onConnectionStateChange() - other state ..., " + System.currentTimeMillis() + ", " + backgroundTaskCount);
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
                Logger.logInfo(LOG_TAG, "BluetoothGattCallback onDescriptorRead()");
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                Logger.logInfo(LOG_TAG, "BluetoothGattCallback onDescriptorWrite()");
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                Logger.logInfo(LOG_TAG, "BluetoothGattCallback onMtuChanged()");
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);
                Logger.logInfo(LOG_TAG, "BluetoothGattCallback onReadRemoteRssi()");
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                super.onReliableWriteCompleted(gatt, status);
                Logger.logInfo(LOG_TAG, "BluetoothGattCallback onReliableWriteCompleted()");
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);

                gatt_onServicesDiscovered(gatt, status);
            }
        };
    }

    /**
     * Creates the server callback passed to openGattServer. It answers read requests from the
     * characteristic's current value and sends writes, descriptor writes, connection changes and
     * service-added events to the static handlers below.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    static void initGattServerCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            gattServerCallback = new BluetoothGattServerCallback() {

                @Override
                public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
                    Logger.logInfo(LOG_TAG, "onCharacteristicReadRequest() Value: " + Arrays.toString(characteristic.getValue()));

                    // offsets are not supported
                    if (offset != 0) {
                        gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
                    } else {
                        gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.getValue());
                    }
                }

                @Override
                public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                    super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);

                    gattServer_onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
                }

                @Override
                @TargetApi(Build.VERSION_CODES.M)
                public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
                    super.onConnectionStateChange(device, status, newState);
                    // Events with a non-success status are dropped entirely, including disconnects
                    // reported with an error status, so gattServer_onDisconnected and the listener
                    // update do not run for them.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (newState == BluetoothGatt.STATE_CONNECTED) {
                            gattServer_onConnected(device, status, newState);
                        } else if (newState == BluetoothGatt.STATE_CONNECTING) {
                            Logger.logInfo(LOG_TAG, "STATE_CONNECTING");
                        } else if (newState == BluetoothGatt.STATE_DISCONNECTING) {
                            Logger.logInfo(LOG_TAG, "STATE_DISCONNECTED");
                        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                            gattServer_onDisconnected(device, status, newState);
                        } else {
                            Logger.logInfo(LOG_TAG, "!!! Error when connecting... status: " + status);
                            DebugLog.log("initCallbacksGattServer onConnectionStateChange() -  Error when connecting... status: " + status);
                        }
                        if (stateListener != null) {
                            stateListener.onFinished();
                        }
                    }
                }

                @Override
                public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
                    super.onDescriptorReadRequest(device, requestId, offset, descriptor);

                    Logger.logInfo(LOG_TAG, "onDescriptorReadRequest(): " + descriptor.getUuid());
                }

                @Override
                public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                    super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);

                    gattServer_onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
                }

                @Override
                public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
                    super.onExecuteWrite(device, requestId, execute);
                    Logger.logInfo(LOG_TAG, "onExecuteWrite()");
                }

                @Override
                public void onMtuChanged(BluetoothDevice device, int mtu) {
                    super.onMtuChanged(device, mtu);
                    Logger.logInfo(LOG_TAG, "onMtuChanged()");
                }

                // Only failed notifications are logged; a successful send is confirmed earlier by
                // the return value checks in sendBLEPacket.
                @Override
                public void onNotificationSent(BluetoothDevice device, int status) {
                    super.onNotificationSent(device, status);
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        Logger.logInfo(LOG_TAG, "onNotificationSent() fail ... status:" + status);
                        DebugLog.log("BLE onNotificationSent() fail ... status:" + status);
                    }
                }

                @Override
                public void onServiceAdded(int status, BluetoothGattService service) {
                    super.onServiceAdded(status, service);

                    gattServer_onServiceAdded(status, service);
                }
            };
        }
    }

    /**
     * Returns false only when the user is logged in and no active vehicle is selected. A
     * logged-out user counts as having one, so background work continues.
     */
    public static boolean hasActiveVehicle(Context context) {
        boolean rHasActiveVehicle = false;
        if (CommonUtils.isLoggedIn(context) == false || MainActivity.getActiveVehicle() != null) {
            rHasActiveVehicle = true;
        }
        return rHasActiveVehicle;
    }

    /**
     * True when the vehicle's device has a live GATT connection; below API 18 the lookup is
     * skipped and the result is false.
     */
    public static boolean isDeviceFound(String strClickedVehicleID) {

        boolean isFound = false;
        BluetoothDevice device = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            device = findConnectedDevice(strClickedVehicleID);
        }

        if (device != null) {
            isFound = true;
        }

        return isFound;
    }

    /**
     * Reports whether the adapter is enabled, fetching it lazily. Any failure, such as a missing
     * Bluetooth service, reads as off.
     */
    public static boolean isBTAdapterOn(Context context) {
        boolean isOn = false;

        try {
            if (bluetoothAdapter == null) {
                bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
            }

            if (bluetoothAdapter.isEnabled()) {
                isOn = true;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            Logger.logInfo(LOG_TAG, "BLE isBTAdapterOn() Exception: " + ee.toString());
        }

        return isOn;
    }

    /**
     * Matches one manufacturer and model pair, case-insensitively. A true result skips work while
     * the adapter is off and treats multi-advertisement as supported.
     */
    public static boolean isHuaweiDevice() {
        boolean result = false;
        final String manufacturer = android.os.Build.MANUFACTURER;
        final String model = android.os.Build.MODEL;

        if (manufacturer != null) {
            if (manufacturer.equalsIgnoreCase("HUAWEI")) {
                if (model != null) {
                    if (model.equalsIgnoreCase("PRA-LX1")) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Matches one manufacturer and model pair. A true result throttles background joker sends to
     * one per 500 ms and re-sends after "rawJOKEROK" or "rawRANGEOK" acknowledgements.
     */
    static boolean isMotorolaXT1572() {
        boolean result = false;
        final String manufacturer = android.os.Build.MANUFACTURER;
        final String model = android.os.Build.MODEL;

        if (manufacturer != null) {
            if (manufacturer.equalsIgnoreCase("motorola")) {
                if (model != null) {
                    if (model.equalsIgnoreCase("XT1572")) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Shows the lock overlay, or hides it no sooner than 800 ms after it was shown. A show starts
     * a thread that hides it after 800 ms by itself. A hide at or after 800 ms acts at once; an
     * earlier hide sleeps for the remainder, so a hide 300 ms after the show waits 500 ms. Each
     * hide also triggers CommonUtils.updateController.
     */
    public static void lockScreenJustForMoment(boolean pIsVisible) {
        Logger.logWarning(LOG_TAG, "BLE lockScreenJustForMoment() isVisible: " + pIsVisible);


        if (MainActivity.instance == null) {
            return;
        }

        if (screenLocker == null) {
            return;
        }

        Thread rTempThread = null;

        if (pIsVisible) {
            screenLocker.onToggle(pIsVisible, false);
            lockScreenTimeMillis = System.currentTimeMillis();

            // A repeated show while a hide thread is pending only refreshes the timestamp and the
            // overlay, and returns before starting another thread.
            if (isLockScreenHold) {
                return;
            }

            rTempThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    isLockScreenHold = true;
                    // The loop runs its body once: the hold flag is cleared after the sleep, so
                    // the next pass breaks.
                    while (true) {
                        if (isLockScreenHold) {

                            try {
                                Thread.sleep(800);
                                isLockScreenHold = false;
                                screenLocker.onToggle(false, true);

                                if (CommonUtils.updateController != null) {
                                    CommonUtils.updateController.onUpdate();
                                }
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                            continue;
                        } else {
                            break;
                        }
                    }
                }
            });
        } else {
            long dt = System.currentTimeMillis() - lockScreenTimeMillis;

            if (dt >= 800) {
                isLockScreenHold = false;
                screenLocker.onToggle(false, true);

                UpdateCallback callback = CommonUtils.updateController;
                if (callback != null) {
                    callback.onUpdate();
                }
                return;
            }
            final long elapsedSinceShow = dt;
            rTempThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    long timeDelay = 800;
                    try {
                        Thread.sleep(timeDelay - elapsedSinceShow);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    isLockScreenHold = false;
                    screenLocker.onToggle(false, true);

                    UpdateCallback callback = CommonUtils.updateController;
                    if (callback != null) {
                        callback.onUpdate();
                    }
                }
            });
        }
        // Every path that gets here has assigned a thread; the paths without one have returned
        // above.
        rTempThread.start();
    }

    /**
     * Only ACL connect and disconnect actions are registered, which drive isAclConnected and
     * pair-mode cancellation in onBroadcastReceive.
     */
    private static IntentFilter createIntentFilter() {
        IntentFilter rIntentFilter = new IntentFilter();
        rIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        rIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        return rIntentFilter;
    }

    /**
     * Turns the adapter off and on again, then runs fullReset. The calling thread is blocked: up
     * to 51 polls of 100 ms waiting for off, 500 ms of pause and up to 101 polls waiting for on,
     * about 15.7 s in all. Calls within 60 s of the last one return at once, as do calls made
     * while a cycle is running.
     */
    public static void offOnBTInThisThread() {
        Logger.logInfo(LOG_TAG, "BLE === offOnBTInThisThread() ===");
        long tCurr = System.currentTimeMillis();
        // The timestamp is stored before the in-progress check, so a call rejected as in-progress
        // still delays the next allowed cycle by 60 s.
        if (tCurr - lastOffOnTimeMillis < 60000L) {
            Logger.logInfo(LOG_TAG, "BLE === offOnBTInThisThread() too often, return");
            return;
        }
        lastOffOnTimeMillis = tCurr;
        DebugLog.log("offOnBTInThisThread(), " + System.currentTimeMillis());
        if (isOffOnInProgress) {
            DebugLog.log("isOffOnInProgress in isOffOnInProgressoffOnBTInThisThread() - return, " + System.currentTimeMillis());
            return;
        }
        isOffOnInProgress = true;
        try {
            if (initContext == null) {
                // If both contexts are null the lookup throws; the catch swallows it, and the
                // static adapter from earlier, if any, is used below.
                initContext = appContext;
            }
            bluetoothManager = (BluetoothManager) initContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                isOffOnInProgress = false;
                return;
            }
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                isOffOnInProgress = false;
                return;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        try {
            if (bluetoothAdapter == null) {
                isOffOnInProgress = false;
                return;
            }
            Logger.logInfo(LOG_TAG, "BLE offOnBTInThisThread() mBluetoothAdapter. disable() status:" + bluetoothAdapter.disable());
            int waitCount = 0;
            while (true) {
                Thread.sleep(100L);
                if (!bluetoothAdapter.isEnabled()) {
                    break;
                }
                if (waitCount++ >= 50) {
                    break;
                }
            }
            Logger.logInfo(LOG_TAG, "BLE offOnBTInThisThread() mBluetoothAdapter is disabled");
            Thread.sleep(500L);
            Logger.logInfo(LOG_TAG, "BLE offOnBTInThisThread() mBluetoothAdapter. enable() status:" + bluetoothAdapter.enable());
            waitCount = 0;
            while (true) {
                Thread.sleep(100L);
                if (bluetoothAdapter.isEnabled()) {
                    break;
                }
                if (waitCount++ >= 100) {
                    break;
                }
            }
            if (!bluetoothAdapter.isEnabled()) {
                Logger.logInfo(LOG_TAG, "BLE offOnBTInThisThread() mBluetoothAdapter check if enabled TIMEOUT !!!");
                DebugLog.log("TIMEOUT !!! in offOnBTInThisThread(), " + System.currentTimeMillis());
            } else {
                Logger.logInfo(LOG_TAG, "BLE offOnBTInThisThread() mBluetoothAdapter is enabled");
            }
            // fullReset runs even when the enable wait timed out, so flags and the queue are
            // cleared in either case.
            fullReset();
        } catch (Exception ee) {
            ee.printStackTrace();
            Logger.logInfo(LOG_TAG, "offOnBTInThisThread() EXCEPTION:" + ee.toString());
        }
        // fullReset has already cleared this flag; the line also covers the exception path.
        isOffOnInProgress = false;
    }

    /**
     * Stops advertising and closes the GATT server, dropping the advertiser, its callback and the
     * server. It clears the connection and timer flags but not isBleCommandStarted or the queue,
     * which fullReset handles. Since isAdvertisingTimeoutRunning is cleared, the next
     * startTimerBLEAdvertising starts a new timer thread rather than restarting the count.
     */
    public static void resetBLE() {
        Logger.logInfo(LOG_TAG, "resetBLE()");
        isAdvertisingTimeoutRunning = false;
        isGattConnected = false;

        try {
            if (advertiser != null) {
                if (advertiseCallback != null) {
                    // Stopping needs the same callback instance used at start, so the callback is
                    // nulled only after this call.
                    advertiser.stopAdvertising(advertiseCallback);
                }
            }

            advertiser = null;


            advertiseCallback = null;
        } catch (Exception eee) {
            eee.printStackTrace();
        }


        try {

            if (gattServer != null) {

                Logger.logInfo(LOG_TAG, "resetBLE() mGattServer.getServices().size():" + gattServer.getServices().size());

                // Services are cleared before close, so the next initBleService starts with an
                // empty server.
                gattServer.clearServices();

                gattServer.close();
                gattServer = null;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            Logger.logInfo(LOG_TAG, "resetBLE() EXCEPTION:" + ee.toString());
        }

        if (stateListener != null) {
            stateListener.onFinished();
        }
    }

    /**
     * Records a pairing reported by the peer. The first four central ID bytes become a big-endian
     * int, so 12 34 56 78 gives 0x12345678, and that int is moved or added to the front of the
     * recent-ID list. The full pairing record is then written for the active vehicle and settings
     * are saved. pCentralID needs at least 4 bytes; with fewer, the outer catch logs and nothing
     * is saved.
     */
    static void saveSNAndNameAndID(Context context, byte[] pCentralID, String pDeviceName, BluetoothDevice device, String pIDBond) {
        try {
            // The masks stop sign extension: a byte of 0x80 shifted into place contributes
            // 0x80000000, not a run of leading ones.
            int centralIdInt = (pCentralID[0] << 24 & 0xFF000000) + (pCentralID[1] << 16 & 0xFF0000) + (pCentralID[2] << 8 & 0xFF00) + (pCentralID[3] & 0xFF);
            Logger.logInfo(LOG_TAG, "BLE saveSNAndNameAndID(): 0x" + String.format("%08x", Integer.valueOf(centralIdInt)) + ",   " + pDeviceName + ",  " + pIDBond);

            int idxFound = -1;
            if (savedCentralIds.size() > 0) {
                int idx = 0;
                for (Integer savedId : savedCentralIds) {
                    if (centralIdInt == savedId.intValue()) {
                        idxFound = idx;
                        break;
                    }
                    idx++;
                }
            }

            // most recent entry goes to the front of the list
            if (idxFound >= 0) {
                savedCentralIds.removeElementAt(idxFound);
                savedCentralIds.insertElementAt(centralIdInt, 0);
                savedCentralNames.removeElementAt(idxFound);
                savedCentralNames.insertElementAt(deviceName, 0);
            } else {
                savedCentralIds.insertElementAt(centralIdInt, 0);
                savedCentralIds.removeElementAt(savedCentralIds.size() - 1);
                if (deviceName != null) {
                    savedCentralNames.insertElementAt(deviceName, 0);
                } else {
                    savedCentralNames.insertElementAt("---", 0);
                }
                savedCentralNames.removeElementAt(savedCentralNames.size() - 1);
            }

            try {
                if (initContext == null) {
                    initContext = MainActivity.instance;
                }
                // getActiveVehicle() returning null throws inside this try. No paired record is
                // written, but settingsSave below still runs.
                if (initContext != null) {
                    String strAddress = device.getAddress();
                    saveValuesToPairedDevices(initContext, pCentralID, deviceName, strAddress, MainActivity.getActiveVehicle().vehicleName, MainActivity.getActiveVehicle().plateNumber, pIDBond);
                } else {
                    Logger.logInfo(LOG_TAG, "onCharacteristicWriteRequest() contextFromInit == null");
                }
            } catch (Exception ee) {
                ee.printStackTrace();
                Logger.logInfo(LOG_TAG, "onCharacteristicWriteRequest() Exception:" + ee.toString());
            }
            // Settings are saved even when writing the paired record failed above.
            CommonUtils.saveSettings(context);
        } catch (Exception ee) {
            ee.printStackTrace();
            Logger.logInfo(LOG_TAG, "saveSNAndNameAndID() exception:" + ee.toString());
        }
    }

    /**
     * Persists settings, and when the active vehicle has joker enabled or any record, it schedules
     * the wake-up alarm 6 s out and the background job. It then refreshes the notification. The
     * arguments are only logged; the flags are re-read from the records. Nothing runs below
     * Lollipop or without MainActivity.instance.
     */
    public static void saveFlagsAndUpdateBackgroundTask(boolean pIsJoker, boolean pIsBLEArmDisarm) {
        Logger.logInfo(LOG_TAG, "BLE saveFlagsAndUpdateBackgroundTask() joker:" + pIsJoker + "   BLEArmDisarm:" + pIsBLEArmDisarm);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Logger.logInfo(LOG_TAG, "---saveFlagsAndUpdateBackgroundTask() - not supported API ...");
            return;
        }
        try {
            if (MainActivity.instance != null) {
                CommonUtils.saveSettings(MainActivity.instance);
                boolean isJoker = isJokerEnabled();
                boolean isRegistered = isVehicleRegistered();
                if (isJoker || isRegistered) {
                    // 101 is passed when joker is enabled and 102 otherwise.
                    setAlarm(MainActivity.instance, 6000L, true, isJoker ? 101 : 102);
                    BleUtil.scheduleJob(MainActivity.instance);
                }
                updateBLENotification(MainActivity.instance);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Replaces the pairing record for this central ID and for the active vehicle with one new
     * record. Every existing record that shares the central ID or belongs to the active vehicle is
     * removed first. The new record is appended only when fewer than 10 remain; after that,
     * settings are saved, the listener gets onChanged(1) and the bonded sound plays, whether or
     * not it was added.
     */
    static void saveValuesToPairedDevices(Context context, byte[] pDSCentralID, String deviceName, String pID, String pVehicleName, String pVehicleNumber, String pIDBond) {
        try {
            String strCentralID = "";
            for (int i = 0; i < pDSCentralID.length; i++) {
                // %02X on a Byte prints its unsigned value, so the bytes 0x0A and (byte) 0xFF give
                // "0AFF".
                strCentralID += String.format("%02X", pDSCentralID[i]);
            }

            Logger.logInfo(LOG_TAG, "BLE savePairedVehicleBLEDevice() centralID: 0x" + strCentralID + "   " + deviceName + "   " + pID + "   " + pVehicleName + "   " + CommonUtils.activeVehicleId + "   strBondID:" + pIDBond);

            int idxToRemove = -1;
            int currentSize = MainActivity.bleDevices.size();
            if (currentSize > 0) {
                // Each pass removes at most one match and the outer loop runs once per original
                // record, so all matches go. Example: with 3 records of which two match, passes
                // one and two remove them and pass three finds none.
                for (int j = 0; j < currentSize; j++) {
                    idxToRemove = -1;

                    if (MainActivity.bleDevices.size() > 0) {
                        int idx = 0;
                        for (PairedVehicle vehicle : MainActivity.bleDevices) {
                            if (vehicle.centralId.equalsIgnoreCase(strCentralID) || vehicle.vehicleId.equalsIgnoreCase(CommonUtils.activeVehicleId)) {
                                idxToRemove = idx;
                                break;
                            }
                            idx++;
                        }

                        if (idxToRemove >= 0) {
                            PairedVehicle vehicle = MainActivity.bleDevices.get(idxToRemove);
                            MainActivity.bleDevices.remove(idxToRemove);
                        }
                    }
                }
            }

            PairedVehicle newVehicle = new PairedVehicle();
            if (deviceName == null) {
                deviceName = "---";
            }
            newVehicle.bleName = deviceName;
            newVehicle.centralId = strCentralID;
            newVehicle.bleAddress = pID;
            newVehicle.vehicleId = CommonUtils.activeVehicleId;
            newVehicle.vehicleName = pVehicleName;
            newVehicle.bondId = pIDBond;
            newVehicle.isBleArmDisarmEnabled = true;

            // With 10 records left after removal, the new pairing is not stored, although the
            // save, the listener calls and the sound still happen.
            if (MainActivity.bleDevices.size() < 10) {
                Logger.logInfo(LOG_TAG, "BLE savePairedVehicleBLEDevice() add BLE device to vPairedBLEDevices");
                MainActivity.bleDevices.add(newVehicle);
            }

            CommonUtils.saveSettings(context);

            if (stateListener != null) {
                stateListener.onFinished();
                stateListener.onChanged(1);
            }

            CommonUtils.playBonded(MainActivity.instance);

        } catch (Exception ee) {
            ee.printStackTrace();
            Logger.logInfo(LOG_TAG, "savePairedVehicleBLEDevice() exception:" + ee.toString());
        }
    }

    /**
     * Sends one notification to the connected peer. Packet 0 carries bleCommand: in bond mode as
     * plain text 1 s later, otherwise with bytes patched by prefix and the app version added.
     * Later packets carry a 20-dash filler. packetNumber is incremented after each attempt, so
     * callers set it to 0 before sending a new command.
     */
    static void sendBLEPacket(final BluetoothDevice device) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }

        if (device == null) {
            return;
        }

        try {

            // The battery level goes into the last two characters of bleCommand before any branch,
            // including filler and bond packets.
            updateBatteryInCommand(initContext);

            Logger.logInfo(LOG_TAG, "BLE sendBLEPacket() packetNr:" + packetNumber + "  to device: " + getDeviceAlias(device));

            // A second enable-notifications write from the peer reaches this branch and gets
            // filler, unless a caller has reset packetNumber.
            if (packetNumber != 0) { // follow-up packet
                Logger.logInfo(LOG_TAG, "sendBLEPacket() default:" + "--------------------");
                try {
                    BleController.bleCharacteristic.setValue("--------------------".getBytes());
                    BleController.gattServer.notifyCharacteristicChanged(device, BleController.bleCharacteristic, false);
                } catch (Exception eee) {
                    eee.printStackTrace();
                }
            } else if (isBondCommand) {

                // The name read is issued only when bond-mode service discovery has found the name
                // characteristic and the client connection exists.
                if (nameCharacteristic != null && clientGatt != null) {
                    boolean readNameStatus = clientGatt.readCharacteristic(nameCharacteristic);
                    Logger.logInfo(LOG_TAG, "sendBLEPacket() isBondCommand readNameStatus:" + readNameStatus);
                }

                // The bond command is sent on its own thread 1 s after the name read was issued.
                // bleCommand is read when that thread runs, so a change made within that second is
                // what gets sent.
                Thread t = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {

                            Thread.sleep(1000);
                            Logger.logInfo(LOG_TAG, "sendBLEPacket() isBondCommand strBLECommand:" + bleCommand);
                            boolean errStatus1 = BleController.bleCharacteristic.setValue(bleCommand.getBytes());
                            boolean errStatus2 = BleController.gattServer.notifyCharacteristicChanged(device, BleController.bleCharacteristic, false);

                            // connectCount is zeroed even when a status check below fails.
                            connectCount = 0;

                            if (!errStatus1 || !errStatus2) {
                                Logger.logInfo(LOG_TAG, "ERROR - sendBLEPacket() isBondCommand strBLECommand:" + bleCommand + ", status1:" + errStatus1 + ", status2" + errStatus2);
                                DebugLog.log("error-sendBLEPacket(), " + System.currentTimeMillis() + ", strBLECommand:" + bleCommand + ", status1:" + errStatus1 + ", status2" + errStatus2);
                            }
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                });
                t.start();
            } else {
                Logger.logInfo(LOG_TAG, "sendBLEPacket() strBLECommand:" + bleCommand);
                try {
                    if (BleController.bleCharacteristic != null && BleController.gattServer != null && device != null) {
                        byte[] bytes = bleCommand.getBytes();

                        // A "C0" prefix runs fullReset first, which clears the busy and bond flags
                        // and the queue and tears down advertising and the server.
                        if (bleCommand.startsWith("C0")) {
                            fullReset();
                        }

                        // Positions 10 to 12 carry flag characters. If index 11 is '1', index 10
                        // becomes '0' and index 11 the raw value 1; otherwise, if index 12 is '1',
                        // index 11 becomes raw 2. Later the version overwrites 12 and 13.
                        if (bleCommand.startsWith("C6")) {
                            if (bytes[11] == '1') {
                                bytes[10] = '0';
                                bytes[11] = 1;
                            } else if (bytes[12] == '1') {
                                bytes[10] = '0';
                                bytes[11] = 2;
                            }
                        } else if (bleCommand.startsWith("CA")) {
                            if (bytes[11] == '1') {
                                bytes[10] = '0';
                                bytes[11] = 1;
                            } else if (bytes[12] == '1') {
                                bytes[10] = '0';
                                bytes[11] = 2;
                            }
                            bytes[14] = 0;
                            bytes[15] = 0;
                        } else if (bleCommand.startsWith("05")) {
                            bytes[10] = (byte) commandParamHigh;
                            bytes[11] = (byte) commandParamLow;
                        } else if (bleCommand.startsWith("C5") || bleCommand.startsWith("C1") || bleCommand.startsWith("C7")
                                || bleCommand.startsWith("ra") || bleCommand.startsWith("C4")) {
                            // These prefixes refresh the in-range state, which updateInRangeStatus
                            // recomputes from whether the vehicle is connected.
                            updateInRangeStatus(true);
                        } else if (bleCommand.startsWith("CB")) {
                            updateInRangeStatus(false);
                        }


                        // app version packed into bytes 12 and 13
                        String strVersion = CommonUtils.getAppVersionName(initContext);
                        if (strVersion != null) {
                            try {
                                if (strVersion.length() > 0) {
                                    String[] arrVersionStr = strVersion.split("\\.");
                                    int major = Integer.parseInt(arrVersionStr[0]);
                                    int minor = Integer.parseInt(arrVersionStr[1]);
                                    int patch = Integer.parseInt(arrVersionStr[2]);

                                    // The major version sits in the high nibble and the minor in
                                    // the low one, each cut to 4 bits, and the patch number takes
                                    // a whole byte. Version "2.3.17" gives byte 12 = 0x23 and byte
                                    // 13 = 0x11. A version with fewer than three numeric parts
                                    // throws, and bytes 12 and 13 keep their text.
                                    bytes[12] = (byte) (0x0F & minor | major << 4 & 0xF0);
                                    bytes[13] = (byte) (patch & 0xFF);
                                }
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }

                        String strBytesStr = "";
                        for (byte b : bytes) {
                            strBytesStr += String.format("%02X ", b);
                        }
                        Logger.logInfo(LOG_TAG, "sendBLEPacket() bytes (hex):" + strBytesStr);

                        // The value is sent as a notification with no confirmation. Only success
                        // on both calls zeroes connectCount, which feeds the adapter-cycle
                        // decision on disconnect.
                        boolean errStatus1 = BleController.bleCharacteristic.setValue(bytes);
                        boolean errStatus2 = BleController.gattServer.notifyCharacteristicChanged(device, BleController.bleCharacteristic, false);


                        if (errStatus1 && errStatus2) {
                            connectCount = 0;
                            DebugLog.log("sendBLEPacket(), " + System.currentTimeMillis() + ", strBLECommand:" + bleCommand);
                        } else {
                            DebugLog.log("error-sendBLEPacket(), " + System.currentTimeMillis() + ", strBLECommand:" + bleCommand + ", status1:" + errStatus1 + ", status2" + errStatus2);
                        }
                    }
                    else {
                        Logger.logInfo(LOG_TAG, "sendBLEPacket() not send, null !!! ");
                        if (BleController.bleCharacteristic == null) {
                            Logger.logInfo(LOG_TAG, "sendBLEPacket() mBLETytanCharacteristic == null");
                        }
                        if (BleController.gattServer == null) {
                            Logger.logInfo(LOG_TAG, "sendBLEPacket() mGattServer == null");
                        }
                        if (BleController.bleCharacteristic != null && BleController.gattServer != null) {
                            if (device == null) {
                                Logger.logInfo(LOG_TAG, "sendBLEPacket() device == null");
                            }
                            DebugLog.log("error-sendBLEPacket(), " + System.currentTimeMillis() + ", some null");
                            if (BleController.bleCharacteristic == null) {
                                DebugLog.log("error-sendBLEPacket(), " + System.currentTimeMillis() + ", mBLETytanCharacteristic == null");
                            }
                            if (BleController.gattServer == null) {
                                DebugLog.log("error-sendBLEPacket(), " + System.currentTimeMillis() + ", mGattServer == null");
                            }
                            if (device == null) {
                                DebugLog.log("error-sendBLEPacket(), " + System.currentTimeMillis() + ", device == null");
                            }

                            fullReset();
                        } else {
                            // With the characteristic or server missing, initBleService builds a
                            // new server, which starts a fresh service add and advertising cycle
                            // instead of this send.
                            Logger.logInfo(LOG_TAG, "sendBLEPacket() mGattServer == null ------------ CALL initBLEService()");
                            initBleService(initContext);
                        }
                    }
                }
                catch (Exception ee) {
                    ee.printStackTrace();
                }
            }

            // The count also advances when the inner send threw, so a retry sends filler unless
            // packetNumber is reset.
            packetNumber++;
        } catch (Exception ee) {
            ee.printStackTrace();
            Logger.logInfo(LOG_TAG, "BLE sendBLEPacket() Exception:" + ee.toString());
        }
    }

    /**
     * Starts a command at once when the link is idle; otherwise it holds at most one queued
     * command. Three busy calls in a row force fullReset and return false. Example while busy: the
     * first call queues (count 1), the second is refused because the queue is full (count 2), the
     * third resets (count 3). The queued entry stores the active vehicle's central ID looked up
     * now, not pDSCentralID, and true is returned even if the start fails later.
     */
    public static boolean sendBLEQueue(Context context, byte[] pDSCentralID, String strCommand, boolean pIsBondCommand) {
        Logger.logInfo(LOG_TAG, "BLE sendBLEQueue()");
        if (isBleCommandStarted) {
            Logger.logInfo(LOG_TAG, "!!! BLE sendBLEQueue() ----- isBLECommandStarted TRUE");
            // The count is zeroed only by an idle call, so once it reaches 3 each further busy
            // call resets again.
            if (++queueBusyCount >= 3) {
                Logger.logInfo(LOG_TAG, "!!! BLE sendBLEQueue() ----- commandStartedTimeoutCnt, fullReset -----");
                fullReset();
                return false;
            }
            if (commandQueue.size() > 0) {
                Logger.logInfo(LOG_TAG, " !!!!!! BLE sendBLEQueue() - cancel send command, isBLECommandStarted = true, vCommandsQueue.size() > 0 !!!!!!");
                DebugLog.log("sendBLEQueue(), " + System.currentTimeMillis() + ", cancel send command: isBLECommandStarted = true and vCommandsQueue.size() > 0");
                return false;
            }
            Vector<String> vCommand = new Vector<>();
            vCommand.add(strCommand);
            vCommand.add(pIsBondCommand ? "1" : "0");
            vCommand.add("" + getCentralIDForVehicleID(CommonUtils.activeVehicleId));
            commandQueue.add(vCommand);
            return true;
        }
        queueBusyCount = 0;
        // bleCommand is set before advertising starts so that sendBLEPacket, triggered on
        // connection, sends this command.
        bleCommand = strCommand;
        isBleCommandStarted = true;
        startBLECommunication(context, pDSCentralID, pIsBondCommand);
        return true;
    }

    /**
     * Starts a bond command for the vehicle. Eight zero bytes stand in when no central ID is
     * stored; startBLECommunication zeroes the ID for bond commands in any case.
     */
    public static void sendBLE_Bond(Context context, String strClickedVehicleID) {
        Logger.logInfo(LOG_TAG, "BLE sendBLE_Bond()");
        byte[] centralID = hexToBytes(getCentralIDForVehicleID(strClickedVehicleID));
        if (centralID == null) {
            centralID = new byte[8];
            for (int i = 0; i < 8; i++) {
                centralID[i] = 0;
            }
        }
        sendBLEQueue(context, centralID, STR_CMD_BOND, true);
    }

    /**
     * Periodic work for the active vehicle. It returns early, in order: on that device model with
     * the adapter off, with no active vehicle, during a bond, within 2999 ms of the last tick,
     * during an adapter cycle and in pair mode. A command still running counts toward a forced
     * reset. Otherwise it refreshes init and sends either joker or range.
     */
    public static void backgroundTask(Context context) {
        Logger.logInfo(LOG_TAG, "=== BLE background_task()");

        if (isHuaweiDevice()) {
            if (isBTAdapterOn(context) == false) {
                Logger.logInfo(LOG_TAG, "=== BLE background_task() Huawei_P9Lite, isBTAdapterOn = false, return");

                return;
            }
        }

        if (hasActiveVehicle(context) == false) {
            Logger.logInfo(LOG_TAG, "=== BLE background_task() active vehicle missing, return");
            DebugLog.log("active vehicle missing, " + System.currentTimeMillis());
            return;
        }

        if (isBondCommand) {

            Logger.logInfo(LOG_TAG, "=== BLE background_task() isBondCommand in background task, return");
            DebugLog.log("isBondCommand in background task, " + System.currentTimeMillis());
            return;
        }

        // appContext is updated only after the first three checks pass.
        appContext = context;
        long tLastMillis = System.currentTimeMillis();
        long dt = tLastMillis - lastBackgroundTaskTimeMillis;
        if (dt < 2999) {
            Logger.logInfo(LOG_TAG, "=== BLE background_task() backgroundTaskCallTimeLast < JOKER_THREAD_PERIOD_MS, return");
            return;
        }

        lastBackgroundTaskTimeMillis = tLastMillis;

        DebugLog.log("background_task, " + (backgroundTaskCount++) + ", " + System.currentTimeMillis());

        if (isOffOnInProgress) {

            DebugLog.log("isOffOnInProgress - return, " + (backgroundTaskCount++) + ", " + System.currentTimeMillis());

            return;
        }

        if (isBlePairMode) {
            Logger.logInfo(LOG_TAG, "BLE background_task() isBLEInPairMode - return");
            DebugLog.log("BLE background_task() isBLEInPairMode - return");
            return;
        }

        try {

            if (isBleCommandStarted) {

                Logger.logInfo(LOG_TAG, "BLE background_task() isBLECommandStarted==true, return");
                DebugLog.log("isBLECommandStarted in background_task, " + System.currentTimeMillis());

                // Ticks are at least about 3 s apart, so the third consecutive busy tick, which
                // forces fullReset, comes at least about 6 s after the first one.
                commandStartedTimeoutCount++;

                if (commandStartedTimeoutCount >= 3) {
                    commandStartedTimeoutCount = 0;
                    fullReset();
                }

                return;
            }

            commandStartedTimeoutCount = 0;

            init(context);

            if (MainActivity.getActiveVehicle() == null) {
                DebugLog.log("BLE background_task()      vehicle == null");
                return;
            }

            // Joker is sent only when the function and joker flags are on and manual confirm is
            // off, and either motion gating is off or motion was seen within sampleDelay seconds.
            // Example: with sampleDelay 10, motion 4 s ago sends joker, while 15 s ago falls
            // through to range.
            if (jokerTriggered) {
                boolean isJokerFunction = isJokerFunctionEnabled();
                boolean isJoker = isJokerEnabled();
                boolean isJokerMoving = isJokerMovingEnabled();
                boolean isConfirmed = isJokerManConfirmEnabled();

                if (isJokerFunction && isJoker && isConfirmed == false) {
                    if (isJokerMoving == false) {
                        sendBLE_Joker_InBackground(context, CommonUtils.activeVehicleId);
                        return;
                    }

                    long timeSinceLastMoving = System.currentTimeMillis() - BLEJokerMovingService.lastMotionTime;
                    if (timeSinceLastMoving < BLEJokerMovingService.sampleDelay * 1000) {
                        sendBLE_Joker_InBackground(context, CommonUtils.activeVehicleId);
                        return;
                    }
                }

                sendBLE_Range(context, CommonUtils.activeVehicleId);

            } else {
                if (rangeEnabled == false) {
                    return;
                }

                sendBLE_Range(context, CommonUtils.activeVehicleId);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            Logger.logInfo(LOG_TAG, "background_task Exception 1: " + ee.toString());
            DebugLog.log("BLE background_task() Exception 1: " + ee.toString());
        }
    }

    /**
     * Sends the joker command at once when the vehicle is connected and the server is ready;
     * otherwise it starts the persistent connection (the "C4" command), which queues and
     * advertises. It does nothing when the vehicle has no central ID.
     */
    public static void sendBLE_Joker(Context context, String strClickedVehicleID) {
        Logger.logInfo(LOG_TAG, "BLE sendBLE_Joker() vehicleID:" + strClickedVehicleID);

        String strCentIDHex = getCentralIDForVehicleID(strClickedVehicleID);
        if (strCentIDHex == null) {
            return;
        }

        hexToBytes(strCentIDHex);
        BluetoothDevice device = BleController.findConnectedDevice(strClickedVehicleID);
        if (device != null && BleController.bleCharacteristic != null && BleController.gattServer != null) {
            Logger.logInfo(LOG_TAG, "BLE sendBLE_Joker() device != null device alias:" + getDeviceAlias(device) + "  address:" + device.getAddress());
            bleCommand = STR_CMD_JOKER;
            packetNumber = 0;
            sendBLEPacket(device);
        } else {
            sendBLE_PersistConn_Start(context, strClickedVehicleID);
        }
    }

    /**
     * Handles the receiver's broadcasts. On an ACL disconnect in pair mode it cancels the bond
     * state and reports onChanged(4). Any ACL disconnect unregisters the receiver, so later events
     * need another registerBluetoothReceiver, which startBLECommunication does.
     */
    static void onBroadcastReceive(Context context, Intent intent) {
        Logger.logInfo(LOG_TAG, "= = = = = BLE broadcast_onReceive() = = = = = ");
        try {
            String action = intent.getAction();
            Logger.logInfo(LOG_TAG, "BLE broadcast_onReceive() action:" + action);

            if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                Logger.logInfo(LOG_TAG, "BLE broadcast_onReceive() strName:" + intent.getExtras().getString(BluetoothDevice.EXTRA_NAME));
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {

            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                if (isBlePairMode) {
                    isAclConnected = true;
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                isAclConnected = false;
                if (isBlePairMode) {

                    Logger.logInfo(LOG_TAG, "BLE broadcast_onReceive()  CALL cancelBond()");
                    cancelBond();
                    try {
                        BluetoothDevice device = (BluetoothDevice) intent.getExtras().get(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            Logger.logWarning(LOG_TAG, "BLE broadcast_onReceive() ACTION_ACL_DISCONNECTED device name: " + device.getName() + "   address:" + device.getAddress());
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                        Logger.logWarning(LOG_TAG, "BLE broadcast_onReceive() ACTION_ACL_DISCONNECTED Exception: " + ee);
                    }

                    if (stateListener != null) {
                        stateListener.onFinished();

                        Logger.logInfo(LOG_TAG, "BLE broadcast_onReceive() ACTION_ACL_DISCONNECTED TODO: call blePairFinish(BLE_BOND_STATUS_ERROR)");
                        stateListener.onChanged(4);
                    }
                }
                unregisterBluetoothReceiver();
            }

        } catch (Exception ef) {
            ef.printStackTrace();
        }
    }

    /**
     * Background joker send. When hasActiveVehicle is false (logged in with no active vehicle) it
     * sends the "CB" command to a connected device instead. Otherwise it sends joker if connected
     * and ready, and starts the persistent connection if not. lastJokerSendTimeMillis is updated
     * only after a send or persistent-connection call in the first branch or a direct send in the
     * second.
     */
    public static void sendBLE_Joker_InBackground(Context context, String strClickedVehicleID) {


        Logger.logInfo(LOG_TAG, "BLE sendBLE_Joker_InBackground() vehicleID:" + strClickedVehicleID);
        DebugLog.log("BLE sendBLE_Joker_InBackground()");
        String strCentIDHex = getCentralIDForVehicleID(strClickedVehicleID);
        if (strCentIDHex == null) {
            return;
        }

        hexToBytes(strCentIDHex);

        if (hasActiveVehicle(initContext) == false) {

            BluetoothDevice device = BleController.findConnectedDevice(strClickedVehicleID);
            if (device == null) {
                return;
            }

            bleCommand = "CB        ----------";
            packetNumber = 0;
            sendBLEPacket(device);

        } else {
            BluetoothDevice device = BleController.findConnectedDevice(strClickedVehicleID);
            if (device == null || BleController.bleCharacteristic == null || BleController.gattServer == null) {
                sendBLE_PersistConn_Start(context, strClickedVehicleID);
                return;
            }

            Logger.logInfo(LOG_TAG, "BLE sendBLE_Joker_InBackground() ConnectedDevice != null: " + device.getName());

            long tLastMillis = System.currentTimeMillis();
            long dt = tLastMillis - lastJokerSendTimeMillis;
            // On the model matched by isMotorolaXT1572 only, a send within 500 ms of the previous
            // one is skipped.
            if (dt < 500 && isMotorolaXT1572()) {
                return;
            }

            bleCommand = STR_CMD_JOKER;
            packetNumber = 0;
            sendBLEPacket(device);
        }
        lastJokerSendTimeMillis = System.currentTimeMillis();
    }

    /**
     * Leaves pair mode and bond mode. It does not stop advertising or close the server.
     */
    public static void cancelBond() {
        Logger.logInfo(LOG_TAG, "BLE cancelBond()");
        isBlePairMode = false;
        isBondCommand = false;
    }

    /**
     * Sends "CA        0-1-------" if the vehicle is connected, and otherwise starts the
     * persistent connection. sendBLEPacket patches bytes 10 and 11 to '0' and raw 2. Readiness of
     * the characteristic and server is not checked here; when they are missing, sendBLEPacket
     * rebuilds them.
     */
    public static void sendBleCommandCa0m1(Context context, String strClickedVehicleID) {
        String strCentIDHex = getCentralIDForVehicleID(strClickedVehicleID);
        if (strCentIDHex == null) {
            return;
        }

        hexToBytes(strCentIDHex);
        BluetoothDevice device = BleController.findConnectedDevice(strClickedVehicleID);
        if (device != null) {

            bleCommand = "CA        0-1-------";

            packetNumber = 0;

            sendBLEPacket(device);

        } else {
            sendBLE_PersistConn_Start(context, strClickedVehicleID);
        }
    }

    /**
     * Returns false after asking the user to enable Bluetooth (request code 121), which needs
     * MainActivity.instance. Without that activity, or after an exception, it returns true even if
     * the adapter is off.
     */
    public static boolean checkBTAdapterOn(Context context) {
        try {
            if (bluetoothAdapter == null) {
                bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
            }

            if (!bluetoothAdapter.isEnabled() && MainActivity.instance != null) {
                bluetoothManager = (BluetoothManager) MainActivity.instance.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                MainActivity.instance.startActivityForResult(enableIntent, 121);
                return false;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            Logger.logInfo(LOG_TAG, "BLE checkBTAdapterOn() Exception: " + ee.toString());
        }
        return true;
    }

    /**
     * Starts or refreshes the link with the "C4" command. If the vehicle is connected and ready it
     * is sent at once; otherwise it is queued with the vehicle's central ID, which begins
     * advertising. After the peer enables notifications, gattServer_onDescriptorWriteRequest may
     * follow it with joker.
     */
    public static void sendBLE_PersistConn_Start(Context context, String strClickedVehicleID) {
        Logger.logInfo(LOG_TAG, "BLE sendBLE_PersistConn_Start()");
        String strCentIDHex = getCentralIDForVehicleID(strClickedVehicleID);
        if (strCentIDHex == null) {
            return;
        }

        byte[] centralID = BleController.hexToBytes(strCentIDHex);

        BluetoothDevice device = BleController.findConnectedDevice(strClickedVehicleID);
        if (device != null && BleController.bleCharacteristic != null && BleController.gattServer != null) {

            bleCommand = "C4        ----------";

            packetNumber = 0;
            sendBLEPacket(device);

        } else {

            sendBLEQueue(context, centralID, "C4        ----------", false);
        }
    }

    public static void destroy() {
        Logger.logInfo(LOG_TAG, "BLE destroy()");
        unregisterBluetoothReceiver();
    }

    /**
     * Sends the "CB" command to a connected vehicle, then cancels the connection and closes the
     * server at once. The notification is handed to the stack just before close.
     */
    public static void sendBLE_PersistConn_Stop(Context context, String strClickedVehicleID) {
        Logger.logInfo(LOG_TAG, "BLE sendBLE_PersistConn_Stop()");
        String strCentIDHex = getCentralIDForVehicleID(strClickedVehicleID);
        if (strCentIDHex == null) {
            return;
        }

        hexToBytes(strCentIDHex);
        BluetoothDevice device = BleController.findConnectedDevice(strClickedVehicleID);
        if (device != null) {
            bleCommand = "CB        ----------";
            packetNumber = 0;
            sendBLEPacket(device);
        }

        if (gattServer != null) {
            Logger.logInfo(LOG_TAG, "BLE sendBLE_PersistConn_Stop() call mGattServer.close()");
            if (device != null) {
                Logger.logInfo(LOG_TAG, "BLE sendBLE_PersistConn_Stop() call mGattServer.cancelConnection() for " + getDeviceAlias(device));
                gattServer.cancelConnection(device);
            }

            gattServer.clearServices();

            gattServer.close();
            gattServer = null;
        }
    }

    /**
     * Returns to idle: it clears the busy and bond flags and the queue, unregisters the ACL
     * receiver, stops advertising and closes the server. It also zeroes the reset bookkeeping;
     * with lastResetTimeMillis at 0, the next disconnect finds more than 60 s since the last
     * reset.
     */
    public static void fullReset() {
        Logger.logInfo(LOG_TAG, "BLE fullReset()");

        isBleCommandStarted = false;
        isBondCommand = false;

        commandQueue.clear();

        unregisterBluetoothReceiver();

        resetBLE();

        needsFullReset = false;
        connectCount = 0;
        isOffOnInProgress = false;
        lastResetTimeMillis = 0;
    }

    /**
     * Sends the "rawRANGE" command (its "ra" prefix selects the in-range branch of sendBLEPacket)
     * if connected and ready, and otherwise starts the persistent connection.
     */
    public static void sendBLE_Range(Context context, String strClickedVehicleID) {
        Logger.logInfo(LOG_TAG, "BLE sendBLE_Range() vehicleID:" + strClickedVehicleID);
        String strCentIDHex = getCentralIDForVehicleID(strClickedVehicleID);
        if (strCentIDHex == null) {
            return;
        }

        hexToBytes(strCentIDHex);
        BluetoothDevice device = BleController.findConnectedDevice(strClickedVehicleID);
        if (device != null && BleController.bleCharacteristic != null && BleController.gattServer != null) {

            bleCommand = "rawRANGE  ----------";

            packetNumber = 0;
            sendBLEPacket(device);

        } else {
            sendBLE_PersistConn_Start(context, strClickedVehicleID);
        }
    }

    /**
     * Handles peer writes to the command characteristic. "ER:" removes the system bond and reports
     * onChanged(2) before any response is sent. The bytes 01 00 trigger sendBLEPacket. "SN:"
     * carries 8 central ID bytes and a 4-byte bond ID and creates the pairing record. 20-byte
     * texts report RSSI results. On the model matched by isMotorolaXT1572, other writes may
     * trigger a resend.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static void gattServer_onCharacteristicWriteRequest(final BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        DebugLog.log("gattServer_onCharacteristicWriteRequest(), " + System.currentTimeMillis());
        if (value != null && value.length > 0) {
            String strASCII = new String(value);
            Logger.logInfo(LOG_TAG, "BLE gattServer_onCharacteristicWriteRequest()  ASCII:" + strASCII);
            DebugLog.log("BLE gattServer_onCharacteristicWriteRequest() ASCII:" + strASCII);

            if (strASCII.startsWith("ER:")) { // error

                unpairSDDeviceInSystem(device);

                if (stateListener != null) {

                    stateListener.onFinished();

                    stateListener.onChanged(2);
                }
                return;
            }
        }

        if (responseNeeded) {
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
        }
        try {
            // A null value throws here and lands in the outer catch; a value shorter than 3 bytes
            // that is not 01 00 throws on the "SN:" check the same way.
            if (value.length == 2 && value[0] == 0x01 && value[1] == 0x00) {
                sendBLEPacket(device);
            } else if (value[0] == 'S' && value[1] == 'N' && value[2] == ':') {
                // Bytes 3 to 10 form the central ID, printed as 16 lowercase hex digits for the
                // log.
                String strCentralID = String.format("%02x%02x%02x%02x%02x%02x%02x%02x", value[3], value[4], value[5], value[6], value[7], value[8], value[9], value[10]);
                int bondID;
                try {
                    // The bond ID is little-endian in bytes 11 to 14: 78 56 34 12 gives
                    // 0x12345678, stored as "12345678". A write too short to hold it falls back to
                    // 0.
                    bondID = (value[11] & 0xFF) + (value[12] << 8 & 0xFF00) + (value[13] << 16 & 0xFF0000) + (value[14] << 24 & 0xFF000000);
                } catch (Exception e) {
                    e.toString();
                    Logger.logInfo(LOG_TAG, "BLE gattServer_onCharacteristicWriteRequest() get ID bond Exception:" + e.toString());
                    bondID = 0;
                }
                String strID = String.format("%08X", bondID);
                Logger.logInfo(LOG_TAG, "BLE gattServer_onCharacteristicWriteRequest() centralID:0x" + strCentralID + "   IDbond:0x" + strID);

                try {
                    if (initContext != null) {

                        byte[] centralID = new byte[8];
                        for (int i = 0; i < 8; i++) {
                            centralID[i] = value[3 + i];
                        }
                        int idBond = 0;
                        try {
                            idBond = value[11] + ((value[12] & 0xFF) << 8) + ((value[13] & 0xFF) << 16) + ((value[14] & 0xFF) << 24);
                        } catch (Exception ee) {
                            ee.printStackTrace();
                            Logger.logInfo(LOG_TAG, "BLE gattServer_onCharacteristicWriteRequest() get bondID Exception:" + ee.toString());
                        }
                        Logger.logInfo(LOG_TAG, "BLE gattServer_onCharacteristicWriteRequest() bondID:" + idBond);
                        // The record takes strID, the hex text of the bond ID, and the name in
                        // deviceName from the bond-mode name read.
                        saveSNAndNameAndID(initContext, centralID, deviceName, device, strID);

                        if (stateListener != null) {
                            stateListener.onFinished();
                        }
                    } else {
                        Logger.logInfo(LOG_TAG, "BLE gattServer_onCharacteristicWriteRequest() contextFromInit == null");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.logInfo(LOG_TAG, "BLE gattServer_onCharacteristicWriteRequest() get SN Exception:" + ex.toString());
                }
            } else {
                if (value.length == 20) {
                    String strText = new String(value);
                    Logger.logInfo(LOG_TAG, "BLE gattServer_onCharacteristicWriteRequest() str:'" + strText + "', str.length():" + strText.length());
                    if (strText.length() == 20) {
                        // These acknowledgements return before the listener update at the end.
                        if (strText.equalsIgnoreCase("setRSSI OK----------")) {
                            if (MainActivity.instance != null) {
                                MainActivity.instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Context context = initContext;
                                        if (context != null) {
                                            Toast.makeText(context, "set RSSI OK", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                            return;
                        }
                        if (strText.indexOf("RSSI:") >= 0) {
                            // The three characters after "RSSI:" are parsed only as a check;
                            // "RSSI:-67" gives "-67". A non-numeric field skips the listener
                            // update and the toast.
                            String strRSSI = strText.substring(5, 5 + 3);
                            strRSSI = strRSSI.trim();
                            Logger.logInfo(LOG_TAG, "BLE gattServer_onCharacteristicWriteRequest() received RSSI:" + strRSSI);
                            try {
                                Integer.parseInt(strRSSI);

                                if (stateListener != null) {
                                    stateListener.onFinished();
                                }

                                if (MainActivity.instance != null) {
                                    MainActivity.instance.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Context context = initContext;
                                            if (context != null) {
                                                Toast.makeText(context, "get RSSI OK", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            } catch (Exception ee) {
                                ee.printStackTrace();
                                Logger.logInfo(LOG_TAG, "BLE gattServer_onCharacteristicWriteRequest() Exception:" + ee.toString());
                            }
                            return;
                        }
                        // An INFO: message returns before the listener update.
                        if (strText.indexOf("INFO:") >= 0) {
                            int deviceNameLength = value[5];
                            byte[] arrayDeviceName = new byte[deviceNameLength];
                            for (int i = 0; i < deviceNameLength; i++) {
                                arrayDeviceName[i] = value[6 + i];
                            }
                            new String(arrayDeviceName);
                            String strRangeMode = "" + (int) value[6 + deviceNameLength];
                            return;
                        }
                    }
                } else {
                    try {
                        System.currentTimeMillis();

                        // On the model matched by isMotorolaXT1572 with an active vehicle, an OK
                        // acknowledgement triggers the same command again 500 ms later, as a new
                        // packet 0, if the vehicle is still connected.
                        if (isMotorolaXT1572() && hasActiveVehicle(initContext)) {
                            String s = new String(value);

                            if (s.startsWith("rawJOKEROK")) {
                                final String strClickedVehicleID = CommonUtils.activeVehicleId;
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(500);
                                            if (BleController.isDeviceFound(CommonUtils.activeVehicleId)) {
                                                Logger.logInfo(LOG_TAG, "BLE gattServer_onCharacteristicWriteRequest() sendBLEPacket() for motorola XT1572");
                                                bleCommand = STR_CMD_JOKER;
                                                packetNumber = 0;
                                                sendBLEPacket(device);
                                            }
                                        } catch (Exception ee) {
                                            ee.printStackTrace();
                                        }
                                    }
                                });
                                t.start();
                            } else if (s.startsWith("rawRANGEOK")) {
                                final String strClickedVehicleID = CommonUtils.activeVehicleId;
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(500);
                                            if (BleController.isDeviceFound(CommonUtils.activeVehicleId)) {
                                                Logger.logInfo(LOG_TAG, "BLE gattServer_onCharacteristicWriteRequest() sendBLEPacket() for motorola XT1572");
                                                bleCommand = "rawRANGE  ----------";
                                                packetNumber = 0;
                                                sendBLEPacket(device);
                                            }
                                        } catch (Exception ee) {
                                            ee.printStackTrace();
                                        }
                                    }
                                });
                                t.start();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (stateListener != null) {
                    stateListener.onFinished();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logInfo(LOG_TAG, "BLE gattServer_onCharacteristicWriteRequest() at end Exception:" + ex.toString());
        }
    }

    /**
     * Sends "CA        01--------" if connected, and otherwise starts the persistent connection.
     * Index 11 holds '1', so sendBLEPacket writes '0' and raw 1 into bytes 10 and 11 and zeroes 14
     * and 15.
     */
    public static void sendBleCommandCa01(Context context, String strClickedVehicleID) {
        String strCentIDHex = getCentralIDForVehicleID(strClickedVehicleID);
        if (strCentIDHex == null) {
            return;
        }

        hexToBytes(strCentIDHex);
        BluetoothDevice device = BleController.findConnectedDevice(strClickedVehicleID);
        if (device != null) {

            bleCommand = "CA        01--------";
            packetNumber = 0;
            sendBLEPacket(device);

        } else {
            sendBLE_PersistConn_Start(context, strClickedVehicleID);
        }
    }

    /**
     * Handles a connection to the GATT server. In normal mode it ignores devices other than the
     * active vehicle's; in bond mode it ignores devices that are already bonded. It may show the
     * manual-auth alert. In normal mode it then stops advertising and clears the busy flag. It
     * records the connection and, in bond mode, opens a client link back to the peer to read its
     * name.
     */
    static void gattServer_onConnected(BluetoothDevice device, int status, int newState) {
        Logger.logInfo(LOG_TAG, "BLE gattServer_onConnected()");
        DebugLog.log("gattServer_onConnected(), " + System.currentTimeMillis() + ", " + backgroundTaskCount);

        String strDeviceName = null;
        if (device != null) {
            try {
                strDeviceName = getDeviceAlias(device);
            } catch (Exception ef) {
                ef.printStackTrace();
                strDeviceName = null;
            }
        }

        try { // ignore devices other than the active vehicle
            if (!isBondCommand) {
                PairedVehicle vehicle = BleController.getActiveVehicleRecord();
                // A missing record, address or device lets any connection through; only a known,
                // different address is rejected.
                if (device != null && device.getAddress() != null && vehicle != null && vehicle.bleAddress != null
                        && !device.getAddress().equalsIgnoreCase(vehicle.bleAddress)) {
                    Logger.logInfo(LOG_TAG, "BLE gattServer_onConnected() NOT active vehicle BLE device, return");
                    return;
                }
            } else {
                if (device != null) {
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        Logger.logWarning(LOG_TAG, "BLE gattServer_onConnected() getBondState: BOND_BONDED, return");
                        return;
                    }

                    Logger.logWarning(LOG_TAG,
                            device.getBondState() == BluetoothDevice.BOND_NONE ? "BLE gattServer_onConnected() getBondState: BOND_NONE"
                                    : device.getBondState() == BluetoothDevice.BOND_BONDING ? "BLE gattServer_onConnected() getBondState: BOND_BONDING"
                                    : "BLE gattServer_onConnected() unknown device state ...");
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();

            Logger.logWarning(LOG_TAG, "BLE gattServer_onConnected() device filter Exception: " + ee);
        }


        try {
            if (CommonUtils.jokerManualAuthNotifications) {
                if (isJokerFunctionEnabled() && isJokerEnabled() && isJokerManConfirmEnabled()) {
                    Logger.logInfo(LOG_TAG, "BLE gattServer_onConnected() jokerManAuthThrottleTime: " + jokerManAuthTimeMillis);
                    // The alert needs jokerManualAuthDisconnectSeconds seconds since the last one and 5 s
                    // since jokerSoundTimeMillis.
                    if (System.currentTimeMillis() - jokerManAuthTimeMillis > CommonUtils.jokerManualAuthDisconnectSeconds * 1000
                            && System.currentTimeMillis() - jokerSoundTimeMillis > 5000L) {
                        showJokerManualAuthNotification(appContext);
                        jokerManAuthTimeMillis = System.currentTimeMillis();
                    }
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            Logger.logInfo(LOG_TAG, "BLE play connect sound Exception: " + ee);
        }

        if (device != null) {
            Logger.logInfo(LOG_TAG, "BLE +++ gattServer_onConnected() device: " + device.getAddress());

            // The bonded and unbonded branches only log.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {

                device.getType();
                DebugLog.log("BOND_BONDED device alias:" + strDeviceName);
                if (strDeviceName != null) {
                    strDeviceName.startsWith("DS--Joker");
                }
            } else {
                String strAddr;
                try {
                    strAddr = device.getAddress();
                } catch (Exception ef) {
                    ef.printStackTrace();
                    strAddr = null;
                }
                DebugLog.log("NOT BOND_BONDED !!! device alias:" + getDeviceAlias(device) + "  address: " + strAddr);
            }
        } else {
            Logger.logInfo(LOG_TAG, "BLE +++ gattServer_onConnected() device null");
        }


        // In normal mode the busy flag is cleared and advertising stops 10 ms later on a worker
        // thread. In bond mode both stay on until the timer or the disconnect ends them.
        if (isBondCommand == false) {
            Thread stopAdvertisingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(10);
                        isBleCommandStarted = false;
                        stopAdvertising();

                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            });
            stopAdvertisingThread.start();
        }


        try {
            isGattConnected = true;

            connectCount++;

            lastConnectedTimeMillis = System.currentTimeMillis();

            connectedDevice = device;
            if (isBondCommand && device != null) {
                nameCharacteristic = null;
                Logger.logInfo(LOG_TAG, "BLE gattServer_onConnected() device.getName()  " + device.getName());
                // The client link leads to gatt_onConnected, service discovery, a name read and
                // finally deviceName, which saveSNAndNameAndID stores with the pairing.
                clientGatt = device.connectGatt(initContext, false, gattClientCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                nameCharacteristic = null;
                clientGatt = null;
            }

            // A new connection starts at packet 0, so the peer's enable-notifications write sends
            // the real command, not filler.
            packetNumber = 0;

            lastConnectTimeMillis = System.currentTimeMillis();

        } catch (Exception ee) {
            ee.printStackTrace();
            Logger.logInfo(LOG_TAG, " Exception:" + ee.toString());
        }
    }

    /**
     * Sets a one-shot exact wake-up alarm delayMillis from now on the elapsed-realtime clock,
     * which broadcasts to JokerAlarmReceiver, and then enables that receiver component. The fixed
     * request code and intent make each call replace the pending alarm. Below KitKat no alarm is
     * set.
     */
    public static void setAlarm(Context context, final long delayMillis, boolean changeStatus, int pAlarmBLERange) {

        Logger.logInfo(LOG_TAG, "BLE setAlarm() delayMs:" + delayMillis);
        try {

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent iDayAlarmPeriodic = new Intent(context, JokerAlarmReceiver.class);

            PendingIntent pi = PendingIntent.getBroadcast(context, 12331, iDayAlarmPeriodic, 0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Logger.logInfo(LOG_TAG, "BLE setAlarm() - setExactAndAllowWhileIdle() ELAPSED_REALTIME_WAKEUP, delayMs:" + delayMillis);
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, pi);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                Logger.logInfo(LOG_TAG, "MainActivity setAlarm() - setExact");

                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, pi);

            } else {
                Logger.logInfo(LOG_TAG, "BLE setAlarm() -- BLE 4.1 probably not supported ...");
            }

            if (context != null) {
                ComponentName receiver = new ComponentName(context, JokerAlarmReceiver.class);
                PackageManager pm = context.getPackageManager();

                pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            Logger.logInfo(LOG_TAG, "BLE setAlarm() Exception:" + ee.toString());
            DebugLog.log("BLE setAlarm() Exception:" + ee.toString());
        }
    }

    /**
     * Answers the peer's descriptor write. The bytes 01 00 send the current command as packet 0.
     * When that command was "C4" with the joker function and joker on and manual confirm off, the
     * joker command follows at once. Below Lollipop nothing is done, not even the response.
     */
    static void gattServer_onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        Logger.logInfo(LOG_TAG, "BLE gattServer_onDescriptorWriteRequest(): " + descriptor.getUuid() + " " + Arrays.toString(value));
        DebugLog.log("BLE gattServer_onDescriptorWriteRequest(): " + descriptor.getUuid() + " " + Arrays.toString(value));
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (responseNeeded) {
                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                }

                // notifications enabled by the peer
                if (value.length == 2 && value[0] == 0x01 && value[1] == 0x00) {

                    sendBLEPacket(device);

                    // The battery digits have only replaced the end of bleCommand, so the "C4"
                    // prefix and its eight spaces are still there to match.
                    if (isJokerEnabled() && bleCommand.startsWith("C4        ")) {
                        boolean isJokerFunction = isJokerFunctionEnabled();
                        boolean isJoker = isJokerEnabled();
                        boolean isConfirmed = isJokerManConfirmEnabled();

                        if (isJokerFunction && isJoker && isConfirmed == false) {
                            Logger.logInfo(LOG_TAG, "BLE gattServer_onDescriptorWriteRequest() sendBLEPacket() sendBLEJoker");
                            bleCommand = STR_CMD_JOKER;
                            // The first send raised packetNumber to 1; resetting it sends joker as
                            // a real command rather than filler.
                            packetNumber = 0;
                            sendBLEPacket(device);
                        }
                    }
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            Logger.logInfo(LOG_TAG, "BLE gattServer_onDescriptorWriteRequest() Exception: " + ee.toString());
        }
    }

    /**
     * Sets the system alias through the hidden setAlias method. Null arguments return early, and
     * reflection failures are only logged.
     */
    static void setDeviceAlias(BluetoothDevice device, String name2set) {
        if (device == null) {
            return;
        }
        if (name2set == null) {
            return;
        }
        try {
            Method method = device.getClass().getMethod("setAlias", String.class);

            if (method != null) {
                method.invoke(device, name2set);
            }

        } catch (NoSuchMethodException nsme) {
            nsme.printStackTrace();

            Logger.logInfo(LOG_TAG, "NoSuchMethodException setDeviceName " + nsme.toString());
        } catch (InvocationTargetException ite) {
            ite.printStackTrace();

            Logger.logInfo(LOG_TAG, "InvocationTargetException setDeviceName " + ite.toString());
        } catch (IllegalAccessException ite) {
            ite.printStackTrace();

            Logger.logInfo(LOG_TAG, "IllegalAccessException setDeviceName " + ite.toString());
        }
    }

    /**
     * Handles a disconnect from the GATT server. It ignores other devices in normal mode, clears
     * the bond and connection flags and refreshes range. A worker thread then closes the server
     * and resets. After that it either cycles the adapter, when resets keep failing, or clears the
     * queue and restarts the persistent connection after 500 ms.
     */
    static void gattServer_onDisconnected(final BluetoothDevice device, int status, int newState) {

        String strLogText;
        if (device != null) {
            String strBLEName = getDeviceAlias(device);
            strLogText = "BLE +++ gattServer_onDisconnected() device: " + device.getAddress() + "   deviceAlias:" + strBLEName;
        } else {
            strLogText = "BLE +++ gattServer_onDisconnected() ...";
        }
        Logger.logInfo(LOG_TAG, strLogText);

        try { // ignore devices other than the active vehicle
            if (!isBondCommand) {
                PairedVehicle vehicle = BleController.getActiveVehicleRecord();

                if (device != null && device.getAddress() != null && vehicle != null && vehicle.bleAddress != null
                        && !device.getAddress().equalsIgnoreCase(vehicle.bleAddress)) {

                    Logger.logInfo(LOG_TAG, "BLE gattServer_onDisconnected() NOT active vehicle BLE device, return");
                    return;
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();

            Logger.logWarning(LOG_TAG, "BLE gattServer_onDisconnected() NOT active vehicle BLE device Exception: " + ee);
        }

        try {
            if (debugIsJokerExecuteCommandOrAddToQueue) {
                long tCurr = System.currentTimeMillis();
                long dt = tCurr - lastConnectTimeMillis;
                strLogText = "joker gattServer_onDisconnected(), " + tCurr + ", connection time:" + dt + ", " + backgroundTaskCount;
            } else {
                strLogText = "BLE +++ gattServer_onDisconnected() debugIsJokerExecuteCommandOrAddToQueue:" + debugIsJokerExecuteCommandOrAddToQueue;
            }

            DebugLog.log(strLogText);

            debugIsJokerExecuteCommandOrAddToQueue = false;

        } catch (Exception ef) {
            ef.printStackTrace();
        }
        debugIsJokerExecuteCommandOrAddToQueue = false;

        isBondCommand = false;
        isGattConnected = false;

        updateInRangeStatus(false);


        Thread rBleResetThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (device != null && gattServer != null) {
                        gattServer.cancelConnection(device);
                        gattServer.clearServices();
                        gattServer.close();
                        gattServer = null;
                    }

                    connectedDevice = null;
                    Thread.sleep(50);

                    Logger.logInfo(LOG_TAG, "BLE gattServer_onDisconnected() Thread  call resetBLE()");
                    resetBLE();

                    isBleCommandStarted = false;

                    long dtLastReset = System.currentTimeMillis() - lastResetTimeMillis;

                    // Example: needsFullReset true, connectCount 3 with no successful notify
                    // since, and the last reset 2 minutes ago make the adapter cycle; with the
                    // last reset 30 s ago, it reconnects instead.
                    if (needsFullReset && connectCount >= 3 && dtLastReset >= 60000L) {
                        lastResetTimeMillis = System.currentTimeMillis();
                        offOnBTInThisThread();
                    } else {

                        // A queued command is dropped here; the restarted persistent connection
                        // takes its place.
                        commandQueue.clear();

                        Thread.sleep(500); // delay reconnect

                        // The restart happens only when hasActiveVehicle holds, which includes
                        // logged-out users.
                        if (hasActiveVehicle(initContext)) {
                            sendBLE_PersistConn_Start(initContext, CommonUtils.activeVehicleId); // restart connection
                        }
                    }
                    needsFullReset = false;
                    if (MainActivity.instance != null) {
                        MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ProgressListener listener = stateListener;
                                if (listener != null) {
                                    listener.onFinished();
                                }
                            }
                        });
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                    Logger.logInfo(LOG_TAG, "gattServer_onDisconnected() EXCEPTION: " + ee.toString());
                }
            }
        });
        rBleResetThread.start();
        rBleResetThread.setName("BLE-gattServer_onDisconnected-resetBLE" + System.currentTimeMillis());

        Logger.logInfo(LOG_TAG, "command time: " + (System.currentTimeMillis() - commandStartTimeMillis) + " ms");
    }

    /**
     * On API 26 and up, plays the manual-auth sound at once and posts a high-priority notification
     * (id 1239) 1 s later from a worker thread. The "jokerBT" channel is created with its
     * vibration pattern only the first time. Below API 26 nothing happens.
     */
    static void showJokerManualAuthNotification(final Context context) {
        Logger.logInfo(LOG_TAG, "BLE showJokerManualAuthNotification()");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CommonUtils.playJokerManAuth(context);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000L);
                            String strTitle = context.getResources().getString(R.string.STR_BLE_NOTIFICATION_TITLE);
                            String strMessage = context.getResources().getString(R.string.STR_BLE_NOTIFICATION_JOKER_MANUAL_AUTH_MESSAGE);
                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            Intent intent = new Intent(context, MainActivity.class);
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                            if (notificationManager.getNotificationChannel("jokerBT") == null) {
                                NotificationChannel channel = new NotificationChannel("jokerBT", strTitle, NotificationManager.IMPORTANCE_HIGH);
                                channel.enableVibration(true);
                                channel.setVibrationPattern(new long[]{100L, 500L, 200L, 500L, 200L, 500L, 200L});
                                notificationManager.createNotificationChannel(channel);
                            }
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "jokerBT");
                            builder.setContentTitle(context.getResources().getString(R.string.STR_BLE_NOTIFICATION_TITLE));
                            builder.setSmallIcon(R.drawable.icon_ble_joker_man_auth);
                            builder.setContentTitle("jokerBT");
                            builder.setContentText(strMessage);
                            builder.setContentIntent(pendingIntent);
                            builder.setAutoCancel(false);
                            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                            builder.setOngoing(false);
                            notificationManager.notify(1239, builder.build());
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            Logger.logInfo(LOG_TAG, "BLE showJokerManualAuthNotification() Exception: " + ee);
        }
    }

    /**
     * Ends the watchdog wait. A successful add starts advertising; a failure cycles the adapter
     * synchronously on the callback thread.
     */
    static void gattServer_onServiceAdded(int status, BluetoothGattService service) {
        Logger.logInfo(LOG_TAG, "BLE gattServer_onServiceAdded() status:" + status);
        DebugLog.log("gattServer_onServiceAdded(), " + System.currentTimeMillis());

        isWaitingServiceAdd = false;

        if (status == BluetoothGatt.GATT_SUCCESS) {
            startAdvertising();
        } else {
            Logger.logInfo(LOG_TAG, "BLE gattServer_onServiceAdded() error...");
            DebugLog.log("gattServer_onServiceAdded(), " + System.currentTimeMillis() + ", errroCode:" + status);

            offOnBTInThisThread();

        }
    }

    /**
     * Posts the ongoing low-priority status notification (id 1237). The text is the joker message
     * when both joker flags are on, followed by the in-range message with the vehicle name in
     * place of "#vehicleName#"; each part appears only when its condition holds, and the two are
     * joined by a space. The icon shows in-range or joker-enabled.
     */
    public static void showNotificationBLE(Context context) {
        Logger.logInfo(LOG_TAG, "BLE showNotificationBLE()");
        boolean inRange = isInRange;
        boolean isJoker = isJokerEnabled();
        boolean isJokerFunction = isJokerFunctionEnabled();
        String strMessage;
        if (isJokerFunction && isJoker) {
            strMessage = "" + context.getResources().getString(R.string.STR_BLE_NOTIFICATION_JOKER_MESSAGE);
        } else {
            strMessage = "";
        }
        if (inRange) {
            String strInRange = context.getResources().getString(R.string.STR_BLE_NOTIFICATION_IN_RANGE_MESSAGE)
                    .replace("#vehicleName#", getVehicleNameForVehicleID(CommonUtils.activeVehicleId));
            strMessage = strMessage + (strMessage.length() > 0 ? " " : "") + strInRange;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String strTitle = context.getResources().getString(R.string.STR_BLE_NOTIFICATION_TITLE);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        int iconInRange = R.drawable.icon_ble_car_in_range;
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger.logInfo(LOG_TAG, "BLE showNotificationBLE() API >= 26");
            // The status channel is created once with low importance and no vibration; later calls
            // reuse it.
            if (notificationManager.getNotificationChannel(notificationChannelId) == null) {
                NotificationChannel channel = new NotificationChannel(notificationChannelId, strTitle, NotificationManager.IMPORTANCE_LOW);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }
            builder = new NotificationCompat.Builder(context, notificationChannelId);
            builder.setContentTitle(context.getResources().getString(R.string.STR_BLE_NOTIFICATION_TITLE));
            builder.setSmallIcon(!inRange ? R.drawable.icon_ble_joker_enabled : iconInRange);
            builder.setContentTitle(strTitle);
            builder.setContentText(strMessage);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(false);
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
        } else {
            builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(!inRange ? R.drawable.icon_ble_joker_enabled : iconInRange);
            builder.setContentTitle(strTitle);
            builder.setContentText(strMessage);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(false);
        }
        builder.setOngoing(true);
        notificationManager.notify(1237, builder.build());
    }

    /**
     * Registers the ACL receiver once; while bluetoothReceiver is non-null, further calls do
     * nothing.
     */
    public static void registerBluetoothReceiver(Context context) {
        try {
            if (context != null && bluetoothReceiver == null) {
                bluetoothReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        onBroadcastReceive(context, intent);
                    }
                };
                context.registerReceiver(bluetoothReceiver, createIntentFilter());
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Posts an auto-cancelling notification that opens MainActivity, using
     * btProblemNotificationId. The watchdog calls it at most once per
     * btProblemNotifyIntervalMillis.
     */
    static void showNotificationBTProblem(Context context) {
        Logger.logInfo(LOG_TAG, "BLE showNotificationBTProblem");
        if (context != null) {
            try {
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(initContext);
                builder.setSmallIcon(R.drawable.ic_launcher);
                builder.setContentTitle("BLE Peripheral");
                builder.setContentText("BLE Error");
                builder.setAutoCancel(true);
                builder.setContentIntent(pendingIntent);
                builder.setAutoCancel(true);
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(btProblemNotificationId, builder.build());
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Unregisters through initContext and clears the reference; with initContext null the receiver
     * stays registered.
     */
    public static void unregisterBluetoothReceiver() {
        try {
            if (initContext != null) {
                if (bluetoothReceiver != null) {
                    initContext.unregisterReceiver(bluetoothReceiver);
                    bluetoothReceiver = null;
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Starts connectable low-latency advertising with no built-in timeout, at the TX power chosen
     * by advertiseTxPowerLevel. Normal commands advertise the service UUID with its last groups
     * replaced by the central ID; bond commands advertise bondUuid. The 2 s timeout timer is
     * started next. It returns early when centralIdHex has fewer than 16 digits.
     */
    static void startAdvertising() {
        Logger.logInfo(LOG_TAG, "BLE startAdvertising()");
        try {
            DebugLog.log("startAdvertising(), " + System.currentTimeMillis());

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return;
            }


            boolean isMultipleAdvertisementSupported = bluetoothAdapter.isMultipleAdvertisementSupported();

            if (isHuaweiDevice()) {
                isMultipleAdvertisementSupported = true;
            }

            if (isMultipleAdvertisementSupported) {

                int txPowerLevel = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
                switch (advertiseTxPowerLevel) {
                    case 1:
                        txPowerLevel = AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM;
                        break;
                    case 2:
                        txPowerLevel = AdvertiseSettings.ADVERTISE_TX_POWER_LOW;
                        break;
                    case 3:
                        txPowerLevel = AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW;
                        break;
                }

                // A timeout of 0 disables the platform timeout; startTimerBLEAdvertising enforces
                // the 2 s limit instead.
                advertiseSettings =
                        new AdvertiseSettings.Builder()
                                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                                .setTxPowerLevel(txPowerLevel)
                                .setConnectable(true)
                                .setTimeout(0)
                                .build();
                // This return also skips the timeout timer, so the busy flag is left for
                // backgroundTask's reset count.
                if (centralIdHex == null || centralIdHex.length() < 16) {

                    Logger.logInfo(LOG_TAG, "BLE startAdvertising() mCentralIDHexString error, return");
                    return;
                }

                Logger.logInfo(LOG_TAG, "BLE startAdvertising() mCentralIDHexString: " + centralIdHex);

                String strUUID = null;

                if (isBondCommand == false) {
                    // last part of the service UUID carries the 8-byte central ID
                    strUUID = BleController.serviceUuid.toString().substring(0, 19) + centralIdHex.substring(0, 4) + "-" + centralIdHex.substring(4, 16);
                    Logger.logInfo(LOG_TAG, "BLE startAdvertising() strUUID: " + strUUID);
                } else {
                    strUUID = BleController.bondUuid.toString();
                }

                ParcelUuid advertisedUuid = ParcelUuid.fromString(strUUID);
                Logger.logInfo(LOG_TAG, "BLE startAdvertising() pUuidTytan.toString(): " + advertisedUuid.toString());

                advertiseData =
                        new AdvertiseData.Builder()
                                .addServiceUuid(advertisedUuid)
                                .build();

                scanResponseData = new AdvertiseData.Builder().setIncludeDeviceName(true).build();

                try {
                    // A new callback is created just before starting, so resetBLE and
                    // stopAdvertising later stop this same instance.
                    initAdvertiseCallback();

                    advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
                    advertiser.startAdvertising(advertiseSettings, advertiseData, BleController.advertiseCallback);
                } catch (Exception ef) {
                    ef.printStackTrace();
                    Logger.logInfo(LOG_TAG, "startAdvertising() Exception:" + ef.toString());
                }
                // The timer starts even when the start call threw; it then times out after 2 s and
                // clears the busy state.
                startTimerBLEAdvertising();
            } else {
                Logger.logInfo(LOG_TAG, "BLE advertising is not available ...");
                DebugLog.log("startAdvertising() BLE advertising is not available ..." + System.currentTimeMillis());
            }
        } catch (Exception ee) {
            Logger.logInfo(LOG_TAG, "BLE startAdvertising() Exception: " + ee.toString());
        }
    }

    /**
     * Stores the text of a successful read as deviceName and sets it as the device's alias. In
     * this class only the Device Name characteristic is read, during bond mode.
     */
    static void gatt_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String str = (status == BluetoothGatt.GATT_SUCCESS) ? "BluetoothGattCallback onCharacteristicRead() GATT_SUCCESS" : "BluetoothGattCallback onCharacteristicRead() status: " + status;
        Logger.logInfo(LOG_TAG, str);
        DebugLog.log("gatt_onCharacteristicRead(), " + System.currentTimeMillis());

        try {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] val = characteristic.getValue();
                if (val != null && val.length > 0) {
                    deviceName = new String(val);
                    Logger.logInfo(LOG_TAG, "BluetoothGattCallback onCharacteristicRead() val:" + deviceName);
                    Logger.logInfo(LOG_TAG, "BluetoothGattCallback onCharacteristicRead() set device name");

                    BluetoothDevice device = gatt.getDevice();
                    if (device != null) {
                        setDeviceAlias(device, deviceName);
                    }
                }
            } else {
                Logger.logInfo(LOG_TAG, "BluetoothGattCallback onCharacteristicRead() val==null");
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            Logger.logInfo(LOG_TAG, "BluetoothGattCallback onCharacteristicRead()  Exception:" + ee.toString());
        }
    }

    /**
     * Prepares and launches one command session. It copies the central ID, or uses 8 zero bytes
     * for a bond, builds centralIdHex, builds the server and registers the ACL receiver. Example:
     * the bytes 01 AB give "01AB". If no server resulted, it clears the busy flag and updates the
     * listener, since no connection will follow.
     */
    public static void startBLECommunication(Context context, byte[] pDSCentralID, boolean pIsBondCommand) {
        Logger.logInfo(LOG_TAG, "BLE startBLECommunication()");
        try {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Logger.logInfo(LOG_TAG, "--- startBLECommunication() not supported API ...");
                return;
            }

            if (pDSCentralID == null) {
                Logger.logInfo(LOG_TAG, "BLE startBLECommunication() pDSCentralID == null");
                return;
            }

            Logger.logInfo(LOG_TAG, "--- startBLECommunication() pIsBondCommand: " + pIsBondCommand);

            if (pDSCentralID == null && isBondCommand == false) {
                Logger.logInfo(LOG_TAG, "startBLECommunication() incorrect centralID");
                isBleCommandStarted = false;
                return;
            }

            // isBondCommand is set here from the argument and is read later by startAdvertising,
            // the connection handlers and the timer.
            isBondCommand = pIsBondCommand;
            commandStartTimeMillis = System.currentTimeMillis();

            if (isBondCommand) {
                centralIdBytes = new byte[8];

                for (int i = 0; i < 8; i++) {
                    centralIdBytes[i] = 0x00;
                }

            } else {
                centralIdBytes = new byte[pDSCentralID.length];
                for (int i = 0; i < pDSCentralID.length; i++) {
                    centralIdBytes[i] = pDSCentralID[i];
                }
            }

            centralIdHex = "";
            for (int i = 0; i < centralIdBytes.length; i++) {
                centralIdHex += String.format("%02X", centralIdBytes[i]);
            }
            Logger.logInfo(LOG_TAG, "BLE startBLECommunication() mCentralIDHexString: " + centralIdHex);

            initBleService(context);

            registerBluetoothReceiver(context);

            if (gattServer == null) {
                Logger.logInfo(LOG_TAG, "startBLECommunication() mGattServer == null");
                DebugLog.log("startBLECommunication() mGattServer == null");
                if (stateListener != null) {
                    stateListener.onFinished();
                }

                isBleCommandStarted = false;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            Logger.logInfo(LOG_TAG, "BLE startBLECommunication() Exception:" + ee);
        }
    }

    /**
     * Runs when the bond-mode client link connects. In bond mode it starts service discovery,
     * which leads to the name read; it also requests balanced connection priority.
     */
    static void gatt_onConnected(BluetoothGatt gatt, int status, int newState) {
        Logger.logInfo(LOG_TAG, "BLE --- gatt_onConnected()");
        try {
            if (isBondCommand) {
                try {
                    BluetoothDevice device = gatt.getDevice();
                    if (device != null) {
                        Logger.logInfo(LOG_TAG, "BLE gatt_onConnected()  gatt.Device name: " + device.getName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logWarning(LOG_TAG, "BLE gatt_onConnected() Exception: " + e);
                }

                boolean gattDiscServicesStatus = gatt.discoverServices();
                Logger.logInfo(LOG_TAG, "BLE gatt_onConnected() gattDiscServicesStatus: " + gattDiscServicesStatus);
            }

            Logger.logInfo(LOG_TAG, "BLE gatt_onConnected() call requestConnectionPriority()");
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        } catch (Exception ee) {
            Logger.logInfo(LOG_TAG, "BLE gatt_onConnected()  Exception:" + ee.toString());
        }
    }

    /**
     * Watchdog for addService. One second after the request, if onServiceAdded has still not
     * arrived, it cycles the adapter (itself limited to once a minute), may post the problem
     * notification and updates the listener. Without an adapter no watchdog is started.
     */
    public static void startTimeoutOffOnBTWhenWaitForAddService() {
        if (bluetoothAdapter == null) {
            return;
        }

        Thread rTempThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);

                    if (isWaitingServiceAdd) {
                        Logger.logInfo(LOG_TAG, "startTimeoutOffOnBTWhenWaitForAddService()");
                        DebugLog.log("startTimeoutOffOnBTWhenWaitForAddService(), " + System.currentTimeMillis() + ", call offOnBTInThisThread()");

                        isWaitingServiceAdd = false;
                        offOnBTInThisThread();
                        long tCurr = System.currentTimeMillis();
                        if ((tCurr - lastBtProblemNotifyTimeMillis) >= btProblemNotifyIntervalMillis) {
                            lastBtProblemNotifyTimeMillis = tCurr;
                            showNotificationBTProblem(initContext);
                        }

                        if (MainActivity.instance != null && stateListener != null) {
                            stateListener.onFinished();
                        }
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        });
        rTempThread.start();
        rTempThread.setName("BLE-startTimeoutOffOnBTWhenWaitForAddService" + System.currentTimeMillis());
    }

    /**
     * Only logs the client link's disconnect; the server-side state is handled in
     * gattServer_onDisconnected.
     */
    static void gatt_onDisconnected(BluetoothGatt gatt, int status, int newState) {
        Logger.logDebug(LOG_TAG, "BLE --- gatt_onDisconnected()");
        try {
            BluetoothDevice device = gatt.getDevice();
            if (device != null) {
                Logger.logDebug(LOG_TAG, "BLE --- gatt_onDisconnected() device name: " + device.getName() + "   address: " + device.getAddress());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logWarning(LOG_TAG, "BLE --- gatt_onDisconnected() Exception: " + e);
        }
    }

    /**
     * Limits one advertising session to about 2 s by polling every 100 ms. In normal mode it
     * succeeds when the active vehicle's device appears as GATT-connected; in bond mode, when
     * isGattConnected changes from false to true. On timeout it resets, clears the busy state and
     * command, and starts one queued command. A call while the timer runs restarts its count,
     * giving the session another full 2 s.
     */
    public static void startTimerBLEAdvertising() {


        if (isAdvertisingTimeoutRunning) {

            advertisingTimeoutCount = 0;
            return;
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                isAdvertisingTimeoutRunning = true;
                try {
                    // The snapshot makes a bond-mode connection that already existed before the
                    // timer started not count; a new connect must be seen.
                    boolean wasConnected = isGattConnected;
                    BluetoothDevice device = null;

                    advertisingTimeoutCount = 0;
                    boolean flagTimeOut = false;

                    do {
                        try {
                            Thread.sleep(100);
                            advertisingTimeoutCount++;

                            if (isBondCommand) {

                                if (isGattConnected && wasConnected == false) {
                                    break;
                                }
                                wasConnected = isGattConnected;
                            } else {
                                device = BleController.findConnectedDevice(CommonUtils.activeVehicleId);
                                if (device != null) {
                                    break;
                                }
                            }

                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }

                        // Twenty ticks of 100 ms reach 2000, so the timeout fires after about 2 s
                        // plus the polling work.
                        if (advertisingTimeoutCount * 100 >= 2000) {
                            flagTimeOut = true;
                            break;
                        }
                    } while (true);

                    if (flagTimeOut) {


                        Logger.logInfo(LOG_TAG, "BLE startTimeoutTimerBLEAdvertising() call resetBLE()");
                        resetBLE();
                        updateInRangeStatus(false);


                        Logger.logInfo(LOG_TAG, "- - - - - command advertising timeout");
                        DebugLog.log("...command advertising timeout, " + System.currentTimeMillis());

                        isBleCommandStarted = false;

                        bleCommand = "";

                        if (!isBondCommand) {
                            if (device != null && gattServer != null) {

                                Logger.logInfo(LOG_TAG, "BLE startTimeoutTimerBLEAdvertising() - mGattServer.cancelConnection");

                                if (gattServer != null && connectedDevice != null) {
                                    gattServer.cancelConnection(connectedDevice);
                                }
                            }
                        }

                        // A command queued while this one advertised starts now; its advertising
                        // needs this timer free.
                        if (commandQueue.size() > 0) {
                            // The entry's central ID is hex or the text "null"; hexToBytes("null")
                            // gives two zero bytes, which startAdvertising rejects as shorter than
                            // 16 digits unless the entry is a bond command.
                            isAdvertisingTimeoutRunning = false;
                            Vector<String> queued = commandQueue.remove(0);
                            sendBLEQueue(initContext, hexToBytes(queued.get(2)), queued.get(0), "1".equals(queued.get(1)));
                        }

                    }

                    if (stateListener != null) {
                        stateListener.onFinished();
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                    DebugLog.log("startTimeoutTimerBLEAdvertising() in Thread Exception:" + ee.toString());
                }
                // Cleared at the end on every path, including exceptions, so a later session can
                // start a new timer.
                isAdvertisingTimeoutRunning = false;
            }
        });

        t.start();

        t.setName("BLE-advertising-timeout-" + System.currentTimeMillis());
    }

    /**
     * Looks for the standard Device Name characteristic in each discovered service. For every
     * service it also starts a thread that reads nameCharacteristic 200 ms later. Each thread
     * reads the static field as it stands when it runs, so every one reads whatever name
     * characteristic has been found by then.
     */
    static void gatt_onServicesDiscovered(final BluetoothGatt gatt, int status) {
        Logger.logInfo(LOG_TAG, "BLE gatt_onServicesDiscovered()");

        try {
            BluetoothDevice device = gatt.getDevice();
            if (device != null) {
                Logger.logInfo(LOG_TAG, "BLE gatt_onServicesDiscovered()  gatt.Device name: " + device.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logWarning(LOG_TAG, "BLE gatt_onServicesDiscovered() Exception: " + e);
        }

        if (gatt.getServices().size() > 0) {
            for (BluetoothGattService service : gatt.getServices()) {
                if (service.getCharacteristics().size() > 0) {
                    // Device Name characteristic
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if (characteristic.getUuid().toString().equalsIgnoreCase("00002a00-0000-1000-8000-00805f9b34fb")) {
                            nameCharacteristic = characteristic;
                            break;
                        }
                    }
                }

                Thread t = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        boolean readNameStatus = gatt.readCharacteristic(nameCharacteristic);
                        Logger.logInfo(LOG_TAG, "BLE --- gatt_onServicesDiscovered() readCharacteristic(charactNameUUID) in Thread status:" + readNameStatus);
                    }
                });

                t.start();
                t.setName("BLE-gatt_onServicesDiscovered-call-readCharacteristic" + System.currentTimeMillis());
            }

        } else {
            Logger.logInfo(LOG_TAG, "BLE gatt_onServicesDiscovered() gatt.getServices().size() = 0 ...");
        }
    }

    /**
     * Stops advertising only while the adapter is on, and keeps the advertiser and callback for
     * resetBLE. The listener is updated either way.
     */
    public static void stopAdvertising() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }

        Logger.logInfo(LOG_TAG, "stopAdvertising()");
        try {
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                if (advertiser != null) {
                    advertiser.stopAdvertising(advertiseCallback);
                }
            }

            if (stateListener != null) {
                stateListener.onFinished();
            }
        } catch (Exception ef) {
            ef.printStackTrace();
            Logger.logInfo(LOG_TAG, "stopAdvertising() Exception:" + ef.toString());

        }
    }

    /**
     * Unlike getVehicleRecord, the scan does not stop at a match, so the last record for the
     * active vehicle is returned.
     */
    public static PairedVehicle getActiveVehicleRecord() {
        PairedVehicle rVehicle = null;
        if (MainActivity.bleDevices.size() > 0) {
            for (PairedVehicle vehicle : MainActivity.bleDevices) {
                if (vehicle.vehicleId.equalsIgnoreCase(CommonUtils.activeVehicleId)) {
                    rVehicle = vehicle;
                }
            }
        }
        return rVehicle;
    }

    /**
     * Removes the system bond for an address through the hidden removeBond method. When several
     * bonded devices share the address, the last one found is unpaired and the duplicate is
     * logged.
     */
    public static void unpairBLEDeviceInSystem(String strBLEDeviceAddress) {
        Logger.logInfo(LOG_TAG, "BLE unpairBLEDeviceInSystem() bleDeviceAddress:" + strBLEDeviceAddress);
        try {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            BluetoothDevice device = null;
            int pairedWithAddrCount = 0;
            for (BluetoothDevice bondedDevice : pairedDevices) {
                if (bondedDevice.getAddress().equalsIgnoreCase(strBLEDeviceAddress)) {
                    pairedWithAddrCount++;
                    device = bondedDevice;
                }
            }

            if (pairedWithAddrCount > 1) {
                Logger.logInfo(LOG_TAG, "!!! unpairBLEDeviceInSystem() - wiecej urządzeń BLE z takim samym adresem !!!");
            }

            if (pairedWithAddrCount > 0) {
                try {
                    Logger.logInfo(LOG_TAG, "unpair device in system address:" + device.getAddress());
                    Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                    m.invoke(device, (Object[]) null);
                } catch (Exception ef) {
                    ef.printStackTrace();
                    Logger.logInfo(LOG_TAG, "unpairDevice() Exception:" + ef.getMessage());
                }
            }

        } catch (Exception ee) {
            ee.printStackTrace();
            Logger.logInfo(LOG_TAG, "unpairBLEDeviceInSystem() Exception:" + ee.getMessage());

        }
    }

    /**
     * True when any record exists for the active vehicle; its flags are not consulted.
     */
    public static boolean isVehicleRegistered() {
        int index = -1;
        if (MainActivity.bleDevices.size() > 0) {
            int idx = 0;
            for (PairedVehicle vehicle : MainActivity.bleDevices) {
                if (vehicle.vehicleId.equalsIgnoreCase(CommonUtils.activeVehicleId)) {
                    index = idx;
                    break;
                }
                idx++;
            }
        }

        if (index >= 0) {
            PairedVehicle vehicle = MainActivity.bleDevices.get(index);

            return true;
        }
        return false;
    }

    /**
     * Removes the system bond of the device that reported an error; a null device throws inside
     * the try and is only logged.
     */
    private static void unpairSDDeviceInSystem(BluetoothDevice device) {
        String strBLEDeviceAddr = "";
        if (device != null) {
            strBLEDeviceAddr = getDeviceAlias(device) + "   " + device.getAddress();
        }
        Logger.logInfo(LOG_TAG, "BLE +++ unpairDevice() " + strBLEDeviceAddr);
        DebugLog.log("BLE +++ unpairDevice() " + strBLEDeviceAddr);
        try {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception ef) {
            ef.printStackTrace();

            Logger.logWarning(LOG_TAG, "BLE unpairDevice Exception: " + ef.getMessage());
        }
    }

    /**
     * The joker flag of the first record for the active vehicle, or false when there is none.
     */
    public static boolean isJokerEnabled() {
        boolean rIsJokerEnabled = false;
        int index = -1;

        if (MainActivity.bleDevices.size() > 0) {
            int idx = 0;
            for (PairedVehicle vehicle : MainActivity.bleDevices) {
                if (vehicle.vehicleId.equalsIgnoreCase(CommonUtils.activeVehicleId)) {
                    index = idx;
                    break;
                }
                idx++;
            }
        }

        if (index >= 0) {
            rIsJokerEnabled = MainActivity.bleDevices.get(index).isJokerEnabled;
        } else {
            rIsJokerEnabled = false;
        }

        return rIsJokerEnabled;
    }

    /**
     * For the first record of the vehicle, removes the system bond by its address, deletes the
     * record and saves settings; an unknown vehicle changes nothing.
     */
    public static void unpairVehicleBLEDeviceAndSave(Context context, String strClickedVehicleID) {
        Logger.logInfo(LOG_TAG, "BLE unpairVehicleBLEDeviceAndSave() vehicleID:" + strClickedVehicleID);
        try {
            if (MainActivity.bleDevices.size() > 0) {
                int idxToRemove = -1;
                String strBLEDeviceAddress = "";
                int idx = 0;
                for (PairedVehicle vehicle : MainActivity.bleDevices) {
                    Logger.logInfo(LOG_TAG, "BLE unpairVehicleBLEDeviceAndSave() check d.vehicleID:" + vehicle.vehicleId);
                    if (vehicle.vehicleId.equalsIgnoreCase(strClickedVehicleID)) {
                        strBLEDeviceAddress = vehicle.bleAddress;
                        idxToRemove = idx;
                        break;
                    }
                    idx++;
                }

                Logger.logInfo(LOG_TAG, "BLE unpairVehicleBLEDeviceAndSave() idxToRemove:" + idxToRemove);
                if (idxToRemove >= 0) {
                    unpairBLEDeviceInSystem(strBLEDeviceAddress);

                    MainActivity.bleDevices.remove(idxToRemove);

                    CommonUtils.saveSettings(context);
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            Logger.logInfo(LOG_TAG, "BLE unpairVehicleBLEDeviceAndSave() Exception:" + ee);
        }
    }

    /**
     * The joker-function flag of the first record for the active vehicle, or false when there is
     * none.
     */
    public static boolean isJokerFunctionEnabled() {
        boolean rIsJoker = false;
        int index = -1;

        if (MainActivity.bleDevices.size() > 0) {
            int idx = 0;
            for (PairedVehicle vehicle : MainActivity.bleDevices) {
                if (vehicle.vehicleId.equalsIgnoreCase(CommonUtils.activeVehicleId)) {
                    index = idx;
                    break;
                }
                idx++;
            }
        }

        if (index >= 0) {
            rIsJoker = MainActivity.bleDevices.get(index).isJokerFunctionEnabled;
        } else {
            rIsJoker = false;
        }

        return rIsJoker;
    }

    /**
     * The motion service runs only when joker and the joker function are on, motion gating is
     * enabled and manual confirm is off; any other combination stops it.
     */
    public static void updateJokerMovingService(Context context) {
        if (isJokerEnabled() && isJokerFunctionEnabled() && isJokerMovingEnabled() && !isJokerManConfirmEnabled()) {
            BLEJokerMovingService.startMovingService(context);
        } else {
            BLEJokerMovingService.stopMovingService(context);
        }
    }

    /**
     * The manual-confirm flag of the first record for the active vehicle, or false when there is
     * none.
     */
    public static boolean isJokerManConfirmEnabled() {
        boolean rIsConfirmed = false;

        int index = -1;

        if (MainActivity.bleDevices.size() > 0) {
            int idx = 0;
            for (PairedVehicle vehicle : MainActivity.bleDevices) {
                if (vehicle.vehicleId.equalsIgnoreCase(CommonUtils.activeVehicleId)) {
                    index = idx;
                    break;
                }
                idx++;
            }
        }

        if (index >= 0) {
            rIsConfirmed = MainActivity.bleDevices.get(index).isJokerManConfirm;
        } else {
            rIsConfirmed = false;
        }

        return rIsConfirmed;
    }

    /**
     * Hides the status notification when multi-advertisement is unsupported. Otherwise it shows it
     * only when the app switch and system notifications are both on and either both joker flags
     * are set or the vehicle is registered and in range.
     */
    public static void updateBLENotification(Context context) {
        Logger.logInfo(LOG_TAG, "BLE updateBLENotification()");
        try {
            if (!isMultiAdvertisingSupported) {
                hideNotificationBLE(context);
                return;
            }
            boolean isJoker = isJokerEnabled();
            boolean isRegistered = isVehicleRegistered();
            boolean isJokerFunction = isJokerFunctionEnabled();
            if (isNotificationEnabled && NotificationManagerCompat.from(context).areNotificationsEnabled() && (isJoker && isJokerFunction || isRegistered && isInRange)) {
                showNotificationBLE(context);
            } else {
                hideNotificationBLE(context);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            Logger.logWarning(LOG_TAG, "BLE updateBLENotification() Exception:" + ee.toString());
        }
    }

    /**
     * The motion-gating flag of the first record for the active vehicle, or false when there is
     * none.
     */
    public static boolean isJokerMovingEnabled() {
        boolean rIsMoving = false;

        int index = -1;

        if (MainActivity.bleDevices.size() > 0) {
            int idx = 0;
            for (PairedVehicle vehicle : MainActivity.bleDevices) {
                if (vehicle.vehicleId.equalsIgnoreCase(CommonUtils.activeVehicleId)) {
                    index = idx;
                    break;
                }
                idx++;
            }
        }

        if (index >= 0) {
            rIsMoving = MainActivity.bleDevices.get(index).isJokerMoving;
        } else {
            rIsMoving = false;
        }

        return rIsMoving;
    }

    /**
     * Brings the link in line with the stored flags of a vehicle. It logs all records, checks the
     * vehicle against system bonds (which may remove its record), saves and reschedules. It then
     * starts joker when joker is on without manual confirm, or range when arm/disarm is on,
     * waiting 500 ms first when isFrom_updateBLE_ENABLED is set. Finally it updates the motion
     * service. An unknown vehicle instead clears the schedule, refreshes range and stops the
     * service.
     */
    public static void updateBLEStateForVehicleID(final Context context, final String strClickedVehicleID, final boolean isFrom_updateBLE_ENABLED) {
        Logger.logInfo(LOG_TAG, "BLE updateBLEStateForVehicleID()  strClickedVehicleID:" + strClickedVehicleID);

        if (initContext == null) {
            initContext = context;
        }

        try {
            int idx = 0;
            for (PairedVehicle pairedVehicle : MainActivity.bleDevices) {
                Logger.logInfo(LOG_TAG, "BLE updateBLEStateForVehicleID() [" + idx + "]  BLE name:" + pairedVehicle.bleName + "  vehicle name:" + pairedVehicle.vehicleName + "  ID:" + pairedVehicle.vehicleId + "  centralID:" + pairedVehicle.centralId + "  joker:" + pairedVehicle.isJokerEnabled + "  armdisarm:" + pairedVehicle.isBleArmDisarmEnabled);
                idx++;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            Logger.logInfo(LOG_TAG, "BLE updateBLEStateForVehicleID()  Exception: " + ee);
        }

        try {
            // getPairedIndexForVehicle may drop the record when the system bond is gone, so -1
            // here can mean "just removed".
            int idx = getPairedIndexForVehicle(context, strClickedVehicleID);
            Logger.logInfo(LOG_TAG, "BLE updateBLEStateForVehicleID()  idx:" + idx);

            if (idx >= 0) {
                PairedVehicle vehicle = MainActivity.bleDevices.get(idx);

                saveFlagsAndUpdateBackgroundTask(vehicle.isJokerEnabled, vehicle.isBleArmDisarmEnabled);

                if (vehicle.isJokerEnabled == false && vehicle.isBleArmDisarmEnabled == false) {
                    updateInRangeStatus(false);
                }

                // On that device model with the adapter off, only the motion service is updated
                // before returning.
                if (isHuaweiDevice()) {
                    if (isBTAdapterOn(context) == false) {

                        updateJokerMovingService(context);

                        Logger.logInfo(LOG_TAG, "BLE updateBLEStateForVehicleID() Huawei_P9Lite, isBTAdapterOn = false, return");
                        return;
                    }
                }
                if ((vehicle.isJokerEnabled == true) && (vehicle.isJokerManConfirm == false)) { // Joker
                    Thread t = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Set before the instance check, so background ticks take the joker
                            // branch even when this send is skipped.
                            jokerTriggered = true;
                            if (MainActivity.instance != null) {

                                if (isFrom_updateBLE_ENABLED) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                sendBLE_Joker(context, strClickedVehicleID);
                            }
                        }
                    });
                    t.start();
                    t.setName("BLE-updateBLEStateForVehicleID-joker" + System.currentTimeMillis());
                } else if (vehicle.isBleArmDisarmEnabled) { // Range

                    Thread t = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            if (MainActivity.instance != null) {
                                if (isFrom_updateBLE_ENABLED) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                sendBLE_Range(context, strClickedVehicleID);
                            }
                        }
                    });

                    t.start();

                    t.setName("BLE-updateBLEStateForVehicleID-range" + System.currentTimeMillis());
                }

                updateJokerMovingService(context);
            } else {
                saveFlagsAndUpdateBackgroundTask(false, false);

                updateInRangeStatus(false);

                BLEJokerMovingService.stopMovingService(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logWarning(LOG_TAG, "BLE updateBLEStateForVehicleID()  Exception:" + e);
        }
    }
}

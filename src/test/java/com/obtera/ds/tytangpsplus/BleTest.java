package com.obtera.ds.tytangpsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtera.ds.ble.BLEJokerMovingService;
import com.obtera.ds.ble.BleController;
import com.obtera.ds.ble.JokerAlarmReceiver;
import com.obtera.ds.ble.PairedVehicle;
import com.obtera.ds.jokercontrol.BluetoothLeService;
import com.obtera.ds.jokercontrol.JokerControlActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/**
 * Bluetooth LE jobs. The phone's radio is Robolectric's Bluetooth shadows; the stack's callbacks and the vehicle's
 * unit (or a joker fob) are played here as they would behave: the stack registers the app's GATT service, the unit
 * sees the advertising, connects, subscribes to the command characteristic and reads the frame the app put there.
 */
public class BleTest extends AppTest {
    static final String UNIT = "AA:BB:CC:DD:EE:01", CENTRAL = "0011223344556677";
    BluetoothManager manager;
    BluetoothAdapter adapter;
    BluetoothDevice unit;
    BluetoothGattServer registered;

    @Before
    public void radioOn() {
        MainActivity.bleDevices.clear();
        BleController.fullReset();
        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        unit = adapter.getRemoteDevice(UNIT);
        shadowOf(unit).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        server.addVehicle(EMAIL, "V1", "Car", "WX 1");
    }

    /** Logs in; the phone had paired with V1's unit earlier (the system bond and the app's stored record) when given. */
    MainActivity homeWithCar(PairedVehicle earlier) {
        MainActivity activity = login();
        if (earlier != null) {
            shadowOf(adapter).setBondedDevices(Collections.singleton(unit));
            MainActivity.bleDevices.add(earlier);
            CommonUtils.saveSettings(activity);
        }
        activity.findViewById(R.id.imageView_button4_Cars).performClick();
        waitFor(() -> MainActivity.getActiveVehicle() != null);
        return activity;
    }

    /** The record pairing stored (key fob settings off). */
    static PairedVehicle record() {
        PairedVehicle p = new PairedVehicle();
        p.vehicleId = "V1"; p.vehicleName = "Car"; p.bleAddress = UNIT; p.centralId = CENTRAL; p.bleName = "unit"; p.bondId = "01020304";
        p.isBleArmDisarmEnabled = true;
        return p;
    }

    BluetoothGattServer gattServer() {
        return ReflectionHelpers.getStaticField(BleController.class, "gattServer");
    }

    /** The stack registers the app's service (each command opens a new GATT server); returns the command characteristic. */
    BluetoothGattCharacteristic serviceAdded() {
        waitFor(() -> gattServer() != null && gattServer() != registered && !gattServer().getServices().isEmpty());
        registered = gattServer();
        BluetoothGattService service = registered.getServices().get(0);
        BluetoothGattServerCallback callback = shadowOf(registered).getGattServerCallback();
        stack(() -> callback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, service));
        return service.getCharacteristics().get(0);
    }

    /** Runs a Bluetooth callback the way the stack delivers it: on one of its own threads. */
    static void stack(Runnable callback) {
        Thread binder = new Thread(callback);
        binder.start();
        try { binder.join(); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** The unit connects to the advertising phone and subscribes to the command characteristic. */
    void unitConnects(BluetoothGattCharacteristic command) {
        waitFor(() -> shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData() != null);
        try { Thread.sleep(200); } catch (InterruptedException e) { throw new RuntimeException(e); }   // the unit's scan window
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, unit);
        stack(() -> shadowOf(registered).notifyConnection(unit));
        BluetoothGattServerCallback callback = shadowOf(registered).getGattServerCallback();
        stack(() -> callback.onDescriptorWriteRequest(unit, 1, command.getDescriptors().get(0), false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
    }

    static String frame(BluetoothGattCharacteristic command) {
        return command.getValue() == null ? "" : new String(command.getValue());
    }

    MainActivity home(MainActivity activity) {
        activity.findViewById(R.id.imageView_button1_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> Navigator.hasFragmentWithPrefix(activity, "HomeFragment"));
        return activity;
    }

    @Test
    public void lockAndUnlockGoOverBleWhenUnitInRange() {
        MainActivity activity = homeWithCar(record());
        BluetoothGattCharacteristic command = serviceAdded();
        unitConnects(command);
        assertTrue(frame(command).startsWith("C4"));   // the persistent connection: the unit is in range
        home(activity);
        hold(activity.findViewById(R.id.relativeLayout_lock), () -> frame(command).startsWith("CA"));
        assertEquals(1, command.getValue()[11]);
        assertEquals(0x10, command.getValue()[12]);   // the app's version 1.0.0
        assertEquals(0, command.getValue()[13]);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.STR_SENDED_BY_BLE)));
        hold(activity.findViewById(R.id.relativeLayout_unlock), () -> command.getValue()[11] == 2);
        assertEquals(null, server.vehicle("V1").lastCommand);   // nothing went over the network
    }

    @Test
    public void jokerSwitchStartsBackgroundJobAndItsNotification() {
        MainActivity activity = homeWithCar(record());
        BluetoothGattCharacteristic command = serviceAdded();
        unitConnects(command);
        keyFobSettings(activity, R.id.switch_edit_car_ble_joker_function);
        activity.findViewById(R.id.relativeLayout_switch_joker_on_off).performClick();   // Home's beep switch on
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String joker = activity.getString(R.string.STR_BLE_NOTIFICATION_JOKER_MESSAGE);
        waitFor(() -> shadowOf(shadowOf(notifications).getNotification(1237)).getContentText().toString().startsWith(joker));
        waitFor(() -> frame(command).startsWith("C7"));   // the switch sends the joker command at once
        Intent fired = shadowOf(scheduledAlarm(JokerAlarmReceiver.class, activity).operation).getSavedIntent();
        command.setValue("".getBytes());
        new JokerAlarmReceiver().onReceive(context, fired);   // the alarm goes off
        waitFor(() -> frame(command).startsWith("C7"));   // the background pass sent the joker command
        assertTrue(scheduledAlarm(JokerAlarmReceiver.class, context) != null);   // and the alarm is set again
    }

    @Test
    public void jokerHoldSendsJokerOverBle() {
        MainActivity activity = homeWithCar(record());
        BluetoothGattCharacteristic command = serviceAdded();
        unitConnects(command);
        assertEquals(View.GONE, home(activity).findViewById(R.id.linearLayout_joker_buttons).getVisibility());
        keyFobSettings(activity, R.id.switch_edit_car_ble_joker_function, R.id.switch_edit_car_ble_joker_man_confirm);
        assertTrue(activity.findViewById(R.id.linearLayout_joker_buttons).isShown());
        activity.findViewById(R.id.relativeLayout_switch_joker_on_off).performClick();   // beep on: the joker command goes at once
        waitFor(() -> frame(command).startsWith("C7"));
        command.setValue("".getBytes());
        hold(activity.findViewById(R.id.relativeLayout_joker), () -> frame(command).startsWith("C7"));
        assertEquals(2001, HistoryManager.historyItems.get(0).eventId);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(activity.getString(R.string.STR_HISTORY_COMMAND_NAME_JOKER)));
    }

    @Test
    public void jokerMovingOptionStartsTheMotionService() {
        MainActivity activity = homeWithCar(record());
        keyFobSettings(activity, R.id.switch_edit_car_ble_joker_function, R.id.switch_edit_car_ble_joker_moving);
        activity.findViewById(R.id.relativeLayout_switch_joker_on_off).performClick();   // beep on
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BLEJokerMovingService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void bluetoothOffJokerSwitchAsksToEnableIt() {
        MainActivity activity = keyFobSettings(homeWithCar(record()), R.id.switch_edit_car_ble_joker_function);
        shadowOf(adapter).setEnabled(false);
        activity.findViewById(R.id.relativeLayout_switch_joker_on_off).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(121, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();   // refused: the "Bluetooth disabled" alert
        assertEquals(activity.getString(R.string.STR_BLUETOOTH_DISABLED_INFO), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /** Cars (frames only as the clock moves: its rows blink endlessly), the active row's edit icon, the app code
     *  (default) and the vehicle's edit screen, then its Bluetooth button. */
    MainActivity editCarBluetooth() {
        return bluetoothDialog(homeWithCar(null));
    }

    /** Cars, the vehicle's edit screen (past the app code) and its Bluetooth dialog. */
    MainActivity bluetoothDialog(MainActivity activity) {
        if (!Navigator.hasFragmentWithPrefix(activity, "CarsFragment")) {
            activity.findViewById(R.id.imageView_button4_Cars).performClick();
            waitForScreen(activity, CarsFragment.class);
        }
        RecyclerView cars = activity.findViewById(R.id.recyclerView_cars);
        waitFor(() -> cars.findViewHolderForAdapterPosition(0) != null);
        cars.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView_editCar).performClick();
        passCodeGate(activity);
        waitForScreen(activity, EditCarFragment.class);
        activity.findViewById(R.id.button_edit_car_ble).performClick();
        return activity;
    }

    /** Turns these key fob switches on in the paired vehicle's Bluetooth dialog, closes it and goes Home. */
    MainActivity keyFobSettings(MainActivity activity, int... switches) {
        bluetoothDialog(activity);
        for (int id : switches) activity.findViewById(id).performClick();
        activity.onBackPressed();   // closes the dialog
        return home(activity);
    }

    /** Joker Control as the Bluetooth dialog opens it, its service bound; scanning. */
    JokerControlActivity jokerControl(MainActivity activity, BluetoothLeService service) {
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, BluetoothLeService.class), service.onBind(null));
        activity.findViewById(R.id.button_edit_car_ble_joker_control).performClick();
        Intent start = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(JokerControlActivity.class.getName(), start.getComponent().getClassName());
        JokerControlActivity control = Robolectric.buildActivity(JokerControlActivity.class, start).setup().get();
        waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        return control;
    }

    /** A key fob in range advertises (its id 0A0B0C0D0E, reversed on screen). */
    void fobAdvertises(int rssi) {
        byte[] advertising = {17, 0x07, (byte) 0xcc, 0x7c, (byte) 0xb7, 0x14, (byte) 0xa6, 0x28, 0x45, 0x09, (byte) 0xb3, 0x12,
                (byte) 0xdc, 0x41, (byte) 0xa3, 0x3f, (byte) 0xb3, (byte) 0xca, 8, (byte) 0xff, 0x59, 0x00, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e};
        ScanResult fob = new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"), ScanRecord.parseFromBytes(advertising), rssi, 0);
        for (ScanCallback c : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            stack(() -> c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, fob));
    }

    /** Joker Control opened from the dialog, connected to a fob next to the phone (it connects at -40 dBm); Bond pressed. */
    JokerControlActivity bondFromJokerControl() {
        MainActivity activity = editCarBluetooth();
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        JokerControlActivity control = jokerControl(activity, service);
        assertEquals("Car - WX 1", ((TextView) control.findViewById(R.id.textView_jc_edited_vehicle_name_title)).getText().toString());
        fobAdvertises(-40);
        waitFor(() -> ReflectionHelpers.getField(service, "bluetoothGatt") != null);
        BluetoothGatt gatt = ReflectionHelpers.getField(service, "bluetoothGatt");
        stack(() -> shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        control.findViewById(R.id.button_ble_pair).performClick();
        return control;
    }

    @Test
    public void jokerControlFromTheDialogBondsTheVehicleThroughTheBackend() {
        bondFromJokerControl();
        waitFor(() -> "051C0101DC".equals(server.vehicle("V1").lastCommand));   // BLE start pair
    }

    @Test
    public void jokerControlBondIsRefusedWithoutSubscriptionDays() {
        server.vehicle("V1").daysLeft = 0;
        JokerControlActivity control = bondFromJokerControl();
        assertEquals(control.getString(R.string.STR_BLE_VEHICLE_EDIT_BLE_SUBSCRIPTION_EXPIRED),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(null, server.vehicle("V1").lastCommand);
    }

    @Test
    public void pairDialogPairsThisPhoneWithTheUnit() {
        MainActivity activity = editCarBluetooth();
        activity.findViewById(R.id.button_edit_car_ble_pair_unpair).performClick();
        waitFor(() -> deliverPushes() >= 0 && BleController.isBondCommand);   // the unit's start-pair status comes as an event
        BluetoothGattCharacteristic command = serviceAdded();
        unitConnects(command);
        waitFor(() -> frame(command).startsWith("C0"));   // the bond command
        byte[] sn = {'S', 'N', ':', 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 1, 2, 3, 4};
        stack(() -> shadowOf(registered).getGattServerCallback().onCharacteristicWriteRequest(unit, 2, command, false, true, 0, sn));
        String paired = activity.getString(R.string.STR_JOKER_CONTROL_PAIRED_SUCCESS).replace("#vehicleName#", "'Car'");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && paired.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
        assertEquals(null, EditCarFragment.blePairProgressView);
        PairedVehicle record = MainActivity.bleDevices.get(0);   // stored with the unit's central id and bond id
        assertEquals("V1 0011223344556677 04030201", record.vehicleId + " " + record.centralId + " " + record.bondId);
        assertEquals(UNIT, record.bleAddress);
    }

    @Test
    public void bondAskedWhileTheUnitIsSoughtStartsOnceTheSearchTimesOut() {
        homeWithCar(record());
        serviceAdded();   // the persistent connection advertises; the unit is away
        BleController.sendBLE_Bond(context, "V1");   // the pairing's bond comes meanwhile and waits in the queue
        BluetoothGattCharacteristic command = serviceAdded();   // 2 s later the search gives up and the bond starts
        unitConnects(command);
        waitFor(() -> frame(command).startsWith("C0"));
    }

    @Test
    public void jokerControlListsVisibleFobsAndOpensItsDebugScreen() {
        JokerControlActivity control = jokerControl(editCarBluetooth(), Robolectric.setupService(BluetoothLeService.class));
        fobAdvertises(-70);   // too far to connect
        TextView list = control.findViewById(R.id.textView_visible_jokers);
        waitFor(() -> list.getText().toString().contains("XX XX XX XX 0D 0C 0B 0A"));   // the fob's id, reversed
        assertEquals("RSSI: -70", ((TextView) control.findViewById(R.id.textView_vibrocommand_info)).getText().toString());

        View title = control.findViewById(R.id.textView_title);   // two quick taps and a long press: the debug screen
        title.performClick();
        title.performClick();
        title.performLongClick();
        assertTrue(control.findViewById(R.id.textView_console).isShown());
        assertEquals(null, control.findViewById(R.id.textView_visible_jokers));
    }
}

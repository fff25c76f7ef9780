/*
 * Scans for BLE advertisements, parses them for debug, DFU and bond records that it hands to
 * JokerControlActivity.activeInstance on the UI thread, and opens a GATT connection to a device
 * whose 0x07 record matches BleCallback.advertisingFilter. Scanning is a handler-driven cycle of
 * 10 s scans separated by 500 ms gaps, and a matching result that is strong enough calls
 * tryConnect, which allows one attempt per second. Once connected, service discovery finds the
 * Tytan characteristic, enables notifications on it and reads the name characteristic. Each later
 * notification triggers a read whose data parseReadCharacteristicData routes by its first byte,
 * sometimes writing a command back to fetch the next packet. A disconnect or status 133 closes the
 * gatt and schedules a new scan, and initialize, called from onStartCommand, must run first or
 * scanning and connecting do nothing.
 */
package com.obtera.ds.jokercontrol;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.obtera.ds.tytangpsplus.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The service is both started and bound. onStartCommand initializes it and posts the notification,
 * onBind restarts scanning, onUnbind drops the connections, and onDestroy stops everything.
 */
public class BluetoothLeService extends Service {
    /**
     * Static, so it outlives any one instance. onStartCommand sets it after posting the
     * notification, which makes repeated start commands post it only once, and onDestroy clears
     * it.
     */
    public static boolean isRunning=false;
    private static final String TAG = JokerControlActivity.LOG_TAG;

    /**
     * This is static and shared by every instance for the 1 s throttle in tryConnect.
     */
    static long lastConnectAttempt = 0;

    /**
     * When this is true at a disconnect, the rescan waits 2000 ms instead of 200 ms, and the flag
     * is reset, so it affects only one disconnect.
     */
    boolean needLongScanDelay=false;

    /**
     * Created with no looper argument, so it uses the looper of the thread that constructs the
     * service. The delayed scan start and stop steps run there.
     */
    private Handler handler = new Handler();
    /**
     * This says whether the scan cycle should continue. Only scanLeDevice sets or clears it, and
     * stopScanRunnable reads it to decide whether to queue the next start.
     */
    boolean isScanning = false;

    /**
     * handleServicesDiscovered resets this to null and then sets it to the Tytan characteristic of
     * the Tytan service. sendCommandToJoker and the follow-up writes in
     * parseReadCharacteristicData use it.
     */
    BluetoothGattCharacteristic tytanCharacteristic = null;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * tryConnect's worker thread assigns this from connectGatt, so it holds the newest connection
     * attempt. Command writes go through it rather than through the gatt passed to a callback.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * This becomes STATE_CONNECTED only in the connected callback. markDisconnected and
     * disconnectAllDevices reset it, and scan handlers call tryConnect only while it reads
     * STATE_DISCONNECTED.
     */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Set from the name characteristic's value when it is read, and cleared by markDisconnected.
     */
    public String deviceName;

    /**
     * initScanCallback builds this only on API 26 and above, where startScanRunnable and
     * stopScanRunnable pass the same instance to startScan and stopScan.
     */
    private ScanCallback scanCallback;

    /**
     * connectGatt receives this callback. Connection, service, read, write and notification events
     * go to the handle methods, and the remaining callbacks only log. The handlers post UI work
     * through runOnUiThread.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback(){
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
            super.onCharacteristicChanged(gatt, characteristic);
            handleCharacteristicChanged(gatt, characteristic);
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
            super.onCharacteristicRead(gatt, characteristic, status);
            handleCharacteristicRead(gatt, characteristic, status);
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
            super.onCharacteristicWrite(gatt, characteristic, status);
            handleCharacteristicWrite(gatt, characteristic, status);
        }
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState){
            super.onConnectionStateChange(gatt, status, newState);
            handleConnectionStateChange(gatt, status, newState);
        }
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.i(TAG, "BluetoothLeService BluetoothGattCallback onDescriptorRead() ");
        }
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.i(TAG, "BluetoothLeService BluetoothGattCallback onDescriptorWrite() status:"+status);
        }
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status){
            super.onMtuChanged(gatt, mtu, status);
            Log.i(TAG, "BluetoothLeService BluetoothGattCallback onMtuChanged()");
        }
        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status){
            super.onPhyRead(gatt, txPhy, rxPhy, status);
            Log.i(TAG, "BluetoothLeService BluetoothGattCallback onPhyRead() ");
        }
        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status){
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            Log.i(TAG, "BluetoothLeService BluetoothGattCallback onPhyUpdate() ");
        }
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status){
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.i(TAG, "BluetoothLeService BluetoothGattCallback onReadRemoteRssi() ");
        }
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt,int status){
            super.onReliableWriteCompleted(gatt, status);
            Log.i(TAG, "BluetoothLeService BluetoothGattCallback onReliableWriteCompleted() ");
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status){
            super.onServicesDiscovered(gatt, status);
            handleServicesDiscovered(gatt, status);
        }
    };

    /**
     * Holds each gatt that reached STATE_CONNECTED, so disconnectAllDevices can disconnect and
     * close them all. Vector synchronizes each single call.
     */
    Vector<BluetoothGatt> connectedGatts = new Vector<>();

    /**
     * Set during discovery to a characteristic whose UUID matches BleCallback.nameUuid, searched
     * across every service. If several match, the last one wins.
     */
    BluetoothGattCharacteristic nameCharacteristic=null;
    /**
     * Bound clients in the same process get this instance back through getService and call its
     * public methods directly.
     */
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        BluetoothLeService getService(){
            return(BluetoothLeService.this);
        }
    }

    /**
     * The bond and the confirm log share this one timestamp. A bond log therefore also holds back
     * a confirm log for 3 s, and the reverse. Only the UI-thread runnables write it.
     */
    long lastBondMessageTime=0;

    /// ****************************************************** LE BLE scan callbacks
    boolean leScanCoolingDown=false;
    /**
     * Used only below API 26, where startLeScan and stopLeScan take this legacy callback. Each
     * result goes to handleLeScan.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback(){
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord){
            handleLeScan(device, rssi, scanRecord);
        }
    };

    /**
     * This is one half of a repeating scan cycle. Each start schedules a stop 10 s later, and each
     * stop schedules the next start 500 ms later while isScanning is set. If bluetoothAdapter is
     * still null because initialize has not run, the cycle keeps ticking but issues no scan.
     */
    private Runnable startScanRunnable = new Runnable(){
        @Override
        public void run(){
            try{
                // The stop is queued before the scan is started. If starting throws, the catch
                // logs it, and the stop still runs 10 s later and queues the next start, so the
                // cycle keeps going.
                handler.postDelayed(stopScanRunnable, 10000);
                if(bluetoothAdapter != null)
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        ScanSettings.Builder builder=new ScanSettings.Builder();
                        // On API 26 and above this also reports extended advertisements. Low
                        // latency with a report delay of 0 sends each result on its own to
                        // onScanResult rather than in batches.
                        builder.setLegacy(false);
                        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                        builder.setReportDelay(0);
                        ScanSettings settings=builder.build();
                        // The filter list is empty, so every advertisement is reported, and the
                        // parsing methods do the filtering.
                        List<ScanFilter> filterList=new ArrayList<>();
                        BluetoothLeScanner scanner=bluetoothAdapter.getBluetoothLeScanner();
                        scanner.startScan(filterList, settings, scanCallback);
                    }
                    else{
                        boolean status = bluetoothAdapter.startLeScan(leScanCallback);
                        Log.i(TAG, "BluetoothLeService startScan.run() old status: " + status);
                    }
            }
            catch(Exception e){
                e.printStackTrace();
                Log.i(TAG, "BluetoothLeService stopScan.run() Exception:" + e.toString());
            }
        }
    };
    private Runnable stopScanRunnable = new Runnable(){
        @Override
        public void run(){
            try{
                // This is checked before stopping so the restart is already queued.
                // scanLeDevice(false) clears isScanning first, and that is what ends the cycle.
                if(isScanning)
                    handler.postDelayed(startScanRunnable, 500);

                if(bluetoothAdapter != null)
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        BluetoothLeScanner scanner=bluetoothAdapter.getBluetoothLeScanner();
                        scanner.stopScan(scanCallback);
                    }
                    else{
                        Log.i(TAG, "BluetoothLeService stopScan.run()");
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }
            }
            catch(Exception e){
                e.printStackTrace();
                Log.i(TAG, "BluetoothLeService stopScan.run() Exception:" + e.toString());
            }
        }
    };

    /// ******************************************************   end LE BLE scan callbacks


    /// ****************************************************** body functions
    static void setDeviceAlias(BluetoothDevice device, String alias){
        // A null device or a null alias returns at once without touching the device.
        if(device==null||alias==null)
            return;

        try{
            // setAlias(String) is looked up on the device's class by reflection. If the method is
            // missing, cannot be accessed or throws inside (wrapped as InvocationTargetException),
            // the error is logged and the alias stays unchanged.
            Method method = device.getClass().getMethod("setAlias", String.class);
            if (method != null){
                method.invoke(device, alias);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Log.i(TAG, "NoSuchMethodException setDeviceName " + e.toString());
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Log.i(TAG, "InvocationTargetException setDeviceName " + e.toString());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Log.i(TAG, "IllegalAccessException setDeviceName " + e.toString());
        }
    }

    /**
     * Posts a single notification that opens JokerControlActivity as a launcher task when tapped.
     * On API 26 and above it first makes sure a low-importance channel with vibration off exists.
     * Older versions use a builder without a channel and add a large icon. Any exception is logged
     * and no notification is shown.
     */
    static void showNotification(Context context, String title, String text){
        try{
            NotificationManager notificationManager= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String CHANNEL_ID="trakeyCar BLE";
            NotificationCompat.Builder builder;

            PendingIntent pendingIntent;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                // The channel is looked up before it is created, so later calls reuse the one from
                // the first call.
                NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
                if(channel == null){
                    channel = new NotificationChannel(CHANNEL_ID, "BLE Vibro", NotificationManager.IMPORTANCE_LOW);
                    channel.enableVibration(false);
                    notificationManager.createNotificationChannel(channel);
                }

                builder = new NotificationCompat.Builder(context, CHANNEL_ID);

                Intent notificationIntent = new Intent(context, JokerControlActivity.class);
                notificationIntent.setAction("android.intent.action.MAIN");
                notificationIntent.addCategory("android.intent.category.LAUNCHER");
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
                builder.setContentTitle(title);
                builder.setSmallIcon(R.drawable.ic_notification_small);
                builder.setContentText(text);
                builder.setDefaults(NotificationCompat.DEFAULT_ALL);
                builder.setAutoCancel(true);
                builder.setContentIntent(intent);
                builder.setTicker(title+" - "+text);
                pendingIntent=PendingIntent.getBroadcast(context, 0, new Intent(context, JokerControlActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setDeleteIntent(pendingIntent);
            }
            else{
                builder = new NotificationCompat.Builder(context);
                builder.setSmallIcon(R.drawable.ic_notification_small);
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_jc_notification_large));
                builder.setContentTitle(title);
                builder.setContentText(text);
                builder.setTicker(title+" - "+text);
                builder.setAutoCancel(true);

                Intent notificationIntent = new Intent(context, JokerControlActivity.class);
                notificationIntent.setAction("android.intent.action.MAIN");
                notificationIntent.addCategory("android.intent.category.LAUNCHER");
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
                builder.setContentIntent(intent);

                pendingIntent=PendingIntent.getBroadcast(context, 0, new Intent(context, JokerControlActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setDeleteIntent(pendingIntent);
            }
            // Id 0 is fixed, so each call replaces the notification that this method posted
            // before.
            notificationManager.notify(0, builder.build());
        }
        catch(Exception e){
            e.printStackTrace();
            Log.i(JokerControlActivity.LOG_TAG, "Common showNotification() Exception:"+e.toString());
        }
    }

    /**
     * Sends a global broadcast that carries only the action, with no extras.
     * handleServicesDiscovered uses it after a successful discovery.
     */
    private void broadcastAction(final String action){
        final Intent intent=new Intent(action);
        sendBroadcast(intent);
    }
    /**
     * The text goes under the EXTRA_DATA key. Connection changes use it to send "connected" or
     * "disconnected" followed by the device alias. An exception is logged and the broadcast is
     * dropped.
     */
    private void broadcastUpdate(final String action, final String data){
        try{
            final Intent intent=new Intent(action);
            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", data);
            sendBroadcast(intent);
        }
        catch(Exception e){
            Log.i(TAG, "broadcastUpdate() Exception: " + e.toString());
        }
    }

    /**
     * Calls getAliasName by reflection and returns its result. It returns null if the method is
     * missing or fails, so log and broadcast texts can read "null". device must not be null.
     */
    static String getDeviceAlias(BluetoothDevice device){
        String s=null;
        try{
            Method method = device.getClass().getMethod("getAliasName");
            if (method != null){
                s = (String) method.invoke(device);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return(s);
    }

    /**
     * Called from onDestroy, so the service's notification goes away when the service ends.
     */
    static void hideNotifications(Context context){
        try{
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // This cancels every notification the app posted, not only the one from
            // showNotification.
            notificationManager.cancelAll();
        }
        catch(Exception e){
            e.printStackTrace();
            Log.i(TAG, "BluetoothLeService hideNotifications() Exception: " + e.toString());
        }
    }

    /**
     * This reflects only connectionState, which the connected callback sets and the disconnect
     * paths reset.
     */
    public boolean isConnected(){
        return(connectionState == BluetoothProfile.STATE_CONNECTED);
    }

    /**
     * Walks the advertising data as records of the form [length][type][length-1 data bytes]. For
     * example, 02 01 06 is a record of type 0x01 with one data byte, 06, and moves the index 3
     * places. The 0xFF and 0x07 cases pass the whole packet to parsers that walk it again, so they
     * run once for each such record. The 0x16 case passes only that record's data. The caller
     * ignores the result.
     */
    boolean parseAdvertisingDebug(byte[] pAdvertisingPacket, int rssi){
        try{
            if(pAdvertisingPacket!=null&&pAdvertisingPacket.length>0){
                int a=0;
                do{
                    // Length and type are both read before the length check. An index past the end
                    // throws, and the catch below logs it.
                    int itemLength=pAdvertisingPacket[a++]&0xff;
                    int dataType=pAdvertisingPacket[a++]&0xff;

                    // A length of 0 or 1 ends the walk, which also stops at the zero padding that
                    // follows the last record.
                    if(itemLength<=1)
                        break;//type field has minimum 1 byte
                    itemLength=itemLength-1;

                    byte[] item=new byte[itemLength];
                    // The copy stops at the end of the packet. The bytes of a truncated last
                    // record that are missing stay zero in item and are not read out of range.
                    for(int i=0;i<itemLength;i++)
                        if(a<pAdvertisingPacket.length)
                            item[i]=pAdvertisingPacket[a++];

                    switch(dataType){
                        case 0xFF:
                            parseJokerE8DFUAdvertisingData2(pAdvertisingPacket);
                            break;
                        case 0x16:
                            parseJokerE8DebugData2(item, rssi);
                            break;
                        case 0x9:
                            String str2=new String(item);
                            break;
                        case 0x7:
                            parseJokerE8AdvertisingData(pAdvertisingPacket);
                            break;
                    }
                }while(a<pAdvertisingPacket.length);
            }
        }
        catch(Exception e){
            e.printStackTrace();
            Log.i(TAG, "BluetoothLeService parseAdvertisingDebug() Exception: " + e.toString());
        }
        return(false);
    }

    /**
     * Packets under 20 bytes are ignored. The flags carry over from record to record: once a 0x09
     * name "DS-DFU" (trimmed, any case) and a 0xFF record have both been seen, the record that
     * completes the pair posts the packet, and so does every later record. For example, records
     * [name][FF][flags] post twice.
     */
    void parseJokerE8DFUAdvertisingData2(byte[] pAdvertisingPacket){
        try{
            if(pAdvertisingPacket==null||pAdvertisingPacket.length<20) // min. packet length
                return;

            byte[] packet=null;
            byte[] data16=null;
            boolean isDfuAdvertising=false;
            int a=0;
            do{
                if(a>=pAdvertisingPacket.length)
                    return;

                int itemLength=pAdvertisingPacket[a++]&0xff;
                int dataType=pAdvertisingPacket[a++]&0xff;

                // Unlike parseAdvertisingDebug, a length of 1 is accepted here and yields an
                // empty item.
                if(itemLength<=0)
                    return;//type field has minimum 1 byte
                itemLength--;

                byte[] item=new byte[itemLength];
                for(int i=0;i<itemLength;i++)
                    if(a<pAdvertisingPacket.length)
                        item[i]=pAdvertisingPacket[a++];

                if(dataType==0x9){
                    String localName=new String(item);
                    localName=localName.trim();

                    if(localName.equalsIgnoreCase("DS-DFU"))
                        isDfuAdvertising=true;
                }

                // The newest 0xFF record replaces any earlier one as the payload.
                if(dataType==0xFF){
                    data16=new byte[itemLength];
                    for(int i=0;i<itemLength;i++)
                        data16[i]=item[i];
                }

                if(isDfuAdvertising&&data16!=null){
                    packet=new byte[1+data16.length];
                    // The leading 0x2 marks a packet from this DFU path, while
                    // parseJokerE8DebugData2 uses 0x1 for the same parseJokerDebugData call.
                    packet[0]=0x2;

                    for(int i=0;i<data16.length;i++)
                        packet[1+i]=data16[i];

                    final byte[] p=packet;
                    if(JokerControlActivity.activeInstance!=null)
                        JokerControlActivity.activeInstance.runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
                                JokerControlActivity.activeInstance.parseJokerDebugData(p);
                            }
                        });
                }
            }while(a<pAdvertisingPacket.length);
        }
        catch(Exception e){
            Log.i(TAG, "BluetoothLeService parseJokerE8DFUAdvertisingData() Exception: "+e);
            e.printStackTrace();
        }
    }

    /**
     * debugData is the data of one 0x16 record only. It needs at least 20 bytes and must start
     * with e8 d5. Those two bytes are dropped and 0x1 is put in front. For example, 20 data bytes
     * give a 19-byte packet: 0x1 followed by debugData[2..19].
     */
    void parseJokerE8DebugData2(byte[] debugData, int rssi){
        try{
            if(debugData==null||debugData.length<20) // min. packet length
                return;

            if(debugData[0]==(byte)0xe8&&debugData[1]==(byte)0xd5){
                int packetLength=debugData.length-2;
                Log.i(TAG, "BluetoothLeService parseJokerE8DebugData() detect UUID DEBUG, sendBroadcast");
                byte[] packet=new byte[1+packetLength];
                packet[0]=0x1;

                int a=0;
                // a is pre-incremented, so the copied bytes land at positions 1 through
                // packetLength, and position 0 keeps the tag.
                for(int i=0;i<debugData.length-2;i++)
                    packet[++a]=debugData[i+2];

                final byte[] p=packet;
                if(JokerControlActivity.activeInstance!=null)
                    JokerControlActivity.activeInstance.runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            JokerControlActivity.activeInstance.parseJokerDebugData(p);
                        }
                    });
            }
        }
        catch(Exception e){
            Log.i(TAG, "BluetoothLeService parseJokerE8DebugData() Exception: "+e);
            e.printStackTrace();
        }
    }

    /**
     * Packets under 20 bytes are ignored. Each 16-byte 0x07 record is compared with three fixed
     * patterns that set controlField, bondField or confirmField7CC. A 0xFF record supplies the key
     * text. Once a flag and the key text are both set, every later record posts its action to the
     * UI again, with the key text from the newest 0xFF record.
     */
    void parseJokerE8AdvertisingData(byte[] pAdvertisingPacket){
        try{
            if(pAdvertisingPacket==null||pAdvertisingPacket.length<20) // min. packet length
                return;

            int controlField=0;
            byte confirmCode=(byte)0xff;
            int confirmField7CC=0;
            int bondField=0;
            String data16=null;
            int a=0;
            do{
                if(a>=pAdvertisingPacket.length)
                    return;

                int itemLength=pAdvertisingPacket[a++]&0xff;
                int dataType=pAdvertisingPacket[a++]&0xff;

                if(itemLength<=0)
                    return;//type field has minimum 1 byte
                itemLength--;

                byte[] item=new byte[itemLength];
                for(int i=0;i<itemLength;i++)
                    if(a<pAdvertisingPacket.length)
                        item[i]=pAdvertisingPacket[a++];

                if(dataType==0x7){
                    // itemLength is checked first, so indexes 0 to 15 are always in range. This
                    // pattern compares only bytes 8 to 15, so any values in bytes 0 to 7 match.
                    if(itemLength==0x10&&item[15]==(byte)0xca&&item[14]==(byte)0xb3&&item[13]==(byte)0x3f&&item[12]==(byte)0xa3&&item[11]==(byte)0x41&&item[10]==(byte)0xdc&&item[9]==(byte)0x12&&item[8]==(byte)0xb3)
                        controlField=1;
                    if(itemLength==0x10&&item[15]==(byte)0xca&&item[14]==(byte)0xb3&&item[13]==(byte)0x4f&&item[12]==(byte)0xa3&&item[11]==(byte)0x41&&item[10]==(byte)0xdc&&item[9]==(byte)0x12&&item[8]==(byte)0xb3&&
                            item[7]==(byte)0x9&&item[6]==(byte)0x45&&item[5]==(byte)0x28&&item[4]==(byte)0xa6&&item[3]==(byte)0x14&&item[2]==(byte)0xb7&&item[1]==(byte)0x6c&&item[0]==(byte)0xcc)
                        bondField=1;

                    // Bytes 1 to 15 are compared and byte 0 is left free. Byte 0 becomes the
                    // confirm code, so any code value matches.
                    if(itemLength==0x10&&item[15]==(byte)0xca&&item[14]==(byte)0xca&&item[13]==(byte)0x3f&&item[12]==(byte)0xa3&&item[11]==(byte)0x41&&item[10]==(byte)0xdc&&item[9]==(byte)0x12&&item[8]==(byte)0xb3&&item[7]==(byte)0x9&&item[6]==(byte)0x45&&item[5]==(byte)0x28&&item[4]==(byte)0xa6&&item[3]==(byte)0x14&&item[2]==(byte)0xb7&&item[1]==(byte)0x7c) {
                        confirmCode=item[0];
                        confirmField7CC=1;
                    }
                }

                if(dataType==0xFF){
                    // last five bytes of the manufacturer data, reversed
                    String keyText="";
                    // The loop needs at least 5 data bytes, and a shorter record throws an index
                    // error that the catch logs. For example, data ending in 0A 0B 0C 0D 0E gives
                    // "0E 0D 0C 0B 0A" once the trailing space is trimmed.
                    for(int i=0;i<5;i++)
                        keyText+=String.format("%02X ", item[itemLength-1-i]);
                    data16=keyText.trim();
                }

                // A control match calls updateVisibleJokers with 3, and a bond match calls it with
                // 6.
                if(controlField==1&&data16!=null&&JokerControlActivity.activeInstance!=null){
                    final String s=data16;
                    JokerControlActivity.activeInstance.runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            JokerControlActivity.activeInstance.updateVisibleJokers(s, 3);
                        }
                    });
                }

                if(bondField==1&&data16!=null&&JokerControlActivity.activeInstance!=null){
                    final String s=data16;
                    JokerControlActivity.activeInstance.runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            JokerControlActivity.activeInstance.updateVisibleJokers(s, 6);
                            final int bondDebounceIntervalMs=3000;

                            // The debounce is checked when the runnable runs on the UI thread, not
                            // when the packet arrives. Only the console log is held back, and
                            // updateVisibleJokers runs for every post.
                            long currentTime=System.currentTimeMillis();
                            if(currentTime-lastBondMessageTime > bondDebounceIntervalMs){
                                lastBondMessageTime=currentTime;
                                JokerControlActivity.activeInstance.logToConsole("BOND DSserialization: "+s);
                            }
                        }
                    });
                }

                if(confirmField7CC==1&&data16!=null&&JokerControlActivity.activeInstance!=null){
                    final String s=data16;
                    final byte code=confirmCode;
                    JokerControlActivity.activeInstance.runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            JokerControlActivity.activeInstance.showJokerOffConfirm(s, code);
                            final int bondDebounceIntervalMs=3000;

                            long currentTime=System.currentTimeMillis();
                            if(currentTime-lastBondMessageTime > bondDebounceIntervalMs){
                                lastBondMessageTime=currentTime;
                                JokerControlActivity.activeInstance.logToConsole("CONFIRM:"+String.valueOf(code)+" DSserialization: "+s);
                            }
                        }
                    });
                }
            }while(a<pAdvertisingPacket.length);
        }
        catch(Exception e){
            Log.i(TAG, "BluetoothLeService parseJokerE8DFUAdvertisingData() Exception: "+e);
            e.printStackTrace();
        }
    }

    /**
     * The value is logged in hex, and then only 20-byte values are handled, chosen by the first
     * byte: 0xc0 is a command confirm, 0x55 a status packet and 0xde a debug packet. Other lengths
     * and first bytes are only logged.
     */
    void parseReadCharacteristicData(final byte[] data, final BluetoothGatt mBluetoothGatt, final BluetoothGattCharacteristic characteristic){
        if(data==null)
            return;

        String str1="data length:"+data.length+"   data: [";
        for(int i=0;i<data.length;i++)
            str1+=String.format("%02X", data[i])+" ";
        str1+="]";
        Log.i(TAG, str1);

        if(data.length==20){
            if(data[0]==(byte)0xc0){
                if(JokerControlActivity.activeInstance!=null){
                    final int command=data[1]&0xff;
                    // For example, c0 05 01 02 03 04 … gives command 5 and data2 "01 02 03 04 "
                    // with a trailing space. command is masked to 0 to 255.
                    final String data2=String.format("%02X %02X %02X %02X ", data[2], data[3], data[4], data[5]);

                    JokerControlActivity.activeInstance.runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            JokerControlActivity.activeInstance.showBleCommandConfirm(command, data2);
                        }
                    });
                }
                return;
            }
            else
                if(data[0]==(byte)0x55){
                    // Unless the second byte is 0xff, which marks the last packet,
                    // jokerCommand10 is written back before this packet goes to the UI. The
                    // write uses the bluetoothGatt and tytanCharacteristic fields, not the gatt
                    // and characteristic passed in.
                    if(data[1]!=(byte)0xff){
                        Log.i(TAG, "BluetoothLeService parseReadCharacteristicData()  write characteristic status next packet");
                        writeCharacteristic(JokerControlActivity.jokerCommand10, bluetoothGatt, tytanCharacteristic);
                    }
                    else
                        Log.i(TAG, "BluetoothLeService parseReadCharacteristicData()  status packets end");

                    // The write comes first, so the next packet is already requested while this
                    // one is handed to the UI thread.
                    if(JokerControlActivity.activeInstance!=null)
                        JokerControlActivity.activeInstance.runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
                                JokerControlActivity.activeInstance.parseBleStatusData(data);
                            }
                        });
                    return;
                }
                else
                    if(data[0]==(byte)0xde){
                        // Debug packets follow the same pattern, writing debugCommand1
                        // instead.
                        if(data[1]!=(byte)0xff){
                            Log.i(TAG, "BluetoothLeService parseReadCharacteristicData()  write characteristic debug next packet");
                            writeCharacteristic(JokerControlActivity.debugCommand1, bluetoothGatt, tytanCharacteristic);
                        }
                        else
                            Log.i(TAG, "BluetoothLeService parseReadCharacteristicData()  debug packets end");

                        if(JokerControlActivity.activeInstance!=null)
                            JokerControlActivity.activeInstance.runOnUiThread(new Runnable(){
                                @Override
                                public void run(){
                                    JokerControlActivity.activeInstance.parseBleDebugData(data);
                                }
                            });
                    }
        }
    }

    /**
     * This requires initialize to have set the manager and adapter. gatt must not be null.
     */
    public void readCharacteristic(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic){
        Log.i(TAG, "BluetoothLeService readCharacteristic()");
        if(bluetoothManager==null){
            Log.i(TAG, "BluetoothLeService readCharacteristic()  mBluetoothManager == null");
            return;
        }
        if(bluetoothAdapter==null){
            Log.i(TAG, "BluetoothLeService readCharacteristic() - BluetoothAdapter not initialized");
            return;
        }
        // gatt.readCharacteristic returns false when the stack does not take the request. The
        // retry below happens only once, on a new thread after 500 ms, and its result is only
        // logged.
        final boolean status=gatt.readCharacteristic(characteristic);
        Log.i(TAG, "BluetoothLeService readCharacteristic() readCharacteristic:"+status);

        // retry once after a short delay
        if(!status)
            new Thread(new Runnable(){
                @Override
                public void run(){
                    try{
                        Thread.sleep(500);
                        boolean status=gatt.readCharacteristic(characteristic);
                        Log.i(TAG, "BluetoothLeService readCharacteristic() in Thread readCharacteristic::"+status);
                    }
                    catch(InterruptedException e){
                        e.printStackTrace();
                    }
                }
            }).start();
    }

    /**
     * Stops first, because scanLeDevice(true) returns at once while isScanning is set. This way
     * every call starts a fresh cycle. Both steps run on a worker thread, which only posts delayed
     * steps to handler. onBind calls this.
     */
    void restartScan(){
        Log.i(TAG, "BluetoothLeService restartScan()");

        new Thread(new Runnable(){
            @Override
            public void run(){
                scanLeDevice(false);
                try{
                    Thread.sleep(500);
                }
                catch(InterruptedException e){
                    e.printStackTrace();
                }
                scanLeDevice(true);
            }
        }).start();
    }

    /**
     * This acts only on API 25 and below. On newer versions nothing restarts here, and the scan
     * cycle, which a disconnect never stops, keeps going. On any version, scanLeDevice ignores
     * the call if isScanning is already set.
     */
    void scanDelayMoreStart(){
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1){
            Log.i(TAG, "BluetoothLeService scanDelayMoreStart()");

            new Thread(new Runnable(){
                @Override
                public void run(){
                    try{
                        Thread.sleep(2000);
                    }
                    catch(InterruptedException e){
                        e.printStackTrace();
                    }
                    scanLeDevice(true);
                }
            }).start();
        }
    }

    /**
     * This works like scanDelayMoreStart but waits 200 ms.
     */
    void scanDelayStart(){
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1){
            Log.i(TAG, "BluetoothLeService scanDelayStart()");

            new Thread(new Runnable(){
                @Override
                public void run(){
                    try{
                        Thread.sleep(200);
                    }
                    catch(InterruptedException e){
                        e.printStackTrace();
                    }
                    scanLeDevice(true);
                }
            }).start();
        }
    }

    /**
     * The start and stop runnables run directly on the calling thread, which may be a worker
     * thread from restartScan or scanDelayStart. The delayed follow-ups always go through
     * handler.
     */
    public void scanLeDevice(final boolean enable){
        Log.i(TAG, "BluetoothLeService scanLeDevice(): "+enable);
        try{
            if(enable){
                if(isScanning){
                        Log.i(TAG, "BluetoothLeService scanLeDevice() scanning already started ");
                        return;
                }

                isScanning=true;

                // Both pending runnables are removed before one runs directly. Otherwise an
                // earlier stop queued for up to 10 s later could end the new scan early and start
                // a second start and stop chain beside this one.
                handler.removeCallbacks(startScanRunnable);
                handler.removeCallbacks(stopScanRunnable);
                startScanRunnable.run();
            }
            else{
                if(!isScanning){
                    Log.i(TAG, "BluetoothLeService scanLeDevice() scanning already stopped ");
                    return;
                }

                // Clearing the flag before the stop runs keeps stopScanRunnable from queuing
                // another start, and that ends the cycle.
                isScanning=false;

                handler.removeCallbacks(startScanRunnable);
                handler.removeCallbacks(stopScanRunnable);
                stopScanRunnable.run();
            }
		}
		catch(Exception e){
            e.printStackTrace();
            Log.i(TAG, "BluetoothLeService scanLeDevice() Exception:"+e.toString());
        }
	}

    /**
     * connectionState drops to 0 first, so scan results can trigger tryConnect again. close()
     * follows disconnect() immediately, so this does not wait for the disconnect callback.
     */
    void disconnectAllDevices(){
        Log.i(TAG, "BluetoothLeService disconnectAllDevices()");
        try{
            // If any disconnect or close throws, the catch skips the clear below, and the
            // remaining entries stay in the list.
            connectionState=BluetoothProfile.STATE_DISCONNECTED;

            if(connectedGatts!=null){
                Log.i(TAG, "BluetoothLeService disconnectAllDevices() vConnectedGatt.size():"+connectedGatts.size());
                Iterator<BluetoothGatt> iter=connectedGatts.iterator();

                while(iter.hasNext()){
                    BluetoothGatt g=iter.next();
                    g.disconnect();
                    g.close();
                }
            }

            connectedGatts.clear();
        }
        catch(Exception e){
            e.printStackTrace();
            Log.i(TAG, "BluetoothLeService disconnectAllDevices() Exception: " + e.toString());
        }
    }

    /**
     * Logs the name, alias and address of each device the manager reports as connected over GATT.
     * It does nothing before initialize has set bluetoothManager.
     */
    void logConnectedDevices(){
        try{
            if(bluetoothManager!=null){
                if(bluetoothManager.getConnectedDevices(BluetoothGatt.GATT).size()>0){
                    Log.i(TAG, "---");
                    for(BluetoothDevice device : bluetoothManager.getConnectedDevices(BluetoothGatt.GATT))
                        Log.i(TAG, "connected device: "+device.getName()+"  alias: "+getDeviceAlias(device)+"  address:"+device.getAddress());
                    Log.i(TAG, "---");
                }
                else{
                    Log.i(TAG, "getConnectedDevices().size() == 0");
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns true once a connect has been started on a worker thread, not when the link is up.
     * The result of that connect arrives later in handleConnectionStateChange.
     */
    public boolean tryConnect(final String address){
        Log.i(TAG, "BluetoothLeService tryConnect()");

        final long currentTime=System.currentTimeMillis();
        final long connectAttemptIntervalMs=1000;
        // lastConnectAttempt is updated before the null checks, so a failed call also starts the 1
        // s wait. For example, calls at 1000 and 1800 ms reject the second one, and a call at 2000
        // ms passes because 1000 is not less than 1000.
        if(lastConnectAttempt>0l&&currentTime-lastConnectAttempt<connectAttemptIntervalMs)
            return false;

        lastConnectAttempt=currentTime;

        if(bluetoothAdapter==null||address==null){
            Log.i(TAG, "BluetoothLeService - BluetoothAdapter not initialized or unspecified address.");
            return(false);
        }

        // getRemoteDevice accepts only upper-case hex addresses, so the address is upper-cased
        // first.
        final BluetoothDevice device=bluetoothAdapter.getRemoteDevice((address.toUpperCase()));
        if(device==null){
            Log.i(TAG, "BluetoothLeService tryConnect() - Device not found.  Unable to tryConnect.");
            return(false);
        }

        new Thread(new Runnable(){
            @Override
            public void run(){
                try{
                    Log.i(TAG, "BluetoothLeService tryConnect() in Thread - Trying to create a new connection.");
                    // autoConnect is false, so this is a direct connection attempt. Each call
                    // replaces bluetoothGatt with the newest attempt.
                    bluetoothGatt=device.connectGatt(BluetoothLeService.this, false, gattCallback);
                }
                catch(Exception e){
                    e.printStackTrace();
                    Log.i(TAG, "BluetoothLeService tryConnect() in Thread Exception:"+e.toString());
                }
            }
        }).start();

        return(true);
    }

    /**
     * Writes value to each descriptor of the characteristic whose UUID equals
     * BleCallback.descriptorUuid. A null characteristic or gatt only logs. The write result is
     * logged, and the write callback only logs too.
     */
    public void writeDescriptor(byte[] value, BluetoothGatt gatt, BluetoothGattCharacteristic pTytanCharacteristic){
        Log.i(TAG, "BluetoothLeService writeDescriptor()");

        if(pTytanCharacteristic==null||gatt==null){
            Log.i(TAG, "BluetoothLeService writeDescriptor() characteristic == null || gatt == null");
            return;
        }

        boolean isFoundDescriptor=false;
        Iterator<BluetoothGattDescriptor> iter = pTytanCharacteristic.getDescriptors().iterator();

        while (iter.hasNext()){
            BluetoothGattDescriptor d = iter.next();

            if(d.getUuid().toString().equalsIgnoreCase(BleCallback.descriptorUuid)){
                boolean status = d.setValue(value);
                boolean t = gatt.writeDescriptor(d);
                Log.i(TAG, "desc " + d.getUuid().toString() + "   set value:" + status + "   write:" + t);
                isFoundDescriptor=true;
            }
        }

        Log.i(TAG, "isFoundDescriptor:" + isFoundDescriptor);
    }

    /**
     * Writes to the current bluetoothGatt and tytanCharacteristic. Before discovery has found the
     * characteristic, writeCharacteristic only logs and nothing is sent.
     */
    public void sendCommandToJoker(byte[] command){
        writeCharacteristic(command, bluetoothGatt, tytanCharacteristic);
    }

    public void writeCharacteristic(final byte[] format, BluetoothGatt gatt, BluetoothGattCharacteristic pTytanCharacteristic){

        if(gatt==null){
            Log.i(TAG, "BluetoothLeService writeCharacteristic() - gatt == null");
            return;
        }

        if(pTytanCharacteristic==null){
            Log.i(TAG, "BluetoothLeService writeCharacteristic() characteristic == null");
            return;
        }

        // The value goes into the characteristic object first, because writeCharacteristic sends
        // the value it holds. Neither step is retried, and nothing waits for the write callback.
        boolean status = pTytanCharacteristic.setValue(format);
        boolean t = gatt.writeCharacteristic(pTytanCharacteristic);
        Log.i(TAG, "writeTytanCharacteristic() " + pTytanCharacteristic.getUuid().toString() + "   set value:" + status + "   write:" + t);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void handleLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord){
        // handle at most one scan result per second
        if(leScanCoolingDown)
            return;

        // The flag is set here and cleared by a thread after 1 s. Results from any device that
        // arrive in that second are dropped, so this path handles at most one result per second.
        leScanCoolingDown=true;
        new Thread(new Runnable(){
            @Override
            public void run(){
                try{
                    Thread.sleep(1000);
                }
                catch(InterruptedException e){
                    e.printStackTrace();
                }
                leScanCoolingDown=false;
            }
        }).start();

        try{
            // While the activity's bleEnabled is set, results weaker than -45 dBm are dropped
            // before parsing.
            if(JokerControlActivity.activeInstance!=null&&JokerControlActivity.activeInstance.bleEnabled&&rssi<-45)
                return;

            parseAdvertisingDebug(scanRecord, rssi);
            if(isAdvertisingJokerControlForCommands(scanRecord)){
                // connectionState stays STATE_DISCONNECTED until the connected callback arrives.
                // While a connect is in flight, every matching result calls tryConnect again, and
                // only its 1 s throttle holds them back.
                if(connectionState==BluetoothProfile.STATE_DISCONNECTED){
                    if(JokerControlActivity.activeInstance!=null)
                        JokerControlActivity.activeInstance.runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
                                JokerControlActivity.activeInstance.showRssi(rssi);
                            }
                        });

                    // Together with the earlier check, the connect threshold is -45 dBm while
                    // bleEnabled is set and -50 dBm otherwise. For example, -48 dBm connects only
                    // when bleEnabled is off.
                    if(rssi>=-50)
                        tryConnect(device.getAddress());
                    else
                        Log.i(TAG, "BluetoothLeService cb_onLeScan()  connect UUID OK, RSSI too  low:"+rssi);
                }
                else
                    Log.i(TAG, "BluetoothLeService cb_onLeScan()  connect UUID OK, mConnectionState != STATE_DISCONNECTED:"+connectionState);
            }
        }
        catch(Exception e){
            e.printStackTrace();
            Log.i(TAG, "cb_onLeScan() Exception: "+e.toString());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void handleScanResult(int callbackType, final ScanResult result){
        try{
            // Works like handleLeScan without the one-second cooldown. A null scan record throws,
            // and the catch logs it.
            final ScanRecord r=result.getScanRecord();
            if(JokerControlActivity.activeInstance!=null&&JokerControlActivity.activeInstance.bleEnabled&&result.getRssi()<-45)
                return;

            parseAdvertisingDebug(r.getBytes(), result.getRssi());
            if(isAdvertisingJokerControlForCommands(r.getBytes()))
                if(connectionState==BluetoothProfile.STATE_DISCONNECTED){
                    if(JokerControlActivity.activeInstance!=null){
                        final int rssi=result.getRssi();
                        JokerControlActivity.activeInstance.runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
                                JokerControlActivity.activeInstance.showRssi(rssi);
                            }
                        });
                    }

                    if(result.getRssi()>=-50)
                        tryConnect(result.getDevice().getAddress());
                    else
                        Log.i(TAG, "BluetoothLeService cb_onLeScanNew()  connect UUID OK, RSSI too  low:"+result.getRssi());
                }
        }
        catch(Exception e){
            e.printStackTrace();
            Log.i(TAG, "cb_onLeScanNew() Exception:"+e.toString());
        }
    }

    /**
     * Builds the API 26 scan callback and returns true. On older versions it returns false,
     * scanCallback stays null and the legacy leScanCallback is used. Batched results go one by one
     * through handleScanResult, the same as single results.
     */
    boolean initScanCallback(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Log.i(TAG, "BluetoothLeService initScanCallbackNew()");
            scanCallback=new ScanCallback(){
                @Override
                public void onBatchScanResults(List<ScanResult> results){
                    super.onBatchScanResults(results);
                    Log.i(TAG, "BluetoothLeService onBatchScanResults() results.size():"+results.size());

                    if(results.size()>0)
                        for(ScanResult result:results)
                            handleScanResult(0, result);
                }
                @Override
                public void onScanFailed(int error){
                    super.onScanFailed(error);
                    // A failure only shows a toast and logs the error code. The scan cycle keeps
                    // its timing and tries again at the next start.
                    Log.i(TAG, "BluetoothLeService ScanCallback onScanFailed error:");

                    try{
                        if(JokerControlActivity.activeInstance!=null)
                            Toast.makeText(JokerControlActivity.activeInstance, R.string.STR_JOKER_CONTROL_BLE_SCAN_FAILED, Toast.LENGTH_SHORT).show();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }

                    switch(error){
                        case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                            Log.i(TAG, "SCAN_FAILED_ALREADY_STARTED");
                            break;
                        case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                            Log.i(TAG, "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
                            break;
                        case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                            Log.i(TAG, "SCAN_FAILED_INTERNAL_ERROR");
                            break;
                        case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                            Log.i(TAG, "SCAN_FAILED_FEATURE_UNSUPPORTED");
                            break;
                    }
                }
                @Override
                public void onScanResult(int callbackType, ScanResult result){
                    super.onScanResult(callbackType, result);
                    handleScanResult(callbackType, result);
                }
            };
            return(true);
        }
        Log.i(TAG, "BluetoothLeService initScanCallbackNew() - - - - - - -  too old device API - - - - - - - ");
        return(false);
    }

    /**
     * onStartCommand calls this each time. The manager is fetched once, while the adapter and the
     * scan callback are set on every call. A false return leaves the fields null, so scans issue
     * nothing and tryConnect returns false.
     */
    public boolean initialize(){
        Log.i(TAG, "BluetoothLeService initialize() Android API: "+Build.VERSION.SDK_INT);
        if(bluetoothManager==null){
            bluetoothManager=(BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            if(bluetoothManager==null){
                Log.i(TAG, "BluetoothLeService - Unable to initialize BluetoothManager.");
                return(false);
            }
        }

        bluetoothAdapter=bluetoothManager.getAdapter();
        if(bluetoothAdapter==null){
            Log.i(TAG, "BluetoothLeService - Unable to obtain a BluetoothAdapter.");
            return(false);
        }

        initScanCallback();

        return(true);
    }

    /**
     * Walks the records as parseAdvertisingDebug does. Each 0x07 record is compared byte by byte
     * with BleCallback.advertisingFilter, for as many bytes as the record holds, and the first
     * full match returns true. Any exception ends the search with false.
     */
    boolean isAdvertisingJokerControlForCommands(byte[] pAdvertisingPacket){
        try{
            if(pAdvertisingPacket!=null&&pAdvertisingPacket.length>0){
                int a=0;
                do{
                    int itemLength=pAdvertisingPacket[a++]&0xff;
                    int dataType=pAdvertisingPacket[a++]&0xff;

                    if(itemLength<=1)
                        break;//type field has minimum 1 byte
                    itemLength=itemLength-1;

                    byte[] item=new byte[itemLength];
                    for(int i=0;i<itemLength;i++)
                        if(a<pAdvertisingPacket.length)
                            item[i]=pAdvertisingPacket[a++];

                    if(dataType==0x7){
                        boolean isDsJoker=true;
                        for(int i=0;i<itemLength;i++)
                            if((byte)BleCallback.advertisingFilter[i]!=item[i]){
                                isDsJoker=false;
                                break;
                            }

                        if(isDsJoker)
                            return(true);
                    }
                }while(a<pAdvertisingPacket.length);
            }
        }
        catch(Exception e){
            e.printStackTrace();
            Log.i(TAG, "BluetoothLeService isAdvertisingJokerControlForCommands() Exception: "+e.toString());
        }
        return(false);
    }


    @Override
    public IBinder onBind(Intent intent){
        Log.i(TAG, "BluetoothLeService onBind()");

        // Each bind restarts the scan cycle, because restartScan stops before it starts.
        restartScan();
        return(binder);
    }
    @Override
    public void onCreate(){
        super.onCreate();
        Log.i(TAG, "BluetoothLeService onCreate()");
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.i(TAG, "BluetoothLeService onDestroy()");

        // The flag is cleared first, so a later onStartCommand posts the notification again.
        // Scanning stops before the connections are closed.
        isRunning=false;

        hideNotifications(BluetoothLeService.this);

        scanLeDevice(false);
        disconnectAllDevices();
    }
    @Override
    public void onRebind(Intent intent){
        Log.i(TAG, "BluetoothLeService onRebind()");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        super.onStartCommand(intent, flags, startId);
        Log.i(TAG, "BluetoothLeService onStartCommand()");
        // START_STICKY lets the system restart the service after it is killed. initialize runs
        // again on every start command.
        initialize();

        if(!isRunning)
            showNotification(this, getResources().getString(R.string.STR_JOKER_CONTROL_NOTIFICATION_TITLE), getResources().getString(R.string.STR_JOKER_CONTROL_NOTIFICATION_TEXT));
        isRunning=true;

        return(START_STICKY);
    }
    @Override
    public void onTaskRemoved(Intent rootIntent){
        super.onTaskRemoved(rootIntent);

        Log.i(TAG, "BluetoothLeService onTaskRemoved()");
    }
    @Override
    public boolean onUnbind(Intent intent){
        Log.i(TAG, "BluetoothLeService onUnbind()");

        // Only the connections are closed. The scan cycle keeps running, so while the service
        // stays started, a matching result can connect again.
        disconnectAllDevices();
        return(super.onUnbind(intent));
    }

    /**
     * A notification triggers a fresh read instead of using the notified value. All data therefore
     * reaches parseReadCharacteristicData through handleCharacteristicRead.
     */
    public void handleCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
        Log.i(TAG, "BluetoothLeService gatt_onCharacteristicChanged() ");
        readCharacteristic(gatt, characteristic);
    }

    /**
     * The name characteristic is stored in deviceName and aliased. Any other characteristic, Tytan
     * or not, goes to parseReadCharacteristicData.
     */
    public void handleCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status){
        Log.i(TAG, "BluetoothLeService gatt_onCharacteristicRead() UUID:"+characteristic.getUuid().toString());

        if(characteristic.getUuid().toString().equalsIgnoreCase(BleCallback.nameUuid))
            try{
                // The status argument is not checked before the value is used. The name is decoded
                // with the platform default charset.
                final String name=new String(characteristic.getValue());
                deviceName=name;

                if(JokerControlActivity.activeInstance!=null)
                    JokerControlActivity.activeInstance.runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            JokerControlActivity.activeInstance.updateConnectionStatus(name);
                        }
                    });
                // The descriptor is written only after the name has been read. If discovery found
                // no name characteristic, this write never happens. If tytanCharacteristic is
                // null, writeDescriptor only logs.
                writeDescriptor(new byte[]{1, 0}, gatt, tytanCharacteristic);

                Log.i(TAG, "BluetoothLeService gatt_onCharacteristicRead() try set device name:"+name);
                setDeviceAlias(gatt.getDevice(), name);
            }
            catch(Exception e){
                e.printStackTrace();
                Log.i(TAG, "gatt_onCharacteristicRead Exception: "+e.toString());
            }
        else
            if(characteristic.getUuid().toString().equalsIgnoreCase(BleCallback.tytanCharacteristicUuid)){
                Log.i(TAG, "BluetoothLeService gatt_onCharacteristicRead() UUID_TYTAN_CHARACTERISTIC");

                parseReadCharacteristicData(characteristic.getValue(), gatt, characteristic);
            }
            else
                parseReadCharacteristicData(characteristic.getValue(), gatt, characteristic);
    }

    /**
     * Only logs. No write waits on this callback.
     */
    void handleCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
        Log.i(TAG, "BluetoothLeService gatt_onCharacteristicWrite() status:"+status);
    }

    /**
     * Turns a BluetoothProfile state into text for the log. Unknown values keep their number, as
     * in "unknown: 7".
     */
    String stateToString(int connectionState){
        switch(connectionState){
            case BluetoothProfile.STATE_CONNECTED:
                return("STATE_CONNECTED");
            case BluetoothProfile.STATE_CONNECTING:
                return("STATE_CONNECTING");
            case BluetoothProfile.STATE_DISCONNECTED:
                return("STATE_DISCONNECTED");
            case BluetoothProfile.STATE_DISCONNECTING:
                return("STATE_DISCONNECTING");
            default:
                return("unknown: "+connectionState);
        }
    }

    /**
     * Forgets the connected device's name, shows no connection and marks the state disconnected, so
     * the next matching scan result connects again.
     */
    void markDisconnected(){
        deviceName=null;
        if(JokerControlActivity.activeInstance!=null)
            JokerControlActivity.activeInstance.runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    JokerControlActivity.activeInstance.updateConnectionStatus(null);
                }
            });

        connectionState=BluetoothProfile.STATE_DISCONNECTED;
    }

    public void handleConnectionStateChange(BluetoothGatt mBluetoothGatt, int status, int newState){
        Log.i(TAG, "BluetoothLeService gatt_onConnectionStateChange() status:" + status+"   newState: "+stateToString(newState));

        // status 133: close this gatt and scan again
        if(status==0x85){
            String deviceAddress=null;
            try{
                BluetoothDevice device=mBluetoothGatt.getDevice();
                if(device!=null){
                    deviceAddress=device.getAddress();
                    Log.i(TAG, "BluetoothLeService gatt_onConnectionStateChange() status:" + status + "   address:" + deviceAddress);
                }

                Log.i(TAG, "BluetoothLeService gatt_onConnectionStateChange() close gatt");

                // On status 133 the gatt is closed, dropped from connectedGatts and marked
                // disconnected, and a new scan is scheduled. The return then skips
                // logConnectedDevices.
                mBluetoothGatt.close();
                connectedGatts.remove(mBluetoothGatt);
                markDisconnected();
                scanDelayStart();
            }
            catch(Exception e){
                e.printStackTrace();
            }
            return;
        }

        // The state is set to connected before discovery, so scan results stop calling tryConnect
        // from here on.
        if(newState==BluetoothProfile.STATE_CONNECTED){
            broadcastUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", "connected "+getDeviceAlias(mBluetoothGatt.getDevice()));
            Log.i(TAG, "connected "+getDeviceAlias(mBluetoothGatt.getDevice()));

            connectionState=BluetoothProfile.STATE_CONNECTED;

            // This is kept so disconnectAllDevices can disconnect it later. Entries are added
            // only here and removed by that method's clear or on status 133.
            if(mBluetoothGatt!=null)
                connectedGatts.add(mBluetoothGatt);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                // A high connection priority is requested right after connecting. The result is
                // only logged.
                boolean status2=mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                Log.i(TAG, "BluetoothLeService tryConnect() requestConnectionPriority() status: "+status2);
            }

            boolean status2=false;
            // Discovery continues in handleServicesDiscovered through gattCallback.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                status2=mBluetoothGatt.discoverServices();

            Log.i(TAG, "STATE_CONNECTED - Attempting to start service discovery: "+status2);
        }
        else
            if(newState==BluetoothProfile.STATE_DISCONNECTED){
                // The disconnect path marks the state disconnected, broadcasts the alias, closes
                // this gatt and schedules a rescan. That rescan only acts on API 25 and below.
                markDisconnected();

                Log.i(TAG, "STATE_DISCONNECTED - Disconnected from GATT server device alias: "+getDeviceAlias(mBluetoothGatt.getDevice()));
                broadcastUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", "disconnected "+getDeviceAlias(mBluetoothGatt.getDevice()));
                Log.i(TAG, "disconnected "+getDeviceAlias(mBluetoothGatt.getDevice()));
                mBluetoothGatt.close();

                if(needLongScanDelay){
                    needLongScanDelay=false;
                    scanDelayMoreStart();
                }
                else
                    scanDelayStart();
            }
        // Runs for every new state except the status 133 path, which returned above.
        logConnectedDevices();
    }

    public void handleServicesDiscovered(BluetoothGatt gatt, int status){
        Log.i(TAG, "BluetoothLeService BluetoothGattCallback gatt_onServicesDiscovered() received: " + status);

        // The broadcast is sent only on GATT_SUCCESS, but the services are searched whatever the
        // status is.
        if(status==BluetoothGatt.GATT_SUCCESS)
            broadcastAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        else
            Log.i(TAG, "gatt_onServicesDiscovered() received: " + status);

        try{
            Log.i(TAG, "gatt_onServicesDiscovered() connected device name: " + gatt.getDevice().getName());
        }
        catch(Exception e){
            Log.i(TAG, "gatt_onServicesDiscovered() Exception: " + e.toString());
        }

        boolean foundTYTAN=false;
        // Both are reset so that characteristics from an earlier connection are not reused when
        // this discovery lacks them.
        tytanCharacteristic=null;
        nameCharacteristic=null;

        try{
            Log.i(TAG, "services number: "+gatt.getServices().size());

            for (BluetoothGattService service : gatt.getServices()){
                {
                    // Each service and characteristic UUID is passed to BleCallback.register with
                    // "Unknown name" before any matching.
                    BleCallback.register(service.getUuid().toString(), "Unknown name");

                    if(service.getCharacteristics().size()>0)
                        for(BluetoothGattCharacteristic c : service.getCharacteristics()){
                            BleCallback.register(c.getUuid().toString(), "Unknown name");
                            if(c.getUuid().toString().equalsIgnoreCase(BleCallback.nameUuid))
                                nameCharacteristic=c;
                        }
                }

                // tytanCharacteristic is taken only from the service whose UUID matches
                // tytanServiceUuid. If several characteristics match, the last one wins.
                if(service.getUuid().toString().equalsIgnoreCase(BleCallback.tytanServiceUuid))
                    if(service.getCharacteristics().size()>0)
                        for(BluetoothGattCharacteristic characteristic : service.getCharacteristics()){
                            Log.i(TAG, "charact. UUID: "+characteristic.getUuid().toString());

                            if(characteristic.getUuid().toString().equalsIgnoreCase(BleCallback.tytanCharacteristicUuid)){
                                foundTYTAN=true;
                                Log.i(TAG, "found Tytan charact. UUID: "+characteristic.getUuid().toString());
                                tytanCharacteristic=characteristic;
                            }
                        }
            }

            if(!foundTYTAN){
                Log.i(TAG, "gatt_onServicesDiscovered() NOT found Tytan UUID, gatt.disconnect() ...");
                // Without the Tytan characteristic the link is dropped. The disconnected callback
                // then closes the gatt and schedules a rescan.
                gatt.disconnect();
            }
            else
                try{
                    boolean status2=false;
                    // This enables notifications on the local side. The descriptor is written
                    // later, after the name has been read, and each notification then leads to a
                    // read.
                    status2=gatt.setCharacteristicNotification(tytanCharacteristic, true);

                    Log.i(TAG, "BluetoothLeService gatt_onServicesDiscovered() setCharacteristicNotification: "+status2);

                    if(nameCharacteristic!=null){
                        boolean status3=gatt.readCharacteristic(nameCharacteristic);
                        Log.i(TAG, "BluetoothLeService gatt_onServicesDiscovered() readCharacteristic name status:"+status3);
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
        }
        catch(Exception e){
            Log.i(TAG, "gatt_onServicesDiscovered() Exception2: " + e.toString());
        }
    }
}

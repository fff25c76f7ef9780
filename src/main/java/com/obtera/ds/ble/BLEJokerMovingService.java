/*
 * Runs as a foreground service that watches the uncalibrated accelerometer and records when motion
 * changes sharply, beeping if shakeAlertEnabled is set. startMovingService both starts and binds
 * it, and the static connection stores the bound service in instance. stopMovingService needs that
 * instance to unregister the sensor and stop the service, so a stop before binding completes only
 * logs. onCreate and onStartCommand post the ongoing notification and register the listener, and
 * onDestroy undoes both and clears the static state. Starting, stopping and posting the
 * notification take effect only on Android 8.0 (API 26) and later.
 */
package com.obtera.ds.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.obtera.ds.tytangpsplus.CommonUtils;
import com.obtera.ds.tytangpsplus.Logger;
import com.obtera.ds.tytangpsplus.MainActivity;
import com.obtera.ds.tytangpsplus.R;

public class BLEJokerMovingService extends Service implements SensorEventListener {

    /**
     * Set only through the service connection and cleared on disconnect or destroy; null means
     * stopMovingService has nothing to act on.
     */
    static BLEJokerMovingService instance;
    /**
     * True from onCreate until onDestroy; startMovingService only logs it.
     */
    static boolean serviceRunning;
    /**
     * Shared by startForeground and hideNotification, so cancelling removes the same notification
     * that was posted.
     */
    static int notificationId = 1733;
    public static boolean shakeAlertEnabled;

    /**
     * Squared magnitude of the previous sensor sample, kept static so it survives a new service
     * instance in the same process.
     */
    static float lastAmplitude = 0.0f;
    /**
     * Wall-clock time in milliseconds of the latest change that passed both thresholds in
     * onSensorChanged.
     */
    public static long lastMotionTime;
    public static int sampleDelay = 600;

    /**
     * Hands bound clients the running service itself, which the connection stores in instance.
     */
    public class LocalBinder extends Binder {
        BLEJokerMovingService getService() {
            // Return this instance of BLEJokerMovingService so clients can call public methods
            return BLEJokerMovingService.this;
        }
    }

    /**
     * One static connection serves every bind; it is the only place instance is set to a non-null
     * service.
     */
    private final static ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger.logDebug("trakeyCar-JokerMoving", "BLEJokerMovingService ServiceConnection onServiceConnected()");
            instance = ((BLEJokerMovingService.LocalBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.logDebug("trakeyCar-JokerMoving", "BLEJokerMovingService ServiceConnection onServiceDisconnected()");
            instance = null;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            Log.d("trakeyCar-JokerMoving", "BLEJokerMovingService ServiceConnection onBindingDied()");
        }
    };

    private final IBinder binder = new BLEJokerMovingService.LocalBinder();

    public BLEJokerMovingService() {

    }

    /**
     * Marks the service running, promotes it to the foreground and starts sensor updates when the
     * system first creates it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("trakeyCar-JokerMoving", "BLEJokerMovingService onCreate()");
        serviceRunning = true;
        showNotification(this, this);
        registerSensor(this, this);
        CommonUtils.initAnalytics(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i("trakeyCar-JokerMoving", "BLEJokerMovingService onStartCommand()");
        showNotification(this, this);
        registerSensor(this, this);

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and so re-posts the notification and re-registers the sensor.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("trakeyCar-JokerMoving", "BLEJokerMovingService onBind()");
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i("trakeyCar-JokerMoving", "BluetoothLeService onRebind()");
        // A client is binding to the service with bindService(),
        // after onUnbind() has already been called
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("trakeyCar-JokerMoving", "BLEJokerMovingService onUnbind()");
        // All clients have unbound with unbindService()
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
        Log.i("trakeyCar-JokerMoving", "BLEJokerMovingService onTaskRemoved()");
    }

    /**
     * Undoes onCreate and clears instance, so a later stopMovingService call logs instead of
     * acting on a destroyed service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("trakeyCar-JokerMoving", "BLEJokerMovingService onDestroy()");
        serviceRunning = false;
        instance = null;
        unregisterSensor(this, this);
        hideNotification(this);
    }

    /**
     * Starting lets the service outlive its binders, and binding with BIND_AUTO_CREATE delivers
     * the instance through connection; BIND_ABOVE_CLIENT ranks the service above the caller in
     * importance. Exceptions from either call are logged, not rethrown.
     */
    public static void startMovingService(Context context) {
        Log.d("trakeyCar-JokerMoving", "BLEJokerMovingService startJokerMovingService() isServiceRunning: " + serviceRunning);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Intent intent = new Intent(context, BLEJokerMovingService.class);
                context.startService(intent);
                context.bindService(new Intent(context, BLEJokerMovingService.class), connection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("trakeyCar-JokerMoving", "BLEJokerMovingService startJokerMovingService() Exception:" + e.toString());
            }
        }
    }

    public static void stopMovingService(Context context) {
        Log.d("trakeyCar-JokerMoving", "BLEJokerMovingService stopJokerMovingService()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // instance exists only after onServiceConnected, so a stop requested before then
                // does nothing beyond logging.
                if (instance != null) {
                    // The listener is removed first so no sensor events arrive while the service
                    // shuts down.
                    instance.unregisterSensor(instance, instance);
                    instance.stopSelf();
                    // Passing true also removes the foreground notification.
                    instance.stopForeground(true);
                } else {
                    Log.d("trakeyCar-JokerMoving", "BLEJokerMovingService stopJokerMovingService() mBLEJokerMovingService is null");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("trakeyCar-JokerMoving", "BLEJokerMovingService stopJokerMovingService() Exception:" + e.toString());
            }
        }
    }

    /**
     * Listens to the uncalibrated accelerometer at SENSOR_DELAY_NORMAL; on devices without that
     * sensor nothing is registered and onSensorChanged never runs.
     */
    void registerSensor(Context context, SensorEventListener serviceInstance) {
        Log.d("trakeyCar-JokerMoving", "BLEJokerMovingService sensorInit()");
        try {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor accSensor = getMotionSensor(context, sensorManager);
            if (accSensor != null) {
                sensorManager.registerListener(serviceInstance, accSensor, SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                Log.d("trakeyCar-JokerMoving", "BLEJokerMovingService sensorInit() sensor not available...");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("trakeyCar-JokerMoving", "BLEJokerMovingService sensorInit() Exception: " + e);
        }
    }

    /**
     * Unregisters the listener from all its sensors, but only when the accelerometer lookup
     * succeeds; errors are logged.
     */
    void unregisterSensor(Context context, SensorEventListener serviceInstance) {
        Log.d("trakeyCar-JokerMoving", "BLEJokerMovingService sensorRemove()");
        try {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor accSensor = getMotionSensor(context, sensorManager);
            if (accSensor != null) {
                sensorManager.unregisterListener(serviceInstance);
            } else {
                Log.d("trakeyCar-JokerMoving", "BLEJokerMovingService sensorRemove() sensor not available...");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("trakeyCar-JokerMoving", "BLEJokerMovingService sensorRemove() Exception: " + e);
        }
    }

    /**
     * Returns the default uncalibrated accelerometer, or null if the device has none or the lookup
     * throws.
     */
    Sensor getMotionSensor(Context context, SensorManager sensorManager) {
        Sensor accSensor = null;
        try {
            // The sensor manager is looked up again from the context
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            accSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return accSensor;
    }

    /**
     * On Android 8.0 and later, ensures the channel exists and posts an ongoing notification that
     * opens MainActivity, making the given service a foreground service.
     */
    void showNotification(Context context, BLEJokerMovingService instance) {
        Log.d("trakeyCar-JokerMoving", "BLEJokerMovingService showJokerMovingNotification()");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(context, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                String channelId = BleController.notificationChannelId; // The id of the channel.
                // A channel's settings are fixed once it is created, so they are set only when the
                // channel is missing; an existing channel is reused as is.
                if (notificationManager.getNotificationChannel(channelId) == null) {
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, "trakeyCar", NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.enableVibration(true);
                    long[] vibratePattern = new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400};
                    notificationChannel.setVibrationPattern(vibratePattern);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                Notification.Builder builder = new Notification.Builder(context, channelId)
                        .setContentTitle(getString(R.string.STR_BLE_JOKER_MOVING_NOTIFICATION_TITLE))
                        .setContentText(getString(R.string.STR_BLE_JOKER_MOVING_NOTIFICATION_TEXT))
                        .setTicker("trakeyCar Joker")
                        .setSmallIcon(R.drawable.ic_notification_small)
                        .setContentIntent(pendingIntent)
                        .setOngoing(true);
                Notification notification = builder.build();
                instance.startForeground(notificationId, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("trakeyCar-JokerMoving", "BLEJokerMovingService showJokerMovingNotification() Exception: " + e.toString());
        }
    }

    /**
     * Cancels the notification by id on any Android version; errors are logged.
     */
    public static void hideNotification(Context context) {
        Log.d("trakeyCar-JokerMoving", "BLEJokerMovingService hideJokerMovingNotification()");
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("trakeyCar-JokerMoving", "BLEJokerMovingService hideJokerMovingNotification() Exception: " + e.toString());
        }
    }

    /**
     * Per-instance debounce timestamp; starting at 0 lets the first qualifying change through at
     * once.
     */
    long lastEventTime = 0;

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if (event.values != null && event.values.length > 0) {
                // Squared magnitude over the first three axes
                float amplitude = 0.0f;
                // Sums the squares of x, y and z without a square root, since only the change is
                // compared; for example (3, 3, 3) gives 27.
                for (int i = 0; i < 3; i++) {
                    amplitude += event.values[i] * event.values[i];
                }

                float dAmpl = Math.abs(amplitude - lastAmplitude);
                // Example: lastAmplitude 96 and a new amplitude of 130 give dAmpl 34 > 20; if the
                // last flagged change was 200 ms ago it is ignored, and after 400 ms it sets
                // lastMotionTime and may beep.
                if (dAmpl > 20 && (System.currentTimeMillis() - lastEventTime) > 300) {
                    Log.d("trakeyCar-JokerMoving", "BLEJokerMovingService dAmpl: " + dAmpl);
                    lastMotionTime = System.currentTimeMillis();
                    lastEventTime = System.currentTimeMillis();
                    if (shakeAlertEnabled) {
                        CommonUtils.playBeepJokerMoving(this);
                    }
                }
                // Updated on every sample, flagged or not, so the next comparison is against the
                // latest reading rather than the last flagged one.
                lastAmplitude = amplitude;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("trakeyCar-JokerMoving", "BLEJokerMovingService onSensorChanged() Exception: " + e.toString());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}

/*
 * Runs the app's main screen and holds process-wide state in static fields: the live activity
 * instance, the remote and local vehicle lists, and the code-entry overlays. onCreate loads
 * settings, creates the ServerApi object, sets up BLE and the screen receiver, and builds the home
 * layout through refreshView. onResume can show the code overlay, refreshes the push token, starts
 * a 500 ms refresh timer and replays any display event saved while paused. The vehicle command
 * handlers share one gate sequence (ready flag, online, logged in, vehicles, active id) before
 * they add a history item and pass its id to ServerApi. Vehicle lookups use the remote list when
 * the network is available and the local list otherwise, matching on ownerName.
 */
package com.obtera.ds.tytangpsplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.obtera.ds.ble.BleController;
import com.obtera.ds.ble.PairedVehicle;
import com.obtera.ds.ble.StateListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class MainActivity extends FragmentActivity implements View.OnClickListener, View.OnLongClickListener, SensorEventListener, View.OnTouchListener, StatusListener2, StateListener {
    public static String LOG_TAG = "trakeyCar";
    /**
     * Set in onCreate and again in onResume, and cleared in onDestroy. Static helpers use it as
     * their Context and activity, so they can see null before the first onCreate or after the
     * activity is destroyed.
     */
    public static MainActivity instance;
    /**
     * Static, so it outlives a single activity object. startRefreshTimer replaces it and
     * cancelRefreshTimer, called from onPause, cancels it and sets it to null.
     */
    static Timer refreshTimer;
    public static String pendingToken;
    public static String pendingCode;
    public static Vector<PairedVehicle> bleDevices = new Vector<PairedVehicle>();
    /**
     * Registered for screen on/off broadcasts in onCreate and unregistered in onDestroy; the two
     * calls must stay paired.
     */
    ScreenReceiver screenReceiver = new ScreenReceiver();
    /**
     * Searched instead of remoteVehicles whenever CommonUtils.isNetworkAvailable reports no
     * network; hasVehicles ignores this list.
     */
    public static Vector<VehicleStatus> localVehicles = new Vector<VehicleStatus>(); // LOCAL vehicles
    /**
     * Searched while the network is available, and the only list that hasVehicles checks, so the
     * command gates fail when it is empty even if local vehicles exist.
     */
    public static Vector<VehicleStatus> remoteVehicles = new Vector<VehicleStatus>();
    /**
     * Weak reference set in onCreate; triggerProximityAction reads it to skip navigation while the
     * activity is finishing.
     */
    static WeakReference<MainActivity> instanceRef = null;
    /**
     * Stays false until a background thread has slept 1.5 s after onCreate; most command handlers
     * return at once while it is false.
     */
    static boolean appReady = false;
    /**
     * Set from the launch-from-alarm extra in onCreate and cleared again there, so it is only true
     * during onCreate.
     */
    static boolean openedFromIntent = false;
    /**
     * True while the must-accept license dialog is up; onPause then leaves currentDialog open. The
     * first-start dialog's OK button clears it.
     */
    static boolean termsDialogShown = false;
    static boolean appCodeEntered = false;
    /**
     * Non-null exactly while the code overlay is attached; showEnterAppCode uses it as its shown
     * flag and hideEnterAppCode or onDestroy reset it.
     */
    static EnterAppCodeView enterCodeView = null;
    /**
     * Non-null while the password overlay is attached; hideEnterAppPassword removes the view and
     * clears the field.
     */
    static View enterPasswordView = null;
    /**
     * Set by onActivityResult for the Bluetooth-enable request; onResume reads it once to skip the
     * code overlay and then resets it.
     */
    public static boolean bleEnableResult = false;
    ProgressBar networkProgress;
    FrameLayout networkProgressFrame;
    ProgressBar bleProgress;
    FrameLayout bleLockScreen;
    EditText appCodeInput;
    ImageView historyButton, homeButton, carsButton, moreButton;
    TextView unreadBadgeText;
    RelativeLayout unreadBadge;
    private SensorManager sensorManager;
    /**
     * Time of the previous tag-100 click; onClick compares it with the current time to count quick
     * taps.
     */
    long lastClickTime = 0;
    int clickCount = 0;
    /**
     * True between onPause and onResume; showOnDisplayEvent saves the event for later while this
     * is set.
     */
    boolean paused = false;
    /**
     * The most recent info or terms dialog; onPause dismisses it unless termsDialogShown is true.
     */
    AlertDialog currentDialog = null;
    SwipeTouchListener homeController = null;
    /**
     * Number of shows of the network indicator still waiting for their hide; the indicator hides
     * when it returns to 0.
     */
    int networkRequestCount = 0;
    /**
     * Same counting for the full-screen network frame, raised only by shows that ask for the
     * frame.
     */
    int networkFrameRequestCount = 0;
    /**
     * Dismissed by dismissDialog; the license dialog's dismiss button calls that method before it
     * finishes the activity.
     */
    AlertDialog dismissableDialog = null;
    /**
     * Guards showFirstStartInfo so only one first-start dialog is up at a time; its OK button
     * clears it.
     */
    boolean firstStartDialogShown = false;
    View phoneNumberInfoView = null;
    View resetPleaseWaitView = null;
    View overlayView = null;
    ProgressBar resetProgress = null;
    /**
     * Connectivity seen on the previous refresh tick; starts false, so the first tick with a
     * network counts as a change.
     */
    boolean lastConnectedState = false;
    /**
     * Created while the activity object is being built on the main thread, so its posted runnables
     * run on the UI thread.
     */
    Handler mainHandler = new Handler();
    /**
     * Milliseconds the device has stayed past the tilt threshold, summed from sensor sample gaps
     * in onSensorChanged.
     */
    long proximityDuration = 0;
    boolean proximityNear = false;
    long lastSensorTimeMillis = 0;

    /**
     * True for any non-empty activeVehicleId, even one that matches no vehicle in either list.
     */
    public static boolean hasActiveVehicleId() {
        if (CommonUtils.activeVehicleId != null && CommonUtils.activeVehicleId.length() > 0)
            return true;
        return false;
    }

    /**
     * Only the remote list counts, so with no network and only local vehicles this still returns
     * false.
     */
    public static boolean hasVehicles() {
        if (remoteVehicles != null && remoteVehicles.size() > 0)
            return true;
        return false;
    }

    /**
     * Returns true only on SUCCESS. On other codes with a live activity, it shows the Play
     * services error dialog (request code 9000) for recoverable errors and finishes the activity
     * for the rest; with no activity it just returns false.
     */
    private static boolean checkPlayServices(Context context) {
        int resultCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != com.google.android.gms.common.ConnectionResult.SUCCESS) {
            if (instance != null) {
                if (com.google.android.gms.common.GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(resultCode, instance, 9000).show();
                } else {
                    Logger.logDebug(LOG_TAG, "This device is not supported.");
                    try {
                        instance.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Compares the token stored in preferences with the one FirebaseInstanceId reports now, stores
     * the new one, then makes one server call: captcha login if isLocatorActive, a token update if
     * the token changed, or a vehicle list request otherwise. Any exception, including a null
     * fetched token hitting compareTo, skips storing and all server calls.
     */
    public static void storeFcmToken(final Context context) {
        Logger.logDebug(LOG_TAG, "MainActivity storeFCMtoken()");
        try {
            // The result of checkPlayServices does not gate the rest; the check runs only when a
            // network is available, for the dialog or finish it may cause.
            if (CommonUtils.isNetworkAvailable(context))
                checkPlayServices(context);
            CommonUtils.lastGlobalInfo = CommonUtils.lastSmsText = getStoredRegistrationId(context);    // Read the last stored FCM token
            // lastGlobalInfo keeps the stored token and lastSmsText now holds the freshly fetched
            // one; the following comparison uses these two globals.
            CommonUtils.lastSmsText = FirebaseInstanceId.getInstance().getToken();

            Logger.logDebug(LOG_TAG, "MainActivity storeFCMtoken() FCM token received");
            // When nothing was stored, the stored value is replaced by the fresh token so the
            // comparison below finds them equal. Example: stored "" and fresh "abc" give
            // lastGlobalInfo "abc", changeFlag stays false and serverGetVehicles runs.
            if (CommonUtils.lastGlobalInfo == null || (CommonUtils.lastGlobalInfo != null && CommonUtils.lastGlobalInfo.length() == 0))    // If token was not found in storage
                CommonUtils.lastGlobalInfo = CommonUtils.lastSmsText;           // Use received token to be compared

            boolean changeFlag = false;
            if (CommonUtils.lastSmsText.compareTo(CommonUtils.lastGlobalInfo) != 0)
                changeFlag = true;

            // The fresh token is written with the current version code before any server call, so
            // the next run compares against it.
            storeRegistrationId(context, CommonUtils.lastSmsText);
            // The locator branch wins over a changed token: then no token update request is sent
            // from this call.
            if (CommonUtils.isLocatorActive) {
                Logger.logDebug(LOG_TAG, "MainActivity storeFCMtoken() CALL serverGetCaptchaLogin()");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The captcha login runs 5 s later on a background thread;
                            // isLocatorActive is cleared only when the delay ends, just before the
                            // request.
                            Thread.sleep(5000);
                            CommonUtils.isLocatorActive = false;
                            ServerApi.instance.serverGetCaptchaLogin(context);
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else if (changeFlag) {                                                // If FCM token was different than stored token
                Logger.logDebug(LOG_TAG, "MainActivity storeFCMtoken() CALL serverUpdateFCMTokenRequest()");
                ServerApi.instance.serverUpdateFCMTokenRequest(context);
            } else
            {
                Logger.logDebug(LOG_TAG, "MainActivity storeFCMtoken() CALL serverGetVehicles() after storeFCMtoken()");
                ServerApi.instance.serverGetVehicles(context, 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(LOG_TAG, "MainActivity storeFCMtoken() EXCEPTION:" + e.toString());
        }
    }

    /**
     * Writes the token and current version code to the private preferences file; commit writes
     * synchronously before returning.
     */
    static void storeRegistrationId(Context context, String regId)
    {
        Logger.logDebug(LOG_TAG, "MainActivity storeRegistrationId()");
        final SharedPreferences prefs = getPreferences(context);
        int appVersion = getAppVersionCode(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

    /**
     * Chooses the list by network availability at call time, using instance as the Context.
     */
    public static VehicleStatus getActiveVehicle()
    {
        if (CommonUtils.isNetworkAvailable(instance))
            return findRemoteActiveVehicle(instance);
        else
            return findLocalActiveVehicle();
    }

    /**
     * Returns the found vehicle's vehicleName, not activeVehicleId itself, which is matched
     * against ownerName; "" when no vehicle matches.
     */
    public static String getActiveVehicleId() {
        VehicleStatus vs = getActiveVehicle();
        if (vs != null)
            return vs.vehicleName;
        return "";
    }

    /**
     * First local vehicle whose ownerName equals activeVehicleId; unlike the remote search it
     * never resets the stored selection on a miss.
     */
    public static VehicleStatus findLocalActiveVehicle()
    {
        if (CommonUtils.activeVehicleId == null || CommonUtils.activeVehicleId.length() == 0 || localVehicles.size() == 0)
            return null;
        for (int i = 0; i < localVehicles.size(); i++) {
            VehicleStatus v = localVehicles.get(i);
            if (v.ownerName.equals(CommonUtils.activeVehicleId))
                return v;
        }
        return null;
    }

    /**
     * First remote vehicle whose ownerName equals activeVehicleId; null for an empty id or empty
     * list.
     */
    public static VehicleStatus findRemoteActiveVehicle(final Context context)
    {
        if (CommonUtils.activeVehicleId == null || CommonUtils.activeVehicleId.length() == 0 || remoteVehicles.size() == 0)
            return null;
        for (int i = 0; i < remoteVehicles.size(); i++) {
            VehicleStatus v = remoteVehicles.get(i);
            if (v.ownerName.equals(CommonUtils.activeVehicleId))
                return v;
        }
        if (CommonUtils.activeVehicleId != null)
        {
            // The stored active vehicle is not in the list any more: reset it
            Logger.logDebug(LOG_TAG, "MainActivity getActiveVehicle() ---------------- CommonUtils.activeVehicleID not match to MainActivity.vehicles ----------------");
            // A non-empty id that is missing from a non-empty remote list clears the id, name and
            // aux flag and saves them, so later gates report that no active vehicle is chosen.
            CommonUtils.activeVehicleId = null;
            CommonUtils.activeVehicleName = null;
            CommonUtils.activeVehicleAuxEnabled = false;
            CommonUtils.saveSettings(context);
        }
        return null;
    }


    /**
     * Returns 0 when the package cannot be found, so the version check in getStoredRegistrationId
     * then compares against 0.
     */
    private static int getAppVersionCode(Context context) {

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (final PackageManager.NameNotFoundException e)
        {
            Logger.logDebug(LOG_TAG, "Could not get package name: " + e);
            return 0;
        }
    }

    /**
     * One preferences file named after this class, private to the app, holds the token and its
     * version code.
     */
    private static SharedPreferences getPreferences(Context context)
    {
        return context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    // Returns the stored registration ID, or "" if none is stored or the app version changed since it was stored
    public static String getStoredRegistrationId(final Context context)
    {
        SharedPreferences prefs = getPreferences(context);
        String storedID = prefs.getString("registration_id", "");
        Logger.logDebug(LOG_TAG, "getStoredRegistrationId storedID found:" + (storedID.length() > 0));
        if (storedID.length() < 1)
        {
            Logger.logDebug(LOG_TAG, "Registration not found.");
            return "";
        }
        // The default Integer.MIN_VALUE makes a missing version count as a mismatch. Example:
        // token stored under version 5 and app now at 6 gives "", which storeFcmToken treats as no
        // stored token.
        int storedVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int appVersion = getAppVersionCode(context);
        if (storedVersion != appVersion) {
            Logger.logDebug(LOG_TAG, "App version changed.");
            return "";
        }
        return storedID;
    }

    /**
     * Same list choice as getActiveVehicle, but matches the given name against ownerName; returns
     * null for null or empty names.
     */
    public static VehicleStatus findVehicleById(String name)
    {
        VehicleStatus vs = null;
        if (CommonUtils.isNetworkAvailable(instance))
        {
            if (name == null || name.length() == 0 || remoteVehicles.size() == 0)
                return null;
            for (int i = 0; i < remoteVehicles.size(); i++) {
                vs = remoteVehicles.get(i);
                if (vs.ownerName.equals(name))
                    return vs;
            }
        } else {
            if (name == null || name.length() == 0 || localVehicles.size() == 0)
                return null;
            for (int i = 0; i < localVehicles.size(); i++) {
                vs = localVehicles.get(i);
                if (vs.ownerName.equals(name))
                    return vs;
            }
        }
        return null;
    }


    // True if the active vehicle is one of the local vehicles
    public static boolean isActiveVehicleLocal()
    {
        if (CommonUtils.activeVehicleId == null || CommonUtils.activeVehicleId.length() == 0 || localVehicles.size() == 0)
            return false;
        for (int i = 0; i < localVehicles.size(); i++) {
            VehicleStatus vs = localVehicles.get(i);
            if (vs.ownerName.equals(CommonUtils.activeVehicleId))
                return true;
        }
        return false;
    }

    // True if the event shown on display is 116, 117 or 2001
    public static boolean isCarStopEvent()
    {
        try {
            if (HistoryManager.historyItems.size() > 0) {
                int itemIndex = HistoryManager.instance.indexOfItemId(HomeFragment.lastCommandResult);
                if (itemIndex < 0)
                    itemIndex = 0;
                HistoryManager.HistoryItem item = HistoryManager.historyItems.get(itemIndex);

                if (HomeFragment.displayMode == 3 || HomeFragment.displayMode == 2) // if the last command result is on display
                    return (item.eventId == 116 ||
                            item.eventId == 117 ||
                            item.eventId == 2001);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True while either the code overlay or the password overlay is attached.
     */
    static boolean isEnterCodeShown() {
        if (enterCodeView != null || enterPasswordView != null)
            return true;
        return false;
    }

    /**
     * Resets the back-press counter, stops sounds, runs the gates, then adds a history item with
     * event 104 and sends the lock command with that item id so the reply can update it. With
     * multi true the vehicle-list check is skipped and the item is labeled with activeVehicleName
     * instead of getActiveVehicleId.
     */
    public static void lockVehicle(final Context context, final boolean multi)
    {
        Logger.logDebug(LOG_TAG, "MainActivity onClick_Lock()");
        Logger.logDebug(LOG_TAG, "MainActivity onClick_Lock() CommonUtils.activeVehicleID:" + CommonUtils.activeVehicleId);
        if (appReady == false)
            return;
        Navigator.screenIndex = 0;
        CommonUtils.stopSound();
        CommonUtils.stopSoundAlarm();
        if (CommonUtils.checkPhoneOnline(context) == false)
            return;
        if (CommonUtils.checkLoggedIn(context) == false)
            return;
        if (multi == false && hasVehicles() == false)
        {
            CommonUtils.showVehiclesNotConfigured();
            return;
        }
        if (hasActiveVehicleId() == false)
        {
            CommonUtils.showChooseActiveVehicleToast(context);
            return;
        }
        // The command id is taken before the history item is added, so the item and the server
        // request carry the same id.
        final String commandID = CommonUtils.nextCommandId(context);
        int itemID = HistoryManager.instance.addItem(context, 104, -1, multi ? CommonUtils.activeVehicleName : MainActivity.getActiveVehicleId(), commandID);
        ServerApi.instance.deviceCommandLock(context, commandID, itemID);
    }

    /**
     * Same gates and labeling as lockVehicle, with event 105 and the unlock request.
     */
    public static void unlockVehicle(final Context context, final boolean multi)
    {
        Logger.logDebug(LOG_TAG, "MainActivity onClick_Unlock()");
        if (appReady == false)
            return;
        Navigator.screenIndex = 0;
        CommonUtils.stopSound();
        CommonUtils.stopSoundAlarm();
        if (CommonUtils.checkPhoneOnline(context) == false)
            return;
        if (CommonUtils.checkLoggedIn(context) == false)
            return;
        if (multi == false && hasVehicles() == false)
        {
            CommonUtils.showVehiclesNotConfigured();
            return;
        }
        if (hasActiveVehicleId() == false)
        {
            CommonUtils.showChooseActiveVehicleToast(context);
            return;
        }
        final String commandID = CommonUtils.nextCommandId(context);
        int itemID = HistoryManager.instance.addItem(context, 105, -1, multi ? CommonUtils.activeVehicleName : MainActivity.getActiveVehicleId(), commandID);
        ServerApi.instance.deviceCommandUnlock(context, commandID, itemID);
    }

    /**
     * Token handling now lives in storeFcmToken, which this only delegates to.
     */
    public static void registerGcm(final Context context) {
        Logger.logDebug(LOG_TAG, "MainActivity registerGCM() - call storeFCMtoken()");
        storeFcmToken(context);
    }

    /**
     * Consumes the event saved by showOnDisplayEvent while paused. The flags are cleared and
     * saved whether or not anything was shown, so a pending event is restored at most once. Only
     * the newest history item decides between mode 3 and mode 1. An empty history leaves
     * displayMode unchanged.
     */
    public static void resumeReceivedEventOnDisplay(final Context context) {
        Logger.logDebug(LOG_TAG, "MainActivity resumeReceivedEventOnDisplay()");
        if (CommonUtils.showEventAfterResume) {
            if (HistoryManager.historyItems.size() > 0) {
                HistoryManager.HistoryItem item = HistoryManager.historyItems.get(0);
                if (HistoryManager.isAlertItem(item)) {
                    HomeFragment.displayMode = 3;
                    // Setting the block time to now starts the refresh timer's 2 s or 5 s
                    // countdown back to mode 1; 0 leaves the event on display.
                    CommonUtils.lastCommandBlockUntil = CommonUtils.showEventAfterResumeShouldHide ? System.currentTimeMillis() : 0;
                    HomeFragment.lastCommandResult = CommonUtils.showEventAfterResumeHistoryItemId;
                } else
                    HomeFragment.displayMode = 1;
            }
        }
        // Runs whether or not an event was pending, so a stored event is replayed at most once.
        CommonUtils.showEventAfterResumeHistoryItemId = 0;
        CommonUtils.showEventAfterResume = false;
        CommonUtils.showEventAfterResumeShouldHide = false;
        CommonUtils.saveSettings(context);
    }

    /**
     * Notifies the update controller, saves the position, refreshes an open locator screen and the
     * parking state, then shows a toast. The toast needs instance for its resources and replaces
     * #car_name with the quoted position title.
     */
    public static void saveReceivedPositionForLocator(final Context context, RouteStats position) {
        Logger.logDebug(LOG_TAG, "MainActivity saveReceivedPositionForLocator");
        if (CommonUtils.updateController != null)
            CommonUtils.updateController.onUpdate();
        RadarFragment.saveCarPosition(context, false, false, position);
        try {
            if (Navigator.locatorFragment != null)
                Navigator.locatorFragment.onUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ParkingmeterFragment.refreshParkingState(context);
        try {
            if (instance != null)
                Toast.makeText(context, instance.getResources().getString(R.string.STR_RADAR_TOAST_RECEIVED_POSITION_GPS).replace("#car_name", "'" + position.title + "'"), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses display mode 3 when the newest history item is an alert or one of the acknowledged
     * event ids, else mode 1. It judges index 0, not the item named by historyItemId, although
     * historyItemId becomes lastCommandResult. Example: newest eventId 105 gives mode 3. With an
     * empty history nothing changes and nothing is saved.
     */
    public static void showOnDisplayEvent(final Context context, boolean shouldHide, int historyItemId) {
        Logger.logDebug(LOG_TAG, "MainActivity showOnDisplayEvent() histItemID:" + historyItemId);
        if (HistoryManager.historyItems.size() > 0) {
            ArrayList<HistoryManager.HistoryItem> items = HistoryManager.historyItems;
            boolean isDisplayAck = false;
            HistoryManager.HistoryItem item = items.get(0);
            int eventId = item.eventId;
            if (eventId == 100 || eventId == 101 || eventId == 110 || eventId == 111 || eventId == 116 || eventId == 117 || eventId == 2001) {
                isDisplayAck = true;
            } else {
                switch (eventId) {
                    case 104:
                    case 105:
                    case 106:
                    case 107:
                        isDisplayAck = true;
                        break;
                    default:
                        break;
                }
            }
            boolean hasDetails = HistoryManager.isAlertItem(item);
            if (!hasDetails && !isDisplayAck) {
                HomeFragment.displayMode = 1;
            } else {
                Logger.logDebug(LOG_TAG, "MainActivity showOnDisplayEvent() set DISPLAY_TYPE_SHOW_EVENT");
                Logger.logDebug(LOG_TAG, "MainActivity showOnDisplayEvent() item.eventID:" + item.eventId);
                Logger.logDebug(LOG_TAG, "MainActivity showOnDisplayEvent() isHaveEventDetails:" + hasDetails);
                Logger.logDebug(LOG_TAG, "MainActivity showOnDisplayEvent() isDisplayAck:" + isDisplayAck);
                HomeFragment.displayMode = 3;
                HomeFragment.lastCommandResult = historyItemId;
                // shouldHide true starts the refresh timer's countdown to mode 1; false keeps mode
                // 3 until something else changes it.
                CommonUtils.lastCommandBlockUntil = shouldHide ? System.currentTimeMillis() : 0;
            }
            MainActivity activity = instance;
            // The display state above is set even while paused; the saved flags let
            // resumeReceivedEventOnDisplay recompute it after onResume.
            if (activity == null || activity != null && activity.paused) {
                // Remember the event so that it is shown after resume
                CommonUtils.showEventAfterResumeHistoryItemId = historyItemId;
                CommonUtils.showEventAfterResume = true;
                CommonUtils.showEventAfterResumeShouldHide = shouldHide;
                CommonUtils.saveSettings(context);
            }
        }
    }

    /**
     * Adds at most one phone-number overlay; the non-null view field is the shown flag.
     */
    void showPhoneNumberInfo()
    {
        if (phoneNumberInfoView != null)
            return;
        try {
            LinearLayout mLinearLayout = new LinearLayout(this);
            LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // With a non-null root View.inflate attaches the layout and returns that root, so the
            // stored view is the wrapping LinearLayout.
            phoneNumberInfoView = View.inflate(this, R.layout.phone_number_info, mLinearLayout);
            phoneNumberInfoView.setLayoutParams(wrapperParams);
            // Consuming every touch stops taps reaching the screen underneath while the overlay is
            // up.
            phoneNumberInfoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
            phoneNumberInfoView.setEnabled(true);
            addContentView(phoneNumberInfoView, wrapperParams);
            Button ok = (Button) phoneNumberInfoView.findViewById(R.id.button_phone_number_info_ok);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // hidePhoneNumberInfo removes the view on the main thread and clears the
                    // field, so the overlay can be shown again; onBackPressed takes the same path.
                    hidePhoneNumberInfo();
                }
            });
        } catch (final Exception e) {
            e.printStackTrace();
            Logger.logDebug(LOG_TAG, "showPhoneNumberInfo EXCEPTION");
        }
    }

    /**
     * Informational only: OK just closes the dialog.
     */
    void showSelectActiveVehicleDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(R.string.STR_PLEASE_CHOICE_ACTIVE_VEHICLE);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Kept in currentDialog, so onPause dismisses it unless termsDialogShown is set.
     */
    public void showPrivacyPolicy() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setCancelable(false);
        builder.setMessage(R.string.STR_PRIVACY_POLICY_TEXT);
        builder.setNegativeButton(android.R.string.ok, null);
        currentDialog = builder.show();
        currentDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Built on the static instance instead of this, so it fails if called while instance is null.
     */
    public void showTermsOfUseRegister() {
        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
        builder.setTitle(R.string.STR_REGISTER_READ_AND_ACCEPT_TERMS_OF_USE_TITLE);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setCancelable(false);
        builder.setMessage(R.string.STR_REGISTER_READ_AND_ACCEPT_TERMS_OF_USE_TEXT);
        builder.setNegativeButton(android.R.string.ok, null);
        currentDialog = builder.show();
        currentDialog.setCanceledOnTouchOutside(false);
    }

    public void checkAppCodeFlag()
    {
        if (appCodeEntered == true)
            return;
    }

    /**
     * Adds a touch-blocking overlay and advances its bar from a background thread. PROGRESS_TIME
     * counts 500 ms steps, not seconds: 181 steps (0 to 180) take about 90.5 s. If the view is
     * still shown at the end, it is removed and a success alert is spoken.
     */
    void showResetPleaseWait()
    {
        try {
            LinearLayout mLinearLayout = new LinearLayout(this);
            LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            resetPleaseWaitView = View.inflate(this, R.layout.reset_please_wait, mLinearLayout);
            resetPleaseWaitView.setLayoutParams(wrapperParams);
            resetPleaseWaitView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
            addContentView(resetPleaseWaitView, wrapperParams);
            resetProgress = (ProgressBar) resetPleaseWaitView.findViewById(R.id.progressBar_reset_please_wait);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final int PROGRESS_TIME = 180;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.logDebug(LOG_TAG, "try hide resetPleaseWait");
                try {
                    for (int i = 0; i <= PROGRESS_TIME; i++) {
                        Thread.sleep(500);
                        // Multiplying before dividing keeps integer precision. Example: max 100 at
                        // i = 90 gives 100 * 90 / 180 = 50.
                        final int progress = resetProgress.getMax() * i / PROGRESS_TIME;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                resetProgress.setProgress(progress);
                                resetProgress.invalidate();
                            }
                        });
                        // Checked after each update is posted, so hiding the overlay elsewhere
                        // ends the loop within one step and skips the success alert.
                        if (resetPleaseWaitView == null)
                            break;
                    }
                    if (resetPleaseWaitView != null) {
                        hideResetPleaseWait();
                        CommonUtils.playTtsSuccessAlert(instance);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Shows the hint at most three times, counting across runs through the saved counter.
     */
    void showLongPressInfo() {
        if (CommonUtils.longPressCounter < 3) {
            CommonUtils.longPressCounter++;
            CommonUtils.saveSettings(this);
            CommonUtils.showSuccessAlert(getResources().getString(R.string.STR_LONG_PRESS_INFO));
        }
    }

    /**
     * Like the privacy dialog: not cancelable and kept in currentDialog.
     */
    public void showTermsOfUse() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setCancelable(false);
        builder.setMessage(R.string.STR_TERMS_OF_USE_TEXT);
        builder.setNegativeButton(android.R.string.ok, null);
        currentDialog = builder.show();
        currentDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Unlike the other command handlers it checks neither appReady nor resets the back-press
     * counter. It records event 100 and sends the car-stop request.
     */
    public void sendPrimaryCommand() {
        if (CommonUtils.checkPhoneOnline(getApplicationContext()) == false)
            return;
        if (CommonUtils.checkLoggedIn(this) == false)
            return;
        if (hasVehicles() == false)
        {
            Toast.makeText(this, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
            return;
        }
        if (hasActiveVehicleId() == false)
        {
            CommonUtils.showChooseActiveVehicleToast(this);
            return;
        }
        String commandID = CommonUtils.nextCommandId(getApplicationContext());
        int itemID = HistoryManager.instance.addItem(this, 100, -1, MainActivity.getActiveVehicleId(), commandID);
        ServerApi.instance.deviceCommandCarStop(getApplicationContext(), commandID, itemID);
    }

    /**
     * Same gates as sendPrimaryCommand, recording event 101 and sending the matching end request.
     */
    public void sendSecondaryCommand() {
        if (CommonUtils.checkPhoneOnline(getApplicationContext()) == false)
            return;
        if (CommonUtils.checkLoggedIn(this) == false)
            return;
        if (hasVehicles() == false)
        {
            Toast.makeText(this, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
            return;
        }
        if (hasActiveVehicleId() == false)
        {
            CommonUtils.showChooseActiveVehicleToast(this);
            return;
        }
        String commandID = CommonUtils.nextCommandId(getApplicationContext());
        int itemID = HistoryManager.instance.addItem(this, 101, -1, MainActivity.getActiveVehicleId(), commandID);
        ServerApi.instance.deviceCommandCarStopEnd(getApplicationContext(), commandID, itemID);
    }

    void cancelRefreshTimer()
    {
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancelling the old timer first keeps only one task running. The first tick comes after 10
     * ms, then one every 500 ms; the task is built on the static instance.
     */
    void startRefreshTimer()
    {
        try {
            if (refreshTimer != null)
                refreshTimer.cancel();
            refreshTimer = new Timer();
            refreshTimer.schedule(instance.new RefreshTimerTask(), 10, 500);
        } catch (final Exception e) { e.printStackTrace(); }
    }

    /**
     * Needs a ready vehicle and a home or aux fragment whose isVisible() returns true, with home taking
     * precedence. Nothing happens while the activity is finishing.
     */
    void triggerProximityAction(boolean hasMotion, boolean headsetExit)
    {
        if (VehicleStatus.isVehicleReady() == false) return;
        FragmentManager manager = getSupportFragmentManager();
        Fragment homefragment = manager.findFragmentByTag(HomeFragment.class.getSimpleName());
        Fragment auxFragment = manager.findFragmentByTag(AuxFragment.class.getSimpleName());
        boolean isHomeFV = homefragment != null && homefragment.isVisible();
        boolean isAuxV = auxFragment != null && auxFragment.isVisible();
        if (isHomeFV || isAuxV) {
            try {
                if (instanceRef.get() != null && instanceRef.get().isFinishing() == false) {
                    if (isHomeFV)
                        Navigator.showAux(this, true, hasMotion, headsetExit);
                    else
                        Navigator.showMain(this, true, hasMotion);
                }
            } catch (final Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Despite the parameter name, true registers the accelerometer at the UI rate; false
     * unregisters every sensor this activity listens to and drops the manager.
     */
    public void setSensorListening(boolean useProximity) {
        if (useProximity) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        } else
        {
            if (sensorManager != null)
                sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    public void dismissDialog() {
        if (dismissableDialog != null)
            dismissableDialog.dismiss();
    }

    /**
     * Posted to the main handler so it can be called from any thread. It hides the soft keyboard
     * using appCodeInput's window token, then removes the overlay from its parent and clears the
     * field so showEnterAppCode can add it again.
     */
    void hideEnterAppCode() {
        Logger.logDebug(LOG_TAG, "MainActivity hideEnterAppCode()");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (appCodeInput != null) {

                        InputMethodManager imm = (InputMethodManager) MainActivity.instance.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(appCodeInput.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logDebug(LOG_TAG, "MainActivity hideEnterAppCode() Exception1:" + e.toString());
                }
                try {
                    if (enterCodeView != null) {
                        ViewGroup vg = (ViewGroup) enterCodeView.getParent();
                        vg.removeView(enterCodeView);
                        enterCodeView = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logDebug(LOG_TAG, "MainActivity hideEnterAppCode() Exception2:" + e.toString());
                }
            }
        });
    }

    /**
     * Same sequence as hideEnterAppCode, for the password overlay.
     */
    void hideEnterAppPassword()
    {
        Logger.logDebug(LOG_TAG, "MainActivity hideEnterAppPassword()");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (appCodeInput != null) {

                        InputMethodManager imm = (InputMethodManager) MainActivity.instance.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(appCodeInput.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logDebug(LOG_TAG, "MainActivity hideEnterAppPassword() Exception1:" + e.toString());
                }
                try {
                    if (enterPasswordView != null) {
                        ViewGroup vg = (ViewGroup) enterPasswordView.getParent();
                        vg.removeView(enterPasswordView);
                        enterPasswordView = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logDebug(LOG_TAG, "MainActivity hideEnterAppPassword() Exception2:" + e.toString());
                }
            }
        });
    }

    /**
     * Only logs; there is no lock layer to remove here.
     */
    public void hideLockLayer() {
        Logger.logDebug(LOG_TAG, "MainActivity   hideLockLayer()");
    }

    /**
     * Undoes one showNetworkProgressBar, never going below 0. Example: two shows raise the count
     * to 2; the first hide leaves the bar visible at 1 and the second hides it at 0.
     */
    void hideNetworkProgressBar(boolean frameViewable)
    {
        if (networkRequestCount > 0)
            networkRequestCount--;
        if (frameViewable) {
            if (networkFrameRequestCount > 0)
                networkFrameRequestCount--;
        }
        try {
            // Reaching 0 also clears lastSyncTime, so the refresh timer will not force-hide later.
            if (networkRequestCount == 0)
            {
                CommonUtils.lastSyncTime = 0;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        networkProgress.setVisibility(View.INVISIBLE);
                    }
                });
            }
            // This check runs on every call, so a hide without the frame flag still hides the
            // frame when its own count is already 0.
            if (networkFrameRequestCount == 0) {
                CommonUtils.lastSyncTime = 0;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        networkProgressFrame.setVisibility(View.INVISIBLE);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(LOG_TAG, "MainActivity hideNetworkProgressBar() Exception:" + e.toString());
        }
    }

    /**
     * Resets both counters and hides both indicators on the main thread, whatever shows are still
     * pending; used by the refresh timer after 60 s.
     */
    void hideNetworkProgressBarFinally()
    {
        try {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    networkRequestCount = 0;
                    networkFrameRequestCount = 0;
                    networkProgress.setVisibility(View.INVISIBLE);
                    networkProgressFrame.setVisibility(View.INVISIBLE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(LOG_TAG, "MainActivity hideNetworkProgressBarFinally() Exception:" + e.toString());
        }
    }

    /**
     * Posted to the main thread; a missing view makes it do nothing.
     */
    void hidePhoneNumberInfo()
    {
        Logger.logDebug(LOG_TAG, "MainActivity hidePhoneNumberInfo");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (phoneNumberInfoView != null) {
                        ViewGroup vg = (ViewGroup) phoneNumberInfoView.getParent();
                        vg.removeView(phoneNumberInfoView);
                        phoneNumberInfoView = null;
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clearing the field also ends the progress thread in showResetPleaseWait at its next step,
     * without the success alert.
     */
    void hideResetPleaseWait()
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (resetPleaseWaitView != null) {
                        ViewGroup vg = (ViewGroup) resetPleaseWaitView.getParent();
                        vg.removeView(resetPleaseWaitView);
                        resetPleaseWaitView = null;
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the home layout first, so the view fields exist before Navigator shows the main
     * screen.
     */
    void initHomeView()
    {
        Logger.logDebug(LOG_TAG, " MainActivity initHomeView");
        refreshView();
        Navigator.showMain(this, false, false);
    }

    void checkStatusFlag()
    {
        try {
            if (CommonUtils.isOfflineMode == true) {
            }
        } catch(final Exception e) { e.printStackTrace(); }
    }

    /**
     * From API 24 the settings are read from the base context before super runs, so the wrapped
     * context carries the saved appLocale. Older versions keep the base unchanged and rely on
     * setLocale in onCreate.
     */
    @Override
    protected void attachBaseContext(Context base) {
        Logger.logInfo(LOG_TAG, "MainActivity attachBaseContext() appLocale:" + CommonUtils.appLocale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            CommonUtils.loadSettings(base);                             // Load CommonUtils.appLocale
            base = LocaleContextWrapper.wrapContextWithLocale(base, CommonUtils.appLocale);
        }
        super.attachBaseContext(base);
    }

    @Override
    public void onToggle(final boolean showProgress, final boolean refreshHome)
    {
        Logger.logDebug(LOG_TAG, "MainActivity bleShowProgressBar() isShow:" + showProgress + "   isShowEventOnDisplay:" + refreshHome);
        if (BleController.isNotificationEnabled) {
            try {
                if (instance != null) {
                    instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                bleProgress.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
                                bleLockScreen.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.logDebug(LOG_TAG, "MainActivity bleShowProgressBar() Exception:" + e.toString());
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.toString();
                Logger.logDebug(LOG_TAG, "MainActivity bleShowProgressBar() Exception:" + e.toString());
            }
            try {
                if (showProgress) {
                    showOnDisplayEvent(this, true, HomeFragment.lastCommandResult);
                } else if (refreshHome) {
                    // Falls back to the newest item when lastCommandResult is not in history; an
                    // empty history throws inside the try and only gets logged.
                    int itemIndex = HistoryManager.instance.indexOfItemId(HomeFragment.lastCommandResult);
                    if (itemIndex < 0)
                        itemIndex = 0;
                    final HistoryManager.HistoryItem last = HistoryManager.historyItems.get(itemIndex);
                    if ((last.eventId == 116 || last.eventId == 117 || last.eventId == 2001) && instance != null) {
                        HomeFragment.displayMode = 3;
                        instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                HomeFragment.instance.refreshDisplay();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                Logger.logDebug(LOG_TAG, "MainActivity bleShowProgressBar() Exception:" + e.toString());
            }
        }
    }

    @Override
    public void onStatus(boolean status) {
        Logger.logDebug(LOG_TAG, "receiveUpdateStatus isOK:" + status);
    }

    /**
     * Both removals are posted to the main handler, so the overlays are still attached when this
     * returns.
     */
    void clearAppCodeAndPassword() {
        hideEnterAppCode();
        hideEnterAppPassword();
    }

    /**
     * Reached by long-pressing the history tab; with no unread alarms nothing happens.
     */
    void openUnreadEvents() {
        if (CommonUtils.countUnreadAlarms() > 0) {
            HistoryFragment.showMarkAllReadDialog();
        }
    }

    public void openHijackMenu()
    {
        Logger.logDebug(LOG_TAG, "openHijackMenu");
        Navigator.showHijack(this);
    }

    /**
     * The info string is built on the calling thread; only setting the texts is moved to the UI
     * thread. The details view is always set to empty text, and null views are skipped.
     */
    public void refreshActiveCarInfo(final TextView info, final TextView details)
    {
        Logger.logDebug(LOG_TAG, "MainActivity refreshActiveCarInfo()");
        final String infoStr = CommonUtils.getActiveVehicleInfo(instance);
        Logger.logDebug(LOG_TAG, "MainActivity refreshActiveCarInfo() " + infoStr);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (info != null)
                    {
                        Logger.logDebug(LOG_TAG, "MainActivity refreshActiveCarInfo() in runOnUiThread: " + infoStr);
                        info.setText(infoStr);
                    }
                    if (details != null) {
                        details.setText("");
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    Logger.logDebug(LOG_TAG, "MainActivity refreshActiveCarInfo() Exception:" + e.toString());
                }
            }
        });
    }

    @Override
    public void onMessage(String message)
    {
        Logger.logDebug(LOG_TAG, "receiveTokenVerificationCode code received");
        ServerApi.instance.serverUpdateFCMTokenVerify(getApplicationContext(), message); // Send the verification code to server
    }

    /**
     * refreshView sets the content view again and rebinds every view field before the badge is
     * refreshed.
     */
    public void refreshHomeView()
    {
        refreshView();
        try {
            refreshUnreadEventsBadge();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or removes the top spacer from the notchFix setting; GONE means it takes no space. A
     * missing view is only logged.
     */
    public void refreshNotchFix()
    {
        Logger.logDebug(LOG_TAG, "MainActivity refreshNotchFix()");
        try {
            FrameLayout topNotchLayout = (FrameLayout) findViewById(R.id.frameLayout_top_notch_fix);
            if (CommonUtils.notchFix)
                topNotchLayout.setVisibility(View.VISIBLE);
            else
                topNotchLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            Logger.logDebug(LOG_TAG, "MainActivity refreshNotchFix() Exception:" + e.toString());
        }
    }

    /**
     * Does nothing until refreshView has bound the badge views. The count is read on the UI
     * thread, and a count below 1 hides the badge.
     */
    void refreshUnreadEventsBadge()
    {
        Logger.logDebug(LOG_TAG, "MainActivity refreshUnreadEventsBadge()");
        if (unreadBadge != null && unreadBadgeText != null) {
            Activity activity = instance;
            if (activity != null) {
                try {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // Read on the UI thread each time, so the badge shows the count at
                                // that moment. Example: 3 unread shows "3"; 0 hides the badge.
                                int unreadAlarms = CommonUtils.countUnreadAlarms();
                                if (unreadAlarms < 1)
                                    unreadBadge.setVisibility(View.GONE);
                                else {
                                    unreadBadge.setVisibility(View.VISIBLE);
                                    unreadBadgeText.setText("" + unreadAlarms);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.logDebug(LOG_TAG, "MainActivity refreshUnreadEventsBadge() Exception2:" + e.toString());
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logDebug(LOG_TAG, "MainActivity refreshUnreadEventsBadge() Exception1:" + e.toString());
                }
            }
        }
    }

    /**
     * setContentView replaces the whole layout, so every field bound here refers to the new views
     * after each call.
     */
    void refreshView() {
        Logger.logDebug(LOG_TAG, "MainActivity refreshView()");
        try {
            setContentView(R.layout.home);

            homeButton = (ImageView) findViewById(R.id.imageView_button1_home);
            historyButton = (ImageView) findViewById(R.id.imageView_button2_history);
            carsButton = (ImageView) findViewById(R.id.imageView_button4_Cars);
            moreButton = (ImageView) findViewById(R.id.imageView_button5_More);

            networkProgress = (ProgressBar) findViewById(R.id.progressBar_network); // Live network activity indicator
            networkProgressFrame = (FrameLayout) findViewById(R.id.framelayout_network);
            bleLockScreen = (FrameLayout) findViewById(R.id.framelayout_BLE_lock_screen);
            bleProgress = (ProgressBar) findViewById(R.id.progressBar_BLE_command);
            unreadBadgeText = (TextView) findViewById(R.id.textView_badge_unread);
            unreadBadge = (RelativeLayout) findViewById(R.id.relativeLayout_badge_background);
            // Returning false reports the long click as not consumed.
            historyButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    openUnreadEvents();
                    return false;
                }
            });
        } catch (Exception e) { e.printStackTrace(); }
    }

    // marks the bottom-bar tab of the screen that Navigator opened
    void setTabSelection(boolean home, boolean cars, boolean history, boolean more) {
        // Needs refreshView to have bound the four tab buttons; before that the calls throw.
        homeButton.setSelected(home);
        carsButton.setSelected(cars);
        historyButton.setSelected(history);
        moreButton.setSelected(more);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void handleIntentCommand(boolean isLogin, boolean hasShortcut, boolean hasGCM, boolean isAnalyticsIntent)
    {
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        Logger.logDebug(LOG_TAG, "MainActivity onActivityResult() resultCode:" + resultCode + "   requestCode:" + requestCode);
        if (requestCode == 121)        // Bluetooth enable request
        {
            Logger.logDebug(LOG_TAG, "MainActivity onActivityResult() PERMISSION_REQUEST_ENABLE_BT resultCode:" + resultCode);
            if (resultCode < 0) {
                if (BleController.isNotificationEnabled)
                {
                    BleController.init(instance);
                    BleController.updateBLEStateForVehicleID(instance, CommonUtils.activeVehicleId, false);
                }
            } else {
                CommonUtils.showBluetoothDisabledAlert();
            }
            // Set in both cases so the next onResume, which follows this result, does not show the
            // code overlay.
            bleEnableResult = true;
        }
    }

    @Override
    public void onBackPressed() {
        if (overlayView != null)
            return;
        if (resetPleaseWaitView != null)
            return;
        if (LoginRegisterFragment2.loginWaitView != null)
            return;
        if (EditCarFragment.blePairProgressView != null)
            return;
        if (phoneNumberInfoView != null)
        {
            hidePhoneNumberInfo();
            return;
        }
        if (enterCodeView != null) {
            // With the code overlay up, the same press-twice-to-exit count applies before
            // Navigator is asked.
            if (++Navigator.screenIndex == 1) {
                if (MainActivity.instance != null)
                    Toast.makeText(MainActivity.instance, R.string.STR_EXIT_PRESS_AGAIN_TO_EXIT, Toast.LENGTH_SHORT).show();   // Single press has happened
                return;
            }
            CommonUtils.stopSound();
            CommonUtils.stopSoundAlarm();
            HomeFragment.displayMode = 1;
            super.onBackPressed();
        }
        // A false result from Navigator means it did not handle the press; the counter is reset
        // and nothing else happens.
        if (MainActivity.instance != null && Navigator.handleBack(MainActivity.instance) == false)
        {
            Navigator.screenIndex = 0;
            return;
        }
        if (++Navigator.screenIndex == 1) {
            if (MainActivity.instance != null)
                Toast.makeText(MainActivity.instance, R.string.STR_EXIT_PRESS_AGAIN_TO_EXIT, Toast.LENGTH_SHORT).show();
            return;
        }
        // Double press
        CommonUtils.stopSound();
        CommonUtils.stopSoundAlarm();
        HomeFragment.displayMode = 1;
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view)
    {          // Counts quick successive clicks
        Logger.logDebug(LOG_TAG, "MainActivity onClick");
        final int tag = (Integer) view.getTag();
        if (tag == 100) {

            long now = System.currentTimeMillis();
            long timeDiff = now - lastClickTime;
            lastClickTime = now;
            if (timeDiff > 500)
                clickCount = 1;
            else
                clickCount++;
        }
    }

    public void onClickAbout(View view)
    {
        Navigator.showAbout(this);
    }

    /**
     * The tab handlers navigate first and then stop both sounds, so switching tabs silences any
     * playing alarm.
     */
    public void onClickCars(View view)
    {
        Navigator.showCars(this);
        CommonUtils.stopSound();
        CommonUtils.stopSoundAlarm();
    }

    public void onClickDummy(View v) {
    }

    public void onClickHistory(final View v)
    {
        Navigator.showHistory(this);
        CommonUtils.stopSound();
        CommonUtils.stopSoundAlarm();
    }

    public void onClickHome(final View v)
    {
        Navigator.showMain(this, false, false);
        CommonUtils.stopSound();
        CommonUtils.stopSoundAlarm();
    }

    public void onClickMore(View view)
    {
        Navigator.showMore(this);
        CommonUtils.stopSound();
        CommonUtils.stopSoundAlarm();
    }

    /**
     * Records event 102; the refresh timer later keeps a 102 result on display for 5 s and drops a
     * 102 please-wait after the 150 s wait.
     */
    public void onClick_GPS(View view) {
        if (appReady == false)
            return;
        Navigator.screenIndex = 0;
        CommonUtils.stopSound();
        CommonUtils.stopSoundAlarm();
        if (CommonUtils.checkPhoneOnline(getApplicationContext()) == false)
            return;
        if (CommonUtils.checkLoggedIn(this) == false)
            return;
        if (hasVehicles() == false)
        {
            CommonUtils.showVehiclesNotConfigured();
            return;
        }
        if (hasActiveVehicleId() == false)
        {
            CommonUtils.showChooseActiveVehicleToast(this);
            return;
        }
        String commandID = CommonUtils.nextCommandId(getApplicationContext());
        int itemID = HistoryManager.instance.addItem(this, 102, -1, MainActivity.getActiveVehicleId(), commandID);
        ServerApi.instance.deviceCommandGps(getApplicationContext(), commandID, itemID);
    }

    /**
     * Adds the offline-vehicles check before the usual gates and sends nothing itself: it passes 2
     * and the stop-car prompt to checkAppCodeAndNavigate, which decides what follows.
     */
    public void onClick_Hijack(View view)
    {
        if (appReady == false)
            return;
        Navigator.screenIndex = 0;
        CommonUtils.stopSound();
        CommonUtils.stopSoundAlarm();
        if (CommonUtils.checkOfflineVehicles(getApplicationContext()) == false)
            return;
        if (CommonUtils.checkPhoneOnline(getApplicationContext()) == false)
            return;
        if (CommonUtils.checkLoggedIn(this) == false)
            return;
        if (hasVehicles() == false)
        {
            CommonUtils.showVehiclesNotConfigured();
            return;
        }
        if (hasActiveVehicleId() == false)
        {
            CommonUtils.showChooseActiveVehicleToast(this);
            return;
        }
        Logger.logDebug(LOG_TAG, "EnterCodeFragment onClick_CarStop");

        CommonUtils.checkAppCodeAndNavigate(2, R.string.STR_ENTER_DSPIN_CODE_TO_STOP_CAR);
    }

    /**
     * Same gates as the GPS command, recording event 115 and sending the localize-lights request.
     */
    public void onClick_LocalizeLights(View view) {
        if (appReady == false)
            return;
        Navigator.screenIndex = 0;
        CommonUtils.stopSound();
        CommonUtils.stopSoundAlarm();
        if (CommonUtils.checkPhoneOnline(getApplicationContext()) == false)
            return;
        if (CommonUtils.checkLoggedIn(this) == false)
            return;
        if (hasVehicles() == false)
        {
            CommonUtils.showVehiclesNotConfigured();
            return;
        }
        if (hasActiveVehicleId() == false)
        {
            CommonUtils.showChooseActiveVehicleToast(this);
            return;
        }
        String commandID = CommonUtils.nextCommandId(getApplicationContext());
        int itemID = HistoryManager.instance.addItem(this, 115, -1, MainActivity.getActiveVehicleId(), commandID);
        ServerApi.instance.deviceCommandLocalizeLights(getApplicationContext(), commandID, itemID);
    }

    /**
     * Records event 103 after the offline-vehicles check and passes instance, not the application
     * context, to the request.
     */
    public void onClick_Status(View view)
    {
        if (appReady == false)
            return;
        Navigator.screenIndex = 0;
        CommonUtils.stopSound();
        CommonUtils.stopSoundAlarm();
        if (CommonUtils.checkOfflineVehicles(getApplicationContext()) == false)
            return;
        if (CommonUtils.checkPhoneOnline(getApplicationContext()) == false)
            return;
        if (CommonUtils.checkLoggedIn(this) == false)
            return;
        if (hasVehicles() == false)
        {
            CommonUtils.showVehiclesNotConfigured();
            return;
        }
        if (hasActiveVehicleId() == false)
        {
            CommonUtils.showChooseActiveVehicleToast(this);
            return;
        }
        String commandID = CommonUtils.nextCommandId(getApplicationContext());
        int itemID = HistoryManager.instance.addItem(this, 103, -1, MainActivity.getActiveVehicleId(), commandID);
        ServerApi.instance.deviceCommandStatus(instance, commandID, itemID);
    }

    /**
     * Also records event 103 but sends the alternate status request, and does not run the
     * offline-vehicles check.
     */
    public void onClick_StatusWithGPS(View view)
    {
        if (appReady == false)
            return;
        Navigator.screenIndex = 0;
        CommonUtils.stopSound();
        CommonUtils.stopSoundAlarm();
        if (CommonUtils.checkPhoneOnline(getApplicationContext()) == false)
            return;
        if (CommonUtils.checkLoggedIn(this) == false)
            return;
        if (hasVehicles() == false)
        {
            CommonUtils.showVehiclesNotConfigured();
            return;
        }
        if (hasActiveVehicleId() == false)
        {
            CommonUtils.showChooseActiveVehicleToast(this);
            return;
        }
        String commandID = CommonUtils.nextCommandId(getApplicationContext());
        int itemID = HistoryManager.instance.addItem(this, 103, -1, MainActivity.getActiveVehicleId(), commandID);
        ServerApi.instance.deviceCommandStatusAlt(getApplicationContext(), commandID, itemID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        Logger.logDebug(LOG_TAG, "MainActivity onCreate()");
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_RING);
        instance = this;
        new Handler();
        HomeFragment.displayMode = 1;
        CommonUtils.commandController = this;
        // The delayed thread below sets appReady, so taps in the first 1.5 s after creation are
        // ignored by the command handlers.
        CommonUtils.setKeepAliveAlarm(this);
        // Commands are accepted only after a short delay
        new Thread(new Runnable()
        {
            @Override
            public void run() {
                try {
                    Thread.sleep(1500);
                } catch (Exception e) {
                }
                appReady = true;
            }
        }).start();
        instanceRef = new WeakReference<MainActivity>(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Paired with the unregister in onDestroy; registering twice without unregistering would
        // not be balanced.
        registerReceiver(screenReceiver, screenFilter);

        // Replaces any earlier ServerApi object, so server calls from static helpers use this
        // activity.
        ServerApi.instance = new ServerApi(this);

        CommonUtils.loadSettings(this);
        CommonUtils.setLocale(this, CommonUtils.appLocale);
        Logger.logInfo(LOG_TAG, "APP CODE:" + CommonUtils.useCodeValue);
        // BLE starts when the adapter is on or multi-advertising is unsupported. The vehicle's BLE
        // state is updated only when the active vehicle is paired and the adapter check passes.
        if (BleController.isNotificationEnabled) {
            if (BleController.isBTAdapterOn(this) || BleController.isMultiAdvertisingSupported == false)
            {
                BleController.init(instance);
                if (BleController.getPairedIndexForVehicle(instance, CommonUtils.activeVehicleId) >= 0 && BleController.checkBTAdapterOn(instance))
                {
                    BleController.updateBLEStateForVehicleID(instance, CommonUtils.activeVehicleId, false);
                }
            }
            BleController.screenLocker = this;
        }
        openedFromIntent = false;
        Intent intent = getIntent();
        if (intent != null) {
            try {
                // The extra is removed after reading, so a later read of this same Intent does not
                // open the parking meter again.
                openedFromIntent = intent.getBooleanExtra(ParkingmeterFragment.extraLaunchFromAlarm, false);
                intent.removeExtra(ParkingmeterFragment.extraLaunchFromAlarm);
            } catch (final Exception e) { e.printStackTrace(); }
        }
        initHomeView();
        // With app-code protection the parking meter is not opened from the alarm launch here.
        if (CommonUtils.isAppCodeProtected == false)
        {
            if (openedFromIntent) {
                Navigator.showParkingMeter(instance, false);
                handleIntentCommand(false, false, false, true);
            }
            openedFromIntent = false;
        }
        // History is created after the home layout exists, and the badge is refreshed right after
        // so its count is read from the new history.
        new HistoryManager(this);
        refreshUnreadEventsBadge();
        CommonUtils.initAnalytics(getApplicationContext());
        CommonUtils.updatePhoneName();
        CommonUtils.isCarPositionRequested = false;
        CommonUtils.isAppInForeground = false;
        // The accelerometer is used only when the saved useAccelerometer setting is on; onDestroy
        // turns it off.
        setSensorListening(CommonUtils.useAccelerometer);
        CommonUtils.requestFineLocationPermission();
        new Thread(new Runnable()
        {
            @Override
            public void run() {
                try {
                    // The battery-optimization check runs 800 ms later on a background thread; a
                    // failure is only logged.
                    Thread.sleep(800);
                    CommonUtils.checkBatteryOptimizations();
                } catch (Exception e) {
                    Logger.logDebug(LOG_TAG, "MainActivity onCreate() Exception:" + e.toString());
                }
            }
        }).start();

        //  Activate the Widget component
        try {
            ComponentName receiver = new ComponentName(this.getApplicationContext(), WidgetProvider.class);
            PackageManager pm = this.getApplicationContext().getPackageManager();
            // Enables the widget receiver on each creation; DONT_KILL_APP keeps the running
            // process alive through the change.
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } catch (final Exception e) {
            e.printStackTrace();
            Logger.logDebug(LOG_TAG, "" + e.toString());
        }
        if (intent != null) {
            // The widget command extra is removed once read and is only logged here.
            final String strWidgetCommand = intent.getStringExtra("com.obtera.ds.tytangpsplus.WIDGET_COMMAND");
            if (strWidgetCommand != null)
                intent.removeExtra("com.obtera.ds.tytangpsplus.WIDGET_COMMAND");
            Logger.logDebug(LOG_TAG, "MainActivity OnCreate() strWidgetCommand: " + strWidgetCommand);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        return true;
    }

    @Override
    protected void onDestroy()
    {
        Logger.logDebug(LOG_TAG, "MainActivity onDestroy()   Process.myPid:" + android.os.Process.myPid());
        enterCodeView = null;
        enterPasswordView = null;
        CommonUtils.commandController = null;
        appCodeEntered = false;
        ServerApi.instance = null;
        instance = null;
        CommonUtils.cancelSireneTimer();
        CommonUtils.clearReferences();
        setSensorListening(false);
        hideResetPleaseWait();
        HomeFragment.displayMode = 1;
        CommunityLogin.destroy();
        BleController.isBleCommandStarted = false;
        BleController.destroy();
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        Logger.logDebug(LOG_TAG, "MainActivity onPause()");
        paused = true;
        if (isFinishing())
            Logger.logDebug(LOG_TAG, "MainActivity onPause   isFinishing");
        CommonUtils.dismissAllDialogs();
        if (termsDialogShown == false) {
            if (currentDialog != null) {
                currentDialog.dismiss();
                currentDialog = null;
            }
        }
        Navigator.screenIndex = 0;
        cancelRefreshTimer();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        Logger.logDebug(LOG_TAG, "MainActivity onRequestPermissionsResult() requestCode" + requestCode);
        if (requestCode == 1209)
            Logger.logDebug(LOG_TAG, "MainActivity onRequestPermissionsResult() ID_MY_PERMISSIONS_REQUEST_LOCATION");
        else if (requestCode == 1210)
        {
            Logger.logDebug(LOG_TAG, "MainActivity onRequestPermissionsResult() ID_MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE");
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume()
    {
        Logger.logDebug(LOG_TAG, "MainActivity onResume()");
        CommonUtils.isSyncing = false;
        paused = false;
        instance = this;
        super.onResume();

        if (bleEnableResult == false)   // If app is paused by enabling bluetooth
        {
            if (CommonUtils.isAppCodeProtected && BleController.isBlePairMode == false)
            {
                showEnterAppCode();
            }
        }
        bleEnableResult = false;

        if (homeController == null)
            checkStatusFlag();

        CommonUtils.isLoggedIn(this);
        WidgetUtil.scheduleWidgetJob(this);
        CommonUtils.updateWidget(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
            CommonUtils.updateShortcuts(this, false);   // Add dynamic shortcuts

        if (CommonUtils.isOfflineMode == true) {
        }

        // Runs on every resume, so the vehicle list or token update request is sent each time the
        // screen returns.
        storeFcmToken(getApplicationContext());
        if (CommonUtils.isLoggedIn(this) == false) {
            String strName = RegisterFragment.class.getSimpleName();
            boolean registerShow = Navigator.hasFragmentWithPrefix(this, strName);
            strName = LoginRegisterFragment2.class.getSimpleName();
            boolean loginShow = Navigator.hasFragmentWithPrefix(this, strName);
            // The login view opens only when neither a register nor a login fragment is already
            // present, so repeated resumes do not stack them.
            if (registerShow == false && loginShow == false)
                Navigator.showNewLoginView(this);
        }
        startRefreshTimer();

        // Called after the timer starts, so a replayed event with auto-hide has its countdown
        // checked on the next tick.
        resumeReceivedEventOnDisplay(getApplicationContext());
        sendBleOnResume();
        refreshNotchFix();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensorObject = event.sensor;
        int sensorType = sensorObject.getType();
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {

            float yAxisFlat = event.values[1];

            if (lastSensorTimeMillis == 0)
                lastSensorTimeMillis = System.currentTimeMillis();
            long deltaTime = System.currentTimeMillis() - lastSensorTimeMillis;

            // Example: with a maximum range of 19.6 the threshold is about 6.47.
            boolean nearYet = yAxisFlat > sensorObject.getMaximumRange() * 0.33;
            if (nearYet && !proximityNear)
                proximityDuration = 0;   // Reset
            if (!nearYet && proximityNear) {
                // A short tilt triggers the action
                if (proximityDuration > 200 && proximityDuration < 800)
                    triggerProximityAction(false, false);
                proximityDuration = 0;       // Reset
            }
            // The first tilted sample adds the gap since the last level sample, because the reset
            // happens before this line.
            if (nearYet) proximityDuration += deltaTime;        // Accumulate
            proximityNear = nearYet;
            lastSensorTimeMillis = System.currentTimeMillis();
        }
    }

    @Override
    protected void onStop()
    {
        Logger.logDebug(LOG_TAG, "MainActivity onStop() ");
        super.onStop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean offlineMode = CommonUtils.isOfflineMode;
        return false;
    }

    /**
     * Runs only when BLE notifications and multi-advertising are both available. The joker message
     * is sent when that function and its enable flag are on and person confirmation is off;
     * otherwise a range message is sent for a registered vehicle; otherwise nothing. Sending
     * happens on a new thread, which checks instance again before using it.
     */
    void sendBleOnResume() {
        if (BleController.isNotificationEnabled && BleController.isMultiAdvertisingSupported)
        {
            final boolean isBleJokerFunctionOn = BleController.isJokerFunctionEnabled();
            final boolean areWeVip = BleController.isJokerEnabled();
            final boolean isBleJokerPersonOn = BleController.isJokerManConfirmEnabled();
            final boolean isVehicleRegistered = BleController.isVehicleRegistered();
            Thread connector;
            if (isBleJokerFunctionOn && areWeVip && !isBleJokerPersonOn) {
                connector = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(instance!=null)
                        {
                            Logger.logDebug(LOG_TAG,"MainActivity sendBLEOnResume() BLE.sendBLE_Joker");
                            BleController.sendBLE_Joker(instance,CommonUtils.activeVehicleId);
                        }
                    }
                });
            } else if (isVehicleRegistered)
            {
                connector = new Thread(new Runnable()
                  {
                  @Override
                  public void run()
                  {
                  if(instance!=null)
                  {
                    Logger.logDebug(LOG_TAG,"MainActivity sendBLEOnResume() BLE.sendBLE_Range");
                    BleController.sendBLE_Range(instance,CommonUtils.activeVehicleId);
                  }
                  }
                  });
            }
            else
                return;
            connector.start();
        }
    }

    /**
     * Allows at most one code overlay. The static field serves as the shown flag and is cleared by
     * hideEnterAppCode and onDestroy.
     */
    void showEnterAppCode() {
        if (enterCodeView != null)
            return;
        try {
            new LinearLayout(this);
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            enterCodeView = new EnterAppCodeView(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // Added above the current layout at full size, so it covers the screen until
            // hideEnterAppCode removes it.
            addContentView(enterCodeView, params);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(LOG_TAG, "showEnterAppCode EXCEPTION:" + e.toString());
        }
    }

    /**
     * Only one first-start dialog at a time. Its OK button clears the guard and termsDialogShown,
     * sets isFirstRun and saves the settings.
     */
    void showFirstStartInfo() {
        if (firstStartDialogShown)
            return;
        firstStartDialogShown = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.STR_START_APP_FIRMWARE_INFO_TITLE);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(getString(R.string.STR_FIRST_START_APP_INFO));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                firstStartDialogShown = false;
                CommonUtils.isFirstRun = true;
                termsDialogShown = false;
                CommonUtils.saveSettings(MainActivity.instance);
            }
        });
        builder.setCancelable(false);
        currentDialog = builder.show();
        currentDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * With mustAccept, declining dismisses dismissableDialog, saves the settings and finishes the
     * activity, while accepting opens the first-start info. termsDialogShown keeps onPause from
     * closing it. Without mustAccept it is a plain dialog closed with OK.
     */
    public void showLicenseAgreement(boolean mustAccept) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        if (mustAccept) {
            builder.setMessage(getString(R.string.STR_LICENCE_AGREEMENT_TEXT));
            builder.setNegativeButton(R.string.STR_TERMS_OF_USE_INFO_DISMISS, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.instance.dismissDialog();
                    CommonUtils.saveSettings(MainActivity.instance);
                    finish();
                }
            });
            builder.setPositiveButton(R.string.STR_TERMS_OF_USE_INFO_ACCEPT, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showFirstStartInfo();
                }
            });
            builder.setCancelable(false);
            currentDialog = builder.show();
            currentDialog.setCanceledOnTouchOutside(false);
            termsDialogShown = true;
        } else {
            builder.setMessage(R.string.STR_LICENCE_AGREEMENT_TEXT);
            builder.setNegativeButton(android.R.string.ok, null);
            currentDialog = builder.show();
            currentDialog.setCanceledOnTouchOutside(false);
        }
    }

    public void openScreen(boolean fromHome, int screenId, boolean refresh) {
        Navigator.openMap(this, fromHome, screenId, refresh);
    }

    /**
     * Every call must be paired with one hideNetworkProgressBar carrying the same frame flag. The
     * bar hides only when its count drops back to 0. lastSyncTime marks the start so the refresh
     * timer can force-hide after 60 s without a matching hide. The frame counter is raised inside
     * the posted runnable, on the main thread.
     */
    void showNetworkProgressBar(final boolean showFrame) {
        // Raised on the calling thread, while the frame counter is raised later in the posted
        // runnable.
        networkRequestCount++;
        CommonUtils.lastSyncTime = System.currentTimeMillis();
        try {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    networkProgress.setVisibility(View.VISIBLE);
                    if (showFrame) {
                        networkFrameRequestCount++;
                        networkProgressFrame.setVisibility(View.VISIBLE);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(LOG_TAG, "MainActivity showNetworkProgressBar() Exception:" + e.toString());
        }
    }

    /**
     * Puts the home display into mode 2 with a please-wait text, clears the sub text and sets
     * vehicle type -1 while the command for historyItemId runs. The home fragment is refreshed
     * only if one exists.
     */
    public void showOnDisplayPleaseWait(int historyItemId) {
        Logger.logDebug(LOG_TAG, "MainActivity showOnDisplayPleaseWait histItemID:" + historyItemId);
        HomeFragment.displayMainText = getString(R.string.STR_PLEASE_WAIT);
        HomeFragment.displaySubText = "";
        HomeFragment.activeVehicleType = -1;
        HomeFragment.displayMode = 2;
        HomeFragment.lastCommandResult = historyItemId;
        try {
            if (HomeFragment.instance != null)
                HomeFragment.instance.refreshDisplay();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the Timer thread and moves all its work to the UI thread; while no activity instance
     * exists each tick does nothing.
     */
    class RefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            Activity activity = MainActivity.instance;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Give up waiting after 150 seconds
                            if (CommonUtils.isAppInForeground && System.currentTimeMillis() - CommonUtils.gpsWaitStartTime > 150000) {
                                CommonUtils.isAppInForeground = false;
                                CommonUtils.saveSettings(MainActivity.instance);
                                if (HistoryManager.historyItems.size() > 0 && HistoryManager.historyItems.get(0).eventId == 102 && HomeFragment.displayMode == 2)
                                    HomeFragment.displayMode = 1;
                            }
                            // Hide the network indicator if no answer arrived within 60 seconds
                            if (CommonUtils.lastSyncTime > 0 && System.currentTimeMillis() - CommonUtils.lastSyncTime > 60000) {
                                CommonUtils.lastSyncTime = 0;
                                hideNetworkProgressBarFinally();
                            }
                            // lastCommandBlockUntil holds the time the event was put on display.
                            // The newest event picks the hold time: 5 s for the listed ids, else 2
                            // s. Example: an event 103 shown at time t leaves mode 3 at the first
                            // tick at or after t + 5000 ms.
                            if (CommonUtils.lastCommandBlockUntil != 0) {
                                int showTime = 2000;
                                if (HistoryManager.historyItems.size() > 0) {
                                    int eventId = HistoryManager.historyItems.get(0).eventId;
                                    if (eventId == 102 || eventId == 103 || eventId == 1002 || eventId == 1003 || eventId == 1018 || eventId == 1019)
                                        showTime = 5000;
                                }
                                if (System.currentTimeMillis() - CommonUtils.lastCommandBlockUntil >= showTime) {
                                    CommonUtils.lastCommandBlockUntil = 0;
                                    if (HomeFragment.displayMode == 3)
                                        HomeFragment.displayMode = 1;
                                }
                            }
                            // The listeners are called only when connectivity differs from the
                            // previous tick, not on every tick.
                            boolean connected = CommonUtils.isNetworkAvailable(MainActivity.instance);
                            if (connected != lastConnectedState) {
                                if (CommonUtils.notificationController != null)
                                    CommonUtils.notificationController.onStateChanged(connected);
                                if (CommonUtils.updateController != null)
                                    CommonUtils.updateController.onUpdate();
                            }
                            lastConnectedState = connected;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }
}

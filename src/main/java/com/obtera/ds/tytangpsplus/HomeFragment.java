/*
 * Runs the home screen of a vehicle remote-control app: a display area that shows a clock, a
 * please-wait state or the last command result, a row of press-and-hold command buttons, and a set
 * of status icons, many of which blink. A finished hold is reported by ProgressBarButtons to
 * onIndexSelected. For lock and unlock, that method sends the command over BLE when isBleReady
 * allows it and through MainActivity otherwise. A 500 ms Timer, started in onResume and cancelled
 * in onPause and onDestroy, posts DisplayRefreshTask to the UI thread; the task redraws the
 * display and flips the blinking icons once per tick. Background threads, the timer and other
 * screens share state through the static fields instance, displayMode, lastCommandResult and
 * bleCommandStartTime. Views are bound in onActivityCreated, and every update method assumes that
 * binding has already run; vertical swipes on the display cycle the active vehicle.
 */
package com.obtera.ds.tytangpsplus;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obtera.ds.ble.BleController;
import com.obtera.ds.ble.ProgressListener;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings({"deprecation", "RedundantSuppression"})
public class HomeFragment extends Fragment implements OnTouchListener, UpdateCallback, OnIndexSelectedListener, ProgressListener {
    // Set to the newest fragment in onCreateView and not reset here. The static BLE send methods,
    // the posted please-wait redraw and the delayed name-animation reset all reach the views
    // through it.
    public static HomeFragment instance = null;

    // Written from worker threads, the timer tick, button handlers and other screens.
    // refreshDisplay picks its layout from it, and DisplayRefreshTask compares it with
    // lastDisplayMode to notice changes.
    public static int displayMode = 1; // 1 = clock, 2 = executing command, 3 - last command result
    // Holds the history item id of the command being shown. Clock mode sets it back to 0. When no
    // history item has this id, refreshDisplay and updateDisplayBackground fall back to the item
    // at index 0.
    public static int lastCommandResult = 0;
    // Written only in display modes 2 and 3. It holds the event title when the chosen item's
    // ackType is negative, and the ackType description otherwise.
    public static String displayMainText = "";
    // Emptied at the start of every refreshDisplay call that gets past the 300 ms hold, then
    // filled with the chosen history item's carName.
    public static String displaySubText = "";
    // Holds the eventId of the history item that refreshDisplay chose, or -1 when the history is
    // empty. Modes 2 and 3 use it to pick the icon, the text and which result buttons to show.
    public static int activeVehicleType;

    // Takes the value of BleController.isInRange when a lock or unlock press begins. The other
    // four hold buttons leave it unchanged.
    static boolean touchLockFlag;
    // Start of the last BLE command; refreshDisplay holds off for 300 ms after it.
    static long bleCommandStartTime;
    // Created in setupListeners. onTouch forwards every event from the display area to it.
    SwipeTouchListener swipeListener;
    // Set in setupListeners when ParkingmeterFragment reports a started session. While it is true,
    // clock mode also shows the remaining parking time.
    static boolean parkometerVisible = false;
    // Time in milliseconds of the last vehicle swipe that got through the 1 s gate. It starts at
    // 0, so the first swipe always passes.
    static long lastVehicleSwitchTime = 0;
    // Active vehicle id from before the latest selectVehicleForIndex call. That call compares it
    // with the new id to decide whether anything changed, and stops the persistent BLE connection
    // of the previous vehicle.
    static String previousVehicleId = null;

    // Counts the remaining cycles of the blink and colour animations. Being static, it is shared
    // by every running chain, so starting another animation sets it back to 3 for all of them.
    static int animationRepeatCount = 0;

    TextView noInternetText;

    TextView leftButton;

    TextView rightButton;

    TextView parkometerText;

    ImageView parkometerIcon;

    RelativeLayout displayBackground;

    RelativeLayout homeDisplay;

    RelativeLayout gpsWaitLayout;

    RelativeLayout ackLayout; // Ack result of sended command
    ImageView ackIcon;
    TextView ackOkText;
    TextView pleaseWaitText;

    ImageView vehicleConnectionIcon;

    ImageView accuIcon;
    TextView accuText;

    ImageView bleIcon;

    ImageView hijackStoppedIcon;

    ImageView subscriptionIcon;

    ImageView smsIcon;

    ImageView valetIcon;

    ImageView locatorIcon;

    ImageView armedIcon;

    ImageView geofenceIcon;

    ImageView auxOutputIcon;
    ImageView aux2OutputIcon;
    ImageView aux3OutputIcon;

    TextView activeCarNameText;
    TextView activeCarDescriptionText;

    RelativeLayout lockLayout;
    ImageView lockBackground;
    ImageView lockIcon;

    RelativeLayout unlockLayout;
    ImageView unlockBackground;
    ImageView unlockIcon;

    RelativeLayout auxLayout;
    ImageView auxBackground;
    ImageView auxIcon;

    RelativeLayout statusLayout;
    ImageView statusBackground;
    ImageView statusIcon;


    RelativeLayout hijackLayout;
    ImageView hijackBackground;
    ImageView hijackIcon;


    RelativeLayout jokerLayout;
    ImageView jokerBackground;
    LinearLayout jokerButtonsLayout;

    RelativeLayout jokerSwitchLayout; // Beep on/off
    ImageView jokerSwitchIcon;
    TextView beepOnText;
    TextView beepOffText;

    TextView displayText1;
    TextView displayText2;
    // Tracks the button being held and calls onIndexSelected when the hold completes; reset()
    // cancels a hold that is in progress.
    ProgressBarButtons buttons;
    // True from a button press until the hold completes or the button is released.
    boolean touchActive = false;
    // Becomes true in onCreateView when the active vehicle's packetSize is 511, and is handed to
    // setSpecialMode in setupListeners. Once true, it is not set back to false for this instance.
    boolean isSpecialVehicle = false;
    // Replaced in onResume and cancelled in onPause and onDestroy, so at most one timer of this
    // fragment ticks while it is resumed.
    Timer refreshTimer = null;
    // Flips on each updateHijackButton call while the siren is on. At one call per 500 ms tick,
    // the icon alternates red and dark once per second.
    boolean hijackAlertToggled = false;
    // Flips only when updateGeofenceIcon is called with refreshUI true, which happens at setup and
    // on each timer tick.
    boolean geofenceAlertToggled = false;
    // Chooses the direction of the next fade in the no-internet blink: true fades out next, false
    // fades in.
    boolean textBlinkState = false;
    boolean blinkStarted = false;
    // Network state seen on the previous tick. It starts as true, so a first tick that finds the
    // network available triggers nothing.
    boolean lastConnectedState = true;
    // Starts at -1, which no display mode uses, so the first tick always counts as a mode change.
    int lastDisplayMode = -1;


    // Sends a lock over BLE. It first requires notifications, a logged-in user and a device found
    // for the active vehicle. It then stops sounds, vibrates and shows the lock icon at once. Next
    // it records the command in history on a worker thread while this thread sends the BLE packet
    // and shows the toast. The worker and the BLE send run concurrently, so the display switches
    // to please-wait only after the history insert finishes.
    static void sendBleLockCommand(final Context context) {

        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment doCommandBLE_Lock()");
        // This check sits before the try, so with notifications disabled the method returns
        // without a toast and without touching Navigator.screenIndex.
        if (!BleController.isNotificationEnabled) return;
        try {
            // screenIndex is reset before the login check, so it changes even when the command is
            // then refused.
            Navigator.screenIndex = 0;

            if (!CommonUtils.checkLoggedIn(context)) {
                return;
            }

            boolean isDeviceFound = BleController.isDeviceFound(CommonUtils.activeVehicleId);

            // showToast moves the toast to the UI thread whenever MainActivity exists.
            if (!isDeviceFound) {
                showToast(context, context.getResources().getString(R.string.STR_SENDED_BY_BLE_IMPOSSIBLE));
                return;
            }

            BleController.lockScreenJustForMoment(true);

            CommonUtils.stopSound();
            CommonUtils.stopSoundAlarm();

            CommonUtils.vibrateCommand(context);

            // Set before showAckIcon and before the history thread starts, so refreshDisplay
            // holds off its redraws for 300 ms from this moment.
            bleCommandStartTime = System.currentTimeMillis();

            // Draws the icon for event 116, which the code labels lock, before the history row
            // exists. For the first 300 ms after bleCommandStartTime, a refreshDisplay call from a
            // clock-mode tick returns early instead of redrawing over it.
            instance.showAckIcon(116); // lock

            // !!! process DB in a separate thread
            new Thread(new Runnable() {
                public void run() {
                    // The command id and the database insert both run on the worker, so the
                    // calling thread goes straight on to the BLE send.
                    String cmdId = CommonUtils.nextCommandId(context);
                    // lastCommandResult takes the new history item id, so refreshDisplay and
                    // onClickDetails look up this command rather than item 0.
                    final int itemId = lastCommandResult = HistoryManager.instance.addItem(context, 116, -1, MainActivity.getActiveVehicleId(), cmdId);
                    if (MainActivity.instance != null) {
                        // Switching to mode 2 before posting makes both the posted refreshDisplay
                        // and the timer's mode-change check draw the please-wait layout.
                        displayMode = 2;
                        // View work goes to the UI thread; the worker itself touches no views.
                        MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.instance.showOnDisplayPleaseWait(itemId);
                                instance.refreshDisplay();
                            }
                        });
                    }
                }
            }).start();

            // Below API 21, the icon, the history row and the toast still appear, but no BLE
            // packet is sent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BleController.sendBleCommandCa01(context, CommonUtils.activeVehicleId);
            }

            ServerApi.instance.showToast(context.getResources().getString(R.string.STR_SENDED_BY_BLE) + " " + context.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_LOCK));

        } catch (Exception e2) {
            e2.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment doCommandBLE_Lock() Exception:" + e2.toString());
        }
    }

    // Follows sendBleLockCommand with event 117 and the Ca0m1 send. Unlike lock, it reports a
    // missing device through ServerApi's toast, and it passes MainActivity.instance rather than
    // the given context for the command id and the BLE send.
    static void sendBleUnlockCommand(final Context context) {
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment doCommandBLE_Unlock()");
        if (!BleController.isNotificationEnabled) return;
        try {
            Navigator.screenIndex = 0;

            if (!CommonUtils.checkLoggedIn(context)) {
                return;
            }

            boolean isDeviceFound = BleController.isDeviceFound(CommonUtils.activeVehicleId);

            if (!isDeviceFound) {
                ServerApi.instance.showToast(context.getResources().getString(R.string.STR_SENDED_BY_BLE_IMPOSSIBLE));
                return;
            }

            BleController.lockScreenJustForMoment(true);

            CommonUtils.stopSound();
            CommonUtils.stopSoundAlarm();

            CommonUtils.vibrateCommand(context);

            // Same 300 ms redraw hold as for lock, set before the icon is drawn.
            bleCommandStartTime = System.currentTimeMillis();

            instance.showAckIcon(117); // unlock

            // !!! process DB in a separate thread
            new Thread(new Runnable() {
                public void run() {
                    String cmdId = CommonUtils.nextCommandId(MainActivity.instance);
                    final int itemId = lastCommandResult = HistoryManager.instance.addItem(context, 117, -1, MainActivity.getActiveVehicleId(), cmdId);
                    Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment doCommandBLE_Unlock() call refreshDisplay() in thread");
                    if (MainActivity.instance != null) {
                        // Mode 2 is set on the worker before posting, so the tick's mode-change
                        // check also draws please-wait.
                        displayMode = 2;
                        MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.instance.showOnDisplayPleaseWait(itemId);
                                instance.refreshDisplay();
                            }
                        });
                    }
                }
            }).start();


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BleController.sendBleCommandCa0m1(MainActivity.instance, CommonUtils.activeVehicleId);
            }

            ServerApi.instance.showToast(context.getResources().getString(R.string.STR_SENDED_BY_BLE) + " " + context.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_UNLOCK));

        } catch (Exception e2) {
            e2.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment doCommandBLE_Unlock() Exception:" + e2.toString());
        }
    }


    // Entry point for a lock from this screen. It goes over BLE when isBleCommandAvailable is true
    // and through MainActivity.lockVehicle otherwise. refreshGpsFlag reaches only the MainActivity
    // path; the BLE path ignores it.
    public static void lockVehicle(final Context context, boolean refreshGpsFlag) {
        if (isBleCommandAvailable(context)) {
            sendBleLockCommand(context);
        } else {
            MainActivity.lockVehicle(context, refreshGpsFlag);
        }
    }


    // Same routing as lockVehicle, for unlock.
    public static void unlockVehicle(final Context context, boolean refreshGpsFlag) {
        if (isBleCommandAvailable(context)) {
            sendBleUnlockCommand(context);
        } else {
            MainActivity.unlockVehicle(context, refreshGpsFlag);
        }
    }


    // Gives the same result as isBleReady. Command routing calls this method, while updateBleIcon
    // calls isBleReady directly.
    static boolean isBleCommandAvailable(final Context context) {
        return isBleReady(context);
    }


    // True only if notifications are enabled, the device is usable, and (when MainActivity exists)
    // multi-advertising is supported. The device is usable when it is found over BLE now, or when
    // the vehicle has a BLE record but is not reachable through the network. Example: device not
    // found, record present, vehicle not connected gives true; the same case with the vehicle
    // connected and the network up gives false.
    public static boolean isBleReady(final Context context) {
        final VehicleStatus activeVehicle = MainActivity.getActiveVehicle();

        boolean isBleFoundDevice = false;
        boolean isConnectedVehicle = false; // vehicle is connected and the network is available
        boolean isVehicleFound = false; // vehicle has a BLE record

        // The record is looked up by the active vehicle's ownerName. selectVehicleForIndex stores
        // that same field in CommonUtils.activeVehicleId, which isDeviceFound uses below.
        if (activeVehicle != null && BleController.getVehicleRecord(activeVehicle.ownerName) != null) {
            isVehicleFound = true;
            isConnectedVehicle = activeVehicle.vehicleConnected && CommonUtils.isNetworkAvailable(context);
        }


        // found via BLE
        if (!BleController.isDeviceFound(CommonUtils.activeVehicleId)) {
            // not found via BLE: usable only if the vehicle has a BLE record and is not reachable over the network
            if ((CommonUtils.isNetworkAvailable(context) && isConnectedVehicle) || !isVehicleFound) {
                isBleFoundDevice = false;
            } else {
                isBleFoundDevice = true;
            }
        } else {
            isBleFoundDevice = true;
        }


        boolean isBleAvail = isBleFoundDevice;
        // Without MainActivity.instance the multi-advertising flag is not consulted, and the
        // device checks alone decide.
        if (MainActivity.instance != null) {
            isBleAvail = isBleFoundDevice && BleController.isMultiAdvertisingSupported;
        }


        // final result


        return isBleAvail && BleController.isNotificationEnabled;

    }


    // Opens the details of the command shown in result mode. It finds the item's history index
    // from lastCommandResult, builds a VehicleInfo from it, marks it read and refreshes the unread
    // badge. It then returns the display to the clock, navigates to details and stops the siren.
    // Any failure is logged, and the screen stays as it was from the failing step on.
    public static void onClickDetails() {
        try {
            int idx = HistoryManager.instance.indexOfItemId(lastCommandResult);
            VehicleInfo carInfo = HistoryFragment.buildHistoryItem(MainActivity.instance, idx);
            HistoryManager.markItemAsRead(carInfo.speed);
            MainActivity.instance.refreshUnreadEventsBadge();
            // The clock is restored before navigating, so coming back to this screen does not
            // reopen the old result.
            displayMode = 1;
            DetailsFragment.lastState = 0;
            Navigator.showDetails(MainActivity.instance, carInfo, false);
            CommonUtils.stopSirene(MainActivity.instance);
        } catch (Exception e3) {
            e3.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment onClickDetails() Exception:" + e3.toString());
        }
    }


    // When MainActivity exists, the toast is shown on its UI thread. Otherwise it is made directly
    // with the given context on the calling thread, which Android requires to have a Looper.
    static void showToast(final Context context, final String toastString) {
        if (MainActivity.instance != null) {
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.instance, toastString, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(context, toastString, Toast.LENGTH_SHORT).show();
        }
    }

    // Animates a change of the name text according to CommonUtils.vehicleInfoAnimationType. Types
    // 2 to 6 show lastName, animate it out, swap in newName and animate back. Types 1 and 7 only
    // flash the view and never set its text. An unknown type is reset to 1 without animating.
    // Whatever the type, a reset 3 s later restores alpha, translation and scale on
    // instance.activeCarNameText and calls updateHeader.
    static void animateVehicleName(final TextView tv, final String lastName, final String newName) {
        try {
            switch (CommonUtils.vehicleInfoAnimationType) {
                case 1: { // blink
                    animationRepeatCount = 3;
                    // Blink trace with a count of 3: fade to 0, then to 1; the count drops to 2
                    // and it fades to 0.05, then to 1; the count drops to 1, to 0.05, then to 1;
                    // the count drops to 0 and the chain stops. That gives three dims in six 100
                    // ms steps, ending fully opaque.
                    tv.animate().setDuration(100).alpha(0.f).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ViewPropertyAnimator va = null;
                                if (tv.getAlpha() == 1.f) {
                                    if (--animationRepeatCount <= 0) return;
                                    va = tv.animate().setDuration(100).alpha(0.05f);
                                } else {
                                    va = tv.animate().setDuration(100).alpha(1.f);
                                }
                                // Re-arming the same runnable as the end action makes the chain
                                // continue until the count runs out.
                                va.withEndAction(this);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                    break;
                }
                case 2: { // move down
                    animationRepeatCount = 3;
                    tv.setText(lastName);
                    // Moves the old text 60 px down over 250 ms, swaps the text at the lowest
                    // point, then moves back up over 250 ms.
                    tv.animate().setDuration(250).translationY(60.f).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                tv.setText(newName);
                                tv.animate().setDuration(250).translationY(0.f);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    });
                    break;
                }
                case 3: { // move right
                    Point windowSize = new Point();
                    // Sliding right by the full screen width in pixels pushes the old text
                    // off-screen before the new text comes back.
                    MainActivity.instance.getWindowManager().getDefaultDisplay().getSize(windowSize);
                    final float screenWidth = windowSize.x;

                    animationRepeatCount = 3;
                    tv.setText(lastName);
                    tv.animate().setDuration(250).translationX(screenWidth).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                tv.setText(newName);
                                tv.animate().setDuration(250).translationX(0.f);
                            } catch (Exception e3) {
                                e3.printStackTrace();
                            }
                        }
                    });
                    break;
                }
                case 4: { // horizontal shrink
                    tv.setText(lastName);
                    tv.animate().setDuration(250).scaleX(0.f).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                tv.setText(newName);
                                tv.animate().setDuration(250).scaleX(1.f);
                            } catch (Exception e4) {
                                e4.printStackTrace();
                            }
                        }
                    });
                    break;
                }
                case 5: { // vertical shrink
                    tv.setText(lastName);
                    tv.animate().setDuration(250).scaleY(0.f).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                tv.setText(newName);
                                tv.animate().setDuration(250).scaleY(1.f);
                            } catch (Exception e5) {
                                e5.printStackTrace();
                            }
                        }
                    });
                    break;
                }
                // Scaling both axes to 0 collapses the text to a point before the new text grows
                // back.
                case 6: { // disappear
                    tv.setText(lastName);
                    tv.animate().setDuration(250).scaleY(0.f).scaleX(0.f).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                tv.setText(newName);
                                tv.animate().setDuration(250).scaleY(1.f).scaleX(1.f);
                            } catch (Exception e6) {
                                e6.printStackTrace();
                            }
                        }
                    });
                    break;
                }
                // Flashes the background from black to the light colour with anim, then from the
                // light colour to transparent with anim2. Each animator starts the other from its
                // update listener when it sees its own end colour, and anim2 restarts anim only
                // while the shared count stays above 0. With a count of 3 that makes three flashes
                // of about 200 ms each, ending transparent.
                case 7: { // changeColor
                    animationRepeatCount = 3;

                    int intToColor = 0xFFEEEEEE;
                    int colorFrom = Color.BLACK;
                    int colorTo = intToColor;
                    ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);

                    anim.setDuration(100);

                    colorFrom = intToColor;
                    colorTo = Color.TRANSPARENT;
                    final ValueAnimator anim2 = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                    anim2.setDuration(100);


                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment changeActiveVehicleNameWithAnimation() " + ((int) animator.getAnimatedValue()));
                            tv.setBackgroundColor((int) animator.getAnimatedValue());
                            tv.invalidate();
                            // ValueAnimator's final frame uses fraction 1, so the exact end colour
                            // appears there and triggers the hand-over.
                            if (((int) animator.getAnimatedValue()) == 0xFFEEEEEE) { // light color reached, fade back out
                                anim2.start();
                            }
                        }

                    });

                    anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment changeActiveVehicleNameWithAnimation() " + ((int) animator.getAnimatedValue()));
                            tv.setBackgroundColor((int) animator.getAnimatedValue());
                            tv.invalidate();
                            if (((int) animator.getAnimatedValue()) == Color.TRANSPARENT) { // transparent reached, repeat while count remains
                                if (--animationRepeatCount > 0) anim.start();
                            }
                        }

                    });


                    anim.start();
                    break;
                }
                default: {
                    // The reset type is not saved here; changeVehicleNameAnimationType saves the
                    // setting on the next long press.
                    CommonUtils.vehicleInfoAnimationType = 1;
                    break;
                }

            }

            // Sleeps 3 s on a separate thread, then posts the reset to the UI thread. This covers
            // chains that were cut short or overlapped by a newer animation.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(3000);
                        if (MainActivity.instance != null)
                            MainActivity.instance.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        if (instance != null) {
                                            instance.activeCarNameText.clearAnimation();
                                            instance.activeCarNameText.setAlpha(1.f);
                                            instance.activeCarNameText.setTranslationX(0.f);
                                            instance.activeCarNameText.setTranslationY(0.f);
                                            instance.activeCarNameText.setScaleX(1.f);
                                            instance.activeCarNameText.setScaleY(1.f);
                                            instance.updateHeader();
                                        }
                                    } catch (Exception e7) {
                                        e7.printStackTrace();
                                    }
                                }
                            });
                    } catch (Exception e8) {
                        e8.printStackTrace();
                    }
                }
            }).start();

        } catch (Exception e9) {
            e9.printStackTrace();
        }
    }


    // Same flow as sendBleLockCommand for event 2001, using sendBLE_Joker. Exceptions are logged
    // at warning level. onIndexSelected calls this directly, with no network fallback.
    static void sendBleJokerCommand(final Context context) {
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment doCommandBLE_Joker()");
        if (!BleController.isNotificationEnabled) return;
        try {
            Navigator.screenIndex = 0;

            if (!CommonUtils.checkLoggedIn(context)) {
                return;
            }

            boolean isDeviceFound = BleController.isDeviceFound(CommonUtils.activeVehicleId);

            if (!isDeviceFound) {
                showToast(context, context.getResources().getString(R.string.STR_SENDED_BY_BLE_IMPOSSIBLE));
                return;
            }

            BleController.lockScreenJustForMoment(true);

            CommonUtils.stopSound();
            CommonUtils.stopSoundAlarm();

            CommonUtils.vibrateCommand(context);

            bleCommandStartTime = System.currentTimeMillis();

            instance.showAckIcon(2001); // joker

            // !!! process DB in a separate thread
            new Thread(new Runnable() {
                public void run() {
                    String cmdId = CommonUtils.nextCommandId(context);
                    final int itemId = lastCommandResult = HistoryManager.instance.addItem(context, 2001, -1, MainActivity.getActiveVehicleId(), cmdId);
                    Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment doCommandBLE_Joker() call refreshDisplay() in thread");
                    if (MainActivity.instance != null) {
                        displayMode = 2;
                        MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.instance.showOnDisplayPleaseWait(itemId);
                                instance.refreshDisplay();
                            }
                        });
                    }
                }
            }).start();


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BleController.sendBLE_Joker(context, CommonUtils.activeVehicleId);
            }

            ServerApi.instance.showToast(context.getResources().getString(R.string.STR_SENDED_BY_BLE) + " " + context.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_JOKER));

        } catch (Exception e2) {
            e2.printStackTrace();
            Logger.logWarning(MainActivity.LOG_TAG, "HomeFragment doCommandBLE_Joker() Exception:" + e2.toString());
        }
    }

    // Cancels any previous refresh timer and starts a new 500 ms timer whose first tick comes
    // after 100 ms. It then refreshes the unread badge, starts MainActivity's own refresh timer
    // when the app code protection flag is set, and redraws the header, aux button and joker
    // buttons.
    @Override
    public void onResume() {
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment onResume()");

        super.onResume();
        try {
            if (refreshTimer != null) { // destroy
                refreshTimer.cancel();
                refreshTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshTimer = new Timer();
        // A TimerTask cannot be scheduled twice, so each start uses a new DisplayRefreshTask. The
        // task runs on the Timer's thread and moves its view work to the UI thread.
        refreshTimer.schedule(new DisplayRefreshTask(), 100, 500);

        try {
            MainActivity.instance.refreshUnreadEventsBadge();

            if (CommonUtils.isAppCodeProtected) {
                MainActivity.instance.startRefreshTimer();
            }

        } catch (Exception e2) {
            e2.printStackTrace();
        }

        updateHeader();
        updateAuxButton();
        updateJokerButtons();
    }

    // Only navigates: it opens the aux screen when the active vehicle is both tracking and paired,
    // and otherwise does nothing. No command is sent here.
    void sendStatusCommand() {
        try {
            final VehicleStatus activeVehicle = MainActivity.getActiveVehicle();
            if (activeVehicle != null && activeVehicle.tracking && activeVehicle.paired) {
                Navigator.showAux(MainActivity.instance, false, false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Returns the position of CommonUtils.activeVehicleId in remoteVehicles, matched
    // case-insensitively on ownerName; localVehicles is searched only when the remote list is
    // empty. The result is -1 when the id is null, both lists are empty, nothing matches, or an
    // exception occurs. Example: remote owners A, B, C and active id "b" give 1.
    int getActiveVehicleIndex() {
        int activeIndex = -1;
        try {
            if (CommonUtils.activeVehicleId != null) {
                if (MainActivity.remoteVehicles.size() > 0) {
                    int index = 0;
                    for (final VehicleStatus vehicle : MainActivity.remoteVehicles) {
                        if (vehicle.ownerName.equalsIgnoreCase(CommonUtils.activeVehicleId)) {
                            activeIndex = index;
                            break;
                        }
                        index++;
                    }
                } else if (MainActivity.localVehicles.size() > 0) {
                    int index = 0;
                    for (final VehicleStatus vehicle : MainActivity.localVehicles) {
                        if (vehicle.ownerName.equalsIgnoreCase(CommonUtils.activeVehicleId)) {
                            activeIndex = index;
                            break;
                        }
                        index++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment getActiveVehicleIndexOnList() Exception:" + e.toString());
        }

        return activeIndex;
    }

    // Called at the end of onActivityCreated, after every view is bound. It primes each status
    // icon, starts the hold tracker, and wires the two result buttons, the six hold buttons, swipe
    // handling and the long press on the name. It then restores the parking state and draws the
    // display once.
    @SuppressLint("ClickableViewAccessibility")
    void setupListeners() {
        try {


            updateSubscriptionIcon();
            updateSmsIcon();
            updateValetIcon();
            updateGeofenceIcon(true);
            updateLocatorIcon();
            updateAuxIcons();
            updateAccuIndicator();
            updateBleIcon();
            updateHijackStoppedIcon();

            // Hijack starts disabled and dark. updateHijackButton, run by resetButtonStates and by
            // each tick, enables it only for an active vehicle with notifications on and a
            // connection.
            hijackLayout.setEnabled(false); // disabled from beginning
            hijackIcon.setImageResource(R.drawable.button_icon_hijack_dark);
            vehicleConnectionIcon.setVisibility(View.INVISIBLE);
            // Passes this fragment, which implements OnIndexSelectedListener, as the receiver of
            // completed holds.
            buttons.start(this);


            leftButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The left button is shown only in result mode, labelled hide, and returns the
                    // display to the clock.
                    onDisplayClick();
                }
            });

            rightButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickDetails();
                }
            });


            // A press starts the hold for 104 and disables the other buttons. A release, or a move
            // outside the bounds, resets them all through resetButtonStates. Returning true keeps
            // the gesture, so later move and up events reach this listener too.
            lockLayout.setOnTouchListener(new OnTouchListener() {
                @SuppressWarnings("deprecation")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) { // pressed
                        buttons.startCommand(104); // lock
                        lockBackground.setSelected(true);
                        // A disabled view does not pass events to its OnTouchListener, so another
                        // finger cannot start a second hold while this one runs.
                        unlockLayout.setEnabled(false);
                        auxLayout.setEnabled(false);
                        statusLayout.setEnabled(false);
                        hijackLayout.setEnabled(false);
                        jokerLayout.setEnabled(false);
                        touchActive = true;
                        touchLockFlag = BleController.isInRange;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) { // released
                        lockBackground.setSelected(false);
                        resetButtonStates();
                        // onIndexSelected clears touchActive, so showLongPressInfo runs only when the
                        // finger is lifted before the command fired.
                        if (touchActive) MainActivity.instance.showLongPressInfo();
                    }

                    // deactivate if move out
                    final Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    // getX/getY are relative to the view, while getLeft/getTop are parent
                    // coordinates; adding the offset puts both in parent space. Example: a view at
                    // left 100 touched at x 30 tests 130. Leaving the bounds cancels the press
                    // like a release, but without showLongPressInfo.
                    if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        lockBackground.setSelected(false);
                        resetButtonStates();
                    }
                    return true;
                }
            });

            unlockLayout.setOnTouchListener(new OnTouchListener() {
                @SuppressWarnings("deprecation")
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) { // pressed
                        buttons.startCommand(105); // unlock

                        unlockBackground.setSelected(true);
                        lockLayout.setEnabled(false);
                        auxLayout.setEnabled(false);
                        statusLayout.setEnabled(false);
                        hijackLayout.setEnabled(false);
                        jokerLayout.setEnabled(false);
                        touchActive = true;
                        touchLockFlag = BleController.isInRange;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) { // released
                        unlockBackground.setSelected(false);
                        resetButtonStates();
                        if (touchActive) MainActivity.instance.showLongPressInfo();
                    }

                    // deactivate if move out
                    final Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        unlockBackground.setSelected(false);
                        resetButtonStates();
                    }
                    return true;
                }
            });


            auxLayout.setOnTouchListener(new OnTouchListener() {
                @SuppressWarnings("deprecation")
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // When isActiveVehicleAuxShown is false, touches are still consumed but start
                    // nothing.
                    if (isActiveVehicleAuxShown()) {

                        if (event.getAction() == MotionEvent.ACTION_DOWN) { // pressed
                            buttons.startCommand(110); // aux
                            auxBackground.setSelected(true);
                            lockLayout.setEnabled(false);
                            unlockLayout.setEnabled(false);
                            statusLayout.setEnabled(false);
                            hijackLayout.setEnabled(false);
                            jokerLayout.setEnabled(false);
                            touchActive = true;
                        } else if (event.getAction() == MotionEvent.ACTION_UP) { // released
                            auxBackground.setSelected(false);
                            resetButtonStates();
                            if (touchActive) MainActivity.instance.showLongPressInfo();
                        }

                        // deactivate if move out
                        final Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            auxBackground.setSelected(false);
                            resetButtonStates();
                        }
                    }
                    return true;
                }
            });


            statusLayout.setOnTouchListener(new OnTouchListener() {
                @SuppressWarnings("deprecation")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) { // pressed
                        buttons.startCommand(103); // status
                        statusBackground.setSelected(true);
                        lockLayout.setEnabled(false);
                        unlockLayout.setEnabled(false);
                        auxLayout.setEnabled(false);
                        hijackLayout.setEnabled(false);
                        touchActive = true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) { // released
                        statusBackground.setSelected(false);
                        resetButtonStates();
                        if (touchActive) MainActivity.instance.showLongPressInfo();
                    }

                    // deactivate if move out
                    final Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        statusBackground.setSelected(false);
                        resetButtonStates();
                    }
                    return true;
                }
            });


            hijackLayout.setOnTouchListener(new OnTouchListener() {
                @SuppressWarnings("deprecation")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) { // pressed
                        buttons.startCommand(2000); // hijack
                        hijackBackground.setSelected(true);
                        lockLayout.setEnabled(false);
                        unlockLayout.setEnabled(false);
                        auxLayout.setEnabled(false);
                        statusLayout.setEnabled(false);
                        jokerLayout.setEnabled(false);
                        touchActive = true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) { // released
                        hijackBackground.setSelected(false);
                        resetButtonStates();
                        if (touchActive) MainActivity.instance.showLongPressInfo();
                    }

                    // deactivate if move out
                    final Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        hijackBackground.setSelected(false);
                        resetButtonStates();
                    }
                    return true;
                }
            });

            jokerLayout.setOnTouchListener(new OnTouchListener() {
                @SuppressWarnings("deprecation")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) { // pressed
                        buttons.startCommand(2001); // joker
                        jokerBackground.setSelected(true);
                        lockLayout.setEnabled(false);
                        unlockLayout.setEnabled(false);
                        auxLayout.setEnabled(false);
                        hijackLayout.setEnabled(false);
                        statusLayout.setEnabled(false);
                        touchActive = true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) { // released
                        jokerBackground.setSelected(false);
                        resetButtonStates();
                        if (touchActive) MainActivity.instance.showLongPressInfo();
                    }

                    // deactivate if move out
                    final Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        jokerBackground.setSelected(false);
                        resetButtonStates();
                    }
                    return true;
                }
            });


            // Horizontal swipes call MainActivity's proximity action, with true for right and
            // false for left. Vertical swipes cycle the active vehicle: up selects the next one
            // and down the previous one, both behind the shared 1 s gate.
            swipeListener = new SwipeTouchListener(getActivity()) {


                @Override
                public void onSwipeRight() {
                    MainActivity.instance.triggerProximityAction(true, false);
                }

                @Override
                public void onSwipeLeft() {
                    MainActivity.instance.triggerProximityAction(false, false);
                }

                @Override
                public void onSwipeUp() {
                    Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment onSwipeUp()");
                    selectNextVehicle();
                }

                @Override
                public void onSwipeDown() {
                    Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment onSwipeDown()");
                    selectPreviousVehicle();
                }
            };


            // Touches on the display area go to onTouch below, which hands them to swipeListener.
            homeDisplay.setOnTouchListener(this);


            setSpecialMode(isSpecialVehicle);

            MainActivity.instance.checkAppCodeFlag();

            if (CommonUtils.isFirstRun == false) {
                MainActivity.instance.showLicenseAgreement(true);
            }

            // The started flag is read again below to set isParkingStarted, so both come from the
            // same stored value.
            if (ParkingmeterFragment.readStartedFlag()) {
                parkometerVisible = true;
                ParkingmeterFragment.loadTimes(MainActivity.instance);
            }

            if (HistoryManager.historyItems.size() < 0 && displayMode == 3) {
                displayMode = 1;
            }

            ParkingmeterFragment.isParkingStarted = ParkingmeterFragment.readStartedFlag();
            updateHeader();
            // Draws the display at once rather than waiting for the first tick, which comes 100 ms
            // after onResume.
            refreshDisplay(); // immediately
            adjustPaddingForSmallScreen();
            updateNoInternetBlink();


            // A long press moves to the next animation type and previews it on the current name.
            // Returning false leaves the long click unconsumed.
            activeCarNameText.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View arg0) {
                    changeVehicleNameAnimationType();
                    return false;
                }
            });

        } catch (Exception e2) {
            e2.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment Exception:" + e2.toString());
        }


    }

    public void setSpecialMode(boolean isSpecial) {
    }

    // Decides both whether the aux hold responds and which aux icon updateAuxButton draws.
    boolean isActiveVehicleAuxShown() {
        return VehicleStatus.isVehicleReady();
    }


    // Returns false, so the view's own touch handling still runs after the swipe listener sees the
    // event.
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        swipeListener.onTouch(view, motionEvent);
        return false;
    }


    // Leaves result mode for the clock, redraws at once and stops the siren.
    void onDisplayClick() {
        try {
            displayMode = 1;
            refreshDisplay();
            if (MainActivity.instance != null) CommonUtils.stopSirene(MainActivity.instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Flips the joker setting. Turning it on first requires checkBTAdapterOn to succeed, and the
    // method returns unchanged if it does not; turning it off always goes ahead. The new value is
    // stored, the moving service updated, and the buttons redrawn.
    void toggleBeep() {
        boolean onOffFlag = !BleController.isJokerEnabled();
        if (onOffFlag) {
            if (!BleController.checkBTAdapterOn(MainActivity.instance)) {
                return;
            }
        }
        BleController.updateEditedActiveVehicleBLEJokerEnabled(onOffFlag, BleController.isVehicleRegistered());
        BleController.updateJokerMovingService(MainActivity.instance);
        updateJokerButtons();
    }


    // Cancels the hold and re-enables the five plain buttons. Hijack is left to updateHijackButton
    // because its enabled state depends on the vehicle.
    void resetButtonStates() {
        buttons.reset();
        lockLayout.setEnabled(true);
        unlockLayout.setEnabled(true);
        statusLayout.setEnabled(true);
        auxLayout.setEnabled(true);
        jokerLayout.setEnabled(true);
        updateHijackButton();
    }


    // When aux applies, it draws a fixed icon if bleAutoConnect is set and an icon chosen by the
    // vehicle's linkMode otherwise, both on the selector background. When aux does not apply, the
    // plain background drawable is used for both image and background.
    void updateAuxButton() {
        try {
            final VehicleStatus activeVehicle = MainActivity.getActiveVehicle();
            if (isActiveVehicleAuxShown()) {
                if (CommonUtils.bleAutoConnect) {
                    auxIcon.setImageResource(R.drawable.aux_icon_123);
                    auxIcon.setBackgroundResource(R.drawable.button_aux_bckg_selector);
                } else {
                    auxIcon.setImageResource(CommonUtils.getAuxIconResource(activeVehicle.linkMode));
                    auxIcon.setBackgroundResource(R.drawable.button_aux_bckg_selector);
                }
            } else {
                auxIcon.setImageResource(R.drawable.button_aux_bckg);
                auxIcon.setBackgroundResource(R.drawable.button_aux_bckg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The name and description are refreshed only on API 25 and later. The aux and joker buttons
    // are redrawn on every call.
    void updateHeader() {
        if (MainActivity.instance != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                MainActivity.instance.refreshActiveCarInfo(activeCarNameText, activeCarDescriptionText);
            }
        }
        updateAuxButton();
        updateJokerButtons();
    }


    @Override
    public void onChanged(int command) {
    }

    // Redraws the display area for displayMode. It takes the history item matching
    // lastCommandResult (item 0 if none matches) for the sub text, event id and ack type, and
    // forces clock mode when the history is empty. Clock mode shows time, date and parking time;
    // mode 2 shows the event icon or text with please-wait; mode 3 shows the icon or text with
    // optional hide and details buttons.
    void refreshDisplay() { // this function can be called from many places - timer, response on clicking and from history

        try {
            // Example: a BLE command at time t makes a call at t+120 ms return at once, while a
            // call at t+350 ms draws normally.
            if (System.currentTimeMillis() - bleCommandStartTime < 300) {
                Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment refreshDisplay() return bleCommandStartTime");
                return;
            }

            displaySubText = "";

            int ackCmdType = -1;
            activeVehicleType = -1;

            if (HistoryManager.historyItems.size() > 0) {
                int idx = HistoryManager.instance.indexOfItemId(lastCommandResult);
                // A missing id gives index -1, which becomes 0. After clock mode clears
                // lastCommandResult, the newest item is therefore used.
                if (idx < 0) idx = 0;
                HistoryManager.HistoryItem lastItem = HistoryManager.historyItems.get(idx);
                displaySubText = lastItem.carName;
                activeVehicleType = lastItem.eventId;
                ackCmdType = lastItem.ackType;
            } else {
                // The forced clock mode applies before the switch below and stays in the shared
                // field.
                displayMode = 1; // no history items
            }

            if (MainActivity.isCarStopEvent()) {
                noInternetText.setVisibility(View.INVISIBLE);
            }

            updateDisplayBackground();

            switch (displayMode) {
                case 1: {
                    // Clearing the id here means later lookups fall back to item 0 until a new
                    // command sets it again.
                    lastCommandResult = 0;

                    leftButton.setVisibility(View.INVISIBLE);
                    rightButton.setVisibility(View.INVISIBLE);

                    final String dateTxt = CommonUtils.getCurrentDate();
                    final String timeTxt = CommonUtils.getCurrentTime();
                    displayText1.setVisibility(View.VISIBLE);
                    displayText2.setVisibility(View.VISIBLE);
                    displayText1.setText(timeTxt);
                    displayText2.setText(dateTxt);
                    ackLayout.setVisibility(View.INVISIBLE);
                    ackOkText.setVisibility(View.INVISIBLE);
                    if (parkometerVisible) {
                        parkometerIcon.setVisibility(View.VISIBLE);
                        parkometerText.setVisibility(View.VISIBLE);
                        final String leftTimeText = ParkingmeterFragment.formatLeftTime();
                        parkometerText.setText(leftTimeText);
                    } else {
                        parkometerText.setVisibility(View.INVISIBLE);
                        parkometerIcon.setVisibility(View.INVISIBLE);
                    }

                    pleaseWaitText.setVisibility(View.INVISIBLE);

                    break;
                }

                case 2: { // display "Please wait"
                    int eventIcon = CommonUtils.getEventIconResource(activeVehicleType);
                    // A resource of 0 or less means the event has no icon, so text is shown
                    // instead. The title of the event is used when ackType is negative, and the
                    // description of the ack type otherwise.
                    if (eventIcon <= 0) {
                        if (ackCmdType < 0) {
                            displayMainText = HistoryManager.instance.getEventTitle(getActivity(), activeVehicleType);
                        } else {
                            displayMainText = HistoryManager.instance.getDescription(getActivity(), ackCmdType);
                        }
                        displayText1.setVisibility(View.VISIBLE);
                        displayText2.setVisibility(View.VISIBLE);
                        displayText1.setText(displayMainText);
                        displayText2.setText(displaySubText);
                        ackLayout.setVisibility(View.INVISIBLE);
                    } else {
                        displayText1.setVisibility(View.INVISIBLE);
                        displayText2.setVisibility(View.INVISIBLE);
                        ackLayout.setVisibility(View.VISIBLE);
                        ackIcon.setImageResource(eventIcon);
                    }
                    ackOkText.setVisibility(View.INVISIBLE);
                    leftButton.setVisibility(View.INVISIBLE);
                    rightButton.setVisibility(View.INVISIBLE);
                    parkometerText.setVisibility(View.INVISIBLE);
                    parkometerIcon.setVisibility(View.INVISIBLE);
                    pleaseWaitText.setVisibility(View.VISIBLE);
                    break;
                }
                case 3: { // last command result

                    int eventIcon = CommonUtils.getEventIconResource(activeVehicleType);
                    if (eventIcon <= 0) {
                        if (ackCmdType < 0) {
                            displayMainText = HistoryManager.instance.getEventTitle(getActivity(), activeVehicleType);
                        } else {
                            displayMainText = HistoryManager.instance.getDescription(getActivity(), ackCmdType);
                        }
                        displayText1.setVisibility(View.VISIBLE);
                        displayText2.setVisibility(View.VISIBLE);
                        displayText1.setText(displayMainText);
                        displayText2.setText(displaySubText);
                        ackLayout.setVisibility(View.INVISIBLE);
                    } else {
                        displayText1.setVisibility(View.INVISIBLE);
                        displayText2.setVisibility(View.INVISIBLE);
                        ackLayout.setVisibility(View.VISIBLE);
                        ackIcon.setImageResource(CommonUtils.getEventIconResource(activeVehicleType));
                    }

                    ackOkText.setVisibility(View.INVISIBLE);

                    parkometerText.setVisibility(View.INVISIBLE);
                    parkometerIcon.setVisibility(View.INVISIBLE);

                    // Both result buttons can end up hidden. When shown, hide leads to
                    // onDisplayClick and details to onClickDetails.
                    if (CommonUtils.isCommandAllowed(activeVehicleType)) {
                        leftButton.setVisibility(View.VISIBLE);
                        leftButton.setText(R.string.STR_DISPLAY_HIDE);
                    } else {
                        leftButton.setVisibility(View.INVISIBLE);
                    }


                    if (CommonUtils.isEventRestricted(activeVehicleType)) {
                        rightButton.setVisibility(View.VISIBLE);
                        rightButton.setText(R.string.STR_DISPLAY_DETAILS);
                    } else {
                        rightButton.setVisibility(View.INVISIBLE);
                    }


                    pleaseWaitText.setVisibility(View.INVISIBLE);
                }
                break;

            }


            // Focus moves to the display text only while no code-entry screen is up and a home
            // fragment is present, so focus is not taken from the code entry.
            boolean enterCodeShown = MainActivity.isEnterCodeShown();

            if (enterCodeShown == false) {
                if (Navigator.hasFragmentWithPrefix(MainActivity.instance, HomeFragment.class.getSimpleName())) {
                    displayText1.requestFocus();
                }
            }


        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }


    // Uses the same history lookup as refreshDisplay, which calls this before its switch. The
    // background turns orange only in mode 3 when that item's eventId is 1001 or 1011, and stays
    // blue otherwise.
    void updateDisplayBackground() {
        boolean engineCommand = false;
        if ((HistoryManager.historyItems != null) && (HistoryManager.historyItems.size() > 0)) {
            final int idx = HistoryManager.instance.indexOfItemId(lastCommandResult);
            final HistoryManager.HistoryItem item = HistoryManager.historyItems.get((idx < 0) ? 0 : idx);
            final int eventId = item.eventId;
            if (eventId == 1001) {
                engineCommand = true;
            } else if (eventId == 1011) {
                engineCommand = true;
            }
        }
        if (engineCommand && displayMode == 3) {
            displayBackground.setBackgroundResource(R.drawable.display_background_orange);
        } else {
            displayBackground.setBackgroundResource(R.drawable.display_background_blue);
        }
    }


    // Draws the please-wait state for an event without touching displayMode. With no icon for the
    // event, the ack layout is hidden and the display texts keep whatever they showed.
    void showAckIcon(int eventId) {
        int eventIcon = CommonUtils.getEventIconResource(eventId);
        if (eventIcon <= 0) {
            ackLayout.setVisibility(View.INVISIBLE);
        } else {
            displayText1.setVisibility(View.INVISIBLE);
            displayText2.setVisibility(View.INVISIBLE);
            ackLayout.setVisibility(View.VISIBLE);
            ackIcon.setImageResource(eventIcon);
        }
        ackOkText.setVisibility(View.INVISIBLE);
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
        parkometerText.setVisibility(View.INVISIBLE);
        parkometerIcon.setVisibility(View.INVISIBLE);
        pleaseWaitText.setVisibility(View.VISIBLE);
    }


    // While offline, it only makes the icon visible and leaves the enabled state and image as they
    // were. Online, the button is enabled only for a vehicle with notifications on and a
    // connection. The icon is steady when the siren is off and alternates red and dark on each
    // call when it is on.
    void updateHijackButton() {
        try {
            boolean isConnected = CommonUtils.isNetworkAvailable(getActivity());
            if (!isConnected) {
                hijackIcon.setVisibility(View.VISIBLE);
                return;
            }

            final VehicleStatus vehicle = MainActivity.getActiveVehicle();

            if (vehicle != null) {
                if (vehicle.notifyEnabled && vehicle.vehicleConnected) {
                    hijackLayout.setEnabled(true);
                } else {
                    hijackLayout.setEnabled(false);
                }
            } else {
                hijackLayout.setEnabled(false);
            }

            if (vehicle != null && vehicle.notifyEnabled && vehicle.vehicleConnected) {
                if (vehicle.sirenOn == false) {
                    hijackIcon.setImageResource(R.drawable.button_icon_hijack);
                } else {
                    // blink between red and dark
                    if (hijackAlertToggled == false) {
                        hijackAlertToggled = true;
                        hijackIcon.setImageResource(R.drawable.button_icon_hijack_red);
                    } else {
                        hijackAlertToggled = false;
                        hijackIcon.setImageResource(R.drawable.button_icon_hijack_dark);
                    }
                }
            } else {
                hijackIcon.setImageResource(R.drawable.button_icon_hijack_dark);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Hidden in mode 3 unless the locator is active, when offline, and when the vehicle is not
    // connected. A running engine makes the icon flip visibility on each call. The voltage text
    // gets a V suffix, so "12.6" shows as 12.6V. With no voltage and the engine off, the icon is
    // hidden as well.
    void updateAccuIndicator() {
        try {
            if (displayMode == 3 && CommonUtils.isLocatorActive == false) {
                accuIcon.setVisibility(View.INVISIBLE);
                accuText.setVisibility(View.INVISIBLE);
                return;
            }
            boolean isConnected = CommonUtils.isNetworkAvailable(getActivity());
            if (!isConnected) {
                accuIcon.setVisibility(View.INVISIBLE);
                accuText.setVisibility(View.INVISIBLE);
                return;
            }

            final VehicleStatus vehicle = MainActivity.getActiveVehicle();
            if (vehicle != null && vehicle.vehicleConnected) {

                if (vehicle.engineRunning) {
                    // Flipping against the current visibility gives one on and one off state per
                    // tick, a 1 s blink.
                    final int showEngineIcon = accuIcon.getVisibility() != View.VISIBLE ? View.VISIBLE : View.INVISIBLE;
                    accuIcon.setVisibility(showEngineIcon);
                } else {
                    accuIcon.setVisibility(View.VISIBLE);
                }
                if (vehicle.accuVoltage != null && vehicle.accuVoltage.length() > 0) {
                    accuText.setVisibility(View.VISIBLE);
                    accuText.setText(vehicle.accuVoltage + "V");
                } else {
                    accuText.setVisibility(View.INVISIBLE);
                    if (!vehicle.engineRunning) {
                        accuIcon.setVisibility(View.INVISIBLE);
                    }
                }

            } else {
                accuIcon.setVisibility(View.INVISIBLE);
                accuText.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The armed icon shows for an armed, connected vehicle. The geofence icon shows while
    // geofenceAlarm is set: steady when the vehicle is inside, and alternating between two images
    // on each refreshUI call when it is outside. onUpdate passes false, so its extra calls leave
    // the image unchanged.
    void updateGeofenceIcon(boolean refreshUI) {
        try {
            if (displayMode == 3 && CommonUtils.isLocatorActive == false) {
                armedIcon.setVisibility(View.INVISIBLE);
                geofenceIcon.setVisibility(View.INVISIBLE);
                return;
            }

            boolean isConnected = CommonUtils.isNetworkAvailable(getActivity());
            if (!isConnected) {
                armedIcon.setVisibility(View.INVISIBLE);
                geofenceIcon.setVisibility(View.INVISIBLE);
                return;
            }

            final VehicleStatus vehicle = MainActivity.getActiveVehicle();
            if (vehicle != null) {
                if (vehicle.vehicleConnected) {
                    if (vehicle.armed) {
                        armedIcon.setVisibility(View.VISIBLE);
                        if (vehicle.geofenceAlarm == true) {
                            geofenceIcon.setVisibility(View.VISIBLE);
                            if (vehicle.geofenceInside == true) {
                                geofenceIcon.setImageResource(R.drawable.geofence);
                            } else if (refreshUI) {
                                if (geofenceAlertToggled == false) {
                                    geofenceAlertToggled = true;
                                    geofenceIcon.setImageResource(R.drawable.geofence);
                                } else {
                                    geofenceAlertToggled = false;
                                    geofenceIcon.setImageResource(R.drawable.geofence_2);
                                }
                            }
                        } else {
                            geofenceIcon.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        armedIcon.setVisibility(View.INVISIBLE);
                        geofenceIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    armedIcon.setVisibility(View.INVISIBLE);
                    geofenceIcon.setVisibility(View.INVISIBLE);
                }

            } else {
                armedIcon.setVisibility(View.INVISIBLE);
                geofenceIcon.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e9) {
            e9.printStackTrace();
        }
    }

    // Hidden in mode 3 unless the locator is active, and when offline. aux1 shows while auxOutput
    // is set, with an icon chosen by linkMode. aux2 and aux3 show only with bleAutoConnect, driven
    // by trackingOn with mode and by flagSet with signal.
    void updateAuxIcons() {
        try {
            if (displayMode == 3 && CommonUtils.isLocatorActive == false) {
                auxOutputIcon.setVisibility(View.INVISIBLE);
                aux2OutputIcon.setVisibility(View.INVISIBLE);
                aux3OutputIcon.setVisibility(View.INVISIBLE);
                return;
            }

            boolean isConnected = CommonUtils.isNetworkAvailable(getActivity());
            if (!isConnected) {
                auxOutputIcon.setVisibility(View.INVISIBLE);
                aux2OutputIcon.setVisibility(View.INVISIBLE);
                aux3OutputIcon.setVisibility(View.INVISIBLE);
                return;
            }

            // This check reads the newest history item, index 0, rather than the item matched by
            // lastCommandResult.
            if (displayMode == 3 && HistoryManager.historyItems.size() > 0 && CommonUtils.isCommandAllowed(HistoryManager.historyItems.get(0).eventId)) {
                auxOutputIcon.setVisibility(View.INVISIBLE);
                aux2OutputIcon.setVisibility(View.INVISIBLE);
                aux3OutputIcon.setVisibility(View.INVISIBLE);
                return;
            }

            final VehicleStatus vehicle = MainActivity.getActiveVehicle();
            if (vehicle != null) {
                if (vehicle.auxOutput) {
                    auxOutputIcon.setVisibility(View.VISIBLE);
                    auxOutputIcon.setImageResource(CommonUtils.getDisplayIconResource(vehicle.linkMode));
                } else {
                    auxOutputIcon.setVisibility(View.INVISIBLE);
                }

                if (CommonUtils.bleAutoConnect) {
                    if (vehicle.trackingOn) {
                        aux2OutputIcon.setVisibility(View.VISIBLE);
                        aux2OutputIcon.setImageResource(CommonUtils.getDisplayIconResource(vehicle.mode));
                    } else {
                        aux2OutputIcon.setVisibility(View.INVISIBLE);
                    }
                    if (vehicle.flagSet) {
                        aux3OutputIcon.setVisibility(View.VISIBLE);
                        aux3OutputIcon.setImageResource(CommonUtils.getDisplayIconResource(vehicle.signal));
                    } else {
                        aux3OutputIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    aux2OutputIcon.setVisibility(View.INVISIBLE);
                    aux3OutputIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                auxOutputIcon.setVisibility(View.INVISIBLE);
                aux2OutputIcon.setVisibility(View.INVISIBLE);
                aux3OutputIcon.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Visible when notifications are enabled, the display is not in mode 3 without the locator,
    // and isBleReady is true. The dark image means the device is found now and the light one means
    // it is not. Each has a tx variant while a bond command is running.
    void updateBleIcon() {
        try {
            if (!BleController.isNotificationEnabled) {
                bleIcon.setVisibility(View.INVISIBLE);
                return;
            }

            if (displayMode == 3 && CommonUtils.isLocatorActive == false) {
                bleIcon.setVisibility(View.INVISIBLE);
                return;
            }
            boolean isBleReady = isBleReady(MainActivity.instance);
            // tx is true only while isBondCommand is set and the controller is not idle.
            boolean tx = ((BleController.isBondCommand) && (!BleController.isIdle)) ? true : false;

            if (isBleReady) {
                bleIcon.setVisibility(View.VISIBLE);
            } else {
                bleIcon.setVisibility(View.INVISIBLE);
            }

            if (BleController.isDeviceFound(CommonUtils.activeVehicleId)) { // dark or light icon
                bleIcon.setImageResource(tx ? R.drawable.icon_bt_tx : R.drawable.icon_bt);
            } else {
                bleIcon.setImageResource(tx ? R.drawable.icon_bt_tx_light : R.drawable.icon_bt_light);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Blinks once per tick pair while the vehicle is connected and locked; otherwise it is hidden,
    // and it is also hidden when offline or in mode 3 without the locator.
    void updateHijackStoppedIcon() {
        try {
            if (displayMode == 3 && CommonUtils.isLocatorActive == false) {
                hijackStoppedIcon.setVisibility(View.INVISIBLE);
                return;
            }

            boolean isConnected = CommonUtils.isNetworkAvailable(getActivity());
            if (!isConnected) {
                hijackStoppedIcon.setVisibility(View.INVISIBLE);
                return;
            }

            final VehicleStatus vehicle = MainActivity.getActiveVehicle();
            if (vehicle != null) {
                if (vehicle.vehicleConnected) {
                    if (vehicle.locked) {
                        final int hijackStopVisible = hijackStoppedIcon.getVisibility() != View.VISIBLE ? View.VISIBLE : View.INVISIBLE;
                        hijackStoppedIcon.setVisibility(hijackStopVisible);
                    } else {
                        hijackStoppedIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    hijackStoppedIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                hijackStoppedIcon.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e4) {
            e4.printStackTrace();
        }
    }

    // Controls the GPS-wait layout and the locator icon. It runs on every tick and in onUpdate,
    // and reloads the radar preferences on each call.
    void updateLocatorIcon() {
        try {
            if (displayMode == 3 && CommonUtils.isLocatorActive == false) {
                gpsWaitLayout.setVisibility(View.INVISIBLE);
                locatorIcon.setVisibility(View.INVISIBLE);
                return;
            }

            if (displayMode == 1 || displayMode == 2) {
                final boolean isInForegroundFlag = CommonUtils.isAppInForeground;
                gpsWaitLayout.setVisibility(isInForegroundFlag == true ? View.VISIBLE : View.INVISIBLE);
            } else if (displayMode == 3) {
                gpsWaitLayout.setVisibility(View.INVISIBLE);
            }

            RadarFragment.loadRadarPrefs(MainActivity.instance);
            RadarFragment.isCarPositionSaved();

            locatorIcon.setVisibility(View.INVISIBLE);


            if (displayMode == 3) {
                gpsWaitLayout.setVisibility(View.INVISIBLE);
            } else {
                final boolean isInForegroundFlag = CommonUtils.isAppInForeground;
                gpsWaitLayout.setVisibility(isInForegroundFlag ? View.VISIBLE : View.INVISIBLE);
            }
            if (CommonUtils.isNetworkAvailable(getActivity()) == false) {
                gpsWaitLayout.setVisibility(View.INVISIBLE);
                return;
            }
            gpsWaitLayout.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Runs on the Timer thread. It stops quietly once MainActivity.instance is null, and otherwise
    // posts the whole tick to the UI thread. The entire tick is skipped while the code-entry
    // screen is shown. Every blinking icon flips once per tick, so each blink cycle lasts 1 s.
    class DisplayRefreshTask extends TimerTask {
        @Override
        public void run() {
            final Activity activity = MainActivity.instance;
            // Reading MainActivity.instance into a local keeps the null check and the post on the
            // same object.
            if (activity == null) return; // app is closed

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean isEnterCodeShownFlag = MainActivity.isEnterCodeShown();
                    if (!isEnterCodeShownFlag) {

                        if (lastDisplayMode != displayMode) {
                            if (displayMode == 3) {
                                Logger.logDebug(MainActivity.LOG_TAG, "refreshCurrentTimeViewTask  CommonUtils.displayEventStartTime = System.currentTimeMillis()");
                            }
                        }

                        // refresh on mode change, and on every tick while the clock is shown
                        if (lastDisplayMode != displayMode || displayMode == 1) refreshDisplay();

                        // Updated only after refreshDisplay, so a mode change made between ticks
                        // by a worker or another screen is redrawn exactly once.
                        lastDisplayMode = displayMode;

                        updateNoInternetBlink();
                        updateVehicleConnectionIcon();
                        updateGeofenceIcon(true);
                        updateHijackStoppedIcon();
                        updateSubscriptionIcon();
                        updateSmsIcon();
                        updateValetIcon();
                        updateLocatorIcon();
                        updateAuxIcons();
                        updateAccuIndicator();
                        updateBleIcon();
                        updateHijackButton();
                        checkConnectionChange();
                    }
                }
            });

        }
    }

    // ProgressListener callback, which may arrive off the UI thread; only the BLE icon is redrawn,
    // on the UI thread.
    @Override
    public void onFinished() {
        final Activity activity = MainActivity.instance;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateBleIcon();
                }
            });
        }
    }

    // Stopping the timer here keeps ticks from touching the views while the screen is paused;
    // onResume creates a new one.
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (refreshTimer != null) { // destroy !!!
                refreshTimer.cancel();
                refreshTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Visible while CommonUtils.countUnreadBleEvents is above 0. Unlike most icons here it does
    // not check the network, so it also shows offline.
    void updateSmsIcon() {
        try {
            if (displayMode == 3 && CommonUtils.isLocatorActive == false) {
                smsIcon.setVisibility(View.INVISIBLE);
                return;
            }

            final int unreadEvents = CommonUtils.countUnreadBleEvents();

            smsIcon.setVisibility(unreadEvents > 0 ? View.VISIBLE : View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Decided by subscriptionDays: negative hides the icon, 0 shows it steadily, and above 0 makes
    // it blink. Example: 5 days flips it each tick, while 0 keeps it on.
    void updateSubscriptionIcon() {
        try {
            if (displayMode == 3 && CommonUtils.isLocatorActive == false) {
                subscriptionIcon.setVisibility(View.INVISIBLE);
                return;
            }
            boolean isConnected = CommonUtils.isNetworkAvailable(getActivity());
            if (!isConnected) {
                subscriptionIcon.setVisibility(View.INVISIBLE);
                return;
            }
            final VehicleStatus vehicle = MainActivity.getActiveVehicle();
            if (vehicle != null) {
                // The icon also hides when offline, with no active vehicle, or in mode 3 without
                // the locator.
                if (vehicle.subscriptionDays >= 0) {
                    if (vehicle.subscriptionDays > 0) {
                        final int subscIconVisible = subscriptionIcon.getVisibility() != View.VISIBLE ? View.VISIBLE : View.INVISIBLE;
                        subscriptionIcon.setVisibility(subscIconVisible);
                    } else {
                        subscriptionIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    subscriptionIcon.setVisibility(View.INVISIBLE);
                }

            } else {
                subscriptionIcon.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Blinks while the connected vehicle is in valet mode and is hidden otherwise, including when
    // offline or in mode 3 without the locator.
    void updateValetIcon() {
        try {
            if (displayMode == 3 && CommonUtils.isLocatorActive == false) {
                valetIcon.setVisibility(View.INVISIBLE);
                return;
            }

            boolean isConnected = CommonUtils.isNetworkAvailable(getActivity());
            if (!isConnected) {
                valetIcon.setVisibility(View.INVISIBLE);
                return;
            }

            final VehicleStatus vehicle = MainActivity.getActiveVehicle();
            if (vehicle != null) {
                if (vehicle.vehicleConnected) {
                    if (vehicle.valetMode) {
                        final int valetVisible = valetIcon.getVisibility() != View.VISIBLE ? View.VISIBLE : View.INVISIBLE;
                        valetIcon.setVisibility(valetVisible);
                    } else {
                        valetIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    valetIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                valetIcon.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Blinks while an active vehicle is not connected and the phone has a network, and is hidden
    // while it is connected. It is also hidden offline and in mode 3 without the locator.
    void updateVehicleConnectionIcon() {
        try {
            if (displayMode == 3 && CommonUtils.isLocatorActive == false) {
                vehicleConnectionIcon.setVisibility(View.INVISIBLE);
                return;
            }

            boolean isConnected = CommonUtils.isNetworkAvailable(getActivity());
            if (!isConnected) {
                vehicleConnectionIcon.setVisibility(View.INVISIBLE);
                return;
            }

            final VehicleStatus vehicle = MainActivity.getActiveVehicle();
            if (vehicle != null) {
                if (vehicle.vehicleConnected) {
                    vehicleConnectionIcon.setVisibility(View.INVISIBLE);
                } else {
                    // Flipping on each tick gives a 1 s blink for as long as the vehicle stays
                    // disconnected.
                    final int vconnVisible = vehicleConnectionIcon.getVisibility() != View.VISIBLE ? View.VISIBLE : View.INVISIBLE;
                    vehicleConnectionIcon.setVisibility(vconnVisible);
                }
            } else {
                vehicleConnectionIcon.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // The joker row appears only when the joker function is enabled and the active vehicle has a
    // paired index of 0 or more; otherwise it is GONE and takes no space. Within the row, the
    // joker hold button shows only when both the joker setting and its manual confirmation are
    // enabled.
    void updateJokerButtons() {
        try {
            if (BleController.isJokerFunctionEnabled()) {
                if (BleController.getPairedIndexForVehicle(MainActivity.instance, CommonUtils.activeVehicleId) >= 0) { // is active vehicle registered?
                    jokerButtonsLayout.setVisibility(View.VISIBLE);

                    // The beep switch in the row is redrawn every time the row is visible.
                    if (BleController.isJokerEnabled() && BleController.isJokerManConfirmEnabled()) {
                        jokerLayout.setVisibility(View.VISIBLE);
                    } else {
                        jokerLayout.setVisibility(View.INVISIBLE);
                    }

                    updateBeepSwitch();

                    return;
                }
            }
            jokerButtonsLayout.setVisibility(View.GONE);

        } catch (Exception e3) {
            e3.printStackTrace();
            Logger.logWarning(MainActivity.LOG_TAG, "HomeFragment refreshJokerButton() Exception: " + e3);
        }
    }


    // Reflects the stored joker setting: the on or off switch image, with only the matching label
    // visible.
    void updateBeepSwitch() {
        try {
            boolean onOffFlag = BleController.isJokerEnabled();
            jokerSwitchIcon.setImageResource(onOffFlag ? R.drawable.switch_on : R.drawable.switch_off);
            beepOnText.setVisibility(onOffFlag ? View.VISIBLE : View.INVISIBLE);
            beepOffText.setVisibility(onOffFlag ? View.INVISIBLE : View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Views are found in the fragment's own view (a screen still fading out holds the same ids).
    // Registers as BleController.stateListener only while notifications are enabled.
    // setupListeners runs last because it uses every field set here.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        if (BleController.isNotificationEnabled) BleController.stateListener = this;

        buttons = (ProgressBarButtons) getView().findViewById(R.id.progressBarButtons_home);

        vehicleConnectionIcon = (ImageView) getView().findViewById(R.id.imageView_vehicle_connection);

        accuIcon = (ImageView) getView().findViewById(R.id.imageView_display_accu);
        accuText = (TextView) getView().findViewById(R.id.textView_display_accu);

        bleIcon = (ImageView) getView().findViewById(R.id.imageView_display_ble);
        hijackStoppedIcon = (ImageView) getView().findViewById(R.id.imageView_display_hijack_vehicle_stopped);
        subscriptionIcon = (ImageView) getView().findViewById(R.id.imageView_display_subscription);
        smsIcon = (ImageView) getView().findViewById(R.id.imageView_display_sms);
        valetIcon = (ImageView) getView().findViewById(R.id.imageView_display_valet);
        armedIcon = (ImageView) getView().findViewById(R.id.imageView_display_armed);
        geofenceIcon = (ImageView) getView().findViewById(R.id.imageView_display_geofence);

        auxOutputIcon = (ImageView) getView().findViewById(R.id.imageView_display_aux_output);
        aux2OutputIcon = (ImageView) getView().findViewById(R.id.imageView_display_aux2_output);
        aux3OutputIcon = (ImageView) getView().findViewById(R.id.imageView_display_aux3_output);

        locatorIcon = (ImageView) getView().findViewById(R.id.imageView_display_locator);

        ackLayout = (RelativeLayout) getView().findViewById(R.id.relativeLayout_ack);
        ackIcon = (ImageView) getView().findViewById(R.id.imageView_display_ack_icon);
        ackOkText = (TextView) getView().findViewById(R.id.textView_display_ack_ok);

        LinearLayout buttonsDs512Layout = (LinearLayout) getView().findViewById(R.id.linearLayout_buttons_ds512);

        homeDisplay = (RelativeLayout) getView().findViewById(R.id.relativeLayout_home_display);
        displayBackground = (RelativeLayout) getView().findViewById(R.id.relativeLayout_display_background);
        gpsWaitLayout = (RelativeLayout) getView().findViewById(R.id.relativeLayout_gps_wait);
        displayText1 = (TextView) getView().findViewById(R.id.textView_display_text_1);
        displayText2 = (TextView) getView().findViewById(R.id.textView_display_text_2);

        noInternetText = (TextView) getView().findViewById(R.id.textView_display_no_internet_connection);
        blinkStarted = false;
        noInternetText.setVisibility(View.INVISIBLE);

        pleaseWaitText = (TextView) getView().findViewById(R.id.textView_display_please_wait);
        parkometerText = (TextView) getView().findViewById(R.id.textView_home_parkometer);
        parkometerIcon = (ImageView) getView().findViewById(R.id.imageView_home_parkmeter_icon);

        FrameLayout separatorLine = (FrameLayout) getView().findViewById(R.id.display_separator);

        leftButton = (TextView) getView().findViewById(R.id.textView_left_button);
        rightButton = (TextView) getView().findViewById(R.id.textView_right_button);
        activeCarNameText = (TextView) getView().findViewById(R.id.textView_active_car_name);
        activeCarDescriptionText = (TextView) getView().findViewById(R.id.textView_active_car_description);

        lockLayout = (RelativeLayout) getView().findViewById(R.id.relativeLayout_lock);
        lockBackground = (ImageView) getView().findViewById(R.id.imageView_home_lock_background);
        lockIcon = (ImageView) getView().findViewById(R.id.imageView_home_lock);

        unlockLayout = (RelativeLayout) getView().findViewById(R.id.relativeLayout_unlock);
        unlockBackground = (ImageView) getView().findViewById(R.id.imageView_home_unlock_background);
        unlockIcon = (ImageView) getView().findViewById(R.id.imageView_home_unlock);

        auxLayout = (RelativeLayout) getView().findViewById(R.id.relativeLayout_home_aux);
        auxIcon = (ImageView) getView().findViewById(R.id.imageView_home_aux);
        auxBackground = (ImageView) getView().findViewById(R.id.imageView_home_aux_background);

        statusLayout = (RelativeLayout) getView().findViewById(R.id.relativeLayout_status);
        statusBackground = (ImageView) getView().findViewById(R.id.imageView_home_status_background);
        statusIcon = (ImageView) getView().findViewById(R.id.imageView_home_status);

        hijackLayout = (RelativeLayout) getView().findViewById(R.id.relativeLayout_hijack);
        hijackBackground = (ImageView) getView().findViewById(R.id.imageView_home_hijack_background);
        hijackIcon = (ImageView) getView().findViewById(R.id.imageView_home_hijack);
        touchActive = false;

        jokerButtonsLayout = (LinearLayout) getView().findViewById(R.id.linearLayout_joker_buttons);
        jokerLayout = (RelativeLayout) getView().findViewById(R.id.relativeLayout_joker);
        jokerBackground = (ImageView) getView().findViewById(R.id.imageView_home_joker_background);

        ImageView jokerIcon = (ImageView) getView().findViewById(R.id.imageView_home_joker);

        jokerSwitchLayout = (RelativeLayout) getView().findViewById(R.id.relativeLayout_switch_joker_on_off);
        jokerSwitchIcon = (ImageView) getView().findViewById(R.id.imageView_switch_joker_on_off);
        beepOnText = (TextView) getView().findViewById(R.id.textView_locator_beep_switch_on);
        beepOffText = (TextView) getView().findViewById(R.id.textView_locator_beep_switch_off);

        // The switch tap goes through toggleBeep, which may refuse to turn the setting on when the
        // Bluetooth adapter check fails.
        jokerSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleBeep();
            }
        });

        // Sets the joker row before setupListeners, whose header update redraws it again.
        updateJokerButtons();

        setupListeners();
    }


    // Applies only below API 13, where Display.getWidth and getHeight provide the size. When the
    // smaller side is 320 px or less, the lock, unlock, status and hijack icons get 60% of
    // hijackIcon's left padding on every side. Example: a padding of 20 becomes 12.
    void adjustPaddingForSmallScreen() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                final WindowManager manager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                final Display display = manager.getDefaultDisplay();
                final int width = display.getWidth();
                final int height = display.getHeight();
                Logger.logDebug(MainActivity.LOG_TAG, "WxH:" + width + "x" + height);
                final int wMin = width < height ? width : height;
                // wMin is the smaller side, so the check treats portrait and landscape alike.
                if (wMin <= 320) {
                    int padding = (int) (hijackIcon.getPaddingLeft() * 0.6f);
                    lockIcon.setPadding(padding, padding, padding, padding);
                    unlockIcon.setPadding(padding, padding, padding, padding);
                    statusIcon.setPadding(padding, padding, padding, padding);
                    hijackIcon.setPadding(padding, padding, padding, padding);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // A car-stop event hides the message and ends the call. Network type 1 or 2 hides it. Any
    // other type shows it and starts the blink, drops please-wait mode to clock, hides the network
    // progress bar and clears the display texts and result buttons. Each tick runs this after
    // refreshDisplay, so while offline the clock it has just drawn is hidden again.
    void updateNoInternetBlink() {
        try {

            if (MainActivity.isCarStopEvent() == true) {
                noInternetText.setVisibility(View.INVISIBLE);
                return;
            }

            int connectionType = CommonUtils.getNetworkType(MainActivity.instance);
            if (connectionType == 1 || connectionType == 2) { // connected: hide No Internet connection message
                noInternetText.setVisibility(View.INVISIBLE);
            } else { // not connected: show and blink
                if (MainActivity.instance != null) {
                    MainActivity.instance.hideNetworkProgressBarFinally();
                    // Leaving mode 2 here means the next tick sees a mode change and redraws the
                    // clock.
                    if (displayMode == 2) {
                        displayMode = 1;
                    }
                }

                noInternetText.setVisibility(View.VISIBLE);
                // blinkStarted allows a single self-repeating fade chain per view setup;
                // onActivityCreated resets it. Hiding the text does not stop the chain; it ends
                // once the fragment's view is gone.
                if (blinkStarted == false) {
                    blinkStarted = true;
                    textBlinkState = false;
                    // Each fade takes 500 ms. The first goes out; after that textBlinkState
                    // alternates in and out, giving a 1 s cycle that stops once getView() returns
                    // null.
                    noInternetText.animate().setDuration(500).alpha(0.f).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (getView() == null) {
                                    return;
                                }
                                final ViewPropertyAnimator nextAnimation = textBlinkState ? noInternetText.animate().setDuration(500).alpha(0.f) : noInternetText.animate().setDuration(500).alpha(1.f);
                                nextAnimation.withEndAction(this);
                                textBlinkState = !textBlinkState;
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    });


                }

                // These views are hidden on every offline call, overriding whatever the display
                // mode drew.
                displayText1.setVisibility(View.INVISIBLE);
                displayText2.setVisibility(View.INVISIBLE);
                ackLayout.setVisibility(View.INVISIBLE);
                leftButton.setVisibility(View.INVISIBLE);
                rightButton.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // UpdateCallback hook that may arrive off the UI thread. It redraws the display, header and
    // most icons on the UI thread, with the geofence blink frozen. The hijack button and the
    // hijack-stopped, subscription, valet and connection icons are left to the timer.
    @Override
    public void onUpdate() {
        final Activity activity = MainActivity.instance;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        refreshDisplay();
                        updateNoInternetBlink();
                        updateHeader();
                        updateGeofenceIcon(false);
                        updateLocatorIcon();
                        updateAuxIcons();
                        updateAccuIndicator();
                        updateBleIcon();
                        updateSmsIcon();
                        updateAuxButton();
                        updateJokerButtons();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    // Sets the special-vehicle flag and the static instance before inflating. If inflation fails,
    // the failure is logged and null is returned as the view.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (MainActivity.instance != null) {
            final VehicleStatus activeVehicle = MainActivity.getActiveVehicle();
            if (activeVehicle != null) {
                if (activeVehicle.packetSize == 511) {
                    isSpecialVehicle = true;
                }
            }
        }

        instance = this;
        // The locale is applied before inflating, so the layout's strings come from the app's
        // chosen locale.
        if (MainActivity.instance != null) CommonUtils.setLocale(MainActivity.instance, CommonUtils.appLocale);

        View v = null;
        try {
            v = inflater.inflate(R.layout.fragment_home, container, false);
        } catch (Exception e10) {
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment onCreateView() Exception " + e10.toString());
            e10.printStackTrace();
        }
        return v;
    }

    // Cancels any timer still held before the fragment goes away.
    @Override
    public void onDestroy() {
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment onDestroy()");

        if (refreshTimer != null) { // destroy !!!
            refreshTimer.cancel();
            refreshTimer = null;
        }

        super.onDestroy();
    }

    // Called when a held button completes; the ids match those given to startCommand. touchActive
    // is cleared first, so the later release does not call showLongPressInfo.
    @Override
    public void onIndexSelected(int index) {

        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment doCommand:" + index);
        touchActive = false;
        // An unknown index is ignored, apart from touchActive having already been cleared.
        switch (index) {
            case 104: // lock
                lockVehicle(MainActivity.instance, false);
                break;

            case 105: // unlock
                unlockVehicle(MainActivity.instance, false);
                break;

            case 103: // status
                MainActivity.instance.onClick_Status(null);
                break;

            case 2000: // hijack
                MainActivity.instance.onClick_Hijack(null);
                break;

            case 102: // GPS
                MainActivity.instance.onClick_GPS(null);
                break;

            case 110: // aux
                sendStatusCommand();
                break;

            // Joker goes straight to BLE, without the network fallback that lock and unlock have.
            case 2001: // joker
                sendBleJokerCommand(MainActivity.instance);
                break;

        }
    }


    // Moves through types 1 to 7 and wraps from 7 back to 1, saves the choice, then previews it.
    // The same text is passed as both names, so only the motion is seen.
    void changeVehicleNameAnimationType() {
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment changeActiveVehicleNameAnimationType() " + CommonUtils.vehicleInfoAnimationType);
        CommonUtils.vehicleInfoAnimationType += 1;
        // Example: type 7 plus 1 gives 8, which wraps to 1.
        if (CommonUtils.vehicleInfoAnimationType > 7) CommonUtils.vehicleInfoAnimationType = 1;

        CommonUtils.saveAnimationType(MainActivity.instance);
        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment changeActiveVehicleNameAnimationType() " + CommonUtils.vehicleInfoAnimationType);

        final String txt = CommonUtils.getActiveVehicleInfo(MainActivity.instance);

        animateVehicleName(activeCarNameText, txt, txt);
    }

    // Makes the vehicle at this index active, indexing the remote list when it is non-empty and
    // the local list otherwise, as getActiveVehicleIndex does. On a real change it updates the
    // widget, shortcuts and aux notification, moves BLE to the new vehicle, drops result mode,
    // saves settings and animates the name. An index out of range ends in the logged exception,
    // possibly after some fields have already changed.
    void selectVehicleForIndex(final int newActiveVehicleIndex) {
        try {
            // Read before the id changes, so the animation goes from the old name to the new one.
            final String lastVehicleName = CommonUtils.getActiveVehicleInfo(MainActivity.instance);

            previousVehicleId = CommonUtils.activeVehicleId;

            if (MainActivity.remoteVehicles.size() > 0) { // remote vehicles
                CommonUtils.activeVehicleId = MainActivity.remoteVehicles.get(newActiveVehicleIndex).ownerName;
                CommonUtils.activeVehicleName = MainActivity.remoteVehicles.get(newActiveVehicleIndex).vehicleName;
                CommonUtils.activeVehicleAuxEnabled = VehicleStatus.isVehicleReady();
                CommonUtils.activeVehicleAuxIcon = MainActivity.remoteVehicles.get(newActiveVehicleIndex).linkMode;
            } else if (MainActivity.localVehicles.size() > 0) { // local vehicles
                CommonUtils.activeVehicleId = MainActivity.localVehicles.get(newActiveVehicleIndex).ownerName;
                CommonUtils.activeVehicleName = MainActivity.localVehicles.get(newActiveVehicleIndex).vehicleName;
                CommonUtils.activeVehicleAuxEnabled = VehicleStatus.isVehicleReady();
                CommonUtils.activeVehicleAuxIcon = MainActivity.localVehicles.get(newActiveVehicleIndex).linkMode;
            }


            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment selectActiveVehicleForIndex() activeVehicleID:" + CommonUtils.activeVehicleId + "   activeVehicleName:" + CommonUtils.activeVehicleName + "   activeVehicleIsShowAUX:" + CommonUtils.activeVehicleAuxEnabled);

            // Compared case-insensitively, and a null previous id counts as a change. Example:
            // "abc" followed by "ABC" is no change, so only the Bluetooth adapter check below
            // runs.
            final boolean vehicleHasChanged = !(previousVehicleId != null && previousVehicleId.equalsIgnoreCase(CommonUtils.activeVehicleId));


            if (vehicleHasChanged) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    CommonUtils.updateWidget(MainActivity.instance);
                    CommonUtils.updateShortcuts(MainActivity.instance, false);
                }


                final VehicleStatus activeVehicle = MainActivity.getActiveVehicle();
                if (activeVehicle != null) {
                    AuxFragment.refreshNotification(MainActivity.instance, activeVehicle.auxOutput, activeVehicle.vehicleName, activeVehicle.statusText, activeVehicle.linkMode);
                }
            }

            // Runs even when the vehicle did not change, for any paired vehicle while
            // notifications are enabled.
            boolean isFoundBleDevice = BleController.isNotificationEnabled && BleController.getPairedIndexForVehicle(MainActivity.instance, CommonUtils.activeVehicleId) >= 0;
            if (isFoundBleDevice) {
                BleController.checkBTAdapterOn(MainActivity.instance);
            }


            if (vehicleHasChanged) {

                // The old vehicle's persistent connection is stopped before BLE state is set up
                // for the new one, and the range and GATT flags are cleared so the new vehicle
                // starts out of range.
                if (BleController.isNotificationEnabled) {
                    BleController.sendBLE_PersistConn_Stop(MainActivity.instance, previousVehicleId);
                    BleController.unregisterBluetoothReceiver();
                    BleController.updateBLEStateForVehicleID(MainActivity.instance, CommonUtils.activeVehicleId, true);


                    if (vehicleHasChanged) {
                        BleController.isInRange = false;
                        BleController.isGattConnected = false;
                    }

                }


                // Clearing result mode keeps the previous vehicle's command result from showing
                // under the new vehicle's name.
                if (vehicleHasChanged && displayMode == 3) {
                    displayMode = 1;
                }


                Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment selectActiveVehicleForIndex() settingsSave");
                CommonUtils.saveSettings(getActivity());
                updateHeader();
                animateVehicleName(activeCarNameText, lastVehicleName, CommonUtils.getActiveVehicleInfo(MainActivity.instance));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logWarning(MainActivity.LOG_TAG, "HomeFragment onItemClick Exception:" + e.toString());
        }
    }

    // Gated with selectPreviousVehicle at one switch per second. It does nothing when the active
    // vehicle is not found in the list.
    void selectNextVehicle() {

        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment selectNextVehicle()");

        try {
            final long now = System.currentTimeMillis();
            final long delta = now - lastVehicleSwitchTime;
            // The 1 s gate is shared with selectPreviousVehicle through the static timestamp. The
            // timestamp is updated even when no switch follows.
            if (delta < 1000) { // do not call animation very frequent
                Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment selectNextVehicle() too fast, return");
                return;
            }
            lastVehicleSwitchTime = now;

            int activeVehicleIndex = getActiveVehicleIndex();

            if (activeVehicleIndex < 0) return; // no active vehicle, return


            // Example: with three vehicles and index 2 active, 3 is past the end and wraps to 0.
            activeVehicleIndex = activeVehicleIndex + 1;


            if (MainActivity.remoteVehicles.size() > 0) { // remote vehicles
                if (activeVehicleIndex > (MainActivity.remoteVehicles.size() - 1))
                    activeVehicleIndex = 0;
            } else if (MainActivity.localVehicles.size() > 0) { // local
                if (activeVehicleIndex > (MainActivity.localVehicles.size() - 1))
                    activeVehicleIndex = 0;
            } else {
                Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment selectNextVehicle() no vehicles");
                return; // no vehicles
            }

            selectVehicleForIndex(activeVehicleIndex);

        } catch (Exception e4) {
            e4.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment selectNextVehicle() Exception:" + e4.toString());
        }
    }


    // Mirror of selectNextVehicle: it steps back and wraps from the first vehicle to the last,
    // under the same shared 1 s gate.
    void selectPreviousVehicle() {

        Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment selectPreviousVehicle()");
        try {

            long now = System.currentTimeMillis();
            long delta = now - lastVehicleSwitchTime;
            if (delta < 1000) // do not call animation very frequent
                return;
            lastVehicleSwitchTime = now;


            int activeVehicleIndex = getActiveVehicleIndex();

            if (activeVehicleIndex < 0) return; // no active vehicle, return


            // Example: with three vehicles and index 0 active, -1 wraps to 2.
            activeVehicleIndex = activeVehicleIndex - 1;


            if (MainActivity.remoteVehicles.size() > 0) { // remote vehicles
                if (activeVehicleIndex < 0)
                    activeVehicleIndex = MainActivity.remoteVehicles.size() - 1;
            } else if (MainActivity.localVehicles.size() > 0) { // local
                if (activeVehicleIndex < 0)
                    activeVehicleIndex = MainActivity.localVehicles.size() - 1;
            } else {
                Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment selectPreviousVehicle() no vehicles");
                return; // no vehicles
            }

            if (activeVehicleIndex < 0) return;


            selectVehicleForIndex(activeVehicleIndex);
        } catch (Exception e4) {

            e4.printStackTrace();

            Logger.logDebug(MainActivity.LOG_TAG, "HomeFragment selectNextVehicle() Exception:" + e4.toString());
        }
    }

    // Acts only on edges of the network state. Offline to online asks the server for the vehicle
    // list; online to offline redraws the header. If a call throws, the exception is ignored and
    // lastConnectedState keeps its old value, so the next tick sees the same edge again.
    void checkConnectionChange() {
        try {
            final boolean currentState = CommonUtils.isNetworkAvailable(getActivity());
            if (lastConnectedState == false && currentState == true) {
                // The request runs once per offline-to-online edge, because the state is stored
                // right after.
                ServerApi.instance.serverGetVehicles(getActivity(), 0);
            }

            if (lastConnectedState == true && currentState == false) {
                updateHeader();
            }

            lastConnectedState = currentState;
        } catch (Exception e) {
            // ignored
        }
    }
}

/*
 * Drives a car-control screen that switches up to three auxiliary outputs on a vehicle and shows
 * its status. The class offers static helpers that post or clear an ongoing notification and that
 * send the on and off commands for each output. The fragment itself looks up its views in
 * onActivityCreated and wires press-and-hold buttons to a progress bar. When a hold completes,
 * onIndexSelected sends the matching command. A 500 ms timer started in onResume, together with
 * onUpdate, redraws the display and its blinking status icons from the active vehicle's status and
 * the newest history entry.
 */
package com.obtera.ds.tytangpsplus;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own touch listener for swipes, as the UpdateCallback that onUpdate answers, and as
 * the listener that receives the command code chosen by the press-and-hold progress bar.
 */
public class AuxFragment extends Fragment  implements View.OnTouchListener , UpdateCallback, OnIndexSelectedListener {

    RelativeLayout auxLayout;
    RelativeLayout displayBackgroundLayout;
    RelativeLayout displayLayout;
    RelativeLayout gpsWaitLayout;
    ImageView subscriptionIcon;
    ImageView smsIcon;
    ImageView valetIcon;
    ImageView hijackStoppedIcon;
    ImageView networkIcon;

    ImageView armedIcon;
    ImageView geofenceIcon;
    ImageView geofenceEmptyIcon;
    ImageView aux1OutputIcon;
    ImageView aux2OutputIcon;
    ImageView aux3OutputIcon;
    ImageView aux1Icon;
    ImageView aux2Icon;
    ImageView aux3Icon;
    ImageView locatorIcon;
    ImageView accuIcon;
    TextView accuVoltageText;

    ImageView ackIcon;
    ImageView iconPreview;
    TextView displayText1;
    TextView displayText2;
    TextView leftButtonText;
    TextView rightButtonText;
    TextView noInternetText;
    TextView auxNameText;
    TextView aux1NameText;
    TextView aux2NameText;
    TextView aux3NameText;
    TextView activeCarText;
    TextView activeCarDescText;
    TextView okText;
    Button auxOnButton;
    Button auxOffButton;
    Button aux2OnButton;
    Button aux2OffButton;
    Button aux3OnButton;
    Button aux3OffButton;
    RelativeLayout ackLayout;

    LinearLayout aux1Buttons;
    LinearLayout aux2Buttons;
    LinearLayout aux3Buttons;

    /**
     * Press-and-hold control shared by all six output buttons. Each button's ACTION_DOWN starts it
     * with that button's command code, and onIndexSelected receives the code back.
     */
    ProgressBarButtons progressBar;

    /**
     * Drives the periodic redraw. Only one timer is kept at a time: onResume cancels any old one
     * before it schedules a new one, and onPause and onDestroyView cancel it and set the field to
     * null.
     */
    Timer refreshTimer;

    /**
     * Gesture detector that gets every touch on the layouts and buttons. A left or right swipe
     * calls triggerProximityAction with isAuxLocked.
     */
    SwipeTouchListener touchHandler;

    /**
     * Set on each ACTION_DOWN and cleared by onIndexSelected. If it is still true on ACTION_UP,
     * the finger was lifted before any command was chosen, so the long-press hint is shown.
     */
    boolean touchPressed = false;
    /**
     * Serves both as the notification channel id and as the key that hideNotification uses to
     * check whether a notification channel was ever created.
     */
    static String notificationChannelId = "trakeyCar Aux";

    /**
     * Phase of the no-internet fade loop: true means the next step fades the text out, false means
     * it fades in.
     */
    boolean blinkToggle = false;
    /**
     * Guards the no-internet fade loop so it starts once per view. The loop clears it when it
     * finds the fragment has no view.
     */
    boolean blinkRunning = false;
    /**
     * Connection state seen on the previous timer tick, used by checkConnectionChange to detect
     * edges. It starts true, so the first tick while offline counts as a lost connection.
     */
    boolean wasConnected = true;
    /**
     * Display mode drawn on the previous tick. Its start value of -1 never matches a real mode, so
     * the first tick always redraws the name and the display.
     */
    int lastMode = -1;

    /**
     * Passed as the second argument to triggerProximityAction on every swipe.
     */
    public static boolean isAuxLocked;

    /**
     * Current phase of the geofence blink. It only flips when refreshGeofenceIcons is called with
     * canBlink set.
     */
    boolean geofenceBlinkOn = false;
    /**
     * Turns a count of seconds into a bracketed label, or an empty string for the unset marker.
     * Example: 3725 splits into 1 hour, then 125 s left gives 2 min, then 5 s, so the result is
     * "(1h 2min 5s)". Zero parts are left out, so 60 gives "(1min )" and 3600 gives "(1h )". A
     * value above 0xFFFF skips both branches and returns "()".
     */
    static String formatDuration(int duration) {
        String ret = "";
        // 0xFFFF marks an unset duration
        if (duration == 0xFFFF) {
            return "";
        }
        // Values below 59 are written directly as seconds, so 0 gives "(0s)". A value of exactly
        // 59 takes the split path, which also ends as "(59s)".
        if (duration < 59) {
            ret = duration + "s";
        } else if (duration < 0xFFFF) {
            int mins = 0;
            int hours = 0;
            int sec = 0;

            // Whole hours come off first, then whole minutes from what is left. The remainder,
            // from 0 to 59, becomes the seconds.
            hours = duration / 3600;
            duration = duration - hours * 3600;
            mins = duration / 60;
            duration = duration - mins * 60;
            sec = duration;

            if (hours > 0) {
                ret += hours + "h ";
            }
            if (mins > 0) {
                ret += mins + "min ";
            }
            if (sec > 0) {
                ret += sec + "s";
            }
        }
        return "(" + ret + ")";
    }

    /**
     * Builds and posts the ongoing output-on notification. The message template has its name
     * placeholders replaced by the output and vehicle names in single quotes, and the small icon
     * is picked from mode. Tapping the notification opens MainActivity.
     */
    public static void updateNotification(Context context, int mode, String auxName, String carName) {
        Logger.logInfo(MainActivity.LOG_TAG, "AuxFragment updateNotificationAUX()");
        String title = context.getString(R.string.STR_AUX_NOTIFICATION_TITLE);
        String text = context.getString(R.string.STR_AUX_NOTIFICATION_MESSAGE);
        int icon = CommonUtils.getDisplayIconResource(mode);

        // Each placeholder gets the name wrapped in single quotes. A null name becomes the text
        // 'null' here, and the Polish step below then throws on it, which the catch absorbs.
        text = text.replace("#aux_name#", "'"+auxName+"'");
        text = text.replace("#vehicle_name#", "'"+carName+"'");

        // For the Polish locale, the participle in the message is changed to agree with the output
        // name. A final 'a' selects the "włączona" form, and a final 'o' or 'e' selects
        // "włączone". Any other ending keeps the template's form. An empty name makes substring
        // throw, the catch absorbs it, and the text stays unchanged.
        if (CommonUtils.appLocale.equalsIgnoreCase("pl")) {
            try {
                String auxNameLastLetter = auxName.substring(auxName.length() - 1);
                Logger.logInfo(MainActivity.LOG_TAG, "AuxFragment updateNotificationAUX() auxNameLastLetter: " + auxNameLastLetter);
                if (auxNameLastLetter.equalsIgnoreCase("a")) {
                    text = text.replace("włączony", "włączona");
                } else if (auxNameLastLetter.equalsIgnoreCase("o") || auxNameLastLetter.equalsIgnoreCase("e")) {
                    text = text.replace("włączony", "włączone");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, MainActivity.class);

        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder mBuilder;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger.logInfo(MainActivity.LOG_TAG, "AuxFragment updateNotificationAUX() API >= 26");
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The channel is created only the first time. Later calls reuse it, so the title given
            // here only names the channel once and does not rename it afterwards.
            NotificationChannel mChannel = notificationManager.getNotificationChannel(notificationChannelId);
            if (mChannel == null) {
                mChannel = new NotificationChannel(notificationChannelId, title, importance);
                mChannel.enableVibration(false);
                notificationManager.createNotificationChannel(mChannel);
            }
            // On Android 8 and later the builder must carry the channel id, or the notification
            // would not be shown. Older versions use the builder without a channel.
            mBuilder = new NotificationCompat.Builder(context, notificationChannelId);
            mBuilder.setContentTitle(title);
            mBuilder.setSmallIcon(icon);
            mBuilder.setContentText(text);
            mBuilder.setContentIntent(pIntent);
            mBuilder.setAutoCancel(false);
            mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);

        } else {
            mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setSmallIcon(icon);
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(text);
            mBuilder.setContentIntent(pIntent);
            mBuilder.setAutoCancel(false);
        }

        // An ongoing notification cannot be swiped away, so it stays until hideNotification
        // cancels the same id.
        mBuilder.setOngoing(true);
        // hideNotification cancels this same fixed id, so the two values must stay equal.
        notificationManager.notify(14389, mBuilder.build());

    }

    /**
     * Decides whether the output notification should exist. It is cleared when the phone is
     * offline, whatever isAuxOn says, and posted only when the output is on and a network is
     * available.
     */
    public static void refreshNotification(Context context, boolean isAuxOn, String carName, String auxName, int mode) {
        Logger.logInfo(MainActivity.LOG_TAG, "AuxFragment updateNotificationAUX() isAuxOn:" + isAuxOn);

        if (!CommonUtils.isNetworkAvailable(context)) {
            hideNotification(context);
        } else {
            if (isAuxOn) {
                updateNotification(context, mode, auxName, carName);
            } else {
                hideNotification(context);
            }
        }
    }

    /**
     * Removes the output notification by its fixed id.
     */
    static public void hideNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8 and later, a missing channel means updateNotification never ran, so there
        // is nothing to cancel. Older versions always cancel.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = notificationManager.getNotificationChannel(notificationChannelId);
            if (mChannel == null) {
                Logger.logInfo(MainActivity.LOG_TAG, "AuxFragment hideNotificationAUX() mChannel == null");
                return;
            }//if (mChannel == null)
        }//if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)

        notificationManager.cancel(14389);
    }


    /**
     * Sends the command that turns output 1 on. Each guard either shows its own message or returns
     * quietly, and nothing is recorded unless all guards pass. With simple set, the vehicle-list
     * check is skipped and the history entry stores the active vehicle's name instead of its id.
     */
    public static void sendAux1On(Context context, boolean simple) {
        Logger.logDebug(MainActivity.LOG_TAG, "AuxFragment onClick_AuxOn()");

        // Runs before any guard, so even a rejected attempt resets the navigator's screen index.
        Navigator.screenIndex = 0;

        if(!CommonUtils.checkPhoneOnline(context)) {
            return;
        }

        if(!CommonUtils.checkLoggedIn(context)) {
            return;
        }

        if(!simple && !MainActivity.hasVehicles()) {
            CommonUtils.showVehiclesNotConfigured();
            return;
        }

        if(!MainActivity.hasActiveVehicleId()) {
            CommonUtils.showChooseActiveVehicleToast(context);
            return;
        }

        // The new command id ties the history entry to the server request, so a reply can update
        // the entry created here.
        String commandID = CommonUtils.nextCommandId(context);

        // The returned history id becomes the item that refreshDisplay and
        // refreshDisplayBackground look up to show this command's result. Code 110 is the same
        // value the output 1 on button passes to the progress bar and that onIndexSelected maps
        // back to this method.
        HomeFragment.lastCommandResult = HistoryManager.instance.addItem(context, 110, -1, simple? CommonUtils.activeVehicleName : MainActivity.getActiveVehicleId(), commandID) ;
        ServerApi.instance.deviceCommandAuxOn(context , commandID, HomeFragment.lastCommandResult);
    }

    /**
     * Same guards and flow as sendAux1On, but records code 111 and sends the output 1 off request.
     */
    public static void sendAux1Off(Context context, boolean simple) {
        Logger.logDebug(MainActivity.LOG_TAG, "AuxFragment onClick_AuxOff()");

        Navigator.screenIndex = 0;

        if(!CommonUtils.checkPhoneOnline(context)) {
            return;
        }

        if(!CommonUtils.checkLoggedIn(context)) {
            return;
        }

        if(!simple && !MainActivity.hasVehicles()) {
            CommonUtils.showVehiclesNotConfigured();
            return;
        }

        if(!MainActivity.hasActiveVehicleId()) {
            CommonUtils.showChooseActiveVehicleToast(context);
            return;
        }

        String commandID = CommonUtils.nextCommandId(context);

        HomeFragment.lastCommandResult = HistoryManager.instance.addItem(context, 111, -1, simple ? CommonUtils.activeVehicleName :  MainActivity.getActiveVehicleId(), commandID);
        ServerApi.instance.deviceCommandAuxOff(context, commandID, HomeFragment.lastCommandResult);
    }


    /**
     * Same guards and flow as sendAux1On, using code 120. It also returns first, without touching
     * the screen index, when bleAutoConnect is off, just as the output 2 and 3 buttons are never
     * wired in that case.
     */
    public static void sendAux2On(Context context, boolean simple) {
        Logger.logDebug(MainActivity.LOG_TAG, "AuxFragment onClick_Aux2On()");

        if(!CommonUtils.bleAutoConnect) {
            return;
        }

        Navigator.screenIndex = 0;

        if(!CommonUtils.checkPhoneOnline(context)) {
            return;
        }

        if(!CommonUtils.checkLoggedIn(context)) {
            return;
        }

        if(!simple && !MainActivity.hasVehicles()) {
            CommonUtils.showVehiclesNotConfigured();
            return;
        }

        if(!MainActivity.hasActiveVehicleId()) {
            CommonUtils.showChooseActiveVehicleToast(context);
            return;
        }

        String commandID = CommonUtils.nextCommandId(context);

        HomeFragment.lastCommandResult = HistoryManager.instance.addItem(context, 120, -1, simple? CommonUtils.activeVehicleName: MainActivity.getActiveVehicleId(), commandID) ;
        ServerApi.instance.deviceCommandAux2On(context, commandID , HomeFragment.lastCommandResult);
    }

    /**
     * Output 2 off: the same guarded flow as sendAux2On, recording code 121.
     */
    public static void sendAux2Off(Context context, boolean simple) {
        Logger.logDebug(MainActivity.LOG_TAG, "AuxFragment onClick_Aux2Off()");

        if(!CommonUtils.bleAutoConnect) {
            return;
        }

        Navigator.screenIndex = 0;


        if(!CommonUtils.checkPhoneOnline(context)) {
            return;
        }

        if(!CommonUtils.checkLoggedIn(context)) {
            return;
        }

        if(!simple && !MainActivity.hasVehicles()) {
            CommonUtils.showVehiclesNotConfigured();
            return;
        }

        if(!MainActivity.hasActiveVehicleId()) {
            CommonUtils.showChooseActiveVehicleToast(context);
            return;
        }

        String commandID = CommonUtils.nextCommandId(context);

        HomeFragment.lastCommandResult = HistoryManager.instance.addItem(context, 121, -1, simple? CommonUtils.activeVehicleName :  MainActivity.getActiveVehicleId(), commandID);
        ServerApi.instance.deviceCommandAux2Off(context, commandID , HomeFragment.lastCommandResult);
    }


    /**
     * Output 3 off: the same guarded flow as sendAux2On, recording code 123.
     */
    public static void sendAux3Off(Context context, boolean simple) {
        Logger.logDebug(MainActivity.LOG_TAG, "AuxFragment onClick_Aux3Off()");

        if(!CommonUtils.bleAutoConnect) {
            return;
        }

        Navigator.screenIndex = 0;

        if(!CommonUtils.checkPhoneOnline(context)) {
            return;
        }

        if(!CommonUtils.checkLoggedIn(context)) {
            return;
        }

        if(!simple && !MainActivity.hasVehicles()) {
            CommonUtils.showVehiclesNotConfigured();
            return;
        }

        if(!MainActivity.hasActiveVehicleId()) {
            CommonUtils.showChooseActiveVehicleToast(context);
            return;
        }

        String commandID = CommonUtils.nextCommandId(context);

        HomeFragment.lastCommandResult = HistoryManager.instance.addItem(context, 123, -1, simple? CommonUtils.activeVehicleName :  MainActivity.getActiveVehicleId(),  commandID);
        ServerApi.instance.deviceCommandAux3Off(context, commandID , HomeFragment.lastCommandResult);
    }

    /**
     * Output 3 on: the same guarded flow as sendAux2On, recording code 122.
     */
    public static void sendAux3On(Context context, boolean simple) {
        Logger.logDebug(MainActivity.LOG_TAG, "AuxFragment onClick_Aux3On()");

        if(!CommonUtils.bleAutoConnect) {
            return;
        }

        Navigator.screenIndex = 0;

        if(!CommonUtils.checkPhoneOnline(context)) {
            return;
        }

        if(!CommonUtils.checkLoggedIn(context)) {
            return;
        }

        if(!simple && !MainActivity.hasVehicles()) {
            CommonUtils.showVehiclesNotConfigured();
            return;
        }

        if(!MainActivity.hasActiveVehicleId()) {
            CommonUtils.showChooseActiveVehicleToast(context);
            return;
        }

        String commandID = CommonUtils.nextCommandId(context);

        HomeFragment.lastCommandResult = HistoryManager.instance.addItem(context, 122, -1, simple? CommonUtils.activeVehicleName : MainActivity.getActiveVehicleId(), commandID );
        ServerApi.instance.deviceCommandAux3On(context,   commandID ,  HomeFragment.lastCommandResult);
    }

    /**
     * Restarts the periodic redraw each time the fragment becomes visible.
     */
    @Override
    public void onResume(){
        super.onResume();

        try {
            // Cancels any previous timer first, so returning to the fragment never leaves two
            // RefreshTasks running at once.
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        refreshTimer = new Timer();
        // First run after 100 ms, then every 500 ms. This period also sets the blink rate of every
        // icon whose refresh method toggles its visibility.
        refreshTimer.schedule(new RefreshTask(), 100, 500);

        refreshActiveCar();
    }//onResume()

    /**
     * Lets MainActivity fill in the active vehicle's name and description labels.
     */
    void refreshActiveCar() {
        MainActivity.instance.refreshActiveCarInfo(activeCarText,activeCarDescText );
    }

    /**
     * Sets the three output icons from three numeric fields of the active vehicle's status, each
     * mapped through getAuxIconRes.
     */
    void refreshAux123Icons2() {
        try {
            if (!CommonUtils.bleAutoConnect) {
                aux1Icon.setVisibility(View.INVISIBLE);
                return;
            }

            VehicleStatus status = MainActivity.getActiveVehicle();
            if (status == null) {
                return;
            }

            aux1Icon.setImageResource(getAuxIconRes(status.linkMode));
            aux2Icon.setImageResource(getAuxIconRes(status.mode));
            aux3Icon.setImageResource(getAuxIconRes(status.signal));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "AuxFragment refreshAux123Icons() Exception: " + e);
        }
    }

    /**
     * Shows or collapses each output's button row from flags on the active status. GONE, rather
     * than INVISIBLE, lets the other rows close the gap. When bleAutoConnect is off, only row 1
     * can show, and it depends on status.ready alone.
     */
    void refreshAuxButtons() {
        try {

            VehicleStatus status = MainActivity.getActiveVehicle();
            if(status == null) {
                return;
            }

            Logger.logDebug(MainActivity.LOG_TAG, "AuxFragment refreshAuxButtons() AUX1:" + status.paired + "   AUX2: " + status.wakeup+"   AUX3: " + status.wakeup  );
            if (CommonUtils.bleAutoConnect) {
                aux1Buttons.setVisibility(status.ready && status.paired ? View.VISIBLE : View.GONE);
                aux2Buttons.setVisibility(status.commandAllowed && status.wakeup ? View.VISIBLE : View.GONE);
                aux3Buttons.setVisibility(status.canNotify && status.fenceAvailable  ? View.VISIBLE : View.GONE);
            } else {
                aux1Buttons.setVisibility(status.ready ? View.VISIBLE : View.GONE);
                aux2Buttons.setVisibility(View.GONE);
                aux3Buttons.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "AuxFragment refreshAuxButtons() Exception:" + e);
        }
    }//void refreshAuxButtons()

    /**
     * Fills the name labels for the current display mode, then turns on marquee scrolling for the
     * main label.
     */
    void refreshAuxName() {
        refreshAux123Icons2() ;

        // Mode 1 shows each output's label with its duration, mode 2 shows a please-wait text, and
        // mode 3 hides the label. Any other mode leaves the views as they are.
        switch (HomeFragment.displayMode) {
            case 1:
                auxNameText.setVisibility(View.VISIBLE);
                VehicleStatus status = MainActivity.getActiveVehicle();

                // In this branch the main label is cleared and each of the three labels above the
                // buttons gets its text plus a formatted duration. With no active status, the
                // three labels keep their old text.
                if(CommonUtils.bleAutoConnect) {
                    auxNameText.setText("");
                    if (status == null) {
                        break;
                    }
                    aux1NameText.setText(status.statusText + " " + AuxFragment.formatDuration(status.retryCount));
                    aux2NameText.setText(status.imei + " " + AuxFragment.formatDuration(status.level));
                    aux3NameText.setText(status.nickname + " " + AuxFragment.formatDuration(status.batteryLevel));
                } else {
                    // Without bleAutoConnect, the main label shows output 1's text and duration,
                    // and the label above the button is removed.
                    aux1NameText.setVisibility(View.GONE);

                    if(status == null) {
                        auxNameText.setText("");
                    } else {
                        auxNameText.setText(status.statusText + " " + AuxFragment.formatDuration(status.retryCount));
                    }
                }

                break;
            case 2:
                auxNameText.setVisibility(View.VISIBLE);
                auxNameText.setText(R.string.STR_PLEASE_WAIT);
                break;
            case 3:
                auxNameText.setVisibility(View.INVISIBLE);
                break;
        }//switch (displayMode)

        // A marquee only scrolls while its view is single-line and selected. The repeat limit of
        // -1 makes it scroll without end.
        if(!MainActivity.isEnterCodeShown()) {
            auxNameText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            auxNameText.setMarqueeRepeatLimit(-1);
            auxNameText.setSingleLine(true);
            auxNameText.setSelected(true);
        }
    }

    /**
     * Draws the central display from the history item for the last command, falling back to the
     * newest item. It is driven by HomeFragment.displayMode: 1 is the idle state, 2 shows a
     * command result without buttons, and 3 shows an event with optional hide and details buttons.
     */
    void refreshDisplay() {
        try {
            String carName = "";
            int eventID = -1;
            int commandResult;

            // With an empty history, mode 1 is forced and there is no event, so eventID stays -1
            // and commandResult is -1.
            if (HistoryManager.historyItems.size() > 0) {
                // If the remembered command is no longer in the history, index 0 is shown instead.
                int n = HistoryManager.instance.indexOfItemId(HomeFragment.lastCommandResult);
                if (n < 0) {
                    n = 0;
                }

                HistoryManager.HistoryItem item = HistoryManager.historyItems.get(n);
                carName = item.carName;
                eventID = item.eventId;
                commandResult = item.ackType;
                // Mode 3 drops back to mode 1 by itself when the shown event is 102 and a network
                // is available.
                if (HomeFragment.displayMode == 3 && item.eventId == 102 && CommonUtils.isNetworkAvailable(getActivity())) {
                    HomeFragment.displayMode = 1;
                }
            } else {
                HomeFragment.displayMode = 1;
                commandResult = -1;
            }

            // The background depends on the mode that may have just been changed above, so it is
            // drawn after that change.
            refreshDisplayBackground();

            switch (HomeFragment.displayMode) {
                // Idle mode hides the text and result layouts and shows the icon preview only when
                // a network is available. The clock and date texts are filled in but stay
                // invisible.
                case 1:
                    displayText1.setVisibility(View.INVISIBLE);
                    displayText2.setVisibility(View.INVISIBLE);
                    iconPreview.setVisibility(CommonUtils.isNetworkAvailable(getActivity()) ? View.VISIBLE : View.INVISIBLE);
                    ackLayout.setVisibility(View.INVISIBLE);
                    okText.setVisibility(View.INVISIBLE);

                    displayText1.setEllipsize(TextUtils.TruncateAt.START);
                    displayText1.setText(CommonUtils.getCurrentTime());
                    displayText2.setText(CommonUtils.getCurrentDate());

                    leftButtonText.setVisibility(View.INVISIBLE);
                    rightButtonText.setVisibility(View.INVISIBLE);
                    break;
                // An event with its own icon shows that icon in the acknowledgement layout.
                // Otherwise two text lines show the event title, or the command result's
                // description when the item has one, and the car name.
                case 2:
                    displayText1.setVisibility(View.INVISIBLE);
                    displayText2.setVisibility(View.INVISIBLE);
                    iconPreview.setVisibility(View.INVISIBLE);


                    int iconResource = CommonUtils.getEventIconResource(eventID);
                    if (iconResource <= 0) {
                        String eventDesc = "";
                        if (commandResult < 0) {
                            eventDesc = HistoryManager.instance.getEventTitle(getActivity(), eventID);
                        } else {
                            eventDesc = HistoryManager.instance.getDescription(getActivity(), commandResult);
                        }
                        displayText1.setVisibility(View.VISIBLE);
                        displayText2.setVisibility(View.VISIBLE);
                        displayText1.setText(eventDesc);
                        displayText2.setText(carName);

                        ackLayout.setVisibility(View.INVISIBLE);
                    } else {
                        displayText1.setVisibility(View.INVISIBLE);
                        displayText2.setVisibility(View.INVISIBLE);

                        ackLayout.setVisibility(View.VISIBLE);
                        ackIcon.setImageResource(iconResource);
                    }

                    okText.setVisibility(View.INVISIBLE);
                    leftButtonText.setVisibility(View.INVISIBLE);
                    rightButtonText.setVisibility(View.INVISIBLE);
                    break;
                // Same text-or-icon choice as mode 2, but the first line scrolls as a marquee. The
                // left and right button labels may also appear.
                case 3:
                    iconPreview.setVisibility(View.INVISIBLE);

                    int iconResource2 = CommonUtils.getEventIconResource(eventID);
                    if (iconResource2 <= 0) {
                        String eventDesc = "";
                        if (commandResult < 0) {
                            eventDesc = HistoryManager.instance.getEventTitle(getActivity(), eventID);
                        } else {
                            eventDesc = HistoryManager.instance.getDescription(getActivity(), commandResult);
                        }
                        displayText1.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        displayText1.setVisibility(View.VISIBLE);
                        displayText2.setVisibility(View.VISIBLE);
                        displayText1.setText(eventDesc);
                        displayText2.setText(carName);

                        ackLayout.setVisibility(View.INVISIBLE);
                    } else {
                        displayText1.setVisibility(View.INVISIBLE);
                        displayText2.setVisibility(View.INVISIBLE);

                        ackLayout.setVisibility(View.VISIBLE);
                        ackIcon.setImageResource(iconResource2);

                    }

                    okText.setVisibility(View.INVISIBLE);
                    // The hide button appears for events that pass isCommandAllowed, and the
                    // details button for events that pass isEventRestricted. Tapping them calls
                    // onLeftButtonClick and onRightButtonClick.
                    if (CommonUtils.isCommandAllowed(eventID)) {
                        leftButtonText.setVisibility(View.VISIBLE);
                        leftButtonText.setText(R.string.STR_DISPLAY_HIDE);
                    } else {
                        leftButtonText.setVisibility(View.INVISIBLE);
                    }
                    if (CommonUtils.isEventRestricted(eventID)) {
                        rightButtonText.setVisibility(View.VISIBLE);
                        rightButtonText.setText(R.string.STR_DISPLAY_DETAILS);
                    } else {
                        rightButtonText.setVisibility(View.INVISIBLE);
                    }
                    break;
            }//switch(displayMode)
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//public void refreshDisplay()

    /**
     * Makes the display background orange only while mode 3 shows an event with id 1001 or 1011,
     * using the same lookup as refreshDisplay. In every other case the background is blue.
     */
    void refreshDisplayBackground() {
        int eventId = -1;
        boolean isAlarmDisplayed = false;
        if(HistoryManager.historyItems!= null && HistoryManager.historyItems.size() > 0) {
            int n = HistoryManager.instance.indexOfItemId(HomeFragment.lastCommandResult);
            if (n < 0) {
                n = 0;
            }

            HistoryManager.HistoryItem historyItem = HistoryManager.historyItems.get(n);

            eventId = historyItem.eventId;

            if (eventId == 1001 || eventId == 1011) {
                isAlarmDisplayed = true;
            }
        }

        if (isAlarmDisplayed && HomeFragment.displayMode == 3) {
            displayBackgroundLayout.setBackgroundResource(R.drawable.display_background_orange);
        } else {
            displayBackgroundLayout.setBackgroundResource(R.drawable.display_background_blue);
        }

    }//void refreshDisplayBackground()

    /**
     * With bleAutoConnect on, the preview always shows one fixed combined icon. Otherwise the icon
     * follows the status's linkMode.
     */
    void refreshIconPreview() {
        try {
            VehicleStatus status = MainActivity.getActiveVehicle();
            if(status == null) {
                return;
            }

            if (CommonUtils.bleAutoConnect) {
                iconPreview.setImageResource(R.drawable.display_icon_123);

            } else {
                int resourceId = CommonUtils.getDisplayIconResource(status.linkMode);
                iconPreview.setImageResource(resourceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//void refreshIconPreview()

    /**
     * Shows the battery icon and voltage. Each early exit hides both, for three cases: an event
     * from another vehicle in mode 3, no network, or a missing or disconnected vehicle.
     */
    void refreshAccuStatus() {
        try {
            if (HomeFragment.displayMode == 3 && !CommonUtils.isEventFromActiveVehicle()) {
                accuIcon.setVisibility(View.INVISIBLE);
                accuVoltageText.setVisibility(View.INVISIBLE);
                return;
            }
            if (!CommonUtils.isNetworkAvailable(getActivity())) {
                accuIcon.setVisibility(View.INVISIBLE);
                accuVoltageText.setVisibility(View.INVISIBLE);
                return;
            }

            VehicleStatus status = MainActivity.getActiveVehicle();
            if (status == null || !status.vehicleConnected) {
                accuIcon.setVisibility(View.INVISIBLE);
                accuVoltageText.setVisibility(View.INVISIBLE);
                return;
            }

            // While the engine runs, each call flips the icon, so the 500 ms timer makes it blink.
            // With the engine off it shows steadily.
            if (status.engineRunning) {
                accuIcon.setVisibility(accuIcon.getVisibility() != View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
            } else {
                accuIcon.setVisibility(View.VISIBLE);
            }

            // The voltage text is shown only when non-empty, with "V" appended. With no voltage
            // and the engine off, the icon is hidden as well.
            if (status.accuVoltage != null && status.accuVoltage.length() > 0) {
                accuVoltageText.setVisibility(View.VISIBLE);
                accuVoltageText.setText(status.accuVoltage + "V");
            } else {
                accuVoltageText.setVisibility(View.INVISIBLE);
                if (!status.engineRunning) {
                    accuIcon.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//void refreshAccuStatus()

    /**
     * Shows the armed icon and, when a geofence alarm is on, one of two geofence icons. Outside
     * the fence the two icons swap on each call with canBlink set. A call without canBlink repeats
     * the current phase, so an out-of-turn onUpdate does not disturb the blink rhythm.
     */
    void refreshGeofenceIcons(boolean canBlink) {
        try {
            if (HomeFragment.displayMode == 3 && !CommonUtils.isEventFromActiveVehicle()) {
                armedIcon.setVisibility(View.INVISIBLE);
                geofenceIcon.setVisibility(View.INVISIBLE);
                geofenceEmptyIcon.setVisibility(View.INVISIBLE);
                return;
            }
            if (!CommonUtils.isNetworkAvailable(getActivity())) {
                armedIcon.setVisibility(View.INVISIBLE);
                geofenceIcon.setVisibility(View.INVISIBLE);
                geofenceEmptyIcon.setVisibility(View.INVISIBLE);
                return;
            }

            VehicleStatus status = MainActivity.getActiveVehicle();
            if (status == null) {
                armedIcon.setVisibility(View.INVISIBLE);
                geofenceIcon.setVisibility(View.INVISIBLE);
                geofenceEmptyIcon.setVisibility(View.INVISIBLE);
                return;
            }

            // The geofence icons are shown only when the vehicle is armed and has a geofence
            // alarm. Inside the fence the full icon shows steadily.
            if(status.armed) {
                armedIcon.setVisibility(View.VISIBLE);
                if(status.geofenceAlarm) {
                    if(status.geofenceInside) {
                        geofenceIcon.setVisibility(View.VISIBLE);
                        geofenceEmptyIcon.setVisibility(View.INVISIBLE);
                    } else {
                        if(canBlink) {
                            geofenceBlinkOn = !geofenceBlinkOn;
                        }

                        if (geofenceBlinkOn) {
                            geofenceIcon.setVisibility( View.VISIBLE);
                            geofenceEmptyIcon.setVisibility( View.INVISIBLE);
                        } else {
                            geofenceIcon.setVisibility( View.INVISIBLE);
                            geofenceEmptyIcon.setVisibility( View.VISIBLE);
                        }
                    }
                } else {
                    geofenceIcon.setVisibility(View.INVISIBLE);
                    geofenceEmptyIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                armedIcon.setVisibility(View.INVISIBLE);
                geofenceIcon.setVisibility(View.INVISIBLE);
                geofenceEmptyIcon.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//void refreshGeofenceIcons(boolean canBlink)

    /**
     * Shows an icon for each active output, drawn from that output's mode field. Outputs 2 and 3
     * are shown only when bleAutoConnect is on.
     */
    void refreshOutputIcons() {
        try {
            if (HomeFragment.displayMode == 3 && !CommonUtils.isEventFromActiveVehicle()) {
                aux1OutputIcon.setVisibility(View.INVISIBLE);
                return;
            }
            if (!CommonUtils.isNetworkAvailable(getActivity())) {
                aux1OutputIcon.setVisibility(View.INVISIBLE);
                aux2OutputIcon.setVisibility(View.INVISIBLE);
                aux3OutputIcon.setVisibility(View.INVISIBLE);
                return;
            }

            // In mode 3, all output icons are hidden when the newest history item, at index 0,
            // passes isCommandAllowed.
            if (HomeFragment.displayMode == 3) {
                if (HistoryManager.historyItems.size() > 0 && CommonUtils.isCommandAllowed(HistoryManager.historyItems.get(0).eventId)) {
                    aux1OutputIcon.setVisibility(View.INVISIBLE);
                    aux2OutputIcon.setVisibility(View.INVISIBLE);
                    aux3OutputIcon.setVisibility(View.INVISIBLE);
                    return;
                }
            }

            VehicleStatus status = MainActivity.getActiveVehicle();
            if (status == null) {
                aux1OutputIcon.setVisibility(View.INVISIBLE);
                aux2OutputIcon.setVisibility(View.INVISIBLE);
                aux3OutputIcon.setVisibility(View.INVISIBLE);
            } else {
                // Output 1 uses linkMode, output 2 uses mode and output 3 uses signal, the same
                // fields that refreshAux123Icons2 passes to getAuxIconRes.
                if(status.auxOutput){
                    aux1OutputIcon.setVisibility(View.VISIBLE);
                    aux1OutputIcon.setImageResource( CommonUtils.getDisplayIconResource(status.linkMode));
                } else {
                    aux1OutputIcon.setVisibility(View.INVISIBLE);
                }

                if(CommonUtils.bleAutoConnect) {
                    if(status.trackingOn){
                        aux2OutputIcon.setVisibility(View.VISIBLE);
                        aux2OutputIcon.setImageResource( CommonUtils.getDisplayIconResource(status.mode));
                    } else {
                        aux2OutputIcon.setVisibility(View.INVISIBLE);
                    }

                    if(status.flagSet){
                        aux3OutputIcon.setVisibility(View.VISIBLE);
                        aux3OutputIcon.setImageResource( CommonUtils.getDisplayIconResource(status.signal));
                    } else {
                        aux3OutputIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    aux2OutputIcon.setVisibility(View.INVISIBLE);
                    aux3OutputIcon.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//void refreshOutputIcons()

    /**
     * Blinks the hijack icon while the connected vehicle reports locked, by flipping it on each
     * timer tick. It is hidden for an offline phone, a missing or disconnected vehicle, or another
     * vehicle's event in mode 3.
     */
    void refreshHijackIcon() {
        try {
            if (HomeFragment.displayMode == 3 && !CommonUtils.isEventFromActiveVehicle()) {
                hijackStoppedIcon.setVisibility(View.INVISIBLE);
                return;
            }
            if (!CommonUtils.isNetworkAvailable(getActivity())) {
                hijackStoppedIcon.setVisibility(View.INVISIBLE);
                return;
            }

            VehicleStatus status = MainActivity.getActiveVehicle();
            if (status == null) {
                hijackStoppedIcon.setVisibility(View.INVISIBLE);
                return;
            }

            if (!status.vehicleConnected) {
                hijackStoppedIcon.setVisibility(View.INVISIBLE);
                return;
            }

            if (status.locked) {
                hijackStoppedIcon.setVisibility(hijackStoppedIcon.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            } else {
                hijackStoppedIcon.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//void refreshHijackIcon()

    /**
     * Shows the waiting layout only in modes 1 and 2, while BLE discovery is running and a network
     * is available. The locator icon is always hidden. Radar preferences are reloaded on each
     * call.
     */
    void refreshGpsWait() {
        try {
            if (HomeFragment.displayMode == 3 && !CommonUtils.isEventFromActiveVehicle()) {
                gpsWaitLayout.setVisibility(View.INVISIBLE);
                locatorIcon.setVisibility(View.INVISIBLE);
                return;
            }

            // The visibility chosen here is set again by the mode check below, and the network
            // check after that can still hide it.
            switch (HomeFragment.displayMode) {
                case 1:
                case 2:
                    gpsWaitLayout.setVisibility(CommonUtils.isBleDiscovering ? View.VISIBLE : View.INVISIBLE);
                    break;
                case 3:
                    gpsWaitLayout.setVisibility(View.INVISIBLE);
                    break;
            }///switch()

            RadarFragment.loadRadarPrefs(MainActivity.instance);

            RadarFragment.isCarPositionSaved();


            locatorIcon.setVisibility(View.INVISIBLE);

            if (HomeFragment.displayMode == 3) {
                gpsWaitLayout.setVisibility(View.INVISIBLE);
            } else {
                gpsWaitLayout.setVisibility(CommonUtils.isBleDiscovering? View.VISIBLE :  View.INVISIBLE);
            }

            if (!CommonUtils.isNetworkAvailable(getActivity())) {
                gpsWaitLayout.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//void refreshGpsWait()

    /**
     * Shows the message icon while any BLE event is unread. Unlike the other icons, it does not
     * check the network.
     */
    void refreshSmsIcon() {
        try {
            if (HomeFragment.displayMode == 3 && !CommonUtils.isEventFromActiveVehicle()) {
                smsIcon.setVisibility(View.INVISIBLE);
                return;
            }

            int unreadEvents = CommonUtils.countUnreadBleEvents();
            smsIcon.setVisibility(unreadEvents > 0 ? View.VISIBLE : View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//void refreshSmsIcon()

    /**
     * Subscription icon by days left: a negative value hides it, zero shows it steadily, and a
     * positive value makes it flip on each call. For example, 0 gives a steady icon and 5 gives a
     * blinking one.
     */
    void refreshSubscriptionIcon() {
        try {
            if (HomeFragment.displayMode == 3 && !CommonUtils.isEventFromActiveVehicle()) {
                subscriptionIcon.setVisibility(View.INVISIBLE);
                return;
            }
            if (!CommonUtils.isNetworkAvailable(getActivity())) {
                subscriptionIcon.setVisibility(View.INVISIBLE);
                return;
            }

            VehicleStatus status = MainActivity.getActiveVehicle();
            if (status == null) {
                subscriptionIcon.setVisibility(View.INVISIBLE);
                return;
            }

            if (status.subscriptionDays < 0) {
                subscriptionIcon.setVisibility(View.INVISIBLE);
            } else if (status.subscriptionDays <= 0) {
                subscriptionIcon.setVisibility(View.VISIBLE);
            } else {
                subscriptionIcon.setVisibility(subscriptionIcon.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//void refreshSubscriptionIcon()

    /**
     * Blinks the valet icon while a connected vehicle is in valet mode. Unlike its siblings, it
     * checks the network through MainActivity.instance rather than the fragment's activity.
     */
    void refreshValetIcon() {
        try {
            if (HomeFragment.displayMode == 3 && !CommonUtils.isEventFromActiveVehicle()) {
                valetIcon.setVisibility(View.INVISIBLE);
                return;
            }
            if (!CommonUtils.isNetworkAvailable(MainActivity.instance)) {
                valetIcon.setVisibility(View.INVISIBLE);
                return;
            }
            VehicleStatus status = MainActivity.getActiveVehicle();
            if (status == null) {
                valetIcon.setVisibility(View.INVISIBLE);
                return;
            }
            if (!status.vehicleConnected) {
                valetIcon.setVisibility(View.INVISIBLE);
                return;
            }

            if (status.valetMode) {
                valetIcon.setVisibility(valetIcon.getVisibility() != View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
            } else {
                valetIcon.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//void refreshValetIcon()

    /**
     * Blinks the network icon while the vehicle reports it is not connected, and hides it once the
     * vehicle is connected again.
     */
    void refreshNetworkIcon() {
        try {
            if (HomeFragment.displayMode == 3 && !CommonUtils.isEventFromActiveVehicle()) {
                networkIcon.setVisibility(View.INVISIBLE);
                return;
            }
            if (!CommonUtils.isNetworkAvailable(getActivity())) {
                networkIcon.setVisibility(View.INVISIBLE);
                return;
            }

            VehicleStatus status = MainActivity.getActiveVehicle();
            if (status == null) {
                networkIcon.setVisibility(View.INVISIBLE);
                return;
            }

            if (status.vehicleConnected) {
                networkIcon.setVisibility(View.INVISIBLE);
            } else {
                networkIcon.setVisibility(networkIcon.getVisibility() != View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//void refreshNetworkIcon()


    /**
     * Network types other than 1 and 2 count as having no internet. In that case the network
     * progress bar is closed, a please-wait mode 2 falls back to mode 1, the no-internet text
     * fades in and out, and the display texts and buttons are hidden.
     */
    void refreshNoInternet() {
        int networkType = CommonUtils.getNetworkType(MainActivity.instance);

        // Hides the network icon here. The refreshNetworkIcon call that follows in each timer tick
        // also hides it, through its own network check.
        if (networkType != 2 && networkType != 1) {
            networkIcon.setVisibility(View.INVISIBLE);

            if (MainActivity.instance != null) {
                MainActivity.instance.hideNetworkProgressBarFinally();

                // Mode 2 shows a pending result, which cannot arrive while offline, so the display
                // returns to idle.
                if (HomeFragment.displayMode == 2) {
                    HomeFragment.displayMode = 1;
                }

            }

            noInternetText.setVisibility(View.VISIBLE);
            if (!blinkRunning) {
                blinkRunning = true;
                blinkToggle = false;
                // Starts a self-repeating fade. Each end action schedules the opposite fade and
                // passes itself as the next end action, so alpha alternates between 0 and 1 every
                // 500 ms. blinkRunning is cleared only once the fragment's view is gone, so the loop
                // starts at most once per view and keeps running after the connection returns. Only
                // the visibility set below decides whether the text shows.
                noInternetText.animate().setDuration(500).alpha(0.0f).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (getView() == null) {
                                blinkRunning = false;
                                return;
                            }
                            ViewPropertyAnimator anim = blinkToggle ? noInternetText.animate().setDuration(500).alpha(0.0f) : noInternetText.animate().setDuration(500).alpha(1.0f);
                            anim.withEndAction(this);
                            blinkToggle = !blinkToggle;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // Hides the display content behind the no-internet text. When the connection returns,
            // the next refreshDisplay call restores it.
            displayText1.setVisibility(View.INVISIBLE);
            displayText2.setVisibility(View.INVISIBLE);
            leftButtonText.setVisibility(View.INVISIBLE);
            rightButtonText.setVisibility(View.INVISIBLE);
            ackLayout.setVisibility(View.INVISIBLE);
        } else {
            noInternetText.setVisibility(View.INVISIBLE);
        }
    }//refreshNoInternet

    /**
     * Inflates the layout after applying the app locale to MainActivity, so the strings come out
     * in that language. If inflation throws, null is returned and the fragment has no view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity instance = MainActivity.instance;
        if (instance != null) {
            CommonUtils.setLocale(instance, CommonUtils.appLocale);
        }

        View view = null;
        try {
            view = inflater.inflate(R.layout.fragment_aux, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }//onCreateView(LayoutInflater inflater)

    /**
     * Looks up every view, draws the first state, and wires the buttons, swipes and display
     * buttons. Views are found through the activity, so the fragment's layout must already be
     * attached to it, which is the case by onActivityCreated.
     */
    @Override
    public void onActivityCreated(Bundle args) {
        super.onActivityCreated(args);

        progressBar = (ProgressBarButtons) getActivity().findViewById(R.id.progressBarButtons_aux);
        networkIcon = (ImageView) getActivity().findViewById(R.id.imageView_aux_network_connection);

        accuIcon = (ImageView) getActivity().findViewById(R.id.imageView_aux_accu);
        accuVoltageText = (TextView) getActivity().findViewById(R.id.textView_display_aux_accu_voltage);

        auxLayout = (RelativeLayout) getActivity().findViewById(R.id.relativeLayout_aux);
        ackLayout = (RelativeLayout) getActivity().findViewById(R.id.relativeLayout_display_aux_ack);
        ackIcon = (ImageView) getActivity().findViewById(R.id.imageView_display_aux_ack_icon);
        okText = (TextView) getActivity().findViewById(R.id.textView_display_aux_ok);
        hijackStoppedIcon = (ImageView) getActivity().findViewById(R.id.imageView_aux_hijack_vehicle_stopped);
        subscriptionIcon = (ImageView) getActivity().findViewById(R.id.imageView_aux_subscription);
        smsIcon = (ImageView) getActivity().findViewById(R.id.imageView_display_aux_sms_icon);
        valetIcon = (ImageView) getActivity().findViewById(R.id.imageView_display_aux_valet);
        armedIcon = (ImageView) getActivity().findViewById(R.id.imageView_aux_armed);
        geofenceIcon = (ImageView) getActivity().findViewById(R.id.imageView_aux_geofence);
        geofenceEmptyIcon = (ImageView) getActivity().findViewById(R.id.imageView_aux_geofence_empty);
        aux1OutputIcon  = (ImageView) getActivity().findViewById(R.id.imageView_aux_display_aux_output);
        aux2OutputIcon  = (ImageView) getActivity().findViewById(R.id.imageView_aux_display_aux2_output);
        aux3OutputIcon  = (ImageView) getActivity().findViewById(R.id.imageView_aux_display_aux3_output);
        aux1Icon  = (ImageView) getActivity().findViewById(R.id.imageView_aux_icon);
        aux2Icon  = (ImageView) getActivity().findViewById(R.id.imageView_aux2_icon);
        aux3Icon  = (ImageView) getActivity().findViewById(R.id.imageView_aux3_icon);

        locatorIcon = (ImageView) getActivity().findViewById(R.id.imageView_aux_locator);

        displayBackgroundLayout = (RelativeLayout) getActivity().findViewById(R.id.relativeLayout_aux_display_background);
        displayLayout = (RelativeLayout) getActivity().findViewById(R.id.relativeLayout_aux_display);
        gpsWaitLayout = (RelativeLayout) getActivity().findViewById(R.id.relativeLayout_aux_gps_wait);
        auxOnButton = (Button) getActivity().findViewById(R.id.button_aux_on);
        auxOffButton = (Button) getActivity().findViewById(R.id.button_aux_off);
        aux1Buttons = (LinearLayout) getActivity().findViewById(R.id.linearLayout_aux_buttons);
        aux2Buttons = (LinearLayout) getActivity().findViewById(R.id.linearLayout_aux2_buttons);
        aux3Buttons = (LinearLayout) getActivity().findViewById(R.id.linearLayout_aux3_buttons);
        aux2OnButton = (Button) getActivity().findViewById(R.id.button_aux2_on);
        aux2OffButton = (Button) getActivity().findViewById(R.id.button_aux2_off);
        aux3OnButton = (Button) getActivity().findViewById(R.id.button_aux3_on);
        aux3OffButton = (Button) getActivity().findViewById(R.id.button_aux3_off);

        aux1NameText =(TextView) getActivity().findViewById(R.id.textView_aux_name_above_button);
        aux2NameText =(TextView) getActivity().findViewById(R.id.textView_aux2_name_above_button);
        aux3NameText =(TextView) getActivity().findViewById(R.id.textView_aux3_name_above_button);


        // Rows 2 and 3 are collapsed here, and their buttons get no listeners below, when
        // bleAutoConnect is off.
        if(!CommonUtils.bleAutoConnect) {
            aux2Buttons.setVisibility(View.GONE);
            aux3Buttons.setVisibility(View.GONE);
        }

        auxNameText = (TextView) getActivity().findViewById(R.id.textView_aux_name);
        iconPreview = (ImageView) getActivity().findViewById(R.id.imageView_aux_icon_preview);

        displayText1 = (TextView) getActivity().findViewById(R.id.textView_aux_display_text_1);
        displayText2 = (TextView) getActivity().findViewById(R.id.textView_aux_display_text_2);
        noInternetText = (TextView) getActivity().findViewById(R.id.textView_aux_no_internet_connection);
        leftButtonText = (TextView) getActivity().findViewById(R.id.textView_aux_left_button);
        rightButtonText = (TextView) getActivity().findViewById(R.id.textView_aux_right_button);
        activeCarText = (TextView) getActivity().findViewById(R.id.textView_aux_active_car);
        activeCarDescText = (TextView) getActivity().findViewById(R.id.textView_aux_active_car_description);

        // Clears any press left over from an earlier view, so a stale value cannot trigger the
        // long-press hint.
        touchPressed = false;
        try {
            refreshIconPreview();
            refreshNoInternet();
            refreshGeofenceIcons(true);
            refreshValetIcon();
            refreshHijackIcon();
            refreshSubscriptionIcon();
            refreshSmsIcon();
            refreshGpsWait();
            refreshOutputIcons();
            refreshAccuStatus();
            refreshAuxName();
            // Registers this fragment with the progress bar. From then on, completed holds arrive
            // through onIndexSelected.
            progressBar.start(this);
            networkIcon.setVisibility(View.INVISIBLE);
            // Each output button uses the same press-and-hold pattern. ACTION_DOWN starts the
            // progress bar with that button's command code, ACTION_UP or ACTION_CANCEL resets it,
            // and sliding the finger off the button also resets it. Every event is also passed to
            // the swipe detector, and returning true keeps the button's normal click handling from
            // running.
            auxOnButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        progressBar.startCommand(110);
                        auxOnButton.setPressed(true);
                        touchPressed = true;
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        progressBar.reset();
                        auxOnButton.setPressed(false);

                        // onIndexSelected clears touchPressed, so the hint appears only when the
                        // finger lifts before the hold finished.
                        if (touchPressed) {
                            MainActivity.instance.showLongPressInfo();
                        }
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        progressBar.reset();
                        auxOnButton.setPressed(false);
                    }

                    // The button's bounds are in parent coordinates while the event is relative to
                    // the button, so the button's left and top are added. Example: left=100 and
                    // right=300 with getX()=-10 gives fingerX=90, which lies outside the bounds,
                    // so the hold is cancelled.
                    Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    int fingerX = view.getLeft() + (int) motionEvent.getX();
                    int fingerY = view.getTop() + (int) motionEvent.getY();
                    if (!rect.contains(fingerX, fingerY)) {
                        progressBar.reset();
                        auxOnButton.setPressed(false);
                    }

                    // touchHandler is assigned further down in this block. That is still before
                    // any touch can be delivered, so this call reaches the swipe detector.
                    touchHandler.onTouch(view, motionEvent);
                    return true;
                }
            });

            auxOffButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        progressBar.startCommand(111);
                        auxOffButton.setPressed(true);
                        touchPressed = true;
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        progressBar.reset();
                        auxOffButton.setPressed(false);

                        if (touchPressed) {
                            MainActivity.instance.showLongPressInfo();
                        }
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        progressBar.reset();
                        auxOffButton.setPressed(false);
                    }

                    Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    int fingerX = view.getLeft() + (int) motionEvent.getX();
                    int fingerY = view.getTop() + (int) motionEvent.getY();
                    if (!rect.contains(fingerX, fingerY)) {
                        progressBar.reset();
                        auxOffButton.setPressed(false);
                    }

                    touchHandler.onTouch(view, motionEvent);
                    return true;
                }
            });

            // The codes 120 to 123 used below map back to the sendAux2 and sendAux3 methods in
            // onIndexSelected.
            if(CommonUtils.bleAutoConnect) {
                aux2OnButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            progressBar.startCommand(120);
                            aux2OnButton.setPressed(true);
                            touchPressed = true;
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            progressBar.reset();
                            aux2OnButton.setPressed(false);

                            if (touchPressed) {
                                MainActivity.instance.showLongPressInfo();
                            }
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                            progressBar.reset();
                            aux2OnButton.setPressed(false);
                        }

                        Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                        int fingerX = view.getLeft() + (int) motionEvent.getX();
                        int fingerY = view.getTop() + (int) motionEvent.getY();
                        if (!rect.contains(fingerX, fingerY)) {
                            progressBar.reset();
                            aux2OnButton.setPressed(false);
                        }

                        touchHandler.onTouch(view, motionEvent);
                        return true;
                    }
                });

                aux2OffButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            progressBar.startCommand(121);
                            aux2OffButton.setPressed(true);
                            touchPressed = true;
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            progressBar.reset();
                            aux2OffButton.setPressed(false);

                            if (touchPressed) {
                                MainActivity.instance.showLongPressInfo();
                            }
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                            progressBar.reset();
                            aux2OffButton.setPressed(false);
                        }

                        Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                        int fingerX = view.getLeft() + (int) motionEvent.getX();
                        int fingerY = view.getTop() + (int) motionEvent.getY();
                        if (!rect.contains(fingerX, fingerY)) {
                            progressBar.reset();
                            aux2OffButton.setPressed(false);
                        }

                        touchHandler.onTouch(view, motionEvent);
                        return true;
                    }
                });

                aux3OnButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            progressBar.startCommand(122);
                            aux3OnButton.setPressed(true);
                            touchPressed = true;
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            progressBar.reset();
                            aux3OnButton.setPressed(false);

                            if (touchPressed) {
                                MainActivity.instance.showLongPressInfo();
                            }
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                            progressBar.reset();
                            aux3OnButton.setPressed(false);
                        }

                        Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                        int fingerX = view.getLeft() + (int) motionEvent.getX();
                        int fingerY = view.getTop() + (int) motionEvent.getY();
                        if (!rect.contains(fingerX, fingerY)) {
                            progressBar.reset();
                            aux3OnButton.setPressed(false);
                        }

                        touchHandler.onTouch(view, motionEvent);
                        return true;
                    }
                });

                aux3OffButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            progressBar.startCommand(123);
                            aux3OffButton.setPressed(true);
                            touchPressed = true;
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            progressBar.reset();
                            aux3OffButton.setPressed(false);

                            if (touchPressed) {
                                MainActivity.instance.showLongPressInfo();
                            }
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                            progressBar.reset();
                            aux3OffButton.setPressed(false);
                        }

                        Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                        int fingerX = view.getLeft() + (int) motionEvent.getX();
                        int fingerY = view.getTop() + (int) motionEvent.getY();
                        if (!rect.contains(fingerX, fingerY)) {
                            progressBar.reset();
                            aux3OffButton.setPressed(false);
                        }

                        touchHandler.onTouch(view, motionEvent);
                        return true;
                    }
                });
            }//if(CommonUtils.bleAutoConnect)

            // A left swipe calls triggerProximityAction with false, and a right swipe with true.
            touchHandler = new SwipeTouchListener(getActivity()) {
                @Override
                public void onSwipeLeft() {
                    MainActivity.instance.triggerProximityAction(false, isAuxLocked);
                }

                @Override
                public void onSwipeRight() {
                    MainActivity.instance.triggerProximityAction(true, isAuxLocked);
                }
            };

            // These views route their touches to onTouch, which feeds the swipe detector but does
            // not consume the event.
            auxLayout.setOnTouchListener(this);
            displayLayout.setOnTouchListener(this);
            activeCarDescText .setOnTouchListener(this);
            activeCarText .setOnTouchListener(this);

            leftButtonText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onLeftButtonClick();
                }
            });
            rightButtonText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRightButtonClick();
                }
            });


            // Drawn last, after all listeners are set, so the display, the active car and the
            // button rows show current data when the screen first appears.
            refreshActiveCar();
            refreshDisplay();
            refreshAuxButtons();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//public void onActivityCreated(Bundle args)

    /**
     * Stops the timer before the views go away, because the RefreshTask would otherwise keep
     * writing to views that no longer exist.
     */
    @Override
    public void onDestroyView() {
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroyView();
    }//public void onDestroyView()

    /**
     * Returns false so that, after the swipe detector has seen the event, the view still gets its
     * normal touch handling.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        touchHandler.onTouch(view, event);
        return false;
    }

    void onRightButtonClick() {
        HomeFragment.onClickDetails();
    }

    /**
     * Hide button: returns the display to idle mode, redraws it straight away, and stops the
     * siren.
     */
    void onLeftButtonClick() {
        HomeFragment.displayMode = 1;
        refreshDisplay();

        CommonUtils.stopSirene(MainActivity.instance);
    }

    /**
     * Reacts only when the connection state changes. On reconnect it asks the server for the
     * vehicle list again. On a drop it refreshes the active car labels. In both cases it then
     * remembers the new state for the next tick.
     */
    void checkConnectionChange() {
        boolean isConnected = CommonUtils.isNetworkAvailable(getActivity());
        if (!wasConnected && isConnected) {
            ServerApi.instance.serverGetVehicles(getActivity(), 0);
        }

        if(wasConnected && !isConnected) {
            refreshActiveCar();
        }

        wasConnected = isConnected;
    }//public void  checkConnectionChange()

    /**
     * One timer tick. Timer runs tasks on its own thread, so all view work is posted to the UI
     * thread through MainActivity.instance.
     */
    class RefreshTask extends TimerTask {
        @Override
        public void run() {
            Activity activity = MainActivity.instance;
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (MainActivity.instance.paused) {
                        Logger.logDebug(MainActivity.LOG_TAG, "AuxFragment refreshCurrentTimeViewTask");
                    }

                    // Skips the whole redraw, including the edge detection in
                    // checkConnectionChange, while the code-entry screen is shown.
                    if (MainActivity.isEnterCodeShown()) {
                        return; //do not refresh gui on code screen.
                    }

                    // The name labels change only with the mode. Mode 1 redraws the display on
                    // every tick as well, because it shows the clock.
                    if (lastMode != HomeFragment.displayMode) {
                        refreshAuxName();
                    }


                    if (lastMode != HomeFragment.displayMode || HomeFragment.displayMode == 1) {
                        refreshDisplay();
                    }

                    lastMode = HomeFragment.displayMode;

                    refreshNoInternet();
                    refreshNetworkIcon();
                    refreshGeofenceIcons(true);
                    refreshHijackIcon();
                    refreshSubscriptionIcon();
                    refreshSmsIcon();
                    refreshValetIcon();
                    refreshGpsWait();
                    refreshOutputIcons();
                    refreshAccuStatus();
                    checkConnectionChange();

                }//public void run()
            });
        }//public void run()
    }

    /**
     * Stops the periodic redraw while the fragment is not visible. onResume starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//public void onPause()

    /**
     * Maps values 1 to 6 to the six output icons. Any other value, such as 0 or 7, falls back to
     * aux_icon_1.
     */
    int getAuxIconRes(int linkMode) {
        int ret = R.drawable.aux_icon_1;
        switch (linkMode) {
            case 1:
                break;
            case 2:
                ret = R.drawable.aux_icon_2;
                break;
            case 3:
                ret = R.drawable.aux_icon_3;
                break;
            case 4:
                ret = R.drawable.aux_icon_4;
                break;
            case 5:
                ret = R.drawable.aux_icon_5;
                break;
            case 6:
                ret = R.drawable.aux_icon_6;
                break;
        }

        return ret;
    }


    /**
     * Refreshes everything at once when new vehicle data arrives. If the active vehicle is not
     * paired, it first navigates back, and the refresh still runs afterwards. Geofence blinking is
     * not advanced here, so the 500 ms rhythm stays even.
     */
    @Override
    public void onUpdate() {
        Logger.logDebug(MainActivity.LOG_TAG, "AuxFragment bleRefreshUI");
        try {
            VehicleStatus status = MainActivity.getActiveVehicle();
            if (status != null && !status.paired) {
                Logger.logDebug(MainActivity.LOG_TAG, "AuxFragment bleRefreshUI try BACK");
                Navigator.handleBack(MainActivity.instance);
            }

            refreshDisplay();
            refreshAuxName();
            refreshNoInternet();
            refreshActiveCar();
            refreshGeofenceIcons(false);
            refreshGpsWait();
            refreshOutputIcons();
            refreshAccuStatus();

            refreshAuxButtons();
            refreshIconPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the code of a completed hold and sends the matching command for the real vehicle
     * list (simple set to false). Only known codes lead to a full refresh through onUpdate.
     */
    @Override
    public void onIndexSelected(int resultCode) {
        Logger.logDebug(MainActivity.LOG_TAG, "AuxFragment doCommand:"+ resultCode);
        // Clearing this before ACTION_UP arrives stops the button listener from showing the
        // long-press hint for a hold that succeeded.
        touchPressed = false;
        switch (resultCode){
                case 110:
                    sendAux1On(MainActivity.instance, false);
                    break;
                case 111:
                    sendAux1Off(MainActivity.instance, false);
                    break;
                case 120:
                    sendAux2On(MainActivity.instance, false);
                    break;
                case 121:
                    sendAux2Off(MainActivity.instance, false);
                    break;
                case 122:
                    sendAux3On(MainActivity.instance, false);
                    break;
                case 123:
                    sendAux3Off(MainActivity.instance, false);
                    break;
                // An unknown code sends nothing and returns without a refresh.
                default:
                    return ;//DO NOT REFRESH
        }

        onUpdate();
    }
}

/*
 * Drives the valet-mode screen: a display panel, a row of vehicle status icons, and two buttons
 * that send a command only after a press-and-hold. Views are bound in onActivityCreated. onResume
 * then starts a timer whose task moves to the UI thread every 500 ms to redraw the panel and
 * icons, and onPause and onDestroy stop the timer and the blink animations. What the panel shows
 * depends on the static HomeFragment.displayMode and on the history item picked by
 * HomeFragment.lastCommandResult, and other screens share both of these. The fragment hands itself
 * to the progress bar through start, and onIndexSelected turns each command code it receives into
 * a server request recorded in HistoryManager.
 */
package com.obtera.ds.tytangpsplus;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements UpdateCallback so outside code can force a redraw through onUpdate. It also
 * implements OnIndexSelectedListener because it passes itself to the progress bar's start.
 */
public class ValetFragment extends Fragment implements UpdateCallback, OnIndexSelectedListener {

    /**
     * Created in onResume, then cancelled and nulled in onPause and onDestroy. A cancelled Timer
     * can't be scheduled again, so each resume builds a new one.
     */
    Timer refreshTimer;
    TextView activeCarText;
    TextView activeCarDescriptionText;
    TextView displayText1;
    TextView displayText2;
    TextView noInternetText;
    ImageView networkIcon;
    RelativeLayout gpsWaitLayout;
    RelativeLayout displayBackground;
    ImageView accuIcon;
    TextView accuVoltageText;
    ImageView armedIcon;
    ImageView geofenceIcon;
    ImageView auxOutputIcon;
    ImageView hijackStoppedIcon;
    ImageView subscriptionIcon;
    ImageView valetIcon;
    ImageView smsIcon;
    ImageView locatorIcon;

    RelativeLayout ackLayout;
    ImageView ackIcon;
    TextView okText;
    TextView leftButtonText;
    TextView rightButtonText;
    TextView stateText;
    ProgressBarButtons valetProgressBar;
    Button valetOnButton;
    Button valetOffButton;

    /**
     * Set when a button is pressed and cleared by onIndexSelected. If it is still set when the
     * finger lifts, onIndexSelected was not called during that press, and the long-press hint is
     * shown.
     */
    boolean touchPressed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns null if inflation throws. The views are looked up later in onActivityCreated
        // through the activity, so the layout must be attached to it by then.
        View view = null;
        try {
            view = inflater.inflate(R.layout.fragment_valet, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        try {
            // Cancelling the timer here means no further refresh ticks are scheduled once the
            // fragment is being destroyed.
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            stopBlinkAnimations();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Cancelling the animators ends both self-restarting blink chains, because a
     * ViewPropertyAnimator end action does not run when its animation is cancelled. Clearing the
     * flags lets updateValetIcon and updateNoInternetText start fresh chains on a later tick.
     */
    private void stopBlinkAnimations() {
        if (valetIcon != null) {
            valetIcon.animate().cancel();
        }
        valetBlinkStarted = false;
        if (noInternetText != null) {
            noInternetText.animate().cancel();
        }
        noInternetBlinkStarted = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Cancels any timer left over from an earlier resume, so only one refresh timer runs
            // at a time.
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshTimer = new Timer();
        // The first tick comes after 100 ms and then one every 500 ms. Each run happens on the
        // timer's background thread and only posts work to the UI thread.
        refreshTimer.schedule(new RefreshTimerTask(), 100, 500);  // 0.5sec

        // Timer ticks don't refresh the car labels; only this call, onUpdate and a connection loss
        // in checkConnectionChange do.
        refreshActiveCar();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are found through the activity's whole view tree rather than this fragment's own
        // view. Each id therefore has to be unique among all views the activity shows, or the
        // first match is taken.
        valetProgressBar = (ProgressBarButtons) getActivity().findViewById(R.id.progressBarButtons_valet);
        activeCarText = (TextView) getActivity().findViewById(R.id.textView_valet_active_car);
        activeCarDescriptionText = (TextView) getActivity().findViewById(R.id.textView_valet_active_car_description);
        displayBackground = (RelativeLayout) getActivity().findViewById(R.id.relativeLayout_valet_display_background);
        gpsWaitLayout = (RelativeLayout) getActivity().findViewById(R.id.relativeLayout_valet_gps_wait);
        displayText1 = (TextView) getActivity().findViewById(R.id.textView_valet_display_text_1);
        displayText2 = (TextView) getActivity().findViewById(R.id.textView_valet_display_text_2);
        noInternetText = (TextView) getActivity().findViewById(R.id.textView_valet_display_no_internet_connection);
        networkIcon = (ImageView) getActivity().findViewById(R.id.imageView_valet_network_connection);
        accuIcon = (ImageView) getActivity().findViewById(R.id.imageView_valet_accu_icon);
        accuVoltageText = (TextView) getActivity().findViewById(R.id.textView_display_valet_accu_voltage);
        armedIcon = (ImageView) getActivity().findViewById(R.id.imageView_valet_armed_icon);
        geofenceIcon = (ImageView) getActivity().findViewById(R.id.imageView_valet_geofence_icon);
        auxOutputIcon = (ImageView) getActivity().findViewById(R.id.imageView_valet_aux_output_icon);
        hijackStoppedIcon = (ImageView) getActivity().findViewById(R.id.imageView_valet_hijack_vehicle_stopped);
        subscriptionIcon = (ImageView) getActivity().findViewById(R.id.imageView_valet_subscription);
        smsIcon = (ImageView) getActivity().findViewById(R.id.imageView_display_valet_sms_icon);
        valetIcon = (ImageView) getActivity().findViewById(R.id.imageView_display_valet_valet);
        locatorIcon = (ImageView) getActivity().findViewById(R.id.imageView_valet_locator_icon);

        ackLayout = (RelativeLayout) getActivity().findViewById(R.id.relativeLayout_display_valet_ack);
        okText = (TextView) getActivity().findViewById(R.id.textView_display_valet_ok);
        ackIcon = (ImageView) getActivity().findViewById(R.id.imageView_display_valet_ack_icon);
        leftButtonText = (TextView) getActivity().findViewById(R.id.textView_valet_left_button);
        rightButtonText = (TextView) getActivity().findViewById(R.id.textView_valet_right_button);
        stateText = (TextView) getActivity().findViewById(R.id.textView_valet_state);

        valetOnButton = (Button) getActivity().findViewById(R.id.button_valet_on);
        valetOffButton = (Button) getActivity().findViewById(R.id.button_valet_off);

        // Reset so that a press left over from an earlier view doesn't trigger the long-press
        // hint.
        touchPressed = false;
        try {
            // Registers this fragment as the listener that onIndexSelected serves.
            valetProgressBar.start(this);
            networkIcon.setVisibility(View.INVISIBLE);
            valetOnButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    // Touch down starts the hold for command code 106 and marks the press. Release
                    // or cancel resets the bar, so letting go early aborts the hold.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        valetProgressBar.startCommand(106);
                        valetOnButton.setPressed(true);
                        touchPressed = true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        valetProgressBar.reset();
                        valetOnButton.setPressed(false);
                        // A flag still set means onIndexSelected hasn't run since the press, so
                        // the long-press hint is shown.
                        if (touchPressed) {
                            MainActivity.instance.showLongPressInfo();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        valetProgressBar.reset();
                        valetOnButton.setPressed(false);
                    }

                    // The rect is in parent coordinates, while the event's x and y are relative to
                    // the button, so the button's left and top are added before the test. Example:
                    // left 100, right 300 and a touch x of 250 give 350, which is outside, so
                    // dragging off the button resets the hold.
                    Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    if (!rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                        valetProgressBar.reset();
                        valetOnButton.setPressed(false);
                    }
                    // Consuming every event keeps the button receiving the rest of the gesture
                    // through the release.
                    return true;
                }
            });
            // Uses the same hold and drag-off logic as the on button, but the hold runs for
            // command code 107.
            valetOffButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        valetProgressBar.startCommand(107);
                        valetOffButton.setPressed(true);
                        touchPressed = true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        valetProgressBar.reset();
                        valetOffButton.setPressed(false);
                        if (touchPressed) {
                            MainActivity.instance.showLongPressInfo();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        valetProgressBar.reset();
                        valetOffButton.setPressed(false);
                    }

                    Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    if (!rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                        valetProgressBar.reset();
                        valetOffButton.setPressed(false);
                    }
                    return true;
                }
            });

            // These text views act as the panel's soft buttons. refreshDisplay sets their labels
            // and shows them only in mode 3.
            leftButtonText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLeftButtonClick();
                }
            });
            rightButtonText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRightButtonClick();
                }
            });
            // Draws every icon once before the first timer tick. Passing true lets the geofence
            // image advance here just as it does on a tick.
            updateGeofenceIcon(true);
            updateNoInternetText();
            updateValetIcon();
            updateHijackIcon();
            updateAuxIcon();
            updateSmsIcon();
            updateSubscriptionIcon();
            updateGpsWaitLayout();
            updateAccuIcon();

            refreshActiveCar();
            refreshDisplay();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            stopBlinkAnimations();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the panel for the current display mode from the history item that the last command
     * result points at. Mode 1 shows clock, date and valet state. Mode 2 shows a wait message with
     * the pending event. Mode 3 shows the event itself with optional hide and details buttons. It
     * may first switch displayMode to 1, and every screen reading that static field sees the
     * change.
     */
    void refreshDisplay() {
        try {
            String carName = "";
            int eventId = -1;
            int ackType = -1;
            if (HistoryManager.historyItems.size() > 0) {
                // Falls back to the first history item when the id isn't found. For example, when
                // indexOfItemId returns -1, item 0 is shown.
                int index = HistoryManager.instance.indexOfItemId(HomeFragment.lastCommandResult);
                if (index < 0) {
                    index = 0;
                }
                HistoryManager.HistoryItem historyItem = HistoryManager.historyItems.get(index);
                carName = historyItem.carName;
                eventId = historyItem.eventId;
                ackType = historyItem.ackType;
                // A shown event with id 102 ends mode 3 and returns to the clock view, but only
                // while the phone has a network.
                if (HomeFragment.displayMode == 3) {
                    if (historyItem.eventId == 102 && CommonUtils.isNetworkAvailable(getActivity())) {
                        HomeFragment.displayMode = 1;
                    }
                }
            } else {
                // With an empty history there is no event to show, so the clock view is forced.
                HomeFragment.displayMode = 1;
            }

            int iconId;

            // Runs after the mode may have changed above, so the background follows the final
            // mode. updateBackground repeats the index lookup on its own.
            updateBackground();

            if (HomeFragment.displayMode == 1) {
                // The GPS wait overlay shows only while the app is in the foreground.
                gpsWaitLayout.setVisibility(CommonUtils.isAppInForeground ? View.VISIBLE : View.INVISIBLE);
                displayText1.setVisibility(View.VISIBLE);
                displayText2.setVisibility(View.VISIBLE);

                displayText1.setText(CommonUtils.getCurrentTime());
                displayText2.setText(CommonUtils.getCurrentDate());
                ackLayout.setVisibility(View.INVISIBLE);
                okText.setVisibility(View.INVISIBLE);
                leftButtonText.setVisibility(View.INVISIBLE);
                rightButtonText.setVisibility(View.INVISIBLE);
                stateText.setVisibility(View.VISIBLE);
                String stateTxt = "";

                // With no active vehicle the state line stays empty. With one, it shows the valet
                // on or off text, which is cleared again below if the vehicle isn't connected.
                VehicleStatus vehicleInfo = MainActivity.getActiveVehicle();
                if (vehicleInfo != null) {
                    int msgId = R.string.STR_MORE_SERVICE_SERVICE_STATE_OFF;
                    if (vehicleInfo.valetMode) {
                        msgId = R.string.STR_MORE_SERVICE_SERVICE_STATE_ON;
                    }
                    stateTxt = MainActivity.instance.getResources().getString(msgId);
                }

                stateText.setText(stateTxt);
                vehicleInfo = MainActivity.getActiveVehicle();
                if (vehicleInfo != null) {
                    if (!vehicleInfo.vehicleConnected) {
                        stateText.setText("");
                    }
                }

            } else if (HomeFragment.displayMode == 3) {
                gpsWaitLayout.setVisibility(View.INVISIBLE);
                // A positive resource id means the event has its own icon, which is shown in the
                // ack layout in place of the two text lines. Otherwise the first line holds an
                // event title when ackType is negative and an ack description when it isn't, with
                // the car name below.
                iconId = CommonUtils.getEventIconResource(eventId);
                if (iconId <= 0) {
                    String eventText = "";
                    if (ackType < 0) {
                        eventText = HistoryManager.instance.getEventTitle(getActivity(), eventId);
                    } else {
                        eventText = HistoryManager.instance.getDescription(getActivity(), ackType);
                    }
                    displayText1.setVisibility(View.VISIBLE);
                    displayText2.setVisibility(View.VISIBLE);
                    displayText1.setText(eventText);

                    displayText2.setText(carName);
                    ackLayout.setVisibility(View.INVISIBLE);
                } else {
                    displayText1.setVisibility(View.INVISIBLE);
                    displayText2.setVisibility(View.INVISIBLE);
                    ackLayout.setVisibility(View.VISIBLE);
                    ackIcon.setImageResource(iconId);
                }

                if (CommonUtils.lastCommandBlockUntil == 0) {
                    okText.setVisibility(View.INVISIBLE);
                } else {
                    okText.setVisibility(View.INVISIBLE);
                }

                // The hide button appears only for events that isCommandAllowed accepts, and
                // clicking it runs onLeftButtonClick.
                if (CommonUtils.isCommandAllowed(eventId)) {
                    leftButtonText.setVisibility(View.VISIBLE);
                    leftButtonText.setText(R.string.STR_DISPLAY_HIDE);
                } else {
                    leftButtonText.setVisibility(View.INVISIBLE);
                }
                // The details button likewise follows isEventRestricted and leads to
                // HomeFragment.onClickDetails.
                if (CommonUtils.isEventRestricted(eventId)) {
                    rightButtonText.setVisibility(View.VISIBLE);
                    rightButtonText.setText(R.string.STR_DISPLAY_DETAILS);
                } else {
                    rightButtonText.setVisibility(View.INVISIBLE);
                }

                stateText.setVisibility(View.VISIBLE);
                stateText.setText("");

            } else if (HomeFragment.displayMode == 2) {
                gpsWaitLayout.setVisibility(CommonUtils.isAppInForeground ? View.VISIBLE : View.INVISIBLE);
                displayText1.setVisibility(View.VISIBLE);
                displayText2.setVisibility(View.VISIBLE);

                // The pending-event branch below decides what the two lines finally hold, while
                // the wait message stays in stateText.
                displayText1.setText(MainActivity.instance.getResources().getString(R.string.STR_PLEASE_WAIT));
                displayText2.setText("");

                iconId = CommonUtils.getEventIconResource(eventId);
                if (iconId <= 0) {
                    String eventText = "";
                    if (ackType < 0) {
                        eventText = HistoryManager.instance.getEventTitle(getActivity(), eventId);
                    } else {
                        eventText = HistoryManager.instance.getDescription(getActivity(), ackType);
                    }
                    displayText1.setVisibility(View.VISIBLE);
                    displayText2.setVisibility(View.VISIBLE);
                    displayText1.setText(eventText);

                    displayText2.setText(carName);
                    ackLayout.setVisibility(View.INVISIBLE);
                } else {
                    displayText1.setVisibility(View.INVISIBLE);
                    displayText2.setVisibility(View.INVISIBLE);
                    ackLayout.setVisibility(View.VISIBLE);
                    ackIcon.setImageResource(iconId);
                }

                okText.setVisibility(View.INVISIBLE);

                // Both soft buttons stay hidden while waiting, so they can't be clicked in mode 2.
                leftButtonText.setVisibility(View.INVISIBLE);
                rightButtonText.setVisibility(View.INVISIBLE);

                stateText.setVisibility(View.VISIBLE);
                stateText.setText(R.string.STR_PLEASE_WAIT);
            }
            displayText1.requestFocus();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while drawing is printed and logged here instead of escaping from the
            // UI-thread task that called this method.
            Logger.logDebug(MainActivity.LOG_TAG, "ValetFragment refreshDisplay() Exception...");
        }
    }

    /**
     * Does nothing until MainActivity has an instance, because that instance fills the labels.
     */
    void refreshActiveCar() {
        if (MainActivity.instance != null) {
            MainActivity.instance.refreshActiveCarInfo(activeCarText, activeCarDescriptionText);
        }
    }

    /**
     * Starts at -1, which differs from every mode handled here, so the first tick always redraws
     * the panel.
     */
    int lastMode = -1;
    /**
     * Flips on each geofence update while the vehicle is outside the fence, choosing which of the
     * two images is shown.
     */
    boolean geofenceToggle = false;
    boolean valetBlinkStarted = false;

    /**
     * Direction of the next no-internet fade step: false means the next step fades in to alpha 1,
     * true means it fades out to 0.
     */
    boolean noInternetToggle = false;
    boolean noInternetBlinkStarted = false;

    /**
     * Reacts only to changes in connectivity since the last call, stored in wasConnected. Going
     * online reloads the vehicle list from the server, and going offline refreshes the car labels.
     * Because wasConnected starts true, a first call while offline counts as a loss.
     */
    void checkConnectionChange() {
        boolean res = CommonUtils.isNetworkAvailable(getActivity());
        if (!wasConnected && res) {
            ServerApi.instance.serverGetVehicles(getActivity(), 0);
        }
        if (wasConnected && !res) {
            refreshActiveCar();
        }
        wasConnected = res;
    }

    /**
     * Final result: the overlay is hidden in mode 3 and whenever the phone is offline, and
     * otherwise it is visible only while the app is in the foreground. The locator icon is set
     * hidden on both the early-return path and the normal path.
     */
    void updateGpsWaitLayout() {
        try {
            // The status icons read the active vehicle, so they are hidden while mode 3 shows an
            // event that isn't from it. The icon methods that follow open with the same check.
            if ((HomeFragment.displayMode == 3) && (!CommonUtils.isEventFromActiveVehicle())) {
                gpsWaitLayout.setVisibility(View.INVISIBLE);
                locatorIcon.setVisibility(View.INVISIBLE);
                return;
            }

            if (HomeFragment.displayMode == 1 || HomeFragment.displayMode == 2) {
                gpsWaitLayout.setVisibility(CommonUtils.isAppInForeground ? View.VISIBLE : View.INVISIBLE);
            } else if (HomeFragment.displayMode == 3) {
                gpsWaitLayout.setVisibility(View.INVISIBLE);
            }
            RadarFragment.loadRadarPrefs(MainActivity.instance);
            RadarFragment.isCarPositionSaved();
            locatorIcon.setVisibility(View.INVISIBLE);

            if (HomeFragment.displayMode == 3) {
                gpsWaitLayout.setVisibility(View.INVISIBLE);
            } else {
                gpsWaitLayout.setVisibility(CommonUtils.isAppInForeground ? View.VISIBLE : View.INVISIBLE);
            }
        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            gpsWaitLayout.setVisibility(View.INVISIBLE);
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the valet icon only when the phone is online and an active vehicle exists, is
     * connected and has valetMode set. In every other case the icon is hidden.
     */
    void updateValetIcon() {
        try {
            if ((HomeFragment.displayMode == 3) && (!CommonUtils.isEventFromActiveVehicle())) {
                valetIcon.setVisibility(View.INVISIBLE);
                return;
            }

            if (!CommonUtils.isNetworkAvailable(MainActivity.instance)) {
                valetIcon.setVisibility(View.INVISIBLE);
                return;
            }
            VehicleStatus vehicleInfo = MainActivity.getActiveVehicle();
            if (vehicleInfo != null) {
                if (!vehicleInfo.vehicleConnected) {
                    valetIcon.setVisibility(View.INVISIBLE);
                    return;
                }

                if (vehicleInfo.valetMode) {
                    valetIcon.setVisibility(View.VISIBLE);

                    // start the blinking animation only once; it keeps itself running
                    if (!valetBlinkStarted) {
                        // Only pause or destroy clears this flag, so once started the chain keeps
                        // running while the icon is hidden through visibility.
                        valetBlinkStarted = true;
                        // Runs a chain of 500 ms fades. The first step goes to 0. Each end action
                        // then fades to 1 when alpha is below 1, or to 0.05 when it is at 1, and
                        // passes itself on as the next end action. After the first fade the icon
                        // swings between 1 and 0.05, one full cycle per second.
                        valetIcon.animate().setDuration(500).alpha(0.0f).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (valetIcon.getAlpha() == 1.0f) {
                                        valetIcon.animate().setDuration(500).alpha(0.05f).withEndAction(this);
                                    } else {
                                        valetIcon.animate().setDuration(500).alpha(1.0f).withEndAction(this);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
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

    /**
     * Shows the armed icon while the active vehicle is armed. The geofence icon shows only when
     * the vehicle is armed and geofenceAlarm is set: steady inside the fence, alternating between
     * two images outside it.
     */
    void updateGeofenceIcon(boolean upd) {
        try {
            if ((HomeFragment.displayMode == 3) && (!CommonUtils.isEventFromActiveVehicle())) {
                armedIcon.setVisibility(View.INVISIBLE);
                geofenceIcon.setVisibility(View.INVISIBLE);
                return;
            }

            if (!CommonUtils.isNetworkAvailable(getActivity())) {
                armedIcon.setVisibility(View.INVISIBLE);
                geofenceIcon.setVisibility(View.INVISIBLE);
                return;
            }
            VehicleStatus vehicleInfo = MainActivity.getActiveVehicle();
            if (vehicleInfo == null) {
                armedIcon.setVisibility(View.INVISIBLE);
                geofenceIcon.setVisibility(View.INVISIBLE);
                return;
            }

            if (vehicleInfo.armed) {
                armedIcon.setVisibility(View.VISIBLE);

                if (vehicleInfo.geofenceAlarm) {
                    geofenceIcon.setVisibility(View.VISIBLE);
                    if (vehicleInfo.geofenceInside) {
                        geofenceIcon.setImageResource(R.drawable.geofence);
                    } else {
                        // With upd false, as onUpdate passes, the outside-fence image is left
                        // unchanged, so only timer ticks and setup advance the alternation.
                        if (!upd) {
                            return;
                        }
                        // alternate between the two icons on each update
                        geofenceToggle = !geofenceToggle;
                        if (geofenceToggle) {
                            geofenceIcon.setImageResource(R.drawable.geofence);
                        } else {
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void updateHijackIcon() {
        try {
            if ((HomeFragment.displayMode == 3) && (!CommonUtils.isEventFromActiveVehicle())) {
                hijackStoppedIcon.setVisibility(View.INVISIBLE);
                return;
            }

            if (!CommonUtils.isNetworkAvailable(getActivity())) {
                hijackStoppedIcon.setVisibility(View.INVISIBLE);
                return;
            }

            int hijack = View.INVISIBLE;
            VehicleStatus vehicleInfo = MainActivity.getActiveVehicle();
            if (vehicleInfo != null) {
                if (!vehicleInfo.vehicleConnected) {
                    hijackStoppedIcon.setVisibility(View.INVISIBLE);
                    return;
                }
                // blink while tracking
                if (vehicleInfo.tracking) {
                    hijack = View.VISIBLE;
                    // Flipping from the current visibility produces the blink: with a call every
                    // 500 ms tick, the icon is shown on one tick and hidden on the next.
                    if (hijackStoppedIcon.getVisibility() == View.VISIBLE) {
                        hijack = View.INVISIBLE;
                    }
                }
            }
            hijackStoppedIcon.setVisibility(hijack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connectivity seen on the previous checkConnectionChange call. It starts true.
     */
    boolean wasConnected = true;

    /**
     * Blinks tick by tick while the active vehicle is not connected and the phone itself is
     * online. It is hidden when the phone is offline, when the vehicle is connected, or when there
     * is no active vehicle.
     */
    void updateNetworkIcon() {
        try {
            if ((HomeFragment.displayMode == 3) && (!CommonUtils.isEventFromActiveVehicle())) {
                networkIcon.setVisibility(View.INVISIBLE);
                return;
            }

            if (!CommonUtils.isNetworkAvailable(getActivity())) {
                networkIcon.setVisibility(View.INVISIBLE);
                return;
            }

            int network = View.INVISIBLE;
            VehicleStatus vehicleInfo = MainActivity.getActiveVehicle();
            if (vehicleInfo != null) {
                if (vehicleInfo.vehicleConnected) {
                    network = View.INVISIBLE;
                } else {
                    network = View.VISIBLE;
                    if (networkIcon.getVisibility() == View.VISIBLE) {
                        network = View.INVISIBLE;
                    }
                }
            }
            networkIcon.setVisibility(network);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In mode 3 the icon is hidden when the first history item is an event that isCommandAllowed
     * accepts. Otherwise it shows while the active vehicle reports auxOutput, with an image chosen
     * from its linkMode.
     */
    void updateAuxIcon() {
        try {
            if ((HomeFragment.displayMode == 3) && (!CommonUtils.isEventFromActiveVehicle())) {
                auxOutputIcon.setVisibility(View.INVISIBLE);
                return;
            }

            if (!CommonUtils.isNetworkAvailable(getActivity())) {
                auxOutputIcon.setVisibility(View.INVISIBLE);
                return;
            }

            if (HomeFragment.displayMode == 3) {
                if (HistoryManager.historyItems.size() > 0) {
                    HistoryManager.HistoryItem historyItem = HistoryManager.historyItems.get(0);
                    if (CommonUtils.isCommandAllowed(historyItem.eventId)) {
                        auxOutputIcon.setVisibility(View.INVISIBLE);
                        return;
                    }
                }
            }

            int auxOutput = View.INVISIBLE;
            VehicleStatus vehicleInfo = MainActivity.getActiveVehicle();
            if (vehicleInfo != null) {
                if (vehicleInfo.auxOutput) {
                    auxOutput = View.VISIBLE;

                    int iconRescId = CommonUtils.getDisplayIconResource(vehicleInfo.linkMode);
                    auxOutputIcon.setImageResource(iconRescId);
                }
            }
            auxOutputIcon.setVisibility(auxOutput);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * subscriptionDays selects three cases: below 0 hidden, exactly 0 steady, above 0 blinking
     * tick by tick. Example: 0 fails the below-0 test and hits the at-most-0 branch, so the icon
     * stays on, while 5 reaches the flip at the end.
     */
    void updateSubscriptionIcon() {
        try {
            if ((HomeFragment.displayMode == 3) && (!CommonUtils.isEventFromActiveVehicle())) {
                subscriptionIcon.setVisibility(View.INVISIBLE);
                return;
            }

            if (!CommonUtils.isNetworkAvailable(getActivity())) {
                subscriptionIcon.setVisibility(View.INVISIBLE);
                return;
            }

            int subscription = View.INVISIBLE;

            VehicleStatus vehicleInfo = MainActivity.getActiveVehicle();
            if (vehicleInfo != null) {
                if (vehicleInfo.subscriptionDays < 0) {
                    subscription = View.INVISIBLE;
                    subscriptionIcon.setVisibility(subscription);
                    return;
                }
                if (vehicleInfo.subscriptionDays <= 0) {
                    subscription = View.VISIBLE;
                    subscriptionIcon.setVisibility(subscription);
                    return;
                }
                subscription = View.VISIBLE;
                if (subscriptionIcon.getVisibility() == View.VISIBLE) {
                    subscription = View.INVISIBLE;
                }
            }
            subscriptionIcon.setVisibility(subscription);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other icon methods, this one doesn't check the network. It shows whenever
     * countUnreadBleEvents is above 0.
     */
    void updateSmsIcon() {
        try {
            if ((HomeFragment.displayMode == 3) && (!CommonUtils.isEventFromActiveVehicle())) {
                smsIcon.setVisibility(View.INVISIBLE);
                return;
            }

            int sms = View.INVISIBLE;
            if (CommonUtils.countUnreadBleEvents() > 0) {
                sms = View.VISIBLE;
            }

            smsIcon.setVisibility(sms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * For a connected active vehicle the icon blinks tick by tick while the engine runs and is
     * steady otherwise. The voltage text shows the reported string with a V appended, so 12.6
     * becomes 12.6V. With no voltage string the text is hidden, and the icon is hidden too unless
     * the engine is running.
     */
    void updateAccuIcon() {
        try {
            if ((HomeFragment.displayMode == 3) && (!CommonUtils.isEventFromActiveVehicle())) {
                accuIcon.setVisibility(View.INVISIBLE);
                accuVoltageText.setVisibility(View.INVISIBLE);
                return;
            }

            if (!CommonUtils.isNetworkAvailable(getActivity())) {
                accuIcon.setVisibility(View.INVISIBLE);
                accuVoltageText.setVisibility(View.INVISIBLE);
                return;
            }

            VehicleStatus vehicleInfo = MainActivity.getActiveVehicle();
            if (vehicleInfo != null) {
                if (!vehicleInfo.vehicleConnected) {
                    accuIcon.setVisibility(View.INVISIBLE);
                    accuVoltageText.setVisibility(View.INVISIBLE);
                    return;
                }


                if (vehicleInfo.engineRunning) {
                    accuIcon.setVisibility(accuIcon.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                } else {
                    accuIcon.setVisibility(View.VISIBLE);
                }

                if (vehicleInfo.accuVoltage != null && vehicleInfo.accuVoltage.length() > 0) {
                    accuVoltageText.setVisibility(View.VISIBLE);
                    accuVoltageText.setText(vehicleInfo.accuVoltage + "V");
                } else {
                    accuVoltageText.setVisibility(View.INVISIBLE);
                    if (!vehicleInfo.engineRunning) {
                        accuIcon.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                accuIcon.setVisibility(View.INVISIBLE);
                accuVoltageText.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides connectivity by network type rather than by isNetworkAvailable. Without a connection
     * it hides the network icon, lets MainActivity hide its network progress bar, turns mode 2
     * back into mode 1, and blinks the no-internet text over the panel. With a connection it hides
     * that text and shows the state line again.
     */
    void updateNoInternetText() {
        int networkType = CommonUtils.getNetworkType(MainActivity.instance);
        // any network type other than 1 or 2 is shown as no connection
        if (networkType != 1 && networkType != 2) {
            networkIcon.setVisibility(View.INVISIBLE);
            if (MainActivity.instance != null) {
                // The mode change sits inside this instance check, so without a MainActivity
                // instance mode 2 is kept.
                MainActivity.instance.hideNetworkProgressBarFinally();
                if (HomeFragment.displayMode == 2) {
                    HomeFragment.displayMode = 1;
                }
            }
            noInternetText.setVisibility(View.VISIBLE);
            // Set once and not cleared here, so the animation chain starts only once until the
            // fragment pauses.
            if (!noInternetBlinkStarted) {
                noInternetBlinkStarted = true;
                noInternetToggle = false;
                // A 500 ms fade chain: it first fades to 0, then each end action fades to 1 or to
                // 0 according to noInternetToggle, flips the toggle and passes itself on. The text
                // keeps pulsing between 0 and 1 until stopBlinkAnimations cancels it.
                noInternetText.animate().setDuration(500).alpha(0.0f).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (noInternetToggle) {
                                noInternetText.animate().setDuration(500).alpha(0.0f).withEndAction(this);
                            } else {
                                noInternetText.animate().setDuration(500).alpha(1.0f).withEndAction(this);
                            }
                            noInternetToggle = !noInternetToggle;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // The no-internet text takes the place of the display lines and state text that
            // refreshDisplay may have shown.
            displayText1.setVisibility(View.INVISIBLE);
            displayText2.setVisibility(View.INVISIBLE);
            stateText.setVisibility(View.INVISIBLE);

        } else {
            // Only stateText is shown again here. The display lines are shown again by
            // refreshDisplay.
            noInternetText.setVisibility(View.INVISIBLE);
            stateText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Orange only when mode 3 shows a history item with event id 1001 or 1011. The item comes from
     * the same lastCommandResult lookup, with fallback to item 0, that refreshDisplay uses. Every
     * other case, including a null or empty history, gets blue.
     */
    void updateBackground() {
        boolean safeEvent = false;
        if (HistoryManager.historyItems != null && HistoryManager.historyItems.size() > 0) {
            int index = HistoryManager.instance.indexOfItemId(HomeFragment.lastCommandResult);
            if (index < 0) {
                index = 0;
            }

            HistoryManager.HistoryItem historyItem = HistoryManager.historyItems.get(index);
            if (historyItem.eventId == 1001 || historyItem.eventId == 1011) {
                safeEvent = true;
            }
        }

        if (safeEvent && HomeFragment.displayMode == 3) {
            displayBackground.setBackgroundResource(R.drawable.display_background_orange);
        } else {
            displayBackground.setBackgroundResource(R.drawable.display_background_blue);
        }
    }

    /**
     * Redraws on request from outside the timer. It passes false to updateGeofenceIcon, so these
     * calls don't advance the geofence alternation. It skips the valet, network, hijack,
     * subscription and SMS icons, and it refreshes the car labels, which ticks don't.
     */
    @Override
    public void onUpdate() {
        Logger.logDebug(MainActivity.LOG_TAG, "ValetFragment bleRefreshUI");
        try {
            refreshDisplay();
            updateNoInternetText();

            refreshActiveCar();

            updateGeofenceIcon(false);
            updateGpsWaitLayout();
            updateAuxIcon();

            updateAccuIcon();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the hide button: drops back to the clock view and stops the siren sound. Setting the
     * static mode affects every screen that reads HomeFragment.displayMode.
     */
    void onLeftButtonClick() {
        HomeFragment.displayMode = 1;
        refreshDisplay();
        if(MainActivity.instance != null) {
            CommonUtils.stopSirene(MainActivity.instance);
        }
    }

    void onRightButtonClick() {
        HomeFragment.onClickDetails();
    }

    /**
     * Receives a command code from the progress bar. Clearing touchPressed first keeps the
     * following release from showing the long-press hint. Codes without a case are ignored.
     */
    @Override
    public void onIndexSelected(int index) {
        touchPressed = false;
        switch (index) {
            case 106:
                sendCommand106();
                break;
            case 107:
                sendCommand107();
                break;
            case 108:
                sendCommand108();
                break;
            case 109:
                sendCommand109();
                break;
            case 112:
                sendCommand112();
                break;
            default:
                break;
        }
    }

    /**
     * Stops any playing sound and alarm, then runs four guards in order, each returning early:
     * phone online, user logged in, vehicles configured, and an active vehicle chosen. The
     * vehicles check applies only when MainActivity has an instance. When all pass, it records a
     * history item for event 106 under a fresh command id and sends it through
     * deviceCommandService.
     */
    public void sendCommand106() {
        CommonUtils.stopSound();
        CommonUtils.stopSoundAlarm();
        if (!CommonUtils.checkPhoneOnline(getActivity())) {
            return;
        }
        if (!CommonUtils.checkLoggedIn(getActivity())) {
            return;
        }
        if (MainActivity.instance != null && !MainActivity.hasVehicles()) {
            CommonUtils.showVehiclesNotConfigured();
            return;
        }
        if (!MainActivity.hasActiveVehicleId()) {
            CommonUtils.showChooseActiveVehicleToast(getActivity());
            return;
        }

        String commandId = CommonUtils.nextCommandId(getActivity());
        // The history item is added before the request, so its id can be sent along with the
        // command id.
        int id = HistoryManager.instance.addItem(getActivity(), 106, -1, MainActivity.getActiveVehicleId(), commandId);
        ServerApi.instance.deviceCommandService(getActivity(), commandId, id);
    }

    /**
     * Same sound stops, guards and steps as sendCommand106, but records event 107 and sends it
     * through deviceCommandServiceOff.
     */
    public void sendCommand107() {
        CommonUtils.stopSound();
        CommonUtils.stopSoundAlarm();
        if (!CommonUtils.checkPhoneOnline(getActivity())) {
            return;
        }
        if (!CommonUtils.checkLoggedIn(getActivity())) {
            return;
        }
        if (MainActivity.instance != null && !MainActivity.hasVehicles()) {
            CommonUtils.showVehiclesNotConfigured();
            return;
        }
        if (!MainActivity.hasActiveVehicleId()) {
            CommonUtils.showChooseActiveVehicleToast(getActivity());
            return;
        }

        String commandId = CommonUtils.nextCommandId(getActivity());
        int id = HistoryManager.instance.addItem(getActivity(), 107, -1, MainActivity.getActiveVehicleId(), commandId);
        ServerApi.instance.deviceCommandServiceOff(getActivity(), commandId, id);
    }

    /**
     * Uses the same guards as sendCommand106 but leaves sounds playing. After sending, it
     * navigates to the main screen.
     */
    public void sendCommand108() {
        if (!CommonUtils.checkPhoneOnline(getActivity())) {
            return;
        }
        if (!CommonUtils.checkLoggedIn(getActivity())) {
            return;
        }
        if (MainActivity.instance != null && !MainActivity.hasVehicles()) {
            CommonUtils.showVehiclesNotConfigured();
            return;
        }
        if (!MainActivity.hasActiveVehicleId()) {
            CommonUtils.showChooseActiveVehicleToast(getActivity());
            return;
        }

        String commandId = CommonUtils.nextCommandId(getActivity());
        int id = HistoryManager.instance.addItem(getActivity(), 108, -1, MainActivity.getActiveVehicleId(), commandId);
        ServerApi.instance.deviceCommandNoOpS(getActivity(), commandId, id);
        Navigator.showMain(MainActivity.instance, false, false);
    }

    /**
     * Same steps as sendCommand108, for event 109 sent through deviceCommandNoOpT.
     */
    public void sendCommand109() {
        if (!CommonUtils.checkPhoneOnline(getActivity())) {
            return;
        }
        if (!CommonUtils.checkLoggedIn(getActivity())) {
            return;
        }
        if (MainActivity.instance != null && !MainActivity.hasVehicles()) {
            CommonUtils.showVehiclesNotConfigured();
            return;
        }
        if (!MainActivity.hasActiveVehicleId()) {
            CommonUtils.showChooseActiveVehicleToast(getActivity());
            return;
        }

        String commandId = CommonUtils.nextCommandId(getActivity());
        int id = HistoryManager.instance.addItem(getActivity(), 109, -1, MainActivity.getActiveVehicleId(), commandId);
        ServerApi.instance.deviceCommandNoOpT(getActivity(), commandId, id);
        Navigator.showMain(MainActivity.instance, false, false);
    }

    /**
     * Same steps as sendCommand108, for event 112 sent through deviceCommandNoOpU.
     */
    public void sendCommand112() {
        if (!CommonUtils.checkPhoneOnline(getActivity())) {
            return;
        }
        if (!CommonUtils.checkLoggedIn(getActivity())) {
            return;
        }
        if (MainActivity.instance != null && !MainActivity.hasVehicles()) {
            CommonUtils.showVehiclesNotConfigured();
            return;
        }
        if (!MainActivity.hasActiveVehicleId()) {
            CommonUtils.showChooseActiveVehicleToast(getActivity());
            return;
        }

        String commandId = CommonUtils.nextCommandId(getActivity());
        int id = HistoryManager.instance.addItem(getActivity(), 112, -1, MainActivity.getActiveVehicleId(), commandId);
        ServerApi.instance.deviceCommandNoOpU(getActivity(), commandId, id);
        Navigator.showMain(MainActivity.instance, false, false);
    }

    /**
     * The task only hands work to the UI thread, because views may be touched only there. Nothing
     * is posted while MainActivity has no instance.
     */
    class RefreshTimerTask extends TimerTask {

        @Override
        public void run() {
            if (MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(refreshCurrentTimeViewTask);
            }
        }

        /**
         * Each RefreshTimerTask builds its own runnable, and that same instance is posted on every
         * tick.
         */
        Runnable refreshCurrentTimeViewTask = new Runnable() {
            public void run() {
                // Only logs when the activity is paused; the refresh still runs.
                if (MainActivity.instance.paused) {
                    Logger.logDebug(MainActivity.LOG_TAG, "ValetFragment refreshCurrentTimeViewTask");
                }

                // While the enter-code screen is shown, the whole tick is skipped and the panel
                // and icons are left untouched.
                if (MainActivity.isEnterCodeShown()) {
                    return;
                }

                // The panel redraws when the mode has changed since the last tick, and on every
                // tick in mode 1, where the clock has to advance. In modes 2 and 3 the content
                // otherwise stays as drawn until the mode changes.
                if (lastMode != HomeFragment.displayMode || (HomeFragment.displayMode == 1)) {
                    refreshDisplay();
                }
                lastMode = HomeFragment.displayMode;

                // This must run after refreshDisplay. Without a connection, the hiding done here
                // then overrides the visibility refreshDisplay just set.
                updateNoInternetText();
                // The network, hijack, subscription and running-engine accu icons flip their
                // visibility on each call, so calling them once per tick here gives a blink of 500
                // ms on and 500 ms off.
                updateNetworkIcon();

                updateValetIcon();

                updateHijackIcon();
                updateGpsWaitLayout();
                updateSubscriptionIcon();
                updateSmsIcon();

                updateGeofenceIcon(true);
                updateAuxIcon();

                updateAccuIcon();

                // Connectivity is compared with the previous tick's value here, once per tick.
                checkConnectionChange();
            }
        };
    }
}

/*
 * Shows a status screen for the active vehicle with two press-and-hold buttons and a row of state
 * icons. onActivityCreated binds the views and hands the fragment to ProgressBarButtons. It wires
 * the buttons so that holding one starts command index 100 or 101, and onIndexSelected then runs
 * goHome or openMenu, which stop sounds, return home and send a command through MainActivity.
 * While resumed, a Timer ticks every 500 ms and reruns the updaters on the UI thread. The updaters
 * read MainActivity.getActiveVehicle(), HomeFragment.displayMode and network state, and several
 * toggle visibility on each call, so the tick rate sets the blink rate.
 */
package com.obtera.ds.tytangpsplus;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

public class HijackFragment extends Fragment implements OnIndexSelectedListener, UpdateCallback
{

    ImageView accuIcon;
    TextView  accuVoltageText;
    ImageView carConnectionIcon;
    ImageView armedIcon;
    ImageView geofenceIcon;
    ImageView auxOutputIcon;
    ImageView vehicleStoppedIcon;
    ImageView subscriptionIcon;
    ImageView smsIcon;
    ImageView valetIcon;
    ImageView locatorIcon;
    RelativeLayout gpsWaitLayout;
    TextView carNameText;
    TextView carDescriptionText;
    TextView displayText;
    TextView noInternetText;
    ImageView startButton;
    ImageView stopButton;
    ProgressBarButtons progressBarButtons;
    /**
     * Set on ACTION_DOWN of either button and cleared only by onIndexSelected and
     * onActivityCreated. If it is still true on ACTION_UP, no index was selected since the press,
     * so the long-press info is shown.
     */
    boolean touchPressed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The locale is applied before inflating so that strings resolved while inflating use
        // CommonUtils.appLocale. This step is skipped while the activity singleton is not set.
        if (MainActivity.instance != null)
        {
            CommonUtils.setLocale(MainActivity.instance, CommonUtils.appLocale);
        }

        // If inflation throws, the stack trace is printed and null is returned, leaving the
        // fragment without a view.
        View view = null;
        try
        {
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.fragment_hijack, container, false);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {

        super.onActivityCreated(savedInstanceState);

        // Views are looked up through the activity rather than the fragment's own view, so these
        // ids must resolve in the activity's whole hierarchy. A missing id leaves its field null.
        progressBarButtons = (ProgressBarButtons) getActivity().findViewById(R.id.progressBarButtons_hijack);
        accuIcon = (ImageView) getActivity().findViewById(R.id.imageView_hijack_accu);
        accuVoltageText = (TextView) getActivity().findViewById(R.id.textView_display_hijack_accu_voltage);
        carConnectionIcon = (ImageView) getActivity().findViewById(R.id.imageView_hijack_car_connection_type);
        armedIcon = (ImageView) getActivity().findViewById(R.id.imageView_hijack_armed_icon);
        auxOutputIcon = (ImageView) getActivity().findViewById(R.id.imageView_hijack_aux_output_icon);
        geofenceIcon = (ImageView) getActivity().findViewById(R.id.imageView_hijack_geofence_icon);
        vehicleStoppedIcon = (ImageView) getActivity().findViewById(R.id.imageView_hijack_hijack_vehicle_stopped);
        subscriptionIcon = (ImageView) getActivity().findViewById(R.id.imageView_hijack_subscription);
        smsIcon = (ImageView) getActivity().findViewById(R.id.imageView_hijack_sms);
        valetIcon = (ImageView) getActivity().findViewById(R.id.imageView_hijack_valet);
        locatorIcon = (ImageView) getActivity().findViewById(R.id.imageView_hijack_locator_icon);
        gpsWaitLayout = (RelativeLayout) getActivity().findViewById(R.id.relativeLayout_hijack_gps_wait);
        stopButton = (ImageView) getActivity().findViewById(R.id.imageView_hijack_stop);
        startButton = (ImageView) getActivity().findViewById(R.id.imageView_hijack_start);
        carNameText = (TextView) getActivity().findViewById(R.id.textView_hijack_active_car_name);
        carDescriptionText = (TextView) getActivity().findViewById(R.id.textView_hijack_active_car_description);
        displayText = (TextView) getActivity().findViewById(R.id.textView_display_hijack_text_1);
        noInternetText = (TextView) getActivity().findViewById(R.id.textView_hijack_no_internet_connection);

        // Cleared so that a fresh view starts with no pending press.
        touchPressed = false;

        try
        {
            // Registers this fragment with ProgressBarButtons, then draws the initial state once
            // before the timer starts in onResume.
            progressBarButtons.start(this);
            onUpdate();
            updateValetIcon();
            updateAccuIcons();

            // Forces the icon hidden after the onUpdate call above, which may have toggled it, so
            // later blinking in updateConnectionIcon starts from hidden.
            carConnectionIcon.setVisibility(View.INVISIBLE); // one time need

            stopButton.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        // onIndexSelected maps index 100 to goHome.
                        progressBarButtons.startCommand(100);
                        stopButton.setPressed(true);
                        touchPressed = true;
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                    {
                        // Release always resets the progress. touchPressed still being true means
                        // onIndexSelected has not run since the press.
                        progressBarButtons.reset();
                        stopButton.setPressed(false);
                        if (touchPressed) MainActivity.instance.showLongPressInfo();
                    }
                    // outRect is in parent coordinates, so the touch point is shifted by the
                    // view's left and top before the test. For example, a finger dragged to x = -5
                    // falls outside and cancels the progress and pressed state, while touchPressed
                    // stays set.
                    Rect outRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    if (!outRect.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY()))
                    {
                        progressBarButtons.reset();
                        stopButton.setPressed(false);
                    }
                    // Returning true for every event, including ACTION_DOWN, keeps the following
                    // MOVE and UP events coming to this listener.
                    return true;
                }
            });
            startButton.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        // Same handling as the stop button, but with index 101, which
                        // onIndexSelected maps to openMenu.
                        progressBarButtons.startCommand(101);
                        startButton.setPressed(true);
                        touchPressed = true;
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                    {
                        progressBarButtons.reset();
                        startButton.setPressed(false);
                        if (touchPressed) MainActivity.instance.showLongPressInfo();
                    }
                    Rect outRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    if (!outRect.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY()))
                    {
                        progressBarButtons.reset();
                        startButton.setPressed(false);
                    }
                    return true;
                }
            });
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Previous network state, used for edge detection in updateConnectionState. It starts true, so
     * being offline is noticed on the first tick, while being online at start does not trigger a
     * reload.
     */
    boolean wasConnected = true;

    void updateConnectionState()
    {

        boolean isConnected = CommonUtils.isNetworkAvailable(getActivity());

        // Only the offline-to-online edge reloads vehicles, so the server request is made once per
        // restore rather than on every 500 ms tick.
        if (!wasConnected && isConnected)
        {
            // connectivity restored
            ServerApi.instance.serverGetVehicles(getActivity(), 0);
        }

        // The online-to-offline edge runs one full onUpdate, which, unlike the timer tick, also
        // refreshes the car name.
        if (wasConnected && !isConnected)
        {
            // connectivity lost
            onUpdate();
        }

        wasConnected = isConnected;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        onUpdate();

        try
        {
            // Any existing timer is cancelled first, so repeated resumes never leave two refresh
            // tasks running.
            if (timer != null)
            {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        timer = new Timer();
        // The first refresh comes after 100 ms and then every 500 ms, so a blinking icon changes
        // state every half second.
        timer.schedule(new HijackRefreshTask(), 100, 500);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            // Stops the refresh loop while paused. If the timer is already null, the resulting
            // exception is ignored by the empty catch.
            timer.cancel();
            timer = null;
        } catch (Exception e)
        {
        }
    }

    /**
     * Runs for index 100: silences both sounds, navigates home through onClickHome(null), then
     * sends the primary command. Any failure is only printed.
     */
    void goHome()
    {
        try
        {
            CommonUtils.stopSound();
            CommonUtils.stopSoundAlarm();
            MainActivity.instance.onClickHome(null);
            MainActivity.instance.sendPrimaryCommand();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Full redraw, run on create, on resume, when connectivity is lost, and by UpdateCallback
     * callers. It passes false to updateGeofenceIcons, so the outside-fence image is not flipped
     * here. Because the blinking updaters toggle on every call, an onUpdate between timer ticks
     * shifts their blink phase.
     */
    @Override
    public void onUpdate()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "HijackFragment bleRefreshUI");
        try
        {
            updateStatusText();
            updateConnectionIcon();
            updateGeofenceIcons(false);
            updateAuxOutputIcon();
            updateVehicleStoppedIcon();
            updateSubscriptionIcon();
            updateSmsIcon();
            updateValetIcon();
            updateGpsWait();
            updateAccuIcons();
            updateCarName();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Runs for index 101: silences both sounds, navigates home, then sends the secondary command.
     * Any failure is only printed.
     */
    void openMenu()
    {
        try
        {
            CommonUtils.stopSound();
            CommonUtils.stopSoundAlarm();
            MainActivity.instance.onClickHome(null);
            MainActivity.instance.sendSecondaryCommand();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onIndexSelected(int index)
    {
        // Cleared first so that the following ACTION_UP does not show the long-press info.
        touchPressed = false;
        switch (index)
        {
            // 100 comes from the stop button and 101 from the start button; any other index is
            // ignored.
            case 100:
                goHome();
                break;
            case 101:
                openMenu();
                break;

            default:
                break;
        }
    }

    void updateCarName()
    {
        // Skipped while the activity singleton is null; otherwise MainActivity fills both text
        // views.
        if (MainActivity.instance != null) MainActivity.instance.refreshActiveCarInfo(carNameText, carDescriptionText);
    }

    void updateAuxOutputIcon()
    {
        try
        {
            // Every updater below opens with this guard: in display mode 3 with an event not from
            // the active vehicle, its views are hidden and nothing else is read. Most also hide
            // when no network is available.
            if (HomeFragment.displayMode == 3 && !CommonUtils.isEventFromActiveVehicle())
            {
                auxOutputIcon.setVisibility(View.INVISIBLE);
                return;
            }

            if (!CommonUtils.isNetworkAvailable(getActivity()))
            {
                auxOutputIcon.setVisibility(View.INVISIBLE);
                return;
            }

            VehicleStatus activeVehicle = MainActivity.getActiveVehicle();
            if (activeVehicle != null)
            {
                if (activeVehicle.auxOutput)
                {
                    auxOutputIcon.setVisibility(View.VISIBLE);
                    // The visible aux icon is chosen from the vehicle's linkMode.
                    auxOutputIcon.setImageResource(CommonUtils.getDisplayIconResource(activeVehicle.linkMode));
                } else auxOutputIcon.setVisibility(View.INVISIBLE);
            } else auxOutputIcon.setVisibility(View.INVISIBLE);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    void updateVehicleStoppedIcon()
    {
        try
        {
            if (HomeFragment.displayMode == 3 && !CommonUtils.isEventFromActiveVehicle())
            {
                vehicleStoppedIcon.setVisibility(View.INVISIBLE);
                return;
            }

            if (!CommonUtils.isNetworkAvailable(getActivity()))
            {
                vehicleStoppedIcon.setVisibility(View.INVISIBLE);
                return;
            }

            VehicleStatus activeVehicle = MainActivity.getActiveVehicle();
            if (activeVehicle != null)
            {
                // A disconnected vehicle hides the icon before tracking is checked.
                if (!activeVehicle.vehicleConnected)
                {
                    vehicleStoppedIcon.setVisibility(View.INVISIBLE);
                    return;
                }
                if (activeVehicle.tracking)
                {
                    // While tracking, each call flips visibility, so with the 500 ms timer the
                    // icon blinks with a one-second period.
                    vehicleStoppedIcon.setVisibility(vehicleStoppedIcon.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                } else vehicleStoppedIcon.setVisibility(View.INVISIBLE);
            } else vehicleStoppedIcon.setVisibility(View.INVISIBLE);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    void updateSubscriptionIcon()
    {
        try
        {
            if (HomeFragment.displayMode == 3 && !CommonUtils.isEventFromActiveVehicle())
            {
                subscriptionIcon.setVisibility(View.INVISIBLE);
                return;
            }

            if (!CommonUtils.isNetworkAvailable(getActivity()))
            {
                subscriptionIcon.setVisibility(View.INVISIBLE);
                return;
            }

            VehicleStatus activeVehicle2 = MainActivity.getActiveVehicle();
            if (activeVehicle2 != null)
            {
                // There are three cases: negative days hide the icon, exactly 0 shows it steadily,
                // and any positive count makes it blink. For example, the VehicleStatus default of
                // 999 blinks.
                if (activeVehicle2.subscriptionDays < 0)
                {
                    subscriptionIcon.setVisibility(View.INVISIBLE);
                    return;
                }

                if (activeVehicle2.subscriptionDays <= 0)
                {
                    subscriptionIcon.setVisibility(View.VISIBLE);
                    return;
                } else
                    subscriptionIcon.setVisibility(subscriptionIcon.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            } else subscriptionIcon.setVisibility(View.INVISIBLE);

        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public void updateSmsIcon()
    {

        try
        {
            if (HomeFragment.displayMode == 3 && !CommonUtils.isEventFromActiveVehicle())
            {
                smsIcon.setVisibility(View.INVISIBLE);
                return;
            }

            // No network check here: the icon follows only the unread count, so 2 unread shows it
            // and 0 hides it.
            smsIcon.setVisibility(CommonUtils.countUnreadBleEvents() > 0 ? View.VISIBLE : View.INVISIBLE);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void updateValetIcon()
    {
        try
        {
            if (HomeFragment.displayMode == 3 && !CommonUtils.isEventFromActiveVehicle())
            {
                valetIcon.setVisibility(View.INVISIBLE);
                return;
            }

            if (!CommonUtils.isNetworkAvailable(MainActivity.instance))
            {
                valetIcon.setVisibility(View.INVISIBLE);
                return;
            }

            VehicleStatus activeVehicle = MainActivity.getActiveVehicle();
            if (activeVehicle != null)
            {
                // Blinks only when valet mode is on and the vehicle is connected. If either is
                // missing, the icon is hidden.
                if (activeVehicle.valetMode)
                {
                    if (!activeVehicle.vehicleConnected)
                    {
                        valetIcon.setVisibility(View.INVISIBLE);
                        return;
                    }

                    if (valetIcon.getVisibility() != View.VISIBLE) valetIcon.setVisibility(View.VISIBLE);
                    else valetIcon.setVisibility(View.INVISIBLE);
                } else valetIcon.setVisibility(View.INVISIBLE);
            } else valetIcon.setVisibility(View.INVISIBLE);

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void updateConnectionIcon()
    {
        try
        {
            if (HomeFragment.displayMode == 3 && !CommonUtils.isEventFromActiveVehicle())
            {
                carConnectionIcon.setVisibility(View.INVISIBLE);
                return;
            }

            if (!CommonUtils.isNetworkAvailable(getActivity()))
            {
                carConnectionIcon.setVisibility(View.INVISIBLE);
                return;
            }

            VehicleStatus activeVehicle = MainActivity.getActiveVehicle();
            if (activeVehicle != null)
            {
                // blinks while the vehicle is not connected
                if (activeVehicle.vehicleConnected) carConnectionIcon.setVisibility(View.INVISIBLE);
                else carConnectionIcon.setVisibility(carConnectionIcon.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            } else carConnectionIcon.setVisibility(View.INVISIBLE);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void updateGpsWait()
    {
        try
        {
            // Also hides the locator icon, which this method otherwise leaves hidden whenever it
            // gets past this guard.
            if (HomeFragment.displayMode == 3 && !CommonUtils.isEventFromActiveVehicle())
            {
                gpsWaitLayout.setVisibility(View.INVISIBLE);
                locatorIcon.setVisibility(View.INVISIBLE);
                return;
            }

            // Visibility is set more than once below. The final result is hidden in mode 3 or when
            // offline; otherwise it is visible only while the app is in the foreground.
            if (HomeFragment.displayMode == 1 || HomeFragment.displayMode == 2)
            {
                gpsWaitLayout.setVisibility(!CommonUtils.isAppInForeground ? View.INVISIBLE : View.VISIBLE);
            } else if (HomeFragment.displayMode == 3)
            {
                gpsWaitLayout.setVisibility(View.INVISIBLE);
            }

            RadarFragment.loadRadarPrefs(MainActivity.instance);
            RadarFragment.isCarPositionSaved();
            locatorIcon.setVisibility(View.INVISIBLE);

            if (HomeFragment.displayMode == 3)
            {
                gpsWaitLayout.setVisibility(View.INVISIBLE);
            } else gpsWaitLayout.setVisibility(!CommonUtils.isAppInForeground ? View.INVISIBLE : View.VISIBLE);

            if (!CommonUtils.isNetworkAvailable(getActivity()))
            {
                gpsWaitLayout.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * forceRefresh is true only from the timer tick. It lets the outside-fence image alternate
     * between the two drawables, so onUpdate calls never advance that animation.
     */
    void updateGeofenceIcons(boolean forceRefresh)
    {
        try
        {
            if (HomeFragment.displayMode == 3 && !CommonUtils.isEventFromActiveVehicle())
            {
                armedIcon.setVisibility(View.INVISIBLE);
                geofenceIcon.setVisibility(View.INVISIBLE);
                return;
            }

            if (!CommonUtils.isNetworkAvailable(getActivity()))
            {
                armedIcon.setVisibility(View.INVISIBLE);
                geofenceIcon.setVisibility(View.INVISIBLE);
                return;
            }

            VehicleStatus activeVehicle = MainActivity.getActiveVehicle();
            if (activeVehicle != null)
            {
                if (!activeVehicle.vehicleConnected)
                {
                    armedIcon.setVisibility(View.INVISIBLE);
                    geofenceIcon.setVisibility(View.INVISIBLE);
                    return;
                }

                if (activeVehicle.armed)
                {
                    armedIcon.setVisibility(View.VISIBLE);
                    // Armed alone shows armedIcon; the geofence icon also needs geofenceAlarm.
                    if (activeVehicle.geofenceAlarm)
                    {
                        geofenceIcon.setVisibility(View.VISIBLE);

                        if (!activeVehicle.geofenceInside)
                        {
                            // Outside the fence, the image alternates between geofence and
                            // geofence_2 on each forced call. Inside, it is pinned to the first
                            // drawable.
                            if (!forceRefresh) return;
                            geofenceFlag = !geofenceFlag;
                            geofenceIcon.setImageResource(geofenceFlag ? R.drawable.geofence : R.drawable.geofence_2);
                        } else
                        {
                            geofenceIcon.setImageResource(R.drawable.geofence);
                        }
                    } else geofenceIcon.setVisibility(View.INVISIBLE);
                } else
                {
                    armedIcon.setVisibility(View.INVISIBLE);
                    geofenceIcon.setVisibility(View.INVISIBLE);
                }
            } else
            {
                armedIcon.setVisibility(View.INVISIBLE);
                geofenceIcon.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Which of the two geofence drawables was shown last. It is flipped only on forced refreshes.
     */
    boolean geofenceFlag = false;

    void updateAccuIcons()
    {
        try
        {
            if (HomeFragment.displayMode == 3 && !CommonUtils.isEventFromActiveVehicle())
            {
                accuIcon.setVisibility(View.INVISIBLE);
                accuVoltageText.setVisibility(View.INVISIBLE);
                return;
            }

            if (!CommonUtils.isNetworkAvailable(getActivity()))
            {
                accuIcon.setVisibility(View.INVISIBLE);
                accuVoltageText.setVisibility(View.INVISIBLE);
                return;
            }

            VehicleStatus activeVehicle = MainActivity.getActiveVehicle();
            if (activeVehicle != null)
            {
                if (!activeVehicle.vehicleConnected)
                {
                    accuIcon.setVisibility(View.INVISIBLE);
                    accuVoltageText.setVisibility(View.INVISIBLE);
                    return;
                }

                // A running engine makes the battery icon blink; a stopped engine shows it
                // steadily.
                if (activeVehicle.engineRunning)
                {
                    accuIcon.setVisibility(accuIcon.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                } else
                {
                    accuIcon.setVisibility(View.VISIBLE);
                }
                // A non-empty voltage is shown with a V suffix, so "12.6" becomes "12.6V". A null
                // or empty voltage hides the text and, with the engine off, the icon too, while a
                // running engine keeps it blinking.
                if (activeVehicle.accuVoltage != null && activeVehicle.accuVoltage.length() > 0)
                {
                    accuVoltageText.setVisibility(View.VISIBLE);
                    accuVoltageText.setText(activeVehicle.accuVoltage + "V");
                } else
                {
                    accuVoltageText.setVisibility(View.INVISIBLE);
                    if (!activeVehicle.engineRunning) accuIcon.setVisibility(View.INVISIBLE);
                }
            } else
            {
                accuIcon.setVisibility(View.INVISIBLE);
                accuVoltageText.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * blinkToggle picks the next fade target of the no-internet animation. blinkRunning keeps that
     * animation from being started twice.
     */
    boolean blinkToggle = false;
    boolean blinkRunning = false;

    public void updateStatusText()
    {
        // Network types 1 and 2 count as connected; any other value takes the offline branch.
        int networkType = CommonUtils.getNetworkType(MainActivity.instance);
        if (networkType == 1 || networkType == 2)
        {
            noInternetText.setVisibility(View.INVISIBLE);
            displayText.setVisibility(View.VISIBLE);
        } else
        {
            // When offline, the connection icon is hidden and the activity's network progress bar
            // is closed. Display mode 2 also falls back to 1 for every reader of
            // HomeFragment.displayMode.
            carConnectionIcon.setVisibility(View.INVISIBLE);
            if (MainActivity.instance != null)
            {
                MainActivity.instance.hideNetworkProgressBarFinally();
                if (HomeFragment.displayMode == 2) HomeFragment.displayMode = 1;
            }

            noInternetText.setVisibility(View.VISIBLE);
            if (!blinkRunning)
            {
                blinkRunning = true;
                blinkToggle = false;
                // Starts a self-repeating fade: the first step fades to alpha 0, then each end
                // action alternates alpha 1 and 0 every 500 ms by re-posting itself. blinkRunning
                // is cleared only once the fragment's view is gone, so the loop starts at most once
                // per view and keeps running after the text is hidden again.
                noInternetText.animate().setDuration(500).alpha(0).withEndAction(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            if (getView() == null)
                            {
                                blinkRunning = false;
                                return;
                            }
                            (blinkToggle ? noInternetText.animate().setDuration(500).alpha(0) : noInternetText.animate().setDuration(500).alpha(1)).withEndAction(this);
                            blinkToggle = !blinkToggle;
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // displayText is hidden while offline so that only the no-internet notice shows.
            displayText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Created in onResume and cancelled in onPause.
     */
    Timer timer;

    /**
     * Runs on the Timer's background thread, so it only posts the redraw to the UI thread. The
     * tick is skipped while the activity singleton is null.
     */
    class HijackRefreshTask extends TimerTask
    {
        @Override
        public void run()
        {
            Activity activity = MainActivity.instance;
            if (activity == null) return;
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    updateStatusText();
                    updateConnectionIcon();
                    // true lets the geofence image alternate on each tick; updateCarName is not
                    // part of the tick.
                    updateGeofenceIcons(true);
                    updateVehicleStoppedIcon();
                    updateSubscriptionIcon();
                    updateSmsIcon();
                    updateValetIcon();
                    updateGpsWait();
                    updateAuxOutputIcon();
                    updateAccuIcons();
                    // Connectivity edges are checked last, after this tick's icons are drawn.
                    updateConnectionState();
                }
            });
        }
    }
}

/*
 * Runs a car-finder radar screen. It loads the active vehicle's saved coordinates from
 * CommonUtils.savedPositions into static fields, listens for GPS location updates and the
 * orientation sensor, and turns them into a distance label and a rotating arrow image. A static
 * Timer posts RadarRefreshTask to the UI thread every 100 ms, and tick counters there drive the
 * blinking of the label and icons. initRadarSensors registers the listeners and
 * closeLocatorAndSensors removes them; onPause and onDestroy call the latter and also cancel the
 * timer. Button presses start commands on ProgressBarButtons, and completed commands arrive in
 * onIndexSelected, which requests the car position or localizes the lights.
 */
package com.obtera.ds.tytangpsplus;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The fragment itself is passed to SensorManager, LocationManager and ProgressBarButtons as the
 * listener, so unregistering must pass this same instance.
 */
public class RadarFragment extends Fragment implements SensorEventListener, LocationListener, UpdateCallback, OnIndexSelectedListener  {

    TextView activeVehicleNameView;
    TextView activeVehicleDescView;

    TextView leftButton;  // Get/Clear Position button
    TextView rightButton;  // Map button
    TextView localizeLightsButton;

    ImageView gpsIcon;   // GPS icon blinking
    ImageView gpsSwitch;  // GPS switch
    TextView gpsSwitchOn;
    TextView gpsSwitchOff;

    ImageView beepIcon;
    ImageView beepSwitch;
    TextView beepSwitchOn;
    TextView beepSwitchOff;

  ProgressBarButtons radarButtons;

  TextView distanceText;
  ImageView radarImage;

  RelativeLayout getPositionLayout;

  /**
   * Set on press and cleared only in onIndexSelected. If it is still true at release, no command
   * reached this listener during the press, and the long-press hint is shown.
   */
  boolean touchActive = false;  // to perform long click function


  /**
   * Latest GPS position and the distance in meters to the car. They stay at zero until the first
   * location update, so distanceMeters only means something while fixCount is above zero.
   */
  double userLongitude = 0;
  double userLatitude = 0;
  double distanceMeters = 0;

  int previousFixCount;
  /**
   * Counts location updates since listeners were last registered. initRadarSensors and
   * onActivityCreated reset it, as does updateDistanceLabel while the GPS provider is off. Zero
   * makes every distance display show "?".
   */
  int fixCount = 0;

  /**
   * Sliding window of at most eight negated azimuth readings, which onSensorChanged averages to
   * keep the arrow steady.
   */
  Vector<Float> bearingHistory =  new Vector<Float>();
  /**
   * Static, so one timer is shared by every instance of this fragment.
   */
  static Timer refreshTimer;



  /**
   * Static so it can be set before the fragment runs. handlePendingAction runs it once and resets
   * it to -1, and while it is non-negative initRadarSensors does not show the no-GPS dialog.
   */
  static int pendingAction = -1;

  /**
   * Static copy of the active vehicle's saved position, which the static helpers also use. A zero
   * latitude or longitude is read as "no position saved" by isCarPositionSaved.
   */
  static float carLongitude = 0.0F;
  static float carLatitude = 0.0F;
  static String carName = "";
  static String carDescription = "";
  /**
   * Radar preferences, read by loadRadarPrefs and written by savePrefs; both default to true.
   */
  static boolean beepEnabled = true;
  static boolean metersUnit = true;


  /**
   * Static managers that also act as registration state. initRadarSensors sets locationManager
   * before the permission check but sets sensorManager only after updates are requested.
   * closeLocatorAndSensors nulls both, and a null locationManager reads as "GPS off" elsewhere.
   */
  static SensorManager sensorManager;
  static LocationManager locationManager;

  Handler handler = new Handler();
  /**
   * Holds the most recently shown dialog so onPause can dismiss it; showing a new dialog
   * overwrites the reference.
   */
  AlertDialog dialog = null;
  /**
   * Cleared in onActivityCreated when hasRadarSensors fails; updateRadarVisibility then keeps the
   * radar image hidden.
   */
  boolean hasSensors = true;
  /**
   * Blink phase for the GPS icon and its tick counter, advanced in updateGpsIcons.
   */
  boolean gpsBlinkOn = false;
  int blinkCounter = 0;

  /**
   * Finds the first saved position whose subtitle equals CommonUtils.activeVehicleId and copies it
   * into the static car fields. If there is no active id, or no entry matches, it resets those
   * fields to zero and empty strings.
   */
  static void loadSelectedCar()
  {
      try
      {
          RouteStats loadedCar = null;

          if(CommonUtils.activeVehicleId!=null && CommonUtils.activeVehicleId.length()>0)
          {
              if(CommonUtils.savedPositions.size() > 0)
              {
                  for(int i = 0; i < CommonUtils.savedPositions.size(); ++i)
                  {
                      RouteStats s = CommonUtils.savedPositions.get(i);
                      // Vehicles are matched on subtitle with an exact, case-sensitive string
                      // compare; only the first matching entry is used.
                      if(s.subtitle.compareTo(CommonUtils.activeVehicleId)==0)
                      {
                          loadedCar = s;
                          break;
                      }
                  }
              }
          }

          if(loadedCar!=null)
          {
              // RouteStats fields are reused as they stand: duration holds the latitude, distance
              // the longitude, title the name and unit the description text.
              carLatitude = loadedCar.duration;
              carLongitude = loadedCar.distance;
              carName = loadedCar.title;
              carDescription = loadedCar.unit;
          }
          else
          {
              carLatitude = 0.0F;
              carLongitude = 0.0F;
              carName = "";
              carDescription = "";
          }

      }
      catch(Exception ex)
      {
               ex.printStackTrace();
      }
  }

  /**
   * Reloads the car from the shared list on every call, so the result tracks the latest list. It
   * returns false if either coordinate is exactly zero; for example, a position with latitude 0.0
   * counts as not saved.
   */
  static boolean isCarPositionSaved()
  {
      loadSelectedCar();

      if((carLatitude ==0)||(carLongitude ==0))
      {
          return false;
      }
      else return true;

  }

  /**
   * Returns true only when both system services exist, the device reports the GPS feature, and at
   * least one orientation-type sensor is listed.
   */
  public static boolean hasRadarSensors(Activity a)
  {
      boolean result = false;

      SensorManager sensorManager = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
      LocationManager locationManager = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);

      if((locationManager!=null) && (sensorManager!=null))
      {
          final PackageManager pm = a.getPackageManager();
          boolean hasGps = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
          List<Sensor> list  = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);

          int listSize = list.size();

          if((listSize>0)&&(hasGps))
              result = true;
      }
      return result;
  }

    /**
     * Reads the beep and unit flags into the statics; a missing key yields true. Exceptions are
     * printed and leave the previous values in place.
     */
    static void loadRadarPrefs(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PackageNames.PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                beepEnabled = prefs.getBoolean("key_radar_beep", true);
                metersUnit = prefs.getBoolean("key_LocatorMetersUnit", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs on the Timer's own thread and only posts work to the UI thread, because views may only
     * be touched there. The order matters: updateGpsIcons runs last, so its gpsIcon visibility
     * overrides the one set in updateDistanceLabel on the same tick.
     */
    class RadarRefreshTask extends TimerTask {
        @Override
        public void run() {

                    if (MainActivity.instance != null)
                        MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    updateDistanceLabel();
                                    updateRadarVisibility();
                                    if (fixCount > 0)
                                        logBeepState();
                                    previousFixCount = fixCount;
                                    hideGetPositionLayout();
                                    updateGpsIcons();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

        }
    }



    /**
     * With clearSavedLocation true, it zeroes the static car fields and removes the active
     * vehicle's entry; loadedCar is not read and may be null. Otherwise it copies loadedCar into
     * the statics, then replaces the entry with the same subtitle or appends a new one. Both paths
     * then persist the settings. Any exception is printed and the remaining steps are skipped.
     */
    public static void saveCarPosition(Context context, boolean showToast, boolean clearSavedLocation, RouteStats loadedCar)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "LocatorFragment saveReceivedCarPosition()");

        try {
                if(clearSavedLocation)
                {
                    carLatitude = 0.0F;
                    carLongitude = 0.0F;
                    carName = "";

                    // Only the first entry whose subtitle matches the active vehicle id is
                    // removed, and only when an active id is set.
                    if(CommonUtils.activeVehicleId!=null && CommonUtils.activeVehicleId.length()>0) {
                    if(CommonUtils.savedPositions.size() > 0)
                    {
                        for(int i = 0; i < CommonUtils.savedPositions.size(); ++i)
                        {
                            RouteStats s = CommonUtils.savedPositions.get(i);
                            if(s.subtitle.compareTo(CommonUtils.activeVehicleId)==0) {
                                CommonUtils.savedPositions.remove(i);
                                break;
                            }
                        }
                    }
                    }
                }
                else {

                    // The statics are set from loadedCar before the list is searched, so the radar
                    // switches to the new position even when it is added as a new entry.
                    carLatitude = loadedCar.duration;
                    carLongitude = loadedCar.distance;
                    carName = loadedCar.title;
                    carDescription = loadedCar.unit;

                    boolean isUpdated = false;
                    if (CommonUtils.savedPositions.size() > 0) {
                        for (int i = 0; i < CommonUtils.savedPositions.size(); ++i) {
                            RouteStats s = CommonUtils.savedPositions.get(i);
                            // Entries are keyed by subtitle: an existing entry for the same
                            // vehicle is overwritten in place and keeps its index.
                            if (s.subtitle.compareTo(loadedCar.subtitle) == 0) {
                                Logger.logDebug(MainActivity.LOG_TAG, "LocatorFragment saveReceivedCarPosition() - update item");
                                CommonUtils.savedPositions.setElementAt(loadedCar, i);
                                isUpdated = true;
                                break;
                            }

                        }
                    }

                    if (!isUpdated) {
                    if (loadedCar != null) {
                        Logger.logDebug(MainActivity.LOG_TAG, "LocatorFragment saveReceivedCarPosition() - add item");
                        CommonUtils.savedPositions.addElement(loadedCar);
                    }
                }
            }
                // Writes the changed list to storage after a short pause.
                Thread.sleep(20);
                CommonUtils.saveSettings(context);

                if(showToast){
                Toast.makeText(context, R.string.STR_RADAR_POSITION_SAVED, Toast.LENGTH_SHORT).show();}

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        Logger.logDebug(MainActivity.LOG_TAG, "LocatorFragment onResume()");
        // The timer is static and shared by all instances. A fragment that finds it already
        // running schedules nothing new. onPause and onDestroy cancel it and set it back to null.
        if(refreshTimer==null) {
            refreshTimer = new Timer();
            // First tick after 500 ms, then every 100 ms. The blink counters in the refresh
            // methods count these ticks; for example, 4 ticks make 400 ms per GPS-icon phase.
            refreshTimer.schedule(new RadarRefreshTask(), 500, 100);
        }

        // Re-registers the listeners without the no-GPS dialog; only the delayed call from
        // onActivityCreated passes true.
        initRadarSensors(false);
        refreshDistanceView();

        super.onResume();
    }

    // Haversine distance; kilometers when radians is true, otherwise miles
    double haversineKm(double lat1, double lon1, double lat2, double lon2, boolean radians) {
        // Worked example: one degree of latitude at the equator gives dlat = 0.008727 rad. Then a
        // ≈ 7.615e-5 and c ≈ 0.017453, so the result is 0.017453 × 6371 ≈ 111.19 km.
        double dlat = toRadians(lat2 - lat1) / 2;
        double dlon = toRadians(lon2 - lon1) / 2;

        double a =
                Math.sin(dlat) * Math.sin(dlat) + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) * Math.sin(dlon) * Math.sin(dlon);

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double earthRadiusKm = 6371.0;
        // Every caller here passes true and multiplies by 1000 to get meters.
        if (!radians) earthRadiusKm = 3960.0;

        return earthRadiusKm * c;
    }

    double toRadians(double input) {
        return input * (Math.PI / 180.0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.logDebug(MainActivity.LOG_TAG, "LocatorFragment onActivityCreated()  ThreadID:" + Thread.currentThread().getId());

        super.onActivityCreated(savedInstanceState);

        try {

            // Views are looked up through the activity rather than the fragment's own view, so the
            // fragment layout must already be attached when this runs. A missing view throws, and
            // the outer catch then skips all later setup.
            radarButtons = (ProgressBarButtons)getActivity().findViewById(R.id.progressBarButtons_radar);

            activeVehicleNameView = (TextView) getActivity().findViewById(R.id.textView_locator_active_vehicle_name);
            activeVehicleDescView = (TextView) getActivity().findViewById(R.id.textView_locator_active_vehicle_description);

            localizeLightsButton = (TextView) getActivity().findViewById(R.id.textView_radar_localize_lights);
            rightButton = (TextView) getActivity().findViewById(R.id.textView_radar_right_button); //SHOW MAP
            leftButton = (TextView) getActivity().findViewById(R.id.textView_radar_left_button); //Save/Clear/Get Position

            ImageView get_position_button  =(ImageView) getActivity().findViewById(R.id.imageView_radar_get_position_button);

            distanceText = (TextView) getActivity().findViewById(R.id.textView_distance);
            // Tapping the distance text switches between metric and imperial display and saves the
            // choice.
            distanceText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                toggleMetersUnit();
                }
            });

            gpsSwitchOn = (TextView) getActivity().findViewById(R.id.textView_locator_gps_switch_on);
            gpsSwitchOff = (TextView) getActivity().findViewById(R.id.textView_locator_gps_switch_off);
            gpsIcon = (ImageView) getActivity().findViewById(R.id.imageView_locator_gps);
            gpsSwitch = (ImageView)getActivity().findViewById(R.id.imageView_locator_gps_switch);
            gpsSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGpsSwitchClick();
                }
            });

            beepSwitchOn = (TextView) getActivity().findViewById(R.id.textView_locator_beep_switch_on);
            beepSwitchOff = (TextView) getActivity().findViewById(R.id.textView_locator_beep_switch_off);

            beepIcon = (ImageView) getActivity().findViewById(R.id.imageView_locator_beep);
            beepSwitch = (ImageView)getActivity().findViewById(R.id.imageView_locator_beep_switch);
            beepSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleBeep();
                }
            });


            getPositionLayout = (RelativeLayout) getActivity().findViewById(R.id.relativeLayout_locator_get_position);
            LinearLayout gpsWaitLayout = (LinearLayout) getActivity().findViewById(R.id.linearLayout_radar_gps_wait);

            radarImage = (ImageView) getActivity().findViewById(R.id.imageView_radar);
            LinearLayout radarLayout = (LinearLayout) getActivity().findViewById(R.id.linearLayout_radar);

            rightButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    onShowMapClick(); //SHOW MAP BUTTON
                    return;
                }

            });

            localizeLightsButton.setOnTouchListener(new View.OnTouchListener() {
                                                        @Override
                                                        public boolean onTouch(View v, MotionEvent event) {

                                                            // Pressing starts command 115 on the progress
                                                            // buttons; when it completes, onIndexSelected runs
                                                            // the light localization.
                                                            if(event.getAction()==MotionEvent.ACTION_DOWN) {

                                                                radarButtons.startCommand(115);

                                                                localizeLightsButton.setSelected(true);
                                                                touchActive = true;
                                                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                                                localizeLightsButton.setSelected(false);
                                                                releaseRadarButton();
                                                                if(touchActive) {
                                                                    MainActivity.instance.showLongPressInfo();
                                                                }
                                                            }

                                                            // event.getX/getY are relative to the view, so the
                                                            // view's left and top are added to compare them with
                                                            // its bounds in parent coordinates. Any event
                                                            // outside those bounds, including a drag out,
                                                            // deselects the button and cancels the command.
                                                            Rect rect = new Rect (v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

                                                            int x = v.getLeft() + (int) event.getX();
                                                            int y = v.getTop() + (int) event.getY();
                                                            if (!rect.contains(x, y)) {
                                                                localizeLightsButton.setSelected(false);
                                                                releaseRadarButton();
                                                            }

                                                            return true;
                                                        }

                                                    }
            );


            leftButton.setOnTouchListener(new View.OnTouchListener() {
                                              @Override
                                              public boolean onTouch(View v, MotionEvent event) {

                                                  // When a position is already saved, pressing only
                                                  // selects the button; the clear dialog is decided at
                                                  // release and no progress command starts.
                                                  if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                                      Logger.logDebug(MainActivity.LOG_TAG, "LocatorFragment onClick_GetOrClearVehiclePosition isPositionSaved():" + isCarPositionSaved());

                                                      if (isCarPositionSaved()) {
                                                          hideGetPositionLayout();
                                                          leftButton.setSelected(true);

                                                          return true;
                                                      }

                                                      // With no saved position, a press starts command
                                                      // 102, which through onIndexSelected requests the
                                                      // car's position.
                                                      radarButtons.startCommand(102);

                                                      leftButton.setSelected(true);
                                                      touchActive = true;
                                                  } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                                      // Release with a saved position: the clear dialog
                                                      // opens only if the finger is still inside the
                                                      // button and it is still selected. The early return
                                                      // skips the bounds check below.
                                                      if (isCarPositionSaved()) {
                                                          Rect rect = new Rect (v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

                                                          int x = v.getLeft() + (int) event.getX();
                                                          int y = v.getTop() + (int) event.getY();
                                                          if (rect.contains(x, y)) {
                                                              if (leftButton.isSelected()) {
                                                                  showClearPositionDialog();
                                                              }
                                                          }
                                                          leftButton.setSelected(false);

                                                          return true;
                                                      } else {
                                                          // Release without a saved position behaves like the
                                                          // lights button: it cancels the progress and shows
                                                          // the hint if no command arrived.
                                                          leftButton.setSelected(false);
                                                          releaseRadarButton();
                                                          if (touchActive) {
                                                              MainActivity.instance.showLongPressInfo();
                                                          }
                                                      }
                                            }

                                            Rect rect = new Rect (v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

                                            int x = v.getLeft() + (int) event.getX();
                                            int y = v.getTop() + (int) event.getY();
                                            if (!rect.contains(x, y)) {
                                                leftButton.setSelected(false);
                                                releaseRadarButton();
                                            }

                                            return true;
                                        }
                                    }
            );

            // Preferences and the active car are loaded before the views below are first
            // refreshed.
            loadRadarPrefs(MainActivity.instance);
            loadSelectedCar();

            // Sensor setup, the first icon update and any pending action run after a 120 ms delay.
            // Because pendingAction is still set during initRadarSensors, a pending action
            // suppresses the no-GPS dialog on this pass.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    initRadarSensors(true);
                    updateGpsIcons();
                    handlePendingAction();
                }
            }, 120);

            // The arrow image is set on a 20 ms delay through the fragment's own Handler.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        radarImage.setImageResource(R.drawable.arrow);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, 20);

            // Starts with "?" distances until the first location update arrives.
            fixCount = 0;
            refreshVehicleName();
            hideGetPositionLayout();
            updateBeepIcons();
            refreshDistanceView();
            updateDistanceLabel();

            try {
                // Without GPS or an orientation sensor, an error alert is shown and the radar
                // image is hidden; the rest of the screen stays usable.
                hasSensors = hasRadarSensors(MainActivity.instance);

                if(!hasSensors)
                    CommonUtils.showErrorAlert(getResources().getString(R.string.STR_RADAR_POPUP_NO_SENSORS_TEXT));


            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (!hasSensors) {
                try {
                    radarImage.setVisibility(View.INVISIBLE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Passes this fragment to the progress buttons as the receiver for completed commands
            // (onIndexSelected).
            radarButtons.start(this);

            // Checks or requests fine location permission with request code 1209.
            if(MainActivity.instance!=null)
                CommonUtils.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, 1209, false, "");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Flips the unit, persists both radar preferences, then redraws the number and the blinking
     * label.
     */
    void toggleMetersUnit()
    {
        metersUnit = !metersUnit;
        savePrefs();
        refreshDistanceView();
        updateDistanceLabel();
    }

    /**
     * Writes both flags, each with its own edit and synchronous commit.
     */
    void savePrefs() {

        try {
            SharedPreferences prefs = MainActivity.instance.getSharedPreferences(PackageNames.PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putBoolean("key_radar_beep", beepEnabled).commit();
            prefs.edit().putBoolean("key_LocatorMetersUnit", metersUnit).commit();
            Thread.sleep(20);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    void updateGpsIcons() {
        try {
            // Counter example: ticks 1 to 3 keep the phase, tick 4 flips gpsBlinkOn and resets the
            // counter, so one phase lasts four calls.
            blinkCounter++;
            if (blinkCounter % 4 == 0) {
                blinkCounter = 0;
                gpsBlinkOn = !gpsBlinkOn;
            }

            boolean gpsEnabled = false;
            if (locationManager != null)
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // GPS on: the icon shows steadily once fixCount is above zero. Until then it
            // alternates between the rayed and the plain image.
            if (gpsEnabled) {
                gpsIcon.setVisibility(View.VISIBLE);

                if (fixCount != 0)
                    gpsIcon.setImageResource(R.drawable.ic_gps);
                else
                    gpsIcon.setImageResource(gpsBlinkOn ? R.drawable.ic_gps : R.drawable.ic_gps_no_ray);
            } else {
                // GPS off (or no locationManager): the plain icon itself blinks in and out of
                // view.
                gpsIcon.setVisibility(gpsBlinkOn ? View.VISIBLE : View.INVISIBLE);
                gpsIcon.setImageResource(R.drawable.ic_gps_no_ray);
            }

            gpsSwitch.setImageResource(gpsEnabled ? R.drawable.switch_on : R.drawable.switch_off);
            gpsSwitchOn.setVisibility(gpsEnabled ? View.VISIBLE : View.INVISIBLE);
            gpsSwitchOff.setVisibility(gpsEnabled ? View.INVISIBLE : View.VISIBLE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Fills the vehicle name and description views via MainActivity; nothing happens if there is
     * no MainActivity instance.
     */
    void refreshVehicleName()
    {
        MainActivity main = MainActivity.instance;

        if(main!=null){
            main.refreshActiveCarInfo(activeVehicleNameView, activeVehicleDescView);
        }

    }

    /**
     * The positive button opens the system location settings. Touching outside does not dismiss
     * the dialog; only its buttons do.
     */
    void showNoGpsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.STR_RADAR_NO_GPS_TITLE);
        builder.setMessage(R.string.STR_RADAR_NO_GPS_TEXT);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.STR_BLE_SYSTEM_SETTINGS, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CommonUtils.openLocationSettings();
            }
        });

        builder.setNegativeButton(android.R.string.ok, null);
        dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    void showClearPositionDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("");

        String q = MainActivity.instance.getResources().getString(R.string.STR_RADAR_CLEAR_SAVED_POSITION_QUESTION);
        String activeVehicleId = MainActivity.getActiveVehicleId();
        // The string resource's #vehicleName# placeholder is replaced with the active vehicle id.
        // Confirming clears that vehicle's saved position.
        q = q.replace("#vehicleName#", activeVehicleId);

        builder.setMessage(q);

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                clearSavedCarPosition();
            }
        });

        builder.setNegativeButton(android.R.string.no, null);
        dialog = builder.show();
    }

    /**
     * Resets the progress buttons, cancelling any command in progress.
     */
    void releaseRadarButton()
    {
        radarButtons.reset();
    }

    /**
     * Values for pendingAction, read by handlePendingAction.
     */
    public static final int PENDING_ACTION_GET_CAR_POSITION   = 2;
    public static final int PENDING_ACTION_SHOW_CALIBRATE_DIALOG   = 3;

    /**
     * Runs the action stored in the static pendingAction, then always resets it to -1, so each
     * request runs at most once. Unknown values are simply discarded.
     */
    void handlePendingAction() {

        // Launch pending action
        switch (pendingAction) {
            case PENDING_ACTION_GET_CAR_POSITION:
                onGetPositionClick();
                break;
            case PENDING_ACTION_SHOW_CALIBRATE_DIALOG:
                showCalibrateDialog();
                break;
        }
        pendingAction = -1;
    }

    /**
     * Both branches open the system location settings screen. Icons refresh now and again on each
     * timer tick after the user returns.
     */
    void onGpsSwitchClick() {

        Logger.logDebug(MainActivity.LOG_TAG, "LocatorFragment onClick_GPS");
        try {
            boolean gpsEnabled = false;

            if (locationManager != null)
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (gpsEnabled) {
                turnGpsOff();

            } else {
                turnGpsOn();

            }

            updateGpsIcons();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Requires the phone to be online, the user to be logged in and at least one vehicle to exist.
     * Each failed check returns early, and only the vehicle check shows a toast.
     */
    void onGetPositionClick() {

        try {

            if (!CommonUtils.checkPhoneOnline(MainActivity.instance))
                return;

            if (!CommonUtils.checkLoggedIn(MainActivity.instance)) {
                return;
            }

            if(!MainActivity.hasVehicles())
            {
                Toast.makeText(MainActivity.instance, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
                return;
            }

            Logger.logDebug(MainActivity.LOG_TAG, "LocatorFragment onClick_GetOrClearVehiclePosition isPositionSaved():" + isCarPositionSaved());

            sendGetPositionCommand();

            hideGetPositionLayout();
            refreshDistanceView();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Timestamps in milliseconds used to throttle repeated commands; zero lets the first call
     * through.
     */
    long lastRadarCommandTime = 0;
    long lastFixRequestTime = 0;

    void onClick_LocalizeLights() {
        try {
            if (!CommonUtils.checkPhoneOnline(MainActivity.instance))
                return;

            if(!MainActivity.hasVehicles())
            {
                Toast.makeText(MainActivity.instance, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
                return;
            }

            long now = System.currentTimeMillis();
            // Ignores calls within 1500 ms of the last accepted one; for example, a call at t=1000
            // blocks everything until t=2500.
            if (now - lastRadarCommandTime < 1500)
                return;
            lastRadarCommandTime = now;

            MainActivity.instance.onClick_LocalizeLights(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With GPS disabled it only shows the no-GPS dialog. Otherwise it fills the MapFragment
     * statics and opens screen 3, either after a "position not saved" notice or straight away.
     * Listeners are closed before the switch.
     */
    void onShowMapClick() {
        try {

            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showNoGpsDialog();
            } else {
                if (!isCarPositionSaved()) {
                    // With no saved car, the map gets zero coordinates and a generic title; the
                    // screen opens only when the notice is confirmed.
                    MapFragment.latitude = 0;
                    MapFragment.longitude = 0;
                    MapFragment.carName = getStringOrEmpty(R.string.STR_RADAR_MAP_TITLE);
                    MapFragment.dateAndTime = "";
                    MapFragment.coordinates = null;

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.STR_RADAR_POPUP_CAR_POS_NOT_SAVED_TITLE);
                    builder.setMessage(R.string.STR_RADAR_POPUP_CAR_POS_NOT_SAVED_TEXT);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);

                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (MainActivity.instance != null) {
                                closeLocatorAndSensors();
                                MainActivity.instance.openScreen(true, 3, false);
                            }
                        }
                    });

                    dialog = builder.show();
                } else {
                    // With a saved car, the map receives its coordinates, name and description
                    // text.
                    MapFragment.latitude = carLatitude;
                    MapFragment.longitude = carLongitude;
                    MapFragment.carName = carName;
                    MapFragment.dateAndTime = carDescription;
                    MapFragment.coordinates = null;

                    if (MainActivity.instance != null) {
                        closeLocatorAndSensors();
                        MainActivity.instance.openScreen(true, 3, false);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logDebug(MainActivity.LOG_TAG, "LocatorFragment onClick_ShowMap() Exception:" + ex.toString());
        }
    }

    /**
     * Returns an empty string if the fragment is detached, if there is no MainActivity instance,
     * or if the lookup throws.
     */
    String getStringOrEmpty(int resourceId) {

        if (isDetached())
            return "";

        String strVal = "";
        try {
            if (MainActivity.instance != null)
                strVal = MainActivity.instance.getResources().getString(resourceId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return strVal;
    }

    /**
     * Tears down any earlier registration first, so repeated calls from onResume and
     * onActivityCreated never leave two listeners. It then requests GPS updates and orientation
     * events, and finally reloads preferences and refreshes the views.
     */
    void initRadarSensors(boolean showDialogIfNoGps) {
        Logger.logDebug(MainActivity.LOG_TAG, "initRadarSensors()");
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
                sensorManager = null;
            }

            if (locationManager != null) {
                locationManager.removeUpdates(this);
                locationManager = null;
            }

            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            // The no-GPS dialog is shown only when asked for and when no pending action is
            // waiting.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (pendingAction < 0) {

                    if (showDialogIfNoGps) {
                        showNoGpsDialog();
                    }
                }
            }

            // If neither fine nor coarse location permission is granted, setup stops here.
            // locationManager stays set, but no updates are requested and no sensor listener is
            // registered.
            if ((ContextCompat.checkSelfPermission(MainActivity.instance, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)&&(ContextCompat.checkSelfPermission(MainActivity.instance, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED))
                return;

            // Requests updates at most every 5000 ms or after 0.5 m of movement. fixCount restarts
            // so stale distances are not shown.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0.5f, this);
            fixCount = 0;

            sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);

            Thread.sleep(20);

            loadRadarPrefs(MainActivity.instance);
            Thread.sleep(20);
            refreshDistanceView();
            updateBeepIcons();

            hideGetPositionLayout();


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With no location update yet it shows "?". Otherwise it recomputes distanceMeters and formats
     * it with the default locale's number format.
     */
    void refreshDistanceView() {

        try {
            String carName = this.carName;
            if (fixCount == 0) {

                if(!metersUnit)
                    distanceText.setText("? ft");
                else
                    distanceText.setText("? m");
                return;
            } else
                distanceMeters = haversineKm(userLatitude, userLongitude, carLatitude, carLongitude, true) * 1000.0;

                // Metric: above 1000 m it shows kilometers with one decimal, otherwise whole
                // meters; for example, 1234 m shows "1.2km" and 850 m shows "850m".
                if(metersUnit) {
                    if (distanceMeters > 1000)
                        distanceText.setText(String.format("%.1f", distanceMeters / 1000.0) + "km");
                    else
                        distanceText.setText(String.format("%.0f", distanceMeters) + "m");
                }
                else
                {
                    // Imperial: under one mile it shows whole feet, otherwise miles with one
                    // decimal. For example, 850 m is 0.528 miles and shows "2789ft", while 2000 m
                    // shows "1.2mil.".
                    double miles = metersToMiles((float)distanceMeters);
                    if(miles < 1.0f)
                        distanceText.setText(String.format("%.0f", metersToFeet((float)distanceMeters)) + "ft");
                    else
                        distanceText.setText(String.format("%.1f", metersToMiles((float)distanceMeters)) + "mil.");
                }

        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "LocatorFragm refreshDistanceView() Exception: " + ex);
        }
    }
    float metersToFeet(float meters)
    {
        return meters*3.2808f;
    }
    float metersToMiles(float meters)
    {
        return meters/1609.344f;
    }

    /**
     * Hides the get-position overlay; errors such as an unbound view are printed and ignored.
     */
    void hideGetPositionLayout() {

        try {
            getPositionLayout.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True only after at least one location update and with a saved car; the arrow and the
     * distance threshold logic depend on this.
     */
    boolean hasSavedPositionAndFix() {
        if ((fixCount > 0) && isCarPositionSaved())
            return true;
        else return false;
    }

    /**
     * The positive button stores the current heading as a correction, and the neutral button
     * resets the correction to zero.
     */
    void showCalibrateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.STR_RADAR_CALIBRATE_POPUP_TITLE);
        builder.setMessage(R.string.STR_RADAR_CALIBRATE_POPUP_TEXT);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton(R.string.STR_RADAR_CALIBRATE_BUTTON, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                calibrateRadar();
            }
        });

        builder.setNegativeButton(android.R.string.no, null);

        builder.setNeutralButton(R.string.STR_RADAR_CALIBRATE_RESET_BUTTON, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                resetCalibration();
            }
        });

        dialog = builder.show();
    }

    /**
     * Flips the beep flag, redraws the switch and persists both radar preferences.
     */
    void toggleBeep() {
        beepEnabled = !beepEnabled;

        updateBeepIcons();
        savePrefs();
    }

    void logBeepState() {
        boolean enabled = beepEnabled;
    }

    /**
     * Opens the system location settings screen; turnGpsOn does the same.
     */
    public void turnGpsOff() {

        Logger.logDebug(MainActivity.LOG_TAG, "LocatorFragment turnGPSOff");

        MainActivity.instance.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public void turnGpsOn() {

        Logger.logDebug(MainActivity.LOG_TAG, "LocatorFragment turnGPSOn");

        MainActivity.instance.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * radarAngle is the target bearing in degrees, or a sweep that grows by radarStep per event
     * when there is no target. compassHeading is the last averaged heading.
     */
    float radarAngle = 0;
    float radarStep = 5;
    float compassHeading = 0;

    int labelBlinkTick = 0;
    boolean labelVisible = true;
    int sensorTick = 0;

    /**
     * Without sensors the radar is always hidden. Without a target it stays visible and toggles
     * pulseState every third tick. With a target it hides once the car is closer than 20 m.
     */
    void updateRadarVisibility() {
        if (hasSensors) {
            if (!hasSavedPositionAndFix()) {
                sensorTick++;
                if (sensorTick % 3 == 0) {
                    pulseState = !pulseState;
                    sensorTick = 0;
                }

                radarImage.setVisibility(View.VISIBLE);
            } else {

                if (distanceMeters < 20) { // 20 m.
                    radarImage.setVisibility(View.INVISIBLE);
                } else {
                    radarImage.setVisibility(View.VISIBLE);
                }
            }
        } else {
            radarImage.setVisibility(View.INVISIBLE);
        }
    }

    boolean pulseState = false;

    /**
     * Each update counts toward fixCount and recomputes the meter distance to the static car
     * position before redrawing the label.
     */
    @Override
    public void onLocationChanged(Location location) {
        location.getAltitude();
        userLongitude = location.getLongitude();
        userLatitude = location.getLatitude();
        fixCount++;

        distanceMeters = haversineKm(userLatitude, userLongitude, carLatitude, carLongitude, true) * 1000.0;

        refreshDistanceView();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        try {

            // Only orientation events are handled; other sensor types fall through the switch.
            int sensor = event.sensor.getType();

            // Events that arrive after closeLocatorAndSensors has cleared the manager are
            // dropped.
            if (sensorManager == null)
                return;

            switch (sensor) {

                case Sensor.TYPE_ORIENTATION:

                    float[] values = new float[event.values.length];
                    for (int i = 0; i < event.values.length; ++i)
                        values[i] = event.values[i];

                    float azimuth = values[0]; // degrees

                    // Wraps the azimuth into 0..360, then negates it, so stored headings lie in
                    // -360..0.
                    if (azimuth < 0.0f)
                        azimuth += 360.0f;
                    if (azimuth > 360.0f)
                        azimuth -= 360.0f;

                    azimuth = -azimuth;

                    // Appends the new reading and drops the oldest once the window exceeds eight.
                    bearingHistory.add(azimuth);
                    if (bearingHistory.size() > 8)
                        bearingHistory.remove(0);

                    // On a wrap-around jump, refill the history with the newest value
                    if (bearingHistory.size() > 1) {
                        float a1 = (float) bearingHistory.get(bearingHistory.size() - 2);
                        float a2 = (float) bearingHistory.get(bearingHistory.size() - 1);
                        // Example: readings of -359 then -1 differ by 358. Averaging them would
                        // point the arrow the opposite way, so the whole window is replaced with
                        // eight copies of -1.
                        if (Math.abs(a1 - a2) > 180) {
                            bearingHistory.clear();
                            for (int i = 0; i < 8; ++i)
                                bearingHistory.add(a2);
                        }
                    }

                    if (bearingHistory.size() > 0) {
                        azimuth = 0;

                        for (int i = 0; i < bearingHistory.size(); ++i) {
                            float a = (float) bearingHistory.get(i);
                            float f = 1.0f;
                            azimuth += a * f;
                        }

                        // The sum is divided by 8 whatever the window length.
                        azimuth /= 8.0f;
                    }

                    compassHeading = azimuth;

                    // Bearing to the car in degrees, or a rotating sweep while no target is known
                    boolean hasTarget = hasSavedPositionAndFix();
                    // With a target, the bearing is built from raw degree differences, with
                    // latitude as x and longitude as y.
                    if (hasTarget) {
                        float x = (float) (carLatitude - userLatitude);
                        float y = (float) (carLongitude - userLongitude);
                        float diagonal = (float) Math.sqrt(x * x + y * y);

                        // When the user is exactly at the car's coordinates the diagonal is zero
                        // and radarAngle keeps its previous value.
                        if (diagonal > 0) {

                            // 57.29578 converts radians to degrees. Example: x = 1, y = 1 gives
                            // asin(0.707) = 45°, so alpha is 45. Due north (y = 0) gives 0 and due
                            // east (x = 0) gives 90.
                            float alpha = 90.0f - (float) Math.asin(Math.abs(x / diagonal)) * 57.29578f;

                            radarAngle = alpha;

                            // Quadrant correction from the first-quadrant angle. With alpha 45:
                            // south-east (x < 0, y > 0) becomes 135, north-west becomes 315,
                            // south-west becomes 225; due south (y = 0) gives 180 and due west (x = 0) 270.
                            if ((x < 0) && (y >= 0))
                                radarAngle = 180.0f - radarAngle;
                            else if ((x >= 0) && (y < 0))
                                radarAngle = 360.0f - radarAngle;
                            else if ((x < 0) && (y < 0))
                                radarAngle = 180.0f + radarAngle;
                        }
                    } else {
                        // Without a target the angle grows by 5 degrees per event. Once
                        // smoothedAngle passes 360, it is wrapped back and radarAngle is set to
                        // smoothedAngle divided by (1 - smoothing), which with 0.95 is twenty
                        // times smoothedAngle.
                        radarAngle += radarStep;
                        if (smoothedAngle > 360) {
                            smoothedAngle -= 360;
                            radarAngle = smoothedAngle / (1 - smoothing);
                        }
                    }

                    // A second sweep advances 7 degrees per event. Each time it wraps past 360, it
                    // draws a new random wobble amplitude between 0 and 2.2 degrees.
                    sweepAngle += 7;
                    if (sweepAngle > 360) {
                        sweepAngle -= 360;
                        sweepNoise = (float) (2.2f * Math.random());
                    }

                    // The wobble is amplitude × sin(sweepAngle), added to the final rotation.
                    float noise = (float) (sweepNoise * Math.sin(sweepAngle * Math.PI / 180.0));
                    // Exponential smoothing moves 5% toward radarAngle per event; for example,
                    // from 0 toward 100 it reaches 5, then 9.75.
                    smoothedAngle = smoothing * smoothedAngle + (1.0f - smoothing) * radarAngle;
                    // Heading plus the stored calibration is wrapped once to stay within
                    // -360..360.
                    float heading = compassHeading + CommonUtils.radarCalibration;

                    if (heading < -360)
                        heading += 360;

                    if (heading > 360)
                        heading -= 360;

                    // Without a target the compass is ignored, so the image only sweeps.
                    if (!hasTarget)
                        heading = 0;

                    // Final arrow rotation in degrees: compass heading plus bearing plus wobble.
                    radarImage.setRotation(heading + smoothedAngle + noise);

                    break;

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * sweepAngle and sweepNoise drive the wobble; smoothedAngle is the displayed bearing;
     * smoothing is the weight kept from the previous value on each event.
     */
    float sweepAngle = 0;
    float sweepNoise = 2.2f;
    float smoothedAngle = 0;
    float smoothing = 0.95f;

    /**
     * Stores the negated current heading as the correction, then persists the settings and shows a
     * toast. Since headings are negative, the correction starts in 0..360.
     */
    void calibrateRadar() {

        CommonUtils.radarCalibration = -compassHeading;
        // The correction is limited to 0..25 or 335..360. For example, a heading of -40 gives 40,
        // which becomes 25, and a heading of -200 gives 200, which becomes 335.
        if ((CommonUtils.radarCalibration > 25) && (CommonUtils.radarCalibration < 180)) {
            CommonUtils.radarCalibration = 25;
        } else if ((CommonUtils.radarCalibration < 335) && (CommonUtils.radarCalibration >= 180)) {
            CommonUtils.radarCalibration = 335;
        }

        Logger.logDebug(MainActivity.LOG_TAG, "LocatorFragment calibrate radarCalibrateValue:" + CommonUtils.radarCalibration);

        CommonUtils.saveSettings(getActivity());

        Logger.logDebug(MainActivity.LOG_TAG, "LocatorFragment radarCalibrateValue:" + CommonUtils.radarCalibration);
        Toast.makeText(getActivity(), R.string.STR_RADAR_CALIBRATED, Toast.LENGTH_SHORT).show();

    }

    /**
     * Sets the correction to zero and persists it, without a toast.
     */
    void resetCalibration() {
        CommonUtils.radarCalibration = 0;
        CommonUtils.saveSettings(getActivity());
    }

    /**
     * Does nothing before the views are bound, since beepIcon is still null then.
     */
    void updateBeepIcons() {
        if (beepIcon != null) {
            if (beepEnabled) {
                beepIcon.setImageResource(R.drawable.beep);
                beepSwitch.setImageResource(R.drawable.switch_on);
                beepSwitchOn.setVisibility(View.VISIBLE);
                beepSwitchOff.setVisibility(View.INVISIBLE);
            }
            else {
                beepIcon.setImageResource(R.drawable.beep_off);
                beepSwitch.setImageResource(R.drawable.switch_off);
                beepSwitchOn.setVisibility(View.INVISIBLE);
                beepSwitchOff.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Runs on every timer tick. It toggles labelVisible every fifth tick, shows "?" until a
     * location update arrives, and then redraws the number only on the tick where the counter
     * wraps. Closer than 20 m, it blinks a "<20" label with blanks in between. Finally it syncs
     * the GPS icon and resets fixCount while the provider is off.
     */
    void updateDistanceLabel() {
        try


        {
            labelBlinkTick++;
            if (labelBlinkTick % 5 == 0) {
                labelVisible = !labelVisible;
                labelBlinkTick = 0;
            }

            if (fixCount == 0) {
                if(!metersUnit)
                  distanceText.setText("? ft");
                else
                 distanceText.setText("? m");
            }
            else {


                // labelBlinkTick is zero only right after the wrap, so the numeric distance
                // refreshes every fifth tick, about twice a second.
                if (labelBlinkTick == 0)
                    refreshDistanceView();


                if (isCarPositionSaved()) {
                    if (distanceMeters < 20) {

                        if (labelVisible)
                        {
                            if(metersUnit) {
                                distanceText.setText("<"+String.format("%.0f", 20.0f) + "m");
                            }
                            else
                            {
                                // 20 m is 65.6 ft, so the imperial label reads "<66ft".
                                distanceText.setText("<"+String.format("%.0f", metersToFeet(20.0f)) + "ft");
                            }
                        }
                        else{ distanceText.setText("          ");}
                    }
                } else {
                    if (!metersUnit)
                        distanceText.setText("? ft");
                    else
                        distanceText.setText("? m");
                }
            }
                boolean gpsEnabled = false;
                if (locationManager != null)
                    gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // Resetting fixCount here makes the next tick show "?" until new location updates
            // arrive after GPS is turned back on.
            if (!gpsEnabled) {
                gpsIcon.setVisibility(View.INVISIBLE);
                fixCount = 0;
            }
            else
            {
                gpsIcon.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "LocatorFragm updateDistanceView() Exception: " + ex);
        }
    }

    /**
     * Returns null if inflation throws.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View locatorView = null;

        try {
          locatorView = inflater.inflate(R.layout.fragment_radar, container, false);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return locatorView;
    }

    /**
     * Stops any playing sound, cancels the shared timer, unregisters the listeners and clears
     * Navigator's reference to this fragment.
     */
    @Override
    public void onDestroy() {
        Logger.logDebug(MainActivity.LOG_TAG, "LocatorFragment onDestroy()");
        CommonUtils.stopSound();
        if(refreshTimer!=null){refreshTimer.cancel(); refreshTimer = null;};
        closeLocatorAndSensors();
        Navigator.locatorFragment = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.logDebug(MainActivity.LOG_TAG, "LocatorFragment onDetach()");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Dismisses any open dialog before the shared timer and listeners are stopped, so no callbacks
     * reach a paused screen.
     */
    @Override
    public void onPause() {
        Logger.logDebug(MainActivity.LOG_TAG, "LocatorFragment onPause()");

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if(refreshTimer!=null){refreshTimer.cancel(); refreshTimer = null;}
        closeLocatorAndSensors();
        super.onPause();
    }

    @Override
    public void onStart() {
        Logger.logDebug(MainActivity.LOG_TAG, "LocatorFragment onStart()");
        super.onStart();
    }

    /**
     * Unregisters both listeners and nulls the static managers. After this, sensor events are
     * dropped and the GPS icons read the provider as off until initRadarSensors runs again.
     */
    void closeLocatorAndSensors()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "LocatorFragment closeLocatorAndSensors()");
        try {

            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
                sensorManager = null;
            }

            if (locationManager != null) {
                locationManager.removeUpdates(this);
                locationManager = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * After a vehicle list update it drops saved positions of vehicles that are gone, picks the
     * active car when only one remains, and refreshes the name views.
     */
    @Override
    public void onUpdate() {

        Logger.logDebug(MainActivity.LOG_TAG, "LocatorFragment bleRefreshUI()");
        try {

            CommonUtils.removeMissingVehiclesFromSavedPositions(getActivity());
            CommonUtils.updateActiveCarIfOnlyOne(getActivity());
            refreshVehicleName();
            hideGetPositionLayout();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ignores calls within 1000 ms of the last accepted one. It then marks the position as
     * requested, saves that flag and asks MainActivity to start the GPS request.
     */
    void sendGetPositionCommand()
    {
        long now = System.currentTimeMillis();
        if (now - lastFixRequestTime < 1000)
            return;

        lastFixRequestTime = now;

        try {
            CommonUtils.isCarPositionRequested = true;
            CommonUtils.saveSettings(getActivity());
            MainActivity.instance.onClick_GPS(null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Receives completed commands from the progress buttons. Clearing touchActive here tells the
     * touch handlers that the press delivered a command.
     */
    @Override
    public void onIndexSelected(int index) {

        Logger.logDebug(MainActivity.LOG_TAG, "LocatorFragment doCommand:" + index);
        touchActive = false;
        switch (index) {
            case 102:

                // A request already in progress is only announced with a toast; the request is
                // still sent again, subject to the one-second throttle.
                if(CommonUtils.isAppInForeground&&(CommonUtils.isCarPositionRequested)) {
                    Toast.makeText(MainActivity.instance, R.string.STR_WAIT_FOR_GPS, Toast.LENGTH_SHORT).show();
                }
                // Sends after a 500 ms pause on a separate thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            Thread.sleep(500);
                            sendGetPositionCommand();
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }).start();

                break;

            case 115:

                onClick_LocalizeLights();

                break;
        }

    }

    /**
     * Clears the active vehicle's saved position, persists it, and shows "?" until a new position
     * is saved.
     */
    void clearSavedCarPosition() {
        saveCarPosition(getActivity(), false, true , null);
        refreshDistanceView();
        hideGetPositionLayout();
    }

}

/*
 * Lets the user pick a parking duration on a 24-hour TimePicker preset to 0:15 and start a parking
 * meter from it. onParkClicked enforces a three-minute minimum and records the start time and
 * duration in the park SharedPreferences through saveParkingState. It then schedules an alarm two
 * minutes before the end through ParkingmeterFragment.setAlarm and shows the parking meter. The
 * position text, labelled with the active vehicle's name, requests the car's GPS position when
 * vehicles exist.
 */
package com.obtera.ds.tytangpsplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ParkingMeterSetFragment extends Fragment
{

    Button parkButton;
    TextView positionText;
    TimePicker timePicker;

    public ParkingMeterSetFragment() {
        new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = null;

        try
        {
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.fragment_parkingmeter_set, container, false);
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

        // Views are looked up in the activity's hierarchy, so these ids must resolve there.
        parkButton = (Button) getActivity().findViewById(R.id.button_park_start);
        positionText = (TextView) getActivity().findViewById(R.id.textView_parkmeterset_get_position);
        timePicker = (TimePicker) getActivity().findViewById(R.id.timePicker_park_set);

        try
        {
            parkButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onParkClicked();
                }
            });
            positionText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onPositionClicked();
                }
            });

            // In 24-hour mode the hour field reads directly as hours of duration; the preset is 15
            // minutes.
            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(0);
            timePicker.setCurrentMinute(15);

            updatePositionText();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try
        {
            timePicker = null;
        } catch (Exception e)
        {

        }
    }

    /**
     * Time of the last accepted position request. Starting at 0 lets the first click through.
     */
    long lastClickTime = 0;

    void startGpsTracking()
    {
        // Clicks less than 1000 ms after the last accepted one are dropped; for example, clicks at
        // 5000 and 5600 ms run once.
        long clickTime = System.currentTimeMillis();
        if (clickTime - lastClickTime < 1000)
        {
            return; // avoid double-clicking
        }
        lastClickTime = clickTime;

        try
        {
            // The request flag is set and saved before onClick_GPS runs, so settings read from
            // then on already carry it.
            CommonUtils.isCarPositionRequested = true;
            CommonUtils.saveSettings(getActivity());
            MainActivity.instance.onClick_GPS(null);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    void onPositionClicked()
    {
        try
        {
            MainActivity activity = MainActivity.instance;
            // With no vehicles, a toast is shown instead of requesting a position.
            if (!MainActivity.hasVehicles())
            {
                Toast.makeText(MainActivity.instance, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
            } else
            {
                startGpsTracking();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Start Park Meter

    public void onParkClicked()
    {
        // Durations under 3 minutes are raised to 0:03 without starting, and a second press then
        // starts the meter. This keeps the alarm offset positive: 180 s minus 120 s leaves 60 s.
        if ((timePicker.getCurrentHour() == 0) && (timePicker.getCurrentMinute() < 3))
        {
            timePicker.setCurrentMinute(3);
        } else
        {
            saveParkingState();

            // Duration in seconds: 1 h 30 min gives 30*60 + 1*3600 = 5400, so the alarm is set for
            // 5280.
            int timeSpan = timePicker.getCurrentMinute() * 60 + timePicker.getCurrentHour() * 3600;

            // alarm 120 seconds before the time runs out
            ParkingmeterFragment.setAlarm(getActivity(), timeSpan - 120);

            Navigator.showParkingMeter(MainActivity.instance, false);
        }

    }

    public void updatePositionText()
    {
        try
        {
            VehicleStatus activeVehicle = MainActivity.getActiveVehicle();
            // Without an active vehicle the text stays empty; otherwise #vehicle_name in the
            // string resource is replaced by the vehicle name.
            String text = "";
            if (activeVehicle != null)
                text = MainActivity.instance.getResources().getString(R.string.STR_PARKINGMETER_GET_VEHICLE_POSITION).replace("#vehicle_name", activeVehicle.vehicleName);

            positionText.setText(text);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Keys in the SharedPreferences file named by PackageNames.parkPackageName, written by
     * saveParkingState.
     */
    public static String keyParkStartSec = "key_parkmeter_starttime_sec";
    public static String keyParkStartMin = "key_parkmeter_starttime_min";
    public static String keyParkStartHour = "key_parkmeter_starttime_hour";
    public static String keyParkStartDay = "key_parkmeter_starttime_day";
    public static String keyParkIsStarted = "key_parkmeter_is_started";
    public static String keyParkShowReminder = "key_parkmeter_show_reminder";
    public static String keyParkTimer = "key_parkmeter_timer";

    void saveParkingState()
    {
        try
        {
            // The start time is stored as separate second, minute, hour-of-day and day-of-year
            // ints, plus started and reminder flags. Each value is written with its own
            // synchronous commit.
            SharedPreferences sPrefs = MainActivity.instance.getSharedPreferences(PackageNames.parkPackageName, Context.MODE_PRIVATE);
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            int currentSec = cal.get(Calendar.SECOND);
            int currentMin = cal.get(Calendar.MINUTE);
            int currentHour = cal.get(Calendar.HOUR_OF_DAY);
            int currentDay = cal.get(Calendar.DAY_OF_YEAR);

            sPrefs.edit().putInt(keyParkStartSec, currentSec).commit();
            sPrefs.edit().putInt(keyParkStartMin, currentMin).commit();
            sPrefs.edit().putInt(keyParkStartHour, currentHour).commit();
            sPrefs.edit().putInt(keyParkStartDay, currentDay).commit();
            sPrefs.edit().putBoolean(keyParkIsStarted, true).commit();
            sPrefs.edit().putBoolean(keyParkShowReminder, true).commit();

            // The duration is recomputed in seconds with the same formula as onParkClicked.
            int timeSpan = timePicker.getCurrentMinute() * 60 + timePicker.getCurrentHour() * 3600;
            sPrefs.edit().putInt(keyParkTimer, timeSpan).commit();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}

/*
 * Runs a parking countdown screen: the user picks hours and minutes, the start time and period are
 * stored in shared preferences, and a wakeup alarm is scheduled to broadcast to AlarmReceiver.
 * While the fragment is resumed, a Timer ticks every 500 ms and posts to the UI thread to redraw
 * the remaining time and the vehicle-position prompt. Times are kept as seconds since the start of
 * the year, built from day-of-year, hour, minute and second. loadTimes fills the static
 * startSeconds and targetSeconds, which formatLeftTime and isTimeUp compare against. View fields
 * are bound in onActivityCreated, and onPause cancels the timer and dismisses any dialog.
 */
package com.obtera.ds.tytangpsplus;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obtera.ds.custom.TimePickerHoursMins;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ParkingmeterFragment extends Fragment {

	
	TextView leftTimeView;
	TimePickerHoursMins timePicker;
	Button setButton;
	Button stopButton;
	TextView positionView;
	ImageView positionIcon;
	
	/**
	 * Shown in place of positionIcon while a position request is pending and the app is in the
	 * foreground.
	 */
	LinearLayout gpsWaitLayout;
	
	AlertDialog alertDialog = null;
	/**
	 * Periodic refresh timer: restartTimer replaces it and onPause cancels it, so at most one
	 * RefreshTask runs per fragment.
	 */
	Timer timer = null;
	
	/**
	 * Wall-clock milliseconds of the last accepted GPS request, which requestGpsFix uses to drop
	 * repeats within one second.
	 */
	long lastGpsRequestTime = 0;
	
	/**
	 * Set by refreshParkingState from whether a car position is saved; it selects which prompt
	 * refreshPositionView shows.
	 */
	static boolean parkingActive;
	
	/**
	 * Seconds-of-year when parking started (86400*day + 3600*hour + 60*minute + second), filled
	 * from preferences by loadTimes.
	 */
	static int startSeconds;
	/**
	 * startSeconds plus the stored period; the countdown reaches zero when the current
	 * seconds-of-year value reaches this.
	 */
	static int targetSeconds;
	static boolean isParkingStarted;

	/**
	 * A fixed request code, so each setAlarm call replaces the previously pending alarm rather
	 * than adding a second one.
	 */
	static int alarmRequestCode = 1001;
	public static String extraLaunchFromAlarm = "extra_intent_launch_from_alarm_receiver";
	
	public static String keyStartSec  = "key_parkmeter_starttime_sec";
	public static String keyStartMin  = "key_parkmeter_starttime_min";
	public static String keyStartHour = "key_parkmeter_starttime_hour";
	public static String keyStartDay  = "key_parkmeter_starttime_day";
	public static String keyIsStarted = "key_parkmeter_is_started";
	public static String keyShowReminder = "key_parkmeter_show_reminder";
	public static String keyTimer     = "key_parkmeter_timer";
	
	/**
	 * Schedules one wakeup broadcast to AlarmReceiver timeout_seconds from now. API 23+ uses
	 * setExactAndAllowWhileIdle so it can fire in Doze, 19 to 22 uses setExact, and older releases
	 * fall back to a wall-clock RTC_WAKEUP alarm. Example: 900 seconds becomes 900000 ms added to
	 * the base time.
	 */
	public static void setAlarm(Context context, long timeout_seconds)
	{
	    Logger.logDebug(MainActivity.LOG_TAG, "ParkingmeterFragment setAlarm()");	    

	    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

	    Intent intentAlarm;
		 intentAlarm = new Intent(context, AlarmReceiver.class);

	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intentAlarm, 0);
	    
	    long start_time = 1000*timeout_seconds; // to milliseconds

	    // Read only by the pre-KitKat branch, because RTC_WAKEUP is measured against
	    // currentTimeMillis rather than elapsedRealtime.
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(System.currentTimeMillis());

	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + start_time, pendingIntent);
	    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    	am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + start_time, pendingIntent);
	    } else {
	    	am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + start_time, pendingIntent);
	    }
	}
	
	/**
	 * Loads radar preferences first, then copies whether a car position is saved into
	 * parkingActive.
	 */
	static void refreshParkingState(Context context)
	{
		
		RadarFragment.loadRadarPrefs(context);
		
		parkingActive =	RadarFragment.isCarPositionSaved();
	}

	public static void cancelAlarm(Context context)
	{
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		// The request code and target class must match setAlarm, or this PendingIntent will not
		// match the scheduled one and nothing is cancelled.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, 0);
		am.cancel(pendingIntent);
	}
	
	/**
	 * Returns the remaining time as HH:MM:SS, clamped at zero. Whole days are split off and not
	 * printed. Example: targetSeconds 100000 and a current value of 95000 leave 5000 s, which
	 * gives 1 h, 23 min, 20 s, printed as 01:23:20.
	 */
	static String formatLeftTime()
	{
		if (!isParkingStarted) return "00:00:00";
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		int hours     = calendar.get(Calendar.HOUR_OF_DAY);
		int minutes   = calendar.get(Calendar.MINUTE);
		int seconds   = calendar.get(Calendar.SECOND);
		
		// Built on the same scale that loadTimes uses, so it can be subtracted from targetSeconds
		// directly.
		int currentTimeSeconds = seconds + 60*minutes + 3600*hours + 86400*dayOfYear;
		int secondsLeft = targetSeconds - currentTimeSeconds;
		
		if (secondsLeft < 0) secondsLeft = 0;
		
		int dd, hh, mm, ss;
		
		dd = secondsLeft / 86400;
		secondsLeft = secondsLeft - 86400*dd;
		hh = secondsLeft / 3600;
		secondsLeft = secondsLeft - 3600*hh;
		mm = secondsLeft / 60;
		ss = secondsLeft - 60*mm;
		
		String hhStr, mmStr, ssStr;
		
		// Zero-pads each field to two digits, so 7 becomes 07.
		if (hh < 10) hhStr = "0"; else hhStr = "";
		hhStr = hhStr + hh;
		
		if (mm < 10) mmStr = "0"; else mmStr = "";
		mmStr = mmStr + mm;
		
		if (ss < 10) ssStr = "0"; else ssStr = "";
		ssStr = ssStr + ss;
		
		String result = hhStr + ":" + mmStr + ":" + ssStr;
		
		return result;
	}
	
	/**
	 * Reloads start and target from preferences before comparing, so the result does not depend on
	 * an earlier restartTimer call.
	 */
	public static boolean isTimeUp(Context context)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		int hours     = calendar.get(Calendar.HOUR_OF_DAY);
		int minutes   = calendar.get(Calendar.MINUTE);
		int seconds   = calendar.get(Calendar.SECOND);
		
		int currentTimeSeconds = seconds + 60*minutes + 3600*hours + 86400*dayOfYear;
		
		loadTimes(context);
		
		return currentTimeSeconds >= targetSeconds;
	}
	
	
	/**
	 * Reads through MainActivity.instance rather than a passed Context. Any exception leaves the
	 * result false.
	 */
	static boolean readStartedFlag()
	{
		boolean result = false;
		
		try {
			
			SharedPreferences parkPrefs =
					MainActivity.instance.getSharedPreferences(PackageNames.parkPackageName, Context.MODE_PRIVATE);
			
			result =
					parkPrefs.getBoolean(ParkingMeterSetFragment.keyParkIsStarted, false);
			
		}
		catch(Exception e) { e.printStackTrace(); }
		
		return result;
	}
	
	
	/**
	 * Rebuilds startSeconds from the stored second, minute, hour and day parts, each defaulting to
	 * 0, then adds the stored period. Example: day 40 at 10:30:15 gives 15 + 1800 + 36000 +
	 * 3456000 = 3493815, and with a 900 s period targetSeconds is 3494715.
	 */
	static void loadTimes(Context context)
	{
		try {
			SharedPreferences parkPrefs =
					context.getSharedPreferences(PackageNames.parkPackageName, Context.MODE_PRIVATE);
			
			startSeconds =
					parkPrefs.getInt(ParkingMeterSetFragment.keyParkStartSec,   0)
					+ 60*parkPrefs.getInt(ParkingMeterSetFragment.keyParkStartMin,   0)
					+ 3600*parkPrefs.getInt(ParkingMeterSetFragment.keyParkStartHour,  0)
					+ 86400*parkPrefs.getInt(ParkingMeterSetFragment.keyParkStartDay,  0);
			
			targetSeconds = startSeconds + parkPrefs.getInt(ParkingMeterSetFragment.keyParkTimer, 0);
		}
		catch(Exception e)
		{ e.printStackTrace(); }
	}
	
	/**
	 * Restarts the timer that onPause cancelled, then refreshes parkingActive before redrawing the
	 * prompt, because the prompt branches on it.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		restartTimer();
		
		refreshParkingState(getActivity());
		
		refreshPositionView();
	}

	/**
	 * With no vehicles it only shows a toast. Without a saved position it asks for a GPS fix,
	 * unless a request is already pending in the foreground. With a saved position it calls
	 * saveCarPosition and rereads parkingActive. In both of those cases the prompt is redrawn
	 * last.
	 */
	void requestVehiclePosition()
	{
		try {
			if (!MainActivity.hasVehicles()) {
				Toast.makeText(MainActivity.instance, R.string.STR_TOAST_NO_CARS, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (!RadarFragment.isCarPositionSaved()) {
				if (CommonUtils.isAppInForeground && CommonUtils.isCarPositionRequested) {
					Toast.makeText(MainActivity.instance, R.string.STR_WAIT_FOR_GPS, Toast.LENGTH_SHORT).show();
					return;
				}
				
				requestGpsFix();
			}
			else {
				RadarFragment.saveCarPosition(getActivity(), false, true, null);
				this.refreshParkingState(getActivity());
			}
			
			refreshPositionView();
		}
		catch(Exception e) { e.printStackTrace(); }
	}

	public void startParking()
	{
		// A period under three minutes is rejected: the picker is moved to 3 minutes and the user
		// must press set again.
		if (timePicker.getHour() == 0 && timePicker.getMinute() < 3) { timePicker.setMinute(3); return; }
		
		saveStartTime();
		isParkingStarted = readStartedFlag();
		
		// Example: 1 h 15 min gives 4500 s, so the alarm is set 4380 s from now.
		int parkingTimePeriodSeconds = 
				60*timePicker.getMinute() + 
				3600*timePicker.getHour();
		
		// the alarm fires two minutes before the parking time runs out
		setAlarm(getActivity(), parkingTimePeriodSeconds - 120);
		
		// restart timer to refresh left parking time and vehicle position icon
		restartTimer();
	}
	
	public void onStopClick()
	{
		stopParking();
	}
	
	/**
	 * Fills #vehicle_name in the prompt template with the active vehicle's name. With no active
	 * vehicle the text is cleared.
	 */
	public void showVehicleName()
	{
		try {
			String newText = "";
			VehicleStatus sts = MainActivity.getActiveVehicle();
			if (sts != null) {
				newText = MainActivity.instance.getResources().getString(R.string.STR_PARKINGMETER_GET_VEHICLE_POSITION);
				newText = newText.replace("#vehicle_name", sts.vehicleName);
			}
			positionView.setText(newText);
		}
		catch(Exception e) { e.printStackTrace(); }
	}

	
	/**
	 * Flipped on each refresh while no position is saved, so the icon alternates between two
	 * drawables on every 500 ms tick.
	 */
	boolean iconToggled = false;
	
	/**
	 * Both branches show the wait layout instead of the icon while a position request is pending
	 * in the foreground. They differ in text: with a position saved, the prompt offers to clear
	 * it; otherwise it asks to get the named car's position.
	 */
	void refreshPositionView()
	{
		try {
			
		if (parkingActive) {
			if (CommonUtils.isAppInForeground && CommonUtils.isCarPositionRequested) {
				gpsWaitLayout.setVisibility(View.VISIBLE);
				positionIcon.setVisibility(View.INVISIBLE);
			}
			else {
				gpsWaitLayout.setVisibility(View.INVISIBLE);
				positionIcon.setVisibility(View.VISIBLE);
				positionIcon.setImageResource(R.drawable.compass_viewfinder);
			}
			
			String newText = MainActivity.instance.getResources().getString(R.string.STR_RADAR_CAR_POSITION_CLEAR);
			
			positionView.setText(newText);
		}
		else {
			if (CommonUtils.isAppInForeground && CommonUtils.isCarPositionRequested) {
				gpsWaitLayout.setVisibility(View.VISIBLE);
				positionIcon.setVisibility(View.INVISIBLE);				
			}
			else {
				gpsWaitLayout.setVisibility(View.INVISIBLE);
				positionIcon.setVisibility(View.VISIBLE);
				// alternate the icon on every refresh
				iconToggled = !iconToggled;
				positionIcon.setImageResource(iconToggled ? R.drawable.compass_viewfinder : R.drawable.compass_viewfinder_2);
				
			}
			
			String newText = MainActivity.instance.getResources().getString(R.string.STR_RADAR_CAR_POSITION_GET);

			// The quoted vehicle name, or an empty pair of single quotes when no vehicle is
			// active, replaces #car_name#.
			String newValue = "''";
			VehicleStatus sts = MainActivity.getActiveVehicle();
			if (sts != null) newValue = "'" + sts.vehicleName  + "'";
			
			newText = newText.replace("#car_name#", newValue);
			
			positionView.setText(newText);
		}
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Cancels any running timer before scheduling a new one, so ticks never double up. The first
	 * tick comes only after 500 ms, so times are loaded and the view is redrawn here straight
	 * away.
	 */
	void restartTimer()
	{
		if (timer != null) { timer.cancel(); timer = null; }
		timer = new Timer();
		timer.schedule(new RefreshTask(), 500, 500);
		
		if (isParkingStarted) loadTimes(MainActivity.instance);
		
		refreshLeftTimeView();
	}
	
	/**
	 * Stores the current time split into second, minute, hour and day-of-year, marks parking
	 * started with the reminder on, and stores the picker period in seconds. apply writes to disk
	 * asynchronously.
	 */
	void saveStartTime()
	{
		try {
			
			SharedPreferences parkPrefs =
					MainActivity.instance.getSharedPreferences(PackageNames.parkPackageName, Context.MODE_PRIVATE);

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			
			int starttimeSeconds = calendar.get(Calendar.SECOND);
			int starttimeMinutes = calendar.get(Calendar.MINUTE);
			int starttimeHours   = calendar.get(Calendar.HOUR_OF_DAY);
			int starttimeDays    = calendar.get(Calendar.DAY_OF_YEAR);
			
			SharedPreferences.Editor prefs = parkPrefs.edit();

			prefs.putInt(keyStartSec, starttimeSeconds);
			prefs.putInt(keyStartMin, starttimeMinutes);
			prefs.putInt(keyStartHour, starttimeHours);
			prefs.putInt(keyStartDay, starttimeDays);
			
			prefs.putBoolean(keyIsStarted, true);
			prefs.putBoolean(keyShowReminder, true);
			
			// set timer values
			
			int parkingTimePeriodSeconds = 
					60*timePicker.getMinute() + 
					3600*timePicker.getHour();
			
			prefs.putInt(keyTimer, parkingTimePeriodSeconds);
			
			prefs.apply();
		}
		catch(Exception e) { e.printStackTrace(); }
	}	
	
	/**
	 * Clears the static flag first, so formatLeftTime returns 00:00:00 on the redraw. The two
	 * preference writes use commit, which is synchronous. It then hides the home parkometer and
	 * cancels the pending alarm.
	 */
	void stopParking()
	{
    	try {
    		
    		isParkingStarted = false;
    		
			SharedPreferences parkPrefs =
					MainActivity.instance.getSharedPreferences(PackageNames.parkPackageName, Context.MODE_PRIVATE);
			
			parkPrefs.edit()
					.putBoolean(ParkingMeterSetFragment.keyParkIsStarted, false)
					.commit();

			parkPrefs.edit()
					.putBoolean(ParkingMeterSetFragment.keyParkShowReminder, false)
					.commit();
    		
			HomeFragment.parkometerVisible = false;
			
			cancelAlarm(getActivity());
			
			refreshLeftTimeView();
		}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Runs on the Timer's background thread, so view updates are posted through runOnUiThread.
	 * When MainActivity.instance is null the tick does nothing.
	 */
	class RefreshTask extends TimerTask
	{

		@Override
		public void run() {
			if (MainActivity.instance != null)
			MainActivity.instance.runOnUiThread(
			new Runnable() {
				public void run() {
					refreshLeftTimeView();
					refreshPositionView();
				}
			});
		}		
	}
	
	void refreshLeftTimeView()
	{
		// Stays null until onActivityCreated binds it. A timer tick before that is skipped.
		if (leftTimeView != null) {
		leftTimeView.requestFocus();
		String leftTimeString = formatLeftTime();
		leftTimeView.setText(leftTimeString);
		}
	}
	
	/**
	 * Binds views by id through the activity, wires the set, stop and position-text clicks, and
	 * defaults the picker to 15 minutes. The started flag is read last, so a session saved earlier
	 * is picked up when onResume reloads the times.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		leftTimeView = (TextView) getActivity().findViewById(R.id.textView_parkmeter_left_time);

		timePicker = (TimePickerHoursMins) getActivity().findViewById(R.id.parkingmeter_timePicker_hours_mins);

		setButton = (Button) getActivity().findViewById(R.id.button_park_set);
		stopButton = (Button) getActivity().findViewById(R.id.button_park_stop);
		
		positionView = (TextView) getActivity().findViewById(R.id.textView_parkmeter_get_position);

		positionIcon = (ImageView) getActivity().findViewById(R.id.imageView_parkmeter_position_icon);
		
		gpsWaitLayout = (LinearLayout) getActivity().findViewById(R.id.linearLayout_parkmeter_gps_wait);
		
		try {
			setButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startParking();
				}
			});
			
			stopButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onStopClick();
				}
			});
			
			positionView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					requestVehiclePosition();
				}
			});
			
			timePicker.setHour(0);
			timePicker.setMinute(15);
			
		}
		catch(Exception e)
		{ e.printStackTrace(); }

		showVehicleName();
		
		isParkingStarted = readStartedFlag();
	}
	
	/**
	 * If inflation throws, null is returned and the fragment has no view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = null;
		
		try
		{
			view = inflater.inflate(R.layout.fragment_parkingmeter, container, false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return view;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	

    /**
     * Stops the ticks so that no refresh runs while the fragment is paused; onResume starts a new
     * timer.
     */
    @Override
    public void onPause()
    {
    	super.onPause();
    	
		if (timer != null) { timer.cancel(); timer = null; }

		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}		
    }
    
	/**
	 * Sets and saves the position-requested flag, which makes refreshPositionView show the wait
	 * layout, then starts GPS through MainActivity.onClick_GPS.
	 */
	void requestGpsFix()
	{
		// ignore repeated requests within one second
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastGpsRequestTime < 1000) return;
		
		lastGpsRequestTime = currentTime;
		
    	try {
    		
    		CommonUtils.isCarPositionRequested = true;
			CommonUtils.saveSettings(getActivity());
			
			MainActivity.instance.onClick_GPS(null);
		}
		catch(Exception e) { e.printStackTrace(); }
		
	}
	
}

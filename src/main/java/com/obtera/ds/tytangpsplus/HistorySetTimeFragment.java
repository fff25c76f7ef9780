/*
 * Lets the user choose a time range and request the active vehicle's route history for it from the
 * server. A spinner offers four preset periods, computed from the current minute back to a
 * midnight, and a custom period, position 4, in which clicking the FROM or TO field opens a date
 * dialog and then a time dialog. The nested dialog fragments reach the live screen through the
 * static instance, and the range lives in static fields so it survives recreation of the screen. A
 * one-second timer refreshes the clock text and watches network connectivity. The button validates
 * the range and sends it to the server in seconds.
 */
package com.obtera.ds.tytangpsplus;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class HistorySetTimeFragment extends Fragment implements UpdateCallback, AdapterView.OnItemSelectedListener
{
	/**
	 * Set in onActivityCreated and cleared in onDestroyView; the picker dialogs dereference it, so
	 * they must only be shown while this screen's view exists.
	 */
	static HistorySetTimeFragment instance = null;

	Spinner   timePeriodSpinner;
	EditText  startTimeEdit;
	EditText  endTimeEdit;
	/**
	 * The Local pair is what the edits show and what is sent; startTime/endTime are the values
	 * before the adjustForDaylightTime(…, false) conversion. All four are static so a recreated
	 * screen restores them instead of resetting to today.
	 */
	public static long startTimeLocal = 0L;
	public static long endTimeLocal = 0L;
	public static long startTime = 0L;
	public static long endTime = 0L;

	/**
	 * Spinner position kept across instances: 0 to 3 are presets, 4 is the custom period.
	 */
	static int selectedPeriod = 0;

	// Current time view + timer.
	Timer timer;
	TextView currentTimeView;
	TextView activeCarView;

	Button getHistoryButton;

	// Date/time picker.
	static long pickedDate = 0;
	static long pickedTime = 0;
	int pickerMode = 0; // 0 - do nothing, 1 - FROM, 2 - TO

	/**
	 * Static so the nested dialog code can call it; does nothing when there is no main activity,
	 * and any exception is only printed.
	 */
	public static void showToast(String message)
	{
		try
		{
			if (MainActivity.instance != null)
			{
				Toast.makeText(MainActivity.instance, message,
						Toast.LENGTH_LONG).show();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Fragment objects.
		instance = this;

		activeCarView = (TextView) getActivity().findViewById(
				R.id.textView_valet_active_car);
		currentTimeView = (TextView) getActivity()
				.findViewById(R.id.textView_route_history_current_time);
		timePeriodSpinner = (Spinner) getActivity()
				.findViewById(R.id.spinner_route_history_time);
		startTimeEdit = (EditText) getActivity()
				.findViewById(R.id.editText_route_history_start_time);
		endTimeEdit = (EditText) getActivity()
				.findViewById(R.id.editText_route_history_end_time);
		// History's button has the same id and its view is still fading out: look in this screen's own view
		getHistoryButton = (Button) getView()
				.findViewById(R.id.button_history_get_route_history);

		try
		{
			// Button.
			getHistoryButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					HistorySetTimeFragment.this.onGetRouteHistoryClick();
				}
			});

			// Time period spinner.
			ArrayList<String> spinnerArray = new ArrayList<String>();
			spinnerArray.add(MainActivity.instance.getResources()
											 .getString(
													 R.string.STR_ROUTE_HISTORY_TIME_PERIOD_0));
			spinnerArray.add(MainActivity.instance.getResources()
											 .getString(
													 R.string.STR_ROUTE_HISTORY_TIME_PERIOD_1));
			spinnerArray.add(MainActivity.instance.getResources()
											 .getString(
													 R.string.STR_ROUTE_HISTORY_TIME_PERIOD_2));
			spinnerArray.add(MainActivity.instance.getResources()
											 .getString(
													 R.string.STR_ROUTE_HISTORY_TIME_PERIOD_3));
			spinnerArray.add(MainActivity.instance.getResources()
											 .getString(
													 R.string.STR_ROUTE_HISTORY_TIME_PERIOD_4));

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					MainActivity.instance, android.R.layout.simple_spinner_item,
					spinnerArray);
			adapter.setDropDownViewResource(
					android.R.layout.simple_spinner_dropdown_item);
			timePeriodSpinner.setAdapter(adapter);
			// The listener is attached before setSelection below, so any selection callback that
			// the restored position triggers already goes through onItemSelected.
			timePeriodSpinner.setOnItemSelectedListener(this);

			// FROM time.
			startTimeEdit.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					onTimeFromClick();
				}
			});

			// TO time.
			endTimeEdit.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					onTimeToClick();
				}
			});

			timePeriodSpinner.setSelection(selectedPeriod, true);

			updateActiveCar();

			// Populate from and to time edits.
			if ((startTime == 0) && (endTime == 0))
			{
				initDateTimePeriodToDefault();
				updateTimePeriodFromUI();
			}
			else
			{
				String strStartTimeLocal = RouteHistory.formatLocalDateTime(
						startTimeLocal);
				strStartTimeLocal = strStartTimeLocal.substring(0,
						strStartTimeLocal.length() - 3); // Chop the seconds.
				startTimeEdit.setText(strStartTimeLocal);

				String strEndTimeLocal = RouteHistory.formatLocalDateTime(
						endTimeLocal);
				strEndTimeLocal = strEndTimeLocal.substring(0,
						strEndTimeLocal.length() - 3); // Chop the seconds.
				endTimeEdit.setText(strEndTimeLocal);
			}

			updateCurrentTimeView();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG,
					"RouteHistorySetTimeFragment onActivityCreated() Exception:"
							+ ex.toString());
		}
	}

	@Override public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		View view = null;
		try
		{
			view = inflater
					.inflate(R.layout.fragment_route_history_set_time,
							container, false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// Null when inflation throws, in which case getView() in onActivityCreated fails and the
		// exception is caught there.
		return view;
	}

	@Override public void onResume()
	{
		super.onResume();

		try
		{
			// Cancels any timer left from an earlier resume so that only one refresh task runs at
			// a time.
			if (timer != null)
			{
				timer.cancel();
				timer = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// Refresh current time view every second.
		timer = new Timer();
		// First run one second from now, then once per second until onPause or onDestroyView
		// cancels it.
		timer.schedule(new RefreshTimerTask(), 1000L, 1000L);

		updateActiveCar();
	}

	@Override public void onPause()
	{
		super.onPause();

		try
		{
			if (timer != null)
			{
				timer.cancel();
				timer = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Starts true, so the first check made while offline counts as a disconnect and refreshes the
	 * active car view.
	 */
	boolean wasConnected = true;

	/**
	 * Runs on the Timer's background thread and posts its work to the UI thread, because the clock
	 * text and the car view must be updated there.
	 */
	class RefreshTimerTask extends TimerTask
	{
		public void run()
		{
			if (MainActivity.instance != null)
			{
				MainActivity.instance.runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (MainActivity.instance.paused)
						{
							Logger.logDebug(MainActivity.LOG_TAG,
									"RouteHistorySetTimeFragment refreshCurrentTimeViewTask()");
						}

						updateCurrentTimeView();
						onConnectionChanged();
					}
				});
			}
		}
	}

	void updateActiveCar()
	{
		if (MainActivity.instance == null)
			return;

		MainActivity.instance.refreshActiveCarInfo(activeCarView, null);
	}

	/**
	 * Acts only on transitions: offline to online reloads the vehicle list from the server, online
	 * to offline refreshes the active car view; when the state is unchanged nothing happens apart
	 * from storing it.
	 */
	void onConnectionChanged()
	{
		boolean isConnected = CommonUtils.isNetworkAvailable(getActivity());

		// When just have connected, reload data which may have been changed in
		// web.
		if (!wasConnected && isConnected)
		{
			ServerApi.instance.serverGetVehicles(getActivity(), 0);
		}

		if (wasConnected && !isConnected)
		{
			updateActiveCar();
		}

		wasConnected = isConnected;
	}

	/**
	 * Second step of the custom picking flow, opened from DatePickerFragment.onDateSet.
	 */
	public static class TimePickerFragment extends DialogFragment
			implements TimePickerDialog.OnTimeSetListener
	{
		@Override public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// Use the current time as the default values for the picker.
			final Calendar c = Calendar.getInstance();
			// @formatter:off
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			// @formatter:on

			// Create a new instance of TimePickerDialog and return it
			switch (instance.pickerMode)
			{
			case 1:
				c.setTimeInMillis(startTimeLocal);
				hour = c.get(Calendar.HOUR_OF_DAY);
				minute = c.get(Calendar.MINUTE);
				break;
			case 2:
				c.setTimeInMillis(endTimeLocal);
				hour = c.get(Calendar.HOUR_OF_DAY);
				minute = c.get(Calendar.MINUTE);
				break;
			default:
				break;
			}

			return new TimePickerDialog(getActivity(),
					android.R.style.Theme_DeviceDefault_Dialog, this, hour,
					minute, DateFormat.is24HourFormat(getActivity()));
		}

		@Override public void onTimeSet(TimePicker view, int hourOfDay,
				int minute)
		{
			Logger.logDebug(MainActivity.LOG_TAG,
					"RouteHistorySetTimeFragment onTimeSet() Selected Time: " +
							String.valueOf(hourOfDay) + " : " + String.valueOf(
							minute));

			// The date in this string is only a carrier; subtracting that date's midnight leaves
			// the offset of the picked time from midnight, for example 14:30 gives 52,200,000 ms
			// when parseDateTime reads both strings the same way.
			String strTime = "2019-10-09 " + String.format("%02d", hourOfDay) +
					":" + String.format("%02d", minute) + ":00";
			pickedTime = RouteHistory.parseDateTime(strTime);
			pickedTime -= RouteHistory.parseDateTime("2019-10-09 00:00:00"); // the placeholder date's midnight
			Logger.logDebug(MainActivity.LOG_TAG,
					"RouteHistorySetTimeFragment onTimeSet() " +
							"strTime:" + strTime + "  pickerTime:" + pickedTime);

			// Applies pickedDate plus pickedTime to the field selected by pickerMode and redraws
			// both edits.
			instance.updateTimePeriodFromUI();
		}
	}

	/**
	 * First step of the custom picking flow; its result only takes effect once the time dialog
	 * that follows is confirmed.
	 */
	public static class DatePickerFragment extends DialogFragment
			implements DatePickerDialog.OnDateSetListener
	{
		@Override public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			DatePickerDialog dialog = null;
			try
			{
				// Use the current date as the default values for the picker
				final Calendar c = Calendar.getInstance();
				// @formatter:off
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				// @formatter:on

				// Create a new instance of DatePickerDialog and return it
				switch (instance.pickerMode)
				{
				case 1:
					c.setTimeInMillis(startTimeLocal);
					break;
				case 2:
					c.setTimeInMillis(endTimeLocal);
					break;
				default:
					break;
				}
				year = c.get(Calendar.YEAR);
				month = c.get(Calendar.MONTH);
				day = c.get(Calendar.DAY_OF_MONTH);

				dialog = new DatePickerDialog(getActivity(),
						android.R.style.Theme_DeviceDefault_Dialog, this, year,
						month, day);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				Logger.logDebug(MainActivity.LOG_TAG,
						"RouteHistorySetTimeFragment DatePickerFragment onCreateDialog()" +
								" Exception: " + ex.toString());
			}
			// Null if building the dialog threw.
			return dialog;
		}

		@Override public void onDateSet(DatePicker view, int year, int month,
				int day)
		{
			// Do something with the date chosen by the user
			String strDate = year + "-" + String.format("%02d", month + 1) +
					"-" + String.format("%02d", day) + " 00:00:00";
			pickedDate = RouteHistory.parseDateTime(strDate);
			Logger.logDebug(MainActivity.LOG_TAG,
					"RouteHistorySetTimeFragment onDateSet() " +
							"strDate:" + strDate + "  pickerDate:" +
							pickedDate);

			if (instance != null)
			{
				instance.showTimePicker();
			}
		}
	}

	void updateCurrentTimeView()
	{
		// Display current date/time.
		try
		{
			if (currentTimeView != null)
			{
				String currentDate = CommonUtils.getCurrentDate();
				String currentTime = CommonUtils.getCurrentTime();
				currentTimeView
						.setText(currentDate + " " + currentTime);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override public void onDestroyView()
	{
		try
		{
			if (timer != null)
			{
				timer.cancel();
				timer = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// Cleared so the picker dialogs and the timer code stop reaching a screen whose views are
		// gone.
		instance = null;
		super.onDestroyView();
	}

	@Override public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id)
	{
		Logger.logDebug(MainActivity.LOG_TAG,
				"RouteHistorySetTimeFragment onItemSelected() position:" +
						position);

		// Stored in the static field so a recreated screen reselects the same period.
		selectedPeriod = position;

		// Custom period: reset picker mode.
		if (position == 4)
		{
			// Reset so that entering custom mode does not apply a stale picked date and time; with
			// mode 0, case 4 keeps the current start and end and only whitens the edits.
			pickerMode = 0;
		}

		updateTimePeriodFromUI();
	}

	@Override public void onNothingSelected(AdapterView<?> parent)
	{
		Logger.logDebug(MainActivity.LOG_TAG,
				"RouteHistorySetTimeFragment onNothingSelected()");
	}

	@Override public void onUpdate()
	{
		Logger.logDebug(MainActivity.LOG_TAG,
				"RouteHistorySetTimeFragment refreshUI");
	}

	// Set end time default to now and start time to beginning of this day.
	void initDateTimePeriodToDefault()
	{
		try
		{
			// Rounded down to a whole minute, e.g. 12:34:56.789 becomes 12:34:00.000, since the
			// edits show no seconds.
			endTime = System.currentTimeMillis();
			endTime = endTime / (60 * 1000);
			endTime = endTime * (60 * 1000);
			// Fallback start if the formatted text does not split into a date and a time part.
			startTime = endTime;

			// Get the  date part.
			String strEndTime = RouteHistory.formatLocalDateTime(endTime);
			String[] endTimeSplit = strEndTime.split(" ");

			// The date part from formatLocalDateTime joined with a zero time, which gives today's
			// midnight once parsed.
			String startTimeString = endTimeSplit[0].trim() + " 00:00:00";

			if ((endTimeSplit != null) && (endTimeSplit.length >= 2))
			{
				startTime = RouteHistory.parseDateTime(startTimeString);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG,
					"RouteHistorySetTimeFragment updateTimePeriodFromUI() initDateTimePeriodToDefault: " +
							ex.toString());
		}
	}

	// Set start/end times according to time period spinner and update UI.
	void updateTimePeriodFromUI()
	{
		try
		{
			// Presets 0 to 3 rebuild the range from now, with end at the current minute and start
			// at today's midnight, before the switch moves the start back; gray edits mark that
			// the pickers are not active.
			if ((timePeriodSpinner.getSelectedItemPosition() >= 0) &&
					(timePeriodSpinner.getSelectedItemPosition() <= 3))
			{
				// Reset end time to current system time.
				endTime = System.currentTimeMillis();
				initDateTimePeriodToDefault();

				startTimeEdit.setBackgroundColor(0xff909090);
				endTimeEdit.setBackgroundColor(0xff909090);
			}

			switch (timePeriodSpinner.getSelectedItemPosition())
			{
			case 0: // This day - do nothing.

				break;
			case 1: // Last 2 days (2*24*60*60*1000 milliseconds).
				// Two days is 172,800,000 ms; even the 13-day shift, 1,123,200,000 ms, stays
				// within int range before being subtracted from the long.
				startTime -= 2 * 24 * 60 * 60 * 1000;
				break;
			case 2: // Last week (6*24*60*60*1000 milliseconds before today).
				startTime -= 6 * 24 * 60 * 60 * 1000;
				break;
			case 3: // Last 2 weeks (13*24*60*60*1000 milliseconds before today).
				startTime -= 13 * 24 * 60 * 60 * 1000;
				break;
			// Custom period: white edits mark that clicks on them now open the pickers. The picked
			// date and time are applied only to the field named by pickerMode.
			case 4:
				startTimeEdit.setBackgroundColor(Color.WHITE);
				endTimeEdit.setBackgroundColor(Color.WHITE);

				long thisPickedDateTime = pickedDate + pickedTime;
				switch (pickerMode)
				{
				case 1:
					startTime = RouteHistory.adjustForDaylightTime(
							thisPickedDateTime, true);
					break;
				case 2:
					endTime = RouteHistory.adjustForDaylightTime(
							thisPickedDateTime, true);
					break;
				default:
					break;
				}
			}

			Logger.logDebug(MainActivity.LOG_TAG,
					"RouteHistorySetTimeFragment updateTimePeriodFromUI() start_time_local: " +
							startTime);
			Logger.logDebug(MainActivity.LOG_TAG,
					"RouteHistorySetTimeFragment updateTimePeriodFromUI() end_time_local: " +
							endTime);
			// Both edits and the server request use these converted values, not startTime or
			// endTime directly.
			startTimeLocal = RouteHistory.adjustForDaylightTime(startTime,
					false);
			endTimeLocal = RouteHistory.adjustForDaylightTime(endTime, false);

			String strStartTimeLocal = RouteHistory.formatLocalDateTime(
					startTimeLocal);
			strStartTimeLocal = strStartTimeLocal.substring(0,
					strStartTimeLocal.length() - 3); // Chop the seconds.
			startTimeEdit.setText(strStartTimeLocal);

			String strEndTimeLocal = RouteHistory
					.formatLocalDateTime(endTimeLocal);
			strEndTimeLocal = strEndTimeLocal.substring(0,
					strEndTimeLocal.length() - 3); // Chop the seconds.
			endTimeEdit.setText(strEndTimeLocal);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG,
					"RouteHistorySetTimeFragment updateTimePeriodFromUI() Exception: " +
							ex.toString());
		}
	}

	void onGetRouteHistoryClick()
	{
		Logger.logDebug(MainActivity.LOG_TAG,
				"RouteHistorySetTimeFragment onClick_getRouteHistory()");

		// Recomputed first so that a preset range ends at the current minute when the button is
		// pressed, not when it was last chosen.
		updateTimePeriodFromUI();

		// Validate the time period.
		if (!validateTimePeriod())
		{
			return;
		}

		if (!CommonUtils.checkPhoneOnline(MainActivity.instance))
		{
			return;
		}

		if (!CommonUtils.checkLoggedIn(MainActivity.instance))
		{
			return;
		}

		if (MainActivity.instance != null)
		{
			if (!MainActivity.hasVehicles())
			{
				CommonUtils.showVehiclesNotConfigured();
				return;
			}
		}

		if (MainActivity.instance != null)
		{
			if (!MainActivity.hasActiveVehicleId())
			{
				CommonUtils.showChooseActiveVehicleToast(MainActivity.instance);
				return;
			}
		}

		if (timePeriodSpinner != null)
		{
			Logger.logDebug(MainActivity.LOG_TAG,
					"RouteHistoryTime.getSelectedItemPosition():" +
							timePeriodSpinner.getSelectedItemPosition());

			try
			{
				// Clear points from map.
				RouteHistory.clearRoutes();

				Logger.logDebug(MainActivity.LOG_TAG,
						"RouteHistorySetTimeFragment onClick_getRouteHistory() " +
								RouteHistory.formatLocalDateTime(
										startTimeLocal) + " - " +
								RouteHistory.formatLocalDateTime(
										endTimeLocal));

				Logger.logDebug(MainActivity.LOG_TAG,
						"RouteHistorySetTimeFragment onClick_getRouteHistory() " +
								"time[s]: " + (startTimeLocal / 1000) + " - " +
								(endTimeLocal / 1000));

				// The server receives Unix seconds, e.g. 1,700,000,000,000 ms becomes
				// 1,700,000,000, along with the device's time zone ID.
				ServerApi.instance.serverGetRouteHistory(
						MainActivity.instance, startTimeLocal / 1000,
						endTimeLocal / 1000,
						TimeZone.getDefault().getID());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				Logger.logDebug(MainActivity.LOG_TAG,
						"RouteHistorySetTimeFragment onClick_getRouteHistory() Exception:" +
								ex);
			}
		}
	}

	void onTimeFromClick()
	{
		Logger.logDebug(MainActivity.LOG_TAG,
				"RouteHistorySetTimeFragment onClick_timeFrom()");

		try
		{
			// The FROM and TO fields open pickers only in custom mode; with a preset they ignore
			// clicks.
			if (timePeriodSpinner.getSelectedItemPosition() == 4)
			{
				pickerMode = 1;
				showDatePicker();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	void onTimeToClick()
	{
		Logger.logDebug(MainActivity.LOG_TAG,
				"RouteHistorySetTimeFragment onClick_timeTo()");

		try
		{
			if (timePeriodSpinner.getSelectedItemPosition() == 4)
			{
				pickerMode = 2;
				showDatePicker();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Accepts only an end strictly after the start; an earlier end and an equal end each get their
	 * own message, and false is returned even when no activity is available to show it.
	 */
	boolean validateTimePeriod()
	{
		// Validate the time period.
		long timeDiff = endTimeLocal - startTimeLocal;
		Logger.logDebug(MainActivity.LOG_TAG,
				"RouteHistorySetTimeFragment onClick_getRouteHistory() start_time_local:" +
						startTimeLocal + "   end_time_local:" + endTimeLocal +
						"   timeperiod:" + timeDiff);

		if (timeDiff < 0)
		{
			if (MainActivity.instance != null)
			{
				showToast(MainActivity.instance.getResources().getString(
						R.string.STR_ROUTE_HISTORY_ERROR_TO_LESS_THAN_FROM_TIME));
			}
			return false;
		}
		else if (timeDiff == 0)
		{
			if (MainActivity.instance != null)
			{
				showToast(MainActivity.instance.getResources().getString(
						R.string.STR_ROUTE_HISTORY_ERROR_TO_EQUAL_FROM_TIME));
			}
			return false;
		}

		return true;
	}

	/**
	 * Both pickers need MainActivity.instance for the tag string; any exception here reaches the
	 * caught blocks in onTimeFromClick or onTimeToClick.
	 */
	void showDatePicker()
	{
		DialogFragment newFragment = new DatePickerFragment();
		newFragment.show(getFragmentManager(),
				MainActivity.instance.getResources().getString(
						R.string.STR_ROUTE_HISTORY_SET_SELECT_DATE));
	}

	void showTimePicker()
	{
		DialogFragment newFragment = new TimePickerFragment();
		newFragment.show(getFragmentManager(),
				MainActivity.instance.getResources().getString(
						R.string.STR_ROUTE_HISTORY_SET_SELECT_TIME));
	}
}

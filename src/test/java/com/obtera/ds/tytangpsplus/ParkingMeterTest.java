/*
 * Sets an hours/minutes value on the parking meter's picker and presses start, then checks the
 * countdown text and the AlarmReceiver alarm. A second case shows that a value under three minutes
 * is only corrected, not started.
 */
package com.obtera.ds.tytangpsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.obtera.ds.custom.TimePickerHoursMins;

import org.junit.Test;

/** Setting the parking meter's time on its hours/minutes picker and starting it (what the reminder then does is tested apart). */
public class ParkingMeterTest extends AppTest {

    TimePickerHoursMins openParkingMeter(MainActivity activity) {
        fromMore(activity, R.id.button_more_parkingmeter);
        waitForScreen(activity, ParkingmeterFragment.class);
        return activity.findViewById(R.id.parkingmeter_timePicker_hours_mins);
    }

    @Test
    public void setTimeAndStartCountsDownAndSetsTheReminder() {
        server.addVehicle(EMAIL, "8101", "Car", "P 1");
        MainActivity activity = login();
        TimePickerHoursMins picker = openParkingMeter(activity);
        picker.setHour(1);
        picker.setMinute(30);
        activity.findViewById(R.id.button_park_set).performClick();
        String left = text(activity, R.id.textView_parkmeter_left_time);
        // The countdown may already have ticked, so anything from 01:29:50 to 01:30:00 passes.
        assertTrue(left, left.equals("01:30:00") || left.startsWith("01:29:5"));
        // the reminder comes 2 minutes before the end
        assertEquals(SystemClock.elapsedRealtime() + (90 - 2) * 60000L, scheduledAlarm(AlarmReceiver.class, activity).getTriggerAtMs(), 2000);
    }

    @Test
    public void underThreeMinutesIsRaisedToThreeWithoutStarting() {
        MainActivity activity = startApp();
        TimePickerHoursMins picker = openParkingMeter(activity);
        picker.setHour(0);
        picker.setMinute(1);
        activity.findViewById(R.id.button_park_set).performClick();
        // A 1-minute request is raised to the 3-minute minimum on the picker itself.
        assertEquals(3, picker.getMinute());
        assertEquals("00:00:00", text(activity, R.id.textView_parkmeter_left_time));
        // No countdown and no alarm exist, so the click only corrected the value.
        assertNull(scheduledAlarm(AlarmReceiver.class, activity));
    }
}

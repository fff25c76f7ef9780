/*
 * Drives the parking meter from login to its time-up notification in Robolectric. The helpers find
 * the alarm scheduled for AlarmReceiver, fire it by handing its saved broadcast intent to a new
 * receiver, and read notification 1001. The test starts the meter and fires the reminder. It then
 * rewrites the stored start time in shared preferences so that the next firing finds the period
 * over. Finally it builds a new MainActivity from the notification's content intent.
 */
package com.obtera.ds.tytangpsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/** The parking meter's alarms: the reminder 2 minutes before the end, then the time-up alarm that opens the meter. */
public class ParkingAlarmTest extends AppTest {

    /** The alarm scheduled for AlarmReceiver: by the receiver (application context), else by the meter's screen. */
    ShadowAlarmManager.ScheduledAlarm parkingAlarm() {
        return scheduledAlarm(AlarmReceiver.class, context, MainActivity.instance);
    }

    /** Android firing the alarm: its broadcast goes to the receiver. */
    void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        new AlarmReceiver().onReceive(context, shadowOf(alarm.operation).getSavedIntent());
    }

    Notification parkingNotification() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
    }

    @Test
    public void reminderTwoMinutesBeforeTheEndThenTimeUpOpensTheMeter() {
        MainActivity activity = login();
        fromMore(activity, R.id.button_more_parkingmeter);
        waitFor(() -> Navigator.hasFragmentWithPrefix(activity, "ParkingmeterFragment"));
        activity.findViewById(R.id.button_park_set).performClick(); // the picker's 0 h 15 min
        // With 15 minutes set, the first alarm is the reminder at 15 - 2 = 13 minutes; exact
        // equality holds only while the test clock stays still between the click and this check.
        assertEquals(SystemClock.elapsedRealtime() + 13 * 60000, parkingAlarm().triggerAtTime);

        fire(parkingAlarm());
        assertEquals("The parking time ends in 2 minutes.", parkingNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // After the reminder, the receiver schedules the next alarm 2 minutes on, at the end of
        // the period.
        assertEquals(SystemClock.elapsedRealtime() + 2 * 60000, parkingAlarm().triggerAtTime);

        // 15 minutes on: the meter's start lies 15 minutes back when the last alarm fires
        SharedPreferences park = context.getSharedPreferences(PackageNames.parkPackageName, Context.MODE_PRIVATE);
        // Calendar.add carries the 15 minutes back across hour or day boundaries, so each stored
        // field stays consistent.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, -15);
        park.edit().putInt(ParkingMeterSetFragment.keyParkStartSec, start.get(Calendar.SECOND))
                .putInt(ParkingMeterSetFragment.keyParkStartMin, start.get(Calendar.MINUTE))
                .putInt(ParkingMeterSetFragment.keyParkStartHour, start.get(Calendar.HOUR_OF_DAY))
                .putInt(ParkingMeterSetFragment.keyParkStartDay, start.get(Calendar.DAY_OF_YEAR)).commit();
        fire(parkingAlarm());
        Notification timeUp = parkingNotification();
        assertEquals("The parking time is over.", timeUp.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // tapping it opens the app on the parking meter
        Intent[] launch = shadowOf(timeUp.contentIntent).getSavedIntents();
        // Only the last saved intent is checked, as the one launched on top.
        Intent open = launch[launch.length - 1];
        assertTrue(open.getBooleanExtra(ParkingmeterFragment.extraLaunchFromAlarm, false));
        // A fresh activity is built from that intent, so the routing to the meter is tested from a
        // cold start.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        waitFor(() -> Navigator.hasFragmentWithPrefix(opened, "ParkingmeterFragment"));
    }
}

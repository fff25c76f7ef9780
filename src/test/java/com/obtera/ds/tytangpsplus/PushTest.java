/*
 * Exercises the push paths against the test backend. An alarm event raises notification 101 with a
 * siren, and its delete intent stops the siren. Data pushes for global information, reset status
 * and logout reach the app in sequence. A boot-armed keep-alive alarm polls for events whose push
 * was lost, and a rotated messaging token is confirmed and kept. Several cases read static state
 * in CommonUtils, HistoryManager and MainActivity, and the siren's timer is cancelled so it does
 * not reach later tests.
 */
package com.obtera.ds.tytangpsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Map;

public class PushTest extends AppTest {
    static final String CAR = "GT101";
    static final String ALARM = "##05090107E9"; // device report: item 9 (alarm), source 7 (bonnet)

    NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void alarmEventPushNotifiesWithSirenAndSwipeStopsIt() {
        // ShadowMediaPlayer needs media info for each data source before the siren can be
        // prepared; this gives every source a 60000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0)); // the siren's sound
        server.addVehicle(EMAIL, CAR, "Audi", "WX 1234");
        login();
        server.addEvent(CAR, Map.of("eventCode", ALARM));
        // The server queues the push; deliverPushes hands queued pushes to the app and returns how
        // many it delivered.
        waitFor(() -> deliverPushes() > 0);
        waitFor(() -> shadowOf(notifications()).getNotification(101) != null);
        Notification n = shadowOf(notifications()).getNotification(101);
        assertEquals(context.getString(R.string.STR_NOTIFICATION_ALARM_TITLE), shadowOf(n).getContentText());
        // The alarm counts as unread and the siren player exists until the notification is
        // dismissed.
        assertEquals(1, CommonUtils.countUnreadAlarms());
        assertNotNull(CommonUtils.alarmPlayer);

        // swiping it away: Android sends its delete intent
        new NotificationBroadcastReceiver().onReceive(context, shadowOf(n.deleteIntent).getSavedIntent());
        // The delete intent both releases the player and marks the alarm read.
        assertNull(CommonUtils.alarmPlayer);
        assertEquals(0, CommonUtils.countUnreadAlarms());
        CommonUtils.cancelSireneTimer();   // its 60 s stop would outlive this test
    }

    @Test
    public void globalInformationResetStatusAndLogoutPushes() {
        server.addVehicle(EMAIL, CAR, "Audi", "WX 1234");
        MainActivity activity = login();
        // SendDate is given in seconds, as the current time divided by 1000.
        deliver(Map.of("GlobalInformation", "10", "vehicleName", "Audi", "deviceID", CAR,
                "SendDate", "" + System.currentTimeMillis() / 1000));
        assertNotNull(shadowOf(notifications()).getNotification(101));
        // A global-information push is expected to be stored as history event 200.
        assertEquals(200, HistoryManager.historyItems.get(0).eventId);
        waitFor(() -> MainActivity.remoteVehicles.size() == 1);

        // A resetStatus of OK must show the reset-success dialog; the wait matches a showing
        // dialog by its message.
        deliver(Map.of("resetStatus", "OK"));
        String success = context.getString(R.string.STR_RESET_SMS_SUCCESS);
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && success.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));

        // The session is removed on the server first, so the app's check after the Logout push
        // finds it ended.
        server.bindPhone(TOKEN, null);     // the server ends this phone's session
        deliver(Map.of("Logout", "1"));
        waitFor(() -> !CommonUtils.isLoggedIn(activity));
    }

    @Test
    public void bootArmsKeepAliveAlarmThatPollsMissedEvents() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Booting must arm the keep-alive alarm, which targets GCMKeepAliveReceiver.
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(GCMKeepAliveReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The alarm is due 15 minutes after boot, with 1 s tolerance for clock movement.
        assertEquals(15 * 60000, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime(), 1000);

        server.addVehicle(EMAIL, CAR, "Audi", "WX 1234");
        login();
        server.addEvent(CAR, Map.of("message", "{\"en\":\"Missed\"}"));
        // Dropping the queued push leaves polling as the only way the event can arrive.
        server.takePushes();   // the push is lost
        new GCMKeepAliveReceiver().onReceive(context, new Intent(context, GCMKeepAliveReceiver.class));
        waitFor(() -> shadowOf(notifications()).getNotification(101) != null);
        // The polled message event is stored as history event 1018.
        assertEquals(1018, HistoryManager.historyItems.get(0).eventId);
    }

    @Test
    public void newTokenIsConfirmedWithThePushedCodeAndKept() throws Exception {
        server.addVehicle(EMAIL, CAR, "Audi", "WX 1234");
        login();
        // The backend learns the new token before the service is told, so it can push the
        // confirmation code to it.
        issueToken("fcm-token-rotated");   // Firebase keeps the push service's new token, then tells the app
        Robolectric.setupService(FirebaseMessageService.class).onNewToken("fcm-token-rotated");
        waitFor(() -> deliverPushes() > 0);  // 22 sent the code to the new token; the app sends it back with 23
        waitFor(() -> EMAIL.equals(server.loggedIn("fcm-token-rotated")));
        // Once confirmed, the session moves to the new token and the old one is no longer logged
        // in.
        assertNull(server.loggedIn(TOKEN));
        assertEquals("fcm-token-rotated", MainActivity.getStoredRegistrationId(context));
    }
}

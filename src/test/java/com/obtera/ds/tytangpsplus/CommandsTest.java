/*
 * Tests vehicle commands: each test adds vehicles to the backend, logs in, lets the Cars screen
 * choose the active vehicle, and then holds a control. Each checks the command the backend
 * recorded, the vehicle state it changed, and what the app shows afterwards: toasts, history
 * entries, display icons, notifications. The unit's reports come back as pushed events that
 * deliverPushes hands to the app, and waitFor polls until the UI catches up. The radar tests also
 * drive the location and orientation shadows to check the arrow's angle, the distance and the GPS
 * listener lifecycle.
 */
package com.obtera.ds.tytangpsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import backend.BackendServer;

/** Vehicle commands from the home screen and the menus, through the backend stand-in to what the app shows. */
public class CommandsTest extends AppTest {

    /** Logs in, lets the Cars screen load the list (one car becomes active) and goes back Home. */
    MainActivity homeWithCar() {
        MainActivity activity = login();
        activity.findViewById(R.id.imageView_button4_Cars).performClick();
        // The vehicle list loads asynchronously, and a single car becomes active only once it has
        // arrived.
        waitFor(() -> MainActivity.getActiveVehicle() != null);
        activity.findViewById(R.id.imageView_button1_home).performClick();
        waitFor(() -> Navigator.hasFragmentWithPrefix(activity, "HomeFragment"));
        return activity;
    }

    /** True once the image view shows the drawable. */
    static boolean showsIcon(MainActivity activity, int id, int drawable) {
        ImageView v = activity.findViewById(id);
        // Compares the resource the drawable was created from, and requires the view to be on
        // screen, so a hidden view with the right icon does not count.
        return v.isShown() && v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() == drawable;
    }

    /** Opens the radar from the More screen. */
    void openRadar(MainActivity activity) {
        Navigator.locatorFragment = null; // the radar screen kept by an earlier test's activity; a new process has none
        fromMore(activity, R.id.button_more_radar);
        waitFor(() -> Navigator.hasFragmentWithPrefix(activity, "RadarFragment"));
    }

    ShadowNotificationManager nm() {
        // The notification shadow gives the tests posted notifications by id.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static HistoryManager.HistoryItem newest() {
        // The tests treat index 0 as the newest history entry.
        return HistoryManager.historyItems.get(0);
    }

    @Test
    public void lockByHoldingHomeButtonArmsVehicle() {
        BackendServer.Vehicle car = server.addVehicle(EMAIL, "DS1001", "Car", "WX 1234");
        MainActivity activity = homeWithCar();
        // The hold ends as soon as the backend has recorded any command. The exact frame is
        // checked afterwards.
        hold(activity.findViewById(R.id.relativeLayout_lock), () -> car.lastCommand != null);
        assertEquals("040100FA", car.lastCommand);
        assertTrue(car.armed);
        assertEquals("Sent: Lock", ShadowToast.getTextOfLatestToast());
        // the unit's report (item 1, state 2 = armed) comes back as an event (pushed "getEvents") and completes the history entry
        waitFor(() -> deliverPushes() > 0);
        // Event 104 with the report's hex code shows that the pushed event completed the history
        // entry.
        waitFor(() -> newest().eventId == 104 && newest().hexCode.startsWith("##1001070200"));
        waitFor(() -> showsIcon(activity, R.id.imageView_display_ack_icon, R.drawable.display_icon_lock)
                && !activity.findViewById(R.id.textView_display_please_wait).isShown());
    }

    @Test
    public void statusRequestShowsTheUnitsReport() {
        BackendServer.Vehicle car = server.addVehicle(EMAIL, "DS1001", "Car", "WX 1234");
        // With valet set, the unit reports state 3 in its status.
        car.valet = true;
        MainActivity activity = homeWithCar();
        hold(activity.findViewById(R.id.relativeLayout_status), () -> car.lastCommand != null);
        assertEquals("040800F3", car.lastCommand);
        // item 1, state 3 = service mode, as the stand-in's unit reports it
        waitFor(() -> newest().eventId == 103 && newest().hexCode.startsWith("##1001070300"));
        // The status icon together with the Details button text shows that the report reached the
        // display.
        waitFor(() -> showsIcon(activity, R.id.imageView_display_ack_icon, R.drawable.display_icon_status)
                && text(activity, R.id.textView_right_button).equals(activity.getString(R.string.STR_DISPLAY_DETAILS)));
    }

    @Test
    public void gpsRequestFromRadarSavesTheCarPosition() {
        BackendServer.Vehicle car = server.addVehicle(EMAIL, "DS1001", "Car", "WX 1234");
        MainActivity activity = homeWithCar();
        openRadar(activity);
        hold(activity.findViewById(R.id.textView_radar_left_button), () -> car.lastCommand != null);
        assertEquals("040B00F0", car.lastCommand);
        waitFor(() -> CommonUtils.savedPositions.size() == 1);
        RouteStats saved = CommonUtils.savedPositions.get(0);
        // Saved positions reuse RouteStats fields: subtitle holds the vehicle id, duration the
        // latitude and distance the longitude. The 0.001 tolerance absorbs the float storage.
        assertEquals(car.id, saved.subtitle);
        assertEquals(car.lat, saved.duration, 0.001);
        assertEquals(car.lng, saved.distance, 0.001);
        assertTrue(ShadowToast.showedToast("GPS position of 'Car' received")); // "Sent: GPS position" may show after it
        // The request's history entry is still the newest one and now carries event 1003.
        assertEquals(1003, newest().eventId); // the request's history entry now holds the position received
    }

    /** The radar arrow's angle once the phone, facing east, has a fix here (the radar takes one per 5 s) and the arrow eased. */
    static float arrowFrom(MainActivity activity, LocationManager lm, SensorManager sm, Sensor orientation, double lat, double lng) {
        // Advances the clock six seconds so the radar's five-second fix window has passed.
        // Otherwise the new fix may be ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(lat);
        phone.setLongitude(lng);
        // Fresh timestamps, so the fix is not treated as stale.
        phone.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        phone.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(phone);
        shadowOf(Looper.getMainLooper()).idle();
        // 150 readings with azimuth 90 (facing east) let the eased arrow settle close to its
        // target before its rotation is read.
        for (int k = 0; k < 150; k++)
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {90, 0, 0}).build());
        return activity.findViewById(R.id.imageView_radar).getRotation();
    }

    @Test
    public void radarShowsDistanceAndPointsToTheSavedCar() {
        BackendServer.Vehicle car = server.addVehicle(EMAIL, "DS1001", "Car", "WX 1234");
        MainActivity activity = homeWithCar();
        // the phone: GPS on, location allowed, an orientation sensor
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        // An orientation sensor is registered so the radar can get heading events.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sm).addSensor(orientation);
        // Stores the same fields a GPS request would, as the radar reads them.
        RouteStats saved = new RouteStats(); // the car's position saved by an earlier GPS request
        saved.duration = (float) car.lat;
        saved.distance = (float) car.lng;
        saved.title = car.name;
        saved.subtitle = car.id;
        CommonUtils.savedPositions.add(saved);

        openRadar(activity);
        // The radar registers its GPS listener asynchronously after opening.
        waitFor(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty()); // the radar listens to GPS

        // 0.01 deg (1.1 km) south of the car, facing east: the car, to the north, is to its left
        assertEquals(-90, arrowFrom(activity, lm, sm, orientation, car.lat - 0.01, saved.distance), 2.5);
        // 0.01 degrees of latitude is about 1.11 km, which the radar shows as "1.1km".
        assertEquals("1.1km", text(activity, R.id.textView_distance));

        // the car due south (bearing 180): to the right of a phone facing east; due west (270): behind it
        assertEquals(90, arrowFrom(activity, lm, sm, orientation, saved.duration + 0.01, saved.distance), 5);
        assertEquals(180, arrowFrom(activity, lm, sm, orientation, saved.duration, saved.distance + 0.01), 5);

        // the app goes to the background: the radar lets GPS go, and takes it again on return
        started.get(0).pause();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        started.get(0).resume();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void localizeLightsFromRadarBeepsTheCar() {
        BackendServer.Vehicle car = server.addVehicle(EMAIL, "DS1001", "Car", "WX 1234");
        MainActivity activity = homeWithCar();
        openRadar(activity);
        hold(activity.findViewById(R.id.textView_radar_localize_lights), () -> car.lastCommand != null);
        assertEquals("051B0101DD", car.lastCommand); // lights with the beep (the radar's beep switch is on)
        assertEquals("Sent: Find by lights", ShadowToast.getTextOfLatestToast());
        // the unit's report comes back as an event (pushed "getEvents") and completes the history entry
        waitFor(() -> deliverPushes() > 0);
        waitFor(() -> newest().eventId == 115 && newest().hexCode.startsWith("##100107"));
    }

    @Test
    public void hijackStopsTheCarAndEndsTheStopBehindTheAppCode() {
        BackendServer.Vehicle car = server.addVehicle(EMAIL, "DS1001", "Car", "WX 1234");
        car.extraState = 0x20000; // the unit takes hijack commands
        MainActivity activity = homeWithCar();
        openHijack(activity);
        // The hijack control is only reachable because extraState marks the unit as taking hijack
        // commands.
        hold(activity.findViewById(R.id.imageView_hijack_stop), () -> car.lastCommand != null);
        assertEquals("040C00EF", car.lastCommand);
        assertTrue(car.carStop);
        // Stopping returns to Home and adds event 100.
        waitFor(() -> Navigator.hasFragmentWithPrefix(activity, "HomeFragment") && newest().eventId == 100);
        waitFor(() -> showsIcon(activity, R.id.imageView_display_ack_icon, R.drawable.display_icon_hijack_on));

        // Resets lastCommand so the next hold's condition waits for the new command and not the
        // stop.
        car.lastCommand = null;
        openHijack(activity);
        hold(activity.findViewById(R.id.imageView_hijack_start), () -> car.lastCommand != null);
        assertEquals("040D00EE", car.lastCommand);
        assertFalse(car.carStop);
        waitFor(() -> Navigator.hasFragmentWithPrefix(activity, "HomeFragment") && newest().eventId == 101);
    }

    @Test
    public void auxOutputsSwitchWithTheirOngoingNotification() {
        BackendServer.Vehicle car = server.addVehicle(EMAIL, "DS1001", "Car", "WX 1234");
        car.auxName[0] = "Heater";
        Arrays.fill(car.auxActive, true);
        car.extraState = 0x40000; // AUX2 fitted, AUX3 not
        MainActivity activity = homeWithCar();
        fromMore(activity, R.id.button_more_aux);
        waitFor(() -> Navigator.hasFragmentWithPrefix(activity, "AuxFragment") && activity.findViewById(R.id.linearLayout_aux2_buttons).isShown());
        // AUX3's row stays hidden because extraState lacks its bit.
        assertFalse(activity.findViewById(R.id.linearLayout_aux3_buttons).isShown()); // its bit (0x200000) is not set

        // Holding AUX on ends once the backend reports output 1 on.
        hold(activity.findViewById(R.id.button_aux_on), () -> car.auxOn[0]);
        assertEquals("Sent: AUX on", ShadowToast.getTextOfLatestToast());
        // The AUX notification is posted under id 14389. Its text names the output and the
        // vehicle.
        waitFor(() -> nm().getNotification(14389) != null);
        Notification n = nm().getNotification(14389);
        assertEquals("'Heater' is on in 'Car'", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification is ongoing while the output is on.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        hold(activity.findViewById(R.id.button_aux2_on), () -> car.auxOn[1]);
        assertEquals("Sent: AUX 2 on", ShadowToast.getTextOfLatestToast());

        hold(activity.findViewById(R.id.button_aux_off), () -> !car.auxOn[0]);
        // Switching AUX 1 off removes its notification.
        waitFor(() -> nm().getNotification(14389) == null);
    }

    @Test
    public void valetModeOnAndOffBehindTheAppCode() {
        BackendServer.Vehicle car = server.addVehicle(EMAIL, "DS1001", "Car", "WX 1234");
        MainActivity activity = homeWithCar();
        fromMore(activity, R.id.button_more_valet);
        // Valet is behind the app code, so the pass code gate must be passed before the screen
        // opens.
        passCodeGate(activity);
        waitFor(() -> Navigator.hasFragmentWithPrefix(activity, "ValetFragment"));

        hold(activity.findViewById(R.id.button_valet_on), () -> car.lastCommand != null);
        assertEquals("040900F2", car.lastCommand);
        assertTrue(car.valet);
        waitFor(() -> activity.getString(R.string.STR_MORE_SERVICE_SERVICE_STATE_ON).equals(text(activity, R.id.textView_valet_state)));

        // The hold ends once valet is off. The frame sent to turn it off is checked next.
        hold(activity.findViewById(R.id.button_valet_off), () -> !car.valet);
        assertEquals("040A00F1", car.lastCommand);
        waitFor(() -> activity.getString(R.string.STR_MORE_SERVICE_SERVICE_STATE_OFF).equals(text(activity, R.id.textView_valet_state)));
    }

    @Test
    public void lockWithoutAnActiveVehicleIsRefused() {
        BackendServer.Vehicle car = server.addVehicle(EMAIL, "DS1001", "Car", "WX 1234");
        server.addVehicle(EMAIL, "DS1002", "Van", "WX 5678"); // two cars: none becomes active by itself
        MainActivity activity = login();
        activity.findViewById(R.id.imageView_button4_Cars).performClick();
        // Waits for both vehicles so Home opens with the full list and still no active vehicle.
        waitFor(() -> MainActivity.remoteVehicles.size() == 2);
        activity.findViewById(R.id.imageView_button1_home).performClick();
        waitFor(() -> Navigator.hasFragmentWithPrefix(activity, "HomeFragment"));
        String choose = activity.getString(R.string.STR_PLEASE_CHOICE_ACTIVE_VEHICLE);
        // The hold ends on the toast asking the user to choose an active vehicle.
        hold(activity.findViewById(R.id.relativeLayout_lock), () -> choose.equals(ShadowToast.getTextOfLatestToast()));
        // No command was sent for the unselected car.
        assertNull(car.lastCommand);
    }
}

/*
 * Covers account settings and related screens: speed unit, firmware auto-update, clearing history,
 * radar calibration, changing the app code, help/about and language. It also covers swipe and tilt
 * gestures on the home screen, start-up permission requests, and offline use with a paired unit.
 * Small helpers open screens from the More menu, click views on a given screen, switch languages,
 * simulate swipes and sleep. Language changes recreate the activity, so the helpers return
 * MainActivity.instance rather than the old reference. Server account fields are read directly to
 * confirm what the app sent.
 */
package com.obtera.ds.tytangpsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtera.ds.ble.PairedVehicle;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.BackendServer;

public class SettingsTest extends AppTest {

    /**
     * Finds the view through the screen of the given class, so a view with the same id elsewhere
     * is not clicked.
     */
    void click(MainActivity a, Class<?> screen, int id) {
        view(a, screen, id).performClick();
    }

    /**
     * Waits for the screen after the menu tap; clicks made before it is shown would find no view.
     */
    void open(MainActivity a, int entry, Class<?> screen) {
        fromMore(a, entry);
        waitForScreen(a, screen);
    }

    /** Logs in; Cars loads the list and the first car is made active there. */
    MainActivity homeWithCars() {
        MainActivity a = login();
        a.findViewById(R.id.imageView_button4_Cars).performClick();
        // Both checks are needed: the list view appears before its rows do.
        waitFor(() -> a.findViewById(R.id.recyclerView_cars) != null
                && ((RecyclerView) a.findViewById(R.id.recyclerView_cars)).getChildCount() > 0);
        ((RecyclerView) a.findViewById(R.id.recyclerView_cars)).getChildAt(0).findViewById(R.id.linearLayout_car_item).performClick();
        // Home is opened only once a car is active, so the home display shows it.
        waitFor(MainActivity::hasActiveVehicleId);
        a.findViewById(R.id.imageView_button1_home).performClick();
        waitForScreen(a, HomeFragment.class);
        return a;
    }

    @Test
    public void settingsSpeedUnitAutoupdateClearHistoryAndCalibrate() {
        // The account is the backend's own object, so settings the app sends can be asserted on it
        // directly.
        BackendServer.Account account = server.account(EMAIL);
        server.addVehicle(EMAIL, "GT101", "Audi", "WX 1234");
        MainActivity a = login();
        server.addEvent("GT101", Map.of("message", "{\"en\":\"Hello\"}"));
        waitFor(() -> deliverPushes() > 0);
        waitFor(() -> HistoryManager.historyItems.size() == 1);
        open(a, R.id.button_more_settings, AccountSettingsFragment.class);

        click(a, AccountSettingsFragment.class, R.id.radioButton_settings_speed_unit_mph);
        // Unit 1 stands for the mph button just pressed; the wait also requires the retry counter
        // to read 1.
        waitFor(() -> account.speedUnit == 1 && CommonUtils.connectionRetryCount == 1);

        click(a, AccountSettingsFragment.class, R.id.checkBox_settings_autoupdate_fw);
        // Each confirmation is answered by finding the dialog with that message and pressing its
        // positive button.
        answer(R.string.STR_SETTINGS_AUTOUPDATE_FIRMWARE_ON_INFO, AlertDialog.BUTTON_POSITIVE);
        assertTrue(account.autoupdate);

        click(a, AccountSettingsFragment.class, R.id.button_clear_history);
        answer(R.string.STR_SETTINGS_CLEAR_HISTORY_POPUP_INFO, AlertDialog.BUTTON_POSITIVE);
        // Clearing history empties the in-memory list that held the one pushed message.
        assertEquals(0, HistoryManager.historyItems.size());

        click(a, AccountSettingsFragment.class, R.id.button_radar_calibrate);
        waitForScreen(a, RadarFragment.class);
        answer(R.string.STR_RADAR_CALIBRATE_POPUP_TEXT, AlertDialog.BUTTON_POSITIVE);
        // Calibration completes only after the popup is confirmed, as shown by its toast.
        waitFor(() -> context.getString(R.string.STR_RADAR_CALIBRATED).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void changedAppCodeIsRefusedWhenItsConfirmationDiffers() {
        MainActivity a = login();
        open(a, R.id.button_more_settings, AccountSettingsFragment.class);
        click(a, AccountSettingsFragment.class, R.id.button_settings_change_code);
        answer(R.string.STR_SETTINGS_CHANGE_APP_CODE_INFO, AlertDialog.BUTTON_POSITIVE);
        // The old code is skipped, so the next two entries are the new code and its confirmation.
        waitForScreen(a, EnterCodeFragment.class);   // the default old code is taken as entered
        View keypad = a.getSupportFragmentManager().findFragmentByTag("EnterCodeFragment").requireView();
        typeCode(keypad, "2468");
        typeCode(keypad, "1357");
        // Entering 2468 and then 1357 must bring up the different-codes error.
        answer(R.string.STR_ENTER_CODE_ERROR_INFO_DIFFERENT_CODES, AlertDialog.BUTTON_POSITIVE);
        // The stored code stays at its default when the confirmation differs.
        assertEquals("0000", CommonUtils.useCodeValue);
    }

    @Test
    public void firmwareUpdateNoticeAfterTheVehicleListStartsTheUpdate() {
        BackendServer.Account account = server.account(EMAIL);
        // One pending update makes the app offer a firmware update after the vehicle list loads.
        account.updates = 1;
        server.addVehicle(EMAIL, "GT101", "Audi", "WX 1234");
        login().findViewById(R.id.imageView_button4_Cars).performClick();
        answer(R.string.STR_UPDATE_FIRMWARE_AVAILABLE_INFO, AlertDialog.BUTTON_POSITIVE);
        answer(R.string.STR_UPDATE_FIRMWARE_SUCCESS, AlertDialog.BUTTON_POSITIVE);
        // Accepting the update clears the server's pending count to 0.
        assertEquals(0, account.updates);
    }

    @Test
    public void helpAboutAndLanguage() {
        MainActivity a = login();
        open(a, R.id.button_more_help, HelpFragment.class);
        // In English the help page is loaded from the help-en asset folder.
        assertEquals("file:///android_asset/help-en/help.html",
                shadowOf((WebView) view(a, HelpFragment.class, R.id.webView_help)).getLastLoadedUrl());
        click(a, HelpFragment.class, R.id.button_help_about);
        waitForScreen(a, AboutFragment.class);
        // The about page is loaded as base64 data, so it is decoded before the version check.
        String about = new String(Base64.decode(shadowOf((WebView) view(a, AboutFragment.class, R.id.webView_about)).getLastLoadData().data, 0));
        // The version name must replace the placeholder, and no placeholder may be left.
        assertTrue(about.contains(CommonUtils.getAppVersionName(a)) && !about.contains("%version_name%"));

        // Tag 1 selects Polish and tag 0 English.
        MainActivity pl = pickLanguage(a, 1);   // Polish: the activity is created again in it
        assertEquals("pl", CommonUtils.appLocale);
        assertEquals("Główna", homeLabel(pl));   // the bottom bar
        open(pl, R.id.button_more_settings, AccountSettingsFragment.class);
        assertEquals("Język", ((TextView) view(pl, AccountSettingsFragment.class, R.id.button_language)).getText().toString());

        // The first activity is destroyed and the in-memory locale is reset to English. Polish
        // after the restart can then only come from the saved choice.
        started.get(0).pause().stop().destroy();   // a new start reads the saved choice
        CommonUtils.appLocale = "en";
        MainActivity again = startApp();
        assertEquals("Główna", homeLabel(again));
        assertEquals("Home", homeLabel(pickLanguage(again, 0)));   // English again
    }

    /** Settings, Language, then the language's button; the activity is created again in it. */
    MainActivity pickLanguage(MainActivity a, int tag) {
        open(a, R.id.button_more_settings, AccountSettingsFragment.class);
        click(a, AccountSettingsFragment.class, R.id.button_language);
        waitForScreen(a, LanguageFragment.class);
        LinearLayout buttons = (LinearLayout) view(a, LanguageFragment.class, R.id.linearLayout_language_buttons);
        // There must be one button for each language code.
        assertEquals(LanguageFragment.languageCodes.length, buttons.getChildCount());
        buttons.findViewWithTag(tag).performClick();
        try {
            // Idling the main looper runs the activity recreation that the language click posted.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (NullPointerException e) {
            // Robolectric's recreate asks for the new window's view root before its first frame; the app's part ran
        }
        // The old instance is only replaced once the new activity has been created.
        waitFor(() -> MainActivity.instance != a && MainActivity.instance != null);
        return MainActivity.instance;
    }

    static String homeLabel(MainActivity a) {
        // The home label is the second child of the home icon's parent.
        return ((TextView) ((ViewGroup) a.findViewById(R.id.imageView_button1_home).getParent()).getChildAt(1)).getText().toString();
    }

    @Test
    public void swipeSwitchesTheActiveVehicleAndTiltOpensAux() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is registered with a 19.6 maximum range before the app looks for an
        // accelerometer.
        shadowOf(accelerometer).setMaximumRange(19.6f);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        // Only the first car has an active aux output, so the tilt has an aux screen to open.
        server.addVehicle(EMAIL, "GT101", "Audi", "WX 1").auxActive[0] = true;
        server.addVehicle(EMAIL, "GT102", "Fiat", "WX 2");
        MainActivity a = homeWithCars();
        assertEquals("GT101", CommonUtils.activeVehicleId);

        // A dy of -450 moves the finger up from y 700 to 250.
        swipe(view(a, HomeFragment.class, R.id.relativeLayout_home_display), -450);   // up: the next car
        assertEquals("GT102", CommonUtils.activeVehicleId);
        // A second swipe within a second would be ignored, so 1100 ms is waited.
        sleep(1100);   // one switch a second
        swipe(view(a, HomeFragment.class, R.id.relativeLayout_home_display), 450);    // down: the previous one
        assertEquals("GT101", CommonUtils.activeVehicleId);

        // the tilt gesture: its settings switch (kept hidden) turns the accelerometer on
        open(a, R.id.button_more_settings, AccountSettingsFragment.class);
        click(a, AccountSettingsFragment.class, R.id.checkBox_use_accelerometer);
        a.findViewById(R.id.imageView_button1_home).performClick();
        waitForScreen(a, HomeFragment.class);
        // Only odd indices are sent: 0, 12, 12, 12, 0. The loop sleeps before the readings at k =
        // 5 and 7, so the three tilted readings span about 240 ms.
        float[] tilt = {0, 0, 0, 12, 0, 12, 0, 12, 0, 0};   // y: flat, tilted for about 240 ms, flat
        for (int k = 1; k < tilt.length; k += 2) {
            if (k > 3 && k < 9) sleep(120);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {0, tilt[k], 0}).build());
        }
        waitForScreen(a, AuxFragment.class);
        a.findViewById(R.id.imageView_button1_home).performClick();   // its refresh timer stops
        waitForScreen(a, HomeFragment.class);
    }

    /**
     * Thread.sleep is used because sensor and gesture timing run on real time; an interrupt is
     * rethrown unchecked.
     */
    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /**
     * Presses at (200, 700), then moves at 20 ms steps, ending 70 ms after the press. With dy
     * -450, integer division gives y values 550, 400 and 250, and the finger lifts at 250.
     */
    static void swipe(View display, int dy) {
        long t = SystemClock.uptimeMillis();
        display.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 700, 0));
        for (int k = 1; k <= 3; k++) {
            display.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k, MotionEvent.ACTION_MOVE, 200, 700 + dy * k / 3, 0));
        }
        display.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, 200, 700 + dy, 0));
    }

    @Test
    public void startAsksForLocationAndBatteryOptimisation() {
        MainActivity a = startApp();
        waitFor(() -> shadowOf(a).getLastRequestedPermission() != null);
        // Location is requested with request code 1209 and fine location as the first permission.
        assertEquals(1209, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        answer(R.string.STR_BATTERY_OPTIMIZATIONS_INFO, AlertDialog.BUTTON_POSITIVE);
        // Confirming the battery dialog must open the system's ignore-optimisations request for
        // this package.
        Intent settings = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.getAction());
        assertEquals("package:" + context.getPackageName(), settings.getDataString());
    }

    @Test
    public void offlineWithPairedUnitOffersBleCommandsOnly() {
        server.addVehicle(EMAIL, "GT101", "Audi", "WX 1234");
        PairedVehicle unit = new PairedVehicle();
        unit.vehicleId = "GT101";
        unit.vehicleName = "Audi";
        unit.bleAddress = "AA:BB:CC:DD:EE:01";
        // Loading the cars online stores the vehicle list for later offline use.
        MainActivity a = homeWithCars();   // the list is kept for offline use
        MainActivity.bleDevices.clear();
        MainActivity.bleDevices.add(unit);   // the unit was paired earlier
        // The paired unit is saved with the settings, so the next start can restore it without a
        // network.
        CommonUtils.saveSettings(a);

        // the next start finds no network: a new process, only the kept list
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Clearing the in-memory list leaves the saved copy as the only source, as in a new
        // process.
        MainActivity.remoteVehicles.clear();
        MainActivity b = startApp();
        waitForScreen(b, HomeFragment.class);
        waitFor(() -> MainActivity.appReady);   // commands count 1.5 s after the start
        // A long press on the status area offline must bring up the dialog offering only Bluetooth
        // commands.
        hold(view(b, HomeFragment.class, R.id.relativeLayout_status), () -> dialog(R.string.STR_PHONE_OFFLINE_ONLY_BLE_COMMANDS) != null);
        // The static list is emptied, so later tests start with no paired unit.
        MainActivity.bleDevices.clear();
    }

}

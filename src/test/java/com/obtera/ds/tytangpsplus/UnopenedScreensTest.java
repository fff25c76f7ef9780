/*
 * Logs in once, then drives each screen in turn inside one activity. A static field is set before
 * a screen is hosted, because the screen reads it when it binds, and each check reads one of its
 * bound views. Every Back is followed by a wait for the screen expected next, so the next host
 * call starts from a settled fragment stack.
 */
package com.obtera.ds.tytangpsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import org.junit.Test;

import java.util.Map;

/**
 * The screens and overlays that no code of the app opens (their successors took their jobs): hosted in
 * fragment_container under their class name, as Navigator hosts every screen, or shown by MainActivity's own
 * method, each inflates its layout and binds its views, and Back leaves it the way handleBack says.
 */
public class UnopenedScreensTest extends AppTest {

    /**
     * Replaces whatever fills fragment_container and tags the screen with its simple class name.
     * commit() is asynchronous, so the method waits for the screen before the test reads its
     * views.
     */
    void host(MainActivity a, Fragment screen) {
        a.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, screen, screen.getClass().getSimpleName()).commit();
        waitForScreen(a, screen.getClass());
    }

    @Test
    public void eachInflatesItsLayoutAndBackLeavesIt() {
        MainActivity a = login();

        // The field is static and read when the screen binds, so it must be set before host. The
        // title asserted below depends on it.
        EnterPasswordFragment.screenMode = 7;
        host(a, new EnterPasswordFragment());
        assertEquals(a.getString(R.string.STR_ENTER_CODE_TITLE_VALET), text(a, R.id.textView_enter_password_title));
        assertTrue(a.findViewById(R.id.editText_entered_password).isShown());
        a.onBackPressed();
        waitForScreen(a, MoreFragment.class);

        host(a, new RegisterFragment());
        assertTrue(a.findViewById(R.id.checkBox_register_accept_terms).isShown());
        assertTrue(a.findViewById(R.id.editText_register_captcha).isShown());
        a.onBackPressed();
        waitForScreen(a, AccountSettingsFragment.class);

        // Static as well; the hosted map shows it in its name view, and the CarMapFragment check
        // further down expects the same name.
        MapFragment.carName = "Blue car";
        host(a, new MapFragment());
        assertEquals("Blue car", text(a, R.id.textView_map_car_name));
        assertEquals("file:///android_asset/gps-en.html",
                shadowOf((WebView) a.findViewById(R.id.webView_map)).getLastLoadedUrl());
        a.onBackPressed();
        waitForScreen(a, HomeFragment.class);

        host(a, new ParkingMeterSetFragment());
        // Right after binding, with nothing entered, the picker's minute must be 15.
        assertEquals(15, (int) ((TimePicker) a.findViewById(R.id.timePicker_park_set)).getCurrentMinute());
        a.onBackPressed();
        waitForScreen(a, ParkingmeterFragment.class);

        a.showPhoneNumberInfo();
        assertTrue(a.findViewById(R.id.button_phone_number_info_ok).isShown());
        a.onBackPressed();
        waitFor(() -> a.findViewById(R.id.button_phone_number_info_ok) == null);

        a.showResetPleaseWait();
        assertTrue(a.findViewById(R.id.progressBar_reset_please_wait).isShown());
        a.onBackPressed();   // the wait can't be left; the unit's reset report ends it
        assertTrue(a.findViewById(R.id.progressBar_reset_please_wait).isShown());
        // deliver hands the app a push data map, and a resetStatus of OK is the report that closes
        // the wait overlay.
        deliver(Map.of("resetStatus", "OK"));
        waitFor(() -> a.findViewById(R.id.progressBar_reset_please_wait) == null);

        CommonUtils.keepAliveEnabled = false; // the map Navigator opens when it is off
        try {
            Navigator.openMap(a, false, 3, false);
            waitForScreen(a, CarMapFragment.class);
            assertEquals("Blue car", text(a, R.id.textView_map_car_name));
            assertTrue(a.findViewById(R.id.imageView_map_type).isShown());
            a.onBackPressed();
            waitForScreen(a, RadarFragment.class);
        } finally {
            CommonUtils.keepAliveEnabled = true;
        }
    }
}

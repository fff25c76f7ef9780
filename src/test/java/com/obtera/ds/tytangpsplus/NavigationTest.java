/*
 * Walks through the app's screens by tapping tabs and buttons, asserting which fragment is shown
 * and that Back returns to the expected parent. shows finds a screen by its simple class name used
 * as the fragment tag and checks it is visible, and back and tapAgain build on it.
 * loginWithVehicle and loginWithEvent prepare server state first: a linked vehicle made active by
 * opening the Cars list, then optionally a pushed geofence event, since several screens need an
 * active vehicle or a history row. Inherited helpers such as fromMore, passCodeGate, openHijack
 * and hold perform the gated or held steps.
 */
package com.obtera.ds.tytangpsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.BackendServer;

/** The bottom bar, the More screen, the code gate and the screens' own buttons open each screen; Back returns. */
public class NavigationTest extends AppTest {

    /** Waits until the screen c is resumed in fragment_container with its layout inflated and attached. */
    void shows(MainActivity a, Class<? extends Fragment> c) {
        waitForScreen(a, c);
        // The lookup relies on the screen being added under its simple class name as tag; if none
        // is found the call throws rather than failing the assert.
        assertTrue(a.getSupportFragmentManager().findFragmentByTag(c.getSimpleName()).isVisible());
    }

    void back(MainActivity a, Class<? extends Fragment> parent) {
        // onBackPressed is called directly, as a press of the Back key would do.
        a.onBackPressed();
        shows(a, parent);
    }

    void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
    }

    MainActivity loginWithVehicle() {
        // extraState is set on the server's vehicle before login, so the first fetch of the list
        // already carries it.
        server.addVehicle(EMAIL, "4001", "Blue car", "WX 1234").extraState = 0x20000; // notify enabled
        MainActivity a = login();
        click(a, R.id.imageView_button4_Cars); // the vehicle list comes with the Cars screen
        // The list loading with the single vehicle also makes 4001 the active vehicle, which the
        // gated screens below need.
        waitFor(() -> MainActivity.remoteVehicles.size() == 1 && CommonUtils.activeVehicleId.equals("4001"));
        // Back to Home so every caller starts from the same screen.
        click(a, R.id.imageView_button1_home);
        shows(a, HomeFragment.class);
        return a;
    }

    @Test
    public void homeTabAndBackTwiceExits() {
        MainActivity a = login();
        click(a, R.id.imageView_button5_More);
        shows(a, MoreFragment.class);
        click(a, R.id.imageView_button1_home);
        shows(a, HomeFragment.class);
        assertTrue(a.findViewById(R.id.imageView_button1_home).isSelected());
        // On Home the first Back only shows the press-again toast and leaves the activity running;
        // the second finishes it.
        a.onBackPressed();
        assertEquals(a.getString(R.string.STR_EXIT_PRESS_AGAIN_TO_EXIT), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void historyTabOpensHistoryAndBackReturnsHome() {
        MainActivity a = login();
        click(a, R.id.imageView_button2_history);
        shows(a, HistoryFragment.class);
        assertTrue(a.findViewById(R.id.imageView_button2_history).isSelected());
        back(a, HomeFragment.class);
    }

    @Test
    public void carsTabOpensCarsAndBackReturnsHome() {
        MainActivity a = login();
        click(a, R.id.imageView_button4_Cars);
        shows(a, CarsFragment.class);
        assertTrue(a.findViewById(R.id.imageView_button4_Cars).isSelected());
        back(a, HomeFragment.class);
    }

    /** Taps the tab of the screen shown and waits for the screen's new copy. */
    void tapAgain(MainActivity a, int tab, Class<? extends Fragment> c) {
        // The instance shown now is kept to detect, by identity, the new copy that tapping its own
        // tab creates.
        Fragment shown = a.getSupportFragmentManager().findFragmentByTag(c.getSimpleName());
        click(a, tab);
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(c.getSimpleName()) != shown);
        shows(a, c);
    }

    /** A tab tapped while its screen shows: the new copy fills its own views, not those of the copy fading out. */
    @Test
    public void tabTappedAgainFillsTheNewScreen() {
        server.addVehicle(EMAIL, "4001", "Blue car", "WX 1234");
        server.addVehicle(EMAIL, "4002", "Red van", "WX 5678");
        MainActivity a = login();
        click(a, R.id.imageView_button4_Cars);
        shows(a, CarsFragment.class);
        // Both vehicles bound in the first copy before the tab is tapped again.
        waitFor(() -> ((RecyclerView) view(a, CarsFragment.class, R.id.recyclerView_cars)).getChildCount() == 2);
        tapAgain(a, R.id.imageView_button4_Cars, CarsFragment.class);
        // The new copy must fill its own list, not the one of the copy being removed.
        waitFor(() -> ((RecyclerView) view(a, CarsFragment.class, R.id.recyclerView_cars)).getChildCount() == 2);
        ((RecyclerView) view(a, CarsFragment.class, R.id.recyclerView_cars)).getChildAt(0).findViewById(R.id.linearLayout_car_item).performClick();
        waitFor(() -> "4001".equals(CommonUtils.activeVehicleId));

        click(a, R.id.imageView_button1_home);
        shows(a, HomeFragment.class);
        tapAgain(a, R.id.imageView_button1_home, HomeFragment.class);
        // startsWith allows more text after the vehicle name in that field.
        waitFor(() -> ((TextView) view(a, HomeFragment.class, R.id.textView_active_car_name)).getText().toString().startsWith("Blue car"));
        // hold keeps pressing the lock area until the server records a command, and the exact
        // command is compared next.
        hold(view(a, HomeFragment.class, R.id.relativeLayout_lock), () -> server.vehicle("4001").lastCommand != null);
        assertEquals("040100FA", server.vehicle("4001").lastCommand);

        click(a, R.id.imageView_button2_history);
        shows(a, HistoryFragment.class);
        tapAgain(a, R.id.imageView_button2_history, HistoryFragment.class);
        waitFor(() -> ((TextView) view(a, HistoryFragment.class, R.id.textView_history_active_car)).getText().toString().startsWith("Blue car"));
        waitFor(() -> ((ListView) view(a, HistoryFragment.class, R.id.listView_history)).getCount() > 0);   // the lock
    }

    @Test
    public void moreTabOpensMoreAndBackReturnsHome() {
        MainActivity a = login();
        click(a, R.id.imageView_button5_More);
        shows(a, MoreFragment.class);
        assertTrue(a.findViewById(R.id.imageView_button5_More).isSelected());
        back(a, HomeFragment.class);
    }

    @Test
    public void moreOpensLockedAuxAndBackReturnsMore() {
        // fromMore opens More from the given activity and taps the given button there.
        MainActivity a = fromMore(loginWithVehicle(), R.id.button_more_aux);
        shows(a, AuxFragment.class);
        back(a, MoreFragment.class);
    }

    @Test
    public void moreOpensValetThroughCodeGateAndBackReturnsMore() {
        MainActivity a = fromMore(loginWithVehicle(), R.id.button_more_valet);
        passCodeGate(a);
        shows(a, ValetFragment.class);
        back(a, MoreFragment.class);
    }

    @Test
    public void moreOpensParkingMeterAndBackReturnsMore() {
        MainActivity a = fromMore(loginWithVehicle(), R.id.button_more_parkingmeter);
        shows(a, ParkingmeterFragment.class);
        back(a, MoreFragment.class);
    }

    @Test
    public void moreOpensRadarAndItsMapAndBackReturns() {
        // GPS is marked enabled in the shadow LocationManager before Radar opens.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity a = fromMore(loginWithVehicle(), R.id.button_more_radar);
        shows(a, RadarFragment.class);
        click(a, R.id.textView_radar_right_button);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE); // the car's position is not saved yet: OK shows the map
        shows(a, MapsOsmFragment.class);
        waitFor(() -> MapsOsmFragment.startupDelayDone); // Back waits for the map's start
        back(a, RadarFragment.class);
        back(a, MoreFragment.class);
    }

    @Test
    public void moreOpensSettingsAndBackReturnsMore() {
        MainActivity a = fromMore(login(), R.id.button_more_settings);
        shows(a, AccountSettingsFragment.class);
        back(a, MoreFragment.class);
    }

    @Test
    public void moreOpensHelpThenAboutAndBackReturns() {
        MainActivity a = fromMore(login(), R.id.button_more_help);
        shows(a, HelpFragment.class);
        click(a, R.id.button_help_about);
        shows(a, AboutFragment.class);
        back(a, HelpFragment.class);
        back(a, MoreFragment.class);
    }

    @Test
    public void settingsOpensLanguageAndBackReturnsSettings() {
        MainActivity a = fromMore(login(), R.id.button_more_settings);
        shows(a, AccountSettingsFragment.class);
        click(a, R.id.button_language);
        shows(a, LanguageFragment.class);
        back(a, AccountSettingsFragment.class);
    }

    @Test
    public void settingsOpensLoginChooserAndRegisterAndBackReturnsSettings() {
        MainActivity a = fromMore(login(), R.id.button_more_settings);
        shows(a, AccountSettingsFragment.class);
        click(a, R.id.button_settings_login);
        shows(a, LoginRegisterFragment.class);
        back(a, AccountSettingsFragment.class);
        click(a, R.id.button_settings_register);
        shows(a, LoginRegisterFragment2.class);
        // The register button must set this static flag, so the same screen opens in register
        // mode.
        assertTrue(LoginRegisterFragment2.isRegisterMode);
        back(a, AccountSettingsFragment.class);
    }

    @Test
    public void carsAdminIconOpensUsersThroughCodeGateWithHistoryAndQrToken() {
        // The token has a code, a user name, five permission flags and a validity one day ahead,
        // 86400 seconds from now.
        BackendServer.UserToken token = new BackendServer.UserToken();
        token.code = "483920";
        token.userName = "Ann";
        token.perms = new boolean[] {true, true, false, false, true};
        token.validUntil = System.currentTimeMillis() / 1000 + 86400;
        MainActivity a = loginWithVehicle();
        // Added after login, so it reaches the app only when the users screens fetch it.
        server.vehicle("4001").tokens.add(token);
        click(a, R.id.imageView_button4_Cars);
        shows(a, CarsFragment.class);
        RecyclerView list = a.findViewById(R.id.recyclerView_cars);
        waitFor(() -> list.getChildCount() > 0);
        // The admin icon on the vehicle's row leads through the code gate to the users screen.
        list.getChildAt(0).findViewById(R.id.imageView_admin).performClick();
        passCodeGate(a);
        shows(a, UsersFragment.class);
        click(a, R.id.button_users_history);
        shows(a, UsersHistoryFragment.class);
        ListView history = a.findViewById(R.id.listView_usersHistory);
        // Rows appear only after the users history is fetched.
        waitFor(() -> history.getChildCount() > 0);
        history.getChildAt(0).findViewById(R.id.imageView_userHistoryItem_qr_code).performClick();
        shows(a, UserTokenQrFragment.class);
        // Back unwinds the QR screen, the users history and the users screen in turn, ending on
        // Cars.
        back(a, UsersHistoryFragment.class);
        back(a, UsersFragment.class);
        back(a, CarsFragment.class);
    }

    @Test
    public void homeHijackHoldOpensHijackThroughCodeGateAndBackReturnsHome() {
        MainActivity a = loginWithVehicle();
        openHijack(a);
        shows(a, HijackFragment.class);
        back(a, HomeFragment.class);
    }

    /** A geofence alert for the vehicle: a history row with a position and its zone, a 500 m circle (radius*lat*lon). */
    MainActivity loginWithEvent() {
        MainActivity a = loginWithVehicle();
        server.addEvent("4001", Map.of("geoLat", "52.2297", "geoLng", "21.0122", "geoZone", "1;500*52.2297*21.0122"));
        // deliverPushes returns at once; the app files the event into HistoryManager.historyItems
        // on a later turn, hence the wait.
        deliverPushes();
        waitFor(() -> HistoryManager.historyItems.size() > 0);
        return a;
    }

    @Test
    public void historyRowOpensEventDetailsAndItsMapAndBackReturns() {
        MainActivity a = loginWithEvent();
        click(a, R.id.imageView_button2_history);
        shows(a, HistoryFragment.class);
        ListView list = a.findViewById(R.id.listView_history);
        waitFor(() -> list.getChildCount() > 0);
        // Row 0 is the geofence event, the only history item.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shows(a, DetailsFragment.class);
        click(a, R.id.textView_details_right_button);
        shows(a, MapsOsmFragment.class);
        // The same centre as the event's zone.
        GeoPoint centre = new GeoPoint(52.2297, 21.0122);
        MapView map = a.findViewById(R.id.mapView_OSM);
        waitFor(() -> map.getOverlays().stream().anyMatch(o -> o instanceof Polygon));
        // Every vertex of the drawn polygon must lie 500 m from the centre within 2 m, proving the
        // circle uses the zone's radius in metres.
        for (Overlay o : map.getOverlays())
            if (o instanceof Polygon)
                for (GeoPoint p : ((Polygon) o).getActualPoints()) assertEquals(500, p.distanceToAsDouble(centre), 2);
        // Back from the map returns to the details, and Back again to History.
        back(a, DetailsFragment.class);
        back(a, HistoryFragment.class);
    }
}

package com.obtera.ds.tytangpsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;

import java.util.Map;

import backend.BackendServer;

public class HistoryTest extends AppTest {
    @Test
    public void pushedEventsAreListedOpenDetailsAndAreMarkedRead() {
        server.addVehicle(EMAIL, "GT101", "Audi", "WX 1234");
        MainActivity activity = login();
        long now = System.currentTimeMillis() / 1000;
        server.addEvent("GT101", Map.of("message", "{\"en\":\"Service due\"}", "SendDate", "" + (now - 120)));
        server.addEvent("GT101", Map.of("message", "{\"en\":\"Tyres\"}", "SendDate", "" + (now - 60)));
        waitFor(() -> deliverPushes() > 0);
        waitFor(() -> CommonUtils.countUnreadAlarms() == 2);

        activity.findViewById(R.id.imageView_button2_history).performClick();
        waitFor(() -> Navigator.hasFragmentWithPrefix(activity, "HistoryFragment"));
        ListView list = activity.findViewById(R.id.listView_history);
        waitFor(() -> list.getCount() == 2);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitForScreen(activity, DetailsFragment.class);
        WebView details = (WebView) view(activity, DetailsFragment.class, R.id.webView_details);
        assertTrue(shadowOf(details).getLastLoadDataWithBaseURL().data.contains("Tyres"));
        assertEquals(1, CommonUtils.countUnreadAlarms());

        activity.findViewById(R.id.imageView_button2_history).performLongClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> CommonUtils.countUnreadAlarms() == 0);
    }

    @Test
    public void routeHistoryOpensTheMapWithTracksAndBackReturnsToHistory() {
        BackendServer.Vehicle car = server.addVehicle(EMAIL, "GT101", "Audi", "WX 1234");
        long now = System.currentTimeMillis() / 1000;
        car.addPoint(now - 600, 52.20, 21.00, 40);
        car.addPoint(now - 540, 52.21, 21.01, 50);
        MainActivity activity = login();
        activity.findViewById(R.id.imageView_button4_Cars).performClick();    // the list loads, the car becomes active
        waitFor(MainActivity::hasActiveVehicleId);
        activity.findViewById(R.id.imageView_button2_history).performClick();
        waitFor(() -> Navigator.hasFragmentWithPrefix(activity, "HistoryFragment"));
        view(activity, HistoryFragment.class, R.id.button_history_get_route_history).performClick();
        waitFor(() -> Navigator.hasFragmentWithPrefix(activity, "HistorySetTimeFragment"));
        view(activity, HistorySetTimeFragment.class, R.id.button_history_get_route_history).performClick();
        waitForScreen(activity, MapsOsmFragment.class);
        MapView map = (MapView) view(activity, MapsOsmFragment.class, R.id.mapView_OSM);
        waitFor(() -> map.getOverlays().stream().anyMatch(o -> o instanceof Polyline));
        Polyline track = (Polyline) map.getOverlays().stream().filter(o -> o instanceof Polyline).findFirst().get();
        assertEquals(2, track.getActualPoints().size());

        view(activity, MapsOsmFragment.class, R.id.imageView_map_route_history_days_switch).performClick();
        waitFor(() -> RouteHistoryDaysDialog.isVisible);
        activity.onBackPressed(); // closes the days overlay only
        waitFor(() -> !RouteHistoryDaysDialog.isVisible);
        assertTrue(Navigator.hasFragmentWithPrefix(activity, "MapsOsmFragment"));
        activity.onBackPressed();
        waitForScreen(activity, HistorySetTimeFragment.class);
        activity.onBackPressed();
        waitForScreen(activity, HistoryFragment.class);
        view(activity, HistoryFragment.class, R.id.button_history_get_route_history).performClick(); // its own button again
        waitForScreen(activity, HistorySetTimeFragment.class);
    }
}

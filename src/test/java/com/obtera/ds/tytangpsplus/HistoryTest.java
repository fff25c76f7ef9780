/*
 * Covers the History screen end to end: events added on the server are pushed to the app, listed,
 * opened as HTML details and marked read, and the route-history path goes from History through the
 * period chooser to the map with its track polylines. Events reach the app only through
 * deliverPushes, after which the unread count and the list reflect them. detailsOfTheOnlyEvent
 * opens the single event and returns the HTML loaded into the details WebView, and pick answers
 * the date picker and then the time picker that a period field opens. The custom-period test sets
 * the default time zone to UTC and restores it in finally, so picked hours and point times agree.
 */
package com.obtera.ds.tytangpsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.TimeZone;

import backend.BackendServer;

public class HistoryTest extends AppTest {
    @Test
    public void pushedEventsAreListedOpenDetailsAndAreMarkedRead() {
        server.addVehicle(EMAIL, "GT101", "Audi", "WX 1234");
        MainActivity activity = login();
        // Event times are epoch seconds: the two events are 120 and 60 seconds old, so "Tyres" is
        // the newer one.
        long now = System.currentTimeMillis() / 1000;
        server.addEvent("GT101", Map.of("message", "{\"en\":\"Service due\"}", "SendDate", "" + (now - 120)));
        server.addEvent("GT101", Map.of("message", "{\"en\":\"Tyres\"}", "SendDate", "" + (now - 60)));
        // deliverPushes returns how many events it delivered; polling until it is positive covers
        // the app registering for pushes after login.
        waitFor(() -> deliverPushes() > 0);
        // Both events arrive unread.
        waitFor(() -> CommonUtils.countUnreadAlarms() == 2);

        activity.findViewById(R.id.imageView_button2_history).performClick();
        waitFor(() -> Navigator.hasFragmentWithPrefix(activity, "HistoryFragment"));
        ListView list = activity.findViewById(R.id.listView_history);
        waitFor(() -> list.getCount() == 2);
        // getView with a null convertView inflates a fresh row for position 0; the car name comes
        // from the vehicle registered for GT101, not from the event.
        assertEquals("Audi", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textView_car_name)).getText().toString());
        // Position 0 holds the newer event, which is why the details below contain "Tyres".
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitForScreen(activity, DetailsFragment.class);
        WebView details = (WebView) view(activity, DetailsFragment.class, R.id.webView_details);
        assertTrue(shadowOf(details).getLastLoadDataWithBaseURL().data.contains("Tyres"));
        // Opening one event marks only that event read, leaving one of the two unread.
        assertEquals(1, CommonUtils.countUnreadAlarms());

        // A long press on the History tab asks whether to mark everything read; confirming clears
        // the unread count.
        activity.findViewById(R.id.imageView_button2_history).performLongClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> CommonUtils.countUnreadAlarms() == 0);
    }

    /** Once the pushed event arrives: History, its one entry tapped, the details' HTML. */
    String detailsOfTheOnlyEvent(MainActivity activity) {
        // Each caller adds exactly one event, so one delivered push yields one list entry.
        waitFor(() -> deliverPushes() > 0);
        activity.findViewById(R.id.imageView_button2_history).performClick();
        waitForScreen(activity, HistoryFragment.class);
        ListView list = (ListView) view(activity, HistoryFragment.class, R.id.listView_history);
        waitFor(() -> list.getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitForScreen(activity, DetailsFragment.class);
        return shadowOf((WebView) view(activity, DetailsFragment.class, R.id.webView_details)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void speedEventDetailsShowLimitAndSpeedAndOpenItsPosition() {
        server.addVehicle(EMAIL, "GT101", "Audi", "WX 1234");
        MainActivity activity = login();
        // The event carries a limit, the actual speed and a position, which the details text and
        // the details' right button must use.
        server.addEvent("GT101", Map.of("speedLimit", "90", "speedActual", "127", "speedLat", "52.25", "speedLng", "21.05"));
        String html = detailsOfTheOnlyEvent(activity);
        // The trailing space after each value keeps, for example, 900 from matching 90.
        assertTrue(html, html.contains("Speed limit:</font></b> 90 ") && html.contains("Speed:</font></b> 127 "));
        // The right button opens the map at the event's position, which MapFragment's static
        // latitude and longitude then report.
        view(activity, DetailsFragment.class, R.id.textView_details_right_button).performClick();
        waitForScreen(activity, MapsOsmFragment.class);
        assertEquals(52.25, MapFragment.latitude, 1e-5);
        assertEquals(21.05, MapFragment.longitude, 1e-5);
    }

    @Test
    public void alarmDetailsShowEachItemOfTheReportOnce() {
        server.addVehicle(EMAIL, "GT101", "Audi", "WX 1234");
        MainActivity activity = login();
        // one device report: status (item 1), alarm memory (item 7: slots 1, 2, 3), alarm time and source (item 16)
        server.addEvent("GT101", Map.of("eventCode", "##1201010107030102031006070000000000BD"));
        String html = detailsOfTheOnlyEvent(activity);
        // Splitting on a label and subtracting one counts its occurrences: "a System: b" splits
        // into two pieces, giving one.
        assertEquals(html, 1, html.split("System:").length - 1);
        assertEquals(html, 1, html.split("Alarm memory:").length - 1);
        assertTrue(html, html.contains("Alarm time:"));
    }

    @Test
    public void routeHistoryOpensTheMapWithTracksAndBackReturnsToHistory() {
        BackendServer.Vehicle car = server.addVehicle(EMAIL, "GT101", "Audi", "WX 1234");
        long now = System.currentTimeMillis() / 1000;
        car.addPoint(now - 600, 52.20, 21.00, 40);
        car.addPoint(now - 540, 52.21, 21.01, 50);
        MainActivity activity = login();
        // Route history needs an active vehicle, and that is chosen when the Cars screen loads the
        // list.
        activity.findViewById(R.id.imageView_button4_Cars).performClick();    // the list loads, the car becomes active
        waitFor(MainActivity::hasActiveVehicleId);
        activity.findViewById(R.id.imageView_button2_history).performClick();
        waitFor(() -> Navigator.hasFragmentWithPrefix(activity, "HistoryFragment"));
        view(activity, HistoryFragment.class, R.id.button_history_get_route_history).performClick();
        waitFor(() -> Navigator.hasFragmentWithPrefix(activity, "HistorySetTimeFragment"));
        // The period is left at its default, which must still include both points since the track
        // is expected to hold two.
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
        // Back from the map returns to the period chooser, and Back again to History, as each
        // screen was put on the back stack.
        activity.onBackPressed();
        waitForScreen(activity, HistorySetTimeFragment.class);
        activity.onBackPressed();
        waitForScreen(activity, HistoryFragment.class);
        view(activity, HistoryFragment.class, R.id.button_history_get_route_history).performClick(); // its own button again
        waitForScreen(activity, HistorySetTimeFragment.class);
    }

    @Test
    public void customPeriodRouteCoversThePickedHours() {
        // The zone is saved so finally can restore it, keeping other tests in the default zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            BackendServer.Vehicle car = server.addVehicle(EMAIL, "GT101", "Audi", "WX 1234");
            // Yesterday, so the whole 09:00 to 16:00 window lies in the past.
            LocalDate day = LocalDate.now(ZoneOffset.UTC).minusDays(1);
            // ten is 10:00 and five is 17:00 of that day, both as epoch seconds in UTC.
            long ten = day.atTime(10, 0).toEpochSecond(ZoneOffset.UTC), five = day.atTime(17, 0).toEpochSecond(ZoneOffset.UTC);
            car.addPoint(ten, 52.20, 21.00, 40);     // driven at 10:00, inside 09:00-16:00
            car.addPoint(ten + 60, 52.21, 21.01, 50);
            car.addPoint(five, 53.20, 22.00, 40);    // and at 17:00, after it
            car.addPoint(five + 60, 53.21, 22.01, 50);
            MainActivity activity = login();
            activity.findViewById(R.id.imageView_button4_Cars).performClick();
            waitFor(MainActivity::hasActiveVehicleId);
            activity.findViewById(R.id.imageView_button2_history).performClick();
            waitForScreen(activity, HistoryFragment.class);
            view(activity, HistoryFragment.class, R.id.button_history_get_route_history).performClick();
            waitForScreen(activity, HistorySetTimeFragment.class);
            ((Spinner) view(activity, HistorySetTimeFragment.class, R.id.spinner_route_history_time)).setSelection(4); // custom
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the spinner's next frame tells the screen
            pick(activity, R.id.editText_route_history_start_time, day, 9);
            pick(activity, R.id.editText_route_history_end_time, day, 16);
            // The end field shows the ISO date and the picked hour, e.g. a day of 2024-06-01 and
            // hour 16 give "2024-06-01 16:00".
            assertEquals(day + " 16:00", text(activity, R.id.editText_route_history_end_time));
            view(activity, HistorySetTimeFragment.class, R.id.button_history_get_route_history).performClick();
            waitForScreen(activity, MapsOsmFragment.class);
            MapView map = (MapView) view(activity, MapsOsmFragment.class, R.id.mapView_OSM);
            waitFor(() -> map.getOverlays().stream().anyMatch(o -> o instanceof Polyline));
            // Only one polyline: the 10:00 pair falls inside the window, while the 17:00 pair is
            // after its end.
            assertEquals(1, map.getOverlays().stream().filter(o -> o instanceof Polyline).count());
            Polyline track = (Polyline) map.getOverlays().stream().filter(o -> o instanceof Polyline).findFirst().get();
            // The track begins at the 10:00 point, not at the 17:00 one.
            assertEquals(52.20, track.getActualPoints().get(0).getLatitude(), 1e-4);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Taps a custom period's field and picks the day, then the hour, in the pickers it opens. */
    void pick(MainActivity activity, int field, LocalDate day, int hour) {
        view(activity, HistorySetTimeFragment.class, field).performClick();
        // A tap on the field opens the date picker first; waiting for it to be both latest and
        // showing avoids catching an older dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes zero-based months, so June (month value 6) is passed as 5.
        date.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the date is what opens the time picker.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Minutes are always 0, so only whole hours are picked.
        time.updateTime(hour, 0);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the pending callbacks, so the field's text is set before the caller reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Drives the Cars screen and its edit form through the real activity, then checks both what the
 * list shows and what the server object recorded. Each test seeds vehicles on the server before
 * logging in, so the list fetched when Cars opens already contains them. openCars and
 * openEditOfActiveVehicle are the shared entry paths, row and lastDialogMessage read results back,
 * and touch feeds raw motion events for the drag test. Every check polls with waitFor rather than
 * sleeping, because network answers and fragment transactions finish on later turns of the main
 * looper.
 */
package com.obtera.ds.tytangpsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import backend.BackendServer;

/** The Cars screen: adding, editing, deleting a vehicle and reordering the list, against the backend stand-in. */
public class EditCarTest extends AppTest {
    /**
     * Logs in, taps the Cars tab and blocks until CarsFragment is the shown screen; the vehicle
     * list arrives later, so callers must still wait for rows before reading them.
     */
    MainActivity openCars() {
        MainActivity activity = login();
        activity.findViewById(R.id.imageView_button4_Cars).performClick();
        waitForScreen(activity, CarsFragment.class);
        return activity;
    }

    /**
     * Returns the name text of the row bound at that adapter position, or null while no holder is
     * bound there (list not loaded or not laid out yet), which lets callers poll it inside
     * waitFor. Rows read as a number and the name, e.g. "1. Van".
     */
    static String row(MainActivity activity, int position) {
        RecyclerView.ViewHolder holder = ((RecyclerView) activity.findViewById(R.id.recyclerView_cars)).findViewHolderForAdapterPosition(position);
        return holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.textView_carslistitem_car_name)).getText().toString();
    }

    /**
     * Reads the message of the most recent AlertDialog; String.valueOf turns a null message into
     * the text "null", so an equality check fails instead of throwing.
     */
    String lastDialogMessage() {
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    /** The edit icon of the active row, through the code gate (mode 6) with the default code. */
    MainActivity openEditOfActiveVehicle() {
        MainActivity activity = openCars();
        // Row 0 must be bound before its holder is fetched; without this wait the holder would be
        // null and the click below would throw.
        waitFor(() -> row(activity, 0) != null);
        ((RecyclerView) activity.findViewById(R.id.recyclerView_cars)).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.imageView_editCar).performClick();
        // The edit icon leads through the code gate first, and only after the code is entered does
        // the edit screen open.
        passCodeGate(activity);
        waitForScreen(activity, EditCarFragment.class);
        // The form is shown before its data arrive, so asserting on the fields any earlier would
        // read an empty name.
        waitFor(() -> text(activity, R.id.editText_edit_car_name).length() > 0); // the vehicle to edit (68)
        return activity;
    }

    @Test
    public void addVehicleWithItsDspinLinksItAndListsIt() {
        // The vehicle has no admin yet, so adding it from the form links it to the logged-in
        // account; the dspin the server generated is the value the form must repeat.
        BackendServer.Vehicle v = server.addVehicle(null, "8001", "Unit", "");
        MainActivity activity = openCars();
        activity.findViewById(R.id.button_add_car).performClick();
        waitForScreen(activity, EditCarFragment.class);
        type(activity, R.id.editText_edit_car_device_id, "8001");
        type(activity, R.id.editText_edit_car_dspin, v.dspin);
        type(activity, R.id.editText_edit_car_name, "Van");
        type(activity, R.id.editText_edit_car_description, "WX 1234");
        activity.findViewById(R.id.button_edit_car_save).performClick();
        waitForScreen(activity, CarsFragment.class);
        // "1. Van" in row 0 shows that the list was fetched again after saving and now holds the
        // new vehicle.
        waitFor(() -> "1. Van".equals(row(activity, 0)));
        assertEquals(activity.getString(R.string.STR_CAR_EDIT_ADD_VEHICLE_SUCCESS), lastDialogMessage());
        // The admin changing from null to EMAIL is the server-side proof that the vehicle was
        // linked.
        assertEquals(EMAIL, server.vehicle("8001").admin);
        assertEquals("WX 1234", server.vehicle("8001").plate);
    }

    @Test
    public void addButtonOfCarsOpenedOfflineWorksOnceTheNetworkReturns() {
        // A linked vehicle gives the Cars screen content once the network is back.
        server.addVehicle(EMAIL, "8007", "Car", "AB 7");
        MainActivity activity = login();
        ConnectivityManager network = context.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network info the app sees no connection while Cars opens, so the screen
        // is built in its offline state.
        shadowOf(network).setActiveNetworkInfo(null);
        activity.findViewById(R.id.imageView_button4_Cars).performClick();
        waitForScreen(activity, CarsFragment.class);
        // The saved network info is put back, restoring the same connection the login used.
        shadowOf(network).setActiveNetworkInfo(online);
        View add = view(activity, CarsFragment.class, R.id.button_add_car);
        waitFor(add::isShown);   // the screen's next refresh shows the buttons again
        // Clicking before the button is shown would only prove that a hidden view accepts clicks.
        add.performClick();
        waitForScreen(activity, EditCarFragment.class);
    }

    @Test
    public void addVehicleRefusesMissingFieldsAndAWrongDspin() {
        // No admin, so nothing but the dspin check can stop the link.
        server.addVehicle(null, "8006", "Unit", "");
        MainActivity activity = openCars();
        activity.findViewById(R.id.button_add_car).performClick();
        waitForScreen(activity, EditCarFragment.class);
        type(activity, R.id.editText_edit_car_device_id, "8006");
        type(activity, R.id.editText_edit_car_name, "Van");
        // Only device id and name are filled, so the form must refuse locally with a toast, before
        // any request is sent.
        activity.findViewById(R.id.button_edit_car_save).performClick();
        assertEquals(activity.getString(R.string.STR_CAR_EDIT_PLEASE_FILL_ALL_FIELDS), ShadowToast.getTextOfLatestToast());
        // The "x" prefix makes the dspin filled but certainly different from the real one, so the
        // server's rejection runs instead of the empty-field check.
        type(activity, R.id.editText_edit_car_dspin, "x" + server.vehicle("8006").dspin);
        activity.findViewById(R.id.button_edit_car_save).performClick();
        // The rejection is shown as a dialog once the request's answer comes back, hence a wait
        // rather than an immediate assert.
        waitFor(() -> activity.getString(R.string.STR_CAR_EDIT_DSPIN_INCORRECT).equals(lastDialogMessage()));
        // The admin still being null shows that the refused add left the vehicle unlinked.
        assertNull(server.vehicle("8006").admin);
    }

    @Test
    public void editVehicleSavesItsNameAndSettings() {
        // As the account's only vehicle it is listed in row 0, which is the row
        // openEditOfActiveVehicle opens.
        server.addVehicle(EMAIL, "8002", "Car", "AB 1");
        MainActivity activity = openEditOfActiveVehicle();
        assertEquals("Car", text(activity, R.id.editText_edit_car_name));
        type(activity, R.id.editText_edit_car_name, "Truck");
        // The limit is typed as text and must reach the server as the int 90.
        type(activity, R.id.editText_edit_car_speed_limit, "90");
        activity.findViewById(R.id.button_edit_car_save).performClick();
        waitForScreen(activity, CarsFragment.class);
        waitFor(() -> "1. Truck".equals(row(activity, 0)));
        assertEquals(activity.getString(R.string.STR_CAR_EDIT_MODIFY_VEHICLE_SUCCESS), lastDialogMessage());
        assertEquals(90, server.vehicle("8002").speedLimit);
    }

    @Test
    public void deleteVehicleAfterConfirmUnlinksIt() {
        server.addVehicle(EMAIL, "8003", "Old", "CD 2");
        MainActivity activity = openEditOfActiveVehicle();
        // Delete asks for confirmation first; the positive button confirms it.
        activity.findViewById(R.id.button_edit_car_delete).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForScreen(activity, CarsFragment.class);
        // remoteVehicles is the app's list of the account's vehicles; it becoming empty shows the
        // list fetched after deleting no longer holds the vehicle.
        waitFor(() -> MainActivity.remoteVehicles.isEmpty());
        assertNull(server.vehicle("8003").admin);
    }

    /** Sends one touch event to the list, then lets the clock run (long press, layout passes). */
    static void touch(RecyclerView list, long down, int action, float x, float y, long millis) {
        // Every event of one gesture shares the same down time so the list treats them as one
        // stroke, while the event time is the current uptime; the event is recycled once
        // dispatched.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
        // Idling the main looper for the given millis advances the clock, so timed callbacks such
        // as the long-press timeout and layout passes run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void dragFirstVehicleBelowSecondSendsTheNewOrder() {
        // Added in this order, Alpha is row 1 and Beta row 2 before the drag.
        server.addVehicle(EMAIL, "8004", "Alpha", "A 1");
        server.addVehicle(EMAIL, "8005", "Beta", "B 2");
        MainActivity activity = openCars();
        waitFor(() -> "2. Beta".equals(row(activity, 1)));
        RecyclerView list = activity.findViewById(R.id.recyclerView_cars);
        // A list refresh rebinds the rows, which drops a row being dragged: start once no answer is on its way.
        int[] quiet = {0};
        // quiet counts consecutive polls with no request outstanding, no pending adapter updates
        // and no layout requested; any busy poll resets it to 0, so ten quiet polls in a row are
        // needed before the drag begins.
        waitFor(() -> (quiet[0] = activity.networkRequestCount == 0 && !list.hasPendingAdapterUpdates()
                && !list.isLayoutRequested() ? quiet[0] + 1 : 0) >= 10);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        // The touch point is the centre of the first row, in the list's own coordinates.
        float x = first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, x, y, 1000);   // held: ItemTouchHelper's long press picks the row up
        // Six moves of a third of a row height carry the finger down in steps; with a 90 px row
        // they land 30, 60, up to 180 px below the start, two rows down, past the middle of the
        // second row so the rows swap.
        for (int k = 1; k <= 6; k++) touch(list, down, MotionEvent.ACTION_MOVE, x, y + k * first.getHeight() / 3f, 100);
        touch(list, down, MotionEvent.ACTION_UP, x, y + 2 * first.getHeight(), 100);
        // Two entries in the account's order mean the new order reached the server, and "1. Beta"
        // in row 0 means the list shows it too.
        waitFor(() -> server.account(EMAIL).order.size() == 2 && "1. Beta".equals(row(activity, 0)));
        // The order holds device ids, Beta's 8005 now first.
        assertEquals(Arrays.asList("8005", "8004"), server.account(EMAIL).order);
    }
}

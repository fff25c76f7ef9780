/*
 * Checks how one seeded vehicle's server fields reach the app, and that a newly defined app code
 * survives a restart. The first test fills in name, plate, days left and three named AUX outputs,
 * then reads them in the cars list row, the home screen title and the AUX screen labels. The
 * second turns the code on, types the new code twice, wipes the static copies, builds a fresh
 * MainActivity and expects the code prompt to accept the same digits.
 */
package com.obtera.ds.tytangpsplus;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.BackendServer;

public class VehiclesTest extends AppTest {

    /**
     * Shared with UsersTest. It returns the text of the TextView found under v and throws if the
     * id is missing or the view is not a TextView.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void vehicleListShowsOnCarsHomeAndAux() {
        BackendServer.Vehicle car = server.addVehicle(EMAIL, "4001", "Blue van", "WX 1234A");
        car.daysLeft = 12;
        car.aux23 = true;
        String[] aux = {"Heater", "Lights", "Pump"};
        // All three outputs are named and active, so each has a label above its button on the AUX
        // screen.
        for (int k = 0; k < 3; k++) {
            car.auxName[k] = aux[k];
            car.auxActive[k] = true;
        }
        MainActivity a = login();
        a.findViewById(R.id.imageView_button4_Cars).performClick();
        waitFor(() -> a.findViewById(R.id.recyclerView_cars) != null
                && ((RecyclerView) a.findViewById(R.id.recyclerView_cars)).getChildCount() == 1);
        View row = ((RecyclerView) a.findViewById(R.id.recyclerView_cars)).getChildAt(0);
        assertEquals("1. Blue van", text(row, R.id.textView_carslistitem_car_name));
        assertEquals("WX 1234A", text(row, R.id.textView_carslistitem_registration_nr));
        assertEquals("12", text(row, R.id.textView_vehicles_days_left));

        a.findViewById(R.id.imageView_button1_home).performClick();
        waitFor(() -> "Blue van - WX 1234A".equals(text(a, R.id.textView_active_car_name)));

        fromMore(a, R.id.button_more_aux);
        waitFor(() -> text(a, R.id.textView_aux3_name_above_button) != null
                && text(a, R.id.textView_aux3_name_above_button).startsWith("Pump"));
        // Only the first word is compared, since the label may carry more text after the name; the
        // Pump check above uses startsWith for the same reason.
        assertEquals("Heater", text(a, R.id.textView_aux_name_above_button).split(" ")[0]);
        assertEquals("Lights", text(a, R.id.textView_aux2_name_above_button).split(" ")[0]);
    }

    @Test
    public void newAppCodeLocksTheAppAfterRestart() {
        MainActivity a = login();
        fromMore(a, R.id.button_more_settings);
        waitFor(() -> a.findViewById(R.id.checkBox_use_code) != null);
        a.findViewById(R.id.checkBox_use_code).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE); // define a code: the default one is the old code
        waitFor(() -> Navigator.hasFragmentWithPrefix(a, "EnterCodeFragment"));
        typeCode(a.getWindow().getDecorView(), "2468");
        typeCode(a.getWindow().getDecorView(), "2468");
        waitFor(() -> !Navigator.hasFragmentWithPrefix(a, "EnterCodeFragment"));

        CommonUtils.useCodeValue = "";           // forgotten in memory: the new start must read both back
        CommonUtils.isAppCodeProtected = false;
        Robolectric.buildActivity(MainActivity.class).setup(); // the app started again
        // The new activity sets enterCodeView when it asks for the code and clears it once the
        // right code is typed.
        waitFor(() -> MainActivity.enterCodeView != null);
        typeCode(MainActivity.enterCodeView, "2468");
        waitFor(() -> MainActivity.enterCodeView == null);
        // The value read back at start matches what was typed, so the code was stored and not only
        // held in the cleared static.
        assertEquals("2468", CommonUtils.useCodeValue);
    }
}

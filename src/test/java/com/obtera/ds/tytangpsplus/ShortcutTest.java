/*
 * Checks the app's dynamic launcher shortcuts against the in-memory backend. Once login has made
 * the only vehicle active, two shortcuts appear, labelled with its name. Starting ShortcutActivity
 * with a shortcut's own intent locks or unlocks that vehicle on the server. With the network cut,
 * a further lock is refused with the no-internet toast and never reaches the server.
 */
package com.obtera.ds.tytangpsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

public class ShortcutTest extends AppTest {

    /** The launcher starts the shortcut's own intent. */
    Activity launch(String shortcutId) {
        // Finds the dynamic shortcut by id and runs its intent through ShortcutActivity's full
        // setup, as the launcher would. An unknown id fails the test.
        for (ShortcutInfo s : context.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            if (s.getId().equals(shortcutId)) return Robolectric.buildActivity(ShortcutActivity.class, s.getIntent()).setup().get();
        }
        throw new AssertionError("no shortcut " + shortcutId);
    }

    @Test
    public void lockAndUnlockShortcutsCommandTheActiveVehicle() {
        BackendServer.Vehicle car = server.addVehicle(EMAIL, "GT101", "Audi", "WX 1234");
        login().findViewById(R.id.imageView_button4_Cars).performClick();   // the only car becomes active
        waitFor(MainActivity::hasActiveVehicleId);
        // Both the lock and unlock entries must exist before they are launched below, and index 0
        // carries the active vehicle's name.
        waitFor(() -> context.getSystemService(ShortcutManager.class).getDynamicShortcuts().size() == 2);
        assertEquals("Audi", context.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getShortLabel());

        assertTrue(launch("id_lock").isFinishing());
        waitFor(() -> car.armed);
        launch("id_unlock");
        waitFor(() -> !car.armed);

        // offline, with no BLE unit in range: the app's own refusal
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        launch("id_lock");
        assertEquals(context.getString(R.string.STR_NO_INTERNET_CONNECTION), ShadowToast.getTextOfLatestToast());
        // The vehicle's command log holds this frame exactly once, so the offline launch added no
        // second copy.
        assertEquals(1, car.commands.stream().filter("040100FA"::equals).count());
    }
}

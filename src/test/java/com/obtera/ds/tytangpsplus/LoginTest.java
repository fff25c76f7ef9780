/*
 * Checks the state left by the inherited login helper and that resuming a logged-in activity
 * fetches the account's vehicles.
 */
package com.obtera.ds.tytangpsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest extends AppTest {
    @Test
    public void emailLoginWithPushedCodeOpensHome() {
        MainActivity activity = login();
        assertTrue(CommonUtils.isLoggedIn(activity));
        assertEquals(EMAIL, CommonUtils.userEmail);
        assertFalse(CommonUtils.sessionId.isEmpty()); // the session the stand-in gave in its 100 answer
        assertTrue(CommonUtils.isFirstRun);            // the licence was accepted at start, so Home asks no more
        assertNull(dialog(R.string.STR_LICENCE_AGREEMENT_TEXT));
    }

    @Test
    public void resumeFetchesTheAccountsVehiclesForHome() {
        server.addVehicle(EMAIL, "GT101", "Audi", "WX 1234");
        MainActivity activity = login();
        started.get(0).pause().resume();   // back in the app: its token is checked and the vehicle list (66) fetched
        // remoteVehicles is the app's static list of the account's vehicles; size 1 matches the
        // single vehicle added on the server.
        waitFor(() -> MainActivity.remoteVehicles.size() == 1);
        waitFor(() -> activity.getString(R.string.STR_SELECT_VEHICLE).equals(text(activity, R.id.textView_active_car_name))); // not "no vehicles"
    }
}

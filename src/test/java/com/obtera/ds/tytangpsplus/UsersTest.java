/*
 * Covers a vehicle's user administration against the in-memory backend. Each test seeds one car
 * for the test account, opens its users screen through the cars list and the code gate, and checks
 * the backend's own records, not only the screens. One test adds a user and expects the invitation
 * token the server created to be shown with the name and device id. The other edits a seeded
 * user's permission and then deletes that user.
 */
package com.obtera.ds.tytangpsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

public class UsersTest extends AppTest {
    BackendServer.Vehicle car;

    @org.junit.Before
    public void addCar() {
        // Seeded before each test, so openUsers always finds exactly one row in the cars list.
        car = server.addVehicle(EMAIL, "4001", "Blue van", "WX 1234A");
    }

    /**
     * Polls until the view exists and is shown, then returns it. It is used right after a click
     * has changed screens, when the view may not be there yet.
     */
    View shown(MainActivity a, int id) {
        waitFor(() -> a.findViewById(id) != null && a.findViewById(id).isShown());
        return a.findViewById(id);
    }

    /** Logs in with one vehicle and opens its users: Cars, the admin icon, the app-code gate with the default code. */
    MainActivity openUsers() {
        MainActivity a = login();
        a.findViewById(R.id.imageView_button4_Cars).performClick();
        RecyclerView list = (RecyclerView) shown(a, R.id.recyclerView_cars);
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.imageView_admin).performClick();
        passCodeGate(a);
        shown(a, R.id.button_users_add_user);
        return a;
    }

    @Test
    public void addedUserGetsTokenShownOnQrScreen() {
        MainActivity a = openUsers();
        a.findViewById(R.id.button_users_add_user).performClick();
        ((EditText) shown(a, R.id.editText_userEdit_user_name)).setText("Ann");
        // Ticks the first permission box; the backend stores it as perms[0], which the assertion
        // below reads.
        a.findViewById(R.id.checkBox_userEdit_permission_arm).performClick();
        a.findViewById(R.id.button_userEdit_add_save_user).performClick();
        waitFor(() -> car.tokens.size() == 1);
        // The code comes from the server, and the QR screen must show that same value.
        String token = car.tokens.get(0).code;
        assertTrue(car.tokens.get(0).perms[0]);
        waitFor(() -> token.equals(text(a, R.id.textView_user_token_qrcode_token_value)));
        assertEquals("Ann", text(a, R.id.textView_user_token_qrcode_user_name_value));
        assertEquals("4001", text(a, R.id.textView_user_token_qrcode_device_id_value));
    }

    @Test
    public void userPermissionEditedThenUserDeleted() {
        BackendServer.User bob = new BackendServer.User();
        bob.accountId = "2001";
        bob.userName = "Bob";
        // Bob starts with only the first of five permissions, so clicking the gps box below must
        // set index 4.
        bob.perms = new boolean[] {true, false, false, false, false};
        car.users.put("bob@example.com", bob);
        MainActivity a = openUsers();
        ListView users = (ListView) shown(a, R.id.listView_users);
        waitFor(() -> users.getChildCount() == 1);
        // Rows show a 1-based position in front of the name.
        assertEquals("1. Bob", VehiclesTest.text(users.getChildAt(0), R.id.textView_userslistitem_user_name));
        users.getChildAt(0).findViewById(R.id.imageView_userslistitem_edit_user).performClick();
        shown(a, R.id.checkBox_userEdit_permission_gps).performClick();
        a.findViewById(R.id.button_userEdit_add_save_user).performClick();
        waitFor(() -> bob.perms[4]);
        waitFor(() -> a.getString(R.string.STR_USERS_EDIT_USER_STATUS_OK).equals(ShadowToast.getTextOfLatestToast()));

        a.findViewById(R.id.button_userEdit_delete_user).performClick();
        // Confirms the delete dialog. The backend's user map emptying shows the request went
        // through, and the app must then return to the users list.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> car.users.isEmpty());
        waitFor(() -> Navigator.hasFragmentWithPrefix(a, "UsersFragment"));
    }
}

/*
 * Covers how the app gains and loses a login, end to end through MainActivity against
 * BackendServer. Each test clicks real views and lets waitFor run the main looper while the app's
 * request threads answer. Where a verification code is sent, the test hands the server's pushes to
 * the app. Each test then checks CommonUtils' login state, the latest toast or the screen shown.
 * Third-party sign-in is finished by giving the SDKs the result that their own activities would
 * return.
 */
package com.obtera.ds.tytangpsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.HashSet;

public class AccountTest extends AppTest {


    /**
     * Waits until the view is both found and shown, because a screen still being added may hold
     * views that are not yet visible.
     */
    void open(MainActivity a, int id) {
        waitFor(() -> a.findViewById(id) != null && a.findViewById(id).isShown());
        a.findViewById(id).performClick();
    }

    @Test
    public void wrongPasswordGivesTheLoginError() {
        MainActivity a = startApp();
        type(a, R.id.editText_login, EMAIL);
        type(a, R.id.editText_password, "wrong");
        a.findViewById(R.id.button_login).performClick();
        // A wrong password must end in the login-failed toast with no push sent, which means no
        // verification code was issued.
        waitFor(() -> a.getString(R.string.STR_LOGIN_NOT_SUCCESSFULL).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.takePushes().isEmpty());
        assertFalse(CommonUtils.isLoggedIn(a));
    }

    @Test
    public void registerWithCaptchaAndPushedCode() {
        MainActivity a = startApp();
        fromMore(a, R.id.button_more_settings);
        open(a, R.id.button_settings_register);
        // Typing starts only after the captcha image has loaded; the answer typed below comes from
        // the server for this phone's token.
        waitFor(() -> a.findViewById(R.id.imageView_register_captcha) != null
                && ((ImageView) a.findViewById(R.id.imageView_register_captcha)).getDrawable() != null);
        type(a, R.id.editText_register_email, "new@example.com");
        type(a, R.id.editText_register_password, "pass22");
        type(a, R.id.editText_register_password_second, "pass22");
        type(a, R.id.editText_register_captcha, server.captcha(TOKEN));
        a.findViewById(R.id.checkBox_register_accept_terms).performClick();
        a.findViewById(R.id.button_register).performClick();
        // Registration sends its code as a push. Once it is delivered the app finishes, and the
        // account exists on the server with the typed password.
        waitFor(() -> deliverPushes() > 0);
        waitFor(() -> server.account("new@example.com") != null);
        assertEquals("pass22", server.account("new@example.com").password);
        logInOnLoginScreen(a, "new@example.com", "pass22");   // the login screen that registering opened
        assertEquals("new@example.com", CommonUtils.userEmail);
    }

    @Test
    public void loginFromTheChooserInSettings() {
        // The seeded vehicle gives the final check something to count.
        server.addVehicle(EMAIL, "GT101", "Audi", "WX 1234");
        MainActivity a = startApp();
        fromMore(a, R.id.button_more_settings);
        open(a, R.id.button_settings_login);
        waitForScreen(a, LoginRegisterFragment.class);
        view(a, LoginRegisterFragment.class, R.id.button_login).performClick();
        logInOnLoginScreen(a, EMAIL, PASSWORD);
        a.findViewById(R.id.imageView_button4_Cars).performClick();   // the session holds: the account's vehicles load
        // Seeing one vehicle in remoteVehicles shows that the server accepted the new session on a
        // later request.
        waitFor(() -> MainActivity.remoteVehicles.size() == 1);
    }

    @Test
    public void logoutWithPushedCode() {
        MainActivity a = login();
        fromMore(a, R.id.button_more_settings);
        open(a, R.id.button_settings_logout);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // After the positive button confirms, logout also waits for its pushed code before the
        // success toast appears.
        waitFor(() -> deliverPushes() > 0);
        waitFor(() -> a.getString(R.string.STR_LOGOUT_SUCCESS).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(CommonUtils.isLoggedIn(a));
    }

    @Test
    public void sessionEndedAtTheServerReturnsToLogin() {
        MainActivity a = login();
        server.bindPhone(TOKEN, EMAIL); // a new session at the server: the app's one no longer holds
        a.findViewById(R.id.imageView_button4_Cars).performClick();
        // The next request made with the old session, here the vehicle list, has to send the app
        // back to login with the not-logged toast.
        waitFor(() -> Navigator.hasFragmentWithPrefix(a, "LoginRegisterFragment"));
        assertEquals(a.getString(R.string.STR_NOT_LOGGED), ShadowToast.getTextOfLatestToast());
        assertFalse(CommonUtils.isLoggedIn(a));
    }

    @Test
    public void googleSignInResultLogsInAtTheBackend() {
        server.addSignInToken("google-id-token-1", EMAIL);
        MainActivity a = startApp();
        while (shadowOf(a).getNextStartedActivityForResult() != null) { } // the permission requests of the start
        waitFor(() -> a.findViewById(R.id.button_login_with_google) != null);
        ((ViewGroup) a.findViewById(R.id.button_login_with_google)).getChildAt(0).performClick();
        // The child view of the Google button starts the sign-in activity for a result; the test
        // answers that intent by hand below.
        ShadowActivity.IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(signIn);
        // what the sign-in activity (SignInHubActivity) does: it stores the account (zbn.zbe) and returns it
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1", "google-id-token-1", EMAIL, "Driver", "D", "R", null,
                Long.MAX_VALUE / 2000, "1", new HashSet<>());
        zbn.zbc(a).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        // The backend login with the ID token sends a code push. After it lands the app reaches
        // Home, with lastLoginMethod 1 for Google.
        waitFor(() -> deliverPushes() > 0);
        waitFor(() -> Navigator.hasFragmentWithPrefix(a, "HomeFragment"));
        assertTrue(CommonUtils.isLoggedIn(a));
        assertEquals(1, CommonUtils.lastLoginMethod);
    }

    @Test
    public void facebookSignInResultLogsInAtTheBackend() {
        server.addSignInToken("facebook-token-1", EMAIL);
        MainActivity a = startApp();
        waitFor(() -> a.findViewById(R.id.button_login_with_facebook) != null);
        // what Facebook's SDK does with its login activity's result: the new access token becomes current
        AccessToken.setCurrentAccessToken(new AccessToken("facebook-token-1", "000000000000000", "7", null, null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000), null, null));
        // Setting the current token alone is enough to start the app's Facebook login; the finally
        // block clears the static token so it can't carry into later tests.
        try {
            waitFor(() -> deliverPushes() > 0);
            waitFor(() -> Navigator.hasFragmentWithPrefix(a, "HomeFragment"));
            // 2 in lastLoginMethod marks a Facebook login.
            assertEquals(2, CommonUtils.lastLoginMethod);
        } finally {
            AccessToken.setCurrentAccessToken(null);
        }
    }
}

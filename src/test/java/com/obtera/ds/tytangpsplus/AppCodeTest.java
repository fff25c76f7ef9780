/*
 * Checks fingerprint unlock of the app code in two places: the lock overlay shown when the
 * logged-in app comes back from the background, and the code screen in front of a protected entry.
 * Each test sets the code values in CommonUtils directly, waits for a biometric prompt and
 * finishes it with the shadow's successful authentication.
 */
package com.obtera.ds.tytangpsplus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Instrumentation;
import android.hardware.biometrics.BiometricManager;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** The app code's fingerprint unlock: Robolectric's biometric shadows are the phone's sensor and its prompt. */
public class AppCodeTest extends AppTest {

    /** A phone with a fingerprint enrolled, the app allowed to use it, and the app code protection on with it. */
    @Before
    public void fingerprintEnrolled() {
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // USE_BIOMETRIC is granted as well, so that the app is allowed to open the prompt on the
        // ready sensor.
        shadowOf((Application) context).grantPermissions(Manifest.permission.USE_BIOMETRIC);
    }

    @Test
    public void fingerprintUnlocksTheAppCodeOverlayOnResume() {
        MainActivity activity = login();
        // These are set after login, so only the return from the background sees the protection.
        CommonUtils.useCodeValue = "1234";
        CommonUtils.isAppCodeProtected = true;
        CommonUtils.useBiometric = true;
        // the app goes to the background and comes back
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // The lifecycle is driven in the order Android uses when the app is left and then
        // reopened.
        host.callActivityOnPause(activity);
        host.callActivityOnStop(activity);
        host.callActivityOnRestart(activity);
        host.callActivityOnStart(activity);
        host.callActivityOnResume(activity);
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        View overlay = MainActivity.enterCodeView;
        assertTrue(overlay.isShown());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Success has to remove the overlay: the static enterCodeView becomes null, the old view
        // leaves the window, and Home is still underneath.
        waitFor(() -> MainActivity.enterCodeView == null);
        assertFalse(overlay.isAttachedToWindow());
        assertTrue(Navigator.hasFragmentWithPrefix(activity, "HomeFragment"));
    }

    @Test
    public void fingerprintPassesTheCodeGateOfAScreen() {
        MainActivity activity = login();
        CommonUtils.useCodeValue = "1234";
        // isAppCodeProtected is left unset here, because the valet entry asks for the code by
        // itself.
        CommonUtils.useBiometric = true;
        fromMore(activity, R.id.button_more_valet);   // behind the app code (mode 7)
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        assertTrue(Navigator.hasFragmentWithPrefix(activity, "EnterCodeFragment"));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitForScreen(activity, ValetFragment.class);
    }
}

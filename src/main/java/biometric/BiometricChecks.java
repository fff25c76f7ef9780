/*
 * Static, stateless checks run before a prompt is built: the API level, the permission that level
 * needs, and two readings of BiometricManager.canAuthenticate. One reading accepts any present
 * hardware, the other needs the hardware ready with something enrolled.
 */
package biometric;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;

/**
 * The checks made before a prompt is built, on androidx.biometric's BiometricManager.
 */
public class BiometricChecks
{
    public static boolean isSdkVersionSupported()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isPermissionGranted(Context context)
    {
        // API 28 and up check USE_BIOMETRIC and API 23 to 27 check USE_FINGERPRINT; on API 26, for
        // example, the second is checked.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Manifest.permission.USE_BIOMETRIC : Manifest.permission.USE_FINGERPRINT;
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isHardwareSupported(Context context)
    {
        int result = BiometricManager.from(context).canAuthenticate();
        // Any other result, such as BIOMETRIC_ERROR_NONE_ENROLLED, still counts as supported, so
        // true here doesn't mean a prompt can succeed; hasBiometricCapability makes that stricter
        // check.
        return result != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE && result != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
    }

    // hardware present and a biometric enrolled
    public static boolean hasBiometricCapability(Context context)
    {
        return BiometricManager.from(context).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }
}

/*
 * Receives every outcome of a biometric login: four pre-check refusals, an internal error with
 * text, and the prompt's own results.
 */
package biometric;

/**
 * Results of BiometricAuthenticator.authenticate and of the checks before it (EnterCodeFragment,
 * EnterAppCodeView).
 */
public interface ViewCallback
{
    void onSdkVersionNotSupported();

    void onBiometricAuthenticationNotSupported();

    void onBiometricAuthenticationNotAvailable();

    void onBiometricAuthenticationPermissionNotGranted();

    void onBiometricAuthenticationInternalError(String error);

    void onAuthenticationFailed();

    /**
     * BiometricAuthenticator reports the prompt's negative button here instead of through
     * onAuthenticationError.
     */
    void onAuthenticationCancelled();

    void onAuthenticationSuccessful();

    void onAuthenticationHelp(int helpCode, CharSequence helpString);

    void onAuthenticationError(int errorCode, CharSequence errString);
}

/*
 * A full-screen keypad that guards the app with a numeric code, with an optional biometric prompt
 * as a second way in. The constructor inflates the layout, wires every key in initViews, then
 * starts the prompt in initBiometric. The digit, delete and OK keys edit enteredCode and redraw a
 * star mask. A matching code and a successful biometric callback both lead to fadeOutAndClose,
 * which asks MainActivity to hide the view and then cancels any prompt still showing. Three wrong
 * codes bring up a blocking dialog whose only button finishes the activity.
 */
package com.obtera.ds.tytangpsplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Full-screen keypad overlay. The typed code is compared with CommonUtils.useCodeValue, and when
 * biometrics are enabled and usable, a successful prompt closes the view as well.
 */
public class EnterAppCodeView extends FrameLayout implements biometric.ViewCallback
{
    /**
     * Digits typed so far; appendDigit caps it at 9 characters and updateCodeMask turns its length
     * into stars.
     */
    String enteredCode = "";
    TextView titleText, activeCarText, dspinText, leftButton;
    ImageView key0, key1, key2, key3, key4, key5, key6, key7, key8, key9, deleteKey, okKey;
    /**
     * Stays null unless initBiometric built a prompt, which is why cancelBiometric checks it
     * before cancelling.
     */
    biometric.BiometricAuthenticator biometricPrompt;
    /**
     * Counts wrong OK presses for this view and is only ever incremented, so once it reaches 3
     * each later miss also reaches showResetCodeDialog.
     */
    int failedAttempts = 0;

    public EnterAppCodeView( Context context) {
        super( context);
        Logger.logDebug( MainActivity.LOG_TAG, "EnterAppCodeView EnterAppCodeLayout()");

        // An exception from inflate skips both later steps; initViews catches its own errors, so
        // initBiometric still runs after a failure inside it.
        try {
            inflate( context, R.layout.fragment_enter_code, this);
            initViews();
            initBiometric();
        } catch ( Exception ex) {
            ex.printStackTrace();
            Logger.logDebug( MainActivity.LOG_TAG, "EnterAppCodeView EnterAppCodeLayout() Exception:" + ex.toString());
        }
    }

    /**
     * Static so other screens can give the same keypress feedback; it reads system services
     * through MainActivity.instance, so that must already be set.
     */
    public static void vibrateKeypress()
    {
        try {
            AudioManager audioManager = (AudioManager) MainActivity.instance.getSystemService( Context.AUDIO_SERVICE);

            // vibrate unless the ringer is silenced
            if ( audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT ) {
                Vibrator v = (Vibrator) MainActivity.instance.getSystemService( Context.VIBRATOR_SERVICE);
                if ( v != null ) {
                    // Stops any vibration still running, so a fast run of presses restarts the
                    // pattern instead of overlapping it.
                    v.cancel();
                }

                // A Vibrator pattern alternates off and on times in milliseconds: wait 10, buzz
                // 45, pause 100; the repeat index -1 plays it once.
                long[] pattern = { 10, 45, 100};
                v.vibrate( pattern, -1);
            }
        } catch ( Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBiometricAuthenticationPermissionNotGranted(){
        Logger.logDebug( MainActivity.LOG_TAG, "EnterAppCodeLayout biometricCallback onBiometricAuthenticationPermissionNotGranted()");
    }

    @Override
    public void onBiometricAuthenticationNotSupported(){
        Logger.logDebug( MainActivity.LOG_TAG, "EnterAppCodeLayout biometricCallback onBiometricAuthenticationNotSupported()");
    }

    @Override
    public void onAuthenticationFailed(){
        Logger.logDebug( MainActivity.LOG_TAG, "EnterAppCodeLayout biometricCallback onAuthenticationFailed()");
    }

    @Override
    public void onSdkVersionNotSupported(){
        Logger.logDebug( MainActivity.LOG_TAG, "EnterAppCodeLayout biometricCallback onSdkVersionNotSupported()");
    }

    @Override
    public void onAuthenticationError(int errorCode,CharSequence errString){
        Logger.logDebug( MainActivity.LOG_TAG, "EnterAppCodeLayout biometricCallback onAuthenticationError(): " + errString);
    }

    @Override
    public void onBiometricAuthenticationInternalError(String error){
        Logger.logDebug( MainActivity.LOG_TAG, "EnterAppCodeLayout biometricCallback onBiometricAuthenticationInternalError(): " + error);
    }

    @Override
    public void onAuthenticationCancelled(){
        Logger.logDebug( MainActivity.LOG_TAG, "EnterAppCodeLayout biometricCallback onAuthenticationCancelled()");
    }

    @Override
    public void onAuthenticationSuccessful(){
        Logger.logDebug( MainActivity.LOG_TAG, "EnterAppCodeLayout biometricCallback onAuthenticationSuccessful()");

        fadeOutAndClose();
    }

    /**
     * Called when the fade ends, so a prompt still on screen (for instance after the code was
     * typed instead) is dismissed once the view is hidden. With biometrics off, no prompt was
     * built and nothing is done.
     */
    void cancelBiometric()
    {
        if ( CommonUtils.useBiometric ) {

            try {
                if ( biometricPrompt != null ) {
                    biometricPrompt.cancelAuthentication();
                }
            } catch ( Exception ex ) {
                ex.printStackTrace();
            }
        }
    }


    @Override
    public void onAuthenticationHelp(int helpCode,CharSequence helpString){
        Logger.logDebug( MainActivity.LOG_TAG, "EnterAppCodeLayout biometricCallback onAuthenticationHelp(): " + helpString);
    }

    void fadeOutAndClose()
    {
        // Fades alpha to 0 over 500 ms; hiding and cancelling wait for the end action, so the
        // keypad stays on screen during the fade.
        animate().setDuration( 500).alpha( 0.0f).withEndAction( new Runnable() {
            @Override
            public void run() {
                MainActivity.instance.hideEnterAppCode();

                cancelBiometric();
            }
        });
    }

    public void initViews()
    {
        Logger.logDebug( MainActivity.LOG_TAG, "EnterAppCodeLayout init()");

        try {
            setBackgroundColor( Color.BLACK);

            ImageView logoView = findViewById( R.id.imageView_enter_code_logo);

            activeCarText = findViewById( R.id.textView_enter_code_active_car);
            titleText = findViewById( R.id.textView_enter_code_title);
            dspinText = findViewById( R.id.textView_enter_code_dspin);
            leftButton = findViewById( R.id.textView_enter_code_left_button);

            key0 = findViewById( R.id.imageView_num0);
            key1 = findViewById( R.id.imageView_num1);
            key2 = findViewById( R.id.imageView_num2);
            key3 = findViewById( R.id.imageView_num3);
            key4 = findViewById( R.id.imageView_num4);
            key5 = findViewById( R.id.imageView_num5);
            key6 = findViewById( R.id.imageView_num6);
            key7 = findViewById( R.id.imageView_num7);
            key8 = findViewById( R.id.imageView_num8);
            key9 = findViewById( R.id.imageView_num9);
            deleteKey = findViewById( R.id.imageView_num_del);
            okKey = findViewById( R.id.imageView_num_ok);

            // The left button has no use on this screen; INVISIBLE hides it but keeps its space in
            // the layout.
            leftButton.setVisibility( INVISIBLE);

            // Each digit key passes its own character, and all of them go through appendDigit, so
            // the length cap and the feedback sit in one place.
            key0.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v) {
                    appendDigit( "0");
                }
            });

            key1.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v) {
                    appendDigit( "1");
                }
            });

            key2.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v) {
                    appendDigit( "2");
                }
            });

            key3.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v) {
                    appendDigit( "3");
                }
            });

            key4.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v) {
                    appendDigit( "4");
                }
            });

            key5.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v) {
                    appendDigit( "5");
                }
            });

            key6.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v) {
                    appendDigit( "6");
                }
            });

            key7.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v) {
                    appendDigit( "7");
                }
            });

            key8.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v) {
                    appendDigit( "8");
                }
            });

            key9.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v) {
                    appendDigit( "9");
                }
            });

            deleteKey.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v) {
                    deleteLastDigit();
                }
            });

            okKey.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick( View v) {
                    pressOk();
                }
            });

            activeCarText.setText( MainActivity.instance.getResources().getString( R.string.STR_ENTER_CODE_TITLE_APP_SECURE));
            titleText.setText( MainActivity.instance.getResources().getString( R.string.STR_ENTER_CODE_TITLE_GO_TO_APP_MAIN_MENU));

            // Draws the initial mask, which is empty because no digits have been typed yet.
            updateCodeMask();

        } catch ( Exception ex) {
            ex.printStackTrace();
            Logger.logDebug( MainActivity.LOG_TAG, "EnterAppCodeLayout init() Exception:" + ex.toString());
        }
    }

    /**
     * A prompt is built only when biometrics are enabled and every check in canUseBiometric
     * passes. Otherwise biometricPrompt stays null. The view passes itself, an implementation of
     * biometric.ViewCallback, so the overridden callbacks in this class get the results.
     */
    void initBiometric()
    {
        Logger.logDebug( MainActivity.LOG_TAG, "EnterAppCodeLayout initBiometric()");

        if ( CommonUtils.useBiometric ) {

            if ( canUseBiometric() ) {

                biometric.BiometricAuthenticator.Builder builder = new biometric.BiometricAuthenticator.Builder( MainActivity.instance);

                builder.setTitle( MainActivity.instance.getResources().getString( R.string.STR_BIOMETRIC_TITLE));
                builder.setSubtitle( MainActivity.instance.getResources().getString( R.string.STR_BIOMETRIC_SUBTITLE));
                builder.setDescription( MainActivity.instance.getResources().getString( R.string.STR_BIOMETRIC_DESCRIPTION));
                builder.setNegativeButtonText( MainActivity.instance.getResources().getString( R.string.STR_BIOMETRIC_NEGATIVE_BUTTON));
                biometricPrompt = builder.build();
                // Starts the prompt at once, from the constructor, so it appears as soon as the
                // view is created.
                biometricPrompt.authenticate( this);
            }
        }
    }

    /**
     * The checks run in order, and the first one that fails returns false: SDK level, permission,
     * hardware, then biometric capability.
     */
    boolean canUseBiometric()
    {
        if ( !biometric.BiometricChecks.isSdkVersionSupported()) {
            return false;
        }

        if ( !biometric.BiometricChecks.isPermissionGranted( MainActivity.instance)) {
            return false;
        }

        if ( !biometric.BiometricChecks.isHardwareSupported( MainActivity.instance)) {
            return false;
        }

        if ( !biometric.BiometricChecks.hasBiometricCapability( MainActivity.instance)) {
            return false;
        }

        return true;
    }

    @Override
    public void onBiometricAuthenticationNotAvailable(){
        Logger.logDebug( MainActivity.LOG_TAG, "EnterAppCodeLayout biometricCallback onBiometricAuthenticationNotAvailable()");
    }

    void deleteLastDigit()
    {
        // Feedback and the screenIndex reset happen even when there is nothing to delete.
        vibrateKeypress();

        Navigator.screenIndex = 0;

        // On an empty code nothing changes; otherwise, for example, "123" becomes "12" and the
        // mask drops from three stars to two.
        if ( enteredCode.length() > 0 ) {
            enteredCode = enteredCode.substring( 0, enteredCode.length() - 1);
            updateCodeMask();
        }
    }

    void appendDigit( String digit)
    {
        vibrateKeypress();

        Navigator.screenIndex = 0;

        // With 9 digits already typed, the press still vibrates but the new digit is dropped.
        if ( enteredCode.length() < 9 ) {
            enteredCode = enteredCode + digit;
            updateCodeMask();
        }
    }

    void pressOk()
    {
        Logger.logDebug( MainActivity.LOG_TAG, "EnterAppCodeLayout pressOk()");

        vibrateKeypress();

        Navigator.screenIndex = 0;

        // Pressing OK with no digits returns before the comparison, so it does not count as a
        // failed attempt.
        if ( enteredCode.length() < 1 ) {
            return;
        }

        // equals returns false if useCodeValue is null, so no typed code matches then.
        if ( enteredCode.equals( CommonUtils.useCodeValue )) {

            fadeOutAndClose();

        } else {

            Toast.makeText( MainActivity.instance, R.string.STR_INCORRECT_CODE, Toast.LENGTH_SHORT).show();

            failedAttempts++;

            // For example, the third wrong code raises failedAttempts to 3 and opens the dialog on
            // top of the toast.
            if ( failedAttempts >= 3 ) {

                showResetCodeDialog();
            }
        }
    }

    void showResetCodeDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( MainActivity.instance);
        builder.setMessage( R.string.STR_ENTER_CODE_ERROR_INFO_RESET_CODE);
        builder.setIcon( android.R.drawable.ic_dialog_alert);
        // Not cancelable, so back or an outside tap cannot dismiss it; the only way on is OK,
        // which finishes MainActivity.
        builder.setCancelable( false);

        builder.setPositiveButton( android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which)
                    {
                        MainActivity.instance.finish();
                    }
                })
                .show();
    }

    // shows one '*' per entered digit
    void updateCodeMask()
    {
        String newValue = "";

        // For example, "4071" gives "****"; an empty code gives an empty string, which clears the
        // field.
        if ( enteredCode.length() > 0 ) {
            for( int i = 0; i < enteredCode.length(); i++) {
                newValue += "*";
            }
        }

        dspinText.setText( newValue);
    }

    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b) {
        // Adds only a log line after the normal layout pass.
        super.onLayout( changed, l, t, r, b);

        Logger.logDebug( MainActivity.LOG_TAG, "EnterAppCodeLayout onLayout()");
    }
}

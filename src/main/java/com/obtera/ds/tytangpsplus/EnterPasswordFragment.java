/*
 * Guards several screens behind the user's stored password. The static screenMode is set before
 * this fragment is shown, and it picks both the title drawn by setupViews and the tryGoTo method
 * that pressOk calls. Each tryGoTo method compares the typed text with CommonUtils.userPassword. A
 * match opens that mode's target, and a mismatch shows a toast and counts toward a limit of three,
 * after which the fragment leaves by a route that differs per mode. The failure count lives in the
 * fragment instance, so a new instance starts again at zero.
 */
package com.obtera.ds.tytangpsplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class EnterPasswordFragment extends Fragment implements StatusListener, UpdateCallback {
    TextView titleView;
    TextView loginHintView;
    EditText passwordField;
    ImageView showPasswordIcon;
    Button okButton;

    /**
     * Counts wrong entries across all modes for this instance and is only ever incremented. Each
     * tryGoTo method checks it after a mismatch, so the first two failures only show a toast and
     * the third triggers that mode's exit.
     */
    int failedAttempts = 0;
    /**
     * Static so it can be set before the fragment exists. pressOk acts only on values 2 to 7, so
     * the default of -1 or any other value makes the OK button do nothing beyond the vibration.
     */
    public static int screenMode = -1;
    AlertDialog dialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Runs before inflation, so any locale it sets is in effect when the layout's strings
            // are loaded.
            CommonUtils.setLocale(MainActivity.instance, CommonUtils.appLocale);
        } catch(Exception e) {
            e.printStackTrace();
        }

        View rootView = null;
        try {
            rootView = inflater.inflate(R.layout.fragment_enter_password, container, false);
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Null when inflation threw; the exception is only printed.
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logDebug(MainActivity.LOG_TAG,"EnterPasswordFragment onActivityCreated()");
        // Registers this fragment as the shared bleController, replacing whatever held that slot;
        // its StatusListener callbacks below only log.
        CommonUtils.bleController = this;
        // Views are looked up through the activity, which finds them because by onActivityCreated
        // the fragment's inflated layout is attached to the activity's view hierarchy.
        titleView = getActivity().findViewById(R.id.textView_enter_password_title);
        loginHintView = getActivity().findViewById(R.id.textView_enter_password_for_login);
        passwordField = getActivity().findViewById(R.id.editText_entered_password);
        showPasswordIcon = getActivity().findViewById(R.id.imageView_enter_password_show_password);
        okButton = getActivity().findViewById(R.id.button_enter_password_ok);
        // setupViews dereferences all five fields above, so they must be assigned first.
        setupViews();
    }

    /**
     * Plays a short vibration only when the ringer is in normal or vibrate mode; silent mode skips
     * it, and any exception is printed and ignored.
     */
    public static void vibrateFeedback() {
        try {
            AudioManager audio = (AudioManager)MainActivity.instance.getSystemService(Context.AUDIO_SERVICE);
            switch( audio.getRingerMode() ) {
                case AudioManager.RINGER_MODE_NORMAL:
                case AudioManager.RINGER_MODE_VIBRATE:
                    Vibrator v = (Vibrator)MainActivity.instance.getSystemService(Context.VIBRATOR_SERVICE);
                    if(v != null) {
                        // Stops any vibration still running, so the new pattern starts from the
                        // beginning.
                        v.cancel();
                    }
                    // Vibrator pattern: wait 10 ms, vibrate 45 ms, then pause 100 ms; the repeat
                    // index of -1 plays it once.
                    long[] pattern = { 10, 45, 100 };
                    v.vibrate(pattern, -1);
                    break;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    void setupViews() {
        try {
            String title = "";
            // Only modes 2, 6 and 7 have a title. Every other mode, including 3, 4 and 5 which
            // pressOk does handle, leaves the title empty.
            switch(screenMode) {
                case 2:
                    title = MainActivity.instance.getResources().getString(R.string.STR_ENTER_CODE_TITLE_HIJACK);
                    break;

                case 6:
                    title = MainActivity.instance.getResources().getString(R.string.STR_ENTER_CODE_TITLE_EDIT_VEHICLE);
                    break;

                case 7:
                    title = MainActivity.instance.getResources().getString(R.string.STR_ENTER_CODE_TITLE_VALET);
                    break;
            }

            titleView.setText(title);

            String message = "";

            // The hint stays empty when no email is known; otherwise the #email placeholder in the
            // resource string is replaced with the address.
            if(CommonUtils.userEmail != null) {
                message = MainActivity.instance.getResources().getString(R.string.STR_ENTER_PASSWORD_ENTER_PASSWORD_FOR_LOGIN);
                message = message.replace("#email", CommonUtils.userEmail);
            }

            loginHintView.setText(message);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pressOk();
                }
            });

            // Show the password in plain text only while the icon is held down
            showPasswordIcon.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Navigator.screenIndex = 0;
                    // ACTION_MASK strips the pointer-index bits, leaving only the action code to
                    // compare.
                    switch(event.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_DOWN:
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // UP and CANCEL both restore masking, so the text is hidden again even
                            // when the gesture is aborted.
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            break;
                    }
                    // Returning true consumes ACTION_DOWN, which is what makes this view receive
                    // the later UP or CANCEL that hides the text again.
                    return true;
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    void pressOk() {
        Logger.logDebug(MainActivity.LOG_TAG, "EnterPasswordFragment pressOk ");
        vibrateFeedback();
        Navigator.screenIndex = 0;

        try {
            // Empty input returns before the mode dispatch, so it neither shows a toast nor counts
            // as a failed attempt; the vibration and the screenIndex reset have already happened.
            if (passwordField.getText().toString().length() < 1) {
                return;
            }

            // screenMode selects which protected screen the password unlocks
            switch(screenMode) {
                case 7:
                    tryGoToValet();
                    break;

                case 2:
                    tryGoToHijack();
                    break;

                case 6:
                    tryGoToEditVehicle();
                    break;

                case 3:
                    tryGoToMenuMain();
                    break;

                case 5:
                    tryGoToParkmeter();
                    break;

                case 4:
                    tryGoToMap();
                    break;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    void tryGoToEditVehicle() {
        Logger.logDebug(MainActivity.LOG_TAG, "EnterPasswordFragment tryGoToEditVehicle");
        try {
            String pin = passwordField.getText().toString();

            // String.equals returns false for a null argument, so when no userPassword is stored
            // every entry counts as a failure.
            if(pin.equals(CommonUtils.userPassword)) {
                hideKeyboard();
                Navigator.showEditCar(MainActivity.instance, false);
            } else {
                Toast.makeText(getActivity(), R.string.STR_ENTER_PASSWORD_INCORRECT_PASWSWORD, Toast.LENGTH_SHORT).show();
                failedAttempts++;

                // On the third mismatch the keyboard is hidden and Navigator steps back instead of
                // opening the editor.
                if(failedAttempts >= 3) {
                    hideKeyboard();
                    Navigator.handleBack(MainActivity.instance);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void tryGoToMap() {
        Logger.logDebug(MainActivity.LOG_TAG, "EnterPasswordFragment tryGoToMap");

        try {
            String pin = passwordField.getText().toString();

            if(pin.equals(CommonUtils.userPassword)) {
                MainActivity.instance.initHomeView();
                boolean followLocation = CarMapFragment.followLocation;
                // routeHistoryMode starts as CarMapFragment.spareFlag and takes MapsOsmFragment's
                // value only when keepAliveEnabled is set; followLocation always comes from
                // CarMapFragment.
                boolean routeHistoryMode = CarMapFragment.spareFlag;
                if(CommonUtils.keepAliveEnabled) {
                    routeHistoryMode = MapsOsmFragment.routeHistoryMode;
                }
                MainActivity.instance.openScreen(followLocation, -1, routeHistoryMode);
            } else {
                Toast.makeText(getActivity(), R.string.STR_INCORRECT_CODE, Toast.LENGTH_SHORT).show();
                failedAttempts++;

                // For the map, main menu and parking meter modes, the third mismatch finishes the
                // whole activity rather than only leaving this screen.
                if(failedAttempts >= 3) {
                    hideKeyboard();
                    getActivity().finish();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    void tryGoToParkmeter() {
        Logger.logDebug(MainActivity.LOG_TAG, "EnterPasswordFragment tryGoToParkmeter");

        try {
            String pin = passwordField.getText().toString();

            if(pin.equals(CommonUtils.userPassword)) {
                MainActivity.instance.initHomeView();
                Navigator.showParkingMeter(MainActivity.instance, false);
                MainActivity.instance.handleIntentCommand(false, false, false, true);
                MainActivity.openedFromIntent = false;
            } else {
                Toast.makeText(getActivity(), R.string.STR_ENTER_PASSWORD_INCORRECT_PASWSWORD, Toast.LENGTH_SHORT).show();
                failedAttempts++;

                if(failedAttempts >= 3) {
                    hideKeyboard();
                    getActivity().finish();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    void tryGoToValet() {
        Logger.logDebug(MainActivity.LOG_TAG, "EnterPasswordFragment tryGoToValet");
        try {
            String pin = passwordField.getText().toString();

            if (pin.equals(CommonUtils.userPassword)) {
                hideKeyboard();
                Navigator.showOnDisplay(MainActivity.instance);
            } else {
                Toast.makeText(getActivity(), R.string.STR_ENTER_PASSWORD_INCORRECT_PASWSWORD, Toast.LENGTH_SHORT).show();
                failedAttempts++;

                if (failedAttempts >= 3) {
                    hideKeyboard();
                    Navigator.handleBack(MainActivity.instance);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    void tryGoToHijack() {
        Logger.logDebug(MainActivity.LOG_TAG, "EnterPasswordFragment tryGoToHijack");

        try {
            String pin = passwordField.getText().toString();

            if(pin.equals(CommonUtils.userPassword)) {
                hideKeyboard();
                MainActivity.instance.openHijackMenu();
            } else {
                Toast.makeText(getActivity(), R.string.STR_ENTER_PASSWORD_INCORRECT_PASWSWORD, Toast.LENGTH_SHORT).show();
                failedAttempts++;

                // Here the third mismatch returns to the home view instead of going back or
                // finishing the activity.
                if (failedAttempts >= 3) {
                    hideKeyboard();
                    MainActivity.instance.initHomeView();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    void tryGoToMenuMain() {
        Logger.logDebug(MainActivity.LOG_TAG, "EnterPasswordFragment tryGoToMenuMain");
        try {
            String pin = passwordField.getText().toString();

            if(pin.equals(CommonUtils.userPassword)) {
                // A match only re-initialises the home view; no other screen is opened.
                MainActivity.instance.initHomeView();
            } else {
                Toast.makeText(getActivity(), R.string.STR_ENTER_PASSWORD_INCORRECT_PASWSWORD, Toast.LENGTH_SHORT).show();
                failedAttempts++;

                if (failedAttempts >= 3) {
                    hideKeyboard();
                    getActivity().finish();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the soft keyboard for the window that holds passwordField.
     */
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)MainActivity.instance.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
    }

    @Override
    public void onTokenReceived(String token) {
        // The StatusListener and UpdateCallback methods in this class only log and change no
        // state.
        Logger.logDebug(MainActivity.LOG_TAG,"EnterPasswordFragment receiveLogoutVerificationCode");
    }

    @Override
    public void onLogout() {
        Logger.logDebug(MainActivity.LOG_TAG,"EnterPasswordFragment receiveLogout");
    }

    @Override
    public void onLoggedStateChanged(boolean newState) {
        Logger.logDebug(MainActivity.LOG_TAG,"EnterPasswordFragment receiveLogoutStatus");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the held dialog, if there is one, when the fragment pauses.
        if(dialog != null) {
            dialog.cancel();
        }
    }

    @Override
    public void onUpdate() {
        Logger.logDebug(MainActivity.LOG_TAG,"EnterPasswordFragment refreshUI");
    }
}

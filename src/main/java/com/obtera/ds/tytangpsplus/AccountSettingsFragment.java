/*
 * Drives a settings screen that mirrors account, login and app preferences held in static
 * CommonUtils fields. onActivityCreated looks the widgets up in the activity's view tree, loads
 * their state from CommonUtils and wires click handlers, which write the changes back and usually
 * call saveSettings or a ServerApi request. Four refresh methods rebuild visibility and texts from
 * login and network state, and most listener callbacks here end by running some or all of them.
 * The fragment puts itself into the static CommonUtils.statusController and bleController slots
 * and the CommunityLogin.listener slot, and clears the first two in onDestroy. Every confirmation
 * dialog it shows is kept in a field so onPause can dismiss it.
 */
package com.obtera.ds.tytangpsplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * Of its callback methods, only onTokenReceived does not end in a redraw; the others call onUpdate
 * or a fixed set of refresh methods, so any login or status event redraws the account section.
 */
public class AccountSettingsFragment extends Fragment implements View.OnClickListener, LoginListener, StatusListener, StringCallback, UpdateCallback {

    /**
     * All widget fields stay null until onActivityCreated binds them with
     * getActivity().findViewById, so the refresh methods must not run before that.
     */
    Button loginButton;
    Button logoutButton;
    Button identifyButton;
    Button registerButton;
    Button languageButton;
    Button changeCodeButton;

    CheckBox useCodeCheckBox;
    CheckBox useAccelerometerCheckBox;
    CheckBox useVibrationsCheckBox;
    CheckBox useSireneCheckBox;

    FrameLayout accelerometerSeparator;

    CheckBox autoupdateCheckBox;
    FrameLayout autoupdateFrame;

    CheckBox notchFixCheckBox;
    CheckBox biometricCheckBox;

    TextView loginInfoText;

    Button clearHistoryButton;
    Button markAllReadButton;
    Button calibrateButton;

    RadioButton kmhRadioButton;
    RadioButton mphRadioButton;

    /**
     * Each show method stores the dialog it opens in one of these fields, replacing any earlier
     * reference, so dismissDialogs can close it when the screen pauses.
     */
    AlertDialog registerDialog = null;
    AlertDialog clearHistoryDialog = null;
    AlertDialog markAllReadDialog = null;
    AlertDialog spareDialog = null;
    AlertDialog logoutDialog = null;
    AlertDialog changeAccountDialog = null;
    AlertDialog appCodeDialog = null;

    /**
     * Flips on every step of the no-internet blink loop and chooses whether the next fade goes to
     * 0 or to 1.
     */
    boolean blinkPhase = false;
    /**
     * The blink loop continues only while this is true; the online branches of
     * refreshLoginInfoAndButtons set it to false to end the loop.
     */
    boolean noInternetFlag = false;

    // 0 = km/h, 1 = mph
    public static int speedUnit;

    /**
     * Clears the two static controller references set in onActivityCreated, so CommonUtils no
     * longer holds this fragment once it is destroyed.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        CommonUtils.statusController = null;
        CommonUtils.bleController = null;
    }

    /**
     * Repeats the CommunityLogin.listener assignment from initCommunityLogin each time the screen
     * comes back, because that listener is a single static slot.
     */
    @Override
    public void onResume() {
        super.onResume();

        Logger.logDebug(MainActivity.LOG_TAG, "AccountSettingsFragment onResume()");

        CommunityLogin.listener = this;
    }

    /**
     * Reached from onClick with tag 103 after the checkbox has already toggled. Checking compares
     * the stored code with the default code, ignoring case: the default asks the user to define a
     * code, and any other code gets an information dialog. Unchecking shows no dialog.
     */
    void onUseCodeToggled() {

        Logger.logDebug(MainActivity.LOG_TAG, "AccountSettingsFragment onClick_AppSecureCodeOrPasswordEnable() cbUseAppSecure.isChecked(): " + useCodeCheckBox.isChecked());

        if (useCodeCheckBox.isChecked()) {

            if (CommonUtils.useCodeValue.equalsIgnoreCase(CommonUtils.defaultAppCode)) {
                showDefineAppCodeDialog();
            } else {

                showEnableAppCodeDialog();
            }
        }

        // The new state is saved before any dialog is answered; the cancel button of
        // showDefineAppCodeDialog writes false back and saves again.
        CommonUtils.isAppCodeProtected = useCodeCheckBox.isChecked();
        CommonUtils.saveSettings(getActivity());
    }

    /**
     * Does nothing past checkPhoneOnline when offline. A user logged in with method 1 or 2 is
     * asked to confirm the account change first; everyone else, logged out or logged in another
     * way, goes straight to the login chooser.
     */
    void onLoginOrChangeAccountClicked() {

        if (!CommonUtils.checkPhoneOnline(getActivity()))
            return;

        // Methods 1 and 2 are the ones refreshLoginInfoAndButtons labels as Google and Facebook
        // logins.
        boolean isLoggedWithCommunityAccount = CommonUtils.lastLoginMethod == 1 || CommonUtils.lastLoginMethod == 2;
        Logger.logDebug(MainActivity.LOG_TAG, "AccountSettingsFragment onClick_LoginOrChangeAccount() isLoggedWithCommunityAccount:" + isLoggedWithCommunityAccount);

        if (CommonUtils.isLoggedIn(getActivity()) && isLoggedWithCommunityAccount)
            showChangeAccountDialog();
        else
            Navigator.showLoginChoose(getActivity());
    }

    void onLogoutClicked() {
        showLogoutDialog();
    }

    /**
     * Needs a connection; when offline, the identify request is never sent.
     */
    void onIdentifyClicked() {

        if (!CommonUtils.checkPhoneOnline(getActivity()))
            return;

        ServerApi.instance.serverIdentifyPhone(getActivity());
    }

    void onMarkAllReadClicked() {
        showMarkAllReadDialog();
    }

    /**
     * The pending action is a static field set before navigating, so the radar screen can find it
     * when it opens; setting it after showRadar could be too late.
     */
    void onCalibrateClicked() {
        RadarFragment.pendingAction = RadarFragment.PENDING_ACTION_SHOW_CALIBRATE_DIALOG;
        Navigator.showRadar(MainActivity.instance, false);
    }

    /**
     * No online check here, because openRegisterPage makes one on both paths. A community-account
     * user must confirm, and is then signed out of both providers before the register page opens.
     */
    void onRegisterClicked() {

        boolean isLoggedWithCommunityAccount = CommonUtils.lastLoginMethod == 1 || CommonUtils.lastLoginMethod == 2;
        Logger.logDebug(MainActivity.LOG_TAG, "AccountSettingsFragment onClick_Register() isLoggedWithCommunityAccount:" + isLoggedWithCommunityAccount);

        if (CommonUtils.isLoggedIn(getActivity()) && isLoggedWithCommunityAccount)
            showRegisterDialog();
        else
            openRegisterPage();
    }

    /**
     * Acts only when the unit really changes. Offline, the radio buttons are reset from
     * CommonUtils.connectionRetryCount: with speedUnit 1 and the stored value 1, tapping km/h
     * offline checks mph again and speedUnit stays 1.
     */
    void onSpeedUnitKmhClicked() {

        Logger.logDebug(MainActivity.LOG_TAG, "AccountSettingsFragment onClick_SpeedUnitKMH()");

        if (speedUnit != 0) {

            if (!CommonUtils.checkPhoneOnlineWithDialog(MainActivity.instance)) {
                refreshSpeedUnitSelection();
                return;
            }

            // The local value changes before the request; false tells serverSetSpeedUnit that the
            // unit is not mph.
            speedUnit = 0;

            ServerApi.instance.serverSetSpeedUnit(MainActivity.instance, false);
        }
    }

    /**
     * Mirror of onSpeedUnitKmhClicked for mph; it sets speedUnit to 1 and passes true to
     * serverSetSpeedUnit.
     */
    void onSpeedUnitMphClicked() {

        Logger.logDebug(MainActivity.LOG_TAG, "AccountSettingsFragment onClick_SpeedUnitMPH()");

        if (speedUnit != 1) {

            if (!CommonUtils.checkPhoneOnlineWithDialog(MainActivity.instance)) {
                refreshSpeedUnitSelection();
                return;
            }

            speedUnit = 1;

            ServerApi.instance.serverSetSpeedUnit(MainActivity.instance, true);
        }
    }


    /**
     * The change-code button and the use-code checkbox appear only for a logged-in user, with the
     * checkbox label reloaded each time. getResources throws when the fragment is detached, and
     * the catch absorbs that.
     */
    void refreshAppCodeControls() {
        try {

            if (CommonUtils.isLoggedIn(MainActivity.instance)) {

                changeCodeButton.setVisibility(View.VISIBLE);
                useCodeCheckBox.setVisibility(View.VISIBLE);

                useCodeCheckBox.setText(getResources().getString(R.string.STR_SETTINGS_USE_CODE_TO_LAUCH_APPLICATION));
            } else {

                changeCodeButton.setVisibility(View.GONE);
                useCodeCheckBox.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The firmware autoupdate option is shown only while the user is both logged in and online.
     * Its checked state is restored from CommonUtils.wasLoggedIn every time it is shown.
     */
    void refreshAutoupdate() {

        Logger.logDebug(MainActivity.LOG_TAG, "AccountSettingsFragment refreshAutoupdate() lastLoginMethod:" + CommonUtils.lastLoginMethod);

        // The login and network checks need MainActivity.instance as a context, so the method
        // stops without touching the views when it is null.
        if (MainActivity.instance == null)
            return;

        if (CommonUtils.isLoggedIn(MainActivity.instance) && CommonUtils.isNetworkAvailable(MainActivity.instance)) {

            autoupdateCheckBox.setVisibility(View.VISIBLE);
            autoupdateFrame.setVisibility(View.VISIBLE);

            // The checked state is reapplied whenever the option is shown, so it matches
            // CommonUtils even if the value changed while the option was hidden.
            autoupdateCheckBox.setChecked(CommonUtils.wasLoggedIn);
        } else {

            autoupdateCheckBox.setVisibility(View.GONE);
            autoupdateFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Picks one of three states in order of priority: offline wins even for a logged-in user, then
     * logged out, then logged in. Offline hides all four account buttons and blinks a
     * no-connection message; logged out shows only login and register; logged in shows all four
     * and names the account.
     */
    void refreshLoginInfoAndButtons() {

        Logger.logDebug(MainActivity.LOG_TAG, "AccountSettingsFragment refreshLoginInfoAndButtons() lastLoginMethod:" + CommonUtils.lastLoginMethod);

        try {

            if (MainActivity.instance == null)
                return;

            if (!CommonUtils.isNetworkAvailable(MainActivity.instance)) {

                loginInfoText.setText(MainActivity.instance.getResources().getString(R.string.STR_NO_INTERNET_CONNECTION));

                // Both flags are reset before the blink starts. The loop below keeps running only
                // while noInternetFlag stays true and the fragment's view is there, and the other
                // two branches set it to false to stop it.
                blinkPhase = false;
                noInternetFlag = true;

                // blinks the info text for as long as there is no connection
                loginInfoText.animate().setDuration(500).alpha(0f).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (noInternetFlag && getView() != null) {
                            // The Runnable passes itself as the next end action, so after the
                            // first fade to 0 the alpha goes 1, 0, 1 and so on, each step 500 ms
                            // long and blinkPhase flipping after each, until the flag or the view
                            // is gone.
                            loginInfoText.animate().setDuration(500).alpha(blinkPhase ? 0f : 1f).withEndAction(this);
                            blinkPhase = !blinkPhase;
                        }
                    }
                });

                logoutButton.setVisibility(View.GONE);
                identifyButton.setVisibility(View.GONE);
                loginButton.setVisibility(View.GONE);
                registerButton.setVisibility(View.GONE);

            } else if (!CommonUtils.isLoggedIn(MainActivity.instance)) {

                loginInfoText.setText(MainActivity.instance.getResources().getString(R.string.STR_LOGIN_INFO_NOT_LOGGED));
                // Brings the text back to full opacity in case a blink left it faded; clearing the
                // flag keeps a still-pending end action from starting another fade.
                loginInfoText.animate().setDuration(500).alpha(1f);

                noInternetFlag = false;

                logoutButton.setVisibility(View.GONE);
                identifyButton.setVisibility(View.GONE);
                loginButton.setVisibility(View.VISIBLE);
                registerButton.setVisibility(View.VISIBLE);
            } else {

                logoutButton.setVisibility(View.VISIBLE);
                identifyButton.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.VISIBLE);
                registerButton.setVisibility(View.VISIBLE);

                // The template placeholder is #user# for Google (method 1) and Facebook (method 2)
                // and #email# for every other method. A null name or email makes replace throw;
                // the catch below logs it, and the text keeps its old value while the buttons are
                // already visible.
                if (CommonUtils.lastLoginMethod == 1) {

                    String template = MainActivity.instance.getResources().getString(R.string.STR_LOGIN_INFO_LOGGED_WITH_GOOGLE_ACCOUNT);
                    String userName = CommunityLogin.getGoogleUserName(getActivity());

                    loginInfoText.setText(template.replace("#user#", userName));
                } else if (CommonUtils.lastLoginMethod == 2) {

                    String template = MainActivity.instance.getResources().getString(R.string.STR_LOGIN_INFO_LOGGED_WITH_FACEBOOK_ACCOUNT);
                    String userName = CommunityLogin.getFacebookUserName();

                    loginInfoText.setText(template.replace("#user#", userName));
                } else {

                    String template = MainActivity.instance.getResources().getString(R.string.STR_LOGIN_INFO_LOGGED);
                    String userEmail = CommonUtils.userEmail;

                    loginInfoText.setText(template.replace("#email#", userEmail));
                }

                loginInfoText.animate().setDuration(500).alpha(1f);

                noInternetFlag = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "AccountSettingsFragment refreshLoginInfoAndButtons() Exception:" + e.toString());
        }
    }

    /**
     * Uses the same test as refreshAutoupdate: the change-account title needs both login and
     * network, and anything else shows the login title.
     */
    void refreshLoginButtonTitle() {
        try {

            if (MainActivity.instance != null) {

                if (CommonUtils.isLoggedIn(MainActivity.instance) && CommonUtils.isNetworkAvailable(MainActivity.instance)) {

                    String title = MainActivity.instance.getResources().getString(R.string.STR_CHANGE_ACCOUNT);
                    loginButton.setText(title);
                } else {

                    String title = MainActivity.instance.getResources().getString(R.string.STR_LOGIN_BUTTON_TITLE);
                    loginButton.setText(title);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads CommonUtils.connectionRetryCount rather than speedUnit: 0 checks km/h, and any other
     * value checks mph. The speed-unit click handlers call it to undo an offline change.
     */
    void refreshSpeedUnitSelection() {

        (CommonUtils.connectionRetryCount == 0 ? kmhRadioButton : mphRadioButton).setChecked(true);
    }

    /**
     * The isLogged argument is ignored; any change triggers a full redraw.
     */
    @Override
    public void onLoginChanged(boolean isLogged) {

        Logger.logDebug(MainActivity.LOG_TAG, "AccountSettingsFragment onFacebookLoginFeedback()");

        onUpdate();
    }

    /**
     * Shown by the change-code button and has only a confirm button, which opens code entry with
     * the same argument that showDefineAppCodeDialog uses.
     */
    void showChangeAppCodeInfo() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.STR_SETTINGS_CHANGE_APP_CODE_INFO);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                Navigator.showEnterCode(MainActivity.instance, 8);
            }
        });

        appCodeDialog = builder.show();
    }

    /**
     * Error code, description and login flag are all ignored; the screen simply redraws from
     * CommonUtils state.
     */
    @Override
    public void onSignInResult(int error, String description, boolean isLogged) {

        Logger.logDebug(MainActivity.LOG_TAG, "AccountSettingsFragment onCommunityLoginFeedback()");

        onUpdate();
    }

    /**
     * The message fills #appCodeDefault# with CommonUtils.defaultAppCode. It cannot be cancelled,
     * so the user must either define a code or press cancel, which unchecks the box and saves
     * false. setChecked does not fire the click listener, so onUseCodeToggled is not run again.
     */
    void showDefineAppCodeDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String message = getResources().getString(R.string.STR_SETTINGS_DEFINE_APP_CODE_INFO);
        message = message.replace("#appCodeDefault#", CommonUtils.defaultAppCode);

        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setCancelable(false);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                Navigator.showEnterCode(MainActivity.instance, 8);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {

                    useCodeCheckBox.setChecked(false);

                    CommonUtils.isAppCodeProtected = useCodeCheckBox.isChecked();
                    CommonUtils.saveSettings(AccountSettingsFragment.this.getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        appCodeDialog = builder.show();
    }

    /**
     * Only informs the user; the confirm button does nothing beyond closing it, and because it
     * cannot be cancelled, that button or dismissDialogs are the only ways to close it.
     */
    void showEnableAppCodeDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getResources().getString(R.string.STR_SETTINGS_ENABLE_APP_CODE_INFO));
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setCancelable(false);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        appCodeDialog = builder.show();
    }

    /**
     * Both providers are signed out in a single try, so if the Google sign-out throws, the
     * Facebook logout is skipped; the login chooser opens in every case.
     */
    void showChangeAccountDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.STR_SETTINGS_CHANGE_ACCOUNT_CONFIRM);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                try {

                    CommunityLogin.googleSignOut();
                    CommunityLogin.facebookLogout();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Navigator.showLoginChoose(AccountSettingsFragment.this.getActivity());
            }
        });

        builder.setNegativeButton(android.R.string.no, null);

        changeAccountDialog = builder.show();
    }

    /**
     * Online first, then login; a user who is not logged in only gets the network progress bar
     * hidden and sees no dialog. This needs MainActivity.instance to be set.
     */
    void showLogoutDialog() {

        if (!CommonUtils.checkPhoneOnline(getActivity()))
            return;
        if (!CommonUtils.checkLoggedIn(getActivity())) {
            MainActivity.instance.hideNetworkProgressBar(false);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.STR_LOGOUT_BUTTON_TITLE);
        builder.setMessage(R.string.STR_LOGOUT_CONFIRM);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                performLogout();
            }
        });

        builder.setNegativeButton(android.R.string.no, null);

        logoutDialog = builder.show();
    }

    /**
     * Same shape as showChangeAccountDialog, but it ends at openRegisterPage, which checks the
     * connection again before navigating.
     */
    void showRegisterDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.STR_SETTINGS_ENTER_REGISTER_CONFIRM);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {

                    CommunityLogin.googleSignOut();
                    CommunityLogin.facebookLogout();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                openRegisterPage();
            }
        });

        builder.setNegativeButton(android.R.string.no, null);

        registerDialog = builder.show();
    }


    /**
     * Opened straight from the clear-history button; unlike the account dialogs, it checks neither
     * the connection nor the login.
     */
    void showClearHistoryDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.STR_SETTINGS_CLEAR_HISTORY_POPUP_TITLE);
        builder.setMessage(R.string.STR_SETTINGS_CLEAR_HISTORY_POPUP_INFO);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // After clearing, HomeFragment.displayMode is set to 1.
                HistoryManager.instance.clearAll(getActivity());
                HomeFragment.displayMode = 1;
            }
        });

        builder.setNegativeButton(android.R.string.no, null);

        clearHistoryDialog = builder.show();
    }

    /**
     * The confirm handler relies on MainActivity.instance being set for the vibration and the
     * badge refresh.
     */
    void showMarkAllReadDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.STR_SETTINGS_HISTORY_SET_ALL_AS_READ_TITLE);
        builder.setMessage(R.string.STR_SETTINGS_HISTORY_SET_ALL_AS_READ_TEXT);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Order here: mark the history entries, vibrate, then refresh the unread
                // badge from the new state, and last set the alerts display mode.
                HistoryManager.markAllAsRead();

                CommonUtils.vibrateMarkAsRead(MainActivity.instance);

                MainActivity.instance.refreshUnreadEventsBadge();

                HomeFragment.displayMode = 1;
            }
        });

        builder.setNegativeButton(android.R.string.no, null);

        markAllReadDialog = builder.show();
    }

    /**
     * Sends the received token to serverLogoutVerify together with CommonUtils.userEmail, the same
     * address performLogout passes to serverLogoutRequest.
     */
    @Override
    public void onTokenReceived(String token) {

        Logger.logDebug(MainActivity.LOG_TAG, "AccountSettingsFragment receiveLogoutVerificationCode()");

        ServerApi.instance.serverLogoutVerify(getActivity(), CommonUtils.userEmail, token);
    }


    /**
     * Runs after onCreateView, so the inflated layout is attached and the lookups below can find
     * it. Order: register controllers and the login listener, bind views, wire handlers and load
     * their states, redraw, set speedUnit, then check the login with the server if online.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        CommonUtils.statusController = this;
        CommonUtils.bleController = this;

        initCommunityLogin();

        loginInfoText = (TextView) getActivity().findViewById(R.id.textView_settings_login_info);

        loginButton = getActivity().findViewById(R.id.button_settings_login);
        logoutButton = getActivity().findViewById(R.id.button_settings_logout);
        identifyButton = getActivity().findViewById(R.id.button_settings_identify);
        registerButton = getActivity().findViewById(R.id.button_settings_register);

        languageButton = getActivity().findViewById(R.id.button_language);
        changeCodeButton = getActivity().findViewById(R.id.button_settings_change_code);

        useCodeCheckBox = getActivity().findViewById(R.id.checkBox_use_code);
        useVibrationsCheckBox = getActivity().findViewById(R.id.checkBox_use_vibrations);
        useSireneCheckBox = getActivity().findViewById(R.id.checkBox_use_sirene);
        useAccelerometerCheckBox = (CheckBox) getActivity().findViewById(R.id.checkBox_use_accelerometer);

        accelerometerSeparator = (FrameLayout) getActivity().findViewById(R.id.frameLayout_settings_separator_below_accelerometer);

        autoupdateCheckBox = (CheckBox) getActivity().findViewById(R.id.checkBox_settings_autoupdate_fw);
        autoupdateFrame = (FrameLayout) getActivity().findViewById(R.id.frameLayout_autoupdate_fw);
        kmhRadioButton = (RadioButton) getActivity().findViewById(R.id.radioButton_settings_speed_unit_kmh);
        mphRadioButton = (RadioButton) getActivity().findViewById(R.id.radioButton_settings_speed_unit_mph);

        clearHistoryButton = (Button) getActivity().findViewById(R.id.button_clear_history);
        markAllReadButton = (Button) getActivity().findViewById(R.id.button_history_mark_read_all);
        calibrateButton = (Button) getActivity().findViewById(R.id.button_radar_calibrate);

        notchFixCheckBox = (CheckBox) getActivity().findViewById(R.id.checkBox_settings_notch_fix);
        biometricCheckBox = (CheckBox) getActivity().findViewById(R.id.checkBox_settings_use_biometric);

        // A single try covers all the wiring, so if one lookup returned null, the first call on it
        // throws and every handler after it stays unwired.
        try {

            loginButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    onLoginOrChangeAccountClicked();
                }
            });

            logoutButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    onLogoutClicked();
                }
            });

            identifyButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    onIdentifyClicked();
                }
            });

            registerButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    onRegisterClicked();
                }
            });

            changeCodeButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    onChangeCodeClicked();
                }
            });

            // Only these three views carry integer tags and share this fragment's onClick; every
            // other control has its own anonymous listener.
            languageButton.setTag(105);
            languageButton.setOnClickListener(this);

            useCodeCheckBox.setTag(103);
            useCodeCheckBox.setOnClickListener(this);

            // Only true is applied; when protection is off, the checkbox keeps the state from the
            // layout.
            if (CommonUtils.isAppCodeProtected) {

                useCodeCheckBox.setChecked(true);
            }


            useVibrationsCheckBox.setChecked(CommonUtils.useVibrations);

            useVibrationsCheckBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    CommonUtils.useVibrations = useVibrationsCheckBox.isChecked();
                    CommonUtils.saveSettings(getActivity());
                }
            });

            useSireneCheckBox.setChecked(CommonUtils.useSirene);

            useSireneCheckBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    CommonUtils.useSirene = useSireneCheckBox.isChecked();
                    CommonUtils.saveSettings(getActivity());

                    // Turning the siren off also stops one that is sounding now, if the activity
                    // exists.
                    if (MainActivity.instance != null && !CommonUtils.useSirene) {
                        CommonUtils.stopSirene(MainActivity.instance);
                    }
                }
            });

            autoupdateCheckBox.setChecked(CommonUtils.wasLoggedIn);

            // Unlike the other checkboxes, this one does not call saveSettings; it updates
            // CommonUtils.wasLoggedIn and reports the state through serverAutoupdateFirmware,
            // whose exceptions are caught here.
            autoupdateCheckBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    CommonUtils.wasLoggedIn = autoupdateCheckBox.isChecked();

                    try {

                        ServerApi.instance.serverAutoupdateFirmware(MainActivity.instance, autoupdateCheckBox.isChecked());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            kmhRadioButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    onSpeedUnitKmhClicked();
                }
            });

            mphRadioButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    onSpeedUnitMphClicked();
                }
            });

            // The accelerometer option and its separator stay hidden, but the checkbox is still
            // wired and initialised from CommonUtils.
            useAccelerometerCheckBox.setVisibility(View.GONE);

            accelerometerSeparator.setVisibility(View.GONE);
            useAccelerometerCheckBox.setTag(104);
            useAccelerometerCheckBox.setOnClickListener(this);
            useAccelerometerCheckBox.setChecked(CommonUtils.useAccelerometer);

            clearHistoryButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    showClearHistoryDialog();
                }
            });

            markAllReadButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    onMarkAllReadClicked();
                }
            });

            calibrateButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    onCalibrateClicked();
                }
            });

            notchFixCheckBox.setChecked(CommonUtils.notchFix);

            notchFixCheckBox.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    CommonUtils.notchFix = notchFixCheckBox.isChecked();
                    CommonUtils.saveSettings(getActivity());

                    // The notch change is applied right away; this needs MainActivity.instance to
                    // be set.
                    MainActivity.instance.refreshNotchFix();
                }
            });

            biometricCheckBox.setChecked(CommonUtils.useBiometric);

            biometricCheckBox.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    CommonUtils.useBiometric = biometricCheckBox.isChecked();
                    // Saved with MainActivity.instance as the context, while the other handlers
                    // pass getActivity().
                    CommonUtils.saveSettings(MainActivity.instance);
                }
            });

            // The redraw runs before speedUnit is assigned, which is harmless because
            // refreshSpeedUnitSelection reads CommonUtils directly.
            onUpdate();

            // speedUnit is loaded from CommonUtils.connectionRetryCount, the same value
            // refreshSpeedUnitSelection reads, so the click handlers compare against what the
            // radio buttons show.
            speedUnit = CommonUtils.connectionRetryCount;

            // The login check with the server is skipped offline; the screen then keeps the state
            // drawn by onUpdate.
            if (CommonUtils.isNetworkAvailable(MainActivity.instance))
                ServerApi.instance.serverCheckLogged(getActivity());

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * A true argument counts as a finished logout: a success toast is shown and the active vehicle
     * id is cleared. Both values then run the same four refreshes as onLogout.
     */
    @Override
    public void onLoggedStateChanged(boolean isLogged) {

        Logger.logDebug(MainActivity.LOG_TAG, "AccountSettingsFragment receiveLogoutStatus()");

        if (isLogged) {
            String message = MainActivity.instance.getResources().getString(R.string.STR_LOGOUT_SUCCESS);
            Toast.makeText(MainActivity.instance, message, Toast.LENGTH_SHORT).show();

            CommonUtils.activeVehicleId = "";
        }

        refreshLoginInfoAndButtons();
        refreshAutoupdate();
        refreshLoginButtonTitle();
        refreshAppCodeControls();
    }

    /**
     * Context and result are ignored; the screen redraws from CommonUtils state.
     */
    @Override
    public void requestLogin(Context context, boolean loginSuccess) {

        Logger.logDebug(MainActivity.LOG_TAG, "AccountSettingsFragment onGoogleLoginFeedback()");

        onUpdate();
    }

    /**
     * If inflation throws, null is returned and the activity lookups in onActivityCreated find
     * nothing, so its try catches the first failed call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View ret = null;

        try {

            ret = inflater.inflate(R.layout.fragment_settings, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Runs the same four refreshes as onLoggedStateChanged, without the toast; the speed-unit
     * selection is left as it is.
     */
    @Override
    public void onLogout() {

        Logger.logDebug(MainActivity.LOG_TAG, "AccountSettingsFragment receiveLogout()");

        refreshLoginInfoAndButtons();
        refreshAutoupdate();
        refreshLoginButtonTitle();
        refreshAppCodeControls();
    }

    /**
     * The cast unboxes the tag Integer, so only views given an integer tag may use this listener;
     * a tag that matches no case is ignored.
     */
    @Override
    public void onClick(View v) {

        Logger.logDebug(MainActivity.LOG_TAG, "AccountSettingsFragment onClick()");

        int id = (int) v.getTag();

        switch (id) {
            case 105: {

                Navigator.showLanguage(getActivity());
            }
            break;

            case 103: {

                onUseCodeToggled();

            }
            break;

            case 104: {

                Logger.logDebug(MainActivity.LOG_TAG, "ID_USE_ACCELEROMETER");

                // The accelerometer checkbox is hidden, so this branch runs only if that option is
                // shown again; it saves the choice and switches sensor listening when the activity
                // exists.
                CommonUtils.useAccelerometer = useAccelerometerCheckBox.isChecked();

                CommonUtils.saveSettings(getActivity());

                if (MainActivity.instance != null)
                    MainActivity.instance.setSensorListening(CommonUtils.useAccelerometer);
            }
            break;
        }
    }

    /**
     * The status string is ignored. The refresh order differs from onUpdate, but each refresh
     * writes different views or properties, so the outcome is the same.
     */
    @Override
    public void onStringReceived(String status) {

        Logger.logDebug(MainActivity.LOG_TAG, "AccountSettingsFragment receiveLoggedStatus()");

        refreshLoginButtonTitle();
        refreshAutoupdate();
        refreshLoginInfoAndButtons();
        refreshAppCodeControls();
    }

    /**
     * First step of the two-step logout: sends the user's email and a fixed literal code;
     * onTokenReceived sends the follow-up request.
     */
    void performLogout() {

        ServerApi.instance.serverLogoutRequest(getActivity(), CommonUtils.userEmail, "0000");
    }

    /**
     * Closing the dialogs on pause keeps none of them attached to the activity window once the
     * screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        dismissDialogs();
    }

    /**
     * Full redraw, the only one that also resets the speed-unit radios; it is called from
     * onActivityCreated and from the login callbacks.
     */
    @Override
    public void onUpdate() {

        Logger.logDebug(MainActivity.LOG_TAG, "AccountSettingsFragment refreshUI()");

        refreshLoginButtonTitle();
        refreshLoginInfoAndButtons();
        refreshAutoupdate();
        refreshAppCodeControls();
        refreshSpeedUnitSelection();
    }

    /**
     * Both register paths pass through here, so the connection check happens once, just before
     * navigating.
     */
    void openRegisterPage() {

        if (!CommonUtils.checkPhoneOnline(getActivity()))
            return;

        Navigator.showRegisterLogin(getActivity());
    }

    /**
     * Each dialog is dismissed and nulled, so a second call does nothing. A single try covers all
     * of them, so if one dismiss throws, the dialogs after it stay open.
     */
    void dismissDialogs() {
        try {

            if (registerDialog != null) {

                registerDialog.dismiss();
                registerDialog = null;
            }

            if (clearHistoryDialog != null) {

                clearHistoryDialog.dismiss();
                clearHistoryDialog = null;
            }

            if (markAllReadDialog != null) {

                markAllReadDialog.dismiss();
                markAllReadDialog = null;
            }

            if (spareDialog != null) {

                spareDialog.dismiss();
                spareDialog = null;
            }

            if (logoutDialog != null) {

                logoutDialog.dismiss();
                logoutDialog = null;
            }

            if (changeAccountDialog != null) {

                changeAccountDialog.dismiss();
                changeAccountDialog = null;
            }

            if (appCodeDialog != null) {

                appCodeDialog.dismiss();
                appCodeDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once from onActivityCreated; the listener is set before the access-token tracker
     * starts.
     */
    void initCommunityLogin() {

        Logger.logDebug(MainActivity.LOG_TAG, "AccountSettingsFragment initCommunityLogin()");

        CommunityLogin.listener = this;

        CommunityLogin.initAccessTokenTracker();
    }

    /**
     * Reachable only while the change-code button is visible, which refreshAppCodeControls allows
     * only for a logged-in user.
     */
    void onChangeCodeClicked() {

        showChangeAppCodeInfo();
    }
}

/*
 * Shows a user's access token for the active vehicle as text and as a QR code, together with its
 * expiry, and keeps the login state in step with network availability while the screen is visible.
 * The caller sets the static tokenEntry and backMode before showing it; onActivityCreated stores
 * the fragment in CommonUtils' two controller fields and fills the views from tokenEntry. onResume
 * starts a Timer whose task moves to the UI thread and calls refreshLoginState on every other
 * tick; onPause cancels it. handleBackPressed clears tokenEntry and navigates according to
 * backMode.
 */
package com.obtera.ds.tytangpsplus;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

public class UserTokenQrFragment extends Fragment implements UpdateCallback, StatusListener {

    TextView activeCarText, infoTopText, userNameText, deviceIdText, tokenText;
    ImageView qrImage;
    /**
     * Must be set before onActivityCreated, because initViews reads its validDate, userName and
     * token; a null entry ends initViews early in its catch.
     */
    public static HistoryEntry tokenEntry;
    public static int backMode;
    Timer refreshTimer;
    /**
     * Static, so it is shared across instances; it flips on each 500 ms tick, so the login check
     * runs about once a second.
     */
    static boolean refreshToggle;
    /**
     * Starts as true, so going offline on the first check counts as a logout, while starting
     * online triggers nothing.
     */
    boolean loggedIn = true;

    @Override
    public void onResume()
    {
        super.onResume();

        try {
            // A new Timer is made on each resume because onPause cancels the old one, and a
            // cancelled Timer cannot schedule again.
            refreshTimer = new Timer(); //At this line a new Thread will be created
            // The first tick comes after 1000 ms, then one every 500 ms.
            refreshTimer.schedule( new RefreshTimerTask(), 1000, 500);
        } catch ( Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState) {
        super.onViewCreated( view, savedInstanceState);
    }

    @Override
    public void onTokenReceived(String token) {

    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState)
    {
        super.onActivityCreated( savedInstanceState);
        Logger.logDebug( MainActivity.LOG_TAG, "UserTokenQRCodeFragment onActivityCreated()");

        CommonUtils.bleController = this;
        CommonUtils.updateController = this;

        initViews();
    }

    @Override
    public void onLoggedStateChanged(boolean isLogged)
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.logDebug( MainActivity.LOG_TAG, "UserTokenQRCodeFragment onCreateView()");

        // The locale is applied before inflating, so the layout's strings come out in
        // CommonUtils.appLocale; this step is skipped when there is no activity instance.
        if ( MainActivity.instance != null ) {
            CommonUtils.setLocale( MainActivity.instance, CommonUtils.appLocale);
        }

        // Stays null, and is returned as null, if inflation throws.
        View vw = null;
        try {
            vw = inflater.inflate( R.layout.fragment_user_token_qrcode, container, false);
        } catch ( Exception ex) {
            ex.printStackTrace();
            Logger.logDebug( MainActivity.LOG_TAG, "UserTokenQRCodeFragment onCreateView() Exception" + ex.toString());
        }

        return vw;
    }

    @Override
    public void onLogout()
    {
        Logger.logDebug(  MainActivity.LOG_TAG, "UserTokenQRCodeFragment receiveLogout()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the timer and drops it. onPause only cancels and ignores errors, so a second cancel
        // is harmless.
        if ( refreshTimer != null ) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    public void handleBackPressed()
    {
        Logger.logDebug( MainActivity.LOG_TAG, "UserTokenQRCodeFragment backPressed()");

        // Cleared so that a later showing cannot reuse this entry unless it is set again.
        tokenEntry = null;

        // 2 goes back to the users, 1 to the users history, any other value home.
        if ( backMode == 1 ) {
            Navigator.showUsersHistory( MainActivity.instance);
        } else if ( backMode == 2 ) {
            Navigator.showUsers( MainActivity.instance);
        } else {
            Navigator.showMain( MainActivity.instance, false, false);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        try {
            // Exceptions are ignored, which also covers a timer that was never created because
            // onResume failed.
            refreshTimer.cancel();
        } catch ( Exception ex) {
        }
    }

    void refreshLoginState()
    {
        boolean onlineConnected = CommonUtils.isNetworkAvailable( getActivity());

        // Offline to online: reload the vehicle list from the server.
        if ( !loggedIn && onlineConnected ) {
            // login_state changed
            ServerApi.instance.serverGetVehicles( getActivity(), 0);
        }

        // Online to offline: drop the remote vehicles and redraw the active car label.
        if ( loggedIn && !onlineConnected ) {
            // logout occured
            MainActivity.remoteVehicles.clear();
            refreshActiveCarText();
            onUpdate();
        }

        // Stored for the next tick, so each branch fires once per change of state rather than on
        // every check.
        loggedIn = onlineConnected;
    }

    @Override
    public void onUpdate()
    {
        try {
            // CommonUtils gets the chance to pick the active car when only one is left, and the
            // label is then redrawn.
            CommonUtils.updateActiveCarIfOnlyOne( MainActivity.instance);

            refreshActiveCarText();
        } catch ( Exception ex) {
            ex.printStackTrace();
        }
    }

    void initViews() {
        Logger.logDebug( MainActivity.LOG_TAG, "UserTokenQRCodeFragment init()");

        try {
            activeCarText = (TextView) getActivity().findViewById( R.id.textView_user_token_qrcode_active_car);
            infoTopText = (TextView) getActivity().findViewById( R.id.textView_user_token_qrcode_info_top);
            userNameText = (TextView) getActivity().findViewById( R.id.textView_user_token_qrcode_user_name_value);
            deviceIdText = (TextView) getActivity().findViewById( R.id.textView_user_token_qrcode_device_id_value);
            tokenText = (TextView) getActivity().findViewById( R.id.textView_user_token_qrcode_token_value);
            TextView infoBottomText = (TextView) getActivity().findViewById( R.id.textView_user_token_qrcode_info_bottom);
            qrImage = (ImageView) getActivity().findViewById( R.id.imageView_user_token_qrcode_qrcode);

            refreshActiveCarText();

            String infoTop = getString( R.string.STR_USERS_TOKEN_INFO_TOP);
            // The #expired_time# placeholder in the string resource is replaced with the formatted
            // validDate.
            infoTop = infoTop.replace( "#expired_time#", UsersHistoryFragment.formatTimestamp( tokenEntry.validDate));
            infoTopText.setText( infoTop);
            infoTopText.setText( infoTop);

            userNameText.setText( tokenEntry.userName);
            deviceIdText.setText( CommonUtils.activeVehicleId);
            // Shown in upper case, while the QR payload carries the token as it is stored.
            tokenText.setText( tokenEntry.token.toUpperCase());

            generateQrCode();

        } catch ( Exception e) {
            e.printStackTrace();
            Logger.logDebug( MainActivity.LOG_TAG, "UserTokenQRCodeFragment init() Exception: " + e);
        }
    }

    void generateQrCode()
    {
        try {
            // QR payload: JSON with vehicle id and token
            String data = "{\"id\":\"" + CommonUtils.activeVehicleId + "\",\"dspin\":\"" + tokenEntry.token + "\"}";

            // 300 is the requested size of the generated square bitmap.
            androidmads.library.qrgenearator.QRGEncoder qrCodeWriter = new androidmads.library.qrgenearator.QRGEncoder( data, null, "TEXT_TYPE", 300);
            Bitmap qrBitmap = qrCodeWriter.encodeAsBitmap();

            qrImage.setImageBitmap( qrBitmap);

        } catch ( com.google.zxing.WriterException e) {
            Logger.logDebug( MainActivity.LOG_TAG, "UserTokenQRCodeFragment generateQRCode() Exception: " + e);
        }
    }

    void refreshActiveCarText()
    {
        // Below API level 25 the active car label is left as it is.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        if ( MainActivity.instance != null )
            MainActivity.instance.refreshActiveCarInfo( activeCarText, null);
    }

    class RefreshTimerTask extends TimerTask {
        public void run() {
            // Runs on the Timer thread; UI work is posted to the main thread through the activity,
            // and nothing happens while there is no instance.
            Activity ac = MainActivity.instance;

            if ( ac != null ) {
                ac.runOnUiThread( new Runnable() {
                    public void run() {
                        try {
                            refreshToggle = !refreshToggle;

                            if ( MainActivity.instance.paused ) {
                                Logger.logDebug( MainActivity.LOG_TAG, "UserTokenQRCodeFragment refreshCurrentTimeViewTask");
                            }
                        } catch ( Exception ex) {
                            ex.printStackTrace();
                            Logger.logDebug( MainActivity.LOG_TAG, "UserTokenQRCodeFragment refreshCurrentTimeViewTask() Exception:" + ex.toString());
                        }

                        // Runs only when the toggle has just turned true, that is, on every second
                        // tick.
                        if ( refreshToggle )
                            refreshLoginState();
                    }
                });
            }
        }
    }
}

package com.obtera.ds.tytangpsplus;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Handles FCM data messages. Each recognised key in the data map is processed on its own, so one
 * message can trigger several actions.
 */
public class FirebaseMessageService extends FirebaseMessagingService
{
    @Override
    public void onDeletedMessages()
    {
        super.onDeletedMessages();

        Logger.logDebug(MainActivity.LOG_TAG, " !!! - - - - - FirebaseMessageService onDeletedMessages() - - - - - !!!");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        try {
            Logger.logDebug(MainActivity.LOG_TAG, "- - - - - FirebaseMessageService onMessageReceived() - - - - -");

            if (remoteMessage != null) {

                Logger.logDebug(MainActivity.LOG_TAG, "FirebaseMessageService From: " + remoteMessage.getFrom());

                if (remoteMessage.getData() != null) {
                    // A non-null but empty data map is ignored without logging.
                    if (remoteMessage.getData().size() > 0) {
                        Map<String, String> mapData = remoteMessage.getData();
                        Logger.logDebug(MainActivity.LOG_TAG, "Message data payload: " + mapData.keySet());
                        processPush(this, mapData);
                    }
                } else {
                    Logger.logDebug(MainActivity.LOG_TAG, "No message data payload ...");
                }

            }
        } catch (Exception e){
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "FirebaseMessageService onMessageReceived() Exception:"+e.toString());
        }
    }

    @Override
    public void onNewToken(String s)
    {
        // The token passed in as s is not used. The token is read again from FirebaseInstanceId
        // and stored only when it is non-null.
        super.onNewToken(s);
        try {
            Logger.logDebug(MainActivity.LOG_TAG, "FirebaseMessageService onNewToken()");
            if (FirebaseInstanceId.getInstance() != null) {
                String token = FirebaseInstanceId.getInstance().getToken();
                if (token != null) {
                    Logger.logDebug(MainActivity.LOG_TAG, "FirebaseService onTokenRefresh() token received");
                    MainActivity.storeFcmToken(this);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Handles the keys getEvents, GlobalInformation, the four verification-code keys, Logout and
     * resetStatus. The verification, Logout and resetStatus keys are dropped when
     * MainActivity.instance is null.
     */
    void processPush(Context context, Map<String, String> mapData)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "FirebaseMessageService processPush() mapData:"+mapData.keySet());

        // Get events push notification
        String paramGetEvents = mapData.get("getEvents");
        if (paramGetEvents != null && paramGetEvents.compareToIgnoreCase("1")==0)
        {
            // Reset before parsing, so a missing or non-numeric SendDate leaves 0 rather than a
            // value from an earlier push.
            CommonUtils.lastCommandTime = 0;
            try {
                String strLastCommandSendTime = mapData.get("SendDate");
                if (strLastCommandSendTime != null) {
                    // SendDate must be a decimal long. A NumberFormatException is caught and
                    // lastCommandTime stays 0.
                    CommonUtils.lastCommandTime = Long.parseLong(strLastCommandSendTime);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                Logger.logDebug(MainActivity.LOG_TAG, "FirebaseMessageService processPush() SendDate Exception:"+e.toString());
            }
            // With a foreground activity, events are fetched from SendDate and the time is then
            // cleared, so it is used only once.
            if (MainActivity.instance != null && !MainActivity.instance.paused) {
                try {
                    Logger.logDebug(MainActivity.LOG_TAG, "FirebaseMessageService processPush() serverGetEvents() after getEvents push");
                    ServerApi.instance.serverGetEvents(MainActivity.instance, CommonUtils.lastCommandTime);
                    CommonUtils.lastCommandTime = 0;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    Logger.logDebug(MainActivity.LOG_TAG, "FirebaseMessageService processPush() serverGetEvents Exception:"+e);
                }
            }
            else {
                // With no running activity, this process may be uninitialised, so settings load
                // first and the shared objects are rebuilt before any network call.
                // lastCommandTime is not cleared in this branch.
                Logger.logDebug(MainActivity.LOG_TAG, "FirebaseMessageService processPush() getEvents MainActivity.instance == null || isPaused");
                try {
                    // Initialize objects
                    CommonUtils.loadSettings(context);
                    CommonUtils.initAnalytics(context);
                    new HistoryManager(context);
                    ServerApi.instance = new ServerApi(context);
                    CommonUtils.updatePhoneName();
                    CommonUtils.lastSmsText = MainActivity.getStoredRegistrationId(context);
                    // Get vehicles list
                    ServerApi.instance.serverGetVehicles(context, 0);
                    // Send device token
                    MainActivity.storeFcmToken(context);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    Logger.logDebug(MainActivity.LOG_TAG, "FirebaseMessageService processPush() Exception:"+e.toString());
                }
            }
        }

        // Global information
        String paramGlobalInformation = mapData.get("GlobalInformation");
        if (paramGlobalInformation != null)
        {
            try {
                String sendDate = mapData.get("SendDate");
                String vehicleName = mapData.get("vehicleName");
                String userName = mapData.get("userName");
                String deviceID = mapData.get("deviceID");
                // Update aux 1 state
                String showAux = mapData.get("showAux");
                String auxName = mapData.get("auxName");
                String auxIcon = mapData.get("auxIcon");
                // -1 marks a missing or non-numeric auxIcon. parseInt also throws on null, and
                // that is caught here.
                int auxIconIdx = -1;
                try {
                    auxIconIdx = Integer.parseInt(auxIcon);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (showAux != null)
                {
                    // For first launch
                    if (MainActivity.instance == null) {
                        CommonUtils.loadSettings(context);
                    }
                    // If vehicle is active
                    if (deviceID != null && CommonUtils.activeVehicleId != null && deviceID.equalsIgnoreCase(CommonUtils.activeVehicleId)) {
                        AuxFragment.refreshNotification(context, showAux.equalsIgnoreCase("1"), vehicleName, auxName, auxIconIdx);
                        CommonUtils.loadSettings(context);
                        new HistoryManager(context);
                        ServerApi.instance = new ServerApi(context);
                        CommonUtils.updatePhoneName();
                        CommonUtils.lastSmsText = MainActivity.getStoredRegistrationId(context);
                        ServerApi.instance.serverGetVehicles(context, 0);
                    }
                }

                Logger.logDebug(MainActivity.LOG_TAG, "FirebaseMessageService processPush() 'GlobalInformation' SendDate:"+sendDate);
                Logger.logDebug(MainActivity.LOG_TAG, "FirebaseMessageService processPush() 'GlobalInformation' vehicleName:"+vehicleName);
                Logger.logDebug(MainActivity.LOG_TAG, "FirebaseMessageService processPush() 'GlobalInformation' userName:"+userName);
                Logger.logDebug(MainActivity.LOG_TAG, "FirebaseMessageService processPush() 'GlobalInformation' deviceID:"+deviceID);
                Logger.logDebug(MainActivity.LOG_TAG, "FirebaseMessageService processPush() 'GlobalInformation' showAux:"+showAux);
                Logger.logDebug(MainActivity.LOG_TAG, "FirebaseMessageService processPush() 'GlobalInformation' auxName:"+auxName);
                Logger.logDebug(MainActivity.LOG_TAG, "FirebaseMessageService processPush() 'GlobalInformation' auxIconIdx:"+auxIconIdx);

                // Don't process unused / unwanted commands
                int historyItemID = 0;

                // Code "14" is neither parsed into history nor notified, and historyItemID stays
                // 0. The vehicle list refresh below still runs for it.
                if (paramGlobalInformation.compareTo("14")!=0)
                {
                    // Parse data from message
                    new HistoryManager(context);
                    historyItemID = CommonUtils.parseGlobalInformation(context, paramGlobalInformation, vehicleName, userName, sendDate, deviceID);
                    String text = CommonUtils.getVehicleEventText(context, paramGlobalInformation);
                    if (text != null)
                    {
                        // String.replace throws on a null replacement, so null names become empty
                        // strings and the placeholders are simply removed.
                        String updateVehicleName = vehicleName == null ? "" : vehicleName;
                        String updateUserName = userName == null ? "" : userName;
                        text = text.replace("#car_name", updateVehicleName);
                        text = text.replace("#user_name", updateUserName);
                        CommonUtils.showNotification(context, vehicleName, text, false, CommonUtils.useVibrations, true, deviceID, historyItemID);
                    }
                }

                // Update vehicles list
                if (MainActivity.instance != null && !MainActivity.instance.paused) {
                    if (ServerApi.instance != null) {
                        ServerApi.instance.serverGetVehicles(MainActivity.instance, 0);
                    }
                }

            }
            catch(Exception e)
            {
                e.printStackTrace();
                Logger.logDebug(MainActivity.LOG_TAG, "FirebaseMessageService processPush() 1 Exception:"+e);
            }

        }

        // Verification code
        String verifyCode = mapData.get("VerificationCode");
        if (verifyCode != null )
        {
            // Codes reach a controller only while an activity exists and the controller is set.
            // Otherwise they are discarded.
            if (MainActivity.instance != null)
            {
                Logger.logDebug(MainActivity.LOG_TAG, "FirebaseMessageService processPush() 'VerificationCode' received");
                if (CommonUtils.eventController != null) {
                    CommonUtils.eventController.onMessage(verifyCode);
                }
                else {
                    Logger.logDebug(MainActivity.LOG_TAG, "FirebaseMessageService processPush() VerificationCode CommonUtils.loginListener == null");
                }
            }
        }

        // Register verification code
        String registerVerifyCode = mapData.get("RegisterVerificationCode");
        if (registerVerifyCode != null )
        {
            if (MainActivity.instance != null) {
                if (CommonUtils.alarmController != null) {
                    CommonUtils.alarmController.receiveVerificationCode(registerVerifyCode);
                }
            }
        }

        // Update verification code
        String updateVerifyCode = mapData.get("UpdateVerificationCode");
        if (updateVerifyCode != null )
        {
            if (MainActivity.instance != null) {
                if (CommonUtils.commandController != null) {
                    CommonUtils.commandController.onMessage(updateVerifyCode);
                }
            }
        }

        // Logout code verify
        String logoutVerifyCode = mapData.get("LogoutVerificationCode");
        if (logoutVerifyCode != null )
        {
            if (MainActivity.instance != null) {
                if (CommonUtils.bleController != null) {
                    CommonUtils.bleController.onTokenReceived(logoutVerifyCode);
                }
            }
        }


        // Check if logged
        String checkLoggedAsk = mapData.get("Logout");
        if (checkLoggedAsk != null)
        {
            // Only the exact value "1" triggers the login check. This call does not check
            // ServerApi.instance for null.
            if (checkLoggedAsk.equals("1")) {
                if (MainActivity.instance != null) {
                    ServerApi.instance.serverCheckLogged(MainActivity.instance);
                }
            }
        }

        // Reset status check
        String resetStatus = mapData.get("resetStatus");
        if (resetStatus != null )
        {
            // Matched case-sensitively, so only "OK" closes the wait dialog and shows success.
            if (resetStatus.equals("OK")) {
                if (MainActivity.instance != null) {
                    MainActivity.instance.hideResetPleaseWait();
                    CommonUtils.showResetSmsSuccess(MainActivity.instance);
                }
            }
        }
    }
}

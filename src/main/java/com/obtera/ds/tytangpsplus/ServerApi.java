/*
 * Sends the app's numbered server commands as form-encoded HTTPS POSTs to one endpoint, and turns
 * the pipe-separated replies into changes of shared app state, history entries, notifications and
 * UI callbacks. Each server*, deviceCommand* and captcha method checks the login and the push
 * token, builds a "phone_os=Android&command=N&..." body and passes it to doRequest. doRequest runs
 * the exchange on a new thread and posts all UI work to the main looper. Replies that begin with
 * "&&" are split by parseFields and dispatched by status and echoed command code in
 * interpretFields; other replies go to ResponseParser, and vehicle, event, user and route payloads
 * arrive as JSON in the third field. The class must be constructed before any request, because the
 * static entry points reach the instance methods through the static instance field, and results
 * flow through static fields of MainActivity, CommonUtils, HomeFragment, HistoryManager and the
 * fragments rather than through return values.
 */
package com.obtera.ds.tytangpsplus;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Vector;

import java.net.HttpURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;

import com.obtera.ds.ble.BleController;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

/**
 * Mixes static entry points (doRequest, showNetworkError, parseUserHistory) with instance methods.
 * The static ones call the instance methods only through the instance field, so every path that
 * reaches such a call needs the constructor to have run first.
 */
public class ServerApi
{
    /**
     * Handler bound to the main looper. The request thread posts every progress-bar, display and
     * parsing step through it, because Android views may only be touched from the main thread.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by the constructor and never cleared here, so the last constructed object wins.
     * doRequest, interpretFields, parseEvents and the alert handlers all call back into the class
     * through this reference.
     */
    public static ServerApi instance = null;
    /**
     * Read once when the class is initialised, from the system property named in the call, with
     * the built-in endpoint as the fallback. doRequest reads this field on every call, so
     * assigning it later redirects all later requests.
     */
    public static String serverUrl = System.getProperty("obtera.server.url", "https://app.fleet-backend.example:443/phone.php");

    /**
     * Publishes itself as the shared instance and prepares TLS. Both preparation steps only log
     * their failures, so construction always completes and later requests use whatever provider
     * the device already has.
     */
    ServerApi(Context context)
    {
        instance = this;

        try
        {
            // The returned context is discarded. The call only probes whether the platform offers
            // TLSv1.2, and its only visible effect is the log line when it does not.
            SSLContext.getInstance("TLSv1.2");
        }
        catch(NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG,"Network onCreate() NoSuchAlgorithmException: "+e);
        }

        // --- Install Security Provider ---
        try
        {
            // Asks Google Play services to install or update its security provider, blocking the
            // calling thread while it works. When Play services is missing or needs repair, the
            // exceptions below are only logged and nothing else changes.
            ProviderInstaller.installIfNeeded(context);
        }
        catch(GooglePlayServicesRepairableException e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG,"Network onCreate() GooglePlayServicesRepairableException: "+e);
        }
        catch(GooglePlayServicesNotAvailableException e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG,"Network onCreate() GooglePlayServicesNotAvailableException: "+e);
        }
    }

    /**
     * Fire-and-forget entry point for every server command, returning at once with no result. It
     * builds the final body on the calling thread, then starts a new thread that posts the body,
     * reads the reply and dispatches it. Calls are not queued, so two calls run their exchanges in
     * parallel. commandId names the history entry that is marked failed on transport errors. A
     * loginMethod of 1 raises isBleDiscovering after the exchange. commandCode becomes info.label,
     * which is used for error toasts and by the parsers.
     */
    static void doRequest(final Context context, final String post, final boolean isForCaptcha, final String commandId, final boolean showProgressDialog, final String deviceID, final boolean getVehiclesAfterResponse, final boolean addLoginParams, final int loginMethod, final String commandCode)
    {
        final String postDownload;

        // The login suffix comes from getLoginParam through the shared instance, so callers that
        // pass true need the constructor to have run. The suffix already begins with "&".
        if(addLoginParams)
        {
            String loginParams = instance.getLoginParam(context);
            // Example: post "command=66&token=T" with an e-mail login becomes
            // "command=66&token=T&email=user@host".
            postDownload = post + loginParams;
        }
        else
        {
            postDownload = post;
        }

        // Locale and app version are prefixed to every request, each followed by "&" so that the
        // caller's body joins cleanly. With locale "en" the body starts "appLoc=en&appVer=<version
        // name>&phone_os=Android&command=...".
        String strAPPParams = "";
        strAPPParams += "appLoc=" + CommonUtils.appLocale + "&";
        String strAppVersion = CommonUtils.getAppVersionName(context);
        strAPPParams += "appVer=" + strAppVersion + "&";

        // Final body: the app prefix, then the caller's post, then any login suffix. Everything
        // below sends exactly this string.
        final String requestBody = strAPPParams + postDownload;

        Logger.logDebug(MainActivity.LOG_TAG,"===============");
        Logger.logDebug(MainActivity.LOG_TAG,"doRequest url:"+serverUrl);
        // Only the logged copy is masked. The regex replaces everything from "password=" up to the
        // next "&" or the end, so "email=a&password=s3&captcha=9" is logged as
        // "email=a&password=***&captcha=9" while the real value is still sent.
        Logger.logDebug(MainActivity.LOG_TAG,"doRequest POST:"+requestBody.replaceAll("password=[^&]*", "password=***"));
        Logger.logDebug(MainActivity.LOG_TAG,"===============");

        // Each request gets a new thread, which keeps network access off the main thread, where
        // Android throws NetworkOnMainThreadException. No reference to the thread is kept, so a
        // started request cannot be cancelled from outside.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // ConnectionInfo carries the request's parameters to parseResponse,
                // interpretFields and the CommunityLogin refresh calls under reused field names.
                // address holds commandId, pinCode holds deviceID, enabled holds isForCaptcha,
                // secure holds getVehiclesAfterResponse, paired holds showProgressDialog, name
                // holds the caller's post and label holds commandCode. Every reader of these
                // fields depends on this mapping.
                final ConnectionInfo info = new ConnectionInfo();
                info.context = context;
                info.address = commandId;
                info.pinCode = deviceID;
                info.enabled = isForCaptcha;
                info.secure = getVehiclesAfterResponse;
                info.paired = showProgressDialog;
                info.name = post;
                info.label = commandCode;

                // Captured before the request starts, so parseResponse gets the active vehicle id
                // as it was when the command was sent, even if the user switches vehicle during
                // the exchange.
                final String lastUsersCode = MainActivity.getActiveVehicleId();
                // Start of the elapsed-time measurement that is logged once the reply is in.
                long requestStartTime = System.currentTimeMillis();

                // switched off when a captcha request returns text instead of an image
                boolean isCaptchaResponse = isForCaptcha;

                // --- HTTPS REQUEST PROTOCOL ---
                HttpURLConnection httpsUrlConnection = null;
                // Left unassigned here. Every path through the try block or its catch blocks
                // assigns it, which Java's definite-assignment rule checks before the code after
                // the finally block reads it.
                String response;

                try
                {
                    // Raised for the duration of the exchange and lowered again at the very end of
                    // run. updateWidget is called after each change.
                    CommonUtils.isSettingsLoaded = true;
                    CommonUtils.updateWidget(context);
                    // Posted rather than called, because this code runs on the request thread. The
                    // same showProgressDialog flag is passed to the matching hide call in the
                    // second stage.
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                if (MainActivity.instance != null)
                                {
                                    MainActivity.instance.showNetworkProgressBar(showProgressDialog);
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                    // The URL is rebuilt from serverUrl on every request, so a change to that
                    // field takes effect on the next call.
                    URL serverAdress = new URL(serverUrl);

                    // openConnection on an https URL returns an HttpsURLConnection, which is a
                    // subclass of HttpURLConnection, so this cast holds for both schemes.
                    httpsUrlConnection = (HttpURLConnection) serverAdress.openConnection();
                    // Output must be enabled before getOutputStream, otherwise that call throws.
                    // Input stays enabled so the reply can be read.
                    httpsUrlConnection.setDoOutput(true);
                    httpsUrlConnection.setDoInput(true);
                    // Caching is switched off, so every command reaches the server even when the
                    // body repeats.
                    httpsUrlConnection.setUseCaches(false);

                    // The connect timeout is 25 s. The 50 s read timeout set below applies to each
                    // blocking read, not to the whole exchange, so a slow but steady reply can
                    // take longer in total.
                    httpsUrlConnection.setConnectTimeout(25000);
                    Logger.logDebug(MainActivity.LOG_TAG,"httpsUrlConnection.getConnectTimeout():"+httpsUrlConnection.getConnectTimeout());

                    // --- setReadTimeout(): throws SocketTimeoutException ---
                    httpsUrlConnection.setReadTimeout(50000);
                    httpsUrlConnection.setRequestMethod("POST");
                    // The body is declared as form-encoded UTF-8 text. The server reads fields by
                    // the names the callers put into the post string.
                    httpsUrlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
                    httpsUrlConnection.addRequestProperty("User-Agent", "FleetClient");

                    // Content-Length counts bytes, not characters. A body of ten ASCII characters
                    // plus one "é" is 12 bytes in UTF-8, and the header must match what is
                    // written.
                    byte[] buf = requestBody.getBytes("UTF-8");
                    httpsUrlConnection.setRequestProperty("Content-Length", ""+buf.length);
                    Logger.logDebug(MainActivity.LOG_TAG,"Content-Length:"+buf.length);

                    // Read back only so that the agent actually set can be logged.
                    String agent = httpsUrlConnection.getRequestProperty("User-Agent");
                    Logger.logDebug(MainActivity.LOG_TAG,"User-Agent:"+agent);

                    // --- COMMIT AND CONNECT ---
                    DataOutputStream printout = new DataOutputStream(httpsUrlConnection.getOutputStream());
                    // The whole body is written in one call and the stream is closed before the
                    // reply is read. Closing the output ends the request body.
                    printout.write(buf);
                    printout.flush();
                    printout.close();
                    // connect is ignored here, because getOutputStream has already opened the
                    // connection. getInputStream below throws for HTTP error statuses, so those
                    // replies end up in the catch blocks.
                    httpsUrlConnection.connect();

                    // Text replies are read line by line. Captcha requests read raw bytes instead,
                    // because their reply may be an image.
                    if(isCaptchaResponse == false)
                    {
                        // --- RECEIVE RESPONSE ---
                        BufferedInputStream bufferIn = new BufferedInputStream(httpsUrlConnection.getInputStream());
                        // InputStreamReader without a charset uses the platform default, which is
                        // UTF-8 on Android.
                        BufferedReader bufferRead = new BufferedReader(new InputStreamReader(bufferIn));
                        StringBuilder responseSB = new StringBuilder();
                        String line;
                        // readLine strips line terminators and the lines are appended with no
                        // separator, so a reply "300|66" + newline + "{...}" arrives as
                        // "300|66{...}".
                        while((line = bufferRead.readLine()) != null)
                        {
                            responseSB.append(line);
                        }
                        bufferRead.close();

                        response = responseSB.toString();
                    }
                    else
                    {
                        // Stays empty unless the bytes turn out not to be an image. With no
                        // captcha consumer registered it stays empty, and because
                        // isCaptchaResponse is still true nothing is parsed.
                        response = "";
                        Logger.logDebug(MainActivity.LOG_TAG,"doRequest try receive captcha");
                        BufferedInputStream bufferIn = new BufferedInputStream(httpsUrlConnection.getInputStream());

                        Vector<Byte> bufferResponseData = new Vector<Byte>();
                        bufferResponseData.clear();
                        int counter = 0;
                        int currentByte;
                        // Bytes are boxed one at a time into a Vector, and the cap below stops
                        // after 500001 bytes. The check runs after each add while counter is one
                        // behind, so counter reaches 500000 only once byte number 500001 has been
                        // stored.
                        while((currentByte = bufferIn.read()) >= 0)
                        {
                            bufferResponseData.add((byte)currentByte);
                            if(counter >= 500000)
                            {
                                break;
                            }
                            counter++;
                        }

                        Bitmap bmp = null;

                        try
                        {
                            // Logging only; the try guards the string conversion of the listener
                            // objects.
                            Logger.logDebug(MainActivity.LOG_TAG,"doRequest try receive captcha receved bytes:"+bufferResponseData.size());
                            Logger.logDebug(MainActivity.LOG_TAG,"doRequest try receive captcha CommonUtils.loginListener class:"+CommonUtils.eventController);
                            Logger.logDebug(MainActivity.LOG_TAG,"doRequest try receive captcha CommonUtils.registerListener class:"+CommonUtils.alarmController);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                        byte[] data = null;
                        // Decoding is skipped when no captcha consumer (eventController,
                        // alarmController or shortcutController) is registered, or when the reply
                        // is empty. In both cases the reply is dropped.
                        if((CommonUtils.eventController != null || CommonUtils.alarmController != null || CommonUtils.shortcutController != null) && bufferResponseData.size() > 0)
                        {
                            // A Vector<Byte> cannot be handed to BitmapFactory, so the bytes are
                            // unboxed into a plain array of the same length.
                            data = new byte[bufferResponseData.size()];
                            for(int i = 0; i < bufferResponseData.size(); i++)
                            {
                                data[i] = bufferResponseData.get(i);
                            }

                            try
                            {
                                // decodeByteArray returns null, rather than throwing, when the
                                // bytes are not a supported image format. The catch turns any
                                // exception into the same null result.
                                bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                                bmp = null;
                            }

                            // A null bitmap means the server answered with text, for example a
                            // status reply. The bytes are then re-read as a string and go through
                            // the normal parsing path below.
                            if(bmp == null)
                            {
                                // --- FALLBACK: treat the bytes as a regular text response ---
                                Logger.logDebug(MainActivity.LOG_TAG,"bmp == null, captcha not needed, response:"+response);
                                // Switching this flag lets the later stages log and parse the
                                // reply. The checksum stage still tests the original isForCaptcha
                                // and so skips it.
                                isCaptchaResponse = false;
                                // new String(byte[]) also uses the platform default charset.
                                response = new String(data);
                            }
                            else
                            {
                                // --- CAPTCHA BITMAP FOR DIALOGS ---
                                Logger.logDebug(MainActivity.LOG_TAG,"doRequest try receive captcha - call listeners");
                                try
                                {
                                    // All registered consumers receive the same bitmap object. A
                                    // throw from one of them skips the calls after it.
                                    if(CommonUtils.eventController != null) CommonUtils.eventController.onPhotoLoaded(bmp);
                                    if(CommonUtils.alarmController != null) CommonUtils.alarmController.receiveCaptcha(bmp);
                                    if(CommonUtils.shortcutController != null) CommonUtils.shortcutController.onBitmapReady(bmp);
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Logged before the finally block performs the actual disconnect.
                    Logger.logDebug(MainActivity.LOG_TAG,"httpsUrlConnection.disconnect()");
                }
                catch(SSLHandshakeException e)
                {
                    // This catch must stay above the general Exception catch:
                    // SSLHandshakeException is an Exception subclass, and Java rejects a subclass
                    // catch placed after its superclass. Handshake failures report code 603 and
                    // every other failure reports 600; apart from the code, both handlers do the
                    // same work.
                    Logger.logDebug(MainActivity.LOG_TAG,"Network doRequest() SSLHandshakeException:"+e.toString());
                    e.printStackTrace();

                    // Display mode 2, which sendCommand sets, is returned to mode 1 on any
                    // transport failure.
                    if(HomeFragment.displayMode != 1)
                    {
                        HomeFragment.displayMode = 1;
                    }

                    // Cleared on every transport failure. deviceCommandGps raises this flag before
                    // it sends.
                    CommonUtils.isAppInForeground = false;
                    // Posted to the main handler, although showNetworkError also switches to the
                    // UI thread itself through runOnUiThread.
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                showNetworkError("603", commandCode);
                            }
                            catch(Exception e2)
                            {
                                e2.printStackTrace();
                            }
                        }
                    });

                    // Marks the history entry of the sent command as failed (true). Requests that
                    // pass no commandId hand null here.
                    HistoryManager.instance.markErrorByCommandId(context,commandId,true);

                    // null tells the second stage that the exchange failed.
                    response = null;
                }
                catch(Exception e)
                {
                    Logger.logDebug(MainActivity.LOG_TAG,"Network doRequest() Exception:"+e.toString());
                    e.printStackTrace();

                    if(HomeFragment.displayMode != 1)
                    {
                        HomeFragment.displayMode = 1;
                    }

                    CommonUtils.isAppInForeground = false;
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                showNetworkError("600",commandCode);
                            }
                            catch(Exception e2)
                            {
                                e2.printStackTrace();
                            }
                        }
                    });

                    HistoryManager.instance.markErrorByCommandId(context,commandId,true);

                    response = null;
                }
                finally
                {
                    // Runs whether the exchange succeeded or failed; a connection is never reused
                    // across requests.
                    httpsUrlConnection.disconnect();
                }

                // Second stage: logs the reply, refreshes the display, dispatches the reply and
                // hides the progress bar. Its own catch keeps a failure here from skipping the
                // checksum stage below.
                try
                {
                    // Captcha replies that decoded to an image skip the logging and the display
                    // refresh.
                    if(!isCaptchaResponse)
                    {
                        // Elapsed time in seconds. A start 1530 ms earlier logs "1.53 s".
                        Logger.logDebug(MainActivity.LOG_TAG,"response after:" + (System.currentTimeMillis() - requestStartTime) / 1000.0F + " s");

                        if(response != null)
                        {
                            Logger.logDebug(MainActivity.LOG_TAG, "response length:" + response.length());
                        }

                        Logger.logDebug(MainActivity.LOG_TAG, "---------------------------------------------------------------------------------");
                        // Concatenating with "" logs the text "null" for a failed request instead
                        // of throwing.
                        Logger.logDebug(MainActivity.LOG_TAG, "" + response);
                        Logger.logDebug(MainActivity.LOG_TAG, "---------------------------------------------------------------------------------");

                        // The home display is refreshed for every non-image reply, failed or not.
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    if(HomeFragment.instance != null)
                                    {
                                        HomeFragment.instance.refreshDisplay();
                                    }
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    // response is null only when one of the catch blocks above ran, and that block
                    // has already posted its own 600 or 603 code before this 604 one is shown.
                    if(response == null)
                    {
                        showNetworkError("604", commandCode);
                    }
                    else
                    {
                        Logger.logDebug(MainActivity.LOG_TAG, "response != null isForCaptcha:" + isCaptchaResponse);
                        if(!isCaptchaResponse)
                        {
                            // parseResponse posts its dispatch to the main thread, so this call
                            // returns before the reply has been interpreted.
                            instance.parseResponse(context, response, lastUsersCode, commandId, deviceID, info);
                        }
                    }

                    // Hidden on every outcome, with the same flag that was used to show it.
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                if(MainActivity.instance != null)
                                {
                                    MainActivity.instance.hideNetworkProgressBar(showProgressDialog);
                                }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                catch(Exception e)
                {
                    Logger.logDebug(MainActivity.LOG_TAG, "Network doRequest() Exception in Thread 2" + e.toString());
                    e.printStackTrace();
                }

                // ==========================================================
                // ========== POST-PROCESSING: VEHICLE CRC ==================
                // ==========================================================
                try
                {
                    // Third stage: starts a vehicle-list reload when the caller asked for one, or
                    // when the reply carries a vehicles checksum that differs from the one stored
                    // by parseVehicles.
                    boolean isVehiclesCRCDifferent = false;
                    // Tests the original isForCaptcha, so captcha requests never trigger the
                    // comparison, even when their reply fell back to text. Without a stored
                    // checksum there is nothing to compare against.
                    if(!isForCaptcha && response != null && MainActivity.pendingToken != null)
                    {
                        // The reply is split again here, on the request thread, independently of
                        // the split parseResponse performs on the main thread.
                        Vector<String> fields = instance.parseFields(response);

                        String vehiclesCRC = null;

                        // --- FIND CRC ---
                        for(int index = 0; index < fields.size(); index++)
                        {
                            String field = fields.get(index);
                            // The loop does not stop at the first hit, so the last field
                            // containing "crc=" supplies the value. Fields "300", "crc=A1",
                            // "crc=B2" give "B2".
                            if(field.trim().indexOf("crc=") >= 0)
                            {
                                // substring(4) drops exactly four leading characters, so the value
                                // comes out right only when "crc=" starts the field. "crc= 9F "
                                // yields "9F".
                                vehiclesCRC = field.substring(4).trim();
                            }
                        }

                        // This comparison is case-sensitive, unlike the case-insensitive check
                        // parseVehicles uses between pendingToken and pendingCode.
                        if(vehiclesCRC != null && vehiclesCRC.compareTo(MainActivity.pendingToken) != 0)
                        {
                            isVehiclesCRCDifferent = true;
                        }
                    }

                    // No reload is started while MainActivity.instance is null, because it is also
                    // the context for the new request.
                    if(MainActivity.instance != null && (getVehiclesAfterResponse == true || isVehiclesCRCDifferent == true))
                    {
                        if(getVehiclesAfterResponse == true)
                        {
                            Logger.logDebug(MainActivity.LOG_TAG, "Network doRequest serverGetVehicles - getVehiclesAfterResponse:" + getVehiclesAfterResponse);
                        }

                        if(isVehiclesCRCDifferent == true)
                        {
                            Logger.logDebug(MainActivity.LOG_TAG, "Network doRequest serverGetVehicles - isVehiclesCRCDifferent:" + isVehiclesCRCDifferent + "   vehiclesCRC:" + MainActivity.pendingToken);
                        }
                        // Starts a separate command-66 request with dataSource 0 on its own
                        // thread. It shares no local state with this exchange.
                        instance.serverGetVehicles(MainActivity.instance, 0);
                    }

                    // serverGetVehicles forwards its dataSource into this parameter, so a reload
                    // requested with dataSource 1 raises this flag once its own exchange ends.
                    if(loginMethod == 1)
                    {
                        CommonUtils.isBleDiscovering = true;
                    }

                    // Lowered after all stages, while any reload started above is still running on
                    // its own thread.
                    CommonUtils.isSettingsLoaded = false;
                    CommonUtils.updateWidget(context);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    Logger.logDebug(MainActivity.LOG_TAG, "Network doRequest Exception at end:" + e.toString());
                }
            }
        }
        ).start();
    }

    /**
     * Shows "<network error text> [code]" as a long toast and releases login or locator waits for
     * certain commands. Does nothing while MainActivity.instance is null. The code is either a
     * single value such as "604", or "status|command" such as "451|3" from interpretFields.
     */
    static public void showNetworkError(final String code,final String strCommandSentToServer)
    {
        try
        {
            if(MainActivity.instance != null)
            {
                // runOnUiThread runs the block at once when called on the main thread and posts it
                // otherwise, so callers on any thread are served.
                MainActivity.instance.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // With code "603" the message ends in " [603]"; the prefix comes from the
                        // localized resources.
                        String message = MainActivity.instance.getResources().getString(R.string.STR_NETWORK_ERROR) + " [" + code+"]";
                        Toast.makeText(MainActivity.instance,message,Toast.LENGTH_LONG).show();

                        Logger.logDebug(MainActivity.LOG_TAG,"Network showNetworkErrorToastAndInterpretError() code:"+code+"   strCommandSentToServer:"+strCommandSentToServer);
                        if(strCommandSentToServer != null)
                        {
                            // Commands 77 and 78 are the login request and verification sent by
                            // serverLoginRequest and serverLoginVerify. A failure clears the login
                            // screen's busy state and signs out of both social providers,
                            // whichever login method was used.
                            if(strCommandSentToServer.equalsIgnoreCase("77") ||
                               strCommandSentToServer.equalsIgnoreCase("78"))
                            {
                                Logger.logDebug(MainActivity.LOG_TAG,"Network showNetworkErrorToastAndInterpretError() try hide 'Please wait' in login screen");
                                ProfileCallback loginCallback = CommonUtils.eventController;
                                if(loginCallback != null)
                                {
                                    loginCallback.setBusy(false);
                                    CommunityLogin.facebookLogout();
                                    CommunityLogin.googleSignOut();
                                }
                            }

                            // Command 68 is the single-vehicle fetch of serverGetVehicleToEdit.
                            // Its listener always receives "600" here, whatever code the toast
                            // shows.
                            if(strCommandSentToServer.equalsIgnoreCase("68"))
                            {
                                UserStatusCallback updateController = CommonUtils.locatorService;
                                if(updateController != null)
                                {
                                    updateController.onResult(null, false, "600");
                                }
                            }
                        }
                    }
                });
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG,"Network showNetworkErrorToastAndInterpretError() Exception:"+e.toString());
        }
    }

    /**
     * Copies one user-history JSON object into a new HistoryEntry and never returns null. Keys are
     * read in order, and the first missing key or wrongly typed value stops the copy, leaving the
     * remaining fields at their defaults.
     */
    static public HistoryEntry parseUserHistory(JSONObject json)
    {
        HistoryEntry result = new HistoryEntry();

        try
        {
            // Code, date, status and user name are read as strings. getString also converts
            // numbers, so 42 becomes "42".
            result.token = json.getString("code");
            result.validDate = json.getString("date");
            result.tokenStatus = json.getString("status");
            result.userName = json.getString("user_name");

            // Permissions come from a nested object. A missing "permissions" object leaves all
            // five flags at their defaults.
            JSONObject jsonPermissions = json.getJSONObject("permissions");

            result.armPermission = jsonPermissions.getBoolean("arm");
            result.alarmPermission = jsonPermissions.getBoolean("alarm");
            result.valetPermission = jsonPermissions.getBoolean("valet");
            result.hijackPermission = jsonPermissions.getBoolean("hijack");
            result.gpsPermission = jsonPermissions.getBoolean("gps");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "Network getUserHistoryFromJSONObject() Exception: "+e);
        }

        return result;
    }

    // ===== LOGIN METHOD & PAYLOAD HELPERS =======

    // login method: 1 - Google, 2 - Facebook, other - e-mail
    String getLoginParam(final Context context)
    {
        // Returns the login suffix for the method stored in CommonUtils.lastLoginMethod. 1 appends
        // the Google ID token, 2 the Facebook access token, and any other value the stored e-mail
        // without a password, e.g. "&email=user@host". The leading "&" lets doRequest append the
        // suffix directly to the post.
        String result = null;
        switch(CommonUtils.lastLoginMethod)
        {
            case 1:
                result = "&google_token="+CommunityLogin.getGoogleIdToken(context);
                break;

            case 2:
                result = "&facebook_token="+CommunityLogin.getFacebookAccessToken();
                break;

            default:
                result = "&email="+CommonUtils.userEmail;
                break;

        }
        return(result);
    }

    /**
     * Shows a short toast on the main thread through the activity when there is one, otherwise
     * directly with the widget service as context. When neither exists, the text is only logged.
     */
    void showToast(final String text)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"Network showToast(): "+text);
        // This snapshot is used only for the null check and for runOnUiThread; the toast itself
        // reads MainActivity.instance again.
        Activity activity = MainActivity.instance;
        if(activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(MainActivity.instance,text,Toast.LENGTH_SHORT).show();
                }
            });
        }
        else
        {
            try
            {
                if(WidgetUpdateService.instance != null)
                {
                    Toast.makeText(WidgetUpdateService.instance,text,Toast.LENGTH_SHORT).show();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                Logger.logDebug(MainActivity.LOG_TAG,"Network showToast() Exception: "+e);
            }
        }
    }

    /**
     * Like getLoginParam, but the method and e-mail come from the caller, and the e-mail branch
     * also carries the password. Method 0 with "a@b" and "pw" gives "&email=a@b&password=pw". Used
     * only to build the login request and verification bodies.
     */
    String buildLoginCredentials(final Context context, final int method, final String email, final String password)
    {
        String result = null;
        switch(method)
        {
            case 1:
                result = "&google_token="+CommunityLogin.getGoogleIdToken(context);
                break;

            case 2:
                result = "&facebook_token="+CommunityLogin.getFacebookAccessToken();
                break;

            default:
                result = "&email="+email+"&password="+password;
                break;
        }
        return(result);
    }

    /**
     * Dispatches a reply split by parseFields; it is called on the main thread from parseResponse.
     * Field 0 is the status and field 1 the command code echoed by the server; dispatch uses that
     * echo, not the label the request was sent with. Generic statuses of the 1F, 2F and 3F
     * families are checked first and mostly return. After them, the command code selects a
     * handler, and unknown combinations end in a "status|command" network-error toast. Any
     * exception, including too few fields, is logged and nothing else happens.
     */
    void interpretFields(final Context context, final Vector<String> fields, final String strCommandID, final ConnectionInfo info)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"Network interpretFields() fields.size:"+fields.size());

        try
        {
            // elementAt throws for a reply with fewer than two fields. For example "&&2F1" yields
            // the single field "2F1" and reaches only the catch at the end.
            String statusCode = fields.elementAt(0);
            String commandCode = fields.elementAt(1);

            // Status 2F4 shows the wait-for-GPS alert. The history entry marked failed is the id
            // in the third field, not strCommandID.
            if(statusCode.equals("2F4"))
            {
                CommonUtils.showErrorAlert(MainActivity.instance.getResources().getString(R.string.STR_WAIT_FOR_GPS));
                // Display mode 2 is the mode sendCommand sets for a waiting command; most statuses
                // below return it to mode 1.
                if(HomeFragment.displayMode == 2)
                {
                    HomeFragment.displayMode = 1;
                }

                if(fields.size() >= 3)
                {
                    String lastCommandID = fields.get(2);
                    if(lastCommandID != null && lastCommandID.length() > 0)
                    {
                        HistoryManager.instance.markErrorByCommandId(context,lastCommandID,true);
                    }
                }
                return;
            }

            // Status 2F0 reports a failed login or registration to the registration listener and
            // the login listener. The toast appears only when a login listener is registered.
            if(statusCode.equals("2F0"))
            {
                // the command specific handling below still runs after this
                try
                {
                    if(CommonUtils.alarmController != null) CommonUtils.alarmController.receiveRegistrationResult("2F0");
                    ProfileCallback loginCallback = CommonUtils.eventController;
                    if(loginCallback != null)
                    {
                        showToast(context.getResources().getString(R.string.STR_LOGIN_NOT_SUCCESSFULL));
                        loginCallback.setBusy(false);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            else if(statusCode.equals("2F2"))
            {
                // Status 2F2 names the rejected field in the third position. "2F2|98|email" shows
                // "<wrong character text> - email", while "password" (in any case) switches to the
                // dedicated password hint. Without a third field the text ends in " - ".
                if(HomeFragment.displayMode == 2)
                {
                    HomeFragment.displayMode = 1;
                }
                if(CommonUtils.eventController != null)
                {
                    CommonUtils.eventController.onMessage(null);
                }

                String wrongField = fields.size() >= 3 ? fields.elementAt(2).trim() : "";
                String text = context.getResources().getString(R.string.STR_WRONG_CHARACTER) + " - " + wrongField;
                if(wrongField != null)
                {
                    try
                    {
                        if(wrongField.equalsIgnoreCase("password"))
                        {
                            text = context.getResources().getString(R.string.STR_WRONG_CHARACTER_PASSWORD_INFO);
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        Logger.logDebug(MainActivity.LOG_TAG,"Network interpretFields SERVER_STATUS_ERROR_WRONG_CHARACTER 2F2 - Exception:"+e.toString());
                    }
                }
                CommonUtils.showErrorAlert(text);
                return;
            }
            else if(statusCode.equals("2F3"))
            {
                // Status 2F3 confirms the command: vibration and beep, the history entry marked
                // not failed (false), and the listeners refreshed.
                CommonUtils.vibrateCommandAck(context);
                HistoryManager.instance.markErrorByCommandId(context,strCommandID,false);
                if(CommonUtils.updateController != null) CommonUtils.updateController.onUpdate();
                CommonUtils.playBeep(context);
                if(HomeFragment.displayMode == 2)
                {
                    Logger.logDebug(MainActivity.LOG_TAG,"Network interpretFields set DISPLAY_TYPE_TIME");
                    HomeFragment.displayMode = 1;
                }
                return;
            }
            else if(statusCode.equals("3F0"))
            {
                // Status 3F0 is the failure outcome: failure vibration and the entry marked
                // failed.
                CommonUtils.vibrateCommandFail(context);
                HistoryManager.instance.markErrorByCommandId(context,strCommandID,true);
                if(HomeFragment.displayMode == 2)
                {
                    Logger.logDebug(MainActivity.LOG_TAG,"Network interpretFields set DISPLAY_TYPE_TIME");
                    HomeFragment.displayMode = 1;
                }
                return;
            }

            // Status 2F6 means the phone is not logged in. The alert is suppressed for command 68,
            // whose locator listener receives "2F6" instead; the listener is notified for every
            // command code.
            if(statusCode.equals("2F6"))
            {
                CommonUtils.isAppInForeground = false;

                if(!commandCode.equals("68"))
                {
                    CommonUtils.showErrorAlert(context.getResources().getString(R.string.STR_NOT_LOGGED));
                }

                HistoryManager.instance.markErrorByCommandId(context,strCommandID,true);

                if(HomeFragment.displayMode == 2)
                {
                    HomeFragment.displayMode = 1;
                }

                UserStatusCallback updateController = CommonUtils.locatorService;
                if(updateController != null)
                {
                    updateController.onResult(null, false, "2F6");
                }
                return;
            }

            // Status 2F7 reports missing vehicle connection data and fails the sent command.
            if(statusCode.equals("2F7"))
            {
                CommonUtils.showErrorAlert(context.getResources().getString(R.string.STR_NO_VEHICLE_CONNECTION_INFO));
                HistoryManager.instance.markErrorByCommandId(context,strCommandID,true);
                if(HomeFragment.displayMode == 2)
                {
                    HomeFragment.displayMode = 1;
                }
                return;
            }

            // Status 2F8 shows the user-finished alert and clears isAppInForeground. It marks no
            // history entry.
            if(statusCode.equals("2F8"))
            {
                CommonUtils.showErrorAlert(context.getResources().getString(R.string.STR_USER_FINISHED_INFO));
                if(HomeFragment.displayMode == 2)
                {
                    HomeFragment.displayMode = 1;
                }

                CommonUtils.isAppInForeground = false;
                return;
            }

            // Status 1F3 fails the command, clears the active vehicle and saves that before
            // telling the user. isAppInForeground is cleared only when a command was waiting and
            // the newest history item has event id 102.
            if(statusCode.equals("1F3"))
            {
                HistoryManager.instance.markErrorByCommandId(context,strCommandID,true);
                CommonUtils.activeVehicleId = "";
                CommonUtils.saveSettings(MainActivity.instance);
                CommonUtils.showSuccessAlert(context.getResources().getString(R.string.STR_VEHICLE_PROBABLY_REMOVED));
                if(HomeFragment.displayMode == 2)
                {
                    HomeFragment.displayMode = 1;

                    // size() is tested first, so an empty history list never reaches get(0).
                    if(HistoryManager.historyItems.size() > 0 && HistoryManager.historyItems.get(0).eventId == 102)
                    {
                        CommonUtils.isAppInForeground = false;
                    }
                }
                return;
            }

            // Status 1F5 shows its own code and passes the request's label, so a pending login or
            // locator wait is released as well.
            if(statusCode.equals("1F5"))
            {
                showNetworkError("1F5",info.label);
                if(HomeFragment.displayMode == 2)
                {
                    HomeFragment.displayMode = 1;
                }
                return;
            }

            // The toast is created directly, because this method already runs on the main thread
            // through parseResponse.
            if(statusCode.equals("1F1"))
            {
                Toast.makeText(context,context.getResources().getString(R.string.STR_NETWORK_ERROR_COMMANDS_DEVICE_IN_RESET_STATE),Toast.LENGTH_LONG).show();

                if(HomeFragment.displayMode == 2)
                {
                    HomeFragment.displayMode = 1;
                }
                return;
            }

            // Status 2F9 starts a silent Google sign-in for method 1 or a Facebook token refresh
            // for method 2, passing along the request's ConnectionInfo. The e-mail method and 0 do
            // nothing.
            if(statusCode.equals("2F9"))
            {
                int loginMethod = CommonUtils.lastLoginMethod;
                if(loginMethod > 0)
                {
                    switch(loginMethod)
                    {
                        case 1:
                            CommunityLogin.googleSignInSilent(context,info);
                            break;

                        case 2:
                            CommunityLogin.refreshFacebookAccessToken(info);
                            break;

                        default:
                            break;
                    }
                }
                return;
            }

            // Status 2F1 ends the session. The Facebook logout runs when that was the login
            // method. Only when the activity exists do the toast, the local logout, the BLE
            // listener's onLogout, clearing the stored app code and password, and opening the
            // login chooser follow. An exception in that sequence skips the remaining steps.
            if(statusCode.equals("2F1"))
            {
                if(CommonUtils.lastLoginMethod > 0 && CommonUtils.lastLoginMethod == 2)
                {
                    CommunityLogin.facebookLogout();
                }

                if(MainActivity.instance != null)
                {
                    showToast(context.getResources().getString(R.string.STR_NOT_LOGGED));
                    try
                    {
                        CommonUtils.logout(context);
                        StatusListener controller = CommonUtils.bleController;
                        if(controller != null)
                        {
                            controller.onLogout();
                        }

                        if(HomeFragment.displayMode == 2)
                        {
                            HomeFragment.displayMode = 1;
                        }

                        if(MainActivity.instance != null)
                        {
                            MainActivity.instance.clearAppCodeAndPassword();
                        }
                        Navigator.showLoginChoose(MainActivity.instance);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                return;
            }

            // Status 1F8 (command queue full) fails the command named in the third field, as 2F4
            // does.
            if(statusCode.equals("1F8"))
            {
                CommonUtils.showSuccessAlert(context.getResources().getString(R.string.STR_NETWORK_COMMANDS_QUEUE_FULL));
                if(fields.size() >= 3)
                {
                    String lastCommandID = fields.get(2);
                    if(lastCommandID != null && lastCommandID.length() > 0)
                    {
                        HistoryManager.instance.markErrorByCommandId(context,lastCommandID,true);
                    }
                }
                if(HomeFragment.displayMode == 2)
                {
                    HomeFragment.displayMode = 1;
                }
                return;
            }

            // Status 1F7 (device not connected): adding (55) and editing (33) a vehicle show their
            // own alerts and return early. Otherwise a third field is stored in
            // CommonUtils.serverMessage before the alert, and without one a "1F7" toast appears.
            // For command 1 the fourth field names the history entry to fail: "1F7|1|offline|12"
            // stores "offline" and fails entry "12".
            if(statusCode.equals("1F7"))
            {
                if(commandCode.equals("55"))
                {
                    CommonUtils.showErrorAlert(context.getResources().getString(R.string.STR_CAR_EDIT_ADD_VEHICLE_ERROR_ADD_DEVICE_NOT_CONNECTED));
                    if(CommonUtils.shortcutController != null)
                    {
                        // onIndexChanged(1) is the same failure value that the command-55 handler
                        // below sends.
                        CommonUtils.shortcutController.onIndexChanged(1);
                    }
                    return;
                }

                if(commandCode.equals("33"))
                {
                    CommonUtils.showErrorAlert(context.getResources().getString(R.string.STR_CAR_EDIT_ADD_VEHICLE_ERROR_DEVICE_NOT_CONNECTED));
                    return;
                }

                if(fields.size() >= 3)
                {
                    CommonUtils.serverMessage = fields.get(2);
                    CommonUtils.showErrorAlert(context.getResources().getString(R.string.STR_NO_VEHICLE_CONNECTION_INFO));
                }
                else
                {
                    showNetworkError("1F7",info.label);
                }

                if(HomeFragment.displayMode == 2)
                {
                    HomeFragment.displayMode = 1;
                }

                if(commandCode.equals("1"))
                {
                    CommonUtils.isAppInForeground = false;
                    if(fields.size() >= 4)
                    {
                        String lastCommandID = fields.get(3);
                        if(lastCommandID != null && lastCommandID.length() > 0)
                        {
                            HistoryManager.instance.markErrorByCommandId(context,lastCommandID,true);
                        }
                    }
                }
                return;
            }

            // Command 67 (serverCheckLogged): any status other than 460 logs the phone out
            // locally, signs out of Google and Facebook where signed in, and saves the settings.
            // The status is passed to the status listener in every case.
            if(commandCode.equals("67"))
            {
                try
                {
                    if(statusCode.equals("460") == false)
                    {
                        Logger.logDebug(MainActivity.LOG_TAG,"Network interpretFields() !SERVER_STATUS_CODE_LOGGED_IN_OK");
                        CommonUtils.logout(context);
                        if(CommunityLogin.isGoogleLoggedIn(context)) CommunityLogin.googleSignOut();
                        if(CommunityLogin.isFacebookLoggedIn()) CommunityLogin.facebookLogout();
                        CommonUtils.saveSettings(context);
                    }

                    if(CommonUtils.statusController != null)
                    {
                        CommonUtils.statusController.onStringReceived(statusCode);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                return;
            }

            // Command 66 (serverGetVehicles): status 300 carries the vehicles JSON in the third
            // field, and 301 means an empty account with the checksum as "crc=..." in the third
            // field. Either way an events request follows, so every vehicle reload chains into
            // serverGetEvents.
            if(commandCode.equals("66"))
            {
                if(statusCode.equals("300"))
                {
                    parseVehicles(context, fields.elementAt(2));

                    // recentlyConnected is a one-shot flag; clearing it before the success message
                    // makes the message appear only once.
                    if(CommonUtils.recentlyConnected)
                    {
                        CommonUtils.recentlyConnected = false;
                        EditCarFragment.showAddVehicleSuccess();
                    }
                }
                else if(statusCode.equals("301"))
                {
                    // With no vehicles, both lists are emptied, offlineVehiclesDirty is set and
                    // the settings are saved. A third field "crc=7A" becomes pendingToken "7A".
                    MainActivity.remoteVehicles.clear();
                    if(fields.size() > 2)
                    {
                        String field = fields.elementAt(2);
                        if(field.trim().indexOf("crc=") >= 0)
                        {
                            MainActivity.pendingToken = field.substring(4).trim();
                        }
                    }
                    CommonUtils.offlineVehiclesDirty = true;
                    MainActivity.localVehicles.clear();
                    CommonUtils.saveSettings(context);
                    try
                    {
                        if(CommonUtils.updateController != null)
                        {
                            CommonUtils.updateController.onUpdate();
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                if(instance != null)
                {
                    Logger.logDebug(MainActivity.LOG_TAG,"Network CALL serverGetEvents() after SERVER_COMMAND_GET_VEHICLES_LIST");
                    // lastCommandTime is sent as SendDate and then reset to 0, so only the first
                    // events request after it was set uses that value.
                    instance.serverGetEvents(context, CommonUtils.lastCommandTime);
                    CommonUtils.lastCommandTime = 0L;
                }
                return;
            }

            // Command 15 (serverGetEvents): only status 550 carries events. The listeners are
            // refreshed whatever the status.
            if(commandCode.equals("15"))
            {
                if(statusCode.equals("550"))
                {
                    parseEvents(context, fields.elementAt(2), info.label);
                }
                try
                {
                    if(CommonUtils.updateController != null)
                    {
                        CommonUtils.updateController.onUpdate();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                return;
            }

            // Command 16 (serverUsersGet): 600 fills the users and the user history from JSON, 601
            // and 602 empty the users list, and other statuses change nothing. The update listener
            // is told in every case.
            if(commandCode.equals("16"))
            {
                try
                {
                    if(statusCode.equals("600"))
                    {
                        parseUsers(fields.elementAt(2));
                    }
                    else if(statusCode.equals("601"))
                    {
                        UsersFragment.users.clear();
                    }
                    else if(statusCode.equals("602"))
                    {
                        UsersFragment.users.clear();
                    }

                    if(CommonUtils.updateController != null)
                    {
                        CommonUtils.updateController.onUpdate();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                return;
            }

            // Commands 17, 18 and 19 (user add, edit and delete) pass the raw status, plus the
            // optional third field for 17, to the navigation listener without interpreting them.
            if(commandCode.equals("17"))
            {
                Logger.logDebug(MainActivity.LOG_TAG,"Network interpretFields() SERVER_COMMAND_USER_ADD");
                if(CommonUtils.navigationController != null)
                {
                    String params = null;
                    if(fields.size() >= 3)
                    {
                        params = fields.elementAt(2);
                    }
                    CommonUtils.navigationController.onCodePair(statusCode,params);
                }
                return;
            }

            if(commandCode.equals("18"))
            {
                Logger.logDebug(MainActivity.LOG_TAG,"Network interpretFields() SERVER_COMMAND_USER_EDIT");
                if(CommonUtils.navigationController != null)
                {
                    CommonUtils.navigationController.onCodeCleared(statusCode);
                }
                return;
            }

            if(commandCode.equals("19"))
            {
                Logger.logDebug(MainActivity.LOG_TAG,"Network interpretFields() SERVER_COMMAND_USER_DELETE");
                if(CommonUtils.navigationController != null)
                {
                    CommonUtils.navigationController.onCodeEntered(statusCode);
                }
                return;
            }

            // Command 87 (add-vehicle captcha): a text reply with status 400 arrives here after
            // doRequest failed to decode a bitmap, and the consumer receives a null bitmap instead
            // of an image.
            if(commandCode.equals("87"))
            {
                if(statusCode.equals("400") && CommonUtils.shortcutController != null)
                {
                    CommonUtils.shortcutController.onBitmapReady(null);
                }
                return;
            }

            // Command 89 (login captcha) works the same way, through onPhotoLoaded.
            if(commandCode.equals("89"))
            {
                if(statusCode.equals("400") && CommonUtils.eventController != null)
                {
                    CommonUtils.eventController.onPhotoLoaded(null);
                }
                return;
            }

            if(commandCode.equals("77"))
            {
                if(statusCode.equals("120"))
                {
                    // nothing to do for this status
                }
                return;
            }

            // Command 78 (login verification): status 100 stores the session id from the third
            // field and sets the busy state to true. 110, 1F9, 130, 140 and 150 clear it and show
            // their message, and 150 also logs out of Facebook. Unknown statuses do nothing.
            if(commandCode.equals("78"))
            {
                if(statusCode.equals("110"))
                {
                    showToast(context.getResources().getString(R.string.STR_LOGIN_NOT_SUCCESSFULL));
                    if(CommonUtils.eventController != null)
                    {
                        CommonUtils.eventController.setBusy(false);
                    }
                }
                else if(statusCode.equals("100"))
                {
                    // The session id is stored and saved here; later requests send it as
                    // session_id.
                    parseSessionIDAndSave(fields);
                    if(CommonUtils.eventController != null)
                    {
                        CommonUtils.eventController.setBusy(true);
                    }
                }
                else if(statusCode.equals("1F9"))
                {
                    if(CommonUtils.eventController != null)
                    {
                        CommonUtils.eventController.setBusy(false);
                    }
                    showToast(context.getResources().getString(R.string.STR_LOGIN_WRONG_CAPTCHA));
                }
                else if(statusCode.equals("130"))
                {
                    if(CommonUtils.eventController != null)
                    {
                        CommonUtils.eventController.setBusy(false);
                    }
                    CommonUtils.showErrorAlert(context.getResources().getString(R.string.STR_LOGIN_ERROR_ACCOUNT_NOT_ACTIVATED));
                }
                else if(statusCode.equals("140"))
                {
                    if(CommonUtils.eventController != null)
                    {
                        CommonUtils.eventController.setBusy(false);
                    }
                    CommonUtils.showErrorAlert(context.getResources().getString(R.string.STR_LOGIN_ERROR_PHONES_LIST_FULL));
                }
                else if(statusCode.equals("150"))
                {
                    if(CommonUtils.eventController != null)
                    {
                        CommonUtils.eventController.setBusy(false);
                    }
                    CommonUtils.showErrorAlert(context.getResources().getString(R.string.STR_LOGIN_ERROR_FACEBOOK_EMAIL_ACCESS_DISABLED));
                    CommunityLogin.facebookLogout();
                }
                return;
            }

            if(commandCode.equals("98"))
            {
                if(statusCode.equals("132"))
                {
                    // nothing to do for this status
                }
                return;
            }

            // Command 99 (registration verification) passes every status to the registration
            // listener.
            if(commandCode.equals("99"))
            {
                if(CommonUtils.alarmController != null)
                {
                    CommonUtils.alarmController.receiveRegistrationResult(statusCode);
                }
                return;
            }

            // Command 22 (push-token update request) is only logged.
            if(commandCode.equals("22"))
            {
                if(statusCode.equals("210"))
                {
                    Logger.logDebug(MainActivity.LOG_TAG,"Network SERVER_STATUS_CODE_UPDATE_TOKEN_REQUEST_SUCCESS");
                }
                else
                {
                    Logger.logDebug(MainActivity.LOG_TAG,"ERROR SERVER_COMMAND_UPDATE_TOKEN_REQUEST");
                }
                return;
            }

            // Command 23 (push-token verification): 200 reports success and then reloads the
            // vehicle list. Anything else reports failure and stops.
            if(commandCode.equals("23"))
            {
                if(!statusCode.equals("200"))
                {
                    Logger.logDebug(MainActivity.LOG_TAG,"ERROR SERVER_COMMAND_UPDATE_TOKEN_VERIFY");
                    if(CommonUtils.commandController != null)
                    {
                        CommonUtils.commandController.onStatus(false);
                    }
                    return;
                }

                if(CommonUtils.commandController != null)
                {
                    CommonUtils.commandController.onStatus(true);
                }
                Logger.logDebug(MainActivity.LOG_TAG,"Network interpretFields() serverGetVehicles() after SERVER_STATUS_CODE_UPDATE_TOKEN_VERIFY_SUCCESS");
                instance.serverGetVehicles(context, 0);
                return;
            }

            // Command 79 (logout request): status 111 clears both vehicle lists and pendingCode
            // and saves. With pendingCode empty, the next parseVehicles marks the offline copy
            // dirty. Other statuses call onLoggedStateChanged(false) on the BLE listener.
            if(commandCode.equals("79"))
            {
                if(statusCode.equals("111"))
                {
                    CommonUtils.offlineVehiclesDirty = true;
                    MainActivity.remoteVehicles.clear();
                    MainActivity.localVehicles.clear();
                    MainActivity.pendingCode = "";
                    CommonUtils.saveSettings(context);
                    return;
                }

                if(CommonUtils.bleController != null)
                {
                    CommonUtils.bleController.onLoggedStateChanged(false);
                }
                return;
            }

            // Command 80 (logout verification): status 101 logs out of Facebook and locally, then
            // reports true to the BLE listener. Any other status reports false.
            if(commandCode.equals("80"))
            {
                if(statusCode.equals("101"))
                {
                    CommunityLogin.facebookLogout();
                    CommonUtils.logout(context);
                    if(CommonUtils.bleController != null)
                    {
                        CommonUtils.bleController.onLoggedStateChanged(true);
                    }
                }
                else
                {
                    if(CommonUtils.bleController != null)
                    {
                        CommonUtils.bleController.onLoggedStateChanged(false);
                    }
                }
                return;
            }

            if(commandCode.equals("2"))
            {
                if(statusCode.equals("500"))
                {
                    // nothing to do for this status
                }
                return;
            }

            // Command 3: status 450 asks the activity to check its status flag, and other statuses
            // show "status|3". Both paths return display mode 2 to mode 1.
            if(commandCode.equals("3"))
            {
                if(statusCode.equals("450"))
                {
                    if(MainActivity.instance != null)
                    {
                        MainActivity.instance.checkStatusFlag();
                    }
                }
                else
                {
                    showNetworkError(statusCode+"|"+commandCode,info.label);
                }

                if(HomeFragment.displayMode == 2)
                {
                    HomeFragment.displayMode = 1;
                }
                return;
            }

            // Command 34 (serverSetVehiclesOrder): on 340 the vehicle list is fetched again. Other
            // statuses are ignored.
            if(commandCode.equals("34"))
            {
                if(statusCode.equals("340"))
                {
                    Logger.logDebug(MainActivity.LOG_TAG,"Network interpretFields() SERVER_STATUS_CODE_SET_VEHICLES_ORDER_SUCCESS");
                    instance.serverGetVehicles(context, 0);
                }
                return;
            }

            // Command 33 (serverModifyVehicle): each known status opens its EditCarFragment
            // message, 335 needs nothing, and unknown ones show "status|33".
            if(commandCode.equals("33"))
            {
                if(statusCode.equals("330"))
                {
                    EditCarFragment.showModifyVehicleSuccess();
                }
                else if(statusCode.equals("332"))
                {
                    EditCarFragment.showNameExistMessage();
                }
                else if(statusCode.equals("333"))
                {
                    EditCarFragment.showPhoneNumberExistError();
                }
                else if(statusCode.equals("331"))
                {
                    EditCarFragment.showVehicleRemovedError();
                }
                else if(statusCode.equals("335"))
                {
                    // all parameters already set
                }
                else if(statusCode.equals("336"))
                {
                    EditCarFragment.showSetParameterFailError();
                }
                else
                {
                    showNetworkError(statusCode+"|"+commandCode,info.label);
                }
                return;
            }

            // Command 68 (serverGetVehicleToEdit): 350 and 351 pass the parsed vehicle with true
            // or false, and 352 passes null. A third field that is not valid JSON yields a null
            // vehicle. Other statuses reach no listener.
            if(commandCode.equals("68"))
            {
                if(statusCode.equals("350"))
                {
                    VehicleStatus car = parseVehicleFromJSON(context, fields.elementAt(2));
                    UserStatusCallback updateController = CommonUtils.locatorService;
                    if(updateController != null)
                    {
                        updateController.onResult(car, true, null);
                    }
                }
                else if(statusCode.equals("351"))
                {
                    VehicleStatus car = parseVehicleFromJSON(context, fields.elementAt(2));
                    UserStatusCallback updateController = CommonUtils.locatorService;
                    if(updateController != null)
                    {
                        updateController.onResult(car, false, null);
                    }
                }
                else if(statusCode.equals("352"))
                {
                    UserStatusCallback updateController = CommonUtils.locatorService;
                    if(updateController != null)
                    {
                        updateController.onResult(null, false, null);
                    }
                }
                return;
            }

            // Command 55 (serverAddVehicle): status 310 reloads the vehicle list and counts as
            // success. Each known failure status shows its message, 1F9 (wrong captcha) shows only
            // the toast below, and unknown statuses show "status|55".
            if(commandCode.equals("55"))
            {
                boolean isSuccess;
                if(statusCode.equals("310"))
                {
                    instance.serverGetVehicles(context, 0);
                    isSuccess = true;
                }
                else
                {
                    if(statusCode.equals("311"))
                    {
                        EditCarFragment.showVehicleAddedMessage();
                    }
                    else if(statusCode.equals("313"))
                    {
                        EditCarFragment.showDspinIncorrectError();
                    }
                    else if(statusCode.equals("312"))
                    {
                        EditCarFragment.showNameExistError();
                    }
                    else if(statusCode.equals("314"))
                    {
                        EditCarFragment.showPhoneNumberExistError();
                    }
                    else if(statusCode.equals("315"))
                    {
                        String text = context.getResources().getString(R.string.STR_CAR_EDIT_INCORRECT_DEVICE);
                        CommonUtils.showSuccessAlert(text);
                    }
                    else if(statusCode.equals("316"))
                    {
                        String text = context.getResources().getString(R.string.STR_CAR_EDIT_ADD_VEHICLE_ERROR_VEHICLE_EXIST_ON_OTHER_ACCOUNT);
                        CommonUtils.showSuccessAlert(text);
                    }
                    else if(statusCode.equals("317"))
                    {
                        EditCarFragment.showOtherAdminAddingError();
                    }
                    else if(!statusCode.equals("1F9"))
                    {
                        showNetworkError(statusCode+"|"+commandCode,info.label);
                    }
                    isSuccess = false;
                }

                // Kept outside the if/else chain above, which excludes 1F9 from the generic error,
                // so this toast is its only message.
                if(statusCode.equals("1F9"))
                {
                    showToast(context.getResources().getString(R.string.STR_LOGIN_WRONG_CAPTCHA));
                }

                BitmapCallback shortcutCallback = CommonUtils.shortcutController;
                if(shortcutCallback != null)
                {
                    // 0 reports success, 1 reports failure
                    shortcutCallback.onIndexChanged(isSuccess ? 0 : 1);
                }
                return;
            }

            if(commandCode.equals("56"))
            {
                return;
            }

            // Command 44 (serverDeleteVehicle): on 320, isRemovingMissingVehicles is raised before
            // the reload, so parseVehicles removes saved positions of vehicles that are no longer
            // listed. Other statuses show "status|44".
            if(commandCode.equals("44"))
            {
                if(statusCode.equals("320"))
                {
                    CommonUtils.isRemovingMissingVehicles = true;
                    instance.serverGetVehicles(context, 0);
                    UserStatusCallback updateController = CommonUtils.locatorService;
                    if(updateController != null)
                    {
                        updateController.onStatus("removeOK");
                    }
                    return;
                }

                showNetworkError(statusCode+"|"+commandCode,info.label);
                return;
            }

            // Command 69 (serverAutoupdateFirmware): success shows the on or off text that matches
            // the current wasLoggedIn. Failure inverts wasLoggedIn, refreshes the listeners and
            // shows the failure alert.
            if(commandCode.equals("69"))
            {
                String text;
                if(statusCode.equals("360"))
                {
                    if(CommonUtils.wasLoggedIn == false)
                    {
                        text = context.getResources().getString(R.string.STR_SETTINGS_AUTOUPDATE_FIRMWARE_OFF_INFO);
                    }
                    else
                    {
                        text = context.getResources().getString(R.string.STR_SETTINGS_AUTOUPDATE_FIRMWARE_ON_INFO);
                    }
                    CommonUtils.showSuccessAlert(text);
                    return;
                }

                CommonUtils.wasLoggedIn = !CommonUtils.wasLoggedIn;
                if(CommonUtils.updateController != null)
                {
                    CommonUtils.updateController.onUpdate();
                }
                text = context.getResources().getString(R.string.STR_SETTINGS_AUTOUPDATE_FIRMWARE_FAIL);
                CommonUtils.showErrorAlert(text);
                return;
            }

            // Command 70 (serverUpdateFirmware): only 361 shows a confirm dialog. Other statuses
            // are silent.
            if(commandCode.equals("70"))
            {
                if(statusCode.equals("361"))
                {
                    String text = context.getResources().getString(R.string.STR_UPDATE_FIRMWARE_SUCCESS);
                    CommonUtils.showConfirmDialog(text,false);
                }
                return;
            }

            // Command 65 (serverSetSpeedUnit): on 362 the value in
            // AccountSettingsFragment.speedUnit is copied into connectionRetryCount, the same
            // field parseVehicles fills from the "speedUnit" key.
            if(commandCode.equals("65"))
            {
                if(statusCode.equals("362"))
                {
                    CommonUtils.connectionRetryCount = AccountSettingsFragment.speedUnit;
                }
                return;
            }

            // Command 14 (serverGetRouteHistory): status 240 parses the third field into
            // RouteHistory, and 241 reports a time period that is too long.
            if(commandCode.equals("14"))
            {
                if(statusCode.equals("240"))
                {
                    // A success reply without a data field returns silently.
                    if(fields.size() < 3) return;
                    RouteHistory.parseRouteHistory(fields.get(2));

                    // The map opens when either list is null or non-empty. The no-tracks alert
                    // appears only when both lists exist and are empty.
                    if(RouteHistory.routesPerDay == null || RouteHistory.routesPerDay.size() != 0 ||
                            RouteHistory.parkings == null || RouteHistory.parkings.size() != 0)
                    {
                        // --- SHOW ROUTE HISTORY ---
                        Navigator.openMap(MainActivity.instance, false, 4, true);
                        return;
                    }

                    // --- NO TRACKS AND NO PARKINGS ---
                    String noTracksText = context.getResources().getString(R.string.STR_GET_ROUTE_HISTORY_NO_TRACKS);
                    CommonUtils.showSuccessAlert(noTracksText);
                    return;
                }

                if(statusCode.equals("241"))
                {
                    String questText = context.getResources().getString(R.string.STR_ROUTE_HISTORY_ERROR_TIME_PERIOD_TOO_BIG);
                    CommonUtils.showSuccessAlert(questText);
                    return;
                }

                showNetworkError(statusCode+"|"+commandCode,info.label);
                return;
            }

            // Fallback for every status and command pair not handled above, shown as
            // "status|command", e.g. "999|42".
            showNetworkError(statusCode+"|"+commandCode,info.label);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG,"Network interpretFields() Exception:"+e.toString());
        }
    }

    /**
     * Records a BLE change (history event 1021) with the device name as its info, makes it the
     * home display's current result and raises a notification titled with the vehicle name.
     * strUserName is only logged.
     */
    void parseBLEChanged(final Context context, final String strDeviceName, final String strCarName, final String strUserName, final String strDate, final String strTime, final String strDeviceID, final long eventTime)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"Network parseBLEChanged():"+strDeviceName);
        try
        {
            int eventID = 1021;

            Logger.logDebug(MainActivity.LOG_TAG,"Network parseBLEChanged eventID:"+eventID);
            Logger.logDebug(MainActivity.LOG_TAG,"Network parseBLEChanged vehicleName:"+strCarName);
            Logger.logDebug(MainActivity.LOG_TAG,"Network parseBLEChanged dateLocal,time:"+strDate+","+strTime);
            Logger.logDebug(MainActivity.LOG_TAG,"Network parseBLEChanged deviceID:"+strDeviceID);
            Logger.logDebug(MainActivity.LOG_TAG,"Network parseBLEChanged userName:"+strUserName);

            // --- ADD BLE CHANGED TO HISTORY ---
            int commandID = HistoryManager.instance.addOrUpdateItem(context, eventID, -1, strDeviceName, strCarName, strDate, strTime, false, null, false,false,strDeviceID,eventTime);

            // Switches the home display to mode 3, with lastCommandResult set to the history id
            // just returned.
            HomeFragment.displayMode = 3;
            HomeFragment.lastCommandResult = commandID;

            String content = HistoryManager.instance.getEventTitle(context, eventID);
            CommonUtils.showNotification(context,strCarName,content,false,CommonUtils.useVibrations,true,strDeviceID,commandID);
        }
        catch(Exception e)
        {
            e.printStackTrace();

            Logger.logDebug(MainActivity.LOG_TAG,"Network parseBLEChanged() EXCEPTION:"+e.toString());
        }
    }

    /**
     * Records a connection-lost event (history 1019), notifies, plays a spoken or plain alert,
     * refreshes the history display and reloads the vehicle list.
     */
    void parseConnectionLostAlert(final Context context, final String s_Connection, final String strCarName, final String strDate, String s_Time, String strDeviceID, final long eventTime)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"Network parseConnectionLostAlert() connectionLost:"+s_Connection);
        try
        {
            // ----- HISTORY -----
            int eventID = 1019;

            // --- ADD CONNECTION LOST TO HISTORY ---
            int commandID = HistoryManager.instance.addOrUpdateItem(context, eventID, -1, s_Connection, strCarName, strDate, s_Time, false, null, false,false,strDeviceID,eventTime);

            String content = HistoryManager.instance.getEventTitle(context, eventID);
            Logger.logDebug(MainActivity.LOG_TAG,"Network parseConnectionLostAlert() eventName:"+content);

            CommonUtils.showNotification(context,strCarName,content,false,CommonUtils.useVibrations,true,strDeviceID,commandID);
            // debugTtsEnabled selects the spoken alert with the vehicle name; otherwise the plain
            // connection-lost sound plays.
            if(CommonUtils.debugTtsEnabled) CommonUtils.playTtsConnectionLost(context,strCarName); else CommonUtils.playConnectionLost(context);

            // --- REFRESH HISTORY IN UI ---
            MainActivity.showOnDisplayEvent(context, true, commandID);

            // --- REFRESH VEHICLE LIST ---
            instance.serverGetVehicles(MainActivity.instance, 0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG,"Network parseConnectionLostAlert() Exception:"+e.toString());
        }
    }

    /**
     * Maps device-change codes to history events: "10" to 200, "13" to 201, "12" to 203 and "11"
     * to 202; other codes are only logged. A matched event is recorded and shown as an alert and a
     * notification, and event 200 also refreshes the BLE state of the active vehicle.
     */
    void parseDeviceChanged(final Context context, final String eventCode, final String strCarName, final String strUserName, final String strDate, final String strTime, String strDeviceID, final long eventTime)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"Network parseDeviceChanged():"+eventCode);
        try
        {
            int eventID = -1;
            // compareTo is exact, so " 10" or "010" do not match.
            if(eventCode.compareTo("10") == 0)
            {
                eventID = 200;
            }
            else if(eventCode.compareTo("13") == 0)
            {
                eventID = 201;
            }
            else if(eventCode.compareTo("12") == 0)
            {
                eventID = 203;
            }
            else if(eventCode.compareTo("11") == 0)
            {
                eventID = 202;
            }

            if(eventID > 0)
            {
                String title = CommonUtils.getVehicleEventText(context, eventCode);

                Logger.logDebug(MainActivity.LOG_TAG,"Network parseDeviceChanged eventID:"+eventID);
                Logger.logDebug(MainActivity.LOG_TAG,"Network parseDeviceChanged vehicleName:"+strCarName);
                Logger.logDebug(MainActivity.LOG_TAG,"Network parseDeviceChanged dateLocal,time:"+strDate+","+strTime);
                Logger.logDebug(MainActivity.LOG_TAG,"Network parseDeviceChanged deviceID:"+strDeviceID);
                Logger.logDebug(MainActivity.LOG_TAG,"Network parseDeviceChanged userName:"+strUserName);

                // Only event 201 stores the user name as its history info; the others store an
                // empty string.
                String info = "";
                if(eventID == 201)
                {
                    info = strUserName;
                }

                // ----- HISTORY -----
                int commandID = HistoryManager.instance.addOrUpdateItem(context, eventID, -1, info, strCarName, strDate, strTime, true, null, false,false,strDeviceID,eventTime);

                if(HomeFragment.displayMode == 3)
                {
                    HomeFragment.displayMode = 1;
                }

                // The template may contain "#car_name" and "#user_name", and null values are
                // replaced by "". "#car_name moved" with car "Van" becomes "Van moved".
                if(title != null)
                {
                    title = title.replace("#car_name",strCarName == null ? "" : strCarName);
                    title = title.replace("#user_name",strUserName == null ? "" : strUserName);

                    Logger.logDebug(MainActivity.LOG_TAG,"parseDeviceChanged message:"+title);

                    // An empty title raises no global alert, but the notification below still
                    // runs.
                    if(title.length() > 0)
                    {
                        CommonUtils.showGlobalInformationAlert(title,eventCode);
                    }
                }

                CommonUtils.showNotification(context,strCarName,title,false,CommonUtils.useVibrations,true,strDeviceID,commandID);

                if(eventID == 200)
                {
                    // The state is refreshed only when a BLE vehicle is active, and for the active
                    // vehicle id rather than strDeviceID.
                    if(BleController.hasActiveVehicle(context) == true)
                    {
                        BleController.updateBLEStateForVehicleID(context, CommonUtils.activeVehicleId, true);
                    }
                }
            }
            else
            {
                Logger.logDebug(MainActivity.LOG_TAG,"parseDeviceChanged eventID <=0 ... !!!");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG,"Network parseDeviceChanged() EXCEPTION:"+e.toString());
        }
    }

    /**
     * Parses {"events":[...]} from an events reply and sends each event to a handler chosen by the
     * first of its keys that is present. Notifications raised by the handlers are held in
     * pendingNotifications while the loop runs and shown together afterwards. The update listener
     * is called even when parsing fails.
     */
    void parseEvents(final Context context, final String jsonEvents, final String commandCode)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"Network parseEvents() jsonEvents:"+jsonEvents);

        try
        {
            JSONObject object = new JSONObject(jsonEvents);
            // getJSONArray throws when "events" is missing, so such a reply goes straight to the
            // catch and then to the final update.
            JSONArray eventsArray = object.getJSONArray("events");
            Logger.logDebug(MainActivity.LOG_TAG,"Network parseEvents() JSONArray eventsArray.length():"+eventsArray.length());

            if(eventsArray.length() > 0)
            {
                // Raised before the loop and lowered after it. pendingNotifications, cleared below
                // and read after the loop, holds what is shown at the end.
                CommonUtils.disableNotifications = true;
                // Restarts at 0 and is overwritten with each event's time, so after the loop it
                // holds the time of the last event.
                CommonUtils.lastNotificationTime = 0L;

                if(CommonUtils.pendingNotifications == null)
                {
                    CommonUtils.pendingNotifications = new HashMap<>();
                }

                CommonUtils.pendingNotifications.clear();
                // index of the last event that raised an alarm
                int wasAlarmIndex = -1;
                for(int index = 0; index < eventsArray.length(); index++)
                {
                    JSONObject event = eventsArray.getJSONObject(index);

                    String eventCode;
                    // Every key is optional: getString throws JSONException for an absent key, and
                    // each catch turns that into null. Numeric values come back as their string
                    // form.
                    try
                    {
                        eventCode = event.getString("eventCode");
                    }
                    catch(Exception e2)
                    {
                        eventCode = null;
                    }

                    String strDeviceID;
                    try
                    {
                        strDeviceID = event.getString("deviceID");
                    }
                    catch(Exception e2)
                    {
                        strDeviceID = null;
                    }

                    String strCarName;
                    try
                    {
                        strCarName = event.getString("deviceName");
                    }
                    catch(Exception e2)
                    {
                        strCarName = null;
                    }

                    String strTime;
                    try
                    {
                        strTime = event.getString("SendDate");
                    }
                    catch(Exception e2)
                    {
                        strTime = null;
                    }

                    String strSMS;
                    try
                    {
                        strSMS = event.getString("sms");
                    }
                    catch(Exception e2)
                    {
                        strSMS = null;
                    }

                    String strCommandID;
                    try
                    {
                        strCommandID = event.getString("commandID");
                    }
                    catch(Exception e2)
                    {
                        strCommandID = null;
                    }

                    String strMessage;
                    try
                    {
                        strMessage = event.getString("message");
                    }
                    catch(Exception e2)
                    {
                        strMessage = null;
                    }

                    String strSpeedActual;
                    try
                    {
                        strSpeedActual = event.getString("speedActual");
                    }
                    catch(Exception e2)
                    {
                        strSpeedActual = null;
                    }

                    String strSpeedLimit;
                    try
                    {
                        strSpeedLimit = event.getString("speedLimit");
                    }
                    catch(Exception e2)
                    {
                        strSpeedLimit = null;
                    }

                    String strGeoLat;
                    try
                    {
                        strGeoLat = event.getString("geoLat");
                    }
                    catch(Exception e2)
                    {
                        strGeoLat = null;
                    }

                    String strGeoLng;
                    try
                    {
                        strGeoLng = event.getString("geoLng");
                    }
                    catch(Exception e2)
                    {
                        strGeoLng = null;
                    }

                    String strGeoZone;
                    try
                    {
                        strGeoZone = event.getString("geoZone");
                    }
                    catch(Exception e2)
                    {
                        strGeoZone = null;
                    }

                    String strGeoColor;
                    try
                    {
                        strGeoColor = event.getString("geoColor");
                    }
                    catch(Exception e2)
                    {
                        strGeoColor = null;
                    }

                    String strDaysLeft;
                    try
                    {
                        strDaysLeft = event.getString("daysLeft");
                    }
                    catch(Exception e2)
                    {
                        strDaysLeft = null;
                    }

                    String strDaysLeftDistributor;
                    try
                    {
                        strDaysLeftDistributor = event.getString("daysLeftDistributor");
                    }
                    catch(Exception e2)
                    {
                        strDaysLeftDistributor = null;
                    }

                    String strSubscriptionRenew;
                    try
                    {
                        strSubscriptionRenew = event.getString("subscriptionRenew");
                    }
                    catch(Exception e2)
                    {
                        strSubscriptionRenew = null;
                    }

                    String strSpeedLat;
                    try
                    {
                        strSpeedLat = event.getString("speedLat");
                    }
                    catch(Exception e2)
                    {
                        strSpeedLat = null;
                    }

                    String strSpeedLng;
                    try
                    {
                        strSpeedLng = event.getString("speedLng");
                    }
                    catch(Exception e2)
                    {
                        strSpeedLng = null;
                    }

                    String strConnectionLost;
                    try
                    {
                        strConnectionLost = event.getString("connectionLost");
                    }
                    catch(Exception e2)
                    {
                        strConnectionLost = null;
                    }

                    String strDeviceChanged;
                    try
                    {
                        strDeviceChanged = event.getString("deviceChanged");
                    }
                    catch(Exception e2)
                    {
                        strDeviceChanged = null;
                    }

                    String strUserName;
                    try
                    {
                        strUserName = event.getString("userName");
                    }
                    catch(Exception e2)
                    {
                        strUserName = null;
                    }

                    String strBLEChanged;
                    try
                    {
                        strBLEChanged = event.getString("bleChanges");
                    }
                    catch(Exception e2)
                    {
                        strBLEChanged = null;
                    }

                    Logger.logDebug(MainActivity.LOG_TAG,"Network parseEvents() eventCode:"+eventCode);
                    Logger.logDebug(MainActivity.LOG_TAG,"Network parseEvents() deviceID:"+strDeviceID);
                    Logger.logDebug(MainActivity.LOG_TAG,"Network parseEvents() deviceName:"+strCarName);
                    Logger.logDebug(MainActivity.LOG_TAG,"Network parseEvents() sendDate:"+strTime);
                    Logger.logDebug(MainActivity.LOG_TAG,"Network parseEvents() sms:"+strSMS);
                    Logger.logDebug(MainActivity.LOG_TAG,"Network parseEvents() commandID:"+strCommandID);
                    Logger.logDebug(MainActivity.LOG_TAG,"Network parseEvents() message:"+strMessage);
                    Logger.logDebug(MainActivity.LOG_TAG,"Network parseEvents() speedActual:"+strSpeedActual);
                    Logger.logDebug(MainActivity.LOG_TAG,"Network parseEvents() speedLimit:"+strSpeedLimit);
                    Logger.logDebug(MainActivity.LOG_TAG,"Network parseEvents() geoLat, geoLng:"+strGeoLat+", "+strGeoLng);
                    Logger.logDebug(MainActivity.LOG_TAG,"Network parseEvents() geoZone:"+strGeoZone);
                    Logger.logDebug(MainActivity.LOG_TAG,"Network parseEvents() geoColor:"+strGeoColor);
                    Logger.logDebug(MainActivity.LOG_TAG,"Network parseEvents() daysLeft:"+strDaysLeft);
                    Logger.logDebug(MainActivity.LOG_TAG,"Network parseEvents() daysLeftDistributor:"+strDaysLeftDistributor);
                    Logger.logDebug(MainActivity.LOG_TAG,"Network parseEvents() subscriptionRenew:"+strSubscriptionRenew);
                    Logger.logDebug(MainActivity.LOG_TAG,"Network parseEvents() speedLat:"+strSpeedLat);
                    Logger.logDebug(MainActivity.LOG_TAG,"Network parseEvents() speedLng:"+strSpeedLng);
                    Logger.logDebug(MainActivity.LOG_TAG,"Network parseEvents() deviceChanged:"+strDeviceChanged+"   userName:"+strUserName);
                    Logger.logDebug(MainActivity.LOG_TAG,"Network parseEvents() bleChanged:"+strBLEChanged);

                    // SendDate is in seconds and is converted to milliseconds, so "120" becomes
                    // 120000. A missing or non-numeric value keeps the current time.
                    long eventTime = System.currentTimeMillis();
                    try
                    {
                        eventTime = Long.parseLong(strTime) * 1000L;
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }

                    CommonUtils.lastNotificationTime = eventTime;

                    // Handlers receive formatted date and time strings plus the millisecond time;
                    // the raw SendDate string is not passed on.
                    String strDate = CommonUtils.formatDate(eventTime);
                    String strTime2 = CommonUtils.formatTime(eventTime);

                    // The order of this chain decides the handler when an event has several keys:
                    // sms, connectionLost, daysLeft, daysLeftDistributor, subscriptionRenew, speed
                    // limit with coordinates, geofence coordinates, message, deviceChanged,
                    // bleChanges, and finally eventCode. An event with none of these keys is
                    // skipped.
                    if(strSMS != null)
                    {
                        // SMS events pass no device id, and display mode 3 is returned to mode 1
                        // after them.
                        parseSMS(context, strSMS, strCarName, strDate, strTime2, eventTime);
                        if(HomeFragment.displayMode == 3)
                        {
                            HomeFragment.displayMode = 1;
                        }
                    }
                    else if(strConnectionLost != null)
                    {
                        parseConnectionLostAlert(context,strConnectionLost,strCarName,strDate,strTime2,strDeviceID,eventTime);
                    }
                    else if(strDaysLeft != null)
                    {
                        parseSubscriptionAlert(context,strDaysLeft,strCarName,strDate,strTime2,strDeviceID,eventTime);
                    }
                    else if(strDaysLeftDistributor != null)
                    {
                        parseSubscriptionAlertDistributor(context,strDaysLeftDistributor,strCarName,strDate,strTime2,strDeviceID,eventTime);
                    }
                    else if(strSubscriptionRenew != null)
                    {
                        parseSubscriptionRenewAlert(context,strSubscriptionRenew,strCarName,strDate,strTime2,strDeviceID,eventTime);
                    }
                    else if((strSpeedLimit != null) && (strSpeedLat != null) && (strSpeedLng != null))
                    {
                        parseSpeedLimit(context,strSpeedActual,strSpeedLimit,strSpeedLat,strSpeedLng,strCarName,strDate,strTime2,strDeviceID,eventTime);
                    }
                    else if((strGeoLat != null) && (strGeoLng != null))
                    {
                        parseGeofenceAlert(context,strGeoLat,strGeoLng,strGeoZone,strGeoColor,strCarName,strDate,strTime2,strDeviceID,eventTime);
                    }
                    else if(strMessage != null)
                    {
                        parseMessage(context,strMessage,strCarName,strDate,strTime2,strDeviceID,eventTime);
                    }
                    else if(strDeviceChanged != null)
                    {
                        parseDeviceChanged(context,strDeviceChanged,strCarName,strUserName,strDate,strTime2,strDeviceID,eventTime);
                    }
                    else if(strBLEChanged != null)
                    {
                        parseBLEChanged(context,strBLEChanged,strCarName,strUserName,strDate,strTime2,strDeviceID,eventTime);
                    }
                    else if(eventCode != null)
                    {
                        // Plain command or alarm codes go to ResponseParser. flagAlarm is checked
                        // right after each call, and the latest index for which it was true is
                        // kept.
                        ResponseParser.parseResponse(context, eventCode, 0, false,
                                strCarName, strDate, strTime2, strCommandID, true, strDeviceID, eventTime, commandCode);
                        if(ResponseParser.flagAlarm == true)
                        {
                            wasAlarmIndex = index;
                        }
                    }
                }

                // --- INFORM ABOUT AN ALARM THAT IS NOT THE LAST EVENT ---
                if((wasAlarmIndex >= 0) && (wasAlarmIndex < (eventsArray.length() - 1)) && MainActivity.instance != null)
                {
                    // With 5 events and an alarm at index 2, 2 < 4 holds and the user is told to
                    // check the history. An alarm at index 4, the last event, gives no extra
                    // alert.
                    CommonUtils.showSuccessAlert(MainActivity.instance.getResources().getString(R.string.STR_WAS_ALARM_CHECK_HISTORY));
                }

                // Lowered before the queued notifications are shown again through showNotification
                // below.
                CommonUtils.disableNotifications = false;
                if(CommonUtils.pendingNotifications != null && CommonUtils.pendingNotifications.size() > 0)
                {
                    // HashMap values come out in no defined order, so the queued notifications
                    // need not appear in event order.
                    Object[] objects = CommonUtils.pendingNotifications.values().toArray();
                    if(objects != null && objects.length > 0)
                    {
                        for(int index = 0; index < objects.length; index++)
                        {
                            PendingNotification notification = (PendingNotification)objects[index];
                            Logger.logDebug(MainActivity.LOG_TAG,"Network parseEvents() try show notification");
                            CommonUtils.showNotification(context, notification.carName, notification.content, notification.isOngoing, notification.useVibrations, notification.isCommandConfirmation, notification.deviceId, notification.commandId);
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();

            Logger.logDebug(MainActivity.LOG_TAG,"PARSE EVENTS Exception -----------------------------");
        }

        // Runs after both success and failure, so the UI refreshes after every events reply.
        try
        {
            if(CommonUtils.updateController != null)
            {
                CommonUtils.updateController.onUpdate();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Splits a reply at "|" into fields. Empty fields between separators are kept and a trailing
     * empty one is dropped: "A||B" gives "A", "", "B", and "A|B|" gives "A", "B". At most 65
     * fields are returned and the rest is discarded. A null reply throws inside the try and yields
     * an empty vector.
     */
    Vector<String> parseFields(String response)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"Network parseFields()");

        Vector<String> fields = new Vector<String>();
        fields.clear();

        int counter = 0;
        try
        {
            // Each pass takes the text before the first "|" and continues with the text after it.
            while(true)
            {
                int lastIndex = response.indexOf("|");
                if(lastIndex < 0)
                {
                    // With no separator left, the remaining text is the final field, added only
                    // when it is non-empty.
                    if(response.length() > 0)
                    {
                        fields.add(response);
                    }
                    return fields;
                }

                fields.add(response.substring(0, lastIndex));
                lastIndex++;
                response = response.substring(lastIndex);

                if(response.length() <= 0)
                {
                    return fields;
                }

                // counter is checked after the field is added and before it is raised, so the
                // method returns right after the 65th field and drops the remaining text.
                if(counter >= 64)
                {
                    return fields;
                }
                counter++;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return fields;
    }

    /**
     * Records a geofence event (history 1014) with info "lat;lng;color;zone", notifies, and
     * refreshes the history display with the false flag. Latitude "1.5", longitude "2.5", no zone
     * and no colour give "1.5;2.5;0000FF;", keeping the trailing separator.
     */
    void parseGeofenceAlert(final Context context, final String strLat, final String strLng, String strGeoZone, String strGeoColor, final String strCarName, final String strDate, final String strTime, final String strDeviceID, final long eventTime)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"Network parseGeofenceAlert():"+strLat+", "+strLng);
        Logger.logDebug(MainActivity.LOG_TAG,"Network parseGeofenceAlert() geoZone:"+strGeoZone);

        if(strGeoColor == null)
        {
            // Default colour string, used when the event carries none.
            strGeoColor = "0000FF";
        }

        try
        {
            // ----- HISTORY -----
            int eventID = 1014;
            String info = strLat+";"+strLng+";"+strGeoColor+";";
            if(strGeoZone != null)
            {
                info += strGeoZone;
            }
            int commandID = HistoryManager.instance.addOrUpdateItem(context, eventID, -1, info, strCarName, strDate, strTime, false, null, false,false,strDeviceID,eventTime);

            String content = HistoryManager.instance.getEventTitle(context, eventID);
            Logger.logDebug(MainActivity.LOG_TAG,"Network parseGeofenceAlert() eventName:"+content);

            CommonUtils.showNotification(context,strCarName,content,false,CommonUtils.useVibrations,true,strDeviceID,commandID);
            // The spoken alert runs only in debug TTS mode; otherwise no sound is played here.
            if(CommonUtils.debugTtsEnabled) CommonUtils.playTtsGeofenceAlert(context,strCarName);

            // --- REFRESH HISTORY IN UI ---
            MainActivity.showOnDisplayEvent(context, false, commandID);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Records a free-text server message (history 1018) with the text as its info, notifies, and
     * refreshes the history display with the true flag, as the connection-lost alert does.
     */
    void parseMessage(final Context context, final String strMessage, final String strCarName, final String strDate, final String strTime, final String strDeviceID, final long eventTime)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"Network parseMessage():"+strMessage);
        try
        {
            Logger.logDebug(MainActivity.LOG_TAG,"Network parseMessage() message:"+strMessage);

            // ----- HISTORY -----
            int eventID = 1018;
            int commandID = HistoryManager.instance.addOrUpdateItem(context, eventID, -1, strMessage, strCarName, strDate, strTime, false, null, false,false,strDeviceID,eventTime);

            String content = HistoryManager.instance.getEventTitle(context, eventID);
            Logger.logDebug(MainActivity.LOG_TAG,"Network parseMessage() eventName:"+content);

            CommonUtils.showNotification(context,strCarName,content,false,CommonUtils.useVibrations,true,strDeviceID,commandID);

            // --- REFRESH HISTORY IN UI ---
            MainActivity.showOnDisplayEvent(context, true, commandID);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG,"Network parseMessage() Exception:"+e.toString());
        }
    }

    /**
     * Hands a reply to the main thread and dispatches it there by format. "&&" followed by text
     * goes through parseFields to interpretFields; anything else goes to ResponseParser with a
     * "##" prefix. Returns before the reply is handled.
     */
    void parseResponse(final Context context, final String response, final String strCommandSentToServer, final String strCommandID, final String strDeviceID, final ConnectionInfo info)
    {
        try
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // "&&300|66|{...}" is split without its prefix into "300", "66" and
                        // "{...}". The bare "&&" fails the length test and reaches ResponseParser
                        // as "##&&".
                        if(response.indexOf("&&") == 0 && response.length() > 2)
                        {
                            Vector<String> fields = parseFields(response.substring(2));
                            if(fields != null && fields.size() > 0)
                            {
                                interpretFields(context, fields,strCommandID,info);
                            }
                        }
                        else
                        {
                            Vector<String> fields = parseFields(response);

                            String internalCommandID = null;
                            // In this format the second field is the command id, which the pending
                            // check below uses.
                            if(fields != null && fields.size() > 1)
                            {
                                internalCommandID = fields.get(1);
                            }
                            Logger.logDebug(MainActivity.LOG_TAG,"Network parseResponse commandID:"+internalCommandID);

                            // strCommandSentToServer carries the active vehicle id captured in
                            // doRequest. The current date, time and millisecond clock are passed
                            // as the event time.
                            String status = ResponseParser.parseResponse(context, "##"+response, 0, false, strCommandSentToServer, CommonUtils.getCurrentDate(),
                                CommonUtils.getCurrentTime(), internalCommandID, true, strDeviceID, CommonUtils.getCurrentTimeMillis(), info.label);

                            Logger.logDebug(MainActivity.LOG_TAG,"Network parseResponse() status:'"+status+"'   commandID:"+strCommandID);
                            if(status != null && status != null)
                            {
                                status.length();
                            }

                            if(CommonUtils.updateController != null)
                            {
                                CommonUtils.updateController.onUpdate();
                            }

                            // When the command is still pending after parsing, the home fragment
                            // is updated as well as the general listener.
                            if(HistoryManager.instance.isCommandPending(internalCommandID))
                            {
                                HomeFragment.instance.onUpdate();
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Decodes a Base64 SMS body as UTF-8 and records it as history event 1010 with an empty device
     * id. Unlike the other event handlers it raises no notification, and its title is only logged.
     * Invalid Base64 throws, and the event is dropped.
     */
    void parseSMS(final Context context, final String sms, final String carName, final String date, final String time, final long eventTime)
    {
        try
        {
            byte[] data = Base64.decode(sms, Base64.DEFAULT);
            String text = new String(data, "UTF-8");

            Logger.logDebug(MainActivity.LOG_TAG,"Network parseSMS() text:"+text);

            // ----- HISTORY -----
            int eventID = 1010;
            HistoryManager.instance.addOrUpdateItem(context, eventID, -1, text, carName, date, time, false, null, false,false,"",eventTime);

            String content = HistoryManager.instance.getEventTitle(context, eventID);
            Logger.logDebug(MainActivity.LOG_TAG,"Network parseSMS() eventName:"+content);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores the session id from the third field and saves the settings. A reply with fewer than
     * three fields throws, is logged, and leaves the old session id in place.
     */
    void parseSessionIDAndSave(final Vector<String> fields)
    {
        try
        {
            String sessionID = fields.get(2);
            Logger.logDebug(MainActivity.LOG_TAG,"Network parseSessionIDAndSave() session ID:"+sessionID);

            if(sessionID != null)
            {
                CommonUtils.sessionId = sessionID;
                CommonUtils.saveSettings(MainActivity.instance);
            }
        }
        catch(Exception e)
        {
            Logger.logDebug(MainActivity.LOG_TAG,"Network parseSessionIDAndSave() EXCEPTION:"+e.toString());
        }
    }

    /**
     * Records a speed-limit event (history 1013) and notifies; it speaks only in debug TTS mode.
     */
    void parseSpeedLimit(final Context context, final String s_SpeedActual, final String s_SpeedLimit, final String strLat, final String strLng, final String strCarName, final String strDate, final String strTime, final String strDeviceID, final long eventTime)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"Network parseSpeedLimit() speedLimit:"+s_SpeedLimit);
        Logger.logDebug(MainActivity.LOG_TAG,"Network parseSpeedLimit() speedActual:"+s_SpeedActual);
        Logger.logDebug(MainActivity.LOG_TAG,"Network parseSpeedLimit() speedLat, speedLng:"+strLat+", "+strLng);

        // info = speedLimit;speedActual;lat;lng
        String info = s_SpeedLimit+";"+s_SpeedActual+";"+strLat+";"+strLng;

        try
        {
            // ----- HISTORY -----
            int eventID = 1013;
            int commandID = HistoryManager.instance.addOrUpdateItem(context, eventID, -1, info, strCarName, strDate, strTime, false, null, false,false,strDeviceID,eventTime);

            String content = HistoryManager.instance.getEventTitle(context, eventID);
            Logger.logDebug(MainActivity.LOG_TAG,"Network parseSpeedLimit() eventName:"+content);

            CommonUtils.showNotification(context,strCarName,content,false,CommonUtils.useVibrations,true,strDeviceID,commandID);
            if(CommonUtils.debugTtsEnabled) CommonUtils.playTtsSpeedLimit(context,strCarName);

            // --- REFRESH HISTORY IN UI ---
            MainActivity.showOnDisplayEvent(context, false, commandID);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Turns a days-left value into a subscription history event, a notification and a vehicle
     * reload. The trimmed value is parsed as an integer, and unparseable text counts as -1. Below
     * 0 uses event 1016 with the fixed expire-soon text, 0 uses event 1016 with its history title,
     * and above 0 uses event 1015 with the days-left text; " 7 " gives 7 and event 1015. The
     * untrimmed string is stored as the history info.
     */
    void parseSubscriptionAlert(final Context context, final String subscriptionDaysLeft, final String strCarName, final String strDate, final String strTime, final String strDeviceID, final long eventTime)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"Network parseSubscriptionAlert() strDaysLeft:"+subscriptionDaysLeft);
        try
        {
            int daysLeftInt;
            try
            {
                String strDaysLeftTrim = subscriptionDaysLeft.trim();
                daysLeftInt = Integer.parseInt(strDaysLeftTrim);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                Logger.logDebug(MainActivity.LOG_TAG,"Network parseSubscriptionAlert() Exception 1:"+e.toString());
                daysLeftInt = -1;
            }

            // ----- HISTORY -----
            String title = "";
            int commandID = 0;
            if(daysLeftInt < 0)
            {
                // A null context gives an empty title here.
                title = context != null ? context.getResources().getString(R.string.STR_HISTORY_PUSH_SUBSCRIPTION_EXPIRE_SOON) : "";
                commandID = HistoryManager.instance.addOrUpdateItem(context, 1016, -1, subscriptionDaysLeft, strCarName, strDate, strTime, false, null, false,false,strDeviceID,eventTime);
            }
            else if(daysLeftInt == 0)
            {
                title = HistoryManager.instance.getEventTitle(context, 1016);
                commandID = HistoryManager.instance.addOrUpdateItem(context, 1016, -1, subscriptionDaysLeft, strCarName, strDate, strTime, false, null, false,false,strDeviceID,eventTime);
            }
            else
            {
                title = CommonUtils.getSubscriptionExpireSoonNotificationInfo(context, daysLeftInt);
                commandID = HistoryManager.instance.addOrUpdateItem(context, 1015, -1, subscriptionDaysLeft, strCarName, strDate, strTime, false, null, false,false,strDeviceID,eventTime);
            }

            Logger.logDebug(MainActivity.LOG_TAG,"Network parseSubscriptionAlert() eventName:"+title);

            CommonUtils.showNotification(context,strCarName,title,false,CommonUtils.useVibrations,true,strDeviceID,commandID);

            // --- REFRESH HISTORY IN UI ---
            MainActivity.showOnDisplayEvent(context, false, commandID);

            // --- REFRESH VEHICLES ---
            instance.serverGetVehicles(MainActivity.instance, 0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG,"Network parseSubscriptionAlert() Exception 2:"+e.toString());
        }
    }

    /**
     * Same flow for the distributor's subscription, with event 1023 for zero, negative or
     * unparseable values and event 1022 for days left.
     */
    void parseSubscriptionAlertDistributor(final Context context, final String subscriptionDaysLeft, final String strCarName, final String strDate, final String strTime, final String strDeviceID, final long eventTime)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"Network parseSubscriptionAlert() strDaysLeft:"+subscriptionDaysLeft);
        try
        {
            int daysLeftInt;
            try
            {
                String strDaysLeftTrim = subscriptionDaysLeft.trim();
                daysLeftInt = Integer.parseInt(strDaysLeftTrim);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                Logger.logDebug(MainActivity.LOG_TAG,"Network parseSubscriptionAlertDistributor() Exception 1:"+e.toString());
                daysLeftInt = -1;
            }

            // ----- HISTORY -----
            String title = "";
            int commandID = 0;
            if(daysLeftInt < 0)
            {
                title = context != null ? context.getResources().getString(R.string.STR_HISTORY_PUSH_SUBSCRIPTION_EXPIRE_SOON) : "";
                commandID = HistoryManager.instance.addOrUpdateItem(context, 1023, -1, subscriptionDaysLeft, strCarName, strDate, strTime, false, null, false,false,strDeviceID,eventTime);
            }
            else if(daysLeftInt == 0)
            {
                title = HistoryManager.instance.getEventTitle(context, 1023);
                commandID = HistoryManager.instance.addOrUpdateItem(context, 1023, -1, subscriptionDaysLeft, strCarName, strDate, strTime, false, null, false,false,strDeviceID,eventTime);
            }
            else
            {
                title = CommonUtils.getSubscriptionExpireSoonNotificationInfo(context, daysLeftInt);
                commandID = HistoryManager.instance.addOrUpdateItem(context, 1022, -1, subscriptionDaysLeft, strCarName, strDate, strTime, false, null, false,false,strDeviceID,eventTime);
            }

            Logger.logDebug(MainActivity.LOG_TAG,"Network parseSubscriptionAlertDistributor() eventName:"+title);

            CommonUtils.showNotification(context,strCarName,title,false,CommonUtils.useVibrations,true,strDeviceID,commandID);

            // --- REFRESH HISTORY IN UI ---
            MainActivity.showOnDisplayEvent(context, false, commandID);

            // --- REFRESH VEHICLES ---
            instance.serverGetVehicles(MainActivity.instance, 0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG,"Network parseSubscriptionAlertDistributor() Exception 2:"+e.toString());
        }
    }

    /**
     * Records a subscription renewal (history 1017) with the received value as its info. It
     * notifies with the renewed text (empty when context is null), refreshes the history display
     * and reloads the vehicles.
     */
    void parseSubscriptionRenewAlert(final Context context, final String subscriptionExpiredDate, final String strCarName, final String strDate, final String strTime, final String strDeviceID, final long eventTime)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"Network parseSubscriptionRenewAlert() strExpiredDate:"+subscriptionExpiredDate);
        try
        {
            int eventID = 1017;

            String content = "";

            if(context != null)
            {
                content = context.getResources().getString(R.string.STR_HISTORY_PUSH_SUBSCRIPTION_RENEWED);
            }
            Logger.logDebug(MainActivity.LOG_TAG,"Network parseSubscriptionRenewAlert() eventName:"+content);

            // ----- HISTORY -----
            int commandID = HistoryManager.instance.addOrUpdateItem(context, eventID, -1, subscriptionExpiredDate, strCarName, strDate, strTime, false, null, false,false,strDeviceID,eventTime);

            CommonUtils.showNotification(context,strCarName,content,false,CommonUtils.useVibrations,true,strDeviceID,commandID);

            // --- REFRESH HISTORY IN UI ---
            MainActivity.showOnDisplayEvent(context, false, commandID);

            // --- UPDATE VEHICLE ---
            instance.serverGetVehicles(MainActivity.instance, 0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Replaces UsersFragment.users and UsersHistoryFragment.history from
     * {"users":[...],"history":[...]}. Each array element has its own try, so a bad entry is
     * skipped and the rest still load. A missing "history" array stops after the users and leaves
     * the old history list untouched, because that list is cleared only after the array was found.
     */
    void parseUsers(final String result)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"Network parseUsers() jsonEvents:"+result);
        try
        {
            JSONObject wholeJSONObject = new JSONObject(result);
            JSONArray usersArray = wholeJSONObject.getJSONArray("users");
            Logger.logDebug(MainActivity.LOG_TAG,"Network parseUsers() JSONArray usersArray.length():"+usersArray.length());

            UsersFragment.users.clear();
            if(usersArray.length() > 0)
            {
                for(int index = 0; index < usersArray.length(); index++)
                {
                    try
                    {
                        JSONObject eachUser = usersArray.getJSONObject(index);
                        JSONObject jsonPermissions = eachUser.getJSONObject("permissions");

                        // The five permission flags map in order, arm, alarm, valet, hijack and
                        // gps, onto active, locked, visible, selected and connected. "account_id"
                        // goes to address and "user_name" to label.
                        DeviceState user = new DeviceState();
                        user.address = eachUser.getString("account_id");
                        user.label = eachUser.getString("user_name");
                        user.active = jsonPermissions.getBoolean("arm");
                        user.locked = jsonPermissions.getBoolean("alarm");
                        user.visible = jsonPermissions.getBoolean("valet");
                        user.selected = jsonPermissions.getBoolean("hijack");
                        user.connected = jsonPermissions.getBoolean("gps");

                        UsersFragment.users.add(user);
                    }
                    catch(Exception ee)
                    {
                        ee.printStackTrace();
                        Logger.logDebug(MainActivity.LOG_TAG,"Network parseUsers() ["+index+"] Exception: "+ee);
                    }
                }
            }

            JSONArray jsonUsersHistory = wholeJSONObject.getJSONArray("history");
            Logger.logDebug(MainActivity.LOG_TAG,"Network parseUsers() JSONArray usersHistory.length():"+jsonUsersHistory.length());

            UsersHistoryFragment.history.clear();
            if(jsonUsersHistory.length() > 0)
            {
                for(int index = 0; index < jsonUsersHistory.length(); index++)
                {
                    try
                    {
                        HistoryEntry history = parseUserHistory(jsonUsersHistory.getJSONObject(index));
                        UsersHistoryFragment.history.add(history);
                    }
                    catch(Exception ee)
                    {
                        ee.printStackTrace();
                        Logger.logDebug(MainActivity.LOG_TAG,"Network parseUsers() history ["+index+"] Exception: "+ee);
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();

            Logger.logDebug(MainActivity.LOG_TAG,"Network parseUsers() Exception: "+e);
        }
    }

    /**
     * Copies one vehicle JSON object into a new VehicleStatus. Every key is read on its own and
     * falls back to a default when missing or unparseable, so bad data never makes the method
     * throw. Numbers may arrive as strings or as JSON numbers, because getString converts both.
     * buildVehicleJSON writes most of the same keys back.
     */
    VehicleStatus parseVehicleFromJSONObject(final JSONObject vehicleObject)
    {
        VehicleStatus vehicleStatus = new VehicleStatus();

        try
        {
            // Text fields default to "" when their key is missing.
            vehicleStatus.vehicleName = vehicleObject.getString("name");
        }
        catch(Exception e)
        {
            vehicleStatus.vehicleName = "";
        }

        try
        {
            vehicleStatus.plateNumber = vehicleObject.getString("vehicleDescription");
        }
        catch(Exception e)
        {
            vehicleStatus.plateNumber = "";
        }

        try
        {
            vehicleStatus.brandName = vehicleObject.getString("dspin");
        }
        catch(Exception e)
        {
            vehicleStatus.brandName = "";
        }

        try
        {
            vehicleStatus.colorName = vehicleObject.getString("phoneNumber");
        }
        catch(Exception e)
        {
            vehicleStatus.colorName = "";
        }

        try
        {
            vehicleStatus.ownerName = vehicleObject.getString("id");
        }
        catch(Exception e)
        {
            vehicleStatus.ownerName = "";
        }

        try
        {
            vehicleStatus.statusText = vehicleObject.getString("auxName");
        }
        catch(Exception e)
        {
            vehicleStatus.statusText = "";
        }

        try
        {
            String strAuxName = vehicleObject.getString("auxIcon");
            // Icon values default to 0 and time values to 1 when missing or non-numeric; this
            // holds for all three aux groups below.
            vehicleStatus.linkMode = Integer.parseInt(strAuxName);
        }
        catch(Exception e)
        {
            vehicleStatus.linkMode = 0;
        }

        try
        {
            String strAuxTime = vehicleObject.getString("auxTime");
            vehicleStatus.retryCount = Integer.parseInt(strAuxTime);
        }
        catch(Exception e)
        {
            vehicleStatus.retryCount = 1;
        }

        // ready records whether "auxActive" was present and numeric. paired is true only for the
        // value 1, so "2" gives paired false but ready true.
        vehicleStatus.ready = false;
        try
        {
            String strAuxActive = vehicleObject.getString("auxActive");
            vehicleStatus.paired = Integer.parseInt(strAuxActive) == 1;
            vehicleStatus.ready = true;
        }
        catch(Exception e)
        {
            vehicleStatus.paired = false;
            vehicleStatus.ready = false;
        }

        try
        {
            vehicleStatus.imei = vehicleObject.getString("aux2Name");
        }
        catch(Exception e)
        {
            vehicleStatus.imei = "";
        }

        try
        {
            String strAuxName = vehicleObject.getString("aux2Icon");
            vehicleStatus.mode = Integer.parseInt(strAuxName);
        }
        catch(Exception e)
        {
            vehicleStatus.mode = 0;
        }

        try
        {
            String strAuxTime = vehicleObject.getString("aux2Time");
            vehicleStatus.level = Integer.parseInt(strAuxTime);
        }
        catch(Exception e)
        {
            vehicleStatus.level = 1;
        }

        try
        {
            String strAuxActive = vehicleObject.getString("aux2Active");
            vehicleStatus.wakeup = Integer.parseInt(strAuxActive) == 1;
        }
        catch(Exception e)
        {
            vehicleStatus.wakeup = false;
        }

        try
        {
            vehicleStatus.nickname = vehicleObject.getString("aux3Name");
        }
        catch(Exception e)
        {
            vehicleStatus.nickname = "";
        }

        try
        {
            String strAuxName = vehicleObject.getString("aux3Icon");
            vehicleStatus.signal = Integer.parseInt(strAuxName);
        }
        catch(Exception e)
        {
            vehicleStatus.signal = 0;
        }

        try
        {
            String strAuxTime = vehicleObject.getString("aux3Time");
            vehicleStatus.batteryLevel = Integer.parseInt(strAuxTime);
        }
        catch(Exception e)
        {
            vehicleStatus.batteryLevel = 1;
        }

        try
        {
            String strAuxActive = vehicleObject.getString("aux3Active");
            vehicleStatus.fenceAvailable = Integer.parseInt(strAuxActive) == 1;
        }
        catch(Exception e)
        {
            vehicleStatus.fenceAvailable = false;
        }

        try
        {
            String strType = vehicleObject.getString("type");
            vehicleStatus.packetSize = Integer.parseInt(strType);
        }
        catch(Exception e)
        {
            // packetSize falls back to 512 when "type" is missing or non-numeric.
            vehicleStatus.packetSize = 512;
        }

        try
        {
            String admin = vehicleObject.getString("admin");
            // Flags read from numbers compare with 1 exactly, so any other value, including 2,
            // gives false.
            vehicleStatus.online = Integer.parseInt(admin) == 1;
        }
        catch(Exception e)
        {
            vehicleStatus.online = false;
        }

        try
        {
            String usersCount = vehicleObject.getString("usersCount");
            vehicleStatus.errorCode = Integer.parseInt(usersCount);
        }
        catch(Exception e)
        {
            vehicleStatus.errorCode = 0;
        }

        try
        {
            String conn = vehicleObject.getString("conn");
            vehicleStatus.vehicleConnected = Integer.parseInt(conn) == 1;
        }
        catch(Exception e)
        {
            vehicleStatus.vehicleConnected = false;
        }

        try
        {
            String tracking = vehicleObject.getString("tracking");
            vehicleStatus.tracking = Integer.parseInt(tracking) == 1;
        }
        catch(Exception e)
        {
            vehicleStatus.tracking = false;
        }

        try
        {
            String geoActive = vehicleObject.getString("geoActive");
            vehicleStatus.isLocked = Integer.parseInt(geoActive) == 1;
        }
        catch(Exception e)
        {
            vehicleStatus.isLocked = false;
        }

        try
        {
            String subStr = vehicleObject.getString("daysLeft");
            vehicleStatus.subscriptionDays = Integer.parseInt(subStr);
        }
        catch(Exception e)
        {
            // -1 marks a missing or non-numeric days-left value.
            vehicleStatus.subscriptionDays = -1;
        }

        try
        {
            String subStr = vehicleObject.getString("distributor");
            // Unlike the flags above, any positive "distributor" value sets atHome.
            vehicleStatus.atHome = Integer.parseInt(subStr) > 0;
        }
        catch(Exception e)
        {
            vehicleStatus.atHome = false;
        }

        try
        {
            String voltageStr = vehicleObject.getString("voltage");
            if(voltageStr != null)
            {
                float voltage = Float.parseFloat(voltageStr);
                // String.format uses the default locale, so 12.5 becomes "12.50", or "12,50" in
                // locales that use a decimal comma.
                vehicleStatus.accuVoltage = String.format("%.2f", voltage);
            }
            else
            {
                vehicleStatus.accuVoltage = "";
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG,"Network parseVehicleFromJSONObject() Exception:"+e.toString());
            vehicleStatus.accuVoltage = "";
        }

        try
        {
            String connString = vehicleObject.getString("last_conn");
            if(connString != null)
            {
                // "last_conn" is stored as received, and 0 when missing or non-numeric.
                vehicleStatus.timestamp = Long.parseLong(connString);
            }
            else
            {
                vehicleStatus.timestamp = 0L;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG,"Network parseVehicleFromJSONObject() last_conn Exception:"+e.toString());
            vehicleStatus.timestamp = 0L;
        }

        // A missing or non-numeric state leaves 0, which clears every flag derived below.
        long vehicleState = 0L;
        try
        {
            String vehicleStateStr = vehicleObject.getString("state");
            vehicleState = Long.parseLong(vehicleStateStr);
        }
        catch(Exception e)
        {
        }

        // %08X prints the state as eight hexadecimal digits, so 6 is logged as "00000006".
        Logger.logDebug(MainActivity.LOG_TAG,"Network parseVehicles vehicleState:"+vehicleState+"  "+String.format("%08X",vehicleState));

        // --- STATE BIT FLAGS ---
        vehicleStatus.valetMode = (vehicleState & 0x1L) > 0L;
        // Each flag tests one bit of the state. A state of 6 (0x2 | 0x4) sets locked and armed and
        // leaves valetMode false.
        vehicleStatus.locked = (vehicleState & 0x2L) > 0L;
        vehicleStatus.armed = (vehicleState & 0x4L) > 0L;
        vehicleStatus.geofenceInside = (vehicleState & 0x800L) > 0L;
        vehicleStatus.geofenceAlarm = (vehicleState & 0x8L) > 0L;
        vehicleStatus.notifyEnabled = (vehicleState & 0x20000L) > 0L;
        vehicleStatus.sirenOn = (vehicleState & 0x100L) > 0L;
        vehicleStatus.auxOutput = (vehicleState & 0x10L) > 0L;
        // These four flags take their bits only while bleAutoConnect is on; otherwise they are
        // forced false whatever the state says.
        if(CommonUtils.bleAutoConnect == true)
        {
            vehicleStatus.commandAllowed = (vehicleState & 0x40000L) > 0L;
            vehicleStatus.trackingOn = (vehicleState & 0x80000L) > 0L;
            vehicleStatus.canNotify = (vehicleState & 0x200000L) > 0L;
            vehicleStatus.flagSet = (vehicleState & 0x100000L) > 0L;
        }
        else
        {
            vehicleStatus.commandAllowed = false;
            vehicleStatus.trackingOn = false;
            vehicleStatus.canNotify = false;
            vehicleStatus.flagSet = false;
        }
        Logger.logDebug(MainActivity.LOG_TAG,"Network parseVehicles vehicle.isAux2Exist:"+vehicleStatus.commandAllowed+"  vehicle.isAux3Exist:"+vehicleStatus.canNotify);
        Logger.logDebug(MainActivity.LOG_TAG,"Network parseVehicles vehicle.isAux2On:"+vehicleStatus.trackingOn+"  vehicle.isAux3On:"+vehicleStatus.flagSet);
        vehicleStatus.blocked = (vehicleState & 0x200L) > 0L;
        vehicleStatus.engineRunning = (vehicleState & 0x20L) > 0L;
        vehicleStatus.moving = (vehicleState & 0x4000L) > 0L;

        try
        {
            vehicleStatus.lastTrack = vehicleObject.getString("voltMon");
        }
        catch(Exception e2)
        {
            // "0000" is the fallback when "voltMon" is missing.
            vehicleStatus.lastTrack = "0000";
        }

        try
        {
            String strConnectionStoppedAlert = vehicleObject.getString("connectionLostNotification");
            int connectionStoppedAlert = Integer.parseInt(strConnectionStoppedAlert);
            // Only a connectionLostNotification value of 1 enables alarmEnabled.
            vehicleStatus.alarmEnabled = (connectionStoppedAlert == 1);
        }
        catch(Exception e)
        {
            vehicleStatus.alarmEnabled = false;
        }

        try
        {
            String speedLimitStr = vehicleObject.getString("speedLimit");
            vehicleStatus.speed = Integer.parseInt(speedLimitStr);
        }
        catch(Exception e)
        {
            vehicleStatus.speed = 0;
        }

        try
        {
            String bleEnabledStr = vehicleObject.getString("bleEnabled");
            vehicleStatus.hasPosition = Integer.parseInt(bleEnabledStr) == 1;
        }
        catch(Exception e)
        {
            // Unlike the other flags, a missing "bleEnabled" key counts as true.
            vehicleStatus.hasPosition = true;
        }

        try
        {
            String blockedStr = vehicleObject.getString("blocked");
            vehicleStatus.inService = Integer.parseInt(blockedStr) == 1;
        }
        catch(Exception e)
        {
            vehicleStatus.inService = false;
        }

        try
        {
            JSONObject jsonBLEPairedList = vehicleObject.getJSONObject("ble_info");
            // The "ble_info" object is kept as its JSON text. null means the key was missing or
            // was not an object.
            vehicleStatus.address = jsonBLEPairedList.toString();
            Logger.logDebug(MainActivity.LOG_TAG,"Network parseVehicleFromJSONObject() jsonBLEPairedList.toString():"+jsonBLEPairedList.toString());
        }
        catch(Exception e)
        {
            Logger.logDebug(MainActivity.LOG_TAG,"Network parseVehicleFromJSONObject() json BLE Exception:"+e.toString());
            vehicleStatus.address = null;
        }

        Logger.logDebug(MainActivity.LOG_TAG,"Network parseVehicleFromJSONObject() deviceID:"+vehicleStatus.ownerName+"   isAuxOn:"+vehicleStatus.auxOutput);

        return vehicleStatus;
    }

    /**
     * Parses a JSON string and delegates to parseVehicleFromJSONObject. Returns null only when the
     * text is not a JSON object.
     */
    VehicleStatus parseVehicleFromJSON(final Context context,final String vehicleJSON)
    {
        VehicleStatus result = null;

        try
        {
            JSONObject vehicleObject = new JSONObject(vehicleJSON);

            result = parseVehicleFromJSONObject(vehicleObject);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Applies a command-66 vehicles reply in three stages. It stores the list checksum, the
     * account parameters and the vehicle list; then decides whether the offline copy must be
     * replaced; then updates the notification, widget, shortcuts and firmware prompt for the
     * active vehicle. Each stage has its own try block, so a failure in one does not skip the
     * next.
     */
    void parseVehicles(final Context context, final String jsonVehicles)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"Network parseVehicles()");

        try
        {
            JSONObject wholeJSONObject = new JSONObject(jsonVehicles);
            JSONArray vehiclesArray = wholeJSONObject.getJSONArray("vehicles");

            Logger.logDebug(MainActivity.LOG_TAG,"Network parseVehicles() JSONArray vehiclesArray.length():"+vehiclesArray.length());

            // ===== CRC FOR VEHICLES LIST ====
            String vehiclesCRC;
            try
            {
                // A missing "crc" stores an empty checksum, which the second stage treats as
                // unchanged.
                vehiclesCRC = wholeJSONObject.getString("crc");
            }
            catch(Exception e)
            {
                Logger.logDebug(MainActivity.LOG_TAG,"Network parseVehicles() missing CRC !!!");
                e.printStackTrace();

                vehiclesCRC = "";
            }
            MainActivity.pendingToken = vehiclesCRC;

            // ========== PARSE PARAMETERS ============
            try
            {
                String strParam = wholeJSONObject.getString("autoupdate");
                // An "autoupdate" value above 0 sets wasLoggedIn, which the command-69 handler and
                // checkFirmwareUpdate read. A missing key keeps the previous value, while
                // "updates" and "speedUnit" fall back to 0.
                CommonUtils.wasLoggedIn = Integer.parseInt(strParam) > 0;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                String strParam = wholeJSONObject.getString("updates");
                CommonUtils.lastRequestCode = Integer.parseInt(strParam);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                CommonUtils.lastRequestCode = 0;
            }

            try
            {
                String strParam = wholeJSONObject.getString("speedUnit");
                CommonUtils.connectionRetryCount = Integer.parseInt(strParam);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                CommonUtils.connectionRetryCount = 0;
            }

            // ========== PARSE VEHICLES ==============
            if(vehiclesArray.length() > 0)
            {
                MainActivity.remoteVehicles.clear();

                for(int index = 0; index < vehiclesArray.length(); index++)
                {
                    VehicleStatus vehicleStatus = parseVehicleFromJSONObject(vehiclesArray.getJSONObject(index));

                    // Vehicles are appended in reply order, which createVehiclesOrderJSON later
                    // sends back unchanged unless the list is reordered.
                    MainActivity.remoteVehicles.add(vehicleStatus);
                }
            }

            // Raised by the command-44 handler before its reload.
            if(CommonUtils.isRemovingMissingVehicles == true)
            {
                CommonUtils.removeMissingVehiclesFromSavedPositions(context);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();

            Logger.logDebug(MainActivity.LOG_TAG,"Network parseVehicles() Exception1:"+e);
        }

        try
        {
            if(CommonUtils.updateController != null)
            {
                CommonUtils.updateController.onUpdate();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            // Compares the new checksum with pendingCode. An empty checksum means not dirty. An
            // empty pendingCode means dirty, without storing the checksum. A different checksum
            // (ignoring case) means dirty, and the checksum is stored. An equal one means not
            // dirty. Token "AB" against code "ab" is not dirty; token "AC" against "AB" is dirty,
            // and the code becomes "AC".
            if(MainActivity.pendingToken != null && MainActivity.pendingToken.length() > 0)
            {
                if((MainActivity.pendingCode == null) ||
                   (MainActivity.pendingCode != null && MainActivity.pendingCode.length() < 1))
                {
                    CommonUtils.offlineVehiclesDirty = true;
                }
                else if(MainActivity.pendingToken.equalsIgnoreCase(MainActivity.pendingCode) == false)
                {
                    CommonUtils.offlineVehiclesDirty = true;
                    MainActivity.pendingCode = MainActivity.pendingToken;
                }
                else
                {
                    CommonUtils.offlineVehiclesDirty = false;
                }
            }
            else
            {
                CommonUtils.offlineVehiclesDirty = false;
            }

            // --- UPDATE LOCAL LIST WHEN CRC CHANGED ---
            if(CommonUtils.offlineVehiclesDirty)
            {
                // When dirty, localVehicles becomes a copy of the remote list that holds the same
                // VehicleStatus objects, and the settings are saved.
                MainActivity.localVehicles.clear();

                if(MainActivity.remoteVehicles.size() > 0)
                {
                    for(VehicleStatus status : MainActivity.remoteVehicles)
                    {
                        MainActivity.localVehicles.add(status);
                    }
                }

                CommonUtils.saveSettings(context);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();

            Logger.logDebug(MainActivity.LOG_TAG,"Network parseVehicles() Exception2:"+e);
        }

        try
        {
            // Copies the active vehicle's aux state into the persistent notification and the
            // shortcut fields. With no active vehicle those fields stay as they were.
            VehicleStatus car = MainActivity.findRemoteActiveVehicle(context);
            if(car != null)
            {
                AuxFragment.refreshNotification(context, car.auxOutput, car.vehicleName, car.statusText, car.linkMode);
                CommonUtils.activeVehicleAuxIcon = car.linkMode;
                CommonUtils.activeVehicleName = car.vehicleName;
            }
            CommonUtils.activeVehicleAuxEnabled = VehicleStatus.isVehicleReady();
            Logger.logDebug(MainActivity.LOG_TAG, "Network parseVehicles() CommonUtils.activeVehicleName: " + CommonUtils.activeVehicleName);

            CommonUtils.updateWidget(context);

            // App shortcuts exist from API level 25 (N_MR1), so older devices skip the update.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
            {
                CommonUtils.updateShortcuts(context,false);
            }

            // Runs after every vehicles reply; checkFirmwareUpdate itself prompts at most once.
            checkFirmwareUpdate();
        }
        catch(Exception e)
        {
            e.printStackTrace();

            Logger.logDebug(MainActivity.LOG_TAG,"Network parseVehicles() Exception3:"+e);
        }
    }

    /**
     * Builds the hex command that deletes a paired BLE device: "1D04" followed by the bond id,
     * with a length byte in front and a checksum at the end. Returns "" when building fails.
     */
    String prepareDeletePairedDeviceCommand(final EditCarFragment.BleDeviceEntry device, final int commandID)
    {
        String strCommandSentToServer;
        try
        {
            Logger.logDebug(MainActivity.LOG_TAG,"Network prepareDeletePairedDeviceCommand() pairedDevice.bondID:"+device.bondId);

            // The length byte is the body's byte count plus 2. Bond id "0A" makes the body
            // "1D040A", 6 hex characters, so 6/2+2 = 5 and the command starts "051D040A" before
            // the checksum.
            String strCommandBody = "1D" + "04" + device.bondId;

            // length byte first, checksum at the end
            String strCommand = String.format("%02X", strCommandBody.length()/2 + 2) + strCommandBody;

            // checksumHex from ResponseParser is computed over the length byte and the body
            // together.
            strCommandSentToServer = strCommand + ResponseParser.checksumHex(strCommand);
        }
        catch(Exception e)
        {
            e.printStackTrace();

            Logger.logDebug(MainActivity.LOG_TAG,"Network prepareDeletePairedDeviceCommand() Exception:"+e.toString());
            strCommandSentToServer = "";
        }

        Logger.logDebug(MainActivity.LOG_TAG,"Network prepareDeletePairedDeviceCommand() strCommandSentToServer:"+strCommandSentToServer);

        return strCommandSentToServer;
    }

    /**
     * Sends command 55 with the vehicle JSON and the captcha; the reply is handled by the
     * command-55 branch of interpretFields. When logged out it only hides the progress bar, and
     * without a push token it sends nothing.
     */
    void serverAddVehicle(final Context context, final VehicleStatus car, final String captcha)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverModifyVehicle car.name:"+car.vehicleName);

        boolean isLogged = CommonUtils.isLoggedIn(context);
        if(isLogged == false)
        {
            MainActivity.instance.hideNetworkProgressBar(true);
            return;
        }

        String vehicles = buildVehicleJSON(car);

        boolean isTokenValid = checkToken();
        if(isTokenValid == false) return;

        // lastSmsText is the push token, sent as "token". Values are concatenated exactly as they
        // are.
        String post = "phone_os=Android&" +
            "command=55&" +
            "token="+CommonUtils.lastSmsText+"&" +
            "phone_name="+CommonUtils.phoneName+"&" +
            "session_id="+CommonUtils.sessionId+"&" +
            "device_id="+car.ownerName+"&" +
            "captcha="+captcha+"&" +
            "json="+vehicles;

        // Arguments: not a captcha, no command id, progress shown, the car's id as deviceID, no
        // vehicle reload afterwards, login suffix appended, loginMethod 0, label "55".
        doRequest(context,post,false, null, true, car.ownerName,false, true, 0,"55");
    }

    /**
     * Sends command 69 with "autoupdate=true" or "autoupdate=false". The reply handler then shows
     * text that matches wasLoggedIn.
     */
    void serverAutoupdateFirmware(final Context context, final boolean autoupdateFirmware)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverAutoupdateFirmware:"+autoupdateFirmware);

        boolean isLogged = CommonUtils.isLoggedIn(context);
        if(isLogged == false)
        {
            MainActivity.instance.hideNetworkProgressBar(true);
            return;
        }

        String post = "phone_os=Android&" +
            "command=69&" +
            "token="+CommonUtils.lastSmsText+"&" +
            "phone_name="+CommonUtils.phoneName+"&" +
            "session_id="+CommonUtils.sessionId+"&" +
            "autoupdate="+((autoupdateFirmware == true) ? "true" : "false");

        doRequest(context,post,false,null, true,null,false, true, 0,"69");
    }

    /**
     * Reports whether a push token (lastSmsText) exists. When it is null or empty, it starts token
     * registration and returns false, and callers drop their request rather than wait for the new
     * token.
     */
    boolean checkToken()
    {
        boolean result = true;

        if(CommonUtils.lastSmsText == null ||
           (CommonUtils.lastSmsText != null && CommonUtils.lastSmsText.length() < 1))
        {
            Logger.logDebug(MainActivity.LOG_TAG,"Network checkToken() error token:"+CommonUtils.lastSmsText);
            try
            {
                // --- GENERATE APP INSTANCE ID (TOKEN) ---
                MainActivity.registerGcm(MainActivity.instance);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            result =  false;
        }

        return(result);
    }

    /**
     * Sends command 67 to confirm that the server still holds this session. When not logged in
     * locally, it hides the progress bar and tells the BLE listener about the logout instead.
     */
    void serverCheckLogged(final Context context)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverCheckLogged");
        boolean isLogged = CommonUtils.isLoggedIn(context);
        if(isLogged == false)
        {
            MainActivity activity = MainActivity.instance;
            if(activity != null)
            {
                activity.hideNetworkProgressBar(false);
            }
            StatusListener controller = CommonUtils.bleController;
            if(controller != null)
            {
                controller.onLogout();
            }
            return;
        }

        boolean isTokenValid = checkToken();
        if(isTokenValid == false) return;

        String post = "phone_os=Android&" +
            "command=67&" +
            "token="+CommonUtils.lastSmsText+"&" +
            "phone_name="+CommonUtils.phoneName+"&" +
            "session_id="+CommonUtils.sessionId;

        doRequest(context,post,false,null, false, null,false, true,0,"67");
    }

    /**
     * Offers the firmware update dialog at most once: isSyncing latches true on the first call and
     * is not lowered here. The dialog appears only when the last vehicles reply reported updates
     * above 0 and automatic updates off.
     */
    void checkFirmwareUpdate()
    {
        if(CommonUtils.isSyncing == false)
        {
            CommonUtils.isSyncing = true;

            if(CommonUtils.lastRequestCode > 0 && CommonUtils.wasLoggedIn == false)
            {
                String text = MainActivity.instance.getResources().getString(R.string.STR_UPDATE_FIRMWARE_AVAILABLE_INFO);
                CommonUtils.showConfirmDialog(text,true);
            }
        }
    }

    /**
     * Sends command 44 to delete the vehicle. On success, interpretFields raises the pruning flag
     * and reloads the list.
     */
    void serverDeleteVehicle(final Context context, final String deviceID)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverDeleteVehicle deviceID:"+deviceID);

        boolean isLogged = CommonUtils.isLoggedIn(context);
        if(isLogged == false)
        {
            MainActivity.instance.hideNetworkProgressBar(true);
            return;
        }

        String post = "phone_os=Android&" +
            "command=44&" +
            "token="+CommonUtils.lastSmsText+"&" +
            "phone_name="+CommonUtils.phoneName+"&" +
            "session_id="+CommonUtils.sessionId+"&" +
            "device_id="+deviceID;

        doRequest(context,post,false,null, true, deviceID,false, true, 0,"44");
    }

    /**
     * Serialises a vehicle into the JSON used by commands 55 and 33, using the key names
     * parseVehicleFromJSONObject reads. It adds "saveDeviceConfig" from stopped, which that parser
     * does not read, and "type" is always "0". Returns "" when building fails.
     */
    String buildVehicleJSON(final VehicleStatus car)
    {
        String result = "";
        try
        {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("type","0");
            jsonObject.put("id",car.ownerName);
            jsonObject.put("name",car.vehicleName);
            jsonObject.put("vehicleDescription",car.plateNumber);
            jsonObject.put("dspin",car.brandName);
            jsonObject.put("auxActive",car.paired ? 1 : 0);
            jsonObject.put("auxIcon",car.linkMode);
            jsonObject.put("auxTime",car.retryCount);
            jsonObject.put("auxName",car.statusText);

            jsonObject.put("aux2Active",car.wakeup ? 1 : 0);
            jsonObject.put("aux2Icon",car.mode);
            jsonObject.put("aux2Time",car.level);
            jsonObject.put("aux2Name",car.imei);

            jsonObject.put("aux3Active",car.fenceAvailable ? 1 : 0);
            jsonObject.put("aux3Icon",car.signal);
            jsonObject.put("aux3Time",car.batteryLevel);
            jsonObject.put("aux3Name",car.nickname);

            jsonObject.put("tracking",car.tracking ? 1 : 0);
            jsonObject.put("geoActive",car.isLocked ? 1 : 0);
            jsonObject.put("voltMon",car.lastTrack);

            jsonObject.put("saveDeviceConfig", car.stopped ? 1 : 0);

            jsonObject.put("connectionLostNotification", car.alarmEnabled ? 1 : 0);

            jsonObject.put("speedLimit", car.speed);

            result = jsonObject.toString();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG,"Network serverModifyVehicle JSON exception");
            result = "";
        }

        return(result);
    }

    /**
     * Requests the add-vehicle captcha image (command 87). Without a push token it starts
     * registration and returns, so the checkToken call after that test always passes.
     */
    void serverGetCaptchaAddVehicle(final Context context)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverGetCaptchaAddVehicle");

        if(CommonUtils.lastSmsText == null ||
           (CommonUtils.lastSmsText != null && CommonUtils.lastSmsText.length() < 1))
        {
            Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverGetCaptchaAddVehicle call registerGCM()");
            MainActivity.registerGcm(MainActivity.instance);
            return;
        }

        boolean isTokenValid = checkToken();
        if(isTokenValid == false) return;

        String post = "phone_os=Android&" +
            "command=87&" +
            "token="+CommonUtils.lastSmsText;

        // isForCaptcha true makes doRequest read raw bytes and hand a decoded image to the
        // registered captcha consumers.
        doRequest(context, post, true,null, false, null, false, true,0, "87");
    }

    /**
     * Builds {"vehiclesOrder":[id,...]} from the vehicle ids in the current order of
     * remoteVehicles. Returns null for an empty list or a JSON failure, and serverSetVehiclesOrder
     * then sends nothing.
     */
    String createVehiclesOrderJSON()
    {
        String result = null;

        try
        {
            if(MainActivity.remoteVehicles.size() > 0)
            {
                JSONObject jsonTotal = new JSONObject();

                JSONArray jsonArray = new JSONArray();
                for(VehicleStatus curCar : MainActivity.remoteVehicles)
                {
                    jsonArray.put(curCar.ownerName);
                }

                jsonTotal.put("vehiclesOrder",jsonArray);

                result = jsonTotal.toString();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();

            Logger.logDebug(MainActivity.LOG_TAG,"Network createVehiclesOrderJSON() Exception:"+e.toString());
        }

        return(result);
    }

    /**
     * Requests the login captcha image (command 89) without the login suffix, since no login
     * exists yet. A missing token raises isLocatorActive before registration starts.
     */
    void serverGetCaptchaLogin(final Context context)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverGetCaptchaLogin");

        if(CommonUtils.lastSmsText == null ||
           (CommonUtils.lastSmsText != null && CommonUtils.lastSmsText.length() < 1))
        {
            Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverGetCaptchaLogin call registerGCM()");
            CommonUtils.isLocatorActive = true;
            MainActivity.registerGcm(MainActivity.instance);
            return;
        }

        boolean isTokenValid = checkToken();
        if(isTokenValid == false) return;

        String post = "phone_os=Android&" +
            "command=89&" +
            "token="+CommonUtils.lastSmsText;

        doRequest(context, post,true,null, false, null, false, false,0, "89");
    }

    /**
     * Sends a hex device command as command 1 for the active vehicle. It switches the home display
     * to mode 2 with the please-wait view, vibrates, and then posts; the status handlers in
     * interpretFields later return the mode to 1. Without a login it only hides the progress bar.
     */
    void sendCommand(final Context context,
                     final String commandCode,
                     final String commandID,
                     String deviceID,
                     final boolean showProgressDialog, final int loginMethod)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"Network sendCommand command:"+commandCode);
        Logger.logDebug(MainActivity.LOG_TAG,"Network sendCommand activeVehicleID:"+CommonUtils.activeVehicleId);

        if(CommonUtils.checkLoggedIn(context) == false)
        {
            MainActivity activity = MainActivity.instance;
            if(activity != null)
            {
                activity.hideNetworkProgressBar(true);
            }
            return;
        }

        if(MainActivity.instance != null)
        {
            HomeFragment.displayMode = 2;
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    MainActivity.instance.showOnDisplayPleaseWait(loginMethod);
                    HomeFragment.instance.refreshDisplay();
                }
            });
        }

        try
        {
            CommonUtils.vibrateCommand(context);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // device_id is always the active vehicle. The deviceID argument only reaches doRequest,
        // which stores it in the ConnectionInfo.
        String post = "phone_os=Android&" +
            "command=1&" +
            "code="+commandCode+"&" +
            "token="+CommonUtils.lastSmsText+"&" +
            "phone_name="+CommonUtils.phoneName+"&" +
            "device_id="+CommonUtils.activeVehicleId+"&" +
            "session_id="+CommonUtils.sessionId+"&" +
            "command_id="+commandID;

        // the flag is passed on as "get vehicles after response"
        doRequest(context, post, false, commandID, true, deviceID, showProgressDialog, true,0,"1");
    }

    /**
     * Requests the registration captcha image (command 88); otherwise it works like
     * serverGetCaptchaLogin.
     */
    void serverGetCaptchaRegister(final Context context)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverGetCaptchaRegister");

        if(CommonUtils.lastSmsText == null ||
           (CommonUtils.lastSmsText != null && CommonUtils.lastSmsText.length() < 1))
        {
            CommonUtils.isLocatorActive = true;
            MainActivity.registerGcm(MainActivity.instance);
            return;
        }

        boolean isTokenValid = checkToken();
        if(isTokenValid == false) return;

        String post = "phone_os=Android&" +
            "command=88&" +
            "token="+CommonUtils.lastSmsText;

        doRequest(context, post, true,null, false, null, false, false,0, "88");
    }

    /**
     * Sends a fixed hex command for aux output 2 off when the phone is online, then toasts "<sent>
     * <command name>". Its showProgressDialog argument of true becomes getVehiclesAfterResponse,
     * so the vehicle list reloads after the reply.
     */
    void deviceCommandAux2Off(final Context context, final String commandID, final int loginMethod)
    {
        boolean isDeviceConnected = CommonUtils.checkPhoneOnline(context);
        if(isDeviceConnected != true) return;

        String strCommandSentToServer = "071F03020000D4";

        Logger.logDebug(MainActivity.LOG_TAG,"Network deviceCommand_Aux2Off");
        sendCommand(context, strCommandSentToServer, commandID, CommonUtils.activeVehicleId, true, loginMethod);

        String strSended = context.getResources().getString(R.string.STR_SENDED);
        String strAUX3OffCommand = context.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_AUX2_OFF);

        showToast(strSended+" "+strAUX3OffCommand);
    }

    /**
     * Sends command 15 with SendDate set to lastSendDate; the reply goes to parseEvents. Nothing
     * is sent without network, login or push token.
     */
    void serverGetEvents(final Context context, final long lastSendDate)
    {
        int requestType = lastSendDate < 1L ? -1 : (lastSendDate == 1L ? 0 : 1);

        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverGetEvents");

        boolean isNetworkAvailable = CommonUtils.isNetworkAvailable(context);
        if(isNetworkAvailable == false) return;

        boolean isLogged = CommonUtils.checkLoggedIn(context);
        if(isLogged == false)
        {
            MainActivity.instance.hideNetworkProgressBar(false);
            return;
        }

        boolean isTokenValid = checkToken();
        if(isTokenValid == false) return;

        String post = "phone_os=Android&" +
            "command=15&" +
            "token="+CommonUtils.lastSmsText+"&" +
            "phone_name="+CommonUtils.phoneName+"&" +
            "session_id="+CommonUtils.sessionId+"&" +
            "SendDate="+lastSendDate;

        doRequest(context,post,false,null,false,null,false, true, 0,"15");
    }

    /**
     * Aux output 2 on, with the same send, reload and toast pattern as deviceCommandAux2Off.
     */
    void deviceCommandAux2On(final Context context, final String commandID, final int loginMethod)
    {
        boolean isDeviceConnected = CommonUtils.checkPhoneOnline(context);
        if(isDeviceConnected != true) return;

        String strCommandSentToServer = "071F03020001D3";

        sendCommand(context, strCommandSentToServer, commandID, CommonUtils.activeVehicleId, true, loginMethod);

        String strSended = context.getResources().getString(R.string.STR_SENDED);
        String strAUX3OnCommand = context.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_AUX2_ON);

        showToast(strSended+" "+strAUX3OnCommand);
    }

    /**
     * Sends command 14 for the active vehicle, with the start and end timestamps and the time zone
     * as the caller passes them.
     */
    void serverGetRouteHistory(final Context context, final long timeStart, final long timeEnd, final String timeZone)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverGetRouteHistory()");

        boolean isLogged = CommonUtils.isLoggedIn(context);
        if(isLogged == false)
        {
            MainActivity.instance.hideNetworkProgressBar(true);
            return;
        }

        boolean isTokenValid = checkToken();
        if(isTokenValid == false) return;

        String post = "phone_os=Android&" +
            "command=14&" +
            "token="+CommonUtils.lastSmsText+"&" +
            "phone_name="+CommonUtils.phoneName+"&" +
            "session_id="+CommonUtils.sessionId+"&" +
            "device_id="+CommonUtils.activeVehicleId+"&" +
            "timestamp_start="+timeStart+"&" +
            "timestamp_end="+timeEnd+"&" +
            "timezone="+timeZone;

        doRequest(context, post, false, null, true, null, false,true, 0,"14");
    }

    /**
     * Aux output 3 off; the vehicle list reloads after the reply.
     */
    void deviceCommandAux3Off(final Context context, final String commandID, final int loginMethod)
    {
        boolean isDeviceConnected = CommonUtils.checkPhoneOnline(context);
        if(isDeviceConnected != true) return;

        String strCommandSentToServer = "071F03030000D3";

        Logger.logDebug(MainActivity.LOG_TAG,"Network deviceCommand_Aux3Off");
        sendCommand(context, strCommandSentToServer, commandID, CommonUtils.activeVehicleId, true, loginMethod);

        String strSended = context.getResources().getString(R.string.STR_SENDED);
        String strAUX3OffCommand = context.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_AUX3_OFF);

        showToast(strSended+" "+strAUX3OffCommand);
    }

    /**
     * Sends command 68 for one vehicle; the result reaches the locator listener through
     * interpretFields.
     */
    void serverGetVehicleToEdit(final Context context, final String deviceID)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverGetVehicleToEdit");

        boolean isNetworkAvailable = CommonUtils.isNetworkAvailable(context);
        if(isNetworkAvailable == false) return;

        boolean isLogged = CommonUtils.isLoggedIn(context);
        if(isLogged == false)
        {
            MainActivity activity = MainActivity.instance;
            if(activity != null)
            {
                activity.hideNetworkProgressBar(false);
            }
            return;
        }

        boolean isTokenValid = checkToken();
        if(isTokenValid == false) return;

        String post = "phone_os=Android&" +
            "command=68&" +
            "token="+CommonUtils.lastSmsText+"&" +
            "phone_name="+CommonUtils.phoneName+"&" +
            "session_id="+CommonUtils.sessionId+"&" +
            "device_id="+deviceID;

        doRequest(context, post, false, null, true, null,false, true, 0, "68");
    }

    /**
     * Aux output 3 on, with the same pattern as deviceCommandAux3Off.
     */
    void deviceCommandAux3On(final Context context, final String commandID, final int loginMethod)
    {
        boolean isDeviceConnected = CommonUtils.checkPhoneOnline(context);
        if(isDeviceConnected != true) return;

        String strCommandSentToServer = "071F03030001D2";
        sendCommand(context, strCommandSentToServer, commandID, CommonUtils.activeVehicleId, true, loginMethod);

        String strSended = context.getResources().getString(R.string.STR_SENDED);
        String strAUX3OnCommand = context.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_AUX3_ON);

        showToast(strSended+" "+strAUX3OnCommand);
    }

    /**
     * Sends command 66 for the full vehicle list. dataSource is passed as doRequest's loginMethod,
     * so a value of 1 raises isBleDiscovering after the exchange. A successful reply runs
     * parseVehicles and then requests the events.
     */
    void serverGetVehicles(final Context context, final int dataSource)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverGetVehicles");

        boolean isNetworkAvailable = CommonUtils.isNetworkAvailable(context);
        if(isNetworkAvailable == false) return;

        boolean isLogged = CommonUtils.isLoggedIn(context);
        if(isLogged == false)
        {
            MainActivity activity = MainActivity.instance;
            if(activity != null)
            {
                activity.hideNetworkProgressBar(false);
            }
            return;
        }

        boolean isTokenValid = checkToken();
        if(isTokenValid == false) return;

        String post = "phone_os=Android&" +
            "command=66&" +
            "token="+CommonUtils.lastSmsText+"&" +
            "phone_name="+CommonUtils.phoneName+"&" +
            "session_id="+CommonUtils.sessionId;

        String strCommandID = null;
        boolean showProgressDialog = false;
        String strDeviceID = null;
        boolean isForCaptcha = false;
        boolean addLoginParams = true;

        doRequest(context, post, isForCaptcha, strCommandID, showProgressDialog, strDeviceID, false, addLoginParams, dataSource,"66");
    }

    /**
     * Main aux output off; the vehicle list reloads after the reply.
     */
    void deviceCommandAuxOff(final Context context, final String commandID, final int loginMethod)
    {
        boolean isDeviceConnected = CommonUtils.checkPhoneOnline(context);
        if(isDeviceConnected != true) return;

        String strCommandSentToServer = "041100EA";

        Logger.logDebug(MainActivity.LOG_TAG,"Network deviceCommand_AuxOff");
        sendCommand(context, strCommandSentToServer, commandID, CommonUtils.activeVehicleId, true, loginMethod);

        String strSended = context.getResources().getString(R.string.STR_SENDED);
        String strAuxOffCommand = context.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_AUX_OFF);

        showToast(strSended+" "+strAuxOffCommand);
    }

    /**
     * Sends command 2; interpretFields ignores every reply to it.
     */
    void serverIdentifyPhone(final Context context)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverIdentifyPhone");

        boolean isLogged = CommonUtils.checkLoggedIn(context);
        if(isLogged == false)
        {
            MainActivity.instance.hideNetworkProgressBar(false);
            return;
        }

        boolean isTokenValid = checkToken();
        if(isTokenValid == false) return;

        String post = "phone_os=Android&" +
            "command=2&" +
            "token="+CommonUtils.lastSmsText+"&" +
            "phone_name="+CommonUtils.phoneName+"&" +
            "session_id="+CommonUtils.sessionId;

        doRequest(context, post, false, null, false, null, false, true,0,"2");
    }

    /**
     * Main aux output on, with the same pattern as deviceCommandAuxOff.
     */
    void deviceCommandAuxOn(final Context context, final String commandID, final int loginMethod)
    {
        boolean isDeviceConnected = CommonUtils.checkPhoneOnline(context);
        if(isDeviceConnected != true) return;

        String strCommandSentToServer = "0610020001E6";

        sendCommand(context, strCommandSentToServer, commandID, CommonUtils.activeVehicleId, true, loginMethod);

        String strSended = context.getResources().getString(R.string.STR_SENDED);
        String strAUXOnCommand = context.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_AUX_ON);

        showToast(strSended+" "+strAUXOnCommand);
    }

    /**
     * Sends the login request (command 77) with credentials from buildLoginCredentials. There is
     * no login check, and addLoginParams is false because the body already carries the
     * credentials. Only the password is masked in the log.
     */
    void serverLoginRequest(final Context context, String userName, String password, final String securityCode, final int loginMethod)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverLoginRequest");

        Logger.logDebug(MainActivity.LOG_TAG,"strEmail: '"+userName+"'");
        Logger.logDebug(MainActivity.LOG_TAG,"strPassword: '***'");
        Logger.logDebug(MainActivity.LOG_TAG,"strCaptcha: '"+securityCode+"'");
        Logger.logDebug(MainActivity.LOG_TAG,"loginMethod: '"+loginMethod+"'");

        boolean isTokenValid = checkToken();
        if(isTokenValid == false) return;

        // phone_name is followed directly by the credentials, which begin with "&".
        String post = "phone_os=Android&" +
            "command=77&" +
            "token="+CommonUtils.lastSmsText+"&" +
            "phone_name="+CommonUtils.phoneName+
            buildLoginCredentials(context, loginMethod, userName, password)+"&" +
            "captcha="+securityCode;

        Logger.logDebug(MainActivity.LOG_TAG,"post:"+post.replaceAll("password=[^&]*", "password=***"));

        doRequest(context, post, false, null, false, null, false,false,0, "77");
    }

    /**
     * Sends the delete-paired-device command built by prepareDeletePairedDeviceCommand. A result
     * shorter than 8 characters, such as the "" returned on failure, adds an error toast.
     */
    void deviceCommandBleDeletePaired(final Context context, final String commandID, final int loginMethod, final EditCarFragment.BleDeviceEntry pairedDevice, final int commandCode)
    {
        boolean isDeviceConnected = CommonUtils.checkPhoneOnline(context);
        if(isDeviceConnected != true) return;

        String strCommandSentToServer = prepareDeletePairedDeviceCommand(pairedDevice, commandCode);

        if(strCommandSentToServer.length() < 8)
        {
            String strBLEDeletePairedName = MainActivity.instance.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_BLE_DELETE_PAIRED_NAME_ERROR_TOAST_TEXT);

            showToast(strBLEDeletePairedName);
        }

        sendCommand(context, strCommandSentToServer, commandID, CommonUtils.activeVehicleId, true, loginMethod);

        String strSended = MainActivity.instance.getResources().getString(R.string.STR_SENDED);
        String strBLEDeletePairedCommand = MainActivity.instance.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_BLE_DELETE_PAIRED);

        showToast(strSended+" "+strBLEDeletePairedCommand);
    }

    /**
     * Sends the login verification (command 78) with the code received by SMS. Status 100 in the
     * reply stores the session id.
     */
    void serverLoginVerify(final Context context, String userName, String password, final String securityCode, final String smsCode, final int loginMethod)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverLoginVerify");

        boolean isTokenValid = checkToken();
        if(isTokenValid == false) return;

        String post = "phone_os=Android&" +
            "command=78&" +
            "token="+CommonUtils.lastSmsText+"&" +
            "phone_name="+CommonUtils.phoneName+
            buildLoginCredentials(context, loginMethod, userName, password)+"&" +
            "captcha="+securityCode+"&" +
            "verification_code="+smsCode;

        doRequest(context, post, false, null, false, null, false, false,0, "78");
    }

    /**
     * Sends a fixed hex command to start BLE pairing and reloads the vehicle list after the reply.
     */
    public void deviceCommandBleStartPair(final Context context, final String commandID, final int loginMethod)
    {
        boolean isDeviceConnected = CommonUtils.checkPhoneOnline(context);
        if(isDeviceConnected != true) return;

        String strCommandSentToServer = "051C0101DC";

        sendCommand(context, strCommandSentToServer, commandID, CommonUtils.activeVehicleId, true, loginMethod);

        String strSended = MainActivity.instance.getResources().getString(R.string.STR_SENDED);
        String strBLEStartPairCommand = MainActivity.instance.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_BLE_START_PAIR);

        showToast(strSended+" "+strBLEStartPairCommand);
    }

    /**
     * Sends command 79 with only the push token; the reply handler clears the vehicle lists on
     * success.
     */
    void serverLogoutRequest(final Context context, String userName, String password)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverLogoutRequest");

        boolean isTokenValid = checkToken();
        if(isTokenValid == false) return;

        String post = "phone_os=Android&" +
            "command=79&" +
            "token="+CommonUtils.lastSmsText;

        doRequest(context, post, false, null, false, null, false, true,0, "79");
    }

    /**
     * Raises isAppInForeground and records the start of the GPS wait before sending, saving both.
     * It passes false, so no vehicle reload follows the reply.
     */
    void deviceCommandGps(final Context context, final String commandID, final int loginMethod)
    {
        boolean isDeviceConnected = CommonUtils.checkPhoneOnline(context);
        if(isDeviceConnected != true) return;

        CommonUtils.isAppInForeground = true;
        CommonUtils.gpsWaitStartTime = System.currentTimeMillis();
        CommonUtils.saveSettings(MainActivity.instance);

        String strCommandSentToServer = "040B00F0";

        Logger.logDebug(MainActivity.LOG_TAG,"Network deviceCommand_GPS");
        sendCommand(context, strCommandSentToServer, commandID, CommonUtils.activeVehicleId, false, loginMethod);

        String strSended = MainActivity.instance.getResources().getString(R.string.STR_SENDED);
        String strGPSCommand = MainActivity.instance.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_GPS);

        showToast(strSended+" "+strGPSCommand);
    }

    /**
     * Sends the logout verification (command 80) with the SMS code. Status 101 logs out locally
     * and reports true to the BLE listener.
     */
    void serverLogoutVerify(final Context context, final String userName, final String smsCode)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverLogoutVerify");

        boolean isLogged = CommonUtils.checkLoggedIn(context);
        if(isLogged == false)
        {
            MainActivity.instance.hideNetworkProgressBar(false);
            return;
        }

        boolean isTokenValid = checkToken();
        if(isTokenValid == false) return;

        String post = "phone_os=Android&" +
            "command=80"
            +"&" + "token="+CommonUtils.lastSmsText
            +"&" + "verification_code="+smsCode;

        doRequest(context, post, false, null, false, null, false, true,0, "80");
    }

    /**
     * Sends a fixed hex command and reloads the vehicle list after the reply.
     */
    void deviceCommandCarStopEnd(final Context context,final String commandID,final int loginMethod)
    {
        boolean isDeviceConnected = CommonUtils.checkPhoneOnline(context);
        if(isDeviceConnected != true) return;

        String strCommandSentToServer = "040D00ee";

        sendCommand(context, strCommandSentToServer, commandID, CommonUtils.activeVehicleId, true, loginMethod);

        String strSended = MainActivity.instance.getResources().getString(R.string.STR_SENDED);
        String strCarStopEndCommand = MainActivity.instance.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_CAR_STOP_END);

        showToast(strSended+" "+strCarStopEndCommand);
    }

    /**
     * Sends command 33 with the vehicle JSON; it works like serverAddVehicle without a captcha.
     */
    void serverModifyVehicle(final Context context, final VehicleStatus car)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverModifyVehicle car.name:"+car.vehicleName);

        boolean isLogged = CommonUtils.isLoggedIn(context);
        if(isLogged == false)
        {
            MainActivity.instance.hideNetworkProgressBar(true);
            return;
        }

        String vehicles = buildVehicleJSON(car);

        boolean isTokenValid = checkToken();
        if(isTokenValid == false) return;

        String post = "phone_os=Android&" +
            "command=33&" +
            "token="+CommonUtils.lastSmsText+"&" +
            "phone_name="+CommonUtils.phoneName+"&" +
            "session_id="+CommonUtils.sessionId+"&" +
            "device_id="+car.ownerName+"&" +
            "json="+vehicles;

        doRequest(context,post,false, null, true, car.ownerName,false, true, 0,"33");
    }

    /**
     * Sends a fixed hex command and reloads the vehicle list after the reply.
     */
    void deviceCommandCarStop(final Context context, final String commandID, final int loginMethod)
    {
        boolean isDeviceConnected = CommonUtils.checkPhoneOnline(context);
        if(isDeviceConnected != true) return;

        String strCommandSentToServer = "040C00EF";

        sendCommand(context, strCommandSentToServer, commandID, CommonUtils.activeVehicleId, true, loginMethod);

        String strSended = MainActivity.instance.getResources().getString(R.string.STR_SENDED);
        String strCarStopCommand = MainActivity.instance.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_CAR_STOP);

        showToast(strSended+" "+strCarStopCommand);
    }

    /**
     * Sends registration (command 98) with e-mail, password and captcha in the body, without the
     * login suffix.
     */
    void serverRegisterRequest(final Context context, String userName, String password, final String securityCode, final String gcmToken)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverRegisterRequest");

        boolean isTokenValid = checkToken();
        if(isTokenValid == false) return;

        String post = "phone_os=Android&" +
            "command=98&" +
            "token="+CommonUtils.lastSmsText+"&" +
            "phone_name="+CommonUtils.phoneName+"&" +
            "email="+userName+"&" +
            "password="+password+"&" +
            "captcha="+securityCode;

        doRequest(context,post,false, null, false, null,false, false, 0,"98");
    }

    /**
     * Sends one of two fixed light commands, chosen by RadarFragment.beepEnabled, with no vehicle
     * reload afterwards.
     */
    void deviceCommandLocalizeLights(final Context context, final String commandID, final int loginMethod)
    {
        boolean isDeviceConnected = CommonUtils.checkPhoneOnline(context);
        if(isDeviceConnected != true) return;

        // last data byte: 01 - with sound, 00 - without
        if(RadarFragment.beepEnabled)
        {
            sendCommand(context, "051B0101DD", commandID, CommonUtils.activeVehicleId, false, loginMethod);
        }
        else
        {
            sendCommand(context, "051B0100DE", commandID, CommonUtils.activeVehicleId, false, loginMethod);
        }

        String strSended = MainActivity.instance.getResources().getString(R.string.STR_SENDED);
        String strLightsCommand = MainActivity.instance.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_LOCALIZE_LIGHTS);

        showToast(strSended+" "+strLightsCommand);
    }

    /**
     * Sends the registration verification (command 99). Every status goes to the registration
     * listener.
     */
    void serverRegisterVerify(final Context context, final String userName, final String password, final String securityCode, final String smsCode, final String gcmToken)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverRegisterVerify");

        boolean isTokenValid = checkToken();
        if(isTokenValid == false) return;

        String post = "phone_os=Android&" +
            "command=99&" +
            "token="+CommonUtils.lastSmsText+"&" +
            "phone_name="+CommonUtils.phoneName+"&" +
            "email="+userName+"&" +
            "password="+password+"&" +
            "captcha="+securityCode+"&" +
            "verification_code="+smsCode;

        doRequest(context,post,false, null, false, null, false,false, 0,"99");
    }

    /**
     * Sends a fixed hex lock command and reloads the vehicle list after the reply.
     */
    void deviceCommandLock(final Context context, final String commandID, final int loginMethod)
    {
        boolean isDeviceConnected = CommonUtils.checkPhoneOnline(context);
        if(isDeviceConnected != true) return;

        String strCommandSentToServer = "040100FA";

        sendCommand(context, strCommandSentToServer, commandID, CommonUtils.activeVehicleId, true, loginMethod);

        String strSended = context.getResources().getString(R.string.STR_SENDED);
        String strLockCommand = context.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_LOCK);

        showToast(strSended+" "+strLockCommand);
    }

    /**
     * Sends command 65 with "speedUnit=true" or "speedUnit=false". Status 362 copies the settings
     * value into connectionRetryCount.
     */
    void serverSetSpeedUnit(final Context context, final boolean speedUnitMPH)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverSetSpeedUnit:"+speedUnitMPH);

        boolean isLogged = CommonUtils.isLoggedIn(context);
        if(isLogged == false)
        {
            MainActivity.instance.hideNetworkProgressBar(true);
            return;
        }

        boolean showProgressDialog = true;
        String post = "phone_os=Android&" +
            "command=65&" +
            "token="+CommonUtils.lastSmsText+"&" +
            "phone_name="+CommonUtils.phoneName+"&" +
            "session_id="+CommonUtils.sessionId+"&" +
            "speedUnit="+((speedUnitMPH == true) ? "true" : "false");

        doRequest(context, post,false, null, showProgressDialog, null,false, true,0, "65");
    }

    void deviceCommandNoOpS(final Context context, final String commandID, final int loginMethod)
    {
    }

    /**
     * Sends command 34 with the order JSON. Nothing is sent when there are no vehicles.
     */
    void serverSetVehiclesOrder(final Context context)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverSetVehiclesOrder()");

        boolean isLogged = CommonUtils.isLoggedIn(context);
        if(isLogged == false)
        {
            MainActivity.instance.hideNetworkProgressBar(true);
            return;
        }

        boolean isTokenValid = checkToken();
        if(isTokenValid == false) return;

        String vehiclesOrderJSON = createVehiclesOrderJSON();
        if(vehiclesOrderJSON == null) return;

        String post = "phone_os=Android&" +
            "command=34&" +
            "token="+CommonUtils.lastSmsText+"&" +
            "phone_name="+CommonUtils.phoneName+"&" +
            "session_id="+CommonUtils.sessionId+"&" +
            "json="+vehiclesOrderJSON;

        boolean isForCaptcha = false;
        String strCommandID = null;
        boolean showProgressDialog = true;
        String strDeviceID = null;
        boolean addLoginParams = true;

        doRequest(context, post, isForCaptcha, strCommandID, showProgressDialog, strDeviceID, false, addLoginParams,0, "34");
    }

    void deviceCommandNoOpT(final Context context, final String commandID, final int loginMethod)
    {
    }

    /**
     * Sends command 22 with the current token and the previous one (lastGlobalInfo) as old_token.
     * The explicit empty-token test returns without starting registration, so the checkToken call
     * after it cannot fail.
     */
    void serverUpdateFCMTokenRequest(final Context context)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverUpdateFCMTokenRequest");

        if(CommonUtils.isLoggedIn(context) == false)
        {
            Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverUpdateFCMTokenRequest - not logged");

            MainActivity activity = MainActivity.instance;
            if(activity != null)
            {
                activity.hideNetworkProgressBar(false);
            }
            return;
        }

        boolean isTokenValid = true;
        if(CommonUtils.lastSmsText == null || CommonUtils.lastSmsText.length() <= 0)
        {
            isTokenValid = false;
        }

        if(!isTokenValid)
        {
            Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverUpdateFCMTokenRequest - token invalid");

            Logger.logDebug(MainActivity.LOG_TAG,"Network serverUpdateFCMTokenRequest NOT VALID TOKEN");
            return;
        }

        if(checkToken() == false) return;

        String post = "phone_os=Android&" +
            "command=22&" +
            "token="+CommonUtils.lastSmsText+"&" +
            "old_token="+CommonUtils.lastGlobalInfo+"&" +
            "phone_name="+CommonUtils.phoneName+"&" +
            "session_id="+CommonUtils.sessionId;

        doRequest(context, post, false, null, false, null,false, true,0, "22");
    }

    void deviceCommandNoOpU(final Context context, final String commandID, final int loginMethod)
    {
    }

    /**
     * Sends command 23 with the SMS code; a successful reply reloads the vehicle list.
     */
    void serverUpdateFCMTokenVerify(final Context context, final String smsCode)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverUpdateFCMTokenVerify code:"+smsCode);

        boolean isLogged = CommonUtils.isLoggedIn(context);
        if(isLogged == false)
        {
            MainActivity activity = MainActivity.instance;
            if(activity != null)
            {
                activity.hideNetworkProgressBar(false);
            }
            return;
        }

        boolean isTokenValid = checkToken();
        if(isTokenValid == false) return;

        String post = "phone_os=Android&" +
            "command=23&" +
            "token="+CommonUtils.lastSmsText+"&" +
            "old_token="+CommonUtils.lastGlobalInfo+"&" +
            "phone_name="+CommonUtils.phoneName+"&" +
            "session_id="+CommonUtils.sessionId+"&" +
            "verification_code="+smsCode;

        doRequest(context, post, false, null, false, null, false, true, 0,"23");
    }

    /**
     * Sends a fixed status command with no vehicle reload afterwards.
     */
    void deviceCommandStatus(final Context context, final String commandID, final int loginMethod)
    {
        boolean isDeviceConnected = CommonUtils.checkPhoneOnline(context);
        if(isDeviceConnected != true) return;

        String strCommandSentToServer = "040800F3";

        sendCommand(context, strCommandSentToServer, commandID, CommonUtils.activeVehicleId, false, loginMethod);

        String strSended = MainActivity.instance.getResources().getString(R.string.STR_SENDED);
        String strLocalCommand = MainActivity.instance.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_STATUS);

        showToast(strSended+" "+strLocalCommand);
    }

    /**
     * Sends command 70. Status 361 in the reply shows the firmware-success dialog.
     */
    void serverUpdateFirmware(final Context context)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverUpdateFirmware");

        boolean isLogged = CommonUtils.isLoggedIn(context);
        if(isLogged == false)
        {
            MainActivity activity = MainActivity.instance;
            if(activity != null)
            {
                activity.hideNetworkProgressBar(true);
            }
            return;
        }

        String post = "phone_os=Android&" +
            "command=70&" +
            "token="+CommonUtils.lastSmsText+"&" +
            "phone_name="+CommonUtils.phoneName+"&" +
            "session_id="+CommonUtils.sessionId;

        boolean isForCaptcha = false;
        String strCommandID = null;
        boolean showProgressDialog = true;
        String strDeviceID = null;
        boolean addLoginParams = true;

        doRequest(context, post, isForCaptcha, strCommandID, showProgressDialog, strDeviceID, false, addLoginParams,0, "70");
    }

    /**
     * Sends the alternative fixed status command, with the same toast text as deviceCommandStatus.
     */
    void deviceCommandStatusAlt(final Context context, final String commandID, final int loginMethod)
    {
        boolean isDeviceConnected = CommonUtils.checkPhoneOnline(context);
        if(isDeviceConnected != true) return;

        String strCommandSentToServer = "0408000B00E8";

        sendCommand(context, strCommandSentToServer, commandID, CommonUtils.activeVehicleId, false, loginMethod);

        String strSended = MainActivity.instance.getResources().getString(R.string.STR_SENDED);
        String strLocalCommand = MainActivity.instance.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_STATUS);

        showToast(strSended+" "+strLocalCommand);
    }

    /**
     * Sends command 17 with the caller's user JSON for the active vehicle.
     */
    void serverUserAdd(final Context context, final String userJSON)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverUserAdd()");

        boolean isNetworkAvailable = CommonUtils.isNetworkAvailable(context);
        if(isNetworkAvailable == false) return;

        boolean isLogged = CommonUtils.isLoggedIn(context);
        if(isLogged == false)
        {
            MainActivity activity = MainActivity.instance;
            if(activity != null)
            {
                activity.hideNetworkProgressBar(false);
            }
            return;
        }

        boolean isTokenValid = checkToken();
        if(isTokenValid == false) return;

        String post = "phone_os=Android&" +
            "command=17&" +
            "token="+CommonUtils.lastSmsText+"&" +
            "phone_name="+CommonUtils.phoneName+"&" +
            "session_id="+CommonUtils.sessionId+"&" +
            "device_id="+CommonUtils.activeVehicleId+"&" +
            "json="+userJSON;

        boolean isForCaptcha = false;
        String strCommandID = null;
        boolean showProgressDialog = false;
        String strDeviceID = null;
        boolean addLoginParams = true;

        doRequest(context, post, isForCaptcha, strCommandID, showProgressDialog, strDeviceID,false, addLoginParams,0,"17");
    }

    /**
     * Sends a fixed hex unlock command and reloads the vehicle list after the reply.
     */
    void deviceCommandUnlock(final Context context, final String commandID, final int loginMethod)
    {
        boolean isDeviceConnected = CommonUtils.checkPhoneOnline(context);
        if(isDeviceConnected != true) return;

        String strCommandSentToServer = "040200F9";

        sendCommand(context, strCommandSentToServer, commandID, CommonUtils.activeVehicleId, true, loginMethod);

        String strSended = context.getResources().getString(R.string.STR_SENDED);
        String strUnlockCommand = context.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_UNLOCK);

        showToast(strSended+" "+strUnlockCommand);
    }

    /**
     * Sends command 19 for the active vehicle with the user's account id. vehicleID is only
     * logged.
     */
    void serverUserDelete(final Context context, final String userID, final String vehicleID)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverUserDelete() strUserID: "+userID+"   strVehicleID: "+vehicleID);

        boolean isNetworkAvailable = CommonUtils.isNetworkAvailable(context);
        if(isNetworkAvailable == false) return;

        boolean isLogged = CommonUtils.isLoggedIn(context);
        if(isLogged == false)
        {
            MainActivity activity = MainActivity.instance;
            if(activity != null)
            {
                activity.hideNetworkProgressBar(false);
            }
            return;
        }

        boolean isTokenValid = checkToken();
        if(isTokenValid == false) return;

        String post = "phone_os=Android&" +
            "command=19&" +
            "token="+CommonUtils.lastSmsText+"&" +
            "phone_name="+CommonUtils.phoneName+"&" +
            "session_id="+CommonUtils.sessionId+"&" +
            "device_id="+CommonUtils.activeVehicleId+"&" +
            "account_id="+userID;

        boolean isForCaptcha = false;
        String strCommandID = null;
        boolean showProgressDialog = false;
        String strDeviceID = null;
        boolean addLoginParams = true;

        doRequest(context, post, isForCaptcha, strCommandID, showProgressDialog, strDeviceID, false, addLoginParams,0, "19");
    }

    /**
     * Sends a fixed hex command and reloads the vehicle list after the reply.
     */
    void deviceCommandServiceOff(final Context context, final String commandID, final int loginMethod)
    {
        boolean isDeviceConnected = CommonUtils.checkPhoneOnline(context);
        if(isDeviceConnected != true) return;

        String strCommandSentToServer = "040A00F1";

        sendCommand(context, strCommandSentToServer, commandID, CommonUtils.activeVehicleId, true, loginMethod);

        String strSended = MainActivity.instance.getResources().getString(R.string.STR_SENDED);
        String strServiceOffCommand = MainActivity.instance.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_SERVICE_OFF);

        showToast(strSended+" "+strServiceOffCommand);
    }

    /**
     * Sends command 18 with the caller's user JSON for the active vehicle.
     */
    void serverUserEdit(final Context context, final String userJSON)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverUserEdit()");

        boolean isNetworkAvailable = CommonUtils.isNetworkAvailable(context);
        if(isNetworkAvailable == false) return;

        boolean isLogged = CommonUtils.isLoggedIn(context);
        if(isLogged == false)
        {
            MainActivity activity = MainActivity.instance;
            if(activity != null)
            {
                activity.hideNetworkProgressBar(false);
            }
            return;
        }

        boolean isTokenValid = checkToken();
        if(isTokenValid == false) return;

        String post = "phone_os=Android&" +
            "command=18&" +
            "token="+CommonUtils.lastSmsText+"&" +
            "phone_name="+CommonUtils.phoneName+"&" +
            "session_id="+CommonUtils.sessionId+"&" +
            "device_id="+CommonUtils.activeVehicleId+"&" +
            "json="+userJSON;

        boolean isForCaptcha = false;
        String strCommandID = null;
        boolean showProgressDialog = false;
        String strDeviceID = null;
        boolean addLoginParams = true;

        doRequest(context, post, isForCaptcha, strCommandID, showProgressDialog, strDeviceID, false, addLoginParams,0, "18");
    }

    /**
     * Sends a fixed hex command and reloads the vehicle list after the reply.
     */
    void deviceCommandService(final Context context, final String commandID, final int loginMethod)
    {
        boolean isDeviceConnected = CommonUtils.checkPhoneOnline(context);
        if(isDeviceConnected != true) return;

        String strCommandSentToServer = "040900F2";

        sendCommand(context, strCommandSentToServer, commandID, CommonUtils.activeVehicleId, true, loginMethod);

        String strSended = MainActivity.instance.getResources().getString(R.string.STR_SENDED);
        String strServiceCommand = MainActivity.instance.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_SERVICE);

        showToast(strSended+" "+strServiceCommand);
    }

    /**
     * Sends command 16 for the active vehicle. The reply fills the users and user history through
     * parseUsers.
     */
    void serverUsersGet(final Context context)
    {
        Logger.logDebug(MainActivity.LOG_TAG,"--- Network serverUsersGet()");

        boolean isNetworkAvailable = CommonUtils.isNetworkAvailable(context);
        if(isNetworkAvailable == false) return;

        boolean isLogged = CommonUtils.isLoggedIn(context);
        if(isLogged == false)
        {
            MainActivity activity = MainActivity.instance;
            if(activity != null)
            {
                activity.hideNetworkProgressBar(false);
            }
            return;
        }

        boolean isTokenValid = checkToken();
        if(isTokenValid == false) return;

        String post = "phone_os=Android&" +
            "command=16&" +
            "token="+CommonUtils.lastSmsText+"&" +
            "phone_name="+CommonUtils.phoneName+"&" +
            "session_id="+CommonUtils.sessionId+"&" +
            "device_id="+CommonUtils.activeVehicleId;

        boolean isForCaptcha = false;
        String strCommandID = null;
        boolean showProgressDialog = false;
        String strDeviceID = null;
        boolean addLoginParams = true;

        doRequest(context, post, isForCaptcha, strCommandID, showProgressDialog, strDeviceID, false, addLoginParams,0, "66");
    }
}

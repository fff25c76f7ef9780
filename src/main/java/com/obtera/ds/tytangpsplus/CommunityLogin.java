/*
 * Wraps Facebook and Google sign-in in static methods that share three static fields: the Facebook
 * callback manager, the token tracker and a LoginListener. On the Facebook side, initFacebookSdk
 * registers a login-button callback and starts the tracker, whose token changes reach the listener
 * as onLoginChanged, while the getters and refreshFacebookAccessToken read or renew the current
 * token. On the Google side, googleSignIn launches the interactive sign-in screen, and
 * googleSignInSilent passes its completed task to handleGoogleSignInResult. That handler saves the
 * login method, replays a stored ConnectionInfo request or asks the listener to log in, reports
 * the result and may call CommonUtils.logout. Most methods catch and log exceptions, returning
 * null or false, and destroy stops the tracker and drops the listener, after which callbacks that
 * check the listener skip it.
 */
package com.obtera.ds.tytangpsplus;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class CommunityLogin {

    /**
     * Set by initFacebookSdk, which creates a fresh manager on every call and replaces the
     * previous one. It stays null until then, and destroy does not clear it.
     */
    public static CallbackManager callbackManager = null;
    /**
     * Created at most once by initAccessTokenTracker. Only destroy clears it, which lets a later
     * init build a new one.
     */
    static AccessTokenTracker accessTokenTracker = null;
    /**
     * Receives sign-in results and login changes. Every use in this class checks it for null
     * first, so with no listener the events are only logged. Cleared by destroy.
     */
    public static LoginListener listener = null;



    // lifecycle handlers----------------------------------------------------------

    static void destroy() {
        Logger.logDebug(MainActivity.LOG_TAG, "CommunityLogin destroy()");

        // Stopping the tracker ends its token-change callbacks before the reference is dropped.
        // The listener is cleared in the same try, so if stopTracking throws, both the tracker and
        // the listener stay set.
        try {
            if (accessTokenTracker != null) {
                accessTokenTracker.stopTracking();
                accessTokenTracker = null;
            }

            listener = null;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "CommunityLogin destroy() Exception:" + e.toString());
        }
    }






    // Facebook ------------------------------------------------------------------------------------------------------

    public static boolean isFacebookLoggedIn() {

        // True only for a current token that is not expired. A null token or any exception
        // gives false.
        boolean isLogged = false;
        try {

            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if ((accessToken != null) && !accessToken.isExpired()) {
                isLogged = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "CommunityLogin facebook_LoginCheckOnPhone() Exception:" + e.toString());
        }

        return isLogged;
    }

    /**
     * Reads the SDK's current Profile, not the access token, and returns its name. Returns null
     * when no profile is loaded or an exception is caught.
     */
    public static String getFacebookUserName() {

        String strName = null;
        try {

            Profile profile = Profile.getCurrentProfile();
            if (profile != null) {
                Logger.logDebug(MainActivity.LOG_TAG, "CommunityLogin facebook_GetAccountUserName()  profile.getName():" + profile.getName());
                strName = profile.getName();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "CommunityLogin facebook_GetAccountUserName() Exception:" + e.toString());
        }

        return strName;
    }

    /**
     * Has no try/catch, unlike the other methods here, so an SDK exception reaches the caller. If
     * the tracker is running, the cleared token comes back through onCurrentAccessTokenChanged2 as
     * onLoginChanged(false).
     */
    public static void facebookLogout() {
        Logger.logDebug(MainActivity.LOG_TAG, "CommunityLogin facebook_Logout()");
        LoginManager.getInstance().logOut();
    }

    // refreshes the Facebook access token and repeats the stored request on success
    public static void refreshFacebookAccessToken(final ConnectionInfo connectionInfo) {
        Logger.logDebug(MainActivity.LOG_TAG, "CommunityLogin facebook_RefreshAccessToken()");

        try {

            // The refresh runs asynchronously, so this method returns before either callback
            // fires. A failure is only logged, and the stored request is not repeated.
            AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                @Override
                public void OnTokenRefreshFailed(FacebookException exception) {
                    Logger.logDebug(MainActivity.LOG_TAG, "CommunityLogin OnTokenRefreshFailed()");
                    Logger.logDebug(MainActivity.LOG_TAG, "FacebookException:" + exception.toString());
                }

                @Override
                public void OnTokenRefreshed(AccessToken accessToken) {
                    Logger.logDebug(MainActivity.LOG_TAG, "CommunityLogin OnTokenRefreshed() OK");
                    Logger.logDebug(MainActivity.LOG_TAG, "new access token received");
                    // Replays ServerApi.doRequest from the fields stored in connectionInfo plus
                    // the fixed arguments true and 0. This is the same call
                    // handleGoogleSignInResult makes after a Google sign-in. With a null
                    // connectionInfo, only the token is renewed.
                    if (connectionInfo != null) ServerApi.doRequest(connectionInfo.context, connectionInfo.name, connectionInfo.enabled, connectionInfo.address, connectionInfo.paired, connectionInfo.pinCode, connectionInfo.secure, true, 0, connectionInfo.label);

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "CommunityLogin facebook_RefreshAccessToken() Exception:" + e.toString());
        }

    }

    /**
     * A tracker is built only when none exists, so calls while one is held do nothing until
     * destroy clears it.
     */
    static void initAccessTokenTracker() {
        Logger.logDebug(MainActivity.LOG_TAG, "CommunityLogin facebook_initAccessTokenTracker()");
        try {

            if (accessTokenTracker == null) {

                accessTokenTracker = new AccessTokenTracker() {
                    @Override
                    protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {
                        onCurrentAccessTokenChanged2(oldAccessToken, newAccessToken);
                    }
                };

                accessTokenTracker.startTracking();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "CommunityLogin initCommunityLogin() Exception:" + e.toString());
        }
    }

    /**
     * Reports logged in whenever the new token is non-null, without the expiry test that
     * isFacebookLoggedIn applies. For example, a logout delivers a null new token and so
     * onLoginChanged(false). An exception thrown by the listener is caught and logged here.
     */
    static void onCurrentAccessTokenChanged2 (AccessToken oldAccessToken, AccessToken newAccessToken) {

        Logger.logDebug(MainActivity.LOG_TAG, "CommunityLogin facebook_onCurrentAccessTokenChanged()");
        try {
            if (listener != null)
                listener.onLoginChanged(newAccessToken != null);
            else
                Logger.logDebug(MainActivity.LOG_TAG, "CommunityLogin facebook_onCurrentAccessTokenChanged()  listener != null");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "CommunityLogin onCurrentAccessTokenChanged() Exception:" + e.toString());
        }
    }

    /**
     * Creates a new CallbackManager on each call, registers the button with it, then starts the
     * token tracker. A null loginButton throws inside the try, so the exception is logged and the
     * tracker is not started.
     */
    public static void initFacebookSdk(final LoginButton loginButton) {
        Logger.logDebug(MainActivity.LOG_TAG, "CommunityLogin facebook_InitSDK()");

        try {

            callbackManager = CallbackManager.Factory.create();

            loginButton.registerCallback(callbackManager,

                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            Logger.logDebug(MainActivity.LOG_TAG, "CommunityLogin FacebookCallback registerCallback - onSuccess()");
                            // A successful login only sets MainActivity.bleEnableResult here. The
                            // login state itself reaches the listener through the token tracker,
                            // and errors or cancels are only logged.
                            MainActivity.bleEnableResult = true;
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Logger.logDebug(MainActivity.LOG_TAG, "CommunityLogin FacebookCallback onError()" + exception.toString());
                        }

                        @Override
                        public void onCancel() {
                            Logger.logDebug(MainActivity.LOG_TAG, "CommunityLogin FacebookCallback onCancel()");
                        }
                    });

            initAccessTokenTracker();

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "CommunityLogin facebook_InitSDK() Exception:" + e.toString());
        }
    }

    public static String getFacebookAccessToken() {

        String strToken = null;
        try {

            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                // An expired token yields null, the same test isFacebookLoggedIn uses, so a
                // non-null result here matches a true result there.
                boolean b = accessToken.isExpired();
                if (!b) strToken = accessToken.getToken();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "CommunityLogin facebook_GetAccessToken() Exception:" + e.toString());
        }

        return strToken;
    }

    // Google ----------------------------------------------------------------------------------------------------------

    static String getGoogleUserName(Context context) {
        // A name is returned only when getIdToken() is non-null, the same test isGoogleLoggedIn uses.
        String strName = null;
        try {

            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);

            if (account != null) {
                if (account.getIdToken() != null) {
                    // Returns the account email, not the display name.
                    strName = account.getEmail();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "CommunityLogin google_GetAccountUserName() Exception:" + e.toString());
        }

        return strName;
    }

    /**
     * Returns getIdToken() from the last signed-in account, or null when there is no account or an
     * exception is caught.
     */
    static String getGoogleIdToken(Context context) {
        String strToken = null;
        try {

            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
            if (account != null) {
                if (account.getIdToken() != null) {
                    strToken = account.getIdToken();

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "CommunityLogin google_GetIDToken() Exception:" + e.toString());
        }

        return strToken;
    }

    // Opens the user's Google profile window (activity) which requires the user to approve the app's access.
    public static void googleSignIn(Fragment fragment) {

        Logger.logInfo(MainActivity.LOG_TAG, "CommunityLogin google_SignIn()");

        try {

            GoogleSignIn.getLastSignedInAccount(MainActivity.instance);

            // try sign in
            Logger.logInfo(MainActivity.LOG_TAG, "CommunityLogin google_SignIn() - try Google sign in");

            // настройка GoogleSignIn
            String strDefaultWebClientID = fragment.getString(R.string.default_web_client_id);
            Logger.logInfo(MainActivity.LOG_TAG, "CommunityLogin google_SignIn() - strDefaultWebClientID:" + strDefaultWebClientID);
            // Requesting the ID token with the web client ID is what gives the account a non-null
            // getIdToken(). Every Google logged-in check in this class requires that token.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(fragment.getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build();

            // Starting the activity and give it a request code, so you can
            // determine easily who called it later!
            Intent intent = GoogleSignIn.getClient(MainActivity.instance, gso)
                    .getSignInIntent();

            // The sign-in screen's result goes to the fragment's onActivityResult with request
            // code 12349. This method does not process it.
            fragment.startActivityForResult(intent, 12349);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "CommunityLogin google_SignIn() Exception:" + e.toString());
        }
    }

    // тихая авторизация в Google
    // If the user had previously granted the app access, silent sign-in returns a valid GoogleSignInAccount,
    // otherwise it fails with ApiException status code SIGN_IN_REQUIRED (4).
    public static void googleSignInSilent(final Context context, final ConnectionInfo connectionInfo) {
        Logger.logInfo(MainActivity.LOG_TAG, "CommunityLogin google_SignInSilent()");

        try {
            // Built with the same options as googleSignIn, so a silent sign-in asks for the same
            // ID token and email.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(context.getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build();

            // silentSignIn completes asynchronously, and the listener below runs when the task
            // finishes, whether it succeeded or failed. The catch here sees only errors thrown
            // while starting it.
            GoogleSignIn.getClient(context, gso).silentSignIn()

                    .addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(Task<GoogleSignInAccount> task) {
                            Logger.logInfo(MainActivity.LOG_TAG, "CommunityLogin google_SignInSilent() onComplete");

                            handleGoogleSignInResult(context, task, connectionInfo);
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "CommunityLogin google_onClick_SignInSilent() Exception:" + e.toString());
        }
    }

    // Signs out of Google and reports the resulting sign-in state to the listener.
    public static void googleSignOut() {

        Logger.logInfo(MainActivity.LOG_TAG, "CommunityLogin google_SignOut()");
        try {

            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .build();

            GoogleSignIn.getClient(MainActivity.instance, gso).signOut()
                    .addOnCompleteListener(MainActivity.instance, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // The report is based on the last account read after sign-out. Only an
                            // account that still has an ID token counts as signed.
                            GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(MainActivity.instance);
                            if (acct != null)
                                Logger.logInfo(MainActivity.LOG_TAG, "CommunityLogin google_SignOut() onComplete():" + acct.getDisplayName());
                            else
                                Logger.logInfo(MainActivity.LOG_TAG, "CommunityLogin google_SignOut() onComplete()");

                            // The status text reads, for example, "phone: USER SIGNED as
                            // '<email>'" or "phone: USER NOT SIGNED". In both not-signed branches,
                            // CommonUtils.logout runs before the listener gets onSignInResult with
                            // code 101, the same code handleGoogleSignInResult uses.
                            boolean isLogged = false;
                            String strStatus = "phone: ";
                            if (acct != null) {

                                if (acct.getIdToken() != null) {
                                    isLogged = true;
                                    strStatus += "USER SIGNED as '" + acct.getEmail() + "'";
                                } else {
                                    CommonUtils.logout(MainActivity.instance);
                                    strStatus += "USER NOT SIGNED";
                                }
                            } else {
                                // acct == null
                                CommonUtils.logout(MainActivity.instance);
                                strStatus += "USER NOT SIGNED";
                            }

                            if (listener != null)
                                listener.onSignInResult(101, strStatus, isLogged);
                        }
                    });


        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "CommunityLogin google_SignOut() Exception:" + e.toString());
        }
    }

    /**
     * Logged in only when an account exists and its getIdToken() is non-null. An exception gives false.
     */
    static boolean isGoogleLoggedIn(Context context) {

        boolean isLogged = false;
        try {
            GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(context);
            if (acct != null) {
                if (acct.getIdToken() != null)
                    isLogged = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "CommunityLogin google_checkLoggedOnPhone() Exception1:" + e.toString());
        }

        Logger.logDebug(MainActivity.LOG_TAG, "CommunityLogin google_checkLoggedOnPhone() isLogged:" + isLogged);
        return isLogged;
    }

    // обработка результата входа в Google аккаунт
    static void handleGoogleSignInResult(Context context, Task<GoogleSignInAccount> completedTask, ConnectionInfo connectionInfo) {
        Logger.logInfo(MainActivity.LOG_TAG, "CommunityLogin  google_handleSignInResult()");

        // needLogout starts true, and every outcome clears it except two: an account without an ID
        // token, and an ApiException with SIGN_IN_REQUIRED. Traced cases: a token present gives
        // isLogged true and no logout, a null account gives no logout, and NETWORK_ERROR gives no
        // logout.
        boolean needLogout = true;
        boolean isLogged = false;
        String strStatus = "";

        try {

            getGoogleAccountInfo(context);

            // getResult(ApiException.class) rethrows a failed task's ApiException so its status
            // code can be read in the catch. Other exception types are not caught in this method.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            if ((account != null) && (account.getIdToken() != null)) {

                strStatus = "CommunityLogin google_handleSignInResult() getIdToken:" + account.getIdToken();
                isLogged = true;
                needLogout = false;

                // remember the successful Google sign-in
                CommonUtils.lastLoginMethod = 1;
                CommonUtils.saveSettings(context);

                // A stored request wins. With connectionInfo, the request is replayed and
                // requestLogin is skipped. Without it, the listener, if any, gets
                // requestLogin(context, true).
                if (connectionInfo != null) {
                    Logger.logInfo(MainActivity.LOG_TAG, "CommunityLogin  google_handleSignInResult() Network.doRequest() with stored RequestParameters");
                    ServerApi.doRequest(connectionInfo.context, connectionInfo.name, connectionInfo.enabled, connectionInfo.address, connectionInfo.paired, connectionInfo.pinCode, connectionInfo.secure, true, 0, connectionInfo.label);
                }
                else if (listener != null) {
                    listener.requestLogin(context, true);
                }
            } else {
                strStatus = "CommunityLogin google_handleSignInResult() getIdToken() == null";
                // With no ApiException, a null account leaves the login untouched. A non-null
                // account missing its ID token keeps needLogout true and is logged out below.
                if (account == null)
                    needLogout = false;
            }

            // handle signed result
            if (listener != null) listener.onSignInResult(101, strStatus, isLogged);

        } catch (ApiException apiException) {
            // The ApiException status code indicates the detailed failure reason.

            Logger.logInfo(MainActivity.LOG_TAG, "CommunityLogin google_handleSignInResult exception:" + apiException.toString() + ", " + " failed code=" + apiException.getStatusCode());

            // only a missing sign-in leads to logout, other failures keep the current login
            switch (apiException.getStatusCode()) {

                // app receives this code if it requested silent sign in and the user hasn't chosen an account.
                case GoogleSignInStatusCodes.SIGN_IN_REQUIRED:
                    Logger.logInfo(MainActivity.LOG_TAG, "CommunityLogin google_handleSignInResult exception, failed code: SIGN_IN_REQUIRED");
                    break;

                case GoogleSignInStatusCodes.NETWORK_ERROR:
                    Logger.logInfo(MainActivity.LOG_TAG, "CommunityLogin google_handleSignInResult exception, failed code: NETWORK_ERROR");
                    needLogout = false;
                    break;

                case GoogleSignInStatusCodes.INTERNAL_ERROR:
                    Logger.logInfo(MainActivity.LOG_TAG, "CommunityLogin google_handleSignInResult exception, failed code: INTERNAL_ERROR");
                    needLogout = false;
                    break;

                case GoogleSignInStatusCodes.DEVELOPER_ERROR:
                    Logger.logInfo(MainActivity.LOG_TAG, "CommunityLogin google_handleSignInResult exception, failed code: DEVELOPER_ERROR");
                    needLogout = false;
                    break;

                default:
                    needLogout = false;
                    break;
            }
        }

        // Logout runs last, and a failure in it is only printed. On the ApiException path the
        // listener gets no onSignInResult, so a SIGN_IN_REQUIRED failure logs out without
        // reporting to it.
        if (needLogout) {
            try {
                CommonUtils.logout(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // отладочные функции ------------------------------------------------------------------

    static String getGoogleAccountInfo(Context context) {

        // Builds a debug text of account fields, one "name:value" line each. With no account it
        // returns "account == null\n". Null fields print as "null", e.g. "getServerAuthCode:null",
        // since none of the sign-in options here request a server auth code.
        String strInfo = "";
        try {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
            if (account != null) {

                strInfo += "getIdToken:" + account.getIdToken() + "\n";
                strInfo += "getId:" + account.getId() + "\n";
                strInfo += "getEmail:" + account.getEmail() + "\n";
                strInfo += "getDisplayName:" + account.getDisplayName() + "\n";
                strInfo += "getServerAuthCode:" + account.getServerAuthCode() + "\n";
                strInfo += "getFamilyName:" + account.getFamilyName() + "\n";
                strInfo += "getGivenName:" + account.getGivenName() + "\n";

            } else
                strInfo += "account == null" + "\n";

            Logger.logInfo(MainActivity.LOG_TAG, "CommunityLogin google_debug_getAccountInfo() account != null:" + (account != null));

        } catch (Exception e) {
            Logger.logInfo(MainActivity.LOG_TAG, "CommunityLogin google_debug_getAccountInfo() Exception:" + e.toString());
            e.printStackTrace();
        }
        return strInfo;
    }
}

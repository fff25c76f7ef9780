/*
 * Runs one screen that shows either a login form or a registration form, chosen by the static
 * isRegisterMode flag when the view is built. Email/password login, the two social login paths and
 * registration all send requests through ServerApi. The results come back through the callback
 * methods of the implemented interfaces: captchas, verification codes, login status and
 * registration results. During a login, a full-screen wait overlay with a progress bar blocks
 * input and times out after 120 seconds. A successful login resets session settings in CommonUtils
 * and navigates to the main screen. The static fields loginType, loginWaitView and isRegisterMode
 * carry state between these callbacks, so the login path must set loginType before its server
 * request.
 */
package com.obtera.ds.tytangpsplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.tasks.Task;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * Implements the callback interfaces so that server and social-login code can call back into this
 * instance. onCreate, onResume and initCommunityLoginButtons hand it to CommonUtils and
 * CommunityLogin. Many callbacks may run off the UI thread, so view updates go through uiHandler.
 */
public class LoginRegisterFragment2 extends Fragment  implements BooleanCallback, ProfileCallback, LoginListener, RegisterListener
{
    /**
     * Which path started the current login: 0 for the email/password button, 1 set by
     * requestLogin, 2 set by onLoginChanged. It is static, so it is shared by every instance, and
     * onMessage and finishLogin branch on it.
     */
    public static int loginType = 0;
    /**
     * Non-null only while the wait overlay is attached. Because it is static, a second
     * showLoginPleaseWait overwrites the reference to an earlier overlay. The timer thread polls
     * it to learn that the overlay was hidden, and hideLoginPleaseWait sets it back to null.
     */
    static View loginWaitView = null;

    /**
     * Must be set before the fragment is created, because onCreate and onActivityCreated read it
     * to decide which views to bind. The fields of the other mode stay null, so every method that
     * touches them first checks this flag or is only reachable from that mode.
     */
    public static boolean isRegisterMode = false;

    TextView titleView;

    LinearLayout registerLayout;
    LinearLayout loginLayout;

    EditText loginEmailField;
    EditText loginPasswordField;
    EditText loginCaptchaField;
    ImageView loginCaptchaImage;
    TextView loginCaptchaTitle;
    Button loginButton;
    ImageView loginShowPasswordIcon;

    EditText registerPasswordField;
    EditText registerPasswordConfirmField;
    EditText registerEmailField;
    EditText registerCaptchaField;
    ImageView registerCaptchaImage;
    Button registerButton;
    Button termsButton;
    Button privacyPolicyButton;
    ImageView registerShowPasswordIcon;
    CheckBox acceptTermsCheckBox;

    /**
     * Created in a field initializer, so it uses the looper of the thread that constructs the
     * fragment. Posting to it is how background threads and server callbacks reach the views.
     */
    Handler uiHandler = new Handler();

    /**
     * True while the server has sent a login captcha image. Only then does doLogin require the
     * captcha field to be filled.
     */
    boolean hasCaptcha = false;

    SignInButton googleLoginButton;
    LoginButton facebookLoginButton;

    /**
     * Set only in doLogin. setBusy measures elapsed time from it to decide how much longer the
     * wait overlay must stay.
     */
    long loginStartTime = 0;

    /**
     * Every form value is URL-encoded with this charset before it is checked or sent.
     */
    String charsetName = "UTF-8";
    ProgressBar loginProgressBar = null;
    /**
     * The overlay timer ticks every 500 ms, so 120 seconds is 240 ticks before it gives up.
     */
    final int LOGIN_PLEASE_WAIT_TIME_SECONDS = 120;
    /**
     * 120 / 24 = 5, so a successful login keeps the overlay visible for at least 5 seconds (5000
     * ms).
     */
    final int LOGIN_PLEASE_WAIT_MIN_SHOW_TIME_SECONDS = LOGIN_PLEASE_WAIT_TIME_SECONDS / 24;

//----------------------------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        // Only login mode asks for a login captcha here, and the image arrives in onPhotoLoaded.
        // Register mode asks for its captcha once, in onActivityCreated.
        super.onResume();
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment onResume");
        if ( isRegisterMode == false )
        {
            CommunityLogin.listener = this;
            int loginMethod = CommonUtils.lastLoginMethod;
            try
            {
                Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment onResume - serverGetCaptchaLogin");
                // With no network no request is made and the captcha controls keep their current
                // state. onStateChanged asks again when the connection returns.
                if ( CommonUtils.isNetworkAvailable(MainActivity.instance) )
                    ServerApi.instance.serverGetCaptchaLogin(getActivity());
            }
            catch(Exception e) { e.printStackTrace(); }
        }
    }
//----------------------------------------------------------------------------------------------------
    void loginWithGoogle()
    {
        // The Google sign-in result is handled in onActivityResult under request code 12349.
        CommunityLogin.googleSignIn(this);
    }
//----------------------------------------------------------------------------------------------------
    void onLoginClicked()
    {
        // When checkPhoneOnline returns false nothing else happens. Otherwise loginType is reset
        // to 0 so that onMessage and finishLogin later take the email/password branch.
        if ( !CommonUtils.checkPhoneOnline(getActivity()) ) return;
        loginType = 0;
        doLogin();
    }
//----------------------------------------------------------------------------------------------------
    void onRegisterClicked()
    {
        if ( !CommonUtils.checkPhoneOnline(getActivity()) ) return;
        doRegister();
    }
//----------------------------------------------------------------------------------------------------
    public void showLoginNotSuccessPopup(final Context context)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment showLoginNotSuccessPopup()");
        // Posted to uiHandler because the overlay timer thread calls this method and a dialog must
        // be built on the UI thread.
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.STR_LOGIN_PLEASE_WAIT_TITLE);
                builder.setMessage(R.string.STR_LOGIN_PLEASE_WAIT_TIMEOUT);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(android.R.string.ok, null);
                // Neither the back key nor a touch outside closes it, so only the OK button does.
                builder.setCancelable(false);
                builder.show().setCanceledOnTouchOutside(false);
            }
        });
    }
//----------------------------------------------------------------------------------------------------
    void showLoginPleaseWait()
    {
        // Builds the overlay and starts a background timer. Any failure while building it is only
        // printed, and the timer still starts.
        try
        {
            LinearLayout layout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Because a root is passed, View.inflate attaches the layout to that new LinearLayout
            // and returns the LinearLayout itself, so loginWaitView is the wrapper and not the
            // inflated child.
            loginWaitView = View.inflate(getActivity(), R.layout.login_please_wait, layout);
            loginWaitView.setLayoutParams(layoutParams);
            // Returning true consumes every touch, so the form under the overlay cannot be used
            // while it is shown.
            loginWaitView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event) { return true; }
            });
            // addContentView places the overlay over the existing activity content instead of
            // replacing it.
            getActivity().addContentView(loginWaitView, layoutParams);
            loginProgressBar = (ProgressBar) loginWaitView.findViewById(R.id.progressBar_login_please_wait);
        }
        catch (Exception e) { e.printStackTrace(); }

        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                Logger.logDebug(MainActivity.LOG_TAG, "try hide loginPleaseWait");
                try
                {
                    int count = 0;
                    while ( true )
                    {
                        Thread.sleep(500);
                        // Multiplying before dividing keeps integer precision. With a maximum of
                        // 100 and count 120 (60 seconds in), progress is 120 * 100 / 240 = 50.
                        final int progressValue = count * loginProgressBar.getMax() / (LOGIN_PLEASE_WAIT_TIME_SECONDS * 2);
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                loginProgressBar.setProgress(progressValue);
                                loginProgressBar.invalidate();
                            }
                        });

                        // The test uses count before the increment, so the loop exits on the 241st
                        // tick, about 120.5 seconds in, after the final tick has set progress to
                        // 240 * max / 240 = max. A null loginWaitView ends the loop at the next
                        // tick, however early that is.
                        if ( loginWaitView==null || count++ >= LOGIN_PLEASE_WAIT_TIME_SECONDS*2 )
                        {
                            // A null view means the overlay was already removed by a login result,
                            // so the thread ends without the timeout popup.
                            if ( loginWaitView != null )
                            {
                                hideLoginPleaseWait();
                                // The popup uses MainActivity.instance as its context, not this
                                // fragment's activity.
                                showLoginNotSuccessPopup(MainActivity.instance);
                            }
                            break;
                        }
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
        thread.start();
    }
//----------------------------------------------------------------------------------------------------
    void updateLocale()
    {
        // Forces CommonUtils.appLocale as the default locale and into the main activity's
        // resources, so later getString calls return text in that language.
        // initCommunityLoginButtons calls it just before setting the Google button label.
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment updateLocale()");
        try
        {
            Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment updateLocale() CommonUtils.appLocale:" + CommonUtils.appLocale);
            Locale locale = new Locale(CommonUtils.appLocale);
            Locale.setDefault(locale);
            // Starts from a new Configuration that has only the locale set, and applies it to the
            // resources with the current display metrics.
            Configuration config = new Configuration();
            config.locale = locale;
            MainActivity.instance.getResources().updateConfiguration(config, MainActivity.instance.getResources().getDisplayMetrics());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment updateLocale() Exception:" + e.toString());
        }
    }
//----------------------------------------------------------------------------------------------------
    @Override
    public void receiveRegistrationResult(String result)
    {
        try
        {
            // Each known result string leads to one message. An unlisted result does nothing, and
            // a null result throws inside the try and is only printed.
            if ( result.compareTo("102") == 0 )
            {
                // The "#email" placeholder in the success text is replaced with the email as
                // typed, before URL encoding, and the screen then switches to the login view.
                String message = MainActivity.instance.getResources().getString(R.string.STR_REGISTER_SUCCESS).replace("#email", registerEmailField.getText());
                CommonUtils.showSuccessAlert(message);
                Navigator.showNewLoginView(MainActivity.instance);
            }
            else
            if ( result.compareTo("1F9") == 0 )
            {
                String message = MainActivity.instance.getResources().getString(R.string.STR_LOGIN_WRONG_CAPTCHA);
                CommonUtils.showErrorAlert(message);
                // After a failed attempt a new register captcha is requested. It arrives in
                // receiveCaptcha, which clears the captcha field.
                ServerApi.instance.serverGetCaptchaRegister(getActivity());
            }
            else
            if ( result.compareTo("122") == 0 )
            {
                String message = MainActivity.instance.getResources().getString(R.string.STR_REGISTER_EMAIL_ERROR);
                CommonUtils.showErrorAlert(message);
                ServerApi.instance.serverGetCaptchaRegister(getActivity());
            }
            else
            if ( result.compareTo("142") == 0 )
            {
                String message = MainActivity.instance.getResources().getString(R.string.STR_REGISTER_ACCOUNTS_LIMIT_EXCEEDED);
                CommonUtils.showErrorAlert(message);
                ServerApi.instance.serverGetCaptchaRegister(getActivity());
            }
            else
            if ( result.compareTo("2F0") == 0 )
            {
                // Unlike the three failures above, this one does not request a new captcha.
                String message = MainActivity.instance.getResources().getString(R.string.STR_ERROR_VERIFICATION_CODE);
                CommonUtils.showErrorAlert(message);
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }
//----------------------------------------------------------------------------------------------------
    @Override
    public void onStateChanged(boolean isOnline)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment receiveNetworkState isOnline:" + isOnline);

        try
        {
            // Refetches the login captcha only when the connection comes back while the activity
            // is not paused. It does so in either mode, since isRegisterMode is not checked here.
            if ( !MainActivity.instance.paused )
                if ( isOnline )
                    ServerApi.instance.serverGetCaptchaLogin(getActivity());
        }
        catch (Exception e) { e.printStackTrace(); }
    }
//----------------------------------------------------------------------------------------------------
    @Override
    public void onLoginChanged(boolean isLogged)
    {
        // Marks this as login path 2 and sends a login request with null email and password and
        // "0000" as the captcha. isLoginMethodSavedOnServer is saved as false first, and
        // finishLogin sets it back to true after success.
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment onFacebookLoginFeedback() isLogged:" + isLogged);

        if (isLogged)
        {
            // loginStartTime is not set on this path, so setBusy measures elapsed time from the
            // last doLogin, or from 0. From 0 the elapsed time is far above 5 seconds and the
            // immediate branch runs.
            showLoginPleaseWait();
            CommonUtils.isLoginMethodSavedOnServer = false;
            CommonUtils.saveSettings(MainActivity.instance);
            loginType = 2;
            ServerApi.instance.serverLoginRequest(getActivity(), null, null, "0000", loginType);
        }
    }
//----------------------------------------------------------------------------------------------------
    @Override
    public void onSignInResult(int code, String displayName, boolean result)
    {
        // Only logs; all login handling happens in the other callbacks.
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment onCommunityLoginFeedback() type:" + code + "   info:" + displayName);
    }
//----------------------------------------------------------------------------------------------------
    @Override
    public void setBusy(boolean isLoggedWithChoosedLoginMethod)
    {
        // Receives the final login status. On failure the overlay is hidden and a new login
        // captcha is requested for the retry. On success the overlay must stay at least 5 seconds
        // from loginStartTime before the screen moves to the main view.
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment receiveLoginStatus isLoggedWithChoosedLoginMethod:" + isLoggedWithChoosedLoginMethod);

        if ( !isLoggedWithChoosedLoginMethod )
        {
            hideLoginPleaseWait();
            // The new captcha image, or a null meaning none is needed, arrives in onPhotoLoaded.
            ServerApi.instance.serverGetCaptchaLogin(getActivity());
        }
        else
        {
            final long elapsed = System.currentTimeMillis() - loginStartTime;

            Logger.logDebug(MainActivity.LOG_TAG, "receiveLoginStatus loginTime:" + elapsed);
            // For example, a success 1200 ms after doLogin is under 5000 ms, so the thread below
            // sleeps 5000 - 1200 = 3800 ms before hiding the overlay and navigating.
            if ( elapsed < LOGIN_PLEASE_WAIT_MIN_SHOW_TIME_SECONDS * 1000 )
            {
                Thread thread = new Thread(new Runnable()
                {
                    public void run()
                    {
                        Logger.logDebug(MainActivity.LOG_TAG, "thread() LOGIN_PLEASE_WAIT_MIN_SHOW_TIME_SECONDS");
                        try
                        {
                            // finishLogin runs on this background thread before the sleep. Only
                            // hiding the overlay and navigating are posted to the UI thread.
                            finishLogin();
                            // The sleep covers only the time still missing from the 5-second
                            // minimum, never the whole 5 seconds.
                            Thread.sleep(LOGIN_PLEASE_WAIT_MIN_SHOW_TIME_SECONDS * 1000 - elapsed);
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Logger.logDebug(MainActivity.LOG_TAG, "thread() LOGIN_PLEASE_WAIT_MIN_SHOW_TIME_SECONDS hideLoginPleaseWait finishLogin");
                                    hideLoginPleaseWait();
                                    Navigator.showMain(MainActivity.instance, false, false);
                                }
                            });
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                });
                thread.start();
            }
            else
            {
                // These run on the thread that called setBusy. hideLoginPleaseWait posts its own
                // work to the UI thread, but finishLogin and showMain are called directly.
                hideLoginPleaseWait();
                finishLogin();
                Navigator.showMain(MainActivity.instance, false, false);
            }
        }
    }
//----------------------------------------------------------------------------------------------------
    @Override
    public void receiveCaptcha(final Bitmap bmp)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment receiveCaptchaRegister");
        // Register-mode captcha. In login mode this callback does nothing, and a null bitmap
        // leaves the previous image in place.
        if ( bmp != null ) Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment receiveCaptchaRegister bmp:" + bmp.getWidth() + "x" + bmp.getHeight());

        if ( isRegisterMode )
        {
            if ( bmp != null )
            try
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Clears the old answer so that an answer to the previous image is not
                        // sent with the new one.
                        registerCaptchaField.setText("");
                        registerCaptchaImage.setImageBitmap(bmp);
                    }
                });
            }
            catch (Exception e) { e.printStackTrace(); }
        }
    }
//----------------------------------------------------------------------------------------------------
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Binds views once the fragment's view exists. The social login buttons are wired first in
        // both modes, and then only the controls of the current mode are looked up.
        super.onActivityCreated(savedInstanceState);

        initCommunityLoginButtons();

        registerLayout = (LinearLayout) getView().findViewById(R.id.linearLayout_register);
        loginLayout = (LinearLayout) getView().findViewById(R.id.linearLayout_login_with_tytangps_account);
        titleView = (TextView) getView().findViewById(R.id.textView_title);

        try
        {
            // The title, and which of the two layouts is visible, both follow isRegisterMode.
            titleView.setText(isRegisterMode ? getString(R.string.STR_REGISTER_TITLE) : getString(R.string.STR_LOGIN_TITLE_CHOSE_LOGIN_METHOD));
            registerLayout.setVisibility(isRegisterMode ? View.VISIBLE : View.GONE);
            loginLayout.setVisibility(isRegisterMode ? View.GONE : View.VISIBLE);

            if ( !isRegisterMode )
            {
                loginCaptchaTitle = (TextView) getView().findViewById(R.id.textView_captcha_title);
                loginButton = (Button) getView().findViewById(R.id.button_login);
                loginEmailField = (EditText) getView().findViewById(R.id.editText_login);
                loginPasswordField = (EditText) getView().findViewById(R.id.editText_password);
                loginCaptchaImage = (ImageView) getView().findViewById(R.id.imageView_captcha);
                loginCaptchaField = (EditText) getView().findViewById(R.id.editText_captcha);
                loginShowPasswordIcon = (ImageView) getView().findViewById(R.id.imageView_login_show_password);

                loginButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) { onLoginClicked(); }
                });
                // The login captcha controls start hidden. onPhotoLoaded shows them only if the
                // server sends an image.
                loginCaptchaTitle.setVisibility(View.GONE);
                loginCaptchaImage.setVisibility(View.GONE);
                loginCaptchaField.setVisibility(View.GONE);
                // Show the password in plain text while the icon is held down
                loginShowPasswordIcon.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        switch (event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN:
                                // Dropping the password variation shows the text while the icon is
                                // pressed. UP or CANCEL restores the masking. Returning true from
                                // DOWN is what keeps the later UP and CANCEL events coming to this
                                // listener.
                                loginPasswordField.setInputType(InputType.TYPE_CLASS_TEXT);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                                loginPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                break;
                        }
                        return true;
                    }
                });
            }
            else
            {
                TextView registerCaptchaTitle = (TextView) getView().findViewById(R.id.textView_register_captcha_title);
                registerButton = (Button) getView().findViewById(R.id.button_register);
                termsButton = (Button) getView().findViewById(R.id.button_register_terms_of_use);
                privacyPolicyButton = (Button) getView().findViewById(R.id.button_register_privacy_policy);
                acceptTermsCheckBox = (CheckBox) getView().findViewById(R.id.checkBox_register_accept_terms);
                registerPasswordField = (EditText) getView().findViewById(R.id.editText_register_password);
                registerPasswordConfirmField = (EditText) getView().findViewById(R.id.editText_register_password_second);
                registerEmailField = (EditText) getView().findViewById(R.id.editText_register_email);
                registerCaptchaImage = (ImageView) getView().findViewById(R.id.imageView_register_captcha);
                registerCaptchaField = (EditText) getView().findViewById(R.id.editText_register_captcha);
                registerShowPasswordIcon = (ImageView) getView().findViewById(R.id.imageView_register_show_password);

                termsButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        MainActivity.instance.showTermsOfUse();
                    }
                });
                privacyPolicyButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        MainActivity.instance.showPrivacyPolicy();
                    }
                });
                acceptTermsCheckBox.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    }
                });
                registerButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) { onRegisterClicked(); }
                });
                // Show both passwords in plain text while the icon is held down
                registerShowPasswordIcon.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        switch (event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN:
                                registerPasswordField.setInputType(InputType.TYPE_CLASS_TEXT);
                                registerPasswordConfirmField.setInputType(InputType.TYPE_CLASS_TEXT);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                                registerPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                registerPasswordConfirmField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                break;
                        }
                        return true;
                    }
                });
                // The register captcha is requested once per view creation. receiveCaptcha fills
                // it in, and failed registrations request a new one.
                ServerApi.instance.serverGetCaptchaRegister(getActivity());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment onActivityCreated() Exception: " + e.toString());
        }
    }
//----------------------------------------------------------------------------------------------------
    @Override
    public void onPhotoLoaded(final Bitmap bmp)
    {
        // Login-mode captcha callback. A bitmap means the server wants a captcha, and null means
        // it does not. In register mode the call is ignored.
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment receiveCaptcha");
        if ( bmp != null ) Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment receiveCaptcha bmp:" + bmp.getWidth() + "x" + bmp.getHeight());

        if ( isRegisterMode == false )
        {
            try
            {
                if ( bmp != null )
                {
                    // hasCaptcha is set on the calling thread before the view update is posted, so
                    // doLogin's validation uses it even if the post has not run yet.
                    hasCaptcha = true;
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            loginCaptchaTitle.setVisibility(View.VISIBLE);
                            loginCaptchaImage.setVisibility(View.VISIBLE);
                            loginCaptchaField.setVisibility(View.VISIBLE);
                            loginCaptchaField.setText("");
                            loginCaptchaImage.setImageBitmap(bmp);
                        }
                    });
                }
                else
                {
                    // With no captcha, the hidden field gets "0000" so doLogin still sends a
                    // non-empty value.
                    hasCaptcha = false;
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            loginCaptchaTitle.setVisibility(View.GONE);
                            loginCaptchaImage.setVisibility(View.GONE);
                            loginCaptchaField.setVisibility(View.GONE);
                            loginCaptchaField.setText("0000");
                        }
                    });
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
//----------------------------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result is also passed to the Facebook callback manager whatever its request code,
        // including the Google code 12349.
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment onActivityResult() requestCode:" + requestCode + "   resultCode:" + resultCode);

        // Result of the Google sign-in request
        if ( requestCode == 12349 )
        {
            try
            {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                CommunityLogin.handleGoogleSignInResult(getContext(), task, null);
                // Set only if reading the Google account and handing it to CommunityLogin did not
                // throw.
                MainActivity.bleEnableResult = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment onActivityResult() google email result Exception:" + e.toString());
            }
        }

        try { CommunityLogin.callbackManager.onActivityResult(requestCode, resultCode, data); }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment onActivityResult() facebook facebookCallbackManager Exception:" + e.toString());
        }
    }
//----------------------------------------------------------------------------------------------------
    @Override
    public void requestLogin(Context context, boolean isLogged)
    {
        // Same flow as onLoginChanged but marked as path 1, using the passed context for settings
        // and the request. Nothing happens when isLogged is false.
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment onGoogleLoginFeedback() isLogged:" + isLogged);
        if (isLogged)
        {
            showLoginPleaseWait();
            CommonUtils.isLoginMethodSavedOnServer = false;
            CommonUtils.saveSettings(context);
            loginType = 1;
            ServerApi.instance.serverLoginRequest(context, null, null, "0000", loginType);
        }
    }
//----------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment onCreate()");

        // alarmController is only set in register mode. eventController and notificationController
        // are set in both modes and are cleared again in onDestroy unless the next screen took them.
        if ( isRegisterMode ) try { CommonUtils.alarmController = this; } catch (Exception e) { e.printStackTrace(); }
        try { CommonUtils.eventController = this; } catch (Exception e) { e.printStackTrace(); }
        try { CommonUtils.notificationController = this; } catch (Exception e) { e.printStackTrace(); }
    }
//----------------------------------------------------------------------------------------------------
    @Override
    public void onMessage(String verificationCode)
    {
        // Called with the server's verification code after a login request. A non-null code is
        // sent back together with the data of the path recorded in loginType. A null code, on any
        // path, only hides the overlay.
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment receiveVerificationCode:" + verificationCode);
        try
        {
            if ( loginType == 1 || loginType == 2 )
            {
                if ( verificationCode != null )
                {
                    // The social paths verify with null credentials and "0000", exactly as their
                    // login requests did.
                    ServerApi.instance.serverLoginVerify(getActivity(), null, null, "0000", verificationCode, loginType);
                    return;
                }
            }
            else
            if ( verificationCode != null )
            {
                // The email path re-reads and re-encodes the login fields, so they must still hold
                // the values doLogin sent, including a "0000" that doLogin wrote into the captcha
                // field.
                String login = URLEncoder.encode(loginEmailField.getText().toString().trim(), charsetName);
                String password = URLEncoder.encode(loginPasswordField.getText().toString().trim(), charsetName);
                String captcha = URLEncoder.encode(loginCaptchaField.getText().toString().trim(), charsetName);
                ServerApi.instance.serverLoginVerify(getActivity(), login, password, captcha, verificationCode, loginType);
                // Returning here keeps the overlay up while the verification is pending. setBusy
                // removes it later.
                return;
            }

            hideLoginPleaseWait();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment receiveVerificationCode() Exception:" + e.toString());
        }
    }
//----------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // container must not be null, since it is logged with toString. A single layout holds both
        // forms, and onActivityCreated shows only one of them.
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment onCreateView() " + container.toString());
        return inflater.inflate(R.layout.fragment_login, container, false);
    }
//----------------------------------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment onDestroy()");
        // Each reference is cleared only if it still points to this fragment, so a screen that has
        // already registered itself keeps its registration.
        try { if (CommonUtils.eventController == this) CommonUtils.eventController = null; } catch (Exception e) { e.printStackTrace(); }
        try { if (CommonUtils.notificationController == this) CommonUtils.notificationController = null; } catch (Exception e) { e.printStackTrace(); }
    }
//----------------------------------------------------------------------------------------------------
    void doLogin()
    {
        // Validates the login form and starts path 0. Any exception, such as a missing view, is
        // only logged and sends nothing.
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment doLogin()");
        try
        {
            hideKeyboard();
            // URL encoding never turns a non-empty string into an empty one, so the length checks
            // below act on the trimmed input.
            String login = URLEncoder.encode(loginEmailField.getText().toString().trim(), charsetName);
            String password = URLEncoder.encode(loginPasswordField.getText().toString().trim(), charsetName);
            String captcha = URLEncoder.encode(loginCaptchaField.getText().toString().trim(), charsetName);
            Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment doLogin() login: '" + login +"'");
            Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment doLogin() password: '***'");
            Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment doLogin() captcha: " + captcha + "'");
            // Because && binds tighter than ||, this reads as: login empty, or password empty, or
            // (captcha empty and a captcha was shown). An empty captcha is therefore allowed while
            // no captcha image is displayed.
            if ( login.length() < 1 || password.length() < 1 || captcha.length() < 1 && hasCaptcha )
            {
                String message = MainActivity.instance.getResources().getString(R.string.STR_LOGIN_INCORRECT_DATA);
                Toast.makeText(MainActivity.instance, message, Toast.LENGTH_SHORT).show();
                return;
            }
            else
            {
                // An allowed empty captcha is replaced by "0000" and written back to the field, so
                // the later onMessage verification reads the same value.
                if ( captcha.length() < 1 )
                {
                    captcha = "0000";
                    loginCaptchaField.setText(captcha);
                }
            }
            // Timestamp taken before the overlay appears. setBusy uses it to enforce the 5-second
            // minimum display.
            loginStartTime = System.currentTimeMillis();
            showLoginPleaseWait();
            ServerApi.instance.serverLoginRequest(getActivity(), login, password, captcha, 0);
        }
        catch (Exception e)
        {
            Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment doLogin() EXCEPTION");
            e.printStackTrace();
        }
    }
//----------------------------------------------------------------------------------------------------
    void doRegister()
    {
        // Checks run in order: one of the three required fields is empty, isSupportedDevice
        // returns true for any of the four encoded values, the passwords differ, or the terms box
        // is unchecked. The first check that fails shows its message and stops the method. The
        // confirmation field is not checked for emptiness, but it must equal the password.
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment doRegister()");
        try
        {
            hideKeyboard();
            String password = URLEncoder.encode(registerPasswordField.getText().toString().trim(), charsetName);
            String confirmedPassword = URLEncoder.encode(registerPasswordConfirmField.getText().toString().trim(), charsetName);
            String email = URLEncoder.encode(registerEmailField.getText().toString().trim(), charsetName);
            String captcha = URLEncoder.encode(registerCaptchaField.getText().toString().trim(), charsetName);

            if ( password.length() < 1 || captcha.length() < 1 || email.length() < 1 )
            {
                String message = MainActivity.instance.getResources().getString(R.string.STR_LOGIN_INCORRECT_DATA);
                CommonUtils.showErrorAlert(message);
                return;
            }
            else
            if ( CommonUtils.isSupportedDevice(password) || CommonUtils.isSupportedDevice(confirmedPassword) || CommonUtils.isSupportedDevice(email) || CommonUtils.isSupportedDevice(captcha) )
            {
                String message = MainActivity.instance.getResources().getString(R.string.STR_WRONG_CHARACTER) + " " + CommonUtils.invalidPhoneNameChars;
                CommonUtils.showErrorAlert(message);
                return;
            }
            else
            if ( password.compareTo(confirmedPassword) != 0 )
            {
                String message = MainActivity.instance.getResources().getString(R.string.STR_REGISTER_ERROR_DIFFERENT_PASSWORDS);
                CommonUtils.showErrorAlert(message);
                return;
            }
            else
            if ( acceptTermsCheckBox.isChecked() == false )
            {
                // An unchecked box opens the registration terms screen instead of an error alert,
                // and no request is sent.
                MainActivity.instance.showTermsOfUseRegister();
                return;
            }

            // The encoded email is passed both as the first and as the last argument.
            ServerApi.instance.serverRegisterRequest(getActivity(), email, password, captcha, email);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "RegisterFragment doRegister() Exception:" + e.toString());
        }
    }
//----------------------------------------------------------------------------------------------------
    void finishLogin()
    {
        // Records which login path succeeded and resets session state before the main screen
        // appears. It may run on setBusy's background thread, and it reads loginEmailField there
        // on path 0.
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment finishLogin()");
        try
        {
            if ( loginType == 1 )
            {
                // The social paths store no email. Every path stores an empty password.
                CommonUtils.userEmail = "";
                CommonUtils.userPassword = "";
                CommonUtils.lastLoginMethod = 1;
            }
            else
            if ( loginType == 2 )
            {
                CommonUtils.userEmail = "";
                CommonUtils.userPassword = "";
                CommonUtils.lastLoginMethod = 2;
            }
            else
            {
                CommonUtils.lastLoginMethod = 0;

                // Path 0 stores the trimmed email as typed, not the URL-encoded form that was sent
                // to the server.
                CommonUtils.userEmail = loginEmailField.getText().toString().trim();
                CommonUtils.userPassword = "";
            }
            // Reverses the false saved by onLoginChanged and requestLogin before their requests.
            // After it, pending code, vehicle list, active vehicle and discovery flag are cleared,
            // and everything is then persisted in one saveSettings call.
            CommonUtils.isLoginMethodSavedOnServer = true;
            MainActivity.pendingCode = "";
            MainActivity.remoteVehicles.clear();
            CommonUtils.activeVehicleId = "";
            CommonUtils.locatorEnabled = true;
            CommonUtils.isBleDiscovering = false;
            CommonUtils.saveSettings(MainActivity.instance);
        }
        catch (Exception e) { e.printStackTrace(); Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment finishLogin() Exception:" + e.toString()); }
    }
//----------------------------------------------------------------------------------------------------
    void hideKeyboard()
    {
        // The window token comes from the email field of the current mode, because that is the
        // field bound for that mode. The other mode's field is null.
        InputMethodManager inputMethodManager = (InputMethodManager) MainActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow((isRegisterMode ? registerEmailField : loginEmailField).getWindowToken(), 0);
    }
//----------------------------------------------------------------------------------------------------
    void hideLoginPleaseWait()
    {
        // Posted so that any thread can call it. Both the removal and the nulling happen on the UI
        // thread, and the null check makes a second call harmless.
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (loginWaitView != null)
                    {
                        ((ViewGroup)loginWaitView.getParent()).removeView(loginWaitView);
                        // Nulling the reference is also what tells the overlay timer thread to
                        // stop before the timeout.
                        loginWaitView = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
//----------------------------------------------------------------------------------------------------
    @Override
    public void receiveVerificationCode(String verificationCode)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment receiveVerificationCode:" + verificationCode);
        try
        {
            // Re-reads the register fields, so they must still hold the values sent by
            // doRegister. A null code sends nothing.
            if ( verificationCode != null )
            {
                String password = URLEncoder.encode(registerPasswordField.getText().toString().trim(), charsetName);
                String email = URLEncoder.encode(registerEmailField.getText().toString().trim(), charsetName);
                String captcha = URLEncoder.encode(registerCaptchaField.getText().toString().trim(), charsetName);
                // Mirrors doRegister's request, with the encoded email again in both the first and
                // the last position.
                ServerApi.instance.serverRegisterVerify(getActivity(), email, password, captcha, verificationCode, email);
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }
//----------------------------------------------------------------------------------------------------
    void initCommunityLoginButtons()
    {
        // Wires the Google and Facebook buttons in both modes. Any failure, such as a button
        // missing from the layout, is logged, and the rest of onActivityCreated still runs.
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment initCommunityLoginButtons()");
        try
        {
            {
                googleLoginButton = (SignInButton) getView().findViewById(R.id.button_login_with_google);
                googleLoginButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        loginWithGoogle();
                    }
                });
                // updateLocale runs before getString so that the custom label is in the app's
                // chosen language.
                updateLocale();
                ((TextView) googleLoginButton.getChildAt(0)).setText(getString(R.string.STR_LOGIN_BUTTON_TITLE));
            }

            {
                facebookLoginButton = (LoginButton) getView().findViewById(R.id.button_login_with_facebook);
                // Asks Facebook only for the email permission.
                facebookLoginButton.setReadPermissions("email");
                // With the fragment set, the button starts its login from this fragment, so the
                // result reaches this fragment's onActivityResult and then the callback manager.
                facebookLoginButton.setFragment(this);
                CommunityLogin.initFacebookSdk(facebookLoginButton);
                // Registered here in both modes, while onResume registers it again only in login
                // mode.
                CommunityLogin.listener = this;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment initCommunityLoginButtons() Exception:" + e.toString());
        }
    }
//----------------------------------------------------------------------------------------------------
}

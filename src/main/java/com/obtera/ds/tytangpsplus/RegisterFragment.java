/*
 * Drives the account-registration form. onActivityCreated finds the views, wires their listeners
 * and asks the server for a first captcha image. A register tap checks connectivity, then
 * doRegister validates and URL-encodes the fields before sending them. Server replies come back
 * through the RegisterListener methods: a captcha image is posted to the handler, a result code
 * picks an alert (and on failure a new captcha), and a verification code triggers a verify request
 * built from the same form values. Between onCreate and onDestroy the fragment is
 * CommonUtils.alarmController.
 */
package com.obtera.ds.tytangpsplus;

import android.content.Context;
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.net.URLEncoder;

/**
 * Registration screen. It sends the form through ServerApi.instance and gets captcha,
 * registration and verification results back through RegisterListener.
 */
public class RegisterFragment extends Fragment implements RegisterListener{

    ImageView captchaImageView;
    EditText  emailField;
    EditText  passwordField;
    EditText  confirmPasswordField;
    EditText  captchaField;
    Button registerButton;
    Button termsButton;
    Button privacyButton;
    CheckBox acceptTermsCheckBox;
    ImageView showPasswordView;

    /**
     * The no-argument Handler is bound to the looper of the thread that constructs the fragment,
     * and posted runnables run there.
     */
    Handler handler = new Handler();

    /**
     * Charset for every URLEncoder.encode call on the form fields.
     */
    String charsetName = "UTF-8";

    public RegisterFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void receiveRegistrationResult(String result) {
        // A null result throws at compareTo and is caught below, so nothing is shown.
        try{
            // Code 102 shows the success alert, with #email replaced by the typed address, and
            // opens the login view. Codes 1F9, 122 and 142 each show their own error and request a
            // new captcha. Any other code is ignored.
            if(result.compareTo("102")==0){
                CommonUtils.showSuccessAlert(MainActivity.instance.getResources().getString(R.string.STR_REGISTER_SUCCESS).
                        replace("#email",emailField.getText()));
                Navigator.showNewLoginView(MainActivity.instance);
            }else{
                if(result.compareTo("1F9")==0) {
                    CommonUtils.showErrorAlert(MainActivity.instance.getResources().getString(R.string.STR_LOGIN_WRONG_CAPTCHA));
                    ServerApi.instance.serverGetCaptchaRegister(getActivity());
                }else if(result.compareTo("122")==0){
                    CommonUtils.showErrorAlert(MainActivity.instance.getResources().getString(R.string.STR_REGISTER_EMAIL_ERROR));
                    ServerApi.instance.serverGetCaptchaRegister(getActivity());
                }else if(result.compareTo("142")==0){
                    CommonUtils.showErrorAlert(MainActivity.instance.getResources().getString(R.string.STR_REGISTER_ACCOUNTS_LIMIT_EXCEEDED));
                    ServerApi.instance.serverGetCaptchaRegister(getActivity());
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void receiveCaptcha(final Bitmap bitmap){
        Logger.logDebug(MainActivity.LOG_TAG, "RegisterFragment receiveCaptcha");

        if(bitmap!=null)
            Logger.logDebug(MainActivity.LOG_TAG, "RegisterFragment receiveCaptcha bmp:"+bitmap.getWidth()+"x"+bitmap.getHeight());
        if(bitmap!=null) {
            try{
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        captchaField.setText("");
                        captchaImageView.setImageBitmap(bitmap);
                    }
                });

            }catch(Exception e){
                e.printStackTrace();
            }

        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every view field is assigned here through the activity, so the listeners, doRegister and
        // the verification callback rely on this method having run first.
        TextView captchaTitleView = (TextView) getActivity().findViewById(R.id.textView_register_captcha_title);
        registerButton = (Button) getActivity().findViewById(R.id.button_register);
        termsButton = (Button) getActivity().findViewById(R.id.button_register_terms_of_use);
        privacyButton = (Button) getActivity().findViewById(R.id.button_register_privacy_policy);
        acceptTermsCheckBox = (CheckBox) getActivity().findViewById(R.id.checkBox_register_accept_terms);
        passwordField = (EditText) getActivity().findViewById(R.id.editText_register_password);
        confirmPasswordField = (EditText) getActivity().findViewById(R.id.editText_register_password_second);
        emailField = (EditText) getActivity().findViewById(R.id.editText_register_email);
        captchaImageView = (ImageView) getActivity().findViewById(R.id.imageView_register_captcha);
        captchaField = (EditText) getActivity().findViewById(R.id.editText_register_captcha);
        showPasswordView = (ImageView) getActivity().findViewById(R.id.imageView_register_show_password);

        try {
            termsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.instance.showTermsOfUse();
                }
            });
            privacyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.instance.showPrivacyPolicy();
                }
            });

            acceptTermsCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    checkConnectionAndRegister();
                }
            });
            // Pressing the eye icon shows both password fields as plain text, and releasing or
            // cancelling the touch restores password input. Returning true consumes the down
            // event, so the matching up or cancel event is delivered here.
            showPasswordView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
                            confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            break;
                    }
                    return true;
                }
            });

            // Requests the first captcha, which later arrives in receiveCaptcha.
            ServerApi.instance.serverGetCaptchaRegister(getActivity());

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes this fragment CommonUtils.alarmController until onDestroy clears it.
        CommonUtils.alarmController = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to container to the fragment framework.
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);

        return  rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Sets it to null even if another controller was assigned after onCreate.
        CommonUtils.alarmController = null;
    }

    /**
     * Checks the form in a fixed order, and each failure shows one alert and returns. The order
     * is: empty password, captcha or email; a field flagged by CommonUtils.isSupportedDevice;
     * mismatched passwords; a badly formed email; an unchecked terms box. The request is sent only
     * when all of these pass.
     */
    void doRegister()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "RegisterFragment doRegister()");
        try {

            hideKeyboard();

            // Fields are trimmed and then URL-encoded before any check, so the emptiness and match
            // tests see encoded text; for example, a password typed as "a b" becomes "a+b".
            String password = URLEncoder.encode(passwordField.getText().toString().trim(), charsetName);
            String confirmPassword = URLEncoder.encode(confirmPasswordField.getText().toString().trim(), charsetName);
            String email = URLEncoder.encode(emailField.getText().toString().trim(), charsetName);
            String captchaCode = URLEncoder.encode(captchaField.getText().toString().trim(), charsetName);

            Logger.logDebug(MainActivity.LOG_TAG, "RegisterFragment doRegister() password: '***'");


            // confirmPassword is not tested for emptiness here. An empty one fails the equality
            // check below, because an empty password has already been rejected.
            if (password.length() < 1 ||
                    captchaCode.length() < 1 ||
                    email.length() < 1) {
                CommonUtils.showErrorAlert(MainActivity.instance.getResources().getString(R.string.STR_LOGIN_INCORRECT_DATA));
                return;
            }
            // If isSupportedDevice returns true for any encoded field, registration stops with the
            // wrong-character alert followed by CommonUtils.invalidPhoneNameChars.
            if(CommonUtils.isSupportedDevice(password)||
                    CommonUtils.isSupportedDevice(confirmPassword)||
                    CommonUtils.isSupportedDevice(email)||
                    CommonUtils.isSupportedDevice(captchaCode)){
                CommonUtils.showErrorAlert(MainActivity.instance.getResources().getString(R.string.STR_WRONG_CHARACTER) +
                        " " + CommonUtils.invalidPhoneNameChars);
                return;
            }

            if(password.compareTo(confirmPassword)!=0){
                CommonUtils.showErrorAlert(MainActivity.instance.getResources().getString(R.string.STR_REGISTER_ERROR_DIFFERENT_PASSWORDS));
                return;
            }

            // the address format is checked on the unencoded text, where "@" is not escaped
            String plainEmail = emailField.getText().toString().trim();
            boolean atError;
            if(plainEmail.length()<5) atError=true;
            else{
                int at=plainEmail.indexOf("@");
                int len=plainEmail.length();
                if(at<=0 || at>=len-1) atError=true;
                else{
                    int at2=plainEmail.substring(at+1).indexOf("@");
                    if(at2<0) atError=false;
                    else atError=true;
                }
            }

            Logger.logDebug(MainActivity.LOG_TAG, "atError:"+atError);

            // A "." anywhere is enough, even before the "@". For example, "a.b@c" passes both
            // checks.
            if(atError ||
                    plainEmail.indexOf(".")<0){
                CommonUtils.showErrorAlert(MainActivity.instance.getResources().getString(R.string.STR_REGISTER_ERROR_EMAIL));
                return;
            }

            // With the terms box unchecked, the registration terms view opens instead of the form
            // being sent.
            if(!acceptTermsCheckBox.isChecked()){
                MainActivity.instance.showTermsOfUseRegister();
                return;
            }

            // The encoded email is passed both as the second and as the last argument.
            ServerApi.instance.serverRegisterRequest(getActivity(),email, password, captchaCode, email);


        }catch(Exception e){
            // Any exception, including one from encoding, is only printed, and the user sees no
            // alert.
            e.printStackTrace();
        }
    }

    void hideKeyboard(){
        InputMethodManager inputManager = (InputMethodManager)
                MainActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The email field's window token identifies the window whose soft keyboard is hidden.
        inputManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
    }

    void checkConnectionAndRegister(){
        // When checkPhoneOnline returns false, the tap ends here.
        if(!CommonUtils.checkPhoneOnline(getActivity())) return;

        doRegister();
    }

    @Override
    public void receiveVerificationCode(String code){

        Logger.logDebug(MainActivity.LOG_TAG, "RegisterFragment receiveVerificationCode:" + code);

        // A null code is ignored. Otherwise the current fields are read and encoded again, so any
        // edits made since the first request go into the verify request along with the code.
        if(code==null) return;
        try{
            String password = URLEncoder.encode(passwordField.getText().toString().trim(), charsetName);
            String email = URLEncoder.encode(emailField.getText().toString().trim(), charsetName);
            String captchaCode = URLEncoder.encode(captchaField.getText().toString().trim(), charsetName);
            ServerApi.instance.serverRegisterVerify(getActivity(),email, password,captchaCode, code, email);
        }catch(Exception e){
            e.printStackTrace();
        }

    }

}

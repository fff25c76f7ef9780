/*
 * Shows the entry screen with login, register and language buttons and sends each press to a
 * Navigator screen. The layout is inflated in onCreateView, while the buttons are looked up and
 * wired only in onActivityCreated, once getView returns that inflated view. Login and register
 * first call CommonUtils.checkPhoneOnline with the host activity and do nothing when it returns
 * false; language skips that check. Navigation goes through the static MainActivity.instance, not
 * getActivity, so that instance must be set before any button is pressed. The other lifecycle
 * overrides only log.
 */
package com.obtera.ds.tytangpsplus;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class LoginRegisterFragment extends Fragment {

    Button loginButton;
    Button registerButton;
    Button languageButton;

    public LoginRegisterFragment() {
        new Handler();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment onResume");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A failed lookup is only logged and the method goes on to wiring below.
        try {
            // Looked up in this screen's own view: the screen fading out may hold the same ids.
            loginButton = (Button) getView().findViewById(R.id.button_login);
            registerButton = (Button) getView().findViewById(R.id.button_register_in_login_menu);
            languageButton = (Button) getView().findViewById(R.id.button_language_in_login_menu);
        }
        catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment onActivityCreated Exception:" + e.toString());
        }

        // If a button is null, setOnClickListener throws and this block stops, so that button and
        // every button after it stays unwired; the failure is only logged.
        try {
            loginButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onLoginClick();
                }
            });
            registerButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onRegisterClick();
                }
            });
            languageButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onLanguageClick();
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment onActivityCreated Exception2:" + e.toString());
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs the codes; no request code is acted on here.
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment onActivityResult() requestCode:" + requestCode + "   resultCode:" + resultCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing the container still lets the root's layout params be resolved.
        return inflater.inflate(R.layout.fragment_login_register,
                container, false);
    }

    @Override
    public void onDestroy() {
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment onDestroy()");
        super.onDestroy();
    }

    void onLanguageClick() {
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment onClick_Language()");
        // No online check here, so the language screen opens even when checkPhoneOnline would
        // return false.
        Navigator.showLanguage(MainActivity.instance);
    }

    void onLoginClick() {
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment onClick_Login()");
        // getActivity can be null while the fragment is detached; a false result ends the click
        // with no navigation.
        if (!CommonUtils.checkPhoneOnline(getActivity())) {
            return;
        }
        Navigator.showNewLoginView(MainActivity.instance);
    }

    void onRegisterClick() {
        Logger.logDebug(MainActivity.LOG_TAG, "LoginRegisterFragment onClick_Register()");
        if (!CommonUtils.checkPhoneOnline(getActivity())) {
            return;
        }
        Navigator.showRegisterLogin(MainActivity.instance);
    }

}

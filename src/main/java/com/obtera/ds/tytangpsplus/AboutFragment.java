/*
 * Shows an About page built from an HTML asset. onCreateView only inflates the layout.
 * onActivityCreated then finds the views, loads a localized page from the app assets into the
 * WebView with the app version filled in, and wires the licence, terms-of-use and privacy-policy
 * buttons to MainActivity.instance. getStringFromFile and readStream do the asset reading and are
 * static. They read assets through MainActivity.instance.
 */
package com.obtera.ds.tytangpsplus;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutFragment extends Fragment {
    WebView webView;
    Button licenceButton;
    Button termsOfUseButton;
    Button privacyPolicyButton;
    TextView debugInfoText;
    TextView testVersionText;
    TextView onlineInfoText;

    public AboutFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up later in onActivityCreated, once getView() returns this layout.
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        return view;
    }

    /**
     * Appends "\n" after every line read, so any non-empty result ends with a newline and "\r\n"
     * endings become "\n". Closing the BufferedReader at the end also closes the given stream.
     */
    public static String readStream(InputStream is) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        String line = "";
        StringBuilder answer = new StringBuilder();
        while ((line = in.readLine()) != null)
        {
            answer.append(line);
            answer.append("\n");
        }
        in.close();
        return answer.toString();
    }

    /**
     * Returns the asset text at filePath. When MainActivity.instance is null, or opening or
     * reading fails, it returns "" and only logs the error, never throwing it.
     */
    public static String getStringFromFile(String filePath)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "AboutFragment getStringFromFile()");
        String result = "";
        try
        {
            if (MainActivity.instance != null)
            {
                InputStream fl = MainActivity.instance.getAssets().open(filePath);
                result = readStream(fl);
                fl.close();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "AboutFragment getStringFromFile() Exception:" + ex.toString());
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.logDebug(MainActivity.LOG_TAG, "AboutFragment onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        // getView() is set at this point because onCreateView has already returned the inflated
        // layout.
        webView = getView().findViewById(R.id.webView_about);
        licenceButton = getView().findViewById(R.id.button_about_licence);
        termsOfUseButton = getView().findViewById(R.id.button_about_terms_of_use);
        privacyPolicyButton = getView().findViewById(R.id.button_about_private_policy);
        debugInfoText = getView().findViewById(R.id.textView_about_debug_info);
        testVersionText = getView().findViewById(R.id.textView_test_version);
        onlineInfoText = getView().findViewById(R.id.textView_about_online_info);

        try
        {
            // Alpha 1 of 255 makes the WebView background almost fully transparent, so the layout
            // behind it shows through.
            webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Consuming every long click, together with setLongClickable(false), keeps the WebView
            // from starting text selection or a context menu.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            webView.setLongClickable(false);
            onlineInfoText.setText("");
            // If the saved language is "de", this is "about-de/about.html". When that asset does
            // not exist, the English page is used instead.
            String aboutPagePath = "about-" + LanguageFragment.getSavedLanguage() + "/about.html";
            if(!HelpFragment.assetExists(getActivity(), aboutPagePath))
                aboutPagePath = "about-en/about.html";
            String versionName = CommonUtils.getAppVersionName(MainActivity.instance);
            String html = "";
            try {
                html = getStringFromFile(aboutPagePath);
                // If the file could not be read, html is "" and the replace does nothing, so an
                // empty page is loaded.
                html = html.replace("%version_name%", versionName);
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.logDebug(MainActivity.LOG_TAG, "AboutFragment onActivityCreated() Exception 1:" + ex.toString());
            }

            // The HTML bytes use the platform default charset and are Base64-encoded without
            // padding, matching the "base64" encoding argument passed to loadData.
            String base64 = Base64.encodeToString(html.getBytes(), Base64.NO_PADDING);
            webView.loadData(base64, "text/html", "base64");

            licenceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    showLicence();
                }
            });
            termsOfUseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    showTermsOfUse();
                }
            });
            privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    showPrivacyPolicy();
                }
            });

            // The test-version and debug texts are always hidden.
            testVersionText.setVisibility(View.GONE);
            debugInfoText.setVisibility(View.GONE);
        }
        catch (Exception ex)
        {
            // A failure above is only logged, and the setup steps after the failing one, such as
            // later button listeners, are skipped.
            ex.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "AboutFragment onActivityCreated() Exception:" + ex.toString());
        }
    }

    void showLicence() {
        MainActivity.instance.showLicenseAgreement(false);
    }

    void showPrivacyPolicy() {
        MainActivity.instance.showPrivacyPolicy();
    }

    void showTermsOfUse() {
        MainActivity.instance.showTermsOfUse();
    }
}

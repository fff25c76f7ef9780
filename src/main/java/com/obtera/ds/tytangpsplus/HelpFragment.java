/*
 * Shows a help page from the app's assets in a WebView, choosing the copy for the saved language,
 * and offers two ways to open the About dialog: a native button and a JavaScript bridge the page
 * can call. onCreateView inflates the layout. onActivityCreated then finds the views through the
 * activity, sets up the WebView and loads the page, falling back to the English page when the
 * localized asset is missing. Both About paths call MainActivity.instance.onClickAbout(null).
 */
package com.obtera.ds.tytangpsplus;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import java.io.IOException;

public class HelpFragment extends Fragment {

    WebView webView;
    Button aboutButton;

    /**
     * Probes an asset by opening its stream and closing it at once. Only an IOException, such as a
     * missing path, turns into false; any other exception propagates.
     */
    public static boolean assetExists(Context context, String assetName) {

        boolean exists = false;
        try {
            context.getAssets().open(assetName).close();
            exists = true;
        } catch (IOException e) {

            exists = false;
        }

        return exists;

    }

    /**
     * Once it is registered under the name "Android", page script can call
     * window.Android.openAbout(). The constructor ignores its context argument.
     */
    public class HelpWebAppInterface {
        HelpWebAppInterface(Context c) {
        }

        @JavascriptInterface
        public void openAbout() {
            // goto About dialog
            Logger.logDebug(MainActivity.LOG_TAG, "HelpFragment WebAppInterface openAbout");
            MainActivity.instance.onClickAbout(null);
        }
    }

    /**
     * Builds a path relative to the assets root; for example "help-en" gives "help-en/help.html".
     */
    String helpPagePath(String lang) {
        return lang + "/help.html";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both views are looked up on the activity, not on the fragment's inflated view, so the
        // layout must already be attached by this callback.
        this.webView = getActivity().findViewById(R.id.webView_help);
        this.aboutButton = getActivity().findViewById(R.id.button_help_about);
        try {
            {
                WebView wv = this.webView;
                // An alpha of 1 out of 255 makes the page background almost fully transparent.
                wv.setBackgroundColor(Color.argb(1, 0, 0, 0));
                wv.getSettings().setJavaScriptEnabled(true);
                wv.addJavascriptInterface(new HelpWebAppInterface(getActivity()), "Android");
                String localizedPath = helpPagePath("help-" + LanguageFragment.getSavedLanguage());
                if (!assetExists(getActivity(), localizedPath)) {
                    localizedPath = helpPagePath("help-en"); // fallback to default help
                }
                // Returning true consumes every long press, so the WebView's own long-press
                // handling never starts.
                wv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return true;
                    }
                });
                wv.setLongClickable(false);
                wv.loadUrl("file:///android_asset/" + localizedPath);  // relative path in assets folder
            }
            this.aboutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.instance.onClickAbout(null);
                }
            });
        } catch (Exception e) {
            // Any failure during setup is only printed, and the steps after it are skipped; for
            // example, a missing view leaves the page unloaded and the button without a listener.
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays null if inflation throws, and null is returned to the framework.
        View res = null;
        try {
            res = inflater.inflate(R.layout.fragment_help, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
}

/*
 * Lets the user pick the app language from a fixed list and applies the choice. onActivityCreated
 * builds one button per entry of languageCodes and tags it with its index, and onClick maps that
 * tag back to a code. onClick then stores the code through CommonUtils and rebuilds the screen. On
 * Android 7 and later it recreates MainActivity; on older versions it navigates back to settings
 * and refreshes the home view. getSavedLanguage is static, so other code can check the stored
 * locale against the same list without a fragment.
 */
package com.obtera.ds.tytangpsplus;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class LanguageFragment extends Fragment implements View.OnClickListener
{
    /**
     * Index i here pairs with languageLabelIds[i], and that index is what each button carries as
     * its tag, so both arrays must keep the same order and length.
     */
    public static String[] languageCodes={"en", "pl", "de", "cs", "gr", "lt"};
	int[] languageLabelIds ={R.string.STR_LANG_ENGLISH, R.string.STR_LANG_POLISH,
			R.string.STR_LANG_GERMAN, R.string.STR_LANG_CZECH,
			R.string.STR_LANG_GREEK,R.string.STR_LANG_LITHUANIAN};
    LinearLayout languageButtons;

    public LanguageFragment()
    {
        // Required empty public constructor
    }

    /**
     * Returns CommonUtils.appLocale when it matches one of languageCodes, otherwise the first
     * code; for example a stored "fr" returns "en".
     */
    public static String getSavedLanguage()
    {
        boolean invalidLang=true;

        String savedLang=CommonUtils.appLocale;

        for(int i=0; i< languageCodes.length; i++)
        {
            if(savedLang.equals(languageCodes[i]))
            {
                invalidLang=false;
            }
        }
        if(invalidLang) savedLang=languageCodes[0];

        return savedLang;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Looks the container up in the activity, not in this fragment's own view, so the inflated
        // layout must already be attached when this runs.
        languageButtons=(LinearLayout)getActivity().findViewById(R.id.linearLayout_language_buttons);
        for(int i=0; i<languageCodes.length; i++)
        {
            Button languageButton=new Button(getActivity());
            languageButton.setText(languageLabelIds[i]);
            languageButton.setOnClickListener(this);
            // The tag is the array index that onClick reads back to pick the language code.
            languageButton.setTag(i);

            languageButton.setTextColor(Color.WHITE);
            languageButton.setTextSize(18);

            float dip=55.0f;
            // Converts 55dp to pixels for the button height; on a density of 2.0 this gives 110
            // px.
            float px=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)px);

            dip=15.0f;
            // The 15dp unit is truncated to int before scaling; on a density of 2.0 it is 30 px,
            // so margins are 90 left and right and 30 top and bottom, and the last button gets 150
            // at the bottom.
            px=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
            if(i==languageCodes.length-1)
            {
                params.setMargins(3*(int)px, (int)px, 3*(int)px, 5*(int)px);
            }
            else
            {
                params.setMargins(3*(int)px, (int)px, 3*(int)px, (int)px);
            }
            languageButton.setLayoutParams(params);
			languageButton.setBackgroundResource(R.drawable.button_bckg_selector);

            languageButtons.addView(languageButton);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        try
        {
            return inflater.inflate(R.layout.fragment_language, container, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Reached only if inflation threw, leaving the fragment without a view.
        return null;
    }

    @Override
    public void onClick(View view)
    {
        int id=(int)view.getTag();
        // Ignores any tag outside the array so a stray value cannot index past languageCodes.
        if(id<0||id>=languageCodes.length) return;

        CommonUtils.setLocale(getActivity(), languageCodes[id]);
        // The locale is saved before the rebuild, so the recreated activity and the fallback path
        // both read the new language.
        CommonUtils.saveSettings(getActivity());
		//using Android 7 feature
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
		{
			// The shared flag is set before recreate() so the rebuilt activity can read it.
			MainActivity.bleEnableResult=true;
			MainActivity.instance.recreate();
		}
		else
		{
			restartForLanguageChange();
		}
    }

	/**
	 * Fallback for versions below Android 7: it opens settings and then refreshes the home view
	 * and hides the lock layer, but only while a MainActivity instance exists.
	 */
	void restartForLanguageChange()
	{
		Navigator.showSettings(getActivity());
		MainActivity mainActivity=MainActivity.instance;
		if(mainActivity!=null)
		{
			mainActivity.refreshHomeView();
			mainActivity.hideLockLayer();
		}
	}
}

/*
 * Shows the More tab's six entries and sends each click to the matching Navigator screen, or first
 * to the app-code check for valet. The fragment is its own click listener, and every screen opens
 * on MainActivity.instance.
 */
package com.obtera.ds.tytangpsplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * The More tab: opens the screens whose back leads here (locked aux, valet behind the app code,
 * parking meter, radar, settings, help).
 */
public class MoreFragment extends Fragment implements View.OnClickListener, UpdateCallback {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        // Every id here needs a branch in onClick, or its button does nothing.
        int[] ids = {R.id.button_more_aux, R.id.button_more_valet, R.id.button_more_parkingmeter,
                R.id.button_more_radar, R.id.button_more_settings, R.id.button_more_help};
        for (int id : ids)
            view.findViewById(id).setOnClickListener(this);
        return view;
    }

    // CommonUtils.updateController while shown; its entries hold no state to refresh
    @Override
    public void onUpdate() {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // In this chain only the valet entry goes through CommonUtils.checkAppCodeAndNavigate with
        // mode 7, so the code prompt comes before ValetFragment.
        if (id == R.id.button_more_aux)
            Navigator.showAux(MainActivity.instance, false, false, true);
        else if (id == R.id.button_more_valet)
            CommonUtils.checkAppCodeAndNavigate(7, R.string.STR_ENTER_CODE_TITLE_VALET);
        else if (id == R.id.button_more_parkingmeter)
            Navigator.showParkingMeter(MainActivity.instance, true);
        else if (id == R.id.button_more_radar)
            Navigator.showRadar(MainActivity.instance, false);
        else if (id == R.id.button_more_settings)
            Navigator.showSettings(MainActivity.instance);
        else if (id == R.id.button_more_help)
            Navigator.showHelp(MainActivity.instance);
    }
}

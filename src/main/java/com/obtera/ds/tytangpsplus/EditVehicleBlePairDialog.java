/*
 * Full-screen overlay offering three pairing actions for the active vehicle, plus three switches
 * for its joker flags. show adds it to the activity's content and fades it in. Each button starts
 * hide's fade-out and then reports an action code to the PairActionListener: 100 for the pair or
 * unpair button, 101 for pairing another, 102 for joker control. Button labels put the active
 * vehicle id, in single quotes, in place of "#vehicleName#". The static shown flag is set when the
 * fade-in finishes and cleared when the layout is removed.
 */
package com.obtera.ds.tytangpsplus;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.obtera.ds.ble.BleController;
import com.obtera.ds.ble.PairedVehicle;

public class EditVehicleBlePairDialog extends FrameLayout {

    /**
     * Shared across instances and lags the animations: it turns true only after the 200 ms fade-in
     * ends and false only after hide has removed the layout.
     */
    public static boolean shown = false;
    public Activity activity;
    RelativeLayout pairLayout;
    public Button unpairButton;
    public Button jokerControlButton;
    public Button pairOtherButton;
    public Switch jokerFunctionSwitch;
    public Switch jokerManConfirmSwitch;
    public Switch jokerMovingSwitch;

    PairActionListener listener;

    public EditVehicleBlePairDialog(Activity activity, PairActionListener listener){
        super(activity);
        Logger.logDebug(MainActivity.LOG_TAG,"EditVehicleBLEPairDialog()");
        this.activity = activity;
        this.listener = listener;

        inflate(activity, R.layout.dialog_ble, this);

        pairLayout = (RelativeLayout)findViewById(R.id.relativeLayout_dialog_ble_pair);
        unpairButton = (Button)findViewById(R.id.button_edit_car_ble_pair_unpair);
        jokerControlButton = (Button)findViewById(R.id.button_edit_car_ble_joker_control);
        pairOtherButton = (Button)findViewById(R.id.button_edit_car_ble_pair_other);
        jokerFunctionSwitch = (Switch)findViewById(R.id.switch_edit_car_ble_joker_function);
        jokerManConfirmSwitch = (Switch)findViewById(R.id.switch_edit_car_ble_joker_man_confirm);
        jokerMovingSwitch = (Switch)findViewById(R.id.switch_edit_car_ble_joker_moving);

        // add listeners
        unpairButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onPairThisPhoneClick();
            }
        });

        jokerControlButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onJokerControlClick();
            }
        });

        pairOtherButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onPairOtherClick();
            }
        });

        // swallow touches so they do not reach the views underneath
        pairLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // One try covers labels, switch values and switch listeners, so an early exception leaves
        // later labels and all three switch listeners unset.
        try {
            // A negative index means the vehicle is unpaired, which picks the pair label and hides
            // the joker settings. The labels use the id from MainActivity.getActiveVehicleId(), so
            // id 123 becomes '123'.
            int index = BleController.getPairedIndexForVehicle(MainActivity.instance, CommonUtils.activeVehicleId);

            String targetString = "'" + MainActivity.getActiveVehicleId() + "'";
            String str = null;

            if(index >= 0) {
                // "#vehicleName#" contains no regex special characters, so replaceAll matches it
                // literally.
                str = activity.getString(R.string.STR_BLE_BUTTON_UNPAIR).replaceAll("#vehicleName#", targetString);
                unpairButton.setText(str);
            }
            else {
                str = activity.getString(R.string.STR_BLE_BUTTON_PAIR).replaceAll("#vehicleName#", targetString);
                unpairButton.setText(str);
            }

            String title = activity.getString(R.string.STR_BLE_BUTTON_JOKER_CONTROL).replaceAll("#vehicleName#", targetString);
            jokerControlButton.setText(title);

            String pairOtherTitle = activity.getString(R.string.STR_BLE_BUTTON_PAIR_OTHER).replaceAll("#vehicleName#", targetString);
            pairOtherButton.setText(pairOtherTitle);

            // The paired record's key fob settings, shown with its current values; an unpaired vehicle has none.
            if(index >= 0) {
                // The index is used directly in MainActivity.bleDevices.
                PairedVehicle record = MainActivity.bleDevices.get(index);
                jokerFunctionSwitch.setChecked(record.isJokerFunctionEnabled);
                jokerManConfirmSwitch.setChecked(record.isJokerManConfirm);
                jokerMovingSwitch.setChecked(record.isJokerMoving);
            }
            else {
                findViewById(R.id.linearLayout_edit_car_ble_joker_settings).setVisibility(GONE);
            }
            // Listeners are attached after the initial setChecked calls, so showing the stored
            // values does not write them back; from here each toggle is passed on at once. They
            // are attached even when the settings are hidden.
            jokerFunctionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    BleController.updateJokerFunctionFlag(isChecked);
                }
            });
            jokerManConfirmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    BleController.updateEditedActiveVehicleBLEFlagJokerManConfirm(isChecked);
                }
            });
            jokerMovingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    BleController.updateEditedActiveVehicleBLEFlagJokerMoving(EditVehicleBlePairDialog.this.activity, isChecked);
                }
            });
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            Logger.logWarning(MainActivity.LOG_TAG, "EditVehicleBLEPairDialog EditVehicleBLEPairDialog() Exception: " + exc);
        }


    }

    /**
     * Fades to transparent over 200 ms, then posts the removal of the pair layout through a
     * Handler on the thread running the end action, and clears shown. A second call finds no
     * layout, so the removal throws and is only logged.
     */
    public void hide() {

        animate().setDuration(200).alpha(0f).withEndAction(new Runnable() {
            public void run() {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    try {
                        View view = (View) findViewById(R.id.relativeLayout_dialog_ble_pair);
                        ViewGroup parent = (ViewGroup) view.getParent();
                        parent.removeView(view);
                        shown = false;
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        Logger.logDebug(MainActivity.LOG_TAG, "EditVehicleBLEPairDialog hide() Exception:" + exc.toString());
                    }
                    }
                });
            }});

    }


   void onJokerControlClick()
   {
       Logger.logDebug(MainActivity.LOG_TAG, "EditVehicleBLEPairDialog onClick_BLEJokerControl()");

       try
       {
           // hide only starts the fade, so the listener runs while the dialog is still fading
           // out.
           hide();

           listener.onPairAction(102);
       }
       catch (Exception exc)
       {
           exc.printStackTrace();
           Logger.logDebug(MainActivity.LOG_TAG, "EditVehicleFragment onClick_BLEJokerControl() Exception: " + exc);
       }
   }

    void onPairOtherClick()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "EditVehicleBLEPairDialog onClick_PairOther()");

        try
        {
           hide();

            // Code 101 asks the listener to pair another device.
            listener.onPairAction(101);
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
    }

    void onPairThisPhoneClick()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "EditVehicleBLEPairDialog onClick_PairThisPhone()");

        try
        {
            hide();

            // Code 100 is reported for both pairing and unpairing.
            listener.onPairAction(100);
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
    }

    /**
     * Alpha is zeroed before the view is added, so the overlay never shows at full opacity before
     * the fade. MATCH_PARENT on both axes makes it cover the content, and shown turns true only
     * after the 200 ms fade.
     */
    public void show()
    {
        setAlpha(0f);

        LayoutParams dialogLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        activity.addContentView(this, dialogLayoutParams);

        animate().setDuration(200).alpha(1f).withEndAction(new Runnable() {
            public void run() {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        shown = true;
                        Logger.logDebug(MainActivity.LOG_TAG, "EditVehicleBLEPairDialog show() animation end");
                    }
                });
            }});

    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE. Exceptions are printed, not
     * thrown.
     */
    public void setVisibilityPairOtherButton(int visibility) {
        try {
            pairOtherButton.setVisibility(visibility);
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}

/*
 * Shows the signed-in user's vehicles in a reorderable list and lets the user pick the active
 * vehicle, open its editors and see subscription, Bluetooth and alarm details. onActivityCreated
 * binds the views, registers this fragment as the update and BLE callback in CommonUtils and
 * BleController, builds the adapter and asks the server for vehicles. Each refresh goes through
 * onUpdate, which copies MainActivity.remoteVehicles (online) or MainActivity.localVehicles
 * (offline with BLE notifications on) into VehicleItem rows. Taps arrive in onClick with a tag
 * that packs the row position and the tapped element. A timer started in onResume watches network
 * changes, and a finished drag sends the new order to the server.
 */
package com.obtera.ds.tytangpsplus;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtera.ds.ble.BleController;
import com.obtera.ds.ble.ProgressListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment is its own click listener for the row icons and its own item-click handler; onClick
 * calls onItemClick directly with a null parent and zero id, so onItemClick must not depend on
 * those two arguments.
 */
public class CarsFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, UpdateCallback, StatusListener, OnStartDragListener, ProgressListener {

    RecyclerView vehicleRecycler;
    VehicleAdapter adapter;

    /**
     * Rows shown by the adapter, rebuilt by reloadVehicles. Row i is copied from index i of
     * whichever source list was used, and the click handlers rely on that when they index
     * remoteVehicles or localVehicles by adapter position.
     */
    ArrayList<VehicleItem> vehicles = new ArrayList<>();

    private ItemTouchHelper itemTouchHelper;

    /**
     * Drag bookkeeping: onSelectedChanged clears itemMoved when a drag starts, onItemMove keeps
     * the first step's from-position and the last step's to-position, and saveActiveVehicleOrder
     * compares them on drop. Example: moving row 0 down two places gives steps (0,1) and (1,2), so
     * from is 0 and to is 2 and the order is sent. Down one and back gives (0,1) and (1,0), so
     * from and to are both 0 and nothing is sent.
     */
    boolean itemMoved = false;
    int dragFromPosition = 0;
    int dragToPosition = 0;
    /**
     * True while a row is being dragged. onUpdate returns at once while it is set, so a refresh
     * cannot rebuild the list under the user's finger.
     */
    boolean pulling = false;
    /**
     * Set just before a server vehicle request from onActivityCreated and consumed by
     * checkInfoAfterLogin, so the post-login message appears at most once per request.
     */
    boolean awaitingLoginResult = false;

    TextView currentTimeText;
    TextView activeCarText;
    TextView activeCarDescriptionText;
    TextView infoText;
    Button addCarButton;
    Timer refreshTimer;
    LinearLayout listButtonsLayout;


    /**
     * Static, so it survives fragment recreation. A new fragment skips the server request if the
     * last one was 1500 ms ago or less.
     */
    static long lastLoginCheckTime;
    /**
     * Static time of the last tap that passed the three-second check in onItemClick. Taps on the
     * same vehicle within three seconds of it skip the BLE refresh.
     */
    static long lastItemClickTime;
    /**
     * Starts true, so on the first tick an offline phone takes the clearing branch of
     * checkLoginStateChange, while an online phone triggers nothing.
     */
    boolean lastLoggedIn = true;
    /**
     * Static and flipped on every timer tick. Work gated on it runs on every other tick.
     */
    static boolean blinkPhase;

    /**
     * Reacts to network transitions, not to the account state: the flag holds
     * CommonUtils.isNetworkAvailable. Going from offline to online requests the vehicle list from
     * the server. Going from online to offline drops the remote list and redraws, so
     * reloadVehicles falls back to the local list or to nothing.
     */
    void checkLoginStateChange() {
        boolean isLoggedIn = CommonUtils.isNetworkAvailable(getActivity());

        // The server reply reaches the list later through the update callbacks (onUpdate), not
        // through this method.
        if ((!lastLoggedIn) && isLoggedIn)
            ServerApi.instance.serverGetVehicles(getActivity(), 0);

        if (lastLoggedIn && (!isLoggedIn)) {
            // Clearing first makes hasVehicleList false, so the following reloadVehicles cannot
            // reuse stale server rows.
            MainActivity.remoteVehicles.clear();
            reloadVehicles();
            refreshActiveCarLabel();
            onUpdate();
        }
        lastLoggedIn = isLoggedIn;
    }

    /**
     * Display snapshot of one VehicleStatus, filled only in reloadVehicles. daysLeft below zero
     * hides the subscription icon. lastTransmissionTime is multiplied by 1000 before formatting,
     * so it is read as seconds, and 0 shows no text.
     */
    private class VehicleItem {
        String name;
        String registrationNumber;
        String vehicleId;
        int daysLeft;
        boolean admin;
        int userCount;
        boolean bluetoothInRange;
        boolean alarmFlag;
        long lastTransmissionTime;
    }

    void updateTimeLabel() {
        // The timer can fire before onActivityCreated has bound the view, so the label may still
        // be null.
        if (currentTimeText != null) {
            String s = CommonUtils.getCurrentDate() + " " + CommonUtils.getCurrentTime();
            currentTimeText.setText(s);
        }
    }

    /**
     * Runs on the Timer's background thread. All view work is posted to the UI thread through
     * MainActivity.instance, and nothing happens if that instance is null.
     */
    class RefreshTask extends TimerTask {

        @Override
        public void run() {
            if (MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // With the 500 ms period set in onResume, blinkPhase is true on every
                            // other tick, so the clock label and the network check below run about
                            // once a second.
                            blinkPhase = !blinkPhase;
                            // Only logs, and only while the activity reports itself paused. The
                            // toggle above happens either way.
                            if (MainActivity.instance.paused)
                                Logger.logDebug(MainActivity.LOG_TAG, "CarsFragment refreshCurrentTimeViewTask");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logDebug(MainActivity.LOG_TAG, "CarsFragment refreshCurrentTimeViewTask() Exception:" + e.toString());
                        }
                        if (blinkPhase) {
                            updateTimeLabel();
                            checkLoginStateChange();
                        }
                    }
                });
            }

        }
    }

    @Override
    public void onTokenReceived(String token) {
        //Not used here
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // A cancelled Timer cannot be scheduled again, so each call creates a new one after onDestroy
            // or onPause has cancelled the old one.
            refreshTimer = new Timer();
            // First tick after one second, then every 500 ms until onPause or onDestroy cancels
            // the timer.
            refreshTimer.schedule(new RefreshTask(), 1000, 500);

            // Rebuilds the rows from the current source lists in case they changed while the
            // fragment was paused.
            vehicles.clear();
            reloadVehicles();
            vehicleRecycler.invalidate();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a long toast pinned to the top of the screen, using MainActivity.instance as the
     * context. Any failure is only printed.
     */
    void showToast(String toastText) {
        try {
            Toast toast = Toast.makeText(MainActivity.instance, toastText, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The add-car button needs both a signed-in account and a network. It is made INVISIBLE, so it
     * keeps its space. The list button row is GONE without network, so the layout closes up.
     */
    void updateButtonsVisibility() {
        try {
            if (MainActivity.instance == null)
                return;
            if ((CommonUtils.isLoggedIn(MainActivity.instance)) &&
                    (CommonUtils.isNetworkAvailable(MainActivity.instance))) {
                addCarButton.setVisibility(View.VISIBLE);
            } else
                addCarButton.setVisibility(View.INVISIBLE);

            if (!CommonUtils.isNetworkAvailable(MainActivity.instance))
                listButtonsLayout.setVisibility(View.GONE);
            else
                listButtonsLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The only visible effect is the list-button row: GONE without network and VISIBLE with it.
     */
    void updateListVisibility() {
        try {
            if (MainActivity.instance == null)
                return;
            if ((vehicles.size() > 0) && (MainActivity.getActiveVehicle() != null) && (CommonUtils.isNetworkAvailable(MainActivity.instance)))
                CommonUtils.isLoggedIn(MainActivity.instance);

            if (!CommonUtils.isNetworkAvailable(MainActivity.instance))
                listButtonsLayout.setVisibility(View.GONE);
            else
                listButtonsLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MainActivity fills both labels. This is skipped while no activity instance exists.
     */
    void refreshActiveCarLabel() {
        if (MainActivity.instance != null)
            MainActivity.instance.refreshActiveCarInfo(activeCarText, activeCarDescriptionText);
    }

    /**
     * Runs on every drop. It sends an order only when the remote list has at least two vehicles, a
     * drag step happened and the row ended somewhere other than where it started. onItemMove has
     * already swapped MainActivity.remoteVehicles into the displayed order.
     */
    void saveActiveVehicleOrder() {
        if ((ServerApi.instance != null) && (MainActivity.instance != null)) {
            if ((MainActivity.remoteVehicles != null) && (MainActivity.remoteVehicles.size() > 1))
                if (itemMoved && (dragToPosition != dragFromPosition)) {
                    //send new order to server
                    ServerApi.instance.serverSetVehiclesOrder(MainActivity.instance);
                }
        }
    }

    /**
     * Chooses the row source in order: signed out gives an empty list; network plus a non-empty
     * remote list copies the server rows; otherwise a non-empty local list copies local rows, but
     * only while BLE notifications are enabled; anything else gives an empty list. Exceptions
     * leave whatever rows were built so far.
     */
    void reloadVehicles() {
        try {
            if (!CommonUtils.isLoggedIn(MainActivity.instance)) {
                vehicles.clear();
                return;
            }

            if (hasVehicleList()) {
                vehicles.clear();

                for (int i = 0; i < MainActivity.remoteVehicles.size(); i++) {
                    VehicleStatus status = MainActivity.remoteVehicles.get(i);

                    VehicleItem vehicle = new VehicleItem();

                    vehicle.name = status.vehicleName;
                    vehicle.registrationNumber = status.plateNumber;
                    // The row's admin flag comes from status.online, and userCount below comes
                    // from status.errorCode. onBindViewHolder uses them for the admin icon and the
                    // number next to it.
                    vehicle.admin = status.online;
                    // vehicleId holds status.ownerName. This is the value compared with
                    // CommonUtils.activeVehicleId to mark the active row and passed to the BLE
                    // lookups.
                    vehicle.vehicleId = status.ownerName;
                    vehicle.userCount = status.errorCode;
                    vehicle.daysLeft = status.subscriptionDays;
                    // True when BleController returns a paired index of zero or more for this
                    // vehicle. onBindViewHolder uses it to decide whether the Bluetooth icon is
                    // shown at all.
                    vehicle.bluetoothInRange = BleController.getPairedIndexForVehicle(MainActivity.instance, status.ownerName) >= 0;
                    vehicle.alarmFlag = status.blocked;
                    vehicle.lastTransmissionTime = status.timestamp;
                    vehicles.add(vehicle);
                }
            } else if ((MainActivity.localVehicles.size() > 0) && BleController.isNotificationEnabled) {
                vehicles.clear();

                for (int i = 0; i < MainActivity.localVehicles.size(); i++) {
                    VehicleStatus status = MainActivity.localVehicles.get(i);

                    VehicleItem vehicle = new VehicleItem();

                    vehicle.name = status.vehicleName;
                    vehicle.registrationNumber = status.plateNumber;
                    // Local rows carry no server data, so they get neutral values: no admin icon,
                    // an empty user count, daysLeft -1 to hide the subscription icon, no alarm and
                    // no last-transmission text.
                    vehicle.admin = false;
                    vehicle.vehicleId = status.ownerName;
                    vehicle.userCount = 0;
                    vehicle.daysLeft = -1;
                    vehicle.bluetoothInRange = BleController.getPairedIndexForVehicle(MainActivity.instance, status.ownerName) >= 0;
                    vehicle.alarmFlag = false;
                    vehicle.lastTransmissionTime = 0;
                    vehicles.add(vehicle);
                }
            } else {
                vehicles.clear();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by the add-car button. It opens the edit-car screen with true as the flag, where the
     * edit icon in onClick passes false.
     */
    void openLogin() {
        Navigator.showEditCar(MainActivity.instance, true);
    }

    /**
     * The position is only logged. The destination is fixed by the code 9 and the title resource
     * passed to checkAppCodeAndNavigate.
     */
    void onAdminClick(int position) {
        Logger.logDebug(MainActivity.LOG_TAG, "CarsFragment onClick_Admin() pos: " + position);

        try {
            CommonUtils.checkAppCodeAndNavigate(9, R.string.STR_ENTER_CODE_TITLE_USERS);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "CarsFragment onClick_Admin() Exception: " + e);
        }
    }

    @Override
    public void onChanged(int id) {
        //Not used here
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logDebug(MainActivity.LOG_TAG, "CarsFragment onActivityCreated()");

        // Registers this fragment as the shared update and BLE callback, so onUpdate and
        // onFinished are called from elsewhere. The BLE state listener is set only when
        // notifications are enabled.
        CommonUtils.bleController = this;
        CommonUtils.updateController = this;
        if (BleController.isNotificationEnabled)
            BleController.stateListener = this;

        // The views exist only after onCreateView has returned its layout, so they are looked up
        // here rather than in the constructor.
        vehicleRecycler = (RecyclerView) getView().findViewById(R.id.recyclerView_cars);

        currentTimeText = (TextView) getView().findViewById(R.id.textView_cars_current_time);
        activeCarText = (TextView) getView().findViewById(R.id.textView_cars_active_car);
        activeCarDescriptionText = (TextView) getView().findViewById(R.id.textView_cars_active_car_description);
        infoText = (TextView) getView().findViewById(R.id.textView_cars_info);
        addCarButton = (Button) getView().findViewById(R.id.button_add_car);
        listButtonsLayout = (LinearLayout) getView().findViewById(R.id.linearLayout_cars_list_buttons);

        // setupButtons builds the adapter first, so the later update calls find a non-null
        // adapter.
        setupButtons();
        updateTimeLabel();
        updateLoginInfo();

        try {
            if (MainActivity.instance != null) {
                if ((CommonUtils.isLoggedIn(MainActivity.instance)) && (CommonUtils.isNetworkAvailable(MainActivity.instance))) {
                    // Throttles server requests across fragment recreations. Example: if the last
                    // request was 1000 ms ago, nothing is sent now; at 2000 ms a new request is
                    // sent and the time is stamped.
                    if (lastLoginCheckTime != 0) {
                        if (System.currentTimeMillis() - lastLoginCheckTime > 1500) {
                            // 1500 milliseconds
                            lastLoginCheckTime = System.currentTimeMillis();
                            // This marks that the next vehicle-list result belongs to this
                            // request, so checkInfoAfterLogin shows the post-login message once.
                            awaitingLoginResult = true;
                            // The second argument is 1 when CommonUtils.locatorEnabled is set and
                            // 0 otherwise. The flag is cleared right after this block, so it
                            // affects one request only.
                            ServerApi.instance.serverGetVehicles(getActivity(), CommonUtils.locatorEnabled ? 1 : 0);
                        }
                    } else {
                        lastLoginCheckTime = System.currentTimeMillis();
                        awaitingLoginResult = true;
                        ServerApi.instance.serverGetVehicles(getActivity(), CommonUtils.locatorEnabled ? 1 : 0);
                    }
                } else {
                    // Offline or signed out: the server rows are dropped and the adapter is
                    // rebuilt from whatever reloadVehicles now picks.
                    MainActivity.remoteVehicles.clear();
                    initAdapter();
                }
            }

            CommonUtils.locatorEnabled = false;
            updateButtonsVisibility();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Runs one full refresh half a second after creation, on the thread that created the
            // Handler. This is the UI thread, because onActivityCreated runs there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        onUpdate();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logDebug(MainActivity.LOG_TAG, "CarsFragment onActivityCreated() postDelayed Exception:" + e.toString());
                    }
                }
            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "CarsFragment onActivityCreated() postDelayed Exception:" + e.toString());
        }
    }

    @Override
    public void onLoggedStateChanged(boolean loggedIn) {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebug(MainActivity.LOG_TAG, "CarsFragment onCreateView()");
        // The app locale is applied before inflating, so strings in the layout resolve in the
        // chosen language.
        if (MainActivity.instance != null)
            CommonUtils.setLocale(MainActivity.instance, CommonUtils.appLocale);

        View v = null;
        try {
            v = inflater.inflate(R.layout.fragment_cars, container, false);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "CarsFragment onCreateView() Exception" + e.toString());
        }
        // Returns null if inflation failed.
        return v;
    }

    @Override
    public void onLogout() {
        Logger.logDebug(MainActivity.LOG_TAG, "CarsFragment receiveLogout");

        try {
            // With the remote list empty, reloadVehicles cannot take the server branch, so the
            // rows come from the local list or are cleared.
            MainActivity.remoteVehicles.clear();
            reloadVehicles();

            if (adapter != null)
                adapter.notifyDataSetChanged();

            updateListVisibility();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        if (refreshTimer != null) {
            // Cancelling stops further ticks from posting UI work after the view is gone; nulling
            // it lets the later cancel in onPause find nothing.
            refreshTimer.cancel();
            refreshTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // The try block covers the case where onDestroy has already nulled the timer; the
            // resulting NullPointerException is ignored.
            refreshTimer.cancel();
        } catch (Exception e) {
            //Do nothing
        }
    }

    /**
     * Decodes the tag set in onBindViewHolder: the position sits above bit 8 and the element type
     * in the low byte. Example: tag 773 = (3 << 8) + 5 gives position 3 and type 5, the Bluetooth
     * icon.
     */
    @Override
    public void onClick(View v) {
        // Views without a tag are not vehicle-row elements and are ignored.
        if (v.getTag() == null)
            return;

        int tag = (int) v.getTag();
        int position = tag >> 8;
        tag = tag & 0xFF;

        VehicleStatus status;
        String toastText;
        boolean isNetworkAvailable;

        Logger.logDebug(MainActivity.LOG_TAG, "onClick() tag:" + tag + "   pos:" + position);

        switch (tag) {
            // Edit icon. It opens an editor only for the active vehicle. Online rows come from
            // remoteVehicles and require the code check unless the vehicle is in service mode.
            // Local rows open the edit-car screen directly.
            case 1: {
                //Edit item
                if (CommonUtils.activeVehicleId == null)
                    return;

                try {
                    if (MainActivity.remoteVehicles.size() > 0) {
                        status = MainActivity.remoteVehicles.get(position);
                        if (status.ownerName.equals(CommonUtils.activeVehicleId)) {
                            if (status.inService) {
                                //Vehicle in service mode
                                CommonUtils.showDeviceBlockedAlert(MainActivity.instance);
                                return;
                            }

                            if (MainActivity.instance != null) {
                                CommonUtils.checkAppCodeAndNavigate(6, R.string.STR_ENTER_CODE_TITLE_EDIT_VEHICLE);
                            }
                        }
                    } else if (MainActivity.localVehicles.get(position).ownerName.equals(CommonUtils.activeVehicleId))
                        Navigator.showEditCar(MainActivity.instance, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            // Admin icon. It needs a network, because user management works on server data.
            case 2: {
                //Edit users/admins
                isNetworkAvailable = CommonUtils.isNetworkAvailable(MainActivity.instance);
                if (!isNetworkAvailable)
                    return;

                onAdminClick(position);
                break;
            }

            // Subscription icon, clickable only on the active row. Negative days mean no
            // subscription data and do nothing. 0 shows the expired text, and a positive count
            // shows the expiring-soon text with that number of days.
            case 4: {
                // Subscription key clicked. show tooltip
                if (CommonUtils.activeVehicleId == null)
                    return;

                status = null;
                try {
                    status = MainActivity.remoteVehicles.get(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (status == null)
                    return;

                if (status.subscriptionDays < 0)
                    return;

                if (MainActivity.instance == null)
                    return;

                if (status.subscriptionDays == 0)
                    CommonUtils.showSuccessAlert(status.vehicleName + " - " + status.plateNumber + "\n\n" + CommonUtils.getSubscriptionExpiredInfo(MainActivity.instance, false, status.atHome));
                else
                    CommonUtils.showSuccessAlert(status.vehicleName + " - " + status.plateNumber + "\n\n" + CommonUtils.getSubscriptionExpireSoonInfo(MainActivity.instance, status.subscriptionDays, false, status.atHome));
                break;
            }

            // Bluetooth icon. The row is looked up in remoteVehicles or localVehicles depending on
            // the network, matching the source reloadVehicles used. A toast appears only when the
            // adapter is on and the vehicle has a paired device; the in-range flag picks which of
            // two messages is shown.
            case 5: {
                //BT icon
                if (!BleController.isNotificationEnabled)
                    return;

                if (CommonUtils.activeVehicleId == null)
                    return;

                status = null;
                boolean found = false;

                isNetworkAvailable = CommonUtils.isNetworkAvailable(MainActivity.instance);

                try {
                    if (isNetworkAvailable)
                        status = MainActivity.remoteVehicles.get(position);
                    else
                        status = MainActivity.localVehicles.get(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (status == null)
                    return;

                if (MainActivity.instance == null)
                    return;

                int btDevice = BleController.getPairedIndexForVehicle(MainActivity.instance, status.ownerName);
                found = btDevice >= 0;

                toastText = null;
                if (BleController.checkBTAdapterOn(MainActivity.instance)) {
                    if (found) {
                        if (BleController.isInRange)
                            toastText = MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_INFO_IN_RANGE);
                        else
                            toastText = MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_INFO_NOT_IN_RANGE);
                    }
                }

                if (toastText == null)
                    return;

                // The placeholder is filled with the active vehicle id, not the row's name.
                // Because the icon is clickable only on the active row, both refer to the same
                // vehicle.
                toastText = toastText.replace("#vehicleName#", MainActivity.getActiveVehicleId());
                showToast(toastText);
                break;
            }

            // Tapping anywhere on the row selects that vehicle through onItemClick.
            case 6: {
                //Touch item
                try {
                    onItemClick(null, v, position, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // Alarm icon. It needs a network and reads the remote row, because local rows never
            // set the alarm flag.
            case 7: {
                //Alarm flag click
                isNetworkAvailable = CommonUtils.isNetworkAvailable(MainActivity.instance);
                if (!isNetworkAvailable)
                    return;

                status = null;
                try {
                    status = MainActivity.remoteVehicles.get(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (status == null)
                    return;

                toastText = MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_ALARM_FLAG_INFO);
                toastText = toastText.replace("#vehicleName#", status.vehicleName);
                showToast(toastText);
                break;
            }
        }
    }

    /**
     * Makes the tapped row the active vehicle, taking it from remoteVehicles when that list is
     * non-empty and from localVehicles otherwise. If the id changed, it refreshes the widget,
     * shortcuts and notification and switches the BLE connection. The BLE state is also refreshed
     * when the last accepted tap was more than three seconds ago. Settings are saved and the views
     * redrawn only in those two cases.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        try {
            String oldActiveVehicleID = CommonUtils.activeVehicleId;
            String oldActiveVehicleName = CommonUtils.getActiveVehicleInfo(MainActivity.instance);

            Logger.logDebug(MainActivity.LOG_TAG, "CarsFragment onItemClick oldActiveVehicleID:" + oldActiveVehicleID);
            try {
                if (MainActivity.remoteVehicles.size() > 0) {
                    CommonUtils.activeVehicleId = MainActivity.remoteVehicles.get(position).ownerName;
                    CommonUtils.activeVehicleName = MainActivity.remoteVehicles.get(position).vehicleName;
                    CommonUtils.activeVehicleAuxEnabled = VehicleStatus.isVehicleReady();
                    CommonUtils.activeVehicleAuxIcon = MainActivity.remoteVehicles.get(position).linkMode;
                } else if (MainActivity.localVehicles.size() > 0) {
                    CommonUtils.activeVehicleId = MainActivity.localVehicles.get(position).ownerName;
                    CommonUtils.activeVehicleName = MainActivity.localVehicles.get(position).vehicleName;
                    CommonUtils.activeVehicleAuxEnabled = VehicleStatus.isVehicleReady();
                    CommonUtils.activeVehicleAuxIcon = MainActivity.localVehicles.get(position).linkMode;
                }
                Logger.logDebug(MainActivity.LOG_TAG, "CarsFragment onItemClick activeVehicleID:" + CommonUtils.activeVehicleId + "   activeVehicleName:" + CommonUtils.activeVehicleName + "   activeVehicleIsShowAUX:" + CommonUtils.activeVehicleAuxEnabled);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logDebug(MainActivity.LOG_TAG, "CarsFragment onItemClick Exception:" + e.toString());
            }

            // Check if active vehicle ID is changed
            boolean activeIdChanged = (oldActiveVehicleID != null) &&
                    oldActiveVehicleID.equalsIgnoreCase(CommonUtils.activeVehicleId);
            activeIdChanged = !activeIdChanged;

            if (activeIdChanged) {
                BleController.jokerSoundTimeMillis = System.currentTimeMillis();

                // Widget and shortcut updates run only on API 25 (N_MR1) and newer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    CommonUtils.updateWidget(MainActivity.instance);
                    CommonUtils.updateShortcuts(MainActivity.instance, false);
                }

                VehicleStatus status = MainActivity.getActiveVehicle();
                if (status != null) {
                    AuxFragment.refreshNotification(
                            MainActivity.instance,
                            status.auxOutput,
                            status.vehicleName,
                            status.statusText,
                            status.linkMode);
                }
            }

            long now = System.currentTimeMillis();
            // Example: a second tap on the already active vehicle 2 s after the first has neither
            // a changed id nor a gap over 3000 ms, so the block below is skipped.
            boolean inNeedForJoker = now - lastItemClickTime > 3 * 1000;
            if (BleController.isNotificationEnabled) {
                int btDevice = BleController.getPairedIndexForVehicle(MainActivity.instance, CommonUtils.activeVehicleId);
                if (btDevice >= 0) {
                    BleController.checkBTAdapterOn(MainActivity.instance);
                }
            }

            if (activeIdChanged || inNeedForJoker) {
                try {
                    if (activeIdChanged) {
                        // The persistent connection to the previous vehicle is stopped and its
                        // receiver unregistered before the BLE state is set up for the new one.
                        BleController.sendBLE_PersistConn_Stop(MainActivity.instance, oldActiveVehicleID);
                        BleController.unregisterBluetoothReceiver();
                    }

                    BleController.updateBLEStateForVehicleID(MainActivity.instance, CommonUtils.activeVehicleId, true);

                    if (activeIdChanged) {
                        // Range and idle flags belong to the old vehicle, so they are reset until
                        // BLE reports on the new one.
                        BleController.isInRange = false;
                        BleController.isIdle = false;
                        vehicleRecycler.invalidate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logDebug(MainActivity.LOG_TAG, "CarsFragment onItemClick() Exception:" + e.toString());
                }

                try {
                    if (activeIdChanged)
                        if (HomeFragment.displayMode == 3)
                            HomeFragment.displayMode = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Logger.logDebug(MainActivity.LOG_TAG, "CarsFragment onItemClick() settingsSave");
                // Persists the new active vehicle, so the choice survives a restart.
                CommonUtils.saveSettings(getActivity());

                if ((MainActivity.instance != null) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1))
                    refreshActiveCarLabel();

                // Animates the label from the old vehicle text to the new one captured after the
                // switch.
                HomeFragment.animateVehicleName(activeCarText, oldActiveVehicleName, CommonUtils.getActiveVehicleInfo(MainActivity.instance));

                updateListVisibility();

                adapter.notifyDataSetChanged();

                // Rebinds the rows once more a second later, so icons that read BleController
                // state at bind time show the new vehicle's state.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logDebug(MainActivity.LOG_TAG, "CarsFragment onItemClick() postDelayed Exception:" + e.toString());
                        }
                    }
                }, 1000);

                // Stamped only when the block ran, so a burst of fast taps keeps measuring from
                // the first accepted tap.
                lastItemClickTime = now;

            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "CarsFragment onItemClick() Exception:" + e.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is read but not used; handling is left to the superclass.
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Acts only when CommonUtils.isBleDiscovering is set, and clears it, so each raised flag
     * yields at most one pass. A message appears only if this fragment is also awaiting its own
     * login result.
     */
    void checkInfoAfterLogin() {
        if (CommonUtils.isBleDiscovering) {
            CommonUtils.isBleDiscovering = false;
        } else
            return;

        String msg = null;
        if (awaitingLoginResult) {
            awaitingLoginResult = false;

            // No vehicles: the active id is set to an empty string, and the message asks the user
            // to add one. For all three counts, lastLoginMethod 1 or 2 picks an alternative
            // string, and any other value keeps the default.
            if (MainActivity.remoteVehicles.size() == 0) {
                CommonUtils.activeVehicleId = "";

                // No vehicles
                int type = R.string.STR_LOGIN_SUCCESS_ADD_VEHICLE;

                switch (CommonUtils.lastLoginMethod) {
                    case 1:
                        type = R.string.STR_LOGIN_SUCCESS_GOOGLE_ADD_VEHICLE;
                        break;
                    case 2:
                        type = R.string.STR_LOGIN_SUCCESS_FACEBOOK_ADD_VEHICLE;
                        break;
                }

                msg = getHomeString(type);
                // The #email placeholder is replaced with the stored login name. getHomeString
                // returns an empty string when it cannot load, so replace still has a string to
                // work on.
                msg = msg.replace("#email", CommonUtils.getLoginName(MainActivity.instance));
            }
            // Exactly one vehicle: it becomes the active vehicle at once and is saved. The BLE
            // state is updated without the flag onItemClick passes, and only with notifications on
            // and API 21 or newer.
            if (MainActivity.remoteVehicles.size() == 1) {
                // One vehicle - select it.
                int type = R.string.STR_LOGIN_SUCCESS;

                switch (CommonUtils.lastLoginMethod) {
                    case 1:
                        type = R.string.STR_LOGIN_SUCCESS_GOOGLE;
                        break;
                    case 2:
                        type = R.string.STR_LOGIN_SUCCESS_FACEBOOK;
                        break;
                }

                msg = getHomeString(type);
                msg = msg.replace("#email", CommonUtils.getLoginName(MainActivity.instance));

                try {
                    CommonUtils.activeVehicleId = MainActivity.remoteVehicles.get(0).ownerName;
                    CommonUtils.activeVehicleName = MainActivity.remoteVehicles.get(0).vehicleName;
                    CommonUtils.activeVehicleAuxEnabled = VehicleStatus.isVehicleReady();

                    CommonUtils.activeVehicleAuxIcon = MainActivity.remoteVehicles.get(0).linkMode;

                    Logger.logDebug(MainActivity.LOG_TAG, "CarsFragment checkInfoAfterLogin() save activeVehicleID");
                    CommonUtils.saveSettings(MainActivity.instance);
                    if (BleController.isNotificationEnabled)
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                            BleController.updateBLEStateForVehicleID(MainActivity.instance, CommonUtils.activeVehicleId, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Two or more vehicles: nothing is selected, and the message asks the user to choose.
            if (MainActivity.remoteVehicles.size() >= 2) {
                // Multiple vehicles - select one.
                int type = R.string.STR_LOGIN_SUCCESS_SELECT_VEHICLE;

                switch (CommonUtils.lastLoginMethod) {
                    case 1:
                        type = R.string.STR_LOGIN_SUCCESS_GOOGLE_SELECT_VEHICLE;
                        break;
                    case 2:
                        type = R.string.STR_LOGIN_SUCCESS_FACEBOOK_SELECT_VEHICLE;
                        break;
                }

                msg = getHomeString(type);
                msg = msg.replace("#email", CommonUtils.getLoginName(MainActivity.instance));
            }
        }

        if (msg != null)
            CommonUtils.showSuccessAlert(msg);
    }

    /**
     * May be called from a non-UI thread, so the refresh is posted to the UI thread. Nothing
     * happens while no activity instance exists.
     */
    @Override
    public void onFinished() {
        if (MainActivity.instance != null)
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUpdate();
                }
            });
    }

    /**
     * Central refresh, called from the update callbacks, onFinished, network changes and the
     * delayed post after creation. It rebuilds rows before notifying the adapter, then handles the
     * post-login message and the single-vehicle case on the fresh list, and finally redraws the
     * labels and buttons.
     */
    @Override
    public void onUpdate() {
        try {
            if (pulling)
                return;

            reloadVehicles();

            if (adapter != null)
                adapter.notifyDataSetChanged();

            checkInfoAfterLogin();
            CommonUtils.updateActiveCarIfOnlyOne(MainActivity.instance);

            // isPhoneOnline is consumed here, so the BLE state refresh runs once per time the flag
            // is raised.
            if (CommonUtils.isPhoneOnline) {
                CommonUtils.isPhoneOnline = false;
                BleController.updateBLEStateForVehicleID(MainActivity.instance, CommonUtils.activeVehicleId, false);
            }

            updateListVisibility();
            refreshActiveCarLabel();
            updateButtonsVisibility();
            updateLoginInfo();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The sign-in hint is shown only when the phone is online but not signed in. Offline, signing
     * in is not possible, so the hint stays hidden.
     */
    void updateLoginInfo() {
        try {
            if ((!CommonUtils.isLoggedIn(MainActivity.instance)) && (CommonUtils.isNetworkAvailable(MainActivity.instance))) {
                infoText.setVisibility(View.VISIBLE);
                infoText.setText(getHomeString(R.string.STR_CARS_LOGIN_INFO));
            } else
                infoText.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string when the fragment is detached, when no activity instance exists or
     * when the lookup throws, so callers never receive null.
     */
    String getHomeString(int resourceIndex) {
        if (isDetached())
            return "";

        String rezString = "";
        try {
            if (MainActivity.instance != null)
                rezString = MainActivity.instance.getResources().getString(resourceIndex);
        } catch (Exception e) {
            Logger.logDebug(MainActivity.LOG_TAG, "getStringHome Exception");
            rezString = "";
        }
        return rezString;
    }

    /**
     * Builds the adapter and the first labels, then wires the add button, which opens the edit-car
     * screen with true as its flag.
     */
    void setupButtons() {
        try {

            initAdapter();
            refreshActiveCarLabel();
            updateListVisibility();

            // Without network the buttons are hidden. The add button always gets its click
            // listener, so it works once the network returns.
            if (!CommonUtils.isNetworkAvailable(MainActivity.instance))
                listButtonsLayout.setVisibility(View.GONE);

            addCarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLogin();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the adapter, divider and drag helper from scratch each time it is called. The rows
     * are reloaded first, so the new adapter starts with current data.
     */
    void initAdapter() {
        Logger.logDebug(MainActivity.LOG_TAG, "CarsFragment init()");

        reloadVehicles();

        try {
            // The adapter reads the outer vehicles list directly. The context and listener passed
            // here are not kept.
            adapter = new VehicleAdapter(MainActivity.instance, this);

            vehicleRecycler.setHasFixedSize(true);
            vehicleRecycler.setAdapter(adapter);
            // A vertical LinearLayoutManager gives a single top-to-bottom column, which the UP and
            // DOWN drag flags below match.
            vehicleRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));


            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(MainActivity.instance, DividerItemDecoration.VERTICAL);
            dividerItemDecoration.setDrawable(androidx.core.content.ContextCompat.getDrawable(MainActivity.instance, R.drawable.divider));
            // initAdapter can run more than once, for example from onActivityCreated and again on logout.
            // Removing the old divider stops dividers from stacking.
            if (vehicleRecycler.getItemDecorationCount() > 0)
                vehicleRecycler.removeItemDecorationAt(0);

            vehicleRecycler.addItemDecoration(dividerItemDecoration);

            SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(adapter) {

                @Override
                public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                    super.onSelectedChanged(viewHolder, actionState);

                    Logger.logDebug(MainActivity.LOG_TAG, "ItemTouchHelper.Callback onSelectedChanged() actionState:" + actionState);
                    // A drag start blocks onUpdate and resets the move flag. Returning to idle
                    // unblocks onUpdate and sends the new order if one resulted.
                    if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                        Logger.logDebug(MainActivity.LOG_TAG, "ItemTouchHelper.Callback item pull");
                        pulling = true;
                        itemMoved = false;
                    } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                        Logger.logDebug(MainActivity.LOG_TAG, "ItemTouchHelper.Callback item drop");
                        pulling = false;
                        saveActiveVehicleOrder();
                    }
                }

                // notifyItemMoved does not rebind rows, so the "1. ", "2. " prefixes stay stale
                // after a move. The full refresh here renumbers every row.
                @Override
                public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    super.clearView(recyclerView, viewHolder);

                    Logger.logDebug(MainActivity.LOG_TAG, "ItemTouchHelper.Callback clearView() ");

                    try {
                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public int getMovementFlags(RecyclerView recyclerView,
                                            RecyclerView.ViewHolder viewHolder) {
                    // Dragging is allowed only with a network, since the new order must reach the
                    // server. Swiping is always off, so onItemDismiss is never triggered.
                    final int dragFlags = (!CommonUtils.isNetworkAvailable(MainActivity.instance)) ? 0 : ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                    final int swipeFlags = 0;
                    return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
                }
            };

            // Detaches the previous helper before creating a new one, so a repeated initAdapter
            // does not leave two helpers handling the same gestures.
            if (itemTouchHelper != null)
                itemTouchHelper.attachToRecyclerView(null);
            itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(vehicleRecycler);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "CarsFragment init() Exception:" + e.toString());
        }
    }

    /**
     * True when the server rows are the ones shown: a network exists and the remote list is
     * non-empty. reloadVehicles uses the same test to pick the server branch.
     */
    boolean hasVehicleList() {
        return CommonUtils.isNetworkAvailable(MainActivity.instance) && (MainActivity.remoteVehicles.size() > 0);
    }

    /**
     * Binds the outer vehicles list to the row layout and reports drags back through onItemMove.
     * The list is shared with the fragment and is never copied.
     */
    class VehicleAdapter extends RecyclerView.Adapter<VehicleAdapter.VehicleViewHolder> implements ItemTouchHelperAdapter {

        public VehicleAdapter(Context ctx, OnStartDragListener recipeTouchHelperCallback) {
        }

        public VehicleItem getVehicle(int position) {
            return vehicles.get(position);
        }

        @Override
        public VehicleAdapter.VehicleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.cars_list_item, parent, false);

            return new VehicleViewHolder(itemView);
        }

        /**
         * Fills one row. The active row, whose vehicleId equals CommonUtils.activeVehicleId, gets
         * click listeners on its icons, the active background and a visible edit icon. Other rows
         * get inactive styling and no icon listeners. A null active id makes equals throw, and
         * that row counts as inactive.
         */
        @Override
        public void onBindViewHolder(final VehicleViewHolder holder, final int position) {
            VehicleItem vehicle = getVehicle(position);

            // Numbering is 1-based and follows the current display order, so it changes after a
            // drag once clearView rebinds the rows.
            holder.carNameText.setText((position + 1) + ". " + vehicle.name);
            holder.registrationText.setText(vehicle.registrationNumber);

            boolean active = false;
            try {
                active = CommonUtils.activeVehicleId.equals(vehicle.vehicleId);
            } catch (Exception e) {
                e.printStackTrace();
                active = false;
            }

            // Icon listeners are set or removed on every bind because holders are reused. A holder
            // that last showed the active row would otherwise keep its listeners.
            if (active)
                holder.subscriptionIcon.setOnClickListener(CarsFragment.this);
            else {
                holder.subscriptionIcon.setOnClickListener(null);
                holder.subscriptionIcon.setClickable(false);
            }

            if (active)
                holder.bluetoothIcon.setOnClickListener(CarsFragment.this);
            else {
                holder.bluetoothIcon.setOnClickListener(null);
                holder.bluetoothIcon.setClickable(false);
            }

            if (active)
                holder.adminIcon.setOnClickListener(CarsFragment.this);
            else {
                holder.adminIcon.setOnClickListener(null);
                holder.adminIcon.setClickable(false);
            }

            if (active)
                holder.alarmIcon.setOnClickListener(CarsFragment.this);
            else {
                holder.alarmIcon.setOnClickListener(null);
                holder.alarmIcon.setClickable(false);
            }


            if (active)
                holder.editIcon.setVisibility(View.VISIBLE);
            else
                holder.editIcon.setVisibility(View.INVISIBLE);

            if (active)
                holder.itemLayout.setBackgroundResource(R.drawable.edit_car_active_background);
            else {
                holder.itemLayout.setBackgroundResource(R.drawable.edit_car_background);
            }
            holder.itemLayout.invalidate();

            // Tag: position in the upper bits, clicked element type in the low byte
            holder.editIcon.setTag((position << 8) + 1);
            holder.adminIcon.setTag((position << 8) + 2);
            holder.subscriptionIcon.setTag((position << 8) + 4);
            holder.bluetoothIcon.setTag((position << 8) + 5);
            holder.itemLayout.setTag((position << 8) + 6);
            holder.alarmIcon.setTag((position << 8) + 7);

            // daysLeft below 0 hides the subscription icon and count. 0 shows the static white
            // icon without a count. A positive value shows the count and a blinking icon.
            if (vehicle.daysLeft >= 0) {
                holder.subscriptionIcon.setVisibility(View.VISIBLE);

                if (vehicle.daysLeft > 0) {
                    holder.subscriptionIcon.setVisibility(View.VISIBLE);

                    holder.blinkState = false;
                    // The end action re-queues itself, so the icon keeps fading between 0 and 1 in
                    // 500 ms steps. blinkState holds the direction of the next step.
                    holder.subscriptionIcon.animate().setDuration(500).alpha(0.0f).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            holder.subscriptionIcon.animate().setDuration(500).alpha(holder.blinkState ? 0.0f : 1.0f).withEndAction(this);
                            holder.blinkState = !holder.blinkState;
                        }
                    });

                    holder.daysLeftText.setVisibility(View.VISIBLE);
                    holder.daysLeftText.setText("" + vehicle.daysLeft);
                } else {
                    holder.subscriptionIcon.setImageResource(R.drawable.display_icon_subscription_white);
                    holder.daysLeftText.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.subscriptionIcon.setVisibility(View.INVISIBLE);
                holder.daysLeftText.setVisibility(View.INVISIBLE);
            }

            holder.adminIcon.setVisibility(vehicle.admin ? View.VISIBLE : View.INVISIBLE);


            // 0 or less shows nothing. Values are capped for display, so 1234567 shows as 999999.
            if (vehicle.userCount <= 0)
                holder.userCountText.setText("");
            else
                holder.userCountText.setText(vehicle.userCount > 999999 ? "999999" : ("" + vehicle.userCount));

            if (BleController.isNotificationEnabled) {
                boolean isBtInRange = active && BleController.isInRange;

                // On API 18 (JELLY_BEAN_MR2) and newer, a connected device for this vehicle
                // decides the in-range icon, replacing the active-and-in-range test above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    isBtInRange = BleController.findConnectedDevice(vehicle.vehicleId) != null;
                holder.bluetoothIcon.setImageResource(isBtInRange ? R.drawable.icon_bt_white : R.drawable.icon_bt_white_out_of_range);
                // Visibility follows the paired-device test from reloadVehicles. The image chosen
                // above only shows whether the device is in range.
                holder.bluetoothIcon.setVisibility(vehicle.bluetoothInRange ? View.VISIBLE : View.INVISIBLE);
            } else
                holder.bluetoothIcon.setVisibility(View.INVISIBLE);


            holder.alarmIcon.setVisibility(vehicle.alarmFlag ? View.VISIBLE : View.INVISIBLE);

            String s = MainActivity.instance.getResources().getString(R.string.STR_VEHICLES_LAST_TRANSMISSION);

            // The stored time is in seconds and is converted to milliseconds for formatting. A
            // value of 0 means none is known, and the text is cleared.
            if (vehicle.lastTransmissionTime > 0)
                holder.lastTransmissionText.setText(s + " " + CommonUtils.formatDate(1000 * vehicle.lastTransmissionTime) + " " + CommonUtils.formatTime(1000 * vehicle.lastTransmissionTime));
            else
                holder.lastTransmissionText.setText("");

            if (active)
                holder.lastTransmissionText.setBackgroundResource(R.drawable.edit_car_active_background);
            else {
                holder.lastTransmissionText.setBackgroundResource(R.drawable.edit_car_background);
            }
            holder.lastTransmissionText.invalidate();
        }

        @Override
        public int getItemCount() {
            return vehicles.size();
        }

        /**
         * Called for each step of a drag. Rows move only while the server list is shown, and the
         * method returns true even when nothing moved, so the helper keeps the drag going.
         */
        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            Logger.logDebug(MainActivity.LOG_TAG, "CarsFragment onItemMove() fromPosition:" + fromPosition + "   toPosition:" + toPosition);
            try {
                // Offline rows come from localVehicles, which this method does not swap, so they
                // are left in place. Dragging is already disabled offline by getMovementFlags.
                if (hasVehicleList()) {
                    if (!itemMoved)
                        dragFromPosition = fromPosition;
                    dragToPosition = toPosition;
                    itemMoved = true;
                    // Both lists are swapped together because click handlers index
                    // remoteVehicles by adapter position while the remote rows are shown, so it
                    // must stay in the displayed order.
                    Collections.swap(vehicles, fromPosition, toPosition);
                    Collections.swap(MainActivity.remoteVehicles, fromPosition, toPosition);
                    notifyItemMoved(fromPosition, toPosition);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void onItemDismiss(int position) {

        }

        /**
         * Finds the row views once per holder. The edit icon and the row body get the fragment as
         * listener here because every row needs them; onClick itself rejects edits of inactive
         * rows.
         */
        class VehicleViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
            TextView carNameText;
            TextView registrationText;
            ImageView subscriptionIcon;
            TextView daysLeftText;
            ImageView adminIcon;
            ImageView editIcon;
            TextView userCountText;
            LinearLayout itemLayout;
            ImageView bluetoothIcon;
            ImageView alarmIcon;
            TextView lastTransmissionText;

            /**
             * Per-holder direction flag for the subscription blink animation started in
             * onBindViewHolder.
             */
            boolean blinkState = false;


            public VehicleViewHolder(View itemview) {
                super(itemview);
                try {
                    carNameText = (TextView) itemview.findViewById(R.id.textView_carslistitem_car_name);
                    registrationText = (TextView) itemview.findViewById(R.id.textView_carslistitem_registration_nr);
                    subscriptionIcon = (ImageView) itemview.findViewById(R.id.imageView_vehicles_subscription);
                    daysLeftText = (TextView) itemview.findViewById(R.id.textView_vehicles_days_left);
                    adminIcon = (ImageView) itemview.findViewById(R.id.imageView_admin);
                    editIcon = (ImageView) itemview.findViewById(R.id.imageView_editCar);
                    userCountText = (TextView) itemview.findViewById(R.id.textView_users_count);
                    itemLayout = (LinearLayout) itemview.findViewById(R.id.linearLayout_car_item);
                    bluetoothIcon = (ImageView) itemview.findViewById(R.id.imageView_car_item_bt_icon);
                    alarmIcon = (ImageView) itemview.findViewById(R.id.imageView_car_item_alarm_flag);
                    lastTransmissionText = (TextView) itemview.findViewById(R.id.textView_car_item_last_transmission);


                    editIcon.setOnClickListener(CarsFragment.this);
                    itemLayout.setOnClickListener(CarsFragment.this);

                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logDebug(MainActivity.LOG_TAG, "CarsFragment ItemViewHolder() Exception:" + e.toString());
                }
            }

            @Override
            public void onItemSelected() {
                // Highlights the whole row while it is picked up for dragging.
                itemView.setBackgroundColor(Color.LTGRAY);
            }

            @Override
            public void onItemClear() {
                // Removes the drag highlight from the row root. The background set on itemLayout
                // during binding is not changed.
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }


}

/*
 * Shows the users in a shared static list and lets one row expand to show its permission icons or
 * open for editing. On activity creation it registers itself in CommonUtils, builds the views and
 * adapter, then empties the list and asks ServerApi for users. While resumed, a Timer ticks every
 * 500 ms and hands each tick to the UI thread; every second tick compares network availability
 * with the last known state. Going offline clears the remote vehicles, and coming back online
 * requests vehicles and users again. The onUpdate and onLogout callbacks refresh the adapter, the
 * buttons row and the active car view. The timer is cancelled in onPause and onDestroy.
 */
package com.obtera.ds.tytangpsplus;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class UsersFragment extends Fragment
        implements AdapterView.OnItemClickListener, UpdateCallback, StatusListener {

    ListView usersListView;
    UserListAdapter adapter;

    /**
     * Static and shared: the adapter is built on this very list, getItem reads from it, and
     * openUser hands its elements to UserEditFragment. Clearing it and then calling
     * notifyDataSetChanged therefore empties the visible rows.
     */
    public static ArrayList<DeviceState> users = new ArrayList<DeviceState>();

    /**
     * -1 means no row is expanded, so at most one row shows its permissions panel at a time.
     */
    int selectedPosition = -1;

    TextView activeCarView;

    Timer refreshTimer;

    /**
     * Holds the network availability seen on the last check, not a server session. It starts true,
     * so the first tick does nothing while online and runs the offline branch if the network is
     * down.
     */
    boolean loggedIn = true;

    Button addUserButton;
    Button historyButton;
    LinearLayout buttonsLayout;

    /**
     * Copies only these seven fields into a new DeviceState. Any other fields of the new object
     * keep their default values.
     */
    public static DeviceState copyUser(DeviceState user) {
        DeviceState copy = new DeviceState();
        copy.address = user.address;
        copy.label = user.label;
        copy.active = user.active;
        copy.locked = user.locked;
        copy.visible = user.visible;
        copy.selected = user.selected;
        copy.connected = user.connected;
        return copy;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logDebug(MainActivity.LOG_TAG, "UsersFragment onActivityCreated()");

        // Both fields now point at this fragment, so calls made through them reach the instance
        // created most recently.
        CommonUtils.updateController = this;
        CommonUtils.bleController = this;

        // initViews creates the adapter first, so the notifyDataSetChanged inside loadUsers has an
        // adapter to refresh.
        initViews();
        loadUsers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebug(MainActivity.LOG_TAG, "UsersFragment onCreateView()");
        if (MainActivity.instance != null) {
            CommonUtils.setLocale(MainActivity.instance, CommonUtils.appLocale);
        }
        View res = null;
        try {
            res = inflater.inflate(R.layout.fragment_users_list, container, false);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "UsersFragment onCreateView() Exception" + e.toString());
        }
        return res;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // A new Timer is made on each resume because onPause cancels the old one, and a
            // cancelled Timer cannot take new tasks. The first tick comes after 1000 ms, then one
            // every 500 ms.
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimeRefreshTask(), 1000, 500);

            reloadUsers();
            // Forces the visible rows to rebind, so a list cleared by reloadUsers shows no stale
            // rows.
            usersListView.invalidateViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both this method and onPause cancel the timer. Clearing the field lets the next start create
        // a fresh Timer, since a cancelled one cannot be rescheduled.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.logDebug(MainActivity.LOG_TAG, "UsersFragment onItemClick:" + position);
        toggleSelection(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Not a Fragment callback, so it runs only when something calls it. It returns to the cars
     * screen.
     */
    public void onBackPressed() {
        Logger.logDebug(MainActivity.LOG_TAG, "UsersFragment backPressed()");
        Navigator.showCars(MainActivity.instance);
    }

    /**
     * Acts only when the state changes. Example: with loggedIn true and the network lost, remote
     * vehicles are cleared, the views refresh and loggedIn becomes false; on a later tick with the
     * network back, vehicles (argument 0) and users are requested and loggedIn becomes true again.
     * Ticks with no change do nothing but reassign the same value.
     */
    void checkLoginState() {
        // check network
        boolean netOn = CommonUtils.isNetworkAvailable(getActivity());
        if (!loggedIn && netOn) {
            ServerApi.instance.serverGetVehicles(getActivity(), 0);
            loadUsers();
        }
        if (loggedIn && !netOn) {
            MainActivity.remoteVehicles.clear();
            reloadUsers();
            updateActiveCarView();
            onUpdate();
        }
        loggedIn = netOn;
    }

    /**
     * Tapping the expanded row collapses it; tapping another row moves the expansion there.
     * Example: with 2 selected, tapping 2 gives -1 and tapping 3 gives 3. invalidateViews rebinds
     * the rows so that getView re-evaluates which row shows its panel.
     */
    void toggleSelection(int position){
        try {
            if (this.selectedPosition == position) {
                this.selectedPosition = -1;
            } else {
                this.selectedPosition = position;
            }

            usersListView.invalidateViews();

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "UsersFragment onClick_Item() Exception:" + e.toString());
        }
    }

    /**
     * getView inflates its own row layout, so the resource id passed to super (0 in initAdapter)
     * is never used to build views. getItem reads the static list, which is the same list passed
     * to super, so the two stay in step.
     */
    class UserListAdapter extends ArrayAdapter<DeviceState> {
        /**
         * One holder field is shared by all rows and reset from the row's tag on every bind, so it
         * is valid only during one getView call.
         */
        ViewHolder holder;
        LayoutInflater inflater;

        public UserListAdapter(Context context, int textViewResourceId, ArrayList<DeviceState> objects) {
            super(context, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public DeviceState getItem(int position) {
            return users.get(position);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                // A new row gets its holder stored as the tag, so a recycled row skips every
                // findViewById.
                view = inflater.inflate(R.layout.users_list_item, null);
                holder = new ViewHolder();

                holder.editUserIcon = view.findViewById(R.id.imageView_userslistitem_edit_user);
                holder.permissionsTitle = view.findViewById(R.id.textView_userslistitem_permissions_title);
                holder.armIcon = view.findViewById(R.id.imageView_user_item_permission_icon_arm);
                holder.alarmIcon = view.findViewById(R.id.imageView_user_item_permission_icon_alarm);
                holder.valetIcon = view.findViewById(R.id.imageView_user_item_permission_icon_valet);
                holder.hijackIcon = view.findViewById(R.id.imageView_user_item_permission_icon_hijack);
                holder.gpsIcon = view.findViewById(R.id.imageView_user_item_permission_icon_gps);
                holder.nameView = view.findViewById(R.id.textView_userslistitem_user_name);

                holder.itemLayout = view.findViewById(R.id.linearLayout_user_item);
                holder.permissionsLayout = view.findViewById(R.id.linearLayout_userslistitem_permissions);
                holder.armLayout = view.findViewById(R.id.linearLayout_userslistitem_permission_arm);
                holder.alarmLayout = view.findViewById(R.id.linearLayout_userslistitem_permission_alarm);
                holder.valetLayout = view.findViewById(R.id.linearLayout_userslistitem_permission_valet);
                holder.hijackLayout = view.findViewById(R.id.linearLayout_userslistitem_permission_hijack);
                holder.gpsLayout = view.findViewById(R.id.linearLayout_userslistitem_permission_gps);
                view.setTag(holder);
            }
            try {
                // Recycled rows reach this point with the holder field still pointing at another
                // row's holder, so it is read back from the tag here.
                holder = (ViewHolder) view.getTag();

                final DeviceState user = getItem(position);

                // Numbering is 1-based: position 0 shows "1. " followed by the label.
                holder.nameView.setText((position + 1) + ". " + user.label);
                holder.nameView.setTag(position);

                {
                    // The five flags map in order to the arm, alarm, valet, hijack and gps
                    // indicators: active, locked, visible, selected and connected. The title
                    // switches to its empty variant only when all five are false.
                    boolean noPermissions = !user.active && !user.locked && !user.visible && !user.selected && !user.connected;
                    if (noPermissions) {
                        holder.permissionsTitle.setText(R.string.STR_USERS_ITEM_PERMISSIONS_EMPTY_TITLE);
                    } else {
                        holder.permissionsTitle.setText(R.string.STR_USERS_ITEM_PERMISSIONS_TITLE);
                    }
                    // A flag that is false dims its icon to 0.2, but the lines below also hide
                    // that icon's layout, so in practice only the bright icons appear.
                    holder.armIcon.setAlpha(user.active ? 1.0f : 0.2f);
                    holder.alarmIcon.setAlpha(user.locked ? 1.0f : 0.2f);
                    holder.valetIcon.setAlpha(user.visible ? 1.0f : 0.2f);
                    holder.hijackIcon.setAlpha(user.selected ? 1.0f : 0.2f);
                    holder.gpsIcon.setAlpha(user.connected ? 1.0f : 0.2f);

                    // show only the permissions the user has
                    holder.armLayout.setVisibility(user.active ? View.VISIBLE : View.GONE);
                    holder.alarmLayout.setVisibility(user.locked ? View.VISIBLE : View.GONE);
                    holder.valetLayout.setVisibility(user.visible ? View.VISIBLE : View.GONE);
                    holder.hijackLayout.setVisibility(user.selected ? View.VISIBLE : View.GONE);
                    holder.gpsLayout.setVisibility(user.connected ? View.VISIBLE : View.GONE);
                }

                // The listener is replaced on every bind and captures this bind's position, so a
                // recycled row opens the user it currently shows.
                holder.editUserIcon.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                      UsersFragment.this.openUser(position);
                  }
                });
                {
                    // The permissions panel is shown only on the row whose position equals
                    // selectedPosition.
                    boolean showButtons = selectedPosition == position;
                    if (showButtons) {
                        holder.permissionsLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.permissionsLayout.setVisibility(View.GONE);
                    }
                }

                holder.itemLayout.invalidate();
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.logDebug(MainActivity.LOG_TAG, "UsersFragment getView() Exception: " + ex);
            }

            return view;
        }



        private class ViewHolder {
            LinearLayout itemLayout;
            LinearLayout permissionsLayout;
            LinearLayout armLayout;
            LinearLayout alarmLayout;
            LinearLayout valetLayout;
            LinearLayout hijackLayout;
            LinearLayout gpsLayout;
            ImageView editUserIcon;
            ImageView armIcon;
            ImageView alarmIcon;
            ImageView valetIcon;
            ImageView hijackIcon;
            ImageView gpsIcon;
            TextView permissionsTitle;
            TextView nameView;
        }
    }

    void openAddUser() {
        Navigator.showAddUser(MainActivity.instance);
    }

    void openUser(int pos) {
        // editedUser is the list's own object, so changes made to it show up in this list.
        // originalUser is a separate copy made from it.
        UserEditFragment.editedUser = users.get(pos);
        UserEditFragment.originalUser = copyUser(UserEditFragment.editedUser);
        Navigator.showEditUser(MainActivity.instance);
    }

    void openHistory() {
        Navigator.showUsersHistory(MainActivity.instance);
    }

    /**
     * Runs only on API 25 and above and while an activity instance exists; otherwise the active
     * car text is left unchanged.
     */
    void updateActiveCarView() {
        // set device name
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && MainActivity.instance != null) {
            MainActivity.instance.refreshActiveCarInfo(activeCarView, null);
        }
    }

    /**
     * Static, so every instance and every scheduled task flips the same flag.
     */
    static boolean blinkState = false;

    /**
     * The buttons row is visible exactly when the network is available, whatever the users list
     * holds.
     */
    void updateButtonsVisibility() {
        try {
            if (MainActivity.instance != null) {
                int btnsVisibility;
                if (users.size() > 0 && MainActivity.getActiveVehicle() != null && CommonUtils.isNetworkAvailable(MainActivity.instance)) {
                    CommonUtils.isLoggedIn(MainActivity.instance);
                }
                if (!CommonUtils.isNetworkAvailable(MainActivity.instance)) {
                    btnsVisibility = View.GONE;
                } else {
                    btnsVisibility = View.VISIBLE;
                }
                buttonsLayout.setVisibility(btnsVisibility);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * run() is called on the Timer's own thread and posts its work to the UI thread, so the
     * toggle, checkLoginState and any view updates it starts all run there. With a 500 ms period,
     * the login check runs about once per second.
     */
    class TimeRefreshTask extends TimerTask {

        @Override
        public void run() {
            Activity act = MainActivity.instance;

            if (act != null) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            blinkState = !blinkState;
                            if (MainActivity.instance.paused) {
                                Logger.logDebug(MainActivity.LOG_TAG, "UsersFragment refreshCurrentTimeViewTask");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logDebug(MainActivity.LOG_TAG, "UsersFragment refreshCurrentTimeViewTask() Exception:" + e.toString());
                        }

                        // the login state is checked on every second tick
                        if (blinkState) {
                            checkLoginState();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The empty catch covers a timer that was never created or was already cleared in onDestroy.
            this.refreshTimer.cancel(); // stop check timer
        } catch (Exception e) {}
    }


    /**
     * Empties the list and refreshes the adapter first, so old rows disappear before the server
     * request goes out. The request itself does not fill the list here.
     */
    void loadUsers() {
        users.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        ServerApi.instance.serverUsersGet(MainActivity.instance);
    }


    /**
     * Views come from the activity, so the fragment's layout must already be attached. Any
     * exception stops the setup wherever it happens, which can leave the buttons without
     * listeners.
     */
    void initViews() {
        try {
            usersListView = getActivity().findViewById(R.id.listView_users);
            activeCarView = getActivity().findViewById(R.id.textView_users_active_car);
            buttonsLayout = getActivity().findViewById(R.id.linearLayout_users_list_buttons);
            addUserButton = getActivity().findViewById(R.id.button_users_add_user);
            historyButton = getActivity().findViewById(R.id.button_users_history);

            initAdapter();

            usersListView.setOnItemClickListener(this);

            updateActiveCarView();

            updateButtonsVisibility();

            // The buttons row is hidden if the network is unavailable while views are being set
            // up.
            if (!CommonUtils.isNetworkAvailable(MainActivity.instance)) {
                buttonsLayout.setVisibility(View.GONE);
            }
            addUserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openAddUser();
                }
            });
            historyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openHistory();
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Never fetches anything: it only clears the shared list when CommonUtils.isLoggedIn reports
     * false, and otherwise leaves the list as it is.
     */
    void reloadUsers() {
        try {
            if (!CommonUtils.isLoggedIn(MainActivity.instance)) {
                // clear users list
                UsersFragment.users.clear();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTokenReceived(String newToken) {
    }

    @Override
    public void onLoggedStateChanged(boolean logged) {
    }

    /**
     * Both lists are cleared right away, whatever the login state is, before the adapter refresh.
     * The buttons row then follows network availability.
     */
    @Override
    public void onLogout() {
        Logger.logDebug(MainActivity.LOG_TAG, "UsersFragment receiveLogout");

        try {
            MainActivity.remoteVehicles.clear();
            UsersFragment.users.clear();

            reloadUsers();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            updateButtonsVisibility();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * updateActiveCarIfOnlyOne runs before updateActiveCarView, so the active car text reflects
     * any change that call makes.
     */
    @Override
    public void onUpdate() {
        try {
            reloadUsers();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            CommonUtils.updateActiveCarIfOnlyOne(MainActivity.instance);
            updateButtonsVisibility();
            updateActiveCarView();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * reloadUsers runs before the adapter is built, so a logged-out state starts with an empty
     * list. The adapter wraps the static list itself, not a copy.
     */
    void initAdapter() {
        Logger.logDebug(MainActivity.LOG_TAG, "UsersFragment init()");
        this.reloadUsers();
        try {
            adapter = new UserListAdapter(getActivity(), 0, users);
            usersListView.setAdapter(adapter);
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "UsersFragment init() Exception:" + ex.toString());
        }
    }
}

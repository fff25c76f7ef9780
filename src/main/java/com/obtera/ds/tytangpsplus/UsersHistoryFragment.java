/*
 * Shows the issued user tokens held in the static history list, one expandable row per entry. On
 * activity creation the fragment registers itself as the shared bleController and
 * updateController, builds the adapter over history, and asks ServerApi for the users. onUpdate,
 * when called, refreshes the rows and the active car title. While the fragment is resumed, a timer
 * ticks every 500 ms on the UI thread and checks network availability on every second tick: it
 * refetches vehicles when the network returns and clears them when it drops. Tapping a row toggles
 * its permissions panel, and tapping an active token's QR image opens the QR screen for that
 * entry.
 */
package com.obtera.ds.tytangpsplus;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class UsersHistoryFragment extends Fragment implements 
        AdapterView.OnItemClickListener,
        UpdateCallback,
        StatusListener {
    ListView listView;
    TextView activeCarView;
    UsersHistoryAdapter adapter;
    /**
     * Static and shared: the adapter wraps this same list and getItem reads it directly, so
     * clearing or filling it changes what any adapter shows once it is notified.
     */
    public static ArrayList<HistoryEntry> history = new ArrayList<>();
    Timer refreshTimer;
    /**
     * Flips on every timer tick; because it is static, its phase carries over between fragment
     * instances.
     */
    static boolean blinkOn = false;
    /**
     * Holds the network availability seen by the previous checkLoginState call. Starting at true
     * means a first check that finds no network runs the cleanup branch.
     */
    boolean loggedIn = true;
    /**
     * Index of the single row whose permissions panel is open, or -1 when none is open.
     */
    int expandedPosition = -1;

    /**
     * Takes seconds since the epoch as text and multiplies by 1000 for the millisecond formatters,
     * so "90" becomes 90000 ms. A null or non-numeric string makes parseLong throw, and the method
     * then returns an empty string.
     */
    public static String formatTimestamp(String epochSeconds) {
        String formattedTimestamp = "";

        try {
            long timestamp = Long.parseLong(epochSeconds) * 1000l;
            String date = CommonUtils.formatDate(timestamp);
            String time = CommonUtils.formatTime(timestamp);
            formattedTimestamp = date + " " + time;
        } catch(Exception e) {
            e.printStackTrace();
        }

        return formattedTimestamp;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebug(MainActivity.LOG_TAG,"UsersHistoryFragment onCreateView()");

        if(MainActivity.instance != null) {
            CommonUtils.setLocale(MainActivity.instance, CommonUtils.appLocale);
        }

        View rootView = null;

        try {
            rootView = inflater.inflate(R.layout.fragment_users_history, container, false);
        } catch(Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG,"UsersHistoryFragment onCreateView() Exception" + e.toString());
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            refreshTimer = new Timer();
            // The first tick comes after 1 s, then every 500 ms. A fresh Timer is created on each
            // resume because onPause cancels the old one, and a cancelled Timer cannot schedule
            // new tasks.
            refreshTimer.schedule(new RefreshTimerTask(), 1000l, 500l);
            clearHistoryIfLoggedOut();
            // Redraws the visible rows, so a history cleared just above disappears at once.
            listView.invalidateViews();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logDebug(MainActivity.LOG_TAG,"UsersHistoryFragment onActivityCreated()");
        CommonUtils.bleController = this;
        // Registers this fragment as both the bleController and the updateController, replacing any
        // earlier registrations.
        CommonUtils.updateController = this;
        initViews();
        loadHistory();
    }

    void initViews() {
        try {
            listView = getActivity().findViewById(R.id.listView_usersHistory);
            activeCarView = getActivity().findViewById(R.id.textView_usersHistory_active_car);
            initAdapter();
            listView.setOnItemClickListener(this);
            updateActiveCarTitle();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    void updateActiveCarTitle() {
        // The active car title is refreshed only on API 25 (N_MR1) and later; on older devices the
        // view is left unchanged.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            if(MainActivity.instance != null) {
                MainActivity.instance.refreshActiveCarInfo(activeCarView, null);
            }
        }
    }

    void loadHistory() {
        // History is emptied before the server request, so rows from an earlier fetch are not
        // shown while it is pending.
        history.clear();
        ServerApi.instance.serverUsersGet(MainActivity.instance);
    }

    void initAdapter() {
        Logger.logDebug(MainActivity.LOG_TAG,"UsersHistoryFragment init()");
        // Empties history first when logged out, so the new adapter never starts with stale rows.
        clearHistoryIfLoggedOut();
        try {
            // Resource 0 is passed because getView inflates its own row layout and never uses the
            // base class's resource.
            adapter = new UsersHistoryAdapter(getActivity(), 0, history);
            listView.setAdapter(adapter);
        } catch(Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG,"UsersHistoryFragment init() Exception:" + e.toString());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Logger.logDebug(MainActivity.LOG_TAG,"UsersHistoryFragment onItemClick:" + i);
        toggleItemExpanded(i);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    public void backPressed() {
        Logger.logDebug(MainActivity.LOG_TAG,"UsersHistoryFragment backPressed()");
        Navigator.showUsers(MainActivity.instance);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            refreshTimer.cancel();
        } catch(Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    void checkLoginState() {
        // Acts only on transitions. Example: if the previous check was false and the network is
        // now on, vehicles are requested. If the previous check was true and the network is now
        // off, vehicles are cleared, history is cleared when logged out, and the title and list
        // are refreshed. In a steady state nothing happens beyond storing the new value.
        boolean isNetOn = CommonUtils.isNetworkAvailable(getActivity());

        if(!loggedIn && isNetOn) {
            ServerApi.instance.serverGetVehicles(getActivity(), 0);
        }

        if(loggedIn && !isNetOn) {
            MainActivity.remoteVehicles.clear();
            clearHistoryIfLoggedOut();
            updateActiveCarTitle();
            onUpdate();
        }

        loggedIn = isNetOn;
    }

    @Override
    public void onTokenReceived(String token) {

    }

    @Override
    public void onUpdate() {
        Logger.logDebug(MainActivity.LOG_TAG,"UsersHistoryFragment refreshUI()");
        try {
            clearHistoryIfLoggedOut();
            Logger.logDebug(MainActivity.LOG_TAG,"UsersHistoryFragment refreshUI()");

            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }

            // This runs before updateActiveCarTitle, so the title is drawn after any change the
            // call makes.
            CommonUtils.updateActiveCarIfOnlyOne(MainActivity.instance);
            updateActiveCarTitle();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoggedStateChanged(boolean newState) {

    }

    @Override
    public void onLogout() {
        Logger.logDebug(MainActivity.LOG_TAG,"UsersHistoryFragment receiveLogout");
        try {
            // Vehicles and history are cleared unconditionally here, so the following
            // clearHistoryIfLoggedOut call finds the list already empty.
            MainActivity.remoteVehicles.clear();
            history.clear();
            clearHistoryIfLoggedOut();

            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    void clearHistoryIfLoggedOut() {
        try {
            // History is kept while CommonUtils reports a login and emptied otherwise; if the
            // check throws, the list is left unchanged.
            if(!CommonUtils.isLoggedIn(MainActivity.instance)) {
                history.clear();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    class RefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs on the timer's background thread, so the work is posted to the UI
            // thread; when there is no MainActivity instance, the tick is skipped.
            if(MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            blinkOn = !blinkOn;

                            if(MainActivity.instance.paused) {
                                Logger.logDebug(MainActivity.LOG_TAG,"UsersHistoryFragment refreshCurrentTimeViewTask");
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                            Logger.logDebug(MainActivity.LOG_TAG,"UsersHistoryFragment refreshCurrentTimeViewTask() Exception:" + e.toString());
                        }

                        // Because blinkOn toggles on each 500 ms tick, checkLoginState runs on
                        // every second tick, which is about once a second.
                        if(blinkOn) {
                            checkLoginState();
                        }
                    }
                });
            }
        }
    }

    class UsersHistoryAdapter extends ArrayAdapter<HistoryEntry> {
        private class ViewHolder {
            LinearLayout itemLayout;
            TextView userName;
            TextView validDate;
            TextView token;
            TextView tokenStatus;
            ImageView qrCodeImage;
            TextView permissionsTitle;
            LinearLayout armPermission;
            LinearLayout alarmPermission;
            LinearLayout valetPermission;
            LinearLayout hijackPermission;
            LinearLayout gpsPermission;

            LinearLayout permissionsLayout;
        }

        LayoutInflater inflater;
        /**
         * currentHolder is used only while building a new row; after that, each row's holder is
         * read back from the row's tag.
         */
        ViewHolder currentHolder;

        public UsersHistoryAdapter(Context context, int resource, ArrayList<HistoryEntry> objects) {
            super(context, resource, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public HistoryEntry getItem(int position) {
            return history.get(position);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View rootView = convertView;
            ViewHolder holder;

            // A recycled convertView already carries its holder in its tag, so the view lookups
            // happen only for newly inflated rows.
            if(rootView == null) {
                rootView = inflater.inflate(R.layout.users_history_list_item, null);
                currentHolder = new ViewHolder();
                currentHolder.userName = (TextView) rootView.findViewById(R.id.textView_userHistoryItem_user_name);
                currentHolder.validDate = (TextView) rootView.findViewById(R.id.textView_userHistoryItem_valid_date);
                currentHolder.token = (TextView) rootView.findViewById(R.id.textView_userHistoryItem_token);
                currentHolder.tokenStatus = (TextView) rootView.findViewById(R.id.textView_userHistoryItem_token_status);
                currentHolder.qrCodeImage = (ImageView) rootView.findViewById(R.id.imageView_userHistoryItem_qr_code);
                currentHolder.permissionsTitle = (TextView) rootView.findViewById(R.id.textView_userHistoryItem_permissions_title);

                currentHolder.armPermission = (LinearLayout) rootView.findViewById(R.id.linearLayout_userHistoryItem_permission_arm);
                currentHolder.alarmPermission = (LinearLayout) rootView.findViewById(R.id.linearLayout_userHistoryItem_permission_alarm);
                currentHolder.valetPermission = (LinearLayout) rootView.findViewById(R.id.linearLayout_userHistoryItem_permission_valet);
                currentHolder.hijackPermission = (LinearLayout) rootView.findViewById(R.id.linearLayout_userHistoryItem_permission_hijack);
                currentHolder.gpsPermission = (LinearLayout) rootView.findViewById(R.id.linearLayout_userHistoryItem_permission_gps);
                currentHolder.permissionsLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_userHistoryItem_permissions);
                currentHolder.itemLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_userHistoryItem);

                rootView.setTag(currentHolder);
            }

            holder = (ViewHolder)rootView.getTag();
            HistoryEntry historyEntry = getItem(position);
            // Rows are numbered from 1, so position 0 shows "1. " before the user name.
            holder.userName.setText((position + 1) + ". " + historyEntry.userName);
            holder.userName.setTag(position);
            String validDate = MainActivity.instance.getString(R.string.STR_USERS_HISTORY_VALID_TITLE) + " " + UsersHistoryFragment.formatTimestamp(historyEntry.validDate);
            holder.validDate.setText(validDate);
            holder.token.setText(historyEntry.token.toUpperCase());

            String statusText = "";
            // Status is matched without regard to case. Only ACTIVE shows the QR image; USED and
            // EXPIRED hide it, and any other status also hides it and leaves the status text
            // empty.
            if(historyEntry.tokenStatus.equalsIgnoreCase("ACTIVE")) {
                holder.qrCodeImage.setVisibility(View.VISIBLE);
                statusText = MainActivity.instance.getString(R.string.STR_USERS_HISTORY_TOKEN_STATUS_ACTIVE);
                holder.tokenStatus.setTextColor(0xFF0F9800);
            } else if(historyEntry.tokenStatus.equalsIgnoreCase("USED")) {
                holder.qrCodeImage.setVisibility(View.INVISIBLE);
                statusText = MainActivity.instance.getString(R.string.STR_USERS_HISTORY_TOKEN_STATUS_CONSUMED);
                holder.tokenStatus.setTextColor(0xFF009CFF);
            } else if(historyEntry.tokenStatus.equalsIgnoreCase("EXPIRED")) {
                holder.qrCodeImage.setVisibility(View.INVISIBLE);
                statusText = MainActivity.instance.getString(R.string.STR_USERS_HISTORY_TOKEN_STATUS_EXPIRED);
                holder.tokenStatus.setTextColor(0xFFB2B2B2);
            } else {
                holder.qrCodeImage.setVisibility(View.INVISIBLE);
            }

            holder.tokenStatus.setText(statusText);

            // When all five permission flags are false, the title switches to the
            // empty-permissions string and every permission row below is hidden.
            Boolean emptyPermissionsList = !historyEntry.armPermission && !historyEntry.alarmPermission && !historyEntry.valetPermission
                    && !historyEntry.hijackPermission && !historyEntry.gpsPermission;


            if(emptyPermissionsList) {
                holder.permissionsTitle.setText(R.string.STR_USERS_ITEM_PERMISSIONS_EMPTY_TITLE);
            } else {
                holder.permissionsTitle.setText(R.string.STR_USERS_ITEM_PERMISSIONS_TITLE);
            }

            holder.armPermission.setVisibility(historyEntry.armPermission ? View.VISIBLE : View.GONE);
            holder.alarmPermission.setVisibility(historyEntry.alarmPermission ? View.VISIBLE : View.GONE);
            holder.valetPermission.setVisibility(historyEntry.valetPermission ? View.VISIBLE : View.GONE);
            holder.hijackPermission.setVisibility(historyEntry.hijackPermission ? View.VISIBLE : View.GONE);
            holder.gpsPermission.setVisibility(historyEntry.gpsPermission ? View.VISIBLE : View.GONE);
            // A new listener is attached on every bind, so it captures this row's current position
            // rather than the position of an earlier use of a recycled view.
            holder.qrCodeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQrCodeClick(position);
                }
            });

            // Only the row at expandedPosition shows its permissions; every other row is collapsed
            // and given a transparent background.
            boolean isExpanded = expandedPosition == position;

            if(isExpanded) {
                holder.permissionsLayout.setVisibility(View.VISIBLE);
            } else {
                holder.itemLayout.setBackgroundColor(Color.TRANSPARENT);
                holder.permissionsLayout.setVisibility(View.GONE);
            }

            holder.itemLayout.invalidate();
            return rootView;
        }
    }

    /**
     * Passes the entry at the tapped position to UserTokenQrFragment through its static fields,
     * with backMode set to 1, before navigating. An out-of-range position throws, and the
     * exception is caught and logged.
     */
    void onQrCodeClick(int itemPosition) {
        Logger.logDebug(MainActivity.LOG_TAG,"UsersHistoryFragment onClick_QRCode() itemPosition: " + itemPosition);
        try {
            UserTokenQrFragment.tokenEntry = history.get(itemPosition);
            UserTokenQrFragment.backMode = 1;
            Navigator.showUserTokenQr(MainActivity.instance);
        } catch(Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG,"UsersHistoryFragment onClick_Item() Exception:" + e.toString());
        }
    }

    /**
     * Example: with expandedPosition at 2, a tap on row 2 sets it to -1 and collapses the row,
     * while a tap on row 5 sets it to 5, so opening one row closes the previous one.
     * invalidateViews then makes getView apply the change.
     */
    void toggleItemExpanded(int listItemPosition) {
        try {
            if(expandedPosition == listItemPosition) {
                expandedPosition = -1;
            } else {
                expandedPosition = listItemPosition;
            }

            listView.invalidateViews();
        } catch(Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG,"UsersHistoryFragment onClick_Item() Exception:" + e.toString());
        }
    }
}

/*
 * Full-screen overlay that lets the user tick which route-history days are shown, editing a
 * reversed copy of RouteHistory.days and writing back only the visible flags on OK. The
 * constructor inflates the layout into this FrameLayout and calls loadDays, which builds the copy
 * and fills the totals; show then attaches the view over the activity content and fades it in. Row
 * and checkbox taps change only the copy, so cancel or a backdrop touch discards them. onConfirm
 * maps each copy entry back to its source index, starts hide and then notifies the listener; hide
 * fades out, removes the root layout in a posted message and releases the copy.
 */
package com.obtera.ds.tytangpsplus;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RouteHistoryDaysDialog extends FrameLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Shared by all instances. Set true only after the fade-in ends, and false only after the
     * layout is removed in hide.
     */
    public static boolean isVisible;

    /**
     * Built in loadDays over the days copy; each loadDays call replaces it.
     */
    DaysAdapter adapter;

    ListView list;
    public Button okButton;
    public Button cancelButton;
    OnDaysConfirmedListener listener;

    RelativeLayout root;
    TextView titleView;

    /**
     * Used both for inflating and, in show, as the activity whose content view receives this
     * dialog.
     */
    public Activity activity;
    /**
     * Working copy shown in the list, in reverse of RouteHistory.days order; hide sets it to null,
     * so loadDays and onConfirm need a dialog that has not been hidden.
     */
    ArrayList<RouteDay> days = new ArrayList<>();;

    TextView totalTimeView;

    TextView totalDistanceView;

    public RouteHistoryDaysDialog(Activity activity, OnDaysConfirmedListener listener) {
        super(activity);
        Logger.logDebug(MainActivity.LOG_TAG, "RouteHistoryDaysDialog()");
        this.activity = activity;
        this.listener = listener;

        // Passing this as the root attaches the layout's views under the dialog, so the
        // findViewById calls below search that tree.
        inflate(activity, R.layout.dialog_route_history_days, this);
        root = (RelativeLayout)findViewById(R.id.relativeLayout_dialog_multichoice);
        titleView = (TextView)findViewById(R.id.textView_dialog_multichoice_title);

        totalTimeView  = (TextView)findViewById(R.id.textView_dialogrh_total_time);
        totalDistanceView  = (TextView)findViewById(R.id.textView_dialogrh_total_distance);

        list = (ListView)findViewById(R.id.listView_dialog_multichoice);

        okButton = (Button)findViewById(R.id.button_dialog_multichoice_ok);
        okButton.setOnClickListener(this);
        cancelButton = (Button)findViewById(R.id.button_dialog_multichoice_cancel);
        cancelButton.setOnClickListener(this);

        list.setOnItemClickListener(this);

        // prevent touch event to pass through
        root.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Besides swallowing the event, any touch that reaches the root rather than a
                // button or the list closes the dialog without writing back choices.
                hide();
                return true;
            }
        });

        // Filled here so the list already has rows when show attaches the view.
        loadDays();
    }

    public void hide() {
        // 200 ms fade to transparent; removal waits for the animation's end action.
        animate().setDuration(200L).alpha(0.0f).withEndAction(new Runnable() {
            @Override public void run() {
                // Removal runs in a separate message posted from the end action, not inside the
                // animation callback itself.
                new Handler().post(new Runnable() {
                    @Override public void run() {
                        try {
                            // If hide runs twice, the second lookup finds no root, the removal
                            // throws and is only logged, and isVisible and days are left as they
                            // were.
                            View v = findViewById(R.id.relativeLayout_dialog_multichoice);
                            ((ViewGroup)v.getParent()).removeView(v);
                            isVisible = false;
                            days.clear();
                            days = null;
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            Logger.logDebug(MainActivity.LOG_TAG, "RouteHistoryDaysDialog hide() Exception:" + e.toString());
                        }
                    }
                });
            }
        });
    }

    public void loadDays() {
        Logger.logDebug(MainActivity.LOG_TAG, "RouteHistoryDaysDialog init() list.size: " + RouteHistory.days.size());

        try {

            // Clearing first makes a repeated call rebuild the copy instead of appending to it.
            days.clear();

            // copy the days in reverse order
            if (RouteHistory.days.size() > 0) {
                for (int i = 0; i < RouteHistory.days.size(); i++) {
                    // With three source days A, B, C: i = 0 reads index 2 (C), i = 1 reads B, i =
                    // 2 reads A, so the list shows C, B, A.
                    RouteDay sourceDay = RouteHistory.days.get(RouteHistory.days.size() - 1 - i);
                    // New RouteDay objects, so ticking boxes changes only these copies until
                    // onConfirm; only the fields set below are carried over.
                    RouteDay day = new RouteDay();
                    day.visible = sourceDay.visible;
                    day.color = sourceDay.color;
                    day.dateLocal = sourceDay.dateLocal;
                    day.durationText = sourceDay.durationText;
                    day.distanceText = sourceDay.distanceText;
                    day.dayTimestamp = sourceDay.dayTimestamp;
                    days.add(day);
                }
            }

            // Resource id 0 is passed because getView inflates its own row layout; the adapter
            // holds this same days list, so row edits land in it.
            adapter = new DaysAdapter(activity, 0, days);
            list.setAdapter(adapter);

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            if (titleView != null) {
                titleView.setText(activity.getString(R.string.STR_ROUTE_HISTORY_MAP_SELECT_DAYS_TITLE));
            }

            // A null or empty total clears the label instead of showing the caption with nothing
            // after it.
            if ((RouteHistory.totalDurationText != null) && (RouteHistory.totalDurationText.length() > 0)) {
                String totalTimeStr = MainActivity.instance.getString(R.string.STR_ROUTE_HISTORY_MAP_SELECT_DAYS_TOTAL_TIME) + " " + RouteHistory.totalDurationText;
                totalTimeView.setText(totalTimeStr);
            }
            else {
                totalTimeView.setText("");
            }

            if ((RouteHistory.totalDistanceText != null) && (RouteHistory.totalDistanceText.length() > 0)) {
                String totalDistanceStr = MainActivity.instance.getString(R.string.STR_ROUTE_HISTORY_MAP_SELECT_DAYS_TOTAL_DISTANCE) + " " + RouteHistory.totalDistanceText;
                totalDistanceView.setText(totalDistanceStr);
            }
            else {
                totalDistanceView.setText("");
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onCancel() {
        // Discards changes: the copy is never written back.
        hide();
    }

    // ok button click - pass selected data back to the caller
    void onConfirm() {
        Logger.logDebug(MainActivity.LOG_TAG, "RouteHistoryDaysDialog onClick_OK()");
        // Copy index size-1-i pairs with source index i, undoing the reversal in loadDays; with
        // three days, source 0 takes copy 2, source 1 copy 1, source 2 copy 0. Only visible is
        // written, and RouteHistory.days must still hold at least as many entries as the copy.
        if (days.size() > 0) {
            for (int i = 0; i < days.size(); i++) {
                RouteDay day = RouteHistory.days.get(i);
                day.visible = days.get(days.size() - 1 - i).visible;
                RouteHistory.days.set(i, day);
            }
        }
        // hide only starts the fade, so the listener runs while the dialog is still on screen and
        // before isVisible becomes false.
        hide();
        if (listener != null) {
            listener.onConfirmed();
        }
    }

    /**
     * Show the dialog with a fade-in animation
     */
    public void show() {
        // Attached fully transparent so the 200 ms animation below fades it in from nothing.
        setAlpha(0.0f);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Fills the activity's content area; a view can have only one parent, so calling show a
        // second time on the same dialog throws.
        activity.addContentView(this, p);

        animate().setDuration(200L).alpha(1.0f).withEndAction(new Runnable() {
            @Override public void run() {
                new Handler().post(new Runnable() {
                    @Override public void run() {
                        // isVisible turns true only after the fade-in has finished, in a message
                        // posted from the end action.
                        isVisible = true;
                        Logger.logDebug(MainActivity.LOG_TAG, "RouteHistoryDaysDialog show() animation end");
                    }
                });
            }
        });
    }

    /**
     * On click event
     * @param v view clicked
     */
    @Override
    public void onClick(View v) {
        // Only the OK and cancel buttons register this listener.
        switch (v.getId()) {
            case R.id.button_dialog_multichoice_cancel:
                onCancel();
                break;
            case R.id.button_dialog_multichoice_ok:
                onConfirm();
                break;
            default:
                break;
        }
    }

    /**
     * On item click event
     * @param parent list
     * @param view item clicked
     * @param position of the item
     * @param id of the item
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only logs; toggling is done by the row and checkbox listeners set in getView.
        Logger.logDebug(MainActivity.LOG_TAG, "RouteHistoryDaysDialog onItemClick(): " + position);
    }

    // Adapter for the days list
    class DaysAdapter extends ArrayAdapter<RouteDay> {
        /**
         * Same list object as the dialog's days, so writes through days.get(p) change what this
         * adapter shows.
         */
        private List<RouteDay> items;
        LayoutInflater inflater = LayoutInflater.from(getContext());

        public DaysAdapter(Context context, int resource, List<RouteDay> items) {
            super(context, resource, items);
            this.items = items;
        }

        @Override
        public RouteDay getItem(int pos) {
            return items.get(pos);
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent)
        {
            // assign the view we are converting to a local variable
            View view = v;

            // first check to see if the view is null. if so, we have to inflate it.
            if (view == null) {
                // Inflated with no parent, so the row's root layout params are not resolved
                // against the ListView.
                view = inflater.inflate(R.layout.dialog_route_history_days_item, null);
            }

            try {
                RouteDay day = getItem(position);
                if (day != null) {
                    // This is how you obtain a reference to the TextViews.
                    // These TextViews are created in the XML files we defined.
                    TextView tvDate = (TextView) view.findViewById(R.id.textView_multichoice_item_date);
                    TextView tvDistance = (TextView) view.findViewById(R.id.textView_multichoice_item_distance);
                    TextView tvTime = (TextView) view.findViewById(R.id.textView_multichoice_item_time);
                    // Final so both click listeners below can reach this row's checkbox.
                    final CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox_multichoice_item);
                    RelativeLayout box = (RelativeLayout)view.findViewById(R.id.relativeLayout_multichoice_item_color);

                    tvDate.setText(day.dateLocal);
                    tvDistance.setText(day.distanceText);
                    tvTime.setText(day.durationText);
                    box.setBackgroundColor(day.color);

                    // view set tag as position, to get the position when clicked
                    view.setTag(new Integer(position));
                    // Both listeners are set again on every bind, so a recycled row always acts on
                    // the position of the item it now shows.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.logDebug(MainActivity.LOG_TAG, "RouteHistoryDaysDialog ListAdapterDialogMultichoice onClick() v.getTag: " + v.getTag());
                            try {
                                // invert the selection
                                cb.setChecked(!cb.isChecked());
                                // get item position from tag
                                int p = (Integer) v.getTag();

                                // Stored in the copy only; RouteHistory.days is unchanged until
                                // onConfirm.
                                days.get(p).visible = cb.isChecked();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // set check box selected
                    cb.setChecked(day.visible);
                    // set checkbox tag as position
                    cb.setTag(new Integer(position));
                    // on click listener
                    cb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The checkbox has already toggled when onClick runs, so isChecked is
                            // the new state, saved for the item at the tagged position.
                            int p = (Integer) v.getTag();
                            days.get(p).visible = cb.isChecked();
                        }
                    });
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }


            // Returned even if binding failed, in which case the row keeps whatever it showed
            // before.
            return view;
        }
    }

}

/*
 * Shows one VehicleInfo record in detail: plate, event date and time, an event title and a note
 * rendered in a WebView, with a back button and a map button. The caller stores the record through
 * setItemDetails, onActivityCreated finds the views through MainActivity.instance, and setupViews
 * fills them; onUpdate refreshes them later. Between onResume and onPause a Timer fires
 * CurrentTimeTask every second, which moves onto the UI thread and reapplies the event name
 * selection. The map button copies the record into MapFragment's static fields, parsing a geo zone
 * for some ids, then asks MainActivity to open the map screen.
 */
package com.obtera.ds.tytangpsplus;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class DetailsFragment extends Fragment implements UpdateCallback {

    static int lastState = -1;

    /**
     * Shared by all instances. It decides whether the history title shows and which screen number
     * onRightButtonClick opens: 2 when true, 1 when false.
     */
    public static boolean expanded = false;

    RelativeLayout backgroundLayout;
    TextView titleText;
    TextView eventTimeText;
    TextView eventNameText;
    TextView leftButton;
    TextView rightButton;
    TextView activeCarName;
    TextView activeCarDescription;
    TextView historyTitle;

    WebView detailsWebView;

    /**
     * Owned by onResume and onPause, which keep at most one Timer alive; a new one replaces any
     * that is still running.
     */
    Timer timer = null;

    /**
     * Record on display, set through setItemDetails. While it is null the refresh methods leave
     * the views as they are.
     */
    VehicleInfo itemDetails = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = null;

        try {
            // If inflation throws, the trace is printed and null is returned, so the fragment gets
            // no view.
            view = inflater.inflate(R.layout.fragment_details, container, false);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up in MainActivity.instance, not in the fragment's own view, so the
        // fragment's layout must already be attached to that activity. A view that is not found
        // leaves its field null.
        try {
            activeCarName = (TextView)MainActivity.instance.findViewById(R.id.textView_details_active_car_name);
            activeCarDescription = (TextView)MainActivity.instance.findViewById(R.id.textView_details_active_car_description);
            historyTitle = (TextView)MainActivity.instance.findViewById(R.id.textView_details_history_title);
            TextView currentTimeText = (TextView)MainActivity.instance.findViewById(R.id.textView_details_current_time);
            titleText = (TextView)MainActivity.instance.findViewById(R.id.textView_details_title);

            eventTimeText = (TextView)MainActivity.instance.findViewById(R.id.textView_details_event_time);
            eventNameText = (TextView)MainActivity.instance.findViewById(R.id.textView_details_event_name);

            leftButton = (TextView)MainActivity.instance.findViewById(R.id.textView_details_left_button);
            rightButton = (TextView)MainActivity.instance.findViewById(R.id.textView_details_right_button);

            detailsWebView = (android.webkit.WebView)MainActivity.instance.findViewById(R.id.webView_details);
            backgroundLayout = (RelativeLayout)MainActivity.instance.findViewById(R.id.relativeLayout_details_background);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        setupViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cancelling first means a second onResume without an onPause in between does not leave an
        // old timer running.
        try {
            if(timer != null) {
                timer.cancel();
                timer = null;
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }

        timer = new Timer();

        TimerTask task = new CurrentTimeTask();
        // The first tick comes one second after resuming, then one every second.
        timer.schedule(task, 1000, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Nulling the field lets later onResume or onPause calls skip the cancel.
        try {
            if(timer != null)
            {
                timer.cancel();
                timer = null;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    void setupViews()
    {
        // All steps share one try, so an exception in any step skips the steps after it, such as
        // binding the left button or refreshing the item view.
        try {
            refreshActiveCar();

            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onLeftButtonClick();
                }
            });


            historyTitle.setVisibility(expanded ? View.VISIBLE : View.GONE);

            refreshItemView();
            refreshCurrentTime();
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }
    }


    /**
     * True only when the id is one of the eight listed and the record has a latitude or longitude
     * other than zero. For example id 1001 at 0, 0 gives false, and an unlisted id gives false
     * whatever its position. It reads itemDetails, so the record must be set.
     */
    boolean hasLocation(int vehicleId)
    {
        if(vehicleId == 103 || vehicleId == 1001
                || vehicleId == 1003 || vehicleId == 1005 || vehicleId == 1008 || vehicleId == 1011
                || vehicleId == 1013 || vehicleId == 1014)
        {
            if(itemDetails.latitude != 0 || itemDetails.longitude != 0)
                return true;
        }
        return false;
    }

    /**
     * Called through UpdateCallback. There is no try here, so an exception from refreshItemView,
     * such as a null note for id 1010, reaches the caller.
     */
    @Override
    public void onUpdate()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "DetailsFragment bleRefreshUI");
        refreshActiveCar();
        refreshItemView();
        updateBackground();
    }


    /**
     * Fills the views from itemDetails. With no record only updateBackground runs, and it also
     * does nothing without a record.
     */
    void refreshItemView()
    {
        if (itemDetails != null) {
            titleText.setText(itemDetails.plate);

            // Date and time are joined by two spaces.
            eventTimeText.setText(CommonUtils.formatDate(itemDetails.timestamp) + "  " + CommonUtils.formatTime(itemDetails.timestamp));

            eventNameText.requestFocus();

            // A negative eventCode means the title comes from the id instead of an event
            // description.
            if(itemDetails.eventCode < 0)
            {
                eventNameText.setText(HistoryManager.instance.getEventTitle(getActivity(), itemDetails.id));
            }
            else
            {
                eventNameText.setText(HistoryManager.instance.getDescription(getActivity(), itemDetails.eventCode));
            }

            detailsWebView.getSettings().setJavaScriptEnabled(false);

            // Long presses are consumed by a listener that returns true, and long-click is also
            // switched off below.
            detailsWebView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            detailsWebView.setLongClickable(false);

            // Ids 1001 and 1011 get an orange color and others the display background color. For
            // those two ids the drawable set after loading replaces this color.
            if(itemDetails.id == 1001 ||
                    itemDetails.id == 1011)
            {
                detailsWebView.setBackgroundColor(Color.parseColor("#FF7300"));
            }
            else
            {
                detailsWebView.setBackgroundColor(getResources().getColor(R.color.display_background));
            }

            // Only id 1010 has its note escaped before loading; other ids load the note as HTML
            // unchanged. For example "a<b\nc" becomes "a&#60;b</br>c". A null note throws here.
            if(itemDetails.id == 1010)
            {
                String strDetails = itemDetails.note;

                Logger.logDebug(MainActivity.LOG_TAG, "strDetails 1:\n" + strDetails);

                // escape markup so the text is shown literally
                strDetails = strDetails.replaceAll("<", "&#60;").replaceAll(">", "&#62;").replaceAll("\n", "</br>");

                Logger.logDebug(MainActivity.LOG_TAG, "strDetails 2:\n" + strDetails);

                detailsWebView.loadDataWithBaseURL(null, strDetails, "text/html", "utf-8", null);
            }
            else {
                Logger.logDebug(MainActivity.LOG_TAG, "DetailsFragment refreshItemView() strDetails:\n" + itemDetails.note);
                detailsWebView.loadDataWithBaseURL(null, itemDetails.note, "text/html", "utf-8", null);
            }

            if(itemDetails.id == 1001 ||
                    itemDetails.id == 1011)
            {
                detailsWebView.setBackgroundResource(R.drawable.display_m_orange);
            }

            // Runs last so that the map button matches the record just shown.
            refreshShowMapButton();
        }

        updateBackground();
    }

    /**
     * Only sets select-all-on-focus and the selected state of the event name. The timer task calls
     * this every second, and setupViews calls it once.
     */
    void refreshCurrentTime()
    {
        try {
            eventNameText.setSelectAllOnFocus(true);
            eventNameText.setSelected(true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only stores the record. The views change on the next setupViews, refreshItemView or
     * onUpdate.
     */
    public void setItemDetails(VehicleInfo vehicleInfo) {
        itemDetails = vehicleInfo;
    }

    /**
     * The sirene is stopped only when MainActivity.instance exists, but navigation back happens
     * either way.
     */
    void onLeftButtonClick()
    {
        if(MainActivity.instance != null)
            CommonUtils.stopSirene(MainActivity.instance);

        Navigator.handleBack(getActivity());
    }

    void refreshActiveCar()
    {
        if(MainActivity.instance != null) {
            MainActivity.instance.refreshActiveCarInfo(activeCarName, activeCarDescription);
        }
    }

    /**
     * Hands the record to MapFragment through its static fields, then opens the map screen. It is
     * reached only from the right button, which refreshShowMapButton binds only for a record with
     * a location.
     */
    void onRightButtonClick()
    {
        MapFragment.latitude = itemDetails.latitude;
        MapFragment.longitude = itemDetails.longitude;
        MapFragment.carName = itemDetails.plate;

        // The default second line is name and model. It is replaced by address and phone when both
        // are non-null and non-empty; for example address "A" and phone "B" give "A, B".
        MapFragment.dateAndTime = itemDetails.name + ", " + itemDetails.model;

        if(itemDetails.address != null && itemDetails.phone != null && itemDetails.address.length() > 0 && itemDetails.phone.length() > 0)
        {
            MapFragment.dateAndTime = itemDetails.address + ", " + itemDetails.phone;
        }

        Logger.logDebug(MainActivity.LOG_TAG, "itemDetails.dateLastPosition:" + itemDetails.address + "   itemDetails.timeLastPosition:" + itemDetails.phone);

        Logger.logDebug(MainActivity.LOG_TAG, "MapsFragment.dateAndTimePosition:" + MapFragment.dateAndTime);

        // Other ids reset the coordinates to null, so a zone from an earlier record does not carry
        // over in the static field.
        if(itemDetails.id == 1014) {

            MapFragment.coordinates = parseGeoZone(itemDetails.owner);
        }
        else
        {
            MapFragment.coordinates = null;
        }

        // For id 1013 the owner is split on ';'. With at least two parts, the second part and the
        // speed unit string are appended, so owner "x;80" with plate "P" gives "P, 80" followed by
        // the unit. On failure the plate alone stays.
        if(itemDetails.id == 1013)
        {
            try {
                String[] strings = itemDetails.owner.split(";");

                if (strings != null && strings.length >= 2) {
                    Resources resources = MainActivity.instance.getResources();
                    String strSpeedUnit = resources.getString(R.string.STR_SMS_RESP_GPS_CAR_SPEED_UNIT);

                    MapFragment.carName = itemDetails.plate + ", " + strings[1] + strSpeedUnit;
                }
            }
            catch (Exception exc)
            {
                exc.printStackTrace();
            }
        }

        if(MainActivity.instance != null) {
            if (expanded)
                MainActivity.instance.openScreen(false, 2, false);
            else
                MainActivity.instance.openScreen(false, 1, false);
        }
    }

    /**
     * Parses a ';'-separated zone. Field 2 is a map URL, stored in MapFragment.mapUrl straight
     * away, and field 3 is the zone type. Type "1" gives {1.0, radius, latitude, longitude}, types
     * "2" and "3" give 3.0 followed by longitude and latitude pairs, and any other type gives
     * null.
     */
    double[] parseGeoZone(String strGeoZone)
    {
        double[] out = null;

        Logger.logDebug(MainActivity.LOG_TAG, "DetailsFragment parseGeoZone strGeoZone:" + strGeoZone);

        try
        {
            Vector<String> vector = new Vector<String>();

            // Each pass takes the text before the next ';', and the text after the last ';' is
            // added once no ';' remains. The loop makes at most 101 passes, so any text past the
            // 101st piece is not added.
            for (int i = 0; i <= 100; i++)
            {
                int index = strGeoZone.indexOf(";");

                if(index < 0)
                {
                    vector.add(strGeoZone);
                    break;
                }
                else
                {
                    String strProperty = strGeoZone.substring(0, index);
                    strGeoZone = strGeoZone.substring(index + 1);

                    vector.add(strProperty);
                }
            }

            // Fewer than three fields makes this throw; the catch then returns null.
            String strMapUrl = vector.get(2);

            MapFragment.mapUrl = strMapUrl;

            String strGeoZoneType = vector.get(3);

            if(strGeoZoneType.equals("1"))
            {
                // The array exists before field 4 is parsed, so a missing or bad field 4 ends in
                // the catch and returns {1.0, 0, 0, 0}.
                out = new double[4];
                out[0] = 1.0;

                String strCircle = vector.get(4);
                int index = strCircle.indexOf("*");

                if(index < 0)
                {
                    return null;
                }

                // Field 4 reads "radius*lat*lon"; for example "50*45.1*19.2" gives radius 50,
                // latitude 45.1 and longitude 19.2.
                String strRadius = strCircle.substring(0, index).trim();
                double radius = Double.parseDouble(strRadius);

                strCircle = strCircle.substring(index + 1);
                index = strCircle.indexOf("*");

                if(index < 0)
                {
                    return null;
                }

                String strLatitude = strCircle.substring(0, index).trim();
                double latitude = Double.parseDouble(strLatitude);

                String strLongitude = strCircle.substring(index + 1).trim();
                double longitude = Double.parseDouble(strLongitude);

                out[1] = radius;
                out[2] = latitude;
                out[3] = longitude;
            }
            else
            if(strGeoZoneType.equals("2") || strGeoZoneType.equals("3"))
            {
                // Field 4 is the point count n, and fields 5 to 4+n hold "lat*lon" points, each
                // stored as longitude then latitude. For n = 2 with "45*19" and "46*20" the result
                // is {3.0, 19, 45, 20, 46}.
                out = new double[1 + 2 * Integer.parseInt(vector.get(4))];

                out[0] = 3.0;

                for(int i=0; i<Integer.parseInt(vector.get(4)); i++)
                {
                    String strPoint = vector.get(i+5);
                    int index = strPoint.indexOf("*");

                    if(index < 0)
                    {
                        // A point without '*' discards any points already parsed.
                        return null;
                    }

                    String strLatitude = strPoint.substring(0, index).trim();
                    double latitude = Double.parseDouble(strLatitude);

                    String strLongitude = strPoint.substring(index + 1).trim();
                    double longitude = Double.parseDouble(strLongitude);

                    out[1 + 2*i] = longitude;
                    out[ 1 + 2*i + 1] = latitude;
                }
            }
        }
        catch (Exception exc)
        {
            // A null input also ends here and returns null.
            exc.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, exc.toString());
        }

        return out;
    }

    /**
     * Orange for ids 1001 and 1011, blue otherwise. Without a record the background stays
     * unchanged.
     */
    void updateBackground()
    {
        try
        {
            if(itemDetails != null) {
                if (itemDetails.id == 1001 ||
                        itemDetails.id == 1011) {
                    backgroundLayout.setBackgroundResource(R.drawable.display_background_orange);
                } else {
                    backgroundLayout.setBackgroundResource(R.drawable.display_background_blue);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    void refreshShowMapButton()
    {
        try
        {
            // A null record makes this throw, and the catch leaves the button as it was. A new
            // listener is set on every call for a located vehicle.
            if(hasLocation(itemDetails.id)) {
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onRightButtonClick();
                    }
                });
            }
            else
            {
                // This only hides the button. A later call for a located vehicle shows it again
                // and attaches the listener.
                rightButton.setVisibility(View.INVISIBLE);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "DetailsFragment refreshShowMapButtom() Exception:" + e.toString());
        }
    }

    /**
     * Runs on the Timer's own thread, so each tick posts the view work to the UI thread through
     * MainActivity.instance. With no instance the tick does nothing, and the paused flag only adds
     * a log line; the refresh runs either way.
     */
    class CurrentTimeTask extends TimerTask
    {
        @Override
        public void run()
        {
            if(MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (MainActivity.instance.paused) {
                                Logger.logDebug(MainActivity.LOG_TAG, "DetailsFragment refreshCurrentTimeViewTask");
                            }

                            refreshCurrentTime();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }
    }
}

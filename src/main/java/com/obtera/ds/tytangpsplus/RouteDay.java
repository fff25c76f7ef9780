package com.obtera.ds.tytangpsplus;

import java.util.ArrayList;
import java.util.List;

/**
 * dayTimestamp -1 marks a day that has not been placed yet.
 */
public class RouteDay
{
    boolean visible;
    String dateLocal;
    long dayTimestamp;
    String distanceText;
    String durationText;
    int color;
    List<RouteTrack> routes = new ArrayList<>();
    List<TouchState> parkings = new ArrayList<>();

    public RouteDay()
    {
        routes.clear();
        parkings.clear();
        visible = true;
        dateLocal = "";
        dayTimestamp = -1;
        distanceText = "";
        durationText = "";
        // Second track color with full alpha; calculateDays replaces it on every kept day.
        color = RouteHistory.trackColors[1] | 0xff000000; // 0xFFFF0000;
    }
}

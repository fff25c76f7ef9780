/*
 * One track segment: an ordered list of TrackPoints that starts empty.
 */
package com.obtera.ds.tytangpsplus;

import java.util.ArrayList;
import java.util.List;

public class RouteTrack {
    List<TrackPoint> points = new ArrayList<>();
}

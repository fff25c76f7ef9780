/*
 * Draws driving routes and recorded route history on an osmdroid map and shows an info marker for
 * a tapped point. setRouteStartPoint builds a Directions web-service URL from a start point to the
 * stored home point. RouteDownloadTask fetches it off the UI thread, RouteParseTask decodes the
 * JSON into point maps, and setTrackOnMap draws them as one polyline. setRouteHistoryOnMap draws
 * each visible day from the static RouteHistory lists as polylines and adds parking markers.
 * setRoutePointInfoOnMap then searches those same lists for the nearest track point or segment, so
 * it finds nothing until a history has been drawn and routeHistoryPolylines is non-empty.
 */
package com.obtera.ds.tytangpsplus;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

public class MapOsmRoute
{
    /**
     * Directions polyline currently on the map; setTrackOnMap removes it and replaces it with a
     * new one each time a result arrives.
     */
    Polyline routeLine;
    MapView mapView;
    /**
     * One polyline per point list of each visible day, rebuilt from scratch on every
     * setRouteHistoryOnMap call.
     */
    List<Polyline> routeHistoryPolylines = new ArrayList<Polyline>();
    /**
     * Parallel to parkingMarkerIds: the marker at index i belongs to the parking whose getValue()
     * is stored at index i, so both lists must be added to and cleared together.
     */
    List<Marker> parkingMarkers = new ArrayList<Marker>();
    List<Integer> parkingMarkerIds = new ArrayList<Integer>();
    /**
     * At most one tapped-point marker exists at a time; removePointInfoMarker takes it off the map
     * before a new one is made.
     */
    Marker pointInfoMarker;

    /**
     * Rebuilt by setRouteStartPoint on every call, always in the order start position, then home
     * point.
     */
    ArrayList<GeoPoint> startEndPoints; //0 is start and 1 is end


    /**
     * Both stay 0 when no home point is given, and setRouteStartPoint treats the pair (0, 0) as no
     * home and downloads nothing.
     */
    double homeLatitude = 0, homeLongitude = 0;

    /**
     * Stores the home coordinates and map view, then checks Google Play Services and shows the
     * library's error dialog when they are not available. Any exception in the check is printed
     * and otherwise ignored.
     */
    MapOsmRoute(Activity activity, MapView mapView, GeoPoint homePoint)
    {
        // Without a home point both coordinates stay 0, which setRouteStartPoint treats as no
        // home.
        if (homePoint != null)
        {
            homeLatitude = homePoint.getLatitude();
            homeLongitude = homePoint.getLongitude();
        }
        this.mapView = mapView;
        try
        {
            // startEndPoints is created only after this availability call returns, inside the same
            // try block.
            int status = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
            startEndPoints = new ArrayList<GeoPoint>();

            if (status != com.google.android.gms.common.ConnectionResult.SUCCESS)
            { // Google Play Services are not available
                int requestCode = 10;
                Dialog dialog = com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(status, activity, requestCode);
                dialog.show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Converts a Directions JSON response into lists of latitude/longitude string maps that
     * RouteParseTask hands to setTrackOnMap.
     */
    public static class DirectionsParser
    {
        /**
         * A method to decode polyline points
         */
        private List<LatLng> decodePolyline(String encoded)
        {
            // Decodes the encoded polyline format: each coordinate is a zigzag-signed delta split
            // into 5-bit chunks, and lat and lng keep running sums so every point is relative to
            // the previous one.
            List<LatLng> poly = new ArrayList<>();
            int index = 0, len = encoded.length();
            int lat = 0, lng = 0;
            while (index < len)
            {
                int b, shift = 0, result = 0;
                do
                {
                    // Each character minus 63 gives a 6-bit value; the low 5 bits are payload and
                    // bit 0x20 means another chunk follows. Example: the character 'A' (65) gives
                    // b = 2, so result = 2 and the loop ends after one chunk.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                }
                while (b >= 0x20);
                // Zigzag decoding: an even result is a positive delta of result/2, an odd one is
                // negative. result 2 gives +1, result 3 gives ~1 = -2.
                int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
                lat += dlat;
                shift = 0;
                result = 0;
                do
                {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
                lng += dlng;
                // Values are stored in units of 1e-5 degrees, so a running lat of 1 becomes
                // 0.00001 degrees.
                LatLng p = new LatLng((((double) lat / 1E5)), (((double) lng / 1E5)));
                poly.add(p);
            }
            return poly;
        }

        /**
         * Walks routes, then legs, then steps, decodes each step's polyline.points string and
         * turns every point into a map with "lat" and "lng" strings. A missing key throws
         * JSONException, which ends the walk and returns the routes gathered so far.
         */
        public List<List<HashMap<String, String>>> parseRoutes(JSONObject jObject)
        {
            List<List<HashMap<String, String>>> routes = new ArrayList<>();
            JSONArray jRoutes;
            JSONArray jLegs;
            JSONArray jSteps;
            try
            {
                // A response without a "routes" array throws here, so the returned list is empty.
                jRoutes = jObject.getJSONArray("routes");
                /** Traversing all routes */
                for (int i = 0; i < jRoutes.length(); i++)
                {
                    jLegs = ( (JSONObject)jRoutes.get(i)).getJSONArray("legs");
                    List<HashMap<String, String>> path = new ArrayList<>();
                    /** Traversing all legs */
                    for (int j = 0; j < jLegs.length(); j++)
                    {
                        jSteps = ( (JSONObject)jLegs.get(j)).getJSONArray("steps");
                        /** Traversing all steps */
                        for (int k = 0; k < jSteps.length(); k++)
                        {
                            String polyline;
                            // Each step must carry a "polyline" object holding a "points" string;
                            // other types throw ClassCastException, which the generic catch
                            // absorbs.
                            polyline = (String)((JSONObject)((JSONObject)jSteps.get(k)).get("polyline")).get("points");
                            List<LatLng> list = decodePolyline(polyline);
                            /** Traversing all points */
                            for (int l = 0; l < list.size(); l++)
                            {
                                // Coordinates are stored as Double.toString text and parsed back
                                // with Double.parseDouble in setTrackOnMap.
                                HashMap<String, String> hm = new HashMap<>();
                                hm.put("lat", Double.toString((list.get(l)).latitude));
                                hm.put("lng", Double.toString((list.get(l)).longitude));
                                path.add(hm);
                            }
                        }
                        routes.add(path);
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {

            }
            return routes;
        }
    }
    /** A method to download json data from url */
    static String downloadUrl(String strUrl) throws IOException
    {
        // Stays empty if anything fails before the whole body is read, since data is assigned only
        // after the read loop finishes.
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try
        {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            // getInputStream throws for HTTP error statuses, which the catch below logs, leaving
            // the result empty.
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line = "";
            // Lines are appended without their line breaks; this is harmless for JSON because
            // whitespace between tokens is not significant.
            while ((line = br.readLine()) != null)
            {
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        }
        catch (Exception e)
        {
            Logger.logDebug("Exception while downloading url", e.toString());
        }
        finally
        {
            // Closing the stream can itself throw IOException, which is the only exception this
            // method passes to its caller.
            if (iStream != null)
                iStream.close();
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return data;
    }

    /** A class to download data from Google Directions URL */
    private class RouteDownloadTask extends AsyncTask<String, Void, String>
    {
        /**
         * Runs on a worker thread; any failure is logged and an empty string is returned, so the
         * parse step always receives a non-null string.
         */
        @Override
        protected String doInBackground(String... url)
        {
            String data="";
            try
            {
                Logger.logDebug("MapsRoute DownloadTask downloadUrl:",url[0]);
                data = downloadUrl(url[0]);
            }
            catch (Exception e)
            {
                Logger.logDebug("Background Task:", e.toString());
            }
            return data;
        }

        /**
         * Runs on the UI thread and starts the parse step, so download and parse happen one after
         * the other on background threads.
         */
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            RouteParseTask parserTask = new RouteParseTask();
            parserTask.execute(result); // Invokes the thread for parsing the JSON data
        }
    }
    /** A class to parse the Google Directions response in JSON format */
    private class RouteParseTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>> >
    {
        /**
         * An empty or malformed string makes the JSONObject constructor throw, and the method then
         * returns null rather than an empty list.
         */
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData)
        {
            List<List<HashMap<String, String>>> routes = null;
            try
            {
                JSONObject jObject = new JSONObject(jsonData[0]);
                DirectionsParser parser = new DirectionsParser();
                // Starts parsing data
                routes = parser.parseRoutes(jObject);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return routes;
        }

        /**
         * Back on the UI thread. With a null list, setTrackOnMap throws on routes.size() inside
         * its own try, logs it, and leaves the previous route line untouched.
         */
        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> routes)
        {
            Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMRoute ParserTask onPostExecute");
            setTrackOnMap(routes);
        }
    }

    /**
     * Linear search by parking id, indexing parkingIds with the size of parkingMarkers, so the two
     * lists must stay the same length.
     */
    boolean hasParkingMarker(int val)
    {
        if (parkingMarkers.size() > 0)
        {
            for (int i = 0; i < parkingMarkers.size(); i++)
            {
                // val is an int, so the stored Integer is unboxed and compared by value, not by
                // reference.
                if (parkingMarkerIds.get(i) == val)
                    return true;
            }
        }
        return false;
    }

    /**
     * Joins every path of every route into one point list, in order, and draws it as a single
     * polyline in place of any earlier one.
     */
    void setTrackOnMap(List<List<HashMap<String, String>>> routes)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMRoute parseAndSetTrackOnMap()");
        try
        {
            // Points from all routes are collected into this one list, so several routes are drawn
            // as one connected line.
            List<GeoPoint> points = new ArrayList<GeoPoint>();

            // Traversing through all the routes
            for (int i = 0; i < routes.size(); i++)
            {
                List<HashMap<String, String>> path = routes.get(i);
                for (int j = 0; j < path.size(); j++)
                {
                    HashMap<String, String> map = path.get(j);
                    double lat = Double.parseDouble(map.get("lat"));
                    double lng = Double.parseDouble(map.get("lng"));
                    points.add(new GeoPoint(lat, lng));
                }
            }

            //fill the polyline and adding to the map...
            if (routeLine != null)
                mapView.getOverlayManager().remove(routeLine);
            // The old line is removed above before this reassignment; otherwise it would stay on
            // the map with no field left referring to it.
            routeLine = new Polyline();
            routeLine.setPoints(points);
            // ARGB colour: alpha 0xc0 over pure blue, giving a partly transparent blue line.
            routeLine.setColor(0xc00000ff);
            mapView.getOverlayManager().add(routeLine);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMRoute parseAndSetTrackOnMap() Exception:" + e.toString());
        }
    }

    /**
     * Takes every parking marker off the map and empties both parallel lists; failures are logged
     * and not rethrown.
     */
    void removeParkingMarkers()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMRoute removeRouteHistoryParkingMarkers()");
        try
        {
            if (parkingMarkers.size() > 0)
            {
                mapView.getOverlayManager().removeAll(parkingMarkers);
                parkingMarkers.clear();
            }
            // The id list is cleared even when there are no markers, so the two lists cannot drift
            // apart.
            parkingMarkerIds.clear();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMRoute removeRouteHistoryMarkers() Exception:" + e.toString());
        }
    }


    /**
     * Closes the info window before removing the marker so no window is left open for a marker
     * that is no longer on the map.
     */
    void removePointInfoMarker()
    {
        if (pointInfoMarker != null)
        {
            if (pointInfoMarker.isInfoWindowShown())
                pointInfoMarker.closeInfoWindow();
            mapView.getOverlayManager().remove(pointInfoMarker);
            pointInfoMarker = null;
        }
    }

    /**
     * Redraws route history: closes info windows, clears every overlay, builds one polyline per
     * point list of each visible day, then re-adds parking markers and redraws. The flag only
     * appears in the log message.
     */
    public void setRouteHistoryOnMap(boolean isAddRouteMarkers)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMRoute parseAndSetTrackOnMap() isAddRouteMarkers:" + isAddRouteMarkers);
        try
        {
            org.osmdroid.views.overlay.infowindow.InfoWindow.closeAllInfoWindowsOn(mapView);
            // Clearing all overlays also takes routeLine, the parking markers and pointInfoMarker
            // off the map, although the fields still refer to them.
            mapView.getOverlays().clear();

            if (routeHistoryPolylines.size() > 0)
            {
                mapView.getOverlayManager().removeAll(routeHistoryPolylines);
                routeHistoryPolylines.clear();
            }

            Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMRoute setRouteHistoryOnMap() listGeoPointsPerDay.size: " + RouteHistory.geoPointsPerDay.size());

            if (RouteHistory.days.size() >0)
            {
                for (int i = 0; i < RouteHistory.days.size(); i++)
                {
                    RouteDay day = RouteHistory.days.get(i);
                    Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMRoute setRouteHistoryOnMap() " + i + " day.isChecked: " + day.visible);
                    if (day.visible)
                    {
                        // geoPointsPerDay is read by the same index as days, so the two static
                        // lists must be parallel.
                        List<List<GeoPoint>> listOfListOfGeoPoints = RouteHistory.geoPointsPerDay.get(i);
                        if (listOfListOfGeoPoints.size() > 0)
                        {
                            for (int j = 0; j < listOfListOfGeoPoints.size(); j++) //each list of listOfListOfGeoPoints.size()
                            {
                                List<GeoPoint> tmpListOfGeoPointsPerDay = listOfListOfGeoPoints.get(j);
                                Polyline line = new Polyline();
                                line.setPoints(tmpListOfGeoPointsPerDay);
                                // Each day's line uses that day's colour, 20 px wide with rounded
                                // joins and caps so the segments join smoothly.
                                line.getOutlinePaint().setColor(day.color);
                                line.getOutlinePaint().setStrokeWidth(20);
                                line.getOutlinePaint().setStrokeJoin(android.graphics.Paint.Join.ROUND);
                                line.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
                                routeHistoryPolylines.add(line);
                            }
                        }
                    }
                }
            }
            // Added after the loop so all of a day's lines are in place before parking markers are
            // placed above them.
            mapView.getOverlayManager().addAll(routeHistoryPolylines);
            //add markers
            setParkingMarkersOnMap();
            // Forces a redraw so the new overlays appear without waiting for the next map
            // movement.
            mapView.invalidate();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMRoute setRouteHistoryOnMap() Exception:" + e.toString());
        }
    }

    /**
     * Rebuilds the parking markers of every visible day from the RouteHistory lists, skipping
     * parkings whose id already has a marker, and adds them all to the map at once.
     */
    void setParkingMarkersOnMap()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMRoute setRouteHistoryParkingMarkersOnMap() listDays.size: " + RouteHistory.days.size());

        try
        {
            // Removal comes first, so the duplicate check below only guards against the same
            // parking id appearing twice within this rebuild.
            removeParkingMarkers();

            if (RouteHistory.days.size() > 0)
            {
                // seting markers on a map
                for (int i = 0; i < RouteHistory.days.size(); i++)
                {
                    RouteDay day = RouteHistory.days.get(i);
                    Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMRoute setRouteHistoryParkingMarkersOnMap() day.isChecked: " + day.visible);

                    if (day.visible)
                    {
                        for (TouchState info : day.parkings)
                        {
                            // Parkings shared by several visible days, or repeated within one day,
                            // get one marker because ids are compared with getValue().
                            if (!hasParkingMarker(info.getValue()))
                            {
                                Marker marker = new Marker(mapView);
                                marker.setIcon(MainActivity.instance.getResources().getDrawable(R.drawable.ic_parking_marker, MainActivity.instance.getTheme()));
                                // startX is used as latitude and startY as longitude, matching how
                                // setRoutePointInfoOnMap reads parkings.
                                marker.setPosition(new GeoPoint(info.startX, info.startY));

                                marker.setAnchor(0.5f, 0.5f); //0.5f to each
                                marker.setInfoWindowAnchor(0.5f, 0.1f);

                                String dateStartIn, dateEndIn, contentText, stopTime, degreeSign, markerLatitude, markerLongitude;

                                // Times are in seconds; the long literal 1000L keeps the
                                // multiplication in long arithmetic when it converts them to
                                // milliseconds.
                                dateStartIn = RouteHistory.formatLocalDateTime(info.startTime * 1000L);
                                dateEndIn = RouteHistory.formatLocalDateTime(info.endTime * 1000L);

                                // The duration is passed in seconds, the raw difference of the two
                                // times; for example start 100 and end 700 give 600.
                                String duration = RouteHistory.formatDuration(info.endTime - info.startTime);
                                stopTime = MainActivity.instance.getResources().getString(R.string.STR_ROUTE_HISTORY_MAP_PARKING_STOP_TIME) + " " + duration;
                                degreeSign = MainActivity.instance.getResources().getString(R.string.STR_SMS_RESP_GPS_DEGREE);
                                markerLatitude = MainActivity.instance.getResources().getString(R.string.STR_SMS_RESP_GPS_LATITUDE) + " " + info.startX + degreeSign;
                                markerLongitude = MainActivity.instance.getResources().getString(R.string.STR_SMS_RESP_GPS_LONGITUDE) + " " + info.startY + degreeSign;
                                contentText = dateStartIn + "\n" + dateEndIn + "\n" + stopTime + "\n" + markerLatitude + "\n" + markerLongitude;
                                marker.setTitle(contentText);

                                parkingMarkers.add(marker);
                                // Added in the same step as the marker, keeping both lists at the
                                // same index.
                                parkingMarkerIds.add(new Integer(info.getValue()));
                            }
                        }
                    }
                }
                // Reached only when at least one day exists; otherwise the list is left empty
                // after removeParkingMarkers.
                mapView.getOverlayManager().addAll(parkingMarkers);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Interpolates between valueP1 and valueP2 by the position of point projected onto the segment p1-p2
    double interpolateAlongSegment(PlanarPoint p1, PlanarPoint p2,
                                   double valueP1, double valueP2,
                                   PlanarPoint point)
    {
        double m;
        // A segment with equal x on both ends is vertical, so the fraction comes from y alone; if
        // both ends coincide there is no segment and 0 is returned.
        if (p1.projX == p2.projX) {
            if (p1.projY == p2.projY) {
                return 0;
            }
            // Example: p1.y = 0, p2.y = 4, point.y = 1 gives a fraction of 0.25, so values 10 and
            // 20 give 12.5.
            return valueP1 + ((valueP2 - valueP1) * Math.abs((point.projY - p1.projY) / (p2.projY - p1.projY)));
        }

        double l1 = 0;
        double dp1p2 = 0;

        // calculate the slope of the segment
        m = (p1.projY - p2.projY)/(p1.projX - p2.projX);
        // A horizontal segment has slope 0, which would make 1/m infinite below, so the fraction
        // is taken along x instead.
        if (m==0) {
            if (p1.projX==p2.projX) {
                return 0;
            }
            else {
                return valueP1 + ((valueP2 - valueP1) * Math.abs((point.projX - p1.projX) / (p2.projX - p1.projX)));
            }

        }

        // now calculate b, where y=mx + b
        double b = p1.projY - (m*p1.projX);

        // l1 is the length of this segment
        l1 = distance(p1, p2);

        // x of the foot of the perpendicular from point to y = m x + b. Example: p1 (0,0), p2
        // (2,2), point (2,0): m = 1, b = 0, recX = 1, foot (1,1), distance √2 of length 2√2, so
        // values 10 and 20 give 15.
        double recX = (point.projY+(point.projX/m)-b)/((1/m)+m);
        PlanarPoint p = new PlanarPoint(recX, m*recX+b);
        dp1p2 = distance(p1, p);
        if (l1 > 0) {
            // The fraction uses an unsigned distance from p1, so the result moves from valueP1
            // toward valueP2 whichever side of p1 the foot falls on.
            return valueP1 + ((valueP2 - valueP1) * dp1p2/l1);
        }
        else {
            return 0;
        }
    }

    // Zoom dependent distance threshold, linearly interpolated between the table entries
    double getInfoPointThreshold()
    {
        // Pairs of zoom level and tap distance threshold, in descending zoom order, so consecutive
        // rows bracket any zoom between 19 and 9.
        double[][] zoomThresholds = new double[][]
                {
                        {19.0,0.00008036910199627041},
                        {18.0,0.00014099925576534523},
                        {17.0,0.00022131666937226976},
                        {16.0,0.0004149098390333846},
                        {15.0,0.0008972118143187518},
                        {14.0,0.00153911406322149},
                        {13.0,0.0033188144029788736},
                        {12.0,0.006080068284476864},
                        {11.0,0.010328336464098108},
                        {10.0,0.02336336414560697},
                        {9.0,0.031617736387416835}
                };
        double a = 0, b = 0, res = 0;
        // the bounds are used when the zoom is outside the table
        double zoom = mapView.getZoomLevelDouble(),
        leftX = 19.0, rightX = 9.0, leftY = 0.00008, rightY = 0.031617;
        // Finds the first pair of neighbouring rows with the zoom between them; a zoom outside 9
        // to 19 keeps the default end points and is extrapolated.
        for (int i=0;i<zoomThresholds.length - 1;i++)
        {
            if ((zoom <= zoomThresholds[i][0]) && (zoom >= zoomThresholds[i + 1][0]))
            {
                leftX = zoomThresholds[i][0]; leftY = zoomThresholds[i][1];
                rightX = zoomThresholds[i + 1][0]; rightY = zoomThresholds[i + 1][1];
                break;
            }
        }
        // Straight line through the two chosen points. Example: zoom 15.5 lies between 16
        // (0.0004149) and 15 (0.0008972), so the result is their midpoint, about 0.000656.
        a = (rightY-leftY)/(rightX-leftX);
        b = (leftY-a*leftX);
        Logger.logDebug(MainActivity.LOG_TAG, "MapOSMRoute getRouteHistoryInfoPointThreshold = a* zoom + b, a=" + a + "    b=" + b);

        res = a * zoom + b;
        // Clamps the result. Example: zoom 20 extrapolates from 19 and 9 to a negative value and
        // is raised to 0.00008, while zoom 5 gives about 0.0442, under the upper limit.
        if (res < 0.00008) res = 0.00008;
        if (res > 0.086477) res = 0.086477;
        return res;
    }

    /**
     * Plain x/y pair; callers put latitude in projX and longitude in projY, so distances are in
     * degrees with no correction for longitude.
     */
    class PlanarPoint {
        final double projX;
        final double projY;

        public PlanarPoint(double x, double y) {
            this.projX = x;
            this.projY = y;
        }

    }

    /**
     * Euclidean distance between two planar points; for (0,0) and (3,4) it is 5.
     */
    double distance(PlanarPoint p1, PlanarPoint p2) {
        return Math.sqrt((p1.projX-p2.projX)*(p1.projX-p2.projX) + (p1.projY-p2.projY)*(p1.projY-p2.projY));
    }

    /**
     * Perpendicular distance from p to the infinite line through p1 and p2, written as |m x - y +
     * c| / √(m² + 1). Example: p1 (0,0), p2 (2,2), p (2,0) gives √2.
     */
    double distanceToLine(PlanarPoint p1, PlanarPoint p2, PlanarPoint p) {
        double a=0,b=0,c=0;
        a=(p1.projY-p2.projY);
        b=(p1.projX-p2.projX);


        // Equal x on both ends makes the line vertical, so the distance is just the difference in
        // x.
        if (b==0) {
            // line parallel to lat lon
            return Math.abs(p1.projX - p.projX);
        }

        // line y = m*x + c through p1 and p2
        double m = a/b;
        c=(p1.projY-m*p1.projX);

        // distance from p to that line
        return Math.abs(Math.abs((p.projX*m - p.projY + c)/Math.sqrt(m*m + 1.0)));
    }

    /**
     * Handles a tap: removes any earlier info marker, returns early next to a parking, finds the
     * nearest track point or segment of the visible history, and if it is within the zoom
     * threshold shows a marker with time, position and speed.
     */
    void setRoutePointInfoOnMap(GeoPoint latLngPos)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "MapOSMRoute setRoutePointInfoOnMap(): " + latLngPos.toString());
        removePointInfoMarker();

        // Starts at 1000 so that with no parkings the near-parking check below never ends the
        // method.
        double distanceToParkingPointMin, minDistanceWithOnlyParking = 1000;
        if ((RouteHistory.parkings.size() > 0))
        {
            // Parkings are compared with startX as latitude and startY as longitude, as elsewhere
            // in this class.
            PlanarPoint finalPoint = new PlanarPoint(latLngPos.getLatitude(), latLngPos.getLongitude());
            for (int k = 0; k < RouteHistory.parkings.size(); k++)
            {
                TouchState info = RouteHistory.parkings.get(k);
                //total calc distance. to nearest
                PlanarPoint tmpPoint = new PlanarPoint(info.startX, info.startY);
                double dpToP = distance(finalPoint, tmpPoint);
                if (dpToP < minDistanceWithOnlyParking)
                {
                    minDistanceWithOnlyParking = dpToP;
                }
            }
        }
        distanceToParkingPointMin = minDistanceWithOnlyParking;
        Logger.logDebug(MainActivity.LOG_TAG, "MapOSMRoute setRoutePointInfoOnMap() distanceToParkingPointMin: " + distanceToParkingPointMin);

        // A tap closer than 0.00008 to any parking adds no info marker.
        if (distanceToParkingPointMin < 0.00008)
            return;

        // Initial best distance; if no segment or point improves on it, 1000 stays above any
        // threshold and nothing is shown.
        final double MARKER_PERPENDICULAR = 1000;
        PlanarPoint finaPoin = new PlanarPoint(latLngPos.getLatitude(), latLngPos.getLongitude());
        double distanceMin = MARKER_PERPENDICULAR,
                threshold = getInfoPointThreshold();
        TrackPoint startPoint = null, endPoint = null;
        // Both conditions hold only after setRouteHistoryOnMap has drawn a visible history.
        if ((routeHistoryPolylines.size() > 0) && (RouteHistory.days.size() > 0))
        {
            for (int i = 0; i < RouteHistory.days.size(); i++)
            {
                if (RouteHistory.days.get(i).visible)
                {
                    List<List<GeoPoint>> listOfListOfGeoPoints = RouteHistory.geoPointsPerDay.get(i);
                    if (listOfListOfGeoPoints.size() > 0)
                    {
                        for (int j = 0; j < listOfListOfGeoPoints.size(); j++) //each list of listOfListOfGeoPoints.size()
                        {
                            List<GeoPoint> tmpListOfLatLngsPerDay = listOfListOfGeoPoints.get(j);
                            // A list with one point has no segment and is skipped, including as a
                            // point candidate.
                            if (tmpListOfLatLngsPerDay.size() > 1)
                                for (int k = 0; k < tmpListOfLatLngsPerDay.size() - 1; k++)
                                {
                                    GeoPoint latLngP1 = tmpListOfLatLngsPerDay.get(k), latLngP2 = tmpListOfLatLngsPerDay.get(k + 1);
                                    PlanarPoint p1 = new PlanarPoint(latLngP1.getLatitude(), latLngP1.getLongitude()),
                                            p2 = new PlanarPoint(latLngP2.getLatitude(), latLngP2.getLongitude());
                                    // routesPerDay is read with the same i, j, k as
                                    // geoPointsPerDay, so the two nested lists must match in
                                    // shape.
                                    double distanceToP1 = distance(p1, finaPoin),
                                            distanceToP2 = distance(p2, finaPoin),
                                            distanceBetweenP1P2 = distance(p1, p2),
                                            distanceBetweenBubleP1andP2 = distanceToLine(p1, p2, finaPoin);
                                    // the point lies between p1 and p2
                                    boolean isInPath = (distanceToP1 <= distanceBetweenP1P2) && (distanceToP2 <= distanceBetweenP1P2);
                                    // The tap counts as within the segment when it is no farther
                                    // from either end than the segment's length; then the
                                    // perpendicular distance competes with the best found so far.
                                    if (isInPath && (distanceBetweenBubleP1andP2 < distanceMin))
                                    {
                                        // The nearer end becomes startPoint, so interpolation
                                        // later starts from the end closest to the tap.
                                        if (distanceToP1 < distanceToP2)
                                        {
                                            startPoint = RouteHistory.routesPerDay.get(i).get(j).get(k);
                                            endPoint = RouteHistory.routesPerDay.get(i).get(j).get(k + 1);
                                        }
                                        else
                                        {
                                            startPoint = RouteHistory.routesPerDay.get(i).get(j).get(k + 1);
                                            endPoint = RouteHistory.routesPerDay.get(i).get(j).get(k);
                                        }
                                        distanceMin = distanceBetweenBubleP1andP2;
                                    }

                                    //checking of p1
                                    if ((distanceToP1 <= distanceMin) || (distanceToP1 < 0.00003))
                                    {
                                        // A vertex at least as close as the current best, or
                                        // closer than 0.00003, replaces any segment match and
                                        // clears endPoint, so a marker near a recorded point shows
                                        // that point's exact data.
                                        startPoint = RouteHistory.routesPerDay.get(i).get(j).get(k);
                                        endPoint = null;
                                        distanceMin = distanceToP1;
                                    }
                                    //checking of p2
                                    if ((distanceToP2 <= distanceMin) || ((distanceToP2 < 0.00003) && (distanceToP2 < distanceToP1)))
                                    {
                                        // p2 takes over only when it beats the current best or is
                                        // very close and nearer than p1.
                                        startPoint = RouteHistory.routesPerDay.get(i).get(j).get(k + 1);
                                        endPoint = null;
                                        distanceMin = distanceToP2;
                                    }
                                }
                        }
                    }
                }
            }
            Logger.logDebug(MainActivity.LOG_TAG, "MapOSMFragment distanceMin: " + distanceMin + "    zoom: " + mapView.getZoomLevelDouble() + "   thresholdInterpolated:" + threshold);
            // distanceMin holds either a perpendicular or a point distance, both in degrees,
            // compared with the zoom-based threshold.
            if ((distanceMin <= threshold))
            {
                TrackPoint trackPoint = null;
                boolean setDrawableOfInfo = false;
                // An interpolated point is built only for a segment match and only above zoom 12;
                // otherwise the nearest recorded point is used as it is.
                if ((startPoint!=null) && (endPoint!=null) && (mapView.getZoomLevelDouble() > 12.0))
                {
                    double interpolatedDist = distance(new PlanarPoint(startPoint.latitude, startPoint.longitude),
                            finaPoin);
                    double[] interpolateCords = new double[2];

                    // Latitude and longitude are both interpolated by how far the tap projects
                    // along the segment from startPoint toward endPoint.
                    interpolateCords[0] = interpolateAlongSegment(new PlanarPoint(startPoint.latitude, startPoint.longitude), new PlanarPoint(endPoint.latitude, endPoint.longitude), startPoint.latitude, endPoint.latitude, finaPoin);
                    interpolateCords[1] = interpolateAlongSegment(new PlanarPoint(startPoint.latitude, startPoint.longitude), new PlanarPoint(endPoint.latitude, endPoint.longitude), startPoint.longitude, endPoint.longitude, finaPoin);

                    trackPoint = new TrackPoint(); // interpolated point
                    trackPoint.latitude = (float) interpolateCords[0];
                    trackPoint.longitude = (float) interpolateCords[1];

                    // Status and time are interpolated the same way and then truncated by the
                    // casts.
                    trackPoint.status = (int) interpolateAlongSegment(new PlanarPoint(startPoint.latitude, startPoint.longitude), new PlanarPoint(endPoint.latitude, endPoint.longitude), startPoint.status, endPoint.status, finaPoin);
                    trackPoint.time = (long) interpolateAlongSegment(new PlanarPoint(startPoint.latitude, startPoint.longitude), new PlanarPoint(endPoint.latitude, endPoint.longitude), startPoint.time, endPoint.time, finaPoin);
                    setDrawableOfInfo = true;
                }
                else
                {
                    // startPoint is null only when no candidate was found, and then no marker is
                    // made.
                    if (startPoint != null)
                    {
                        trackPoint = new TrackPoint();

                        trackPoint.latitude = startPoint.latitude;
                        trackPoint.longitude = startPoint.longitude;
                        trackPoint.status = startPoint.status;
                        trackPoint.time = startPoint.time;
                        setDrawableOfInfo = false;
                    }
                }

                if (trackPoint != null)
                {
                    GeoPoint latlng = new GeoPoint(trackPoint.latitude, trackPoint.longitude);
                    pointInfoMarker = new Marker(mapView);
                    // The interpolated point gets the track icon, a recorded point gets the circle
                    // icon.
                    if (setDrawableOfInfo)
                        pointInfoMarker.setIcon(createTrackDrawable(0));
                    else
                        pointInfoMarker.setIcon(createCircleDrawable(0));
                    pointInfoMarker.setPosition(latlng);

                    pointInfoMarker.setAnchor(0.5f, 0.5f); //0.5f to each
                    pointInfoMarker.setInfoWindowAnchor(0.5f, 0.5f); //0.5f to each

                    String stringResp, degreeSign, markerLatitude, markerLongitude, markerSpeed;
                    // Time is stored in seconds and converted to milliseconds for formatting.
                    stringResp = RouteHistory.formatLocalDateTime(trackPoint.time * 1000L);
                    degreeSign = MainActivity.instance.getResources().getString(R.string.STR_SMS_RESP_GPS_DEGREE);
                    markerLatitude = MainActivity.instance.getResources().getString(R.string.STR_SMS_RESP_GPS_LATITUDE) + " " + trackPoint.latitude + degreeSign;
                    markerLongitude = MainActivity.instance.getResources().getString(R.string.STR_SMS_RESP_GPS_LONGITUDE) + " " + trackPoint.longitude + degreeSign;
                    int speed = 0;
                    String unit;
                    // connectionRetryCount 0 selects kilometres and shows status as the speed; any
                    // other value converts status with CommonUtils.toMiles.
                    if (CommonUtils.connectionRetryCount == 0) //km
                    {
                        unit = MainActivity.instance.getResources().getString(R.string.STR_SMS_RESP_GPS_CAR_SPEED_UNIT);
                        speed = trackPoint.status;
                    }
                    else //miles
                    {
                        unit = MainActivity.instance.getResources().getString(R.string.STR_SPEED_UNIT_MPH);
                        speed = CommonUtils.toMiles(trackPoint.status);
                    }
                    markerSpeed = MainActivity.instance.getResources().getString(R.string.STR_SMS_RESP_GPS_CAR_SPEED) + " " + speed + " " + unit;
                    pointInfoMarker.setTitle(stringResp + "\n" + markerLatitude + "\n" + markerLongitude + "\n" + markerSpeed);
                    mapView.getOverlayManager().add(pointInfoMarker);
                    pointInfoMarker.showInfoWindow();
                }
            }
        }
    }

    /**
     * Returns the route-history marker icon loaded from the app drawables with the main activity's
     * theme.
     */
    Drawable createTrackDrawable(int colorMarker)
    {
        GradientDrawable trackDrawable = new GradientDrawable();
        trackDrawable.setShape(GradientDrawable.RECTANGLE);
        trackDrawable.setColor(colorMarker);
        trackDrawable.setStroke(2, Color.BLACK);
        trackDrawable.setSize(200, 6);

        GradientDrawable trackDrawableVert = new GradientDrawable();
        trackDrawableVert.setShape(GradientDrawable.RECTANGLE);
        trackDrawableVert.setColor(colorMarker);
        trackDrawableVert.setStroke(2, Color.MAGENTA);
        trackDrawableVert.setSize(6, 200);

        LayerDrawable markerTrackDrawable = new LayerDrawable(new Drawable[]{trackDrawable, trackDrawableVert});
        markerTrackDrawable.setLayerInset(0, 50, 50, 50, 50);
        markerTrackDrawable.setLayerInset(1, 50, 50, 50, 50);
        markerTrackDrawable.setLayerInsetRight(1, 3);
        markerTrackDrawable.setLayerSize(0, 200, 6);
        markerTrackDrawable.setLayerSize(1, 6, 200);

        // This resource drawable is the value handed back to the caller.
        Drawable markerDrawable = MainActivity.instance.getResources().getDrawable(R.drawable.marker_route_history_track_aprox, MainActivity.instance.getTheme());
        return markerDrawable;
    }

   /**
    * Builds a 20 x 20 oval with a 2 px black outline filled with colorMarker; with 0, which is
    * fully transparent in ARGB, only the outline shows.
    */
   LayerDrawable createCircleDrawable(int colorMarker)
   {
       GradientDrawable circleDrawable = new GradientDrawable();
       circleDrawable.setShape(GradientDrawable.OVAL);
       circleDrawable.setColor(colorMarker);
       circleDrawable.setStroke(2, Color.BLACK);
       circleDrawable.setSize(20, 20);
       LayerDrawable markerTrackDrawable = new LayerDrawable(new Drawable[]{circleDrawable});
       // The 50 px inset on every side gives the layer an intrinsic size of 120 x 120 with the
       // circle centred, which suits the marker's 0.5, 0.5 anchor.
       markerTrackDrawable.setLayerInset(0, 50, 50, 50, 50);
       return markerTrackDrawable;
   }

    /**
     * Records the start and home points and, if a home point exists, starts the download task
     * whose result is drawn later by setTrackOnMap.
     */
    public void setRouteStartPoint(GeoPoint startPosition)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMRoute setRouteStartPoint()");
        String url;

        // Clearing first keeps index 0 as the start and index 1 as home, as buildDirectionsUrl
        // expects.
        startEndPoints.clear();
        GeoPoint homePoint = new GeoPoint(homeLatitude, homeLongitude);
        addRoutePoint(startPosition);
        addRoutePoint(homePoint);
        // Points are still stored when there is no home, but no request is sent.
        if ((homeLatitude == 0) && (homeLongitude == 0))
            return;

        if (startEndPoints.size() >= 2)
        {
            // Always true here, since two points were just added.
            url = buildDirectionsUrl(startEndPoints.get(0), startEndPoints.get(1));
            RouteDownloadTask downloadTask = new RouteDownloadTask();
            downloadTask.execute(url);
        }
    }
    /**
     * The first argument supplies the origin and the second the destination.
     */
    static String buildDirectionsUrl(GeoPoint origin, GeoPoint destination)
    {
        // Origin of route
        String str_origin = "origin="+ origin.getLatitude()+","+ origin.getLongitude();

        // Destination of route
        String str_dest = "destination="+ destination.getLatitude()+","+ destination.getLongitude();
        // Sensor enabled
        String sensor = "sensor=false";
        // Mode
        String mode = "mode=driving";
        // Building the parameters to the web service
        String parameters = str_origin + "&" + str_dest + "&" + sensor + "&" + mode;
        // Building the url to the web service
        String googleString = "https://maps.googleapis.com/maps/api/directions/json?" + parameters;
        // Example: origin (1.5, 2.5) and destination (3.0, 4.0) give the query
        // origin=1.5,2.5&destination=3.0,4.0&sensor=false&mode=driving.
        return googleString;
    }

    /**
     * Appends in call order, so the first call supplies the start and the second the end.
     */
    private void addRoutePoint(GeoPoint point)
    {
        startEndPoints.add(point);
    }
}

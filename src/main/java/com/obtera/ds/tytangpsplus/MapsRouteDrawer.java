/*
 * Draws a geozone and a driving route to the car on a GoogleMap. drawRoute turns a packed double
 * array into a circle or a polygon on the calling thread. updateUserPosition downloads directions
 * on a new thread, parses them into LatLng points and posts the drawing back to the main looper.
 * routeLine is shared between calls, so each new route replaces the one before it.
 */
package com.obtera.ds.tytangpsplus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Google-map twin of MapOsmRoute for CarMapFragment: draws the geozone (MapFragment.coordinates,
 * read as MapsOsmFragment.drawGeoZone reads it) and the driving route from the user's position to
 * the car, fetched and parsed by MapOsmRoute's directions code.
 */
public class MapsRouteDrawer
{
    GoogleMap googleMap;
    LatLng carPosition;
    /**
     * The route line now on the map; it is replaced inside the runnable posted to the main looper.
     */
    Polyline routeLine = null;
    /**
     * Bound to the main looper, so the drawing that follows a download runs on the UI thread,
     * where the map must be changed.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    MapsRouteDrawer(Context context, GoogleMap googleMap, LatLng carPosition)
    {
        this.googleMap = googleMap;
        this.carPosition = carPosition;
    }

    // 1-circle 2,3-polygon; the colours are drawGeoZone's defaults
    void drawRoute(double[] points)
    {
        if (points == null) return;      // no geozone
        // points[0] picks the shape. A circle takes points[1] as its radius in metres and
        // points[2], points[3] as the latitude and longitude of its centre.
        int zoneMode = (int)points[0];
        if (zoneMode == 1) {
            googleMap.addCircle(new CircleOptions().center(new LatLng(points[2], points[3])).radius(points[1])
                    .fillColor(0x200000FF).strokeColor(0x40FF0000));
        }
        if (zoneMode == 2  ||  zoneMode == 3) {
            PolygonOptions polygon = new PolygonOptions().fillColor(0x200000FF).strokeColor(0x40FF0000);
            // Vertices are read as pairs after the mode, with the second value of each pair as
            // latitude: for {2, 21.0, 52.2, 21.1, 52.3} the loop runs twice and adds LatLng(52.2,
            // 21.0), then LatLng(52.3, 21.1).
            for (int ii = 0; ii < points.length/2; ++ii) {
                polygon.add(new LatLng(points[1 + 2*ii + 1], points[1 + 2*ii + 0]));
            }
            googleMap.addPolygon(polygon);
        }
    }

    // Like MapOsmRoute.setRouteStartPoint: no route while the car position is 0,0 or the map is not ready.
    void updateUserPosition(final LatLng userPosition)
    {
        if (googleMap == null  ||  (carPosition.latitude == 0  &&  carPosition.longitude == 0)) return;
        // The download blocks, so it runs off the main thread, and every call starts a thread of
        // its own.
        new Thread(new Runnable() {
            public void run() {
                try {
                    String url = MapOsmRoute.buildDirectionsUrl(new GeoPoint(userPosition.latitude, userPosition.longitude),
                            new GeoPoint(carPosition.latitude, carPosition.longitude));
                    final List<LatLng> track = new ArrayList<LatLng>();
                    // Every parsed path is appended in order to one track, so several routes
                    // become a single polyline.
                    for (List<HashMap<String, String>> path : new MapOsmRoute.DirectionsParser().parseRoutes(new JSONObject(MapOsmRoute.downloadUrl(url)))) {
                        for (HashMap<String, String> point : path) {
                            track.add(new LatLng(Double.parseDouble(point.get("lat")), Double.parseDouble(point.get("lng"))));
                        }
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            // one route line at a time, as in MapOsmRoute.setTrackOnMap
                            if (routeLine != null) routeLine.remove();
                            routeLine = googleMap.addPolyline(new PolylineOptions().addAll(track).color(0xc00000ff));
                        }
                    });
                }
                catch (Exception e) {
                    // A failed download or parse leaves the current route line as it was.
                    e.printStackTrace();
                    Logger.logDebug(MainActivity.LOG_TAG, "MapsRouteDrawer updateUserPosition() Exception:" + e.toString());
                }
            }
        }).start();
    }
}

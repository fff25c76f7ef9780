/*
 * Shows a car's stored position and route on a map while following the device's location.
 * onActivityCreated copies the car data from MapFragment's statics, fills two labels and wires two
 * buttons, then after 500 ms looks up the child SupportMapFragment and asks for the map.
 * onMapReady stores the map and runs initMap (map type, my-location layer, car marker, camera) and
 * then initRoute (MapsRouteDrawer, LocationManager, updates, route drawing). Device fixes arrive
 * both from LocationManager and from the map's my-location listener, and both go through
 * updateLocation. onResume and onPause switch location tracking on and off, and onDestroy
 * unregisters it for good.
 */
package com.obtera.ds.tytangpsplus;

import android.Manifest;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

/**
 * Shows the car's stored position and route on a map and follows the device location. The static
 * fields are copied from MapFragment once, in onActivityCreated, and are not refreshed afterwards.
 */
public class CarMapFragment extends Fragment implements LocationListener, com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener, com.google.android.gms.maps.OnMapReadyCallback
{
    /**
     * A value of 0 for both coordinates means there is no car position. The button is hidden only
     * when both are 0, the marker needs both to be non-zero, and the camera move needs either to
     * be non-zero.
     */
    public static float carLatitude = 0, carLongitude = 0;
    public static boolean followLocation = false;
    public static String carName = "";
    public static String dateAndTime = "";
    /**
     * Passed unchanged to MapsRouteDrawer.drawRoute and may be null if MapFragment held none.
     */
    public static double[] routePoints = null;
    public static int spareCounter = 0;
    public static boolean spareFlag = false;

    ImageView mapTypeButton = null;
    ImageView carPositionButton = null;
    TextView carNameView = null, dateTimeView = null;
    /**
     * Stays null until onMapReady, so every method that touches the map checks it or runs inside a
     * catch.
     */
    private com.google.android.gms.maps.GoogleMap googleMap = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment, and
     * every delayed Runnable here runs there.
     */
    private Handler handler = new Handler();
    SupportMapFragment mapFragment = null;
    View rootView = null;
    MapsRouteDrawer routeTracker = null;
    LocationManager locationManager = null;
    /**
     * Holds the current type across map reloads, because initMap applies this value rather than
     * the map's own.
     */
    int mapType = GoogleMap.MAP_TYPE_NORMAL;


    @Override
    public void onResume() {
        // The 1000 ms delay gives the map time to arrive. If googleMap is still null when this
        // runs, location tracking is not restarted by this resume.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (googleMap != null) {
                    Logger.logDebug(MainActivity.LOG_TAG, "MapsFragment2 onResume()  map.setMyLocationEnabled(true)");
                    try {
                        // This throws SecurityException without location permission. It is caught
                        // here so that startLocationUpdates still runs.
                        googleMap.setMyLocationEnabled(true);
                    }
                    catch (SecurityException se) {
                        se.printStackTrace();
                    }
                    startLocationUpdates();
                }
                if (mapFragment != null) if (null != mapFragment.getView()) {
                    mapFragment.getView().invalidate();
                }
            }
        }, 1000);
        super.onResume();
    }

    // cycles the map type: 1 -> 2 -> 4 -> 3 -> 1
    void toggleMapType() {
        Logger.logDebug(MainActivity.LOG_TAG, "onClick_MapType mapType:" + mapType);
        // Clicks before the map is ready leave mapType unchanged.
        if (googleMap != null) {
            if (mapType == GoogleMap.MAP_TYPE_NORMAL) {
                mapType = GoogleMap.MAP_TYPE_SATELLITE;
            }
            else if (mapType == GoogleMap.MAP_TYPE_SATELLITE) {
                mapType = GoogleMap.MAP_TYPE_HYBRID;
            }
            else if (mapType == GoogleMap.MAP_TYPE_HYBRID) {
                mapType = GoogleMap.MAP_TYPE_TERRAIN;
            }
            else {
                mapType = GoogleMap.MAP_TYPE_NORMAL;
            }
            Logger.logDebug(MainActivity.LOG_TAG, "onClick_MapType setMapType:" + mapType);
            googleMap.setMapType(mapType);
        }
    }

    /**
     * locationManager is only set by initRoute and is nulled in onDestroy. A call before initRoute, or
     * after onDestroy, throws and is absorbed by the generic catch.
     */
    void startLocationUpdates() {
        try {
            Criteria criteria = new Criteria();
            String bestProviderName = locationManager.getBestProvider(criteria, true);
            Logger.logDebug(MainActivity.LOG_TAG, "MapsFragment2 initRoute getBestProvider:" + bestProviderName);
            Location lastKnownLocation = locationManager.getLastKnownLocation(bestProviderName);
            if (lastKnownLocation != null) {
                // The last known fix is fed in at once, so the user's position appears before the
                // first periodic update, which can take 20 s.
                onLocationChanged(lastKnownLocation);
            }
            // A minimum time of 20000 ms and a minimum distance of 0 make updates purely
            // time-based, roughly every 20 s.
            locationManager.requestLocationUpdates(bestProviderName, 20000, 0, this);
        }
        catch (SecurityException e) {
            // lacks android.permission.ACCESS_FINE_LOCATION
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    void stopLocationUpdates() {
        try {
            // If locationManager is null, the resulting NullPointerException is absorbed by the
            // generic catch.
            locationManager.removeUpdates(this);
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        Logger.logDebug(MainActivity.LOG_TAG, "MapsFragment2 onMapReady()");
        // This is stored before initMap and initRoute because both read the field.
        this.googleMap = googleMap;
        initMap();
        initRoute();
    }

    @Override
    public void onMyLocationChange(Location location) {
        updateLocation(location);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // This is a one-time snapshot of MapFragment's values.
        carLatitude = MapFragment.latitude;
        carLongitude = MapFragment.longitude;
        carName = MapFragment.carName;
        dateAndTime = MapFragment.dateAndTime;
        routePoints = MapFragment.coordinates;
        try {
            carNameView = getActivity().findViewById(R.id.textView_map_car_name);
            dateTimeView = getActivity().findViewById(R.id.textView_map_date_and_time);

            carPositionButton = (ImageView)getActivity().findViewById(R.id.imageView_maps_car_position_button);
            carPositionButton.setImageResource(R.drawable.ic_map_car);
            carPositionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    centerOnCar();
                }
            });
            // Both coordinates being 0 means there is no car to centre on, so the button is
            // hidden.
            if (carLatitude == 0 && carLongitude == 0) carPositionButton.setVisibility(View.INVISIBLE);

            mapTypeButton = getActivity().findViewById(R.id.imageView_map_type);
            mapTypeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMapType();
                }
            });

            carNameView.setText(carName);
            dateTimeView.setText(dateAndTime);
            // The 500 ms delay lets the layout settle before the map fragment is looked up.
            // googleMap may still be null here, so onMapReady repeats initMap and initRoute once the map is
            // ready. Each repeat builds a new MapsRouteDrawer and requests updates again.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadMap();
                    initRoute();
                }
            }, 500);
            // The permission check runs only when MainActivity.instance exists.
            if (MainActivity.instance != null) {
                CommonUtils.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, 1209, false, "");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // If inflation throws, rootView keeps its earlier value, null on first use, and that
            // value is returned.
            rootView = inflater.inflate(R.layout.fragment_maps_2, container, false);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Nulling the manager after removing updates makes any later start or stop call fail into
        // its own catch instead of registering again.
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            }
            catch (SecurityException sc) {
                sc.printStackTrace();
            }
            locationManager = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // mapFragment is set only by loadMap, so removal happens only if the lookup succeeded.
            if (mapFragment != null) {
                androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.remove(mapFragment);
                transaction.commit();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger.logDebug(MainActivity.LOG_TAG, "MapsFragment2 onLocationChanged");
        updateLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onPause() {
        try {
            if (googleMap != null) {
                Logger.logDebug(MainActivity.LOG_TAG, "MapsFragment2 onPause()  stopUpdateLocation()");
                // Updates are stopped only when the map exists. If the fragment pauses before
                // onMapReady, updates started by the 500 ms runnable stay registered until
                // onDestroy.
                googleMap.setMyLocationEnabled(false);
                stopLocationUpdates();
                float zoom = googleMap.getCameraPosition().zoom;
            }
        }
        catch (SecurityException se) {
            se.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    void initMap() {
        Logger.logDebug(MainActivity.LOG_TAG, "MapsFragment2 initMap");
        try {
            // loadMap calls initMap right after getMapAsync, usually before the callback, so that
            // call returns here and the real setup happens in onMapReady.
            if (googleMap == null) return;
            googleMap.setMapType(mapType);
            try {
                googleMap.setMyLocationEnabled(true);  // show location button
                googleMap.setOnMyLocationChangeListener(this);
            }
            catch (Exception e) {
                e.printStackTrace();
                Logger.logDebug(MainActivity.LOG_TAG, "MapsFragment2 initMap map.setMyLocationEnabled Exception:" + e.toString());
            }
            // For example, latitude 0 with longitude 12.5 adds no marker, but the check below
            // still moves the camera there.
            if (carLatitude != 0 && carLongitude != 0) {
                com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
                markerOptions.position(new LatLng(carLatitude, carLongitude));
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.marker));
                googleMap.addMarker(markerOptions);
            }
            if (carLatitude != 0 || carLongitude != 0) {
                // The camera first animates to zoom 3.25 over 1000 ms, then after 2000 ms (when
                // the animation is over) jumps to zoom 13 at the same point.
                com.google.android.gms.maps.CameraUpdate update = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(carLatitude, carLongitude), 3.25f);
                googleMap.animateCamera(update, 1000, null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This reads the googleMap field when it runs, 2 s later, rather than when
                        // it is posted.
                        googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(carLatitude, carLongitude), 13));
                    }
                }, 2000);
            }
        }
        catch (SecurityException se) {
            se.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "MapsFragment2 initMap SecurityException:" + se.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "MapsFragment2 initMap Exception:" + e.toString());
        }
    }

    void initRoute() {
        Logger.logDebug(MainActivity.LOG_TAG, "MapsFragment2 initRoute");
        try {
            // The start position is (0, 0) when no car position is stored.
            LatLng startPosition = new LatLng(carLatitude, carLongitude);
            // Each call builds a new drawer. When called from the 500 ms runnable, googleMap may
            // still be null here.
            routeTracker = new MapsRouteDrawer(getActivity(), googleMap, startPosition);
            locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
            // startLocationUpdates catches its own exceptions, so drawRoute below runs even if
            // location updates fail.
            startLocationUpdates();
            routeTracker.drawRoute(routePoints);
        }
        catch (Exception e) {
            Logger.logDebug(MainActivity.LOG_TAG, "MapsFragment2 initRoute Exception:" + e.toString());
            e.printStackTrace();
        }
    }

    void loadMap() {
        Logger.logDebug(MainActivity.LOG_TAG, "MapsFragment2 loadMap");
        try {
            // If the child fragment is missing, the cast yields null, the next line throws into
            // the catch, and mapFragment stays null.
            mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.supportMapFragment);
            // The map arrives later through onMapReady.
            mapFragment.getMapAsync(this);    // this call - > onMapReady(googleMap);
            initMap();
        }
        catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "MapsFragment2 loadMap Exception:" + e.toString());
        }
    }

    void updateLocation(Location location) {
        // Narrowing to float keeps about 24 bits. Near 52 degrees the step is 2^-18, about 3.8e-6
        // degrees or roughly 0.4 m of latitude.
        float latitude = (float) location.getLatitude();
        float longitude = (float) location.getLongitude();
        LatLng userPosition = new LatLng(latitude, longitude);
        // routeTracker is assigned in initRoute before startLocationUpdates, so the immediate
        // last-known-location call already finds it set. Positions are forwarded only while
        // followLocation is true.
        if (followLocation) {
            routeTracker.updateUserPosition(userPosition);
        }
    }

    void centerOnCar() {
        try {
            // The current zoom is kept. Any failure, such as googleMap being null, is swallowed
            // silently.
            googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(carLatitude, carLongitude), googleMap.getCameraPosition().zoom));
        } catch (Exception e) {
        }
    }
}

/*
 * Shows a vehicle's last position, its geozone, a route to follow or a multi-day route history on
 * an osmdroid map, with buttons to recentre, start navigation, fit the route and switch between
 * street and satellite tiles. onActivityCreated drives setup: it connects the Google API client,
 * copies the car and geozone values from MapFragment into static fields, wires the buttons, then
 * calls setupCopyrightTexts and initMap, which chooses overlays from the static routeTrackMode and
 * routeHistoryMode flags. Route drawing is delegated to a MapOsmRoute overlay that initMap creates
 * and setRouteHistoryOnMap redraws. Other classes are reached through MainActivity.instance and
 * public static fields, so MainActivity.instance must be set before any of this runs. Before
 * fitting the history bounds, a Timer task turns the map rotation back to zero in small steps.
 */
package com.obtera.ds.tytangpsplus;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Besides being a fragment, the class serves as the Google API client's callback target, the
 * location consumer for the GPS provider, the tap receiver for the events overlay and the listener
 * for the route days dialog.
 */
public class MapsOsmFragment extends Fragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        IMyLocationConsumer,
        IMyLocationProvider,
        OnDaysConfirmedListener,
        MapEventsReceiver
{
    /**
     * Built once by connectGoogleApi and then reused. It is connected in onActivityCreated and
     * disconnected in onStop, and its connect callback, onConnected, centres the map.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Set by setVehicleMarker, which initMap calls only outside history mode and only when a car
     * position exists.
     */
    Marker vehicleMarker;
    MyLocationNewOverlay myLocationOverlay;
    /**
     * Stays null in history mode, because only the non-history branch of initMap creates it.
     * onDestroy stops it only when it was set.
     */
    GpsMyLocationProvider locationProvider = null;
    CompassOverlay compassOverlay;
    RotationGestureOverlay rotationOverlay;
    MapEventsOverlay mapEventsOverlay;
    TextView titleView;
    TextView carNameView, dateTimeView;
    ImageView currentLocationButton;
    ImageView carPositionButton;
    ImageView navigateButton;
    ImageView fitRouteButton;
    ImageView mapTypeButton;
    TextView contributorsView;
    TextView googleCopyrightView;

    int  tileSourceMode = 2;      // 1-satellite   2-map

    private MapView mapView;
    /**
     * Created with the fragment, so it posts to the looper of the constructing thread. The delayed
     * track refresh and the history zoom and route steps all go through it.
     */
    private Handler handler = new Handler();
    /**
     * Set in onCreateView. If inflation throws, it stays null and the fragment shows no view.
     */
    View rootView = null;

    // map orientation reset animation
    Timer  orientationTimer;
    /**
     * The angle being animated. Each timer tick adds orientationStep to it, and
     * orientationStepsLeft counts down from 35 to zero.
     */
    float  mapOrientation;
    float  orientationStep;
    int  orientationStepsLeft;
    /**
     * Static, so every instance shares it. While it is true, startOrientationReset returns at
     * once, so a second reset cannot start before the running one ends.
     */
    static  boolean  orientationResetRunning;

    public static int  mapTypeCode;
    /**
     * The pair 0,0 means that no car position is known. This test decides the car marker, the car
     * and navigate buttons and the start point in onConnected.
     */
    public static float carLatitude;
    public static float carLongitude;
    public static String carName  = "";
    public static String carDateTime = "";
    /**
     * Element 0 holds the zone mode, and drawGeoZone explains the layout of the rest. Null means
     * there is no zone, and nothing is drawn.
     */
    public static double[] geoZoneCoords;

    /**
     * This class only reads these two flags. They must hold their final values before
     * onActivityCreated, because the buttons, overlays and delayed tasks are chosen there once.
     */
    public static  boolean  routeTrackMode = false;
    public static  boolean  routeHistoryMode = false;
    /**
     * Created in initMap when either mode flag is set. When both are set, the history variant
     * replaces the track variant, because it is assigned second.
     */
    MapOsmRoute  routeTrackOverlay = null;
    /**
     * Once true it stays true in this class, so only the first fragment in the process starts the
     * 500 ms thread in onActivityCreated.
     */
    static  boolean  startupDelayDone;
    /**
     * Set while a background thread from checkPermissions sleeps between toasts. It stops a second
     * thread from starting, although the first toast is still shown on every call.
     */
    static  boolean  permissionToastShowing = false;
    /**
     * Refers to this fragment from onActivityCreated until onDestroy. startOrientationReset needs
     * it to create the inner timer task.
     */
    MapsOsmFragment  currentFragment = null;
    /**
     * Holds the dialog most recently opened by showRouteDaysDialog. Each opening replaces it.
     */
    static public RouteHistoryDaysDialog  routeDaysDialog = null;
    ImageView  routeDaysSwitchButton;

    /**
     * The satellite tile source used by switchTileSource. Its zoom range of 0 to 19 matches the
     * limits set in initMap, and its tiles are 256 pixels. The actual tile addresses come from the
     * overridden getTileURLString and not from the base URL list.
     */
    public static final OnlineTileSourceBase satelliteTileSource = new OnlineTileSourceBase(
        /* name =   */ "Map Sat",
        /* zoomMin =*/ 0,
        /* zoomMax =*/ 19,
        /* tileSizePixels = */ 256,
        /* imageFilenameEnding = */ "",
        /* baseUrls = */ new String[] {"https://mt0.google.com/vt/lyrs=y&hl=en&x=54&y=18&z=20&s=Ga"},
        /* copyright = */ "Google"
    ) {
        // Unpacks x, y and zoom from the packed tile index with MapTileIndex and puts them into
        // the query. For example, tile x=4, y=2 at zoom 3 yields a URL ending "&x=4&y=2&z=3&s=Ga".
        // Every request is logged.
        @Override
        public String getTileURLString(final long  pMapTileIndex) {

            String strLink = "https://mt0." + "google.com/vt/lyrs=y&hl=en" + "&x=" + MapTileIndex.getX(pMapTileIndex)
                    + "&" + "y" + "=" + MapTileIndex.getY(pMapTileIndex) + "&" + "z" + "=" + MapTileIndex.getZoom(pMapTileIndex)
                    +  "&s" + "=Ga";
            Logger.logMessage("MapsOSMFragment OnlineTileSourceBase() strLink: " + strLink);
            return strLink;
        }
    };

    /**
     * Creates a marker at carLatitude and carLongitude and adds it to the map overlays. Each call
     * adds a new marker without removing earlier ones. Any exception, such as a null
     * MainActivity.instance, is logged, and then no marker is added.
     */
    void  setVehicleMarker() {

        Logger.logMessage("MapsOSMFragment setVehicleMarker()");
        try {
            vehicleMarker = new Marker(mapView);
            // The theme-aware getDrawable overload needs the activity's resources and theme, so
            // MainActivity.instance must be set.
            Drawable icon = MainActivity.instance.getResources().getDrawable(R.drawable.ic_marker, MainActivity.instance.getTheme());
            vehicleMarker.setIcon(icon);
            vehicleMarker.setPosition(new GeoPoint(carLatitude, carLongitude));
            // The anchor is horizontally centred and 94% down the icon, so the point near the
            // icon's bottom edge sits on the coordinate.
            vehicleMarker.setAnchor(0.5f, 0.94f);
            // Title
            String  strDegree = MainActivity.instance.getResources().getString(R.string.STR_SMS_RESP_GPS_DEGREE);
            // The float goes through Java's default string conversion. For example, 54.5 becomes
            // the latitude label, then " 54.5", then the degree string.
            String  latitudeText = MainActivity.instance.getResources().getString(R.string.STR_SMS_RESP_GPS_LATITUDE) + " " + carLatitude + strDegree;
            String  longitudeText = MainActivity.instance.getResources().getString(R.string.STR_SMS_RESP_GPS_LONGITUDE) + " " + carLongitude + strDegree;
            // The popup title has four lines: name, date and time, latitude, and longitude.
            String  strTitle = carName + "\n" + carDateTime + "\n" + latitudeText + "\n" + longitudeText;
            vehicleMarker.setTitle(strTitle);
            // Add marker
            mapView.getOverlays().add(vehicleMarker);
        }
        catch (Exception e) {
            e.printStackTrace();
            Logger.logMessage("MapsOSMFragment setVehicleMarker() Exception: " + e);
        }
    }

    /**
     * Draws the zone in geoZoneCoords as a translucent polygon overlay. It returns early when
     * there is no zone. Mode 1 builds a circle. Modes 2 and 3 read coordinate pairs. Any other
     * mode leaves the point list empty. Exceptions are caught and logged.
     */
    void  drawGeoZone() {

        try {
            int  r, g, b, a = 255;
            Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment drawGeoZone()");
            if (geoZoneCoords == null) return;      // no geozone
            Polygon  polygon;
            double  dRadius = 1;
            int fillColor, lineColor;
            // colors
            r = 255;
            g = 0;
            b = 0;
            a = 64;
            // Packs ARGB into one int. With alpha 64 and red 255 this gives 0x40FF0000.
            fillColor = (a << 24) | (r << 16) | g << 8 | b;
            r = 0;
            g = 0;
            b = 255;
            a = 32;
            // Alpha 32 and blue 255 give 0x200000FF.
            lineColor = (a << 24) | (r << 16) | g << 8 | b;
            try {
                // When mapUrl is null, or when parseInt throws into the inner catch, the red and
                // blue defaults above stay in place.
                if (MapFragment.mapUrl != null) {
                    // only a valid hex value switches the colors
                    Integer.parseInt(MapFragment.mapUrl, 16);
                    r = 0;
                    g = 156;
                    b = 255;
                    a = 255;
                    // Alpha 255, red 0, green 156 and blue 255 give 0xFF009CFF.
                    fillColor = (a << 24) | (r << 16) | g << 8 | b;
                    r = 215;
                    g = 239;
                    b = 255;
                    a = 77;
                    // Alpha 77, red 215, green 239 and blue 255 give 0x4DD7EFFF.
                    lineColor = (a << 24) | (r << 16) | g << 8 | b;
                }
            }
            catch (Exception e) {
               e.printStackTrace();
            }
            // coordinates
            List<GeoPoint>  list = new ArrayList<>();
            // Element 0 is stored as a double and truncated to the mode number.
            int  zoneMode = (int)geoZoneCoords[0];
            // 1-circle 2,3-polygon
            if (zoneMode == 1) {
                // For a circle, element 1 is dRadius and elements 2 and 3 the centre, as
                // DetailsFragment.parseGeoZone stores them.
                dRadius = geoZoneCoords[1];
                // osmdroid's pointsAsCircle takes the radius in metres. It returns a ring of
                // points around the centre, which is built from element 2 as latitude and element
                // 3 as longitude.
                list = Polygon.pointsAsCircle(new GeoPoint(geoZoneCoords[2], geoZoneCoords[3]), dRadius);
            }
            if (zoneMode == 2  ||  zoneMode == 3) {
                // Each pair is stored with longitude first, so GeoPoint takes latitude from the
                // second element. For example, [2, 18.1, 54.3, 18.2, 54.4] runs two iterations and
                // yields the points (54.3, 18.1) and (54.4, 18.2).
                for (int ii = 0; ii < geoZoneCoords.length/2; ++ii) {
                    list.add(new GeoPoint(geoZoneCoords[1 + 2*ii + 1], geoZoneCoords[1 + 2*ii + 0]));
                }
                list.add(list.get(0));      // complete the polygon
            }
            // Draw: polygon
            polygon = new Polygon();
            polygon.setFillColor(lineColor);
            polygon.setStrokeColor(fillColor);
            polygon.setPoints(list);
            polygon.setTitle("Geozone");
            // The polygon goes through the overlay manager, in front of the location overlay and
            // the marker that initMap adds after it.
            mapView.getOverlayManager().add(polygon);
        }
        catch (Exception e) {
            e.printStackTrace();
            Logger.logMessage("MapsOSMFragment onRequestPermissionsResult() Exception: " + e);
        }
    }

    /**
     * Configures osmdroid storage, finds the MapView, and sets street tiles at zoom 15 within the
     * range 0 to 19. It then adds overlays by mode. History mode gets a map listener, rotation
     * gestures and tap events. Otherwise the map gets the geozone, the GPS location overlay and
     * the car marker. Both modes get the compass, and the route overlay is created last.
     * Everything after the configuration runs in one try block, so a failure partway leaves the
     * later overlays unadded.
     */
    void  initMap() {

        Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment initMap()");
        Logger.logMessage("MapsOSMFragment initMap()");
        // osmdroid configuration
        try
        {
            // osmdroid sends this value as the User-Agent of its tile downloads.
            Configuration.getInstance().setUserAgentValue("org.osmdroid.library");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            IConfigurationProvider  osmConfig = Configuration.getInstance();

            // Tiles are cached under "osmdroid/tile" in the Facebook SDK's cache directory. The
            // tile cache path is derived from the base path just set, so the two calls must stay
            // in this order.
            osmConfig.setOsmdroidBasePath(new File(com.facebook.FacebookSdk.getCacheDir().getAbsolutePath(), "osmdroid"));

            String basePath = osmConfig.getOsmdroidBasePath().getAbsolutePath();
            osmConfig.setOsmdroidTileCache(new File(basePath, "tile"));
        }
        catch (Exception  e)
        {
            e.printStackTrace();
        }
        try {
            // The view is looked up in the activity, not in rootView. This works because onActivityCreated runs
            // after the layout has been inflated.
            mapView = (MapView) MainActivity.instance.findViewById(R.id.mapView_OSM);
            mapView.setClickable(true);
            mapView.setBuiltInZoomControls(true);
            // This is only the starting zoom. onConnected may later move to zoom 3 at the default
            // point or centre on the car at this zoom.
            mapView.getController().setZoom(15.0);
            mapView.setMaxZoomLevel(19.0D);
            mapView.setMinZoomLevel(0.0D);
            mapView.setTileSource(TileSourceFactory.MAPNIK);
            // Keeps tileSourceMode in step with the source just set, because switchTileSource
            // decides the toggle direction from it.
            tileSourceMode = 2;
            // Enlarges tiles on high-density screens, so labels stay readable instead of being
            // drawn at raw pixel size.
            mapView.setTilesScaledToDpi(true);
            mapView.setMultiTouchControls(true);
            mapView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // setup overlays

            Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment zoom level:" + mapView.getZoomLevel()
                    + "  range:" + mapView.getMinZoomLevel() + "..." + mapView.getMaxZoomLevel());

            if (routeHistoryMode) {
                // Scroll events go to handleSingleTap and zoom events to handleLongPress, whose
                // bodies are empty. Both callbacks return true.
                mapView.addMapListener(
                    new MapListener() {
                        @Override
                        public boolean onScroll(final ScrollEvent event)
                        {
                            handleSingleTap(event);
                            return true;
                        }
                        @Override
                        public boolean onZoom(final ZoomEvent event)
                        {
                            handleLongPress(event);
                            return true;
                        }
                    }
                );
                // Rotation by gesture is enabled only in history mode. zoomToRouteHistory later
                // undoes any rotation through startOrientationReset before it fits the bounds.
                rotationOverlay = new RotationGestureOverlay(mapView);
                rotationOverlay.setEnabled(true);
                mapView.setMultiTouchControls(true);
                mapView.getOverlays().add(rotationOverlay);
                // Event overlay
                mapEventsOverlay = new MapEventsOverlay(this);
                mapView.getOverlays().add(mapEventsOverlay);
            }
            else {
                // Update Geozone
                drawGeoZone();
                // Tracking current location
                locationProvider = new GpsMyLocationProvider(MainActivity.instance.getApplicationContext());
                locationProvider.setLocationUpdateMinTime(2000L);
                locationProvider.addLocationSource("passive");
                // This fragment is registered as consumer, so fixes reach onLocationChanged. The
                // boolean result is only logged, and a false result does not stop setup.
                boolean started = locationProvider.startLocationProvider(this);
                Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment startLocationProvider:" + started);
                myLocationOverlay = new MyLocationNewOverlay(locationProvider, mapView);
                mapView.getOverlays().add(myLocationOverlay);
                myLocationOverlay.enableMyLocation();

                // Car icon and title
                if (carLatitude != 0.0f  ||  carLongitude != 0.0f) {
                    setVehicleMarker();
                }
            }
            // Added in both modes. setRouteHistoryOnMap moves it to the top after each redraw.
            compassOverlay = new CompassOverlay(MainActivity.instance, mapView);
            compassOverlay.enableCompass();
            mapView.getOverlays().add(compassOverlay);
            if (routeTrackMode) {
                // Track mode gives the route the car position as its fixed point. History mode
                // below passes null instead.
                routeTrackOverlay = new MapOsmRoute(MainActivity.instance, mapView, new GeoPoint(carLatitude, carLongitude));
            }
            if (routeHistoryMode) {
                routeTrackOverlay = new MapOsmRoute(MainActivity.instance, mapView, null);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment initMap() Exception:" + e.toString());
            Logger.logMessage("MapsOSMFragment initMap() Exception: " + e);
        }
    }

    /**
     * Turns the OSM and Google attribution strings into tappable links. Newlines become <br>
     * because Html.fromHtml ignores raw line breaks, and LinkMovementMethod lets taps open the
     * href. There is no try block here, so a missing view throws into onActivityCreated's catch,
     * and that skips initMap.
     */
    void  setupCopyrightTexts() {
        contributorsView = (TextView)MainActivity.instance.findViewById(R.id.textView_osm_contributors);
        String  strLabel = getActivity().getString(R.string.STR_OSM_CONTRIBUTORS_TEXT);
        strLabel = strLabel.replace("\n", "<br>");
        String  strHtml = "<html><a href=\"" + getActivity().getString(R.string.STR_OSM_CONTRIBUTORS_LINK)
                + "\">" + strLabel + "</a></html>";
        contributorsView.setText(Html.fromHtml(strHtml));
        contributorsView.setMovementMethod(LinkMovementMethod.getInstance());
        // Google
        googleCopyrightView = (TextView)MainActivity.instance.findViewById(R.id.textView_osm_google_copyright);
        strLabel = getActivity().getString(R.string.STR_OSM_GOOGLE_TEXT);
        strHtml = "<html><a href=\"" + getActivity().getString(R.string.STR_OSM_GOOGLE_LINK) + "\">" + strLabel + "</a></html>";
        googleCopyrightView.setText(Html.fromHtml(strHtml));
        googleCopyrightView.setMovementMethod(LinkMovementMethod.getInstance());
        // The Google attribution stays hidden until switchTileSource shows satellite tiles.
        googleCopyrightView.setVisibility(View.INVISIBLE);      // hide
    }

    /**
     * Fills the header for history mode: the vehicle title, a fixed route-history caption and the
     * time range. The null check on MainActivity.instance covers only the title. Later failures,
     * including strings shorter than three characters, land in the catch and leave the rest of the
     * header unchanged.
     */
    void  updateHeader() {

        try {
            if (MainActivity.instance != null) {
                // API 25 and later use refreshActiveCarInfo. Older versions show the plain
                // vehicle id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    MainActivity.instance.refreshActiveCarInfo(titleView, null);
                }
                else {
                    titleView.setText(MainActivity.getActiveVehicleId());
                }
            }
            carNameView.setText(MainActivity.instance.getResources().getString(R.string.STR_ROUTE_HISTORY_TITLE));
            // Time
            String  strHdrTimeFrom = RouteHistory.formatLocalDateTime(HistorySetTimeFragment.startTimeLocal);
            String  strHdrTimeTo = RouteHistory.formatLocalDateTime(HistorySetTimeFragment.endTimeLocal);
            // Drops the last three characters of each formatted time. A value ending in
            // "10:15:30", for example, would show as "10:15".
            String  strHdr = strHdrTimeFrom.substring(0, strHdrTimeFrom.length() - 3) + " - "
                           + strHdrTimeTo.substring(0, strHdrTimeTo.length() - 3);
            dateTimeView.setText(strHdr);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after the Google API client connects. In history mode it does nothing, because
     * zoomToRouteHistory frames the map. Otherwise it moves to a fixed default point when no car
     * position is known, or centres on the car without animation.
     */
    @Override
    public void onConnected(Bundle bundle)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment onConnected()");
        Logger.logMessage("MapsOSMFragment onConnected()");

        if (androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.instance, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            &&  androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.instance, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
        }

        if (!routeHistoryMode) {
            if (carLongitude == 0.0f  &&  carLatitude == 0.0f) {
                Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment onConnected() go to default position");
                try {
                    if (mapView != null) {
                        // The arguments are the target point, zoom level 3.0 and an animation
                        // speed of 10 ms.
                        mapView.getController().animateTo(new GeoPoint(54.0, 18.0), 3.0, 10L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logMessage("MapsOSMFragment onConnected() Exception: " + e);
                }
            } else {
                // zoom to vehicle
                centerOnCar(false);
            }
        }
    }

    /**
     * Called by the GPS provider that initMap started, for every fix that passes its 2 s minimum
     * interval.
     */
    @Override
    public void  onLocationChanged(Location location, IMyLocationProvider source) {
        Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment onLocationChanged()" + " isRouteTrack:" + routeTrackMode);
            // refreshTrackToMyLocation does nothing unless routeTrackMode is set and both
            // overlays exist.
            refreshTrackToMyLocation();
    }

    /**
     * Only logs. Nothing here reconnects the client.
     */
    @Override
    public void onConnectionSuspended(int result) {
        Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment onConnectionSuspended()");
        Logger.logMessage("MapsOSMFragment onConnectionSuspended()");
    }

    /**
     * Returns false, so long presses are not consumed and still reach other overlays.
     */
    @Override
    public  boolean  longPressHelper(GeoPoint  location)
    {
        return false;
    }

    /**
     * Scroll handler for the history-mode map listener. It currently does nothing.
     */
    void handleSingleTap(final ScrollEvent event) {
    }

    /**
     * Zoom handler for the history-mode map listener. It currently does nothing.
     */
    void handleLongPress(final ZoomEvent event) {
    }

    /**
     * Reached only through the events overlay, which exists only in history mode, where
     * routeTrackOverlay is also created. Returning false lets other overlays see the same tap.
     */
    @Override
    public boolean singleTapConfirmedHelper(final GeoPoint  location)
    {
        routeTrackOverlay.setRoutePointInfoOnMap(location);
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Inflates without attaching to the container, because the fragment manager attaches the
     * returned view. Views are looked up later, in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            rootView = inflater.inflate(R.layout.fragment_maps_osm, container, false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment onActivityCreated()");
        Logger.logMessage("MapsOSMFragment onActivityCreated()");
        // Must be set before any call to startOrientationReset, which builds its timer task from
        // this reference.
        currentFragment = this;
        // Google API
        connectGoogleApi();
        // The static car and geozone values are copied from MapFragment before the button updates
        // and before initMap. Both of those read these values.
        carLatitude = MapFragment.latitude;
        carLongitude = MapFragment.longitude;
        carName = MapFragment.carName;
        carDateTime = MapFragment.dateAndTime;
        // Geozone Data
        geoZoneCoords = MapFragment.coordinates;
        try {
            // Every lookup goes through MainActivity.instance. A null result throws into the catch
            // below, and that skips all later setup, including initMap.
            titleView = (TextView) MainActivity.instance.findViewById(R.id.textView_maposm_title);
            carNameView = (TextView) MainActivity.instance.findViewById(R.id.textView_map_car_name);
            dateTimeView = (TextView) MainActivity.instance.findViewById(R.id.textView_map_date_and_time);
            // current location button
            currentLocationButton = (ImageView) MainActivity.instance.findViewById(R.id.imageView_maps_current_location_button);
            currentLocationButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    onCurrentLocationClick();
                }
            });
            // Hides the button in history mode or when neither location permission is granted.
            // onStart checks it again.
            updateCurrentLocationButton();
            // car position button
            carPositionButton = (ImageView) MainActivity.instance.findViewById(R.id.imageView_maps_car_position_button);
            carPositionButton.setImageResource(R.drawable.ic_marker);
            carPositionButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    onCarPositionClick();
                }
            });
            // Hidden when no car position is known or in history mode.
            updateCarPositionButton();
            // navigate to button
            navigateButton = (ImageView) MainActivity.instance.findViewById(R.id.imageView_maps_navigate_to_button);
            navigateButton.setImageResource(R.drawable.ic_map_navigate_to);
            navigateButton.setOnClickListener(new View.OnClickListener(){
                public void  onClick(View v) {
                    onNavigateClick();
                }
            });
            // Hidden unless both car coordinates are non-zero and history mode is off.
            updateNavigateButton();
            // fit route button
            fitRouteButton = (ImageView)MainActivity.instance.findViewById(R.id.imageView_map_fit_route_history);
            // Only history mode gets a click handler. Otherwise the button is hidden.
            if (routeHistoryMode) {
                fitRouteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onFitRouteClick();
                    }
                });
            }
            else {
                fitRouteButton.setVisibility(View.INVISIBLE);
            }
            // route history days button
            routeDaysSwitchButton = (ImageView)MainActivity.instance.findViewById(R.id.imageView_map_route_history_days_switch);
            // The days switch needs history mode and at least one loaded day in RouteHistory.days.
            if (routeHistoryMode && RouteHistory.days.size() > 0) {
                routeDaysSwitchButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onRouteDaysClick();
                    }
                });
            }
            else {
                routeDaysSwitchButton.setVisibility(View.INVISIBLE);
            }
            // map type button
            mapTypeButton = (ImageView)MainActivity.instance.findViewById(R.id.imageView_map_type);
            mapTypeButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    onMapTypeClick();
                }
            });

            // setup header
            carNameView.setText(carName);
            dateTimeView.setText(carDateTime);
            if (routeTrackMode) {
                // Runs one refresh 4 s after start. Later refreshes come from onLocationChanged and from the
                // button clicks.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshTrackToMyLocation();
                    }
                }, 4000);
            }
            // Must run before switchTileSource can be used, since that method toggles
            // googleCopyrightView.
            setupCopyrightTexts();
            // Runs after the buttons are set up, so updateHeader and the delayed history tasks
            // below can use the map that it creates.
            initMap();
            // Route history
            if (routeHistoryMode) {
                updateHeader();
                // Zooming is posted at 10 ms and the route at 150 ms. This way the zoom-level
                // check in setRouteHistoryOnMap runs after zoomToRouteHistory.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        zoomToRouteHistory(false);
                    }
                }, 10);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRouteHistoryOnMap(false);
                    }
                }, 150);
            }
            // Runs last, so toasts and permission requests start only after the map is built.
            checkPermissions();
        }
        catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment onActivityCreated() Exception:" + e);
            Logger.logMessage("MapsOSMFragment onActivityCreated() Exception: " + e);
        }

        // A plain background thread is enough here, because it only sets a static flag and touches
        // no view.
        if (!startupDelayDone) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(500);
                        startupDelayDone = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment onActivityCreated() Exception:" + e);
                    }
                }
            }).start();
        }
    }

    /**
     * Redraws the route history. It clears every overlay, lets MapOsmRoute draw again, then adds
     * back the point info marker, the compass, the rotation overlay and the events overlay, in
     * that order. osmdroid draws overlays in list order, so these end up above the route. The zoom
     * flag is true when the map is at zoom 13 or more, or when animate is set. For example, zoom
     * 12.5 without animate gives false, and zoom 14 gives true.
     */
    void  setRouteHistoryOnMap(boolean  animate) {

        try {
            boolean zoom = mapView.getZoomLevelDouble() >= 13.0;
            Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment setRouteHistoryOnMap()" + " mapView.getZoomLevelDouble():"
            + mapView.getZoomLevelDouble());
            zoom |= animate;
            if (routeTrackOverlay != null) {
                // Clearing also removes any geozone or location overlay, so those are not shown
                // again after a redraw.
                mapView.getOverlays().clear();
                routeTrackOverlay.setRouteHistoryOnMap(zoom);
            }
            if (routeTrackOverlay.pointInfoMarker != null) {
                // Removing before adding keeps each overlay in the list only once, even if
                // MapOsmRoute already added it.
                mapView.getOverlays().remove(routeTrackOverlay.pointInfoMarker);
                mapView.getOverlays().add(routeTrackOverlay.pointInfoMarker);
            }
            if (compassOverlay != null) {
                mapView.getOverlays().remove(compassOverlay);
                mapView.getOverlays().add(compassOverlay);
            }
            if (rotationOverlay != null) {
                mapView.getOverlays().remove(rotationOverlay);
                mapView.getOverlays().add(rotationOverlay);
            }
            if (mapEventsOverlay != null) {
                mapView.getOverlays().remove(mapEventsOverlay);
                mapView.getOverlays().add(mapEventsOverlay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the route's start point to the latest position reported by the location overlay. It is
     * called from onLocationChanged, from the 4 s delayed task and from both centring buttons.
     */
    void  refreshTrackToMyLocation() {

        try {
            // Outside track mode, or before initMap has created the location overlay, this is a
            // no-op.
            if (routeTrackMode  &&  myLocationOverlay != null) {
                if (routeTrackOverlay != null) {
                    GeoPoint  location = myLocationOverlay.getMyLocation();
                    routeTrackOverlay.setRouteStartPoint(location);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Logger.logMessage("MapsOSMFragment refreshTrackToMyLocation() Exception: " + e);
        }
    }

    /**
     * Centres first and then refreshes the track, so the route start follows the same fix that the
     * map moved to.
     */
    void  onCurrentLocationClick() {
        try {
            centerOnCurrentLocation();
            refreshTrackToMyLocation();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Animated fit, unlike the unanimated fit posted at 10 ms in onActivityCreated.
     */
    void  onFitRouteClick() {

        zoomToRouteHistory(true);
    }

    /**
     * Opens the day picker. Its confirmation comes back through onConfirmed.
     */
    void  onRouteDaysClick() {

        showRouteDaysDialog();
    }

    void  onMapTypeClick() {

        switchTileSource();
    }

    /**
     * Animates to the car, unlike the jump that onConnected makes, then refreshes the track start
     * in track mode.
     */
    void  onCarPositionClick() {
        try {
            centerOnCar(true);
            refreshTrackToMyLocation();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the copied car coordinates to the navigation app.
     */
    void  onNavigateClick() {

        openGoogleMapToNavigate(MainActivity.instance,carLatitude, carLongitude);
    }

    /**
     * Switches between street and satellite tiles, using tileSourceMode to decide. From 2 it
     * selects satellite, sets 1 and shows the Google attribution. Any other value selects MAPNIK,
     * sets 2 and hides it. Starting from initMap's value of 2, taps alternate satellite, street,
     * satellite.
     */
    void  switchTileSource() {
        try {
            if (tileSourceMode == 2) {
                mapView.setTileSource(satelliteTileSource);
                tileSourceMode = 1;
                // update
                googleCopyrightView.setVisibility(View.VISIBLE);
            }
            else {
                mapView.setTileSource(TileSourceFactory.MAPNIK);
                tileSourceMode = 2;
                // update
                googleCopyrightView.setVisibility(View.INVISIBLE);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Logger.logMessage("MapsOSMFragment switchTileSource() Exception: " + e);
        }
    }

    /**
     * Shows the current-location button only outside history mode and only when fine or coarse
     * location is granted. It is called from onActivityCreated and onStart.
     */
    void  updateCurrentLocationButton() {
        try {
            if (currentLocationButton != null  &&  routeHistoryMode) {
                currentLocationButton.setVisibility(View.INVISIBLE);
                return;
            }
            if (androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.instance, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    &&  androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.instance, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (currentLocationButton != null) {
                    currentLocationButton.setVisibility(View.INVISIBLE);
                }
            }
            else {
                if (currentLocationButton != null) {
                    currentLocationButton.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the button only when both coordinates are zero, so a position such as (0.0, 18.0)
     * still shows it.
     */
    void  updateCarPositionButton() {
        try {
            if (carPositionButton != null) {
                if ((carLatitude == 0.0f  &&  carLongitude == 0.0f)  ||  routeHistoryMode) {
                    carPositionButton.setVisibility(View.INVISIBLE);
                } else {
                    carPositionButton.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    void  updateNavigateButton() {
        try {
            if (navigateButton != null) {
                // Both coordinates must be non-zero. For example, (0.0, 18.0) shows the car button
                // but hides this one.
                boolean carPositionExists = carLatitude != 0.0f  &&  carLongitude != 0.0f;
                if (routeHistoryMode  ||  !carPositionExists){
                    navigateButton.setVisibility(View.INVISIBLE);
                }
                else {
                    navigateButton.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * animate=true pans smoothly. Otherwise the centre jumps, and in both cases the zoom is kept.
     * It does nothing before initMap has set mapView.
     */
    private void  centerOnCar(boolean  animate) {

        if (mapView != null) {
            if (animate) {
                mapView.getController().animateTo(new GeoPoint(carLatitude, carLongitude));
            }
            else {
                mapView.getController().setCenter(new GeoPoint(carLatitude, carLongitude));
            }
        }
    }

    /**
     * Animates to the overlay's latest fix. Before any fix, getMyLocation returns null, and the
     * log line throws. The catch logs it, and the map does not move.
     */
    private void centerOnCurrentLocation() {
        try {
            // check parameters
            if (myLocationOverlay == null) Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment setCenterInMyCurrentLocation() myLocationOverlay == null");
            if (mapView == null) Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment setCenterInMyCurrentLocation() mapView == null");
            if (myLocationOverlay != null  &&  mapView != null) {
                Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment setCenterInMyCurrentLocation() location:"
                    + " Lat.:" + myLocationOverlay.getMyLocation().getLongitude()
                    + ", lon.:" + myLocationOverlay.getMyLocation().getLatitude());
                mapView.getController().animateTo(myLocationOverlay.getMyLocation());
            }

        }
        catch (Exception e) {
            Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment setCenterInMyCurrentLocation() Exception:" + e.toString());
            e.printStackTrace();
            Logger.logMessage("MapsOSMFragment setCenterInMyCurrentLocation() Exception: " + e);
        }
    }

    /**
     * This fragment is passed as the OnDaysConfirmedListener, so confirming the dialog calls
     * onConfirmed and that redraws the route.
     */
    void showRouteDaysDialog() {
        try {
            Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment showRouteHistoryDaysSwitchDialog()"
                    + " listDays.size:" + RouteHistory.days.size());
            routeDaysDialog = new RouteHistoryDaysDialog(MainActivity.instance, this);
            routeDaysDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment showRouteHistoryDaysSwitchDialog()"
                    + " Exception:" + e.toString());
        }
    }

    /**
     * Takes the launch intent of the Google Maps app and turns it into a VIEW of a
     * destination-address URL. Locale.ENGLISH forces a dot as decimal separator, and %f gives six
     * decimals. For example, 54.5 and 18.25 become "54.500000,18.250000". When the app is not
     * installed, getLaunchIntentForPackage returns null, and the resulting exception is caught and
     * logged without opening anything.
     */
    void  openGoogleMapToNavigate(Context context, float latitude, float longitude)
    {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.maps");
            intent.setAction(Intent.ACTION_VIEW);
            String strURL = "http://maps.google.com/maps?daddr=";
            strURL += String.format(Locale.ENGLISH, "%f,%f", latitude, longitude);
            Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment openGoogleMapToNavigate()"
                            + " strURL: " + strURL);
            intent.setData(Uri.parse(strURL));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment openGoogleMapToNavigate()"
                    + " Exception: " + e);
            Logger.logMessage("MapsOSMFragment openGoogleMapToNavigate()"
                    + " Exception: " + e);
        }
    }

    /**
     * Computes the bounds of all visible days, first from track points and then from parking
     * points. It pads them slightly, starts the rotation reset, and zooms the map to the box.
     * Bounds are kept as floats.
     */
    void zoomToRouteHistory(boolean animate) {
        try {
            // find max,min coordinates
            float  maxLat = -Float.MAX_VALUE, minLat = Float.MAX_VALUE;
            float  maxLon = -Float.MAX_VALUE, minLon = Float.MAX_VALUE;
            boolean  valid = false;
            // can be more tracks from several days
            if (RouteHistory.days.size() > 0) {
                valid = true;
                for (int kk = 0; kk < RouteHistory.days.size(); ++kk) {
                    if (RouteHistory.days.get(kk).visible) {
                        for (RouteTrack track : RouteHistory.days.get(kk).routes) {
                            for (TrackPoint point : track.points) {
                                if (point.latitude < minLat)
                                    minLat = point.latitude;
                                if (point.latitude > maxLat)
                                    maxLat = point.latitude;
                                if (point.longitude < minLon)
                                    minLon = point.longitude;
                                if (point.longitude > maxLon)
                                    maxLon = point.longitude;
                            }
                        }
                    }
                }
            }
            // points of each day
            if (RouteHistory.days.size() > 0) {
                valid = true;
                for (int kk = 0; kk < RouteHistory.days.size(); ++kk) {
                    if (RouteHistory.days.get(kk).visible) {
                        // For parkings, startX is compared as latitude and startY as longitude.
                        for (TouchState point : RouteHistory.days.get(kk).parkings) {
                            if (point.startX < minLat)
                                minLat = point.startX;
                            if (point.startX > maxLat)
                                maxLat = point.startX;
                            if (point.startY < minLon)
                                minLon = point.startY;
                            if (point.startY > maxLon)
                                maxLon = point.startY;
                        }
                    }
                }
            }
            // Boundaries found - Zoom and move the map
            if (valid) {
                Logger.logDebug(MainActivity.LOG_TAG, "maxLat: " + maxLat + "  maxLon: " + maxLon
                        + "  minLat: " + minLat + "  minLon: " + minLon);
                // dd is the larger of the two spans, and it chooses the padding factor.
                float dLat = maxLat - minLat;
                float dLon = maxLon - minLon;
                Logger.logDebug(MainActivity.LOG_TAG, "dLat: " + dLat + "   dLon: " + dLon);
                float dd = dLat > dLon ? dLat : dLon;
                Logger.logDebug(MainActivity.LOG_TAG, "dd: " + dd);
                // correction, if too narrow
                float delta = 1.0005f;
                // Narrower spans get smaller factors. dd of 0.1 or more uses 1.0005, dd from 0.01
                // up to but not including 0.1 uses 1.0001, and dd below 0.01 uses 1.00001.
                if (dd < 0.1)
                    delta = 1.0001f;
                if (dd < 0.01)
                    delta = 1.00001f;
                // Padding multiplies the maxima and divides the minima. For example, with dd
                // 0.005, maxLat 54.4 becomes 54.400544. The arguments are north, east, south and
                // west.
                BoundingBox boundingBox = new BoundingBox(maxLat * delta, maxLon * delta, minLat/delta, minLon/delta);
                // The reset starts before the zoom and then runs on its own timer alongside the
                // zoom.
                startOrientationReset();
                mapView.zoomToBoundingBox(boundingBox, animate);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Resets the map to No rotations.
    void startOrientationReset() {
        // Sets up a 35-step animation toward orientation zero, choosing the shorter direction. At
        // 90 degrees, the step is -90/35, about -2.571. At 270 it is (360-270)/35, about +2.571,
        // so the map turns up to 360, which equals zero. At -270 it is (-360+270)/35.
        if (orientationResetRunning)
            return;
        mapOrientation = mapView.getMapOrientation();
        int animationsStepsCount = 35;
        orientationStepsLeft = animationsStepsCount;
        orientationStep = -1.0f * mapOrientation/animationsStepsCount;
        if (mapOrientation > 180)
            orientationStep = (360.0f - mapOrientation) / animationsStepsCount;
        if (mapOrientation < -180.0f)
            orientationStep = (-360.0f - mapOrientation)/ orientationStepsLeft;
        Logger.logDebug(MainActivity.LOG_TAG, "MapOSMFragment startAnimateResetMapOrientation()"
                + " mapOrientation:" + mapOrientation + "  animationsStepsCount:" + animationsStepsCount
                + "  mapOrientationDelta:" + orientationStep);
        // timer
        orientationTimer = new Timer();
        // 35 ticks at 20 ms take about 0.7 s. This needs currentFragment, which is set in onActivityCreated and
        // cleared in onDestroy.
        orientationTimer.schedule(currentFragment.new OrientationResetTask(), 20, 20);        // 0.02 sec 50 Hz
        // The flag is set after scheduling. The first tick comes 20 ms later on the timer thread,
        // so it still sees true.
        orientationResetRunning = true;
    }

    /**
     * The fragment also implements IMyLocationProvider, but initMap passes GpsMyLocationProvider
     * to the overlay. These methods only log and return empty results.
     */
    @Override
    public Location getLastKnownLocation() {
        Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment getLastKnownLocation()");
        return null;
    }

    @Override
    public boolean startLocationProvider(IMyLocationConsumer myLocationConsumer)
    {
        Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment startLocationProvider()");
        return false;
    }

    @Override
    public void stopLocationProvider()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment stopLocationProvider()");
    }

    @Override
    public void destroy()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment destroy()");
    }

    /**
     * Called when the days dialog is confirmed. It redraws the route without forcing the zoom
     * flag.
     */
    @Override
    public void onConfirmed()
    {
        setRouteHistoryOnMap(false);
    }

    /**
     * Stops location updates for the overlay while the fragment is not visible. onResume turns
     * them back on.
     */
    @Override
    public void onPause() {
        try {
            if (myLocationOverlay != null)
                myLocationOverlay.disableMyLocation();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            if (myLocationOverlay != null) {
                // The same call initMap makes after adding the overlay, repeated on resume.
                myLocationOverlay.enableMyLocation();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
            }
        }, 1000);
        super.onResume();
    }

    /**
     * Runs on the Timer thread and moves each step to the UI thread, because MapView must be
     * changed there. On a tick where MainActivity.instance is null, nothing happens.
     */
    class OrientationResetTask extends TimerTask {

        @Override
        public void run() {
            // every frame
            Activity  activity = MainActivity.instance;
            if (activity != null)
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (orientationResetRunning) {
                                if (orientationStepsLeft > 0) {
                                    // Counts down before testing, so 34 ticks add a step, and the
                                    // 35th sets exactly zero. This removes any rounding error from
                                    // the float steps.
                                    --orientationStepsLeft;
                                    // continue animation
                                    if (orientationStepsLeft > 0) {
                                        mapOrientation += orientationStep;
                                        mapView.setMapOrientation(mapOrientation);
                                    } else {
                                        mapView.setMapOrientation(0.0f);
                                        orientationResetRunning = false;
                                        // Cancelling stops future ticks. Clearing the flag lets
                                        // startOrientationReset run again.
                                        orientationTimer.cancel();
                                        orientationTimer = null;
                                    }
                                } else {
                                    // A tick that finds no steps left also sets zero and stops, so
                                    // the animation cannot continue past its count.
                                    mapView.setMapOrientation(0.0f);
                                    orientationResetRunning = false;
                                    orientationTimer.cancel();
                                    orientationTimer = null;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        }
    }

    /**
     * Asks for the missing permissions using toasts and delays. installResult is read once and
     * captured for the thread. When storage is missing, a storage toast appears at once. If
     * location is also missing, a location toast follows at about 2.2 s and the location request
     * at about 4.4 s. Otherwise storage is requested after 2.2 s. When only location is missing,
     * its toast shows at once and the request follows after 2.2 s. When both are granted, nothing
     * happens.
     */
    void  checkPermissions() {

        try {
            // check permissions
            final int  installResult = androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.instance, Manifest.permission.ACCESS_FINE_LOCATION);
            if (androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.instance, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment checkPermissions()"
                        + " try show Toast STR_MAP_PERMISSION_WRITE_EXTERNAL_STORAGE");
                Toast.makeText(MainActivity.instance, R.string.STR_MAP_PERMISSION_WRITE_EXTERNAL_STORAGE, Toast.LENGTH_LONG).show();
                if (!permissionToastShowing) {
                    new Thread(new Runnable() {
                        public void run() {
                            permissionToastShowing = true;
                            try {
                                Thread.sleep(2200);
                                // check flag
                                if (installResult != PackageManager.PERMISSION_GRANTED) {
                                    // show requested toast
                                    Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment checkPermissions()"
                                                    + " try show Toast STR_MAP_PERMISSION_LOCATION");
                                    // runOnUiThread
                                    MainActivity.instance.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(MainActivity.instance, R.string.STR_MAP_PERMISSION_LOCATION, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    // call dialog
                                    Thread.sleep(2200);
                                    Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment checkPermissions()"
                                                    + " call checkPermissionsLocation()");
                                    // When both permissions are missing, location is requested
                                    // first and storage on a later call, since only one
                                    // permission request may be pending at a time.
                                    CommonUtils.requestFineLocationPermissionAsync();
                                } else {
                                    // call dialog - later
                                    CommonUtils.requestWriteStoragePermission();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Cleared after the try block, so an interrupted sleep still releases
                            // the guard.
                            permissionToastShowing = false;
                        }
                    }).start();
                }
            }

            else if (installResult != PackageManager.PERMISSION_GRANTED) {
                    // show requested toast
                    Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment checkPermissions()"
                            + " try show Toast STR_MAP_PERMISSION_LOCATION 2");
                    Toast.makeText(MainActivity.instance, R.string.STR_MAP_PERMISSION_LOCATION, Toast.LENGTH_LONG).show();
                    if (!permissionToastShowing) {
                        new Thread(new Runnable() {
                            public void run() {
                                permissionToastShowing = true;
                                try {
                                    Thread.sleep(2200);
                                    // call dialog
                                    Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment checkPermissions()"
                                                    + " call checkPermissionsLocation() 2");
                                    CommonUtils.requestFineLocationPermissionAsync();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                permissionToastShowing = false;
                            }
                        }).start();
                    }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Logger.logMessage("MapsOSMFragment checkPermissions() Exception:" + e.toString());
        }
    }

    /**
     * Checks the location button again each time the fragment starts, so a permission granted in
     * the meantime makes it visible.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment onStart()");
        updateCurrentLocationButton();
    }

    @Override
    public void onStop()
    {
        Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment onStop()");
        // disconnect Google API
        try {
            // Throws if connectGoogleApi never built the client. The catch absorbs that.
            googleApiClient.disconnect();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        try {
            // Stops the GPS provider that initMap started, so fixes no longer reach
            // onLocationChanged.
            if (locationProvider != null) locationProvider.stopLocationProvider();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // After this point, startOrientationReset can no longer create its timer task.
        currentFragment = null;
        super.onDestroy();
    }

    /**
     * Builds the client once with the LocationServices API, registering this fragment for both
     * connection callbacks. It calls connect on every call.
     */
    void  connectGoogleApi() {

        if (googleApiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(MainActivity.instance);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            builder.addApi(com.google.android.gms.location.LocationServices.API);
            googleApiClient = builder.build();
        }
        try {
            googleApiClient.connect();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

   /**
    * Only logs. onConnected never runs after a failure, so the map keeps its initial position.
    */
   @Override
   public void onConnectionFailed(ConnectionResult connectionResult) {

       Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment connectionResult()");
       Logger.logMessage("MapsOSMFragment onConnectionFailed()");
    }

    /**
     * Only logs which request finished. The UI is not changed here, and the location button is
     * checked again by updateCurrentLocationButton in onStart.
     */
    @Override
    public  void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Logger.logMessage("MapsOSMFragment onRequestPermissionsResult() requestCode: " + requestCode);
        Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment onRequestPermissionsResult() requestCode: "
        + requestCode);
        // The two cases differ only in the request name they log.
        switch (requestCode) {
            case 1209: {
                Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment onRequestPermissionsResult()"
                                + " ID_MY_PERMISSIONS_REQUEST_LOCATION");
                break;
            }
            case 1210: {
                Logger.logDebug(MainActivity.LOG_TAG, "MapsOSMFragment onRequestPermissionsResult()"
                                + " ID_MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE");
                break;
            }
        }
    }

}

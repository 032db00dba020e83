/*
 * Hosts a track map on either a Google map or an AMap map and forwards the activity lifecycle to
 * whichever view is active. ClingCommonUtil.checkLocationModule() picks the library, and is
 * re-checked in almost every method. Subclasses supply the views through initMapViews and start
 * location through startLocationUpdates. On the Google path, onMapReady and onLocationReady share
 * mapReadyFlag and mapReadyLock, so startLocationUpdates runs once, after whichever of the two
 * arrives last. Track data runs through correctTrackPoints, then optionally correctTrackOnServer,
 * to the onTrackReady hook; drawTrackLines splits points into tracking and non-tracking segments,
 * fills cityName and screenPoints, while added markers go into one list for zoom-based thinning.
 */
package com.tortavia.cling.util.baseactivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;

import app.model2.AddressModel;

import app.trace.TraceConverter;

import app.util2.BezierUtils;
import app.util2.ClingCommonUtil;
import app.util2.GeoBezier;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.trace.LBSTraceClient;
import com.amap.api.trace.TraceListener;
import com.amap.api.trace.TraceLocation;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.tortavia.cling.R;
import com.tortavia.cling.map.ClingLocationService;


import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The class implements OnMapReadyCallback to receive the GoogleMap from getMapAsync, and the AMap
 * GeocodeSearch listener to receive the reverse-geocode answers that drawTrackLines requests.
 */
abstract public class ClingMapBaseActivity extends ClingFinalBaseActivity implements OnMapReadyCallback, GeocodeSearch.OnGeocodeSearchListener {

    /**
     * The class simple name, used as the log tag here and as the prefix of the map-cache keys
     * further down.
     */
    private final String tag = ClingMapBaseActivity.class.getSimpleName();
    private final int defaultZoomHigh = 12;
    private final int defaultZoomLow = 10;

    protected final static String paceTag = ClingMapBaseActivity.class.getSimpleName() + "pace";

    /**
     * The AMap handle, set only by setupAMap; it stays null on the Google path, so callers check
     * it before use.
     */
    protected AMap aMap = null;
    /**
     * The Google map handle, set only in onMapReady; until that callback arrives, Google-path
     * calls guard against null.
     */
    protected GoogleMap googleMap = null;
    /**
     * The view fields are filled by the subclass in initMapViews; onCreate shows one of them and
     * hides the other.
     */
    protected MapView aMapView = null;
    protected com.google.android.gms.maps.MapView googleMapView = null;
    /**
     * Filled with a "city, country" text by the geocoding in drawTrackLines (Google path) or by
     * onRegeocodeSearched (AMap path); it stays empty until a lookup succeeds.
     */
    protected String cityName = "";

    /**
     * Created in setupAMapSettings; it stays null if getInstance throws, and correctTrackOnServer
     * uses it.
     */
    protected LBSTraceClient traceClient =null;


    /**
     * Zoom used for the first AMap camera move in onLocationReady; takeMapScreenshot zooms to one
     * less, which is 17.
     */
    protected final int defaultZoom = 18;

    protected boolean mapLoaded = false;
    /**
     * trackWidth and the three track colors are 0 until onCreate reads them from resources, so
     * they must not be used before onCreate.
     */
    protected int trackWidth = 0;
    protected int trackColor;
    protected int trackColorStart;
    protected int trackColorEnd;

    /**
     * Screen pixel positions of drawn track points, written by drawTrackLines. The AMap path
     * clears the list first; the Google path appends to what is already there.
     */
    protected ArrayList screenPoints = new ArrayList();

    protected final int pointStep = 5;

    /**
     * Replaced in onCreate by 45 dp in pixels, then used as the uniform padding by
     * moveCameraToBoundsDefault.
     */
    protected int maskHeight = 200;

    protected final int colorIndexStart = 0;
    protected final int colorIndexStep = 1;
    protected final int colorIndexMid = 2;
    protected final int colorIndexEnd = 3;
    protected final int colorIndexLast = 4;

    // markers list for zoom level control
    private ArrayList markers = null;

    /**
     * paceMax is the top of the pace-to-color range; three times it, 1800, is the upper
     * plausibility limit for tracking points in drawTrackLines.
     */
    private final int paceMax = 600;
    /**
     * Lower end of the pace-to-color range; a pace at or below it gets the starting hue.
     */
    private final int paceMid = 180;

    private final int paceRange = 390;

    private int lastPaceA = trackColorStart;
    private int lastPaceB = trackColor;
    /**
     * paceToColor spreads paces between paceLower (180) and paceUpper (600) over its hue range and
     * clamps paces outside it.
     */
    private int paceUpper = paceMax;
    private int paceLower = paceMid;
    /**
     * A tolerance in degrees: a tracking point within it on both latitude and longitude of the
     * last kept point counts as a duplicate in drawTrackLines.
     */
    private final double minDistance = 1e-6;

    /**
     * mapReadyFlag records that onMapReady has run; mapReadyLock turns true when
     * startLocationUpdates has been called on the Google path. No shown code resets it.
     */
    private Boolean mapReadyFlag = false;
    private Boolean mapReadyLock = false;

    /**
     * Set by the first onLocationReady and cleared by onLocationDisconnected, so the map setup in
     * onLocationReady runs again after a reconnect.
     */
    private boolean locating = false;

    private final float iconScale = (float) (7.2);
    private final float iconSize = (float) 144;

    /**
     * Flipped by every paceToColor call, so every second returned color is one higher than the
     * plain HSV result.
     */
    private boolean colorToggle = false;

    /**
     * Non-null only while the GPS prompt is showing; both listeners dismiss it and null it, so
     * showLocationDialog can build a new one later.
     */
    AlertDialog locationDialog = null;
    /**
     * Closes the prompt, then opens the system location settings screen with request code 0.
     */
    View.OnClickListener goSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (locationDialog != null) {
                locationDialog.dismiss();
                locationDialog = null;
            }
            Intent i = new Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(i, 0);
        }
    };
    /**
     * Only closes the prompt; nothing else changes.
     */
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (locationDialog != null) {
                locationDialog.dismiss();
                locationDialog = null;
            }
        }
    };

    /**
     * A hook for subclasses. takeMapScreenshot calls it with state 0 for a Google snapshot, and
     * with the state AMap reports for an AMap screenshot.
     */
    protected void onScreenshotTaken(Bitmap bitmap, int state) {
    }

    /**
     * A hook for subclasses. It receives the original list, or on a successful server correction a
     * new list built by TraceConverter.
     */
    protected void onTrackReady(ArrayList tracks) {
    }

    /**
     * Must assign aMapView and/or googleMapView; onCreate calls it right before deciding which
     * view to show.
     */
    abstract protected void initMapViews();

    /**
     * Called from onLocationReady on the AMap path, and on the Google path only once both the map
     * and location are ready.
     */
    abstract protected void startLocationUpdates();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.trace(tag);
        // needsLocation is an inherited flag; setting it asks the base activity for location,
        // which later leads to onLocationReady.
        needsLocation = true;
        // The three track colors and the pixel sizes are read before initMapViews, so subclasses
        // can use them while building their views.
        trackColorStart = getResources().getColor(2131099904);
        trackColorEnd = getResources().getColor(2131099903);
        trackColor = getResources().getColor(2131099902);
        trackWidth = DisplayUtils.dpToPx(6.0f);
        maskHeight = DisplayUtils.dpToPx(45.0f);
        initMapViews();
        // True selects the Google map and false selects AMap; the same check in onResume, onPause
        // and onDestroy keeps the lifecycle forwarding aimed at the same view.
        if (ClingCommonUtil.checkLocationModule()) {
            if (aMapView != null) {
                aMapView.setVisibility(View.GONE);
            }
            if (googleMapView != null) {
                googleMapView.setVisibility(View.VISIBLE);
                // getMapAsync later delivers the map to onMapReady, which completes the location
                // handshake.
                googleMapView.getMapAsync(this);
                googleMapView.onCreate(savedInstanceState);
            }
        } else {
            if (googleMapView != null) {
                googleMapView.setVisibility(View.GONE);
            }
            if (aMapView != null) {
                aMapView.setVisibility(View.VISIBLE);
                aMapView.onCreate(savedInstanceState);
                // setupAMap calls aMapView.getMap(), and it runs after aMapView.onCreate in this
                // branch.
                setupAMap();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the active map view gets onResume; the hidden one never receives lifecycle calls.
        if (ClingCommonUtil.checkLocationModule()) {
            if (googleMapView != null) {
                googleMapView.onResume();
            }
        } else {
            if (aMapView != null) {
                aMapView.onResume();
            }
        }
    }

    @Override
    protected void onPause() {
        // The map view is paused before super.onPause(), the reverse of onResume, which calls
        // super first.
        if (ClingCommonUtil.checkLocationModule()) {
            if (googleMapView != null) {
                googleMapView.onPause();
            }
        } else {
            if (aMapView != null) {
                aMapView.onPause();
            }
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the AMap view gets onSaveInstanceState; the Google branch forwards nothing here.
        if (!ClingCommonUtil.checkLocationModule()) {
            if (aMapView != null) {
                aMapView.onSaveInstanceState(outState);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches both callbacks from the inherited locationService, so location events no longer
        // reach this destroyed activity.
        if (locationService != null) {
            locationService.setMapCallBack(null);
            locationService.setmLocationCallBack(null);
        }
        if (ClingCommonUtil.checkLocationModule()) {
            if (googleMapView != null) {
                googleMapView.onDestroy();
            }
        } else {
            if (aMapView != null) {
                aMapView.onDestroy();
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (ClingCommonUtil.checkLocationModule()) {
            if (isTouchInView((int) e1.getX(), (int) e1.getY(), googleMapView)) {
                return false;
            }
        } else if (isTouchInView((int) e1.getX(), (int) e1.getY(), aMapView)) {
            return false;
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    /**
     * Pads the bounds by maskHeight on every side.
     */
    protected void moveCameraToBoundsDefault(Object[] bounds) {
        moveCameraToBoundsPadding(bounds, maskHeight);
    }

    /**
     * Picks the library from the array's runtime type, so an array of AMap LatLng goes to AMap and
     * a Google LatLng array goes to Google; any other type does nothing.
     */
    protected void moveCameraToBoundsRect(Object[] bounds, Rect padding) {
        if (bounds instanceof LatLng[]) {
            moveCameraToBounds((LatLng[]) bounds, padding);
        } else if (bounds instanceof com.google.android.gms.maps.model.LatLng[]) {
            moveGoogleCameraToBounds((com.google.android.gms.maps.model.LatLng[]) bounds, padding);
        }
    }

    /**
     * Same dispatch as moveCameraToBoundsRect, with a square padding built from one value.
     */
    protected void moveCameraToBoundsPadding(Object[] bounds, int padding) {
        if (bounds instanceof LatLng[]) {
            moveCameraToBounds((LatLng[]) bounds, new Rect(padding, padding, padding, padding));
        } else if (bounds instanceof com.google.android.gms.maps.model.LatLng[]) {
            moveGoogleCameraToBounds((com.google.android.gms.maps.model.LatLng[]) bounds, new Rect(padding, padding, padding, padding));
        }
    }

    /**
     * First centers the camera on the first point at zoom 18. For two or more points it then fits
     * all points 500 ms later. A single point leaves the camera at zoom 18.
     */
    protected void moveGoogleCameraToBounds(final com.google.android.gms.maps.model.LatLng[] latLngs, final Rect rect) {
        try {
            if (googleMap == null || latLngs == null || latLngs.length <= 0)
                return;

            com.google.android.gms.maps.model.LatLng latLng = latLngs[0];

            moveCameraToPosition(latLng.latitude, latLng.longitude, 18);

            if (latLngs.length > 1) {

                // The Handler is created inside the UI-thread runnable, so the delayed fit also
                // runs on the main thread, even when this method is called from elsewhere.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Handler handler = new Handler();
                        handler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        com.google.android.gms.maps.model.LatLngBounds.Builder latLngBoundsBuilder = new com.google.android.gms.maps.model.LatLngBounds.Builder();
                                        for (com.google.android.gms.maps.model.LatLng latLng : latLngs) {
                                            latLngBoundsBuilder.include(latLng);
                                        }
                                        // The Google bounds update takes one padding value, so
                                        // only rect.top is used; the other three sides of the rect
                                        // are ignored here.
                                        googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build(), rect.top));
                                    }
                                }, 500);
                    }
                });
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * The AMap counterpart of moveGoogleCameraToBounds: center at zoom 18, then 500 ms later fit
     * the bounds using all four padding sides.
     */
    protected void moveCameraToBounds(final LatLng[] latLngs, final Rect rect) {

        try {
            if (aMap == null || latLngs == null || latLngs.length <= 0)
                return;

            LatLng latLng = latLngs[0];

            moveCameraToPosition(latLng.latitude, latLng.longitude, 18);

            if (latLngs.length > 1) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Handler handler = new Handler();
                        handler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
                                        for (LatLng latLng : latLngs) {
                                            latLngBoundsBuilder.include(latLng);
                                        }

                                        LogUtil.logInfo(tag, "mAmap.moveCamera bounds left:%d,right:%d,top:%d,bottom:%d", rect.left, rect.right, rect.top, rect.bottom);

                                        // newLatLngBoundsRect takes left, right, top and bottom in
                                        // that order, unlike the order a Rect is built in.
                                        aMap.moveCamera(CameraUpdateFactory.newLatLngBoundsRect(latLngBoundsBuilder.build(), rect.left, rect.right, rect.top, rect.bottom));

                                    }
                                }, 500);
                    }
                });
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns 0 when the active map is not ready yet. Callers such as moveCameraToCurrentZoom
     * would then move the camera at zoom 0.
     */
    protected float getCurrentZoom() {
        float zoom = 0.0f;
        if (ClingCommonUtil.checkLocationModule()) {
            if (googleMap != null) {
                zoom = googleMap.getCameraPosition().zoom;
            }
        } else if (aMap != null) {
            zoom = aMap.getCameraPosition().zoom;
        }

        return zoom;
    }

    protected void moveCameraToCurrentZoom(double latitude, double longitude) {
        moveCameraToPosition(latitude, longitude, getCurrentZoom());
    }

    /**
     * Builds a full camera position with tilt and bearing both 0, so any tilt or rotation is
     * reset; it does nothing while the active map is null.
     */
    protected void moveCameraToPosition(double latitude, double longitude, float zoom) {
        if (ClingCommonUtil.checkLocationModule()) {
            if (googleMap != null) {
                googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(new CameraPosition(new com.google.android.gms.maps.model.LatLng(latitude, longitude), zoom, 0, 0)));
            }
        } else if (aMap != null) {
            aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new com.amap.api.maps.model.CameraPosition(new LatLng(latitude, longitude), zoom, 0, 0)));
        }
    }

    /**
     * getMaxZoom and getMinZoom return 0 while the active map is null; takeMapScreenshot only logs
     * these values.
     */
    protected float getMaxZoom() {
        float maxZoom = 0.0f;
        if (ClingCommonUtil.checkLocationModule()) {
            if (googleMap != null) {
                maxZoom = googleMap.getMaxZoomLevel();
            }
        } else if (aMap != null) {
            maxZoom = aMap.getMaxZoomLevel();
        }

        return maxZoom;
    }

    protected float getMinZoom() {
        float minZoom = 0.0f;
        if (ClingCommonUtil.checkLocationModule()) {
            if (googleMap != null) {
                minZoom = googleMap.getMinZoomLevel();
            }
        } else if (aMap != null) {
            minZoom = aMap.getMinZoomLevel();
        }

        return minZoom;
    }

    /**
     * Checks only the GPS provider, not network location. When GPS is off, it shows the settings
     * prompt as a side effect before returning false.
     */
    protected boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean fEnabled = true;
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            fEnabled = false;
            showLocationDialog();
        }

        return fEnabled;
    }

    private void showLocationDialog() {
        // Only one prompt at a time: repeated calls while a prompt is showing do nothing.
        // showTipsDialog is inherited and gets resource ids for its texts.
        if (locationDialog == null) {
            locationDialog = showTipsDialog(0, 2131822497, 2131822498, 2131822519, 2131822438, null,
                    goSettingsListener, cancelListener);
        }
    }

    /**
     * Clears both maps when present and empties the marker list, so later zoom thinning does not
     * touch markers that have been removed.
     */
    protected void clearOverlays() {
        clearOverlay(aMap);
        clearOverlay(googleMap);
        if (markers != null)
            markers.clear();
    }

    /**
     * Any object that is neither map type is ignored.
     */
    private void clearOverlay(Object mapObj) {
        if (mapObj == null)
            return;
        if (mapObj instanceof AMap) {
            ((AMap) DisplayUtils.uncheckedCast(mapObj)).clear();
        } else if (mapObj instanceof GoogleMap) {
            ((GoogleMap) DisplayUtils.uncheckedCast(mapObj)).clear();
        }
    }

    /**
     * Delegates to ClingCommonUtil with this activity as the context; correctTrackPoints calls it
     * only for points with coordType 1.
     */
    protected LatLng convertLatLng(LatLng latLng, int coordType) {
        return ClingCommonUtil.convertCoordinate(this, latLng, coordType);
    }

    /**
     * Returns the new marker of whichever library mapObj belongs to, or null for a null map, a
     * null icon or an unknown map type. Every marker returned is recorded for zoom thinning.
     */
    protected Object addBitmapMarker(Object mapObj, Bitmap icon, double lat, double lng, boolean visible) {
        if (mapObj == null || icon == null)
            return null;

        Object markerObj = null;

        if (mapObj instanceof AMap) {
            AMap map = DisplayUtils.uncheckedCast(mapObj);
            MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(lat, lng)).draggable(false)
                    .icon(BitmapDescriptorFactory.fromBitmap(icon))
                    .visible(visible)
                    .zIndex(3);

            markerObj = map.addMarker(options);

        } else if (mapObj instanceof GoogleMap) {

            GoogleMap map = DisplayUtils.uncheckedCast(mapObj);
            com.google.android.gms.maps.model.MarkerOptions options = new com.google.android.gms.maps.model.MarkerOptions();
            options.position(new com.google.android.gms.maps.model.LatLng(lat, lng))
                    .draggable(false)
                    .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(icon))
                    .visible(true);

            markerObj = map.addMarker(options);
        } else {
            return null;
        }

        // Recording here also covers the Google markers that addViewMarkerVisible hands over to
        // this method.
        recordMarker(markerObj);

        return markerObj;
    }

    /**
     * Holds the markers lock while iterating, because recordMarker adds to the same list under
     * that lock.
     */
    protected void setAllMarkersVisible(boolean visible, boolean cutoff) {
        if (markers != null) {
            synchronized (markers) {
                setMarkersVisible(markers, visible, cutoff);
            }
        }
    }

    private void setMarkersVisible(ArrayList markers, boolean visible, boolean cutoff) {
        setMarkersVisibleStep(markers, visible, cutoff, 0);
    }

    /**
     * cutoff leaves the first and last marker untouched. A step above 1 ignores visible and shows
     * only indices divisible by step: with 12 markers, cutoff and step 5, indices 5 and 10 are
     * shown, 1–4 and 6–9 are hidden, and 0 and 11 keep their state.
     */
    private void setMarkersVisibleStep(ArrayList markers, boolean visible, boolean cutoff, int step) {
        if (markers != null && markers.size() > 0) {
            for (int i = 0; i < markers.size(); i++) {
                if (cutoff && (i == 0 || i == (markers.size() - 1)))
                    continue;
                if (step > 1) {
                    visible = (i % step) == 0 ? true : false;
                }
                setMarkerVisible(markers.get(i), visible);
            }
        }
    }

    /**
     * With step 0 or 1, every marker that cutoff does not exclude is made visible.
     */
    protected void setMarkersVisibleByStep(boolean cutoff, int step) {
        if (markers != null) {
            synchronized (markers) {
                setMarkersVisibleStep(markers, true, cutoff, step);

            }
        }
    }


    protected void setMarkerVisible(Object object, boolean visible) {
        if (object == null)
            return;

        // For AMap markers, setVisible is called only when the state actually changes; Google
        // markers are always set.
        if (object instanceof Marker) {
            Marker marker = DisplayUtils.uncheckedCast(object);
            if (visible != marker.isVisible())
                marker.setVisible(visible);
        } else if (object instanceof com.google.android.gms.maps.model.Marker) {
            com.google.android.gms.maps.model.Marker googleMarker = DisplayUtils.uncheckedCast(object);
            googleMarker.setVisible(visible);
        }
    }

    /**
     * A lower zoom shows fewer markers. For example, zoom 8.5 falls in the "< 9" branch and shows
     * every 20th marker, while zoom 12 or more shows all of them. cutOff false hides every marker
     * except the first and last.
     */
    protected void updateMarkersByZoom(boolean cutOff, float zoom) {

        if (cutOff) {

            if (zoom < 6) {
                setMarkersVisibleByStep(true, 200);
            } else if (zoom < 6.4) {
                setMarkersVisibleByStep(true, 100);
            } else if (zoom < 8) {
                setMarkersVisibleByStep(true, 50);
            } else if (zoom < 9) {
                setMarkersVisibleByStep(true, 20);
            } else if (zoom < 10) {
                setMarkersVisibleByStep(true, 10);
            } else if (zoom < 12) {
                setMarkersVisibleByStep(true, 5);
            } else {
                setAllMarkersVisible(true, true);
            }
        } else {
            setAllMarkersVisible(false, true);
        }
    }

    /**
     * The list is created lazily on the first marker, so markers stays null, and the visibility
     * methods do nothing, until a marker is added.
     */
    private void recordMarker(Object markerObj) {
        if (markerObj == null)
            return;
        if (markers == null)
            markers = new ArrayList();
        synchronized (markers) {
            markers.add(markerObj);
        }
    }

    /**
     * Pace is scaled into 0..1 between paceLower and paceUpper and mapped to a hue from 7.2 to
     * 144. For example, pace 390 gives (390-180)/(600-180) = 0.5, which gives hue 0.5*136.8+7.2 =
     * 75.6. Pace 180 or less gives 7.2 and pace 600 or more gives 144.
     */
    protected int paceToColor(long pace) {

        double factor = (1.0 * (pace - paceLower)) /  (1.0 * (paceUpper - paceLower));
        if (factor > 1) factor = 1 ;
        if (factor < 0) factor = 0;

        float hue = (float) (factor * 136.8f + 7.2f);

        // Saturation 1 and value 0.9, so only the hue varies with pace.
        float[] hsv = new float[]{
                hue, 1f, .9f
        };

        int color = Color.HSVToColor(hsv);

        colorToggle = !colorToggle;

        if (colorToggle) {
            // Added on every second call because colorToggle flips above.
            color += 1;
        }
        return color;
    }

    /**
     * Requires aMap to be set, which setupAMap does during onCreate; onLocationReady calls this on
     * the AMap path once location is ready.
     */
    protected void setupAMapSettings() {
        try {
            // A failure here only prints the stack trace; the map settings below are still
            // applied.
            traceClient = LBSTraceClient.getInstance(this.getApplicationContext());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        aMap.setLocationSource(locationService);// 设置定位监听
        aMap.setMyLocationEnabled(false);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位
        aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        // Zoom buttons, compass, rotation and tilt are turned off, and pinch zoom stays on; this
        // turns off the compass that setupAMap enabled.
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setCompassEnabled(false);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setTiltGesturesEnabled(false);
        aMap.getUiSettings().setZoomGesturesEnabled(true);
        aMap.setMyLocationType(1);
    }

    /**
     * Called from onMapReady, after googleMap has been assigned.
     */
    protected void setupGoogleMapSettings() {
        googleMap.setLocationSource(locationService);
        try {
            // setMyLocationEnabled throws SecurityException without a location permission; that
            // failure only prints the stack trace, and the UI settings below still apply.
            googleMap.setMyLocationEnabled(true);
        } catch (SecurityException sex) {
            sex.printStackTrace();
        }
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
    }

    /**
     * Both ends are included, so exactly ±180 counts as valid; correctTrackPoints uses this
     * together with isValidLatitude.
     */
    protected boolean isValidLongitude(double longitude) {
        return longitude >= -180 && longitude <= 180;

    }

    protected boolean isValidLatitude(double latitude) {
        return latitude >= -90 && latitude <= 90;

    }


    //helpers for map snapshot
    protected void drawDashedLine(AMap map, List arrlstPoints) {
        // Non-tracking AMap segments are drawn as a dotted gray line at track width, using
        // drawPolyline.
        drawPolyline(map, arrlstPoints, trackWidth, getResources().getColor(R.color.gray_83));
    }

    protected void smoothTrackPoints(ArrayList arrayList, int offset, int udsize) {
        // Does nothing when the window [offset, offset+udsize) does not fit in the list, or when
        // udsize is not positive.
        if (arrayList == null || udsize <= 0 || offset < 0 || arrayList.size() < (offset + udsize))
            return;

        int trackStartIx = offset;
        int trackStopIx = udsize;
        // pointsIn collects latitudes and pointsOut longitudes; each axis is smoothed separately.
        double[] pointsIn = new double[udsize];
        double[] pointsOut = new double[udsize];
        double[] pointsLatOut = new double[udsize];
        double[] pointsLngOut = new double[udsize];
        for (int i = 0; i < trackStopIx; i++) {
            AddressModel addressModel = (AddressModel) arrayList.get(i + trackStartIx);
            pointsIn[i] = addressModel.lat;
            pointsOut[i] = addressModel.lng;

        }

        // udsize picks the filter: 1–3 points use smoothFilter3, 4–5 use smoothFilter5, 6–7 use
        // smoothFilter7. More than 7 logs an error and leaves the points unchanged.
        if (udsize <= 3) {
            DisplayUtils.smoothFilter3(pointsIn, pointsLatOut, udsize);
            DisplayUtils.smoothFilter3(pointsOut, pointsLngOut, udsize);
        } else if (udsize <= 5) {
            DisplayUtils.smoothFilter5(pointsIn, pointsLatOut, udsize);
            DisplayUtils.smoothFilter5(pointsOut, pointsLngOut, udsize);
        } else if (udsize <= 7) {
            DisplayUtils.smoothFilter7(pointsIn, pointsLatOut, udsize);
            DisplayUtils.smoothFilter7(pointsOut, pointsLngOut, udsize);
        } else {
            LogUtil.logError(tag, "size not supported");
            return;
        }

        int index = 0;
        // Writes the smoothed values back into the same AddressModel objects. For offset 10 and
        // udsize 5, items 10 to 14 are changed in place.
        for (int i = trackStartIx; i < trackStartIx + trackStopIx; i++) {
            AddressModel addressModel = (AddressModel) arrayList.get(i);
            addressModel.lat = pointsLatOut[index];
            addressModel.lng = pointsLngOut[index];
            index++;
        }
    }

    /**
     * 绘制线条。
     */
    protected void drawPolyline(AMap map, List arrlstPoints, int width, int color) {
        // Fewer than two points draws nothing. The line is dotted and uses zIndex 2, so it sits
        // above the mask and below the markers.
        if (arrlstPoints == null || arrlstPoints.size() <= 1)
            return;

        PolylineOptions options = new PolylineOptions();
        options.addAll(arrlstPoints);
        options.width(width).color(color).setDottedLine(true).zIndex(2);
        map.addPolyline(options);
    }

    protected Object addViewMarker(final Object mapObj, View markerView, double lat, double lng) {
        // Always adds a visible marker.
        return addViewMarkerVisible(mapObj, markerView, lat, lng, true);
    }

    /**
     * AMap builds the icon directly from the view. Google first renders the view into a bitmap and
     * hands it to addBitmapMarker, which records the marker itself and returns early. Null comes
     * back for a null input, a null descriptor, a failed render or an OutOfMemoryError.
     */
    protected Object addViewMarkerVisible(final Object mapObj, View markerView, double lat, double lng, boolean visible) {
        if (mapObj == null || markerView == null)
            return null;

        Marker marker = null;

        Bitmap icon = null;
        try {
            if (mapObj instanceof AMap) {
                AMap map = DisplayUtils.uncheckedCast(mapObj);
                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(lat, lng))
                        .draggable(false)
                        .visible(visible)
                        .zIndex(3);

                BitmapDescriptor iconDescriptor = BitmapDescriptorFactory
                        .fromView(markerView);
                // Returning here skips recordMarker, so nothing is recorded for a view that
                // yielded no icon.
                if (iconDescriptor == null)
                    return null;

                options.icon(iconDescriptor);

                marker = map.addMarker(options);

            } else if (mapObj instanceof GoogleMap) {
                icon = DisplayUtils.viewToBitmap(markerView);
                if (icon != null) {
                    return addBitmapMarker(mapObj, icon, lat, lng, visible);
                }
            }
        } catch (OutOfMemoryError oe) {
            // Running out of memory while rendering the view gives null instead of a crash.
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached by the AMap branch and by caught exceptions; recordMarker ignores a null marker.
        recordMarker(marker);

        return marker;
    }


    /**
     * The background task only waits; every map call is posted to the UI thread. The result always
     * arrives through onScreenshotTaken from the map library's callback.
     */
    protected void takeMapScreenshot() {
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                if (ClingCommonUtil.checkLocationModule()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (googleMap != null) {
                                if (ClingCommonUtil.isClingPackage()) {
                                    // For the isClingPackage variant, the Google map is set to
                                    // zoom 17 before the snapshot is requested.
                                    zoomMapTo(defaultZoom - 1);
                                }

                                googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                                    @Override
                                    public void onSnapshotReady(final Bitmap bitmap) {
                                        onScreenshotTaken(bitmap, 0);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    if (aMap != null) {
                        if (ClingCommonUtil.isClingPackage()) {
                            // For the isClingPackage variant, the AMap camera zooms out by 0.1
                            // from its current level before the screenshot.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    float zoom = getCurrentZoom();
                                    float maxZoom = getMaxZoom();
                                    float minZoom = getMinZoom();

                                    LogUtil.logInfo(tag, "zoom:%.2f, zoommax:%.2f,zoommin:%.2f",zoom, maxZoom,minZoom);
                                    zoomMapTo(zoom - 0.1f);
                                }
                            });
                            // This waits on the background thread, so the screenshot request is
                            // queued 200 ms after the zoom change.
                            sleepMillis(200);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
                                    @Override
                                    public void onMapScreenShot(final Bitmap bitmap) {
                                    }

                                    @Override
                                    public void onMapScreenShot(final Bitmap bitmap, final int state) {
                                        LogUtil.logInfo(tag, "amap snap shot done. " + state);
                                        onScreenshotTaken(bitmap, state);
                                    }
                                });
                            }
                        });
                    }
                }

                return null;
            }
        }.execute();
    }


    @Override
    protected void onLocationReady() {
        if (!locating ) {
            locating = true;
            if (locationService != null) {
                // Installs a map callback whose two methods do nothing; onDestroy sets it back to
                // null.
                locationService.setMapCallBack(new ClingLocationService.MapCallBack() {
                    @Override
                    public void onActivated() {
                    }

                    @Override
                    public void onDeactivated() {
                    }

                });
            }

            if (!ClingCommonUtil.checkLocationModule()) {
                // On AMap, the settings, the camera move to the last saved user position at zoom
                // 18, and startLocationUpdates all run here in that order.
                setupAMapSettings();

                float latitude = ClingSharedPreferenceUtil.getInstance().getLastUserLatitude();
                float longitude = ClingSharedPreferenceUtil.getInstance().getLastUserLongitude();

                if (longitude <= 180 && latitude <= 180) {
                    moveCameraToPosition(
                            latitude,
                            longitude,
                            defaultZoom);
                }

                startLocationUpdates();
            } else {
                // On Google, updates start here only if onMapReady already ran. If location became
                // ready first, onMapReady sees locationService and starts them instead.
                // mapReadyLock keeps the second arrival from starting them again.
                synchronized (mapReadyLock) {
                    if (!mapReadyLock) {
                        if (mapReadyFlag) {
                            mapReadyLock = true;
                            startLocationUpdates();
                        }
                    }
                }
            }
        }
    }

    protected void correctTrackOnServer(final ArrayList<AddressModel> arrayList) {
        // Server correction needs traceEnabled, at least two points and a network; in every other
        // case the original list goes straight to onTrackReady.
        if (traceEnabled && arrayList != null  && arrayList.size() > 1 && DisplayUtils.isNetworkAvailable())
        {
            List<TraceLocation> traceLocations = new ArrayList<>();
            int coordType = 1;
            for( AddressModel addressModel : arrayList)
            {
                TraceLocation traceLocation = new TraceLocation();
                traceLocation.setLatitude(addressModel.lat);
                traceLocation.setLongitude(addressModel.lng);
                // The timestamp is multiplied by 1000, turning seconds into the milliseconds that
                // TraceLocation takes.
                traceLocation.setTime(addressModel.timeStamp * 1000L);
                // Recomputed for every point, so the last point's coordType picks the type sent: 1
                // becomes 2, and anything else becomes 1.
                coordType = addressModel.coordType == 1? 2: 1;

                traceLocations.add(traceLocation);
            }

            // Each request takes a new line id from traceRequestCount. A failure hands the
            // original list to onTrackReady; success hands over the converted corrected points.
            traceClient.queryProcessedTrace(traceRequestCount++, traceLocations, coordType, new TraceListener() {
                @Override
                public void onRequestFailed(int lineID, String errorInfo) {
                    //if request failed, return raw data
                    LogUtil.logInfo(tag, "trace correct failed: " + errorInfo);

                    onTrackReady(arrayList);
                }
                @Override
                public void onTraceProcessing(int lineID, int index, List<LatLng> segments) {
                }

                @Override
                public void onFinished(int lineID, List<LatLng> linepoints, int distance, int  waittime) {
                    //if trace cleanup succeeded, return cleaned up data
                    LogUtil.logInfo(tag, "trace correct succeeded.");
                    ArrayList cleanedUp = TraceConverter.convert(linepoints);

                    onTrackReady(cleanedUp);
                }

            });
        }
        else
        {
            onTrackReady(arrayList);
        }
    }

    /**
     * Prepares a track for drawing. An empty or null list returns without calling onTrackReady.
     */
    protected void correctTrackPoints(ArrayList<AddressModel> arrayList) {
        if (arrayList == null || arrayList.size() <= 0)
            return;

        LatLng latLng;

        for (AddressModel addressModel : arrayList) {
            // An out-of-range point is set to (0, 0) rather than removed, so the list keeps its
            // size. drawTrackLines later skips such points through its near-zero filter.
            if (!isValidLatitude(addressModel.lat) || !isValidLongitude(addressModel.lng)) {
                addressModel.lng = 0;
                addressModel.lat = 0;
                continue;
            }

            // Only coordType 1 points are converted; other points keep their coordinates.
            if (addressModel.coordType == 1) {
                latLng = convertLatLng(new LatLng(addressModel.lat, addressModel.lng), addressModel.coordType);
                addressModel.lat = latLng.latitude;
                addressModel.lng = latLng.longitude;
            }
        }

        AddressModel addressModel  =  arrayList.get(arrayList.size() - 1);
        LogUtil.logInfo(tag,
                String.format("arrlstCam last one: %.6f, %.6f, timestamp:%d, disfromstart:%f,Totaldis:%d",
                        addressModel.lat,
                        addressModel.lng,
                        addressModel.timeStamp,
                        addressModel.distanceFromStart,
                        addressModel.totalDistance));

        // The AMap path may go through server correction; the Google path delivers the locally
        // corrected list at once.
        if (!ClingCommonUtil.checkLocationModule()) {
            correctTrackOnServer(arrayList);
        } else
            onTrackReady(arrayList);
    }

    //draw pace, travel or valley mode bitmap on canvas
    protected void drawGradientLine(final AMap aMap,ArrayList arrlstPoints, ArrayList colorList, int lineLength) {
        // 地图不能为空并且地图的点集合不能为空
        if (aMap == null || arrlstPoints == null || arrlstPoints.size() <= 1) {
            return;
        }

        // colorList is built next to the points in drawTrackLines, one color per kept point, and
        // useGradient blends between those colors along the line.
        if (colorList == null || colorList.size() <= 1) {
            return;
        }

        PolylineOptions options = new PolylineOptions();

        options.addAll(arrlstPoints);
        options.width(lineLength);
        options.colorValues(colorList);
        options.useGradient(true);
        options.zIndex(2);
        aMap.addPolyline(options);
    }

    /**
     * There is no null check here, so the active map must already exist. takeMapScreenshot calls
     * this only after checking it.
     */
    protected void zoomMapTo(float zoomLevel) {
        if(ClingCommonUtil.checkLocationModule()) {
            googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(zoomLevel));
        } else {
            aMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
        }
    }

    protected void setupAMap() {
        LogUtil.logInfo(tag, "setupAMap() is in");
        // Runs only on the AMap path and only once, while aMap is still null; onCreate calls it
        // after aMapView.onCreate.
        if (!ClingCommonUtil.checkLocationModule() && aMap == null) {
            LogUtil.logInfo(tag, "setupAMap() create mAmap is in");
            aMap = aMapView.getMap();

            aMap.getUiSettings().setCompassEnabled(true);
            aMap.setMapTextZIndex(0);
        }
    }

    /**
     * Draws a track as alternating segments: runs of points with tracking true become a track
     * line, and the other runs become a gray line. For each segment it starts a city lookup from
     * the segment's first point, and then turns points into screen coordinates in screenPoints.
     */
    protected void drawTrackLines(final ArrayList<? extends AddressModel> arrAddress) {

        // A single point or none draws nothing.
        if (arrAddress == null || arrAddress.size() <= 1)
            return;

        LogUtil.logInfo(tag, "addGradientTrackLine arrlistAddress.size is " + arrAddress.size());
        if (ClingCommonUtil.checkLocationModule()) {
            ArrayList<com.google.android.gms.maps.model.LatLng> arrlstPos = new ArrayList<com.google.android.gms.maps.model.LatLng>();
            ArrayList<com.google.android.gms.maps.model.LatLng> arrlstPosResidual = new ArrayList<com.google.android.gms.maps.model.LatLng>();

            // Segments start out as tracking; the first point whose tracking flag differs closes
            // the first segment.
            boolean fIsTrackPoint = true;
            AddressModel addressModel;

            for (int i = 0; i < arrAddress.size(); ++i) {
                addressModel = (AddressModel) arrAddress.get(i);

                //filter out coordinate spilled
                if (Math.abs(addressModel.lng) <= 0.01 && Math.abs(addressModel.lat) <= 0.01)
                    continue;

                // On Google, a point is added before the boundary test, so the point that changes
                // the flag ends the old segment. The next segment starts empty, and segments do
                // not share an endpoint.
                arrlstPos.add(new com.google.android.gms.maps.model.LatLng(addressModel.lat, addressModel.lng));

                // For example, flags T,T,F,F draw [p0,p1,p2] as a track line when i=2, then [p3]
                // as a gray line at the last index.
                if ((fIsTrackPoint != addressModel.tracking)
                        || i == arrAddress.size() - 1) {
                    if (fIsTrackPoint) {
                        LogUtil.logInfo(tag, "gradient route: size: " + arrlstPos.size());
                        drawGoogleGradientLine(googleMap, arrlstPos, trackColor, trackWidth);
                    } else {

                        LogUtil.logInfo(tag, "dash route: size: " + arrlstPos.size());
                        drawGoogleDashedLine(googleMap, arrlstPos);
                    }


                    if (arrlstPos.size() > 0) {
                        // This Geocoder call blocks the current thread. Each segment overwrites
                        // cityName when its lookup returns a result, so the last successful
                        // segment wins.
                        Geocoder geoCoder = new Geocoder(
                                baseContext, Locale.getDefault());
                        List<Address> list;

                        //获取城市名。
                        try {
                            list = geoCoder.getFromLocation(
                                    arrlstPos
                                            .get(0).latitude, arrlstPos
                                            .get(0).longitude,
                                    1);
                            if (list != null && !list.isEmpty()) {
                                Address address = list.get(0);
                                cityName = address.getLocality() + ", " + address.getCountryCode();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        LogUtil.logInfo(tag, "arrlistPos.size is " + arrlstPos
                                .size());

                        if (arrlstPos.size() > 0) {
                            // The residual list is replaced by a copy of each segment, so after
                            // the loop it holds only the last drawn segment.
                            arrlstPosResidual.clear();
                            for (com.google.android.gms.maps.model.LatLng latlng : arrlstPos)
                                arrlstPosResidual.add(latlng);
                        }
                    }
                    arrlstPos = new ArrayList<com.google.android.gms.maps.model.LatLng>();
                    fIsTrackPoint = addressModel.tracking;
                }
            }

            //残留的数据，要添加屏幕坐标点
            Point screenPoint;
            // The projection depends on the current camera, so these pixel positions are only
            // valid for the map state at the time of this call.
            for (int i = 0; i < arrlstPosResidual.size(); ++i) {
                screenPoint = googleMap.getProjection().toScreenLocation(arrlstPosResidual.get(i));
                screenPoints.add(screenPoint);
            }

            LogUtil.logInfo(tag, "arrScreenPoint.size is " + screenPoints.size());

        } else {
            ArrayList<LatLng> arrlstPos = new ArrayList<LatLng>();
            ArrayList colorList = new ArrayList();
            ArrayList<LatLng> arrlstPosResidual = new ArrayList<LatLng>();

            // Holds the color value of the most recent kept point, so a new segment can start with
            // that color.
            int defaultColorIx = trackColor;

            boolean fIsTrack = true;
            boolean fSegmentEnd = false;
            boolean fSkipped = false;
            LatLng lastPoint = null;
            AddressModel addressModel;

            for (int i = 0; i < arrAddress.size(); ++i) {

                addressModel = (AddressModel) arrAddress.get(i);

                LogUtil.logInfo(tag, "lat:%f,lng:%f,pace:%d,istrack:%b",
                        addressModel.lat, addressModel.lng, addressModel.pace, addressModel.tracking);
                //filter out coordinate spilled
                if (Math.abs(addressModel.lng) <= 0.01 && Math.abs(addressModel.lat) <= 0.01)
                    continue;

                // A segment ends when the tracking flag changes or at the last element; unlike the
                // Google path, the point is only marked here and added further down.
                if ((fIsTrack != addressModel.tracking)
                        || i == arrAddress.size() - 1) {
                    fSegmentEnd = true;
                }

                //duplicate position or implausible pace on a track point
                if (lastPoint != null && (((Math.abs(lastPoint.latitude - addressModel.lat) < minDistance
                        && Math.abs(lastPoint.longitude - addressModel.lng) < minDistance)
                        || addressModel.pace > paceMax * 3 || addressModel.pace < 2) && addressModel.tracking)) {
                    // A tracking point counts as bad when it is within minDistance of the last
                    // kept point on both axes, or when its pace is above 1800 or below 2. Such a
                    // point is dropped, unless it ends a segment, in which case it is not added
                    // but still triggers the draw.
                    if (!fSegmentEnd) {
                        fSkipped = true;
                        continue;
                    }
                } else if (!fSkipped) {
                    lastPoint = new LatLng(addressModel.lat, addressModel.lng);
                    arrlstPos.add(lastPoint);

                    defaultColorIx = paceToColor(addressModel.pace);  //set color by pace
                    colorList.add(defaultColorIx);
                }

                if (fSegmentEnd) {
                    if (fIsTrack) {
                        LogUtil.logInfo(tag, "amap gradient route: size: " + arrlstPos.size() + ", colors: " + colorList.size());
                        // Tracking segments get a per-point pace gradient; other segments get the
                        // dotted gray line.
                        drawGradientLine(aMap, arrlstPos, colorList, trackWidth);
                    } else {
                        LogUtil.logInfo(tag, "amap dash route: size: " + arrlstPos.size());
                        drawDashedLine(aMap, arrlstPos);
                    }


                    //start geocode reverse query
                    if (arrlstPos.size() > 0) {
                        GeocodeSearch geocoderSearch = null;
                        try {
                            // The search is asynchronous; its answer arrives in
                            // onRegeocodeSearched, which sets cityName. With several segments, the
                            // answer that arrives last decides cityName.
                            geocoderSearch = new GeocodeSearch(baseContext);
                        } catch (AMapException e) {
                            e.printStackTrace();
                        }
                        geocoderSearch.setOnGeocodeSearchListener(this);

                        LatLonPoint latLonPoint = new LatLonPoint(
                                arrlstPos.get(0).latitude,
                                arrlstPos.get(0).longitude);
                        RegeocodeQuery query = new RegeocodeQuery(
                                latLonPoint, 200,
                                "autonavi");
                        LogUtil.logInfo(tag, "逆地理编码查询");
                        geocoderSearch.getFromLocationAsyn(query);
                        LogUtil.logInfo(tag, "arrlistPos.size is " + arrlstPos
                                .size());

                        // Unlike the Google path, AMap adds every drawn segment to the residual
                        // list, so screenPoints ends up covering the whole drawn track.
                        if (arrlstPos.size() > 0) {
                            for (LatLng coord : arrlstPos)
                                arrlstPosResidual.add(coord);
                        }
                    }

                    arrlstPos = new ArrayList<LatLng>();
                    colorList = new ArrayList();
                    // The new segment starts with the previous segment's last kept point and
                    // color, so neighboring segments join without a visible gap.
                    arrlstPos.add(lastPoint);
                    colorList.add(defaultColorIx);

                    fIsTrack = (addressModel.tracking);
                    fSegmentEnd = false;
                }
                fSkipped = false;
            }

            //残留的点，要添加到屏幕坐标点列表中
            Point screenPoint;
            // Cleared first, so screenPoints reflects only this call on the AMap path.
            screenPoints.clear();
            for (int i = 0; i < arrlstPosResidual.size(); ++i) {
                screenPoint = aMap.getProjection()
                        .toScreenLocation(arrlstPosResidual.get(i));

                LogUtil.logInfo(tag,
                        "arrScreenPoint Point(%d) x:%d,y:%d ",

                        i, screenPoint.x, screenPoint.y);

                screenPoints.add(screenPoint);
            }

            LogUtil.logInfo(tag, "arrScreenPoint.size is " + screenPoints.size());
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {

        LogUtil.logInfo(tag, "onMapReady is in");
        googleMap = map;
        setupGoogleMapSettings();
        moveCameraToPosition(
                ClingSharedPreferenceUtil.getInstance().getLastUserLatitude(),
                ClingSharedPreferenceUtil.getInstance().getLastUserLongitude(),
                18);

        synchronized (mapReadyLock) {
            if (!mapReadyLock) {
                // Marks the map as ready in any case; updates start here only if locationService
                // already exists, otherwise the later onLocationReady starts them.
                mapReadyFlag = true;

                if (locationService != null) {
                    mapReadyLock = true;
                    startLocationUpdates();
                }
            }
        }

    }


    /**
     * Casts by the active library rather than by runtime type, so obj and coords must match
     * checkLocationModule or the cast throws ClassCastException.
     */
    protected void drawTrackAny(Object obj, Object[] coords) {
        if (ClingCommonUtil.checkLocationModule()) {
            drawGoogleTrack(
                    (GoogleMap) obj,
                    (com.google.android.gms.maps.model.LatLng[]) coords);
        } else {
            drawDashedTrack((AMap) obj,
                    (LatLng[]) coords);
        }
    }

    /**
     * Turns a segment length into 10–100 steps and returns their inverse. For example, 250 gives
     * 25 steps and 0.04; 50 is clamped up to 10 steps (0.1); 5000 is clamped down to 100 steps
     * (0.01).
     */
    private double calcDashInterval(float distance) {
        int estimatedSteps = (int) (distance / 10.0);
        if (estimatedSteps > 100)
            estimatedSteps = 100;

        if (estimatedSteps < 10)
            estimatedSteps = 10;

        double interval = 1.0 / estimatedSteps;

        return interval;
    }

    protected void drawGoogleTrack(GoogleMap map, com.google.android.gms.maps.model.LatLng[] arrlstPoints) {
        if (map == null || arrlstPoints == null || arrlstPoints.length <= 0)
            return;

        com.google.android.gms.maps.model.PolylineOptions rectOptions = new com.google.android.gms.maps.model.PolylineOptions();
        com.google.android.gms.maps.model.LatLng lastPoint = null;
        com.google.android.gms.maps.model.LatLng currentPoint = null;
        // Only pairs more than 10 apart, as measured by calcDistance, add curve points; shorter
        // pairs add nothing. The two booleans tell BezierUtils the east-west and north-south
        // direction of the pair.
        for (int i = 1; i < arrlstPoints.length; i++) {
            lastPoint = arrlstPoints[i - 1];
            currentPoint = arrlstPoints[i];
            float distance = DisplayUtils.calcDistance(lastPoint.latitude, lastPoint.longitude, currentPoint.latitude, currentPoint.longitude);
            if (distance > 10.0f) {
                double dashInterval = calcDashInterval(distance);
                ArrayList<com.google.android.gms.maps.model.LatLng> arrlstLatlng = BezierUtils.bezierPoints(lastPoint, currentPoint, dashInterval, currentPoint.longitude > lastPoint.longitude, currentPoint.latitude < lastPoint.latitude);

                rectOptions.addAll(arrlstLatlng);
            }
        }

        // If every pair was too short, nothing is added to the map.
        if (rectOptions.getPoints() != null && rectOptions.getPoints().size() > 0) {
            rectOptions.width(12.0f);
            rectOptions.color(Color.WHITE);
            rectOptions.zIndex(2);
            map.addPolyline(rectOptions);

        }
    }

    /**
     * Provides a new line id for each server trace request.
     */
    private int traceRequestCount = 0;
    /**
     * Gates server track correction in correctTrackOnServer.
     */
    private boolean traceEnabled = false;

    /**
     * The AMap counterpart of drawGoogleTrack, using GeoBezier and a dotted white line; fewer than
     * two points returns at once.
     */
    protected void drawDashedTrack(AMap map, LatLng[] arrlstPoints) {
        if (map == null || arrlstPoints == null || arrlstPoints.length <= 1)
            return;

        ArrayList<LatLng> arrlstLatlng = new ArrayList<LatLng>();
        LatLng lastPoint = null;
        LatLng currentPoint = null;
        for (int i = 1; i < arrlstPoints.length; i++) {
            lastPoint = arrlstPoints[i - 1];
            currentPoint = arrlstPoints[i];
            float distance = DisplayUtils.calcDistance(lastPoint.latitude, lastPoint.longitude, currentPoint.latitude, currentPoint.longitude);
            if (distance > 10.0f) {
                double dashInterval = calcDashInterval(distance);
                arrlstLatlng.addAll(GeoBezier.bezierPoints(lastPoint, currentPoint, dashInterval, currentPoint.longitude > lastPoint.longitude, currentPoint.latitude < lastPoint.latitude));
            }
        }

        if (arrlstLatlng.size() > 0) {
            PolylineOptions rectOptions = new PolylineOptions();
            rectOptions.addAll(arrlstLatlng);
            rectOptions.width(12).color(Color.WHITE).setDottedLine(true).zIndex(2);
            map.addPolyline(rectOptions);

        }
    }

    protected void drawGoogleDashedLine(GoogleMap googleMap, List arrlstPoints) {
        // Draws the non-tracking Google segments as a solid gray line at track width.
        drawGoogleLine(googleMap, arrlstPoints, trackWidth, getResources().getColor(R.color.gray_83));
    }

    /**
     * Unlike drawPolyline on AMap, a single point is enough to add a polyline here, and no dotted
     * style is set.
     */
    protected void drawGoogleLine(GoogleMap googleMap, List arrlstPoints, int width, int color) {
        if (arrlstPoints != null && arrlstPoints.size() > 0) {
            com.google.android.gms.maps.model.PolylineOptions options = new com.google.android.gms.maps.model.PolylineOptions();
            options.addAll(arrlstPoints);
            options.width(width);
            options.color(color);
            options.zIndex(2);
            googleMap.addPolyline(options);
        }
    }


    /**
     * Despite the name, it draws one solid color; Google segments carry no per-point pace colors.
     */
    protected void drawGoogleGradientLine(GoogleMap googleMap, ArrayList arrlstPoints, int color, int trackWidthSize) {
        if (googleMap == null)
            return;

        com.google.android.gms.maps.model.PolylineOptions options = new com.google.android.gms.maps.model.PolylineOptions();
        options.addAll(arrlstPoints);
        options.width(trackWidthSize);
        options.color(color);
        options.zIndex(2);
        googleMap.addPolyline(options);
    }

    @Override
    protected void onLocationDisconnected() {
        // Clearing locating lets the next onLocationReady run its map and location setup again.
        if (locating) {
            locating = false;
        }
    }

    /**
     * Loads the two AMap style assets fully into memory, using available() as their size. If
     * reading fails, the buffers may be null when they are passed to the style options. It
     * requires aMapView to be set.
     */
    public void setAmapStyle() {
        CustomMapStyleOptions customMapStyleOptions = new CustomMapStyleOptions();
        InputStream inputStream = null;
        InputStream extraInputStream = null;
        byte[] buffer = null;
        byte[] extrabuffer = null;
        try {
            inputStream = getAssets().open("style.data");// 加载地图样式文件
            int length = 0;
            length = inputStream.available();
            buffer = new byte[length];
            inputStream.read(buffer);
            extraInputStream = getAssets().open("style_extra.data");
            extrabuffer = new byte[extraInputStream.available()];
            extraInputStream.read(extrabuffer);

            inputStream.close();
            extraInputStream.close();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (extraInputStream != null) {
                    extraInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        customMapStyleOptions.setStyleData(buffer);
        customMapStyleOptions.setStyleExtraData(extrabuffer);

        aMapView.getMap().setCustomMapStyle(customMapStyleOptions);
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        LogUtil.logInfo(tag, "onRegeocodeSearched");
        // Only a successful result with an address changes cityName; any other result leaves the
        // previous value.
        if (rCode != AMapException.CODE_AMAP_SUCCESS || result == null || result.getRegeocodeAddress() == null)
            return;
        cityName = result.getRegeocodeAddress().getCity() + ", " + result.getRegeocodeAddress().getCountry();
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    protected void addMapMask() {
        String brand = Build.MANUFACTURER;
        // Skips the mask on one device manufacturer, compared ignoring case; a null manufacturer
        // still gets the mask.
        if (brand == null || brand.compareToIgnoreCase("Meizu") != 0)
            drawMaskOverlay(ClingCommonUtil.checkLocationModule() ? googleMap : aMap);
    }

    protected void drawMaskOverlay(Object mapObj) {
        // A black layer at alpha 102 of 255, about 40 percent; the isGeheatPackage variant uses
        // alpha 12 for a much lighter shade.
        ColorDrawable mask = new ColorDrawable(Color.argb(102, 0, 0, 0));
        if (ClingCommonUtil.isGeheatPackage())
            mask = new ColorDrawable(Color.argb(12, 0, 0, 0));

        // The bitmap is screenWidth by 360 dp; it is stretched over the ground bounds below.
        Bitmap bmpMask = Bitmap.createBitmap(screenWidth, DisplayUtils.dpToPx(360), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpMask);
        mask.setBounds(0, 0, screenWidth, DisplayUtils.dpToPx(360));
        mask.draw(canvas);

        //convert to a map mask
        if (mapObj instanceof GoogleMap) {
            GoogleMap googleMap = DisplayUtils.uncheckedCast(mapObj);
            com.google.android.gms.maps.model.BitmapDescriptor icon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bmpMask);

            // The world is covered by two overlays, west and east of the 0 meridian, each with
            // zIndex 1 under the lines (2) and markers (3).
            com.google.android.gms.maps.model.LatLng p1 = new com.google.android.gms.maps.model.LatLng(-90, -179);
            com.google.android.gms.maps.model.LatLng p2 = new com.google.android.gms.maps.model.LatLng(90, 0);
            com.google.android.gms.maps.model.LatLngBounds mapBounds = new com.google.android.gms.maps.model.LatLngBounds.Builder()
                    .include(p2).include(p1).build();

            GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions();
            groundOverlayOptions.positionFromBounds(mapBounds);
            groundOverlayOptions.image(icon);
            groundOverlayOptions.zIndex(1);
            googleMap.addGroundOverlay(groundOverlayOptions);

            //the second half
            p1 = new com.google.android.gms.maps.model.LatLng(-90, 0);
            p2 = new com.google.android.gms.maps.model.LatLng(90, 179);
            mapBounds = new com.google.android.gms.maps.model.LatLngBounds.Builder()
                    .include(p2).include(p1).build();
            groundOverlayOptions = new GroundOverlayOptions();
            groundOverlayOptions.positionFromBounds(mapBounds);
            groundOverlayOptions.image(icon);
            groundOverlayOptions.zIndex(1);
            googleMap.addGroundOverlay(groundOverlayOptions);
        } else {
            AMap aMap = DisplayUtils.uncheckedCast(mapObj);

            // The AMap mask uses latitudes ±89 where the Google branch uses ±90.
            LatLng p1 = new LatLng(-89, -179);
            LatLng p2 = new LatLng(89, 0);
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bmpMask);

            LatLngBounds mapBounds = new LatLngBounds.Builder()
                    .include(p2).include(p1).build();


            com.amap.api.maps.model.GroundOverlayOptions groundOverlayOptions = new com.amap.api.maps.model.GroundOverlayOptions();
            groundOverlayOptions.positionFromBounds(mapBounds);
            groundOverlayOptions.image(icon);
            groundOverlayOptions.zIndex(1);

            aMap.addGroundOverlay(groundOverlayOptions);

            //second half
            p1 = new LatLng(-89, 0);
            p2 = new LatLng(89, 179);
            mapBounds = new LatLngBounds.Builder()
                    .include(p2).include(p1).build();
            groundOverlayOptions = new com.amap.api.maps.model.GroundOverlayOptions();
            groundOverlayOptions.positionFromBounds(mapBounds);
            groundOverlayOptions.image(icon);
            groundOverlayOptions.zIndex(1);

            aMap.addGroundOverlay(groundOverlayOptions);
        }

    }

    protected void saveMapCache(int userId, int gpsId, Map userContent) {
        // Non-positive ids and null or empty content are ignored, so nothing is saved for them.
        if (userId <= 0 || gpsId <= 0 || userContent == null || userContent.size() <= 0)
            return;

        // this.tag is the class's simple-name string. The key is that name with gpsId appended,
        // for example "ClingMapBaseActivity7". Because the
        // name comes from ClingMapBaseActivity.class, every subclass shares the same keys.
        userSettings.saveMemberContentMap(userId, this.tag + gpsId, userContent);
    }

    protected Map loadMapCache(int userId, int gpsId) {
        // Returns null for non-positive ids; otherwise it returns whatever userSettings holds
        // under the same key saveMapCache uses.
        if (userId <= 0 || gpsId <= 0)
            return null;

        return userSettings.loadMemberContentMap(userId, this.tag + gpsId);
    }

}

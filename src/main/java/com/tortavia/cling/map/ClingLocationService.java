/*
 * Runs as a bound Android service that gets position fixes from either the AMap client or the
 * platform LocationManager. The choice rests on ClingCommonUtil.isLocationSetupDone() and can be
 * re-made at bind, at start, or on a broadcast. Each accepted fix is stored in shared preferences
 * and throttled into reverse geocoding, server upload and weather refreshes. While a pace session
 * (started by broadcast) or map tracking is active, fixes also feed onPaceLocation, which
 * accumulates distance, duration and calories, writes GPS points and sport records to the
 * database, and reports samples through LocationCallBack. A timer thread ends the session after
 * 125 s without a pace message and then uploads the track in two server steps chained through
 * responseListener.
 */
package com.tortavia.cling.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.VersionUtil;

import app.util2.ClingApi;
import app.util2.ClingCommonUtil;
import app.util2.WeatherLoader;
import app.util2.WeatherUtil;

import app.gps.db.GpsDataDao;
import app.gps.db.TrailRecordDao;

import app.model2.MemberProfile;
import app.model2.SportRecord;
import app.model2.TrackRecord;

import app.health.model.LocationSample;

import app.net.ResponseListener;
import app.net.ServerRequest;


import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.LocationSource;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeRoad;
import com.amap.api.services.road.Crossroad;
import com.tortavia.cling.util.ClingApp;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.util.ClingBaseService;

import cling.db.DatabaseHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Cling Location Service
 *    Location update notification to UI components
 *    Current Address calculation
 *    Record current lat/lng into shared-preference (for later use. such as weather)
 */
public class ClingLocationService extends ClingBaseService implements AMapLocationListener, LocationSource, LocationListener, com.google.android.gms.maps.LocationSource {
    ///< constants
    private static String TAG = "ClingLocationService";

    ///< amap objects
    private LocationSource.OnLocationChangedListener amapListener = null;

    ///< location service callback interface
    private com.google.android.gms.maps.LocationSource.OnLocationChangedListener locationCallBackListener = null;

    ///< location service objects
    private LocationManager locationManager = null;
    /**
     * Created once by switchLocationSource when AMap is the active source, and kept afterwards;
     * startAmapLocation and stopAmapLocation do nothing while it is null.
     */
    private AMapLocationClient amapClient = null;
    /**
     * Reused by requestLocationProvider to change the AMap mode and interval, so it must be the
     * same option object that was handed to amapClient.
     */
    private AMapLocationClientOption amapOption = null;
    /**
     * Stays null if construction throws in onCreate; amapRegeocode then returns null without
     * querying.
     */
    private GeocodeSearch geocodeSearch = null;
    /**
     * Built on the first network connection; location uploads and track uploads are skipped while
     * it is null.
     */
    private ClingApi trackUploader = null;

    ///< state variables
    private int bindCount = 0;
    /**
     * Not read or written anywhere in the code shown; the last address is kept in shared
     * preferences instead, through saveAddress.
     */
    private String lastAddress = null;
    /**
     * Holds at most five recent fixes, oldest first. getAverageSpeed uses them for the speed sent
     * to the peripheral on the five listed device models. Created lazily by addRecentLocation and
     * cleared at each pace start.
     */
    private ArrayList recentLocations = null;
    /**
     * Set from the last-known location when a source is switched, and then from every received
     * fix. Read by onStartCommand and by the 1 Hz pace loop.
     */
    private Location lastLocation = null;
    /**
     * Source of the last fix passed to onLocationReceived: 0 for AMap callbacks, 1 for platform
     * LocationManager callbacks.
     */
    private int locationSource = 1;

    /**
     * 1000 lies outside any valid coordinate, so the checks against 180 or 360 treat these fields
     * as "no position yet".
     */
    private double latitude = 1000;  ///< last received location latitude (invalid)
    private double longitude = 1000; ///< last received location longitude (invalid)
    /**
     * Together with lastUploadTime, limits uploads to one per UPLOAD_INTERVAL, and only after a
     * move of more than 0.001 degrees on either axis.
     */
    private double lastUploadLatitude = 1000; ///< last uploaded location latitude
    private double lastUploadLongitude = 1000;  ///< last uploaded location longitude
    /**
     * Together with lastSaveTime, limits regeocoding to one per LOCATION_SAVE_INTERVAL, and only
     * after a move of more than 0.001 degrees on either axis.
     */
    private double lastSavedLatitude = 1000;  ///< last saved location latitude
    private double lastSavedLongitude = 1000;    ///< last saved location longitude
    /**
     * Updated only when an online weather fetch is issued. Starting at 1000 makes the first fix
     * force an online request, because the degree distance from here is far above 5.
     */
    private double lastWeatherLatitude = 1000; ///< last weather location latitude (invalid)
    private double lastWeatherLongitude = 1000; ///< last weather location longitude (invalid)

    /**
     * Starts at 0, so the first qualifying fix uploads at once.
     */
    private long lastUploadTime = 0; ///< last location upload time
    /**
     * Starts at 0, so the first qualifying fix is regeocoded at once.
     */
    private long lastSaveTime = 0;  ///< last location save time

    /**
     * Set on the first non-null fix and never cleared.
     */
    private boolean hasLocation = false; ///< whether we have got location info.

    ///< manage location save and upload frequency, in seconds
    private final int LOCATION_SAVE_INTERVAL = 600; ///< save location every 10 minutes at most
    /**
     * In seconds; compared against DateUtils.getNowSeconds differences.
     */
    private final int UPLOAD_INTERVAL = 1800; ///< upload location every 30 minutes at most
    /**
     * Not read anywhere in the code shown; the weather throttle uses weatherInterval instead.
     */
    private final int WEATHER_INTERVAL = 600;


    /**
     * Seeded with the current time in onCreate, so the time test in updateLocationState only
     * forces weather after weatherInterval has passed or the position moves 5 degrees.
     */
    private long lastWeatherTime = 0; ///< last time we received the weather info.
    /**
     * 7200 s means a cached forecast is used for up to two hours at roughly the same place.
     */
    private long weatherInterval = 7200; ///< weather update interval, in seconds
    /**
     * Guarded by the same string-literal lock as the pace branch in onLocationReceived, so a fix
     * is not half-processed while tracking is toggled.
     */
    private boolean mapTrackingStarted = false;
    /**
     * Local database id for map-tracking points. Points are written under it only when it is
     * positive and differs from paceId, so one fix is never stored twice under the same id.
     */
    private long mapTrackingLocalId = 0;
    /**
     * When false, map-tracking points are saved as invisible, and the map duration, distance and
     * calorie totals stop growing.
     */
    private boolean mapViewTracking = true;
    /**
     * Passed as the trail type when saveTrackRecord stores the map-tracking record.
     */
    private int mapTrackType = 0;
    /**
     * Notified when a map SDK activates or deactivates this object as its location source.
     */
    private MapCallBack mapCallBack = null;

    /**
     * Receives provider events, every fix, and per-segment samples during tracking; null disables
     * all of these callbacks.
     */
    private LocationCallBack locationCallBack=null;
    public void setmLocationCallBack(LocationCallBack callBack) {
        locationCallBack=callBack;
    }
    public LocationCallBack getmLocationCallBack() {
        return locationCallBack;
    }
    /**
     * Read by onPaceLocation for each tracked segment.
     */
    public void setMapViewTracking(boolean bTrack) {
        mapViewTracking = bTrack;
    }

    /**
     * get current location
     * @return last known location (if exist)
     */
    public Location getLastLocation() {
        // May be null before any source has produced or cached a fix.
        return lastLocation;
    }

    /**
     * Turning this on makes onLocationReceived pass fixes to onPaceLocation even when no pace
     * session is running.
     */
    public void setMapTrackingStarted(boolean track) {
        synchronized ("com.tortavia.cling.map.ClingLocationService.LOCK_MAP_TRACKING_STARTED") {
            mapTrackingStarted = track;
        }
    }

    /**
     * Set this before starting map tracking; points are only written while the id is positive.
     */
    public void setMapTrackingLocalId(long localId) {
        mapTrackingLocalId = localId;
    }

    /**
     * Only the map-tracking totals are cleared. The pace-session totals are reset when a new pace
     * session starts in locationReceiver.
     */
    public void resetMapTrackParams() {
        mapTrackDuration = 0;
        mapTrackDistance = 0.0f;
        mapTrackCalories = 0.0f;
    }

    public void setMapCallBack(MapCallBack mapCallBack) {
        this.mapCallBack = mapCallBack;
    }

    /**
     * set map track type
     * @param type map track type
     */
    public void setMapTrackType(int type) {
        // Callers use the trail-type values of saveTrackRecord, such as 1000, 1001 or 2000.
        mapTrackType = type;
    }

    /**
     * Called by the AMap map when it uses this service as its location source. AMap fixes are
     * forwarded to the stored listener in onLocationChanged(AMapLocation).
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        ///< amap interface support
        amapListener = onLocationChangedListener;

        ///< inform who ever is interested in activation
        if (mapCallBack != null) {
            mapCallBack.onActivated();
        }
    }

    /**
     * Google Maps counterpart of the AMap activate. Platform fixes are forwarded to this listener
     * in onLocationChanged(Location).
     */
    @Override
    public void activate(com.google.android.gms.maps.LocationSource.OnLocationChangedListener listener) {
        // Stored separately from amapListener, so both maps can be attached at once; deactivate
        // clears both.
        locationCallBackListener = listener;

        ///< inform who ever is interested in activation
        if (mapCallBack != null) {
            mapCallBack.onActivated();
        }
    }

    ///< instance constants
    private final double ACCURACY_THRESHOLD = 20; ///< total distance eliminates measurements with accuracy worse than 20m.
    /**
     * Returned by onBind so in-process clients can call the public setters and methods directly
     * through getService.
     */
    private final IBinder binder = new LocalBinder();

    ///<
    private boolean useAndroidLocation = false; ///< whether to use Android location service
    /**
     * Ensures the "connected" GPS status is sent to the peripheral at most once per pace session.
     */
    private boolean gpsStatusSent = false; ///<if the pace running and gps connection status has been sent
    /**
     * Controls the pace timer loop and onPaceLocation; cleared after 125 s without a pace message,
     * or when the end flag arrives on the listed device models.
     */
    private boolean paceRunning = false;
    /**
     * Start time of the pace session in seconds, from the broadcast or from the time the session
     * was first signalled. It is also used as the local track id, and is reset to 0 when the
     * server upload finishes or fails.
     */
    private long paceId = 0;
    /**
     * Refreshed by every pace broadcast; the timer loop ends the session when this is more than
     * 125 s old.
     */
    private long lastSignaledTime = 0;
    private int sportType = 0;
    /**
     * Speed between the last two accepted fixes, in m/s. The timer multiplies it by 3600 before
     * sending it to the peripheral.
     */
    private Float paceSpeed = 0.0f;

    @Override
    protected void onCommunicatorConnected() {
        LogUtil.logInfo(TAG, "Location service: ble connected");
        // Lets the communicator turn coordinates into an address string. Each call blocks while a
        // reverse-geocoding query runs.
        communicatorService.setCommLocListener(new ClingCommunicatorService.LocationFormatter() {
            @Override
            public String format(double latitude, double longitude) {
                return getAddress(latitude, longitude);
            }
        });
        if (networkService != null) {
            LogUtil.logInfo(TAG, "Location service: request weather 0");
            requestWeatherInfo(false);
        }
    }

    @Override
    protected void onCommunicatorDisconnected() {
    }

    @Override
    protected void onNetworkConnected() {
        LogUtil.logInfo(TAG, "Location service: network connected");
        if (trackUploader == null) {
            trackUploader = new ClingApi(networkService);
        }
        if (communicatorService != null) {
            LogUtil.logInfo(TAG, "Location service: request weather 1");
            requestWeatherInfo(false);
        }
    }

    @Override
    protected void onNetworkDisconnected() {
    }

    /**
     * The binder returns the live service instance, so it only works for clients in the same
     * process.
     */
    public class LocalBinder extends Binder {
        public ClingLocationService getService() {
            return ClingLocationService.this;
        }
    }

    @Override
    public void deactivate() {
        ///< amap interface support
        amapListener = null;
        locationCallBackListener = null;

        ///< inform who ever is interested in deactivation
        if (mapCallBack != null) {
            mapCallBack.onDeactivated();
        }
    }

    /**
     * init of the location service, currently does nothing
     * @return true
     */
    public boolean Init()
    {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.logInfo(TAG, "onBind() entered.");
        if (bindCount < 0)
            bindCount = 0;
        bindCount ++;

        // Each bind re-applies the current source choice, starting the location updates if they
        // are not yet running.
        switchLocationSource(ClingCommonUtil.isLocationSetupDone());
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.logInfo(TAG, "ClingLocationService created");
        // Called here only for its side effect of creating the singleton early.
        GpsDataDao.getInstance();
        ///< amap service preparation
        AMapLocationClient.updatePrivacyShow(getApplicationContext(),true,true);
        AMapLocationClient.updatePrivacyAgree(getApplicationContext(), true);
        // The search SDK (geocoding) keeps its own consent, given the same way.
        ServiceSettings.updatePrivacyShow(getApplicationContext(), true, true);
        ServiceSettings.updatePrivacyAgree(getApplicationContext(), true);
        try {
            geocodeSearch = new GeocodeSearch(ClingApp.getInstance());
        } catch (AMapException e) {
            e.printStackTrace();
        }

        // Without this seed, lastWeatherTime of 0 would make the time test fail right away and
        // force an online weather fetch on the first fix.
        lastWeatherTime = DateUtils.getNowSeconds(); ///< initialize weather time to current just to keep from repeated calls
        // From API 33 on, a runtime receiver must state whether it is exported. Here it is not
        // exported; on older versions the registration is guarded by a broadcast permission
        // instead.
        if( VersionUtil.isAtLeastTiramisu() )
            registerReceiver(locationReceiver, createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(locationReceiver, createIntentFilter(), VersionUtil.RECEIVER_PERMISSION, null);
    }

    @Override
    public void onDestroy() {
        LogUtil.logInfo(TAG, "ClingLocationService onDestroy");
        unregisterReceiver(locationReceiver);
        if (amapClient != null)
            stopAmapLocation();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
        unbindCommunicatorService();
        unbindNetworkService();
        super.onDestroy();
    }

    ///<Callback for amap location service
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // AMap fixes are acted on only while AMap is the selected source; an error code of 0 marks
        // a usable fix.
        LogUtil.logInfo(TAG, "onLocationChanged(AMapLocation)");
        if (!ClingCommonUtil.isLocationSetupDone()) {
            if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                DeviceState deviceState = DeviceState.getInstance();
                // On the first AMap fix, alarmSet goes true and autoSync goes false. That makes
                // the next amapRegeocode choose between the AMap and platform geocoders once.
                if (!deviceState.alarmSet) {
                    deviceState.alarmSet = true;
                    deviceState.autoSync = false;
                }

                if (amapListener != null) {
                    amapListener.onLocationChanged(aMapLocation);
                }

                // Source 0 marks the fix as coming from AMap.
                onLocationReceived(aMapLocation, 0);
            }
        }
    }

    ///<Callback for android location service
    @Override
    public void onLocationChanged(Location location) {
        // Platform fixes are ignored unless switchLocationSource or requestLocationProvider has
        // selected the platform source.
        LogUtil.logInfo(TAG, "onLocationChanged(Location)");
        if (useAndroidLocation) {
            DeviceState.getInstance();

            // The fix is processed before it is forwarded to the Google map listener, so
            // lastLocation is already updated when the map reacts.
            onLocationReceived(location, 1);

            if (locationCallBackListener != null && location!=null) {
                locationCallBackListener.onLocationChanged(location);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        LogUtil.logInfo(TAG, "onProviderDisabled(%s)", provider);
        if (locationCallBack!=null) {
            locationCallBack.onProviderDisabled(provider);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        LogUtil.logInfo(TAG, "onProviderEnabled(%s)", provider);
        provider.equals(LocationManager.GPS_PROVIDER);
        if (locationCallBack!=null) {
            locationCallBack.onProviderEnabled(provider);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (locationCallBack != null) {
            locationCallBack.onStatusChanged(provider, status, extras);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.logInfo(TAG, "ClingLocationService onStartCommand");

        // Switching the source first may fill lastLocation from the provider's last-known fix
        // before it is checked here.
        switchLocationSource(ClingCommonUtil.isLocationSetupDone());

        ///< find current location info. try different techs according to their respective accuracy.
        if (lastLocation != null && lastLocation.getLongitude() != 0.0 && lastLocation.getLatitude() != 0.0) {

            ///< use last valid location info as default
            longitude = lastLocation.getLongitude();
            latitude = lastLocation.getLatitude();

            // A stored location with a zero coordinate is treated as missing and falls through to
            // the saved preferences.
            LogUtil.logInfo(TAG, "got last location: " + longitude + ", " + latitude);

            // The coordinates are written to preferences, then regeocoding is started and the
            // lastSaved coordinates are recorded.
            saveLocationFromLocation(lastLocation);
            saveLocation(latitude, longitude);
        } else {
            ///< use saved location
            ClingSharedPreferenceUtil cspu = ClingSharedPreferenceUtil.getInstance();
            // These return floats; 1000 is the unset sentinel.
            latitude = cspu.getLastUserLatitude();
            longitude = cspu.getLastUserLongitude();

            // Either value above 180 means nothing was saved yet, so no lookup is attempted.
            if (latitude > 180 || longitude > 180) {
                LogUtil.logInfo(TAG, "default location: " + latitude + ", " + longitude);

            } else {
                LogUtil.logInfo(TAG, "onStartCommand: got saved location: " + latitude + ", " + longitude);
                // The address is only recomputed when the preferences do not mark it dirty.
                if (!cspu.isAddressDirty()) {
                    LogUtil.logInfo(TAG, "onStartCommand: pos match");
                    // The geocoder follows the active source: platform Geocoder when setup is
                    // done, AMap otherwise.
                    if (ClingCommonUtil.isLocationSetupDone()) {
                        startAndroidRegeocodeThread(latitude, longitude);
                    } else {
                        amapRegeocodeInThread(latitude, longitude);
                    }
                } else {
                    LogUtil.logInfo(TAG, "onStartCommand: pos mismatch");
                }
            }
        }

        ///< bind communicator and network services
        bindCommunicatorService();
        // Binding both services is what later triggers the weather request in the connection
        // handlers.
        bindNetworkService();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Counts down with a floor of 0, matching onBind.
        if (--bindCount < 0)
            bindCount = 0;
        return super.onUnbind(intent);
    }

    /**
     * The listener is re-registered on every start because stopAmapLocation unregisters it.
     */
    public void startAmapLocation() {
        if (amapClient != null) {
            amapClient.setLocationListener(this);
            amapClient.startLocation();
        }
    }

    /**
     * Stops first, then unregisters, so no callback arrives after the listener is removed.
     */
    public void stopAmapLocation() {
        if (amapClient != null) {
            amapClient.stopLocation();
            amapClient.unRegisterLocationListener(this);
        }
    }

    /**
     * Interval 0 is raised to the 1000 ms minimum by the three-argument overload.
     */
    public void requestLocationProvider(String provider) {
        LogUtil.logInfo(TAG, "requestLocationProvider() " + provider);
        requestLocationProvider(provider, 0);
    }

    /**
     * The source follows the current setup flag.
     */
    public void requestLocationProvider(String provider, int timeInterval) {
        requestLocationProvider(provider, timeInterval, ClingCommonUtil.isLocationSetupDone());
    }

    /**
     * Re-targets updates for the chosen source. The platform path replaces the existing request;
     * the AMap path changes mode and interval on the running client. The platform path needs the
     * LocationManager created by switchLocationSource.
     */
    public void requestLocationProvider(String provider, int timeInterval, boolean useAndroidLocation) {
        LogUtil.logInfo(TAG, "requestLocationProvider() " + provider);
        // Intervals at or below 1000 ms become 1000 ms. For example, 0 from the one-argument
        // overload ends up as 1000.
        if (1000 >= timeInterval)
            timeInterval = 1000;
        // Storing the flag here also decides which callback, AMap or platform, processes fixes
        // from now on.
        this.useAndroidLocation = useAndroidLocation;
        if (useAndroidLocation) {
            ///< use Android Location Service
            LogUtil.logInfo(TAG, "request android Location Provider: " + provider);
            if (locationManager != null) {
                // Removing first keeps a single active request, because requestLocationUpdates
                // with the same listener would otherwise add a second provider.
                locationManager.removeUpdates(this);
                try {
                    // Minimum distance 0 means updates are time-driven only.
                    locationManager.requestLocationUpdates(provider, timeInterval, 0.0f, this);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        } else {
            ///< use Amap Location Service
            LogUtil.logInfo(TAG, "request amap Location Provider: " + provider);
            if (amapClient != null && amapOption != null) {
                // High-accuracy mode is used when GPS is asked for or preferred in settings;
                // otherwise battery-saving mode.
                amapOption.setLocationMode((provider.equals(LocationManager.GPS_PROVIDER) || DisplayUtils.isGpsPreferred())? AMapLocationClientOption.AMapLocationMode.Hight_Accuracy : AMapLocationClientOption.AMapLocationMode.Battery_Saving);
                // AMap gets at least 2000 ms, so the 1000 ms default from the short overload
                // becomes 2000.
                if (2000/*Amap*/ > timeInterval)
                    timeInterval = 2000;
                amapOption.setInterval(timeInterval);
                // The option must be handed to the client again for the new mode and interval to
                // take effect.
                amapClient.setLocationOption(amapOption);
            }
        }
    }

    /**
     * Handles a location update from either location source.
     *
     * @param location
     */
    private void onLocationReceived(Location location, int locationSource) {
        // Recorded even when location is null.
        this.locationSource = locationSource;
        if (location != null) {
            hasLocation = true;
            LogUtil.logInfo(TAG, "location is (%f, %f), (%s, %s), accu=%.2f, speed=%.1f",
                    location.getLatitude(), location.getLongitude(),
                    DisplayUtils.formatCoordinate(location.getLatitude()), DisplayUtils.formatCoordinate(location.getLongitude()),
                    location.getAccuracy(), location.getSpeed());

            // The raw fix goes to the callback before any filtering; the accuracy filter applies
            // only inside onPaceLocation.
            if (locationCallBack!=null) {
                locationCallBack.onLocationUpdate(location,locationSource);
            }
            ///< setup last known location for later use
            lastLocation = location;

            ///< update location-related current state information
            updateLocationState(location.getLatitude(), location.getLongitude());

            // On the five listed device models, fixes are not fed to the pace logic unless map
            // tracking is on. Their pace sessions are driven by the 1 Hz timer loop using
            // lastLocation.
            if (!mapTrackingStarted && 
                (DisplayUtils.isHuaweiHonor6() || DisplayUtils.isHuaweiMate7() || DisplayUtils.isLenovo530() || DisplayUtils.isLenovo780() || DisplayUtils.isLenovo830())) {

                ///< do not respond to position received.
            } else {
                ///< try to calculate the distance travelled between several location updates (if tracking UI exists).
                synchronized ("com.tortavia.cling.map.ClingLocationService.LOCK_MAP_TRACKING_STARTED") {
                    // Runs under the same lock as setMapTrackingStarted, so the flag cannot change
                    // during one call to onPaceLocation.
                    if (paceRunning || mapTrackingStarted)
                        onPaceLocation(location, locationSource);
                }
            }

        }
    }

    /**
     * Runs four independent throttles per fix. Preferences are written every time. Weather is
     * refreshed on a large move or after weatherInterval. Regeocoding needs a small move plus 600
     * s. Upload needs a small move plus 1800 s.
     */
    private void updateLocationState(double curlatitude, double curlongitude) {
        long now = DateUtils.getNowSeconds();

        // Saved location for storing and weather alarm
        ClingSharedPreferenceUtil cspu = ClingSharedPreferenceUtil.getInstance();
        // The previous saved values are read before they are overwritten, so a first-ever fix
        // (sentinel above 360) can trigger a weather request below.
        float prevLat = cspu.getLastUserLatitude();
        float prevLng = cspu.getLastUserLongitude();
        saveLocationToPrefs((float)curlatitude, (float)curlongitude);

        boolean force4Weather = false;
        // The move is measured as the sum of absolute degree differences. For example, moving 3
        // degrees in latitude and 2.5 in longitude gives 5.5, which is not under 5, so weather is
        // forced; 2 + 2 = 4 within the interval is not forced.
        if ((Math.abs(lastWeatherLatitude - curlatitude) + Math.abs(lastWeatherLongitude - curlongitude) < 5.0 && (now - lastWeatherTime < weatherInterval))) {
            force4Weather = false;
        } else {
            force4Weather = true;
        }

        // The fields are updated before requestWeatherInfo, because that method reads latitude and
        // longitude.
        latitude = curlatitude;
        longitude = curlongitude;

        // lastWeatherTime is advanced even if requestWeatherInfo skipped the request for lack of a
        // network service.
        if (prevLat > 360 || prevLng > 360 || force4Weather) {
            requestWeatherInfo(force4Weather);
            lastWeatherTime = now;
        }

        // 0.001 degrees is roughly 100 m of latitude. Smaller moves never trigger a save, however
        // much time passes.
        if (Math.abs(lastSavedLatitude - curlatitude) > 0.001 || Math.abs(lastSavedLongitude - curlongitude) > 0.001) {

            if (now - lastSaveTime > LOCATION_SAVE_INTERVAL) {

                // saveLocation also records lastSavedLatitude and lastSavedLongitude.
                saveLocation(curlatitude, curlongitude);

                lastSaveTime = now;
            }
        }

        if (Math.abs(lastUploadLatitude - curlatitude) > 0.001 || Math.abs(lastUploadLongitude - curlongitude) > 0.001) {

            if (now - lastUploadTime > UPLOAD_INTERVAL) {
                // Without an uploader, the upload time and coordinates stay unchanged, so the next
                // qualifying fix retries.
                if (trackUploader != null) {
                    trackUploader.uploadUserLocation(curlatitude, curlongitude, null);

                    lastUploadTime = now;
                    lastUploadLatitude = curlatitude;
                    lastUploadLongitude = curlongitude;
                }
            }
        }
   }

    /**
     * Coordinates are stored as floats, which loses precision beyond roughly six to seven
     * significant digits.
     */
    private void saveLocationToPrefs(double curlatitude, double curlongitude) {
        ///< save last location into SharePreference
        ClingSharedPreferenceUtil cspu = ClingSharedPreferenceUtil.getInstance();
        cspu.setLastUserLocation((float) curlatitude, (float) curlongitude);
    }

    private void saveLocationFromLocation(Location location) {
        if (location != null) {
            saveLocationToPrefs((float) location.getLatitude(), (float) location.getLongitude());
        }
    }

    /**
     * Implemented by map screens that need to know when a map has attached this service as its
     * location source.
     */
    public interface MapCallBack {
        public void onDeactivated();
        public void onActivated();
    }

    /**
     * onTrackPoint fires only for accepted, moving pace fixes and carries the per-segment sample.
     * onLocationUpdate fires for every fix.
     */
    public interface LocationCallBack {
        public void onProviderDisabled(String provider);
        public void onStatusChanged(String provider, int status, Bundle extras);
        public void onProviderEnabled(String provider);
        public void onTrackPoint(Location location,int locationSrc, LocationSample sample);
        public void onLocationUpdate(Location location,int locationSrc);
    }

    /**
     * Synchronous: it blocks the calling thread for a network lookup, and the result is also
     * stored as the last address.
     */
    private String getAddress(double latitude, double longitude) {
        String address;
        if (!ClingCommonUtil.isLocationSetupDone()) {
            ///< use amap regeocode
            address = amapRegeocodeSync(latitude, longitude);
        } else {
            address = androidRegeocodeSync(latitude, longitude);
        }
        return address;
    }

    /**
     * Uses the most recent fix, or the saved coordinates loaded in onStartCommand.
     */
    private String getCurrentAddress() {
        return getAddress(latitude, longitude);
    }

    /**
     * Requests weather info. Uses the cached forecast unless forced online or the cache is not current.
     *
     * @param forceOnline
     */
    private void requestWeatherInfo(boolean forceOnline) {

        LogUtil.enableTag(WeatherUtil.TAG);
        LogUtil.logInfo(WeatherUtil.TAG, "request weather Info entered.");

        if (latitude <= 180 && longitude <= 180 && networkService != null) {
            ClingSharedPreferenceUtil cspu = ClingSharedPreferenceUtil.getInstance();

            LogUtil.logInfo(WeatherUtil.TAG, "ClingLocationService cspu.isWeatherForecastAvailable() is " + cspu.isWeatherForecastCurrent());

            // A cached forecast is reused only when not forced and the preferences report it
            // current. It is applied to the loader, then pushed to the peripheral.
            if( forceOnline == false && cspu.isWeatherForecastCurrent() == true ) {
                WeatherLoader.applyForecastJson(cspu.getWeatherForecast());
                if (communicatorService != null) {
                    LogUtil.logInfo(WeatherUtil.TAG, "ClingLocationService setPeripheralWeatherInfo is in");
                    communicatorService.setPeripheralWeatherInfo(DeviceState.getInstance().scanResults);
                    communicatorService.sendWeatherDirectly();
                }
                WeatherUtil.getAqiInfo(networkService, communicatorService);
            } else {
                // The cache is cleared before the online fetch, so a stale forecast is not reused
                // if the fetch fails.
                cspu.removeWeatherForecast();
                WeatherUtil.getWeatherInfo(latitude, longitude, forceOnline, networkService, communicatorService);
                // The weather coordinates are recorded only on the online path; they anchor the
                // 5-degree move test in updateLocationState.
                lastWeatherLatitude = latitude;
                lastWeatherLongitude = longitude;
            }
        }
    }

    /**
     * With a null city nothing is saved, not even the province.
     */
    private void saveCity(String city, String province) {
        if (city != null) {
            ClingSharedPreferenceUtil cspu = ClingSharedPreferenceUtil.getInstance();
            cspu.setLastCityName(city);
            cspu.setLastProvinceName(province);
        }
    }

    /**
     * Starts a background lookup and records the coordinates as last saved at once, before the
     * lookup completes.
     */
    private void saveLocation(double latitude, double longitude) {
        LogUtil.logInfo(TAG, "save location: (%f, %f) (%s, %s)",
                latitude, longitude,
                DisplayUtils.formatCoordinate(latitude), DisplayUtils.formatCoordinate(longitude));
        if (!ClingCommonUtil.isLocationSetupDone()) {

            LogUtil.logInfo(TAG, "using amap regeocoder");
            ///< use amap regeocode
            amapRegeocodeInThread(latitude, longitude);
        } else {
            LogUtil.logInfo(TAG, "using android regeocoder");
            ///< use android regeocode
            startAndroidRegeocodeThread(latitude, longitude);
        }

        lastSavedLatitude = latitude;
        lastSavedLongitude = longitude;
    }

    /**
     * The query covers a 500 m radius and gives the coordinates in the AMap coordinate type.
     */
    private String amapRegeocodeSync(double latitude, double longitude) {
        LogUtil.logInfo(TAG, "startAmapReGeocode: entered. (%.6f, %.6f)", latitude, longitude);
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latitude, longitude), 500, "autonavi");
        LogUtil.logInfo(TAG, "startAmapReGeocode: RegeocodeQuery.");

        String address = amapRegeocode(query, latitude, longitude);
        if (address != null) {
            LogUtil.logInfo(TAG, "amap address is: %s", address);
        }

        // A null address leaves the previously saved address in place.
        saveAddress(address);

        return address;
    }

    /**
     * Runs the blocking AMap lookup on a new thread; the result reaches callers only through the
     * saved preferences.
     */
    private void amapRegeocodeInThread(double latitude, double longitude) {
        LogUtil.logInfo(TAG, "startAmapReGeocodeInThread: entered. (%.6f, %.6f)", latitude, longitude);
        Thread httpThread = new Thread(new Runnable() {
            @Override
            public void run() {
                amapRegeocodeSync(latitude, longitude);
            }
        });
        httpThread.start();
    }

    /**
     * Also saves the abbreviated address, through androidGeocode.
     */
    private String androidRegeocodeSync(double latitude, double longitude) {

        String address = androidGeocode(latitude, longitude);
        saveAddress(address);

        return address;
    }

    /**
     * Each call starts a new thread, with no de-duplication of concurrent lookups.
     */
    private void startAndroidRegeocodeThread(double latitude, double longitude) {
        Thread geocodeThread = new Thread(new Runnable() {

            @Override
            public void run() {
                androidRegeocodeSync(latitude, longitude);
            }
        });

        geocodeThread.start();
    }

    private void saveAddress(String address) {
        if (address != null) {
            ClingSharedPreferenceUtil.getInstance().setLastAddress(address);
        }
    }

    /**
     * Returns the AMap formatted address. Along the way it saves an abbreviated address, the city
     * and the province. It can also decide, once, whether the platform geocoder should be used,
     * and then returns that geocoder's address instead.
     */
    private String amapRegeocode(RegeocodeQuery query, double latitude, double longitude) {
        String address = null;
        if (query != null && geocodeSearch != null) {
            RegeocodeAddress result;
            try {

                result = geocodeSearch.getFromLocation(query);
                if (result != null) {
                    address = result.getFormatAddress();

                    // The short form is province, city, district, then one street-level name: the
                    // first road, otherwise the first crossroad, otherwise the township.
                    StringBuilder abbrevAddress = new StringBuilder();
                    DisplayUtils.appendAddressPart(result.getProvince(), abbrevAddress);
                    DisplayUtils.appendAddressPart(result.getCity(), abbrevAddress);
                    DisplayUtils.appendAddressPart(result.getDistrict(), abbrevAddress);
                    String shortName = "";
                    List<RegeocodeRoad> roadList = result.getRoads();
                    if (roadList != null && roadList.size() > 0) {
                        RegeocodeRoad road = roadList.get(0);
                        shortName = road.getName();
                    } else {
                        List<Crossroad> crossroadList = result.getCrossroads();
                        if (crossroadList != null && crossroadList.size() > 0) {
                            shortName = crossroadList.get(0).getName();
                        } else {
                            shortName = result.getTownship();
                        }
                    }
                    DisplayUtils.appendAddressPart(shortName, abbrevAddress);

                    ClingSharedPreferenceUtil.getInstance().setLastAbbrAddress(abbrevAddress.toString());

                    String cityName = result.getCity();
                    // Some regions have no city level, so the province stands in for the city.
                    if (cityName == null || cityName.length() < 1) {
                        cityName = result.getProvince();
                    }
                    saveCity(cityName, result.getProvince());

                    LogUtil.logInfo(TAG, "Address coding now...(%s)(%s),city(%s)", address, result.toString(), cityName);
                    LogUtil.logInfo(TAG, "Address coding now..., citycode:" + result.getCityCode() + ", neig:" + result.getNeighborhood() + ", town:" + result.getTownship() + ", city:" + result.getCity() + ", province:" + result.getProvince() + ", dist:" + result.getDistrict());

                    DeviceState deviceState = DeviceState.getInstance();
                    // Runs the geocoder choice only while autoSync is false. The first AMap fix
                    // sets that state in onLocationChanged, and this block sets autoSync to true
                    // so it runs once.
                    if (!deviceState.alarmSet || !deviceState.autoSync) {
                        deviceState.autoSync = true;
                        // The platform geocoder is the default. AMap is chosen only for a
                        // non-empty address outside Hong Kong, Macau and Taiwan; coordinates
                        // inside Taiwan keep the platform geocoder.
                        deviceState.useAndroidGeocoder = true;

                        if (DisplayUtils.isInTaiwan(latitude, longitude) == true) {
                            LogUtil.logInfo(TAG, "Address coding: Taiwan");
                            deviceState.useAndroidGeocoder = true;
                        } else if (DisplayUtils.containsChinese(address) || address != null && (address.length() >= 2)) {
                            if (!DisplayUtils.isHongKongAddress(address) && !DisplayUtils.isMacauAddress(address) && !DisplayUtils.isTaiwanAddress(address)) {
                                LogUtil.logInfo(TAG, "Address coding: China");
                                deviceState.useAndroidGeocoder = false; ///< can use Amap
                            }
                        }

                        if (deviceState.useAndroidGeocoder) {
                            // The returned address is replaced by the platform result, which may
                            // be null even when AMap had an address.
                            address = androidGeocode(latitude, longitude);
                        }
                    }
                }
            } catch (AMapException e) {
                e.printStackTrace();
            }
        }
        return address;
    }

    /**
     * Asks the platform Geocoder for at most one result. It returns the long formatted address and
     * saves the short one, or null when there is no result or an error.
     */
    private String androidGeocode(double latitude, double longitude) {
        String address = null;
        //Android native geocode service
        Geocoder geocoder = new Geocoder(this);
        List<Address> addressList = null;
        try {
            // This blocks on network I/O, which is why callers run it on their own threads.
            addressList = geocoder.getFromLocation(latitude, longitude, 1);
            if (addressList != null && addressList.size() > 0) {
                Address addr = addressList.get(0);

                address = DisplayUtils.formatAddress(addr, false);

                String abbrevAddress = DisplayUtils.formatAddress(addr, true);
                ClingSharedPreferenceUtil.getInstance().setLastAbbrAddress(abbrevAddress);

                LogUtil.logInfo(TAG, "address is: %s, whole(%s)", address, addr.toString());

            } else {
                LogUtil.logInfo(TAG, "address unknown");
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.logInfo(TAG, "address IOException");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logInfo(TAG, "address Exception");
        }

        return address;
    }

    /**
     * Handles three broadcasts: a map/source selection change re-applies the source, an SOS
     * message sends the current address to the server, and a pace-running message starts or
     * extends a GPS pace session.
     */
    protected final BroadcastReceiver locationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.tortavia.clingsdk.util.ClingConst.CLING_ACTION_MAP_SELECTION_CHANGED".equals(action)) {
                // true means the platform LocationManager, false means AMap, matching the log
                // text.
                boolean location_source = ClingCommonUtil.isLocationSetupDone();
                LogUtil.logInfo(TAG, "Location source changed, using %s location source", location_source ? "Android" : "Amap");
                switchLocationSource(location_source);
            } else if ("com.tortavia.cling.bleservice.ACTION_CLING_SOS_MESSAGE_RECEIVED".equals(action)) {
                // The work runs off the main thread because getCurrentAddress blocks on geocoding.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // The address is refreshed only if the preferences do not mark it dirty.
                        // getCurrentAddress saves its result, so the read below picks it up.
                        if (!ClingSharedPreferenceUtil.getInstance().isAddressDirty()) {
                            getCurrentAddress();
                        }

                        if (networkService != null) {
                            String address = ClingSharedPreferenceUtil.getInstance().getLastAddress();
                            long curTimeStamp = DateUtils.getNowSeconds();
                            // lastSosTime is static, so the 10-second throttle is shared by all
                            // instances. Two SOS broadcasts 4 s apart send only one message.
                            if (curTimeStamp - lastSosTime >= 10) {
                                networkService.sendSosMsg(address, "android sos", null);
                                lastSosTime = curTimeStamp;
                            }

                        }
                    }
                });
                t.start();

            } else if ("com.tortavia.cling.bleservice.ACTION_CLING_PACE_RUNNING_MESSAGE_RECEIVED".equals(action)) {
                // Each pace broadcast carries a bundle with the session id, the sport type and a
                // start/end flag.
                LogUtil.enableTag(TAG);
                Bundle bundle = intent.getBundleExtra("paceInfo");
                long localPaceId = bundle.getLong("paceId");
                // A different session id is treated as a new session: the running flag and the
                // GPS-status flag are cleared, so the start branch below runs.
                if (paceId != localPaceId) {
                    // new pace session
                    gpsStatusSent = false;
                    paceRunning = false;

                    ClingCommonUtil.requestLocationUpdate(ClingLocationService.this);
                }
                paceId = localPaceId;
                sportType = bundle.getInt("sportType");
                int flag = bundle.getInt("startendflag");
                LogUtil.logInfo(TAG, "got pace running msg. paceId(%d), sportType(%d), flag(%d)", paceId, sportType, flag);

                // The start branch requests GPS and resets all pace totals, then starts the timer
                // thread. Later broadcasts for the same session only refresh lastSignaledTime.
                if (!paceRunning) {
                    // The five listed device models always use the platform GPS provider; other
                    // devices follow the setup flag.
                    if (DisplayUtils.isHuaweiHonor6() || DisplayUtils.isHuaweiMate7() || DisplayUtils.isLenovo530() || DisplayUtils.isLenovo780() || DisplayUtils.isLenovo830()) {
                        ClingCommonUtil.requestGpsLocation(ClingLocationService.this, true);
                    } else {
                        ClingCommonUtil.requestGpsLocation(ClingLocationService.this, ClingCommonUtil.isLocationSetupDone());
                    }
                    // Clearing previousLocation makes the first accepted fix of the session add no
                    // distance.
                    previousLocation = null; ///< reset previous location

                    if (DisplayUtils.isHuaweiHonor6() || DisplayUtils.isHuaweiMate7() || DisplayUtils.isLenovo530() || DisplayUtils.isLenovo780() || DisplayUtils.isLenovo830()) {
                        ///< use the android gps provider on these devices
                        switchLocationSource(true);
                        requestLocationProvider(LocationManager.GPS_PROVIDER, 2000, true);
                    } else {
                        requestLocationProvider(LocationManager.GPS_PROVIDER, 2000);
                    }
                    lastSignaledTime = DateUtils.getNowSeconds();

                    LogUtil.logInfo(TAG, "mlLastSignaledTime is :" + lastSignaledTime);

                    // Session ids below this threshold cannot be start times, so the signal time
                    // in seconds is used instead.
                    if (paceId < 1388505600) // 2014-01-01 00:00 UTC
                    {
                        paceId = lastSignaledTime;
                    }
                    // trackDistance counts only moving segments; totalDistance counts every
                    // accepted segment.
                    trackDistance = 0.0f;
                    totalDistance = 0.0f;
                    trackCalories = 0.0f; ///< reset tracking calories
                    trackDurationMs = 0;
                    segmentStartTime = 0;
                    paceRunning = true;
                    gpsStatusSent = false;
                    if (recentLocations != null) {
                        recentLocations.clear();
                    }

                    // Called after paceRunning is set, because the method requires it. It only
                    // sends within 5 s of paceId.
                    sendGpsStatusIfReady();
                    // Loops until paceRunning goes false. For sport types 10 and 2 it sends live
                    // data (1 Hz GPS data on the listed device models, otherwise workout data
                    // every 5 s); for other types it only sleeps a minute. Each pass checks the
                    // 125 s timeout.
                    Runnable timer = new Runnable() {

                        @Override
                        public void run() {
                            while (paceRunning) {

                                LogUtil.logInfo(TAG, "check pace timer");

                                if (sportType == 10 || sportType == 2) {
                                    if (DisplayUtils.isHuaweiHonor6() || DisplayUtils.isHuaweiMate7() || DisplayUtils.isLenovo530() || DisplayUtils.isLenovo780() || DisplayUtils.isLenovo830()) {
                                        pause(1000);///< 1000ms, 1Hz
                                        // Only fixes more accurate than ACCURACY_THRESHOLD are
                                        // added and sent. The time is sent in whole seconds, and
                                        // the speed is the average over the last five.
                                        if (lastLocation != null && lastLocation.hasAccuracy() && lastLocation.getAccuracy() < ACCURACY_THRESHOLD) {
                                            if (communicatorService != null) {
                                                addLocationToHistory(lastLocation);
                                                communicatorService.sendGpsDataInfo(lastLocation.getTime() / 1000L, lastLocation.getLongitude(),lastLocation.getLatitude(), Math.abs(getAverageSpeed(recentLocations)));
                                            }
                                        }
                                    } else {
                                        ///< send speed info every 5 seconds
                                        pause(5000);///< 5000ms for other devices
                                        // Sent as speed in metres per hour and distance in whole
                                        // metres. For example, a paceSpeed of 2.5 m/s gives 9000
                                        // and 1234.7 m gives 1234.
                                        synchronized (paceSpeed) {
                                            int speed = (int) (paceSpeed * 3600.f);
                                            int distance = (int) trackDistance;
                                            if (communicatorService != null) {
                                                communicatorService.sendWorkoutMsg(distance, speed);
                                            }
                                        }
                                    }
                                } else {
                                    ///send every 1 minute
                                    pause(1000 * 60);
                                }


                                // The check runs after each sleep, so a session can outlive the
                                // 125 s limit by up to one sleep period, for example 60 s for
                                // other sport types.
                                if (DateUtils.getNowSeconds() - lastSignaledTime > 125) {
                                    LogUtil.logInfo(TAG, "stop pace running");
                                    paceRunning = false;
                                    // uploadTrack runs on this timer thread, after paceRunning is
                                    // cleared.
                                    uploadTrack();

                                    ClingCommonUtil.requestLocationUpdate(ClingLocationService.this);
                                }

                            }
                        }
                    };
                    Thread t = new Thread(timer);
                    t.start();
                } else {
                    // Each repeated message for the running session keeps it alive for another 125
                    // s.
                    lastSignaledTime = DateUtils.getNowSeconds();
                }

                // The listed device models end the session immediately on flag 1, without waiting
                // for the timeout; no upload is started on this path.
                if (DisplayUtils.isHuaweiHonor6() || DisplayUtils.isHuaweiMate7() || DisplayUtils.isLenovo530() || DisplayUtils.isLenovo780() || DisplayUtils.isLenovo830()) {
                    // using gps only for above devices
                    if (flag == 1) {
                        paceRunning = false;
                        ClingCommonUtil.requestLocationUpdate(ClingLocationService.this);
                    }
                }
            }
        }
    };

    /**
     * Averages speed over the stored fixes: the sum of point-to-point distances divided by the
     * span of whole-second timestamps. For example, three fixes at 0, 1 and 2 s with 2 m between
     * each give 4 m / 2 s = 2 m/s. It returns 0 for fewer than two distinct seconds.
     */
    private double getAverageSpeed(ArrayList recentLocations) {
        double speed = 0.0;
        if (recentLocations != null) {
            int numLocations = recentLocations.size();

            if (numLocations > 0) {

                double distance = 0;
                long minTimeStamp, maxTimeStamp;

                Location prevLocation = (Location) recentLocations.get(0);
                minTimeStamp = maxTimeStamp = prevLocation.getTime() / 1000;
                for (int i = 1; i < numLocations; i++) {
                    Location curLocation = (Location) recentLocations.get(i);

                    long curTimeStamp = curLocation.getTime() / 1000;

                    minTimeStamp = Math.min(minTimeStamp, curTimeStamp);
                    maxTimeStamp = Math.max(maxTimeStamp, curTimeStamp);
                    float dist = DisplayUtils.getDistance(prevLocation.getLatitude(), prevLocation.getLongitude(),
                            curLocation.getLatitude(), curLocation.getLongitude());
                    distance += dist;

                    LogUtil.logInfo(TAG, "getAverageSpeed dist=%.1f", distance);

                    // Distance is summed in list order, while the time span uses min and max, so
                    // out-of-order fixes still give a positive span.
                    prevLocation = curLocation;
                }

                if (maxTimeStamp > minTimeStamp) {
                    speed = distance / (maxTimeStamp - minTimeStamp);
                }

            }
        }
        LogUtil.logInfo(TAG, "getAverageSpeed speed=%.1f", speed);
        return speed;
    }

    /**
     * The timer adds lastLocation every second. If no new fix arrived, the same object would be
     * added twice, so a copy keeps each entry a distinct instance.
     */
    private void addLocationToHistory(Location location) {
        // make a copy to avoid overwrite
        if (recentLocations != null) {
            if (recentLocations.contains(location)) {
                location = new Location(location);
            }
        }

        addRecentLocation(location);
    }

    /**
     * Keeps a sliding window of five. Adding a sixth drops the oldest.
     */
    private void addRecentLocation(Location location) {
        if (recentLocations == null) {
            recentLocations = new ArrayList();
        }

        recentLocations.add(location);

        if (recentLocations.size() > 5) {
            recentLocations.remove(0);
        }
    }

    /**
     * The "connected" status is sent only if the session started no more than 5 s ago and the
     * communicator is present. Otherwise it is not sent for this session, since nothing else in
     * the code shown calls this method again.
     */
    private void sendGpsStatusIfReady() {
        if (paceRunning && !gpsStatusSent) {
            long currentTimestamp = DateUtils.getNowSeconds();
            if (currentTimestamp - paceId <= 5) {
                //send connected info
                if (communicatorService != null) {
                    communicatorService.sendWorkoutGpsStatus(0); //connected
                    gpsStatusSent = true;
                }
            }
        }
    }

    /**
     * Only one source stays active. Switching to the platform stops AMap and lazily starts the
     * LocationManager. Switching to AMap drops the LocationManager and lazily creates, configures
     * and starts the AMap client.
     */
    private void switchLocationSource(boolean enableAndroidLocations) {
        useAndroidLocation = enableAndroidLocations;
        if (enableAndroidLocations) {

            if (amapClient != null) {
                stopAmapLocation();
            }
            // An existing LocationManager is not re-requested, so later preference changes need
            // requestLocationProvider.
            if (locationManager == null) {
                LogUtil.logInfo(TAG, "start android location service");
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                try {

                    String gpsProvider;

                    // The GPS-preferred setting picks GPS, otherwise the network provider, at 1000
                    // ms with no minimum distance.
                    if (DisplayUtils.isGpsPreferred()) {
                        gpsProvider = LocationManager.GPS_PROVIDER;
                    } else {
                        gpsProvider = LocationManager.NETWORK_PROVIDER;
                    }
                    locationManager.requestLocationUpdates(gpsProvider, 1000, 0, this);

                    // The cached GPS fix is tried before the network fix; either may be null.
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (lastLocation == null) {
                        LogUtil.logInfo(TAG, "can't get gps location, try network now.");
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }

                } catch (SecurityException e) {
                    e.printStackTrace();
                }

            }
        } else {
            LogUtil.logInfo(TAG, "start amap location service");
            // Setting locationManager to null makes a later switch back create and register it
            // again.
            if (locationManager != null) {
                locationManager.removeUpdates(this);
                locationManager = null;
            }

            if (amapClient == null) {
                try {
                    // Consent is given again right before constructing the client.
                    AMapLocationClient.updatePrivacyShow(getApplicationContext(), true, true);
                    AMapLocationClient.updatePrivacyAgree(getApplicationContext(), true);
                    amapClient = new AMapLocationClient(getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The AMap option is only set up when the client is first created. Later mode and
                // interval changes go through requestLocationProvider.
                amapOption = new AMapLocationClientOption();
                amapOption.setLocationMode((DisplayUtils.isGpsPreferred() ?
                        AMapLocationClientOption.AMapLocationMode.Hight_Accuracy :
                        AMapLocationClientOption.AMapLocationMode.Battery_Saving));
                amapOption.setInterval(1000);
                amapClient.setLocationOption(amapOption);
                lastLocation = amapClient.getLastKnownLocation();
            }
            // startAmapLocation re-registers the listener and starts the client, even if it was
            // already running.
            startAmapLocation();
        }
    }

    /**
     * Static, so the SOS throttle is shared by all instances.
     */
    private static long lastSosTime;
    /**
     * These map-tracking totals grow only while mapViewTracking is on, and are cleared by
     * resetMapTrackParams.
     */
    private long mapTrackDuration;
    private float mapTrackDistance;
    private float mapTrackCalories;

    /**
     * interval is in milliseconds and distance in metres. Speed in m/s picks a factor from 1 to
     * 12, and the result is seconds times factor over 60. For example, 10000 ms and 15 m gives 10
     * s and 1.5 m/s, so factor 9 and 10 * 9 / 60 = 1.5.
     */
    private float calcCalories(long interval, float distance) {
        float PLP;
        if (interval > 0) {
            // This is integer division: intervals under 1000 ms become 0 seconds.
            interval /= 1000;
            float speed = distance / interval;
            if (speed < 0.1f)
                PLP = 1.f;
            else if (speed >= 0.1f && speed <= 1.1111112f)
                PLP = 4.f;
            else if (speed > 1.1111112f && speed <= 2.2222223f)
                PLP = 9.f;
            else if (speed > 2.2222223f && speed < 2.5f)
                PLP = 11.f;
            else
                PLP = 12.f;
            return interval * PLP / 60;
        } else
            return 0;
    }

    /**
     * Lists the three actions handled by locationReceiver; an action must be added here for its
     * branch to run.
     */
    private IntentFilter createIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.tortavia.clingsdk.util.ClingConst.CLING_ACTION_MAP_SELECTION_CHANGED");
        filter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_SOS_MESSAGE_RECEIVED");
        filter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_PACE_RUNNING_MESSAGE_RECEIVED");
        return filter;
    }

    /**
     * Whether the user is moving: reported gps speed, or else the distance over the elapsed time, above 0.6 m/s.
     */
    private boolean isMoving(Location location, long startMillis, long endMillis, float distance) {
        // A GPS-reported speed above 0.6 m/s counts as moving, whatever the distance.
        if (location != null && location.hasSpeed() && location.getSpeed() > 0.6f) {
            return true;
        }
        long interval = endMillis - startMillis;
        // Otherwise the average speed is the distance over the elapsed milliseconds. For example,
        // 3 m over 4000 ms gives 0.75 m/s, which counts as moving.
        return (interval > 0 && distance * 1000 / interval > 0.6f);
    }

    /**
     * Runs for each fix while a pace session or map tracking is active. A fix is accepted only
     * with accuracy strictly between 0 and 20 m. Each accepted fix after the first adds a segment:
     * distance, speed, moving test, totals and a database point. Rejected fixes do not replace
     * previousLocation.
     */
    private void onPaceLocation(Location location, int locationSource) {


        LogUtil.enableTag(TAG);
        if (location.hasAccuracy() && (location.getAccuracy() < ACCURACY_THRESHOLD) && (location.getAccuracy() > 0.0)) {
            double currentLat = location.getLatitude();
            double currentLon = location.getLongitude();
            // These four fields track the bounding box of accepted fixes.
            if (location.getLatitude() < minLatitude) {
                minLatitude = currentLat;
            }

            if (currentLat > maxLatitude) {
                maxLatitude = currentLat;
            }

            if (currentLon < minLongitude) {
                minLongitude = currentLon;
            }

            if (currentLon > maxLongitude) {
                maxLongitude = currentLon;
            }


            if (previousLocation != null) { ///< filter out the first position
                float fDistance = DisplayUtils.getDistance(previousLocation.getLatitude(), previousLocation.getLongitude(),
                        currentLat, currentLon);

                LogUtil.logInfo(TAG, "pace fDistance is " + fDistance);

                synchronized (paceSpeed) {
                    // Location times are in milliseconds. For example, 10 m over 4000 ms gives a
                    // paceSpeed of 2.5 m/s. A non-positive difference keeps the previous speed.
                    long timeDiff = location.getTime() - previousLocation.getTime();
                        if( timeDiff > 0 )
                            paceSpeed = 1000.0f * fDistance / timeDiff;

                    float speed = location.getSpeed();

                    LogUtil.logDebug(TAG, "speed: (gps(%b):%.1f, calc:%.1f), time diff: %d(%d, %d), distance(%.1f)",
                            location.hasSpeed(),
                            speed,
                            paceSpeed,
                            timeDiff,
                            location.getTime(),
                            previousLocation.getTime(),
                            fDistance);
                    nowMillis = DateUtils.getNowMillis();

                    // The first segment of a session is measured from the session start, paceId
                    // converted to milliseconds.
                    if (segmentStartTime <= 0)
                        segmentStartTime = paceId * 1000;

                    totalDistance += fDistance;
                    // Duration, calories and the map totals grow only for moving segments.
                    // Distance from still segments goes only into totalDistance.
                    if (isMoving(location, segmentStartTime, nowMillis, fDistance)) {
                        trackDistance += fDistance;


                        // segmentStartTime is in milliseconds, so a 0 or unset start fails this
                        // test and no duration or calories are added.
                        if (segmentStartTime > 1388505600) // 2014-01-01 00:00 UTC, in seconds
                        {
                            trackDurationMs += nowMillis - segmentStartTime;
                            float calories = calcCalories(nowMillis - segmentStartTime, fDistance);
                            trackCalories += calories;

                            LogUtil.logInfo(TAG, "track: cal = " + calories);

                            if (mapViewTracking) {
                                mapTrackDuration += nowMillis - segmentStartTime;
                                mapTrackDistance += fDistance;
                                mapTrackCalories += calories;

                            }
                        }

                        if (locationCallBack != null ) {
                            long time = nowMillis - segmentStartTime;
                            if( segmentStartTime < 1388505600) time = 0;
                            LocationSample sample = new LocationSample();
                            sample.location = location;
                            sample.distance = fDistance;
                            sample.duration = time;
                            // Time is in milliseconds, so distance * 3600 / ms gives km/h, and ms
                            // per metre equals seconds per km. For example, 10 m in 4000 ms gives
                            // 9 km/h and a pace of 400.
                            if (time > 0) sample.speed = fDistance * 3600.0f / time;
                            if (fDistance > 0.0f)
                                sample.pace = (long) (time / fDistance);
                            else
                                sample.pace = 3600l * 20l; // max 20 hours
                            locationCallBack.onTrackPoint(location, locationSource, sample);
                        }
                    }

                    // The next segment starts now, whether or not this segment counted as moving.
                    segmentStartTime = nowMillis;

                    TrackRecord record = new TrackRecord();
                    record.lat = currentLat;
                    record.lng = currentLon;
                    record.timeStamp = location.getTime(); //utc millis since 1970.1.1
                    record.distance = fDistance;
                    record.visible = true;
                    record.source = locationSource;

                    LogUtil.logInfo(TAG, "try to save gps data: pace running: " + paceRunning + ", paceId: " + paceId
                            + ", map tracking: " + mapTrackingStarted + ", map id: " + mapTrackingLocalId);

                    DatabaseHelper dbHelper = DatabaseHelper.getInstance();
                    // The pace session writes its own points only on devices outside the listed
                    // models and with a session id. After each point, the full sport record is
                    // saved again with the running totals.
                    if (paceRunning && !(DisplayUtils.isHuaweiHonor6() || DisplayUtils.isHuaweiMate7() || DisplayUtils.isLenovo530() || DisplayUtils.isLenovo780() || DisplayUtils.isLenovo830()) && paceId > 0) {
                        dbHelper.saveGpsPoint(-1, paceId, record);
                        // Sport type 10 maps to trail type 1001, running to 1000, anything else to
                        // 2000.
                        int type = sportType == 10 ? 1001 : DisplayUtils.isRunningType() ? 1000 : 2000/*unknown type*/;
                        saveTrackRecord(type, paceId, trackDurationMs, trackDistance, trackCalories);
                    }

                    // Map tracking keeps its own id and totals. The timestamp is shifted by 1001
                    // ms so it does not collide with the same fix stored for the pace session.
                    if (mapTrackingStarted && mapTrackingLocalId > 0 && mapTrackingLocalId != paceId) {
                        record.visible = mapViewTracking;
                        record.timeStamp += 1001;
                        dbHelper.saveGpsPoint(-1, mapTrackingLocalId, record);
                        if (mapTrackingStarted) {
                            saveTrackRecord(mapTrackType, mapTrackingLocalId, mapTrackDuration, mapTrackDistance, mapTrackCalories);
                        }
                    }
                }
            }

            // This is set only for accepted fixes, so the next segment starts from the last good
            // fix.
            previousLocation = location;
        }
    }

    /**
     * Session totals in ms, metres and calories; reset at each pace start and sent with the trail
     * upload.
     */
    private long trackDurationMs;
    private float trackDistance;
    private float trackCalories;
    private float totalDistance;
    /**
     * Start of the current segment in epoch milliseconds; 0 means "not started", so the next
     * accepted fix seeds it from paceId.
     */
    private long segmentStartTime = 0;
    private long nowMillis = 0;


    /**
     * Uploads the points stored under paceId if there are at least two and some moving distance.
     * The server reply is handled by responseListener, which chains the trail upload.
     */
    private void uploadTrack() {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();

        ArrayList locationList = dbHelper.getGpsPoints(paceId);

        LogUtil.logInfo(TAG, "upload track: size=%d, dist=%.2f, localid=%d", locationList.size(), trackDistance, paceId);
        if (locationList.size() > 1 && trackDistance > 0) {

            ArrayList gpsDataDaoList = new ArrayList();
            int total, uploading;
            // loadAllTrailRecords fills gpsDataDaoList and returns the total list; both sizes are
            // only logged.
            total = TrailRecordDao.loadAllTrailRecords(gpsDataDaoList).size();
            uploading = gpsDataDaoList.size();
            LogUtil.logInfo(TAG, "location: total:%d,Upload:%d", total, uploading);


            if (trackUploader != null && locationList.size() > 0) {
                MemberProfile myProfile = DeviceState.getInstance().getSharedHelper();
                // trackSaveTime comes from the last saveTrackRecord; it stays 0 if no record was
                // ever saved.
                trackUploader.uploadGpsInfo(myProfile.status, paceId, trackSaveTime, locationList, responseListener);
            }
        }
    }

    private long trackSaveTime = 0;

    /**
     * Synchronized because it is called for both the pace and the map records. Nothing is stored
     * for 10 m or less; larger totals overwrite the record under the same start time on each call.
     */
    private synchronized void saveTrackRecord(int type, long time, long duration, float distance, float calories) {
        LogUtil.enableTag(TAG);
        LogUtil.logInfo(TAG, "track record: saving cal = " + calories + ", type = " + type + ", starttime = " + time);
        if (distance > 10.0) {
            trackSaveTime = DateUtils.getNowSeconds();

            SportRecord record = new SportRecord();
            // The start time in seconds, cast to int, doubles as the local GPS id.
            record.gpsId = (int) time;
            record.startTime = time;
            record.endTime = trackSaveTime;
            record.totalCalories = calories;
            record.totalDistance = distance;
            record.trailType = type;
            record.runDistance = (int) distance;
            record.runTime = duration / 1000;
            // pace here is milliseconds per metre. For example, 600000 ms over 1500 m gives 400.
            if (distance > 0) //avoid divide by zero
                record.pace = duration / distance;
            else
                record.pace = 0;

            // The first scanned weather entry, if any, is copied into the record.
            if( DeviceState.getInstance().scanResults != null && DeviceState.getInstance().scanResults.size() > 0 ) {
                PERIPHERAL_WEATHER_DATA out = (PERIPHERAL_WEATHER_DATA) DeviceState.getInstance().scanResults.get(0);
                record.applyWeather(out);
            }

            TrailRecordDao.saveTrailRecord(record, true);
        }
    }

    /**
     * Drives the two-step upload. A GPS-set reply for the current session yields a server trail
     * id, which is linked locally and followed by the trail summary upload. The add-trail reply
     * removes the local record and ends the session ids.
     */
    private ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onResponse(ServerRequest serverRequest, String s) {

        }

        @Override
        public boolean onResponse(ServerRequest serverRequest, HashMap map) {

            // Requests are told apart by their URL prefix on the server base URL.
            if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/set?access_token")) {

                if (map != null) {

                    if (serverRequest.params != null) {
                        // The request tag carries the session id; replies for an older session are
                        // ignored.
                        Long tag = (Long) DisplayUtils.castValue(serverRequest.tag);
                        // This compares a Long with a long, which unboxes the tag, so a null tag
                        // would throw here.
                        if (tag == paceId) {
                            LogUtil.logInfo(TAG, "data/gps/set map is " + map.toString());
                            Map data = (Map) map.get("data");

                            if (data != null) {

                                // Only a positive id is accepted as a server trail id.
                                int trailId = DisplayUtils.getIntValue(data, "id");
                                if (trailId > 0) {
                                    // Local GPS points and the trail record are re-keyed from the
                                    // session id to the server id before the summary is sent.
                                    DatabaseHelper.getInstance().updateGpsId(trailId, paceId);
                                    TrailRecordDao.hasTrailRecord(trailId, paceId);

                                    int type = sportType == 10 ? 1001 : DisplayUtils.isRunningType() ? 1000 : 2000/*unknown type*/;

                                    //pass weather info:
                                    int weather = 0, temp_low = -99, temp_high = -99;
                                    if( DeviceState.getInstance().scanResults != null && DeviceState.getInstance().scanResults.size() > 0 ) {
                                        PERIPHERAL_WEATHER_DATA out = (PERIPHERAL_WEATHER_DATA) DeviceState.getInstance().scanResults.get(0);
                                        temp_low = out.temperature_low;
                                        temp_high = out.temperature_high;
                                        weather = out.type;
                                    }

                                    // trackDistance is passed for both distance arguments of
                                    // uploadTrail.
                                    trackUploader.uploadTrail(paceId, trackSaveTime, trailId, type, trackDistance, trackDistance, trackDurationMs, trackCalories, weather, temp_low, temp_high, responseListener);
                                }
                            }
                        }
                    }
                }

            } else if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/addtrail?access_token")) {
                LogUtil.logInfo(TAG, "data/addtrail map is " + map.toString());
                // After the trail is stored on the server, the local record is removed. Clearing
                // paceId and segmentStartTime keeps later replies from matching this session.
                TrailRecordDao.removeTrailRecord(paceId);
                paceId = 0;
                segmentStartTime = 0;
            }
            return true;
        }

        @Override
        public boolean onSimpleResponse(ServerRequest serverRequest, HttpResponse httpResponse) {
            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest serverRequest, Object o) {

        }

        @Override
        public void onNetworkFailed(ServerRequest serverRequest, Object o) {
            // A network failure on any of these three endpoints abandons the session ids, so later
            // replies no longer match. The local database entries are left in place.
            if(serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/makesport?access_token") ||
                    serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/set?access_token") ||
                    serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/addtrail?access_token") ) {

                paceId = 0;
                segmentStartTime = 0;

            }
        }
    };

    /**
     * The box starts inverted against expected coordinates, so the first accepted fix sets the
     * minima and maxima.
     */
    private double minLatitude = 180.0;
    private double maxLatitude = 0.0;
    private double minLongitude = 180.0;
    private double maxLongitude = 0.0;
    /**
     * Last fix accepted by onPaceLocation; null at session start, so the first accepted fix only
     * seeds it.
     */
    private Location previousLocation = null;

}

/*
 * Shows a map with a detail list below it for one of several page kinds chosen by the "maptype"
 * intent extra: a day's connection log (0), a recorded sport track (1), a live-track page (2), or
 * the sightings of a lost device (3). onCreate reads the extras, sets up views and fills the list
 * through updateContent. startLocationUpdates later draws markers and lines and, for tracks,
 * builds roughly one-kilometer splits that drive the statistics, markers and rows. If the database
 * holds too few GPS points, a server request fetches them, saves them and redraws. Each map call
 * picks Google Maps or AMap through ClingCommonUtil.checkLocationModule().
 */
package com.tortavia.cling.map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.util.DeviceState;
import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.google.android.gms.maps.GoogleMap;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.tortavia.cling.baseview.ListViewEmbedScrollView;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.RelativeLayoutForMapInScroll;
import com.tortavia.cling.util.baseactivity.ClingMapBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.social.FoundDevicesTable;

import app.util2.ClingCommonUtil;
import app.util2.ImageCache;
import app.util2.TimeFormat;

import app.model2.AddressModel;
import app.model2.LostItem;
import app.model2.SportRecord;
import app.model2.TrackRecord;

import app.net.ResponseListener;
import app.net.ServerRequest;


import cling.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

// Referenced classes of package com.tortavia.cling.map:
//            MapStatisticsView

public class MapDetailListActivity extends ClingMapBaseActivity {

    public static final int MAP_DETAIL_PAGE_TYPE_CONNECTION = 0;
    public static final int MAP_DETAIL_PAGE_TYPE_TRACK = 1;
    public static final int MAP_DETAIL_PAGE_TYPE_REALTIME_TRACK = 2;
    public static final int MAP_DETAIL_PAGE_TYPE_SEARCHING_DEVICE_TRACK = 3;
    /**
     * Holds one of the MAP_DETAIL_PAGE_TYPE values. A "maptype" extra outside 0 to 3 is ignored,
     * so the page falls back to the connection page.
     */
    private int pageType = 0;
    /**
     * Toggled by the follow button and passed with the zoom to updateMarkersByZoom from the button
     * and from both camera listeners.
     */
    private boolean followUser = true;
    /**
     * Query key for records and GPS points. On pages 0 and 3 it is the start of a day; on the
     * other pages it is the raw "daytime" extra.
     */
    private long dayTime = 0L;
    /**
     * Rebuilt by handleLostItemData from server responses and then written to FoundDevicesTable.
     */
    private ArrayList lostItems;
    /**
     * Set by updateHeaderText on page 3 to the first stored sighting, or null when none is stored.
     */
    private LostItem lostItem;
    private ListViewEmbedScrollView detailListView = null;
    private  final int typeConnection = 0;
    private final int typeTrack = 1;
    private final int typeRealtimeTrack = 2;
    /**
     * Each id pairs by index with connectionKeys, so ConnectionAdapter binds the value under key i
     * to view i.
     */
    private int connectionViewIds[] = {
            2131305373, 2131305372, 2131305374, 2131305371
    };
    private String connectionKeys[] = {
            "timehm", "connectIcon", "connectionDuration", "address"
    };
    /**
     * Each id pairs by index with trackKeys for TrackAdapter; TrackAdapter's getView then
     * overwrites three of these views with formatted text.
     */
    private int trackViewIds[] = {
            2131305382, 2131305384, 2131305385, 2131305383
    };
    private String trackKeys[] = {
            "distance", "duration", "pace", "delta"
    };
    /**
     * Stored in list row maps but bound to no view. onItemClicked reads them to move the camera,
     * and rows without them ignore clicks.
     */
    private String latLngKeys[] = {
            "lat", "lng"
    };
    /**
     * Created once, when the first non-empty itemList exists; later refreshes only notify it.
     */
    private ConnectionAdapter connectionAdapter = null;
    private TrackAdapter trackAdapter = null;
    /**
     * One list shared by every item builder and by whichever adapter is set. Builders clear and
     * refill it in place, so the adapter, which was built with this list, sees new rows after
     * notifyDataSetChanged.
     */
    private ArrayList itemList = null;
    /**
     * Raw value of the "daytime" extra, kept even when dayTime is rounded to a day. Page 3 uses it
     * as the lost id for FoundDevicesTable lookups.
     */
    private long recordDayTime = 0L;

    /**
     * The listener fields are assigned here rather than where they are declared. Instance
     * initializers run before this body, so the arrays and defaults above are already set.
     */
    public MapDetailListActivity() {
        // Google Maps camera listener. It is registered only on page 1, in startLocationUpdates,
        // and refreshes markers for the new zoom and the current follow state.
        cameraListener = new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition cameraposition) {
                float zoom = cameraposition.zoom;
                updateMarkersByZoom(followUser, zoom);
            }
        };
        // Same work as the Google listener, for the AMap module; AMap also requires the finish
        // callback, which does nothing here.
        amapCameraListener = new AMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(com.amap.api.maps.model.CameraPosition cameraposition) {
                float zoom = cameraposition.zoom;
                updateMarkersByZoom(followUser, zoom);
            }

            @Override
            public void onCameraChangeFinish(com.amap.api.maps.model.CameraPosition cameraposition) {
            }
        };
        // Both places that rebuild the track, startup and the GPS download response, synchronize
        // on this string so one rebuild cannot interleave with the other.
        adapterLock = "adapter_lock";
        minZoom = 14;
        maxZoom = 16;
        // Sends each server response to its handler by matching URL prefixes under
        // ClingNetWorkService.mServerBaseUrl.
        networkListener = new ResponseListener() {

            @Override
            public void onFileDownloadResponse(ServerRequest serverrequest, Object obj) {
            }

            @Override
            public void onNetworkFailed(ServerRequest serverrequest, Object obj) {
                // Failures on the GPS upload or makesport requests close the page after the error
                // is shown; failures on any other request only show the error.
                showErrorMessage(obj);
                if(serverrequest.url.startsWith((new StringBuilder()).append(ClingNetWorkService.mServerBaseUrl).append("data/gps/set?access_token").toString()) || serverrequest.url.startsWith((new StringBuilder()).append(ClingNetWorkService.mServerBaseUrl).append("data/makesport?access_token").toString()))
                    cancelAndExit();
            }

            @Override
            public boolean onSimpleResponse(ServerRequest serverrequest, HttpResponse httpresponse) {
                return false;
            }

            @Override
            public void onResponse(ServerRequest serverrequest, String s) {
            }

            @Override
            public boolean onResponse(ServerRequest serverrequest, HashMap hashmap) {
                // The URL checks are tested in order. The last branch matches any URL under the
                // base URL, so every more specific path has to be tested before it.
                if(serverrequest.url.startsWith((new StringBuilder()).append(ClingNetWorkService.mServerBaseUrl).append("data/gps/set?access_token").toString())) {
                    dbgToast("data/gps/set is in");
                } else
                if(!serverrequest.url.startsWith((new StringBuilder()).append(ClingNetWorkService.mServerBaseUrl).append("data/makesport?access_token").toString())) {
                    if(serverrequest.url.startsWith((new StringBuilder()).append(ClingNetWorkService.mServerBaseUrl).append("data/trail?access_token").toString())) {
                        if(hashmap != null && hashmap.get("status_code").equals("200"))
                            DisplayUtils.getMap(hashmap, "data");
                    } else
                    if(serverrequest.url.startsWith((new StringBuilder()).append(ClingNetWorkService.mServerBaseUrl).append("data/gps/get?access_token").toString())) {
                        // Runs only when the response map exists and its "status_code" equals
                        // "200".
                        if(hashmap != null && hashmap.get("status_code").equals("200")) {
                            LogUtil.logInfo(logTag, (new StringBuilder()).append("mapgps is ").append(hashmap.toString()).toString());
                            // Reads the "gps" list inside "data"; a missing or empty list ends
                            // handling with nothing saved or redrawn.
                            ArrayList arraylist = DisplayUtils.getList(DisplayUtils.getMap(hashmap, "data"), "gps");
                            if(arraylist != null && arraylist.size() > 0) {
                                LogUtil.logInfo(logTag, (new StringBuilder()).append("arrGPS.size() is ").append(arraylist.size()).toString());
                                // Each downloaded point is saved under the cached session's gpsId
                                // and its startTime cast to int. Saving happens in the loop's
                                // update step, after each TrackRecord is built.
                                SportRecord sportrecord = ImageCache.getInstance().sportRecord;
                                int gpsId = sportrecord.gpsId;
                                long startTime = sportrecord.startTime;
                                ArrayList trackPoints = new ArrayList();
                                DatabaseHelper databasehelper = DatabaseHelper.getInstance();
                                Map gpsMap;
                                TrackRecord trackrecord;
                                for(Iterator iterator = arraylist.iterator(); iterator.hasNext(); databasehelper.saveGpsPoint(gpsId, (int) startTime, trackrecord)) {
                                    gpsMap = (Map) iterator.next();
                                    trackrecord = new TrackRecord(gpsMap);
                                    trackPoints.add(trackrecord);
                                }

                                // The reload reads the points back from the database by dayTime,
                                // so the points saved above show up on the map and in the list. It
                                // runs on the UI thread because it touches views.
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        synchronized(adapterLock) {
                                            reloadTrackData();
                                            refreshTrackAdapter();
                                        }
                                    }
                                });
                            }
                        }
                    } else
                    if(serverrequest.url.startsWith((new StringBuilder()).append("").append(ClingNetWorkService.mServerBaseUrl).toString())) {
                        LogUtil.logInfo(logTag, (new StringBuilder()).append("data/makesport map is ").append(hashmap.toString()).toString());
                        handleLostItemData(hashmap);
                    }
                }
                // Returns true for every map response, whether a branch handled it or not.
                return true;
            }
        };
    }

    /**
     * Draws one marker per entry. The first and last entries get the start and end styles; every
     * other entry gets the middle style.
     */
    private void drawTrackMarkers(ArrayList arraylist) {
        if(arraylist != null && arraylist.size() > 0) {
            float totalDistance = 0.0F;
            for(int i = 0; i < arraylist.size(); i++) {
                AddressModel addressmodel = (AddressModel)arraylist.get(i);
                // 0 = first point, 2 = last point, 1 = any point in between
                int position = i == 0 ? 0 : i == arraylist.size() - 1 ? 2 : 1;
                int index;
                // On the track page the label is the cumulative distance rounded to whole
                // thousands. For example, cumulative 1400 gives (500 + 1400) / 1000 = 1, and 1600
                // gives 2. Other pages number markers by position.
                if(pageType == 1) {
                    totalDistance += addressmodel.distance;
                    index = (int)((500.0F + totalDistance) / 1000.0F);
                } else {
                    index = i;
                }
                addMarker(addressmodel, index, position);
            }
        }
    }

    /**
     * Builds a marker view from a layout, labels it and adds it to the active map on the UI
     * thread. A null point adds nothing.
     */
    private void addMarker(final AddressModel point, int index, int position) {
        if(point == null)
            return;
        final View markerView = getLayoutInflater().inflate(2131493404, null);
        TextView textview = (TextView)markerView.findViewById(2131302524);
        // Track labels are already whole kilometers, so they are shown as is; other pages label
        // index 0 as 1, index 1 as 2, and so on.
        int number = pageType != 1 ? index + 1 : index;
        textview.setText(String.format(Locale.US, "%d", Integer.valueOf(number)));
        // Chosen by the location module check; googleMap or aMap is passed on untyped to
        // addViewMarker.
        final Object map = ClingCommonUtil.checkLocationModule() ? googleMap : aMap;
        ImageView imageview = (ImageView)markerView.findViewById(2131298362);
        // Start and end markers show an icon image, and on the track page their number is hidden.
        // Middle markers hide the image and clear the label margins.
        if(position == 0) {
            if(pageType == 1)
                textview.setVisibility(8);
            imageview.setImageResource(2131230987);
            imageview.setVisibility(0);
        } else if(position != 2) {
            imageview.setVisibility(8);
            ViewGroup.MarginLayoutParams layoutParams = (LinearLayout.LayoutParams)textview.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            textview.setLayoutParams(layoutParams);
        } else {
            if(pageType == 1)
                textview.setVisibility(8);
            imageview.setImageResource(2131230986);
            imageview.setVisibility(0);
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                double latitude;
                // The latitude is lowered slightly before placing the view: by 5e-06 on Google
                // Maps and by 5e-05 on AMap.
                if(ClingCommonUtil.checkLocationModule())
                    latitude = point.lat - 5e-06;
                else
                    latitude = point.lat - 5e-05;
                Object marker = addViewMarker(map, markerView, latitude, point.lng);
                // An AMap marker keeps its AddressModel as the attached object.
                if(marker instanceof Marker) {
                    ((Marker)marker).setObject(point);
                } else if(marker instanceof com.google.android.gms.maps.model.Marker) {
                    com.google.android.gms.maps.model.Marker handle = (com.google.android.gms.maps.model.Marker)marker;
                }
            }
        });
    }

    /**
     * Adds a header view inflated from the same layout resource as the track rows, with one text
     * view recolored. Because the header takes list position 0, the item-click handler shifts
     * positions on the track page.
     */
    private void addStatisticsHeader() {
        if(detailListView == null)
            return;
        View view = getLayoutInflater().inflate(2131493409, null);
        TextView textview = (TextView)view.findViewById(2131305384);
        if(textview != null)
            textview.setTextColor(getResources().getColor(2131099856));
        detailListView.addHeaderView(view);
    }

    // Groups the track points into segments of about one kilometer each
    private ArrayList buildKilometerSplits(ArrayList arraylist) {
        ArrayList splits = null;
        if(arraylist != null && arraylist.size() > 0) {
            boolean startSplit = true;
            float runningDistance = 0.0F;
            float splitStartDistance = 0.0F;
            long basePace = -1L;
            AddressModel split = null;
            for(int i = 0; i < arraylist.size(); i++) {
                AddressModel point = (AddressModel)arraylist.get(i);
                // A new split starts at the point after a closed split and takes that point's
                // timestamp as its start.
                if(startSplit) {
                    split = new AddressModel();
                    split.timeStamp = point.timeStamp;
                    split.duration = point.duration;
                    split.distance = 0.0F;
                    split.pace = 0L;
                    split.deltaPace = 0L;
                    startSplit = false;
                }
                float stepDistance = point.distance;
                // A single step over 900 replaces the running total instead of adding to it.
                if((double)stepDistance > 900D)
                    runningDistance = stepDistance;
                else
                    runningDistance += stepDistance;
                int splitCount;
                if(splits == null)
                    splitCount = 0;
                else
                    splitCount = splits.size();
                if(runningDistance >= (float)(splitCount * 1000) || i >= arraylist.size() - 1) {
                    // Duration runs from the split's first point to the point that closes it. Pace
                    // is duration per 1000 of distance: duration 330 over distance 1100 gives 300.
                    // A zero-distance split keeps pace 0.
                    split.duration = point.timeStamp - split.timeStamp;
                    split.distance = runningDistance - splitStartDistance;
                    split.lat = point.lat;
                    split.lng = point.lng;
                    if(split.distance > 0.0F)
                        split.pace = (long)((split.duration * 1000L) / split.distance);
                    // basePace stays 0 while split paces are 0, so it becomes the pace of the
                    // first split with a positive pace; deltaPace is each split's pace minus that
                    // base.
                    if(basePace <= 0L)
                        basePace = split.pace;
                    split.deltaPace = split.pace - basePace;
                    if(splits == null)
                        splits = new ArrayList();
                    splits.add(split);
                    splitStartDistance = runningDistance;
                    startSplit = true;
                }
            }

        }
        return splits;
    }

    private AddressModel findExtremePace(ArrayList arraylist, boolean largest) {
        AddressModel result = null;
        if(arraylist != null && arraylist.size() > 0) {
            long bestPace;
            if(!largest)
                bestPace = Long.MAX_VALUE;
            else
                bestPace = 1L;
            for(Iterator iterator = arraylist.iterator(); iterator.hasNext();) {
                AddressModel addressmodel = (AddressModel)iterator.next();
                if(addressmodel.distance > 500F) {
                    long pace = addressmodel.pace;
                    // With largest true this picks the largest positive pace above 1; with false, the
                    // smallest positive pace. Only splits longer than 500 count, and null comes
                    // back when none qualify.
                    if(pace > 0L && (largest ? pace > bestPace : pace < bestPace)) {
                        result = addressmodel;
                        bestPace = pace;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Loads the GPS points stored under dayTime and fills in each point's duration, distance and
     * pace before returning the list.
     */
    private ArrayList loadTrackFromDb() {
        DatabaseHelper databasehelper = DatabaseHelper.getInstance();
        ArrayList arraylist = (ArrayList)DisplayUtils.cast(databasehelper.queryGpsPoints(databasehelper.getReadableDatabase(), dayTime));
        computeSpeeds(arraylist);
        return arraylist;
    }

    /**
     * Returns an array of the active module's LatLng type, one entry per point in order, or null
     * for a null or empty list. The array is allocated on the first pass, sized to the whole list.
     */
    private Object[] toLatLngArray(ArrayList arraylist) {
        Object aobj[] = null;
        if(arraylist != null && arraylist.size() > 0) {
            for(int i = 0; i < arraylist.size(); i++) {
                AddressModel addressmodel = (AddressModel)arraylist.get(i);
                if(ClingCommonUtil.checkLocationModule()) {
                    if(aobj == null)
                        aobj = new LatLng[arraylist.size()];
                    ((LatLng[])aobj)[i] = new LatLng(addressmodel.lat, addressmodel.lng);
                } else {
                    if(aobj == null)
                        aobj = new com.amap.api.maps.model.LatLng[arraylist.size()];
                    ((com.amap.api.maps.model.LatLng[])aobj)[i] = new com.amap.api.maps.model.LatLng(addressmodel.lat, addressmodel.lng);
                }
            }

        }
        return aobj;
    }

    /**
     * Turns the "data" section of a server response into LostItem objects and saves them to
     * FoundDevicesTable. A null response or a missing "data" map returns before lostItems is
     * touched.
     */
    private void handleLostItemData(Map hashmap) {
        if(hashmap == null)
            return;
        Map data = DisplayUtils.getMap(hashmap, "data");
        if(data == null)
            return;
        DisplayUtils.getInteger(data, "").intValue();
        if(lostItems != null)
            lostItems.clear();
        ArrayList arraylist = DisplayUtils.getList(data, "");
        if(arraylist != null && arraylist.size() > 0) {
            Map itemMap;
            LostItem sighting;
            // lostItems is created lazily before the first add. It is cleared whenever a
            // response arrives, even when the new list is empty, and nothing is saved in that
            // case.
            for(Iterator iterator = arraylist.iterator(); iterator.hasNext(); lostItems.add(sighting))
            {
                itemMap = (Map)iterator.next();
                sighting = new LostItem(itemMap);
                if(lostItems == null)
                    lostItems = new ArrayList();
            }

            FoundDevicesTable.getInstance().saveAll(lostItems);
        }
    }

    /**
     * Sets the connection adapter the first time rows exist. After that it only notifies the
     * adapter, which still holds the refilled itemList. With no adapter and no rows, nothing
     * happens.
     */
    private void refreshConnectionAdapter() {
        BaseAdapter baseadapter = connectionAdapter;
        if(baseadapter == null) {
            if(itemList != null && itemList.size() > 0) {
                connectionAdapter = new ConnectionAdapter(this, itemList, 2131493405, connectionKeys, connectionViewIds);
                detailListView.setAdapter(connectionAdapter);
            }
        } else {
            baseadapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds one row per address record in the day from dayTime to dayTime + 86399, that is 24
     * hours less one second. If there are no records, itemList keeps its old contents.
     */
    private void buildConnectionItems() {
        long dayEnd = 86399L + dayTime;
        ArrayList arraylist = (ArrayList)DisplayUtils.cast(DisplayUtils.queryAddressRecords(dayTime, dayEnd, false));
        if(arraylist == null || arraylist.size() <= 0)
            return;
        if(itemList == null)
            itemList = new ArrayList();
        itemList.clear();
        for(Iterator iterator = arraylist.iterator(); iterator.hasNext();)
        {
            AddressModel addressmodel = (AddressModel)iterator.next();
            HashMap hashmap = new HashMap();
            // Keys pair by position with connectionViewIds, so SimpleAdapter binds key i to view
            // i. lat and lng are not shown; onItemClicked reads them.
            hashmap.put(connectionKeys[0], DateUtils.formatHourMinute(addressmodel.timeStamp));
            int iconId;
            // The connected flag picks both the row icon and the status word, and the status word
            // is followed by the formatted duration.
            if(addressmodel.connected)
                iconId = 2131230984;
            else
                iconId = 2131230985;
            hashmap.put(connectionKeys[1], iconId);
            int statusTextId;
            if(addressmodel.connected)
                statusTextId = 2131823082;
            else
                statusTextId = 2131823084;
            String statusText = (new StringBuilder()).append(getString(statusTextId)).append(" ").append(ClingCommonUtil.formatDuration(addressmodel.duration)).toString();
            hashmap.put(connectionKeys[2], statusText);
            hashmap.put(connectionKeys[3], addressmodel.address);
            hashmap.put(latLngKeys[0], addressmodel.lat);
            hashmap.put(latLngKeys[1], addressmodel.lng);
            itemList.add(hashmap);
        }

    }

    /**
     * Sets the title from the device name and fills the summary line. Page 0 shows the day's
     * connection statistics; page 3 hides one text view and shows the lost item's description.
     */
    private void updateHeaderText() {
        ((TextView)findViewById(2131302538)).setText((new StringBuilder()).append("Cling ").append(DisplayUtils.getDeviceName()).toString());
        TextView textview = (TextView)findViewById(2131302540);
        if(pageType == 0) {
            long dayEnd = 86399L + dayTime;
            textview.setText(ClingCommonUtil.formatConnectionSummary(DisplayUtils.getConnectionStats(dayTime, dayEnd, true)));
        } else
        if(pageType == 3) {
            TextView textview1 = (TextView)findViewById(2131302539);
            textview1.setVisibility(8);
            // The lost band's record is the first sighting stored under its lost id.
            ArrayList sightings = FoundDevicesTable.getInstance().findByLostId(recordDayTime);
            lostItem = sightings == null || sightings.isEmpty() ? null : (LostItem) sightings.get(0);
            if(lostItem == null || lostItem.description == null)
                return;
            textview.setText(lostItem.description);
        }
    }

    /**
     * Page 3 rows list each stored sighting for the lost id, with its time and one fixed icon.
     * They carry no lat or lng, so clicking them does not move the camera.
     */
    private void buildRealtimeItems() {
        ArrayList arraylist = FoundDevicesTable.getInstance().findByLostId(recordDayTime);
        if(arraylist == null || arraylist.size() <= 0)
            return;
        if(itemList == null)
            itemList = new ArrayList();
        itemList.clear();
        LostItem sighting;
        for(Iterator iterator = arraylist.iterator(); iterator.hasNext();)
        {
            sighting = (LostItem)iterator.next();
            HashMap hashmap = new HashMap();
            hashmap.put(connectionKeys[0], DateUtils.formatHourMinute(sighting.foundTime));
            hashmap.put(connectionKeys[1], Integer.valueOf(2131230984));
            itemList.add(hashmap);
        }

    }

    /**
     * Adds a row only for splits longer than 500, so the zero-length first split and a short final
     * split are left out, although their distance still counts in the running total. The distance
     * column stores the cumulative total as an int, not the split's own length.
     */
    private void buildTrackItems(ArrayList arraylist) {
        if(arraylist == null || arraylist.size() <= 0)
            return;
        if(itemList == null)
            itemList = new ArrayList();
        itemList.clear();
        float totalDistance = 0.0F;
        for(Iterator iterator = arraylist.iterator(); iterator.hasNext();)
        {
            AddressModel addressmodel = (AddressModel)iterator.next();
            float splitDistance = addressmodel.distance;
            totalDistance += splitDistance;
            if(splitDistance > 500F)
            {
                HashMap hashmap = new HashMap();
                hashmap.put(trackKeys[0], Integer.valueOf((int)totalDistance));
                hashmap.put(trackKeys[1], TimeFormat.formatDuration(addressmodel.duration));
                long pace;
                // Pace is recomputed here the same way as in buildKilometerSplits: duration times
                // 1000 divided by distance.
                if(addressmodel.distance > 0.0F)
                    pace = (long)((addressmodel.duration * 1000L) / addressmodel.distance);
                else
                    pace = 0L;
                hashmap.put(trackKeys[2], Long.valueOf(pace));
                hashmap.put(trackKeys[3], Long.valueOf(addressmodel.deltaPace));
                hashmap.put(latLngKeys[0], addressmodel.lat);
                hashmap.put(latLngKeys[1], addressmodel.lng);
                itemList.add(hashmap);
            }
        }

    }

    /**
     * With no adapter yet, it shows the list and sets the adapter when rows exist, or hides the
     * list when there are none. Once an adapter exists, it only notifies it.
     */
    private void refreshTrackAdapter() {
        BaseAdapter baseadapter = trackAdapter;
        if(baseadapter == null) {
            if(itemList != null && itemList.size() > 0) {
                if(detailListView.getVisibility() != 0)
                    detailListView.setVisibility(0);
                trackAdapter = new TrackAdapter(this, itemList, 2131493409, trackKeys, trackViewIds);
                detailListView.setAdapter(trackAdapter);
            } else {
                detailListView.setVisibility(8);
            }
        } else {
            baseadapter.notifyDataSetChanged();
        }
    }

    /**
     * Order matters. Overlays are cleared before anything is drawn, and the camera and line use
     * the raw points. The variable is then replaced by the kilometer splits, which feed the
     * statistics, markers and list rows. itemList is filled here, so refreshTrackAdapter must
     * follow.
     */
    private void reloadTrackData() {
        clearOverlays();
        addMapMask();
        Object obj = loadTrackFromDb();
        Object aobj[] = toLatLngArray(((ArrayList) (obj)));
        moveCameraToBoundsDefault(aobj);
        drawTrackLines(((ArrayList) (obj)));
        obj = buildKilometerSplits(((ArrayList) (obj)));
        updateStatistics(((ArrayList) (obj)));
        drawTrackMarkers(((ArrayList) (obj)));
        buildTrackItems(((ArrayList) (obj)));
    }

    /**
     * For pages 0 and 3 this draws a marker for each of the day's address records, fits the camera
     * to them and draws a line through them in order. With no records it draws nothing.
     */
    private void loadTrackMarkers() {
        long dayEnd = 86399L + dayTime;
        ArrayList arraylist = (ArrayList)DisplayUtils.cast(DisplayUtils.queryAddressRecords(dayTime, dayEnd, true));
        if(arraylist == null || arraylist.size() <= 0)
        {
            return;
        } else
        {
            drawTrackMarkers(arraylist);
            Object aobj[] = toLatLngArray(arraylist);
            moveCameraToBoundsDefault(aobj);
            drawTrackAny(ClingCommonUtil.checkLocationModule() ? googleMap : aMap, aobj);
            return;
        }
    }

    /**
     * For each point after the first, it sets duration and distance from the previous point. Pace
     * is set only when the distance is over 0.1, which avoids huge values from near-zero steps. At
     * every fifth index, smoothTrackPoints is called on a window of 5 starting at that point,
     * before the point is read.
     */
    private void computeSpeeds(ArrayList arraylist) {
        if(arraylist == null || arraylist.size() <= 0)
        {
            return;
        } else
        {
            AddressModel previous = null;
            int i = 0;
            while(i < arraylist.size()) 
            {
                if(i % 5 == 0)
                    smoothTrackPoints(arraylist, i, 5);
                AddressModel point = (AddressModel)arraylist.get(i);
                if(previous != null)
                {
                    point.duration = point.timeStamp - previous.timeStamp;
                    float distance = DisplayUtils.distanceBetween(previous.lat, previous.lng, point.lat, point.lng);
                    point.distance = distance;
                    if(distance > 0.1)
                        point.pace = (long)((point.duration * 1000L) / distance);
                }
                i++;
                previous = point;
            }
            return;
        }
    }

    /**
     * Page 1 only fills the statistics and adds the list header, because its rows come later from
     * reloadTrackData. Page 2 does nothing here. Pages 0 and 3 build rows and then refresh the
     * connection adapter.
     */
    private void updateContent() {
        if(pageType == 0) {
            updateHeaderText();
            buildConnectionItems();
        } else
        if(pageType == 1) {
            updateStatisticsFromSession();
            addStatisticsHeader();
            return;
        } else
        if(pageType == 3) {
            updateHeaderText();
            buildRealtimeItems();
        } else {
            return;
        }
        refreshConnectionAdapter();
    }

    /**
     * Pace is time per 1000 of distance, so the largest pace value is passed to setMinPace and the
     * smallest to setMaxPace. Only splits longer than 500 take part.
     */
    private void updateStatistics(ArrayList arraylist) {
        MapStatisticsView mapstatisticsview = (MapStatisticsView)findViewById(2131299305);
        AddressModel addressmodel = findExtremePace(arraylist, true);
        if(addressmodel != null)
            mapstatisticsview.setMinPace(addressmodel.pace);
        addressmodel = findExtremePace(arraylist, false);
        if(addressmodel != null)
            mapstatisticsview.setMaxPace(addressmodel.pace);
    }

    /**
     * Fills the statistics view from the cached session SportRecord, using endTime minus startTime
     * as the duration. Without a cached record it leaves the view unchanged.
     */
    private void updateStatisticsFromSession() {
        SportRecord sportrecord = ImageCache.getInstance().sportRecord;
        if(sportrecord == null)
        {
            return;
        } else
        {
            MapStatisticsView mapstatisticsview = (MapStatisticsView)findViewById(2131299305);
            mapstatisticsview.setCalories(sportrecord.totalCalories);
            mapstatisticsview.setTotalDistance((int)sportrecord.totalDistance);
            long duration = sportrecord.endTime - sportrecord.startTime;
            mapstatisticsview.setDuration(duration);
            mapstatisticsview.setPace((long)sportrecord.pace);
            return;
        }
    }

    @Override
    protected void initMapViews() {
        googleMapView = (MapView)findViewById(2131299298);
        aMapView = (com.amap.api.maps.MapView)findViewById(2131299297);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView)findViewById(2131299293);
    }

    /**
     * After the base setup, it reads the page type and time from the extras, sets the title and
     * the follow button, wires the list and finally fills the content. On the track page it may
     * also request GPS points from the server.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LogUtil.enableTag(logTag);
        int mapType = 0;
        Intent intent = getIntent();
        long requestedTime = 0L;
        if(intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null) {
                requestedTime = extras.getLong("daytime");
                mapType = extras.getInt("maptype");
                recordDayTime = requestedTime;
            }
        }
        // Pages 0 and 3 show a whole day. A time at or below a fixed threshold, including a
        // missing extra, falls back to today. Other pages use the exact time and show it to the
        // minute.
        if(mapType >= 0 && mapType <= 3)
            pageType = mapType;
        if(pageType == 0 || pageType == 3) {
            if(requestedTime > 1388505600L)
                dayTime = DateUtils.getDayBeginSeconds(requestedTime);
            else
                dayTime = DateUtils.getTodayBeginSeconds();
            LogUtil.logInfo(logTag, (new StringBuilder()).append("show day: ").append(DateUtils.formatDate(dayTime)).toString());
            if(navBar != null)
                navBar.setNavTitle(DateUtils.formatDate(dayTime));
        } else {
            dayTime = requestedTime;
            if(navBar != null)
                navBar.setNavTitle(DateUtils.formatDateTimeMinutes(requestedTime));
        }
        final TextView followButton = (TextView)findViewById(2131299296);
        // Pages 0 and 3 hide the follow button; every other page shows it and applies the current
        // follow state once.
        if(pageType == 0 || pageType == 3) {
            followButton.setVisibility(8);
        } else {
            followButton.setVisibility(0);
            updateMarkersByZoom(followUser, getCurrentZoom());
            followButton.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    int backgroundId;
                    // The background is chosen from the state before the flip, and then the
                    // markers are updated for the new state.
                    if(followUser)
                        backgroundId = 2131231106;
                    else
                        backgroundId = 2131231108;
                    followButton.setBackground(getResources().getDrawable(backgroundId));
                    followUser = followUser ^ true;
                    updateMarkersByZoom(followUser, getCurrentZoom());
                }
            });
        }
        final ScrollView scrollview = (ScrollView)findViewById(2131299299);
        ((RelativeLayoutForMapInScroll)findViewById(2131299289)).scrollView = scrollview;
        scrollview.setSmoothScrollingEnabled(true);
        detailListView = (ListViewEmbedScrollView)findViewById(2131299268);
        if(detailListView != null) {
            detailListView.setFocusable(false);
            detailListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView adapterview, View view, int position, long id) {
                    // The track page has a header at list position 0. A header click is ignored
                    // and other positions are shifted down by one to index itemList. Every
                    // accepted click also scrolls the page back to the top.
                    if(pageType == 1) {
                        if(position < 1)
                            return;
                        position--;
                    }
                    if(scrollview != null)
                        scrollview.smoothScrollTo(0, 0);
                    onItemClicked(position);
                }
            });
        }
        View view = findViewById(2131299295);
        View view1 = findViewById(2131299876);
        // Pages 0 and 3 show one panel and page 1 shows the other; page 2 leaves both as the
        // layout sets them.
        if(pageType == 0 || pageType == 3) {
            view.setVisibility(0);
            view1.setVisibility(8);
        } else
        if(pageType == 1) {
            view.setVisibility(8);
            view1.setVisibility(0);
        }
        updateContent();
        if(pageType == 1) {
            DatabaseHelper databasehelper = DatabaseHelper.getInstance();
            ArrayList arraylist = (ArrayList)DisplayUtils.cast(databasehelper.queryGpsPoints(databasehelper.getReadableDatabase(), dayTime));
            SportRecord sportrecord = ImageCache.getInstance().sportRecord;
            // If there are no more stored points than (endTime - startTime) / 4, the points are
            // requested from the server. For a span of 1200, 300 or fewer stored points trigger
            // the request. A negative span counts as 0.
            int expectedPoints = 0;
            if(sportrecord != null)
                expectedPoints = (int)(sportrecord.endTime - sportrecord.startTime) / 4;
            if(expectedPoints < 0)
                expectedPoints = 0;
            if(arraylist == null || arraylist.size() <= expectedPoints)
            {
                if(networkRequester != null && sportrecord != null)
                    networkRequester.requestGpsDataSet(sportrecord.startTime, sportrecord.endTime, sportrecord.gpsId, DeviceState.getInstance().getUserId(), networkListener);
            }
        }
    }

    /**
     * Moves the camera to the row's stored position, never zooming out. The zoom is raised to at
     * least 16 on Google Maps or 14 on AMap. Positions past the end of itemList and rows without
     * lat and lng are ignored.
     */
    @Override
    protected void onItemClicked(int position) {
        if(itemList != null && itemList.size() > position) {
            Map hashmap = (Map)itemList.get(position);
            if(!hashmap.containsKey(latLngKeys[0]) || !hashmap.containsKey(latLngKeys[1]))
                return;
            double lat = DisplayUtils.getDouble(hashmap, latLngKeys[0]);
            double lng = DisplayUtils.getDouble(hashmap, latLngKeys[1]);
            float zoom = getCurrentZoom();
            if(ClingCommonUtil.checkLocationModule())
            {
                if(zoom < 16F)
                    zoom = 16F;
            } else
            if(zoom < 14F)
                zoom = 14F;
            moveCameraToPosition(lat, lng, (int)zoom);
        }
    }

    @Override
    protected void onRefresh() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(2131492942);
    }

    /**
     * Starts location updates when a location service exists. Pages 0 and 3 then draw the day's
     * records. Page 1 registers the active module's camera listener and rebuilds the track under
     * adapterLock. Page 2 adds nothing.
     */
    @Override
    protected void startLocationUpdates() {
        if(locationService != null)
            locationService.startAmapLocation();
        if(pageType == 0 || pageType == 3)
        {
            addMapMask();
            loadTrackMarkers();
            return;
        }
        if(pageType == 1) {
            if(ClingCommonUtil.checkLocationModule())
                googleMap.setOnCameraChangeListener(cameraListener);
            else
                aMap.setOnCameraChangeListener(amapCameraListener);

            synchronized(adapterLock){
                reloadTrackData();
                refreshTrackAdapter();
            }
        }
    }

    private GoogleMap.OnCameraChangeListener cameraListener;
    private AMap.OnCameraChangeListener amapCameraListener;
    private String adapterLock;
    private final int minZoom;
    private final int maxZoom;
    ResponseListener networkListener;

    /**
     * Gives odd rows a -1 background, which is opaque white as an Android color int, and gives
     * even rows a color resource. Except on page 3, it reformats the duration text through
     * ClingCommonUtil.formatSizedText.
     */
    private class ConnectionAdapter extends SimpleAdapter  {
        public ConnectionAdapter(Context context, List<? extends Map<String, ?>> list, int i, String as[], int ai[]) {			
            super(context, list, i, as, ai);
        }

        @Override
        public View getView(int i1, View view, ViewGroup viewgroup) {
            view = super.getView(i1, view, viewgroup);
            if(view != null) {
                if(i1 % 2 == 1)
                    i1 = -1;
                else
                    i1 = getResources().getColor(2131099841);
                view.setBackgroundColor(i1);
                TextView textview = (TextView)view.findViewById(2131305374);
                if(pageType != 3 && textview != null && textview.getText() != null) {
                    String s1 = textview.getText().toString();
                    textview.setText(ClingCommonUtil.formatSizedText(s1, new int[] {
                            20, 20
                    }, null));
                }
            }
            return view;
        }
    }

    /**
     * Gives even rows white and odd rows a color resource, the opposite order to
     * ConnectionAdapter. It overwrites the bound distance, pace and delta views with formatted
     * text.
     */
    private class TrackAdapter extends SimpleAdapter {

        @Override
        public View getView(int i1, View view, ViewGroup viewgroup) {
            View view1 = super.getView(i1, view, viewgroup);
            if(view1 != null)
            {
                if(i1 % 2 == 0)
                    view1.setBackgroundColor(-1);
                else
                    view1.setBackgroundColor(getResources().getColor(2131099841));
                Map map = (Map)DisplayUtils.cast(getItem(i1));
                if(map != null)
                {
                    TextView textview = (TextView)view1.findViewById(2131305382);
                    if(textview != null)
                    {
                        // Cumulative distance is rounded to whole thousands before the unit is
                        // appended: 1100 becomes 1 and 1600 becomes 2.
                        String s1 = String.format("%d%s", new Object[] {
                                Integer.valueOf((DisplayUtils.getInteger(map, trackKeys[0]).intValue() + 500) / 1000), getString(2131824161)
                        });
                        textview.setText(ClingCommonUtil.formatUnitText(s1, 9, -1));
                    }
                    textview = (TextView)view1.findViewById(2131305385);
                    if(textview != null)
                        textview.setText(ClingCommonUtil.formatPace(DisplayUtils.getLong(map, trackKeys[2]).longValue()));
                    textview = (TextView)view1.findViewById(2131305383);
                    if(textview != null)
                    {
                        int k1;
                        String s2;
                        long l1 = DisplayUtils.getLong(map, trackKeys[3]);
                        // A positive delta gets a "+" prefix and trackColor, a negative delta gets
                        // trackColorStart, and zero gets a color resource.
                        if(l1 > 0L)
                        {
                            s2 = "+";
                            k1 = trackColor;
                        } else
                        {
                            s2 = "";
                            if(l1 < 0L)
                                k1 = trackColorStart;
                            else
                                k1 = getResources().getColor(2131099856);
                        }
                        textview.setText((new StringBuilder()).append(s2).append(TimeFormat.formatDuration(l1)).toString());
                        textview.setTextColor(k1);
                    }
                }
            }
            return view1;
        }

        public TrackAdapter(Context context, List<? extends Map<String, ?>> list, int i, String as[], int ai[]) {
            super(context, list, i, as, ai);
        }
    }
}

/*
 * Shows nearby users as gender pins on a map, either Google Maps or AMap depending on
 * ClingCommonUtil.checkLocationModule(), along with a horizontal strip of their avatars. When no
 * users are held, onResume requests nearby users for the last stored coordinates. The response
 * listener caches the result, and handleNearbyResponse rebuilds the markers, markerItems,
 * nearbyUsers, camera bounds and avatar strip on the UI thread. startLocationUpdates wires the
 * info-window adapter and click listener for the active map and first draws the cached response.
 * Each marker is tied to its user through a MarkerItem in markerItems, which info windows,
 * info-window clicks and avatar taps all search.
 */
package com.tortavia.cling.social.plusyou;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;

import app.util2.ClingCommonUtil;
import app.util2.ImageLoader;

import app.model2.UserProfile;

import app.net.ResponseListener;
import app.net.ServerRequest;

import com.google.android.gms.maps.GoogleMap;

import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnInfoWindowClickListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.model.Marker;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.social.userhome.UserHomepageNewV2Activity;
import com.tortavia.cling.util.baseactivity.ClingMapBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

public class ClingNearByActivity extends ClingMapBaseActivity {
    private static final String TAG = ClingNearByActivity.class.getSimpleName();
    /**
     * Created and emptied in onCreate, then cleared and refilled on each rendered response;
     * findMarkerItem and the avatar taps scan it in full.
     */
    private Set<MarkerItem> markerItems;
    /**
     * Raw list of UserProfile, created lazily for the first response that has users; onResume
     * checks whether it is empty to decide whether to fetch again.
     */
    private ArrayList nearbyUsers;
    private HorizontalScrollView avatarScrollView = null;
    private RelativeLayout avatarContainer = null;
    /**
     * Fixed in onCreate from checkLocationModule; handleNearbyResponse uses it to choose the
     * LatLng type, while other methods call checkLocationModule directly.
     */
    private boolean useGoogleMap = false;
    /**
     * On AMap, tapping an info window opens the homepage of the user whose marker it belongs to.
     */
    private OnInfoWindowClickListener infoWindowClickListener = new OnInfoWindowClickListener() {
        public void onInfoWindowClick(Marker marker) {
            if (marker != null) {
                onMarkerClicked(marker);
            }
        }
    };
    /**
     * getInfoWindow supplies the whole window from getInfoWindowView; for an untracked marker both
     * methods return null, leaving the map's default handling.
     */
    private InfoWindowAdapter infoWindowAdapter = new InfoWindowAdapter() {
        public View getInfoContents(Marker marker) {
            return null;
        }

        public View getInfoWindow(Marker marker) {
            return ClingNearByActivity.this.getInfoWindowView(marker);
        }
    };
    private GoogleMap.InfoWindowAdapter googleInfoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
        public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
            return ClingNearByActivity.this.getInfoWindowView(marker);
        }

        public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
            return null;
        }
    };
    private GoogleMap.OnInfoWindowClickListener googleInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
            onMarkerClicked(marker);
        }
    };
    /**
     * Shared by avatar downloads and the nearby request, so each callback has to tell its requests
     * apart by URL.
     */
    protected ResponseListener imageLoadCallback = new ResponseListener() {
        public void onFileDownloadResponse(ServerRequest request, Object imgInst) {
            ClingNearByActivity.this.createImageView(request.url, imgInst);
            if (!ImageLoader.isCacheableAvatar(request.url)) {
                LogUtil.logInfo(ClingNearByActivity.TAG, "request.mRequestUrl is " + request.url);
            }
        }

        public void onResponse(ServerRequest request, String response) {
        }

        // Any map response stops the refresh, load-more and progress indicators, but only URLs
        // under user/location are cached and drawn; the result is always false.
        public boolean onResponse(ServerRequest request, HashMap map) {
            ClingNearByActivity.this.stopRefresh();
            ClingNearByActivity.this.stopLoadMore();
            ClingNearByActivity.this.dismissProgressAsync();
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/location")) {
                // Caching before drawing lets the next startLocationUpdates, which draws from
                // cache, show this same data.
                ClingNearByActivity.this.cacheNearbyResponse(map);
                ClingNearByActivity.this.handleNearbyResponse(map);
            }
            return false;
        }

        public void onNetworkFailed(ServerRequest request, Object errormsg) {
            LogUtil.logInfo(ClingNearByActivity.TAG, "network failed is in");
            LogUtil.logInfo(ClingNearByActivity.TAG, "the failed request is " + request.requestName);
            ClingNearByActivity.this.stopRefresh();
            ClingNearByActivity.this.stopLoadMore();
            ClingNearByActivity.this.showErrorMessage(errormsg);
        }

        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }
    };
    /**
     * Monitor held by handleNearbyResponse while it posts the rebuild Runnable; the Runnable
     * itself runs later on the UI thread.
     */
    private String nearbyListLock = "nearby_list_lock";
    /**
     * Returning true consumes the click, so the map skips its default marker-click behaviour.
     */
    private OnMarkerClickListener amapMarkerClickListener = new OnMarkerClickListener() {
        public boolean onMarkerClick(Marker marker) {
            LogUtil.logInfo(ClingNearByActivity.TAG, "amap marker clicked");
            return true;
        }
    };
    /**
     * Delegates to onGmapMarkerClick, which returns true and so also consumes the click.
     */
    private GoogleMap.OnMarkerClickListener googleMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
            LogUtil.logInfo(ClingNearByActivity.TAG, "gmap marker clicked");
            return ClingNearByActivity.this.onGmapMarkerClick(marker);
        }
    };

    // Links a map marker to the user it shows.
    private class MarkerItem {
        /**
         * The object returned by addViewMarker, either an AMap or a Google marker; findMarkerItem
         * matches it with equals.
         */
        Object overlay;
        UserProfile user;

        public MarkerItem(Object m, UserProfile u) {
            this.overlay = m;
            this.user = u;
        }
    }

    /**
     * Inflates the info-window layout and fills the distance through a format string with
     * u.distance, plus a gender icon (gender 1 gets one drawable, any other value the other). The
     * view is tagged with its user and the avatar icon with the view.
     */
    private View createInfoView(UserProfile u) {
        View view = getLayoutInflater().inflate(2131493483, null);
        ((TextView) view.findViewById(2131305497)).setText(String.format(getString(2131822646), new Object[]{Integer.valueOf(u.distance)}));
        ((ImageView) view.findViewById(2131305496)).setImageResource(u.gender == 1 ? 2131231422 : 2131231421);
        RecyclingImageView icon = (RecyclingImageView) view.findViewById(2131305495);
        view.setTag(u);
        icon.setTag(view);
        // A cached bitmap is shown at once; otherwise the avatar loads asynchronously and arrives
        // through imageLoadCallback.onFileDownloadResponse.
        BitmapDrawable bmpDrawable = ImageLoader.getCachedBitmapDrawable(u.avatar);
        if (bmpDrawable != null) {
            icon.setImageBitmap(bmpDrawable.getBitmap());
        } else {
            loadImageCached(icon, u.avatar, this.imageLoadCallback, true, true);
        }
        return view;
    }

    /**
     * Adds a 16x21 dp gender pin at the user's position on googleMap or aMap. A null result from
     * addViewMarker records no MarkerItem, so that pin gets no info window and no click handling.
     */
    private void addNearbyMarker(UserProfile u) {
        ImageView imageView = new ImageView(this, null);
        imageView.setLayoutParams(new LayoutParams(DisplayUtils.dpToPx(16.0f), DisplayUtils.dpToPx(21.0f)));
        imageView.setImageResource(u.gender == 1 ? 2131231422 : 2131231421);
        imageView.setScaleType(ScaleType.FIT_XY);
        Object markerObj = addViewMarker(ClingCommonUtil.checkLocationModule() ? this.googleMap : this.aMap, imageView, u.lat, u.lng);
        if (markerObj != null) {
            MarkerItem item = new MarkerItem(markerObj, u);
            this.markerItems.add(item);
            // Only AMap markers also carry the MarkerItem through setObject; both kinds get the
            // nickname as title, where String.valueOf turns a null nickname into "null".
            if (markerObj instanceof Marker) {
                Marker marker = (Marker) DisplayUtils.unwrap(markerObj);
                marker.setObject(item);
                marker.setTitle(String.valueOf(u.nickname));
            } else if (markerObj instanceof com.google.android.gms.maps.model.Marker) {
                ((com.google.android.gms.maps.model.Marker) DisplayUtils.unwrap(markerObj)).setTitle(String.valueOf(u.nickname));
            }
        }
    }

    /**
     * Checks every entry and returns the last one whose overlay equals the marker, or null when
     * none does.
     */
    private MarkerItem findMarkerItem(Object marker) {
        MarkerItem retVal = null;
        for (MarkerItem item : this.markerItems) {
            if (item.overlay.equals(marker)) {
                retVal = item;
            }
        }
        return retVal;
    }

    /**
     * Null for an untracked marker, which makes both adapters fall back to the map's default.
     */
    private View getInfoWindowView(Object marker) {
        MarkerItem item = findMarkerItem(marker);
        if (item != null) {
            return createInfoView(item.user);
        }
        return null;
    }

    /**
     * A null response does nothing. Otherwise, on the UI thread, overlays and markerItems are
     * always cleared before the mask is added. With an empty or missing "data" list, nearbyUsers
     * keeps its old entries and the strip is redrawn from them.
     */
    private void handleNearbyResponse(final Map response) {
        if (response != null) {
            synchronized (this.nearbyListLock) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ClingNearByActivity.this.clearOverlays();
                        if (ClingNearByActivity.this.markerItems != null) {
                            ClingNearByActivity.this.markerItems.clear();
                        }
                        ClingNearByActivity.this.addMapMask();
                        ArrayList usersList = DisplayUtils.getList(response, "data");
                        if (usersList != null && usersList.size() > 0) {
                            if (ClingNearByActivity.this.nearbyUsers != null) {
                                ClingNearByActivity.this.nearbyUsers.clear();
                            }
                            int i = 0;
                            // Holds Google or AMap coordinates, depending on the map in use
                            Object[] latLngs = null;
                            while (i < usersList.size()) {
                                UserProfile userProfile = new UserProfile((Map) usersList.get(i));
                                if (ClingNearByActivity.this.nearbyUsers == null) {
                                    ClingNearByActivity.this.nearbyUsers = new ArrayList();
                                }
                                ClingNearByActivity.this.addNearbyMarker(userProfile);
                                ClingNearByActivity.this.nearbyUsers.add(userProfile);
                                if (ClingNearByActivity.this.useGoogleMap) {
                                    if (latLngs == null) {
                                        latLngs = new LatLng[usersList.size()];
                                    }
                                    latLngs[i] = new LatLng(userProfile.lat, userProfile.lng);
                                } else {
                                    if (latLngs == null) {
                                        latLngs = new com.amap.api.maps.model.LatLng[usersList.size()];
                                    }
                                    latLngs[i] = new com.amap.api.maps.model.LatLng(userProfile.lat, userProfile.lng);
                                }
                                i++;
                            }
                            // Bounds are fitted to every user in the list, including those whose
                            // marker could not be added.
                            ClingNearByActivity.this.moveCameraToBoundsDefault(latLngs);
                        }
                        ClingNearByActivity.this.showAvatarStrip(ClingNearByActivity.this.nearbyUsers);
                    }
                });
            }
        }
    }

    /**
     * Draws only the cached response stored under TAG + "_Nearby" and sends no request; when
     * getCachedMap yields null, nothing is drawn.
     */
    private void requestNearbyUsers() {
        handleNearbyResponse(getCachedMap(TAG + "_Nearby"));
    }

    /**
     * Passes the user's status field as the id that openUserHomepage puts under "userid".
     */
    private void onMarkerClicked(Object marker) {
        MarkerItem markerItem = findMarkerItem(marker);
        if (markerItem != null) {
            openUserHomepage(markerItem.user.status);
        }
    }

    private void openUserHomepage(int userId) {
        Bundle extras = new Bundle();
        extras.putInt("userid", userId);
        openActivityWithBundle(UserHomepageNewV2Activity.class, extras);
    }

    /**
     * Uses the last latitude and longitude stored in shared preferences rather than a fresh fix;
     * the answer arrives in imageLoadCallback.onResponse. Nothing is sent while networkRequester
     * is null.
     */
    private void requestCurrentLocation() {
        if (this.networkRequester != null) {
            float lat = ClingSharedPreferenceUtil.getInstance().getLastUserLatitude();
            float lng = ClingSharedPreferenceUtil.getInstance().getLastUserLongitude();
            this.networkRequester.requestPlusyouNearby(lat, lng, this.imageLoadCallback);
        }
    }

    private void cacheNearbyResponse(Map response) {
        if (response != null) {
            saveCache(TAG + "_Nearby", response);
        }
    }

    protected void initMapViews() {
        this.googleMapView = (MapView) findViewById(2131299311);
        this.aMapView = (com.amap.api.maps.MapView) findViewById(2131299310);
    }

    /**
     * A null or empty list leaves the current strip untouched. Each avatar is 45 dp square with id
     * index + 3000 and is chained to the right of the previous id with a 15 dp margin; for
     * example, index 1 gets id 3001 at the start, and index 2 gets id 3002 to the right of 3001.
     */
    protected void showAvatarStrip(final ArrayList personList) {
        runOnUiThread(new Runnable() {
            public void run() {
                int index = 1;
                LogUtil.logInfo(ClingNearByActivity.TAG, "setHorizonScroll is in");
                if (personList != null && personList.size() > 0) {
                    ClingNearByActivity.this.avatarContainer.removeAllViews();
                    Iterator it = personList.iterator();
                    while (it.hasNext()) {
                        UserProfile person = (UserProfile) it.next();
                        LogUtil.logInfo(ClingNearByActivity.TAG, "person id: %d, avatar: %s ", Integer.valueOf(person.status), person.avatar);
                        RecyclingImageView avatarItemView = new RecyclingImageView(ClingNearByActivity.this);
                        avatarItemView.setId(index + 3000);
                        LayoutParams params = new LayoutParams(DisplayUtils.dpToPx(45.0f), DisplayUtils.dpToPx(45.0f));
                        if (index > 1) {
                            // Place each avatar to the right of the previous one
                            params.addRule(RelativeLayout.RIGHT_OF, index + 2999);
                            params.leftMargin = DisplayUtils.dpToPx(15.0f);
                        }
                        avatarItemView.setLayoutParams(params);
                        avatarItemView.setTag(person);
                        // Centres the camera on the tapped user, then opens the info window of
                        // every marker whose user has the same status, casting by the active map
                        // type.
                        avatarItemView.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                UserProfile person = (UserProfile) DisplayUtils.unwrap(v.getTag());
                                ClingNearByActivity.this.moveCameraToCurrentZoom(person.lat, person.lng);
                                if (ClingNearByActivity.this.markerItems != null) {
                                    UserProfile p = (UserProfile) DisplayUtils.unwrap(v.getTag());
                                    for (MarkerItem item : ClingNearByActivity.this.markerItems) {
                                        if (p.status == item.user.status) {
                                            boolean isGoogleMap = ClingCommonUtil.checkLocationModule();
                                            Object realMarker = DisplayUtils.unwrap(item.overlay);
                                            if (isGoogleMap) {
                                                ((com.google.android.gms.maps.model.Marker) realMarker).showInfoWindow();
                                            } else {
                                                ((Marker) realMarker).showInfoWindow();
                                            }
                                        }
                                    }
                                }
                            }
                        });
                        // Shares imageLoadCallback with the info windows, so downloaded avatars
                        // also pass through createImageView.
                        ClingNearByActivity.this.loadImageCached(avatarItemView, person.avatar, ClingNearByActivity.this.imageLoadCallback, true, true);
                        ClingNearByActivity.this.avatarContainer.addView(avatarItemView);
                        index++;
                    }
                }
            }
        });
    }

    /**
     * Registers the info-window adapter and click listener only for the active map; the AMap path
     * also starts AMap location when a location service exists. The cached response is then drawn,
     * so listeners are in place before markers appear.
     */
    protected void startLocationUpdates() {
        if (ClingCommonUtil.checkLocationModule()) {
            this.googleMap.setOnInfoWindowClickListener(this.googleInfoWindowClickListener);
            this.googleMap.setInfoWindowAdapter(this.googleInfoWindowAdapter);
        } else {
            this.aMap.setOnInfoWindowClickListener(this.infoWindowClickListener);
            this.aMap.setInfoWindowAdapter(this.infoWindowAdapter);
            if (this.locationService != null) {
                this.locationService.startAmapLocation();
            }
        }
        requestNearbyUsers();
    }

    protected void setActivityContentLayout() {
        setContentView(2131492968);
    }

    protected void initNavBar() {
        this.navBar = (NavigationBarView) findViewById(2131299343);
    }

    /**
     * The right navigation text opens the friend list with list type 4.
     */
    protected void onNavText2Clicked() {
        Bundle extras = new Bundle();
        extras.putInt("social_plusyou_typefriendlist", 4);
        openActivityWithBundle(PlusyouFriendlistActivty.class, extras);
    }

    /**
     * Returning true consumes the click, so tapping a Google marker does not open its info window;
     * only avatar taps do.
     */
    public boolean onGmapMarkerClick(com.google.android.gms.maps.model.Marker marker) {
        LogUtil.logInfo(TAG, "gmap marker clicked");
        return true;
    }

    protected void onRefresh() {
    }

    /**
     * markerItems must exist before any response is drawn, because addNearbyMarker adds to it
     * without a null check; useGoogleMap is fixed here for the activity's lifetime.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        this.navBar.setNavTitle(2131822579);
        this.navBar.setNavRightText(2131822581);
        this.navBar.setNavRightTextColor(-1);
        this.useGoogleMap = ClingCommonUtil.checkLocationModule();
        this.needsLocation = true;
        this.avatarScrollView = (HorizontalScrollView) findViewById(2131304048);
        this.avatarContainer = (RelativeLayout) findViewById(2131300409);
        if (this.markerItems == null) {
            this.markerItems = new HashSet<>();
        }
        this.markerItems.clear();
    }

    /**
     * Flings that start inside the avatar strip return false so they skip the base class fling
     * handling.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (isTouchInView((int) e1.getX(), (int) e1.getY(), this.avatarScrollView)) {
            return false;
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    /**
     * Fetches only while no users are held; once a response with users has been drawn, resuming
     * does not fetch again.
     */
    protected void onResume() {
        super.onResume();
        if (this.nearbyUsers == null || this.nearbyUsers.size() <= 0) {
            requestCurrentLocation();
        }
    }
}

/*
 * Shows a paged, sortable list of other users and, on a second pager page, a map of nearby users
 * drawn as avatar markers, plus a horizontal strip of featured users' avatars. Every network reply
 * arrives in one listener that routes by URL prefix. List pages are parsed into the shared persons
 * list, cached per sort order and pushed to the grid adapter. Nearby replies inflate a view per
 * person, and once its avatar is downloaded that view is captured to a bitmap and placed as a map
 * marker. currentPage, pageNumber and sortType together decide what requestPage asks for, so they
 * must be set before it is called. The map is either Google Maps or AMap, chosen once in onCreate,
 * and the create, pause, resume and destroy steps go only to the map in use.
 */
package com.tortavia.cling.social.plusyou;

import app.adapter.FriendGridAdapter;
import app.adapter.ListAdapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.google.android.gms.maps.MapView;
import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingViewPager;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.social.SocialSearchActivity;
import com.tortavia.cling.social.userhome.UserHomepageNewV2Activity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;
import app.util2.ImageLoader;

import app.model2.UserProfile;

import app.net.ResponseListener;
import app.net.ServerRequest;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

/**
 * Activity for the list and map pages; it is also the marker click listener for both map libraries
 * and the Google map ready callback, which initMapView registers through getMapAsync.
 */
@Deprecated
public class PlusyouActivity extends ClingFinalBaseActivity implements AMap.OnMarkerClickListener, OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener {

    /**
     * TAG also prefixes the cache keys and the recent-avatar preference key, so a different value
     * reads and writes under different keys.
     */
    public static final String TAG = "PlusyouActivity";

    private ClingViewPager viewPager;
    /**
     * Index of the pager page in view: 0 for the list, 1 for the map. It selects the request in
     * requestPage and how parsePersons reads a reply.
     */
    private int currentPage = 0;
    /**
     * True when the Google map is used instead of AMap; set once in onCreate and read by the
     * lifecycle methods to pick which map view to forward to.
     */
    private boolean useGoogleMap = false;
    private MapView googleMapView = null;
    private GoogleMap googleMap = null;
    private com.amap.api.maps.MapView amapView = null;
    private AMap amap = null;
    /**
     * Number of items asked for with each list page request.
     */
    private int pageSize = 15;
    /**
     * Next list page to request. 1 means a fresh first page. After the first page's reply it
     * becomes 2, and each later page reply increments it, so parsePersons, which runs before that
     * update, can tell a first page (replace) from a later one (append).
     */
    private int pageNumber = 0;
    private View listContainer;
    private FriendGridAdapter friendsAdapter;
    /**
     * Sort order index: 0 popular, 1 active, 2 age, 3 city. These match the sort context menu item
     * ids and also select the cache key.
     */
    private int sortType = 1;
    private View featureMeButton;
    private View sortButton;
    /**
     * View the context menu was last opened for, so onContextItemSelected knows which menu an item
     * came from.
     */
    private View contextMenuView;
    private HorizontalScrollView featureScroll = null;
    private RelativeLayout featureLayout = null;
    private TextView confirmButton = null;
    /**
     * Signed-in user's profile; its status value is sent with the featured-users requests.
     */
    private final UserProfile currentUser = DeviceState.getInstance().getSharedHelper();
    /**
     * Accumulated UserProfile items for the list page, replaced by a first page and appended to by
     * later ones; null until some data is parsed.
     */
    private ArrayList persons;
    private int totalCount = 0;
    /**
     * Up to three avatar values from the newest first page, saved to preferences under TAG.
     */
    private Set recentAvatars = new HashSet();
    private TextView sortLabel;
    /**
     * PersonMarker entries for the markers currently on the map. The set is created and emptied
     * when the map page is shown, and the marker click handlers search it.
     */
    private Set markers;

    /**
     * Both buttons are registered for context menus in onResume, so a click just opens that menu;
     * onCreateContextMenu then fills it according to which view was passed.
     */
    View.OnClickListener contextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if(v.equals(featureMeButton) || v.equals(sortButton)) {
                openContextMenu(v);
            }
        }
    };

    private View.OnClickListener featureMeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            LogUtil.logInfo(TAG, "to featureme activity");
            // Keeps parent views from taking over the touch while the featured activity opens.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            openActivity(FeaturemeActivity.class);
        }
    };

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            // Asks the user to confirm before joining the featured users. Only the positive button
            // sends a request, and its reply (a featureme URL without get) makes the response
            // listener fetch the featured list again.
            final AlertDialog dialog =
                    createAlertDialog(PlusyouActivity.this, 2, getString(R.string.findfriend_warning),
                            getString(R.string.findfriend_ask_featureme));

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.system_button_ok),

                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    networkRequester.requestFeatureMe(currentUser.status, responseListener);
                                    break;
                                }
                            }
                        }

                    });

            dialog.show();
        }
    };

    /**
     * Single listener for every request this screen sends; onResponse dispatches by URL prefix, so
     * list, nearby and featured replies all pass through it.
     */
    protected ResponseListener responseListener = new ResponseListener() {

        @Override
        public void onNetworkFailed(final ServerRequest request, final Object errorMessage) {
            LogUtil.logInfo(TAG, "network failed is in");
            LogUtil.logInfo(TAG, "the failed request is " + request.requestName);
            // Both the refresh and the load-more indicator are ended whichever request failed, so
            // neither is left running.
            stopRefresh();
            stopLoadMore();
            showErrorMessage(errorMessage);
        }

        @Override
        public void onResponse(final ServerRequest request, final String content) {
        }

        @Override
        public boolean onResponse(final ServerRequest request, final HashMap content) {
            // Indicators are stopped for every reply, including nearby and featured ones.
            stopRefresh();
            stopLoadMore();
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user" + '/' + "plusyou")) {
                finishListLoading();
                // parsePersons must run before pageNumber changes, because it checks pageNumber to
                // decide between replacing and appending. Example: after onRefresh pageNumber is
                // 1, so persons is replaced, the recent avatars and cache are refreshed and
                // pageNumber becomes 2. A load-more reply for page 2 is then appended and leaves
                // pageNumber at 3.
                parsePersons(content);
                if (pageNumber <= 1) {
                    collectRecentAvatars();
                    cachePlusyouList(content);
                    pageNumber = 2;
                } else {
                    ++pageNumber;
                }
                refreshFriendsView();
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user" + '/' + "location")) {
                // Nearby replies are parsed while currentPage is 1, which makes parsePersons build
                // a marker view for each person; the list adapter is not refreshed here.
                parsePersons(content);
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user" + '/' + "featureme" + '/'
                    + "get")) {
                LogUtil.logInfo(TAG, "featureme friends map is " + content.toString());
                cacheFeaturemeList(content);
                showFeaturemeScroll(content);
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user" + '/' + "featureme")) {
                networkRequester.requestFeatureMeFriendsList(currentUser.status, "newest", responseListener);
            }
            return false;
        }

        @Override
        public boolean onSimpleResponse(final ServerRequest request, final HttpResponse response) {
            return false;
        }

        @Override
        public void onFileDownloadResponse(final ServerRequest request, final Object content) {
            // When ImageLoader treats the URL as a cacheable avatar, the image view is handed to
            // addMarkerFromImage. That method expects the view's tag to be the inflated person
            // view and that view's tag to be the UserProfile, as addPersonView sets them.
            ImageView imageView = null;
            imageView = createImageView(request.url, content);
            if (ImageLoader.isCacheableAvatar(request.url)) {
                addMarkerFromImage(imageView);
            } else {
                LogUtil.logInfo(TAG, "request.mRequestUrl is " + request.url);
            }
        }

    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        }

        // Calls the base class nav styles directly. The overrides here would also move the pager
        // and reload or clear data, repeating the page change that caused this call.
        @Override
        public void onPageSelected(final int position) {
            System.gc();
            currentPage = viewPager.getCurrentItem();
            if (currentPage == 0) {
                listContainer.setVisibility(View.VISIBLE);
                PlusyouActivity.super.setNavStyleDefault();
            } else if (currentPage == 1) {
                listContainer.setVisibility(View.GONE);
                PlusyouActivity.super.setNavStyleAlternate();
            }
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
        }
    };

    /**
     * Grid taps open the tapped user's homepage.
     */
    private FriendGridAdapter.ItemClickCallback adapterListener = new FriendGridAdapter.ItemClickCallback() {

        @Override
        public void onItemSelected(final int userid) {
            openUserHomepage(userid);
        }
    };

    /**
     * Needs both the inherited location service and AMap. It is called from map setup and again
     * from onLocationReady, so whichever becomes ready last turns on the location layer; the
     * Google map path has no effect here because amap stays null.
     */
    private void setupMyLocation() {
        if (locationService != null && amap != null) {
            amap.setMyLocationEnabled(true);
            amap.setLocationSource(locationService);
        }
    }

    /**
     * Creates the grid adapter with the wrapped list, gives it the activity and network service,
     * and routes item taps to adapterListener.
     */
    private void initFriendsPager(final List friendList) {
        friendsAdapter = new FriendGridAdapter(PlusyouActivity.this, friendList);
        friendsAdapter.attachActivity(PlusyouActivity.this, networkService);
        friendsAdapter.setItemClickCallback(adapterListener);
    }

    /**
     * Wraps persons twice under the key friendlist and puts that in a one-element list:
     * [{friendlist: {friendlist: persons}}], the shape handed to the grid adapter. Returns null
     * when persons is null, which makes refreshFriendsView do nothing.
     */
    private ArrayList buildFriendListData() {
        ArrayList friendList = null;
        if (persons != null) {
            Map thisMap = new HashMap<Object, Object>();
            thisMap.put("friendlist", persons);

            Map totalmap = new HashMap<Object, Object>();
            totalmap.put("friendlist", thisMap);

            friendList = new ArrayList();
            friendList.add(totalmap);
        }
        return friendList;
    }

    /**
     * Load-more entry point. It forces pageNumber to at least 2 so a load never asks for the first
     * page again: 0 or 1 becomes 2, while 3 stays 3.
     */
    private void reloadPage() {
        LogUtil.logInfo(TAG, "get page: %d", pageNumber);
        if (pageNumber <= 1) {
            pageNumber = 2;
        }
        requestPage();
    }

    /**
     * Does nothing until the inherited networkRequester exists. On the map page it asks for people
     * near the last saved position, with no paging. On the list page it maps sortType to an order
     * name and asks for pageNumber with pageSize items.
     */
    private void requestPage() {
        if (networkRequester != null) {
            if (currentPage == 1) {
                float lat = ClingSharedPreferenceUtil.getInstance().getLastUserLatitude();
                float lon = ClingSharedPreferenceUtil.getInstance().getLastUserLongitude();
                networkRequester.requestPlusyouNearby(lat, lon, responseListener);
            } else {
                String order = null;
                switch (sortType) {
                    case 0:
                        order = "popular";
                        break;
                    case 1:
                        order = "active";
                        break;
                    case 2:
                        order = "age";
                        break;
                    case 3:
                        order = "city";
                        break;
                    default:
                        break;
                }
                // An unknown sortType leaves order null, and no request is sent.
                if (order != null) {
                    networkRequester.requestPlusyouList(order, pageNumber, pageSize, responseListener);
                }
            }
        }
    }

    /**
     * One cache entry per sort order; for example, sortType 1 gives the key PlusyouActivity_1.
     */
    private String getCacheKey() {
        return String.format(Locale.US, TAG + "_" + sortType);
    }

    /**
     * Shows the featured strip from the last saved featured reply before the network answers.
     */
    private void loadFeaturemeCache() {
        final String key = TAG + "_" + "FeaturemeList";
        showFeaturemeScroll(getCachedMap(key));
    }

    /**
     * On the list page it reads users from data.users and totalcount from data; on the map page it
     * reads the list straight from data and also builds a marker view per person. A first page
     * (pageNumber 1 or less) replaces persons, and later pages are appended. A null map or a
     * missing list changes nothing, but an empty first page leaves list null, so persons becomes
     * null.
     */
    private void parsePersons(final Map dataMap) {
        if (dataMap != null) {
            ArrayList list = null;
            List data = null;
            switch (currentPage) {
                case 0:
                    Map map = (Map) dataMap.get("data");
                    if (map != null) {
                        totalCount = DisplayUtils.getIntValue(map, "totalcount");
                        data = (ArrayList) map.get("users");
                    }
                    break;

                case 1:
                    data = (ArrayList) dataMap.get("data");
                    break;
            }

            if (data != null) {
                for (final Object obj : data) {
                    UserProfile person = new UserProfile((Map) obj);

                    if (list == null) {
                        list = new ArrayList();
                    }
                    // Marker views are built only for nearby results; their avatar download later
                    // leads to addMarker.
                    if (currentPage == 1) {
                        addPersonView(person);
                    }

                    list.add(person);
                }
                if (pageNumber <= 1) {
                    persons = list;
                } else {
                    if (persons == null) {
                        persons = new ArrayList();
                    }
                    if (persons != null && list != null) {
                        persons.addAll(list);
                    }
                }
            }
        }
    }

    /**
     * Parses the cached reply for the current sort as if it had just arrived, so the
     * replace-or-append rule of parsePersons applies to it too.
     */
    private void loadCachedPersons() {
        parsePersons(getCachedMap(getCacheKey()));
    }

    /**
     * Passes the user id under the key userid to the homepage activity.
     */
    private void openUserHomepage(final int userid) {
        Bundle bundle = new Bundle();
        bundle.putInt("userid", userid);
        openActivityWithBundle(UserHomepageNewV2Activity.class, bundle);
    }

    private void cacheFeaturemeList(final Map dataMap) {
        final String key = TAG + "_" + "FeaturemeList";
        saveCache(key, dataMap);
    }

    private void cachePlusyouList(final Map dataMap) {
        saveCache(getCacheKey(), dataMap);
    }

    /**
     * Posted to the UI thread since the adapter and list view are touched. The first non-empty
     * data creates the adapter and attaches it to listView; later data only updates it.
     */
    private void refreshFriendsView() {
        runOnUiThread(new Runnable() {
            public void run() {
                ArrayList friendList = buildFriendListData();
                if (friendList != null && friendList.size() > 0) {
                    if (friendsAdapter == null) {
                        initFriendsPager(friendList);
                        if (friendsAdapter != null) {
                            listView.setAdapter(friendsAdapter);
                        }
                    } else {
                        friendsAdapter.updateData(friendList);
                    }
                }
            }
        });
    }

    /**
     * Creates the Google map view once and asks for the map asynchronously, and onMapReady
     * receives it. setupMyLocation has no effect on this path because amap stays null.
     */
    private void initMapView(final Bundle savedInstanceState) {
        if (googleMapView == null) {
            googleMapView = new MapView(this);
            googleMapView.onCreate(savedInstanceState);
            googleMapView.getMapAsync(this);
        }
        float lastLat = ClingSharedPreferenceUtil.getInstance().getLastUserLatitude();
        float lastLon = ClingSharedPreferenceUtil.getInstance().getLastUserLongitude();
        setupMyLocation();
    }

    /**
     * Places a marker with the captured bitmap on whichever map exists, checking AMap first, and
     * records it as a PersonMarker so clicks can be traced back to the person. Nothing is recorded
     * when no map exists or the map returns no marker.
     */
    private void addMarker(final UserProfile person, final Bitmap viewBitmap) {
        runOnUiThread(new Runnable() {
            public void run() {
                PersonMarker marker = null;
                if (amap != null) {
                    MarkerOptions options = new MarkerOptions();
                    options.position(new LatLng(person.lat, person.lng));
                    options.draggable(false);
                    options.icon(BitmapDescriptorFactory.fromBitmap(viewBitmap));
                    Marker personMarker = amap.addMarker(options);
                    if (personMarker == null) {
                        return;
                    }
                    marker = new PersonMarker(personMarker, person);
                } else if (googleMap != null) {
                    com.google.android.gms.maps.model.MarkerOptions options =
                            new com.google.android.gms.maps.model.MarkerOptions();
                    options.position(new com.google.android.gms.maps.model.LatLng(person.lat, person.lng));
                    options.draggable(false);
                    options.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(viewBitmap));
                    com.google.android.gms.maps.model.Marker personMarker = googleMap.addMarker(options);
                    if (personMarker == null) {
                        return;
                    }
                    marker = new PersonMarker(personMarker, person);
                } else {
                    return;
                }
                // markers is created in setNavStyleAlternate before the nearby request that leads
                // here is sent.
                markers.add(marker);
            }
        });

    }

    /**
     * AMap controls, the my-location style and the marker click listener are set up only the first
     * time; the camera move and location setup run on every call.
     */
    private void initAMap(final Bundle savedInstanceState) {
        if (amap == null) {
            amapView.onCreate(savedInstanceState);
            amap = amapView.getMap();
            amap.getUiSettings().setMyLocationButtonEnabled(true);
            amap.getUiSettings().setScaleControlsEnabled(true);
            amap.getUiSettings().setScrollGesturesEnabled(true);
            amap.getUiSettings().setZoomControlsEnabled(true);
            amap.getUiSettings().setZoomGesturesEnabled(true);
            amap.getUiSettings().setZoomPosition(5000);
            MyLocationStyle myLocationStyle = new MyLocationStyle();
            myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.cling_baseinfo_avatar_bg));
            myLocationStyle.strokeColor(Color.BLACK);
            myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));
            myLocationStyle.strokeWidth(1.0f);
            amap.setMyLocationStyle(myLocationStyle);
            amap.setOnMarkerClickListener(this);
        }
        float lastLat = ClingSharedPreferenceUtil.getInstance().getLastUserLatitude();
        float lastLon = ClingSharedPreferenceUtil.getInstance().getLastUserLongitude();
        // The camera is moved to the last saved position at zoom 16 only when both stored values
        // are at most 180; otherwise AMap keeps its own starting view.
        if (lastLon <= 180 && lastLat <= 180) {
            CameraUpdate update =
                    CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(lastLat, lastLon), 16, 0, 0));
            amap.moveCamera(update);
        }
        setupMyLocation();
    }

    /**
     * Builds an off-screen view for a nearby person with the distance text and gender icon; gender
     * 1 shows the man icon, and any other value shows the woman icon. The tags link avatar view to
     * person view and person view to profile, so the marker can be made once the avatar arrives.
     */
    private void addPersonView(final UserProfile person) {
        View personView = LayoutInflater.from(this).inflate(R.layout.pow_user_item, null);
        TextView nickname = (TextView) personView.findViewById(R.id.textview_nickname);
        nickname.setText(String.format(getString(R.string.social_map_near_fmt), person.distance));
        ImageView gender = (ImageView) personView.findViewById(R.id.image_gender);
        gender.setImageResource((person.gender == 1 ? R.drawable.social_user_man : R.drawable.social_user_woman));
        RecyclingImageView recyclingImageView = (RecyclingImageView) personView.findViewById(R.id.image_avatar);
        personView.setTag(person);
        recyclingImageView.setTag(personView);
        loadImageCached(recyclingImageView, person.avatar, responseListener, true, true);
    }

    /**
     * Turns the tagged person view into a bitmap, adds it as a marker and then releases the
     * drawing cache. Any error, including running out of memory, only skips this marker.
     */
    private void addMarkerFromImage(final ImageView imageView) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (imageView != null) {
                    try {
                        Bitmap viewBitmap = null;
                        View markerView = null;

                        markerView = (View) imageView.getTag();
                        viewBitmap = DisplayUtils.captureView(markerView);
                        if (viewBitmap != null) {
                            addMarker((UserProfile) markerView.getTag(), viewBitmap);
                        }
                        if (markerView != null) {
                            markerView.destroyDrawingCache();
                        }

                    } catch (OutOfMemoryError e) {

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Shows cached list data when there is some, and otherwise fetches a fresh first page.
     */
    private void loadData() {
        loadCachedPersons();
        if (persons == null) {
            onRefresh();
        } else {
            refreshFriendsView();
        }
    }

    /**
     * Links a map marker to its person; only one of marker and gmapMarker is set, depending on
     * which constructor was used.
     */
    private class PersonMarker {
        public UserProfile person;
        public Marker marker;
        public com.google.android.gms.maps.model.Marker gmapMarker;

        public PersonMarker(final Marker marker2, final UserProfile person2) {
            marker = marker2;
            person = person2;
        }

        public PersonMarker(final com.google.android.gms.maps.model.Marker marker2, final UserProfile person2) {
            gmapMarker = marker2;
            person = person2;
        }

    }

    /**
     * Saves up to three distinct avatars from persons in list order, skipping null entries, null
     * avatars and default names. Example: avatars a, a, default, b, c, d give {a, b, c}. When
     * nothing qualifies the set is not saved, so the earlier saved set stays.
     */
    private void collectRecentAvatars() {
        if (persons == null || persons.size() <= 0) {
            return;
        }
        recentAvatars.clear();
        Iterator iterator = persons.iterator();
        UserProfile item;
        while (iterator.hasNext()) {
            item = (UserProfile) iterator.next();
            if (item == null) {
                continue;
            }
            if (item.avatar == null || ClingCommonUtil.isDefaultName(item.avatar)) {
                continue;
            }
            if (!recentAvatars.contains(item.avatar)) {
                recentAvatars.add(item.avatar);
            }
            if (recentAvatars.size() >= 3) {
                // only take 3
                break;
            }
        }
        if (recentAvatars.size() > 0) {
            ClingSharedPreferenceUtil.getInstance().saveRecentAvatars(TAG, recentAvatars);
        }
    }

    /**
     * Binds the inherited navBar to this screen's bar, which onCreate configures after
     * super.onCreate.
     */
    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.plusyou_nav_layout);
    }

    @Override
    protected void onNavText2Clicked() {
        openActivity(SocialSearchActivity.class);
    }

    /**
     * Switching to the list page from the nav bar shows the list container, moves the pager to
     * page 0 and loads cached or fresh data.
     */
    @Override
    protected void setNavStyleDefault() {
        super.setNavStyleDefault();
        listContainer.setVisibility(View.VISIBLE);
        currentPage = 0;
        viewPager.setCurrentItem(currentPage, true);
        loadData();
    }

    /**
     * Switching to the map page hides the list, clears the markers from whichever map exists and
     * empties the markers set, then requests nearby people. currentPage must be 1 before
     * requestPage so the nearby request is chosen.
     */
    @Override
    protected void setNavStyleAlternate() {
        super.setNavStyleAlternate();
        listContainer.setVisibility(View.GONE);
        currentPage = 1;
        viewPager.setCurrentItem(currentPage, true);
        if (amap != null) {
            amap.clear();
        }
        if (googleMap != null) {
            googleMap.clear();
        }
        if (markers == null) {
            markers = new HashSet();
        }
        markers.clear();
        requestPage();
    }

    /**
     * Creates the inherited listView; onCreate then enables pull-to-load and puts it on pager page
     * 0.
     */
    @Override
    protected void initListView() {
        listView = new XListView(this);
        listView.setBackgroundColor(this.getResources().getColor(R.color.white));
    }

    /**
     * Lays avatars in a row inside featureLayout. Each 40dp square view gets id 3000 plus its
     * position and is placed right of the previous id with a 5dp gap. Example: the third avatar
     * has id 3003 and sits right of 3002, while the first has no rule and sits at the left edge.
     * The old row is removed only when the new list is non-empty, so an empty reply keeps it.
     */
    protected void showFeaturemeScroll(final Map arrayList) {
        runOnUiThread(new Runnable() {
            public void run() {
                LogUtil.logInfo(TAG, "setHorizonScroll is in");
                if (arrayList != null) {
                    ArrayList arrlistPerson = (ArrayList) arrayList.get("data");
                    LogUtil.logInfo(TAG, "arrlistPerson.toString() is " + arrlistPerson.size());
                    if (arrlistPerson.size() > 0) {
                        featureLayout.removeAllViews();
                        int viewcounter = 1;

                        for (final Object obj : arrlistPerson) {
                            UserProfile person = new UserProfile((Map) obj);
                            LogUtil.logInfo(TAG, "person id: %d, avatar: %s ", person.status, person.avatar);
                            RecyclingImageView recyclingImageView = new RecyclingImageView(PlusyouActivity.this);
                            recyclingImageView.setId(viewcounter + 3000);
                            RelativeLayout.LayoutParams layoutParams =
                                    new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(40), DisplayUtils.dpToPx(40));

                            if (viewcounter > 1) {
                                layoutParams.addRule(RelativeLayout.RIGHT_OF, viewcounter - 1 + 3000);
                                layoutParams.leftMargin = DisplayUtils.dpToPx(5); // margin of the
                                // pictures
                            }
                            recyclingImageView.setLayoutParams(layoutParams);
                            loadImageCached(recyclingImageView, person.avatar, responseListener, true, true);
                            featureLayout.addView(recyclingImageView);
                            viewcounter++;

                        }
                    }
                }
            }
        });
    }

    /**
     * Retries the AMap location layer setup once the location service is connected, in case map
     * setup ran first.
     */
    @Override
    protected void onLocationReady() {
        LogUtil.logInfo(TAG, "location service connected. location source set");
        setupMyLocation();
    }

    /**
     * hasMore is ignored; every load-more asks for the next page.
     */
    @Override
    protected void onLoadMore(final boolean hasMore) {
        reloadPage();
    }

    /**
     * Finds the recorded Google marker equal to the tapped one and opens that person's homepage,
     * passing status as the user id, when status is positive. Returns true in every case, so the
     * tap counts as handled.
     */
    public boolean onGmapMarkerClick(final com.google.android.gms.maps.model.Marker marker) {
        LogUtil.logInfo(TAG, "gmap private marker clicked");
        if (marker != null && markers != null) {
            Iterator iterator = markers.iterator();
            while (iterator.hasNext()) {
                PersonMarker item = (PersonMarker) iterator.next();
                if (item.gmapMarker != null && item.gmapMarker.equals(marker)) {
                    LogUtil.logInfo(TAG, "marker clicked: %s", item.person.status);
                    if (item.person.status > 0) {
                        openUserHomepage(item.person.status);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void onMapReady(final GoogleMap maps) {
        LogUtil.logInfo(TAG, "onMapReady is in");
        googleMap = maps;
        googleMap.setMyLocationEnabled(true);
        googleMap.setOnMarkerClickListener(this);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        double lastLat = ClingSharedPreferenceUtil.getInstance().getLastUserLatitude();
        double lastLon = ClingSharedPreferenceUtil.getInstance().getLastUserLongitude();
        com.google.android.gms.maps.model.CameraPosition cameraPosition =
                new com.google.android.gms.maps.model.CameraPosition(new com.google.android.gms.maps.model.LatLng(
                        lastLat, lastLon), 16, 0, 0);

        googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * AMap counterpart of onGmapMarkerClick: it matches against the marker field, opens the
     * homepage for a positive status and returns true in every case.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        LogUtil.logInfo(TAG, "amap marker clicked");
        if (marker != null && markers != null) {
            Iterator iterator = markers.iterator();
            while (iterator.hasNext()) {
                PersonMarker item = (PersonMarker) iterator.next();
                if (item.marker != null && item.marker.equals(marker)) {
                    LogUtil.logInfo(TAG, "marker clicked: %s", item.person.status);
                    if (item.person.status > 0) {
                        openUserHomepage(item.person.status);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Starts over from page 1 for the current page type and also reloads the featured strip.
     */
    @Override
    protected void onRefresh() {
        pageNumber = 1;
        requestPage();
        if (networkRequester != null) {
            networkRequester.requestFeatureMeFriendsList(currentUser.status, "newest", responseListener);
        }
    }

    /**
     * With cached persons, the grid is shown from them first and a refresh runs only when
     * connected; without them, a refresh runs in every case. The featured list is then requested
     * again, on top of the request onRefresh makes.
     */
    @Override
    protected void onNetworkReady() {
        if (networkRequester != null) {
            if (persons != null) {
                if (friendsAdapter == null) {
                    refreshFriendsView();
                }
                if (DisplayUtils.isNetworkConnected()) {
                    showDefaultProgress();
                    onRefresh();
                }
            } else {
                showDefaultProgress();
                onRefresh();
            }

            networkRequester.requestFeatureMeFriendsList(currentUser.status, "newest", responseListener);
        }

    }

    /**
     * Google's marker interface, forwarded to onGmapMarkerClick.
     */
    @Override
    public boolean onMarkerClick(final com.google.android.gms.maps.model.Marker marker) {
        LogUtil.logInfo(TAG, "gmap marker clicked");
        return onGmapMarkerClick(marker);
    }

    /**
     * Sort menu ids 0 to 3 equal the sortType values, so the chosen id becomes the new sort.
     * Picking the current sort only relabels, while a new one restarts at page 1. Items from the
     * featured menu are ignored.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if (contextMenuView != null) {
            if (contextMenuView.equals(sortButton)) {
                // item 4 is the cancel entry
                if (item.getItemId() != 4) {
                    sortLabel.setText(item.getTitle());
                    if (sortType != item.getItemId()) {
                        sortType = item.getItemId();
                        pageNumber = 1;
                        requestPage();
                    }
                }
            } else if (contextMenuView.equals(featureMeButton)) {
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the pager with listView as page 0 and the chosen map as page 1, matching the
     * currentPage values. useGoogleMap must be set before the map branch and before the lifecycle
     * methods read it. Swiping is turned off, so pages change through the nav bar. Cached list and
     * featured data are shown at once, and network loading is left to onNetworkReady.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // init views

        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        useGoogleMap = ClingCommonUtil.checkLocationModule();
        needsLocation = true;
        navBar.setNavTitleVisible(false);
        navBar.setNavText12Visible(true);
        navBar.setNavText1Title(R.string.plusyou_title_around);
        navBar.setNavText2Title(R.string.plusyou_title_friend);
        navBar.setNavRightImage(R.drawable.show_home_icon);
        navBar.setNavRightImageSize(DisplayUtils.dpToPx(25), DisplayUtils.dpToPx(25));
        navBar.offsetNavRightView(DisplayUtils.dpToPx(15));

        viewPager = (com.tortavia.cling.baseview.ClingViewPager) findViewById(R.id.plusyou_viewpager);
        viewPager.setScrollable(false);
        listView.setPullLoadEnable(true);
        // Shares the sort cache key, which is PlusyouActivity_1 for the starting sort.
        listView.setLastUpdateTag(getCacheKey());
        List views = new ArrayList();
        views.add(listView);
        if (useGoogleMap) {
            initMapView(savedInstanceState);
            views.add(googleMapView);
        } else {
            amapView = new com.amap.api.maps.MapView(this);
            initAMap(savedInstanceState);
            views.add(amapView);
        }
        ListAdapter adapter = new ListAdapter(views);
        viewPager.setAdapter(adapter);
        featureScroll = (HorizontalScrollView) findViewById(R.id.plusyou_featureme_scrollview);
        featureLayout = (RelativeLayout) findViewById(R.id.plusyou_relative_scroll);
        featureLayout.setOnClickListener(featureMeClickListener);
        confirmButton = (TextView) findViewById(R.id.plusyou_featureme_confirm_button);
        confirmButton.setOnClickListener(confirmClickListener);
        listContainer = findViewById(R.id.plusyou_listcontainer);
        featureMeButton = findViewById(R.id.plusyou_featureme_button);
        sortButton = findViewById(R.id.plusyou_sort_button);
        sortLabel = (TextView) findViewById(R.id.plusyou_sort_label);

        featureMeButton.setOnClickListener(contextClickListener);
        sortButton.setOnClickListener(contextClickListener);

        // Label for the starting sort; unknown values fall back to the active label.
        switch (sortType) {
            case 2:
                sortLabel.setText(R.string.plusyou_menu_age);
                break;
            case 3:
                sortLabel.setText(R.string.plusyou_menu_city);
                break;
            case 1:
                sortLabel.setText(R.string.plusyou_menu_active);
                break;
            case 0:
                sortLabel.setText(R.string.plusyou_menu_popular);
                break;
            default:
                sortLabel.setText(R.string.plusyou_menu_active);
                break;
        }

        loadCachedPersons();
        loadFeaturemeCache();
    }

    /**
     * Remembers which view opened the menu. Sort entries use ids 0 to 3 in the order of the
     * sortType values, plus 4 for cancel; the featured menu has only a cancel entry.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        contextMenuView = view;
        if (view.equals(sortButton)) {
            menu.add(0, 0, 0, getString(R.string.plusyou_menu_popular));
            menu.add(0, 1, 0, getString(R.string.plusyou_menu_active));
            menu.add(0, 2, 0, getString(R.string.plusyou_menu_age));
            menu.add(0, 3, 0, getString(R.string.plusyou_menu_city));
            menu.add(0, 4, 0, getString(R.string.plusyou_sort_cancel));
        } else if (view.equals(featureMeButton)) {
            menu.add(0, 2, 0, getString(R.string.plusyou_sort_cancel));
        }
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    /**
     * Destroys only the map view that was created, as chosen by useGoogleMap.
     */
    @Override
    protected void onDestroy() {
        if (useGoogleMap) {
            if (googleMapView != null) {
                googleMapView.onDestroy();
            }
        } else {
            if (amapView != null) {
                amapView.onDestroy();
            }
        }
        super.onDestroy();
    }

    /**
     * A fling that starts in the pager or the featured strip returns false without reaching the
     * base class handler, so scrolling the map or the strip does not trigger it.
     */
    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        if (isTouchInView((int) e1.getX(), (int) e1.getY(), viewPager)) {
            return false;
        }
        if (isTouchInView((int) e1.getX(), (int) e1.getY(), featureScroll)) {
            return false;
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    /**
     * Context menus are registered only while the activity is resumed, and the map view in use is
     * paused along with it.
     */
    @Override
    public void onPause() {
        unregisterForContextMenu(featureMeButton);
        unregisterForContextMenu(sortButton);
        if (useGoogleMap) {
            if (googleMapView != null) {
                googleMapView.onPause();
            }
        } else {
            if (amapView != null) {
                amapView.onPause();
            }
        }
        super.onPause();
    }

    /**
     * Resumes the map view in use before the base class resume and registers both buttons for
     * context menus again.
     */
    @Override
    public void onResume() {
        if (useGoogleMap) {
            if (googleMapView != null) {
                googleMapView.onResume();
            }
        } else {
            if (amapView != null) {
                amapView.onResume();
            }
        }
        registerForContextMenu(featureMeButton);
        registerForContextMenu(sortButton);

        super.onResume();

    }

    /**
     * Supplies the layout that holds the views onCreate looks up.
     */
    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.plusyou_main);
    }

}

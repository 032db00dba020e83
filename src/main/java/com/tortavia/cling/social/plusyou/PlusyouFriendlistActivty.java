/*
 * Shows a paged, followable list of users for one type taken from the
 * "social_plusyou_typefriendlist" extra: 0 popular, 1 active, 2 age, 3 city, 4 nearby. onCreate
 * renders the cached response for that type. onResume, pull-to-refresh and load-more then request
 * pages (the nearby type uses the location endpoint, its own cache key and its own parser).
 * Responses are cached raw and parsed into the shared friendList, which buildAdapterData wraps for
 * FollowAdapter. A follow tap stores the target id; the follow reply writes the returned
 * relationship back into the list before it refreshes.
 */
package com.tortavia.cling.social.plusyou;

import app.adapter.FollowAdapter;
import app.model2.UserProfile;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ClingApi;

import android.content.Intent;
import android.os.Bundle;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class PlusyouFriendlistActivty extends ClingFinalBaseActivity {
    private static final String TAG = PlusyouFriendlistActivty.class.getSimpleName();

    /**
     * Read from the launching extras; Bundle.getInt yields 0 when the key is absent, which means
     * the popular type.
     */
    private int friendListType;

    private ArrayList friendList;
    /**
     * Thirty users are asked for per page; pageIndex starts at 1, is reset by onRefresh and
     * advanced by onLoadMore.
     */
    private int pageSize = 30;
    private int pageIndex = 1;

    /**
     * Total number of users reported by the server's "totalcount" field.
     */
    private int totalCount;
    private FollowAdapter friendListAdapter;

    /**
     * Builds the adapter with the current type, gives it this activity and the network service,
     * and sends follow taps to adapterClickListener.
     */
    private void setupAdapter(List data) {
        friendListAdapter = new FollowAdapter(
                PlusyouFriendlistActivty.this,
                data, friendListType);
        friendListAdapter.attachActivity(PlusyouFriendlistActivty.this, networkService);
        friendListAdapter.setOnFollowClickListener(adapterClickListener);
    }

    /**
     * Wraps the whole friendList in one map under "plusyoufriendlist" inside a one-element list;
     * it returns null while friendList is null, which refreshList treats as nothing to show.
     */
    private ArrayList buildAdapterData()
    {
        ArrayList dest = null;
        if (friendList != null) {
            Map map = new HashMap();
            map.put("plusyoufriendlist", friendList);
            dest = new ArrayList();
            dest.add(map);
        }
        return dest;
    }

    /**
     * Nearby replies carry the users directly as the "data" array. The old list is cleared only
     * when new entries exist, so an empty or missing array keeps the previous users on screen;
     * nearby results replace rather than append.
     */
    private void parseFriendList(Map src) {
        if (src != null) {
            ArrayList flist = DisplayUtils.getList(src, "data");

            if ((flist != null) && (flist.size() > 0)) {

                if (friendList != null) {
                    friendList.clear();
                }

                for (int i = 0; i < flist.size(); i++) {
                    Map item = (Map) flist.get(i);
                    UserProfile user = new UserProfile(item);

                    if (friendList == null) {
                        friendList = new ArrayList();
                    }
                    friendList.add(user);
                }
            }
        }
    }

    private void loadNearbyList()
    {
        Map dest = getCachedMap(TAG + "_Nearby");

        parseFriendList(dest);
    }

    /**
     * Type replies carry a "data" map holding "totalcount" and a "users" array. Page 1 replaces
     * the list and later pages append: with page 2 and 30 users already shown, 30 more make 60.
     */
    private void parseUserList(Map src) {
        ArrayList plist = null;
        if (src != null) {
            Map data = DisplayUtils.getMap(src, "data");

            if (data != null) {
                totalCount = DisplayUtils.getInt(data, "totalcount");

                plist = DisplayUtils.getList(data, "users");
            }

            if (plist != null) {
                ArrayList dest = null;

                for (Iterator iter = plist.iterator(); iter.hasNext(); ) {
                    Map item = (Map) iter.next();
                    UserProfile user = new UserProfile(item);

                    if (dest == null) {
                        dest = new ArrayList();
                    }
                    dest.add(user);
                }

                // the first page replaces the list, later pages are appended
                if(pageIndex<= 1){
                    // On page 1 an empty users array leaves dest null, so friendList becomes null
                    // and refreshList shows nothing new.
                    friendList = dest;
                }else{
                    if(friendList == null){
                        friendList = new ArrayList();
                    }
                    if(friendList != null && dest != null){
                        friendList.addAll(dest);
                    }

                }

            }
        }
    }

    private void loadFriendList() {
        // The cache key includes the type, e.g. the tag plus "_3" for city, the same key
        // cacheFriendList writes.
        Map dest = getCachedMap(TAG + "_" + friendListType);

        parseUserList(dest);
    }

    private void loadLocationList() {
        if(networkRequester !=null) {
            // Uses the last stored coordinates rather than a fresh location fix.
            float latitude = ClingSharedPreferenceUtil.getInstance().getLastUserLatitude();
            float longitude = ClingSharedPreferenceUtil.getInstance().getLastUserLongitude();
            networkRequester.requestPlusyouNearby(latitude,longitude,networkListener);
        }
    }

    /**
     * Maps the type number to the server's type string; type 4 and unknown values produce no
     * request, since nearby goes through loadLocationList.
     */
    private void requestFriendList()
    {
        ClingApi networkRequester = this.networkRequester;
        if (networkRequester != null) {
            String type = null;

            switch (friendListType) {
                case 0:
                    type = "popular";
                    break;
                case 1:
                    type = "active";
                    break;
                case 2:
                    type = "age";
                    break;
                case 3:
                    type = "city";
                    break;
                default:
                    break;
            }
            if (type != null) {
                networkRequester.requestPlusyouList(type, pageIndex, pageSize, networkListener);
            }
        }
    }

    private void cacheNearbyList(Map src)
    {
        if (src != null) {
            saveCache(TAG + "_Nearby", src);
        }
    }

    private void cacheFriendList(Map src)
    {
        if (src != null) {
            saveCache(TAG + "_" + friendListType, src);
        }
    }

    private void setTitleForType()
    {
        // Types 0, 1, 3 and 4 have titles; any other type leaves titleId at 0.
        int titleId = 0;
        switch (friendListType) {
            case 0:
                titleId = R.string.social_plusyou_hottest_youxinger;
                break;
            case 3:
                titleId = R.string.social_plusyou_most_in_city;
                break;
            case 1:
                titleId = R.string.social_plusyou_most_activity_youxinger;
                break;
            case 4:
                titleId = R.string.title_nearby;
                break;
            default:
                break;
        }

        navBar.setNavTitle(titleId);
    }

    private FollowAdapter.OnFollowClickListener adapterClickListener = new FollowAdapter.OnFollowClickListener() {
        @Override
        public void onFollowClick(int targetid)
        {
            if (networkRequester != null) {
                // The id is kept in a field so the follow/add reply can find which entry to
                // update.
                targetUserId = targetid;

                networkRequester.followUser(targetUserId, networkListener);
            }
        }
    };

    private int targetUserId;
    private int relationship;

    /**
     * Posts to the UI thread; the adapter is created and attached on the first non-empty data and
     * only updated afterwards.
     */
    private void refreshList() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
            ArrayList data = buildAdapterData();

            if ((data != null) && (data.size() > 0)) {
                if (friendListAdapter == null) {
                    setupAdapter(data);
                    if (friendListAdapter != null) {
                        listView.setAdapter(friendListAdapter);
                    }
                } else {
                    friendListAdapter.updateData(data);
                }
            }
            }
        });
    }

    /**
     * Writes the new relationship into the first entry whose status equals the stored target id,
     * then stops. The list is refreshed even when nothing matched.
     */
    private void updateRelationship(ArrayList dest) {
        if ((dest != null) && (dest.size() > 0)) {
            for (int i = 0; i < dest.size(); i++) {
                UserProfile user = (UserProfile) dest.get(i);

                if (user.status == targetUserId) {
                    user.relationship = relationship;
                    break;
                }
            }
        }
        refreshList();
    }

    protected ResponseListener networkListener = new ResponseListener() {

        @Override
        public void onResponse(ServerRequest request, String text) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object response) {
            createImageView(request.url, response);
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap dest) {
            stopRefresh();
            stopLoadMore();

            // Dispatches on URL prefix: type lists, nearby locations, or follow replies.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl
                            + "user/plusyou")) {

                cacheFriendList(dest);
                // Parsing goes back through the cache, so what is shown is always what was just
                // saved.
                loadFriendList();
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl
                    + "user/location")) {

                cacheNearbyList(dest);
                parseFriendList(dest);
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl
                    + "follow/add")) {

                LogUtil.logInfo(TAG, "follow/add map is " + dest.toString());

                dismissProgressAsync();
                stopLoadMore();
                stopRefresh();

                Map data = DisplayUtils.getMap(dest, "data");

                relationship = DisplayUtils.getInt(data, "relationship");

                // Follow replies refresh through updateRelationship and return early, skipping the
                // shared refreshList below.
                updateRelationship(friendList);
                return false;
            } else {
                // Replies to any other URL are ignored without touching the list.
                return false;
            }
            // Both list branches end here so the adapter sees the reparsed list.
            refreshList();
            return false;
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object errorMessage) {
            LogUtil.logInfo(TAG, "network failed is in");
            LogUtil.logInfo(TAG, "the failed request is " + request.requestName);

            // On failure only the indicators stop; the current list stays as it is.
            stopRefresh();
            stopLoadMore();

            showErrorMessage(errorMessage);
        }
    };

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.view_plusyou_friendlist_navbar);
    }

    @Override
    protected void initListView() {
        LogUtil.logInfo(TAG, "getPullRefreshView");
        listView = (XListView) this.findViewById(R.id.listview_plusyou_friendlist);
    }

    /**
     * Loads another page only when isLoggedIn returns true or the list is missing or empty;
     * otherwise it turns pull-to-load off. The page step turns 1 into 2 and 2 into 3, so
     * successive loads ask for pages 2, 3, 4.
     */
    @Override
    protected void onLoadMore(boolean isSlidingToLast)
    {
        LogUtil.logInfo(TAG, "onLoadMoreItems is in");
        if (isSlidingToLast) {

            if ((DisplayUtils.isLoggedIn() == true)
                    || (friendList == null)
                    || (friendList.size() <= 0)) {
                if (friendListType == 4) {
                    loadLocationList();
                } else {
                    pageIndex = pageIndex > 1 ? pageIndex + 1 : 2;
                    requestFriendList();
                }
            } else {
                stopLoadMore();
                listView.setPullLoadEnable(false);
            }

        } else {
            dismissProgressAsync();
            stopLoadMore();
        }
    }

    @Override
    protected void onRefresh()
    {
        // Load-more is re-enabled because onLoadMore may have turned it off.
        listView.setPullLoadEnable(true);

        if (friendListType == 4) {
            loadLocationList();
        } else {

            // Back to page 1, so the reply replaces the list instead of appending.
            pageIndex = 1;

            requestFriendList();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(TAG);

        Intent data = getIntent();

        if (data != null) {
            Bundle datas = data.getExtras();

            if (datas != null) {
                friendListType = datas.getInt("social_plusyou_typefriendlist");
            }
        }

        LogUtil.logInfo(TAG, "mnFriendListType is %d", friendListType);

        setTitleForType();

        // Cached content is loaded before the first refresh so the list shows without waiting for
        // the network.
        if (friendListType == 4) {
            loadNearbyList();
        } else {
            loadFriendList();
        }

        refreshList();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Uses the same reload condition as onLoadMore, but for non-nearby types requests the
        // current pageIndex without advancing it.
        if ((DisplayUtils.isLoggedIn() == true)
                || (friendList == null)
                || (friendList.size() <= 0)) {
            if (friendListType == 4) {
                loadLocationList();
            } else {
                requestFriendList();
            }
        }
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_plusyou_friendlist);
    }

}

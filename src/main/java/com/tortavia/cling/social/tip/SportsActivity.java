/*
 * Shows a list of sport events for the topic passed in the intent, sorted newest or hottest. On
 * create it fills the list from the cached page for the current topic and sort, and asks the
 * server only when that cache gave no items to build the adapter from. The two nav styles switch
 * the sort, clear the current items, and either show the cached page for that sort or request it.
 * Server replies for the list URL are cached under the same key, parsed into EventInfo objects and
 * pushed to the adapter on the UI thread.
 */
package com.tortavia.cling.social.tip;

import app.adapter.EventListAdapter;

import app.model.EventInfo;

import android.content.Intent;
import android.os.Bundle;

import app.util.DisplayUtils;
import app.util.FileConstants;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.net.ServerRequest;
import app.net.ResponseListener;

public class SportsActivity extends ClingFinalBaseActivity {
    public static final String TAG = "SportsActivity";

    /**
     * Every request passes this as the page and load-more is turned off in onCreate, so the list
     * only ever holds the first page.
     */
    private final int startPage = 0;
    private final int pageIncrement = 1;
    private int sortType = 0;   // 0 - newest, 1 - hottest
    /**
     * Replaced by the "topic_act" extra in onCreate; Bundle.getInt gives 0 when extras exist but
     * lack that key.
     */
    private int sportTopic = 1;
    /**
     * Holds one EventInfo per entry of the last "data" array; the same list is cleared and
     * refilled rather than replaced.
     */
    private ArrayList sportItems;
    private EventListAdapter sportAdapter = null;
    /**
     * Always holds a single map whose "sportsitems" key wraps the whole item list.
     */
    private ArrayList adapterData = null;

    /**
     * Sort 0 is sent as "new" and anything else as "hot"; with no requester nothing is sent and no
     * spinner is stopped.
     */
    private void requestSportList(){
        if(networkRequester != null){
            String sortBy = sortType==0 ? "new" : "hot";
            networkRequester.requestSuperSports(sportTopic, sortBy, startPage, requestCallback);
        }
    }
    private ResponseListener requestCallback = new ResponseListener() {
        @Override
        public void onFileDownloadResponse(ServerRequest request, Object response) {

        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object response) {
            // Both spinners are stopped before the error shows, so the list does not stay in its
            // loading state.
            stopRefresh();
            stopLoadMore();
            showErrorMessage(response);
        }

        @Override
        public void onResponse(ServerRequest request, String response) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {
            stopRefresh();
            stopLoadMore();
            // Only replies for the super-sports list URL are handled; any other reply is still
            // reported as consumed by returning true.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl +
                    "act/super/get")) {
                LogUtil.logInfo(TAG, "map is " +
                        map.toString());
                finishListLoading();


                // The cache key is TAG plus topic, e.g. "SportsActivity1" for topic 1, with "hot"
                // appended for the hottest sort, so each topic and sort keeps its own stored page.
                saveCache(cacheKey(), map);
                // The raw map is cached first, then parsed, so a later cache load goes through the
                // same fillSportItems path.
                fillSportItems(map);
                updateSportAdapter();
            }

            return true;
        }
    };

    /**
     * A null map leaves sportItems untouched, so a missing cache entry keeps whatever list was
     * already there.
     */
    private void fillSportItems(Map map){
        if(map != null){
            ArrayList arrList = (ArrayList) map.get("data");
            if(sportItems==null){
                sportItems = new ArrayList();
            }
            sportItems.clear();
            for(Iterator itr=arrList.iterator(); itr.hasNext();){
                Map tmpMap = (Map)itr.next();
                EventInfo sportItem = new EventInfo(tmpMap);
                sportItems.add(sportItem);
            }
        }
    }

    private String cacheKey(){
        return sortType==0 ? TAG + sportTopic : TAG + sportTopic + "hot";
    }

    private void loadCachedItems(){
        Map map = getCachedMap(cacheKey());
        fillSportItems(map);
    }

    /**
     * Does nothing when the list is empty, so an empty reply keeps the adapter's old contents; the
     * first non-empty call creates and attaches the adapter, later calls hand it the new data.
     */
    private void updateSportAdapter(){
        if(sportItems!=null && sportItems.size()>0){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Map contentMap = new HashMap();
                    contentMap.put("sportsitems", sportItems);
                    if(adapterData == null){
                        adapterData = new ArrayList();
                    }
                    adapterData.clear();
                    adapterData.add(contentMap);

                    if(sportAdapter==null){
                        sportAdapter = new EventListAdapter(SportsActivity.this, adapterData);
                        listView.setAdapter(sportAdapter);
                    }else {
                        sportAdapter.updateData(adapterData);
                    }
                }
            });
        }
    }

    /**
     * Loading the cache is a side effect here: a cached page for the current key replaces
     * sportItems before the size check.
     */
    private boolean hasCachedItems(){
        boolean bRes = false;
        loadCachedItems();
        if(sportItems!=null && sportItems.size()>0){
            bRes = true;
        }
        return bRes;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle para = intent.getExtras();
            if (para != null) {
                sportTopic = para.getInt("topic_act");
                LogUtil.logInfo(TAG, "mSportType is " +
                        sportTopic);
            }
        }

        // Topic 1 gets the trail title; every other topic gets the super-sport title.
        int navTitle = sportTopic==1 ? R.string.TXT_TRAIL : R.string.TXT_SUPERSPORT;
        navBar.setNavTitle(navTitle);
        listView.setPullLoadEnable(false);
        listView.setLastUpdateTag(TAG);

        loadCachedItems();
        // onCreate runs on the UI thread, where runOnUiThread runs the action at once, so
        // sportAdapter is already set when cached items exist and the request below is skipped.
        if(sportAdapter==null){
            updateSportAdapter();
        }
        if(sportAdapter==null){
            requestSportList();
        }
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView)findViewById(R.id.NavBarView);
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_sport_layout);
    }

    @Override
    protected void setNavStyleDefault() {
        super.setNavStyleDefault();
        // Items are cleared before the cache lookup so a miss leaves the list empty, which also
        // makes onNetworkReady request the new sort.
        sortType = 0;
        if(sportItems!=null){
            sportItems.clear();
        }
        if(hasCachedItems()){
            updateSportAdapter();
        }else{
            requestSportList();
        }
    }

    @Override
    protected void setNavStyleAlternate() {
        super.setNavStyleAlternate();
        sortType = 1;
        if(sportItems!=null){
            sportItems.clear();
        }
        if(hasCachedItems()){
            updateSportAdapter();
        }else{
            requestSportList();
        }
    }

    @Override
    protected void onNavText2Clicked() {
    }

    @Override
    protected void initListView() {
        listView = (XListView) findViewById(R.id.ActivityList);
    }

    @Override
    protected void onItemClicked(int position) {
        // Position 0 is ignored and the rest shift down by one, e.g. position 3 reads adapter item
        // 2.
        if(position > 0){
            int itemIndex = position - 1;
            EventInfo sportItem = (EventInfo)sportAdapter.getItem(itemIndex);
            Bundle bundle = new Bundle();
            bundle.putInt(FileConstants.idKey, sportItem.id);
            openActivityWithBundle(SportDetailsActivity.class, bundle);
        }
    }

    @Override
    protected void onRefresh() {
        requestSportList();
    }

    @Override
    protected void onNetworkReady() {
        if(networkRequester!=null) {
            // Requests when nothing is loaded yet, or when DisplayUtils reports that a refresh is
            // due even though items exist.
            if(sportItems==null || sportItems.size()<=0 || DisplayUtils.needsRefresh()){
                requestSportList();
            }
        }
    }
}

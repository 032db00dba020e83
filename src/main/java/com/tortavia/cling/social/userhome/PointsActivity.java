/*
 * Shows one user's points history in a pull-to-refresh list. On creation it reads the user id from
 * the intent extras and closes the screen unless the id is positive. It then loads any cached
 * response stored under the tag plus the user id. When the network is ready, it either requests
 * the points list or, if points are already loaded, just rebinds the list. Points-list responses
 * are cached and parsed into the shared pointsData, and the adapter is then built or updated on
 * the UI thread.
 */
package com.tortavia.cling.social.userhome;

import app.adapter.ActivityLogAdapter;

import app.model.PointsHistory;

import android.content.Intent;
import android.os.Bundle;

import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.net.ServerRequest;
import app.net.ResponseListener;

@Deprecated
public class PointsActivity extends ClingFinalBaseActivity {
    private final String tag = PointsActivity.class.getSimpleName();
    private int pointUser = -1;
    private PointsHistory pointsData;
    private ActivityLogAdapter adapter;

    private void initAdapter(ArrayList pts){
        if ( pts != null ) {
            adapter = new ActivityLogAdapter(this, pts);
        }
    }

    /**
     * Wraps the entire points list in one map under "pointlist", so the adapter always receives a
     * one-element list. Returns null before any data has been parsed. If points is null, the map
     * has no "pointlist" key.
     */
    private ArrayList buildPointList(){
        ArrayList pts = null;
        if ( pointsData != null ) {
            pts = new ArrayList();
            Map map = new HashMap();
            ArrayList ptList = pointsData.points;
            if ( ptList != null ) {
                map.put("pointlist", ptList);
            }else{
                LogUtil.logInfo(tag, "empty list");
            }
            pts.add(map);
        }
        return pts;
    }

    private void registerCallback(){
        if (networkRequester != null) {
            networkRequester.requestUserPointsList(responseCallback);
        }
    }

    /**
     * The payload must sit under "data". The first parse creates the history object, and later
     * parses reuse that same instance.
     */
    private void applyData(Map result){
        if ( result != null ) {
            Map coredata = (Map) result.get("data");
            if (coredata != null) {
                if (pointsData == null) {
                    pointsData = new PointsHistory(coredata);
                } else {
                    pointsData.parse(coredata);
                }
            }
        }
    }

    private void loadCachedPoints(){
        // For user 42 the key is "PointsActivity42", the same key that saveCache writes in the
        // response callback.
        Map cache = getCachedMap(tag + pointUser);
        if ( cache != null ) {
            applyData(cache);
        }
    }

    private void refreshAdapter() {
        // This can be called from the response callback, so all adapter and list changes are
        // posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList pts = buildPointList();
                // If pts is null, initAdapter leaves adapter null, so the list gets a null adapter
                // and the next refresh tries to create it again.
                if ( adapter == null ) {
                    initAdapter(pts);
                    listView.setAdapter(adapter);
                }
                else{
                    adapter.updateData(pts);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(tag);

        navBar.setNavTitle(R.string.point_title);

        Intent intent = getIntent();
        if ( null != intent ) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                pointUser = extras.getInt("pointuser");
            }
        }
        // getInt returns 0 for a missing extra, so an absent user id also closes the screen. Setup
        // below still runs after closeActivity.
        if ( pointUser <= 0 ){
            closeActivity();
        }

        listView.setLastUpdateTag(tag + pointUser);
        listView.setPullLoadEnable(false);

        loadCachedPoints();
    }

    @Override
    protected void onRefresh() {
        registerCallback();
    }

    @Override
    protected void onNetworkReady() {
        if (networkRequester == null) {
            return;
        }

        // A network request is made only when neither the cache nor an earlier response has
        // supplied points.
        if ( pointsData == null || pointsData.points == null ) {
            onRefresh();
        }else{
            refreshAdapter();
        }
    }

    protected ResponseListener responseCallback = new ResponseListener() {
        @Override
        public boolean onResponse(ServerRequest request, HashMap result) {
            stopRefresh();
            stopLoadMore();

            String strPattern = null;
            strPattern = ClingNetWorkService.mServerBaseUrl + "user/point/list";
            // Only points-list responses are cached and parsed, but every response still triggers
            // a refresh of the adapter.
            if (request.url.startsWith(strPattern)) { //points list
                finishListLoading();

                saveCache(tag + pointUser, result);
                applyData(result);
            }

            refreshAdapter();

            return true;
        }

        @Override
        public void onResponse(ServerRequest request, String result) {

        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse content) {
            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object result) {

        }

        // On failure the spinners stop and the error is shown, while any data already loaded stays
        // on screen.
        @Override
        public void onNetworkFailed(ServerRequest request, Object result) {
            stopRefresh();
            stopLoadMore();
            showErrorMessage(result);
        }
    };


}

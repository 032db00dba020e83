/*
 * Lists incoming friend requests. Each onResume asks for page 1 of the request list, with 30
 * entries. networkCallback accepts only replies whose URL starts with friend/request and that
 * carry a data map with a non-negative totalcount. For those, a UI-thread runnable has
 * loadRequests rebuild requestList and then refills the adapter from it. Tapping a row opens
 * UserReqPageActivity with that FriendModel.
 */
package com.tortavia.cling.social;

import app.adapter.HeaderRecyclerAdapter;
import app.adapter.NetworkRecyclerAdapter;

import app.model.FriendModel;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.net.ResponseListener;
import app.net.ServerRequest;

public class NewFriendRequestActivity extends ClingFinalBaseActivity {
    private static final String TAG = "NewFriendRequestActivity";
    private NetworkRecyclerAdapter requestAdapter = null;
    /**
     * loadRequests rebuilds it on the UI thread, and the same runnable then copies it into
     * requestAdapter.
     */
    private ArrayList requestList = new ArrayList();
    private RecyclerView requestRecyclerView;
    private int requestTotalCount = 0;
    private HeaderRecyclerAdapter.OnItemClickListener itemClickListener = new HeaderRecyclerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int i, Object obj) {
            FriendModel friend = (FriendModel) obj;
            LogUtil.logInfo(NewFriendRequestActivity.TAG, "click item is " + friend.toString());
            Intent intent = new Intent(NewFriendRequestActivity.this, UserReqPageActivity.class);
            intent.putExtra("personinfo", friend);
            NewFriendRequestActivity.this.startActivity(intent);
        }
    };
    private ResponseListener networkCallback = new ResponseListener() {
        @Override
        public void onFileDownloadResponse(ServerRequest request, Object obj) {
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object obj) {
        }

        @Override
        public void onResponse(ServerRequest request, String str) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse httpResponse) {
            return false;
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {
            // A null map, a missing data entry or a negative totalcount leaves the list as it was,
            // and the method returns false in every case.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "friend/request") && map != null) {
                Object obj = map.get("data");
                if (obj != null) {
                    // Declared final so the UI-thread runnable can capture it.
                    final Map map2 = (Map) obj;
                    requestTotalCount = DisplayUtils.getInt(map2, "totalcount");
                    LogUtil.logInfo(TAG, "FriendReqTotalCount is " + requestTotalCount);
                    if (requestTotalCount >= 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Parsing happens inside the runnable, so requestList is only ever
                                // changed on the UI thread, just before the adapter is refilled.
                                loadRequests(map2);
                                requestAdapter.clearItems();
                                requestAdapter.addItems(requestList);
                            }
                        });
                    }
                }
            }
            return false;
        }
    };

    @Override
    protected void initNavBar() {
        this.navBar = (NavigationBarView) findViewById(R.id.new_friend_request_nav_bar);
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.settings_friend_request_layout);
    }

    @Override
    protected void onRefresh() {
    }

    /**
     * requestList is cleared before the null or empty check, so a reply with no items empties the
     * screen once the adapter is refilled.
     */
    private void loadRequests(Map map) {
        if (map != null) {
            ArrayList list = DisplayUtils.getList(map, "data");
            this.requestList.clear();
            if (list != null && list.size() > 0) {
                LogUtil.logInfo(TAG, "mArrMapData.size is " + list.size());
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    FriendModel friend = new FriendModel((Map) it.next());
                    // Rows here are pending requests, so request status is enabled, unlike the
                    // friend list in FriendMainActivity.
                    friend.setReqStatusEnabled(true);
                    this.requestList.add(friend);
                }
            }
            LogUtil.logInfo(TAG, "mArrFriendData.size is " + this.requestList.size());
        }
    }

    private void setupRecyclerView() {
        this.requestRecyclerView.setLayoutManager(new LinearLayoutManager(this, 1, false));
        this.requestRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // requestAdapter must exist before the first reply, since the runnable calls it without a
        // null check.
        if (this.requestAdapter == null) {
            this.requestAdapter = new NetworkRecyclerAdapter(this);
        }
        this.requestRecyclerView.setAdapter(this.requestAdapter);
        this.requestAdapter.setItemClickListener(this.itemClickListener);
    }

    private void findViews() {
        // Must run before setupRecyclerView, which uses requestRecyclerView.
        this.requestRecyclerView = (RecyclerView) findViewById(R.id.request_recycler_view);
    }

    private void setupNavigationBar() {
        this.navBar.setNavTitle(R.string.vg_friend_newrequest);
        this.navBar.setNavLeftClickable(true);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LogUtil.enableTag(TAG);
        findViews();
        setupNavigationBar();
        setupRecyclerView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without networkRequester no request is sent and the list keeps its last contents.
        // Because the request is sent on every resume, the list also refreshes after returning
        // from UserReqPageActivity.
        if (this.networkRequester != null) {
            this.networkRequester.requestClingFriendReqList(1, 30, this.networkCallback);
        }
    }
}

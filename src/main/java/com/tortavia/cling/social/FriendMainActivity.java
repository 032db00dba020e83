/*
 * Shows the user's friends in a vertical list, plus a badge when friend requests are pending. Each
 * onResume sends two requests, and networkCallback tells the replies apart by URL prefix. The
 * friend/request reply stores the pending count and toggles the badge. The friend/page reply
 * rebuilds friendList through loadFriends and then swaps it into friendAdapter on the UI thread.
 * Tapping a friend opens UserReqPageActivity, the new-friend row opens NewFriendRequestActivity,
 * and the right nav button opens AddFriendNewActivity.
 */
package com.tortavia.cling.social;

import app.adapter.HeaderRecyclerAdapter;
import app.adapter.NetworkRecyclerAdapter;

import app.model.FriendModel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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

public class FriendMainActivity extends ClingFinalBaseActivity {
    private static final String TAG = "FriendMainActivity";
    private NetworkRecyclerAdapter friendAdapter = null;
    /**
     * Holds the FriendModel items from the last friend/page reply; loadFriends rewrites it and a
     * UI-thread runnable copies it into friendAdapter.
     */
    private ArrayList friendList = new ArrayList();
    private RecyclerView friendRecyclerView;
    /**
     * Only its sign matters: refreshRequestBadge shows the badge when it is above 0.
     */
    private int friendRequestCount = 0;
    private int friendTotalCount = 0;
    private HeaderRecyclerAdapter.OnItemClickListener itemClickListener = new HeaderRecyclerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int i, Object obj) {
            FriendModel friend = (FriendModel) obj;
            LogUtil.logInfo(FriendMainActivity.TAG, "click item is " + friend.toString());
            // Opens UserReqPageActivity for the tapped friend, passing the FriendModel under the
            // personinfo extra key.
            Intent intent = new Intent(FriendMainActivity.this, UserReqPageActivity.class);
            intent.putExtra("personinfo", friend);
            FriendMainActivity.this.startActivity(intent);
        }
    };
    private ImageView requestBadge;
    private RelativeLayout newFriendLayout;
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

        // Handles both the pending-request count and the friend list page, distinguished by URL
        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {
            // A reply whose URL matches neither prefix is ignored, and the method returns false in
            // every case.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "friend/request")) {
                if (map != null) {
                    Object obj = map.get("data");
                    if (obj != null) {
                        Map map2 = (Map) obj;
                        // Stored before refreshRequestBadge so the runnable it posts reads the new
                        // count; for example, a totalcount of 3 shows the badge and 0 hides it.
                        friendRequestCount = DisplayUtils.getInt(map2, "totalcount");
                        LogUtil.logInfo(FriendMainActivity.TAG, "FriendReqTotalCount is " + friendRequestCount);
                        refreshRequestBadge();
                    }
                }
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "friend/page")) {
                LogUtil.logInfo(FriendMainActivity.TAG, "ClingResonse friend/page map is " + map.toString());
                // friendList is rebuilt on the thread that delivered the reply; only the adapter
                // update is moved to the UI thread.
                loadFriends(map);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first replaces the shown rows instead of appending, so repeated
                        // onResume calls do not duplicate friends.
                        friendAdapter.clearItems();
                        friendAdapter.addItems(friendList);
                    }
                });
            }
            return false;
        }
    };

    @Override
    protected void initNavBar() {
        this.navBar = (NavigationBarView) findViewById(R.id.nav_bar);
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.social_friend_main);
    }

    @Override
    protected void onRefresh() {
    }

    private void setupNewFriendEntry() {
        this.newFriendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivity(NewFriendRequestActivity.class);
            }
        });
    }

    /**
     * A null map or a missing data entry leaves friendList as it was. Otherwise the list is
     * cleared first, so a negative totalcount or an empty or absent data list ends with no friends
     * shown.
     */
    private void loadFriends(HashMap hashMap) {
        if (hashMap != null) {
            Object obj = hashMap.get("data");
            if (obj != null) {
                Map map = (Map) obj;
                this.friendTotalCount = DisplayUtils.getInt(map, "totalcount");
                this.friendList.clear();
                LogUtil.logInfo(TAG, "FriendTotalCount is " + this.friendTotalCount);
                if (this.friendTotalCount >= 0) {
                    ArrayList list = DisplayUtils.getList(map, "data");
                    if (list != null && list.size() > 0) {
                        Iterator it = list.iterator();
                        while (it.hasNext()) {
                            FriendModel friend = new FriendModel((Map) it.next());
                            // Friends are built with request status off, unlike
                            // NewFriendRequestActivity, which turns it on for pending requests.
                            friend.setReqStatusEnabled(false);
                            this.friendList.add(friend);
                        }
                    }
                }
            }
        }
    }

    private void setupRecyclerView() {
        this.friendRecyclerView.setLayoutManager(new LinearLayoutManager(this, 1, false));
        this.friendRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // friendAdapter must exist before the first friend/page reply, whose runnable calls it
        // without a null check.
        if (this.friendAdapter == null) {
            this.friendAdapter = new NetworkRecyclerAdapter(this);
        }
        this.friendRecyclerView.setAdapter(this.friendAdapter);
        this.friendAdapter.setItemClickListener(this.itemClickListener);
    }

    /**
     * Must run before initView, since setupNewFriendEntry and refreshRequestBadge use the views
     * found here.
     */
    private void findViews() {
        this.newFriendLayout = (RelativeLayout) findViewById(R.id.new_friend_layout);
        this.requestBadge = (ImageView) findViewById(R.id.request_badge);
        this.friendRecyclerView = (RecyclerView) findViewById(R.id.friends_recycler_view);
    }

    private void initView() {
        setupNavigationBar();
        setupNewFriendEntry();
        // friendRequestCount is still 0 here, so the badge starts hidden until the first
        // friend/request reply.
        refreshRequestBadge();
    }

    private void setupNavigationBar() {
        this.navBar.setNavTitle(R.string.settings_friend_recomm);
        this.navBar.setNavLeftClickable(true);
        this.navBar.setNavRightClickable(true);
        this.navBar.setNavRightImageSize(DisplayUtils.dpToPx(20.0f), DisplayUtils.dpToPx(20.0f));
        this.navBar.setNavRightImageScaleType(ImageView.ScaleType.FIT_CENTER);
        this.navBar.offsetNavRightView(DisplayUtils.dpToPx(10.0f));
        this.navBar.setNavRightImage(R.drawable.birthdate_add_icon);
    }

    private void refreshRequestBadge() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 0 and 8 are View.VISIBLE and View.GONE, so with no pending requests the badge
                // takes no layout space.
                requestBadge.setVisibility(friendRequestCount > 0 ? 0 : 8);
            }
        });
    }

    @Override
    protected void onNavText2Clicked() {
        openActivity(AddFriendNewActivity.class);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LogUtil.enableTag(TAG);
        // The views found first are needed by initView and setupRecyclerView, and the adapter must
        // exist before onResume triggers the first reply.
        findViews();
        initView();
        setupRecyclerView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without networkRequester nothing is requested, and the list and badge keep their last
        // values. The two replies update separate state, so the order they arrive in does not
        // matter.
        if (this.networkRequester != null) {
            this.networkRequester.requestClingFriendReqList(1, 30, this.networkCallback);
            this.networkRequester.requestMyClingFriendList(1, 30, this.networkCallback);
        }
    }
}

/*
 * Deprecated invite screen that shows the user's friend list in an at-someone panel for picking
 * friends to invite. On create it parses the cached first page. Refresh and load-more then request
 * pages of pageSize, and friendListCallback parses each page on the UI thread, updates the panel
 * and advances pageIndex. Confirming hides the panel and stores the picked friends in friendData.
 */
package com.tortavia.cling.util.baseactivity;

import app.model.FriendListData;

import android.os.Bundle;
import android.view.View;

import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.HealthClubGroupMembersView;
import com.tortavia.cling.baseview.SocialAtSomeOneView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.model2.UserProfile;

import app.net.ServerRequest;
import app.net.ResponseListener;

@Deprecated
public class ClingInviteFriendsActivity extends ClingFinalBaseActivity
{
    private final String tagName = ClingInviteFriendsActivity.class.getSimpleName();
    protected ArrayList friendList = null;
    protected FriendListData friendData;
    /**
     * Total reported by the first page; it stays -1 until known, which keeps load-more enabled.
     */
    private int totalCount = -1;
    /**
     * Next page to request, starting at 1; onRefresh resets it and each parsed response advances
     * it.
     */
    private int pageIndex = 1;
    private final int pageSize = 100;
    private int groupId = 0;
    protected HealthClubGroupMembersView groupMembersView = null;
    protected ArrayList selectedFriends2 = null;
    private boolean isLoading = false;

    private Map loadFriendListCache() {
        return getCachedMap(tagName + "_FriendList");
    }

    /**
     * A first page (pageIndex at most 1) is saved as the cache, sets totalCount and clears the
     * list before its follows are added; later pages only append. Each follow map becomes a
     * UserProfile, and the list is created on demand.
     */
    private void parseFriendList(Map map) {
        if (map != null) {
            Map data = (Map) map.get("data");
            if (pageIndex <= 1) {
                saveFriendList(map);

                if (data != null) {
                    totalCount = DisplayUtils.getInt(data, "totalcount");
                }

                if (friendList != null) {
                    // Prevent duplicates.
                    friendList.clear();
                }
            }

            if (data != null) {
                ArrayList follows = DisplayUtils.getList(data, "follows");
                for (Object object : follows) {
                    Map followMap = (Map) object;
                    UserProfile ui = new UserProfile(followMap);
                    if (friendList == null) {
                        friendList = new ArrayList();
                    }
                    friendList.add(ui);
                }

            }
        }
    }

    private void saveFriendList(Map map) {
        saveCache(tagName + "_FriendList", map);
    }

    /**
     * Acts only when the requested visibility differs from atPanelShown; with animation, slide-out
     * runs only if the panel is currently visible.
     */
    @Override
    protected void setAtPanelVisible(boolean visible, boolean anims) {
        if (atSomeOneView != null && atPanelShown != visible) {
            atPanelShown = visible;
            if (anims) {
                if (visible) {
                    slideInFromRight(atSomeOneView, true);
                } else {
                    if (atSomeOneView.getVisibility() == View.VISIBLE) {
                        slideOutToRight(atSomeOneView, true);
                    }
                }
            } else {
                atSomeOneView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Relies on the base method leaving atSomeOneView set, then points listView at the panel's
     * refresh view so pull-refresh and load-more drive the friend paging.
     */
    @Override
    protected void ensureAtView() {
        super.ensureAtView();

        atSomeOneView.setOnConfirmClickListener(confirmListener);

        listView = atSomeOneView.getRefreshView();

        listView.setXListViewListener(this.listViewListener);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setLastUpdateTag(tagName + "_groupList");
    }

    /**
     * Pages are requested only while the panel is visible; otherwise load-more is turned off.
     */
    @Override
    protected void onLoadMore(boolean forPopulating) {
        if (atSomeOneView != null && atSomeOneView.getVisibility() == View.VISIBLE) {
            requestFriendList();
        } else {
            stopLoadMore();
            listView.setPullLoadEnable(false);
        }
    }

    @Override
    protected void onRefresh() {
        // Request refresh.
        if (atSomeOneView != null && atSomeOneView.getVisibility() == View.VISIBLE) {
            pageIndex = 1;
            requestFriendList();
        }

        showDefaultProgress();
    }

    /**
     * Does nothing for an empty list. With totalCount 250 and pageSize 100, the list holds 250
     * entries after the third page and load-more is disabled.
     */
    protected void updateFriendListView() {
        if (friendList != null && friendList.size() > 0) {
            ensureAtView();

            friendCandidates = friendData.selectedFriends;

            // Check for paging count.
            if (totalCount > 0 && (friendList == null || friendList.size() >= totalCount)) {
                listView.setPullLoadEnable(false);
            }

            atSomeOneView.setFriendData(friendList, getResources().getString(R.string.community_invite_to_join));

            atSomeOneView.setSelectedUserList(friendData.selectedFriends);

            setAtPanelVisible(true, true);
        }
    }

    protected void requestFriendList() {
        if (networkRequester != null) {
            networkRequester.requestFriendList(groupId, 0, pageIndex,
                    pageSize, friendListCallback);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(tagName);

        friendData = new FriendListData();

        // Parse cached friend list.
        parseFriendList(loadFriendListCache());
    }

    private ResponseListener friendListCallback = new ResponseListener() {
        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse result) {
            return false;
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "follow/both?")) {
                dismissProgressAsync();

                stopLoadMore();
                stopRefresh();

                final HashMap responseMap = map;

                // Parsing and view updates run on the UI thread, and pageIndex grows only after
                // the page is parsed, so parseFriendList still sees the number of the page just
                // received.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        parseFriendList(responseMap);

                        updateFriendListView();

                        pageIndex++;
                    }
                });
            }

            return true;
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object data) {
            showErrorMessage(data);
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object result) {

        }

        @Override
        public void onResponse(ServerRequest request, String result) {

        }
    };


    protected SocialAtSomeOneView.OnConfirmClickListener confirmListener = new SocialAtSomeOneView.OnConfirmClickListener() {

        // The panel's selection replaces friendData.selectedFriends, which updateFriendListView
        // passes back to the panel the next time it is shown.
        @Override
        public void onConfirm() {
            // Hide the panel and keep the selected friends.
            setAtPanelVisible(false, true);
            friendData.selectedFriends = atSomeOneView.getSelectedFriendUpmList();
        }
    };
}

/*
 * Shows a group's members in a paged, pull-to-refresh list, lets any viewer follow a member, and
 * lets an admin switch to a second view to pick and delete members. onCreate reads the group id,
 * admin flag and request type from the intent and shows the last cached response at once; onResume
 * then asks the server for page 1. Every server reply arrives in one listener that routes by URL
 * prefix. Member pages are cached, parsed into the shared memberList and pushed to the visible
 * view; follow replies patch one entry; a delete reply closes the activity. Requests and
 * parseMembers both read pageIndex, so the delete view copies its own page counter into it before
 * requesting.
 */
package com.tortavia.cling.social.group;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.model2.MemberProfile;
import app.model2.UserProfile;
import app.net.ImageUploader;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.HealthClubGroupMembersView;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class HealthClubGroupMemberActivity extends ClingFinalBaseActivity {
    private static final String TAG = "HealthClubGroupMemberActivity";
    public static final String BUNDLE_KEY_GROUP_MEMBER_GROUP_ID = "com.tortavia.cling.social.HealthClubGroupMemberActivity.BUNDLE_KEY_GROUP_MEMBER_GROUP_ID";

    /**
     * Browsing list (R.id.groupMembersView), built in onCreate; delMembersView is the admin delete
     * list and stays null until showSearchResults first builds it.
     */
    private HealthClubGroupMembersView joinMembersView = null;
    private HealthClubGroupMembersView delMembersView = null;

    private String searchNickName;
    private int groupId = 0;
    private boolean isAdmin = false;
    private int userId = 0;
    /**
     * Either "member" or "sync"; it picks the request method, the cache key and the nav title.
     * onCreate falls back to "member" when the extra is absent.
     */
    private String reqType = "member";

    public static final String BUNDLE_KEY_GROUP_MEMBER_GROUP_IsAdmin = "com.tortavia.cling.social.HealthClubGroupMemberActivity.BUNDLE_KEY_GROUP_MEMBER_GROUP_IsAdmin";
    public static final String BUNDLE_KEY_GROUP_MEMBER_GROUP_REQTYPE = "com.tortavia.cling.social.HealthClubGroupMemberActivity.BUNDLE_KEY_GROUP_MEMBER_GROUP_REQTYPE";

    private boolean membersLoaded = false;

    /**
     * Page sent with every request; parseMembers clears memberList only while this is 1 or less,
     * so higher pages are appended.
     */
    private int pageIndex = 1;
    private int pageSize = 50;
    /**
     * Page counter for the delete view; onLoadMore and onRefresh copy it into pageIndex before
     * requesting.
     */
    private int joinPageIndex = 1;
    private int joinPageSize = 50;
    /**
     * Server-reported total, compared with memberList.size() to turn off load-more and in
     * onResume's reload check.
     */
    private int totalCount ;

    /**
     * One list shared by both views and updated in place by follow replies, so re-rendering either
     * view shows the same entries.
     */
    private ArrayList memberList = new ArrayList();
    private List unusedList = new ArrayList();
    protected ArrayList cachedMembers = null;
    private int selectedMemberId;
    private ArrayList selectedIds = new ArrayList();
    /**
     * Set after onResume issues its first request.
     */
    private boolean hasLoaded = false;

    /**
     * Call back for the follow user request
     */
    private HealthClubGroupMembersView.FollowListener followListener = new HealthClubGroupMembersView.FollowListener() {
        @Override
        public void onFollow(int memberId) {
            if (networkRequester != null) {
                // Stored before the request so the follow/add reply can find which entry to
                // update.
                selectedMemberId = memberId;
                networkRequester.followUser(memberId, responseListener);
            }
        }
    };

    /**
     * The response listener realization.
     */
    private ResponseListener responseListener = new ResponseListener() {


        @Override
        public void onFileDownloadResponse(ServerRequest req, Object obj) {
            createImageView(req.url, obj);
        }

        @Override
        public void onNetworkFailed(ServerRequest req, Object obj) {
            showErrorMessage(obj);
        }

        @Override
        public void onResponse(ServerRequest req, String result) {

        }

        @Override
        public boolean onSimpleResponse(ServerRequest reqw, HttpResponse response) {

            return false;
        }

        @Override
        public boolean onResponse(ServerRequest req, HashMap map) {
            // Replies are told apart only by URL prefix, so each branch must match the path its
            // request method builds.
            if (req.url.startsWith(ImageUploader.getServerUrl())) {
                dismissProgressAsync();
                String url = extractDataField(map, false);
                if (url != null && url.length() > 0) {
                    LogUtil.logInfo(TAG, "url is " + url);
                }
            } else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/members?")) {
                LogUtil.logInfo(TAG, "group/members map is " + map.toString());
                dismissProgressAsync();
                stopRefresh();
                stopLoadMore();
                // The raw map is cached before parsing, so loadMemberList can restore this page on
                // the next launch.
                cacheResponse(map);
                parseMembers(map);
                // View and nav updates are posted with runOnUiThread so they run on the UI thread,
                // whichever thread delivers the reply.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // In "member" mode the right nav button is hidden when the list has 0 or 1
                        // entries, e.g. a group whose only member is the viewer. It is shown for
                        // any other size, for a null list and for any "sync" list.
                        if (memberList == null || memberList.size() > 1 || !reqType.equals("member")) {
                            navBar.setNavRightTextVisible(true);
                            navBar.setNavRightClickable(true);
                        } else {
                            navBar.setNavRightTextVisible(false);
                            navBar.setNavRightClickable(false);
                        }
                        if (joinMembersView != null && joinMembersView.getVisibility() == View.VISIBLE) {
                            joinMembersView.setJoinMembersList(memberList);
                        } else if (delMembersView != null && delMembersView.getVisibility() == View.VISIBLE) {
                            delMembersView.setDelMembersList(memberList);
                        }
                    }
                });
            } else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "follow/add")) {
                LogUtil.logInfo(TAG, "follow/add map is " + map.toString());
                dismissProgressAsync();
                stopRefresh();
                stopLoadMore();

                Map info = DisplayUtils.getMap(map, "data");
                int followStatus = DisplayUtils.getInteger(info, "relationship");
                // Updates the relationship of the first entry whose status equals
                // selectedMemberId, then stops; if no entry matches, the list is re-rendered
                // unchanged.
                if (memberList != null && memberList.size() > 0) {
                    for (int index = 0; index < memberList.size(); index++) {
                        UserProfile profile = (UserProfile) memberList.get(index);
                        if (profile.status == selectedMemberId) {
                            profile.relationship = followStatus;
                            break;
                        }
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        joinMembersView.setJoinMembersList(memberList);
                    }
                });
            } else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/memberdelete?")) {
                LogUtil.logInfo(TAG, "onResponse group/delete map is " + map.toString());
                dismissProgressAsync();
                showToast(getString(R.string.delete_success));
                // A successful delete ends the activity instead of reloading the list.
                finishWithOk();
            }
            return true;
        }
    };
    private boolean delViewShown = false;
    /**
     * Move the delete members view in or out.
     *
     * @param show    The flag to show it or not.
     * @param animate The flag to animate or not.
     */
    private void setDelViewVisible(boolean show, boolean animate) {
        if (delMembersView != null) {
            // delViewShown makes repeated calls with the same value no-ops. An animated hide
            // slides only a view that is still visible, so handleNavBack, which hides the view
            // first, just clears the flag.
            if (delViewShown != show) {
                delViewShown = show;

                if (!animate) {
                    delMembersView.setVisibility(show ? View.VISIBLE : View.GONE);
                } else {
                    if (show) {
                        slideInFromRight(delMembersView, true);
                    } else {
                        if (delMembersView.getVisibility() == View.VISIBLE) {
                            slideOutToRight(delMembersView, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set up the delete members view and its list.
     */
    private void initDelMembersView() {
        delMembersView = (HealthClubGroupMembersView) findViewById(R.id.followView);
        // Made visible here before setDelViewVisible runs, so showSearchResults gets the slide-in
        // animation on a view that is already showing.
        delMembersView.setVisibility(View.VISIBLE);
        delMembersView.setConfirmText(R.string.delete);
        delMembersView.setConfirmVisible(true);

        // listView is switched from the browsing list to this one, so later stopRefresh and
        // setPullLoadEnable calls act on the delete list.
        listView = delMembersView.getRefreshView();
        String lastUpdateTag = TAG + "_memberList";

        listView.setXListViewListener(listViewListener);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setLastUpdateTag(lastUpdateTag);
    }

    private void loadMemberList() {
        Map map = null;
        // Keys combine TAG, groupId and a per-type suffix; for group 12 in "member" mode the key
        // is TAG + "12_STRING_GROUPMEMBER". Any other reqType reads no cache and leaves the list
        // as it was.
        if (reqType.equals("member")) {
            map = getCachedMap(TAG + groupId + "_STRING_GROUPMEMBER");
        } else if (reqType.equals("sync")) {
            map = getCachedMap(TAG + groupId + "_STRING_GROUP_DEVICEDYNAMIC");
        }
        if (map != null) {
            parseMembers(map);
        }
    }

    private void parseMembers(Map gMap) {
        if (gMap != null) {
            LogUtil.logInfo(TAG, "loadJoinListFromMap map is " + gMap.toString());
            Map data = DisplayUtils.getMap(gMap, "data");
            if (data != null) {
                totalCount = DisplayUtils.getInteger(data,"totalcount");
                // Only a first-page reply (pageIndex <= 1) replaces the list; later pages append.
                // For example, pages 1 and 2 of 50 each leave 100 entries.
                if (pageIndex <=1 && memberList != null) {
                    memberList.clear();
                }
                userId = DisplayUtils.getInteger(data, "userid");
                // Only ever sets the flag to true; a reply with admin 0 keeps the value passed in
                // the intent or set earlier.
                if(DisplayUtils.getInteger(data, "admin") == 1) {
                    isAdmin = true;
                }

                ArrayList<Map> resultList = DisplayUtils.getArrayList(data, "members");
                if(resultList != null){
                    for(Map module: resultList) {
                        UserProfile profile = new UserProfile(module);
                        if (memberList == null)
                            memberList = new ArrayList();
                        memberList.add(profile);
                    }
                }
            }
        }
        LogUtil.logInfo(TAG, "marrJoinList.size is " + memberList.size());
    }

    /**
     * Switch from the member list to the delete members view.
     */
    private void showSearchResults() {

        joinMembersView.setVisibility(View.GONE);
        // Does nothing more when memberList is empty, so the browsing view is hidden and no delete
        // view is shown.
        membersLoaded = true;

        if (memberList != null && memberList.size() > 0) {
            initDelMembersView();
            // With every member already loaded, e.g. 50 entries and totalCount 50, pulling to load
            // more is turned off.
            if(memberList.size() >= totalCount){
                listView.setPullLoadEnable(false);
            }
            LogUtil.logInfo(TAG, "marrJoinList size is " + memberList.size());
            searchNickName = delMembersView.getSearchNickName();
            // When a nickname is typed, the view is filled with the search result for that name
            // rather than the full list.
            if(searchNickName != null && searchNickName.length() > 0) {
                delMembersView.setSearchMemberList(memberList);
            }else{
                delMembersView.setDelMembersList(memberList);
            }
            setDelViewVisible(true, true);
            delMembersView.setOnSearchListener(searchListener);
            delMembersView.setOnConfirmClickListener(deleteListener);
        }
    }

    private void deleteMembers(ArrayList selectedIds) {
        if (networkRequester != null) {
            networkRequester.deleteGroupMembers(groupId, selectedIds, responseListener);
        }
    }
    private void requestMembers(String searchNickName) {
        if (networkRequester != null) {
            networkRequester.requestGroupMembers(groupId, pageIndex, pageSize, searchNickName, responseListener);
        }
    }

    private void requestMembersByType(String searchNickName, String reqType) {
        if (networkRequester != null) {
            // "member" uses the plain members request; "sync" uses the list request that also
            // sends reqType; any other type sends nothing.
            if(reqType.equals("member")){
                requestMembers(searchNickName);
            }else if(reqType.equals("sync")) {
                networkRequester.requestGroupMemberList(groupId, pageIndex, pageSize, searchNickName, reqType, responseListener);
            }
        }
    }

    private void cacheResponse(Map gMap) {
        if (gMap != null) {
            // Uses the same keys as loadMemberList, so each group and type keeps its own latest
            // reply.
            if (reqType.equals("member")) {
                saveCache(TAG + groupId + "_STRING_GROUPMEMBER", gMap);
            }else if (reqType.equals("sync")) {
                saveCache(TAG + groupId + "_STRING_GROUP_DEVICEDYNAMIC", gMap);
            }
        }
    }

    private HealthClubGroupMembersView.ConfirmListener deleteListener = new HealthClubGroupMembersView.ConfirmListener(){
        @Override
        public void onConfirm() {
            // Does nothing when nothing is selected. Otherwise selectedIds is cleared and refilled
            // with the status field of each selected profile, and the dialog asks for
            // confirmation.
            ArrayList<UserProfile> userList = delMembersView.getSelectedFriendUpmList();

            if( userList != null && userList.size() > 0) {
                selectedIds.clear();
                Iterator<UserProfile> iterator = userList.iterator();
                while(iterator.hasNext()){
                    MemberProfile userProfile = iterator.next();
                    selectedIds.add((Integer)userProfile.status);
                }
                showDeleteDialog();
            }
        }
    };

    private HealthClubGroupMembersView.SearchListener searchListener = new HealthClubGroupMembersView.SearchListener(){
        @Override
        public void onSearch() {
            // Search filters the already-loaded memberList in whichever view is visible and does
            // not send a request.
            if(joinMembersView.getVisibility() == View.VISIBLE) {
                joinMembersView.setSearchMemberList(memberList);

            }else if(delMembersView.getVisibility() == View.VISIBLE){
                delMembersView.setSearchMemberList(memberList);
            }
        }
    };

    /**
     * Create and show the dialog confirming the deletion of the selected members.
     */
    private void showDeleteDialog() {
        AlertDialog dialog = createAlertDialog(this, 2, null, getString(R.string.delete_alert_tips));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.delete_sure), (dialog1, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The delete request is sent only from the positive button, with the ids
                    // collected in onConfirm; the negative button's empty handler leaves the list
                    // untouched.
                    if(selectedIds != null && selectedIds.size() > 0) {
                        deleteMembers(selectedIds);
                        delMembersView.performConfirm();
                    }
                    break;
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.delete_cancel), (dialog1, which) -> {

        });
        dialog.show();
    }

    /**
     * Initialize the navigation bar.
     */
    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.navigation_bar);
    }

    @Override
    protected void handleNavBack() {
        // Back from the delete view returns to the browsing list and restores both nav buttons;
        // back from the browsing list is left to the base class.
        if (delMembersView != null && delMembersView.getVisibility() == View.VISIBLE ) {
            delMembersView.setVisibility(View.GONE);
            joinMembersView.setVisibility(View.VISIBLE);
            setDelViewVisible(false, true);
            navBar.setNavLeftVisible(true);
            navBar.setNavLeftClickable(true);
            navBar.setNavRightTextVisible(true);
            navBar.setNavRightClickable(true);
        }else {
            setDelViewVisible(false, false);
            super.handleNavBack();
        }
    }

    @Override
    protected void onNavText2Clicked() {
        // Only admins can enter the delete view; for others the right button does nothing.
        if (isAdmin) {
            showSearchResults();
            joinMembersView.hideKeyboard();
            navBar.setNavTitle(R.string.nav_title_delete);
            navBar.setNavLeftVisible(true);
            navBar.setNavLeftClickable(true);
            navBar.setNavRightTextVisible(false);
            navBar.setNavRightClickable(false);
        }
    }


    @Override
    protected void onLoadMore(boolean isSystem) {
        LogUtil.logInfo(TAG, "onLoadMoreItems is in");
        // isSystem true means a real load-more request: the first pull after page 1 asks for page
        // 2, the next for page 3. Otherwise the progress and refresh spinners are just stopped.
        if(isSystem) {
            if(joinMembersView.getVisibility() == View.VISIBLE) {
                if(pageIndex <= 1 ) {
                    pageIndex = 2;
                }else{
                    pageIndex++;
                }
                String nickName = joinMembersView.getSearchNickName();
                searchNickName = nickName;
                requestMembersByType(nickName, reqType);
            }else if(delMembersView != null && delMembersView.getVisibility() == View.VISIBLE){
                if(joinPageIndex <= 1 ) {
                    joinPageIndex = 2;
                }else{
                    joinPageIndex++;
                }

                LogUtil.logInfo(TAG, "onRefreshingView Join is in");
                String nickName = delMembersView.getSearchNickName();
                searchNickName = nickName;
                // Requests and parseMembers read pageIndex, so the delete view's counter is copied
                // into it before requesting.
                pageIndex = joinPageIndex;
                requestMembersByType(nickName, reqType);
            }else{
                stopRefresh();
                // With neither list visible, load-more is turned off on whichever list listView
                // points to.
                listView.setPullLoadEnable(false);
            }
        }else{
            dismissProgressAsync();
            stopRefresh();
        }
    }

    @Override
    protected void onRefresh() {

        if (networkService != null) {
            if(joinMembersView != null && joinMembersView.getVisibility() == View.VISIBLE) {
                // Each refresh starts again from page 1, so parseMembers clears the list before
                // adding the response.
                pageIndex = 1;

                LogUtil.logInfo(TAG, "onRefreshingView Join is in");
                String nickName =  joinMembersView.getSearchNickName();
                searchNickName = nickName;
                requestMembersByType(nickName, reqType);
            }else if(delMembersView != null && delMembersView.getVisibility() == View.VISIBLE){
                // Reset and copied into pageIndex so the reply, being page 1, replaces the delete
                // list instead of appending.
                joinPageIndex = 1;

                LogUtil.logInfo(TAG, "onRefreshingView Join is in");
                String nickName = delMembersView.getSearchNickName();
                searchNickName = nickName;
                pageIndex = joinPageIndex;
                requestMembersByType(nickName, reqType);
            }else {
                stopRefresh();
            }
        }
    }

    /**
     * Set the main content layout.
     */
    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_group_member);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        LogUtil.enableTag(TAG);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                groupId = extras.getInt(BUNDLE_KEY_GROUP_MEMBER_GROUP_ID);
                isAdmin = extras.getBoolean(BUNDLE_KEY_GROUP_MEMBER_GROUP_IsAdmin);
                reqType = extras.getString(BUNDLE_KEY_GROUP_MEMBER_GROUP_REQTYPE);
            }
        }
        LogUtil.logInfo(TAG,"mnGroupId is %d", groupId);

        if(reqType == null){
            reqType = "member";
        }

        if(reqType.equals("sync")) {
            navBar.setNavTitle(R.string.sync_members);
        }else{
            navBar.setNavTitle(R.string.nav_text_members);
            if(isAdmin) {
                navBar.setNavRightText(R.string.nav_text_delete);
                navBar.setNavRightTextColor(-1);
                navBar.setNavRightClickable(true);
            }else{
                navBar.setNavRightClickable(false);
            }
        }

        joinMembersView = (HealthClubGroupMembersView) findViewById(R.id.groupMembersView);
        joinMembersView.setConfirmVisible(false);
        listView = joinMembersView.getRefreshView();

        // Cached data is shown at once; fresh data follows from the request in onResume.
        loadMemberList();
        joinMembersView.setJoinMembersList(memberList);
        joinMembersView.setFollowViewListener(followListener);
        joinMembersView.setOnSearchListener(searchListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (networkService != null) {
            // Requests page 1 with no nickname on the first resume, and again when the list is
            // null, when the list has no more entries than totalCount (e.g. 30 of 30), or when a
            // forced refresh is set.
            if(!hasLoaded || (memberList == null || memberList.size() <= totalCount || DisplayUtils.isRefreshForced())) {
                pageIndex = 1;
                requestMembersByType("", reqType);
                hasLoaded = true;
            }
        }
    }
}

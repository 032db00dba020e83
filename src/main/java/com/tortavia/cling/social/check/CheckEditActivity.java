/*
 * Runs the screen for managing one check: a header shows the check's details, and two panels slide
 * in over it, one listing members who joined and one for picking friends to invite. onCreate reads
 * the check id, name and avatar from the intent extras and shows any cached detail at once.
 * onNetworkReady then requests the detail, the join list and the invite list. Every response
 * arrives in networkCallback, which sorts it by URL prefix, caches first pages, parses them into
 * the shared lists and rebinds views on the UI thread. Each panel keeps its own page index and
 * total count, and whichever panel is visible decides what paging, refreshing and the back key act
 * on.
 */
package com.tortavia.cling.social.check;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.model.MissionRanking;

import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import app.net.ServerRequest;
import app.net.ResponseListener;

import app.model2.UserProfile;

import app.util2.ClingCommonUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.SocialAtSomeOneView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.social.userhome.UserHomepageNewV2Activity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class CheckEditActivity extends ClingFinalBaseActivity
{
    /**
     * Serves as the log tag and the list's last-update tag, and starts every cache key. Each cache
     * key also contains checkId, so cached data for different checks is kept apart.
     */
    private final static String TAG = CheckEditActivity.class.getSimpleName();
    
    private String checkName;
    /**
     * Used only as a fallback image URL for the header when the mission detail has no cover.
     */
    private String checkAvatar = null;
    
    private RelativeLayout contentLayout = null;

    /**
     * Whether this list is visible is the test that onLoadMore, loadNextPage, onRefresh and
     * handleBackKey use to tell that the join panel is the active one.
     */
    private XListView joinListView = null;
    private SocialAtSomeOneView inviteView = null;
    
    private RelativeLayout joinTabLayout = null;
    private RelativeLayout inviteTabLayout = null;
    
    private TextView actionButton = null;
    
    private TextView nameView = null;
    private TextView descriptionView = null;
    private TextView memberCountView = null;

    /**
     * Page numbers start at 1. Page 1 means the parsed list is replaced and the response is
     * cached; any higher page is appended.
     */
    private int joinPageIndex = 1;
    /**
     * Set from the server's "totalcount". onLoadMore compares it with joinMemberList.size() to
     * decide whether another page exists.
     */
    private int joinTotalCount;
    private ArrayList<UserProfile> joinMemberList = new ArrayList<UserProfile>();
    /**
     * The adapter is built on this same list instance, so fillJoinMapList clears and refills it in
     * place and notifyDataSetChanged sees the new rows.
     */
    private List<Map<String, Object>> joinMapList = new ArrayList<Map<String, Object>>();
    private CheckEditActivity.MemberListAdapter joinAdapter = null;

    /**
     * Matched by index with itemViewIds: key 0 goes with the avatar view, key 1 with the gender
     * view, and so on. fillJoinMapList and MemberViewHolder both rely on these positions, so
     * reordering one array means reordering the other.
     */
    private String[] itemKeys = { "strItemAvatar", "nItemGender", "strItemNickName",
            "strItemLocation", "nItemIsFollowed"
    };

    private int[] itemViewIds = { R.id.checks_search_friend_list_item_avatar,
            R.id.checks_search_friend_list_item_gender, R.id.checks_search_friend_list_item_nickname,
            R.id.checks_member_list_item_location, R.id.checks_member_list_item_follow_name
    };

    private int invitePageIndex = 1;
    private ArrayList<UserProfile> inviteFriendList = new ArrayList<UserProfile>();
    /**
     * Holds the ids from the last confirmed non-empty selection. onNavText2Clicked sends them as a
     * batch invite.
     */
    private ArrayList<Integer> selectedFriendIds = new ArrayList<Integer>();
    private int inviteTotalCount = 0;
    /**
     * Counts the "follows" entries flagged ismission == 1, which are skipped when parsing. It is
     * added to the list size when comparing against the server total. For example, with totalcount
     * 60 and a first page of 50 that has 5 flagged entries, 45 + 5 = 50 < 60, so another page is
     * requested.
     */
    private int discardedFriendCount = 0;
    
    /**
     * Stays 0 unless the intent supplies an id; onCreate calls closeActivity when it is 0 or
     * below.
     */
    private int checkId = 0;
    
    /**
     * These flags record where each panel is headed in its slide animation. onSlideAnimationDone
     * reads them to hide a panel only after it has finished sliding out.
     */
    private boolean joinTabShown = false;
    private boolean inviteTabShown = false;
    
    /**
     * An empty selection leaves the previously stored ids unchanged. In every case the panels
     * close and the content nav bar is restored.
     */
    private SocialAtSomeOneView.OnConfirmClickListener confirmListener = new SocialAtSomeOneView.OnConfirmClickListener()
    {
        @Override
        public void onConfirm()
        {
            ArrayList<UserProfile> selectedFriendList = inviteView.getSelectedFriendUpmList();
            if (selectedFriendList != null && selectedFriendList.size() > 0){
                selectedFriendIds.clear();
                for (UserProfile upm : selectedFriendList){
                    // The profile's status field is used as the user id here, the same field
                    // fillJoinMapList stores under "nItemFriendUserid".
                    selectedFriendIds.add(Integer.valueOf(upm.status));
                }
                inviteView.notifyAdapterChanged();
            }
            switchTab(SWITCH_TAB_NONE);
            setupNavBar();
        }
    };
    
    /**
     * Clears the rows first so that repeated calls never duplicate them. A null or empty list
     * leaves zero rows, which bindJoinList then treats as nothing to show.
     */
    private void fillJoinMapList(ArrayList<UserProfile> lst)
    {
        joinMapList.clear();
        if (lst != null && lst.size() > 0) {
            for (int i = 0; i < lst.size(); ++i) {
                Map<String, Object> upMap = new HashMap<String, Object>();
                // The signature field goes under the avatar key; getView loads it as an image URL
                // when it is non-empty.
                upMap.put(itemKeys[0], lst.get(i).signature);
                upMap.put(itemKeys[1], lst.get(i).gender);
                upMap.put(itemKeys[2], lst.get(i).nickname);
                upMap.put(itemKeys[3], lst.get(i).location);
                upMap.put(itemKeys[4], lst.get(i).follow);
                // These three keys are not in itemKeys; getView reads them directly for the follow
                // controls and the homepage link.
                upMap.put("nItemEnableFollow", lst.get(i).enableFollow);
                upMap.put("nItemFriendUserid", lst.get(i).status);
                upMap.put("nItemRelationship", lst.get(i).relationship);
                joinMapList.add(upMap);
            }
        }
    }
    
    private void loadCheckDetail(){
        if (networkRequester != null) {
            // Asks for the check detail with fixed arguments 1 and 15. networkCallback handles the
            // reply in its check/mission/detail branch.
            networkRequester.requestCheckDetail(checkId, 1, 15, networkCallback);
        }
    }
    
    private void loadInviteList(){
        if (networkRequester != null) {
            // Requests 50 friends per page for the current invitePageIndex. networkCallback parses
            // invite data in its follow/both branch, which is also where failures roll the index
            // back.
            networkRequester.requestFriendList(0, checkId, invitePageIndex, 50,
                           networkCallback);
        }
    }
    
    private void loadJoinList(){
        if (networkRequester != null) {
            // Requests 50 members per page. The check/mission/member branch of networkCallback
            // parses the result and caches it only when this is page 1.
            networkRequester.requestCheckJoinList(checkId, joinPageIndex, 50,
                           networkCallback);
        }
    }
    
    /**
     * Moves the visible panel forward one page; an index of 1 or less jumps straight to 2. For
     * example, joinPageIndex goes from 1 to 2 and page 2 is requested; if that request fails,
     * onNetworkFailed puts it back to 1.
     */
    private void loadNextPage(){
        if (joinListView.getVisibility() == View.VISIBLE) {
            if (joinPageIndex <= 1) {
                joinPageIndex = 2;
            } else {
                ++joinPageIndex;
            }
            
            loadJoinList();
        }else if (inviteView.getVisibility() == View.VISIBLE){
            if (invitePageIndex <= 1) {
                invitePageIndex = 2;
            } else {
                ++invitePageIndex;
            }
            
            loadInviteList();
        }
        
        // The progress indicator is shown even when neither panel is visible. Every callback path
        // dismisses it again.
        showDefaultProgress();
    }
    
    /**
     * Kept so that showActionDialog never opens a second dialog while one is showing. Both buttons
     * dismiss it and reset this field to null.
     */
    private AlertDialog actionDialog = null;
    
    private View.OnClickListener dialogConfirmListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            // Sends the quit request, then calls handleBackKey. That call closes an open panel, or
            // otherwise falls through to the base back handling.
            quitCheck();
            handleBackKey();
            
            if (actionDialog != null){
                actionDialog.dismiss();
                actionDialog = null;
            }
        }
    };
    
    private View.OnClickListener dialogCancelListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            if (actionDialog != null){
                actionDialog.dismiss();
                actionDialog = null;
            }
        }
    };
    
    private void showActionDialog(){
        if (actionDialog == null){
            // Built by the base class helper with the quit confirmation text and the two listeners
            // above. The returned dialog is kept so the listeners can dismiss it.
            actionDialog = showTipsDialog(0, 2131822497, R.string.check_quit_check_confirm_tips,
                                         R.string.dialog_confirm_positive_btn, R.string.btn_cancel, null, dialogConfirmListener,
                                         dialogCancelListener);
        }
    }
    
    /**
     * Every later method dereferences these fields without null checks, so onCreate runs this
     * before switchTab and setupNavBar.
     */
    private void initViews(){
        contentLayout = (RelativeLayout)findViewById(R.id.check_edit_content_layout);
        
        joinListView = (XListView)findViewById(R.id.checks_join_member_listView);
        inviteView = (SocialAtSomeOneView)findViewById(R.id.social_at_someone_view);
        
        joinTabLayout = (RelativeLayout)findViewById(R.id.check_edit_action_layout);
        inviteTabLayout = (RelativeLayout)findViewById(R.id.check_edit_setting_layout);
        
        actionButton = (TextView)findViewById(R.id.check_detail_header_button);
        
        nameView = (TextView)findViewById(R.id.duration_bar_desc_header_calories_title);
        descriptionView = (TextView)findViewById(R.id.duration_bar_desc_header_calories_desc);
        memberCountView = (TextView)findViewById(R.id.challenge_home_header_2nd_line_tv);
    }
    
    private void submitSelectedFriends(ArrayList<Integer> newFriendIds){
        if (networkRequester != null){
            // The raw cast matches the requester's parameter type. The check/mission/batchjoin
            // reply is only logged.
            networkRequester.addBatchInvite(checkId, (ArrayList) newFriendIds, networkCallback);
        }
    }
    
    /**
     * Reads data.totalcount, resets on page 1, then appends every "follows" entry not flagged
     * ismission == 1. It handles both cached maps and live responses, so the same page rules apply
     * to both.
     */
    private void parseInviteList(Map map)
    {
        if (map != null) {
            
            LogUtil.logInfo(TAG, "loadInviteListFromMap map is " + map.toString());

            Map dataMap = (Map)map
                           .get("data");
            
            if (dataMap != null)
            {
                inviteTotalCount = DisplayUtils.getIntValue(dataMap, "totalcount");
                // Page 1 is a fresh load, so earlier entries and the skip count are dropped;
                // higher pages append to them.
                if (invitePageIndex <= 1) {
                    discardedFriendCount = 0;
                    if (inviteFriendList != null) {
                        inviteFriendList.clear();
                    }
                }

                ArrayList<Map<String, Object>> lst = (ArrayList<Map<String, Object>>)dataMap
                               .get("follows");
                if (lst != null)
                {
                    for (Map<String, Object> pk : lst)
                    {
                        // friends already in the mission are counted but not listed
                        if (DisplayUtils.getIntValue(pk, "ismission") == 1) {
                            ++discardedFriendCount;
                            continue;
                        }
                        UserProfile um = new UserProfile(pk);
                        if (inviteFriendList == null) {
                        	inviteFriendList = new ArrayList<UserProfile>();
                        }
                        inviteFriendList.add(um);
                    }
                }
            }
        }

        LogUtil.logInfo(TAG, "marrInviteList.size is " + inviteFriendList.size());
    }
    
    /**
     * Follows the same steps as parseInviteList but reads "members" and skips no entries.
     */
    private void parseJoinList(Map map){
        if (map != null) {
            
            LogUtil.logInfo(TAG, "loadJoinListFromMap map is " + map.toString());

            Map dataMap = (Map)map
                           .get("data");
            
            if (dataMap != null)
            {
                joinTotalCount = DisplayUtils.getIntValue(dataMap, "totalcount");
                // Clearing only on page 1 lets a refresh replace the list while load-more appends
                // to it.
                if (joinPageIndex <= 1) {
                    if (joinMemberList != null) {
                    	joinMemberList.clear();
                    }
                }

                ArrayList<Map<String, Object>> lst = (ArrayList<Map<String, Object>>)dataMap
                               .get("members");
                if (lst != null)
                {
                    for (Map<String, Object> pk : lst)
                    {
                        UserProfile um = new UserProfile(pk);
                        if (joinMemberList == null) {
                        	joinMemberList = new ArrayList<UserProfile>();
                        }
                        joinMemberList.add(um);
                    }
                }
            }
        }

        LogUtil.logInfo(TAG, "marrJoinList.size is " + joinMemberList.size());
    }
    
    private void loadLocalInviteList(){
        LogUtil.logInfo(TAG, "loadLocalInviteContent is in");
        // This key has to match the one networkCallback saves under in its follow/both branch.
        // That branch saves only page-1 responses, which is why showInviteTab calls this only
        // while invitePageIndex is at most 1.
        Map cachedMap = getCachedMap(TAG + checkId + "Invite_friends");
        if (cachedMap != null) {
            parseInviteList(cachedMap);
        }
    }
    
    private void loadLocalJoinList(){
        LogUtil.logInfo(TAG, "loadLocalJoinContent is in");
        // This key matches the page-1 cache written in the check/mission/member branch of
        // networkCallback.
        Map cachedMap = getCachedMap(TAG + checkId + "Join_in_members");
        if (cachedMap != null) {
            parseJoinList(cachedMap);
        }
    }
    
    private void quitCheck(){
        if (networkRequester != null){
            networkRequester.quitCheck(checkId, networkCallback);
        }
    }
    
    /**
     * Sets up the picker for multi-select with search and no group tab. It also points the
     * inherited listView at the picker's refresh view, so load-more, refresh and stopLoadMore act
     * on this panel.
     */
    private void showInviteTab(){
        navBar.setNavTitle(R.string.check_invite_title);
        
        navBar.setNavRightTextVisible(false);
        
        inviteView.setGroupTabEnabled(false);
        inviteView.setMultiSelectEnabled(true);
        inviteView.setSearchEnabled(true);

        inviteView.setOnConfirmClickListener(confirmListener);

        listView = inviteView.getRefreshView();
        
        if (listView != null) {
            listView.setLastUpdateTag(TAG);
            listView.setPullLoadEnable(true); // manually set on or off
            listView.setDividerHeight(0);
            listView.setXListViewListener(listViewListener);
        }
        
        // Cached data is only a starting point for page 1; once later pages are loaded, the
        // in-memory list already holds more than the cache does.
        if (invitePageIndex <= 1){
            loadLocalInviteList();
        }
        
        inviteView.setFriendData(inviteFriendList,
                                    getResources().getString(R.string.check_create_invite_search_hint));

    }
    
    /**
     * Rebuilds the rows, then creates the adapter on the first non-empty data and attaches it to
     * whatever listView points to at that moment. After that it only calls notifyDataSetChanged.
     * showJoinTab sets listView to joinListView before calling this.
     */
    private void bindJoinList(ArrayList<UserProfile> list){
        fillJoinMapList(list);
        LogUtil.logInfo(TAG, "marrMapJoinList size is " + joinMapList.size());

        // When no rows are built and no adapter exists yet, none is created.
        if (joinAdapter != null || (joinMapList != null && joinMapList.size() > 0))
        {

            if (joinAdapter == null)
            {
                joinAdapter = new MemberListAdapter(this, joinMapList,
                               R.layout.setting_find_friend_list_item, itemKeys, itemViewIds);
                
                listView.setAdapter(joinAdapter);

            } else {
                joinAdapter.notifyDataSetChanged();
            }
        }
    }
    
    private void showJoinTab(){
        navBar.setNavTitle(2131823965);
        navBar.setNavRightTextVisible(false);
        
        // The inherited listView is switched to the join list so the base paging callbacks and
        // stopLoadMore reach this panel.
        listView = joinListView;
        if (listView != null) {
            listView.setLastUpdateTag(TAG);
            listView.setPullLoadEnable(true); // manually set on or off
            listView.setDividerHeight(0);
            listView.setXListViewListener(listViewListener);
        }
        
        if (joinPageIndex <= 1){
            loadLocalJoinList();
        }
        
        bindJoinList(joinMemberList);
    }
    
    /**
     * Puts the nav bar back into its content-view state: the check name as title and a visible,
     * enabled white right text. It also attaches tabClickListener to both tab layouts and the
     * action button.
     */
    private void setupNavBar(){
        navBar.setNavTitle(checkName);
        
        if (navBar != null)
        {
            navBar.setNavRightText(2131822526);

            navBar.setNavRightTextVisible(true);
            navBar.setNavRightTextEnable(true);
            navBar.setNavRightTextColor(android.graphics.Color.WHITE);
        }
        
        joinTabLayout.setOnClickListener(tabClickListener);
        inviteTabLayout.setOnClickListener(tabClickListener);
        actionButton.setOnClickListener(tabClickListener);
    }
    
    /**
     * Builds a MissionRanking from "data". The cover wins over the intent avatar, and the size
     * suffix is stripped from the URL before the image is loaded. The join count is formatted into
     * a string and colored with the theme color. onCreate calls this with the cache and
     * networkCallback calls it on the UI thread.
     */
    private void bindCheckDetail(Map map){
        if (map != null)
        {
            Map<String, Object> dataMap = DisplayUtils.getMapValue(map, "data");
            if (dataMap != null) {
                MissionRanking ranking = new MissionRanking(dataMap);
                if (ranking.mission != null) {
                    String url = null;
                    if (ranking.mission.cover != null) {
                        url = ranking.mission.cover;
                    } else if (checkAvatar != null) {
                        url = checkAvatar;
                    }
                    
                    if (url != null) {
                        RecyclingImageView managerImageView =
                                       (RecyclingImageView)findViewById(R.id.check_detail_header_avatar);
                        String strHttps = ClingCommonUtil.stripSizeSuffix(url);
                        if (strHttps != null)
                        {
                            loadImageCached(managerImageView, strHttps, networkCallback, false, false);
                        }
                    }
                    if (ranking.mission.tagText != null) {
                        nameView.setText(ranking.mission.tagText);
                    }
                    if (ranking.mission.intro != null) {
                        descriptionView.setText(ranking.mission.intro);
                    }

                    SpannableStringBuilder colorBuuilder1 = ClingCommonUtil.buildSpansFromText(
                                   String.format(getResources().getString(R.string.check_social_detail_join_count),
                                                  ranking.mission.joinCount), null,
                                   new int[] { getResources().getColor(R.color.theme_color) });
                    memberCountView.setText(colorBuuilder1);
                }
            }
        }
    }
    
    /**
     * Arguments for switchTab: 0 shows the content with both panels out, 1 the join panel, 2 the
     * invite panel.
     */
    private static final int SWITCH_TAB_NONE = 0;
    private static final int SWITCH_TAB_JOIN = 1;
    private static final int SWITCH_TAB_INVITE = 2;
    
    /**
     * Sets both flags first, animates the join list inside each case, then animates the invite
     * view after the switch using inviteTabShown. An unknown value returns without touching either
     * panel. Panels slid out become GONE only later, in onSlideAnimationDone.
     */
    private void switchTab(int nTabType){
        switch(nTabType){
        case SWITCH_TAB_NONE:
            contentLayout.setVisibility(View.VISIBLE);
            
            joinTabShown = false;
            inviteTabShown = false;
            animateView(joinListView, false, true);
            break;
        case SWITCH_TAB_JOIN:
            joinTabShown = true;
            inviteTabShown = false;
            animateView(joinListView, true, true);
            break;
        case SWITCH_TAB_INVITE:
            joinTabShown = false;
            inviteTabShown = true;
            animateView(joinListView, false, true);
            break;
        default:
            return;
        }
        
        animateView(inviteView, inviteTabShown, true);
    }
    
    @Override
    protected void handleBackKey(){
        // While a panel is visible, back closes it and restores the content nav bar instead of
        // leaving the screen.
        if (joinListView.getVisibility() == View.VISIBLE || inviteView.getVisibility() == View.VISIBLE){
            switchTab(SWITCH_TAB_NONE);
            setupNavBar();
            
            navBar.setNavLeftVisible(true);
        }else{
            super.handleBackKey();
        }
    }
    
    @Override
    protected void initNavBar()
    {
        navBar = (NavigationBarView)findViewById(R.id.nav_action_bar);
    }
    
    @Override
    protected void onNavText2Clicked(){
        // Acts only while the content layout is visible. It sends the stored invite ids when there
        // are any, then runs the back handling.
        if (contentLayout.getVisibility() == View.VISIBLE){
            if (selectedFriendIds != null && selectedFriendIds.size() > 0){
                submitSelectedFriends(selectedFriendIds);
            }
            
            handleBackKey();
        }
    }
    
    @Override
    protected void onLoadMore(boolean fromHeader)
    {
        LogUtil.logInfo(TAG, "onLoadMoreItems is in");
        
        // More pages exist while the loaded count is below the server total; the invite panel also
        // counts skipped entries. For example, join total 120 with 100 loaded (two pages of 50)
        // loads page 3. Otherwise pull-load is switched off on the current listView.
        if ((joinListView.getVisibility() == View.VISIBLE && joinMemberList.size() < joinTotalCount) ||
            (inviteView.getVisibility() == View.VISIBLE && inviteFriendList.size() + discardedFriendCount < inviteTotalCount)) {
            loadNextPage();
        }
        else
        {
            stopLoadMore();
            
            listView.setPullLoadEnable(false);
        }

    }
    
    @Override
    protected void onSlideAnimationDone(View slidedView){
        // A panel whose flag is false has just slid out and is set to GONE. This matters because
        // paging and back handling pick the panel by getVisibility.
        boolean bShouldBeHidden = false;
        
        if (!joinTabShown){
            if (slidedView.equals(joinListView)){
                bShouldBeHidden = true;
            }
        }
        
        if (!inviteTabShown) {
            if (slidedView.equals(inviteView)) {
                bShouldBeHidden = true;
            }
        }

        if (bShouldBeHidden){
            slidedView.setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void onRefresh()
    {
        LogUtil.logInfo(TAG, "onRefreshingView is in");

        if (networkService != null)
        {
            // Resetting to page 1 makes the parser clear its list and makes the callback cache the
            // fresh response.
            if (joinListView.getVisibility() == View.VISIBLE) {
                joinPageIndex = 1;
                LogUtil.logInfo(TAG, "onRefreshingView Join is in");
                loadJoinList();
            } else if (inviteView.getVisibility() == View.VISIBLE) {
                invitePageIndex = 1;
                LogUtil.logInfo(TAG, "onRefreshingView Invite is in");
                loadInviteList();
            }
            
            showDefaultProgress();
        }
        else
        {
            LogUtil.logInfo(TAG, "p3");
        }

    }
    
    @Override
    protected void onNetworkReady(){
        // Reloads the detail and both lists when DisplayUtils asks for it or no members are loaded
        // yet; otherwise the data already shown is kept.
        if (DisplayUtils.shouldReloadData() == true || (joinMemberList == null || joinMemberList.size() <= 0)){
            loadCheckDetail();
            loadJoinList();
            loadInviteList();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(TAG);

        Intent intent = getIntent();
        Bundle bundle;
        if (intent != null)
        {
            bundle = intent.getExtras();
            if (bundle != null)
            {
                // Reads the extras under keys prefixed with CheckDetailActivity's name; a missing
                // int comes back as 0.
                checkId = bundle
                               .getInt("com.tortavia.cling.social.CheckDetailActivity.BUNDLE_KEY_CHECK_DETAIL_CHECK_ID");
                checkName = bundle
                               .getString("com.tortavia.cling.social.CheckDetailActivity.BUNDLE_KEY_CHECK_DETAIL_CHECK_NAME");
                checkAvatar = bundle
                                .getString("com.tortavia.cling.social.CheckDetailActivity.BUNDLE_KEY_CHECK_DETAIL_CHECK_AVATAR");
                
                LogUtil.logInfo(TAG, "mstrCheckName is " + checkName);
            }
        }
        
        if (checkId <= 0) {
            closeActivity();
        }
        
        initViews();
        
        switchTab(SWITCH_TAB_NONE);
        setupNavBar();
        
        // Shows the detail saved by the last check/mission/detail response right away, before the
        // network replies.
        Map cachedDetailMap = getCachedMap(TAG + checkId + "_MissionDetail");
        if (cachedDetailMap != null){
            bindCheckDetail(cachedDetailMap);
        }

    }
    
    /**
     * Row position of the last follow tap. The follow/add handler uses it as an index into
     * joinMemberList, which works because rows are built in the same order as that list.
     */
    private int clickedMemberPosition;
    /**
     * One listener serves both tabs and the action button and tells them apart by identity. A tab
     * first starts its slide animation and then sets up the panel's nav bar and data.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            if (view.equals(joinTabLayout)){
                switchTab(SWITCH_TAB_JOIN);
                showJoinTab();
            }else if (view.equals(inviteTabLayout)){
                switchTab(SWITCH_TAB_INVITE);
                showInviteTab();
            }else if (view.equals(actionButton)){
                showActionDialog();
            }
        }
    };
    
    @Override
    protected void setActivityContentLayout()
    {
        setContentView(R.layout.feed_edit_activity_layout);
    }
    
    /**
     * getView binds every field itself through MemberViewHolder, reading each row map by the keys
     * fillJoinMapList wrote.
     */
    private class MemberListAdapter extends SimpleAdapter
    {
        private Context context = null;

        public MemberListAdapter(Context context,
                        List<? extends Map<String, ?>> data, int resource, String[] from,
                        int[] to)
        {
            super(context, data, resource, from, to);

            this.context = context;
        }

        /**
         * Created once per inflated row and stored as the view's tag, so recycled rows skip the
         * findViewById lookups.
         */
        private class MemberViewHolder
        {
            private RecyclingImageView avatarView;
            private ImageView genderView;
            private TextView nickNameView;
            private TextView locationView;
            private TextView followStateView;
            private RelativeLayout followLayout;
            private ImageView relationIcon;

            public MemberViewHolder(View view)
            {
                avatarView = (RecyclingImageView)view
                               .findViewById(itemViewIds[0]);
                genderView = (ImageView)view.findViewById(itemViewIds[1]);
                
                nickNameView = (TextView)view
                               .findViewById(itemViewIds[2]);
                locationView = (TextView)view
                               .findViewById(itemViewIds[3]);
                followStateView = (TextView)view
                               .findViewById(itemViewIds[4]);
                followLayout = (RelativeLayout)view
                                .findViewById(R.id.challenge_friend_list_item_select_layout);
                relationIcon = (ImageView)view
                                .findViewById(R.id.message_unseen_image);
            }
        }

        @Override
        public View getView(final int position, View convertView,
                        ViewGroup parent)
        {
            // Inflates only when there is no recycled view; otherwise the existing holder is
            // reused.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(context).inflate(
                               R.layout.setting_find_friend_list_item, null);
                convertView.setTag(new MemberViewHolder(convertView));
            }

            if (getItem(position) != null)
            {
                Map<String, Object> item = (Map<String, Object>)getItem(position);
                String strAvatar = DisplayUtils.getStringValue(item, itemKeys[0]);

                final MemberViewHolder holder = (MemberViewHolder)convertView
                               .getTag();

                if (strAvatar != null && strAvatar.length() > 0)
                {
                    loadImageCached(holder.avatarView, strAvatar, networkCallback,
                                   true, true);
                }
                else
                {
                    holder.avatarView.setImageResource(R.drawable.default_avatar);
                }

                int nGender = DisplayUtils.getIntValue(item, itemKeys[1]);
                // A gender of 1 picks the male icon; every other value picks the female icon.
                int genderResId = (nGender == 1) ? R.drawable.friend_gender_male_icon
                               : R.drawable.friend_gender_female_icon;

                holder.genderView.setImageResource(genderResId);

                String strNickName = DisplayUtils.getStringValue(item, itemKeys[2]);
                holder.nickNameView.setText(strNickName);

                String strLocation = DisplayUtils.getStringValue(item, itemKeys[3]);
                holder.locationView.setText(String.valueOf(strLocation));
                
                // Follow controls start visible on every bind because recycled rows may have
                // hidden them. They are then hidden for the signed-in user's own row and for
                // relationship 0.
                holder.followStateView.setVisibility(View.VISIBLE);
                holder.followLayout.setVisibility(View.VISIBLE);
                
                final int userId = DisplayUtils.getIntValue(item, "nItemFriendUserid");

                if (DeviceState.getInstance().getUserId() == userId){
                    holder.followStateView.setVisibility(View.GONE);
                    holder.followLayout.setVisibility(View.GONE);
                }

                // Relationship 1 shows the followed tips with the mutual icon, 3 shows unfollow
                // text with the following icon, 0 hides the controls, and any other value shows
                // follow text in the theme color with the home icon.
                int relationship = DisplayUtils.getIntValue(item, "nItemRelationship");
                if (relationship == 1) {
                    
                    holder.followStateView.setText(this.context
                                   .getString(R.string.target_followed_tips));
                    holder.followStateView.setTextColor(this.context.getResources().getColor(R.color.feed_facebook_comment_font_color));
                    holder.relationIcon.setImageResource(R.drawable.common_user_each_other);
                    
                } else if (relationship == 3) {
                    
                    holder.followStateView.setText(this.context
                                   .getString(R.string.user_unfollow_btn_text));                    
                    holder.followStateView.setTextColor(this.context.getResources().getColor(R.color.feed_facebook_comment_font_color));                    
                    holder.relationIcon.setImageResource(R.drawable.common_user_following);                    
                }else {
                    
                    if (relationship == 0) {
                        holder.followStateView.setVisibility(View.GONE);
                        holder.followLayout.setVisibility(View.GONE);
                    } else {
                        holder.followStateView.setText(this.context
                                       .getString(R.string.user_follow_btn_text));
                        holder.followStateView.setTextColor(this.context.getResources().getColor(R.color.theme_color));
                        holder.relationIcon.setImageResource(R.drawable.common_user_home);
                    }
                }
                
                // Rows with relationship 1 or 3 get a disabled follow layout, so tapping it sends
                // nothing.
                if (relationship == 3 ||
                    relationship == 1){
                    holder.followLayout.setEnabled(false);
                } else {
                    holder.followLayout.setEnabled(true);
                }
                
                // A new listener is attached on each bind because the holder is reused; it
                // captures this row's userId and position.
                holder.followLayout.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        if (networkRequester != null)
                        {
                            showDefaultProgress();

                            networkRequester.followUser(userId,
                                           networkCallback);
                            // Recorded so that the follow/add response updates the tapped row.
                            clickedMemberPosition = position;
                        }
                    }
                });

                /* check some one's homepage */
                convertView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Opens the tapped member's homepage, passing the id under "userid".
                        Bundle bundle = new Bundle();
                        bundle.putInt("userid",
                                        userId);
                        openActivityWithBundle(
                                        UserHomepageNewV2Activity.class, bundle);
                    }

                });
            }

            return convertView;
        }
    }

    /**
     * Every response first dismisses progress and stops both list indicators, then branches on the
     * request URL prefix. Parsing runs on the calling thread, and view updates are posted with
     * runOnUiThread. It always returns false.
     */
    private ResponseListener networkCallback = new ResponseListener()
    {
        @Override
        public boolean onResponse(ServerRequest req, HashMap map)
        {
            dismissProgressAsync();
            
            stopLoadMore();
            stopRefresh();

            if (req.url
                               .startsWith(ClingNetWorkService.mServerBaseUrl + "check/mission/detail"))
            {
                LogUtil.logInfo(TAG, "check/mission/detail map is " + map.toString()); 
                // Every detail response overwrites the cache that onCreate reads under
                // "_MissionDetail".
                saveCache(TAG + checkId + "_MissionDetail", map);
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        bindCheckDetail(map);
                    }
                });
            }else if (req.url
                .startsWith(ClingNetWorkService.mServerBaseUrl + "check/mission/member")) {
                
                LogUtil.logInfo(TAG, "check/mission/member map is " + map.toString());
                
                // Only page 1 is cached, which matches loadLocalJoinList being used only while the
                // index is at most 1.
                if (joinPageIndex <= 1){
                    saveCache(TAG + checkId + "Join_in_members", map);
                }
                
                parseJoinList(map);
                
                // The list is rebound only while the join panel is visible; otherwise showJoinTab
                // binds it when the panel opens.
                if (joinListView.getVisibility() == View.VISIBLE){
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            bindJoinList(joinMemberList);
                        }
                    });
                }
                
                
            }else if (req.url
                .startsWith(ClingNetWorkService.mServerBaseUrl + "follow/add")) {
                LogUtil.logInfo(TAG, "follow/add map is " + map.toString());
                // The returned relationship is written into the tapped profile and the rows are
                // rebuilt. For example, if row 4 is tapped and the reply says 1, row 4 shows the
                // followed tips and its follow layout is disabled.
                Map dataMap = DisplayUtils.getMapValue(map, "data");
                int relationShip = DisplayUtils.getIntValue(dataMap, "relationship");

                joinMemberList.get(clickedMemberPosition).relationship = relationShip;

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        bindJoinList(joinMemberList);
                    }
                });
            }else if (req.url
                .startsWith(ClingNetWorkService.mServerBaseUrl + "follow/both")) {
                LogUtil.logInfo(TAG, "follow/both map is " + map.toString());

                
                // Caches only page 1, under the key that loadLocalInviteList reads.
                if (invitePageIndex <= 1) {
                    saveCache(TAG + checkId + "Invite_friends",
                                   map);
                }
                
                parseInviteList(map);
                
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Hands the full accumulated list to the picker, not just the new page.
                        inviteView.setFriendData(inviteFriendList, getResources().getString(R.string.check_create_invite_search_hint));
                        
                        LogUtil.logInfo(TAG, "marrInviteList.size: %d, mnDiscardFriendNum: %d, mnTotalInviteCount: %d",
                                       inviteFriendList.size(), discardedFriendCount, inviteTotalCount);
    
                        // Switches off pull-load once loaded plus skipped entries reach the total,
                        // for example 55 + 5 >= 60.
                        if (inviteView.getVisibility() == View.VISIBLE &&
                            inviteFriendList.size() + discardedFriendCount >= inviteTotalCount) {
                            listView.setPullLoadEnable(false);
                        }
                    }
                });
            } else if (req.url
                .startsWith(ClingNetWorkService.mServerBaseUrl + "check/mission/batchjoin")) {
                // Only logged; the screen does not change in response to batchjoin or quit
                // replies.
                LogUtil.logInfo(TAG, "check/mission/batchjoin map is " + map.toString());
            } else if (req.url
                .startsWith(ClingNetWorkService.mServerBaseUrl + "check/mission/quit")) {
                LogUtil.logInfo(TAG, "check/mission/quit map is " + map.toString());
            }
            

            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest req,
                        Object obj)
        {
            // The downloaded image data goes to the base class createImageView together with its
            // URL.
            String url = req.url;

            createImageView(url, obj);
        }

        @Override
        public void onResponse(ServerRequest req, String obj)
        {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest req, HttpResponse resp)
        {
            return false;
        }

        // Tears down the indicators as onResponse does, then rolls back the page index of a failed
        // paging request so the next load-more asks for the same page again. For example, if page
        // 3 fails the index goes back to 2, and the next loadNextPage asks for 3 again; page 1
        // never goes below 1.
        @Override
        public void onNetworkFailed(ServerRequest req, Object errCode)
        {
            dismissProgressAsync();
            
            stopLoadMore();
            stopRefresh();

            if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "check/mission/member")) {
                if (joinPageIndex > 1) {
                    --joinPageIndex;
                }
            } else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "follow/both")) {
                if (invitePageIndex > 1) {
                    --invitePageIndex;
                }
            }
        }
    };
}

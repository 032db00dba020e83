/*
 * Shows one member's social profile page, either the signed-in user's own or another member's,
 * whose id comes from the launching intent's "userid" extra. onCreate picks the id and one of
 * three page modes (normal, locked, server account). It binds the views and paints a cached member
 * map, and onResume then requests fresh home data through networkRequester. responseListener sorts
 * replies by URL prefix: it caches and binds member info, fills the mission and distance views, or
 * starts a new request after follow and privacy changes. bindUserInfo turns each reply into follow
 * and privacy fields that updateLayout and clickListener read, so the visible sections and the
 * action button's effect depend on those fields together.
 */
package com.tortavia.cling.social.userhome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.model2.MemberProfile;
import app.model2.UserProfile;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;
import app.util2.ImageCache;
import resources.ResourceIds;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingBaseView;
import com.tortavia.cling.baseview.ClingSwitchButton;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.homepage.medicine.MedecineHistoryActivity;
import com.tortavia.cling.social.ChatActivity;
import com.tortavia.cling.social.UserFollowAndFollowerListActivity;
import com.tortavia.cling.social.check.UserCheckListActivity;
import com.tortavia.cling.social.tip.SocialTipListActivity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * navBar, networkRequester, baseContext and the loading and progress helpers come from the base
 * activity. initNavBar supplies the navigation bar view that onCreate, handleNavBack and
 * bindUserInfo use.
 */
public class UserHomepageNewV2Activity extends ClingFinalBaseActivity
{
    
    /**
     * Starts as the signed-in member's status value and is replaced by the "userid" extra whenever
     * the intent carries extras.
     */
    private int userId = 0;
    
    /**
     * Set to the shared signed-in profile only when viewing oneself. For other members it stays
     * null until bindUserInfo builds a new UserProfile from a reply or the cache.
     */
    UserProfile    userInfo  = null;                                         //当前浏览的用户的状态
    
    /**
     * The "data" map of the last member info that was bound, taken from the cache in onCreate or
     * from a member/info reply.
     */
    Map userDataMap = null;
    
    private RecyclingImageView avatarImage =null;
    
    private ImageView genderIcon = null;
    
    private ImageView tabIcon = null;
    
    private TextView nicknameText =null;
    
    private TextView dataCountText = null;
    
    private TextView levelText =null;
    
    private RelativeLayout levelBadge =null;
    
    private TextView signatureText = null;
    
    private TextView birthdayText = null;
    
    private ScrollView scrollView = null;
    
    /**
     * The normal, locked and private sections never show together. updateSections,
     * showLockedProfile and showPrivateProfile each make exactly one of them visible.
     */
    private RelativeLayout normalSection = null;
    
    private RelativeLayout lockedSection = null;
    
    private RelativeLayout privateSection = null;
    
    /**
     * Both privacy rows are shown only for a followed member who is not the viewer.
     */
    private RelativeLayout privacyRowA = null;
    
    private RelativeLayout privacyRowB = null;
    
    private RelativeLayout tipsEntry = null;
    
    /**
     * Visible only on the viewer's own page and hidden for any other member.
     */
    private RelativeLayout emptyStatePanel = null;
    
    private RelativeLayout friendRow = null;
    
    private RelativeLayout followRow = null;
    
    private RelativeLayout followingEntry = null;
    
    private RelativeLayout followersEntry = null;
    
    private RelativeLayout pointsEntry = null;
    
    private RelativeLayout profileEntry = null;
    
    private RelativeLayout healthInfoEntry = null;
    
    private RelativeLayout medicineEntry = null;
    
    private RelativeLayout extraEntry = null;
    
    private RelativeLayout checkListEntry = null;
    
    /**
     * Emptied and refilled by showMissions on each check/mission/my reply.
     */
    private LinearLayout missionContainer = null;
    
    private RelativeLayout trackRow = null;

    private RelativeLayout tipRow = null;

    private RelativeLayout privateNoticeRow = null;
    
    private TextView scoreText = null;
    
    private TextView genderText = null;
    
    private TextView weightText = null;
    
    private TextView distanceText = null;
    
    private RelativeLayout actionRow = null;
    
    private TextView actionButton = null;
    
    private LinearLayout actionPanel  = null;
    
    private TextView chatButton = null;
    
    private TextView missionButton = null;
    
    private ClingSwitchButton myPrivacySwitch = null;
    
    private ClingSwitchButton friendPrivacySwitch = null;
    
    
    // 0: normal page, 1: locked page, 2: server account page
    private int mnPageIndex = 0;
    
    /**
     * True when the viewed id equals the signed-in member's status value.
     */
    private boolean mbUserSelf = true;                                        //查看的人员是否是自身
    
    /**
     * Recomputed on every bindUserInfo as relationship == 1.
     */
    private boolean mbFollowing = false;                                      //true 表示已经关注，false 表示尚未关注，或者是取消关注
    
    /**
     * Set once in onCreate. It switches bindUserInfo to the mail icon and skips the gender, weight
     * and score texts.
     */
    private boolean mbIsServer = false;
    
    /**
     * Code read from "friendprivacy". Any value above 0 is passed to updateSections as
     * hasFriendsWidget. Codes 1 and 2 show the health entry, 1 and 3 show the medicine entry, and
     * 1 and 3 replace the single action button with the chat and mission panel.
     */
    private int mnFriendPrivacy = 0 ;
    
    /**
     * Code read from "myprivacy". It sets the two switches: 1 turns both on, 2 only mine, 3 only
     * friends', and 0 or any other value turns both off.
     */
    private int mnMyPrivacy = 0 ;
    
    /**
     * Starts at 4, which shows a follow button. It is copied from userInfo.relationship only when
     * that value is not 1, so while following it keeps the last non-1 value.
     */
    private int mnRelationShipStatus = 4;
    
    private static final String TAG = "UserHomepageNewV2Activity";
    
    /**
     * Combined with userId, so each viewed member has a separate cached copy of the member info
     * reply.
     */
    private final String CACHE_KEY = "cling_user_home_content_prefix";
    
    
    private boolean mbStartRequesting = false;
    
    @Override
    protected void initNavBar() {
        // The navigation bar is the one inside this activity's own content layout.
        navBar = (NavigationBarView) findViewById(R.id.navbar_user_homepage);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        // The page opens with the navigation bar background at alpha 0.
        navBar.setNavBgAlpha(0);
        UserProfile ui = DeviceState.getInstance().getSharedHelper();
        userId = ui.status;
        Intent it = this.getIntent();
        if (null != it)
        {
            Bundle bd = it.getExtras();
            if (null != bd)
            {
                // Bundle.getInt returns 0 for a missing key, so extras without "userid" make the
                // viewed id 0.
                userId = bd.getInt("userid");
            }
        }
        // The own-page flag is fixed here and not recomputed later, although onResume compares the
        // id again for the avatar.
        if(userId == ui.status)
        {
            userInfo = ui;
            mbUserSelf = true;
        }else{
            mbUserSelf = false;
        }
        // Outside the eyetoeye package, id 32 gets the server account page (index 2), which
        // updateLayout renders through showPrivateProfile.
        if(!ClingCommonUtil.isEyetoeyePackage() && (userId == 32)){
            mbIsServer = true;
            mnPageIndex = 2;
        }else{
            mbIsServer = false;
            mnPageIndex = 0;
        }
        LogUtil.logInfo(TAG, "mnUserId is "+userId);
        // Views must be bound before the cached map is painted, because bindUserInfo writes into
        // them.
        bindViews();
        
        // This local shadows the userInfo field. The cache holds the whole reply, so the member
        // data sits under "data", and only a Map value there is bound. With no cache the page
        // stays blank until a member/info reply arrives.
        Map userInfo = this.loadCachedUserInfo();
        if (null != userInfo)
        {
            Object dataObject = userInfo.get("data");
            if (null != dataObject)
            {
                if (dataObject instanceof Map)
                {
                    userDataMap = (Map) dataObject;
                    bindUserInfo(userDataMap,mnPageIndex);
                }
            }
        }
    }

    
    @Override
    protected void onResume() {
        // Runs after onCreate and again each time the page returns to the foreground, so the home
        // data is requested on every resume.
        super.onResume();
        if (null != this.networkRequester)
        {
            UserProfile ui = DeviceState.getInstance().getSharedHelper();
            // On the viewer's own page, the avatar is reloaded from the shared profile so that
            // edits made elsewhere show up.
            if(userId == ui.status)
            {
                this.loadImage(avatarImage, ui.signature, this.responseListener);
            }
            this.loadFollowStatus();
            
        }
    }

    @Override
    protected void setActivityContentLayout() {
        this.setContentView(R.layout.social_userhomepage_new_contentv2);
    }

    @Override
    protected void handleNavBack() {
        // On the locked page, back returns to the normal page instead of closing. The locked page
        // is reachable only through tabIcon, which is visible only for a followed other member, so
        // updateLayout is given isSelf false and following true.
        if(mnPageIndex == 1){
            mnPageIndex = 0;
            slideInFromLeft(normalSection,true);
            updateLayout(mnPageIndex,false, true, mnRelationShipStatus, mnFriendPrivacy>0);
            navBar.setNavLeftClickable(true);
        }else{
            super.handleNavBack();
        }
    }


    /**
     * Does nothing: reloads happen in onResume and after follow or privacy replies.
     */
    @Override
    protected void onRefresh() {
        
    }
    
    /**
     * Asks for this member's check list with the fixed arguments 1 and 4. bindUserInfo calls it
     * only when the viewer follows the member and the network is up.
     */
    private void loadFollowers()
    {
        this.showDefaultProgress();
        if (null != this.networkRequester)
        {
            this.networkRequester.requestMyCheckList(userId, 1, 4,
                    this.responseListener);
        }
    }
    
    /**
     * Called from onResume and after every follow/privacy, follow/add and follow/cancel reply, so
     * the page re-binds after each change.
     */
    private void loadFollowStatus() {
        this.showDefaultProgress();
        if (null != this.networkRequester)
        {
            this.networkRequester.requestSocialUserHome(userId, this.responseListener);
        }
    }
    
    /**
     * Requested together with loadFollowers when bindUserInfo finds the member is followed and the
     * network is available.
     */
    private void loadUserInfo()
    {
        this.showDefaultProgress();
        if (null != this.networkRequester)
        {
            this.networkRequester.requestRankByUser(userId, this.responseListener);
        }
    }
    /**
     * Looks up every view once from social_userhomepage_new_contentv2. The bind and layout methods
     * all use these fields, so it must run before any of them.
     */
    private void bindViews(){
        
        this.scrollView = (ScrollView)findViewById(R.id.scrollview_baidu_UserHOmepageNew);
        this.avatarImage = (RecyclingImageView)findViewById(R.id.avatarImage_userHomepageNew);
        this.genderIcon = (ImageView)findViewById(R.id.genderIcon);
        this.tabIcon = (ImageView)findViewById(R.id.tabIcon_userHomepageNew);
        this.nicknameText = (TextView)findViewById(R.id.nickname_userHomepageNew);
        this.dataCountText = (TextView)findViewById(R.id.dataCountText_userHomepageNew);
        this.levelText = (TextView)findViewById(R.id.levelText_userHomepageNew);
        this.levelBadge = (RelativeLayout)findViewById(R.id.userLevelBadge);
        this.signatureText = (TextView)findViewById(R.id.signatureText_userHomepageNew);
        this.birthdayText = (TextView)findViewById(R.id.birthdayText_userHomepageNew);
        
        this.normalSection = (RelativeLayout)findViewById(R.id.normalSection_userHomepageNew);
        this.lockedSection = (RelativeLayout)findViewById(R.id.lockedSection_userHomepageNew);
        this.privateSection = (RelativeLayout)findViewById(R.id.privateSection_userHomepageNew);
        this.trackRow = (RelativeLayout)findViewById(R.id.trackRow_userHomepageNew);
        this.tipRow = (RelativeLayout)findViewById(R.id.tipRow_userHomepageNew);
        this.privateNoticeRow = (RelativeLayout)findViewById(R.id.privateNoticeRow_userHomepageNew);
        
        this.scoreText = (TextView)findViewById(R.id.scoreText_userHomepageNew);
        this.genderText = (TextView)findViewById(R.id.genderText_userHomepageNew);
        this.weightText = (TextView)findViewById(R.id.weightText_userHomepageNew);
        this.actionRow = (RelativeLayout)findViewById(R.id.actionRow_userHomepageNew);

        this.actionButton = (TextView)findViewById(R.id.actionButton_userHomepageNew);
        this.actionPanel = (LinearLayout)findViewById(R.id.actionPanel_userHomepageNew);
        this.chatButton = (TextView)findViewById(R.id.chatButton_userHomepageNew);
        this.missionButton = (TextView)findViewById(R.id.missionButton_userHomepageNew);

        
        this.privacyRowA = (RelativeLayout)findViewById(R.id.privacyRowA_userHomepageNew);
        this.privacyRowB = (RelativeLayout)findViewById(R.id.privacyRowB_userHomepageNew);
        this.tipsEntry = (RelativeLayout)findViewById(R.id.tipsEntry_userHomepageNew);
        this.emptyStatePanel = (RelativeLayout)findViewById(R.id.emptyStatePanel_userHomepageNew);
        
        this.followingEntry = (RelativeLayout)findViewById(R.id.followingEntry_userHomepageNew);
        this.followersEntry = (RelativeLayout)findViewById(R.id.followersEntry_userHomepageNew);
        this.pointsEntry = (RelativeLayout)findViewById(R.id.pointsEntry_userHomepageNew);
        this.profileEntry = (RelativeLayout)findViewById(R.id.profileEntry_userHomepageNew);
        
        this.friendRow = (RelativeLayout)findViewById(R.id.friendRow_userHomepageNew);
        this.healthInfoEntry = (RelativeLayout)findViewById(R.id.healthInfoEntry_userHomepageNew);
        this.medicineEntry = (RelativeLayout)findViewById(R.id.medicineEntry_userHomepageNew);
        
        this.followRow = (RelativeLayout)findViewById(R.id.followRow_userHomepageNew);

        this.extraEntry = (RelativeLayout)findViewById(R.id.extraEntry_userHomepageNew);
        this.checkListEntry = (RelativeLayout)findViewById(R.id.checkListEntry_userHomepageNew);
        this.missionContainer = (LinearLayout)findViewById(R.id.missionContainer_userHomepageNew);

        this.distanceText = (TextView)findViewById(R.id.distanceText_userHomepageNew);
        this.myPrivacySwitch = (ClingSwitchButton)findViewById(R.id.myprivacyswitch);
        this.friendPrivacySwitch = (ClingSwitchButton)findViewById(R.id.friendsprivacyswitch);

        
    }
    
    private Map loadCachedUserInfo(){
        
        // Returns the map saved by cacheUserInfo for the current userId, or null when there is
        // none; onCreate checks for null.
        return ClingSharedPreferenceUtil.getInstance().loadMemberContentMap(userId,CACHE_KEY);
    }
    
    private void cacheUserInfo(Map userInfo){
        // Saves the whole reply, not just its "data" part, so readers must unwrap "data"
        // themselves.
        ClingSharedPreferenceUtil.getInstance().saveMemberContentMap(userId, CACHE_KEY, userInfo);
    }
    

    /**
     * Replies are matched by URL prefix against the server base URL. Every reply dismisses the
     * progress first. View updates are posted with runOnUiThread, while follow and privacy replies
     * only change state and start another request.
     */
    private ResponseListener responseListener = new ResponseListener() {
        @SuppressWarnings("unchecked")
        @Override
        public boolean onResponse(ServerRequest request, final HashMap map) {
            
            UserHomepageNewV2Activity.this.dismissProgressAsync();
            if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "member/info?")){
                LogUtil.logInfo(TAG, "onResponse of member/info Map is " + map.toString());
                // The full reply is cached before it is unwrapped, which matches the "data"
                // unwrapping in onCreate.
                cacheUserInfo(map);
                userDataMap = (HashMap)map.get("data");
                // The page index is read when the Runnable runs, not when the reply arrives. A
                // follow reply that reset it to 0 in the meantime is therefore honoured.
                UserHomepageNewV2Activity.this.runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        bindUserInfo(userDataMap,mnPageIndex);
                    }
                });
                
            }

            else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/extend?")){
                // The distance map is captured as final so that the UI-thread Runnable can hand it
                // to showTotalDistance.
                final HashMap data = (HashMap)map.get("data");
                UserHomepageNewV2Activity.this.runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        showTotalDistance(data);
                    }
                });
            }else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "check/mission/my")){
                LogUtil.logInfo(TAG, "check/mission/my map is " + map.toString());
                // The "data" map holds the "missions" list that showMissions reads.
                final HashMap data = (HashMap)map.get("data");
                UserHomepageNewV2Activity.this.runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        showMissions(data);
                    }
                });
            }else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "follow/privacy")){
                // Reloads the home data so that the switches show the privacy code the server now
                // holds.
                LogUtil.logInfo(TAG, "follow/privacy map is " + map.toString());
                //reload data
                loadFollowStatus();
            }else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "follow/add")){
                LogUtil.logInfo(TAG, "follow/add map is " + map.toString());
                //update screen,goto first page,reload data
                mnPageIndex = 0;
                loadFollowStatus();
            }else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "follow/cancel")){
                LogUtil.logInfo(TAG, "follow/cancel map is " + map.toString());
                //update screen,goto first page,reload data
                mnPageIndex = 0;
                loadFollowStatus();
            }else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "member/remind")){
                // The reply to a member/remind request is only logged, with no change to the
                // screen.
                LogUtil.logInfo(TAG, "onResponse member/remind map is " + map.toString());
            }
            // Returns false for every map reply, whichever branch ran.
            return false;
        }
        
        @Override
        public void onResponse(ServerRequest request, String result) {
        }
        
        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }
        
        @Override
        public void onFileDownloadResponse(ServerRequest request, Object result) {
            // Avatar and mission cover downloads started through loadImage with this listener
            // arrive here, along with their request URL.
            UserHomepageNewV2Activity.this.createImageView(request.url, result);
        }
        
        @Override
        public void onNetworkFailed(ServerRequest request, Object map) {
            // A failure only clears the progress. Page state is kept and nothing is retried.
            UserHomepageNewV2Activity.this.dismissProgressAsync();
        }
    };
    
    /**
     * A single listener serves every clickable view and dispatches on the view id.
     * bindClickListeners attaches it to most views, and updateSections attaches it to tabIcon.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
            case R.id.tabIcon_userHomepageNew:
                // Opens the locked page. isSelf is passed as false because tabIcon is shown only
                // on another member's page.
                mnPageIndex = 1;
                updateLayout(mnPageIndex,false, true, mnRelationShipStatus, mnFriendPrivacy>0);
                break;
            case R.id.actionButton_userHomepageNew:
                // The action button's effect depends on the page and the follow state. On page 2
                // it does nothing. On page 0 while following with friend privacy 0 or 2 it also
                // does nothing, even though it reads as send message.
                if(mnPageIndex == 2){
                    // nothing to do on the server page
                }else if((mnPageIndex == 0 && mbFollowing == true) && (mnFriendPrivacy == 0 || mnFriendPrivacy == 2)){
                    // nothing to do here
                }else if(mnPageIndex == 0 && mbFollowing == false){
                    //send follow request, or cancel the pending one
                    if((mnRelationShipStatus == 2 || mnRelationShipStatus == 4) && networkRequester != null){
                        showDefaultProgress();
                        networkRequester.followUser(userId, responseListener);
                    }else if(mnRelationShipStatus == 3 && networkRequester != null){
                        showDefaultProgress();
                        networkRequester.cancelFollowUser(userId, responseListener);
                    }
                }else if(mnPageIndex == 1 && networkRequester != null){
                    showDefaultProgress();
                    networkRequester.cancelFollowUser(userId, responseListener);
                }
                break;
            case R.id.chatButton_userHomepageNew:
                openChat();
                break;
            case R.id.missionButton_userHomepageNew:
                // Sends a remind push through loadExtendData; it does not load missions.
                loadExtendData();
                break;
            // The private section and the tips entry both open the tip list for the viewed member.
            case R.id.privateSection_userHomepageNew:
            case R.id.tipsEntry_userHomepageNew:
            {
                Bundle bundle = new Bundle();
                bundle.putInt("userid", userId);
                openActivityWithBundle(SocialTipListActivity.class,bundle);
                break;
            }
            case R.id.followingEntry_userHomepageNew:
            {
                Bundle bundle2 = new Bundle();
                // 0 asks the list screen for the following list and 1, in the next case, for the
                // followers list of the viewed member.
                bundle2.putInt("ShowFollowOrFollower",0);
                bundle2.putInt("ShowUserId", userId);
                openActivityWithBundle(UserFollowAndFollowerListActivity.class,bundle2);
                break;
            }
            case R.id.followersEntry_userHomepageNew:
            {
                Bundle bundle2 = new Bundle();
                bundle2.putInt("ShowFollowOrFollower",1);
                bundle2.putInt("ShowUserId", userId);
                openActivityWithBundle(UserFollowAndFollowerListActivity.class,bundle2);
                break;
            }
            case R.id.pointsEntry_userHomepageNew:
            {
                MemberProfile miee = DeviceState.getInstance().getSharedHelper();
                // Points open only when the viewed id is the signed-in member's own. The profile
                // is handed over through the ImageCache singleton's meta field rather than the
                // bundle.
                if(miee != null && userId == miee.status){
                    Bundle bundle2 = new Bundle();
                    bundle2.putInt("pointuser", miee.status);
                    ImageCache.getInstance().meta = userInfo;
                    openActivityWithBundle(Points201605Activity.class,bundle2);
                }
                break;
            }
            case R.id.profileEntry_userHomepageNew:
                // Opens the viewer's own profile screen, whichever member is being shown.
                openActivity(SocialMyProfileActivity.class);
                break;

            case R.id.healthInfoEntry_userHomepageNew:
            {
                Bundle bundle2 = new Bundle();
                bundle2.putInt("userid", userId);
                // As with points, the viewed profile is passed through ImageCache's meta field,
                // and the id goes in the bundle.
                ImageCache.getInstance().meta = userInfo;
                openActivityWithBundle(HealthInfo201605Activity.class, bundle2);
                break;
            }

            case R.id.medicineEntry_userHomepageNew:
            {
                Bundle e = new Bundle();
                e.putInt("userid", userId);
                openActivityWithBundle(MedecineHistoryActivity.class, e);
                break;
            }

            case R.id.checkListEntry_userHomepageNew:
            {
                Bundle e = new Bundle();
                e.putInt("userid", userId);
                // The nickname comes from the bound profile, so this entry depends on bindUserInfo
                // having run.
                e.putString("usernickname",userInfo.nickname);
                openActivityWithBundle(UserCheckListActivity.class, e);
                break;
            }
            }

        }
    };
    
    private void bindUserInfo(Map map,int Index)
    {
        // The privacy codes are stored before updateLayout runs at the end, because updateSections
        // reads these fields, not the map.
        mnMyPrivacy = DisplayUtils.getInt(map, "myprivacy");
        mnFriendPrivacy = DisplayUtils.getInt(map, "friendprivacy");
        // A fresh profile replaces any earlier one on each bind, including the shared profile
        // assigned in onCreate.
        userInfo = new UserProfile(map);
        navBar.setNavTitle(userInfo.nickname);
        this.loadImage(avatarImage, userInfo.signature, responseListener);
        if(mbIsServer){
            genderIcon.setImageResource(R.drawable.icon_mail);
        }else{
            // Gender 0 is shown as male and any other value as female.
            if(userInfo.gender == 0){
                genderIcon.setImageResource(R.drawable.setting_male_icon);
                genderText.setText(getResources().getString(R.string.male_profile) + " : " + getResources().getString(R.string.male));
            }else{
                genderIcon.setImageResource(R.drawable.setting_female_icon);
                genderText.setText(getResources().getString(R.string.male_profile) + " : "  + getResources().getString(R.string.female));
            }
            weightText.setText(getResources().getString(R.string.weight) + " : " + userInfo.weight);
            // age2 fills the health score line and, just below, the data count text.
            scoreText.setText(getResources().getString(R.string.health_score) + " : " + userInfo.age2);
        }


        nicknameText.setText(userInfo.nickname);
        dataCountText.setText(String.valueOf(userInfo.age2));
        // The data count is hidden for id 32 even inside the eyetoeye package, where no server
        // page is used.
        if(userId == 32){
            dataCountText.setVisibility(View.GONE);
        }
        String szUserLevel = String.valueOf(userInfo.level);
        levelText.setText("LV."+szUserLevel);
        // Draws the star rating for the member's level into the badge, with the fixed arguments 0
        // and 8.
        ClingCommonUtil.drawStarRating(this, userInfo.level, levelBadge, 0, 8);

        String signatureString = userInfo.signature;
        if (null != signatureString){
            signatureText.setText(signatureString);
        }
        else{
            signatureText.setText("");   
        }
        SimpleDateFormat srcFormat = new SimpleDateFormat("yyyy/MM/dd",
                Locale.US);

        // The birthday is stored as yyyy-MM-dd and shown in srcFormat's yyyy/MM/dd.
        String formattedStr = userInfo.birthday == null ? "" : userInfo.birthday.replace('-', '/');
        // For example, a birthday of "1990-05-12" becomes "1990/05/12" and is inserted into the
        // localized birthday format string. A null birthday inserts an empty string.
        String yesterdayDateStr =String.format(baseContext.getString(R.string.social_userhome_birthday_format), formattedStr);

        birthdayText.setText(""+yesterdayDateStr);
        
        // The flag is reset on every bind, so a reply with any relationship other than 1 clears a
        // previous follow.
        mbFollowing = false;
        if (userInfo.relationship == 1)
        {
            mbFollowing = true;
            // Only a followed member triggers the rank and check list requests, and only when the
            // network is available.
            if(DisplayUtils.isNetworkAvailable()){
                loadUserInfo();
                loadFollowers();
            }
        }else{
        	mnRelationShipStatus = userInfo.relationship;
        }
        
        LogUtil.logInfo(TAG,  "mnPageIndex is "+mnPageIndex);
        // The layout is computed from the fields, so earlier state changes, such as a page index
        // reset by a follow reply, take effect here.
        updateLayout(mnPageIndex,mbUserSelf, mbFollowing, mnRelationShipStatus, mnFriendPrivacy>0);
    }
    
    private void updateLayout(int index,boolean isSelf,boolean following,int relationshipStatus,boolean hasFriendsWidget){
        // Any unknown index falls through to case 0 and gets the normal page. Every branch rebinds
        // the shared click listener.
        switch(index){
        default:
        case 0:
            updateSections(isSelf,following,relationshipStatus,hasFriendsWidget);
            bindClickListeners();
            break;
        case 1:
            showLockedProfile();
            bindClickListeners();
            break;
        case 2:
            showPrivateProfile();
            bindClickListeners();
            break;
        }
    }
    
    private void bindClickListeners() {
        // Setting the same listener again only replaces it, so repeated calls from each layout
        // update are harmless.
        this.privateSection.setOnClickListener(clickListener);
        this.tipsEntry.setOnClickListener(clickListener);
        this.followingEntry.setOnClickListener(clickListener);
        this.followersEntry.setOnClickListener(clickListener);

        this.pointsEntry.setOnClickListener(clickListener);
        this.profileEntry.setOnClickListener(clickListener);
        this.healthInfoEntry.setOnClickListener(clickListener);
        this.medicineEntry.setOnClickListener(clickListener);
        this.checkListEntry.setOnClickListener(clickListener);

        this.actionButton.setOnClickListener(clickListener);
        this.chatButton.setOnClickListener(clickListener);
        this.missionButton.setOnClickListener(clickListener);
        
    }
    
    private void updateSections(boolean isSelf,boolean following,int relationshipStatus,boolean hasFriendsWidget)
    {
        
        
        // The normal section is shown first, and the rows inside it are then adjusted by self,
        // follow and relationship state.
        normalSection.setVisibility(View.VISIBLE);
        lockedSection.setVisibility(View.GONE);
        privateSection.setVisibility(View.GONE);
        if(isSelf){
            // On the viewer's own page the follow, privacy and friend rows are hidden and the
            // empty-state panel is shown.
            privacyRowA.setVisibility(View.GONE);
            privacyRowB.setVisibility(View.GONE);
            actionRow.setVisibility(View.GONE);
            
            tabIcon.setVisibility(View.GONE);
            tabIcon.setOnClickListener(clickListener);
            
            emptyStatePanel.setVisibility(View.VISIBLE);

            friendRow.setVisibility(View.GONE);
            followRow.setVisibility(View.GONE);

            //special eyetoeye,do not much
            if (ClingCommonUtil.isEyetoeyePackage())
            {
                // The eyetoeye package also hides the social entries and the track and tip rows,
                // and shows the private notice row.
                followingEntry.setVisibility(View.GONE);
                followersEntry.setVisibility(View.GONE);

                pointsEntry.setVisibility(View.GONE);
                tipsEntry.setVisibility(View.GONE);
                trackRow.setVisibility(View.GONE);
                tipRow.setVisibility(View.GONE);
                privateNoticeRow.setVisibility(View.VISIBLE);
            }
        }else{
            // Every other member's page hides the empty-state panel; what shows next depends on
            // the follow state.
            emptyStatePanel.setVisibility(View.GONE);
            if(following){
                tabIcon.setVisibility(View.VISIBLE);
                tabIcon.setOnClickListener(clickListener);
                privacyRowA.setVisibility(View.VISIBLE);
                privacyRowB.setVisibility(View.VISIBLE);
                
                boolean ShowHealthInfo = false;
                boolean ShowMedicineRecord = false;
                
                boolean showMyPrivacy = false;
                boolean showFriendsPrivacy = false;
                switch(mnMyPrivacy){
                case 0: //default
                    showMyPrivacy = false;
                    showFriendsPrivacy = false;
                    break;
                case 1:
                    showMyPrivacy = true;
                    showFriendsPrivacy = true;
                    break;
                case 2:
                    showMyPrivacy = true;
                    showFriendsPrivacy = false;
                    break;
                case 3:
                    showMyPrivacy = false;
                    showFriendsPrivacy = true;
                    break;
                }
                
                // These finals capture the switch states at bind time. Each switch listener sends
                // its own new value together with the other switch's bind-time value, so
                // updatePrivacy always encodes a full pair. For example, with code 2 (mine on,
                // friends' off), turning friends' on sends updatePrivacy(true, true), which is
                // code 1.
                final boolean myPrivacyState = showMyPrivacy;
                final boolean friendsPrivacyState = showFriendsPrivacy;
                myPrivacySwitch.setSwitchState(showMyPrivacy);
                myPrivacySwitch.setOnChangeListener(new ClingSwitchButton.SwitchChangeListener()
                {
                    @Override
                    public void onSwitchChanged(ClingSwitchButton sw, boolean bSwitch)
                    {
                        // A request is sent only when the network is available. The reply reloads
                        // the page, which re-binds both switches.
                        if(DisplayUtils.isNetworkAvailable()){
                            showDefaultProgress();
                            updatePrivacy(bSwitch,friendsPrivacyState);
                        }
                        
                    }
                });

                friendPrivacySwitch.setSwitchState(showFriendsPrivacy);
                friendPrivacySwitch.setOnChangeListener(new ClingSwitchButton.SwitchChangeListener()
                {
                    @Override
                    public void onSwitchChanged(ClingSwitchButton sw, boolean bSwitch)
                    {
                        if(DisplayUtils.isNetworkAvailable()){
                            showDefaultProgress();
                            updatePrivacy(myPrivacyState,bSwitch);
                        }
                    }
                });
                
                
                if(hasFriendsWidget){
                    // hasFriendsWidget means friend privacy above 0. Code 1 shows health and
                    // medicine, 2 shows only health, and 3 shows only medicine.
                    followRow.setVisibility(View.VISIBLE);
                    switch(mnFriendPrivacy){
                    case 0: //default
                        ShowHealthInfo = false;
                        ShowMedicineRecord = false;
                        break;
                    case 1:
                        ShowHealthInfo = true;
                        ShowMedicineRecord = true;
                        break;
                    case 2:
                        ShowHealthInfo = true;
                        ShowMedicineRecord = false;
                        break;
                    case 3:
                        ShowHealthInfo = false;
                        ShowMedicineRecord = true;
                        break;
                    }
                    
                    friendRow.setVisibility(View.VISIBLE);

                    if(ShowHealthInfo){
                        healthInfoEntry.setVisibility(View.VISIBLE);
                    }else{
                        healthInfoEntry.setVisibility(View.GONE);
                    }
                    
                    if(ShowMedicineRecord){
                        medicineEntry.setVisibility(View.VISIBLE);
                    }else{
                        medicineEntry.setVisibility(View.GONE);
                    }
                    
                    actionRow.setVisibility(View.VISIBLE);
                    // Codes 1 and 3 swap the single button for the panel with the chat and mission
                    // buttons. Code 2 shows a send-message button, which clickListener leaves
                    // without effect while following.
                    if(mnFriendPrivacy == 1 || mnFriendPrivacy ==3)
                    {
                        actionButton.setVisibility(View.GONE);
                        actionPanel.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        actionButton.setVisibility(View.VISIBLE);
                        actionPanel.setVisibility(View.GONE);
                        actionButton.setBackgroundColor(getResources().getColor(R.color.color_highlight_default));
                        actionButton.setText(getText(R.string.btn_send_message));
                    }
                }else{
                    // Friend privacy 0 hides the friend row but still shows the follow row and a
                    // send-message button.
                    friendRow.setVisibility(View.GONE);
                    followRow.setVisibility(View.VISIBLE);
                    actionRow.setVisibility(View.VISIBLE);
                    
                    actionButton.setVisibility(View.VISIBLE);
                    actionPanel.setVisibility(View.GONE);
                    actionButton.setBackgroundColor(getResources().getColor(R.color.color_highlight_default));
                    actionButton.setText(getText(R.string.btn_send_message));
                }
                
            }else{
                privacyRowA.setVisibility(View.GONE);
                privacyRowB.setVisibility(View.GONE);
                
                // Not following: 2 and 4 show a follow button and 3 an unfollow button, matching
                // what clickListener sends for those values. Any other status leaves the rows as
                // the previous layout left them.
                switch(relationshipStatus)
                {
                case 2:
                case 4:
                    actionRow.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                    actionPanel.setVisibility(View.GONE);
                    actionButton.setBackgroundColor(getResources().getColor(R.color.color_homepage_tab));
                    actionButton.setText(getText(R.string.btn_follow));
                    actionButton.setTextColor(getResources().getColor(R.color.white));
                    tabIcon.setVisibility(View.GONE);
                    followRow.setVisibility(View.GONE);
                    friendRow.setVisibility(View.GONE);
                    break;
                case 3:
                    actionRow.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                    actionPanel.setVisibility(View.GONE);
                    actionButton.setBackgroundColor(getResources().getColor(R.color.color_highlight));
                    actionButton.setText(getText(R.string.btn_unfollow));
                    actionButton.setTextColor(getResources().getColor(R.color.white));
                    tabIcon.setVisibility(View.GONE);
                    followRow.setVisibility(View.GONE);
                    friendRow.setVisibility(View.GONE);
                    break;
                default:
                    break;
                }
            }
        }
        
        
    }
    
    
    private void showLockedProfile()
    {
        // Page 1 shows only the locked section, with an unfollow button that sends the cancel
        // request. Back returns to page 0 through handleNavBack.
        normalSection.setVisibility(View.GONE);
        lockedSection.setVisibility(View.VISIBLE);
        privateSection.setVisibility(View.GONE);
        tabIcon.setVisibility(View.GONE);
        
        actionRow.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.VISIBLE);
        actionPanel.setVisibility(View.GONE);
        actionButton.setBackgroundColor(getResources().getColor(
                R.color.color_highlight));
        actionButton.setText(getText(R.string.btn_unfollow));
        actionButton.setTextColor(getResources().getColor(R.color.white));
    }
    
    private void showPrivateProfile()
    {
        // Page 2, the server account page, hides the birthday and shows a send-message button that
        // does nothing when clicked. No shown code makes the birthday visible again.
        normalSection.setVisibility(View.GONE);
        lockedSection.setVisibility(View.GONE);
        privateSection.setVisibility(View.VISIBLE);
        birthdayText.setVisibility(View.GONE);
        tabIcon.setVisibility(View.GONE);

        actionRow.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.VISIBLE);
        actionPanel.setVisibility(View.GONE);
        actionButton.setBackgroundColor(getResources().getColor(
                R.color.color_highlight_default));
        actionButton.setText(getText(R.string.btn_send_message));
        actionButton.setTextColor(getResources().getColor(R.color.white));
    }
    
    private void showMissions(HashMap map) {
        // Each entry in the "missions" list is a map read for "cover" and "check_days". The
        // container is cleared first so that repeated replies don't stack items, and an empty list
        // leaves it empty.
        List missions = DisplayUtils.getList(map, "missions");
        this.missionContainer.removeAllViews();
        Iterator ite = missions.iterator();
        while (ite.hasNext()) {
            Map mission = (Map) ite.next();
            // Width 0, height -1 (MATCH_PARENT) and weight 1 give every mission item an equal
            // share of the row.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0,-1,1);
            MissionItemView miv = new MissionItemView(this,null);
            
            miv.bind(DisplayUtils.getString(mission, "cover"),
                    DisplayUtils.getInt(mission, "check_days"));
            this.missionContainer.addView(miv, llp);
        }
    }
    
    private void showTotalDistance(HashMap map) {
        int distance = DisplayUtils.getInt(map,"map_totaldistance");
        // Converts metres to kilometres, so 1500 becomes 1.5 before formatDecimal.
        float fdistance = (float)distance/1000.0f;
        String distanceStr = ClingCommonUtil.formatDecimal(fdistance);
        // ".00" is appended only below 1 km with a remainder of 5 m or less. For example, 3 m
        // gives 0.003 and 3 % 1000 = 3, so the suffix is added. 500 m gives remainder 500 and 1004
        // m is not below 1, so neither gets it.
        if(fdistance<1
            && distance%1000<=5)
        {
            distanceStr = distanceStr + ".00";
        }
        this.distanceText.setText(distanceStr);
    }

    /**
     * An inner class, so bind can use the activity's loadImage and responseListener. Cover
     * downloads therefore arrive at onFileDownloadResponse.
     */
    private class MissionItemView extends ClingBaseView {

        private RecyclingImageView coverImage = null;

        private TextView checkDaysText = null;

        public void bind(String coverUrl, int checkDays) {
            loadImage(coverImage, coverUrl, responseListener);
            // The check-day count is inserted into the checkdays string resource.
            String checkdayformat = String.format(getString(R.string.checkdays),
                    checkDays);
            this.checkDaysText.setText(checkdayformat);
        }

        public MissionItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            // With a null root, inflate returns the inflated tree unattached, so it is added to
            // this view explicitly below.
            View v = layoutInflater.inflate(R.layout.mission_item_contentv2,
                    null, true);
            this.coverImage = (RecyclingImageView)v.findViewById(R.id.modimage_mission_item);
            this.checkDaysText = (TextView)v.findViewById(R.id.textview_mission_check);
            this.addView(v);
        }

    }
    
    private void openChat(){
        // Does nothing until a profile has been bound, because the chat screen needs the nickname.
        if(userInfo != null){
            Bundle bundle = new Bundle();
            bundle.putInt("chatuser", userId);
            bundle.putString("chatusername", userInfo.nickname);
            openActivityWithBundle(ChatActivity.class, bundle);
        }
    }

    private void loadExtendData() {
        this.showDefaultProgress();
        UserProfile userProfile = DeviceState.getInstance()
                .getSharedHelper();
        // The sender is the signed-in member's status value and the target is the viewed member.
        int memberId = userProfile.status;
        if (null != networkRequester) {
            // Sends the push with a null third argument and the fixed argument 25. The reply
            // matching member/remind is only logged.
            networkRequester.pushRemind(memberId, userId, null,
                    25,
                    responseListener);
        }
    }
    
    // privacy code: 1 both shown, 2 only mine, 3 only friends', 0 none
    private void updatePrivacy(boolean myPrivacy,boolean friendsPrivacy){

        // Progress is shown here as well as in the switch listeners that call this method.
        this.showDefaultProgress();
        if (null != networkRequester) {
            // The sender id comes from DeviceState.getUserId, unlike the status field used
            // elsewhere in this class.
            int memberId = DeviceState.getInstance().getUserId();
            int privacy = 0;
            if(myPrivacy){
                if(friendsPrivacy){
                    privacy = 1;
                }else{
                    privacy = 2;
                }
            }else{
                if(friendsPrivacy){
                    privacy = 3;
                }else{
                    privacy = 0;
                }
            }
            LogUtil.logInfo(TAG, "myprivacy is "+privacy);
            // The privacy code is sent for the viewed member. Its follow/privacy reply reloads the
            // home data, which re-binds the switches.
            networkRequester.setPrivacy(memberId, userId, privacy, responseListener);
        }
    }
    
    
  }

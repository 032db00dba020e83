/*
 * Shows one social group's page: its title, three best-step rankings for day, week and month,
 * recent articles, recent device syncs, and entry rows for rankings, tips and members. onCreate
 * reads the group id from the intent, wires views and listeners, and renders at once from the
 * group stored in SocialGroupTable if one is there. A fetch starts once when the network becomes
 * ready, again on each later resume, and on pull-to-refresh. Each map reply is cached, saved to
 * the table and read back into groupInfo, then refreshContent rebuilds every section on the UI
 * thread. The expansion flags and the recentAvatars set are shared by the click listeners and the
 * render methods.
 */
package com.tortavia.cling.social.group;

import app.model.Article;
import app.model.ArticleBundle;
import app.model.GroupInfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.FileConstants;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.HealthClubBriefDeviceView;
import com.tortavia.cling.baseview.HealthClubBriefDynamicView;
import com.tortavia.cling.baseview.HealthClubBriefSportBestView;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.refreshview.XRefreshView;
import com.tortavia.cling.social.tip.SocialTipListActivity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.social.SocialGroupTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.net.ServerRequest;
import app.net.ResponseListener;

/**
 * navBar, userSettings, networkRequester, networkService, launchingActivity and helpers such as
 * finishWithOk, saveCache and openActivityWithBundle are not declared here and come from the base
 * activity.
 */
public class HealthClubBriefActivity extends ClingFinalBaseActivity
{
    public static final String TAG = "HealthClubBriefActivity";
    
    /**
     * Row containers for the day, week and month best lists; resetSections also makes each one a
     * click target that opens the statistics screen for its period.
     */
    private LinearLayout dayBestLayout  = null; 
    private LinearLayout weekBestLayout = null;
    private LinearLayout monthBestLayout= null;
    
    /**
     * Tapping an arrow toggles its section; arrow_down marks it expanded and arrow_right marks it
     * collapsed.
     */
    private ImageView dayToggleIcon    = null;
    private ImageView weekToggleIcon   = null;
    private ImageView monthToggleIcon  = null;
    
    /**
     * Both are emptied and rebuilt on each refreshContent, with one child view per article or per
     * sync record.
     */
    private LinearLayout dynamicContainer = null;
    private LinearLayout deviceContainer  = null;
    
    /**
     * Entry rows that open the ranking list, the tip list and the member list through
     * entryClickListener.
     */
    private RelativeLayout rankEntry     = null;
    private RelativeLayout tipEntry      = null;
    private RelativeLayout memberEntry   = null;
    
    XRefreshView refreshView = null;
    
    /**
     * Replaced in onCreate when the intent has extras; Bundle.getInt returns 0 for a missing key,
     * and 0 leads to finishWithOk.
     */
    private int   groupId         = 1;
    /**
     * Per-section expansion state; resetSections clears all three on every refreshContent, so a
     * reload collapses every list.
     */
    private boolean dayExpanded   = false;
    private boolean weekExpanded  = false;
    private boolean monthExpanded = false;
    
    private GroupInfo groupInfo   = null;  //data model of club
    
    /**
     * Lets onNetworkReady fetch only once; after that, onResume does the refetching.
     */
    private boolean firstLoad = true;
    
    /**
     * Receives every reply to requestGroupData; only the map form of onResponse and
     * onNetworkFailed do any work.
     */
    private ResponseListener httpCallback = new ResponseListener()
    {
        @Override
        public void onFileDownloadResponse(ServerRequest request, Object result)
        {
        }

        @Override
        public void onResponse(ServerRequest request, String response)
        {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response)
        {
            return false;
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap map) 
        {
            // Ends the progress indicator started in requestGroupData, whatever URL replied.
            dismissProgressAsync();
            // Only the group/first reply is processed; any other URL gets no further handling
            // here.
            if ( request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/first") )
            {
                LogUtil.logInfo(TAG, "group/first map is " + map.toString());
                // The cache key joins the tag and the id, for example groupId 12 gives
                // "HealthClubBriefActivity_12".
                saveCache( TAG + "_" + groupId, map );
                // Runs before the UI runnable is posted, so groupInfo already holds the new data
                // when refreshContent reads it.
                saveGroupInfo(map);
                // View changes are posted with runOnUiThread because Android only allows view
                // updates on the main thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        // Uses the same key that onCreate reads, for example
                        // "HealthClubBriefActivity12" for group 12, so the next launch shows this
                        // refresh time.
                        userSettings.setPullRefreshTimestamp(TAG + groupId);
                        refreshView.setLastRefreshTime(DateUtils.getNowMillis());
                        refreshView.stopRefresh();
                        refreshContent();
                    }
                    
                });
            }
          
            return false;
        }
        
        @Override
        public void onNetworkFailed(ServerRequest request, Object errorText) 
        {
            // A failure shows the error, stops the pull spinner on the UI thread, then checks
            // whether the group must be dropped.
            showErrorMessage(errorText);
            runOnUiThread(new Runnable() 
            {
                
                @Override
                public void run() 
                {
                    refreshView.stopRefresh();
                }
            });
            
            handleGroupError( request, errorText );
        }

    };

    /**
     * Creates the set again if it is null, then hands the insert to addSafeText.
     */
    private void addRecentAvatar( String avatar )
    {
        if ( recentAvatars == null )
            recentAvatars = new HashSet();

        addSafeText(avatar, recentAvatars);
    }

    /**
     * Deletes the group from the local table and closes the screen when the server answers a group
     * request with one of two particular status codes.
     */
    private void handleGroupError( ServerRequest req, Object errorText )
    {
        // Only the four group endpoints with a query string are matched, and only errors that
        // arrive as a Map are examined; plain text errors are shown but not acted on.
        if ( ( req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/rank?") ||
               req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/sync?") ||
               req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/first?") ||
               req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/activity?") ) &&
                (errorText != null) &&
                (errorText instanceof Map) )
        {
            Map m = (Map) DisplayUtils.cast(errorText);
            if ( m != null )
            {
                int statusCode = DisplayUtils.getIntValue( m, "status_code" );
                // Any other status code leaves the group stored and the screen open.
                if ( ( statusCode == 7004 ) || ( statusCode == 7024 ) )
                {
                    if ( req.tag != null )
                    {
                        // The group id comes from the request tag, not from the field it shadows;
                        // a null tag skips both the delete and the finish.
                        int groupId = (Integer) DisplayUtils.cast( req.tag );

                        SocialGroupTable.getInstance().deleteGroup( groupId );
                        finishWithOk();

                    }
                }
            }
        }


    }

    /**
     * Saves the reply's "data" map through SocialGroupTable, then reads the group back by groupId,
     * so groupInfo holds what the table returns rather than the freshly parsed object.
     */
    private void saveGroupInfo(Map map) {
    	Map data = (Map) map.get("data");
    	SocialGroupTable.getInstance().saveGroupBriefs(new GroupInfo(data));
    	groupInfo = SocialGroupTable.getInstance().getGroupById(groupId).article;
    }
    
    /**
     * Does nothing, not even show progress, when networkRequester is null; the reply arrives in
     * httpCallback.
     */
    private void requestGroupData()
    {
        if ( networkRequester != null )
        {
            int uid = DeviceState.getInstance().getUserId();
            
            showDefaultProgress();
            networkRequester.requestGroupBriefInfo(uid, groupId, httpCallback);
        }
    }
   
    /**
     * Collapses all three sections, resets their arrows and redraws each with only its top entry.
     */
    private void resetSections()
    {
        dayExpanded = false;
        weekExpanded = false;
        monthExpanded = false;
        dayToggleIcon.setImageResource( R.drawable.arrow_right );
        weekToggleIcon.setImageResource( R.drawable.arrow_right );
        monthToggleIcon.setImageResource( R.drawable.arrow_right );
        
        // The period rows get their click listener here and not in onCreate, so they only respond
        // after the first render.
        dayBestLayout.setOnClickListener(statClickListener);
        weekBestLayout.setOnClickListener(statClickListener);
        monthBestLayout.setOnClickListener(statClickListener);
        refreshSection( 0 );
        refreshSection( 1 );
        refreshSection( 2 );
    }
     
    /**
     * Maps 0, 1 and 2 to the day, week and month layout, flag and list; any other index, or a null
     * groupInfo, returns without touching the views.
     */
    private void refreshSection( int sectionIndex )
    {
        boolean isExpand = false;
        ArrayList marrRank = null;
        LinearLayout layout = null;
        if ( groupInfo == null )
            return;
        switch (sectionIndex)
        {
        case 0 :
            layout = dayBestLayout;
            isExpand = dayExpanded;
            marrRank = groupInfo.stepDayRecords;
            break;
        case 1 :
            layout = weekBestLayout;
            isExpand = weekExpanded;
            marrRank = groupInfo.stepWeekRecords;
            break;
        case 2 :
            layout = monthBestLayout;
            isExpand = monthExpanded;
            marrRank = groupInfo.stepMonthRecords;
            break;
        default:
            return;
        }
        fillSportBest( layout, isExpand, marrRank );
    }
    
    /**
     * Clears the layout, then adds one view per ranked user when expanded, or only the first user
     * when collapsed; for 5 users that is 5 views or 1 view, and a null or empty list leaves the
     * layout empty.
     */
    private void fillSportBest( LinearLayout targetLayout, boolean isExpanded, ArrayList marrRank )
    {
        targetLayout.removeAllViews();
        if ( isExpanded == true )
        {
            if ( marrRank != null && marrRank.size() > 0 )
            {
                for ( Iterator itr =  marrRank.iterator(); itr.hasNext(); )
                {
                    GroupInfo.RankUser model = (GroupInfo.RankUser) itr.next();
                    HealthClubBriefSportBestView view = new HealthClubBriefSportBestView( this, null );
                    view.setView( model );
                    targetLayout.addView( view );
                }
            }
        }
        else
        {
            if ( marrRank != null && marrRank.size() > 0 )
            {
                GroupInfo.RankUser model = (GroupInfo.RankUser) marrRank.get(0);
                HealthClubBriefSportBestView view = new HealthClubBriefSportBestView( this, null );
                view.setView( model );
                targetLayout.addView( view );
            }
       
        
        }
    }
    
    /**
     * Needs groupInfo and its syncRecords to be non-null; each entry is cast to SyncDeviceUser.
     */
    private void fillDevices()
    {
        deviceContainer.removeAllViews();
        for ( Iterator itr = groupInfo.syncRecords.iterator(); itr.hasNext(); )
        {
            GroupInfo.SyncDeviceUser model = (GroupInfo.SyncDeviceUser) itr.next();
            HealthClubBriefDeviceView view = new HealthClubBriefDeviceView( this, null );
            view.setView( model );
            deviceContainer.addView( view );
        }
    }
    
    /**
     * Needs groupInfo and its articleRecords to be non-null; each entry is cast to Article.
     */
    private void fillDynamics()
    {
        dynamicContainer.removeAllViews();
        for ( Iterator itr = groupInfo.articleRecords.iterator(); itr.hasNext(); )
        {
            Article model = (Article) itr.next();
            HealthClubBriefDynamicView view = new HealthClubBriefDynamicView( this, null );
            view.setView( model );
            dynamicContainer.addView( view );
        }
    }
    
    /**
     * Needs a non-null groupInfo, since the title is read first; the avatars are collected after
     * all views are built.
     */
    private void refreshContent()
    {
        navBar.setNavTitle(groupInfo.title);
        resetSections();
        fillDynamics();
        fillDevices();
        saveRecentAvatars();
    }
    
    
    /**
     * Each period row opens GroupStatisticsActivity with timetype 0 for day, 1 for week and 2 for
     * month, the same order as the section index.
     */
    private View.OnClickListener statClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v) 
        {
           switch ( v.getId() )
           {
           case R.id.layout_day_best :
           {
               Bundle mainBundle = new Bundle();
               mainBundle.putInt("social_group_id", groupId);
               // Part type 1 together with the direct flag set to true sets this apart from the
               // ranking entry row, which sends part type 0 and no flag.
               mainBundle.putInt("social_group_parttype", 1);
               mainBundle.putInt("social_group_sporttype", 1);
               mainBundle.putInt("social_group_timetype", 0);
               mainBundle.putBoolean("Is_From_HealthClubBriefActivity_TO_RANKPART_Directly", true);
               openActivityWithBundle(GroupStatisticsActivity.class,mainBundle);
               break;
           }
           case R.id.layout_month_best :
           {
               Bundle mainBundle = new Bundle();
               mainBundle.putInt("social_group_id", groupId);
               mainBundle.putInt("social_group_parttype", 1);
               mainBundle.putInt("social_group_sporttype", 1);
               mainBundle.putInt("social_group_timetype", 2);
               mainBundle.putBoolean("Is_From_HealthClubBriefActivity_TO_RANKPART_Directly", true);
               openActivityWithBundle(GroupStatisticsActivity.class,mainBundle);
               break;
           }
           case R.id.layout_week_best :
           {
               Bundle mainBundle = new Bundle();
               mainBundle.putInt("social_group_id", groupId);
               mainBundle.putInt("social_group_parttype", 1);
               mainBundle.putInt("social_group_sporttype", 1);
               mainBundle.putInt("social_group_timetype", 1);
               mainBundle.putBoolean("Is_From_HealthClubBriefActivity_TO_RANKPART_Directly", true);
               openActivityWithBundle(GroupStatisticsActivity.class,mainBundle);
               break;
           }
          
           }
        }
        
    }; 
    private HashSet recentAvatars = new HashSet();
    /**
     * Handles the three entry rows; each one passes the current groupId to the screen it opens.
     */
    private View.OnClickListener entryClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) 
        {
            switch ( v.getId() )
            {
            case R.id.layout_rank_list :
            {
                Bundle mainBundle = new Bundle();
                mainBundle.putInt("social_group_id", groupId);
                mainBundle.putInt("social_group_parttype", 0);
                mainBundle.putInt("social_group_sporttype", 1);
                mainBundle.putInt("social_group_timetype", 0);
                openActivityWithBundle(GroupStatisticsActivity.class,mainBundle);
                break;
            }
            case R.id.layout_tip_entry :
            {
                Bundle bundle = new Bundle();
                bundle.putInt(FileConstants.socialTipViewTypeKey, 2);
                bundle.putInt("social_group_id", groupId);
                // The title is sent as null when no group data has loaded yet.
                bundle.putString("social_group_title", groupInfo == null ? null : groupInfo.title);
                openActivityWithBundle(SocialTipListActivity.class,bundle );    
                break;
            }
            case R.id.layout_member_entry :
            {
                // The admin flag comes from the stored group's user, so when nothing is stored for
                // this id the member row does nothing.
                ArticleBundle articleBundle = SocialGroupTable.getInstance().getGroupById(groupId);
                if (articleBundle != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("com.tortavia.cling.social.HealthClubGroupMemberActivity.BUNDLE_KEY_GROUP_MEMBER_GROUP_ID", groupId);
                    bundle.putString("com.tortavia.cling.social.HealthClubGroupMemberActivity.BUNDLE_KEY_GROUP_MEMBER_GROUP_REQTYPE", "sync");
                    bundle.putBoolean("com.tortavia.cling.social.HealthClubGroupMemberActivity.BUNDLE_KEY_GROUP_MEMBER_GROUP_IsAdmin", articleBundle.user.isAdmin);
                    openActivityWithBundle(HealthClubGroupMemberActivity.class,bundle );    
                }
                break;
            }
            }
        }
        
    };
    /**
     * Flips the tapped section's flag and arrow, then redraws only that section.
     */
    private View.OnClickListener toggleClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v) 
        {
            // Stays at -1 for an unknown view id, which refreshSection ignores.
            int sectionIndex = -1;
            switch ( v.getId() )
            {
            case R.id.arrow_day_best :
            {
                dayExpanded = !dayExpanded;
                if ( dayExpanded )
                    dayToggleIcon.setImageResource(R.drawable.arrow_down);
                else
                    dayToggleIcon.setImageResource(R.drawable.arrow_right);
                sectionIndex = 0;
                break;
            }
            case R.id.arrow_week_best :
            {
                weekExpanded = !weekExpanded;
                if ( weekExpanded )
                    weekToggleIcon.setImageResource(R.drawable.arrow_down);
                else
                    weekToggleIcon.setImageResource(R.drawable.arrow_right);
                sectionIndex = 1;
                break;
            }
            case R.id.arrow_month_best :
            {
                monthExpanded = !monthExpanded;
                if ( monthExpanded )
                    monthToggleIcon.setImageResource(R.drawable.arrow_down);
                else
                    monthToggleIcon.setImageResource(R.drawable.arrow_right);
                sectionIndex = 2;
               break;
            }
            }
            
            
            refreshSection( sectionIndex );
        }
        
    };
    
    /**
     * Builds the set of at most three avatars, device syncs first, then articles, then day, week
     * and month rankings, and stores it under TAG.
     */
    private void saveRecentAvatars()
    {
        if ( groupInfo != null )
        {
            collectDeviceAvatars( groupInfo.syncRecords );
            updateMostRecentAvatarsByContent( groupInfo.articleRecords );
            collectSportAvatars( groupInfo.stepDayRecords );
            collectSportAvatars( groupInfo.stepWeekRecords );
            collectSportAvatars( groupInfo.stepMonthRecords );

            // A non-empty set is persisted; an empty one leaves the stored avatars unchanged.
            if ( recentAvatars.size() > 0 )
            {
                LogUtil.logInfo( TAG, "save recent avatars: %d", recentAvatars.size() );
                LogUtil.logInfo(TAG, "avatars content is " + recentAvatars.toString());
                userSettings.saveRecentAvatars(TAG,recentAvatars);
            }
        }

    }

    /**
     * Adds ranking avatars only while the set holds fewer than three; because it is a HashSet, a
     * repeated avatar does not count, so more entries may be read.
     */
    private void collectSportAvatars( ArrayList marrRank )
    {
        if ( ( marrRank != null ) && ( marrRank.size() > 0 ) )
        {
            if ( recentAvatars == null )
                return;

            if ( recentAvatars.size() < 3 )
            {
                Iterator itr = marrRank.iterator();
                while ( itr.hasNext() )
                {
                    addRecentAvatar( ((GroupInfo.RankUser)itr.next()).avatar );
                    if ( recentAvatars.size() >= 3 )
                        break;
                }
            }
        }
    }


    /**
     * Starts a fresh set from device syncs, stopping at three distinct avatars; for example
     * avatars A, A, B, C read four entries to reach {A, B, C}.
     */
    private void collectDeviceAvatars( ArrayList marrRank )
    {
        if ( ( marrRank != null ) && ( marrRank.size() > 0 ) )
        {
            // The set is cleared only when sync records exist, so with none, the avatars from the
            // previous load carry into this one.
            recentAvatars.clear();
            Iterator itr = marrRank.iterator();
            while ( itr.hasNext() )
            {
                GroupInfo.SyncDeviceUser sdu = (GroupInfo.SyncDeviceUser) itr.next();
                if ( sdu != null )
                    addRecentAvatar(sdu.avatar);
                if ( recentAvatars.size() >= 3 )
                    break;
            }
        }
    }


    /**
     * Shows the menu image on the right side of the navigation bar, moves it in by 8 dp and makes
     * it clickable.
     */
    @Override
    protected void initNavBar() 
    {
        navBar = (NavigationBarView)findViewById(R.id.activity_main_topbar);  
        navBar.setNavRightImage(R.drawable.social_menu);
        navBar.offsetNavRightView( DisplayUtils.dipToPx(8f) );
        navBar.setNavRightClickable(true);        
    }

    /**
     * Opens the group details screen with request code 1, which onActivityResult checks.
     */
    @Override
    protected void onNavText2Clicked() {
        Bundle bundle = new Bundle();
        bundle.putInt("BUNDLE_KEY_GROUP_DETAIL_GROUP_ID", groupId);
        launchingActivity = true;
        Intent intent = new Intent();
        intent.setClass(this, HealthClubGroupDetailsActivity.class);
        intent.putExtras(bundle);

        pageAnimateToLeft();
        startActivityForResult(intent, 1);
    }

    /**
     * Left empty; pull-to-refresh goes through the XRefreshView listener set in onCreate.
     */
    @Override
    protected void onRefresh() {
    }
    /**
     * Fetches only on the first call; firstLoad then hands later refetches to onResume.
     */
    @Override
    protected void onNetworkReady()
    {
        LogUtil.logInfo(TAG, "onNetworkServiceConnected is in");
        
        if ( firstLoad )
        {
            requestGroupData();
            firstLoad = false;
        }
    }
    
    
    /**
     * When the details screen returns result code 1 with "Close_Pre_Activity" set to true, this
     * screen closes as well.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        LogUtil.logInfo(TAG, "onActivityResult requestCode is %d, resultCode is %d", requestCode, resultCode);
        switch ( requestCode ) {
            case 1 :
            {
                if ( resultCode == 1 ) {
                    boolean bCloseActivity = data.getBooleanExtra("Close_Pre_Activity", false);
                    LogUtil.logInfo(TAG, "onActivityResult bCloseActivity is " + bCloseActivity);
                    if ( bCloseActivity == true ) {
                        finishWithOk();
                    }

                }
                break;
            }

        }
        // The base class receives every result, handled here or not.
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Reads the group id, wires the refresh view, the sections and the entry rows, then renders
     * stored data so the page shows content before the network replies.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        Intent intent = getIntent();
        if ( intent != null )
        {
            Bundle bundle = intent.getExtras();
            if ( bundle != null )
            {
                groupId = bundle.getInt("social_group_id");
            }
        }
        
        // There is no return after this call, so setup below still runs.
        if ( groupId <= 0 )
            finishWithOk();
        
        refreshView = (XRefreshView)findViewById(R.id.cling_xrefresh_view);
        refreshView.setPullRefreshEnable(true);
        // Restores the last refresh time that httpCallback saved for this group.
        long lastRefreshTime = userSettings.getPullRefreshTimestamp(TAG + groupId); 
        refreshView.setLastRefreshTime(lastRefreshTime);
        refreshView.setXRefreshViewListener(new XRefreshView.XRefreshViewListener()
        {

            @Override
            public void onRefresh() {
              // A pull gesture refetches the same way as the first load.
              requestGroupData();                
            }

            @Override
            public void onLoadMore(boolean isSlience) {
            }

            @Override
            public void onHeaderMove(double headerMovePercent, int offsetY) {
            }
  
        });
        
        // The period rows get no listener here; resetSections adds one.
        dayBestLayout = (LinearLayout) findViewById(R.id.layout_day_best);
        monthBestLayout = (LinearLayout) findViewById(R.id.layout_month_best);
        weekBestLayout = (LinearLayout) findViewById(R.id.layout_week_best);
        
        dayToggleIcon     =  (ImageView) findViewById(R.id.arrow_day_best);
        weekToggleIcon    =  (ImageView) findViewById(R.id.arrow_week_best);
        monthToggleIcon   =  (ImageView) findViewById(R.id.arrow_month_best);
        dayToggleIcon.setOnClickListener(toggleClickListener);
        weekToggleIcon.setOnClickListener(toggleClickListener);
        monthToggleIcon.setOnClickListener(toggleClickListener);
        
        dynamicContainer = (LinearLayout) findViewById(R.id.layout_other_dynamic);
        deviceContainer  = (LinearLayout) findViewById(R.id.layout_device_container);
        
        rankEntry = (RelativeLayout) findViewById(R.id.layout_rank_list);
        tipEntry  = (RelativeLayout) findViewById(R.id.layout_tip_entry);
        memberEntry  = (RelativeLayout) findViewById(R.id.layout_member_entry);
        
        rankEntry.setOnClickListener(entryClickListener);
        tipEntry.setOnClickListener(entryClickListener);
        memberEntry.setOnClickListener(entryClickListener);
        // Renders at once only when the table already has this group; otherwise the page stays
        // empty until the first reply arrives.
        ArticleBundle  cachedBundleModel = SocialGroupTable.getInstance().getGroupById(groupId);
        if ( cachedBundleModel != null )
        {
        	groupInfo = cachedBundleModel.article;
        	

            	// This check only writes a log line and does not change the flow.
            	if (groupInfo != null && groupInfo.stepDayRecords != null)
            	{
            		LogUtil.logInfo(TAG, "mGroupMainInfoModel.marrGroupBriefInfoStepDayBestList!=null");
            	}
            	refreshContent();
        }
    }

    /**
     * Refetches on every resume after the first load, provided the service is bound and the
     * network is available.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if ( ( networkService != null ) && (firstLoad == false) && (DisplayUtils.isNetworkAvailable() == true) )
        {
            requestGroupData();    
        }

    }
    

    /**
     * Sets the layout whose views onCreate looks up.
     */
    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.health_club_brief);
    }

    /**
     * Adds article author avatars while the set holds fewer than three, stopping as soon as it
     * reaches three; a null or empty list adds nothing.
     */
    public void updateMostRecentAvatarsByContent(ArrayList<Article> marrArticles )
    {
        if ( ( marrArticles != null ) && ( marrArticles.size() > 0 ) )
        {
            if ( recentAvatars == null )
                return;

            if ( recentAvatars.size() < 3 )
            {
                Iterator itr = marrArticles.iterator();
                while ( itr.hasNext() )
                {
                    addRecentAvatar(((Article)itr.next()).avatar);
                    if ( recentAvatars.size() >= 3 )
                        break;
                }
            }

        }

    }

    }

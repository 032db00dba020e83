/*
 * Shows the signed-in user's health-club groups in a pull-to-refresh list, with an empty-state
 * layout when there are none. On create it shows groups from SocialGroupTable; on resume it asks
 * the server for page 1 when the list is empty or a refresh is due. The shared requestCallback
 * handles the "group/my?" reply: it caches page 1, parses the groups into groupList, saves them to
 * the table, reads them back and redraws. pageIndex and totalCount are shared between the paging
 * handlers and the callback, so a page request must set pageIndex before requestGroups runs.
 */
package com.tortavia.cling.social.group;

import app.adapter.UserListAdapter2;
import app.model.FriendListData;
import app.net.ImageUploader;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.social.SocialGroupTable;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.social.FriendActivity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import org.apache.http.HttpResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HealthClubMainActivity extends ClingFinalBaseActivity
{
    private static final String logTag = HealthClubMainActivity.class.getSimpleName();
    private UserListAdapter2 adapter;
    private View emptyView = null;
    private Button createButton = null;
    private TextView emptyHintView = null;
    private RelativeLayout friendEntryLayout = null;
    private TextView tipText = null;
    private TextView titleText = null;
    private ImageView iconView = null;

    private List groupData = new ArrayList();
    private ArrayList groupList;
    /**
     * Key order matters: fillGroupData copies FriendListData fields by index into these keys,
     * which the adapter's row maps use.
     */
    private String[] dataKeys = { "strItemAvatar", "strItemName", "strLstUsrAvatar", "strLstUsrName", "lLstSyncTime", "strLstUsrId", "nGroupId"};
    /**
     * One-based page number sent with each group request; onRefresh and onResume reset it to 1,
     * and nextPage advances it.
     */
    private int pageIndex = 1;
    /**
     * Group total reported by the server's "totalcount"; it stays 0 until a reply has been parsed.
     */
    private int totalCount = 0;
    private int pageSize = 50;
    
    /**
     * Shared by every request this screen sends; each reply is routed by the prefix of its request
     * URL.
     */
    private ResponseListener requestCallback = new ResponseListener()
    {
        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }
        
        @Override
        public void onResponse(ServerRequest request, String simpleResponse) {
        }
        
        @Override
        public boolean onResponse(ServerRequest request, final HashMap response) {
            
            dismissProgressAsync();
            String requrl = request.url;
            // Paging and refresh spinners are stopped before routing, so they end whichever
            // request answered.
            stopLoadMore();
            stopRefresh();
            
            if (requrl.startsWith(ImageUploader.getServerUrl())) {
                HealthClubMainActivity.this.dismissProgressAsync();
                HealthClubMainActivity.this.extractDataField(response, false);
            } else if (requrl.startsWith(ClingNetWorkService.mServerBaseUrl + "group/my?")) {
                LogUtil.logInfo(logTag, "group/my map is " + response.toString());
                // Only the first page is cached
                if (pageIndex <= 1) {
                    LogUtil.logInfo(logTag,"mnPageIndex <= 1 is in");
                    HealthClubMainActivity.this.finishListLoading();
                    cacheResponse(response);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Map data = DisplayUtils.getMap(response, "data");
                            // Pull-to-load is allowed only when the server reports more groups
                            // than one page holds, e.g. totalcount 60 > 50 enables it, 50 does
                            // not.
                            listView.setPullLoadEnable(data != null && DisplayUtils.getInt(data, "totalcount") > pageSize);
                            listView.setPullRefreshEnable(true);
                        }
                    });
                }
                // Parsing, saving and redrawing run together on the UI thread; groupList is
                // replaced by what the table returns after saving.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        parseGroups(response);
                        SocialGroupTable table = SocialGroupTable.getInstance();
                        table.saveGroupBasicList(groupList);
                        groupList = table.getGroupIds();
                        showGroups(groupList);
                    }
                });
            }
            
            // true is returned for every URL, including ones neither branch matches.
            return true;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object fileContent) {
            String filename = request.url;
            createImageView(filename, fileContent);
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object response) {
           showErrorMessage(response);
        }

      
    };

    @Override
    protected void initNavBar()
    {
        navBar = (NavigationBarView)findViewById(R.id.activity_social_group_nav_bar);
    }

    @Override
    protected void handleNavBack()
    {
        super.handleNavBack();
    }

    @Override
    protected void initListView()
    {
        listView = (XListView)this.findViewById(R.id.activity_social_lv);
    }

    @Override
    protected void setActivityContentLayout()
    {
        this.setContentView(R.layout.activity_social_main);
    }
    
    @Override
    protected void onItemClicked(int position)
    {
        // Valid positions run from 1 to groupList.size(); position 0 and anything past the list
        // are ignored.
        if ((adapter == null) || (position <=0 || position > groupList.size()))
            return;
        
        // The list view's first position is taken by its header
        FriendListData friend = (FriendListData)groupList.get(position-1);
        if (friend == null) return;
        Bundle bundle = new Bundle();
        // Only rows with a positive group id open the brief screen; others do nothing.
        if (friend.groupId > 0)
        {
            bundle.putInt("social_group_id", friend.groupId);
            this.openActivityWithBundle(HealthClubBriefActivity.class, bundle);
        }
    }

    @Override
    protected void onLoadMore(boolean hasMorePages)
    {
        // While the shown count does not exceed totalCount another page is requested, e.g. 50
        // shown of 60 fetches page 2.
        if (groupList.size() <= totalCount) {
            listView.setPullLoadEnable(true);
            nextPage();
        } else {
            stopLoadMore();
            listView.setPullLoadEnable(false);
        }
    }

    @Override
    protected void onRefresh() {
        if (this.networkService != null) {
            // A refresh always restarts at the first page.
            this.pageIndex = 1;
            requestGroups();
        } else {
            this.stopRefresh();
            this.stopLoadMore();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(logTag);
        
        navBar.setNavTitle(R.string.my_health_club);
        navBar.setNavRightClickable(false);
        listView.setLastUpdateTag(logTag);
        this.initViews();
        // Cached groups are shown before any network reply arrives.
        loadGroupsFromCache();
        if (groupList != null)
            showGroups(groupList);
        
        // totalCount is still 0 here, so whenever a cached list exists pull-to-load starts
        // disabled until the first-page reply re-enables it.
        if (groupList!= null && totalCount <= groupList.size()) {
            listView.setPullLoadEnable(false);
        }
    }


    @Override
    public void onResume()
    {
        LogUtil.logInfo(logTag, "onResume is in");
        super.onResume();
        if (this.networkService != null)
        {
            // Requests only when nothing is shown or DisplayUtils reports a refresh is due, so
            // returning to the screen does not refetch every time.
            if (groupList == null || groupList.size() <= 0 || DisplayUtils.shouldRefresh()) {
                pageIndex = 1;
                requestGroups();
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
    
    private void initViews()
    {
        this.friendEntryLayout = (RelativeLayout)this.findViewById(R.id.activity_social_layout_entry);
        
        this.titleText = (TextView)this.findViewById(R.id.activity_social_main_detail_text_label);
        this.iconView = (ImageView)this.findViewById(R.id.activity_social_main_detail_image_icon);
        
        this.tipText = (TextView)this.findViewById(R.id.activity_social_main_detail_label_hint);
        
        this.emptyView = findViewById(R.id.empty_view);
        this.createButton = (Button)findViewById(R.id.new_group_button);
        this.createButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                openActivity(NewHealthClubGroupActivity.class);
            }
            
        });
        
        this.friendEntryLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                openActivity(FriendActivity.class);
            }
            
        });
        this.emptyHintView = (TextView)this.findViewById(R.id.empty_hint);
    }

    /**
     * Builds at most one entry in groupData: a single map whose "grouplist" holds one row map per
     * group. An empty or null input leaves groupData empty, which showGroups treats as the empty
     * state.
     */
    private void fillGroupData(ArrayList groupList)
    {
        if (this.groupData != null)
        {
            this.groupData.clear();
        }
        
        if (groupList != null && groupList.size() > 0)
        {
            ArrayList grouplist = new ArrayList();
            Map map1 = null; 
            for (int i = 0; i < groupList.size(); i++) {
                map1 = new HashMap();
                map1.put(dataKeys[0], ((FriendListData)groupList.get(i)).groupAvatar);
                map1.put(dataKeys[1], ((FriendListData)groupList.get(i)).groupName);
                map1.put(dataKeys[2], ((FriendListData)groupList.get(i)).lastUserAvatar);
                map1.put(dataKeys[3], ((FriendListData)groupList.get(i)).lastUserName);
                map1.put(dataKeys[4], ((FriendListData)groupList.get(i)).lastSyncTime);
                map1.put(dataKeys[5], ((FriendListData)groupList.get(i)).lastUserId);
                map1.put(dataKeys[6], ((FriendListData)groupList.get(i)).groupId);
                // "alwaysOnTop" is stored under a literal key because dataKeys has no slot for it.
                map1.put("alwaysOnTop", ((FriendListData)groupList.get(i)).alwaysOnTop);
                grouplist.add(map1);
            }
            map1 = new HashMap();
            map1.put("grouplist", grouplist);
            this.groupData.add(map1);
        }
    }
    private void nextPage()
    {
        // Any index of 1 or less jumps to page 2; otherwise it increments, e.g. 3 becomes 4.
        if (this.pageIndex <= 1)
            this.pageIndex = 2;
        else
        this.pageIndex += 1;
        
        requestGroups();
    }
    /**
     * Reads "data" -> "totalcount" and "data" -> "groups", updating totalCount and rebuilding
     * groupList from scratch. If the reply has no groups, an existing groupList is left empty,
     * while a null one stays null.
     */
    private void parseGroups(Map groupResponse)
    {
        if (groupResponse != null)
        {
            Map data = DisplayUtils.getMap(groupResponse, "data");
            if (data != null)
            {
                totalCount = DisplayUtils.getInt(data, "totalcount");
                if (this.groupList != null) {
                    this.groupList.clear();
                }
                
                ArrayList groups = DisplayUtils.getArrayList(data, "groups");
                if (groups != null && groups.size() > 0)
                {
                    for (Object obj : groups)
                    {
                        Map grpMap = (Map)obj;
                        FriendListData frend = new FriendListData(grpMap);
                        // groupList is created lazily, so it is still null after parsing a reply
                        // with no groups when no list existed before.
                        if (this.groupList == null) 
                        {
                            this.groupList = new ArrayList();
                        }
                        this.groupList.add(frend);
                    }
                    
                }
            }
        }
    }
    
    /**
     * Reads whatever SocialGroupTable last saved; the result may be null.
     */
    private void loadGroupsFromCache()
    {
        SocialGroupTable table = SocialGroupTable.getInstance();
        groupList = table.getGroupIds();
    }
    
    private void requestGroups() {
        if (this.networkRequester != null)
        {
            this.networkRequester.requestGroupListInfo(pageIndex, this.pageSize, this.requestCallback);
        }
    }
    
    private void cacheResponse(Map infoMap) {
        if (infoMap != null) {
            DeviceState state = DeviceState.getInstance();
            int userid = state.getUserId();
            // The cache key joins the tag and the user id, e.g. "HealthClubMainActivity42", so
            // each account keeps its own copy.
            this.saveCache((logTag + userid), infoMap);
        }
    }
    /**
     * Switches between the list layout and the empty-state layout depending on whether
     * fillGroupData produced any data.
     */
    private void showGroups(ArrayList groupList)
    {
        this.fillGroupData(groupList);
        LogUtil.logInfo(logTag, "marrMapGroupList size is "+ groupData.size());
        if (this.groupData != null && this.groupData.size() > 0)
        {
            if (this.listView.getVisibility() != View.VISIBLE) {
                this.listView.setVisibility(View.VISIBLE);
            }
            this.friendEntryLayout.setBackgroundColor(Color.WHITE);
            this.titleText.setTextColor(getResources().getColor(R.color.gray_color));
            this.iconView.setImageDrawable(getResources().getDrawable(R.drawable.my_healthclub_icon));
            this.tipText.setVisibility(View.VISIBLE);
            this.emptyView.setVisibility(View.GONE);
            this.emptyHintView.setVisibility(View.GONE);
            this.friendEntryLayout.setBackgroundColor(Color.WHITE);
            
            // The adapter is created once and later fed new data, so the list view keeps the same
            // adapter across refreshes.
            if (adapter == null)
            {
                adapter = new UserListAdapter2(this, groupData);
                this.listView.setAdapter(adapter);
            }
            else
            {
                adapter.updateData(groupData);
            }
        }
        else
        {
            this.friendEntryLayout.setBackgroundColor(this.getResources().getColor(R.color.empty_page_top_color));
            this.tipText.setVisibility(View.GONE);
            this.listView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.VISIBLE);
            this.emptyHintView.setVisibility(View.VISIBLE);
        }
    }
    
}

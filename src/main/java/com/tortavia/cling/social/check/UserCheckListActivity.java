/*
 * Shows a paged list of check-in missions for one user, first from a cached server response and
 * then from the network. onCreate picks the user from the intent extras, sets the title, parses
 * the cached map into missionList and renders it at once. Responses from the mission endpoint go
 * through parseMissionResponse, which builds MissionInfo objects under a lock; refreshMissionList
 * then rebuilds the row maps that MissionAdapter binds. pageIndex is shared state: onRefresh
 * resets it to 1, onLoadMore advances it, and a failed page load steps it back.
 */
package com.tortavia.cling.social.check;

import app.model.MissionInfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.net.ResponseListener;
import app.net.ServerRequest;

public class UserCheckListActivity extends ClingFinalBaseActivity {

    private static final String TAG = "UserCheckListActivity";
    /**
     * Defaults to the signed-in user; onCreate overwrites it whenever extras exist, and
     * Bundle.getInt yields 0 if "userid" is absent.
     */
    private int userId = DeviceState.getInstance().getUserId();
    private String userNickname = DeviceState.getInstance().getSharedHelper().nickname;

    /**
     * Holds MissionInfo objects in server order; onLoadMore compares its size with totalCount to
     * decide whether more pages exist.
     */
    private ArrayList missionList = new ArrayList();
    /**
     * The adapter keeps a reference to this exact list, so buildItemMaps clears and refills it in
     * place and notifyDataSetChanged is enough to redraw.
     */
    private List<Map<String, Object>> checkItemList = new ArrayList<>();
    private MissionAdapter adapter = null;

    /**
     * Keys and view ids pair up by index for SimpleAdapter; getView does its own binding from the
     * same keys, and "nItemCheckId" is stored in each map without a matching view.
     */
    private String[] itemKeys = {"strItemAvatar","nItemOfficialToken","strItemName","nItemCheckDays","nItemTodayDoneToken"};
    private int[] itemViewIds = {R.id.activity_check_item_avatar,R.id.official_user_icon_id,R.id.recommend_checkitem_name,R.id.recommend_checkitem_checked_depart,R.id.item_finished_time_task};

    /**
     * One-based page number; values of 1 or less mean the first page, which replaces the list
     * instead of appending.
     */
    private int pageIndex = 1;
    private int totalCount = 0;
    private int pageSize = 15;

    /**
     * TAG is a compile-time constant, so this concatenation is an interned constant and every
     * instance synchronizes on the same string object.
     */
    private String lockName = TAG + "_lock";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        Intent intent  = getIntent();
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                userId = b.getInt("userid");
                // Viewing someone else's list puts their nickname in the title; the own list uses
                // a fixed title.
                if (userId != DeviceState.getInstance().getUserId()) {
                    userNickname = b.getString("usernickname");
                    navBar.setNavTitle(userNickname + getString(R.string.check11));
                } else {
                    navBar.setNavTitle(getString(R.string.I_s_missionlist11));
                }
            }
        }
        // setLastUpdateTag is set only for other users' lists.
        if (userId != DeviceState.getInstance().getUserId()) {
            listView.setLastUpdateTag(TAG);
        }
        // Cached data is parsed and shown before any request, so the list is filled while the
        // network loads.
        loadLocalMissions();
        refreshMissionList(missionList);
    }

    /**
     * Flattens MissionInfo objects into string-keyed maps for the adapter; a null or empty input
     * leaves checkItemList empty.
     */
    private void buildItemMaps(ArrayList list){
        checkItemList.clear();
        if (list == null || list.size()<=0) {
            return;
        }
        for (int i = 0; i < list.size(); ++i) {
            Map<String, Object> mapItem = new HashMap<>();
            mapItem.put("strItemAvatar",((MissionInfo)list.get(i)).avatarUrl);
            mapItem.put("nItemOfficialToken",((MissionInfo)list.get(i)).officialToken);
            mapItem.put("strItemName",((MissionInfo)list.get(i)).name);
            mapItem.put("nItemTodayDoneToken",((MissionInfo)list.get(i)).todayDoneToken);
            mapItem.put("nItemCheckId",((MissionInfo)list.get(i)).checkId);
            mapItem.put("nItemCheckDays",((MissionInfo)list.get(i)).checkDays);

            checkItemList.add(mapItem);
        }
    }

    /**
     * Serves both the mission-list requests and the avatar image loads started in getView.
     */
    private ResponseListener responseCallback = new ResponseListener() {

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object result) {
            // Downloaded avatar data is passed on with its URL so createImageView can attach it to
            // the right image view.
            createImageView(request.url,result);
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {
            dismissProgressAsync();
            stopLoadMore();
            stopRefresh();
            // Only responses whose URL begins with the base URL plus "check/mission/my" are
            // handled; others just stop the progress and loading indicators.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "check/mission/my")) {
                LogUtil.logInfo(TAG,"check/mission/my map is " + map.toString());

                 // A first-page response is cached under TAG plus userId, the same key
                 // loadLocalMissions reads, and pull-to-load-more is re-enabled.
                 if (pageIndex <=1) {
                     LogUtil.logInfo(TAG,"mnPageIndex <= 1 is in");
                     finishListLoading();
                     saveCache(TAG + userId,map);
                     runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             listView.setPullLoadEnable(true);
                         }
                     });
                 }

                  // Parsing runs on the callback thread; only the list rebuild and adapter update
                  // are posted to the UI thread.
                  parseMissionResponse(map);
                  runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          refreshMissionList(missionList);
                      }
                  });

            }
            return false;
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object ex) {
            dismissProgressAsync();
            stopLoadMore();
            stopRefresh();
            // Stepping back lets the next load-more retry the page that failed; page 1 is never
            // decremented.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "check/mission/my") && pageIndex > 1) {
                --pageIndex;
            }
        }

        @Override
        public void onResponse(ServerRequest request, String result) {

        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }
    };



    private void requestMissions() {
        if (networkRequester != null) {
            LogUtil.logInfo(TAG,"nUserid is " + userId);
            networkRequester.requestMyCheckList(userId,pageIndex,pageSize,responseCallback);
        }
    }

    /**
     * Moves to the following page: 1 or less jumps to 2, otherwise 3 becomes 4, then requests with
     * the current page size.
     */
    private void requestNextPage() {
        if (pageIndex <=1) {
            pageIndex = 2;
        } else {
            pageIndex++;
        }
        requestMissions();
    }

    /**
     * Expects a map shaped as data → {totalcount, missions[]}; when "data" is missing the list is
     * left untouched, but waiters are still notified.
     */
    private void parseMissionResponse(Map result) {
        if (result != null) {
            synchronized (lockName) {
                LogUtil.logInfo(TAG,"map is " + result.toString());
                Map missionRsp = (Map) result.get("data");

                if (missionRsp != null) {
                    // The first page replaces the current list
                    if (pageIndex <= 1) {
                        if (missionList != null) {
                            missionList.clear();
                        }
                    }
                    totalCount  = DisplayUtils.getIntValue(missionRsp,"totalcount");
                    ArrayList arrItems = (ArrayList)missionRsp.get("missions");
                    if (arrItems != null) {
                        Iterator iter = arrItems.iterator();
                        while (iter.hasNext()) {
                            MissionInfo missionItem = new MissionInfo((Map)iter.next());
                            if (missionList == null) {
                                missionList = new ArrayList();
                            }
                            missionList.add(missionItem);
                        }
                    }
                }

                // Wakes any thread waiting on the shared lock string once parsing has finished.
                lockName.notifyAll();
            }

        }
    }

    /**
     * Reads the response cached for this user, if one exists, through the same parser used for
     * network data.
     */
    private void loadLocalMissions() {
        LogUtil.logInfo(TAG,"loadLocalContent is in");
        Map missionRsp = getCachedMap(TAG + userId);
        if (missionRsp != null) {
            parseMissionResponse(missionRsp);
        }

    }

    /**
     * The adapter is created on the first non-empty data and only notified afterwards; with an
     * empty list nothing is done to the adapter.
     */
    private void refreshMissionList(ArrayList list) {
        buildItemMaps(list);
        LogUtil.logInfo(TAG,"marrMapCheckList size is " + checkItemList.size());

        if (checkItemList != null && checkItemList.size() > 0) {
            if (adapter == null) {
                adapter = new MissionAdapter(this,checkItemList,R.layout.activity_check_item,itemKeys,itemViewIds);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

        }

    }


    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.missionlist_navbar);

    }

    @Override
    protected void initListView() {
        listView = (XListView) findViewById(R.id.mission_listview);
    }

    @Override
    protected void onLoadMore(boolean complete) {
        LogUtil.logInfo(TAG,"onLoadMoreItems is in");
        LogUtil.logInfo(TAG,"marrCheckList.size() is %d, mnTotalCheckCount is %d",missionList.size(),totalCount);
        // For example, 15 loaded of 40 requests page 2; once 40 of 40 are loaded, loading more is
        // turned off.
        if (missionList.size() < totalCount) {
            requestNextPage();
        } else {
            LogUtil.logInfo(TAG,"finished");
            stopLoadMore();
            listView.setPullLoadEnable(false);
        }
    }

    @Override
    protected void onRefresh() {
        // Resetting to page 1 makes the response replace the list and refresh the cache.
        if (networkService != null) {
            LogUtil.logInfo(TAG,"onRefreshingView");
            pageIndex = 1;
            requestMissions();

        }
    }

    @Override
    protected void onNetworkReady() {
        // Fetches when nothing is shown yet or DisplayUtils reports a refresh is due, using
        // whatever pageIndex currently holds.
        if  (checkItemList == null || checkItemList.size() <=0 || DisplayUtils.isRefreshNeeded()) {
            LogUtil.logInfo(TAG,"Lauch net 01");
            requestMissions();
        }
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.missionlist_activity);
    }





    private class MissionAdapter extends SimpleAdapter {
        /**
         * Caches the row's child views so recycled rows skip repeated findViewById lookups.
         */
        private class ViewHolder {
            RecyclingImageView avatarView = null;
            ImageView officialIcon = null;
            TextView nameView = null;
            TextView daysView = null;
            RelativeLayout doneLayout = null;

            public ViewHolder(View base) {
                this.avatarView = base.findViewById(R.id.activity_check_item_avatar);
                this.officialIcon = base.findViewById(R.id.official_user_icon_id);
                this.nameView = base.findViewById(R.id.recommend_checkitem_name);
                this.daysView = base.findViewById(R.id.recommend_checkitem_checked_depart);
                this.doneLayout = base.findViewById(R.id.item_finished_time_task);
            }
        }

        private Context context = null;
        public MissionAdapter(Context context, List<Map<String, Object>> data,
                              int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
        }

        /**
         * Replaces SimpleAdapter's own binding: a recycled row reuses its ViewHolder, a new row is
         * inflated without a parent and tagged with one.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                rowView = LayoutInflater.from(context).inflate(
                        R.layout.activity_check_item, null);

                rowView.setTag(new ViewHolder(rowView));
            }

            Object obj = getItem(position);
            if (obj != null) {
                Map itemMap = (Map) obj;

                String avatarUrl = DisplayUtils.getStringValue(itemMap,"strItemAvatar");

                ViewHolder holder = (ViewHolder) rowView.getTag();
                loadImageCached(holder.avatarView,avatarUrl,responseCallback,true,false);

                int nOfficialToken = DisplayUtils.getIntValue(itemMap,"nItemOfficialToken");
                // The official badge shows only for a positive token.
                holder.officialIcon.setVisibility(nOfficialToken > 0?View.VISIBLE:View.GONE);


                String nameStr = DisplayUtils.getStringValue(itemMap,"strItemName");
                holder.nameView.setText(nameStr);

                int dayCount = DisplayUtils.getIntValue(itemMap,"nItemCheckDays") ;
                // The count text is formatted from a resource, and the color span runs from the
                // length of the prefix string to the end; if the prefix has 3 characters and the
                // text has 8, indexes 3 to 7 are colored.
                String checkDepartStr = String.format(getString(R.string.check_item_depart_count),dayCount);
                int nStart = getString(R.string.check_item_before_count).length();
                ForegroundColorSpan mFchangeColorSpan = new ForegroundColorSpan(
                        getResources()
                                .getColor(R.color.signrow_checked_color));
                SpannableStringBuilder mCountBuilder = new SpannableStringBuilder(
                        checkDepartStr);
                mCountBuilder.setSpan(mFchangeColorSpan, nStart , checkDepartStr.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.daysView.setText(mCountBuilder);

                int mUploadTimes = DisplayUtils.getIntValue(itemMap,"nItemTodayDoneToken") ;
                // The finished-today layout appears only when today's done token is positive.
                holder.doneLayout.setVisibility(mUploadTimes > 0?View.VISIBLE:View.GONE);

            }

            return rowView;
        }
    }


}

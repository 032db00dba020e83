/*
 * Shows the signed-in user's check missions as a paged list under an auto-scrolling banner of
 * featured missions, and opens a mission's detail screen when a row or a banner page is tapped. On
 * create, it draws the list and banner from cached server maps so something appears before the
 * network answers. Requests sent through networkRequester all report to networkCallback, which
 * routes each reply by URL prefix, copies it into checkList or sliderList, then redraws on the UI
 * thread. pageIndex is shared by the request, caching and failure paths and decides whether a
 * reply replaces the list or is appended to it.
 */
package com.tortavia.cling.social.check;

import app.adapter.BannerPagerAdapter;

import app.model.Mission;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.tortavia.cling.baseview.ClingViewPager;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;

import app.net.ServerRequest;
import app.net.ResponseListener;

public class SocialCheckMainActivity extends ClingFinalBaseActivity {
    private final static String TAG = "SocialCheckMainActivity";
    /**
     * Parsed Mission objects across every page loaded so far; cleared only when a page-one reply
     * arrives.
     */
    private ArrayList checkList = new ArrayList();
    private ArrayList sliderList = new ArrayList();

    /**
     * The same list instance is handed to CheckListAdapter once and then refilled in place, so it
     * must never be reassigned or the adapter would keep showing the old rows.
     */
    private List checkAdapterData = new ArrayList();
    /**
     * Keys and view ids pair up by position, so both arrays must keep the same length and order.
     */
    private String[] checkAdapterKeys = new String[]{"strItemAvatar", "nItemOfficialToken", "strItemName", "nItemMemberCount", "nItemTodayDoneToken"};
    private int[] checkAdapterViewIds = new int[]{R.id.check_item_avatar, R.id.check_item_official, R.id.check_item_name, R.id.check_item_members, R.id.check_item_today};
    private List sliderViews = new ArrayList();

    private CheckListAdapter checkAdapter = null;
    private BannerPagerAdapter sliderAdapter = null;
    private boolean firstSliderLoad = true;
    private RelativeLayout emptyLayout = null;
    private RelativeLayout contentLayout = null;
    private TextView addButton = null;
    private ClingViewPager sliderPager = null;

    /**
     * One-based page number of the most recent list request; 1 means the next reply replaces
     * checkList.
     */
    private int pageIndex = 1;
    /**
     * Server-reported number of missions, compared with checkList.size() to decide whether more
     * pages exist.
     */
    private int totalCount = 0;
    private int pageSize = 50;

    private TimerTask sliderTimerTask = null;
    private Timer sliderTimer = null;
    private String dataLock = TAG + "_lock";


    /**
     * Maps the pager's current item onto a slider entry with a modulo. For example, item 7 with 3
     * banner views picks entry 1.
     */
    private BannerPagerAdapter.OnPageClickListener sliderClickListener = new BannerPagerAdapter.OnPageClickListener() {
        @Override
        public void onPageClick(int position) {
            if (sliderPager == null || sliderViews.size() <= 0)
                return;
            // Indexing sliderList with a count taken from sliderViews works because showSlider
            // builds exactly one view per slider entry.
            int index = sliderPager.getCurrentItem() % sliderViews.size();
            int missionId = ((SliderItem) sliderList.get(index)).missionId;
            String imageUrl = ((SliderItem) sliderList.get(index)).url;
            String missionName = ((SliderItem) sliderList.get(index)).title;

            Bundle data = new Bundle();
            data.putInt("com.tortavia.cling.social.CheckDetailActivity.BUNDLE_KEY_CHECK_DETAIL_CHECK_ID", missionId);
            data.putString("com.tortavia.cling.social.CheckDetailActivity.BUNDLE_KEY_CHECK_DETAIL_CHECK_NAME", missionName);
            if (imageUrl != null) {
                data.putString("com.tortavia.cling.social.CheckDetailActivity.BUNDLE_KEY_CHECK_DETAIL_CHECK_AVATAR", imageUrl);
            }
            openActivityWithBundle(CheckDetailActivity.class, data);
        }
    };

    private boolean hasResumed = false;

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.layout_app_check_main_activity);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) this.findViewById(R.id.social_check_main_nav);
    }

    @Override
    protected void onNavText2Clicked() {
        openActivity(CreateCheckActivity.class);
    }

    @Override
    protected void initListView() {
        listView = (XListView) findViewById(R.id.check_main_list_view);
    }

    @Override
    protected void onItemClicked(int index) {
        if (checkAdapter == null)
            return;
        // Position 1 maps to checkList[0]; position 0 and anything past the loaded missions are
        // ignored.
        if (index <= 0 || index > checkList.size())
            return;
        Mission item = (Mission) checkList.get(index - 1);
        if (item != null) {
            Bundle data = new Bundle();
            // An isCheck of 0 opens the detail as not checked; any other value opens it as
            // checked.
            data.putInt("com.tortavia.cling.social.CheckDetailActivity.BUNDLE_KEY_CHECK_DETAIL_VIEW_TYPE", (item.isCheck == 0) ? CheckDetailActivity.CHECK_DETAIL_VIEW_TYPE_INDEX_NOT_CHECKED : CheckDetailActivity.CHECK_DETAIL_VIEW_TYPE_INDEX_CHECKED);
            data.putInt("com.tortavia.cling.social.CheckDetailActivity.BUNDLE_KEY_CHECK_DETAIL_CHECK_ID", item.id);
            data.putString("com.tortavia.cling.social.CheckDetailActivity.BUNDLE_KEY_CHECK_DETAIL_CHECK_NAME", item.title);
            if (item.cover != null) {
                data.putString("com.tortavia.cling.social.CheckDetailActivity.BUNDLE_KEY_CHECK_DETAIL_CHECK_AVATAR", item.cover);
            }
            openActivityWithBundle(CheckDetailActivity.class, data);
        }
    }

    /**
     * Example: with 50 of 120 missions loaded, the next page is requested. Once 120 of 120 are
     * loaded, the spinner stops and pull-to-load is turned off until a page-one reply turns it
     * back on.
     */
    @Override
    protected void onLoadMore(boolean isBottom) {
        LogUtil.logInfo(TAG, "onLoadMoreItems is in");
        LogUtil.logInfo(TAG, "marrCheckList.size() is %d, mnTotalCheckCount is %d", checkList.size(), totalCount);
        if (checkList.size() < totalCount) {
            loadNextPage();
        } else {
            stopLoadMore();

            listView.setPullLoadEnable(false);
        }
    }

    @Override
    protected void onRefresh() {
        // Resetting to page one makes cacheCheckList clear the old rows when the reply arrives.
        if (networkService != null) {
            pageIndex = 1;
            LogUtil.logInfo(TAG, "Lauch net 03");
            requestCheckList();
        }
    }

    /**
     * Sends the first-mission confirmation. This runs only after the user taps OK in the dialog
     * raised by onNetworkReady.
     */
    private void registerCallback() {
        if (networkRequester != null) {
            // Its response is handled under "check/mission/first" in networkCallback.
            networkRequester.comfirmFirstMission(networkCallback);
        }
    }

    /**
     * Requests the slider list, whose reply is handled by the "check/mission/slider" branch of
     * networkCallback.
     */
    private void unregisterCallback() {
        if (networkRequester != null) {
            networkRequester.requestMySliderCheckList(networkCallback);
        }
    }

    private void loadNextPage() {
        // Any page at or below 1 advances to 2, and higher pages add one. So 1 becomes 2 and 2
        // becomes 3. onNetworkFailed undoes the step if the request fails.
        pageIndex = (pageIndex > 1) ? pageIndex + 1 : 2;
        LogUtil.logInfo(TAG, "Lauch net 04");
        requestCheckList();
    }

    private void requestCheckList() {
        if (networkRequester != null) {
            // The user id is read on every call rather than stored, so the request always uses the
            // current DeviceState user.
            int nUserid = DeviceState.getInstance().getUserId();
            LogUtil.logInfo(TAG, "nUserid is " + nUserid);
            networkRequester.requestMyCheckList(nUserid, pageIndex, pageSize, networkCallback);
        }
    }

    /**
     * Runs on the callback's thread as well as during onCreate, so list changes are made while
     * holding dataLock. A page-one reply replaces the list, a later page appends to it, and
     * totalCount is overwritten on every reply that has a "data" map. A reply without "data"
     * leaves the list unchanged.
     */
    private void cacheCheckList(Map map) {
        if (map != null) {
            synchronized (dataLock) {
                LogUtil.logInfo(TAG, "map is " + map.toString());
                Map dataMap = (Map) map.get("data");
                if (dataMap != null) {
                    if (pageIndex <= 1 && checkList != null) {
                        checkList.clear();
                    }
                    totalCount = DisplayUtils.getMapInt(dataMap, "totalcount");
                    ArrayList dataList = (ArrayList) dataMap.get("missions");
                    if (dataList != null) {
                        for (Object missionObj : dataList) {
                            Map missionMap = (Map) missionObj;
                            Mission mission = new Mission(missionMap);
                            if (checkList == null) {
                                checkList = new ArrayList();
                            }
                            checkList.add(mission);
                        }
                    }
                }
                dataLock.notifyAll();
            }
        }
    }

    /**
     * Turns each Mission into a row map keyed by checkAdapterKeys, with the id added under
     * "nItemCheckId". The "nItemTodayDoneToken" key carries the mission's isCheck value. An empty
     * or null array leaves no rows.
     */
    private void fillCheckData(ArrayList array) {
        checkAdapterData.clear();
        if (array != null && array.size() > 0) {
            for (int i = 0; i < array.size(); i++) {
                Map tempMap = new HashMap();
                tempMap.put(checkAdapterKeys[0], ((Mission) array.get(i)).cover);
                tempMap.put(checkAdapterKeys[1], ((Mission) array.get(i)).official);
                tempMap.put(checkAdapterKeys[2], ((Mission) array.get(i)).title);
                tempMap.put(checkAdapterKeys[3], ((Mission) array.get(i)).joinCount);
                tempMap.put(checkAdapterKeys[4], ((Mission) array.get(i)).isCheck);
                tempMap.put("nItemCheckId", ((Mission) array.get(i)).id);
                checkAdapterData.add(tempMap);
            }
        }
    }

    /**
     * Must run on the UI thread because it changes view visibility and notifies the adapter.
     */
    private void showCheckList(ArrayList array) {
        fillCheckData(array);
        LogUtil.logInfo(TAG, "marrMapCheckList size is " + checkAdapterData.size());
        // When there are no rows, no adapter is created; an existing adapter is notified and the
        // empty layout is shown.
        if (checkAdapterData == null || checkAdapterData.size() <= 0) {
            if (checkAdapter != null) {
                checkAdapter.notifyDataSetChanged();
                contentLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }
            return;
        }
        // change visibilities
        contentLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        // display
        if (checkAdapter == null) {
            checkAdapter = new CheckListAdapter(this, checkAdapterData, R.layout.layout_app_check_main_item, checkAdapterKeys, checkAdapterViewIds);
            listView.setAdapter(checkAdapter);
        } else {
            checkAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces sliderList with one SliderItem per entry under data.slider. A null map, or one
     * without "data", leaves the current entries untouched.
     */
    private void parseSliderResponse(Map map) {
        // change response map to slider list
        if (map != null) {
            LogUtil.logInfo(TAG, "map is " + map.toString());
            Map dataMap = (Map) map.get("data");
            if (dataMap != null) {
                if (checkList != null) {
                    sliderList.clear();
                }
                ArrayList dataList = (ArrayList) dataMap.get("slider");
                if (dataList != null) {
                    for (Object missionObj : dataList) {
                        Map sliderItemMap = (Map) missionObj;
                        SliderItem sliderItem = new SliderItem(sliderItemMap);
                        if (sliderList == null) {
                            sliderList = new ArrayList();
                        }
                        sliderList.add(sliderItem);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds one image view per slider entry and starts the auto-advance timer. With no entries
     * it does nothing, so any previous timer keeps running.
     */
    private void showSlider() {
        sliderViews.clear();
        if (sliderList != null && sliderList.size() > 0) {
            for (Object sliderObj : sliderList) {
                SliderItem sliderItem = (SliderItem) sliderObj;
                RecyclingImageView imageView = new RecyclingImageView(this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                sliderViews.add(imageView);
                // Images load asynchronously, and finished downloads come back through
                // networkCallback.onFileDownloadResponse.
                loadImageCached(imageView, sliderItem.url, networkCallback, false, false);
            }

            // Like the list adapter, the banner adapter keeps the sliderViews list it was built
            // with, which showSlider clears and refills in place.
            if (sliderAdapter == null) {
                LogUtil.logInfo(TAG, "mSliderAdapter==null is in");
                LogUtil.logInfo(TAG, "marrlistView.size is " + sliderViews.size());
                sliderAdapter = new BannerPagerAdapter(sliderViews);
                sliderPager.setAdapter(sliderAdapter);
            } else {
                sliderAdapter.notifyDataSetChanged();
            }

            sliderAdapter.setOnPageClickListener(sliderClickListener);

            // Cancelling the previous task and timer before scheduling new ones keeps only one
            // auto-advance running, even when showSlider is called again after each slider reply.
            if (sliderTimerTask != null) {
                LogUtil.logInfo(TAG, "mTimerTask!=null");
                sliderTimerTask.cancel();
                sliderTimerTask = null;
            }

            sliderTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread, so the page change itself is posted
                    // to the UI thread. Banners with a single page are not advanced.
                    if (sliderPager != null && sliderPager.getAdapter() != null
                            && sliderPager.getAdapter().getCount() > 1) {
                        final int currentPosition = sliderPager.getCurrentItem();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sliderPager.setCurrentItem(currentPosition + 1, true);
                            }
                        });
                    }
                }

            };

            if (sliderTimer != null) {
                sliderTimer.cancel();
                sliderTimer = null;
            }

            sliderTimer = new Timer();
            // First advance after 5000 ms, then one every 3000 ms.
            sliderTimer.scheduleAtFixedRate(sliderTimerTask, 5000, 3000);
        }
    }

    /**
     * Reads the page-one reply that networkCallback stored under TAG plus the user id, so each
     * user sees their own cached list.
     */
    private void loadLocalCheckList() {
        LogUtil.logInfo(TAG, "loadLocalContent is in");
        Map map = getCachedMap(TAG + DeviceState.getInstance().getUserId());
        if (map != null) {
            cacheCheckList(map);
        }
    }

    private void loadLocalSlider() {
        LogUtil.logInfo(TAG, "loadLocalSliderContent is in");
        // The key must match the one used by saveCache in the slider branch of networkCallback.
        Map map = getCachedMap(TAG + "SocialCheckMainSlider");
        if (map != null) {
            parseSliderResponse(map);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // navBar and listView are used below, so they must already be set when super.onCreate
        // returns.
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(TAG);

        navBar.setNavTitle(R.string.check_main_info_page_title);
        navBar.setNavRightTextColor(0xffffffff);
        navBar.setNavLeftVisible(true);
        navBar.setNavRightTextEnable(true);
        navBar.setNavRightText(R.string.check_main_nav_right_text);
        emptyLayout = (RelativeLayout) findViewById(R.id.check_main_empty_layout);
        contentLayout = (RelativeLayout) findViewById(R.id.check_main_content_layout);
        addButton = (TextView) findViewById(R.id.check_main_add);
        addButton.setOnClickListener(addClickListener);
        sliderPager = (ClingViewPager) findViewById(R.id.check_main_image_viewpager);

        listView.setLastUpdateTag(TAG);

        // Cached data is parsed before the show calls, so the first drawn list and banner come
        // from the last saved server replies.
        loadLocalCheckList();
        loadLocalSlider();

        showCheckList(checkList);
        showSlider();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }


    @Override
    protected void onNetworkReady() {
        LogUtil.logInfo(TAG, "onNetworkServiceConnected is in");
        if (networkService != null) {
            if (DeviceState.getInstance().getSharedHelper().checkMission == 0) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent because the view is attached to the dialog through
                // setView.
                View alertView = factory.inflate(R.layout.layout_dialog_social_check_create, null);

                final AlertDialog dialog = builder.create();
                dialog.setView(alertView, 0, 0, 0, 0);
                dialog.setCancelable(false);
                dialog.show();
                TextView okButton = (TextView) alertView.findViewById(R.id.dialog_social_check_create_ok_text);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        registerCallback();
                    }
                });
            }
        }
        unregisterCallback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.logInfo(TAG, "onResume is in");
        // Reloads page one on the first resume, when the row count does not exceed totalCount, or
        // when DisplayUtils.isNetworkReady returns true. Afterwards hasResumed stays true.
        if (!hasResumed || (checkAdapterData == null || (checkAdapterData.size() <= totalCount))
                || DisplayUtils.isNetworkReady()) {
            LogUtil.logInfo(TAG, "Lauch net 01");
            pageIndex = 1;
            requestCheckList();
            hasResumed = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the banner timer so its background thread does not keep posting page changes after
        // the activity is gone.
        if (sliderTimer != null) {
            sliderTimer.cancel();
            sliderTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Opens AddCheckActivity only for clicks coming from the add button.
     */
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.equals(addButton)) {
                openActivity(AddCheckActivity.class);
            }
        }
    };

    private ResponseListener networkCallback = new ResponseListener() {
        @Override
        public void onResponse(ServerRequest request, String response) {
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object target) {
            createImageView(request.url, target);
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {

            // Progress, load-more and refresh indicators are stopped for every reply, including
            // URLs that no branch below handles.
            dismissProgressAsync();
            stopLoadMore();
            stopRefresh();

            // Only a page-one reply is written to the per-user cache and re-enables pull-to-load.
            // Every page is then merged on this thread and drawn on the UI thread.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "check/mission/my")) {
                LogUtil.logInfo(TAG, "check/mission/my map is " + map.toString());
                if (pageIndex <= 1) {
                    LogUtil.logInfo(TAG, "mnPageIndex <= 1 is in");
                    finishListLoading();

                    int nUserid = DeviceState.getInstance().getUserId();
                    saveCache(TAG + nUserid, map);
                    // check list now could be load more
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setPullLoadEnable(true);
                        }
                    });
                }
                cacheCheckList(map);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCheckList(checkList);
                    }
                });
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "check/mission/first")) {
                LogUtil.logInfo(TAG, "check/mission/first map is " + map.toString());
                LogUtil.logInfo(TAG, "map is " + map.toString());
                Map dataMap = (Map) map.get("data");
                if (dataMap != null) {
                    // Storing the returned mission id in checkMission keeps onNetworkReady from
                    // showing the creation dialog again. The list is then reloaded from page one
                    // and the user profile is requested.
                    int nCheckId = DisplayUtils.getMapInt(dataMap, "check_mission");
                    DeviceState.getInstance().getSharedHelper().checkMission = nCheckId;
                    pageIndex = 1;
                    LogUtil.logInfo(TAG, "Lauch net 02");
                    requestCheckList();
                    if (networkRequester != null)
                        networkRequester.requestUserProfile(null);
                }
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "check/mission/slider")) {
                LogUtil.logInfo(TAG, "check/mission/slider map is " + map.toString());
                // Only the first slider reply received by this activity instance is cached. Later
                // replies update the banner but not the cache.
                if (firstSliderLoad) {
                    // save cache
                    saveCache(TAG + "SocialCheckMainSlider", map);
                    firstSliderLoad = false;
                }
                parseSliderResponse(map);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSlider();
                    }
                });
            }
            return false;
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request,
                                        HttpResponse response) {

            return false;
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object target) {
            // Rolls pageIndex back after a failed load-more so the next attempt asks for the same
            // page. For example, a failed page 3 leaves pageIndex at 2, and loadNextPage then asks
            // for 3 again.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "check/mission/my") && pageIndex > 1) {
                --pageIndex;
            }
            showErrorMessage(target);
        }
    };

    /**
     * Overrides getView to bind rows by hand through a holder. The from/to arrays passed to
     * SimpleAdapter are not used by this getView.
     */
    private class CheckListAdapter extends SimpleAdapter {
        private Context context;

        public CheckListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // New row views are inflated with a null parent and tagged with a holder. Recycled
            // views reuse the holder already set on them.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.layout_app_check_main_item, null);
                view.setTag(new CheckItemHolder(view));
            }
            Map data = (Map) getItem(position);
            if (data != null) {
                String avatarData = DisplayUtils.getMapString(data, "strItemAvatar");
                CheckItemHolder holder = (CheckItemHolder) view.getTag();
                loadImageCached(holder.avatar, avatarData, networkCallback, true, false);
                int nOfficial = DisplayUtils.getMapInt(data, "nItemOfficialToken");
                // Each badge is shown only when its stored value is above zero, so 0 or a missing
                // value hides it.
                holder.officialBadge.setVisibility((nOfficial > 0) ? View.VISIBLE : View.GONE);
                String nameText = DisplayUtils.getMapString(data, "strItemName");
                holder.nameText.setText(nameText);
                int nMemberCount = DisplayUtils.getMapInt(data, "nItemMemberCount");
                holder.memberCountText.setText(String.valueOf(nMemberCount));
                int nTodayDone = DisplayUtils.getMapInt(data, "nItemTodayDoneToken");
                holder.todayDoneBadge.setVisibility((nTodayDone > 0) ? View.VISIBLE : View.GONE);
            }
            return view;
        }

        /**
         * Caches the row's child views so recycled rows skip the findViewById lookups.
         */
        private class CheckItemHolder {
            public RecyclingImageView avatar = null;
            public ImageView officialBadge = null;
            public TextView nameText = null;
            public TextView memberCountText = null;
            public TextView todayDoneBadge = null;

            public CheckItemHolder(View v) {
                avatar = (RecyclingImageView) v.findViewById(R.id.check_item_avatar);
                officialBadge = (ImageView) v.findViewById(R.id.check_item_official);
                nameText = (TextView) v.findViewById(R.id.check_item_name);
                memberCountText = (TextView) v.findViewById(R.id.check_item_members);
                todayDoneBadge = (TextView) v.findViewById(R.id.check_item_today);
            }
        }
    }

    /**
     * One banner entry, filled from the "missionid", "url" and "title" keys of a slider map.
     */
    private class SliderItem {
        public int missionId;
        public String url;
        public String title;

        public SliderItem(Map map) {
            fillFromMap(map);
        }

        public void fillFromMap(Map map) {
            missionId = DisplayUtils.getMapInt(map, "missionid");
            url = DisplayUtils.getMapString(map, "url");
            title = DisplayUtils.getMapString(map, "title");
        }
    }
}

/*
 * Shows one of three inflated pages in a pager that cannot be swiped: a list of trail records, a
 * detail page with a map, or a welcome page. On create it loads the locally stored trail records,
 * notes which are still queued for upload, and shows the list page if any exist or the welcome
 * page otherwise. Once the network is ready it works through the upload queue one head at a time,
 * through a chain of server replies, and then asks the server for a page of trails. The trail-list
 * reply writes each server trail to the local store, rebuilds the list from the whole store and
 * shows the page again.
 */
package com.tortavia.cling.map;

import app.adapter.LimitedAdapter;
import app.adapter.RecordAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.util2.ImageCache;
import app.util2.ClingCommonUtil;
import cling.db.DatabaseHelper;
import app.model2.SportRecord;
import app.model2.SportSummary;
import app.model2.TrackRecord;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.gps.db.TrailRecordDao;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.tortavia.cling.baseview.ClingViewPager;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

@Deprecated

public class MyTrailMainActivity extends ClingFinalBaseActivity {

    private static final String TAG = "MyTrailMainActivity";

    /**
     * Kept so the map view can be created with the state bundle from onCreate when the detail page
     * is first bound, which happens well after onCreate.
     */
    private Bundle savedState = null;
    /**
     * Set once bindPageViews has created the map view; onPause, onResume and onDestroy forward to
     * mapView only when it is true.
     */
    private boolean mapInitialized = false;

    /**
     * The three page constants are indices into pageViews and the pager, and must match the order
     * of the layout ids below.
     */
    public static final int ViewPageTrailRecordList = 0;
    public static final int ViewPageTrailRecordDetail = 1;
    public static final int ViewPageWelcomeBeginner = 2;
    /**
     * Layouts inflated in this order by inflatePageViews, so entry i becomes page i.
     */
    public static final int[] ViewsMyTrainMainPageResID = {
            2131493423,
            2131493422,
            2131493425};
    private AMap aMap = null;

    private List pageViews = null;
    private LimitedAdapter pagerAdapter = null;
    /**
     * Starts on the welcome page; handleNavBack chooses its action from this value.
     */
    private int currentPageIndex = ViewPageWelcomeBeginner;
    /**
     * Upload queue. Each entry is a long[] whose [0] is the GPS id (0 while the points have not
     * gone up) and whose [1] is the record's start time. The entry at index 0 is the one being
     * uploaded.
     */
    private ArrayList pendingUploadRecords = new ArrayList();

    private ClingViewPager viewPager = null;
    private boolean pagerScrollable = true;
    private Button welcomeButton = null;
    private Button startTrailButton = null;
    private TextView durationText = null;
    private TextView startTimeText = null;
    private TextView distanceText = null;
    private TextView caloriesText = null;
    private MapView mapView = null;

    private int totalRecordCount = 0;
    private RecordAdapter recordListAdapter = null;
    /**
     * Holds maps made by buildRecordMap. The adapter pairs each key with the view id at the same
     * index, so lStartTime fills both the first and the third view.
     */
    private List recordList = new ArrayList();
    private String[] recordListKeys = {"lStartTime", "fDistance", "lStartTime"};
    private int[] recordListViewIds = {2131302635, 2131302633, 2131302634};
    /**
     * Values stored under "nLocalorWeb" by buildRecordMap.
     */
    public static final int RecordFlag_IsLocal = 0;
    public static final int RecordFlag_UpdatedbyWeb = 1;

    private Set recordIdSet = null;
    private ArrayList trailList = null;
    private Map selectedRecord = null;

    /**
     * Page number of the last trail-list reply, taken from its request tag; load-more asks for the
     * next one.
     */
    private int requestPageNumber = 1;
    private final int pageSize = 50;
    /**
     * Set by requestTrailPage while a trail-list request is pending, and cleared when its reply or
     * failure arrives.
     */
    private Boolean requestInFlight = Boolean.FALSE;
    private ResponseListener responseCallback = new ResponseListener() {
        @Override
        public void onResponse(ServerRequest req, String result) {
        }

        @Override
        public boolean onResponse(final ServerRequest req, final HashMap map) {
            if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/trail?access_token")) {
                // The progress and list indicators are stopped before the data is read, so they
                // stop even when the reply has no data.
                dismissProgressAsync();
                stopRefresh();
                stopLoadMore();
                finishListLoading();
                synchronized (requestInFlight) {
                    LogUtil.logInfo(TAG, "map is " + map.toString());
                    Map data = (Map) map.get("data");
                    if (data != null) {
                        // Runs on the UI thread because it changes recordList, which the adapter
                        // and pager show.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                totalRecordCount = DisplayUtils.getInteger(data, "totalcount");
                                LogUtil.logInfo(TAG, "mnTrailRecordCount is " + totalRecordCount);

                                // The request tag is taken as the page number of this reply. For
                                // example, a tag of 3 makes the next load-more ask for page 4.
                                if (req != null) {
                                    if (req.tag != null) {
                                        requestPageNumber = (Integer) DisplayUtils.parseValue(req.tag);
                                    }
                                }
                                // When the server has records, each server trail is written to the
                                // local store first, and then the whole store is read back.
                                if (totalRecordCount > 0) {
                                    currentPageIndex = ViewPageTrailRecordList;
                                    trailList = DisplayUtils.getArrayList(data, "trail");
                                    for (int i = 0; i < trailList.size(); i++) {
                                        Map mapda = (Map) trailList.get(i);
                                        if (mapda != null) {
                                            LogUtil.logInfo(TAG, "mapda is " + mapda.toString());
                                            SportSummary sportSummary = new SportSummary(mapda);
                                            SportRecord sportRecord = new SportRecord(sportSummary);

                                            // Each trail becomes a SportSummary, wrapped in a
                                            // SportRecord, and is written with the summary's
                                            // totalSleepTime and wakeUpTimes fields passed along
                                            // as they are.
                                            TrailRecordDao.writeTrailRecord(sportRecord, (int) sportSummary.totalSleepTime, sportSummary.wakeUpTimes, false);
                                            LogUtil.logInfo(TAG, "savetrailrecord");
                                        }
                                    }

                                    // A fresh id list is filled here, so buildRecordMap marks as
                                    // local only the records the store still has queued. The list
                                    // is cleared and refilled in place, which keeps the adapter
                                    // bound to the same object.
                                    ArrayList arrRecordUploadIDs = new ArrayList();
                                    recordList.clear();
                                    ArrayList recordsOfLastWeek = TrailRecordDao.loadAllTrailRecords(arrRecordUploadIDs);
                                    if ((recordsOfLastWeek != null) && (recordsOfLastWeek.size() > 0)) {
                                        for (int i = 0; i < recordsOfLastWeek.size(); i++) {
                                            SportRecord sportRecord = (SportRecord) recordsOfLastWeek.get(i);
                                            Map recordMap = buildRecordMap(sportRecord, arrRecordUploadIDs);
                                            recordList.add(recordMap);
                                        }
                                    }

                                    LogUtil.logInfo(TAG, "mRecordList.size is " + recordList.size());
                                } else {
                                    // A totalcount of 0 or a missing one shows the welcome page.
                                    currentPageIndex = ViewPageWelcomeBeginner;
                                }
                                LogUtil.logInfo(TAG, "mnViewPageIndex01 is " + currentPageIndex);
                                showPage(currentPageIndex);
                            }
                        });
                    }
                    // The in-flight flag is cleared here, even when the reply has no data, and
                    // in onNetworkFailed.
                    requestInFlight = Boolean.FALSE;
                }
            } else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/set?access_token")) {
                LogUtil.logInfo(TAG, "Upload GPSInfo is responsed");
                LogUtil.logInfo(TAG, "map is " + map.toString());
                Map data = (Map) map.get("data");
                if (data != null) {
                    int nGPSId = DisplayUtils.getInteger(data, "id");
                    long lStartTime = DisplayUtils.getLong(data, "starttime");
                    long lEndTime = DisplayUtils.getLong(data, "endtime");
                    // With a positive id, the id is stored both in DatabaseHelper and in the trail
                    // store under the start time. The summary is then loaded with that id and
                    // sent. Returning here keeps the head in the queue until the makesport reply
                    // arrives.
                    if (nGPSId > 0) {
                        DatabaseHelper.getInstance().updateGpsId(nGPSId, lStartTime);

                        TrailRecordDao.updateGpsId(nGPSId, lStartTime);
                        String strResult = "mnGPSID is " + nGPSId;
                        dbgToast(strResult);
                        SportSummary sportSummary = TrailRecordDao.loadTrailSummary(lStartTime, nGPSId);
                        if (sportSummary != null) {
                            LogUtil.logInfo(TAG, "position 02 " + sportSummary.toString());
                            networkRequester.uploadSportsData(sportSummary, responseCallback);
                            return false;
                        }

                    } else {
                        String strResult = "gpsid failed";
                        dbgToast(strResult);
                    }
                }
                // Without an id or a summary nothing more goes up for the head: it is dropped and
                // the queue goes on as after a makesport answer.
                dropHeadAndUploadNext();
            } else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/makesport?access_token")) {
                // The head of the queue is the record whose summary was just sent. Its local copy
                // is removed by start time before the queue moves on.
                LogUtil.logInfo(TAG, "makesport is responsed");
                LogUtil.logInfo(TAG, "map is " + map.toString());

                long[] uploadInfo = (long[]) pendingUploadRecords.get(0);
                long lStarttime = uploadInfo[1];
                TrailRecordDao.removeTrailRecord(lStarttime);
                dropHeadAndUploadNext();
            }
            return false;
        }

        // Removes the head and starts the next upload. When nothing is left to send, it requests
        // trail page requestPageNumber directly, without going through the in-flight flag. With a
        // queue of two records, the list is requested after the second one is dropped.
        private void dropHeadAndUploadNext() {
            pendingUploadRecords.remove(0);
            if (!uploadPendingRecords()) {
                int userId = DeviceState.getInstance().getUserId();
                networkRequester.requestTrailListPage(userId, requestPageNumber, pageSize, responseCallback);
            }
        }

        @Override
        public boolean onSimpleResponse(ServerRequest req, HttpResponse resp) {
            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest req, Object obj) {
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object result) {
            LogUtil.logInfo(TAG, "onNetworkFailed is in and the reqUrl is " + request.url);
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/trail?access_token")) {
                requestInFlight = Boolean.FALSE;
            }
            showErrorMessage(result);
        }
    };

    /**
     * Used by the start buttons on both the list page and the welcome page.
     */
    View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onIdle();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initListView reads pageViews, and listView is already used right after super.onCreate.
        // So the pages must exist before the base class sets up its views.
        pageViews = new ArrayList();
        inflatePageViews(pageViews);

        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        savedState = savedInstanceState;

        LogUtil.logInfo(TAG, "mPageList.size is " + pageViews.size());
        listView.setLastUpdateTag(TAG);

        initViewPager();

        // whether there are local unsaved records
        ArrayList recordsOfLastWeek = TrailRecordDao.loadAllTrailRecords(pendingUploadRecords);
        if ((recordsOfLastWeek != null) && (recordsOfLastWeek.size() > 0)) {
            for (int i = 0; i < recordsOfLastWeek.size(); i++) {
                SportRecord sportRecord = (SportRecord) recordsOfLastWeek.get(i);
                Map recordMap = buildRecordMap(sportRecord, pendingUploadRecords);
                recordList.add(recordMap);
            }
            currentPageIndex = ViewPageTrailRecordList;
            LogUtil.logInfo(TAG, "mnViewPageIndex in oncreate is " + currentPageIndex);

        } else {
            LogUtil.logInfo(TAG, "no Local Records");
            currentPageIndex = ViewPageWelcomeBeginner;
            LogUtil.logInfo(TAG, "mnViewPageIndex in oncreate is " + currentPageIndex);
        }
        showPage(currentPageIndex);
    }

    /**
     * Copies the record's fields under the keys used by the adapter and onItemClicked. The record
     * is marked local if its start time matches [1] of any queued entry, and web otherwise. For
     * example, start time 1000 and a queue entry {0, 1000} give nLocalorWeb 0.
     */
    private Map buildRecordMap(SportRecord sportRecord, ArrayList arrRecordUploadIDs) {
        Map mapTemp = new HashMap();
        mapTemp.put("lStartTime", sportRecord.startTime);
        mapTemp.put("lEndTime", sportRecord.endTime);
        mapTemp.put("fDistance", sportRecord.totalDistance);
        mapTemp.put("fCalories", sportRecord.totalCalories);
        mapTemp.put("nGPSID", sportRecord.gpsId);
        mapTemp.put("fPace", sportRecord.pace);
        mapTemp.put("record", sportRecord);
        if (arrRecordUploadIDs.size() > 0) {
            for (int j = 0; j < arrRecordUploadIDs.size(); j++) {
                long[] uploadInfo = (long[]) arrRecordUploadIDs.get(j);
                if (sportRecord.startTime == uploadInfo[1]) {
                    mapTemp.put("nLocalorWeb", RecordFlag_IsLocal);
                    return mapTemp;
                }
            }
        }

        mapTemp.put("nLocalorWeb", RecordFlag_UpdatedbyWeb);
        return mapTemp;
    }

    /**
     * Pages are inflated without a parent; the pager adapter attaches them.
     */
    private void inflatePageViews(List pageViews) {
        pageViews.clear();
        for (int i = 0; i < ViewsMyTrainMainPageResID.length; i++) {
            pageViews.add(LayoutInflater.from(this).inflate(ViewsMyTrainMainPageResID[i], null));
        }
    }

    /**
     * Swiping is turned off, so pages change only through setCurrentItem in showPage.
     */
    private void initViewPager() {

        LogUtil.logInfo(TAG, "getViewPager is in");
        viewPager = (ClingViewPager) findViewById(2131303783);
        viewPager.removeAllViews();
        viewPager.setScrollable(false);

        pagerAdapter = new LimitedAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);

    }

    /**
     * Sends the head of the queue. With no GPS id it uploads the raw points first; the gps/set
     * reply then stores the id and sends the summary. With an id it sends the summary directly.
     * A head with no points or no summary is dropped and the next one is tried. Returns true when
     * an upload was sent, false once the queue is empty.
     */
    private boolean uploadPendingRecords() {
        LogUtil.logInfo(TAG, "mArrTrailRecordNeedtoUpload.size() is " + pendingUploadRecords.size());
        if (pendingUploadRecords.size() > 0) {

            long[] uploadInfo = (long[]) pendingUploadRecords.get(0);

            LogUtil.logInfo(TAG, "position 01 nGPSUploadIndex:%d, starttime:%d", uploadInfo[0], uploadInfo[1]);
            // A GPS id of 0 means the points must go up first.
            if (uploadInfo[0] == 0) {
                long lStarttime = uploadInfo[1];
                LogUtil.logInfo(TAG, "lStarttime is " + lStarttime);
                DatabaseHelper dbHelper = DatabaseHelper.getInstance();
                ArrayList arrGpsDataUpload = dbHelper.queryGpsPoints(dbHelper.getReadableDatabase(), lStarttime);
                LogUtil.logInfo(TAG, "arrGpsDataUpload.size() is " + arrGpsDataUpload.size());
                if (arrGpsDataUpload.size() > 0) {
                    // The end time sent is the timestamp of the last point the query returns.
                    TrackRecord trackRecord = (TrackRecord) arrGpsDataUpload.get((arrGpsDataUpload.size() - 1));
                    long lEndtime = trackRecord.timeStamp;
                    int userId = DeviceState.getInstance().getUserId();
                    networkRequester.uploadGpsInfo(userId, lStarttime, lEndtime, arrGpsDataUpload, responseCallback);
                    return true;
                }
            } else {
                long lStarttime = uploadInfo[1];
                int gpsId = (int) uploadInfo[0];
                SportSummary summary = TrailRecordDao.loadTrailSummary(lStarttime, gpsId);
                if (summary != null) {
                    LogUtil.logInfo(TAG, "position 00 " + summary.toString());
                    networkRequester.uploadSportsData(summary, responseCallback);
                    return true;
                }
            }
            // A head that sends nothing is dropped and the method recurses. The depth equals the
            // number of heads dropped in a row.
            pendingUploadRecords.remove(0);
            return uploadPendingRecords();
        }
        return false;
    }

    /**
     * Looks up the view references inside the chosen page. For the detail page, the map view is
     * created once with the saved bundle and its AMap is fetched the first time.
     */
    private void bindPageViews(int viewIndex) {
        switch (viewIndex) {
            case ViewPageTrailRecordList:
                startTrailButton = (Button) ((View) pageViews.get(ViewPageTrailRecordList)).findViewById(2131296327);
                listView = (XListView) ((View) pageViews.get(ViewPageTrailRecordList)).findViewById(2131299269);
                break;

            case ViewPageTrailRecordDetail:

                mapView = (MapView) ((View) pageViews.get(ViewPageTrailRecordDetail)).findViewById(2131299302);

                if (!mapInitialized) {
                    mapView.onCreate(savedState);
                    if (aMap == null) {
                        aMap = mapView.getMap();
                    }
                    mapInitialized = true;
                }

                durationText = (TextView) ((View) pageViews.get(ViewPageTrailRecordDetail)).findViewById(2131302607);
                startTimeText = (TextView) ((View) pageViews.get(ViewPageTrailRecordDetail)).findViewById(2131302601);
                distanceText = (TextView) ((View) pageViews.get(ViewPageTrailRecordDetail)).findViewById(2131302605);
                caloriesText = (TextView) ((View) pageViews.get(ViewPageTrailRecordDetail)).findViewById(2131302603);

                break;

            case ViewPageWelcomeBeginner:

                welcomeButton = (Button) ((View) pageViews.get(ViewPageWelcomeBeginner)).findViewById(2131296328);
                break;
        }

    }

    private void requestTrailPage(int pageNumber) {
        synchronized (requestInFlight) {
            // When no request can be sent, the pull indicators are stopped so the list does not
            // keep spinning.
            if (networkRequester == null || requestInFlight) {
                // cancel click immediately if request in-flight.
                dismissProgressAsync();
                stopLoadMore();
                stopRefresh();
                return;
            }
            requestInFlight = Boolean.TRUE;
            LogUtil.logInfo(TAG, "request page: " + pageNumber);
            networkRequester.requestTrailListPage(((DeviceState.getInstance()).getUserId()), pageNumber, pageSize, responseCallback);
        }
    }

    /**
     * Binds the list page. The adapter is created on the first non-empty list and afterwards only
     * notified, since recordList is changed in place.
     */
    private void setupRecordListPage() {
        bindPageViews(ViewPageTrailRecordList);
        navBar.setNavBgAlpha(1.0f);
        navBar.setNavTitle(2131824592);
        navBar.setNavLeftClickable(true);

        startTrailButton.setOnClickListener(startClickListener);

        if ((recordList != null) && (recordList.size() > 0)) {
            if (recordListAdapter == null) {
                LogUtil.logInfo(TAG, "setTrailRecordList: data list: " + recordList);
                if (recordList != null && recordList.size() > 0) {
                    recordListAdapter = new RecordAdapter(this, recordList, 2131493426, recordListKeys, recordListViewIds);
                    listView.setAdapter(recordListAdapter);
                }
            } else {
                recordListAdapter.notifyDataSetChanged();
            }

        }

        // Pull-to-load stays on while fewer records are shown than the server total. For example,
        // 50 of 120 enables it and 120 of 120 disables it. Before any reply the total is 0, so it
        // starts off.
        if (recordList.size() >= totalRecordCount) {
            listView.setPullLoadEnable(false);
        } else {
            listView.setPullLoadEnable(true);
        }

    }

    /**
     * Binds the welcome page and sets its title.
     */
    private void setupWelcomePage() {
        bindPageViews(ViewPageWelcomeBeginner);
        navBar.setNavTitle(2131824593);

        welcomeButton.setOnClickListener(startClickListener);

    }

    /**
     * Moves the pager, then binds the page. The detail index only moves the pager; nothing is
     * bound for it here.
     */
    private void showPage(int pageNumber) {
        LogUtil.logInfo(TAG, "setpage pageindex is " + pageNumber);
        viewPager.setCurrentItem(pageNumber);

        switch (pageNumber) {
            case ViewPageTrailRecordList:
                setupRecordListPage();
                break;
            case ViewPageTrailRecordDetail:
                break;
            case ViewPageWelcomeBeginner:
                setupWelcomePage();
                break;


        }
    }

    @Override
    protected void onIdle() {
        pageAnimateToLeft();
        closeActivity();
        dbgToast(ClingCommonUtil.checkLocationModule() ? "using google map" : "using amap");
        openActivity(MyTrailStartActivity.class);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(2131299419);
    }

    /**
     * On the detail page, back returns to the list and clears the selection; the other pages use
     * the normal back handling.
     */
    @Override
    protected void handleNavBack() {
        LogUtil.logInfo(TAG, "onNavLeftBtnClicked mnViewPageIndex is " + currentPageIndex);
        switch (currentPageIndex) {
            case ViewPageTrailRecordList:
            case ViewPageWelcomeBeginner:
                handleBackKey();
                break;
            case ViewPageTrailRecordDetail:
                selectedRecord = null;
                currentPageIndex = ViewPageTrailRecordList;
                showPage(currentPageIndex);
                break;

        }
    }

    @Override
    protected void initListView() {
        listView = (XListView) ((View) pageViews.get(0)).findViewById(2131299269);
    }

    /**
     * Position 0 is not a record, so row p shows recordList entry p - 1. The record is handed to
     * the detail screen through the ImageCache singleton.
     */
    @Override
    protected void onItemClicked(int position) {
        if (position > 0) {
            selectedRecord = (Map) recordList.get(position - 1);
            SportRecord record = (SportRecord) selectedRecord.get("record");
            ImageCache.getInstance().sportRecord = record;

            int mapStorage = DisplayUtils.getInteger(selectedRecord, "nLocalorWeb").intValue();
            // Local records tell the detail screen, through ImageCache, that the data is already
            // loaded.
            if (mapStorage == RecordFlag_IsLocal)
                ImageCache.getInstance().loaded = true;
            else
                ImageCache.getInstance().loaded = false;

            Bundle bundle = new Bundle();
            // The start time is passed as "daytime" alongside a fixed map type.
            bundle.putInt("maptype", 1);
            bundle.putLong("daytime", record.startTime);

            openActivityWithBundle(MapDetailListActivity.class, bundle);
        }
    }

    @Override
    protected void onLoadMore(boolean freshData) {
        if (networkRequester == null) return;

        int requestPage = requestPageNumber + 1;
        requestTrailPage(requestPage);
    }

    @Override
    protected void onRefresh() {
        if (networkRequester == null) return;

        int requestPage = 1;
        requestTrailPage(requestPage);
        if (listView != null)
            listView.setPullLoadEnable(false);
    }

    @Override
    protected void onNetworkReady() {
        super.onNetworkReady();
        // The local records queued in onCreate go up once the network service is there.
        uploadPendingRecords();
    }

    @Override
    protected void onNetworkDisconnected() {
        super.onNetworkDisconnected();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapInitialized) {
            mapView.onDestroy();
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapInitialized) {
            mapView.onPause();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapInitialized) {
            mapView.onResume();
        }
        LogUtil.logInfo(TAG, "onResume is in");
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(2131492955);
    }

}

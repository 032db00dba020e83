/*
 * Shows the user's workout records as a list grouped by month, with a summary header row before
 * each month and a totals view above the whole list. The list is always rebuilt from the local
 * trail database: each server page is saved locally and the full list is reloaded, rather than
 * appending the page. Pending local records are uploaded one at a time as a chain, where each
 * server response starts the next upload and the shared field startTime links an upload to its
 * response. Tapping a record first walks through the location permissions one at a time and then
 * opens its detail screen. Swiping a record offers deletion, and the totals view can send
 * ephemeris data to a connected device.
 */
package com.tortavia.cling.map;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.HeaderRecyclerAdapter;

import callback.DownloadCallback;

import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import app.util2.ClingCommonUtil;
import app.util2.ImageCache;
import app.util2.TimeFormat;

import cling.db.DatabaseHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.model2.SportRecord;
import app.model2.TrackRecord;

import app.net.ResponseListener;
import app.net.ServerRequest;

import org.apache.http.HttpResponse;

import app.health.model.UserRank;

import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;

import app.gps.db.TrailRecordDao;

import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.PermissionUtil;

/**
 * Depends on the base activity for navBar, networkRequester, communicatorService and the progress,
 * refresh and load-more helpers it calls. It overrides the base hooks for layout, the navigation
 * bar, refresh and service readiness.
 */
public class MyTrailRecordListV4Activity extends ClingBleBaseActivity {
    private static final String LOG_TAG = "MyTrailRecordListV4Activity";
    private final boolean unusedFlag = false;

    private SwipeRecyclerView recyclerView;

    /**
     * Created once in initAdapter and kept for the activity's life. Each rebuild empties it with
     * clearItems and refills it with addItems rather than creating a new adapter.
     */
    private TrailRecordAdapter adapter;

    /**
     * Copied from communicatorService in onServiceReady and null until then. While it is null,
     * downloadAlmanac does nothing.
     */
    private ClingCommunicatorService communicator = null;

    /**
     * Looked up again on every updateHeaderView call. updateEphemerisText writes to it, so
     * updateEphemerisText must not run before the first header update.
     */
    private TextView ephemerisText;
    /**
     * Filled in onCreate. permissionCount holds its length, and permissionIndex moves through it
     * during the permission walk.
     */
    private String[] locationPermissions;
    /**
     * Raw list whose entries are read as long[] pairs. It is emptied before every
     * loadAllTrailRecords call, which receives it, and uploadPendingRecords consumes it from the
     * head.
     */
    private ArrayList pendingUploads = new ArrayList();
    /**
     * Read from the server's "totalcount" field. It is used only to decide whether a list response
     * is parsed at all.
     */
    private int totalCount = 0;
    /**
     * The page most recently requested or answered. Refresh resets it to 1, the list response
     * overwrites it from the request tag, and bindItem can raise it.
     */
    private int pageIndex = 1; // 页码
    /**
     * Used both as the page size of each list request and as the divisor when bindItem estimates
     * how many pages are already shown.
     */
    private final int PAGE_SIZE = 100; // 页容量

    /**
     * Rebuilt by buildDisplayList with one entry per record. Each entry is the adapter position of
     * that record's month header row, and swipeMenuCreator reads it to deny a delete menu to those
     * rows.
     */
    private ArrayList<Integer> headerPositions = new ArrayList<>();

    /**
     * Set by requestPage and cleared by the list response or a list failure, so only one list
     * request is sent at a time.
     */
    private Boolean loading = false; // 信号量 是否正在请求
    /**
     * Becomes true when a page comes back with no trail rows, which stops bindItem from requesting
     * more pages. A page that has rows sets it back to false.
     */
    private boolean noMoreData = false; // 是否没有更多数据了
    /**
     * One listener serves three endpoints, and each response is told apart by its URL prefix: the
     * trail list, the GPS set, and the add-trail upload.
     */
    private ResponseListener responseListener = new ResponseListener() {

        @Override
        public void onNetworkFailed(ServerRequest request, Object error) {
            LogUtil.logInfo(LOG_TAG, "onNetworkFailed is in and the reqUrl is " + request.url);
            showErrorMessage(error);
            // A failed list request must clear loading. Otherwise requestPage would refuse every
            // later page.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/trail?access_token")) {
                loading = false;
            }

            // A failed GPS or trail upload drops the head entry and continues with the next, so
            // one failing record does not stop the rest of the chain. The record is not removed
            // from the database here.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/addtrail?access_token") ||
                    request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/set?access_token")) {
                if (pendingUploads != null && pendingUploads.size() > 0) {
                    pendingUploads.remove(0);
                    uploadPendingRecords();
                }
            }
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/trail?access_token")) {
                // The spinners are stopped before parsing, so they end even when the response
                // carries no data map.
                dismissProgressAsync();
                stopRefresh();
                stopLoadMore();
                finishListLoading();
                synchronized (loading) {
                    LogUtil.logInfo(LOG_TAG, "map is " + map.toString());
                    final Map<String, Object> dataMap = DisplayUtils.getMapValue(map, "data");
                    if (dataMap != null) {
                        // The parse and adapter update are posted to the UI thread, while loading
                        // is cleared on the calling thread right after posting.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                totalCount = DisplayUtils.getIntValue(dataMap, "totalcount");
                                LogUtil.logInfo(LOG_TAG, "mnTrailRecordCount is " + totalCount);

                                // The page number is read back from the request tag, so pageIndex
                                // follows the page that actually answered rather than the one last
                                // asked for.
                                if (request != null && request.tag != null) {
                                    pageIndex = (int) DisplayUtils.toInteger(request.tag);
                                }

                                // A zero total changes nothing on screen and leaves noMoreData as
                                // it was.
                                if (totalCount > 0) {
                                    ArrayList arrayList;
                                    arrayList = DisplayUtils.getListValue(dataMap, "trail");
                                    if (arrayList != null && arrayList.size() > 0) {
                                        noMoreData = false;
                                        for (Object object : arrayList) {
                                            Map singleTrailMap = (Map) object;
                                            SportRecord item = new SportRecord(singleTrailMap);
                                            // Each server row is saved into the local database.
                                            // The list shown is then reloaded from the database,
                                            // so it merges local and server records instead of
                                            // showing only this page.
                                            TrailRecordDao.saveTrailRecord(item, false);
                                        }

                                        // Emptied first because loadAllTrailRecords is handed this
                                        // list again. Without this, upload entries from the
                                        // earlier load would stay in it.
                                        pendingUploads.clear();
                                        trailList = TrailRecordDao.loadAllTrailRecords(pendingUploads);
                                        adapter.clearItems();
                                        displayList = buildDisplayList(trailList);
                                        adapter.addItems(displayList);

                                        // The totals view is refreshed because the database has
                                        // just gained rows.
                                        updateHeaderView();
                                    } else {
                                        // An empty trail list for a positive total marks the end
                                        // of paging.
                                        noMoreData = true;
                                    }
                                }
                            }
                        });
                    }
                    loading = false;
                }
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/set?access_token")) {
                LogUtil.logInfo(LOG_TAG, "Upload GPSInfo is responsed");
                LogUtil.logInfo(LOG_TAG, "data/gps/set map is " + map.toString());
                Map gpsSetResp = (Map) map.get("data");
                if (gpsSetResp != null) {
                    int id = DisplayUtils.getIntValue(gpsSetResp, "id");
                    long starttime = DisplayUtils.getLongValue(gpsSetResp, "starttime");
                    // The local start time of the upload in flight is used, not the starttime the
                    // server returns, because the local GPS rows and trail record are keyed by the
                    // value sent.
                    long lStarttime = startTime;
                    long endtime = DisplayUtils.getLongValue(gpsSetResp, "endtime");
                    // A positive id is stored against the local GPS rows, and then the record with
                    // that id is uploaded as detail. If the id is not positive, or no record
                    // loads, no further upload is sent from this response.
                    if (id > 0) {
                        DatabaseHelper.getInstance().updateGpsId(id, lStarttime);
                        TrailRecordDao.hasTrailRecord(id, lStarttime);
                        String strGpsId = "mnGPSID is " + id;
                        dbgToast(strGpsId);
                        SportRecord sportRecord = TrailRecordDao.loadTrailRecord(lStarttime, id);
                        if (sportRecord != null) {
                            LogUtil.logInfo(LOG_TAG, "position 02 " + sportRecord.toString());
                            // Passing this same listener routes the detail response to the
                            // add-trail branch below, which continues the chain.
                            networkRequester.uploadTrailDetail(sportRecord, this);
                        }

                    } else {
                        dbgToast("gpsid failed");
                    }
                }
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/addtrail?access_token")) {
                LogUtil.logInfo(LOG_TAG, "data/addtrail response map is " + map.toString());
                // Each pendingUploads entry is a long[] of {gps upload index, start time}, and the
                // upload in flight is found by its start time. The local record is removed only
                // after the server accepts it. Only then is its entry dropped and the next upload
                // started.
                long lStarttime = startTime;
                TrailRecordDao.removeTrailRecord(lStarttime);
                for (int i = 0; i < pendingUploads.size(); i++) {
                    if (((long[]) pendingUploads.get(i))[1] == lStarttime) {
                        pendingUploads.remove(i);
                        break;
                    }
                }
                // If nothing else is queued, the current page is fetched again so the list
                // reflects what the server now holds.
                boolean bNeedtoUpload = uploadPendingRecords();
                if (!bNeedtoUpload) {
                    int id = DeviceState.getInstance().getUserId();
                    networkRequester.requestTrailListPage(id, pageIndex, PAGE_SIZE, this);
                }
            }

            return true;
        }

        @Override
        public void onResponse(ServerRequest request, String responseStr) {

        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object response) {

        }
    };

    /**
     * Must run before initAdapter, which attaches the adapter to the recyclerView set here.
     */
    private void initRecyclerView() {
        recyclerView = (SwipeRecyclerView) findViewById(2131300611);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The creator decides for each row whether it gets a delete item. The click listener then
        // performs the deletion.
        recyclerView.setSwipeMenuCreator(swipeMenuCreator);// 设置菜单创建器
        recyclerView.setOnItemMenuClickListener(menuClickListener);
    }

    /**
     * The adapter must exist before addHeaderView, which does nothing when the adapter is null.
     * The header is set before the adapter is attached to the list.
     */
    private void initAdapter() {
        if (adapter == null) adapter = new TrailRecordAdapter();
        addHeaderView(recyclerView);
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(new HeaderRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, Object item) {
                // The clicked row is kept for openSelectedDetail, which runs only after the
                // permission walk ends, possibly in a later callback.
                selectedItem = item;

                // Resetting the index makes every tap check all permissions again from the first
                // one.
                permissionIndex = 0;
                requestLocationPermissions();
            }
        });
    }

    // 按月分组，每月前插入日期头
    private ArrayList buildDisplayList(ArrayList origList) {
        // Assumes records of the same month are adjacent and ordered newest first. endtime comes
        // from a group's first record and starttime from its last, so queryTotalInfoBetween covers
        // the whole group. Example: records A and B in one month and C in the next give the list
        // [H1, A, B, H2, C] and header positions 1, 1, 4.
        ArrayList list = new ArrayList();
        headerPositions.clear();

        if (origList != null && origList.size() > 0) {
            // Seeds the first group's time range and month from the first record.
            long endtime = ((SportRecord) origList.get(0)).endTime;
            long starttime = ((SportRecord) origList.get(0)).startTime;

            String month = TimeFormat.formatMonthYear(starttime);

            // 日期头
            SportRecord header = new SportRecord();
            header.isHeader = true;
            header.startTime = starttime;


            if (origList.size() == 1) {
                TrailRecordDao.TrailSportTotalInfo trailSportTotalInfo = TrailRecordDao.queryTotalInfoBetween(starttime, endtime);
                header.totalDistance = trailSportTotalInfo.totalDistance;
                header.pace = trailSportTotalInfo.avgPace;
                // The group pace is capped at 2400, the same ceiling that bindItem applies to
                // record pace.
                if (header.pace > 2400f) header.pace = 2400f;
                header.count = trailSportTotalInfo.totalCount;

            }

            list.add(header);

            // The list index of the header whose totals the current group fills in.
            int headerIndex;
            headerIndex = 0;

            for (int i = 0; i < origList.size(); i++) {
                String shortDate = TimeFormat.formatMonthYear(((SportRecord) origList.get(i)).startTime);

                // When the month changes, the previous header is closed with the range collected
                // so far. The new group then starts from this record's start and end.
                if (!shortDate.equals(month)) {
                    TrailRecordDao.TrailSportTotalInfo trailSportTotalInfo = TrailRecordDao.queryTotalInfoBetween(starttime, endtime);
                    SportRecord oldHeader = (SportRecord) list.get(headerIndex);
                    oldHeader.totalDistance = trailSportTotalInfo.totalDistance;
                    oldHeader.pace = trailSportTotalInfo.avgPace;

                    if (oldHeader.pace > 2400f) oldHeader.pace = 2400f;

                    oldHeader.count = trailSportTotalInfo.totalCount;

                    endtime = ((SportRecord) origList.get(i)).endTime;
                    starttime = ((SportRecord) origList.get(i)).startTime;

                    SportRecord newHeader = new SportRecord();
                    newHeader.isHeader = true;
                    newHeader.startTime = starttime;

                    list.add(newHeader);

                    // Records where the new header sits, so the header's totals can be written
                    // when its group closes.
                    headerIndex = list.indexOf(newHeader);

                    month = shortDate;
                } else {
                    // Within a month, each record moves the group's lower time bound back to its
                    // own start.
                    starttime = ((SportRecord) origList.get(i)).startTime;
                }

                ((SportRecord) origList.get(i)).isHeader = false;
                // Records are added after their header. isHeader is cleared on the loaded objects
                // so they always bind as records.
                list.add(origList.get(i));

                // The last record closes the open group, because no later month change will do it.
                if (i == origList.size() - 1) {
                    TrailRecordDao.TrailSportTotalInfo trailSportTotalInfo = TrailRecordDao.queryTotalInfoBetween(starttime, endtime);
                    SportRecord oldHeader = (SportRecord) list.get(headerIndex);
                    oldHeader.totalDistance = trailSportTotalInfo.totalDistance;
                    oldHeader.pace = trailSportTotalInfo.avgPace;

                    if (oldHeader.pace > 2400f) oldHeader.pace = 2400f;

                    oldHeader.count = trailSportTotalInfo.totalCount;
                }

                // Adds one for the list header view at adapter position 0. In [H1, A, B, H2, C],
                // header H2 at index 3 becomes position 4.
                int pos = headerIndex + 1;
                headerPositions.add(pos);
            }
        }

        // A null or empty input returns an empty list and leaves headerPositions empty.
        return list;
    }

    private Object selectedItem;
    private int permissionCount = 0;
    private int permissionIndex = 0;

    /**
     * Loads the permission list before any row can be clicked, then builds the list view and
     * adapter in that order.
     */
    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        LogUtil.enableTag(LOG_TAG);
        bindRequested = true;
        locationPermissions = PermissionUtil.getLocationPermissions();
        permissionCount = locationPermissions.length;
        navBar.setNavBgAlpha(1.0f);
        navBar.setNavTitle(2131824592);
        navBar.setNavLeftClickable(true);

        initRecyclerView();
        initAdapter();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1003 matches the request code used in requestLocationPermissions. grantResults is not
        // read, so the walk continues whether the user granted or denied.
        if (requestCode == 1003) {
            // permissionIndex was already advanced when the request was sent, so this either
            // checks the next permission or ends the walk.
            if (permissionIndex < (permissionCount)) {
                requestLocationPermissions();
            } else {
                openSelectedDetail();
            }
        }
    }

    // 依次申请定位权限，全部处理后打开详情
    private void requestLocationPermissions() {
        // A value other than 0 means the permission is not granted. Example with three permissions
        // where only the third is missing: the index moves 0, 1, 2, the third is requested with
        // the index now 3, and the result callback sees 3 < 3 is false and opens the detail.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, locationPermissions[permissionIndex]) != 0) {
            LogUtil.logInfo(LOG_TAG, "LocationPermissionNum ungranted is " + permissionIndex);
            LogUtil.logInfo(LOG_TAG, "LocationPermission ungranted is " + locationPermissions[permissionIndex]);
            PermissionUtil.requestPermission(this, locationPermissions[permissionIndex++], 1003);
        } else {
            LogUtil.logInfo(LOG_TAG, "LocationPermissionNum granted is " + permissionIndex);
            // Granted permissions are skipped without a dialog by recursing with the next index.
            if (++permissionIndex < permissionCount) {
                requestLocationPermissions();
            } else {
                openSelectedDetail();
            }
        }
    }

    /**
     * Header rows and objects that are not SportRecord are ignored.
     */
    private void openSelectedDetail() {
        if (selectedItem != null && selectedItem instanceof SportRecord) {
            SportRecord sportRecord = (SportRecord) selectedItem;
            if (sportRecord.isHeader) return;

            // The whole record is handed over through the ImageCache singleton field. The bundle
            // carries only its start time, end time and trail type.
            ImageCache.getInstance().sportRecord = sportRecord;
            Bundle bundle = new Bundle();
            bundle.putLong("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_DAYTIME", sportRecord.startTime);
            bundle.putLong("com.tortavia.cling.util.ClingConst.STRING_BUNDLE_MAP_DETAIL_ENDTIME", sportRecord.endTime);
            bundle.putInt("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_TRAIL_TYPE", sportRecord.trailType);

            openActivityWithBundle(TrailRecordPagerActivity.class, bundle);
        }
    }

    /**
     * An inner class, so it reads the activity's trailList, noMoreData, pageIndex and PAGE_SIZE
     * directly.
     */
    public class TrailRecordAdapter extends HeaderRecyclerAdapter {
        @Override
        public void bindItem(RecyclerView.ViewHolder holder, final int position, Object item) {
            if (holder instanceof TrailViewHolder) {
                SportRecord sportRecord = (SportRecord) item;

                ((TrailViewHolder) holder).bindItem(sportRecord);

                if (trailList != null) {
                    LogUtil.logInfo(LOG_TAG, "pos: %d, data: %d, count: %d", position, trailList.size(), getItemCount());
                    // Binding a row within the last two adapter positions also drives paging,
                    // unless the end has been reached.
                    if (position >= (getItemCount() - 2) && !noMoreData) {
                        showDefaultProgress();
                        // The item count includes month header rows, so this is only an estimate.
                        // Example: 202 items gives 200 / 100 = 2, which lifts pageIndex from 1 to
                        // 2 and requests page 3.
                        int nPage = (getItemCount() - 2) / PAGE_SIZE;
                        if (pageIndex < nPage) {
                            pageIndex = nPage;
                        }
                        // requestPage does nothing while a request is in flight, so repeated binds
                        // near the end do not send duplicate requests.
                        requestPage(pageIndex + 1);
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            // Headers and records share one layout, and bindItem shows one half of it and hides
            // the other.
            View view = LayoutInflater.from(parent.getContext()).inflate(2131493357, parent, false);
            return new TrailViewHolder(view);
        }

        /**
         * Holds the views of both the header half and the record half of the shared row layout.
         */
        class TrailViewHolder extends HeaderViewHolder {
            RelativeLayout headerLayout;
            TextView headerDateText;
            TextView distanceText;
            TextView elevationText;

            RelativeLayout contentLayout;
            TextView dateText;
            TextView typeText;
            ImageView typeIcon;
            TextView valueText;
            TextView unitText;
            TextView durationText;
            TextView paceText;
            ImageView paceIcon;

            public TrailViewHolder(View itemView) {
                super(itemView);

                headerDateText = null;
                dateText = null;

                headerLayout = (RelativeLayout) itemView.findViewById(2131300307);
                headerDateText = (TextView) itemView.findViewById(2131305148);
                distanceText = (TextView) itemView.findViewById(2131305150);
                elevationText = (TextView) itemView.findViewById(2131305149);

                contentLayout = (RelativeLayout) itemView.findViewById(2131300305);
                dateText = (TextView) itemView.findViewById(2131305143);
                typeText = (TextView) itemView.findViewById(2131305146);
                typeIcon = (ImageView) itemView.findViewById(2131304392);
                valueText = (TextView) itemView.findViewById(2131305142);
                durationText = (TextView) itemView.findViewById(2131305145);
                paceText = (TextView) itemView.findViewById(2131305144);
                paceIcon = (ImageView) itemView.findViewById(2131304390);
                unitText = (TextView) itemView.findViewById(2131305123);

            }

            /**
             * Times are in seconds and are multiplied by 1000 for Date.
             */
            public void bindItem(SportRecord sportRecord) {
                if (sportRecord.isHeader) {
                    headerLayout.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.GONE);

                    String itemDate = String.format(Locale.US, "%s",
                            DateUtils.formatDateWith(new Date(sportRecord.startTime * 1000),
                                    new SimpleDateFormat("yyyy/MM", Locale.US)));
                    headerDateText.setText(itemDate);

                    float distance = sportRecord.totalDistance;
                    // The header shows the larger of the group total and the record's own
                    // runDistance.
                    if (distance < sportRecord.runDistance) {
                        distance = sportRecord.runDistance;
                    }
                    // This pattern prints three decimals with no leading zero below 1. A value of
                    // 0.5 gives ".500", which is why a "0" is added next.
                    NumberFormat ddf1 = new DecimalFormat("###.000");
                    String strDistance;
                    String unit;
                    if (ClingCommonUtil.isMetricUnit()) {
                        strDistance = ddf1.format(DisplayUtils.convertDistance(distance / 1000.0));
                        unit = getResources().getString(2131824165);
                    } else {
                        strDistance = ddf1.format(distance / 1000.0);
                        unit = getResources().getString(2131824161);
                    }

                    if (strDistance.substring(0, 1).equals(".")) strDistance = "0" + strDistance;
                    // Dropping the last character truncates to two decimals. In the branch that
                    // only divides by 1000, 1234 m gives "1.234" and then "1.23".
                    distanceText.setText(strDistance.substring(0, strDistance.length() - 1) + unit);
                    String strCount = String.valueOf(sportRecord.count);
                    // Shows the group's record count in the view named elevationText.
                    elevationText.setText(ClingCommonUtil.formatSpannableString(strCount, 7, Color.WHITE));
                } else {
                    headerLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);

                    String itemDate = String.format(Locale.US, "%s",
                            DateUtils.formatDateWith(new Date(sportRecord.startTime * 1000),
                                    new SimpleDateFormat("MM/dd - HH:mm", Locale.US)));
                    dateText.setText(itemDate);

                    String sportType = getResources().getString(ClingCommonUtil.getTrailTypeNameId(sportRecord.trailType));
                    // The prefixes are added only for these three trailType ranges, and only when
                    // isClingPackage is true.
                    if (ClingCommonUtil.isClingPackage()) {
                        if (sportRecord.trailType >= 9001 && sportRecord.trailType <= 9017) {
                            sportType = "TRON " + sportType;
                        }

                        if (sportRecord.trailType >= 10001 && sportRecord.trailType <= 10017) {
                            sportType = "TRNB " + sportType;
                        }

                        if (sportRecord.trailType >= 11001 && sportRecord.trailType <= 11017) {
                            sportType = "GE " + sportType;
                        }
                    }
                    typeText.setText(sportType);
                    typeIcon.setImageResource(ClingCommonUtil.getIconForDeviceCode(sportRecord.trailType));
                    // 根据sportType判断是卡路里 还是公里数
                    if ((sportRecord.trailType >= 4003 && sportRecord.trailType <= 4007) ||
                            (sportRecord.trailType >= 5003 && sportRecord.trailType <= 5007) ||
                            (sportRecord.trailType >= 7003 && sportRecord.trailType <= 7007) ||
                            (sportRecord.trailType >= 8003 && sportRecord.trailType <= 8007) ||
                            (sportRecord.trailType >= 9014 && sportRecord.trailType <= 9015) ||
                            (sportRecord.trailType == 9017) ||
                            (sportRecord.trailType >= 10014 && sportRecord.trailType <= 10015) ||
                            (sportRecord.trailType == 10017) ||
                            (sportRecord.trailType >= 11014 && sportRecord.trailType <= 11015) ||
                            (sportRecord.trailType == 11017)) {
                        // 卡路里
                        double antTemp = sportRecord.totalCalories;
                        // The calorie types show whole calories, truncated and not rounded.
                        valueText.setText(String.valueOf((int) antTemp));
                        unitText.setText(getResources().getString(2131824141));
                        valueText.setTextColor(getResources().getColor(2131100202));
                        unitText.setTextColor(getResources().getColor(2131100202));
                    } else {
                        // Records show only their own runDistance, not a group total.
                        float distance = sportRecord.runDistance;
                        String strDistance;
                        String unit;
                        NumberFormat ddf1 = new DecimalFormat("###.000");
                        if (ClingCommonUtil.isMetricUnit()) {
                            strDistance = ddf1.format(DisplayUtils.convertDistance(distance / 1000.0));
                            unit = getResources().getString(2131824165);
                        } else {
                            strDistance = ddf1.format(distance / 1000.0);
                            unit = getResources().getString(2131824161);
                        }

                        if (strDistance.substring(0, 1).equals(".")) strDistance = "0" + strDistance;

                        // Drops the last digit, then caps the text at 5 characters. Example:
                        // "123.456" becomes "123.45" and then "123.4".
                        String strTemp = strDistance.substring(0, strDistance.length() - 1);
                        if (strTemp.length() > 5) strTemp = strTemp.substring(0, 5);
                        SpannableString spannableString = ClingCommonUtil.formatSpannableDigits(strTemp, 30);
                        valueText.setText(spannableString);
                        unitText.setText(unit);
                        valueText.setTextColor(getResources().getColor(2131099997));
                        unitText.setTextColor(getResources().getColor(2131099997));
                    }

                    // The duration is endTime minus startTime, in seconds.
                    String strDuration = DateUtils.formatDuration(sportRecord.endTime - sportRecord.startTime);
                    durationText.setText(strDuration);
                    if (sportRecord.runDistance > 0) {
                        // Seconds times 1000 divided by meters gives seconds per kilometer.
                        // Example: 1800 s over 5000 m gives 360.
                        long pace = (long) ((sportRecord.endTime - sportRecord.startTime) * 1000 / sportRecord.runDistance);
                        // A stored pace that is negative, or more than ten times the derived one,
                        // is replaced. This changes the record object itself.
                        if (sportRecord.pace < 0 || sportRecord.pace > 10 * pace) {
                            sportRecord.pace = pace;
                        }
                    }

                    // The pace is capped at 2400, matching the group cap in buildDisplayList.
                    if (sportRecord.pace > 2400f) sportRecord.pace = 2400f;

                    // These types show speed instead of pace. Example: a pace of 360 gives 3600 /
                    // 360 = 10.0, and a pace of 0 leaves the speed at 0.
                    if (sportRecord.trailType == 4001 || sportRecord.trailType == 5001 ||
                            sportRecord.trailType == 7001 || sportRecord.trailType == 8001 ||
                            sportRecord.trailType == 9006 ||
                            sportRecord.trailType == 10006 ||
                            sportRecord.trailType == 11006 ||
                            sportRecord.trailType == 10) {
                        paceText.setVisibility(View.VISIBLE);
                        paceIcon.setVisibility(View.VISIBLE);
                        float pace = sportRecord.pace;
                        double kmph = 0;
                        if (pace > 0) {
                            kmph = 3600.0 / pace;
                        }
                        paceText.setText(ClingCommonUtil.formatSpannableKm(kmph));
                        paceIcon.setImageResource(2131231643);
                    } else if (sportRecord.trailType == 4003 ||
                            sportRecord.trailType == 4004 ||
                            sportRecord.trailType == 4005 ||
                            sportRecord.trailType == 4006 ||
                            sportRecord.trailType == 4007 ||
                            sportRecord.trailType == 5003 ||
                            sportRecord.trailType == 5004 ||
                            sportRecord.trailType == 5005 ||
                            sportRecord.trailType == 5006 ||
                            sportRecord.trailType == 5007 ||
                            sportRecord.trailType == 7003 ||
                            sportRecord.trailType == 7004 ||
                            sportRecord.trailType == 7005 ||
                            sportRecord.trailType == 7006 ||
                            sportRecord.trailType == 7007 ||
                            sportRecord.trailType == 8003 ||
                            sportRecord.trailType == 8004 ||
                            sportRecord.trailType == 8005 ||
                            sportRecord.trailType == 8006 ||
                            sportRecord.trailType == 8007 ||
                            sportRecord.trailType == 9014 ||
                            sportRecord.trailType == 9015 ||
                            sportRecord.trailType == 9017 ||
                            sportRecord.trailType == 10014 ||
                            sportRecord.trailType == 10015 ||
                            sportRecord.trailType == 10017 ||
                            sportRecord.trailType == 11014 ||
                            sportRecord.trailType == 11015 ||
                            sportRecord.trailType == 11017) {
                        // This set matches the calorie types above, so a row that shows calories
                        // never shows pace.
                        paceText.setVisibility(View.GONE);
                        paceIcon.setVisibility(View.GONE);
                    } else {
                        paceText.setVisibility(View.VISIBLE);
                        paceIcon.setVisibility(View.VISIBLE);
                        // The remaining types show the pace value as seconds, through
                        // formatSpannableDefault.
                        float pace = sportRecord.pace;
                        CharSequence strPace = ClingCommonUtil.formatSpannableDefault((long) pace);
                        paceText.setText(strPace);
                        paceIcon.setImageResource(2131231641);
                    }
                }
            }
        }
    }

    /**
     * The start time of the record whose upload is in flight. It is set when a request is sent and
     * read by both upload response branches. Only one upload runs at a time, because each response
     * starts the next.
     */
    private long startTime;

    // 每项为 {gps上传索引, 开始时间}
    private boolean uploadPendingRecords() {
        // Returns true when a request was sent and false when the queue is empty. An index of 0
        // uploads GPS points first, and any other value uploads the trail detail for the record
        // with that id. Entries with no GPS points or no local record are dropped, and the next
        // entry is tried.
        LogUtil.logInfo(LOG_TAG, "mArrTrailRecordNeedtoUpload.size() is " + pendingUploads.size());
        if (pendingUploads.size() > 0) {
            long[] removedObject = (long[]) pendingUploads.get(0);
            long nGPSUploadIndex = removedObject[0];
            LogUtil.logInfo(LOG_TAG, "position 01 nGPSUploadIndex:%d, starttime:%d", nGPSUploadIndex, removedObject[1]);
            if (nGPSUploadIndex == 0) {
                long lStarttime = removedObject[1];
                LogUtil.logInfo(LOG_TAG, "lStarttime is " + lStarttime);
                ArrayList arrGpsDataUpload = DatabaseHelper.getInstance().getGpsPoints(lStarttime);
                LogUtil.logInfo(LOG_TAG, "arrGpsDataUpload.size() is " + arrGpsDataUpload.size());
                if (arrGpsDataUpload.size() > 0) {
                    long gpsStart = lStarttime;
                    startTime = gpsStart;
                    // The upload's end time is the last point's timestamp, which relies on the
                    // points being in time order.
                    long gpsEnd = ((TrackRecord) arrGpsDataUpload.get(arrGpsDataUpload.size() - 1)).timeStamp;
                    int userID = DeviceState.getInstance().getUserId();
                    // The response arrives in the GPS set branch, which then uploads the detail.
                    networkRequester.uploadGpsInfo(userID, gpsStart, gpsEnd, arrGpsDataUpload, responseListener);
                } else {
                    pendingUploads.remove(0);
                    return uploadPendingRecords();
                }
            } else {
                // 运动数据
                SportRecord recordNeedToUpload = TrailRecordDao.loadTrailRecord(removedObject[1], (int) nGPSUploadIndex);
                if (recordNeedToUpload != null) {
                    LogUtil.logInfo(LOG_TAG, "position 00 " + recordNeedToUpload.toString());
                    startTime = removedObject[1];
                    // The response arrives in the add-trail branch, which removes the record and
                    // continues.
                    networkRequester.uploadTrailDetail(recordNeedToUpload, responseListener);
                } else {
                    pendingUploads.remove(0);
                    return uploadPendingRecords();
                }
            }
            return true;
        }
        return false;

    }

    private ArrayList trailList = new ArrayList();

    /**
     * Holds the rows the adapter shows. Index i here is adapter position i + 1, because of the
     * list header view.
     */
    private ArrayList displayList = new ArrayList();

    private boolean pendingFlag = true;

    @Override
    protected void setActivityContentLayout() {
        setContentView(2131492960);
    }

    /**
     * Keeps the service so ephemeris download and state checks can use it once it is connected.
     */
    @Override
    protected void onServiceReady() {
        LogUtil.logInfo(LOG_TAG, "onBleServiceConnected is in");
        if (communicatorService != null) {
            communicator = communicatorService;
        }
    }

    @Override
    protected void onRefresh() {
        LogUtil.logInfo(LOG_TAG, "onRefreshingView");
        if (networkRequester != null) {
            // Refresh always starts from page 1. The response then sets pageIndex from the request
            // tag.
            pageIndex = 1;
            requestPage(pageIndex);
        }
    }

    /**
     * If a request is already in flight or networkRequester is missing, this only stops the
     * spinners. That lets callers show progress before calling it.
     */
    private void requestPage(int page) {
        synchronized (loading) {
            if (networkRequester != null && !loading) {
                loading = true;

                LogUtil.logInfo(LOG_TAG, "request page: " + page);

                int id = DeviceState.getInstance().getUserId();
                networkRequester.requestTrailListPage(id, page, PAGE_SIZE, responseListener);
            } else {
                dismissProgressAsync();
                stopLoadMore();
                stopRefresh();
            }
        }
    }

    /**
     * Does nothing until the adapter exists, so initAdapter creates the adapter first.
     */
    private void addHeaderView(RecyclerView recyclerView) {
        if (adapter != null) {
            View headerView = LayoutInflater.from(this).inflate(2131493428, recyclerView, false);
            adapter.setHeaderView(headerView);
        }
    }

    /**
     * Looks up the header views and sets the button listener again on every call. Totals come from
     * the local database, or from a stored server summary when the database returns null.
     */
    private void updateHeaderView() {
        if (adapter != null) {
            View headerView = adapter.getHeaderView();

            TextView distanceValueText = (TextView) headerView.findViewById(2131305221);
            TextView distanceUnitText = (TextView) headerView.findViewById(2131305220);

            TextView countValueText = (TextView) headerView.findViewById(2131305217);
            TextView durationValueText = (TextView) headerView.findViewById(2131305219);

            TextView ephemerisSettingButton = (TextView) headerView.findViewById(2131305214);// 星历按钮
            ephemerisText = (TextView) headerView.findViewById(2131305215);

            // The ephemeris button and text are hidden when no account is bound or the ephemeris
            // check fails.
            if (!ClingSharedPreferenceUtil.getInstance().isAccountBound() || !DisplayUtils.isEphemerisSupported()) {
                ephemerisSettingButton.setVisibility(View.GONE);
                ephemerisText.setVisibility(View.GONE);
            }

            ephemerisSettingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long expirationInterval = ClingSharedPreferenceUtil.getInstance().getStaticEphemerisUpdateTime();
                    // 604800 s is 7 days, so another download is refused within a week of the last
                    // one.
                    if ((DateUtils.getNowSeconds() - expirationInterval) < 604800L) {
                        showToast(2131822728);
                        return;
                    }

                    // A download needs a BLE connection and no download already running.
                    if (communicatorService.isBleConnected()) {
                        if (!communicator.isEphemerisDownloadingNow()) {
                            showEphemerisDialog();
                        } else {
                            showToast(2131824438);
                        }
                    } else {
                        showToast(2131824545);

                    }
                }
            });

            updateEphemerisText();

            TrailRecordDao.TrailSportTotalInfo tstim = TrailRecordDao.queryTotalInfo();

            // The fallback reads the "data" map stored under the key and copies distance, time and
            // count from it. A null map leaves the totals unset.
            if (tstim == null) {
                LogUtil.logInfo(LOG_TAG, "tstim == null");
                Map tempMap = ClingSharedPreferenceUtil.getInstance().loadContentMap("MainActivity_EXTEND_DATA");
                if (tempMap != null) {
                    Map serverRankMap = (Map) tempMap.get("data");
                    UserRank serverRank = new UserRank(serverRankMap);
                    tstim = new TrailRecordDao.TrailSportTotalInfo();
                    tstim.totalDistance = serverRank.totalDistance;
                    tstim.totalTime = serverRank.totalTime;
                    tstim.totalCount = serverRank.totalCount;
                }
            }

            if (tstim != null) {
                LogUtil.logInfo(LOG_TAG, "tstim != null");
                countValueText.setText(String.valueOf(tstim.totalCount));
                durationValueText.setText(DateUtils.formatDuration(tstim.totalTime));
                // Totals are in meters and are divided by 1000 for display.
                String strDistance = ClingCommonUtil.formatDecimal(tstim.totalDistance / 1000.0f);
                float totalDistance = tstim.totalDistance;
                if ((totalDistance / 1000.0f) < 1 && (totalDistance % 1000.0f) <= 5)
                    strDistance += ".00";
                // This branch replaces both the number text and the unit label.
                if (ClingCommonUtil.isMetricUnit()) {
                    float fMiles = DisplayUtils.convertDistanceFloat(tstim.totalDistance / 1000.0f);
                    strDistance = ClingCommonUtil.formatDecimal(fMiles);
                    if (fMiles < 1 && fMiles <= 5) strDistance += ".00";
                    distanceUnitText.setText(2131825088);
                }
                distanceValueText.setText(strDistance);
            }
        }
    }

    /**
     * 1209600 s is 14 days. Example: an update 3 days ago leaves 1209600 - 259200 = 950400 s, and
     * that remaining time is shown.
     */
    private void updateEphemerisText() {
        long expirationInterval = ClingSharedPreferenceUtil.getInstance().getStaticEphemerisUpdateTime();
        long timeElapsed = DateUtils.getNowSeconds() - expirationInterval;
        // After 14 days the expired message is shown instead of a countdown.
        if (timeElapsed > 1209600L) {
            ephemerisText.setText(getResources().getString(2131822729));
        } else {
            timeElapsed = 1209600L - timeElapsed;
            String strTimeElapsed = TimeFormat.formatDuration2(timeElapsed);
            ephemerisText.setText(getResources().getString(2131822730) + strTimeElapsed);
        }
    }

    /**
     * The dialog starts on the confirm layout and switches to the progress layout once the
     * download begins.
     */
    private void showEphemerisDialog() {
        AlertDialog.Builder oAlert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(2131493502, null);
        final AlertDialog dialog = oAlert.create();
        dialog.setView(layout, 0, 0, 0, 0);
        // Not cancelable, so it closes only through its buttons or the download callbacks.
        dialog.setCancelable(false);
        dialog.show();
        WindowManager.LayoutParams transParams = dialog.getWindow().getAttributes();
        // Shrinks the window height to 160 dp after show, because the window attributes exist only
        // after the dialog is shown.
        transParams.height = DisplayUtils.dpToPx(160.0f);
        dialog.getWindow().setAttributes(transParams);


        final ConstraintLayout confirmLayout = (ConstraintLayout) layout.findViewById(2131296500);
        final ConstraintLayout progressLayout = (ConstraintLayout) layout.findViewById(2131296499);

        confirmLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);

        TextView downloadButton = (TextView) layout.findViewById(2131303106);
        TextView cancelButton = (TextView) layout.findViewById(2131303104);
        final ProgressBar progressBar = (ProgressBar) layout.findViewById(2131299513);
        final TextView progressText = (TextView) layout.findViewById(2131303102);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                downloadAlmanac(new DownloadCallback() {
                    @Override
                    public void onSuccess() {
                        // Storing now as the update time starts the 7-day lock and resets the
                        // 14-day countdown.
                        ClingSharedPreferenceUtil.getInstance().setStaticEphemerisUpdateTime(DateUtils.getNowSeconds());

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                updateEphemerisText();
                            }
                        });

                        showToast(2131824439);
                    }

                    @Override
                    public void onProgress(final Object obj) {
                        // Progress arrives as a fraction and is cast to double. Example: 0.42
                        // gives 42.
                        final int progress = (int) ((double) obj * 100);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(progress);
                                progressText.setText(String.valueOf(progress) + "%");
                            }
                        });
                    }

                    @Override
                    public void onFailure(int code, final String message) {
                        dialog.dismiss();
                        showToast(2131824437);
                    }
                });
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Chooses the download by device type, and the two URLs differ only in their period parameter.
     * For other devices, or while communicator is null, nothing starts and the callback is never
     * called.
     */
    private void downloadAlmanac(final DownloadCallback callback) {
        if (communicator != null) {
            if (DisplayUtils.isShortPeriodEphemerisDevice()) {
                communicator.setUpdatingAlmanacState(true);
                communicator.downloadStaticEphemerisFromWeb("https://offline-live1.services.u-blox.com/GetOfflineData.ashx?token=YOUR_ASSISTNOW_TOKEN;gnss=gps,glo;alm=gps,glo;period=3;resolution=1", callback);
            } else if (DisplayUtils.isLongPeriodEphemerisModel() || DisplayUtils.isLongPeriodEphemerisVariant() || DisplayUtils.isLongPeriodEphemerisDevice()) {
                communicator.setUpdatingAlmanacState(true);
                communicator.downloadStaticEphemerisFromWeb("https://offline-live1.services.u-blox.com/GetOfflineData.ashx?token=YOUR_ASSISTNOW_TOKEN;gnss=gps,glo;alm=gps,glo;period=4;resolution=1", callback);
            }
        }
    }

    @Override
    protected void onNetworkReady() {
    }

    @Override
    protected void onNetworkDisconnected() {
        super.onNetworkDisconnected();
    }

    /**
     * onCreate uses navBar right after super.onCreate, so this lookup must have run by then.
     */
    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(2131299334);
    }

    @Override
    protected void onResume() {
        super.onResume();
        dismissProgressAsync();
        // Emptied before the reload for the same reason as in the list response.
        pendingUploads.clear();
        trailList = TrailRecordDao.loadAllTrailRecords(pendingUploads);

        // An empty or null reload leaves the adapter's current rows in place.
        if (trailList != null && trailList.size() > 0) {
            LogUtil.logInfo(LOG_TAG, "mArrTSIM is: " + trailList.toString());
            adapter.clearItems();
            displayList = buildDisplayList(trailList);
            adapter.addItems(displayList);
        }

        // Runs even with no records, so the totals view can use the stored server summary.
        updateHeaderView();

        // Only when a sync is flagged does this start the upload chain, or fetch the current page
        // if nothing is queued.
        if (DeviceState.getInstance().trailSyncPending) {
            boolean bNeedtoUpload = uploadPendingRecords();
            LogUtil.logInfo(LOG_TAG, "bNeedtoUpload is " + bNeedtoUpload);
            if (!bNeedtoUpload) {
                requestPage(pageIndex);
            }

            // Cleared right away, so a later resume does not start the chain again.
            DeviceState.getInstance().trailSyncPending = false;
        }
    }

    /**
     * Here viewType is compared against adapter positions, as headerPositions holds.
     */
    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
            // Position 0 is the list header view and gets no menu.
            if (viewType == 0) return;
            // Month header rows get no delete item.
            if (headerPositions.contains(viewType)) return;

            rightMenu.addMenuItem(new SwipeMenuItem(MyTrailRecordListV4Activity.this)
                    .setBackground(2131231078)
                    .setImage(2131230822)
                    .setTextColor(Color.WHITE)
                    .setWidth(DisplayUtils.dpToPx(60f)));
        }
    };

    private OnItemMenuClickListener menuClickListener = new OnItemMenuClickListener() {
        @Override
        public void onItemClick(com.yanzhenjie.recyclerview.SwipeMenuBridge menuBridge, int viewType) {
            menuBridge.closeMenu();
            // Subtracts one for the list header view. Example: position 2 maps to displayList
            // index 1, the first record after its month header.
            SportRecord sportRecord = (SportRecord) displayList.get(viewType - 1);

            LogUtil.logInfo(LOG_TAG, "starttime is " + sportRecord.startTime + ", isHeader = " + sportRecord.isHeader);

            // Deletion is keyed by the record's start time. The list, upload queue, month groups
            // and totals are then all rebuilt from the database.
            TrailRecordDao.deleteWorkout(sportRecord.startTime);

            pendingUploads.clear();
            trailList = TrailRecordDao.loadAllTrailRecords(pendingUploads);

            if (trailList != null) {
                LogUtil.logInfo(LOG_TAG, "mArrTSIM is: " + trailList.toString());
                adapter.clearItems();
                displayList = buildDisplayList(trailList);
                adapter.addItems(displayList);
            }

            updateHeaderView();
        }
    };
}

/*
 * Shows totals for the user's stored trails and, on the first resume, sends trail data still held
 * locally before fetching the server's trail list. refreshSummary fills the count, duration, pace
 * and distance views from TrailRecordDao totals, empties the upload queue and hands it to
 * TrailRecordDao.loadAllTrailRecords. uploadPendingTrails starts one upload at a time, and
 * responseListener chains the rest. A GPS upload reply can start a detail upload, and each
 * addtrail reply drops the queue head, then starts the next upload or, once none is started,
 * requests the list page. Trail list replies are saved locally and the summary is redrawn.
 */
package com.tortavia.cling.map;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.gps.db.TrailRecordDao;

import app.model2.SportRecord;
import app.model2.TrackRecord;

import app.net.ResponseListener;
import app.net.ServerRequest;

import cling.db.DatabaseHelper;

@Deprecated
public class MyTrailMainV2Activity extends ClingFinalBaseActivity {
    private static final String TAG = MyTrailMainV2Activity.class.getSimpleName();
    /**
     * Upload queue of long[] entries. Index 0 holds the id passed to
     * TrailRecordDao.loadTrailRecord, where 0 means the GPS track is sent instead, and index 1
     * holds the start time. Uploads always take the front entry, because uploadPendingTrails drops
     * every entry ahead of the one it sends.
     */
    private ArrayList mArrTrailRecordNeedtoUpload = new ArrayList();
    private TextView mTvCountTrail;
    private TextView mTvAvgPace;
    private TextView mTvTotalDistance;
    private TextView mTvTotalDuration;
    private TextView mTvEmptyHint;
    private TextView mBtnRecord;
    private RelativeLayout mBtnStartNow;
    /**
     * Set while a trail list request from requestTrailPage is out, so a second call only stops the
     * indicators; the trail list reply clears it again.
     */
    private Boolean mIsInRequest = Boolean.valueOf(false);
    /**
     * Page last answered: the trail list reply replaces it with the page number carried in the
     * request tag.
     */
    private int mCurrentPage = 1;
    /**
     * Records per page sent with every trail list request.
     */
    private final int mPageSize = 50;

    /**
     * Starts at most one upload per call. It takes queue entries in order and drops from the queue
     * any that yield nothing to send. An entry with id 0 uploads its GPS track points, and any other id uploads
     * its trail record. It returns true only when a request went out.
     */
    private boolean uploadPendingTrails() {
        LogUtil.logInfo(TAG, "mArrTrailRecordNeedtoUpload.size() is " + mArrTrailRecordNeedtoUpload.size());
        if (mArrTrailRecordNeedtoUpload.size() > 0) {
            for (int i = 0; i < mArrTrailRecordNeedtoUpload.size(); i++) {
                long[] data = (long[]) mArrTrailRecordNeedtoUpload.get(i);
                LogUtil.logInfo(TAG, "position 01 nGPSUploadIndex:%d, starttime:%d", data[0], data[1]);
                if (data[0] == 0L) {
                    long lStarttime = data[1];
                    LogUtil.logInfo(TAG, "lStarttime is " + lStarttime);
                    ArrayList arrGpsDataUpload = DatabaseHelper.getInstance().getGpsPoints(lStarttime);
                    LogUtil.logInfo(TAG, "arrGpsDataUpload.size() is " + arrGpsDataUpload.size());
                    if (arrGpsDataUpload.size() > 0) {
                        // The end time sent is the timestamp of the last point returned for this
                        // start time; with no points nothing is sent and the entry is dropped
                        // below.
                        long lEndtime = ((TrackRecord) arrGpsDataUpload.get(arrGpsDataUpload.size() - 1)).timeStamp;
                        int nUserId = DeviceState.getInstance().getUserId();
                        this.networkRequester.uploadGpsInfo(nUserId, lStarttime, lEndtime, arrGpsDataUpload, this.responseListener);

                        return true;
                    }
                } else {
                    SportRecord record = TrailRecordDao.loadTrailRecord(data[1], (int) data[0]);
                    if (record != null) {
                        LogUtil.logInfo(TAG, "position 00 " + record.toString());

                        this.networkRequester.uploadTrailDetail(record, this.responseListener);
                        return true;
                    }
                }
                // Reached only when nothing was sent for this entry. Removing it and stepping i
                // back makes the next entry, now at the same index, the next one checked. As a
                // result the entry being uploaded sits at index 0 whenever true is returned, which
                // the addtrail reply relies on.
                mArrTrailRecordNeedtoUpload.remove(i--);
            }
            return false;
        }

        return false;
    }

    /**
     * Looks the summary views and the two buttons up by id in the current content view and wires
     * the buttons to the list and start screens.
     */
    private void initViews() {
        mTvTotalDistance = (TextView) findViewById(R.id.tv_dist_digit);
        mTvCountTrail = (TextView) findViewById(R.id.tv_count);
        mTvAvgPace = (TextView) findViewById(R.id.tv_calorie);
        mTvTotalDuration = (TextView) findViewById(R.id.tv_duration);
        mTvEmptyHint = (TextView) findViewById(R.id.tv_empty_hint);
        mBtnRecord = (TextView) findViewById(R.id.tv_view_history);
        mBtnStartNow = (RelativeLayout) findViewById(R.id.rl_start_now);


        mBtnRecord.setOnClickListener(records_click);
        mBtnStartNow.setOnClickListener(start_click);
    }

    private void refreshSummary() {
        // With null totals the four summary views keep whatever text they had.
        TrailRecordDao.TrailSportTotalInfo totalInfo = TrailRecordDao.queryTotalInfo();
        CheckBox checkBox = (CheckBox) findViewById(R.id.cb_trail_option);
        if (totalInfo != null) {
            mTvCountTrail.setText(String.valueOf(totalInfo.totalCount));
            mTvTotalDuration.setText(DateUtils.formatDuration(totalInfo.totalTime));
            // The tv_calorie view shows the formatted average pace.
            mTvAvgPace.setText(ClingCommonUtil.formatPace(totalInfo.avgPace));
            // The distance total is divided by 1000 before formatting, so a total of 5230 is shown
            // from 5.23.
            mTvTotalDistance.setText(ClingCommonUtil.formatDecimal(totalInfo.totalDistance / 1000.0f));
        }

        // Emptied first so entries from an earlier pass do not stay queued; the call below is the
        // only shown code that follows with the queue's contents.
        if (mArrTrailRecordNeedtoUpload != null && mArrTrailRecordNeedtoUpload.size() > 0) {
            mArrTrailRecordNeedtoUpload.clear();
        }

        ArrayList arrTrailRecords = TrailRecordDao.loadAllTrailRecords(mArrTrailRecordNeedtoUpload);
        // With no local records the history button is hidden, the empty hint shown and the user's
        // has-trail setting cleared.
        if (arrTrailRecords != null && arrTrailRecords.size() > 0) {
            mBtnRecord.setVisibility(View.VISIBLE);
            mTvEmptyHint.setVisibility(View.GONE);
        } else {
            mTvEmptyHint.setVisibility(View.VISIBLE);
            mBtnRecord.setVisibility(View.GONE);
            userSettings.setHasTrailRecord(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        navBar.setNavRightClickable(true);
        navBar.setNavTitle(R.string.MY_TRAIL);
        initViews();

    }


    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.nv_nav_bar);
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_map_trail_main_v2);
    }

    private boolean mbFirstInResume = true;

    @Override
    protected void onResume() {
        super.onResume();

        // The summary is redrawn on every resume, but the upload and the first page request run
        // only once per activity instance.
        refreshSummary();

        if (mbFirstInResume) {
            boolean bNeedtoUpload = uploadPendingTrails();
            LogUtil.logInfo(TAG, "bNeedtoUpload is " + bNeedtoUpload);
            // The list page is fetched at once when nothing was sent or
            // DisplayUtils.shouldRefreshTrails() asks for it; otherwise the addtrail reply
            // requests it after the last queued upload.
            if (!bNeedtoUpload || DisplayUtils.shouldRefreshTrails())
                requestTrailPage(mCurrentPage);

            mbFirstInResume = false;
        }
    }


    private View.OnClickListener records_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openActivity(MyTrailRecordListV2Activity.class);
        }
    };

    private View.OnClickListener start_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openActivity(MyTrailStartV2Activity.class);
        }
    };

    private ResponseListener responseListener = new ResponseListener() {
        @Override
        public boolean onResponse(final ServerRequest request, final HashMap map) {
            // Replies are told apart by the path after the base URL: trail list, GPS upload and
            // trail detail upload each have a branch.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/trail?access_token")) {
                dismissProgressAsync();

                stopRefresh();
                stopLoadMore();

                finishListLoading();

                synchronized (mIsInRequest) {
                    LogUtil.logInfo(TAG, "map is " + map.toString());
                    final Map requestedMap = DisplayUtils.getMapFromMap(map, "data");

                    if (requestedMap != null) {
                        // Saving and redrawing are posted to the UI thread, while the request flag
                        // below is cleared right away, possibly before this Runnable has run.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int nTrailRecordCount = DisplayUtils.getIntFromMap(requestedMap, "totalcount");
                                LogUtil.logInfo(TAG, "mnTrailRecordCount is " + nTrailRecordCount);

                                if (request != null && request.tag != null) {
                                    // The page number is taken from the reply's request tag, so
                                    // mCurrentPage follows answered pages, not requested ones.
                                    mCurrentPage = DisplayUtils.toInteger(request.tag);
                                }

                                if (nTrailRecordCount > 0) {
                                    ArrayList arrTrailRecords = DisplayUtils.getArrayFromMap(requestedMap, "trail");
                                    if (arrTrailRecords != null && arrTrailRecords.size() > 0) {
                                        for (int i = 0; i < arrTrailRecords.size(); i++) {
                                            Map map1 = (Map) arrTrailRecords.get(i);
                                            if (map1 != null) {
                                                SportRecord sportRecord = new SportRecord(map1);
                                                // Each trail map from the reply becomes a
                                                // SportRecord stored locally; after the loop
                                                // refreshSummary redraws the totals and rebuilds the
                                                // queue.
                                                TrailRecordDao.saveTrailRecord(sportRecord, false);
                                                LogUtil.logInfo(TAG, "savetrailrecord");
                                            }
                                        }
                                    }

                                    refreshSummary();
                                }
                            }
                        });
                    }

                    mIsInRequest = Boolean.valueOf(false);
                }
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/set?access_token")) {
                LogUtil.logInfo(TAG, "Upload GPSInfo is responsed");
                LogUtil.logInfo(TAG, "map is " + map.toString());
                Map dataMap = (Map) map.get("data");
                if (dataMap != null) {
                    int nGpsId = DisplayUtils.getIntFromMap(dataMap, "id");
                    long starttime = DisplayUtils.getLongFromMap(dataMap, "starttime");
                    long endtime = DisplayUtils.getLongFromMap(dataMap, "endtime");

                    // A GPS id above 0 means the track was accepted. If a local trail record
                    // already carries that id, the local record at this start time is deleted;
                    // otherwise the id is stored against the start time and, when a trail record
                    // then matches id and start time, its details are uploaded, with the reply
                    // handled by the addtrail branch.
                    if (nGpsId > 0) {
                        DatabaseHelper sqlDbHelper = DatabaseHelper.getInstance();
                        if (sqlDbHelper.hasTrailRecord(nGpsId)) {
                            dbgToast("remove: " + starttime);
                            sqlDbHelper.deleteTrailRecord(-1, starttime);
                        } else {
                            sqlDbHelper.updateTrailGpsId(starttime, nGpsId);
                            if (TrailRecordDao.hasTrailRecord(nGpsId, starttime)) {
                                dbgToast("gpsid: " + nGpsId);
                                SportRecord sportRecord = TrailRecordDao.loadTrailRecord(starttime, nGpsId);
                                if (sportRecord != null) {
                                    networkRequester.uploadTrailDetail(sportRecord, MyTrailMainV2Activity.this.responseListener);
                                }
                            }
                        }
                    } else {
                        dbgToast("gpsid failed");
                    }
                }
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/addtrail?access_token")) {
                LogUtil.logInfo(TAG, "makesport is responsed");
                LogUtil.logInfo(TAG, "map is " + map.toString());
                // The head entry is the one just sent, so its record is removed by start time
                // before it leaves the queue. The next upload then starts, or, when none starts,
                // the current list page is requested directly without the request flag.
                long lStarttime = ((long[]) mArrTrailRecordNeedtoUpload.get(0))[1];
                TrailRecordDao.removeTrailRecord(lStarttime);
                mArrTrailRecordNeedtoUpload.remove(0);
                if (!uploadPendingTrails()) {
                    int nUserId = DeviceState.getInstance().getUserId();
                    networkRequester.requestTrailListPage(nUserId, mCurrentPage, mPageSize, responseListener);
                }
            }

            return true;
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object error) {
            showErrorMessage(error);
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object filePath) {

        }

        @Override
        public void onResponse(ServerRequest request, String content) {

        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }
    };

    /**
     * Sends one page request for the current user with mPageSize records. With no requester, or
     * with a request already out, it only stops the progress, refresh and load-more indicators.
     */
    private void requestTrailPage(int page) {
        synchronized (mIsInRequest) {
            if (networkRequester == null || mIsInRequest.booleanValue()) {
                dismissProgressAsync();

                stopLoadMore();
                stopRefresh();
            } else {
                mIsInRequest = Boolean.valueOf(true);
                int nUserId = DeviceState.getInstance().getUserId();
                LogUtil.logInfo(TAG, "request page: " + page);
                networkRequester.requestTrailListPage(nUserId, page, mPageSize, responseListener);
            }
        }
    }

    @Override
    protected void onRefresh() {

    }


}

/*
 * Shows the user's recorded sport trails as a list grouped by month, sends locally stored trails
 * that still need uploading to the server, and lets the user start an offline satellite-data
 * download from the list header. On resume it loads stored records from TrailRecordDao, which also
 * fills the upload queue, and renders them through buildDisplayList and updateHeaderStats. On the
 * first resume it sends the head of the queue, and it requests page one when nothing was sent or a
 * forced refresh is set. mReqListenerMyTrailRecord tells server replies apart by URL prefix and
 * chains them: list pages are saved locally and reloaded, a track-point upload is followed by a
 * detail upload, and each finished upload pops the queue and sends the next. Tapping a trail walks
 * the location permissions in order before the detail pager opens.
 */
package com.tortavia.cling.map;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.HeaderRecyclerAdapter;
import callback.DownloadCallback;
import app.util2.ClingCommonUtil;
import app.util2.ImageCache;
import app.util2.TimeFormat;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import cling.db.DatabaseHelper;

import java.text.DecimalFormat;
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

import app.gps.db.TrailRecordDao;

import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.PermissionUtil;

/**
 * Extends ClingBleBaseActivity, which supplies the navBar, networkRequester and
 * communicatorService fields, the refresh and load-more hooks, and the progress and toast helpers
 * used throughout. onServiceReady copies the service into connectedService for the ephemeris
 * download.
 */
public class MyTrailRecordListV3Activity extends ClingBleBaseActivity {
    private static final String TAG = MyTrailRecordListV3Activity.class.getSimpleName();
    private final boolean isRefreshLocked = false;
    private RecyclerView recyclerView;
    private TrailRecordAdapter trailAdapter;
    /**
     * Assigned in updateHeaderStats from the header view, so updateEphemerisExpiry writes to it
     * only after that lookup has run.
     */
    private TextView ephemerisText;
    /**
     * Set only in onServiceReady. While it is null, downloadEphemeris starts nothing.
     */
    private ClingCommunicatorService connectedService = null;

    /**
     * Records last loaded from TrailRecordDao. buildDisplayList turns them into adapter rows, and
     * bindItem treats a non-null list as the condition for loading further pages.
     */
    private ArrayList mArrTSIM = new ArrayList();
    /**
     * Queue of long[] {GPS upload index, start time} entries filled by
     * TrailRecordDao.loadAllTrailRecords. Entry 0 is the one currently being sent, and the
     * response handlers remove it before sending the next.
     */
    private ArrayList mArrTrailRecordNeedtoUpload = new ArrayList();
    /**
     * Total trail count reported by the last list reply. A value of zero leaves the list and
     * mbNoData unchanged.
     */
    private int mnTrailRecordCount = 0;
    /**
     * One-based page number. It follows request.tag on each list reply, and bindItem may raise it
     * from the item count.
     */
    private int mnCurPage = 1;
    /**
     * Page size used in the paging arithmetic in bindItem. requestTrailPage passes the same
     * literal 100 to the server.
     */
    private final int mnPageSize = 100;
    /**
     * Only one GPS upload is ever in flight, because the queue is sent head-first, so this single
     * field is enough to match the data/gps/set reply to its local record.
     */
    private long mnUploadingStartTime; // To caching the start time of to-be-uploaded item. For later use after receiing response from server
    /**
     * Limits the upload start and the first page request to the first onResume. Later resumes only
     * reload local data.
     */
    private boolean bFirst = true;

    // Loading lock to prevent multiple loading page functions one at the time
    private Boolean mLoadingLock = false;
    /**
     * Set when a list reply reports a positive total but an empty trail array. bindItem then stops
     * asking for more pages until a reply with rows clears it.
     */
    private boolean mbNoData = false;

    /**
     * Sends only the head of mArrTrailRecordNeedtoUpload. The response handlers dequeue it and
     * call back in here, so the queue drains one request at a time. Each entry is a long[] of {GPS
     * upload index, start time}. A head entry that cannot be sent is dropped and the next one
     * tried, so true is returned only when a request went out.
     */
    private boolean uploadTrailToServer() {
        boolean bNeedtoUpload = false;
        LogUtil.logInfo(TAG, "mArrTrailRecordNeedtoUpload.size() is " + mArrTrailRecordNeedtoUpload.size());
        // An empty queue returns false, which tells callers to fall back to a page request.
        if (0 < mArrTrailRecordNeedtoUpload.size()) {
            // Upload GPS Info first
            long[] val = (long[]) mArrTrailRecordNeedtoUpload.get(0);
            LogUtil.logInfo(TAG, "position 01 nGPSUploadIndex:%d, starttime:%d", val[0], val[1]);
            long nGPSUploadIndex = val[0];
            // Load all trail records in that trail time period and upload
            if (nGPSUploadIndex == 0L) {
                long lStarttime = val[1];
                LogUtil.logInfo(TAG, "lStarttime is " + lStarttime);
                ArrayList arrGpsDataUpload = DatabaseHelper.getInstance().getGpsPoints(lStarttime);
                LogUtil.logInfo(TAG, "arrGpsDataUpload.size() is " + arrGpsDataUpload.size());
                // The last point's timestamp becomes the upload's end time, so getGpsPoints is
                // expected to return points in time order.
                if (0 < arrGpsDataUpload.size()) {
                    // Cached here because the gps/set reply handler needs this start time to look
                    // up and update the local trail.
                    mnUploadingStartTime = lStarttime;
                    long lEndTime = ((TrackRecord)arrGpsDataUpload.get(arrGpsDataUpload.size() - 1)).timeStamp;
                    int uid = DeviceState.getInstance().getUserId();
                    networkRequester.uploadGpsInfo(uid, lStarttime, lEndTime, arrGpsDataUpload, mReqListenerMyTrailRecord);
                } else {
                    // A trail with no stored points cannot be sent. It is dropped, and the
                    // recursion tries the next entry, ending when the queue is empty.
                    mArrTrailRecordNeedtoUpload.remove(0);
                    return uploadTrailToServer();
                }
            } else {
                // A non-zero index is the server id of points already uploaded, so only the trail
                // detail is sent. The record is loaded by start time and that id.
                SportRecord tsim = TrailRecordDao.loadTrailRecord(val[1], (int) nGPSUploadIndex);
                if (tsim != null) {
                    LogUtil.logInfo(TAG, "position 00 " + tsim.toString());
                    networkRequester.uploadTrailDetail(tsim, mReqListenerMyTrailRecord);
                } else {
                    // A missing local record is dropped the same way, and the next entry is tried.
                    mArrTrailRecordNeedtoUpload.remove(0);
                    return uploadTrailToServer();
                }
            }
            // Reached only after one request has gone out. Its reply handler continues the chain.
            bNeedtoUpload = true;
        }
        return bNeedtoUpload;
    }

    /**
     * Builds a vertical list, attaches the header view before setting the adapter, and routes item
     * taps through the location-permission chain.
     */
    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerFyView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter is created only once and reused if this runs again.
        if (trailAdapter == null)
            trailAdapter = new TrailRecordAdapter();

        addHeaderView(recyclerView);

        recyclerView.setAdapter(trailAdapter);

        trailAdapter.setItemClickListener(new HeaderRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, Object data) {
                // The tapped row is kept because the permission prompts are asynchronous.
                // openTrailDetail reads it after the last permission.
                selectedItem = data;
                // Each tap restarts the chain at the first permission.
                permissionIndex = 0;
                requestLocationPermissions();
            }
        });
    }

    /**
     * Turns the flat record list into rows with a header before each run of records that share a
     * month-year string. Each header's distance, pace and count come from queryTotalInfoBetween
     * over its run. The query range goes from the start of the last record seen in the run to the
     * end of the first record, so newest-first input covers the whole month. Example: records
     * started in March, March and February give header(Mar), r1, r2, header(Feb), r3, and March's
     * totals use r2.start to r1.end.
     */
    private ArrayList buildDisplayList(ArrayList arr) {
        ArrayList displayList = new ArrayList();

        // Null or empty input yields an empty list, so the adapter keeps only its header view.
        if (arr == null || arr.size() <= 0) {
            return displayList;
        }

        if (arr.size() > 0) {
            long lEndTime = ((SportRecord) arr.get(0)).endTime;
            long lStartTime = ((SportRecord) arr.get(0)).startTime;
            String str_curr_month = TimeFormat.formatMonthYear(lStartTime);
            SportRecord item = new SportRecord();
            item.isHeader = true;
            item.startTime = lStartTime;
            // With a single record, the header totals are filled here. The loop's last-item branch
            // then fills them again over the same range.
            if (arr.size() == 1) {
                TrailRecordDao.TrailSportTotalInfo tstim = TrailRecordDao.queryTotalInfoBetween(lStartTime, lEndTime);
                item.totalDistance = tstim.totalDistance;
                item.pace = tstim.avgPace;
                item.count = tstim.totalCount;
                // Pace is capped at 2400, the same ceiling bindTrailRecord applies to trail rows.
                if (item.pace > 2400) {
                    item.pace = 2400;
                }

            }

            displayList.add(item);

            // Position of the current month header in displayList, so its totals can be written
            // once its run ends.
            int nHeaderObjIndex = 0;
            SportRecord tsim;
            for (int nTrailIndex = 0; nTrailIndex < arr.size(); nTrailIndex++) {
                // Add total distance and total trail count information for header
                String str_curr_entry_month = TimeFormat.formatMonthYear(((SportRecord) arr.get(nTrailIndex)).startTime);
                // A month change closes the previous run. Its totals are queried with the old
                // range before the range is reset to this record.
                if (!str_curr_entry_month.equals(str_curr_month)) {
                    // Header.
                    TrailRecordDao.TrailSportTotalInfo tstim = TrailRecordDao.queryTotalInfoBetween(lStartTime, lEndTime);
                    item = (SportRecord) displayList.get(nHeaderObjIndex);
                    item.totalDistance = tstim.totalDistance;
                    item.pace = tstim.avgPace;
                    item.count = tstim.totalCount;
                    if (item.pace > 2400) {
                        item.pace = 2400;
                    }
                    // The new run starts at this record: its end time is the run's upper bound.
                    lEndTime = ((SportRecord) arr.get(nTrailIndex)).endTime;
                    lStartTime = ((SportRecord) arr.get(nTrailIndex)).startTime;
                    // Create new month header classification
                    str_curr_month = str_curr_entry_month;
                    item = new SportRecord();
                    item.isHeader = true;
                    item.startTime = lStartTime;
                    displayList.add(item);
                    // Remembers the header just appended so it can be updated when this run ends.
                    nHeaderObjIndex = displayList.indexOf(item);
                } else {
                    // Same month: the run's lower bound moves down to this record's start.
                    lStartTime = ((SportRecord) arr.get(nTrailIndex)).startTime;
                }
                tsim = (SportRecord) arr.get(nTrailIndex);
                // Headers and trail rows share the SportRecord type, so the flag is cleared to
                // make the view holder bind this as a trail row.
                tsim.isHeader = false;
                displayList.add(arr.get(nTrailIndex));
                // The last record closes the final run, whether it began a new month or continued
                // the current one.
                if (nTrailIndex == (arr.size() - 1)) {
                    // Need to set the header value
                    TrailRecordDao.TrailSportTotalInfo tstim = TrailRecordDao.queryTotalInfoBetween(lStartTime, lEndTime);
                    // Header.
                    item = (SportRecord) displayList.get(nHeaderObjIndex);
                    item.totalDistance = tstim.totalDistance;
                    item.pace = tstim.avgPace;
                    if (item.pace > 2400) {
                        item.pace = 2400;
                    }
                    item.count = tstim.totalCount;
                }
            }
        }

        return displayList;
    }

    /**
     * Runs after the permission chain ends and ignores header rows. The record itself is handed
     * over through ImageCache's sportRecord field, and its start, end and sport type go into the
     * bundle under these keys for TrailRecordPagerActivity.
     */
    private void openTrailDetail() {
        if (selectedItem != null && selectedItem instanceof SportRecord) {
            SportRecord tim = (SportRecord) selectedItem;
            if (!tim.isHeader) {
                ImageCache.getInstance().sportRecord = tim;
                Bundle bundle = new Bundle();
                bundle.putLong("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_DAYTIME", tim.startTime);
                bundle.putLong("com.tortavia.cling.util.ClingConst.STRING_BUNDLE_MAP_DETAIL_ENDTIME", tim.endTime);
                bundle.putInt("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_TRAIL_TYPE", tim.sportType);

                openActivityWithBundle(TrailRecordPagerActivity.class, bundle);
            }
        }
    }

    @Override
    protected void initNavBar() {
        // onCreate calls navBar methods right after super.onCreate, so it relies on this lookup
        // having run by then.
        navBar = (NavigationBarView) findViewById(R.id.nav_bar);
    }

    @Override
    protected void onServiceReady() {
        LogUtil.logInfo(TAG, "onBleServiceConnected is in");
        // The reference is kept for downloadEphemeris. If the service is null, connectedService
        // keeps its previous value.
        if (communicatorService != null) {
            connectedService = communicatorService;
        }
    }

    @Override
    protected void onRefresh() {
        LogUtil.logInfo(TAG, "onRefreshingView");
        // Pull-to-refresh restarts at page 1 through requestTrailPage, which drops the call while
        // another page load is running.
        if (networkRequester != null) {
            mnCurPage = 1;
            requestTrailPage(mnCurPage);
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
     * The row last tapped in the list, written by the click listener and read by openTrailDetail.
     */
    private Object selectedItem;

    /**
     * Confirmation dialog with two panes. The start pane asks the user to confirm, and OK swaps in
     * the end pane with a progress bar while downloadEphemeris runs. It is not cancelable, so it
     * closes only through its buttons or the download callbacks.
     */
    private void showEphemerisDownloadDialog() {
        // First let user confirm downloading
        final AlertDialog dlg = new AlertDialog.Builder(MyTrailRecordListV3Activity.this, AlertDialog.THEME_HOLO_LIGHT).create();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_ephemeris_confirm, null);
        dlg.setView(layout, 0, 0, 0, 0);
        dlg.setCancelable(false);
        dlg.show();
        WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
        // The window height is fixed at 160 dp, converted to pixels.
        params.height = DisplayUtils.dpToPx(160);
        dlg.getWindow().setAttributes(params);

        final ConstraintLayout startLayout = (ConstraintLayout) layout.findViewById(R.id.constraintStartLayout);
        final ConstraintLayout endLayout = (ConstraintLayout) layout.findViewById(R.id.constraintEndLayout);
        startLayout.setVisibility(View.VISIBLE);
        endLayout.setVisibility(View.GONE);

        // Set OK and Cancel buttons
        TextView btnOk = layout.findViewById(R.id.btn_ok);
        TextView btnCancel = layout.findViewById(R.id.btn_done);
        final ProgressBar progressBar = layout.findViewById(R.id.progressBar);
        final TextView progressValue = layout.findViewById(R.id.txtPercentage);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLayout.setVisibility(View.GONE);
                endLayout.setVisibility(View.VISIBLE);
                MyTrailRecordListV3Activity.this.downloadEphemeris(new DownloadCallback() {
                    @Override
                    public void onSuccess() {
                        // Save new ephemeris update time to avoid frequent update
                        ClingSharedPreferenceUtil.getInstance().setStaticEphemerisUpdateTime(DateUtils.getNowSeconds());
                        // View changes from the download callbacks are posted to the UI thread
                        // with runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dlg.dismiss();
                                // Runs after the new update time is saved, so the header shows the
                                // full 14-day validity again.
                                updateEphemerisExpiry();
                            }
                        });
                        MyTrailRecordListV3Activity.this.showToast(R.string.ephemris_downloading_done);
                    }

                    @Override
                    public void onProgress(Object progress) {
                        // Progress arrives as a fraction boxed in an Object and is unboxed as a
                        // Double. For example, 0.42 becomes 42 and is shown as "42%".
                        final int percent = (int) ((double) progress * 100);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(percent);
                                progressValue.setText(percent + "%");
                            }
                        });
                    }

                    @Override
                    public void onFailure(int status, String msg) {
                        // On failure the dialog is dismissed directly, without being posted to the
                        // UI thread.
                        dlg.dismiss();
                        MyTrailRecordListV3Activity.this.showToast(R.string.ephemris_downloading_failed);
                    }
                });
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
    }

    /**
     * Data counts as valid for 14 days (86400 × 14 = 1,209,600 s) from the saved update time.
     * Example: an update 3 days ago gives a diff of 259,200 and 950,400 s remaining, which is 11
     * days, passed to formatDuration2.
     */
    private void updateEphemerisExpiry() {
        // Update ephemeris expiry date
        long lastUpdateTime = ClingSharedPreferenceUtil.getInstance().getStaticEphemerisUpdateTime();
        long diff = DateUtils.getNowSeconds() - lastUpdateTime;
        if (diff > 86400 * 14) {
            // Show expired
            ephemerisText.setText(getResources().getString(R.string.ephemeris_expired));
        } else {
            ephemerisText.setText(getResources().getString(R.string.ephemeris_expires_in) + TimeFormat.formatDuration2((86400 * 14) - diff));
        }
    }

    /**
     * Entry point for list page loads. The mLoadingLock flag lets only one request run at a time.
     * A call made while a load is running, or with no requester, just stops the progress and
     * refresh/load-more indicators. The data/trail reply or a network failure clears the flag.
     */
    private void requestTrailPage(int page) {
        synchronized (mLoadingLock) {
            if (networkRequester == null || mLoadingLock) {
                dismissProgressAsync();
                stopLoadMore();
                stopRefresh();
            } else {
                mLoadingLock = true;
                LogUtil.logInfo(TAG, "request page: " + page);
                int uid = DeviceState.getInstance().getUserId();
                // The page number goes out with the request and comes back as request.tag, which
                // the reply handler uses to update mnCurPage.
                networkRequester.requestTrailListPage(uid, page, 100, mReqListenerMyTrailRecord);
            }
        }
    }

    /**
     * One listener handles every request this screen sends, and replies are told apart by URL
     * prefix: data/trail for list pages, data/gps/set for track-point uploads and data/addtrail
     * for trail-detail uploads.
     */
    private ResponseListener mReqListenerMyTrailRecord = new ResponseListener() {
        @Override
        public void onFileDownloadResponse(ServerRequest request, Object responseObj) {
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object failedObject) {
            LogUtil.logInfo(TAG, "onNetworkFailed is in and the reqUrl is " + request.url);
            showErrorMessage(failedObject);
            // A failed upload drops the queue head and moves on. The trail stays in the local
            // store, so it reappears the next time loadAllTrailRecords fills the queue.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/addtrail?access_token") || request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/set?access_token")) {
                // Request add trail when networkfailed, attempt to send next one
                if (mArrTrailRecordNeedtoUpload != null && mArrTrailRecordNeedtoUpload.size() > 0) {
                    mArrTrailRecordNeedtoUpload.remove(0);
                    uploadTrailToServer();
                }
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/trail?access_token")) {
                // A failed list load clears the loading flag so later page requests can be sent.
                dismissProgressAsync();
                stopRefresh();
                stopLoadMore();
                mLoadingLock = false;
            }
        }

        @Override
        public void onResponse(ServerRequest request, String response) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public boolean onResponse(final ServerRequest request, final HashMap map) {
            // List page reply. Parsing and adapter updates are posted to the UI thread, while
            // mLoadingLock is cleared as soon as that work is posted.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/trail?access_token")) {
                dismissProgressAsync();
                stopRefresh();
                stopLoadMore();
                // At this point, we assume loading is done
                finishListLoading();
                synchronized (mLoadingLock) {
                    LogUtil.logInfo(TAG, "map is " + map.toString());
                    final Map data = DisplayUtils.getNestedMap(map, "data");
                    if (data != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Get the total record count
                                mnTrailRecordCount = DisplayUtils.getIntValue(data, "totalcount");
                                LogUtil.logInfo(TAG, "mnTrailRecordCount is " + mnTrailRecordCount);
                                // The tag holds the page that was requested, so mnCurPage tracks
                                // the page just loaded.
                                if (request != null && request.tag != null) {
                                    mnCurPage = DisplayUtils.toInteger(request.tag);
                                }
                                // Get search result details
                                if (mnTrailRecordCount > 0) {
                                    ArrayList arr = DisplayUtils.getListValue(data, "trail");
                                    if (arr != null && arr.size() > 0) {
                                        mbNoData = false;
                                        SportRecord tsim;
                                        Map dayTrail;
                                        // Each returned trail is saved to the local store. The
                                        // display is then rebuilt from the store rather than from
                                        // the reply, so trails not yet uploaded appear next to the
                                        // server's.
                                        for (int nOri = 0; nOri < arr.size(); nOri++) {
                                            dayTrail = (Map<String, Object>) arr.get(nOri);
                                            tsim = new SportRecord(dayTrail);
                                            TrailRecordDao.saveTrailRecord(tsim, false);
                                        }
                                        // Put it on display
                                        ArrayList arrGpsDataUpload = new ArrayList();
                                        if (mArrTSIM != null && mArrTSIM.size() > 0) {
                                            mArrTSIM.clear();
                                        }
                                        // The DAO call also fills arrGpsDataUpload with pending
                                        // uploads, and that list replaces the upload queue.
                                        mArrTSIM = TrailRecordDao.loadAllTrailRecords(arrGpsDataUpload);
                                        mArrTrailRecordNeedtoUpload = arrGpsDataUpload;
                                        trailAdapter.clearItems();
                                        trailAdapter.addItems(buildDisplayList(mArrTSIM));
                                        updateHeaderStats();
                                    } else {
                                        mbNoData = true;
                                    }
                                }
                            }
                        });
                    }
                    mLoadingLock = false;
                }
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/set?access_token")) {
                LogUtil.logInfo(TAG, "Upload GPSInfo is responsed");
                LogUtil.logInfo(TAG, "data/gps/set map is " + map.toString());
                final Map dataVal = (Map) map.get("data");
                if (dataVal != null) {
                    int nGPSID = DisplayUtils.getIntValue(dataVal, "id");
                    long lCharging = DisplayUtils.getLongValue(dataVal, "starttime");
                    // The start time comes from mnUploadingStartTime rather than the reply, so it
                    // matches the key used when the points were loaded.
                    long lStarttime = mnUploadingStartTime;
                    long lEndtime = DisplayUtils.getLongValue(dataVal, "endtime");
                    // On success the id is saved on the local trail and the detail upload follows.
                    // The queue head stays in place until the data/addtrail reply removes it.
                    if (0 < nGPSID) {
                        // Update the trail record
                        // Need save ID
                        DatabaseHelper.getInstance().updateTrailGpsId(lStarttime, nGPSID);
                        TrailRecordDao.hasTrailRecord(nGPSID, lStarttime);
                        // Upload gps info
                        dbgToast("mnGPSID is " + nGPSID);
                        SportRecord tsim = TrailRecordDao.loadTrailRecord(lStarttime, nGPSID);
                        if (tsim != null) {
                            LogUtil.logInfo(TAG, "position 02 " + tsim.toString());
                            networkRequester.uploadTrailDetail(tsim, mReqListenerMyTrailRecord);
                        }
                    } else {
                        // A non-positive id drops the head and tries the next entry. When nothing
                        // is sent, the current page is requested to refresh the list.
                        dbgToast("gpsid failed");
                        if (mArrTrailRecordNeedtoUpload.size() > 0) {
                            mArrTrailRecordNeedtoUpload.remove(0);
                        }
                        if (!uploadTrailToServer()) {
                            int uid = DeviceState.getInstance().getUserId();
                            // This calls the requester directly, so it does not go through the
                            // mLoadingLock check in requestTrailPage.
                            networkRequester.requestTrailListPage(uid, mnCurPage, mnPageSize, mReqListenerMyTrailRecord);
                        }
                    }
                }
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/addtrail?access_token")) {
                LogUtil.logInfo(TAG, "data/addtrail response map is " + map.toString());
                // The queue head is the trail just sent. Its local record is deleted by start
                // time, and the next entry is sent.
                long[] val = (long[]) mArrTrailRecordNeedtoUpload.get(0);

                TrailRecordDao.removeTrailRecord(val[1]);
                mArrTrailRecordNeedtoUpload.remove(0);
                // When the queue is empty, the current page is reloaded, which saves the server
                // copies locally again.
                if (!uploadTrailToServer()) {
                    // Nothing need to be updated to server, now update view
                    int uid = DeviceState.getInstance().getUserId();
                    networkRequester.requestTrailListPage(uid, mnCurPage, mnPageSize, mReqListenerMyTrailRecord);
                }
            }
            return true;
        }
    };

    private void addHeaderView(final RecyclerView recyclerView) {
        if (trailAdapter != null) {
            // Inflated with the list as parent for layout params but not attached. The adapter
            // owns it, and updateHeaderStats looks up its child views.
            View header = LayoutInflater.from(this).inflate(R.layout.view_trail_header, recyclerView, false);
            trailAdapter.setHeaderView(header);
        }
    }

    /**
     * Filled in onCreate from PermissionUtil's location permission array. permissionIndex is the
     * next entry to check and is reset to 0 on each tap.
     */
    private int permissionCount = 0;
    private int permissionIndex = 0;
    private String[] locationPermissions;

    /**
     * Asks for the location permissions one at a time, in array order. permissionIndex is advanced
     * before the system dialog appears, so onRequestPermissionsResult carries on with the next
     * entry whatever the user chose. After the last one the detail screen opens. Expects
     * locationPermissions to have at least one entry.
     */
    private void requestLocationPermissions() {
        if (ContextCompat.checkSelfPermission(this, locationPermissions[permissionIndex]) != PackageManager.PERMISSION_GRANTED) {
            LogUtil.logInfo(TAG, "LocationPermissionNum ungranted is " + permissionIndex);
            LogUtil.logInfo(TAG, "LocationPermission ungranted is " + locationPermissions[permissionIndex]);
            // 1003 is the request code that onRequestPermissionsResult checks before continuing
            // the chain.
            PermissionUtil.requestPermissions(this, locationPermissions[permissionIndex++], 1003);
        } else {
            LogUtil.logInfo(TAG, "LocationPermissionNum granted is " + permissionIndex);
            // Granted permissions are skipped without a dialog. Example with two already granted:
            // the index goes 0, 1, 2, which equals permissionCount, so the detail opens at once.
            if (++permissionIndex < permissionCount) {
                requestLocationPermissions();
            } else {
                openTrailDetail();
            }
        }
    }

    /**
     * Starts the offline data download on the BLE service. When connectedService is null, or
     * neither branch's condition holds, nothing is started and the callback gets no call.
     */
    private void downloadEphemeris(final DownloadCallback callback) {
        if (connectedService != null) {
            // Update ephemeris here
            if (DisplayUtils.shouldUseShortAlmanac()) {
                // The service's updating flag is set before the download starts.
                connectedService.setUpdatingAlmanacState(true);
                connectedService.downloadStaticEphemerisFromWeb("https://offline-live1.services.u-blox.com/GetOfflineData.ashx?token=YOUR_TOKEN;gnss=gps,glo;alm=gps,glo;period=3;resolution=1", callback);
            } else {
                if (DisplayUtils.isEphemerisExpired() || DisplayUtils.isAlmanacExpired() || DisplayUtils.isAlmanacOutdated()) {
                    // Need to update
                    connectedService.setUpdatingAlmanacState(true);
                    connectedService.downloadStaticEphemerisFromWeb("https://offline-live1.services.u-blox.com/GetOfflineData.ashx?token=YOUR_TOKEN;gnss=gps,glo;alm=gps,glo;period=4;resolution=1", callback);
                }
            }
        }
    }

    /**
     * Inner, non-static adapter, so bindItem can read the paging fields and call requestTrailPage.
     * Month headers and trail rows share one layout and view holder.
     */
    public class TrailRecordAdapter extends HeaderRecyclerAdapter {

        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_map_trail_item, parent, false);
            return new TrailRecordViewHolder(view);
        }

        @Override
        public void bindItem(RecyclerView.ViewHolder holder, int position, Object data) {
            if (holder instanceof TrailRecordViewHolder) {
                SportRecord timRecord = (SportRecord) data;
                ((TrailRecordViewHolder) holder).bindTrailRecord(timRecord);
                // Update pagination
                if (mArrTSIM != null) {
                    LogUtil.logInfo(TAG, "pos: %d, data: %d, count: %d", position, mArrTSIM.size(), getItemCount());
                    // Binding either of the last two positions loads the next page. Example: with
                    // 250 items, page = 248 / 100 = 2, so mnCurPage 1 rises to 2 and page 3 is
                    // requested. Repeated binds while that load runs are dropped by mLoadingLock
                    // in requestTrailPage.
                    if (position >= (getItemCount() - 2)) {
                        // Close to end of list, load more
                        if (!mbNoData) {
                            // Try load next page. Need get current page information and add 1 to get next page
                            showDefaultProgress();
                            int page = (getItemCount() - 2) / mnPageSize;
                            if (mnCurPage < page) {
                                mnCurPage = page;
                            }
                            requestTrailPage(mnCurPage + 1);
                        }
                    }

                }
            }
        }


        /**
         * Holds both the month-header views and the trail-row views from view_map_trail_item.
         * bindTrailRecord shows one layout and hides the other.
         */
        class TrailRecordViewHolder extends HeaderViewHolder {
            TextView titleText;
            TextView dateText = null;
            TextView durationText;
            TextView distanceHeaderText;
            ImageView iconImage;
            RelativeLayout headerLayout;
            RelativeLayout itemLayout;
            TextView headerDateText = null;
            TextView speedText;
            TextView distanceValueText;
            TextView countText;
            ImageView speedIcon;
            TextView unitText;

            public TrailRecordViewHolder(View itemView) {
                super(itemView);
                headerLayout = itemView.findViewById(R.id.header_layout);
                headerDateText = itemView.findViewById(R.id.header_date_text);
                distanceHeaderText = itemView.findViewById(R.id.header_dis_txt);
                countText = itemView.findViewById(R.id.distance_value);

                itemLayout = itemView.findViewById(R.id.item_layout);
                dateText = itemView.findViewById(R.id.date_text);
                titleText = itemView.findViewById(R.id.title_text);
                iconImage = itemView.findViewById(R.id.item_icon);
                distanceValueText = itemView.findViewById(R.id.distance_value_text);
                durationText = itemView.findViewById(R.id.time_value_text);
                speedText = itemView.findViewById(R.id.speed_value_text);
                speedIcon = itemView.findViewById(R.id.speed_icon);
                unitText = itemView.findViewById(R.id.unit_text);
            }

            /**
             * Binds a header or a trail row depending on isHeader. Record times are in seconds, so
             * they are multiplied by 1000 for Date.
             */
            public void bindTrailRecord(SportRecord tso) {
                if (tso.isHeader) {
                    headerLayout.setVisibility(View.VISIBLE);
                    itemLayout.setVisibility(View.GONE);
                    Date startTime = new Date(tso.startTime * 1000L);
                    // Headers show only year and month, formatted with Locale.US.
                    String startTimeStr = String.format(Locale.US, "%s", DateUtils.formatDateWith(startTime, new SimpleDateFormat("yyyy/MM", Locale.US)));
                    headerDateText.setText(startTimeStr);

                    float fSum = tso.totalDistance;
                    float fHealth = tso.totalDistance;
                    if (fSum < fHealth) {
                        fSum = fHealth;
                    }
                    String strDis;
                    // "###.000" always gives three decimals but drops a leading zero. For 500 m it
                    // gives ".500", which becomes "0.500" below and then "0.50" once the last
                    // digit is cut. 1234 m gives "1.23".
                    DecimalFormat df = new DecimalFormat("###.000");
                    String strUnit;
                    // When isMetricUnit returns true, the distance is converted with kmToMiles and
                    // given the mile label. Otherwise it stays in kilometres.
                    if (ClingCommonUtil.isMetricUnit()) {
                        strDis = df.format(DisplayUtils.kmToMiles(fSum / 1000.0));
                        strUnit = getResources().getString(R.string.mile);
                    } else {
                        strDis = df.format(fSum / 1000.0);
                        strUnit = getResources().getString(R.string.kilo_meter);
                    }
                    if (strDis.substring(0, 1).equals(".")) {
                        strDis = "0" + strDis;
                    }
                    strDis = strDis.substring(0, strDis.length() - 1);
                    distanceHeaderText.setText(strDis + strUnit);

                    // Count text
                    String strCount = String.valueOf(tso.count);
                    countText.setText(ClingCommonUtil.formatSpannableString(strCount, 7, -1));

                } else {
                    headerLayout.setVisibility(View.GONE);
                    itemLayout.setVisibility(View.VISIBLE);
                    Date startTime = new Date(tso.startTime * 1000L);
                    String startTimeStr = String.format(Locale.US, "%s", DateUtils.formatDateWith(startTime, new SimpleDateFormat("MM/dd - HH:mm", Locale.US)));
                    dateText.setText(startTimeStr);

                    // Within a Cling package build, sport types 9001–9017, 10001–10017 and
                    // 11001–11017 get a fixed prefix before the localized type name.
                    String title = getResources().getString(ClingCommonUtil.getTrailTypeNameId(tso.sportType));

                    if (ClingCommonUtil.isClingPackage()) {
                        if (tso.sportType >= 9001 && tso.sportType <= 9017) {
                            title = "TRON " + title;
                        }

                        if (tso.sportType >= 10001 && tso.sportType <= 10017) {
                            title = "TRNB " + title;
                        }

                        if (tso.sportType >= 11001 && tso.sportType <= 11017) {
                            title = "GE " + title;
                        }
                    }

                    titleText.setText(title);
                    iconImage.setImageResource(ClingCommonUtil.getIconForDeviceCode(tso.sportType));

                    String distanceValue, unitStr;

                    // Sport types measured by calories
                    if ((tso.sportType >= 4003 && tso.sportType <= 4007) ||
                            (tso.sportType >= 5003 && tso.sportType <= 5007) ||
                            (tso.sportType >= 7003 && tso.sportType <= 7007) ||
                            (tso.sportType >= 8003 && tso.sportType <= 8007) ||
                            (tso.sportType >= 9014 && tso.sportType <= 9015) ||
                            tso.sportType == 9017 ||
                            (tso.sportType >= 10014 && tso.sportType <= 10015) ||
                            tso.sportType == 10017 ||
                            (tso.sportType >= 11014 && tso.sportType <= 11015) ||
                            tso.sportType == 11017) {
                        // Use calories value instead of distance value
                        distanceValue = String.valueOf((int) tso.totalCalories);
                        unitStr = getResources().getString(R.string.calorie);
                        distanceValueText.setText(distanceValue);
                        distanceValueText.setTextColor(getResources().getColor(R.color.clingStandardGreen));
                        unitText.setText(unitStr);

                        unitText.setTextColor(getResources().getColor(R.color.clingStandardGreen));
                    } else {
                        // Same formatting as the header, then cut to five characters. For 123456
                        // m: "123.456", then "123.45", then "123.4". For 12345 m: "12.345", then
                        // "12.34".
                        DecimalFormat df = new DecimalFormat("###.000");
                        if (ClingCommonUtil.isMetricUnit()) {
                            distanceValue = df.format(DisplayUtils.kmToMiles(tso.totalDistance / 1000.0));
                            unitStr = getResources().getString(R.string.mile);
                        } else {
                            distanceValue = df.format(tso.totalDistance / 1000.0);
                            unitStr = getResources().getString(R.string.kilo_meter);
                        }
                        if (distanceValue.substring(0, 1).equals(".")) {
                            distanceValue = "0" + distanceValue;
                        }
                        distanceValue = distanceValue.substring(0, distanceValue.length() - 1);
                        if (distanceValue.length() > 5) {
                            distanceValue = distanceValue.substring(0, 5);
                        }

                        distanceValueText.setText(ClingCommonUtil.formatSpannableDigits(distanceValue, 30));
                        unitText.setText(unitStr);

                        distanceValueText.setTextColor(getResources().getColor(R.color.black));
                        unitText.setTextColor(getResources().getColor(R.color.black));
                    }
                    // Duration in seconds from the record's start and end times.
                    long lDuration = tso.endTime - tso.startTime;
                    durationText.setText(DateUtils.formatDuration(lDuration));
                    if (tso.totalDistance > 0.0) {
                        // Computed pace is seconds per kilometre: duration × 1000 / metres. For
                        // example, 1800 s over 6000 m gives 300. A negative stored pace, or one
                        // more than ten times this value, is replaced by it. The value is written
                        // back into the record.
                        long lCalculatedAvgSpeed = (long) (1000 * lDuration / tso.totalDistance);
                        if (tso.pace < 0 || tso.pace > lCalculatedAvgSpeed * 10) {
                            tso.pace = lCalculatedAvgSpeed;
                        }
                    }
                    // Pace is capped at 2400 s per km, matching the header cap in
                    // buildDisplayList.
                    if (tso.pace > 2400) {
                        tso.pace = 2400;
                    }
                    // These cycling codes show speed instead of pace. 3600 / pace gives km/h, so a
                    // pace of 120 shows 30.0. A pace of zero shows 0.
                    if (tso.sportType == 4001 || tso.sportType == 5001 || tso.sportType == 7001 || tso.sportType == 8001
                            || tso.sportType == 9006
                            || tso.sportType == 10006
                            || tso.sportType == 11006
                            || tso.sportType == 10
                    ) {
                        // Show speed information
                        speedText.setVisibility(View.VISIBLE);
                        speedIcon.setVisibility(View.VISIBLE);
                        double cycleSpeed = 0;
                        if (tso.pace > 0) { // km/h
                            cycleSpeed = 3600.0 / tso.pace;
                        }
                        speedText.setText(ClingCommonUtil.formatSpannableKm(cycleSpeed));
                        speedIcon.setImageResource(R.drawable.ic_cycling);
                    } else if ((tso.sportType >= 4003 && tso.sportType <= 4007) ||
                            (tso.sportType >= 5003 && tso.sportType <= 5007) ||
                            (tso.sportType >= 7003 && tso.sportType <= 7007) ||
                            (tso.sportType >= 8003 && tso.sportType <= 8007) ||
                            (tso.sportType >= 9014 && tso.sportType <= 9015) ||
                            tso.sportType == 9017 ||
                            (tso.sportType >= 10014 && tso.sportType <= 10015) ||
                            tso.sportType == 10017 ||
                            (tso.sportType >= 11014 && tso.sportType <= 11015) ||
                            tso.sportType == 11017) { // Calorie and duration
                        // Calorie-based types show no speed or pace line.
                        speedText.setVisibility(View.GONE);
                        speedIcon.setVisibility(View.GONE);
                    } else {
                        speedText.setVisibility(View.VISIBLE);
                        speedIcon.setVisibility(View.VISIBLE);
                        // All remaining types show pace in seconds per kilometre, formatted by
                        // formatSpannableDefault.
                        speedText.setText(ClingCommonUtil.formatSpannableDefault((long) tso.pace));
                        speedIcon.setImageResource(R.drawable.ic_running);
                    }
                }
            }
        }

    }

    /**
     * Refreshes the list header: first the ephemeris button and expiry text, then the totals for
     * count, time and distance. The header comes from the adapter, so addHeaderView must have run
     * first. Totals come from queryTotalInfo, or from the saved content map under
     * MainActivity_EXTEND_DATA when that returns null.
     */
    private void updateHeaderStats() {
        if (trailAdapter != null) {
            View header = trailAdapter.getHeaderView();
            TextView totalDisTxt = header.findViewById(R.id.total_value_txt);
            TextView totalDisUnitTxt = header.findViewById(R.id.total_unit_txt);
            TextView sportCountTxt = header.findViewById(R.id.sport_count_txt);
            TextView sportTimeTxt = header.findViewById(R.id.sport_time_txt);
            TextView ephemertisBtn = header.findViewById(R.id.text_ephemeris_info);
            ephemerisText = header.findViewById(R.id.text_ephemeris_expires);
            // Both views are hidden when ephemeris is unsupported or disabled, though the click
            // listener is still attached.
            if (!DisplayUtils.isEphemerisSupported() || !DisplayUtils.isEphemerisEnabled()) {
                ephemertisBtn.setVisibility(View.GONE);
                ephemerisText.setVisibility(View.GONE);
            }
            ephemertisBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Check when last update was performed by checking update time
                    long lUpdateTime = ClingSharedPreferenceUtil.getInstance().getStaticEphemerisUpdateTime();
                    long lCurTime = DateUtils.getNowSeconds();
                    long lDiffTime = lCurTime - lUpdateTime;
                    // A download within 7 days of the last one is refused. Otherwise BLE must be
                    // connected and no download may be running before the dialog opens.
                    if (lDiffTime < 86400 * 7) {
                        // Not update if time less than a week
                        showToast(R.string.ephemris_recently_updated);
                    } else {
                        // Check whether device is connected
                        if (communicatorService.isBleConnected()) {
                            // Show an prompt dialog
                            if (!connectedService.isEphemerisDownloadingNow()) {
                                showEphemerisDownloadDialog();
                            } else {
                                showToast(R.string.ephemris_in_downloading);
                            }
                        } else {
                            // Show toast alerting bluetooth is not connected
                            showToast(R.string.ephemeris_download_under_ble_connet);
                        }
                    }
                }
            });
            updateEphemerisExpiry();

            TrailRecordDao.TrailSportTotalInfo tstim = TrailRecordDao.queryTotalInfo();
            if (tstim == null) {
                // Check local statistics
                LogUtil.logInfo(TAG, "tstim == null");
                Map dataMap;
                // The fallback reads the "data" entry of the saved map as a UserRank and copies
                // its distance, time and count.
                dataMap = ClingSharedPreferenceUtil.getInstance().loadContentMap("MainActivity_EXTEND_DATA");
                if (dataMap != null) {
                    Map mapV = (Map) dataMap.get("data");
                    UserRank userRank = new UserRank(mapV);
                    tstim = new TrailRecordDao.TrailSportTotalInfo();
                    tstim.totalDistance = userRank.totalDistance;
                    tstim.totalTime = userRank.totalTime;
                    tstim.totalCount = userRank.totalCount;
                }
            }
            if (tstim != null) {
                LogUtil.logInfo(TAG, "tstim != null");
                sportCountTxt.setText(String.valueOf(tstim.totalCount));
                sportTimeTxt.setText(DateUtils.formatDuration(tstim.totalTime));
                String strMile = ClingCommonUtil.formatDecimal(tstim.totalDistance / 1000.0F);
                // Both conditions hold only for totals of 5 m or less, such as 0, and then ".00"
                // is appended to the formatted kilometre value.
                if ((tstim.totalDistance / 1000.0F) < 1.0 && (tstim.totalDistance % 1000.0F) <= 5) {
                    strMile = strMile + ".00";
                }
                // When isMetricUnit returns true, the distance is recomputed with toMiles and
                // labelled with the short mile string.
                if (ClingCommonUtil.isMetricUnit()) {
                    // change to miles
                    float fMile = DisplayUtils.toMiles(tstim.totalDistance / 1000.0F);
                    strMile = ClingCommonUtil.formatDecimal(fMile);
                    if (fMile < 1 && (fMile) <= 5) {
                        strMile = strMile + ".00";
                    }
                    totalDisUnitTxt.setText(R.string.mile_short);
                }
                totalDisTxt.setText(strMile);

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);

        bindRequested = true;
        // permissionCount must equal the array length, because the permission chain compares
        // permissionIndex against it to know when to stop.
        locationPermissions = PermissionUtil.getLocationPermissions();
        permissionCount = locationPermissions.length;
        /*
         * Setup navigation bar
         */
        navBar.setNavBgAlpha(1f);
        navBar.setNavTitle(R.string.str_trail_records);
        navBar.setNavLeftClickable(true);
        // Init recycler view
        initRecyclerView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1003 from requestLocationPermissions is handled. The grant results are not
        // read, so the chain continues either way.
        if (requestCode == 1003) {
            if (permissionIndex < permissionCount) {
                requestLocationPermissions();
            } else {
                openTrailDetail();
            }
        }
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_map_trail_list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        dismissProgressAsync();
        // Reloads local records on every resume and passes the upload queue to the DAO to be
        // filled with pending uploads.
        mArrTSIM = TrailRecordDao.loadAllTrailRecords(mArrTrailRecordNeedtoUpload);
        // An empty local store leaves the adapter's current rows unchanged.
        if (mArrTSIM != null && mArrTSIM.size() > 0) {
            LogUtil.logInfo(TAG, "mArrTSIM is: " + mArrTSIM.toString());
            trailAdapter.clearItems();
            trailAdapter.addItems(buildDisplayList(mArrTSIM));
        }
        updateHeaderStats();

        boolean bNeedtoUpload = false;
        if (bFirst) {
            bNeedtoUpload = uploadTrailToServer();
            LogUtil.logInfo(TAG, "bNeedtoUpload is " + bNeedtoUpload);
            // A list page is requested when nothing was sent, or when a forced refresh is set.
            // Otherwise the upload chain asks for the page once its queue is empty.
            if (!bNeedtoUpload || DisplayUtils.isForceRefresh()) {
                requestTrailPage(mnCurPage);
            }

            bFirst = false;
        }
    }
}

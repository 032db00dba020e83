/*
 * Lists the user's trail records grouped by month from the local TrailRecordDao store and fetches
 * more pages from the server. onCreate loads local records and asks for page 1 when there are
 * none, onRefresh restarts at page 1 and onLoadMore asks for the page after mCurrentPage. Each
 * trail list reply is saved locally, the whole local list is reloaded, and showTrailList rebuilds
 * the rows. groupByMonth inserts a header record before each month, and TrailRecordAdapter draws
 * headers and records from one item layout. mIsInRequest lets one page request out at a time, and
 * a tapped record goes to the detail pager through ImageCache and a Bundle.
 */
package com.tortavia.cling.map;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.BaseSectionAdapter;

import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import app.util2.ClingCommonUtil;
import app.util2.ImageCache;
import app.util2.TimeFormat;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.gps.db.TrailRecordDao;

import app.model2.SportRecord;

import app.net.ResponseListener;
import app.net.ServerRequest;

@Deprecated
public class MyTrailRecordListV2Activity extends ClingFinalBaseActivity {
    private static final String TAG = MyTrailRecordListV2Activity.class.getSimpleName();
    /**
     * List handed to loadAllTrailRecords; after a reply it is replaced by the new list given to
     * that call.
     */
    private ArrayList mArrTrailRecord = new ArrayList();
    /**
     * Server total from the last trail list reply, compared in refreshList to decide whether
     * pull-load stays on.
     */
    private int mnTrailRecordCount = 0;
    /**
     * Raw trail maps of the last reply, before they are saved as SportRecord.
     */
    private ArrayList mArrFetchTrailRecord = null;
    private int mCurrentPage = 1;
    private final int mPageSize = 50;
    private TrailRecordAdapter mAdapter = null;
    /**
     * Adapter data: refreshList puts exactly one map in it, whose "statscell" key holds the
     * grouped records.
     */
    private ArrayList mArrItemRecord = new ArrayList();
    /**
     * True while a page request is out; cleared by the trail list reply and by a network failure.
     */
    private Boolean mIsInRequest = Boolean.FALSE;
    /**
     * Records as loaded from TrailRecordDao, before groupByMonth adds headers.
     */
    private ArrayList mListRecord = new ArrayList();

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.nv_subpage_nav_bar);
    }

    @Override
    protected void initListView() {
        listView = (XListView) findViewById(R.id.trailRecordsListView);
    }

    @Override
    protected void onItemClicked(int i) {
        // The adapter index is one less than the list position, so position 0 opens nothing, and
        // header rows are ignored as well.
        if (i > 0) {
            Object object = mAdapter.getItem(i - 1);
            if (object != null && object instanceof SportRecord) {
                SportRecord record = (SportRecord) object;
                if (!record.isHeader) {
                    showDefaultProgress();
                    // The full record travels through the ImageCache singleton, while the Bundle
                    // carries only its start time and sport type.
                    ImageCache.getInstance().sportRecord = record;
                    Bundle bundle = new Bundle();
                    bundle.putLong("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_DAYTIME", record.startTime);
                    bundle.putInt("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_TRAIL_TYPE", record.sportType);
                    openActivityWithBundle(TrailRecordPagerActivity.class, bundle);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);

        listView.setLastUpdateTag(TAG);
        mListRecord = TrailRecordDao.loadAllTrailRecords(mArrTrailRecord);

        // With nothing stored locally the first page comes from the server; otherwise onResume
        // shows the stored list.
        if (responseListener != null && (mListRecord == null || mListRecord.size() <= 0)) {
            mCurrentPage = 1;
            requestTrailPage(mCurrentPage);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        dismissProgressAsync();
        // Reloaded from the store on every resume; the list is redrawn only when it holds records.
        mListRecord = TrailRecordDao.loadAllTrailRecords(mArrTrailRecord);
        if (mListRecord != null && mListRecord.size() > 0)
            showTrailList();
    }

    @Override
    protected void onLoadMore(boolean isLoading) {
        // Asks for the page after the last answered one. mCurrentPage advances only when a reply's
        // tag sets it, so a second pull before the reply asks for the same page and is turned away
        // by the request flag.
        if (networkRequester != null)
            requestTrailPage(mCurrentPage + 1);
    }

    /**
     * One request at a time: with no requester, or a request already out, it only stops the
     * progress, refresh and load-more indicators.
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
        if (networkRequester == null) return;

        // Paging restarts at 1 and pull-load is switched back on, since an empty page may have
        // switched it off.
        mCurrentPage = 1;
        requestTrailPage(mCurrentPage);
        if (listView != null)
            listView.setPullLoadEnable(true);
    }

    private ResponseListener responseListener = new ResponseListener() {
        @Override
        public boolean onResponse(final ServerRequest request, final HashMap map) {
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/trail?access_token")) {
                dismissProgressAsync();

                stopRefresh();
                stopLoadMore();

                finishListLoading();

                synchronized (mIsInRequest) {
                    LogUtil.logInfo(TAG, "map is " + map.toString());
                    final Map requestedMap = DisplayUtils.getMapFromMap(map, "data");

                    if (requestedMap != null) {
                        // Reply handling is posted to the UI thread; the flag below is cleared
                        // before this Runnable may have run.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mnTrailRecordCount = DisplayUtils.getIntFromMap(requestedMap, "totalcount");
                                LogUtil.logInfo(TAG, "mnTrailRecordCount is " + mnTrailRecordCount);

                                if (request != null && request.tag != null) {
                                    mCurrentPage = DisplayUtils.toInteger(request.tag);
                                }

                                // Nothing changes unless the server total is positive. A non-empty
                                // trail array is saved record by record, then the whole local list
                                // is reloaded into a new list and shown; an empty array means no
                                // further pages, so pull-load is turned off.
                                if (mnTrailRecordCount > 0) {
                                    mArrFetchTrailRecord = DisplayUtils.getArrayFromMap(requestedMap, "trail");
                                    if (mArrFetchTrailRecord != null && mArrFetchTrailRecord.size() > 0) {
                                        for (int i = 0; i < mArrFetchTrailRecord.size(); i++) {
                                            Map map1 = (Map) mArrFetchTrailRecord.get(i);
                                            if (map1 != null) {
                                                TrailRecordDao.saveTrailRecord(new SportRecord(map1), false);
                                            }
                                        }
                                        ArrayList listRecord = new ArrayList();
                                        if (mListRecord != null && mListRecord.size() > 0) {
                                            mListRecord.clear();
                                        }
                                        mListRecord = TrailRecordDao.loadAllTrailRecords(listRecord);
                                        mArrTrailRecord = listRecord;
                                        showTrailList();
                                    } else {
                                        if (listView != null)
                                            listView.setPullLoadEnable(false);
                                    }
                                }
                            }
                        });
                    }

                    mIsInRequest = Boolean.valueOf(false);
                }

            }
            return true;
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object error) {
            LogUtil.logInfo(TAG, "onNetworkFailed is in and the reqUrl is " + request.url);
            // Clearing the flag lets the next refresh or load-more go out after a failure.
            synchronized (mIsInRequest) {
                mIsInRequest = Boolean.valueOf(false);
            }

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

    @Override
    protected void onNetworkDisconnected() {
        super.onNetworkDisconnected();
    }

    private void showTrailList() {
        // Makes the nav bar opaque with the sport title and a clickable back button before the
        // rows are drawn.
        navBar.setNavBgAlpha(1f);
        navBar.setNavTitle(R.string.SPORT);
        navBar.setNavLeftClickable(true);

        refreshList();
    }

    private void refreshList() {
        // All grouped rows go into one map under "statscell", so after this the adapter data holds
        // a single entry.
        mArrItemRecord.clear();
        ArrayList listRecord = groupByMonth(mListRecord);

        HashMap map = new HashMap();
        if (listRecord != null) {
            map.put("statscell", listRecord);
        }
        mArrItemRecord.add(map);

        if (mArrItemRecord != null && mArrItemRecord.size() > 0) {
            // The adapter is created on first use and afterwards updated in place with the same
            // list.
            if (mAdapter == null) {
                LogUtil.logInfo(TAG, "setTrailRecordList: data list: " + mArrItemRecord);
                if (mArrItemRecord != null && mArrItemRecord.size() > 0) {
                    mAdapter = new TrailRecordAdapter(this, mArrItemRecord);
                    listView.setAdapter(mAdapter);
                }
            } else {
                mAdapter.updateData(mArrItemRecord);
            }
        }

        // Pull-load is turned off only when the server total is positive and the item list size
        // has reached it; with a total of 0 it stays on.
        boolean enable = mnTrailRecordCount > 0 && mArrItemRecord.size() >= mnTrailRecordCount ? false : true;
        listView.setPullLoadEnable(enable);
        listView.setPullLoadEnable(enable);
    }

    // Inserts a month header record with the month's totals before each month's records.
    private ArrayList groupByMonth(ArrayList listRecord){
        ArrayList arrSectionRecord = new ArrayList();

        if (listRecord != null && listRecord.size() > 0) {
            // startTime holds the end time of the current group's first record, and prevTime, once
            // a header is built, the start time of its last record; the header's totals are
            // queried over that range.
            long startTime = ((SportRecord) listRecord.get(0)).endTime;
            long prevTime = ((SportRecord) listRecord.get(0)).startTime;
            String prevTimeStr = TimeFormat.formatMonthYear(prevTime);
            String month;
            int count = 0;
            int section = 0;

            // Each record's month-year text is compared with the current group's. A header is
            // built only when the month changes or the last index is reached, so a group's header
            // is made while looking at the record after it and inserted back in front of the
            // group.
            for (int i = 0; i < listRecord.size(); i ++) {
                month = TimeFormat.formatMonthYear(((SportRecord) listRecord.get(i)).startTime);

                if (!month.equals(prevTimeStr) || i == listRecord.size() - 1) {
                    SportRecord groupRecord = new SportRecord();
                    if (i > 0) {
                        // On a month change the group ended at i-1; at the last index in the same
                        // month it ends at i itself.
                        prevTime = ((SportRecord) listRecord.get(month.equals(prevTimeStr) ? i : i - 1)).startTime;
                    }

                    groupRecord.isHeader = true;
                    groupRecord.startTime = prevTime;
                    TrailRecordDao.TrailSportTotalInfo total = TrailRecordDao.queryTotalInfoBetween(prevTime, startTime);
                    groupRecord.totalDistance = total.totalDistance;
                    groupRecord.pace = total.avgPace;

                    // Output so far holds i records plus section headers, and the group holds
                    // count+1 of them because its first record did not raise count, so this is the
                    // index of that first record. Months M1,M2,M2,M3 at i=3 give 3+1-1-1=2, just
                    // before the first M2 record; the first group always gives -1 and goes to
                    // index 0.
                    int pos = i + section - count - 1;
                    if (pos > 0) {
                        arrSectionRecord.add(pos, groupRecord);
                    }else{
                        arrSectionRecord.add(0, groupRecord);
                    }

                    // A last record that starts a new month is a group of one, so its header is
                    // appended now, ahead of the record added below.
                    if (!month.equals(prevTimeStr) && i == listRecord.size() - 1) {
                        groupRecord = new SportRecord();
                        prevTime = ((SportRecord) listRecord.get(i)).startTime;
                        startTime = ((SportRecord) listRecord.get(i)).endTime;

                        groupRecord.isHeader = true;
                        groupRecord.startTime = prevTime;
                        total = TrailRecordDao.queryTotalInfoBetween(prevTime, startTime);
                        groupRecord.totalDistance = total.totalDistance;
                        groupRecord.pace = total.avgPace;

                        arrSectionRecord.add(groupRecord);
                    }

                    // Record i opens the new group: its end time and month are taken, count
                    // restarts and section grows by one per closed group.
                    startTime = ((SportRecord) listRecord.get(i)).endTime;
                    prevTimeStr = month;
                    count = 0;
                    section ++;
                } else {
                    ((SportRecord) listRecord.get(i)).isHeader = false;
                    count ++;
                }
                arrSectionRecord.add(((SportRecord) listRecord.get(i)));
            }
        }

        return arrSectionRecord;
    }

    public class TrailRecordAdapter extends BaseSectionAdapter {

        public TrailRecordAdapter(Context context, List data) {
            super(context, data);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each row is inflated once and keeps its ViewHolder in the view tag; header rows are
            // disabled so they do not respond to taps.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.trail_record_item, null);
                convertView.setTag(new ViewHolder(convertView));
            }
            Object sectionCell = getItem(position);
            if (sectionCell != null) {
                SportRecord record = (SportRecord) sectionCell;
                ((ViewHolder) convertView.getTag()).bindData(record);
                convertView.setEnabled(!record.isHeader);
            }

            return convertView;
        }

        public class ViewHolder {
            public RelativeLayout headerLayout;
            public TextView monthLabel = null;
            public TextView headerDistance;
            public TextView headerPace;
            public RelativeLayout itemLayout;
            public TextView dateLabel = null;
            public TextView durationLabel;
            public TextView distanceLabel;
            public TextView paceLabel;
            public TextView typeLabel;

            public ImageView typeIcon;

            /**
             * startTime is in seconds, hence the factor 1000 for Date. Headers show the month as
             * yyyy/MM with the group's distance and pace; items show date and time, sport name and
             * icon, distance, duration and pace.
             */
            public void bindData(SportRecord record) {
                if (record.isHeader) {
                    headerLayout.setVisibility(View.VISIBLE);
                    itemLayout.setVisibility(View.GONE);
                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM",Locale.US);
                    String weekDay = String.format(Locale.US, "%s", DateUtils.formatDateWith(new Date(record.startTime * 1000), format));
                    monthLabel.setText(weekDay);
                    float total = record.totalDistance < record.totalDistance ? record.totalDistance : record.totalDistance;
                    headerDistance.setText(ClingCommonUtil.formatSpannableDistance(total, -1));
                    headerPace.setText(ClingCommonUtil.formatSpannableWithUnit((long) record.pace, -1, ClingCommonUtil.isMetricUnit()));
                }else{
                    headerLayout.setVisibility(View.GONE);
                    itemLayout.setVisibility(View.VISIBLE);
                    SimpleDateFormat format = new SimpleDateFormat("MM/dd - HH:mm",Locale.US);
                    String weekDay = String.format(Locale.US,"%s",DateUtils.formatDateWith(new Date(record.startTime*1000),format));
                    dateLabel.setText(weekDay);
                    // The sport type selects both the name string and the icon.
                    String category = MyTrailRecordListV2Activity.this.getResources().getString(ClingCommonUtil.getTrailTypeNameId(record.sportType));
                    typeLabel.setText(category);
                    typeIcon.setImageResource(ClingCommonUtil.getIconForDeviceCode(record.sportType));
                    CharSequence distance = ClingCommonUtil.formatDistanceSpannableWithSuffix(record.totalDistance, context.getResources().getColor(R.color.cling_blue_color), 18, null);
                    distanceLabel.setText(distance);
                    // Duration is end time minus start time, in the same seconds as startTime.
                    durationLabel.setText(DateUtils.formatDuration(record.endTime - record.startTime));

                    // Duration in seconds times 1000, divided by distance; 1800 s over a distance
                    // of 5000 gives 360. With a positive distance, a pace below zero or above ten
                    // times that (3600 here) is overwritten in the record itself. A distance of 0 makes the float division
                    // infinite, which becomes Long.MAX_VALUE after the cast, or NaN (cast to 0)
                    // when the duration is also zero.
                    long average = (long) ((record.endTime - record.startTime) * 1000L/record.totalDistance);
                    if (record.totalDistance > 0 && (record.pace < 0 || record.pace > average * 10)) {
                        record.pace = average;
                    }
                    paceLabel.setText(ClingCommonUtil.formatSpannableDefault((long) record.pace));
                }
            }


            public ViewHolder(View convertView) {
                headerLayout = (RelativeLayout) convertView.findViewById(R.id.header_layout);
                monthLabel = (TextView) convertView.findViewById(R.id.month_label);
                headerDistance = (TextView) convertView.findViewById(R.id.header_distance);
                // The header_duration view holds the header's pace.
                headerPace = (TextView) convertView.findViewById(R.id.header_duration);
                itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_layout);
                dateLabel = (TextView) convertView.findViewById(R.id.date_label);
                typeLabel = (TextView) convertView.findViewById(R.id.type_label);
                typeIcon = (ImageView) convertView.findViewById(R.id.type_icon);
                distanceLabel = (TextView) convertView.findViewById(R.id.distance_label);
                durationLabel = (TextView) convertView.findViewById(R.id.duration_label);
                paceLabel = (TextView) convertView.findViewById(R.id.pace_label);
            }
        }
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_map_trail_record_main);
    }
}

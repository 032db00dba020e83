/*
 * Shows the user's sport trail records as a list grouped under header rows, with filter tabs, a
 * month picker and summary figures at the top. On each resume it reloads records from
 * TrailRecordDao, drops duplicates and 9000-type entries, and builds displayItems: header rows
 * followed by their records. Server pages come back through trailRequestCallback, are saved into
 * the DAO, and the list is rebuilt from the DAO. Filters and group folding never remove rows; they
 * flip isVisible, and the view holder gives hidden rows zero size. The first resume also works
 * through pendingUploadList one entry at a time: GPS upload, then trail detail, then the addtrail
 * response, which moves on to the next entry.
 */
package com.tortavia.cling.map;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.HeaderRecyclerAdapter;
import app.util2.ClingCommonUtil;
import app.util2.ImageCache;
import app.util2.TimeFormat;
import cling.db.DatabaseHelper;
import app.model2.SportRecord;
import app.model2.TrackRecord;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.gps.db.TrailRecordDao;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.MainCloudHealthActivity;
import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.YearMonthPicker;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * State is shared across callbacks that run on the network thread and the UI thread; trailRecords,
 * displayItems, currentPage and loadingFlag are read and replaced by both.
 */
public class MyTrailRecordListCloudActivity extends ClingFinalBaseActivity {

    /**
     * onCreate enables logging for this tag, so the LogUtil calls below use it.
     */
    private static final String TAG = "MyTrailRecordListCloudActivity";

    // Header views
    private TextView joinDaysView;
    /**
     * Filled by showHomeStats from the cached home page map; the join days value goes into
     * joinDaysView.
     */
    private TextView sportCountView;
    private TextView caloriesView;
    private TextView pointsView;

    /**
     * All five tabs share filterClickListener, which tells them apart by view id.
     */
    private RelativeLayout filterAllTab;
    private RelativeLayout filterRunTab;
    private RelativeLayout filterCyclingTab;
    private RelativeLayout filterSwimTab;
    private RelativeLayout filterOtherTab;

    /**
     * resetFilterTabs gives every label the unselected colour; applyFilter then recolours only the
     * active one.
     */
    private TextView allTabLabel;
    private TextView runTabLabel;
    private TextView cyclingTabLabel;
    private TextView swimTabLabel;
    private TextView otherTabLabel;

    /**
     * Only the indicator of the active filter is VISIBLE; the rest are GONE.
     */
    private View allTabIndicator;
    private View runTabIndicator;
    private View cyclingTabIndicator;
    private View swimTabIndicator;
    private View otherTabIndicator;

    private RelativeLayout monthPickerButton;
    private TextView confirmButton;
    private TextView resetButton;
    private TextView cancelButton;
    /**
     * Full-screen layer holding the picker and its buttons; it consumes its own clicks and is
     * hidden by close, cancel, confirm and reset.
     */
    private RelativeLayout monthPickerOverlay;
    private ImageView overlayCloseButton;
    private ScrollView monthPickerContainer;
    private RelativeLayout heatReportButton;

    // Filter
    private int currentFilter = 0; // 0=all, 1=run, 2=cycling, 3=swim, 4=other

    /**
     * Queue of long[] entries: [0] is a GPS id, where 0 means the GPS points are not uploaded yet,
     * and [1] is the record's start time. uploadPendingTrails always works on index 0, and the
     * addtrail response removes that entry.
     */
    private ArrayList pendingUploadList = new ArrayList();
    /**
     * Server-reported "totalcount"; load-more stops once trailRecords holds this many records.
     */
    private int totalTrailCount = 0;
    private int joinDays;
    /**
     * Start time of the GPS upload in flight; the gps/set response uses this value, not the
     * server's starttime, to find the local record.
     */
    private long gpsStartTime;
    /**
     * The picker writes the pending pair; confirm copies it to the confirmed pair only after the
     * range checks pass. Month mode always reads the confirmed pair.
     */
    private int confirmedMonth;
    private int pendingMonth;
    private int confirmedYear;
    private int pendingYear;
    /**
     * True for paged all-records mode. False once a month is confirmed, so loads and load-more use
     * the confirmed month's range.
     */
    private boolean showAllMonths = true;
    /**
     * One-based. It is overwritten from request.tag on every trail response.
     */
    private int currentPage = 1;
    /**
     * Page size sent with every list request; bindItem also divides the item count by it to work
     * out the last page loaded.
     */
    private final int PAGE_SIZE = 100;
    /**
     * Only the first onResume starts the upload queue or the initial page request; later resumes
     * only reload local data.
     */
    private boolean needsUploadCheck = true;
    private RecyclerView recyclerView;
    private TrailRecordAdapter adapter;

    /**
     * Rows come from the shared displayItems list; header rows and record rows use the same view
     * type and layout.
     */
    public class TrailRecordAdapter extends HeaderRecyclerAdapter {

        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            // One layout holds both the header block and the content block; bindItem shows one of
            // them.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(2131493518, parent, false);
            return new TrailRecordViewHolder(itemView);
        }

        @Override
        public void bindItem(RecyclerView.ViewHolder holder, int position, Object data) {
            if (holder instanceof TrailRecordViewHolder) {
                SportRecord trail = (SportRecord) data;
                TrailRecordViewHolder tsimHolder = (TrailRecordViewHolder) holder;
                tsimHolder.bindItem(trail);

                LogUtil.logInfo(TAG, "mnTrailRecordCount: %d", totalTrailCount);

                if (trailRecords != null) {
                    LogUtil.logInfo(TAG, "pos: %d, data: %d, count: %d", position, trailRecords.size(), getItemCount());

                    // Fires only on the last position, while fewer records are loaded than the
                    // server total, and while the last response still returned trails.
                    if (position >= getItemCount() - 1 && trailRecords.size() < totalTrailCount && !noMoreData) {
                        showDefaultProgress();
                        // The item count includes the header rows from buildDisplayItems. Example:
                        // 201 items gives (200)/100 = 2; if currentPage is 1 it becomes 2, and
                        // page 3 is requested.
                        int calcPage = (getItemCount() - 1) / PAGE_SIZE;
                        if (currentPage < calcPage) {
                            currentPage = calcPage;
                        }
                        if (showAllMonths) {
                            requestTrailPage(currentPage + 1);
                        } else {
                            // End of range is one less than the next month's start, so the range
                            // covers the whole confirmed month.
                            long nBeginTime = TimeFormat.getMonthStartTime(confirmedYear, confirmedMonth);
                            long nEndTime = TimeFormat.getMonthStartTime(confirmedYear, confirmedMonth + 1) - 1;
                            // In month mode the next page goes straight to requestTrailListByRange
                            // without checking or setting loadingFlag, unlike requestTrailPage.
                            networkRequester.requestTrailListByRange(
                                DeviceState.getInstance().getUserId(),
                                currentPage + 1,
                                nBeginTime, nEndTime, PAGE_SIZE,
                                trailRequestCallback);
                        }
                    }
                }
            }
        }

        /**
         * Holds the views of both blocks so one holder can bind either a header record or a
         * content record.
         */
        class TrailRecordViewHolder extends HeaderRecyclerAdapter.HeaderViewHolder {
            // Header elements
            RelativeLayout headerContainer;
            RelativeLayout headerClickArea;
            TextView headerDateText;
            ImageView headerIcon;
            TextView headerDistanceText;
            TextView headerCaloriesText;
            TextView headerSummaryText;

            // Content elements
            RelativeLayout contentContainer;
            TextView dateText;
            TextView typeNameText;
            ImageView typeIconView;
            TextView distanceText;
            TextView durationText;
            TextView caloriesText;
            TextView coinsText;

            public TrailRecordViewHolder(final View rowView) {
                super(rowView);

                headerContainer = (RelativeLayout) rowView.findViewById(R.id.RlayHeader);
                headerClickArea = (RelativeLayout) rowView.findViewById(R.id.RlayHeaderClick);
                headerDateText = (TextView) rowView.findViewById(R.id.TvTrDate);
                headerIcon = (ImageView) rowView.findViewById(R.id.ImgVHeaderToggle);
                headerDistanceText = (TextView) rowView.findViewById(R.id.TvTrDistTitle);
                headerCaloriesText = (TextView) rowView.findViewById(R.id.TvTrKcalTitle);
                headerSummaryText = (TextView) rowView.findViewById(R.id.TvTrAct);

                contentContainer = (RelativeLayout) rowView.findViewById(R.id.RlayContent);
                dateText = (TextView) rowView.findViewById(R.id.TvTrTimeDate);
                typeNameText = (TextView) rowView.findViewById(R.id.TvTrActTypeName);
                typeIconView = (ImageView) rowView.findViewById(R.id.TvTrActTypeIcon);
                distanceText = (TextView) rowView.findViewById(R.id.TvTrDist);
                durationText = (TextView) rowView.findViewById(R.id.TvTrDura);
                caloriesText = (TextView) rowView.findViewById(R.id.TvTrKcal);
                coinsText = (TextView) rowView.findViewById(R.id.TvTrPoint);
            }

            /**
             * Views are recycled, so each branch sets both containers' visibility and the item
             * layout params again for the record at hand.
             */
            public void bindItem(final SportRecord record) {
                LogUtil.logInfo(TAG, "zouqi tsim is " + record.toString());
                RecyclerView.LayoutParams itemParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();

                if (record.isHeader) {
                    // Group header row
                    itemParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    itemParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    itemView.setLayoutParams(itemParams);

                    LogUtil.logInfo(TAG, "headerunit is in " + record.toString());
                    headerContainer.setVisibility(View.VISIBLE);
                    contentContainer.setVisibility(View.GONE);

                    // foldState 0 and 1 select the two toggle icons; the header click listener
                    // flips it.
                    if (record.foldState == 0) {
                        headerIcon.setImageDrawable(getResources().getDrawable(2131232187));
                    } else {
                        headerIcon.setImageDrawable(getResources().getDrawable(2131232346));
                    }

                    LogUtil.logInfo(TAG, "RlayHeader visible is " + headerContainer.getVisibility());
                    LogUtil.logInfo(TAG, "RlayHeader w:%d h:%d ", headerContainer.getLayoutParams().width, headerContainer.getLayoutParams().height);
                    LogUtil.logInfo(TAG, "itemView height:" + itemView.getLayoutParams().height + ",itemView width:" + itemView.getLayoutParams().width);

                    String displayDate;
                    // For the current month a fixed string resource replaces the formatted date;
                    // months are compared by their month start.
                    String displayTime = TimeFormat.formatHeaderDate(record.startTime);
                    long thisMonth = DateUtils.getMonthStart(DateUtils.getTodayTime());
                    long recordMonth = DateUtils.getMonthStart(record.startTime);
                    if (thisMonth == recordMonth) {
                        displayDate = getResources().getString(2131824011);
                    } else {
                        displayDate = displayTime;
                    }
                    headerDateText.setText(displayDate);

                    // Toggles the rows of this header's group
                    headerClickArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            long headerMonth = DateUtils.getMonthStart(record.startTime);
                            for (int i = 0; i < displayItems.size(); i++) {
                                SportRecord item = (SportRecord) displayItems.get(i);
                                long itemTime = item.startTime;
                                if (!item.isHeader && DateUtils.getMonthStart(itemTime) == headerMonth && matchesFilter(item)) {
                                    // XOR with true flips visibility. Rows that fail the current
                                    // filter are skipped, so they stay hidden while the group is
                                    // expanded.
                                    item.isVisible = item.isVisible ^ true;
                                } else if (item.isHeader && (DateUtils.getMonthStart(itemTime)) == headerMonth) {
                                    if (item.foldState == 0) {
                                        item.foldState = 1;
                                    } else {
                                        item.foldState = 0;
                                    }
                                }
                            }
                            LogUtil.logInfo(TAG, "click mArrViewData.size() is " + displayItems.size());
                            // The whole list is handed to the adapter again so the new zero or
                            // full sizes get bound.
                            adapter.clearItems();
                            adapter.addItems(displayItems);
                        }
                    });

                    // Update header summary
                    String subtitle = TimeFormat.formatHeaderSubtitle(record.startTime);
                    headerDistanceText.setText(subtitle);
                    // Header calories are cut to an int; count and points come from
                    // summarizeDayRange by way of buildDisplayItems.
                    headerCaloriesText.setText(String.valueOf((int) record.totalCalories));
                    String actInfo = String.format("运动%d次，获得%d卡币", record.count, record.points);
                    headerSummaryText.setText(actInfo);

                } else {
                    // Content row
                    headerContainer.setVisibility(View.GONE);
                    contentContainer.setVisibility(View.VISIBLE);

                    // Visible rows get a fixed 90dp height. Hidden rows get 0x0 below, which is
                    // how filtering and folding hide rows that stay in the adapter.
                    if (record.isVisible) {
                        itemParams.height = DisplayUtils.dpToPx(90.0F);
                        itemParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

                        String dateStr = TimeFormat.formatRecordDate(record.startTime);
                        String durationStr;
                        String distStr;
                        // startTime is in seconds (it is multiplied by 1000 for Date). Today's
                        // records show the today label, the HH:mm time and a suffix; older ones
                        // show formatRecordDate.
                        if (DateUtils.getTodayTime() == DateUtils.getDayTime(record.startTime)) {
                            String todayLabel = getResources().getString(2131824111);
                            String timeStr = DateUtils.formatDate(new Date(record.startTime * 1000), new SimpleDateFormat("HH:mm", Locale.US));
                            String hourStr = TimeFormat.formatRecordSuffix(record.startTime);
                            durationStr = todayLabel + "  " + timeStr + "  " + hourStr;
                        } else {
                            durationStr = dateStr;
                        }
                        dateText.setText(durationStr);

                        // Decimal places fall as distance grows: more than 10,000,000 uses "%.0f",
                        // more than 10,000 uses "%.1f", else "%.2f". For example 15400 takes
                        // "%.1f" before the value is divided by 1000.
                        String pattern = "%.2f";
                        if (record.totalDistance > 10000 * 1000) {
                            pattern = "%.0f";
                        } else if (record.totalDistance > 10000) {
                            pattern = "%.1f";
                        }
                        String kmStr = String.format(Locale.US, pattern, ((record.totalDistance) / 1000));
                        kmStr = kmStr + " " + getResources().getString(2131824161);

                        int type = record.sportType;
                        // INVISIBLE, not GONE, so the row layout keeps the distance slot for these
                        // types.
                        if (type == 9014 || type == 9015 || type == 9017 || type == 0) {
                            distanceText.setVisibility(View.INVISIBLE);
                        } else {
                            distanceText.setVisibility(View.VISIBLE);
                            distanceText.setText(kmStr);
                        }

                        // Duration is endTime minus startTime, in the same unit as the timestamps,
                        // and is formatted by TimeFormat.
                        long duration = record.endTime - record.startTime;
                        durationStr = TimeFormat.formatDuration(duration);
                        durationText.setText(durationStr);

                        // Sport name and icon resources both come from ClingCommonUtil, keyed by
                        // sportType.
                        distStr = getResources().getString(ClingCommonUtil.getSportNameRes(record.sportType));
                        typeNameText.setText(distStr);

                        Drawable drDefaultIcon = getResources().getDrawable(ClingCommonUtil.getSportIconRes(record.sportType));
                        typeIconView.setImageDrawable(drDefaultIcon);

                        distStr = record.totalCalories + " " + getResources().getString(2131824141);
                        caloriesText.setText(distStr);

                        distStr = record.points + " " + getResources().getString(2131824146);
                        coinsText.setText(distStr);
                    } else {
                        // A zero-size row takes no space but keeps its adapter position, so later
                        // toggles can show it again without rebuilding displayItems.
                        itemParams.height = 0;
                        itemParams.width = 0;
                    }

                    // Set for both the visible and hidden cases, because a recycled view may still
                    // carry the other size.
                    itemView.setLayoutParams(itemParams);
                }
            }
        }
    }

    /**
     * Starts the upload for the head of pendingUploadList and returns true whenever the queue is
     * not empty, even if no request was sent because the record could not be loaded. Each response
     * step in trailRequestCallback moves the chain on.
     */
    private boolean uploadPendingTrails() {
        String tag = TAG;
        LogUtil.logInfo(tag, "mArrTrailRecordNeedtoUpload.size() is " + pendingUploadList.size());
        boolean bNeedtoUpload = false;

        if (pendingUploadList.size() > 0) {
            bNeedtoUpload = true;
            long[] trailUploadTIM = (long[]) pendingUploadList.get(0);
            LogUtil.logInfo(tag, "position 01 nGPSUploadIndex:%d, starttime:%d", trailUploadTIM[0], trailUploadTIM[1]);

            // A GPS id of 0 means the points go first; the gps/set response then uploads the
            // detail with the new id.
            if (trailUploadTIM[0] == 0) {
                long nStartTime = trailUploadTIM[1];
                LogUtil.logInfo(tag, "lStarttime is " + nStartTime);
                // Points are looked up by the record's start time; the end time sent is the
                // timeStamp of the last point in the list.
                ArrayList arrGpsDataUpload = DatabaseHelper.getInstance().getGpsPoints(nStartTime);
                LogUtil.logInfo(tag, "arrGpsDataUpload.size() is " + arrGpsDataUpload.size());

                if (arrGpsDataUpload.size() > 0) {
                    gpsStartTime = nStartTime;
                    long nEndtime = ((TrackRecord) arrGpsDataUpload.get(arrGpsDataUpload.size() - 1)).timeStamp;
                    int userid = DeviceState.getInstance().getUserId();
                    networkRequester.uploadGpsInfo(userid, nStartTime, nEndtime, arrGpsDataUpload, trailRequestCallback);
                } else {
                    // With no points stored, the record is marked as having no GPS data and its
                    // detail is uploaded straight away, without a gps/set step.
                    TrailRecordDao.markNoGpsData(trailUploadTIM[1]);
                    SportRecord srUploadTsim = TrailRecordDao.loadTrailRecord(trailUploadTIM[1], (int) trailUploadTIM[0]);
                    if (srUploadTsim != null) {
                        LogUtil.logInfo(tag, "position 03 " + srUploadTsim.toString());
                        networkRequester.uploadTrailDetail(srUploadTsim, trailRequestCallback);
                    }
                }
            } else {
                // A non-zero GPS id means the points are already on the server, so only the detail
                // is sent.
                SportRecord srUploadTsim = TrailRecordDao.loadTrailRecord(trailUploadTIM[1], (int) trailUploadTIM[0]);
                if (srUploadTsim != null) {
                    LogUtil.logInfo(tag, "position 00 " + srUploadTsim.toString());
                    networkRequester.uploadTrailDetail(srUploadTsim, trailRequestCallback);
                }
            }
        }

        return bNeedtoUpload;
    }

    /**
     * Clears all tab highlights; applyFilter relies on this so that only one tab ends up selected.
     */
    private void resetFilterTabs() {
        allTabLabel.setTextColor(getResources().getColor(2131099733));
        runTabLabel.setTextColor(getResources().getColor(2131099733));
        cyclingTabLabel.setTextColor(getResources().getColor(2131099733));
        swimTabLabel.setTextColor(getResources().getColor(2131099733));
        otherTabLabel.setTextColor(getResources().getColor(2131099733));

        allTabIndicator.setVisibility(View.GONE);
        runTabIndicator.setVisibility(View.GONE);
        cyclingTabIndicator.setVisibility(View.GONE);
        swimTabIndicator.setVisibility(View.GONE);
        otherTabIndicator.setVisibility(View.GONE);
    }

    /**
     * Reuses an existing adapter so displayItems bound earlier survive re-running this.
     */
    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.RecViewTrList);
        LinearLayoutManager slm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(slm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        if (adapter == null) {
            adapter = new TrailRecordAdapter();
        }
        recyclerView.setAdapter(adapter);

        adapter.setItemClickListener(new HeaderRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, Object itemData) {
                if (itemData != null) {
                    if (itemData instanceof SportRecord) {
                        SportRecord trail = (SportRecord) itemData;
                        LogUtil.logInfo(TAG, "the tsim clicked is " + trail.toString());

                        // Only content rows open the detail screen, and 9000-type records are
                        // skipped. The record goes through the ImageCache singleton, and its
                        // start, end and type go in the bundle.
                        if (!trail.isHeader && trail.sportType != 9000) {
                            ImageCache.getInstance().sportRecord = trail;
                            Bundle argBundle = new Bundle();
                            argBundle.putLong("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_DAYTIME", trail.startTime);
                            argBundle.putLong("com.tortavia.cling.util.ClingConst.STRING_BUNDLE_MAP_DETAIL_ENDTIME", trail.endTime);
                            argBundle.putInt("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_TRAIL_TYPE", trail.sportType);
                            openActivityWithBundle(TrailRecordPagerActivity.class, argBundle);
                        }
                    }
                }
            }
        });
    }

    /**
     * Must match the type lists in the select*Types methods: onResponse and the header click use
     * this, while tab clicks use those. Codes in no list show only under the all tab.
     */
    private boolean matchesFilter(SportRecord record) {
        switch (currentFilter) {
            case 0: // all
                return true;
            case 1: { // run
                int type = record.sportType;
                return type == 9001 || type == 9004 || type == 9005 || type == 9013 || type == 3;
            }
            case 2: { // cycling
                int type = record.sportType;
                return type == 9006 || type == 9007 || type == 10;
            }
            case 3: { // swim
                return record.sportType == 9016;
            }
            case 4: { // other
                int type = record.sportType;
                return type == 9000 || type == 9002 || type == 9003 || type == 9008
                    || type == 9009 || type == 9010 || type == 9011 || type == 9012
                    || type == 9014 || type == 9015 || type == 9017 || type == 0
                    || type == 2;
            }
            default:
                return false;
        }
    }

    /**
     * Flat record list reloaded from the DAO on each resume and each trail response; it is
     * replaced, not merged.
     */
    private ArrayList trailRecords = new ArrayList();
    /**
     * Header rows plus records. The record objects are the same instances as in trailRecords, so
     * setting isVisible here marks those too.
     */
    private ArrayList displayItems = new ArrayList();
    /**
     * Set when the server gives a positive totalcount but an empty trail page; it stops bindItem
     * from asking for more.
     */
    private boolean noMoreData = false;

    private void initListeners() {
        // Header figures are filled from the cached home page info when it exists; otherwise they
        // keep their layout defaults.
        Map homeMaps = getCachedMapWithExpiry(MainCloudHealthActivity.TAG_HomePageInfo, -1L);
        if (homeMaps != null) {
            showHomeStats(homeMaps);
        }

        filterAllTab.setOnClickListener(filterClickListener);
        filterRunTab.setOnClickListener(filterClickListener);
        filterCyclingTab.setOnClickListener(filterClickListener);
        filterSwimTab.setOnClickListener(filterClickListener);
        filterOtherTab.setOnClickListener(filterClickListener);

        monthPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthPickerOverlay.setVisibility(View.VISIBLE);
            }
        });

        // The picker's years run from the year of syncTime, read here as milliseconds, to the
        // current year; getTodayTime is in seconds, hence the multiplication by 1000.
        int beginyear;
        int endyear;
        Calendar cl = Calendar.getInstance();
        cl.setTime(new Date(DeviceState.getInstance().getSharedHelper().syncTime));
        beginyear = cl.get(Calendar.YEAR);
        cl.setTime(new Date(DateUtils.getTodayTime() * 1000L));
        endyear = cl.get(Calendar.YEAR);
        LogUtil.logInfo(TAG, String.format("beginyear:%d, endyear:%d", beginyear, endyear));

        final YearMonthPicker picker = new YearMonthPicker(this, null, beginyear, endyear);
        // A selection only stages pendingYear and pendingMonth; nothing loads until confirm.
        picker.setOnYearMonthSelectedListener(new YearMonthPicker.OnYearMonthSelectedListener() {
            @Override
            public void onYearMonthSelected(int year, int month) {
                picker.setSelectedYearMonth(year, month);
                pendingMonth = month;
                pendingYear = year;
            }
        });
        monthPickerContainer.addView(picker);

        overlayCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthPickerOverlay.setVisibility(View.GONE);
            }
        });

        // Consumes clicks so they do not reach the views below the overlay
        monthPickerOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthPickerOverlay.setVisibility(View.GONE);
            }
        });

        // Accepts a month from the sign-up month up to the current month. Anything earlier or
        // later only shows a toast and leaves the current mode as it is.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthPickerOverlay.setVisibility(View.GONE);
                long onboardTime = DeviceState.getInstance().getSharedHelper().syncTime;
                // syncTime is converted to seconds so it compares with getMonthStartTime values.
                onboardTime /= 1000;
                LogUtil.logInfo(TAG, "signup month is " + DateUtils.formatMonth(onboardTime));

                long monthbegin = TimeFormat.getMonthStartTime(pendingYear, pendingMonth);
                LogUtil.logInfo(TAG, "monthbegin is " + monthbegin);

                long monthend = TimeFormat.getMonthStartTime(pendingYear, pendingMonth + 1) - 1;

                // Example: with sign-up in March, choosing February of that year gives a month
                // start before March's, so the first toast is shown.
                if (monthbegin < DateUtils.getMonthStart(onboardTime)) {
                    showToast("您选择月份在您的注册月份之前，请选择正确的时间");
                } else {
                    if (monthbegin <= DateUtils.getMonthStart(DateUtils.getCurrentTime())) {
                        LogUtil.logInfo(TAG, "monthendtime is " + monthend);
                        confirmedMonth = pendingMonth;
                        confirmedYear = pendingYear;
                        // The mode switches to the confirmed month even if the request below is
                        // dropped because another request is loading; the next onResume then
                        // reloads that month locally.
                        showAllMonths = false;

                        synchronized (loadingFlag) {
                            if (networkRequester != null && loadingFlag.booleanValue() == false) {
                                loadingFlag = true;
                                // A new month starts from page 1; later pages come from bindItem.
                                currentPage = 1;
                                int userid = DeviceState.getInstance().getUserId();
                                networkRequester.requestTrailListByRange(userid, currentPage, monthbegin, monthend, PAGE_SIZE, trailRequestCallback);
                            }
                        }
                    } else {
                        showToast("您选择月份还未到来，请选择正确的时间");
                    }
                }
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthPickerOverlay.setVisibility(View.GONE);
                // Returns to paged all-records mode from page 1; the request goes through
                // requestTrailPage, so it is dropped if another load is in progress.
                showAllMonths = true;
                currentPage = 1;
                requestTrailPage(currentPage);
            }
        });

        heatReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyTrailRecordListCloudActivity.this, HeatTrailReportActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Can be called from any thread; the views are updated inside runOnUiThread.
     */
    private void showHomeStats(final Map homeMap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                joinDays = DisplayUtils.getInt(homeMap, "join_days");
                int sportCount = DisplayUtils.getInt(homeMap, "sport_count");
                int caloriesTotal = DisplayUtils.getInt(homeMap, "calories_total");
                int pointsTotal = DisplayUtils.getInt(homeMap, "points_total");
                DisplayUtils.getLong(homeMap, "synctime").longValue();
                joinDaysView.setText(String.valueOf(joinDays));
                sportCountView.setText(String.valueOf(sportCount));

                // Values from 10000 on are shown in units of ten thousand
                String caloriesStr = String.valueOf(caloriesTotal);
                if (caloriesTotal >= 10000) {
                    caloriesStr = String.format("%.2fw", caloriesTotal / 10000.0);
                }
                caloriesView.setText(caloriesStr);

                String pointsStr = String.valueOf(pointsTotal);
                if (pointsTotal >= 10000) {
                    pointsStr = String.format("%.2fw", pointsTotal / 10000.0);
                }
                pointsView.setText(pointsStr);
            }
        });
    }

    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An id not listed leaves currentFilter unchanged, but applyFilter still runs and
            // applies the current tab again.
            switch (v.getId()) {
                case R.id.FilterAll:
                    currentFilter = 0;
                    break;
                case R.id.FilterRun:
                    currentFilter = 1;
                    break;
                case R.id.FilterCycling:
                    currentFilter = 2;
                    break;
                case R.id.FilterSwim:
                    currentFilter = 3;
                    break;
                case R.id.FilterOther:
                    currentFilter = 4;
                    break;
            }
            applyFilter();
        }
    };

    /**
     * Updates tab styling and row visibility in one pass; only the selected tab gets the highlight
     * colour and indicator.
     */
    private void applyFilter() {
        resetFilterTabs();
        switch (currentFilter) {
            case 1: // run
                runTabLabel.setTextColor(getResources().getColor(2131099738));
                runTabIndicator.setVisibility(View.VISIBLE);
                selectRunTypes();
                break;
            case 2: // cycling
                cyclingTabLabel.setTextColor(getResources().getColor(2131099738));
                cyclingTabIndicator.setVisibility(View.VISIBLE);
                selectCyclingTypes();
                break;
            case 3: // swim
                swimTabLabel.setTextColor(getResources().getColor(2131099738));
                swimTabIndicator.setVisibility(View.VISIBLE);
                selectSwimTypes();
                break;
            case 4: // other
                otherTabLabel.setTextColor(getResources().getColor(2131099738));
                otherTabIndicator.setVisibility(View.VISIBLE);
                selectOtherSportTypes();
                break;
            default: // all
                allTabLabel.setTextColor(getResources().getColor(2131099738));
                allTabIndicator.setVisibility(View.VISIBLE);
                selectAllTypes();
                break;
        }
    }

    /**
     * Shows every row again without looking at header foldState, so groups folded earlier open up
     * while their header icon stays as it was.
     */
    private void selectAllTypes() {
        LogUtil.logInfo(TAG, "setSelectSportTypeAllList() is in");
        if (displayItems != null && displayItems.size() > 0) {
            for (int i = 0; i < displayItems.size(); i++) {
                ((SportRecord) displayItems.get(i)).isVisible = true;
            }
            adapter.clearItems();
            adapter.addItems(displayItems);
        }
    }

    /**
     * Header rows are always made visible; each record row is visible only if its type is in the
     * list. Nothing happens when displayItems is empty.
     */
    private void selectRunTypes() {
        LogUtil.logInfo(TAG, "setSelectSportTypeRunList() is in");
        if (displayItems != null && displayItems.size() > 0) {
            for (int i = 0; i < displayItems.size(); i++) {
                SportRecord record = (SportRecord) displayItems.get(i);
                if (!record.isHeader) {
                    int type = record.sportType;
                    if (type == 9001 || type == 9004 || type == 9005
                        || type == 9013 || type == 3) {
                        record.isVisible = true;
                    } else {
                        record.isVisible = false;
                    }
                } else {
                    record.isVisible = true;
                }
            }
            adapter.clearItems();
            adapter.addItems(displayItems);
        }
    }

    /**
     * Same scheme as selectRunTypes, with the cycling type list used by matchesFilter case 2.
     */
    private void selectCyclingTypes() {
        LogUtil.logInfo(TAG, "setSelectSportTypeCyclingList() is in");
        if (displayItems != null && displayItems.size() > 0) {
            for (int i = 0; i < displayItems.size(); i++) {
                SportRecord record = (SportRecord) displayItems.get(i);
                if (!record.isHeader) {
                    int type = record.sportType;
                    if (type == 9006 || type == 9007 || type == 10) {
                        record.isVisible = true;
                    } else {
                        record.isVisible = false;
                    }
                } else {
                    record.isVisible = true;
                }
            }
            adapter.clearItems();
            adapter.addItems(displayItems);
        }
    }

    /**
     * Same scheme, with a single type code, as in matchesFilter case 3.
     */
    private void selectSwimTypes() {
        LogUtil.logInfo(TAG, "setSelectSportTypeSwimList() is in");
        if (displayItems != null && displayItems.size() > 0) {
            for (int i = 0; i < displayItems.size(); i++) {
                SportRecord record = (SportRecord) displayItems.get(i);
                if (!record.isHeader) {
                    if (record.sportType == 9016) {
                        record.isVisible = true;
                    } else {
                        record.isVisible = false;
                    }
                } else {
                    record.isVisible = true;
                }
            }
            adapter.clearItems();
            adapter.addItems(displayItems);
        }
    }

    /**
     * Same scheme, with the longest list, which must stay equal to matchesFilter case 4.
     */
    private void selectOtherSportTypes() {
        LogUtil.logInfo(TAG, "setSelectSportTypeRunList() is in");
        if (displayItems != null && displayItems.size() > 0) {
            for (int i = 0; i < displayItems.size(); i++) {
                SportRecord record = (SportRecord) displayItems.get(i);
                if (!record.isHeader) {

                    int type = record.sportType;
                    if (type == 9000 || type == 9002 || type == 9003 || type == 9008 || type == 9009
                        || type == 9010 || type == 9011 || type == 9012 || type == 9014
                        || type == 9015 || type == 9017 || type == 0 || type == 2) {
                        record.isVisible = true;
                    } else {
                        record.isVisible = false;
                    }
                } else {

                    record.isVisible = true;
                }
            }
            adapter.clearItems();
            adapter.addItems(displayItems);
        }
    }

    /**
     * Set while a page or month request is outstanding and cleared in the data/trail response or
     * its network failure. A second request is dropped while it is set.
     */
    private Boolean loadingFlag = false;

    /**
     * Dropped without a queue if the requester is missing or a load is running; the flag is
     * cleared in the trail response or its network failure.
     */
    private void requestTrailPage(int nPageNo) {
        synchronized (loadingFlag) {
            if (networkRequester != null && loadingFlag == false) {
                loadingFlag = true;
                LogUtil.logInfo(TAG, "request page: " + nPageNo);
                int userid = DeviceState.getInstance().getUserId();
                networkRequester.requestTrailListPage(userid, nPageNo, PAGE_SIZE, trailRequestCallback);
            }
        }
    }

    // Of two neighbouring records with the same start time, drops the one whose id equals that start time
    private void removeDuplicateRecords() {
        // Only neighbouring pairs are compared, so two records with the same start time that are
        // not next to each other are both kept. Of a pair, record1 is dropped first if its gpsId
        // equals the start time.
        ArrayList duplicatedList = new ArrayList();
        for (int i = 1; i < trailRecords.size(); i++) {
            SportRecord record1 = (SportRecord) trailRecords.get(i - 1);
            SportRecord record2 = (SportRecord) trailRecords.get(i);
            long time1 = record1.startTime;
            long time2 = record2.startTime;
            if (time1 == time2) {
                if (record1.gpsId == time1) {
                    duplicatedList.add(record1);
                } else if (record2.gpsId == time2) {
                    duplicatedList.add(record2);
                }
            }
        }
        if (duplicatedList.size() > 0) {
            trailRecords.removeAll(duplicatedList);
        }
    }

    /**
     * Copies every reference into a new list and removes the 9000-type entries from it; the input
     * list is left unchanged.
     */
    private ArrayList removeSystemEntries(ArrayList arrOrgTsimList) {
        ArrayList cleanList = new ArrayList();
        ArrayList removeList = new ArrayList();
        for (int i = 0; i < arrOrgTsimList.size(); i++) {
            SportRecord record = (SportRecord) arrOrgTsimList.get(i);
            cleanList.add(record);
            if (record.sportType == 9000) {
                removeList.add(record);
            }
        }
        if (removeList.size() > 0) {
            cleanList.removeAll(removeList);
        }
        return cleanList;
    }

    /**
     * Walks the records in order and opens a new header whenever formatGroupKey of the start time
     * changes. Each header's totals are filled from the window between nSumStartTime and
     * nSumEndTime. The header's startTime is that of its group's first record.
     */
    private ArrayList buildDisplayItems(ArrayList arrTSSimple) {
        ArrayList arrTsim;
        ArrayList arrSummaryItems = new ArrayList();
        arrTsim = removeSystemEntries(arrTSSimple);

        if (arrTsim != null && arrTsim.size() > 0) {
            // The window starts at the first record. nSumEndTime stays at the group's first
            // record's end, while nSumStartTime moves to each later record's start, so with
            // newest-first order the window covers the whole group.
            long nSumEndTime = ((SportRecord) arrTsim.get(0)).endTime;
            long nSumStartTime = ((SportRecord) arrTsim.get(0)).startTime;
            String lastTimeStr = TimeFormat.formatGroupKey(nSumStartTime);
            int nCurrentHeaderIdx;

            SportRecord sm = new SportRecord();
            sm.isHeader = true;
            sm.startTime = nSumStartTime;

            nCurrentHeaderIdx = 0;

            // A single record gets count 1 here; the last-item branch in the loop then sets the
            // same header's totals again.
            if (arrTsim.size() == 1) {
                TrailRecordDao.TrailSportTotalInfo ti = summarizeDayRange(arrTsim, nSumStartTime, nSumEndTime);
                sm.count = 1;
                sm.points = ti.totalPoints;
            }

            arrSummaryItems.add(sm);

            for (int i = 0; i < arrTsim.size(); i++) {
                TrailRecordDao.TrailSportTotalInfo ti;
                String timeStr = TimeFormat.formatGroupKey(((SportRecord) arrTsim.get(i)).startTime);
                // On a key change the finished group's header gets its totals before the window is
                // reset to the new record and a new header is added.
                if (!timeStr.equals(lastTimeStr)) {
                    ti = summarizeDayRange(arrTsim, nSumStartTime, nSumEndTime);
                    ((SportRecord) arrSummaryItems.get(nCurrentHeaderIdx)).totalCalories = ti.totalCalories;
                    ((SportRecord) arrSummaryItems.get(nCurrentHeaderIdx)).count = ti.totalCount;
                    ((SportRecord) arrSummaryItems.get(nCurrentHeaderIdx)).points = ti.totalPoints;
                    nSumEndTime = ((SportRecord) arrTsim.get(i)).endTime;
                    nSumStartTime = ((SportRecord) arrTsim.get(i)).startTime;
                    sm = new SportRecord();
                    sm.isHeader = true;
                    sm.startTime = nSumStartTime;
                    arrSummaryItems.add(sm);
                    // Keeps the position of the open header so its totals can be filled in when
                    // its group ends.
                    nCurrentHeaderIdx = arrSummaryItems.indexOf(sm);
                } else {
                    nSumStartTime = ((SportRecord) arrTsim.get(i)).startTime;
                }
                lastTimeStr = timeStr;
                ((SportRecord) arrTsim.get(i)).isHeader = false;
                arrSummaryItems.add(arrTsim.get(i));

                // The last group has no following key change, so its header is filled here.
                if (i == arrTsim.size() - 1) {
                    ti = summarizeDayRange(arrTsim, nSumStartTime, nSumEndTime);
                    ((SportRecord) arrSummaryItems.get(nCurrentHeaderIdx)).totalCalories = ti.totalCalories;
                    ((SportRecord) arrSummaryItems.get(nCurrentHeaderIdx)).count = ti.totalCount;
                    ((SportRecord) arrSummaryItems.get(nCurrentHeaderIdx)).points = ti.totalPoints;
                }
            }
        }

        return arrSummaryItems;
    }

    /**
     * Counts every record in the whole list whose startTime lies in the window, ends included.
     * Example: a window of 100..200 counts records starting at 100, 150 and 200, but not 201.
     */
    private TrailRecordDao.TrailSportTotalInfo summarizeDayRange(ArrayList arrTsim, long _nSumStartTime, long _nSumEndTime) {
        TrailRecordDao.TrailSportTotalInfo ti = new TrailRecordDao.TrailSportTotalInfo();
        ti.totalPoints = 0;
        ti.totalCount = 0;
        ti.totalCalories = 0;

        if (arrTsim != null && arrTsim.size() > 0) {
            for (int i = 0; i < arrTsim.size(); i++) {
                SportRecord srTarget = (SportRecord) arrTsim.get(i);
                long nTempTime = (srTarget.startTime);
                if (nTempTime >= _nSumStartTime && nTempTime <= _nSumEndTime) {
                    ti.totalPoints = ti.totalPoints + srTarget.points;
                    ti.totalCalories = ti.totalCalories + srTarget.totalCalories;
                    ti.totalCount = ti.totalCount + 1;
                }
            }
        }

        return ti;
    }

    /**
     * Must run before initListeners and applyFilter, which use these fields without null checks.
     */
    private void bindViews() {
        joinDaysView = (TextView) findViewById(R.id.TvJoinDays);
        sportCountView = (TextView) findViewById(R.id.TvSportCount);
        caloriesView = (TextView) findViewById(R.id.TvCalories);
        pointsView = (TextView) findViewById(R.id.TvPoints);

        filterAllTab = (RelativeLayout) findViewById(R.id.FilterAll);
        filterRunTab = (RelativeLayout) findViewById(R.id.FilterRun);
        filterCyclingTab = (RelativeLayout) findViewById(R.id.FilterCycling);
        filterSwimTab = (RelativeLayout) findViewById(R.id.FilterSwim);
        filterOtherTab = (RelativeLayout) findViewById(R.id.FilterOther);

        allTabLabel = (TextView) findViewById(R.id.TvTabAll);
        runTabLabel = (TextView) findViewById(R.id.TvTabRun);
        cyclingTabLabel = (TextView) findViewById(R.id.TvTabCycling);
        swimTabLabel = (TextView) findViewById(R.id.TvTabSwim);
        otherTabLabel = (TextView) findViewById(R.id.TvTabOther);

        allTabIndicator = findViewById(R.id.RliUnderlineAll);
        runTabIndicator = findViewById(R.id.RliUnderlineRun);
        cyclingTabIndicator = findViewById(R.id.RliUnderlineCycling);
        swimTabIndicator = findViewById(R.id.RliUnderlineSwim);
        otherTabIndicator = findViewById(R.id.RliUnderlineOther);

        monthPickerButton = (RelativeLayout) findViewById(R.id.BtnMonth);
        monthPickerOverlay = (RelativeLayout) findViewById(R.id.MonthOverlay);
        overlayCloseButton = (ImageView) findViewById(R.id.ClosePicker);
        monthPickerContainer = (ScrollView) findViewById(R.id.PickerSv);
        cancelButton = (TextView) findViewById(R.id.BtnMonthCancel);
        confirmButton = (TextView) findViewById(R.id.BtnMonthConfirm);
        resetButton = (TextView) findViewById(R.id.BtnMonthReset);
        heatReportButton = (RelativeLayout) findViewById(R.id.TrHeatTrail);
    }

    /**
     * onCreate uses navBar right after super.onCreate, so this must have run by then.
     */
    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.NavBarMyTrdist);
    }

    @Override
    protected void onRefresh() {
    }

    /**
     * Order matters: views are bound before listeners attach to them, and the adapter exists
     * before onResume fills it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        navBar.setNavTitle(2131824592);
        navBar.setNavLeftClickable(true);

        bindViews();
        initListeners();
        initRecyclerView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        dismissProgressAsync();

        // The list is cleared before being replaced, since the old list object may still be shared
        // elsewhere.
        if (trailRecords != null && trailRecords.size() > 0) {
            trailRecords.clear();
        }

        // Local records are reloaded on every resume. pendingUploadList is handed to the
        // all-months DAO load here.
        if (showAllMonths) {
            // In month mode the DAO month query is used, and pendingUploadList is left unchanged.
            trailRecords = TrailRecordDao.loadAllTrailRecords(pendingUploadList);
        } else {
            long monthbegin = TimeFormat.getMonthStartTime(confirmedYear, confirmedMonth);
            long monthend = TimeFormat.getMonthStartTime(confirmedYear, confirmedMonth + 1) - 1;
            trailRecords = TrailRecordDao.loadTrailRecordsBetween(monthbegin, monthend);
        }

        if (trailRecords != null) {
            // The DAO result is deduplicated before grouping, so headers count each start time
            // once where neighbours match.
            removeDuplicateRecords();
        }

        if (trailRecords != null && trailRecords.size() > 0) {
            LogUtil.logInfo(TAG, "mArrTSIM is: " + trailRecords.toString());
            adapter.clearItems();
            // Rebuilding creates new header objects, so fold states from before the resume are
            // lost; applyFilter then sets row visibility for the current tab.
            displayItems = buildDisplayItems(trailRecords);
            adapter.addItems(displayItems);
            applyFilter();
        }

        if (needsUploadCheck) {
            boolean ret = uploadPendingTrails();
            LogUtil.logInfo(TAG, "bNeedtoUpload is " + ret);
            // No page is requested only when uploads were started and the network is down. With
            // the network up, the page request and the upload run side by side.
            if (ret && DisplayUtils.isNetworkAvailable() == false) {
            } else {
                requestTrailPage(currentPage);
            }
            needsUploadCheck = false;
        }
    }

    /**
     * One listener serves the list requests and the upload chain; responses are told apart by URL
     * prefix.
     */
    private ResponseListener trailRequestCallback = new ResponseListener() {
        @Override
        public boolean onResponse(final ServerRequest request, final HashMap map) {
            String resultStr;
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/trail?access_token")) {
                // Stops all loading indicators before parsing, whatever the result turns out to
                // be.
                dismissProgressAsync();
                stopRefresh();
                stopLoadMore();
                finishListLoading();

                // loadingFlag is cleared at the end of this block right after the UI work is
                // posted, so a new request can start before the posted runnable has run.
                synchronized (loadingFlag) {
                    LogUtil.logInfo(TAG, "map is " + map.toString());
                    final Map dataMap = DisplayUtils.getMap(map, "data");

                    if (dataMap != null) {
                        // Parsing, DAO writes and list rebuilding happen on the UI thread, because
                        // the adapter and displayItems are touched there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                totalTrailCount = DisplayUtils.getInt(dataMap, "totalcount");
                                LogUtil.logInfo(TAG, "mnTrailRecordCount is " + totalTrailCount);

                                if (request != null && request.tag != null) {
                                    // The page that was requested comes back in request.tag and
                                    // becomes the current page.
                                    currentPage = (Integer) DisplayUtils.unwrap(request.tag);
                                }

                                if (totalTrailCount > 0) {
                                    ArrayList ttl = DisplayUtils.getList(dataMap, "trail");
                                    if (ttl != null && ttl.size() > 0) {
                                        noMoreData = false;
                                        for (Map entry : (ArrayList<Map>) ttl) {
                                            // Each server trail is saved into the local store. The
                                            // list shown afterwards is read back from the DAO, so
                                            // local records not yet on the server appear beside
                                            // server ones.
                                            SportRecord trail = new SportRecord(entry);
                                            TrailRecordDao.saveTrailRecord(trail, false);
                                        }

                                        // Only loadAllRecords receives arrFail. In month mode it
                                        // stays empty, so pendingUploadList is only replaced in
                                        // all-months mode below.
                                        ArrayList arrFail = new ArrayList();
                                        if (trailRecords != null && trailRecords.size() > 0) {
                                            trailRecords.clear();
                                        }

                                        if (showAllMonths) {
                                            trailRecords = TrailRecordDao.loadAllTrailRecords(arrFail);
                                        } else {
                                            long monthbegin = TimeFormat.getMonthStartTime(confirmedYear, confirmedMonth);
                                            long monthend = TimeFormat.getMonthStartTime(confirmedYear, confirmedMonth + 1) - 1;
                                            LogUtil.logInfo(TAG, "monthbegin is " + monthbegin);
                                            LogUtil.logInfo(TAG, "monthend is " + monthend);
                                            trailRecords = TrailRecordDao.loadTrailRecordsBetween(monthbegin, monthend);
                                        }

                                        removeDuplicateRecords();

                                        if (trailRecords != null && trailRecords.size() > 0) {
                                            for (SportRecord r : (ArrayList<SportRecord>) trailRecords) {
                                                LogUtil.logInfo(TAG, r.toString());
                                            }
                                        }

                                        if (showAllMonths) {
                                            pendingUploadList = arrFail;
                                        }
                                        adapter.clearItems();
                                        displayItems = buildDisplayItems(trailRecords);

                                        // Visibility is worked out again from the current filter
                                        // only; headers are always visible, and fold states start
                                        // over.
                                        for (int i = 0; i < displayItems.size(); i++) {
                                            SportRecord item = (SportRecord) displayItems.get(i);
                                            if (!item.isHeader && matchesFilter(item)) {
                                                item.isVisible = true;
                                            } else if (item.isHeader) {
                                                item.isVisible = true;
                                            } else {
                                                item.isVisible = false;
                                            }
                                        }

                                        LogUtil.logInfo(TAG, "mArrViewData.size() is " + displayItems.size());
                                        adapter.addItems(displayItems);
                                    } else {
                                        // An empty page with a positive total ends paging until a
                                        // later response brings trails again.
                                        noMoreData = true;
                                    }
                                } else {
                                    // Shown only when the response had a data map with totalcount
                                    // 0.
                                    showToast("您选择的时间段暂时没有轨迹记录");
                                }
                            }
                        });
                    }

                    loadingFlag = false;
                }
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/set?access_token")) {
                LogUtil.logInfo(TAG, "Upload GPSInfo is responsed");
                LogUtil.logInfo(TAG, "data/gps/set map is " + map.toString());
                Map responseMap = (Map) map.get("data");
                if (responseMap != null) {
                    int nGPSID = DisplayUtils.getInt(responseMap, "id");
                    long nGpsStartTime = DisplayUtils.getLong(responseMap, "starttime");
                    nGpsStartTime = gpsStartTime;
                    long nGpsEndTime = DisplayUtils.getLong(responseMap, "endtime");

                    // A positive id is written into both local stores, keyed by the stored start
                    // time, and then the record's detail upload follows with that id.
                    if (nGPSID > 0) {
                        DatabaseHelper.getInstance().updateTrailGpsId(nGpsStartTime, nGPSID);
                        TrailRecordDao.updateGpsId(nGPSID, nGpsStartTime);
                        resultStr = "mnGPSID is " + nGPSID;
                        dbgToast(resultStr);

                        SportRecord tsimUpload = TrailRecordDao.loadTrailRecord(nGpsStartTime, nGPSID);
                        if (tsimUpload != null) {
                            LogUtil.logInfo(TAG, "position 02 " + tsimUpload.toString());
                            networkRequester.uploadTrailDetail(tsimUpload, trailRequestCallback);
                        }
                    } else {
                        dbgToast("gpsid failed");
                    }
                }
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/addtrail?access_token")) {
                LogUtil.logInfo(TAG, "data/addtrail response map is " + map.toString());

                // Expects the head of pendingUploadList to be the record just uploaded; it is
                // removed from the DAO and the queue by its start time.
                long nUploadTime = ((long[]) pendingUploadList.get(0))[1];
                TrailRecordDao.removeTrailRecord(nUploadTime);
                pendingUploadList.remove(0);

                // Once the queue is empty, the current page is requested straight from the
                // requester, without the loadingFlag check in requestTrailPage.
                if (!uploadPendingTrails()) {
                    int userid = DeviceState.getInstance().getUserId();
                    networkRequester.requestTrailListPage(userid, currentPage, PAGE_SIZE, trailRequestCallback);
                }
            }

            // Returns true for every response passed here, handled or not.
            return true;
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object object) {
        }

        @Override
        public void onResponse(ServerRequest request, String s) {
        }

        // Only list request failures clear loadingFlag. A failed upload leaves its entry at the
        // head of pendingUploadList, and the chain stops until uploadPendingTrails is called
        // again.
        @Override
        public void onNetworkFailed(ServerRequest request, Object object) {
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/trail?access_token")) {
                dismissProgressAsync();
                synchronized (loadingFlag) {
                    loadingFlag = false;
                }
            }
        }
    };

    /**
     * Supplies the layout resource that the base activity sets as the content view.
     */
    @Override
    protected void setActivityContentLayout() {
        setContentView(2131492957);
    }
}

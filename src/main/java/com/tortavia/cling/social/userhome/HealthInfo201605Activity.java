/*
 * Shows a paged list of daily health records for the profile held in ImageCache's meta. On create,
 * the first page cached under tag plus meta.status is replayed into the list. The network then
 * supplies pages through requestStatistics, and callback hands each list response to
 * handleListResponse on the UI thread. handleListResponse merges records, dropping or replacing
 * entries that share a beginTime. When auto post is on, it also queues the losing sample ids and
 * sends a deleteTips request, whose reply triggers a reload from page 1. buildListItems turns the
 * sorted records into maps for StatsListAdapter. pageIndex and loading coordinate refresh and
 * load-more.
 */
package com.tortavia.cling.social.userhome;

import app.model.ContentList;
import app.model2.HealthRecord;
import app.model2.MemberProfile;
import app.model2.UserProfile;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ImageCache;
import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.UserBriefStatsView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class HealthInfo201605Activity extends ClingFinalBaseActivity {
    /**
     * Used both as the log tag and as the prefix of the cache key and last-update tag, which are
     * formed as tag_status.
     */
    private final String tag = HealthInfo201605Activity.class.getSimpleName();
    /**
     * Page size sent with every statistics request from this screen.
     */
    private final int pageSize = 50;

    /**
     * One-based page counter. The UI-thread runnable increments it after each list response, so
     * after page 1 arrives the next request asks for page 2.
     */
    private int pageIndex = 1;
    /**
     * Row maps that the adapter holds by reference. buildListItems clears and refills this same
     * list, so notifyDataSetChanged is enough to show new rows.
     */
    private ArrayList displayItems = null;
    /**
     * HealthRecord entries merged across pages; buildListItems sorts this list in place.
     */
    private ArrayList records = null;
    /**
     * Sample ids of discarded duplicates waiting for a delete request. The list is emptied after a
     * delete reply or a delete failure.
     */
    private ArrayList pendingDeleteIds = null;
    private StatsListAdapter adapter = null;
    /**
     * Set by resetAndLoad and cleared when a list request succeeds or fails; onLoadMore does
     * nothing while it is true.
     */
    private boolean loading = false;
    private String separator = ",";
    private boolean autoPostEnabled = false;
    private final String autoPostKeysKey = "cling_dummy_auto_post_keys";

    /**
     * Row map keys; SimpleAdapter binds keys[i] to viewIds[i], so both arrays must keep the same
     * order and length.
     */
    private String[] keys =
        new String[] { "date", "sleepicon", "sleeptime", "stepicon", "stepvalue", "calicon", "calvalue", "hricon",
            "hrvalue", "tempicon", "tempvalue", "disticon", "distvalue", "temptitle" };
    /**
     * Positions 2, 4, ... 12 hold the value TextViews that getView restyles; odd positions hold
     * icons and position 0 holds the date.
     */
    private int[] viewIds = new int[] { R.id.wallstatsdate, R.id.wallstatssleepimg,
        R.id.wallstatssleeptime, R.id.wallstatsstepimg, R.id.wallstatssteptime,
        R.id.wallstatscalimg, R.id.wallstatscaltime, R.id.wallstatshrimg,
        R.id.wallstatshrtime, R.id.wallstatstempimg, R.id.wallstatstemptime,
        R.id.wallstatsdistimg, R.id.wallstatsdisttime, R.id.wallstatstemptitle };

    /**
     * Looks for an existing record with the same beginTime and a different positive sampleIndex,
     * and returns true on the first match so the caller does not append. Example: the list holds
     * id 10 with 200 calories and id 11 arrives with 300; id 11 takes id 10's slot, dupId becomes
     * 10, and the method returns true. With equal calories the existing record stays and dupId is
     * 11. A sampleIndex of 0 or less never counts as a duplicate.
     */
    private boolean isDuplicateRecord(HealthRecord record) {
        int userId = DeviceState.getInstance().getUserId();
        MemberProfile meta = ImageCache.getInstance().meta;
        // Without a meta, queryStatus is -1, so the equality test below fails and no id is queued.
        // Ids are queued only while viewing the logged-in user's own profile.
        int queryStatus = meta != null ? meta.status : -1;
        if (record == null || records == null) {
            return false;
        }
        for (HealthRecord day : (ArrayList<HealthRecord>) records) {
            if ((day.sampleIndex > 0) && (record.sampleIndex > 0)
                && (day.sampleIndex != record.sampleIndex)
                && (day.beginTime == record.beginTime)) {
                // keep the record with more calories; the other one's id is the useless one
                int dupId = record.sampleIndex;
                if (day.caloriesTotal < record.caloriesTotal) {
                    // The replacement reuses the old index, so list order is unchanged until
                    // buildListItems sorts it.
                    int idx = records.indexOf(day);
                    records.remove(day);
                    records.add(idx, record);
                    dupId = day.sampleIndex;
                }
                if (autoPostEnabled && (userId > 0) && (queryStatus == userId) && (dupId > 0)) {
                    LogUtil.logInfo(tag, "auto post: got useless content id: " + dupId);
                    if (pendingDeleteIds == null)
                        pendingDeleteIds = new ArrayList<Integer>();
                    pendingDeleteIds.add(Integer.valueOf(dupId));
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Parses the "data" map into a ContentList; a null map or a missing or non-map "data" leaves
     * all state untouched. On page 1 it clears records and seeds them with todayTotal. Each
     * content's statistic is then appended unless it fails the beginTime threshold or
     * isDuplicateRecord reports a match.
     */
    private void handleListResponse(Map obj) {
        if (obj != null) {
            Object object = obj.get("data");
            if (object != null && object instanceof Map) {
                Map m = (Map) object;
                ContentList l = new ContentList(m);
                if (records == null) {
                    records = new ArrayList();
                }
                if (pageIndex <= 1) {
                    records.clear();
                    HealthRecord todayTotal = l.todayTotal;
                    // Both todayTotal and page items are kept only when beginTime exceeds this
                    // threshold.
                    if (todayTotal != null && todayTotal.beginTime > 1388505600) {
                        records.add(todayTotal);
                    }
                }
                ArrayList arr = l.contents;
                if (arr != null) {
                    for (ContentList.Content item : ((ArrayList<ContentList.Content>) arr)) {
                        HealthRecord thisDay = item.statistic;
                        // isDuplicateRecord may already have swapped this record into the list, so
                        // appending it here too would give two rows for one day.
                        if (thisDay.beginTime > 1388505600 && !isDuplicateRecord(thisDay)) {
                            records.add(item.statistic);
                        }
                    }
                    if (autoPostEnabled) {
                        int userId = DeviceState.getInstance().getUserId();
                        if (userId > 0 && pendingDeleteIds != null
                            && pendingDeleteIds.size() > 0) {
                            // pendingDeleteIds is not cleared here; the delete reply or failure
                            // clears it, and the reply then reloads from page 1.
                            networkRequester.deleteTips(userId, pendingDeleteIds, callback);
                            LogUtil.logInfo(
                                tag,
                                "deleting user(" + userId + ") auto post("
                                    + pendingDeleteIds.size() + ").");
                        }
                    }
                }
                arr = l.contents;
                // A missing or empty page marks the end of the data; onRefresh turns pull-to-load
                // back on.
                if ((arr == null) || (arr.size() <= 0)) {
                    listView.setPullLoadEnable(false);
                }
            }
        }
    }


    /**
     * Reads the map saved by saveToCache under the same tag_status key. It dereferences meta, so
     * callers must check meta first, as onCreate does.
     */
    private Map getCachedData() {
        MemberProfile meta = ImageCache.getInstance().meta;
        String tagStr = tag + "_" + meta.status;
        return getCachedMap(tagStr);
    }

    /**
     * Starts again from page 1 and marks a load in progress, so onLoadMore is ignored until the
     * reply arrives.
     */
    private void resetAndLoad() {
        pageIndex = 1;
        loading = true;
        requestPage();
    }

    /**
     * Sends nothing when networkRequester or meta is missing. A pageIndex of 0 or below is clamped
     * to 1 before the request.
     */
    private void requestPage() {
        MemberProfile meta = ImageCache.getInstance().meta;
        if (networkRequester != null && meta != null) {
            if (pageIndex <= 1) {
                pageIndex = 1;
            }
            networkRequester.requestStatistics(meta.status, pageIndex, pageSize, callback);
        }
    }

    /**
     * Serves both statistic-list and content-delete requests and tells them apart by URL prefix.
     */
    private ResponseListener callback = new ResponseListener() {
        @Override
        public void onFileDownloadResponse(ServerRequest req, Object response) {
        }

        @Override
        public void onNetworkFailed(ServerRequest req, Object response) {
            // Progress and pull indicators are stopped on every failure, before the request type
            // is checked.
            dismissProgressAsync();
            stopLoadMore();
            stopRefresh();
            if (req != null && req.url != null) {
                if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl
                    + "social/statistic/list?access_token")) {
                    // Releasing loading lets a later load-more retry; pageIndex is unchanged, so
                    // the same page is requested again.
                    loading = false;
                } else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl
                    + "social/content/delete?access_token")) {
                    if (pendingDeleteIds != null) {
                        // Drops the queued ids, so a later response starts collecting them from an
                        // empty list.
                        pendingDeleteIds.clear();
                    }
                }
            }
            showErrorMessage(response);
        }

        @Override
        public boolean onResponse(final ServerRequest req, HashMap response) {
            dismissProgressAsync();
            stopLoadMore();
            stopRefresh();
            if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl
                + "social/statistic/list?access_token")) {
                loading = false;
                finishListLoading();
                final Map _map = response;
                if (_map != null) {
                    LogUtil.logInfo(tag, "onResponse: " + _map.toString());
                    // Only page 1 is cached, so onCreate replays the most recent first page.
                    // Clearing records here and again in handleListResponse keeps a reload from
                    // stacking rows on top of old ones.
                    if (pageIndex <= 1) {
                        saveToCache(_map);
                        if (records != null) {
                            records.clear();
                        }
                    }
                    // Merging, list rebuild and the pageIndex increment all run on the UI thread,
                    // where the adapter reads records and displayItems.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleListResponse(_map);
                            LogUtil.logInfo(tag, "on network response: %d",
                                records != null ? records.size() : 0);
                            refreshList();
                            pageIndex++;
                        }
                    });
                }
            } else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl
                + "social/content/delete?")) {
                // The tag is unpacked only to count deleted items for the toast. The queue is
                // cleared and the list reloaded only when the tag is present.
                Object tag = req.tag;
                if (tag != null) {
                    List lst = (List) DisplayUtils.unpack(tag);
                    if (lst != null) {
                        dbgToast("deleted " + lst.size() + " tips.");
                    }
                    if (pendingDeleteIds != null) {
                        pendingDeleteIds.clear();
                    }
                    resetAndLoad();
                }
            }
            return true;
        }

        @Override
        public boolean onSimpleResponse(ServerRequest req, HttpResponse response) {
            return false;
        }

        @Override
        public void onResponse(ServerRequest req, String imgFile) {

        }
    };

    /**
     * Writes under the same tag_status key that getCachedData reads. Like getCachedData, it needs
     * a non-null meta.
     */
    private void saveToCache(Map data) {
        MemberProfile meta = ImageCache.getInstance().meta;
        DeviceState.getInstance().getSharedHelper();
        String tagStr = tag + "_" + meta.status;
        saveCache(tagStr, data);
    }


    /**
     * SimpleAdapter binds the row maps through keys and viewIds, then getView rewraps each value
     * text with ClingCommonUtil.formatSpannableString.
     */
    private class StatsListAdapter extends SimpleAdapter {

        public StatsListAdapter(Context context, List<? extends Map<String, ?>> data,
            int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // Starts at 2 and steps by 2 to visit only the value texts, skipping the date at 0 and
            // the icons at odd positions.
            for (int i = 2; i < viewIds.length; i += 2) {
                View nameView = v.findViewById(viewIds[i]);
                // Ids that are missing from the row layout, or that are not TextViews, are
                // skipped.
                if (nameView == null || !(nameView instanceof TextView)) {
                    continue;
                }
                TextView nameTv = (TextView) nameView;
                String txt = nameTv.getText().toString();
                nameTv.setText(ClingCommonUtil.formatSpannableString(txt, 9, -1));
            }
            return v;
        }

    }

    /**
     * Creates the adapter once, bound to displayItems; later calls only notify, because the list
     * object never changes.
     */
    private void refreshAdapter() {
        if (displayItems != null) {
            if (adapter == null) {
                adapter = new StatsListAdapter(this, displayItems, R.layout.wall_stat_item, keys, viewIds);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sorts records with HealthRecord.BeginTimeComparator and builds one map per record. A
     * negative metric shows "N/A" and passes false as the icon flag. When records is null or
     * empty, displayItems keeps whatever it held before.
     */
    private void buildListItems() {
        if (records != null && records.size() > 0) {
            if (displayItems == null) {
                displayItems = new ArrayList();
            }
            displayItems.clear();
            HealthRecord.BeginTimeComparator comparator = new HealthRecord.BeginTimeComparator();
            Collections.sort(records, comparator);
            for (Object o : records) {
                HealthRecord day = (HealthRecord) o;
                Map item = new HashMap();
                // zoneBeginTime is used when it passes the same threshold as in
                // handleListResponse; otherwise beginTime is used.
                if (day.zoneBeginTime > 1388505600) {
                    item.put(keys[0], TimeFormat.formatMonthDay(day.zoneBeginTime));
                } else {
                    item.put(keys[0], TimeFormat.formatMonthDay(day.beginTime));
                }
                item.put(keys[1], ClingCommonUtil.getIconForCategory(2, day.sleepTotal >= 0));
                String sleepValue = "N/A";
                if (day.sleepTotal >= 0) {
                    sleepValue = TimeFormat.formatHourMinuteShort(day.sleepTotal);
                }
                item.put(keys[2], sleepValue);
                item.put(keys[3], ClingCommonUtil.getIconForCategory(3, day.stepTotal >= 0));
                String stepValue = "N/A";
                if (day.stepTotal >= 0) {
                    stepValue = ClingCommonUtil.formatCountWithUnit(day.stepTotal);
                }
                item.put(keys[4], stepValue);
                item.put(keys[5], ClingCommonUtil.getIconForCategory(4, day.caloriesTotal >= 0));
                String calValue = "N/A";
                if (day.caloriesTotal >= 0) {
                    calValue = ClingCommonUtil.formatCountKg(day.caloriesTotal);
                }
                item.put(keys[6], calValue);
                item.put(keys[7], ClingCommonUtil.getIconForCategory(0, day.heartRate >= 0));
                String hrValue = "N/A";
                if (day.heartRate >= 0) {
                    hrValue = ClingCommonUtil.formatCountLabel(day.heartRate);
                }
                item.put(keys[8], hrValue);
                // For clingIds starting with HICA or HICL, the temperature slot shows blood
                // pressure and its title changes. Example: 120 and 80 give "120/80" followed by
                // the unit string. A negative sum of the two pressures gives "N/A".
                if (!TextUtils.isEmpty(day.clingId)
                    && (day.clingId.substring(0, 4).equals("HICA") || day.clingId.substring(0, 4)
                        .equals("HICL"))) {
                    item.put(keys[9],
                        ClingCommonUtil.getIconForCategory(15,
                            (day.bpHighPressure + day.bpLowPressure) >= 0));
                    String bpValue = "N/A";
                    if ((day.bpHighPressure + day.bpLowPressure) >= 0) {
                        bpValue =
                            day.bpHighPressure
                                + "/"
                                + day.bpLowPressure
                                + getResources().getString(R.string.cling_blood_pressure_unit);
                    }
                    item.put(keys[10], bpValue);
                    // The last key, "temptitle", holds the slot label, which is either the blood
                    // pressure or the skin temperature type string.
                    item.put(keys[keys.length - 1],
                        getResources().getString(R.string.cling_blood_pressure_type));
                } else {
                    item.put(keys[9], ClingCommonUtil.getIconForCategory(1, day.skinTemperature >= 0));
                    String tempValue = "N/A";
                    if (day.skinTemperature >= 0) {
                        tempValue = ClingCommonUtil.formatOneDecimalUnit(day.skinTemperature);
                    }
                    item.put(keys[10], tempValue);
                    item.put(keys[keys.length - 1],
                        getResources().getString(R.string.cling_skin_temperature_type));
                }
                // Distance is filled for both device kinds, after the temperature slot.
                item.put(keys[11], ClingCommonUtil.getIconForCategory(5, day.distanceTotal >= 0));
                String distValue = "N/A";
                if (day.distanceTotal >= 0) {
                    distValue = ClingCommonUtil.formatDistance(day.distanceTotal);
                }
                item.put(keys[12], distValue);
                displayItems.add(item);
            }
        }
    }

    /**
     * The rows must be rebuilt before the adapter is created or notified.
     */
    private void refreshList() {
        buildListItems();
        refreshAdapter();
    }

    private void showStats(UserProfile meta) {
        if (meta == null) {
            return;
        }
        UserBriefStatsView statsView = (UserBriefStatsView) findViewById(R.id.userHealthInfoBriefStatView);
        statsView.bind(meta);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.userHealthInfoNavBar);
    }

    @Override
    protected void initListView() {
        listView = (XListView) findViewById(R.id.userStatsListView);
    }

    @Override
    protected void onLoadMore(boolean isBottom) {
        if (!loading) {
            if (pageIndex <= 1)
                pageIndex = 2;
            requestPage();
        }
    }

    @Override
    protected void onRefresh() {
        // Re-enables pull-to-load, which an empty page turns off.
        listView.setPullLoadEnable(true);
        resetAndLoad();
    }

    @Override
    protected void onNetworkReady() {
        // Loads only when nothing has been displayed yet or when auto post is enabled, and uses
        // the current pageIndex.
        if (displayItems == null || DisplayUtils.isAutoPostEnabled()) {
            requestPage();
        }
    }


    /**
     * navBar and listView are used right after super.onCreate, so they must already be assigned by
     * then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(tag);
        navBar.setNavTitle(R.string.cling_health_info_activity_title);
        listView.setOnItemClickListener(null);
        needsNetwork = true;
        // Read once; isDuplicateRecord and handleListResponse consult this value for the life of
        // the activity.
        autoPostEnabled = DisplayUtils.isAutoPostEnabledForUser();
        UserProfile meta = ImageCache.getInstance().meta;
        if (meta != null) {
            listView.setLastUpdateTag(tag + "_" + meta.status);
            showStats(meta);
            Map cached = getCachedData();
            LogUtil.logInfo(tag, "onCreate: loadDataWithMap");
            // pageIndex is still 1, so the replay clears records; a null cache map leaves the list
            // empty until the network responds.
            handleListResponse(cached);
            refreshList();
        }
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_201605_user_health_info);
    }
}

/*
 * Shows one lost-device report as a header (device id, lost time, status) above a list of found
 * records; the report is picked by the lost id in the start Intent. onCreate first renders any
 * cached server result for that id. Each onResume then requests fresh details. The listener caches
 * the raw map, parses it into the header fields and foundRecords, and then rebuilds recordList and
 * the adapter on the UI thread. These steps share the activity's fields, so parseLostDetail must
 * run before bindHeaderViews and refreshRecordList, and refreshRecordList must run before
 * refreshListView.
 */
package com.tortavia.cling.menu.sandbox;

import android.content.Intent;
import android.os.Bundle;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.util.LogUtil;
import app.util.DisplayUtils;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.map.MapDetailListActivity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.model2.AbstractPillRecord;
import app.model2.LostItem;

import app.net.ServerRequest;
import app.net.ResponseListener;

public class MyLostedDeviceDetailsActivity extends ClingFinalBaseActivity {
    /**
     * Key under which callers put the lost id as a long. ReportMyLostedDeviceActivity uses it
     * after a successful report, and onCreate reads it back.
     */
    public static final String BUNDLE_KEY_SEARCHING_DEVICE_DETAIL_LOST_ID = "BUNDLE_KEY_SEARCHING_DEVICE_DETAIL_LOST_ID";
    private static final String TAG = MyLostedDeviceDetailsActivity.class.getSimpleName();
    private TextView clingIdView; // clingid
    private TextView lostTimeView; // lost time
    private TextView statusView; // status

    private SimpleAdapter recordAdapter;
    private ArrayList foundRecords;
    private int status = 0;
    private long lostTime = 0;
    private long lostId = 0;
    private int pageIndex = 1;
    /**
     * Server "totalcount", compared with the row count to decide whether load-more stays enabled.
     */
    private int totalCount;
    private String clingId;

    /**
     * Row maps backing the SimpleAdapter; the same list object is cleared and refilled so the
     * adapter keeps seeing it.
     */
    private List recordList = null;

    /**
     * Keys written by buildRecordMap. The SimpleAdapter pairs them in order with recordViewIds, so
     * the first key fills tvLostId, the second tvClingId and the third tvStatus.
     */
    private String[] recordKeys = { "lostid", "clingId", "foundState", "losttime" };
    private int[] recordViewIds = { R.id.tvLostId, R.id.tvClingId, R.id.tvStatus };

    private ResponseListener responseListener = new ResponseListener() {

        @Override
        public void onNetworkFailed(ServerRequest failedRequest, Object exObj) {
            showErrorMessage(exObj);
        }

        @Override
        public void onFileDownloadResponse(ServerRequest successRequest, Object dataObj) {

        }

        @Override
        public void onResponse(ServerRequest successRequest, String response) {

        }

        @Override
        public boolean onResponse(ServerRequest successRequest, HashMap resultMap) {
            String url = successRequest.url;
            // Only responses whose URL begins with the server base plus "lost/my?" are handled;
            // any other URL is ignored but still reported as consumed by returning true.
            if (url.startsWith(ClingNetWorkService.mServerBaseUrl + "lost/my?")) {
                LogUtil.logInfo(TAG, "map is " + resultMap.toString());
                // Caching before parsing lets the next onCreate for the same lost id render this
                // map without waiting for the network.
                cacheResponse(resultMap);
                parseLostDetail(resultMap);
                // Parsing runs on the callback's thread; only view work is posted to the UI
                // thread, in the order header, row list, adapter.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bindHeaderViews();
                        refreshRecordList();
                        refreshListView();
                    }

                });

            }
            return true;
        }

        @Override
        public boolean onSimpleResponse(ServerRequest successRequest, HttpResponse response) {
            return false;
        }

    };

    /**
     * Turns one LostItem into a row map: lostId under "lostid", label under "clingId", count under
     * "foundState" and lastTime under "losttime".
     */
    private Map buildRecordMap(LostItem record) {
        Map map = new HashMap();
        map.put(recordKeys[0], record.lostId);
        map.put(recordKeys[1], record.label);
        map.put(recordKeys[2], record.count);
        map.put(recordKeys[3], record.lastTime);
        return map;
    }

    /**
     * Rebuilds recordList from foundRecords. When foundRecords is null nothing changes, and an
     * empty foundRecords leaves recordList cleared but not null.
     */
    private void refreshRecordList() {
        if (foundRecords != null) {
            final int resultsSize = foundRecords.size();
            if (recordList != null) {
                recordList.clear();
            }

            for (int index = 0; index < resultsSize; ++index) {
                LostItem record = (LostItem)foundRecords.get(index);
                Map newRecComment = buildRecordMap(record);
                if (recordList == null) {
                    recordList = new ArrayList();
                }

                recordList.add(newRecComment);
            }
        }
    }

    /**
     * The key is the class name followed by the lost id, so id 42 gives
     * "MyLostedDeviceDetailsActivity42" and cacheResponse and onCreate use the same entry per
     * report.
     */
    private String buildCacheKey() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(TAG);
        stringBuilder.append(lostId);

        return stringBuilder.toString();
    }

    /**
     * Views are looked up on every call; lost time and status are shown as raw numbers.
     */
    private void bindHeaderViews() {
        clingIdView = (TextView)findViewById(R.id.clingId);
        lostTimeView = (TextView)findViewById(R.id.lostTime);
        statusView = (TextView)findViewById(R.id.status);

        clingIdView.setText(clingId);
        lostTimeView.setText(Long.toString(lostTime));
        statusView.setText(Integer.toString(status));

    }

    /**
     * Expects data.totalcount and data.losts with losttime, status, clingid and a founds array.
     * Once "data" is present, foundRecords is cleared even if "losts" is absent, and the header
     * fields then keep their earlier values. An empty or missing founds array leaves foundRecords
     * empty or null.
     */
    private void parseLostDetail(Map resultMap) {
        if (resultMap != null) {
            // get totalcount first
            Map dataMap = DisplayUtils.getMapValue(resultMap, "data");
            if (dataMap != null) {
                totalCount = DisplayUtils.getIntValue(dataMap, "totalcount");
                if (foundRecords != null) {
                    foundRecords.clear();
                }

                // fill lost detail records
                Map lostDetailMap = DisplayUtils.getMapValue(dataMap, "losts");
                if (lostDetailMap != null) {

                    lostTime = DisplayUtils.getLongValue(lostDetailMap, "losttime");
                    status = DisplayUtils.getIntValue(lostDetailMap, "status");
                    clingId = DisplayUtils.getStringValue(lostDetailMap, "clingid");
                    ArrayList foundListmap = DisplayUtils.getListValue(lostDetailMap, "founds");
                    if (foundListmap != null) {
                        int nSize = foundListmap.size();
                        if (nSize > 0) {
                            if (foundRecords == null) {
                                foundRecords = new ArrayList();
                            }
                            Map subMap = null;
                            for (Object obj : foundListmap) {
                                subMap = (Map)obj;
                                LostItem foundItem = new LostItem(subMap);
                                foundRecords.add(foundItem);
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Sends the details request with this activity's listener and does nothing while
     * networkRequester is null. onResume calls it, so each return to the screen fetches again.
     */
    private void registerResponseListener() {
        if (networkRequester != null) {
            networkRequester.requestFoundDeviceDetails(responseListener);
        }
    }

    private void cacheResponse(Map response) {
        if (response != null) {
            saveCache(buildCacheKey(), response);
        }
    }

    private void refreshListView() {
        // An empty or null list leaves the load-more state as it was.
        if (recordList != null && recordList.size() > 0) {
            // The adapter is created once, bound to recordList itself; later calls only notify it
            // because refreshRecordList mutates that same list.
            if (recordAdapter == null) {
                LogUtil.logInfo(TAG, "setSearchingDevicesRecordList: data list: " + recordList);
                if (recordList != null && recordList.size() > 0) {
                    recordAdapter = new SimpleAdapter(this, recordList, R.layout.my_device_lost_details_record_item,
                                                      recordKeys, recordViewIds);
                    listView.setAdapter(recordAdapter);
                }
            } else {
                recordAdapter.notifyDataSetChanged();
            }

            // Load-more stays on while fewer rows are shown than the server total. For example,
            // totalcount 25 with 10 rows enables it, while 25 rows, or a total of 0, disables it.
            boolean enableLoadMore = true;
            if (recordList.size() >= totalCount) {
                enableLoadMore = false;
            }

            listView.setPullLoadEnable(enableLoadMore);
        } else if (recordAdapter != null) {
            recordAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onRefresh() {
        // Only resets pageIndex to 1 when nothing has been loaded; no request is sent here.
        if (networkRequester != null) {
            if (foundRecords == null || foundRecords.size() <= 0) {
                pageIndex = 1;
            }
        }
    }

    @Override
    protected void onItemClicked(int clickIndex) {
        // clickIndex is treated as one-based, so index 1 opens recordList[0]. Index 0 and indexes
        // past the list size do nothing.
        if (recordAdapter != null && clickIndex > 0) {
            if (clickIndex <= recordList.size()) {
                Map clickedMap = (Map)recordList.get(clickIndex - 1);
                // The row map is wrapped back into a LostItem, and its lostId goes under "daytime"
                // with maptype 3 for MapDetailListActivity.
                AbstractPillRecord selRecord = new LostItem(clickedMap);
                Bundle bundle = new Bundle();
                bundle.putInt("maptype", 3);
                bundle.putLong("daytime", selRecord.lostId);
                openActivityWithBundle(MapDetailListActivity.class, bundle);
            }
        }
    }

    @Override
    protected void onLoadMore(boolean isFooterStyle) {
        super.onLoadMore(isFooterStyle);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView)findViewById(R.id.navigation_bar);
    }

    @Override
    protected void initListView() {
        listView = (XListView)findViewById(R.id.list_view_location_records);
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.my_device_lost_details_layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Bundle.getLong returns 0 when the key is missing, so the title and cache key
                // then use 0.
                lostId = bundle.getLong(BUNDLE_KEY_SEARCHING_DEVICE_DETAIL_LOST_ID);
            }
        }

        navBar.setNavTitle(Long.toString(lostId));
        navBar.setNavLeftClickable(true);

        // get from cache
        Map resultMap = getCachedMap(buildCacheKey());
        if (resultMap != null && resultMap.size() > 0) {
            parseLostDetail(resultMap);
            bindHeaderViews();
            refreshRecordList();
            refreshListView();

        }

    }

    @Override
    protected void onResume() {

        super.onResume();
        registerResponseListener();
    }

}

/*
 * Shows a user's past medicine-reminder history as a scrolling list of day headers and entries,
 * paging it in from the server and caching it in the local history table. onCreate takes the user
 * from the launching intent and first fills the list from whatever the table already holds.
 * onResume then clears that user's rows and requests page 1. Each history response saves its
 * entries, then rebuilds the whole cell list from the table on the UI thread. More pages are
 * requested when the adapter reports its last item, but only after a first response has arrived
 * and while fewer days than the server's total have been received; a broadcast receiver,
 * registered in onResume and removed in onPause, marks matching entries as taken.
 */
package com.tortavia.cling.homepage.medicine;

import app.adapter.MedicineHistoryAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.VersionUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.model2.PillHistory;
import app.model2.PillInfo;
import app.gps.db.MedicineHistoryDao;
import app.gps.db.MedicineInfoDao;
import app.net.ResponseListener;
import app.net.ServerRequest;

public class MedecineHistoryActivity extends ClingFinalBaseActivity {

    private static final String logTag = MedecineHistoryActivity.class.getSimpleName();

    /**
     * Backing list for the adapter. The adapter is built once from this list and later only
     * notified, so the list is cleared and refilled in place rather than replaced.
     */
    private ArrayList cellDataList = null;

    private RecyclerView recyclerView = null ;

    /**
     * pageIndex is the 1-based page the next request asks for and is reset to 1 on each resume.
     * pageSize is the number of rows asked for per request. totalCount holds the server's
     * totalcount, which loadNextPage compares with the number of days received so far.
     */
    private int     pageIndex = 1 , pageSize = 15 , loadedCount = pageSize , totalCount = 0 , pendingCount = 0;

    /**
     * isSelfUser is true when the shown user is the signed-in one. historyLoaded stays false from
     * onCreate until the first history response has rebuilt the list, so cells shown from the
     * database alone never trigger paging.
     */
    private boolean  isLoading , isSelfUser = true , historyLoaded = false;

    private long  lastTimestamp = 0;

    /**
     * Defaults to the signed-in user. onCreate replaces it with the userid extra whenever extras
     * are present, and Bundle.getInt gives 0 if that key is absent.
     */
    private int userId  = DeviceState.getInstance().getUserId();

    /**
     * Holds one entry per day object received from the server, across all pages since the last
     * resume. Its size is how loadNextPage tells whether more days remain.
     */
    private ArrayList dateList = new ArrayList();

    private MedicineHistoryAdapter adapter = null;

    /**
     * Called by the adapter when it reaches its last item; ignored until the first server page has
     * been applied.
     */
    private MedicineHistoryAdapter.OnHistoryActionListener lastItemListener = new MedicineHistoryAdapter.OnHistoryActionListener() {
        @Override
        public void onLastItemReached() {
            LogUtil.logInfo(logTag, "onLastItem is in");
            if (historyLoaded)
                loadNextPage();
        }
    };

    // Adds a day header cell whenever the day changes, followed by one cell per past history entry.
    private  void appendDayCells(ArrayList arrHistory, long lastCellDayStart, int userId) {
        // curDayStart carries the day of the last cell already in the list, so a run of entries on
        // that day gets no second header. Example: with lastCellDayStart = day D and entries at D
        // 08:00, D 20:00 and D+1 09:00, the output is cell, cell, header D+1, cell.
        long curDayStart = lastCellDayStart;
        ArrayList arrFilteredHistory = new ArrayList();
        for (Object entory : arrHistory) {
            PillHistory phsm = (PillHistory) entory;
            // Entries whose scheduled time is still in the future are dropped, so upcoming
            // reminders never appear in the history.
            if (phsm.getPillTimeStamp() <= DateUtils.getNowSeconds())
                arrFilteredHistory.add(phsm);
        }
        for (Object entory : arrFilteredHistory) {
            PillHistory phsm = (PillHistory) entory;
            // A header is inserted only when the day differs from the previous entry's, so the
            // input must already be grouped by day. A header's PillHistory carries only the
            // day-start timestamp.
            long day = DateUtils.getDayBeginSeconds(phsm.getPillTimeStamp());
            if (curDayStart != day) {
                MedicineHistoryAdapter.HistoryCellModel mhcm1 = new MedicineHistoryAdapter.HistoryCellModel();
                mhcm1.userId = userId;
                mhcm1.isHeader = true;
                mhcm1.history = new PillHistory();
                mhcm1.history.setPillTimeStamp(day);
                cellDataList.add(mhcm1);
                curDayStart = day;
            }
            MedicineHistoryAdapter.HistoryCellModel mhcm = new MedicineHistoryAdapter.HistoryCellModel();
            mhcm.userId = userId;
            mhcm.isHeader = false;
            mhcm.history = phsm;
            cellDataList.add(mhcm);
        }
    }

    /**
     * Builds cells from the locally saved history for userId, limited to entries up to now; an
     * empty or null result adds nothing.
     */
    private void loadCellsFromDb(int userId) {
        long now = DateUtils.getNowSeconds();
        ArrayList arrHistory = MedicineHistoryDao.getInstance().listBeforeTimestamp(now, userId);

        if (arrHistory == null || arrHistory.size() == 0)
            return;
        // The first entry's day header is added here and its day is passed on as lastCellDayStart,
        // so appendDayCells does not repeat it.
        long firstHistoryDay = DateUtils.getDayBeginSeconds( ((PillHistory)arrHistory.get(0)).getPillTimeStamp());
        MedicineHistoryAdapter.HistoryCellModel mhcm = new MedicineHistoryAdapter.HistoryCellModel();
        mhcm.userId = userId;
        mhcm.isHeader = true;
        mhcm.history = new PillHistory();
        mhcm.history.setPillTimeStamp(firstHistoryDay);
        cellDataList.add(mhcm);
        appendDayCells(arrHistory, firstHistoryDay, userId);
    }

    /**
     * Handles both pill/allpill and pill/history responses, telling them apart by URL prefix under
     * the server base URL.
     */
    ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onNetworkFailed(ServerRequest sr, Object errorData) {
            // Only history failures are reported to the user; failures of other requests are
            // ignored here.
            if (sr.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/history")) {
                showErrorMessage(errorData);
            }
        }

        @Override
        public void onResponse(ServerRequest sr, String json) {
        }

        @Override
        public boolean onResponse(ServerRequest sr, HashMap mapResult)  {
            if (sr.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/allpill")) {
                LogUtil.logInfo(logTag, "onResponse pill/allpill map is " + mapResult.toString());
                Map map = DisplayUtils.getMap(mapResult, "data");
                ArrayList arrPills = DisplayUtils.getList(map , "pills");
                if (arrPills != null && arrPills.size() > 0) {
                    for (Object o : arrPills) {
                        Map item = (Map) o;
                        PillInfo pillinfo = new PillInfo();
                        pillinfo.setPillId(DisplayUtils.getInt(item, "id"));
                        pillinfo.setTimes(DisplayUtils.getFloat(item, "times"));
                        pillinfo.setTotalNumber(DisplayUtils.getFloat(item, "totalnumber"));
                        pillinfo.setRemainNumber(DisplayUtils.getFloat(item, "remainder"));
                        pillinfo.setUrl(DisplayUtils.getString(item, "url"));
                        pillinfo.setName(DisplayUtils.getString(item, "name"));
                        MedicineInfoDao.getInstance().save(pillinfo, userId);
                    }
                }
                // The history request is sent only after all pill records in the response have
                // been saved.
                requestHistoryPage();
            }

            else if (sr.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/history")) {
                dismissProgressAsync();
                loadedCount = 0;
                LogUtil.logInfo(logTag, "onResponse pill/history map is " + mapResult.toString());

                ArrayList arrHistory = new ArrayList();
                Map map = DisplayUtils.getMap(mapResult, "data");
                // totalcount is later compared with dateList.size(), that is, with the number of
                // day objects received, not the number of entries.
                totalCount = DisplayUtils.getInt(map,"totalcount");
                ArrayList arrMapDailyReports = DisplayUtils.getList(map, "datas");
                LogUtil.logInfo(logTag, "arrMapDailyReports.size is "+arrMapDailyReports.size());
                if (arrMapDailyReports.size() > 0) {
                    for (Object obj : arrMapDailyReports) {
                        Map mapOneDayEntry = (Map) obj;

                        Long lDate = DisplayUtils.getLong(mapOneDayEntry, "date");
                        // Every day object is recorded, including days with no history, so the
                        // paging count advances even for empty days.
                        dateList.add(lDate);
                        ArrayList arrMapOnedayHistory = DisplayUtils.getList(mapOneDayEntry, "history");
                        LogUtil.logInfo(logTag, "arrMapOnedayHistory.size is " + arrMapOnedayHistory.size());
                        LogUtil.logInfo(logTag, "arrMapOnedayHistory is " + arrMapOnedayHistory.toString());
                        if (arrMapOnedayHistory.size() > 0) {
                            loadedCount += arrMapOnedayHistory.size();

                            // Each entry gets a consecutive local timestamp starting at the
                            // current milliseconds. For example, three entries get now, now+1 and
                            // now+2, so each entry of a day has a distinct value.
                            long lDate_ = DateUtils.getNowMillis();
                            for (Object o : arrMapOnedayHistory) {
                                Map item = (Map) o;
                                PillHistory phsm = new PillHistory();
                                phsm.setTimeStamp(lDate_++);
                                phsm.setPillTimeStamp(DisplayUtils.getLong(item, "time"));
                                phsm.setReminderId(DisplayUtils.getInt(item , "id") );
                                // Any isconfirm value above 0 counts as taken.
                                phsm.setFinished(DisplayUtils.getInt(item,"isconfirm") > 0);
                                ArrayList arrPills = DisplayUtils.getList(item, "pills");
                                if (arrPills != null && arrPills.size() > 0) {
                                    PillInfo pism = null;
                                    ArrayList arrPillsInfo = new ArrayList();
                                    for (Object o2 : arrPills) {
                                        Map item2 = (Map) o2;
                                        pism = new PillInfo();
                                        pism.setPillId(DisplayUtils.getInt(item2, "id"));
                                        pism.setTimes(DisplayUtils.getFloat(item2, "times"));
                                        pism.setTotalNumber(DisplayUtils.getFloat(item2, "totalnumber"));
                                        pism.setRemainNumber(DisplayUtils.getFloat(item2, "remainder"));
                                        pism.setUrl(DisplayUtils.getString(item2, "url"));
                                        pism.setName(DisplayUtils.getString(item2, "name"));
                                        // Pill details are stored here only when viewing another
                                        // user; for the signed-in user this loop does not store
                                        // them.
                                        if (!isSelfUser)
                                            MedicineInfoDao.getInstance().save(pism, userId);
                                        arrPillsInfo.add(pism);
                                    }
                                    phsm.setPills(arrPillsInfo);
                                }
                                arrHistory.add(phsm);
                                // Each parsed entry is saved right away. Together with the delete
                                // in onResume, the table accumulates the pages fetched since the
                                // last resume.
                                MedicineHistoryDao.getInstance().save(phsm, userId);
                            }
                        }
                    }
                }
                for (Object entor : arrHistory) {
                    PillHistory phsm = (PillHistory)entor;
                    LogUtil.logInfo(logTag, "phsm in arrHistory is "+phsm.toString());
                }
                // The list is rebuilt from the database rather than appended from arrHistory, so
                // the cells cover every page saved since resume, in the table's order. This runs
                // on the UI thread because the adapter reads the same list.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cellDataList.clear();
                        loadCellsFromDb(userId);
                        LogUtil.logInfo(logTag, "marrCellDataList.size is "+cellDataList.size());
                        for (Object entor : cellDataList) {
                            MedicineHistoryAdapter.HistoryCellModel mhcm = (MedicineHistoryAdapter.HistoryCellModel)entor;
                            LogUtil.logInfo(logTag, "mhcm in marrCellDataList is "+mhcm.toString());
                        }
                        // Set only now, so paging starts after real server data is in the list.
                        historyLoaded = true ;
                        refreshAdapter();
                    }
                });
            }
            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest sr, Object file) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest sr, HttpResponse httpResponse) {
            return false;
        }
    };

    private void loadNextPage() {

        LogUtil.logInfo(logTag, "marrDate.size(): %d, mnTotalDayCounts: %d", dateList.size(), totalCount);
        // Stops once the number of days received reaches totalCount. While totalCount is still 0,
        // no further page is requested.
        if (dateList.size() >= totalCount)
            return;
        // After a resume resets pageIndex to 1, the first extra request asks for page 2 and each
        // later one for the next page.
        if (pageIndex <= 1)
            pageIndex = 2;
        else
            pageIndex += 1;
        requestHistoryPage();
    }

    private void requestHistoryPage() {
        // networkRequester comes from the base activity; when it is null the request is skipped.
        if (networkRequester != null) {
            networkRequester.requestRemindHistory(userId, pageIndex, pageSize,responseListener);
        }
    }

    private void refreshAdapter() {
        // Always posts to the UI thread, since it is called from network callbacks and the
        // receiver. The first call creates the adapter and attaches the last-item listener; later
        // calls only notify it of changed data.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter == null) {
                    adapter = new MedicineHistoryAdapter(MedecineHistoryActivity.this, cellDataList, userId);
                    adapter.setHistoryListener(MedecineHistoryActivity.this.lastItemListener);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }


    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView)findViewById(R.id.navigation_medecine_history);
        navBar.setNavTitle(R.string.Pill_History);
    }

    @Override
    protected void onRefresh() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(logTag);

        recyclerView = (RecyclerView)findViewById(R.id.pill_history_recyclerview);
        // MyLinearLayoutManager is used so that an index error during layout, while the list is
        // being rebuilt, does not end the activity.
        LinearLayoutManager layoutManager = new MyLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Must exist before loadCellsFromDb and refreshAdapter below, which both use it.
        cellDataList = new ArrayList();


        Intent it = this.getIntent();
        if (it != null) {
            Bundle bd = it.getExtras();
            if (bd != null) {
                userId = bd.getInt("userid");
            }
        }
        LogUtil.logInfo(logTag, "mnUserid is "+userId);
        // isSelfUser decides whether pill details parsed from history are saved for this user.
        if (DeviceState.getInstance().getUserId() != userId)
            isSelfUser = false;
        else
            isSelfUser = true;

        // The saved history is shown immediately, before onResume clears it and asks the server.
        loadCellsFromDb(userId);
        historyLoaded = false;
        refreshAdapter();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(confirmReceiver);
    }

    private BroadcastReceiver confirmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.tortavia.cling.bleservice.ACTION_CLING_AURA_PILLREMIND_CONFIRMED".equals(intent.getAction())) {
                LogUtil.logInfo(logTag, "get ACTION_CLING_AURA_PILLREMIND_CONFIRMED ");
                Bundle data = intent.getBundleExtra("pillremindinfo");
                ArrayList pillremindinfo = data.getStringArrayList("pillremindinfo");
                if (pillremindinfo != null && pillremindinfo.size() > 0) {
                    Iterator iterator = pillremindinfo.iterator();
                    while (iterator.hasNext()) {
                        String strInfo = (String) iterator.next();
                        // Each entry is "reminderId,timestamp"
                        String[] arrStr = strInfo.split(",");
                        int id = Integer.valueOf(arrStr[0]);
                        long timestamp = Long.valueOf(arrStr[1]);
                        // Both reminder id and scheduled time must match. Every matching cell is
                        // marked, then the adapter is refreshed once per broadcast string.
                        if (cellDataList != null && cellDataList.size() > 0) {
                            for (Object o : cellDataList) {
                                MedicineHistoryAdapter.HistoryCellModel mhcm = (MedicineHistoryAdapter.HistoryCellModel) o;
                                PillHistory histroy = mhcm.history;
                                if (histroy != null) {
                                    if (histroy.getPillTimeStamp() == timestamp) {
                                        if (histroy.getReminderId() == id) {
                                            histroy.setFinished(true);
                                        }
                                    }
                                }
                            }
                            refreshAdapter();
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_AURA_PILLREMIND_CONFIRMED");

        if (VersionUtil.supportsReceiverFlags()) {
            // Where receiver flags are supported, the receiver is not exported, so only broadcasts
            // from within the app reach it; otherwise senders must hold
            // VersionUtil.RECEIVER_PERMISSION.
            registerReceiver(confirmReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
            registerReceiver(confirmReceiver, intentFilter, VersionUtil.RECEIVER_PERMISSION, null);

        // When logged in, the cached rows for this user are dropped and paging restarts from page
        // 1 with an empty day list, so each resume reloads history from the first page.
        if (DisplayUtils.isLoggedIn()) {

            pageIndex = 1;
            dateList.clear();

            MedicineHistoryDao.getInstance().deleteByUserId(userId);

            showDefaultProgress();
            requestHistoryPage();

        }
    }

    @Override
    protected void setActivityContentLayout() {

        setContentView(R.layout.layout_medecine_history_view);
    }

    // Swallows the IndexOutOfBoundsException RecyclerView may throw when the data changes during layout.
    public class MyLinearLayoutManager extends LinearLayoutManager {
        public MyLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }
}

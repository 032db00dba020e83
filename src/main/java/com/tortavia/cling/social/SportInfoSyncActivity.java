/*
 * Shows the sport-data sync options as a list built from two parallel resource arrays, icons and
 * titles, and opens the detail screen when the first row is tapped. A tap on that row first looks
 * in MacUrlDao for a QR record stored for the device's MAC address. If one exists, the detail
 * screen opens straight away. Otherwise the MAC and the device's clingId are sent to the server,
 * and syncCallback stores the returned data before opening the same screen. onCreate must fill the
 * arrays and find the list view before refreshList runs, because refreshList reads all three.
 */
package com.tortavia.cling.social;

import app.adapter.SimpleMapAdapter;
import app.util2.ClingCommonUtil;
import app.util2.MacUrlDao;
import app.health.model.WechatQrInfo;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DeviceState;
import app.util.LogUtil;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class SportInfoSyncActivity extends ClingFinalBaseActivity {

    private static final String logTag = SportInfoSyncActivity.class.getSimpleName();
    /**
     * Extras key and its values for where the screen was opened from; onCreate only checks for the
     * FRIEND value, so a missing key (read as 0) or any other value gets the settings title.
     */
    public static final String STRING_SPORTINFOSYNCACTIVITY_LAUNCH_SOURCE_INDEX = "Launch source index";
    public static final int INT_SPORTINFOSYNCACTIVITY_LAUNCH_SOURCE_INDEX_FROM_SETTING = 0;
    public static final int INT_SPORTINFOSYNCACTIVITY_LAUNCH_SOURCE_INDEX_FROM_FRIEND = 1;

    /**
     * Filled in onCreate; itemCount is the icon array's length, and refreshList reads titles with
     * the same index.
     */
    private int[] iconResIds = null;
    private String[] titles = null;
    private int itemCount = 0;
    private int launchSource = 0;
    private ListView syncListView = null;
    private SimpleMapAdapter adapter = null;
    /**
     * Holds one map per row, keyed by the names in itemKeys, and is the list that the adapter
     * shows.
     */
    private List itemList = new ArrayList();
    /**
     * Order matters: each key here is paired with the view id at the same position in itemViewIds.
     */
    private String[] itemKeys = {
            "icon", "title"
    };
    private int[] itemViewIds = {
            R.id.icon, R.id.title
    };

    /**
     * item click handlers/listeners
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            LogUtil.logInfo(logTag, "the position is " + position);
            // Only the first row does anything; taps on other rows are only logged.
            if (position == 0) {
                PERIPHERAL_DEVICE_INFO_CONTEXT info = DeviceState.getInstance().getDeviceInfo();
                String macAddr = DeviceState.getInstance().macAddress;
                // A missing MAC or missing device info shows tips19 and nothing is sent, so no
                // callback ever opens the detail screen.
                if (macAddr != null) {
                    WechatQrInfo qr = MacUrlDao.getInstance().queryByMac(macAddr);
                    if (qr != null) {
                        // A stored QR record means no network call is needed.
                        startSyncDetail(0);
                    } else if (networkRequester != null && info != null
                            && info.clingId != null) {
                        networkRequester.sendMacAddress(macAddr, info.clingId, syncCallback);
                    } else {
                        showToast(R.string.tips19);
                    }
                } else {
                    showToast(R.string.tips19);
                }

            }

        }
    };

    /**
     * Opens the detail activity with the chosen target under "sync2what". It posts through
     * runOnUiThread because the network callbacks also call it, and they may not run on the UI
     * thread.
     */
    private void startSyncDetail(final int target) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                Bundle bundle = new Bundle();
                bundle.putInt("sync2what", target);
                openActivityWithBundle(SportInfoSyncDetailActivity.class, bundle);

            }
        });

    }

    /**
     * Rebuilds itemList from the arrays, so calling it again does not add duplicate rows. The
     * adapter is created on the first call and only notified after that.
     */
    private void refreshList() {
        if (itemList != null) {
            itemList.clear();
            for (int i = 0; i < itemCount; i++) {
                Map map = new HashMap();
                map.put("icon", iconResIds[i]);
                map.put("title", titles[i]);
                itemList.add(map);

            }
            if (null == adapter) {
                adapter = new SimpleMapAdapter(this, itemList, R.layout.cling_sportinfosync_list_item, itemKeys, itemViewIds);
                syncListView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            // The click listener is set again on every refresh; that is harmless because a new
            // call replaces the earlier listener.
            syncListView.setOnItemClickListener(itemClickListener);
        }

    }

    /**
     * Handles the reply to sendMacAddress; requests are told apart by the start of their URL, the
     * base URL followed by the wechat device path.
     */
    private ResponseListener syncCallback = new ResponseListener() {

        @Override
        public boolean onSimpleResponse(ServerRequest serverRequest, HttpResponse httpResponse) {
            // Only logs; returning false leaves any further handling to ServerRequest's caller.
            if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/wechat/device?")) {

                // succeed
                LogUtil.logInfo(logTag, "send mac address succeed");

            }

            return false;
        }

        @Override
        public boolean onResponse(ServerRequest serverRequest, HashMap map) {
            if (serverRequest != null && serverRequest.url != null) {
                if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/wechat/device?")) {

                    // succeed
                    if (map != null) {
                        // The record is built from the "data" map and replaces any earlier record
                        // for the same key, so the next tap on the first row finds it in the DAO.
                        Map dataMap = (Map)map.get("data");
                        if (dataMap != null) {
                            WechatQrInfo qr = new WechatQrInfo(dataMap);
                            MacUrlDao.getInstance().insertOrReplace(qr);
                        }
                        // The detail screen opens even when "data" is missing; in that case it
                        // finds no record and shows no QR image.
                        startSyncDetail(0);
                    }
                }

            }

            return true;
        }

        @Override
        public void onResponse(ServerRequest serverRequest, String responseBody) {

        }

        @Override
        public void onFileDownloadResponse(ServerRequest serverRequest, Object file) {

        }

        // A failed MAC upload still opens the detail screen, which then has no QR record unless
        // one was stored earlier.
        @Override
        public void onNetworkFailed(ServerRequest serverRequest, Object error) {
            if (serverRequest != null && serverRequest.url != null) {
                if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/wechat/device?")) {
                    // failed
                    LogUtil.logInfo(logTag, "send mac address failed");
                    startSyncDetail(0);
                }

            }

            // Runs for every failed request, not only for the MAC upload.
            showErrorMessage(error);
        }

    };

    @Override
    protected void initNavBar() {
        this.navBar = (NavigationBarView)this.findViewById(R.id.sportinfosync_navigation_bar);
    }

    @Override
    protected void onRefresh() {

    }

    @Override
    protected void onNetworkReady() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(logTag);
        TextView t = (TextView)this.findViewById(R.id.sport_info_sync_tip);
        // That package build replaces the default tip text.
        if (ClingCommonUtil.isGeheatPackage() == true) {
            t.setText(R.string.tip_sport_info_sync_geheat_tip);
        }
        TypedArray imgs = getResources().obtainTypedArray(R.array.arr_cling_sportsync_top_icon);
        // The icon array sets the row count; titles must have at least this many entries or
        // refreshList goes past the end of the array.
        itemCount = imgs.length();
        iconResIds = new int[itemCount];
        for (int i = 0; i < itemCount; i++) {
            iconResIds[i] = imgs.getResourceId(i, 0);
        }
        // TypedArray objects are shared and must be recycled once the resource ids have been
        // copied out.
        imgs.recycle();
        titles = getResources().getStringArray(R.array.arr_cling_sportsync_top_title);
        syncListView = (ListView)this.findViewById(R.id.sport_info_sync_listview);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Bundle.getInt gives 0 when the key is missing, which matches the FROM_SETTING
                // value.
                launchSource = bundle.getInt(SportInfoSyncActivity.STRING_SPORTINFOSYNCACTIVITY_LAUNCH_SOURCE_INDEX);
            }
        }

        if (launchSource == SportInfoSyncActivity.INT_SPORTINFOSYNCACTIVITY_LAUNCH_SOURCE_INDEX_FROM_FRIEND) {
            this.navBar.setNavTitle(R.string.settings_bind_wechat);
        } else {
            this.navBar.setNavTitle(R.string.tips20);
        }

        // Runs last, after the arrays and the list view are ready.
        refreshList();

    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_cling_sportinfosync_detail);
    }

}

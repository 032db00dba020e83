/*
 * Debug menu that lists thirteen fixed titles and opens a matching test activity when one is
 * tapped. populateMenu builds one map per row, with the title under "title", and binds the rows
 * through a SimpleAdapter. onItemClicked maps the click index to an activity class through the
 * item-id constants. The constants and the row order must stay aligned: the n-th row added in
 * populateMenu is opened by the constant equal to n.
 */
package com.tortavia.cling.menu.sandbox;

import android.os.Bundle;
import android.widget.SimpleAdapter;

import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SandboxActivity extends ClingFinalBaseActivity {

    private String TAG = SandboxActivity.class.getSimpleName();

    private SimpleAdapter menuAdapter;
    /**
     * Ids start at 1 because onItemClicked receives a one-based index, and each value equals the
     * position of its row in populateMenu.
     */
    private final int debugLogItemId = 1;
    private final int bleSignalItemId = 2;
    private final int minuteDataItemId = 3;
    private final int minuteTimestampItemId = 4;
    private final int bleTimingItemId = 5;
    private final int bleDisconnectItemId = 6;
    private final int uploadMinuteItemId = 7;
    private final int bleCommandItemId = 8;
    /**
     * Row 9, titled "Searching Cling Device", opens the lost-device report screen.
     */
    private final int reportLostItemId = 9;
    private final int bezierItemId = 10;
    private final int staminaItemId = 11;
    private final int loginItemId = 12;
    private final int dbItemId = 13;

    /**
     * Rows are added in the order of the item-id constants. Inserting a row here shifts every
     * later row, so the constants and switch cases must be renumbered to match.
     */
    private void populateMenu() {

        String[] itemKeys = new String[] { "title" };
        int[] itemNamesId = new int[] { R.id.f001 };
        ArrayList dataMapList = new ArrayList();
        Map dataMap = new HashMap();
        dataMap.put(itemKeys[0], "Debug log");
        dataMapList.add(dataMap);
        dataMap = new HashMap();
        dataMap.put(itemKeys[0], "BT Signal");
        dataMapList.add(dataMap);
        dataMap = new HashMap();
        dataMap.put(itemKeys[0], "Email Minute Data");
        dataMapList.add(dataMap);
        dataMap = new HashMap();
        dataMap.put(itemKeys[0], "Debug Data Sync");
        dataMapList.add(dataMap);
        dataMap = new HashMap();
        dataMap.put(itemKeys[0], "BLE Timing Debug");
        dataMapList.add(dataMap);
        dataMap = new HashMap();
        dataMap.put(itemKeys[0], "Ble Disonnect Count Test");
        dataMapList.add(dataMap);
        dataMap = new HashMap();
        dataMap.put(itemKeys[0], "Upload Minute Data to Server");
        dataMapList.add(dataMap);
        dataMap = new HashMap();
        dataMap.put(itemKeys[0], "Debug Ble Command");
        dataMapList.add(dataMap);

        dataMap = new HashMap();
        dataMap.put(itemKeys[0], "Searching Cling Device");
        dataMapList.add(dataMap);

        dataMap = new HashMap();
        dataMap.put(itemKeys[0], "Bezier Test");
        dataMapList.add(dataMap);

        dataMap = new HashMap();
        dataMap.put(itemKeys[0], "Stamina Test");
        dataMapList.add(dataMap);

        dataMap = new HashMap();
        dataMap.put(itemKeys[0], "Login Text");
        dataMapList.add(dataMap);

        dataMap = new HashMap();
        dataMap.put(itemKeys[0], "Db Text");
        dataMapList.add(dataMap);

        // The single key "title" is bound to the one view id in the row layout.
        menuAdapter = new SimpleAdapter(SandboxActivity.this, dataMapList, R.layout.f001_item_simple_display_layout,
                                        itemKeys, itemNamesId);
        listView.setAdapter(menuAdapter);
    }

    @Override
    protected void onItemClicked(int clickIndex) {

        Class<?> activityClass = null;

        // Indexes outside 1 to 13, including 0, match no case and leave activityClass null, so
        // nothing opens.
        switch (clickIndex) {
        case debugLogItemId:
            activityClass = (Class<?>)DebugLogActivity.class;
            break;
        case bleSignalItemId:
            activityClass = (Class<?>)BleDeviceSignalActivity.class;
            break;
        case minuteDataItemId:
            activityClass = (Class<?>)MinuteDataActivity.class;
            break;
        case minuteTimestampItemId:
            activityClass = (Class<?>)MinuteTimestampActivity.class;
            break;
        case bleTimingItemId:
            activityClass = (Class<?>)BleTimingActivity.class;
            break;
        case bleDisconnectItemId:
            activityClass = (Class<?>)BleDisconnectCountTestActivity.class;
            break;
        case uploadMinuteItemId:
            activityClass = (Class<?>)UploadMinuteDataActivity.class;
            break;
        case bleCommandItemId:
            activityClass = (Class<?>)BleCommandDbgActivity.class;
            break;
        case reportLostItemId:
            activityClass = (Class<?>)ReportMyLostedDeviceActivity.class;
            break;
        case bezierItemId:
            activityClass = (Class<?>)BezierTestActivity.class;
            break;
        case staminaItemId:
            activityClass = (Class<?>)StaminaTestActivity.class;
            break;
        case loginItemId:
            activityClass = (Class<?>)LoginTestActivity.class;
            break;
        case dbItemId:
            activityClass = (Class<?>)DbTestActivity.class;
            break;
        }
        if (activityClass != null) {
            openActivity(activityClass);
        }

    }

    @Override
    protected void onRefresh() {

    }

    @Override
    protected void onNetworkReady() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);

        // Both views are checked for null before use. The menu is static, so pull-to-refresh and
        // load-more are turned off.
        if (navBar != null) {
            navBar.setNavTitle("Sandbox");
        }

        if (listView != null) {
            listView.setPullLoadEnable(false);
            listView.setPullRefreshEnable(false);
        }

        populateMenu();
    }
}

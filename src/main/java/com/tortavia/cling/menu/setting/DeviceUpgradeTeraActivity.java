/*
 * Release-notes screen for a firmware update. It shows the bound device name and the description
 * from DeviceState.updateInfo, plus an upgrade button that opens the upgrade screen when
 * checkUpgradeAvailable allows. Once the BLE service is ready, it styles the button from that same
 * check and re-runs the check on each device-info event. A deregister event schedules a delayed
 * progress dismissal.
 */
package com.tortavia.cling.menu.setting;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.menu.device.UpgradeFMWareActivity;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.model.MinuteData;

public class DeviceUpgradeTeraActivity extends ClingBleBaseActivity {

    TextView deviceNameView;
    TextView releaseNotesView;
    TextView upgradeButton;

    /**
     * Uses the same lookup order as DeviceInfoTeraActivity.checkFirmwareUpgrade, but handles
     * missing data the opposite way: that method returns false where this one returns true.
     */
    boolean checkUpgradeAvailable() {
        PERIPHERAL_DEVICE_INFO_CONTEXT cachedDeviceInfoContext = DeviceState.getInstance().getDeviceInfo();

        if (cachedDeviceInfoContext == null || TextUtils.isEmpty(cachedDeviceInfoContext.clingId)) {
            if (communicator != null) {
                cachedDeviceInfoContext = communicator.getmRegDeviceInfo();
                if (cachedDeviceInfoContext != null) {
                    LogUtil.logInfo(logTag, "devinfo is " + cachedDeviceInfoContext.toString());
                } else {
                    LogUtil.logInfo(logTag, "devinfo is null");
                }
            }
        }

        // compare the device's software version with the available firmware version
        if (cachedDeviceInfoContext != null && !TextUtils.isEmpty(cachedDeviceInfoContext.softwareVersion) &&
                DeviceState.getInstance().updateInfo != null && !TextUtils.isEmpty(DeviceState.getInstance().updateInfo.version)) {
            return DisplayUtils.compareVersion(DeviceState.getInstance().updateInfo.version, cachedDeviceInfoContext.softwareVersion) > 0;
        }
        // without both versions to compare, the upgrade is offered
        return true;
    }

    /**
     * Same styling as the device-info screen: green text on ic_bonus_icon when an upgrade is
     * flagged, black text on ic_upgrade otherwise.
     */
    void setUpgradeButtonState(boolean showUpgradeTip) {

        if (showUpgradeTip) {
            upgradeButton.setTextColor(getResources().getColor(R.color.cling_color_green2));
            upgradeButton.setBackground(getResources().getDrawable(R.drawable.ic_bonus_icon));
        } else {
            upgradeButton.setTextColor(getResources().getColor(R.color.cling_color_black));
            upgradeButton.setBackground(getResources().getDrawable(R.drawable.ic_upgrade));
        }
    }

    void setupDeviceName() {
        String bindName = ClingSharedPreferenceUtil.getInstance().getBindName();
        if (!TextUtils.isEmpty(bindName)) {
            deviceNameView.setText(bindName);
        } else {
            deviceNameView.setText("");
        }
    }

    /**
     * When updateInfo is null, the notes view keeps its layout text; a null desc leaves the view
     * empty.
     */
    void setupReleaseNotes() {
        if (DeviceState.getInstance().updateInfo != null) {
            releaseNotesView.setText(DeviceState.getInstance().updateInfo.desc);
        }
    }

    /**
     * Re-checks at tap time. Because missing version data counts as available, the upgrade screen
     * also opens when nothing can be compared.
     */
    private void onUpgradeClick(View v) {
        if (checkUpgradeAvailable()) {
            openActivity(UpgradeFMWareActivity.class);
        }
    }

    /**
     * Stays null until onServiceReady copies communicatorService into it. While it is null,
     * checkUpgradeAvailable skips the fallback to registered info.
     */
    protected ClingCommunicatorService communicator = null;

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.tera_navi_bar);
        navBar.setNavTitle("新版本内容");
    }

    @Override
    protected void onServiceReady() {

        LogUtil.logInfo(logTag, "onBleServiceConnected() is in");

        if (communicatorService != null) {
            communicator = communicatorService;
        }

        // kind of update devinfo view
        setUpgradeButtonState(checkUpgradeAvailable());

        // Only device-info and deregister events do anything here, and every device-info event
        // re-runs the availability check.
        communicator.SetCommCallback(new ClingCommunicatorService.DeviceEventListener() {
            @Override
            public void onMinuteData(MinuteData minuteData) {

            }

            @Override
            public void onDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT dev_dcontext) {
                setUpgradeButtonState(checkUpgradeAvailable());
            }

            @Override
            public void onRegistered() {
            }

            @Override
            public void onBindingChanged() {
            }

            @Override
            public void onBindSucceeded() {
            }

            @Override
            public void onSyncStarted() {
            }

            @Override
            public void onSyncFinished() {
            }

            @Override
            public void onConnectionReady() {

            }

            @Override
            public void onProgress(int p) {

            }

            @Override
            public void onDailyActivityUpdated() {

            }

            @Override
            public void onAlarmUpdated() {
            }

            @Override
            public void onStatusChanged(boolean status, boolean onHeartRateStartFinished) {

            }

            @Override
            public void onDeregisterFinished(boolean status, boolean success) {
                LogUtil.logInfo(logTag, "onDeregisterDone is in");
                // A 10-second delayed task dismisses any progress being shown. Unlike the
                // device-info screen, this one stays open after deregistration.
                if (unbindTimeoutHandler != null) {

                    // 10s timeout for device unbind
                    unbindTimeoutHandler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressAsync();
                                }
                            }, 10000
                    );
                }

                if (!success) {
                    LogUtil.logInfo(logTag, "ble unbind failed");
                }
            }

            @Override
            public void onHeartRateStart() {

            }

            @Override
            public void onDistanceUpdate(double totalDist) {
            }
        });
    }

    Handler unbindTimeoutHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindRequested = true;
        // Created on the main thread, so the delayed dismissal runs on the main looper.
        unbindTimeoutHandler = new Handler();

        deviceNameView = (TextView) findViewById(R.id.activity_upgrade_device_name);
        releaseNotesView = (TextView) findViewById(R.id.activity_upgrade_notes);
        upgradeButton = (TextView) findViewById(R.id.activity_upgrade_button);

        // The button starts in its plain look until the service is ready and the availability
        // check runs.
        setUpgradeButtonState(false);

        upgradeButton.setOnClickListener(v -> onUpgradeClick(v));

        setupDeviceName();
        // The name and notes come only from preferences and DeviceState, so they do not refresh
        // when the service connects.
        setupReleaseNotes();
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_device_upgrade);
    }
}

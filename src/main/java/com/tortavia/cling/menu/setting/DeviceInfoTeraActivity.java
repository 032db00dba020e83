/*
 * Lists details of the bound device as title/value rows, and hosts the firmware-upgrade entry, the
 * unbind flow and a static ephemeris download started from onNavText2Clicked. setupDeviceInfo
 * rebuilds the shared infoItems list on the UI thread. Its data comes from the DeviceState cache
 * until onServiceReady supplies a communicator, and from the communicator's registered info after
 * that. The service listener then refreshes rows and the upgrade button on device-info and
 * sync-start events, and maintains the connected flag that gates the download. Unbinding runs
 * through UnbindConfirmListener, and the deregister callback closes the screen.
 */
package com.tortavia.cling.menu.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import callback.DownloadCallback;

public class DeviceInfoTeraActivity extends ClingBleBaseActivity {

    RecyclerView infoRecyclerView;
    TextView deviceNameView;
    TextView upgradeView;
    TextView unbindView;
    DeviceInfoAdapter infoAdapter;
    ArrayList<DeviceInfoModel> infoItems;

    /**
     * Plain holder for one row: the label and the text shown beside it. Both stay null until
     * setupDeviceInfo fills them.
     */
    class DeviceInfoModel {
        String strTitle;
        String strValue;

        public String toString() {
            return "DeviceInfoModel{" +
                    "strTitle='" + strTitle + '\'' +
                    ", strValue='" + strValue + '\'' +
                    '}';
        }
    }

    class DeviceInfoViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView valueView;

        /**
         * A null model leaves the views untouched, so a recycled holder would keep its previous
         * row's text.
         */
        void bind(DeviceInfoModel model) {
            if(model != null) {
                titleView.setText(model.strTitle);
                valueView.setText(model.strValue);
            }
        }

        public DeviceInfoViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.activity_device_info_selection_header);
            valueView = (TextView) itemView.findViewById(R.id.activity_device_info_selection_info);
        }
    }

    class DeviceInfoAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates DeviceInfoViewHolder
            // instances.
            bindItem((DeviceInfoViewHolder) holder, position);
        }

        public void bindItem(DeviceInfoViewHolder holder, int position) {
            holder.bind(infoItems.get(position));
        }

        @Override
        public DeviceInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = getActivityContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            // Each row reuses the item_health layout, and the holder expects it to contain the
            // header and info text views; otherwise its setText calls fail on null.
            View view = inflater.inflate(R.layout.item_health, parent, false);
            DeviceInfoViewHolder deviceInfoViewHolder = new DeviceInfoViewHolder(view);
            return deviceInfoViewHolder;
        }

        @Override
        public int getItemCount() {
            // Reports zero rows while infoItems has not been created yet.
            return infoItems != null? infoItems.size() : 0;
        }
    }

    /**
     * Gives the inner adapter the outer activity as the Context for inflating rows.
     */
    Context getActivityContext() {
        return DeviceInfoTeraActivity.this;
    }

    void setupDeviceInfo() {

        // Posts to the UI thread because this is also called from service callbacks. infoItems
        // backs the adapter, so clearing and refilling it elsewhere could race with binding. When
        // called from onCreate on the UI thread, the runnable runs at once and fills the list
        // before the adapter exists.
        DeviceInfoTeraActivity.this.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (infoItems == null) {
                            infoItems = new ArrayList<>();
                        }
                        // The list is rebuilt from scratch on every call, always as the same five
                        // rows in the same order.
                        infoItems.clear();
                        PERIPHERAL_DEVICE_INFO_CONTEXT cachedDeviceInfoContext = null;

                        // With a communicator, only its registered info is used. If that is null,
                        // every row shows N/A rather than falling back to the DeviceState cache.
                        if (communicator != null) {
                            cachedDeviceInfoContext = communicator.getmRegDeviceInfo();
                            if (cachedDeviceInfoContext != null) {
                                LogUtil.logInfo(logTag, "setupDeviceInfo devinfo is " + cachedDeviceInfoContext.toString());
                            } else {
                                LogUtil.logInfo(logTag, "setupDeviceInfo devinfo is null");
                            }
                        } else {
                            cachedDeviceInfoContext = DeviceState.getInstance().getDeviceInfo();
                        }

                        DeviceInfoModel modelVersion = new DeviceInfoModel();
                        modelVersion.strTitle = "固件版本：";
                        if (cachedDeviceInfoContext != null && !TextUtils.isEmpty(cachedDeviceInfoContext.softwareVersion)) {
                            modelVersion.strValue = cachedDeviceInfoContext.softwareVersion;
                        } else {
                            modelVersion.strValue = "N/A";
                        }
                        LogUtil.logInfo(logTag, "setupDeviceInfo DeviceInfoModel is " + modelVersion.toString());
                        infoItems.add(modelVersion);

                        DeviceInfoModel modelModel = new DeviceInfoModel();
                        modelModel.strTitle = "设备型号：";
                        if (cachedDeviceInfoContext != null && !TextUtils.isEmpty(cachedDeviceInfoContext.modelNumber)) {
                            modelModel.strValue = cachedDeviceInfoContext.modelNumber;
                        } else {
                            modelModel.strValue = "N/A";
                        }
                        infoItems.add(modelModel);

                        DeviceInfoModel modelCling = new DeviceInfoModel();
                        modelCling.strTitle = "序列号：";
                        if (cachedDeviceInfoContext != null && cachedDeviceInfoContext.clingId != null && !TextUtils.isEmpty(cachedDeviceInfoContext.clingId)) {
                            // Ids longer than 20 characters are cut to their first 19. A
                            // 25-character id therefore shows 19 characters, while a 20-character
                            // id shows whole.
                            if (cachedDeviceInfoContext.clingId.length() > 20)
                                modelCling.strValue = cachedDeviceInfoContext.clingId.substring(0, 19);
                            else
                                modelCling.strValue = cachedDeviceInfoContext.clingId;
                        } else {
                            modelCling.strValue = "N/A";
                        }
                        infoItems.add(modelCling);

                        DeviceInfoModel modelTouchVersion = new DeviceInfoModel();
                        modelTouchVersion.strTitle = "触摸屏版本：";
                        if (cachedDeviceInfoContext != null && !TextUtils.isEmpty(cachedDeviceInfoContext.touchVersion)) {
                            modelTouchVersion.strValue = cachedDeviceInfoContext.touchVersion;
                        } else {
                            modelTouchVersion.strValue = "N/A";
                        }
                        infoItems.add(modelTouchVersion);

                        DeviceInfoModel modelEpoch = new DeviceInfoModel();
                        modelEpoch.strTitle = "设备激活时间：";
                        // A zero or negative bond time counts as unset. A positive value is
                        // formatted by DateUtils.formatSeconds with a 24-hour year-month-day
                        // pattern in the US locale, so the digits do not vary with device
                        // language.
                        if (cachedDeviceInfoContext != null && cachedDeviceInfoContext.bondEpoch > 0) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                            modelEpoch.strValue = DateUtils.formatSeconds(cachedDeviceInfoContext.bondEpoch, sdf);
                        } else {
                            modelEpoch.strValue = "N/A";
                        }
                        infoItems.add(modelEpoch);

                        // This is null during onCreate's first call because the adapter is created
                        // afterwards; the adapter picks up the already-filled list when attached.
                        if (infoAdapter != null) {
                            infoAdapter.notifyDataSetChanged();
                        }
                    }
                }
        );
    }

    /**
     * Reads the name saved for the bound device. An empty or missing name clears the label instead
     * of leaving old text.
     */
    void setupDeviceName() {
        String bindName = ClingSharedPreferenceUtil.getInstance().getBindName();
        if (!TextUtils.isEmpty(bindName)) {
            deviceNameView.setText(bindName);
        } else {
            deviceNameView.setText("");
        }
    }

    private void notifyRemoveFinished() {
        DeviceInfoTeraActivity.this.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.logInfo(logTag, "removeDeviceFinished is in");
                        closeActivity();
                    }
                }
        );
    }

    /**
     * Makes the right navigation view a clickable icon whose image marks stale ephemeris data. The
     * icon is sized 25 by 33 dp and offset by 10 dp, each converted to pixels for the current
     * screen.
     */
    private void updateNavigationBar(boolean ephemerisOvertime) {
        navBar.setNavRightViewVisible(true);
        navBar.setNavRightClickable(true);
        navBar.setNavRightImage(ephemerisOvertime ? R.drawable.settings_ic_info_updata_remind : R.drawable.settings_ic_info_updata_normal);
        navBar.setNavRightImageSize(DisplayUtils.dpToPx(25), DisplayUtils.dpToPx(33));
        navBar.offsetNavRightView(DisplayUtils.dpToPx(10));
    }

    private boolean isStaticEphemerisOvertime2() {
        long staticEphemerisLastTimeSeconds = ClingSharedPreferenceUtil.getInstance().getStaticEphemerisUpdateTime();
        long nowSeconds = DateUtils.getNowSeconds();
        // 如果为0，或者大于21天
        long Intervel = nowSeconds - staticEphemerisLastTimeSeconds;
        // The threshold is 60*60*24*21 = 1,814,400 seconds, which fits in an int. With no stored
        // update time (0), the interval is the whole of nowSeconds, far past the threshold, so the
        // reminder icon shows.
        return Intervel > 60 * 60 * 24 * 21;
    }

    private void downloadEphemeris(final DownloadCallback downloadCallback) {
        // Returns without calling any callback method when there is no communicator or no network.
        if (communicator == null || !DisplayUtils.isNetworkAvailable()) return;
        LogUtil.logInfo(logTag, "download peak offline");
        // The updating flag is set on the communicator before the download request and callback
        // are handed to it.
        communicator.setUpdatingAlmanacState(true);
        communicator.downloadStaticEphemerisFromWeb("https://offline-live1.services.u-blox.com/GetOfflineData.ashx?token=YOUR_UBLOX_TOKEN;gnss=gps,glo;alm=gps,glo;period=3;resolution=1", downloadCallback);
    }

    /**
     * 显示下载天文历的弹窗
     */
    private void showDownloadDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dlgView = inflater.inflate(R.layout.xuntianlevel_download_dialog_layout, null);
        AlertDialog updateProfileDlg = alertDialogBuilder.create();
        updateProfileDlg.setView(dlgView, 0, 0, 0, 0);
        // Because the dialog is not cancelable, back or outside taps cannot close it; only the two
        // buttons or the download callbacks dismiss it.
        updateProfileDlg.setCancelable(false);
        updateProfileDlg.show();
        Window dialogWindow = updateProfileDlg.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The height is fixed at 160 dp and applied to the shown dialog's window attributes.
        lp.height = DisplayUtils.dpToPx(160);
        updateProfileDlg.getWindow().setAttributes(lp);

        final AlertDialog dialog = updateProfileDlg;
        final ConstraintLayout progressLayout = dlgView.findViewById(R.id.progressLayout);
        final ConstraintLayout doneLayout = dlgView.findViewById(R.id.downloadDoneLayout);
        // The dialog opens with progressLayout visible and doneLayout hidden; the sure tap swaps
        // them before the download begins.
        progressLayout.setVisibility(View.VISIBLE);
        doneLayout.setVisibility(View.GONE);
        TextView sureTextView = dlgView.findViewById(R.id.download_dialog_sure_text);
        TextView cancelTextView = dlgView.findViewById(R.id.download_dialog_cancel_text);
        final ProgressBar progressBar = dlgView.findViewById(R.id.progressBar);
        final TextView progressTextView = dlgView.findViewById(R.id.progress_text);
        sureTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressLayout.setVisibility(View.GONE);
                doneLayout.setVisibility(View.VISIBLE);

                downloadEphemeris(new DownloadCallback() {
                    @Override
                    public void onSuccess() {
                        // Dismissal and the icon reset are posted to the UI thread because they
                        // touch views from inside the download callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                updateNavigationBar(false);
                            }
                        });

                        DeviceInfoTeraActivity.this.showToast(R.string.settings_xuntianlevel_success);
                        // Storing the current time restarts the 21-day window, so
                        // isStaticEphemerisOvertime2 returns false until the window passes again.
                        ClingSharedPreferenceUtil.getInstance().setStaticEphemerisUpdateTime(DateUtils.getNowSeconds());
                    }

                    @Override
                    public void onProgress(Object total) {
                        // total arrives as an Object and must be a boxed Double holding a
                        // fraction. For example, 0.427 becomes 42.7, truncates to 42 and is shown
                        // as 42%.
                        int result = (int) ((double) total * 100);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(result);
                                progressTextView.setText(result + "%");
                            }
                        });
                    }

                    @Override
                    public void onFailure(int errorcode, String msg) {
                        // On failure the stored update time is left unchanged, so the navigation
                        // icon keeps its current state.
                        dialog.dismiss();
                        DeviceInfoTeraActivity.this.showToast(R.string.settings_xuntianlevel_failed);
                    }
                });
            }
        });
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Builds a non-cancelable message box whose sure and cancel handlers are separate classes
     * given this activity and the dialog. The actual unbind happens in UnbindConfirmListener.
     */
    private void onUnbindClick(View v) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dlgView = inflater.inflate(R.layout.common_message_box_layout, null);
        AlertDialog updateProfileDlg = alertDialogBuilder.create();
        updateProfileDlg.setView(dlgView, 0, 0, 0, 0);
        updateProfileDlg.setCancelable(false);
        updateProfileDlg.show();
        TextView messageBoxTitleTextView = dlgView.findViewById(R.id.message_box_title_text);
        TextView messageBoxMessageTextView = dlgView.findViewById(R.id.message_box_message_text);
        messageBoxTitleTextView.setText(getString(R.string.settings_unbinding_warning));
        messageBoxMessageTextView.setText(getString(R.string.settings_unbinding_warning_message));
        TextView sureTextView = dlgView.findViewById(R.id.message_box_sure_text);
        TextView cancelTextView = dlgView.findViewById(R.id.message_box_cancel_text);
        sureTextView.setText(getString(R.string.settings_unbinding));
        cancelTextView.setText(getString(R.string.settings_cancel));
        sureTextView.setOnClickListener(new UnbindConfirmListener(this, updateProfileDlg));
        cancelTextView.setOnClickListener(new DismissDialogListener(this, updateProfileDlg));
    }

    /**
     * Prefers the DeviceState cache and falls back to the communicator's registered info only when
     * the cache is null or lacks a clingId. Returns false unless both the device version and
     * DeviceState.updateInfo.version are non-empty and compareVersion returns a positive value.
     */
    boolean checkFirmwareUpgrade() {
        boolean shouldUpdate = false;

        PERIPHERAL_DEVICE_INFO_CONTEXT cachedDeviceInfoContext = DeviceState.getInstance().getDeviceInfo();
        if (cachedDeviceInfoContext == null || TextUtils.isEmpty(cachedDeviceInfoContext.clingId)) {
            if (communicator != null) {
                cachedDeviceInfoContext = communicator.getmRegDeviceInfo();
                if (cachedDeviceInfoContext != null) {
                    LogUtil.logInfo(logTag, "checkFirmwareUpgrade devinfo is " + cachedDeviceInfoContext.toString());
                } else {
                    LogUtil.logInfo(logTag, "checkFirmwareUpgrade devinfo is null");
                }
            }
        }

        // compare the device's software version with the available firmware version
        if (cachedDeviceInfoContext != null && !TextUtils.isEmpty(cachedDeviceInfoContext.softwareVersion) &&
                DeviceState.getInstance().updateInfo != null && !TextUtils.isEmpty(DeviceState.getInstance().updateInfo.version)) {
            // upgrade is offered when the available version is newer than the device's
            if (DisplayUtils.compareVersion(DeviceState.getInstance().updateInfo.version, cachedDeviceInfoContext.softwareVersion) > 0) {
                shouldUpdate = true;
            }
        }
        return shouldUpdate;
    }

    /**
     * Posted to the UI thread because it is called from service callbacks as well as lifecycle
     * methods. true gives green text on the ic_bonus_icon background; false gives black text on
     * ic_upgrade.
     */
    void setUpgradeButtonState(boolean showUpgradeTip) {
        DeviceInfoTeraActivity.this.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (showUpgradeTip) {
                            upgradeView.setTextColor(getResources().getColor(R.color.cling_color_green2));
                            upgradeView.setBackground(getResources().getDrawable(R.drawable.ic_bonus_icon));
                        } else {
                            upgradeView.setTextColor(getResources().getColor(R.color.cling_color_black));
                            upgradeView.setBackground(getResources().getDrawable(R.drawable.ic_upgrade));
                        }
                    }
                }
        );
    }

    /**
     * Re-checks at tap time, so the upgrade screen opens only when the check passes; otherwise the
     * tap does nothing.
     */
    private void onUpgradeClick(View v) {
        if (checkFirmwareUpgrade()) {
            openActivity(UpgradeFMWareActivity.class);
        }
    }

    /**
     * Set true on service ready, device-info and sync-start events, and false on sync finish.
     * onNavText2Clicked refuses the ephemeris download while it is false.
     */
    private boolean connected = false;

    /**
     * Stays null until onServiceReady copies communicatorService into it. UnbindConfirmListener
     * reads it through the owner.
     */
    protected ClingCommunicatorService communicator = null;

    @Override
    protected void onNavText2Clicked() {
        // The download is offered only while connected and no ephemeris download is already
        // running; each refusal shows its own toast.
        if (connected) {
            if (!communicator.isEphemerisDownloadingNow()) {
                showDownloadDialog();
            } else {
                showToast(R.string.settings_xuntianlevel_warning);
            }
        } else {
            showToast(R.string.settings_ble_not_connect_warning);
        }
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.tera_navi_bar);
        navBar.setNavTitle(R.string.device_info);

        // The stale check reads preferences and the clock on each call, so the logged value and
        // the one used for the icon come from separate calls.
        LogUtil.logInfo(logTag, "getNavigationView isStaticEphemerisOvertime() " + isStaticEphemerisOvertime2());
        updateNavigationBar(isStaticEphemerisOvertime2());
    }

    @Override
    protected void onServiceReady() {

        LogUtil.logInfo(logTag, "onBleServiceConnected() is in");

        // connected is set even when communicatorService is null, in which case communicator keeps
        // its previous value.
        connected = true;
        if (communicatorService != null) {
            communicator = communicatorService;
        }

        // kind of update devinfo view
        setupDeviceInfo();
        setUpgradeButtonState(checkFirmwareUpgrade());

        // Only device-info, sync and deregister events do anything here; the other listener
        // methods are empty.
        communicator.SetCommCallback(new ClingCommunicatorService.DeviceEventListener() {
            @Override
            public void onMinuteData(MinuteData minuteData) {

            }

            @Override
            public void onDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT dev_dcontext) {
                connected = true;
                LogUtil.logInfo(logTag, "onDeviceInfoAvailable() is in");
                setupDeviceInfo();

                setUpgradeButtonState(checkFirmwareUpgrade());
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
                LogUtil.logInfo(logTag, "onDeviceConnected() is in");
                connected = true;

                setupDeviceInfo();
                setUpgradeButtonState(checkFirmwareUpgrade());
            }

            @Override
            public void onSyncFinished() {
                connected = false;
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
                // After deregistration, a 10-second delayed task dismisses the progress that
                // UnbindConfirmListener showed. The handler exists because onCreate created it.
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

                // The screen closes whether or not unbinding succeeded; a failure is only logged.
                notifyRemoveFinished();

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
        // Created on the main thread in onCreate, so delayed tasks posted to it run on the main
        // looper.
        unbindTimeoutHandler = new Handler();

        deviceNameView = (TextView) findViewById(R.id.activity_device_info_name);

        infoRecyclerView = (RecyclerView) findViewById(R.id.info_recycler_view);
        upgradeView = (TextView) findViewById(R.id.activity_device_info_upgrade_firmware);

        // The button starts in its plain look until the service is ready and checkFirmwareUpgrade
        // runs.
        setUpgradeButtonState(false);

        unbindView = (TextView) findViewById(R.id.activity_device_info_unbind_device);
        unbindView.setBackground(getResources().getDrawable(R.drawable.ic_bonus_icon));


        upgradeView.setOnClickListener(v -> onUpgradeClick(v));
        unbindView.setOnClickListener(v -> onUnbindClick(v));

        // Called before the adapter is set, so the list shows cached DeviceState info from the
        // first layout, with N/A wherever a value is missing.
        setupDeviceInfo();
        setupDeviceName();

        infoAdapter = new DeviceInfoAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,RecyclerView.VERTICAL, false);
        infoRecyclerView.setLayoutManager(layoutManager);
        infoRecyclerView.setAdapter(infoAdapter);
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_device_info);
    }

}

/*
 * Runs a paged wizard that lets the user pick a device model, scan for it over Bluetooth LE and
 * register it. All pages are views held in pageViews and shown through a ViewPager with swiping
 * turned off. currentStep records the chosen model (0 means the home views), and currentPage
 * records which of the pages 0 to 5 showPage last displayed. Scan results reach the list through
 * onDeviceFound, refreshSearchResult and showSearchResult. Tapping a row connects through the
 * communicator, where a polling thread watches the registration percentage, or through
 * DeviceConnector for step 16. Both routes end on the success page, which leads to
 * MainCloudHealthActivity.
 */
package com.tortavia.cling.menu.device;

import app.adapter.LimitedAdapter;
import app.ble.BleChannelManager;
import app.ble.BleDevice;
import app.ble.DeviceConnector;
import app.ble.DeviceEventListener;
import app.ble.ClingCommunicator;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.PermissionUtil;
import app.util2.ClingCommonUtil;
import app.util2.LocaleUtil;
import app.util2.MessageResources;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tortavia.cling.MainCloudHealthActivity;
import com.tortavia.cling.MainCloudHealthActivity;
import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingViewPager;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.clingsdk.bleservice.AdvDataParser;
import com.tortavia.clingsdk.bleservice.ClingBleService;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.runmoresdk.model.GymDeviceModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

public class DeviceConnectViewPagerV2Activity extends ClingBleBaseActivity {
    /**
     * Broadcast action that showSuccessPage sends through sendActionBroadcast each time the
     * success page is displayed.
     */
    public static final String ACTION_REGISTERATION_SUCCESSFULLY = "com.tortavia.cling.menu.device.DeviceConnectViewPagerV2Activity";
    private static final String TAG = "DeviceConnectViewPagerV2Activity";
    /**
     * Filled from PermissionUtil in onCreate. requestBluetoothPermissions and
     * requestLocationPermissions walk these arrays one entry at a time, using the matching index
     * and count fields below.
     */
    private String[] bluetoothPermissions;
    private String[] locationPermissions;
    private final long connectTimeout = 5000;
    private final long retryDelay = 10;
    /**
     * Set to communicatorService in onServiceReady and null until then. Every use checks for null,
     * and RegistrationProgressTask stops polling when it finds the field null.
     */
    private ClingCommunicatorService communicator = null;
    private LimitedAdapter pagerAdapter = null;
    /**
     * Backing list of the pager adapter. fillPageViews clears and refills this same list object,
     * so LimitedAdapter keeps a valid reference. It holds three views at step 0 and six views for
     * any other step.
     */
    private List pageViews = new ArrayList();
    /**
     * 0 means the home views are loaded. Other values come from the model buttons or from
     * onActivityResult. The value picks the texts and icons through MessageResources and sets the
     * page handleBackKey returns to.
     */
    private int currentStep = 0;
    /**
     * Index of the page last shown. It uses the same numbers as the showPage switch, and
     * goBackToPage steps it back.
     */
    private int currentPage = 0;
    /**
     * Created lazily by showBleDevices or showHrmDevices on the first result. goBackToPage sets it
     * to null when leaving the scan page, so the next scan builds a new adapter and picks the row
     * layout again.
     */
    private SimpleAdapter deviceListAdapter = null;
    /**
     * Keys read from each row map, paired by position with the view ids in listItemIds, or in
     * compactListItemIds when isGeheatPackage is true.
     */
    private String[] listFromKeys = new String[]{"TextID", "TextSignal"};
    private int[] listItemIds = new int[]{2131301628, 2131301630};
    private int[] compactListItemIds = new int[]{2131301631, 2131301632};
    /**
     * Rows of the scan list. Each row is a map with TextID, TextSignal and DeviceAddress. The
     * adapter keeps a reference to this list, so refreshes clear and refill it instead of
     * replacing it.
     */
    private List foundDevices = new ArrayList();
    /**
     * Shared between the communicator callbacks, onDestroy and the RegistrationProgressTask
     * thread. A true value stops the polling loop. registrationSucceeded lets the loop show
     * success even when the percentage stopped below 80.
     */
    private boolean registrationFinished = false;
    private boolean registrationSucceeded = false;
    private Handler uiHandler = new Handler();
    private Handler timerHandler = new Handler();
    /**
     * Set in seconds by the polling thread when it decides on success. showSuccessPage shows a
     * progress dialog for whatever is left of 10 seconds counted from this moment.
     */
    private long registrationStartTime;
    /**
     * The counts stay 0 when PermissionUtil returns null or an empty array. In that case the
     * recursive request chains never advance past their first check.
     */
    private int bluetoothPermissionCount = 0;
    private int bluetoothPermissionIndex = 0;
    private int locationPermissionCount = 0;
    private int locationPermissionIndex = 0;
    private boolean hasShownIntro = false;
    /**
     * Makes sure the connect tip dialog, and so the permission chain it starts, appears at most
     * once for each activity instance.
     */
    private boolean tipDialogShown = false;
    /**
     * One listener shared by every model button on the home views. It tells the buttons apart by
     * view id.
     */
    private View.OnClickListener pageClickListener = new PageClickListener();
    private ClingViewPager viewPager;
    boolean destroyed = false;
    /**
     * Time in milliseconds of the last list refresh that went through. refreshSearchResult uses it
     * to allow at most one refresh per second.
     */
    private long lastClickTime = 0;
    private Runnable disconnectRunnable = new DisconnectTask();
    /**
     * Last percentage written to the log, so updateProgress logs only when the value changes.
     */
    int lastProgress = -1;
    /**
     * Shared ResponseListener handed to the bind, device language and user profile requests. It
     * tells the replies apart by URL prefix.
     */
    private ResponseListener networkCallback = new ServerResponseListener();

    class PageClickListener implements View.OnClickListener {

        PageClickListener() {
        }

        @Override
        public void onClick(View v) {
            // The clicked view's id decides everything below. Ids that are not in the switch
            // return without doing anything.
            int currentViewId = v.getId();
            // The two ids that only move to another home sub-view keep the found-device list.
            // Every other click clears communicatorService's list, so results from a previously
            // chosen model are not shown.
            if (!(currentViewId == 2131299083 || currentViewId == 2131300303)) {
                if (communicatorService != null) {
                    communicatorService.clearFoundList();
                }
            }
            // devices that have an intro page start on page 0, the others on the device page
            int nextPage = 1;
            // Model cases set currentStep and a device type, then fall through to the rebuild
            // after the switch. Cases that return either open another activity or move within the
            // home view set. Example: id 2131299085 sets step 4 and type 4 and leaves nextPage at
            // 1, so the flow opens on the device page. Ids 2131299569 and 2131299600 both give
            // step 3 and type 8.
            switch (currentViewId) {
                case 2131299082:
                    currentStep = 6;
                    DisplayUtils.setClingDeviceType(1);
                    nextPage = 0;
                    break;
                case 2131299083:
                    // Shows home view index 1 and wires its buttons without rebuilding pageViews,
                    // because that view belongs to the step 0 set.
                    currentPage = 1;
                    setupPageClickListeners(currentPage);
                    return;
                case 2131299084:
                    currentStep = 11;
                    DisplayUtils.setClingDeviceType(9);
                    break;
                case 2131299085:
                    currentStep = 4;
                    DisplayUtils.setClingDeviceType(4);
                    break;
                case 2131299086:
                    currentStep = 18;
                    DisplayUtils.setClingDeviceType(18);
                    break;
                case 2131299087:
                    currentStep = 19;
                    DisplayUtils.setClingDeviceType(19);
                    break;
                case 2131299088:
                    currentStep = 11;
                    DisplayUtils.setClingDeviceType(23);
                    break;
                case 2131299089:
                    // This id and two others hand off to ChooseBandDevMethodActivity, with the
                    // same number as both the request code and the choosed_device_type extra (22
                    // here, then 23 and 21). onActivityResult continues the flow when the activity
                    // returns.
                    Intent intent = new Intent(DeviceConnectViewPagerV2Activity.this,
                            ChooseBandDevMethodActivity.class);
                    Bundle bd = new Bundle();
                    bd.putInt("choosed_device_type", 22);
                    intent.putExtras(bd);
                    startActivityForResult(intent, 22);
                    return;
                case 2131299090:
                    currentStep = 5;
                    DisplayUtils.setClingDeviceType(7);
                    break;
                case 2131299091:
                    currentStep = 20;
                    DisplayUtils.setClingDeviceType(21);
                    break;
                case 2131299092:
                    currentStep = 7;
                    DisplayUtils.setClingDeviceType(5);
                    break;
                case 2131299093:
                    Intent intent1 = new Intent(DeviceConnectViewPagerV2Activity.this,
                            ChooseBandDevMethodActivity.class);
                    Bundle bd1 = new Bundle();
                    bd1.putInt("choosed_device_type", 23);
                    intent1.putExtras(bd1);
                    startActivityForResult(intent1, 23);
                    return;
                case 2131299094:
                    currentStep = 8;
                    DisplayUtils.setClingDeviceType(6);
                    nextPage = 0;
                    break;
                case 2131299095:
                    Intent intent2 = new Intent(DeviceConnectViewPagerV2Activity.this,
                            ChooseBandDevMethodActivity.class);
                    Bundle bd2 = new Bundle();
                    bd2.putInt("choosed_device_type", 21);
                    intent2.putExtras(bd2);
                    startActivityForResult(intent2, 21);
                    return;
                case 2131299569:
                    currentStep = 3;
                    DisplayUtils.setClingDeviceType(8);
                    nextPage = 0;
                    break;
                case 2131299570:
                    currentStep = 2;
                    DisplayUtils.setClingDeviceType(3);
                    nextPage = 0;
                    break;
                case 2131299571:
                    currentStep = 1;
                    DisplayUtils.setClingDeviceType(2);
                    nextPage = 0;
                    break;
                case 2131299600:
                    currentStep = 3;
                    DisplayUtils.setClingDeviceType(8);
                    nextPage = 0;
                    break;
                case 2131299601:
                    currentStep = 2;
                    DisplayUtils.setClingDeviceType(3);
                    nextPage = 0;
                    break;
                case 2131299602:
                    currentStep = 1;
                    DisplayUtils.setClingDeviceType(2);
                    nextPage = 0;
                    break;
                case 2131299619:
                    currentStep = 9;
                    DisplayUtils.setClingDeviceType(10);
                    break;
                case 2131299620:
                    currentStep = 17;
                    DisplayUtils.setClingDeviceType(17);
                    break;
                case 2131300303:
                    currentPage = 2;
                    setupPageClickListeners(currentPage);
                    return;
                case 2131300304:
                    currentStep = 16;
                    DisplayUtils.setClingDeviceType(16);
                    nextPage = 0;
                    break;
                default:
                    return;
            }

            // Swaps in the six-page set for the new step. The old child views are removed and the
            // adapter is notified before showPage moves the pager to nextPage, so the pager shows
            // the new views and not stale ones.
            fillPageViews(pageViews, currentStep);
            viewPager.removeAllViews();
            pagerAdapter.notifyDataSetChanged();
            currentPage = nextPage;
            showPage(currentPage);
        }
    }

    /**
     * Listener handed to DeviceConnector.connectDevices when a step 16 device row is tapped. Only
     * the connect event does any work.
     */
    class HrmConnectListener implements DeviceEventListener {
        HrmConnectListener() {
        }

        @Override
        public void onDeviceConnected() {
            LogUtil.logInfo(DeviceConnectViewPagerV2Activity.TAG, "Callback onDeviceConnected is in");
            // Jumps straight to the success page and skips page 4, because this route has no
            // registration polling. The bind reply is handled in ServerResponseListener, which
            // stores the device details there.
            currentPage = 5;
            if (DisplayUtils.getDeviceCount() <= 0) {
                DisplayUtils.saveDeviceName(mDevName);
            }
            if (networkRequester != null) {
                networkRequester.bindDevice(mDeviceAddress, networkCallback);
            }
            // showPage changes views, so it is posted to the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    showPage(currentPage);
                }
            });
        }

        @Override
        public void onDeviceDisconnected() {
        }

        @Override
        public void onDataReceived(int channel, BleChannelManager.ChannelInfo channelInfo) {
        }
    }

    class DisconnectTask implements Runnable {
        DisconnectTask() {
        }

        public void run() {
            // Disconnects only when gattConnected is set and a communicator exists. It then clears
            // gattConnected, so running the task a second time does nothing.
            if (gattConnected && communicator != null) {
                communicator.disconnectBleDevice();
                gattConnected = false;
            }
        }
    }

    class ServerResponseListener implements ResponseListener {
        ServerResponseListener() {
        }

        @Override
        public void onResponse(ServerRequest request, String rawResponse) {
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {
            // Each branch matches the request by its URL prefix under
            // ClingNetWorkService.mServerBaseUrl. URLs that match none of the prefixes are
            // ignored. Every branch returns false.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/quick/bind?")) {
                LogUtil.logInfo(DeviceConnectViewPagerV2Activity.TAG,
                        "onResponse user/quick/bind map is " + map.toString());
                // A successful bind stores mDevName and mDeviceAddress in DeviceState, with the
                // address lowercased by saveDeviceInfo.
                saveDeviceInfo(mDevName, mDeviceAddress);
            } else if (request.url
                    .startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit?")) {
                LogUtil.logInfo(DeviceConnectViewPagerV2Activity.TAG,
                        "onResponse user/profile/edit map is " + map.toString());
                if (networkRequester != null) {
                    // A profile edit is followed by a profile fetch that uses this same listener.
                    // Its reply lands in the next branch.
                    networkRequester.requestUserProfile(this);
                }
            } else if (request.url
                    .startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get?")) {

                // The progress dialog is dismissed before the null check, so it closes even when
                // no service is available to take the profile.
                dismissProgressAsync();
                LogUtil.logInfo(DeviceConnectViewPagerV2Activity.TAG,
                        "onResponse user/profile/get map is " + map.toString());
                if (communicatorService != null) {
                    // The fetched profile is pushed to the device in this order: store it, send it
                    // directly, set the config context to false, then run device setup.
                    communicatorService.updateUserProfile();
                    communicatorService.setUserProfileDirectly();
                    communicatorService.setDeviceCfgCtx(false);
                    communicatorService.setupDeviceDirectly();
                } else {
                    showToast(R.string.update_profile_error);
                }
            }
            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object item) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object item) {
            // Only a failed bind is noted, and only in the log. Failures of the other requests
            // leave no trace here.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/quick/bind?")) {
                LogUtil.logInfo(DeviceConnectViewPagerV2Activity.TAG,
                        "onResponse user/quick/bind is failed");
            }
        }
    }

    class ShowSuccessTask implements Runnable {
        ShowSuccessTask() {
        }

        public void run() {
            // Runs on the UI thread, posted by the polling thread. It sends the language type to
            // the device and to the server before showing page 5.
            finishRegistrationSetup();
            currentPage = 5;
            showPage(currentPage);
        }
    }

    class RefreshSearchTask implements Runnable {
        RefreshSearchTask() {
        }

        public void run() {
            // Posted by onDeviceFound. refreshSearchResult may drop the refresh if the last one
            // was less than a second ago.
            refreshSearchResult();
        }
    }

    /**
     * Registered on the communicator in onServiceReady. Only onRegistrationFinished and
     * onRegistrationDeregFinished act; the other callbacks are ignored.
     */
    class ServiceCommCallback implements ClingCommunicatorService.CommCallback {
        @Override
        public void onDeviceConnected() {
        }

        @Override
        public void onDeviceDisconnected() {
        }

        @Override
        public void onDataSyncStarted() {
        }

        @Override
        public void onDataSyncProgress(int progress) {
        }

        @Override
        public void onMinuteDataReceived(MinuteData minuteData) {
        }

        @Override
        public void onConnectionStateChanged(boolean connected, boolean registered) {
        }

        @Override
        public void onDataSyncFinished() {
        }

        @Override
        public void onDeviceSetupFinished() {
        }

        @Override
        public void onFirmwareUpgradeFinished() {
        }

        @Override
        public void onFirmwareUpgradeProgress(double progress) {
        }

        @Override
        public void onUserProfileSet() {
        }

        @Override
        public void onDeviceTimeSynced() {
        }

        ServiceCommCallback() {
        }

        @Override
        public void onRegistrationFinished(boolean finished, final boolean val) {
            // The flags are set before posting to the UI thread so the polling thread stops on its
            // next check without waiting for the UI.
            registrationSucceeded = val;
            registrationFinished = true;
            runOnUiThread(new Runnable() {
                public void run() {
                    // Only a failed registration is handled here. A success is reported through
                    // the polling thread, which shows the success page.
                    if (!val) {
                        // A failed registration stops auto-connect and scanning and drops the
                        // link. The flow then returns to the device page (1), not the scan page,
                        // so the user starts the connect steps again.
                        if (communicator != null) {
                            communicator.stopAutoConnecting();
                            communicator.stopLeScanDevice();
                            communicator.disconnectBleDevice();
                        }
                        showToast(2131822848);
                        currentPage = 1;
                        showPage(currentPage);
                    }
                }
            });
        }

        @Override
        public void onRegistrationDeregFinished() {
            // Here the finished flag is set inside the UI runnable. The polling thread may
            // therefore run one more iteration before it stops.
            LogUtil.logInfo(DeviceConnectViewPagerV2Activity.TAG,
                    "onRegistrationDeregFinished() entered.");
            runOnUiThread(new Runnable() {
                public void run() {
                    registrationFinished = true;
                    showToast(2131824245);
                    // Auto-connect and scanning are stopped, and the flow goes back to the scan
                    // page (3) so another device can be picked.
                    if (communicator != null) {
                        communicator.stopAutoConnecting();
                        communicator.stopLeScanDevice();
                    }
                    currentPage = 3;
                    showPage(currentPage);
                }
            });
        }

        @Override
        public void onDeviceInfoReceived(PERIPHERAL_DEVICE_INFO_CONTEXT ctx) {
        }
    }

    // polls the registration progress until it reaches 80 percent
    private class RegistrationProgressTask implements Runnable {
        private RegistrationProgressTask() {
        }

        /**
         * Runs on its own thread, started by showConnectingPage. It polls the communicator every
         * 100 ms. It stops when registrationFinished is set (by the registration callbacks or
         * onDestroy), when the communicator is gone, or when the percentage reaches 80. The last
         * case, or a successful registration callback, leads to the success page.
         */
        public void run() {
            // Index 4 exists only in the six-page set. That is always the case here, because
            // showConnectingPage starts this thread only after a model step has been chosen.
            ProgressBar progressBar = (ProgressBar) ((View) pageViews.get(4))
                    .findViewById(2131299458);
            if (progressBar == null) {
                return;
            }
            if (ClingCommonUtil.isGeheatPackage()) {
                progressBar.setProgressDrawable(
                        DeviceConnectViewPagerV2Activity.this.getResources().getDrawable(2131232272));
            }
            int nProgress = 0;
            while (!registrationFinished) {
                if (communicator == null) {
                    return;
                }
                // Example: readings of 30 and then 55 each update the bar and sleep 100 ms. A
                // reading of 85 updates the bar and breaks out, and success follows even though no
                // callback has arrived yet.
                nProgress = communicator.getRegistrationPercent();
                LogUtil.logInfo(DeviceConnectViewPagerV2Activity.TAG,
                        "nProgress is " + nProgress);
                updateProgress(nProgress);
                if (nProgress >= 80) {
                    break;
                }
                sleepMillis(100);
            }
            // Example: a failure callback sets registrationFinished with registrationSucceeded
            // false while the last reading was 60. Neither condition holds, so no success page
            // appears; the failure runnable shows page 1 instead.
            if (nProgress >= 80 || registrationSucceeded) {
                // The timestamp is taken here, so the 10-second progress dialog on the success
                // page is counted from the moment success was decided.
                registrationStartTime = DateUtils.getNowSeconds();
                runOnUiThread(new ShowSuccessTask());
            }
        }
    }

    private void finishRegistrationSetup() {
        // Both steps derive the language from getLanguageType. The first sends it to the device,
        // the second to the server.
        updateLanguageType();
        updateNetworkLanguage();
    }

    private void updateProgress(final int nProgress) {
        // The size check skips the update when the three-view home set is loaded. The views are
        // looked up on the calling thread but changed only inside the UI runnable.
        if (pageViews != null && pageViews.size() > 4) {
            final ProgressBar progressBar = (ProgressBar) ((View) pageViews.get(4))
                    .findViewById(2131299458);
            final TextView textPercent = (TextView) ((View) pageViews.get(4))
                    .findViewById(2131301807);
            runOnUiThread(new Runnable() {
                public void run() {
                    if (progressBar != null) {
                        if (lastProgress != nProgress) {
                            LogUtil.logInfo(TAG, "nProgress in update is " + nProgress);
                            lastProgress = nProgress;
                        }
                        progressBar.setProgress(nProgress);
                        textPercent.setText(String.valueOf(nProgress) + "%");
                    }
                }
            });
        }
    }

    private void updateNetworkLanguage() {
        String devLang;
        // Maps the type from getLanguageType to a server language code. 1 gives zh-cn, 2 gives
        // zh-tw, and any other value gives en-us. Example: on a China server with isGeheatPackage
        // false and no default-package China account, the type is 2, so zh-tw is sent.
        int langType = getLanguageType();
        switch (langType) {
            case 1:
                devLang = "zh-cn";
                break;
            case 2:
                devLang = "zh-tw";
                break;
            default:
                devLang = "en-us";
                break;
        }
        if (networkRequester != null) {
            networkRequester.setDeviceLanguage(devLang, networkCallback);
        }
    }

    private void requestBluetoothPermissions() {
        // Requests Bluetooth permissions one at a time. checkSelfPermission returns 0
        // (PERMISSION_GRANTED) for a granted one. A missing one is requested with code 1006 and
        // the index is advanced before returning, so onRequestPermissionsResult resumes at the
        // next entry. A granted one advances the index and recurses. After the last entry, or with
        // no array, the chain moves on to location permissions. Example with two entries, the
        // first granted: index 0 becomes 1, index 1 is requested and becomes 2, and the result
        // callback then sees 2 >= 2 and starts the location chain.
        if (bluetoothPermissions != null && bluetoothPermissions.length != 0) {
            if (ContextCompat.checkSelfPermission(this,
                    bluetoothPermissions[bluetoothPermissionIndex]) != 0) {
                LogUtil.logInfo(TAG,
                        "BlueToothPermissionNum ungranted is " + bluetoothPermissionIndex);
                LogUtil.logInfo(TAG, "BlueToothPermission ungranted is "
                        + bluetoothPermissions[bluetoothPermissionIndex]);
                PermissionUtil.requestPermissionIfNeeded(this,
                        bluetoothPermissions[bluetoothPermissionIndex++], 1006);
                return;
            }
            LogUtil.logInfo(TAG,
                    "BlueToothPermissionNum granted is " + bluetoothPermissionIndex);
            if (++bluetoothPermissionIndex < bluetoothPermissionCount) {
                requestBluetoothPermissions();
                return;
            }
        }
        requestLocationPermissions();
    }

    private void requestLocationPermissions() {
        // Same walk as the Bluetooth chain, using request code 1003. It is the end of the chain:
        // nothing is called after the last location permission.
        if (locationPermissions != null && locationPermissions.length != 0) {
            if (ContextCompat.checkSelfPermission(this,
                    locationPermissions[locationPermissionIndex]) != 0) {
                LogUtil.logInfo(TAG,
                        "LocationPermissionNum ungranted is " + locationPermissionIndex);
                LogUtil.logInfo(TAG, "LocationPermission ungranted is "
                        + locationPermissions[locationPermissionIndex]);
                PermissionUtil.requestPermissionIfNeeded(this,
                        locationPermissions[locationPermissionIndex++], 1003);
                return;
            }
            LogUtil.logInfo(TAG,
                    "LocationPermissionNum granted is " + locationPermissionIndex);
            if (++locationPermissionIndex < locationPermissionCount) {
                requestLocationPermissions();
            }
        }
    }

    private int getLanguageType() {
        LogUtil.logInfo(TAG, "binding device setlanguage");
        // Returns 1 for a China server that is the default package with a China account. For other
        // China-server cases it returns 1 when isGeheatPackage is true and 2 when it is false. It
        // returns 1 for an overseas user on another server and 0 otherwise.
        int langType = 0;
        if (DisplayUtils.isChinaServer()) {
            langType = ClingCommonUtil.isGeheatPackage() ? 1 : 2;
            if (ClingCommonUtil.isDefaultPackage() && DisplayUtils.isUsingChinaAccount()) {
                return 1;
            }
        } else if (DisplayUtils.isOverseasUser()) {
            return 1;
        }
        return langType;
    }

    /**
     * Step 0 builds the three home views:
     * index 0 for the device list and indexes 1 and 2 for the sub-lists used by
     * setupPageClickListeners. Any other step builds six pages whose indexes match the showPage
     * numbers 0 to 5. If inflation fails, the list is left with only the views built so far.
     */
    private void fillPageViews(List viewList, int step) {
        try {
            // Clears the list before inflating, so a failed inflation leaves a shorter list rather
            // than a mix of the old and new sets.
            viewList.clear();
            View viewSearch;
            if (step == 0) {
                LogUtil.logInfo(TAG, "viewList is changed to main");
                viewList.add(LayoutInflater.from(this).inflate(2131493271, null));
                viewList.add(LayoutInflater.from(this).inflate(2131493267, null));
                viewSearch = LayoutInflater.from(this).inflate(2131493298, null);
            } else {
                LogUtil.logInfo(TAG, "viewList is changed to 6 pages set");
                viewList.add(LayoutInflater.from(this).inflate(R.layout.layout_connect_intro, null));
                viewList.add(LayoutInflater.from(this).inflate(R.layout.layout_connect_hint, null));
                viewList.add(
                        LayoutInflater.from(this).inflate(R.layout.layout_connect_positive, null));
                viewList.add(LayoutInflater.from(this).inflate(R.layout.layout_connect_scan, null));
                viewList.add(
                        LayoutInflater.from(this).inflate(R.layout.layout_connect_progress, null));
                viewSearch = LayoutInflater.from(this).inflate(R.layout.layout_connect_successful,
                        null);
            }
            // viewSearch holds the last view of either set, so both branches add it in this one
            // place.
            viewList.add(viewSearch);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private void initViewPager() {
        // Must run before setupPagerAdapter, which sets the adapter on this field. With swiping
        // off, pages change only through setCurrentItem calls in the show methods.
        this.viewPager = (ClingViewPager) findViewById(R.id.viewpager);
        this.viewPager.removeAllViews();
        this.viewPager.setScrollable(false);
    }

    private void setupPagerAdapter() {
        // The adapter wraps pageViews itself. Later refills followed by notifyDataSetChanged
        // change the pages without creating a new adapter.
        this.currentStep = 0;
        fillPageViews(this.pageViews, currentStep);
        this.pagerAdapter = new LimitedAdapter(this.pageViews);
        this.viewPager.setAdapter(this.pagerAdapter);
    }

    private void goBackToPage(int newPage) {
        // newPage is the first page of the current model's flow: 0 when the model has an intro
        // page, 1 otherwise. Being on that page already means going back leaves the flow, so
        // pageViews is rebuilt as the home set and the home view is shown.
        if (currentPage == newPage) {
            currentStep = 0;
            fillPageViews(pageViews, currentStep);
            viewPager.removeAllViews();
            pagerAdapter.notifyDataSetChanged();
            currentPage = 0;
            showHomePage();
        } else if (currentPage == 3) {
            if (currentStep == 16) {
                DeviceConnector.getInstance().shutdown();
            } else if (communicator != null) {
                communicator.stopDeviceLeScan();
            }
            deviceListAdapter = null;
            currentPage = 1;
            showPage(currentPage);
        } else {
            // Leaving the connecting page drops the connection attempt before stepping back to the
            // scan page, which then starts a new scan. Example: step 7 on page 4 disconnects and
            // goes to page 3. On page 2 it simply goes to page 1.
            if (currentPage == 4) {
                if (communicator != null) {
                    LogUtil.logInfo(TAG, "Disconnect is in");
                    communicator.stopAutoConnecting();
                    communicator.stopLeScanDevice();
                    communicator.disconnectBleDevice();
                }
            }
            currentPage--;
            showPage(currentPage);
        }
    }

    private void showConnectTipDialog() {
        // The dialog cannot be cancelled, so the user must press one of its two buttons. Yes
        // starts the permission chain; no leaves through cancelAndExit. Its height is fixed at 300
        // dp.
        AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");

        View viewVideo = inflater.inflate(R.layout.layout_dialog_byos, null);

        dialog.setView(viewVideo, 0, 0, 0, 0);
        dialog.setCancelable(false);
        dialog.show();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.height = DisplayUtils.dp(300.0f);
        dialog.getWindow().setAttributes(params);
        TextView buttonRegistVideo = (TextView) viewVideo.findViewById(R.id.button_dialog_yes);
        TextView buttonCancel = (TextView) viewVideo.findViewById(R.id.button_dialog_no);
        ((TextView) viewVideo.findViewById(R.id.text_title)).setText(2131825115);

        final AlertDialog alertDialog = dialog;
        buttonRegistVideo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alertDialog.dismiss();
                requestBluetoothPermissions();
            }
        });
        final AlertDialog alertDialog2 = dialog;
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alertDialog2.dismiss();
                cancelAndExit();
            }
        });
    }

    private void refreshSearchResult() {
        // Example: with lastClickTime at 5000 ms, a call at 5800 ms is dropped (800 is not above
        // 1000) and a call at 6200 ms refreshes and stores 6200. Dropped calls are not replayed.
        // The first call always passes, because lastClickTime starts at 0.
        long now_u = DateUtils.getNowMillis();
        if (now_u - lastClickTime > 1000) {
            showSearchResult();
            lastClickTime = now_u;
        }
    }

    private void setupPageClickListeners(int newPage) {
        // Used only while pageViews holds the three-view home set, whose indexes 1 and 2 are the
        // sub-lists. It wires their buttons to pageClickListener, which builds the chosen model's
        // flow.
        this.viewPager.setCurrentItem(newPage);

        View setting_device;
        View setting_device_yoda;
        switch (newPage) {
            case 1:
                setting_device = (RelativeLayout) ((View) pageViews.get(newPage))
                        .findViewById(2131299571);
                setting_device_yoda = (RelativeLayout) ((View) pageViews.get(newPage))
                        .findViewById(R.id.page_device_yoda);
                View setting_band = (RelativeLayout) ((View) pageViews.get(newPage))
                        .findViewById(2131299569);
                setting_device.setOnClickListener(this.pageClickListener);
                setting_device_yoda.setOnClickListener(this.pageClickListener);
                setting_band.setOnClickListener(this.pageClickListener);
                return;
            case 2:
                setting_device = (RelativeLayout) ((View) pageViews.get(newPage))
                        .findViewById(2131299605);
                setting_device_yoda = (RelativeLayout) ((View) pageViews.get(newPage))
                        .findViewById(2131299606);
                setting_device.setOnClickListener(this.pageClickListener);
                setting_device_yoda.setOnClickListener(this.pageClickListener);
                return;
            default:
                return;
        }
    }

    private void showConnectPage() {
        // Page 2 asks the user to turn Bluetooth on. Its OK button moves on to the scan page only
        // when communicatorService reports Bluetooth on; otherwise it shows a toast and stays.
        this.viewPager.setCurrentItem(2);
        ((Button) ((View) pageViews.get(2)).findViewById(R.id.button_page_connect_ok))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (communicatorService != null && communicatorService.isBleStateOn()) {
                            currentPage = 3;
                            showPage(currentPage);
                            return;
                        }
                        showToast(getResources().getString(R.string.ble_state_off_warning));
                    }
                });
    }

    private void showPage(int page) {
        // The left navigation button is turned back on for every page because showSuccessPage
        // hides it. Page numbers outside 0 to 5 change nothing except these two calls.
        navBar.setNavLeftVisible(true);
        navBar.setNavLeftClickable(true);
        switch (page) {
            case 0:
                showIntroPage();
                return;
            case 1:
                showDeviceSelectionPage();
                return;
            case 2:
                showConnectPage();
                return;
            case 3:
                showScanPage();
                return;
            case 4:
                showConnectingPage();
                return;
            case 5:
                LogUtil.logInfo(TAG, "go to successpage");
                showSuccessPage();
                return;
            default:
                return;
        }
    }

    private void saveDeviceInfo(String devName, String serialNo) {
        DeviceState.getInstance().modelName = devName;
        // The serial number is stored lowercased. A null serialNo throws NullPointerException
        // here.
        DeviceState.getInstance().serialNumber = serialNo.toLowerCase();
    }

    private void showSuccessPage() {
        // Hides the left navigation button, so back from the success page is available only
        // through the back key.
        this.viewPager.setCurrentItem(5);
        navBar.setNavLeftVisible(false);
        navBar.setNavLeftClickable(false);
        Button button_page_success_ok = (Button) ((View) pageViews.get(5))
                .findViewById(2131296264);
        TextView text_page_success_detail = (TextView) ((View) pageViews.get(5))
                .findViewById(2131301804);
        RelativeLayout.LayoutParams progress_lp;
        if (ClingCommonUtil.isGeheatPackage()) {
            text_page_success_detail.setTextColor(getResources().getColor(R.color.C8));
            text_page_success_detail.setTextSize(15.0f);
            progress_lp = new RelativeLayout.LayoutParams(DisplayUtils.dp(300.0f),
                    DisplayUtils.dp(50.0f));
            // Rule 14 is RelativeLayout.CENTER_HORIZONTAL and rule 12 is ALIGN_PARENT_BOTTOM. The
            // button is centred at the bottom, 300 by 50 dp, with a 30 dp bottom margin.
            progress_lp.addRule(14);
            progress_lp.addRule(12);
            progress_lp.setMargins(0, 0, 0, DisplayUtils.dp(30.0f));
            button_page_success_ok.setLayoutParams(progress_lp);

            button_page_success_ok
                    .setBackground(getResources().getDrawable(R.drawable.selector_button_red));
            button_page_success_ok.setTextColor(getResources().getColor(R.color.C5));
        }
        // A resource id of 0 or less from MessageResources means the step has no text of its own,
        // so the layout's text stays.
        if (MessageResources.getLabelRes(currentStep) > 0) {
            text_page_success_detail.setText(MessageResources.getLabelRes(currentStep));
        }
        updateSuccessIcons(MessageResources.getCategory(currentStep));
        // Example: success stamped at 100 s and the page shown at 103 s gives 7, so the dialog
        // runs for 7000 ms. When registrationStartTime was never stamped, as on the heart-rate
        // route, it is still 0, the result is negative and no dialog is shown.
        long seconds = 10 - (DateUtils.getNowSeconds() - registrationStartTime);
        if (seconds > 0) {
            showProgressWithTimeout(getString(R.string.progress_screen), (int) seconds * 1000);
        }
        LogUtil.logInfo(TAG, "setConnectSuccessPage ClingData.getInstance().mClingDeviceType is " + DeviceState.getInstance().sequenceNumber);
        sendActionBroadcast(ACTION_REGISTERATION_SUCCESSFULLY);
        // Both branches open the same activity. The wizard activity then closes itself.
        button_page_success_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (ClingCommonUtil.isGeheatPackage()) {
                    openActivity(MainCloudHealthActivity.class);
                } else {
                    openActivity(MainCloudHealthActivity.class);
                }
                closeActivity();
            }
        });
    }

    private void updateSuccessIcons(int nType) {
        // All three layouts are hidden first, and at most one is shown for the category. A
        // category outside 0 to 2 leaves the page without any of them.
        RelativeLayout layoutSuccessCling = (RelativeLayout) ((View) pageViews.get(5))
                .findViewById(2131299552);
        layoutSuccessCling.setVisibility(View.INVISIBLE);
        RelativeLayout layoutSuccessGtx = (RelativeLayout) ((View) pageViews.get(5))
                .findViewById(R.id.layout_page_success_gtx);
        layoutSuccessGtx.setVisibility(View.INVISIBLE);
        RelativeLayout layoutSuccessHR = (RelativeLayout) ((View) pageViews.get(5))
                .findViewById(R.id.layout_page_success_hr);
        layoutSuccessHR.setVisibility(View.INVISIBLE);
        ImageView image_page_success_first;
        ImageView image_page_success_img;
        ImageView image_page_success_second;
        switch (nType) {
            case 0:
                layoutSuccessCling.setVisibility(View.VISIBLE);
                image_page_success_first = (ImageView) ((View) pageViews.get(5))
                        .findViewById(2131297983);
                ImageView image_page_success_on = (ImageView) ((View) pageViews.get(5))
                        .findViewById(2131297982);
                image_page_success_second = (ImageView) ((View) pageViews.get(5))
                        .findViewById(2131297984);
                // Steps without a case keep the images from the layout. Steps 20 to 23 also
                // replace the middle image.
                switch (currentStep) {
                    case 6:
                        image_page_success_first.setImageResource(2131230848);
                        image_page_success_second.setImageResource(2131231775);
                        return;
                    case 8:
                        image_page_success_first.setImageResource(2131230857);
                        image_page_success_second.setImageResource(2131230855);
                        return;
                    case 9:
                        image_page_success_first.setImageResource(2131230851);
                        image_page_success_second.setImageResource(2131230850);
                        return;
                    case 11:
                        image_page_success_first.setImageResource(2131230842);
                        image_page_success_second.setImageResource(2131230850);
                        return;
                    case 16:
                        image_page_success_first.setImageResource(2131231185);
                        image_page_success_second.setImageResource(2131231775);
                        return;
                    case 17:
                        image_page_success_first.setImageResource(2131230851);
                        image_page_success_second.setImageResource(2131230850);
                        return;
                    case 18:
                    case 19:
                        image_page_success_first.setImageResource(2131232020);
                        image_page_success_second.setImageResource(2131230850);
                        return;
                    case 20:
                        image_page_success_first.setImageResource(2131231717);
                        image_page_success_on.setImageResource(2131231716);
                        image_page_success_second.setImageResource(2131231718);
                        return;
                    case 21:
                    case 22:
                    case 23:
                        image_page_success_first.setImageResource(2131232112);
                        image_page_success_on.setImageResource(2131231716);
                        image_page_success_second.setImageResource(2131231718);
                        return;
                    default:
                        return;
                }
            case 1:
                layoutSuccessGtx.setVisibility(View.VISIBLE);
                image_page_success_first = (ImageView) ((View) pageViews.get(5))
                        .findViewById(2131297988);
                image_page_success_img = (ImageView) ((View) pageViews.get(5))
                        .findViewById(2131297986);
                switch (currentStep) {
                    case 1:
                    case 2:
                    case 3:
                        image_page_success_first.setImageResource(2131230846);
                        image_page_success_img.setImageResource(2131230849);
                        return;
                    case 4:
                        image_page_success_first.setImageResource(2131230858);
                        image_page_success_img.setImageResource(2131230849);
                        return;
                    case 7:
                        image_page_success_first.setImageResource(2131230854);
                        image_page_success_img.setImageResource(2131230849);
                        return;
                    default:
                        return;
                }
            case 2:
                layoutSuccessHR.setVisibility(View.VISIBLE);
                return;
            default:
                return;
        }
    }

    private void showConnectingPage() {
        // The page is set up first and then the connection starts. The communicator's state is
        // reset and the language type sent before connecting to mDeviceAddress, the address taken
        // from the tapped scan row.
        this.viewPager.setCurrentItem(4);
        TextView text_page_connecting_detail = (TextView) ((View) pageViews.get(4))
                .findViewById(2131301805);
        if (ClingCommonUtil.isGeheatPackage()) {
            text_page_connecting_detail.setTextColor(getResources().getColor(R.color.C8));
            text_page_connecting_detail.setTextSize(15.0f);
        }
        if (MessageResources.getDescriptionRes(currentStep) > 0) {
            text_page_connecting_detail.setText(MessageResources.getDescriptionRes(currentStep));
        }
        updateConnectingIcons(MessageResources.getDirection(currentStep));
        if (this.communicator != null) {
            LogUtil.logInfo(TAG, "page05 mPrivClingComm != null");
            LogUtil.logInfo(TAG, "page05 mDeviceAddress is " + mDeviceAddress);
            communicator.resetConnectionState();
            updateLanguageType();
            communicator.connectBleDevice(mDeviceAddress);
        }
        // Both flags are cleared before the thread starts. A finished flag left over from an
        // earlier attempt or a deregistration would otherwise end the new polling loop at once.
        // The thread also starts when communicator is null and then returns at its first check.
        this.registrationSucceeded = false;
        this.registrationFinished = false;
        new Thread(new RegistrationProgressTask()).start();
    }

    /**
     * Both layouts are hidden first, and then at most one is shown for the direction value.
     * Steps not listed keep the images from the layout.
     */
    private void updateConnectingIcons(int nType) {
        RelativeLayout layoutPairingCling = (RelativeLayout) ((View) pageViews.get(4))
                .findViewById(2131299555);
        layoutPairingCling.setVisibility(View.INVISIBLE);
        RelativeLayout layoutPairingGtx = (RelativeLayout) ((View) pageViews.get(4))
                .findViewById(2131299556);
        layoutPairingGtx.setVisibility(View.INVISIBLE);
        ImageView image_page_pairing_first;
        ImageView image_page_pairing_img;
        ImageView image_page_pairing_second;
        switch (nType) {
            case 0:
                layoutPairingCling.setVisibility(View.VISIBLE);
                image_page_pairing_first = (ImageView) ((View) pageViews.get(4))
                        .findViewById(2131297989);
                image_page_pairing_img = (ImageView) ((View) pageViews.get(4))
                        .findViewById(2131297990);
                image_page_pairing_second = (ImageView) ((View) pageViews.get(4))
                        .findViewById(2131297991);
                switch (currentStep) {
                    case 6:
                        image_page_pairing_img.setImageResource(2131230847);
                        image_page_pairing_second.setImageResource(2131231775);
                        return;
                    case 7:
                        image_page_pairing_img.setImageResource(2131230854);
                        image_page_pairing_second.setImageResource(2131231775);
                        return;
                    case 8:
                        image_page_pairing_img.setImageResource(2131230857);
                        image_page_pairing_second.setImageResource(2131230856);
                        return;
                    case 20:
                        image_page_pairing_img.setImageResource(2131231717);
                        image_page_pairing_first.setImageResource(2131231715);
                        image_page_pairing_second.setImageResource(2131231718);
                        return;
                    default:
                        return;
                }
            case 1:
                layoutPairingGtx.setVisibility(View.VISIBLE);
                image_page_pairing_first = (ImageView) ((View) pageViews.get(4))
                        .findViewById(R.id.image_page_pairing_first);
                image_page_pairing_img = (ImageView) ((View) pageViews.get(4))
                        .findViewById(R.id.image_page_pairing_img);
                // Listed steps set the first image, then break to set the shared middle image
                // below. Steps 11, 18 and 19 pick their own middle image and return early.
                // Unlisted steps return and keep the layout's images.
                switch (currentStep) {
                    case 1:
                    case 2:
                    case 3:
                        image_page_pairing_first.setImageResource(2131230845);
                        break;
                    case 4:
                        image_page_pairing_first.setImageResource(2131230859);
                        break;
                    case 5:
                        image_page_pairing_first.setImageResource(2131230853);
                        break;
                    case 9:
                        image_page_pairing_first.setImageResource(2131230852);
                        break;
                    case 11:
                    case 18:
                    case 19:
                        int lang_type = ClingSharedPreferenceUtil.getInstance().getAppLanguage();
                        // App language 1 uses the first image. Languages 2 and 3 use the second.
                        // Any other value follows the device locale: a language ending in zh gives
                        // the second image, anything else the first. Example: app language 0 with
                        // locale language zh gives 2131230843.
                        if (lang_type == 1
                                || (lang_type != 2 && lang_type != 3 && !LocaleUtil.getLocale(this)
                                        .getLanguage().endsWith("zh"))) {
                            image_page_pairing_first.setImageResource(2131230844);
                        } else {
                            image_page_pairing_first.setImageResource(2131230843);
                        }
                        image_page_pairing_img.setImageResource(2131230849);
                        return;
                    case 17:
                        image_page_pairing_first.setImageResource(2131230852);
                        break;
                    case 21:
                    case 22:
                    case 23:
                        image_page_pairing_first.setImageResource(2131232112);
                        break;
                    default:
                        return;
                }
                image_page_pairing_img.setImageResource(2131230966);
                return;
            default:
                return;
        }
    }

    private void updateLanguageType() {
        // Stores the type from getLanguageType on the communicator, then sends it straight away.
        // With no communicator nothing is sent.
        int lang = getLanguageType();
        if (communicator != null) {
            communicator.updateLanguageType(lang);
            communicator.setLanguageTypeDirectly();
        }
    }


    private void showBleDevices(ArrayList arrBleInfo, ListView listview) {

        if (arrBleInfo != null) {
            // Locks the scan list while rebuilding foundDevices. showSearchResult already holds
            // the same lock, and Java monitors are reentrant, so taking it again here does not
            // block.
            synchronized (arrBleInfo) {
                foundDevices.clear();
                LogUtil.logInfo(TAG, "arrBleInfo.size() is " + arrBleInfo.size());

                String ID;
                String signal;
                for (BleDevice info : (ArrayList<BleDevice>) arrBleInfo) {
                    LogUtil.logInfo(TAG, "setFoundList found device: " + info.toString());
                    Map<String, Object> map = new HashMap();
                    // Formatting a null device name with %s gives the text null, so nameless
                    // devices still get a row.
                    ID = String.format(Locale.US, "%s", info.getDevice().getName());
                    signal = String.format(Locale.US, "%d dB", info.getRssi());

                    boolean shouldAdd = true;
                    // In a filtered-scan build, a device with no or empty manufacturer data is
                    // skipped entirely. A 16-byte record ending in 0x01 is left out. Any other
                    // record, or an exception while parsing, keeps the device. Example: a 16-byte
                    // record ending in 0x00, or a 12-byte record ending in 0x01, is listed.
                    if (ClingCommonUtil.isFilteredScanBuild()) {
                        try {
                            byte[] bytesMan = AdvDataParser.extractManufacturerData(info.getScanRecord());
                            if (bytesMan != null && bytesMan.length > 0) {
                                // a 16-byte record ending in 0x01 marks a device that stays hidden
                                boolean in_visable_sn = bytesMan.length == 16 && bytesMan[bytesMan.length - 1] == 0x01;
                                shouldAdd = !in_visable_sn;
                            } else {
                                continue;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (shouldAdd == true) {
                        map.put("TextID", ID);
                        map.put("TextSignal", signal);
                        map.put("DeviceAddress", info.getDevice().getAddress());
                        LogUtil.logInfo(TAG, "TextID is " + ID);
                        LogUtil.logInfo(TAG, "TextSignal is " + signal);
                        LogUtil.logInfo(TAG, "DeviceAddress is " + info.getDevice().getAddress());
                        foundDevices.add(map);
                    }
                }

                if (listview != null) {
                    // The row layout is chosen only when the adapter is created. Later calls only
                    // notify it, because it already shares foundDevices.
                    if (deviceListAdapter == null) {
                        LogUtil.logInfo(TAG, "mSimpleadapter == null");
                        if (ClingCommonUtil.isGeheatPackage()) {
                            deviceListAdapter = new SimpleAdapter(this, foundDevices,
                                    R.layout.layout_connect_compactlist_item, listFromKeys,
                                    compactListItemIds);
                            listview.setDividerHeight(0);
                        } else {
                            deviceListAdapter = new SimpleAdapter(this, foundDevices,
                                    R.layout.layout_connect_list_item, listFromKeys, listItemIds);
                        }
                        listview.setAdapter(deviceListAdapter);
                    } else {
                        deviceListAdapter.notifyDataSetChanged();
                    }
                }
            }
        } else {
            LogUtil.logInfo(TAG, "arrBleInfo == null");
        }
    }

    private void showHrmDevices(ArrayList<BleDevice> arrBleInfo, ListView listview) {

        if (arrBleInfo != null) {
            synchronized (arrBleInfo) {
                foundDevices.clear();
                LogUtil.logInfo(TAG, "arrBleInfo.size() is " + arrBleInfo.size());

                for (BleDevice info : arrBleInfo) {
                    LogUtil.logInfo(TAG, "setFoundList found device: " + info.toString());
                    Map<String, Object> map = new HashMap();
                    String ID = String.format(Locale.US, "%s", info.getDevice().getName());
                    String signal = String.format(Locale.US, "%d dB", info.getRssi());

                    map.put("TextID", ID);
                    map.put("TextSignal", signal);
                    map.put("DeviceAddress", info.getDevice().getAddress());
                    LogUtil.logInfo(TAG, "TextID is " + ID);
                    LogUtil.logInfo(TAG, "TextSignal is " + signal);
                    LogUtil.logInfo(TAG, "DeviceAddress is " + info.getDevice().getAddress());
                    foundDevices.add(map);
                }

                if (listview != null) {
                    if (deviceListAdapter == null) {
                        LogUtil.logInfo(TAG, "mSimpleadapter == null");
                        deviceListAdapter = new SimpleAdapter(this, foundDevices,
                                R.layout.layout_connect_list_item, listFromKeys, listItemIds);
                        listview.setAdapter(deviceListAdapter);
                    } else {
                        deviceListAdapter.notifyDataSetChanged();
                    }
                }
            }
        } else {
            LogUtil.logInfo(TAG, "arrBleInfo == null");
        }
    }

    private void showDeviceSelectionPage() {
        this.viewPager.setCurrentItem(1);
        // nType holds the tip text id for the step. As elsewhere, ids of 0 or less leave the
        // layout's text.
        int nType = MessageResources.getTipRes(currentStep);
        TextView text_page_device_tip = (TextView) ((View) this.pageViews.get(1))
                .findViewById(R.id.text_page_device_tip);
        Button button_device_page_ok = (Button) ((View) this.pageViews.get(1))
                .findViewById(R.id.button_page_device_ok);
        if (ClingCommonUtil.isGeheatPackage()) {
            text_page_device_tip.setTextColor(getResources().getColor(R.color.C8));
            text_page_device_tip.setTextSize(15.0f);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DisplayUtils.dp(300.0f),
                    DisplayUtils.dp(50.0f));
            lp.addRule(14);
            lp.addRule(12);
            lp.setMargins(0, 0, 0, DisplayUtils.dp(30.0f));
            button_device_page_ok.setLayoutParams(lp);

            button_device_page_ok
                    .setBackground(getResources().getDrawable(R.drawable.selector_button_red));
            button_device_page_ok.setTextColor(getResources().getColor(R.color.C5));
        }
        if (nType > 0) {
            text_page_device_tip.setText(MessageResources.getTipRes(currentStep));
        }
        ImageView image_page_device_img = (ImageView) ((View) this.pageViews.get(1))
                .findViewById(R.id.image_page_device_img);
        // Steps 9 and 17 get a 250 dp tall device image. Other steps keep the layout's height.
        if (this.currentStep == 9 || this.currentStep == 17) {
            ViewGroup.LayoutParams layoutParams = image_page_device_img.getLayoutParams();
            layoutParams.height = DisplayUtils.dp(250.0f);
            image_page_device_img.setLayoutParams(layoutParams);
        }
        if (MessageResources.getIconRes(this.currentStep) > 0) {
            image_page_device_img.setImageResource(MessageResources.getIconRes(this.currentStep));
        }

        boolean showBYOSDialog = true;
        // Steps 21 to 23 come back from ChooseBandDevMethodActivity and never show the tip dialog.
        // The Bluetooth and location permission chain is therefore not started for them from this
        // page.
        if (currentStep == 21 || currentStep == 22 || currentStep == 23) {
            showBYOSDialog = false;
        }
        if (showBYOSDialog && !this.tipDialogShown) {
            this.tipDialogShown = true;
            showConnectTipDialog();
        }
        button_device_page_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Skips the Bluetooth prompt on page 2 when Bluetooth is already on and goes
                // straight to the scan page.
                currentPage = communicatorService != null && communicatorService.isBleStateOn() ? 3
                        : 2;
                showPage(currentPage);

            }
        });
    }

    private void showHomePage() {
        if (!this.hasShownIntro) {
            this.hasShownIntro = true;
        }
        // Index 0 is the home list only while pageViews holds the step 0 set. Every caller either
        // rebuilds that set first or runs while currentStep is 0.
        this.currentPage = 0;
        this.viewPager.setCurrentItem(this.currentPage);

        RelativeLayout setting_device_cling = (RelativeLayout) ((View) this.pageViews
                .get(this.currentPage)).findViewById(2131299083);
        RelativeLayout setting_device_cling_yoda = (RelativeLayout) ((View) this.pageViews
                .get(this.currentPage)).findViewById(2131300303);
        RelativeLayout setting_device_r800 = (RelativeLayout) ((View) this.pageViews
                .get(this.currentPage)).findViewById(2131299085);
        RelativeLayout setting_device_r800T = (RelativeLayout) ((View) this.pageViews
                .get(this.currentPage)).findViewById(2131299090);
        RelativeLayout setting_device_uma = (RelativeLayout) ((View) this.pageViews
                .get(this.currentPage)).findViewById(2131299082);
        RelativeLayout setting_device_gtx = (RelativeLayout) ((View) this.pageViews
                .get(this.currentPage)).findViewById(2131299092);
        RelativeLayout setting_device_further = (RelativeLayout) ((View) this.pageViews
                .get(this.currentPage)).findViewById(2131299094);
        RelativeLayout setting_device_watch5_onewrist = (RelativeLayout) ((View) this.pageViews
                .get(this.currentPage)).findViewById(2131299602);
        RelativeLayout setting_device_watch5_cling = (RelativeLayout) ((View) this.pageViews
                .get(this.currentPage)).findViewById(2131299601);
        RelativeLayout setting_device_watch5u_cling = (RelativeLayout) ((View) this.pageViews
                .get(this.currentPage)).findViewById(2131299600);
        RelativeLayout setting_device_t10 = (RelativeLayout) ((View) this.pageViews
                .get(this.currentPage)).findViewById(2131299091);
        RelativeLayout setting_device_hr = (RelativeLayout) ((View) this.pageViews
                .get(this.currentPage)).findViewById(2131300304);
        RelativeLayout setting_device_gotu = (RelativeLayout) ((View) this.pageViews
                .get(this.currentPage)).findViewById(2131299619);
        RelativeLayout setting_device_y1 = (RelativeLayout) ((View) this.pageViews
                .get(this.currentPage)).findViewById(2131299086);
        RelativeLayout setting_device_ym1 = (RelativeLayout) ((View) this.pageViews
                .get(this.currentPage)).findViewById(2131299087);
        RelativeLayout setting_device_r1 = (RelativeLayout) ((View) this.pageViews
                .get(this.currentPage)).findViewById(2131299095);
        RelativeLayout setting_device_r1s = (RelativeLayout) ((View) this.pageViews
                .get(this.currentPage)).findViewById(2131299620);
        RelativeLayout setting_device_shuttle = (RelativeLayout) ((View) this.pageViews
                .get(this.currentPage)).findViewById(2131299084);
        RelativeLayout setting_device_n1 = (RelativeLayout) ((View) this.pageViews
                .get(this.currentPage)).findViewById(2131299088);
        RelativeLayout setting_device_n2 = (RelativeLayout) ((View) this.pageViews
                .get(this.currentPage)).findViewById(2131299093);
        RelativeLayout setting_device_n2_oport = (RelativeLayout) ((View) this.pageViews
                .get(this.currentPage)).findViewById(2131299089);

        setting_device_cling.setOnClickListener(this.pageClickListener);
        setting_device_cling_yoda.setOnClickListener(this.pageClickListener);
        setting_device_r800.setOnClickListener(this.pageClickListener);
        setting_device_r800T.setOnClickListener(this.pageClickListener);
        setting_device_uma.setOnClickListener(this.pageClickListener);
        setting_device_gtx.setOnClickListener(this.pageClickListener);
        setting_device_further.setOnClickListener(this.pageClickListener);
        setting_device_watch5_onewrist.setOnClickListener(this.pageClickListener);
        setting_device_watch5_cling.setOnClickListener(this.pageClickListener);
        setting_device_watch5u_cling.setOnClickListener(this.pageClickListener);
        setting_device_t10.setOnClickListener(this.pageClickListener);
        setting_device_hr.setOnClickListener(this.pageClickListener);
        setting_device_gotu.setOnClickListener(this.pageClickListener);
        setting_device_y1.setOnClickListener(this.pageClickListener);
        setting_device_ym1.setOnClickListener(this.pageClickListener);
        setting_device_r1.setOnClickListener(this.pageClickListener);
        setting_device_r1s.setOnClickListener(this.pageClickListener);
        setting_device_shuttle.setOnClickListener(this.pageClickListener);
        setting_device_n2_oport.setOnClickListener(this.pageClickListener);
        // These two entries are always hidden, whatever the build, but n1 is still wired to the
        // listener.
        setting_device_r1s.setVisibility(View.GONE);
        setting_device_n1.setVisibility(View.GONE);
        setting_device_n1.setOnClickListener(this.pageClickListener);
        setting_device_n2.setOnClickListener(this.pageClickListener);
        // In a filtered-scan build, only ym1 is explicitly made visible. gotu and shuttle keep the
        // visibility their layout gives them.
        if (ClingCommonUtil.isFilteredScanBuild()) {
            ((View) this.pageViews.get(this.currentPage))
                    .setBackground(getResources().getDrawable(2131231664));
            TextView tips = (TextView) ((View) this.pageViews.get(this.currentPage))
                    .findViewById(R.id.text_page_home_tip);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tips.getLayoutParams();
            lp.topMargin = DisplayUtils.dp(220.0f);
            tips.setLayoutParams(lp);
            tips.setGravity(Gravity.CENTER);
            tips.setTextSize(16.0f);
            setting_device_cling.setVisibility(View.GONE);
            setting_device_cling_yoda.setVisibility(View.GONE);
            setting_device_r800.setVisibility(View.GONE);
            setting_device_r800T.setVisibility(View.GONE);
            setting_device_uma.setVisibility(View.GONE);
            setting_device_gtx.setVisibility(View.GONE);
            setting_device_further.setVisibility(View.GONE);
            setting_device_watch5_onewrist.setVisibility(View.GONE);
            setting_device_watch5_cling.setVisibility(View.GONE);
            setting_device_watch5u_cling.setVisibility(View.GONE);
            setting_device_hr.setVisibility(View.GONE);
            setting_device_r1s.setVisibility(View.GONE);
            setting_device_y1.setVisibility(View.GONE);

            setting_device_ym1.setVisibility(View.VISIBLE);

            setting_device_t10.setVisibility(View.GONE);
            setting_device_r1.setVisibility(View.GONE);
            setting_device_n2_oport.setVisibility(View.GONE);
            setting_device_n2.setVisibility(View.GONE);
        }
        // This block runs after the filtered-scan block. If both builds apply, its settings win:
        // t10 is shown and ym1 is hidden.
        if (ClingCommonUtil.isGeheatPackage()) {
            ((View) this.pageViews.get(this.currentPage))
                    .setBackgroundColor(getResources().getColor(R.color.C2));
            TextView tips = (TextView) ((View) this.pageViews.get(this.currentPage))
                    .findViewById(R.id.text_page_home_tip);
            tips.setTextColor(getResources().getColor(R.color.C8));
            tips.setText(2131824279);
            tips.setTextSize(15.0f);
            setting_device_cling.setVisibility(View.GONE);
            setting_device_cling_yoda.setVisibility(View.GONE);
            setting_device_r800.setVisibility(View.GONE);
            setting_device_r800T.setVisibility(View.GONE);
            setting_device_uma.setVisibility(View.GONE);
            setting_device_gtx.setVisibility(View.GONE);
            setting_device_further.setVisibility(View.GONE);
            setting_device_watch5_onewrist.setVisibility(View.GONE);
            setting_device_watch5_cling.setVisibility(View.GONE);
            setting_device_watch5u_cling.setVisibility(View.GONE);
            setting_device_hr.setVisibility(View.GONE);
            setting_device_gotu.setVisibility(View.GONE);
            setting_device_shuttle.setVisibility(View.GONE);
            setting_device_r1s.setVisibility(View.GONE);
            setting_device_y1.setVisibility(View.GONE);
            setting_device_ym1.setVisibility(View.GONE);
            setting_device_t10.setVisibility(View.VISIBLE);
            setting_device_r1.setVisibility(View.GONE);
            setting_device_n2_oport.setVisibility(View.GONE);
            setting_device_n2.setVisibility(View.GONE);
        }
    }

    private void showIntroPage() {
        // Intro page 0 of the six-page set. Each image or text is applied only when
        // MessageResources returns an id above 0. The label and its colours need both a short
        // label and an alt colour. The add button moves on to the device page.
        this.viewPager.setCurrentItem(0);
        RelativeLayout intro_view = (RelativeLayout) ((View) this.pageViews.get(0))
                .findViewById(2131299557);
        int nType = MessageResources.getLargeIconRes(this.currentStep);
        if (nType > 0) {
            intro_view.setBackgroundResource(MessageResources.getLargeIconRes(this.currentStep));
        }
        TextView text_page_intro_detail = (TextView) ((View) this.pageViews.get(0))
                .findViewById(2131301809);
        if (MessageResources.getShortLabelRes(this.currentStep) > 0
                && MessageResources.getAltColorRes(this.currentStep) > 0) {
            text_page_intro_detail.setTextColor(
                    getResources().getColor(MessageResources.getAltColorRes(this.currentStep)));
            text_page_intro_detail.setText(MessageResources.getShortLabelRes(this.currentStep));
            text_page_intro_detail.setBackgroundColor(
                    getResources().getColor(MessageResources.getColorRes(this.currentStep)));
        }
        ImageView image_page_intro_img = (ImageView) ((View) this.pageViews.get(0))
                .findViewById(R.id.image_page_intro_img);
        if (MessageResources.getDrawableRes(this.currentStep) > 0) {
            image_page_intro_img.setImageResource(MessageResources.getDrawableRes(this.currentStep));
        }
        ((Button) ((View) this.pageViews.get(0)).findViewById(R.id.button_page_intro_add))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        currentPage = 1;
                        showPage(currentPage);
                    }
                });
    }

    private void showScanPage() {
        this.viewPager.setCurrentItem(3);
        // The size check keeps the page inert while the three-view home set is loaded.
        if (this.pageViews != null && this.pageViews.size() > 3) {
            TextView text_page_scan_tip = (TextView) ((View) this.pageViews.get(3))
                    .findViewById(R.id.text_page_scan_tip);
            ImageView image_page_scan_img = (ImageView) ((View) this.pageViews.get(3))
                    .findViewById(R.id.image_page_scan_img);
            TextView text_page_scan_note = (TextView) ((View) this.pageViews.get(3))
                    .findViewById(R.id.text_page_scan_note);
            if (ClingCommonUtil.isGeheatPackage()) {
                text_page_scan_tip.setTextColor(getResources().getColor(R.color.C8));
                text_page_scan_tip.setTextSize(15.0f);
                image_page_scan_img.setImageResource(R.drawable.page_search_hr);
                text_page_scan_note.setTextColor(getResources().getColor(R.color.C29));
            }
            if (MessageResources.getHintRes(this.currentStep) > 0) {
                text_page_scan_tip.setText(MessageResources.getHintRes(this.currentStep));
            }
            // Clears results from an earlier scan before the new scan starts, so stale rows do not
            // appear.
            if (this.deviceListAdapter != null) {
                this.foundDevices.clear();
                this.deviceListAdapter.notifyDataSetChanged();
            }

            // Step 16 scans through DeviceConnector for 60 s. Other steps clear the registered
            // device id and stop auto-connect and any running scan, then start a 300 s
            // communicator scan. The immediate refresh that follows shows whatever is already
            // found.
            if (currentStep == 16) {
                startHrmScan();
            } else if (this.communicator != null) {
                LogUtil.logInfo(TAG, "Start LE scan now");
                communicator.resetConnectionState();
                communicator.setRegisteredDeviceID(null);
                communicator.stopAutoConnecting();
                communicator.stopLeScanDevice();
                communicator.scanLeDevice(300000L);
            } else {
                LogUtil.logInfo(TAG, "mPrivClingComm == null");
            }

            refreshSearchResult();
        }


    }

    private void showSearchResult() {
        if (pageViews != null && pageViews.size() > 3) {
            ListView listview = (ListView) ((View) pageViews.get(3)).findViewById(
                    R.id.list_view_page_scan);
            LogUtil.logInfo(TAG, "showSearchResult is in");

            // Picks the result source by step: BleChannelManager.scanResults for step 16,
            // ClingBleService.mFoundDeviceInfo for the rest. Each source is read only when its
            // guard object exists.
            if (currentStep == 16) {
                LogUtil.logInfo(TAG, "showSearchResult HRM branch is in");

                if (ClingCommunicator.getInstance() != null && BleChannelManager.scanResults != null) {
                    synchronized (BleChannelManager.scanResults) {
                        showHrmDevices(BleChannelManager.scanResults, listview);
                    }
                } else {
                    LogUtil.logInfo(TAG, "showSearchResult HRM branch communicator==null");
                }
            } else {
                if (communicator != null) {
                    synchronized (ClingBleService.mFoundDeviceInfo) {
                        showBleDevices(ClingBleService.mFoundDeviceInfo, listview);
                    }
                }
            }


            // The row listener is replaced on every refresh. Each version reads foundDevices at
            // click time, and the position check ignores taps on rows the list no longer holds.
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    if (position < foundDevices.size()) {
                        mDevName = (String) ((Map) foundDevices.get(position)).get("TextID");
                        mDeviceAddress = ((Map) foundDevices.get(position)).get("DeviceAddress")
                                .toString();
                        LogUtil.logInfo(TAG, "the Device is " + mDevName);
                        LogUtil.logInfo(TAG, "mDeviceAddress is "
                                + ((Map) foundDevices.get(position)).get("DeviceAddress")
                                        .toString());
                        LogUtil.logInfo(TAG, "ClingUtil.getClingDeviceType() is "
                                + DisplayUtils.getClingDeviceType());
                        // This test uses the stored device type rather than currentStep. The step
                        // 16 button sets type 16, so both tests pick the same route. That device
                        // is connected through DeviceConnector after any earlier connection is
                        // shut down, and HrmConnectListener moves on when it connects.
                        if (DisplayUtils.getClingDeviceType() == 16) {
                            DeviceConnector connector = DeviceConnector.getInstance();
                            GymDeviceModel device = new GymDeviceModel();
                            device.address = mDeviceAddress;
                            device.name = mDevName;
                            connector.shutdown();

                            ArrayList<GymDeviceModel> deviceList = new ArrayList<>();
                            deviceList.add(device);
                            connector.connectDevices(deviceList, new HrmConnectListener());
                        } else {
                            // Other devices go to the connecting page, where showConnectingPage
                            // connects to the chosen address. The device name is saved only when
                            // no device is stored yet, and a new 300 s scan is started first.
                            currentPage = 4;
                            if (DisplayUtils.getDeviceCount() <= 0) {
                                DisplayUtils.saveDeviceName(mDevName);
                            }
                            if (communicator != null) {
                                LogUtil.logInfo(TAG, "Start LE scan now");
                                communicator.scanLeDevice(300000L);
                            } else {
                                LogUtil.logInfo(TAG, "mPrivClingComm == null");
                            }
                            showPage(currentPage);
                        }
                    }
                }
            });

        }
    }

    private void startHrmScan() {
        DeviceConnector hrm = DeviceConnector.getInstance();
        // The activity is bound before a 60 s scan starts. goBackToPage later stops it with
        // shutdown.
        hrm.bind(this);
        hrm.startScan(60000L);
    }

    @Override
    protected void handleBackKey() {
        // At step 0, back from the home list leaves the activity, and back from a sub-list returns
        // to the home list.
        if (currentStep == 0) {
            if (currentPage == 0) {
                cancelAndExit();
            } else {
                showHomePage();
            }
        } else if (currentStep == 1 || currentStep == 2 || currentStep == 3 || currentStep == 8
                || currentStep == 6 || currentStep == 16) {
            goBackToPage(0);
        } else if (currentStep == 4 || currentStep == 5 || currentStep == 7 || currentStep == 9
                || currentStep == 17 || currentStep == 10 || currentStep == 11 || currentStep == 18
                || currentStep == 19 || currentStep == 20 || currentStep == 21
                || currentStep == 22 || currentStep == 23) {
            goBackToPage(1);
        }

        navBar.setNavLeftClickable(true);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. A cancelled choice leaves the home view as it was.
        if (resultCode == -1) {
            // Each request code matches a launch in pageClickListener and becomes currentStep,
            // with device types 22, 24 and 25. The six-page set is rebuilt and the flow starts at
            // the device page. Code 21 shows the page itself; 22 and 23 reach the shared call
            // below.
            switch (requestCode) {
                case 21:
                    currentStep = 21;
                    DisplayUtils.setClingDeviceType(22);
                    fillPageViews(pageViews, currentStep);
                    this.viewPager.removeAllViews();
                    pagerAdapter.notifyDataSetChanged();
                    this.currentPage = 1;
                    showPage(currentPage);
                    return;
                case 22:
                    currentStep = 22;
                    LogUtil.logInfo(TAG,
                            "onActivityResult setClingDeviceType(ClingConst.CLING_DEVICE_TYPE_NBIOT)");
                    DisplayUtils.setClingDeviceType(24);
                    fillPageViews(pageViews, currentStep);
                    this.viewPager.removeAllViews();
                    pagerAdapter.notifyDataSetChanged();
                    this.currentPage = 1;
                    LogUtil.logInfo(TAG,
                            "onActivityResult ClingData.getInstance().mClingDeviceType is "
                                    + DeviceState.getInstance().sequenceNumber);
                    break;
                case 23:
                    currentStep = 23;
                    LogUtil.logInfo(TAG,
                            "onActivityResult setClingDeviceType(ClingConst.CLING_DEVICE_TYPE_TRONL)");
                    DisplayUtils.setClingDeviceType(25);
                    fillPageViews(pageViews, currentStep);
                    this.viewPager.removeAllViews();
                    pagerAdapter.notifyDataSetChanged();
                    this.currentPage = 1;
                    LogUtil.logInfo(TAG,
                            "onActivityResult ClingData.getInstance().mClingDeviceType is "
                                    + DeviceState.getInstance().sequenceNumber);
                    break;
                default:
                    return;
            }
            showPage(currentPage);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        this.navBar.setNavTitle(R.string.connect_device_title);

        // Null or empty permission arrays leave the counts at 0, and the request chains then skip
        // that kind of permission.
        this.bluetoothPermissions = PermissionUtil.getBluetoothPermissions();
        if (this.bluetoothPermissions != null && this.bluetoothPermissions.length > 0) {
            this.bluetoothPermissionCount = this.bluetoothPermissions.length;
        }
        this.locationPermissions = PermissionUtil.getLocationPermissions();
        if (this.locationPermissions != null && this.locationPermissions.length > 0) {
            this.locationPermissionCount = this.locationPermissions.length;
        }
        LogUtil.logInfo(TAG,
                "ClingData.getInstance().isSignedUp is  " + DeviceState.getInstance().wristOn);
        // The Bluetooth service is started only when DeviceState.wristOn is set. Otherwise
        // onServiceReady may never supply a communicator.
        if (DeviceState.getInstance().wristOn) {
            StartBleService();
        }
        // Order matters: the pager must exist before the adapter is set on it, and the home list
        // must be in pageViews before showHomePage looks up its buttons.
        initViewPager();
        setupPagerAdapter();
        showHomePage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a running polling thread at its next check, within about 100 ms. That thread then
        // shows nothing, because the flag is set without a success.
        registrationFinished = true;
        destroyed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The service is unbound on pause and bound again in onResume, so service callbacks arrive
        // only while the activity is in the foreground.
        unbindBleService();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Grant results are never inspected. Each index was advanced when its request was sent, so
        // a denied permission is not asked again and the chain simply continues. Example: code
        // 1006 with index 2 of 2 falls through to the location chain. Code 1003 continues only
        // while entries remain. Any other code is ignored.
        if (permissions != null && permissions.length > 0) {
            LogUtil.logInfo(TAG, "permission is " + permissions[0]);
        }
        if (requestCode == 1006) {
            if (bluetoothPermissionIndex < bluetoothPermissionCount) {
                requestBluetoothPermissions();
                return;
            }
        } else if (requestCode != 1003 || locationPermissionIndex >= locationPermissionCount) {
            return;
        }
        requestLocationPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.logInfo(TAG, "onResume is in");
        if (DeviceState.getInstance().communicatorService != null) {
            LogUtil.logInfo(TAG, "onResume ClingData.getInstance().mBleCommService !=null");
        }
        // Falls back to the service stored in DeviceState before binding, so communicatorService
        // may already be set before onServiceReady runs.
        if (this.communicatorService == null) {
            this.communicatorService = DeviceState.getInstance().communicatorService;
        }
        bindBleService();
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.layout_page_connect_device_viewpager);
    }

    @Override
    protected void initNavBar() {
        this.navBar = (NavigationBarView) findViewById(R.id.nav_host_fragment);
    }

    @Override
    protected void onServiceReady() {
        LogUtil.logInfo(TAG, "onBleServiceConnected is in");
        // Makes the communicator usable and registers ServiceCommCallback, which the registration
        // pages depend on. The network service is the activity's own if present, otherwise the one
        // in DeviceState.
        if (this.communicatorService != null) {
            this.communicator = this.communicatorService;
            ClingNetWorkService svc = this.networkService != null ? this.networkService
                    : DeviceState.getInstance().networkService;
            this.communicatorService.setNetworkService(svc);
            communicator.SetCommCallback(new ServiceCommCallback());
        } else {
            LogUtil.logInfo(TAG, "mClingCommService == null");
        }

    }

    @Override
    protected void onDeviceFound() {
        LogUtil.logInfo(TAG, String.format("Entered."));
        // The refresh touches the list view, so it is posted to the UI thread. refreshSearchResult
        // may still drop it.
        runOnUiThread(new RefreshSearchTask());
    }
}

/*
 * Shows incoming-call, missed-call and social notification switches plus a master switch, and
 * saves changes under the "devicepush" section of the server profile. A toggle updates
 * editedConfig and uploadNotification sends all three values through networkCallback18. The edit
 * reply starts a profile read through the same listener. With a connected communicatorService, the
 * read reply pushes the settings to the device and redraws the switches. onCreate also opens the
 * system notification-access screen when this app is not an enabled notification listener.
 */
package com.tortavia.cling.menu.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationManagerCompat;

import app.util.DeviceState;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;
import app.model2.NotificationConfig;
import app.net.ResponseListener;
import app.net.ServerRequest;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingSwitchButton;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class SettingSmartNotificationActivity extends ClingBleBaseActivity {
    private static final String TAG = SettingSmartNotificationActivity.class.getSimpleName();

    /**
     * profileConfig is reloaded from the shared devicePush settings on each refreshSwitches.
     * editedConfig is the copy made once in onCreate that collects the user's toggles.
     */
    private NotificationConfig profileConfig = null;
    private NotificationConfig editedConfig = null;

    private ClingSwitchButton incomingCallSwitch      = null;
    private ClingSwitchButton missedCallSwitch   = null;
    private ClingSwitchButton socialSwitch    = null;
    private ClingSwitchButton allNotificationSwitch = null;
    /**
     * containerOne and containerTwo are alternative layouts. refreshSwitches shows one and hides
     * the other depending on the brand package.
     */
    private RelativeLayout    containerOne = null;
    private RelativeLayout    containerTwo = null;

    /**
     * Each switch stores 1 or 0 in its editedConfig field, and every change, including an
     * unmatched id, triggers a full upload.
     */
    private ClingSwitchButton.SwitchChangeListener switchListener = new ClingSwitchButton.SwitchChangeListener() {
        @Override
        public void onSwitchChanged(ClingSwitchButton switchButton, boolean isCheck) {
            switch (switchButton.getId()) {
                case R.id.id_switch_calling_incoming_alert:
                    editedConfig.incomingCall = isCheck ? 1 : 0;
                    break;
                case R.id.id_switch_calling_missed_alert:
                    editedConfig.missedCall = isCheck ? 1 : 0;
                    break;
                case R.id.id_switch_smart_notification_social:
                    editedConfig.social = isCheck ? 1 : 0;
                    break;
                case R.id.id_switch_all_smart_notification:
                    // toggles every notification type at once
                    editedConfig.incomingCall = isCheck ? 1 : 0;
                    editedConfig.missedCall = isCheck ? 1 : 0;
                    editedConfig.social = isCheck ? 1 : 0;
                    break;
                default:
                    break;
            }
            uploadNotification();
        }
    };

    private void uploadNotification() {
        showDefaultProgress();

        if (networkRequester != null) {
            Map<String,Object> notificationmap = new HashMap<String,Object>();
            // All three values are sent every time, under the server's key names.
            notificationmap.put("incomingcall", editedConfig.incomingCall);
            notificationmap.put("missedcall", editedConfig.missedCall);
            notificationmap.put("social", editedConfig.social);

            LogUtil.logInfo(TAG, "notificationmap: " + notificationmap.toString());

            Map<String, Object> notificationreq = new HashMap<String, Object>();
            // The values are nested under "devicepush" so only that profile section is edited.
            notificationreq.put("devicepush", notificationmap);

            networkRequester.setUserProfile(notificationreq, networkCallback18);
        }
    }

    private void fetchNotification() {
        if (networkRequester != null) {
            refetchUserProfile(networkCallback18);
        }
    }

    ResponseListener networkCallback18 = new ResponseListener() {

        @Override
        public boolean onSimpleResponse(ServerRequest serverRequest, HttpResponse response) {
            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest serverRequest, Object o) {

        }

        @Override
        public void onResponse(ServerRequest serverRequest, String response) {

        }

        @Override
        public boolean onResponse(ServerRequest serverRequest, HashMap map) {
            // An edit reply triggers a profile read through this same listener, and only the read
            // reply ends the progress.
            if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit")) {
                LogUtil.logInfo(TAG, "onResponse user/profile/edit map is " + map.toString());
                fetchNotification();
            } else if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
                dismissProgressAsync();

                LogUtil.logInfo(TAG, "onResponse user/profile/get map is " + map.toString());
                // With a connected communicatorService, the re-read settings are sent to the
                // device, capability first and then the settings, and the switches are redrawn.
                // Without it, a toast only asks the user to connect over Bluetooth and the
                // switches stay as toggled.
                if(communicatorService != null) {
                    communicatorService.setSmartNotificationCapability();
                    communicatorService.setSmartNotificationDirectly();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshSwitches();
                        }
                    });
                    showToast(R.string.ESyncSettingSuccess);
                } else {
                    showToast(R.string.PlsConnectBLEFirst);
                }
            }

            // Unlike the listener on the privacy screen, this one returns true from the map
            // response.
            return true;
        }

        @Override
        public void onNetworkFailed(ServerRequest serverRequest, Object errorReason) {
            // On failure the switches are redrawn from the shared stored settings, which drops the
            // unsaved toggle from view, and a slow-network toast is shown.
            dismissProgressAsync();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshSwitches();
                }
            });
            showToast(R.string.EServerNetworkSlow);
        }
    };

    private void cloneConfig() {
        try {
            // If clone throws, the stack trace is printed and editedConfig keeps its previous
            // value.
            editedConfig = profileConfig.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isNotificationListenerEnabled() {
        // Notification access counts as enabled when this app's package name is among the packages
        // with an enabled notification listener.
        return NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName());
    }

    private void refreshSwitches() {
        // The container choice is reapplied on every refresh, not only in onCreate.
        if (ClingCommonUtil.isPartnerBrandPackage()) {
            containerOne.setVisibility(View.GONE);
            containerTwo.setVisibility(View.VISIBLE);
        } else {
            containerOne.setVisibility(View.VISIBLE);
            containerTwo.setVisibility(View.GONE);
        }
        profileConfig = DeviceState.getInstance().getSharedHelper().devicePush;
        if(profileConfig != null){
            LogUtil.logInfo(TAG,"mUPMDevNotification.incomingcall is " + profileConfig.incomingCall);
            LogUtil.logInfo(TAG,"mUPMDevNotification.missedcall is " + profileConfig.missedCall);
            LogUtil.logInfo(TAG,"mUPMDevNotification.social is " + profileConfig.social);
        }else{
            LogUtil.logInfo(TAG,"mUPMDevNotification is null");
        }
        incomingCallSwitch.setSwitchState(profileConfig.incomingCall != 0);
        missedCallSwitch.setSwitchState(profileConfig.missedCall != 0);
        socialSwitch.setSwitchState(profileConfig.social != 0);
        // The master switch shows on only when all three types are on. For values 1, 0, 1 it shows
        // off even though two types are enabled.
        allNotificationSwitch.setSwitchState(profileConfig.incomingCall != 0 && profileConfig.missedCall != 0 && profileConfig.social != 0);

    }

    //-----------------------------view life cycle----------------------------------

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.id_nav_notification);
    }

    @Override
    protected void onNetworkReady() {
    }

    @Override
    protected void onServiceReady() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(TAG);
        bindRequested = true;
        needsNetwork = true;

        // Partner-brand packages replace the title just set.
        navBar.setNavTitle(2131823889);
        if (ClingCommonUtil.isPartnerBrandPackage()) {
            navBar.setNavTitle(2131823887);
        }

        containerOne = (RelativeLayout) findViewById(R.id.id_ll_smart_notification_one);
        containerTwo = (RelativeLayout) findViewById(R.id.id_ll_smart_notification_two);

        incomingCallSwitch = (ClingSwitchButton) findViewById(R.id.id_switch_calling_incoming_alert);
        missedCallSwitch = (ClingSwitchButton) findViewById(R.id.id_switch_calling_missed_alert);
        socialSwitch = (ClingSwitchButton) findViewById(R.id.id_switch_smart_notification_social);
        allNotificationSwitch = (ClingSwitchButton) findViewById(R.id.id_switch_all_smart_notification);

        // refreshSwitches loads profileConfig before cloneConfig copies it, and the listeners are
        // attached only after both.
        refreshSwitches();
        cloneConfig();

        incomingCallSwitch.setOnChangeListener(switchListener);
        missedCallSwitch.setOnChangeListener(switchListener);
        socialSwitch.setOnChangeListener(switchListener);
        allNotificationSwitch.setOnChangeListener(switchListener);

        // send the user to the system screen for granting notification access
        if (!isNotificationListenerEnabled()) {
            // This opens the system notification-listener settings on every onCreate while access
            // is not granted, separate from the upload flow of the switches.
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            startActivity(intent);
        }
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.setting_smart_notification);
    }
}

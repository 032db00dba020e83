/*
 * Shows five privacy switches, saves each change to the server profile, then reads the profile
 * back and redraws the switches. In onCreate the switches are set from the privacy settings shared
 * through DeviceState, that object is copied into editedConfig, and only then are the listeners
 * attached. A toggle updates editedConfig and uploadPrivacy sends all five flags as a profile edit
 * through networkCallback17. The edit reply starts a profile read through the same listener. The
 * read reply, or a failure, closes the progress indicator, redraws the switches on the UI thread
 * and shows a toast.
 */
package com.tortavia.cling.menu.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DisplayUtils;
import app.util.DeviceState;
import app.util.LogUtil;
import app.model2.UserProfile;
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

public class SettingPrivacyActivity extends ClingBleBaseActivity {
    private static final String TAG = SettingPrivacyActivity.class.getSimpleName();

    /**
     * profileConfig mirrors the shared settings in DeviceState and is reassigned on every
     * refreshSwitches. editedConfig is a separate copy made once in onCreate that collects the
     * user's toggles, so each upload carries every edit made so far on this screen.
     */
    private UserProfile.PrivacySettings profileConfig = null;
    private UserProfile.PrivacySettings editedConfig = null;

    private ClingSwitchButton todayStepsSwitch  = null;
    private ClingSwitchButton heartTempSwitch   = null;
    private ClingSwitchButton locationSwitch    = null;
    private ClingSwitchButton sportSleepSwitch  = null;
    private ClingSwitchButton autoPostSwitch    = null;

    /**
     * Each switch writes 1 for on and 0 for off into its editedConfig field, then the whole set is
     * uploaded. An unmatched id changes nothing but still uploads. For example, turning location
     * off sets prLoc to 0 and sends all five flags with only that one changed.
     */
    ClingSwitchButton.SwitchChangeListener switchListener = new ClingSwitchButton.SwitchChangeListener() {
        @Override
        public void onSwitchChanged(ClingSwitchButton switchButton, boolean isCheck) {
            switch (switchButton.getId()) {
                case R.id.id_switch_privacy_today_steps:
                    editedConfig.openTodaySteps = isCheck ? 1 : 0;
                    break;
                case R.id.id_switch_privacy_sport_sleep:
                    editedConfig.openTodaySportSleep = isCheck ? 1 : 0;
                    break;
                case R.id.id_switch_privacy_location:
                    editedConfig.prLoc = isCheck ? 1 : 0;
                    break;
                case R.id.id_switch_privacy_heart_temp:
                    editedConfig.openTodayHeartTemp = isCheck ? 1 : 0;
                    break;
                case R.id.id_switch_privacy_auto_post:
                    editedConfig.autoPostHealthTotal = isCheck ? 1 : 0;
                    break;
                default:
                    break;
            }
            uploadPrivacy();
        }
    };

    private void uploadPrivacy() {
        // The progress indicator shown here is dismissed only inside networkCallback17, after the
        // follow-up profile read or on a network failure.
        showDefaultProgress();

        if (networkRequester != null) {
            // All five flags are sent every time, not just the one that changed, under the
            // server's profile key names.
            Map<String,Object> privacymap = new HashMap<String,Object>();
            privacymap.put("opentodaysteps", editedConfig.openTodaySteps);
            privacymap.put("opentodayhearttemp", editedConfig.openTodayHeartTemp);
            privacymap.put("opentodaysportsleep", editedConfig.openTodaySportSleep);
            privacymap.put("autoposthealthtotal", editedConfig.autoPostHealthTotal);
            privacymap.put("prloc", editedConfig.prLoc);

            LogUtil.logInfo(TAG, "privacymap: " + privacymap.toString());

            Map<String, Object> privacyreq = new HashMap<String, Object>();
            // The flags are nested under "privacy" so the edit request carries only this section
            // of the profile.
            privacyreq.put("privacy", privacymap);

            // The reply is routed to networkCallback17, whose edit branch then calls fetchProfile.
            networkRequester.setUserProfile(privacyreq, networkCallback17);
        }
    }

    private void fetchProfile() {
        if (networkRequester != null) {
            // This reuses networkCallback17, so the reply lands in its user/profile/get branch,
            // which closes the progress and redraws the switches.
            refetchUserProfile(networkCallback17);
        }
    }

    /**
     * Requests are told apart by URL prefix against the server base URL. An edit reply chains into
     * a profile read, and only the read reply or a failure ends the progress and shows a toast.
     * Only the HashMap onResponse and onNetworkFailed do any work.
     */
    ResponseListener networkCallback17 = new ResponseListener() {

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
            if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit")) {
                LogUtil.logInfo(TAG, "onResponse user/profile/edit map is " + map.toString());
                // The progress indicator stays up across this second request.
                fetchProfile();
            } else if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
                dismissProgressAsync();

                LogUtil.logInfo(TAG, "onResponse user/profile/get map is " + map.toString());
                // Switch views are updated through runOnUiThread rather than directly from the
                // callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshSwitches();
                    }
                });

                showToast(R.string.ESyncSettingSuccess);
            }
            return false;
        }

        @Override
        public void onNetworkFailed(ServerRequest serverRequest, Object errorReason) {
            // On failure the switches are redrawn from the shared stored settings, so a toggle
            // that was not saved goes back to its stored value.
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
            // Copying keeps the user's edits out of the shared object in DeviceState. If clone
            // throws, the trace is printed and editedConfig keeps its previous value.
            editedConfig = profileConfig.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshSwitches() {
        // Any nonzero value counts as on, so a stored 2 shows the same as 1.
        profileConfig = DeviceState.getInstance().getSharedHelper().privacy;
        todayStepsSwitch.setSwitchState(profileConfig.openTodaySteps != 0);
        heartTempSwitch.setSwitchState(profileConfig.openTodayHeartTemp != 0);
        locationSwitch.setSwitchState(profileConfig.prLoc != 0);
        sportSleepSwitch.setSwitchState(profileConfig.openTodaySportSleep != 0);
        autoPostSwitch.setSwitchState(profileConfig.autoPostHealthTotal != 0);
    }

    //-----------------------------view life cycle----------------------------------

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.id_nav_privacy);
    }

    @Override
    protected void onNetworkReady() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(TAG);
        needsNetwork = true;
        bindRequested = true;

        navBar.setNavTitle(R.string.PrivacyTitle);

        todayStepsSwitch    = (ClingSwitchButton) findViewById(R.id.id_switch_privacy_today_steps);
        RelativeLayout container = (RelativeLayout)findViewById(R.id.id_ll_privacy_content);
        TextView healthSection = (TextView)findViewById(R.id.id_tv_health_section);
        heartTempSwitch     = (ClingSwitchButton) findViewById(R.id.id_switch_privacy_heart_temp);
        sportSleepSwitch    = (ClingSwitchButton) findViewById(R.id.id_switch_privacy_sport_sleep);
        locationSwitch      = (ClingSwitchButton) findViewById(R.id.id_switch_privacy_location);
        autoPostSwitch      = (ClingSwitchButton) findViewById(R.id.id_switch_privacy_auto_post);

        // The switch container is visible only for privacy or health-share models and is hidden
        // otherwise.
        if (DisplayUtils.isPrivacyModel()
                || DisplayUtils.isHealthShareModel()) {
            container.setVisibility(View.VISIBLE);
            // Mood models get a different heading for the health section.
            if (DisplayUtils.isMoodModel() || DisplayUtils.isMoodBandModel() || DisplayUtils.isMoodWatchModel()) {
                healthSection.setText(R.string.mood_and_health_data);
            }
        } else {
            container.setVisibility(View.GONE);
        }

        // refreshSwitches must run first because cloneConfig copies the profileConfig it loads.
        // The listeners are attached last, after the switches already show the stored state.
        refreshSwitches();
        cloneConfig();

        todayStepsSwitch.setOnChangeListener(switchListener);
        heartTempSwitch.setOnChangeListener(switchListener);
        locationSwitch.setOnChangeListener(switchListener);
        sportSleepSwitch.setOnChangeListener(switchListener);
        autoPostSwitch.setOnChangeListener(switchListener);
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.setting_user_privacy);
    }
}

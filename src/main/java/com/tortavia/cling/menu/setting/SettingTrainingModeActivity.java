/*
 * Lets the user edit two alarm bytes, hrAlarmRate and pcAlarm, on a copy of the shared profile and
 * send them to the server. onCreate binds three stacked page containers, clones the profile and
 * shows the overview. Tapping a row slides in the heart-rate or PC-steps level page, and the back
 * key slides back to the overview or leaves. Turning either overview switch on clears the other's
 * bit-7 flag, while the level buttons write whole preset bytes. Saving posts both bytes, then
 * fetches the profile again, and exits only when that fetch answers.
 */
package com.tortavia.cling.menu.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingSwitchButton;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.model2.UserProfile;

import app.net.ServerRequest;
import app.net.ResponseListener;

/**
 * Edits two alarm settings on three stacked pages: overview (page 0), heart-rate level (page 1)
 * and PC steps level (page 2). In both hrAlarmRate and pcAlarm, bit 7 is the on/off flag
 * and the lower bits hold the level. Edits go to a cloned profile, so the original stays untouched
 * until saved.
 */
public class SettingTrainingModeActivity extends ClingBleBaseActivity {
    private static final String TAG = SettingTrainingModeActivity.class.getSimpleName();

    /**
     * Index into pageLayouts of the page now shown: 0 is the overview, 1 the heart-rate levels and
     * 2 the PC-steps levels.
     */
    private int currentPage = 0;
    /**
     * Page the back key returns to. Every page set-up method resets it to 0, so back from a level
     * page always lands on the overview.
     */
    private int nextPage = 0;
    /**
     * Page containers in page-number order, filled by bindViews. switchPage and the row updaters
     * index into it, so the order of the adds matters.
     */
    private List pageLayouts = new ArrayList();
    /**
     * The four heart-rate level buttons; position i is level index i from getHeartRateIndex.
     */
    private List firstPageIcons = new ArrayList();
    /**
     * The seven PC-steps level buttons; position i matches the index from getPcAlarmIndex.
     */
    private List secondPageIcons = new ArrayList();

    /**
     * Profile as loaded from DeviceState. It is read for the overview's range numbers and serves
     * as the baseline for hasChanges.
     */
    private UserProfile originalSettings = null;
    /**
     * Working copy that every switch and level button writes into and that saveSettings sends.
     */
    private UserProfile editingSettings = null;

    // Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        // Views must be bound before any page lookup below, and the profile cloned before
        // showOverviewPage reads both copies.
        bindViews();
        bindRequested = true;
        cloneSettings();
        currentPage = 0;
        ((RelativeLayout) pageLayouts.get(currentPage)).setVisibility(View.VISIBLE);
        showOverviewPage();
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_setting_training_mode);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.setting_training_mode_navbar);
    }

    @Override
    protected void onNavText2Clicked() {
        // Save only starts the request. The activity closes later in profileResponseListener, once
        // the fetched profile arrives.
        saveAndExit();
    }

    @Override
    protected void onSlideAnimationDone(View oldView) {
        // Runs when a slide finishes and hides the page that moved away, so only one container
        // stays visible.
        oldView.setVisibility(View.GONE);
    }

    @Override
    protected void handleBackKey() {
        // On a level page, slide back to nextPage (always 0) and rebuild the overview so its rows
        // show the levels just picked.
        if (currentPage != 0) {
            switchPage(currentPage, nextPage);
            currentPage = nextPage;
            showPage(currentPage);
            navBar.setNavLeftClickable(true);
        } else if (!hasChanges()) {
            cancelAndExit();
            originalSettings = null;
            editingSettings = null;
        } else {
            // Unsaved changes: a two-button dialog offers save on the right text or discard on the
            // left. It can't be cancelled, so the user must choose one.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            LayoutInflater customLayoutInflater = (LayoutInflater)
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customLayoutView = customLayoutInflater.inflate(R.layout.popup_dialog_two_buttons, null);
            final AlertDialog exitDialogObj = alertDialogBuilder.create();
            // Zero spacing lets the custom layout fill the dialog.
            exitDialogObj.setView(customLayoutView, 0, 0, 0, 0);
            exitDialogObj.setCancelable(false);
            exitDialogObj.show();
            TextView cancelTextView = customLayoutView.findViewById(R.id.two_button_dialog_left_text);
            TextView saveTextView = customLayoutView.findViewById(R.id.two_button_dialog_right_text);
            saveTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    exitDialogObj.dismiss();
                    // Save goes through the same network round trip as the nav bar's Save.
                    saveAndExit();
                }
            });
            cancelTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    exitDialogObj.dismiss();
                    originalSettings = null;
                    editingSettings = null;
                    cancelAndExit();
                }
            });
        }
    }

    // Settings clone / save

    private void cloneSettings() {
        // The shared profile object itself. Edits never touch it because they go to the clone.
        originalSettings = DeviceState.getInstance().getSharedHelper();
        try {
            // If cloning throws, the exception is only printed.
            editingSettings = originalSettings.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean hasChanges() {
        // Only the two alarm bytes are compared, flag bit included, so toggling a switch and back
        // again counts as no change.
        return originalSettings.hrAlarmRate != editingSettings.hrAlarmRate
                || originalSettings.pcAlarm != editingSettings.pcAlarm;
    }

    private void saveAndExit() {
        saveSettings();
    }

    private void saveSettings() {
        // The progress indicator is dismissed by the listener, on the profile-get response or on a
        // network failure.
        showDefaultProgress();
        // Without a requester nothing is sent.
        if (networkRequester != null) {
            Map<String, Object> params = new HashMap<>();
            // Both bytes go out whole, including their bit-7 on flags.
            params.put("hralarm", editingSettings.hrAlarmRate);
            params.put("pcalarm", editingSettings.pcAlarm);
            networkRequester.setUserProfile(params, profileResponseListener);
        }
    }

    private int getHeartRateIndex() {
        // bit 7 is the on/off flag, the lower bits hold the alarm value
        int hrValue = editingSettings.hrAlarmRate & ~0x80;
        // Example: 0xBC masks to 60 and returns 0; 0xCB gives 75 and 1; 0xD5 gives 85 and 2; 0xDF
        // gives 95 and 3.
        if (hrValue >= 60 && hrValue < 75) return 0;
        if (hrValue >= 75 && hrValue < 85) return 1;
        if (hrValue >= 85 && hrValue < 95) return 2;
        // Every value not caught above except 95 to 99, including anything below 60, maps to 2. So
        // only 95..99 reaches 3, and the result is always 0 to 3.
        if (hrValue < 95 || hrValue >= 100) return 2;
        return 3;
    }

    private int getPcAlarmIndex() {
        // Only the low four bits count. Example: 0x8A gives 10 and index 0; 0x84 gives 4 and index
        // 6.
        int value = editingSettings.pcAlarm & 0x0F;
        if (value >= 4 && value <= 10) {
            return 10 - value;
        }
        // A low nibble outside 4..10, such as 0 or 15, falls back to index 3, the middle of the
        // seven buttons.
        return 3;
    }

    private void bindViews() {
        // Added in page order, so list position equals page number.
        pageLayouts.add(findViewById(R.id.setting_training_overview_container));
        pageLayouts.add(findViewById(R.id.setting_training_hr_alarm_container));
        pageLayouts.add(findViewById(R.id.setting_training_pc_steps_alarm_container));

        // Looked up inside page 1's container, in level order, so list position equals level
        // index.
        firstPageIcons.add(((RelativeLayout) pageLayouts.get(1)).findViewById(R.id.training_hr_alarm_level_1_select_button));
        firstPageIcons.add(((RelativeLayout) pageLayouts.get(1)).findViewById(R.id.training_hr_alarm_level_2_select_button));
        firstPageIcons.add(((RelativeLayout) pageLayouts.get(1)).findViewById(R.id.training_hr_alarm_level_3_select_button));
        firstPageIcons.add(((RelativeLayout) pageLayouts.get(1)).findViewById(R.id.training_hr_alarm_level_4_select_button));

        // Looked up inside page 2's container in button order, matching the index getPcAlarmIndex
        // returns.
        secondPageIcons.add(((RelativeLayout) pageLayouts.get(2)).findViewById(R.id.training_pc_steps_alarm_level_select_button_1));
        secondPageIcons.add(((RelativeLayout) pageLayouts.get(2)).findViewById(R.id.training_pc_steps_alarm_level_select_button_2));
        secondPageIcons.add(((RelativeLayout) pageLayouts.get(2)).findViewById(R.id.training_pc_steps_alarm_level_select_button_3));
        secondPageIcons.add(((RelativeLayout) pageLayouts.get(2)).findViewById(R.id.training_pc_steps_alarm_level_select_button_4));
        secondPageIcons.add(((RelativeLayout) pageLayouts.get(2)).findViewById(R.id.training_pc_steps_alarm_level_select_button_5));
        secondPageIcons.add(((RelativeLayout) pageLayouts.get(2)).findViewById(R.id.training_pc_steps_alarm_level_select_button_6));
        secondPageIcons.add(((RelativeLayout) pageLayouts.get(2)).findViewById(R.id.training_pc_steps_alarm_level_select_button_7));
    }

    // Network

    private void submitProfile() {
        // Runs once the edit request answers. It asks for the profile again, and the get branch
        // below finishes the save.
        if (networkRequester != null) {
            refetchUserProfile(profileResponseListener);
        }
    }

    private ResponseListener profileResponseListener = new ResponseListener() {
        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {
            // Responses are told apart by URL prefix: the edit reply triggers a fetch, and the get
            // reply finishes the save.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit")) {
                LogUtil.debug(TAG, "onResponse user/profile/edit map is " + map.toString());
                submitProfile();
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
                // The progress started in saveSettings ends here, not on the edit reply.
                dismissProgressAsync();
                LogUtil.debug(TAG, "onResponse user/profile/get map is " + map.toString());
                // With a device service, the fresh profile is pushed through it, and closing is
                // posted to the UI thread.
                if (communicatorService != null) {
                    communicatorService.updateUserProfile();
                    communicatorService.setUserProfileDirectly();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelAndExit();
                        }
                    });
                } else {
                    // Without a service, the user sees an invalid-device toast and stays on the
                    // screen.
                    showToast(com.tortavia.cling.R.string.invalid_device);
                }
            }
            return false;
        }

        public void onResponse(ServerRequest request, String str) {
        }

        public void onFileDownloadResponse(ServerRequest request, Object obj) {
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object obj) {
            // A failure only hides the progress. The edited bytes stay, so the user can save
            // again.
            dismissProgressAsync();
        }
    };

    // Overview page

    private void updateHeartRateRow(boolean isActive) {
        // Every view is looked up again in the overview container on each call; nothing is cached.
        TextView heartRateTitle = (TextView) ((RelativeLayout) pageLayouts.get(0)).findViewById(R.id.setting_training_mode_heart_rate_title_textview);
        ClingSwitchButton heartRateSwitch = (ClingSwitchButton) ((RelativeLayout) pageLayouts.get(0)).findViewById(R.id.setting_training_mode_heart_rate_switch);
        View heartRateArrow = (RelativeLayout) ((RelativeLayout) pageLayouts.get(0)).findViewById(R.id.setting_training_mode_heart_rate_container);
        TextView heartRateNumber = (TextView) ((RelativeLayout) pageLayouts.get(0)).findViewById(R.id.setting_training_mode_heart_rate_number_textview);
        TextView heartRateDesc = (TextView) ((RelativeLayout) pageLayouts.get(0)).findViewById(R.id.setting_training_mode_heart_rate_desc_textview);

        Resources res2 = getResources();
        // Inactive rows are grayed; the title is black only while the alarm is on.
        if (isActive) {
            heartRateTitle.setTextColor(res2.getColor(R.color.text_main_black_color_type1));
        } else {
            heartRateTitle.setTextColor(res2.getColor(R.color.text_main_gray_color_type1));
        }
        heartRateSwitch.setSwitchState(isActive);
        // Disabling the row container while off keeps a click on it from opening the level page.
        heartRateArrow.setEnabled(isActive);
        // One index on a 0..3 scale picks the color, label and description, the same scale the
        // level page uses.
        int heartRateIndex = getHeartRateIndex();
        int colorId = ClingCommonUtil.getHeartRateColorId(heartRateIndex);
        int levelLabelId = ClingCommonUtil.getDistanceLevelStringId(heartRateIndex);
        int descId = ClingCommonUtil.getHeartRateStringId(heartRateIndex);

        if (isActive) {
            heartRateNumber.setTextColor(getResources().getColor(colorId));
        } else {
            heartRateNumber.setTextColor(getResources().getColor(R.color.text_main_gray_color_type1));
        }
        heartRateNumber.setText(descId);
        if (isActive) {
            heartRateDesc.setTextColor(getResources().getColor(R.color.text_main_black_color_type1));
        } else {
            heartRateDesc.setTextColor(getResources().getColor(R.color.text_main_gray_color_type1));
        }
        heartRateDesc.setText(levelLabelId);
    }

    private void showHeartRatePage() {
        // Back from this page returns to the overview.
        nextPage = 0;
        navBar.setNavTitle(com.tortavia.cling.R.string.smart_alarm_settings_title);
        navBar.setNavLeftClickable(true);
        // The Save text is hidden while a level is picked; saving happens from the overview.
        navBar.setNavRightTextVisible(false);
        // The stored level is marked before the clicks are wired.
        updateFirstPageIcons();
        // Listeners are attached again on every visit, replacing the earlier ones.
        for (int i = 0; i < firstPageIcons.size(); i++) {
            final int index = i;
            ((ImageView) firstPageIcons.get(i)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    switch (index) {
                        case 0:
                            // Each preset has bit 7 set, so picking a level also switches the
                            // heart-rate alarm on. The low bits 60, 75, 85 and 95 map back through
                            // getHeartRateIndex to this same position.
                            editingSettings.hrAlarmRate = 0xBC;
                            break;
                        case 1:
                            editingSettings.hrAlarmRate = 0xCB;
                            break;
                        case 2:
                            editingSettings.hrAlarmRate = 0xD5;
                            break;
                        case 3:
                            editingSettings.hrAlarmRate = 0xDF;
                            break;
                    }
                    // The marks are refreshed so the tapped icon shows as selected.
                    updateFirstPageIcons();
                }
            });
        }
    }

    private void updateFirstPageIcons() {
        // All marks are cleared first so that exactly one ends up selected.
        for (ImageView icon : (List<ImageView>) firstPageIcons) {
            icon.setImageResource(R.drawable.unselected_icon);
        }
        List targetList = null;
        // Every value getHeartRateIndex can return (0 to 3) is a case, so targetList gets set and
        // the index fits the four buttons.
        switch (getHeartRateIndex()) {
            case 0:
                targetList = firstPageIcons;
                break;
            case 1:
                targetList = firstPageIcons;
                break;
            case 2:
                targetList = firstPageIcons;
                break;
            case 3:
                targetList = firstPageIcons;
                break;
        }
        if (targetList != null) {
            ((ImageView) targetList.get(getHeartRateIndex())).setImageResource(R.drawable.selected_icon);
        }
    }

    private void showOverviewPage() {
        // The overview is its own back target, so back from here takes the exit branch of
        // handleBackKey.
        nextPage = 0;
        navBar.setNavTitle(com.tortavia.cling.R.string.settings_alarm_title);
        navBar.setNavLeftClickable(true);
        navBar.setNavRightClickable(true);
        navBar.setNavRightTextVisible(true);
        navBar.setNavRightText(R.string.bind_bt_navigation_bar_right_button_save);
        navBar.setNavRightTextColor(getResources().getColor(R.color.app_theme_orange_color));

        TextView numTv1 = (TextView) ((RelativeLayout) pageLayouts.get(0)).findViewById(R.id.alarmTvNum1);
        TextView numTv2 = (TextView) ((RelativeLayout) pageLayouts.get(0)).findViewById(R.id.alarmTvNum2);
        TextView numTv3 = (TextView) ((RelativeLayout) pageLayouts.get(0)).findViewById(R.id.alarmTvNum3);
        TextView numTv4 = (TextView) ((RelativeLayout) pageLayouts.get(0)).findViewById(R.id.alarmTvNum4);
        TextView numTv5 = (TextView) ((RelativeLayout) pageLayouts.get(0)).findViewById(R.id.alarmTvNum5);

        // The range numbers come from the unedited profile's age2 and gender; they don't depend on
        // the alarm edits.
        UserProfile profile = originalSettings;
        int[] hrRanges = DisplayUtils.getHeartRateRanges(profile.age2, profile.gender);
        // Only the first five entries of the returned array are shown.
        numTv1.setText(String.valueOf(hrRanges[0]));
        numTv2.setText(String.valueOf(hrRanges[1]));
        numTv3.setText(String.valueOf(hrRanges[2]));
        numTv4.setText(String.valueOf(hrRanges[3]));
        numTv5.setText(String.valueOf(hrRanges[4]));

        ClingSwitchButton hrAlarmSwitch = (ClingSwitchButton) ((RelativeLayout) pageLayouts.get(0)).findViewById(R.id.setting_training_mode_heart_rate_switch);
        View hrAlarmRow = (RelativeLayout) ((RelativeLayout) pageLayouts.get(0)).findViewById(R.id.setting_training_mode_heart_rate_container);

        ClingSwitchButton pcStepsSwitch = (ClingSwitchButton) ((RelativeLayout) pageLayouts.get(0)).findViewById(R.id.setting_training_mode_pc_steps_alarm_switch);
        View pcStepsRow = (RelativeLayout) ((RelativeLayout) pageLayouts.get(0)).findViewById(R.id.setting_training_mode_pc_steps_alarm_container);

        UserProfile ep = editingSettings;
        // Row state follows the bit-7 flags of the working copy, so returning from a level page
        // shows the new levels.
        updateSwitches((ep.pcAlarm & 0x80) > 0, (ep.hrAlarmRate & 0x80) > 0);

        View.OnClickListener rowClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                // One listener serves both rows and picks the target page by the clicked view's
                // id.
                switch (view.getId()) {
                    case R.id.setting_training_mode_heart_rate_container:
                        currentPage = 1;
                        break;
                    case R.id.setting_training_mode_pc_steps_alarm_container:
                        currentPage = 2;
                        break;
                }
                // currentPage is set before the slide, so handleBackKey knows a level page is
                // open.
                switchPage(0, currentPage);
                showPage(currentPage);
            }
        };
        hrAlarmRow.setOnClickListener(rowClickListener);
        pcStepsRow.setOnClickListener(rowClickListener);

        hrAlarmSwitch.setOnChangeListener(new ClingSwitchButton.SwitchChangeListener() {
            @Override
            public void onSwitchChanged(ClingSwitchButton switchButton, boolean isOn) {
                int hrValue;
                UserProfile ep = editingSettings;
                // Turning heart rate on clears the PC flag, so this switch never leaves both
                // alarms on.
                if (isOn) {
                    ep.pcAlarm &= 0x7F;
                    // The compound assignment stores the byte with bit 7 set and also yields the
                    // value that is assigned again below.
                    hrValue = ep.hrAlarmRate |= 0x80;
                } else {
                    // -0x81 equals ~0x80, so this clears only bit 7 and keeps the level bits.
                    hrValue = ep.hrAlarmRate &= -0x81;
                }
                ep.hrAlarmRate = hrValue;
                // Both rows are redrawn because the other flag may have changed.
                updateSwitches((editingSettings.pcAlarm & 0x80) > 0, isOn);
            }
        });

        pcStepsSwitch.setOnChangeListener(new ClingSwitchButton.SwitchChangeListener() {
            @Override
            public void onSwitchChanged(ClingSwitchButton switchButton, boolean isOn) {
                UserProfile ep = editingSettings;
                if (isOn) {
                    // This mirrors the heart-rate switch: turning PC on clears the heart-rate
                    // flag, and turning it off masks with 0x7F.
                    ep.pcAlarm = editingSettings.pcAlarm | 0x80;
                    editingSettings.hrAlarmRate = editingSettings.hrAlarmRate & -0x81;
                } else {
                    ep.pcAlarm = editingSettings.pcAlarm & 0x7F;
                }
                updateSwitches(isOn, (editingSettings.hrAlarmRate & 0x80) > 0);
            }
        });
    }

    private void updateSwitches(boolean pcStepsOn, boolean hrAlarmOn) {
        // Each row is redrawn from its own flag.
        updateHeartRateRow(hrAlarmOn);
        updatePcAlarmRow(pcStepsOn);
    }

    // PC Alarm row

    private void updatePcAlarmRow(boolean isActive) {
        TextView pcLabel = (TextView) ((RelativeLayout) pageLayouts.get(0)).findViewById(R.id.setting_training_mode_pc_steps_alarm_title_textview);
        ClingSwitchButton pcSwitch = (ClingSwitchButton) ((RelativeLayout) pageLayouts.get(0)).findViewById(R.id.setting_training_mode_pc_steps_alarm_switch);
        View pcArrow = (RelativeLayout) ((RelativeLayout) pageLayouts.get(0)).findViewById(R.id.setting_training_mode_pc_steps_alarm_container);
        TextView pcValueLabel = (TextView) ((RelativeLayout) pageLayouts.get(0)).findViewById(R.id.setting_training_mode_pc_steps_alarm_value_textview);
        TextView pcDesc = (TextView) ((RelativeLayout) pageLayouts.get(0)).findViewById(R.id.setting_training_mode_pc_steps_alarm_desc_textview);

        Resources res = getResources();
        if (isActive) {
            pcLabel.setTextColor(res.getColor(R.color.text_main_black_color_type1));
        } else {
            pcLabel.setTextColor(res.getColor(R.color.text_main_gray_color_type1));
        }
        pcSwitch.setSwitchState(isActive);
        pcArrow.setEnabled(isActive);

        // The PC index, 0..6, picks the color and both labels.
        int pcIndex = getPcAlarmIndex();
        int colorId = ClingCommonUtil.getColorResByIndex(pcIndex);
        int descId = ClingCommonUtil.getSleepLabelStringId(pcIndex);
        int valueLabelId = ClingCommonUtil.getStepsLabelStringId(pcIndex);

        if (isActive) {
            pcValueLabel.setTextColor(getResources().getColor(colorId));
        } else {
            pcValueLabel.setTextColor(getResources().getColor(R.color.text_main_gray_color_type1));
        }
        pcValueLabel.setText(valueLabelId);

        if (isActive) {
            pcDesc.setTextColor(getResources().getColor(R.color.text_main_black_color_type1));
        } else {
            pcDesc.setTextColor(getResources().getColor(R.color.text_main_gray_color_type1));
        }
        pcDesc.setText(descId);
    }

    // PC steps alarm page

    private void showPcAlarmPage() {
        // Back from this page returns to the overview.
        nextPage = 0;
        navBar.setNavTitle(com.tortavia.cling.R.string.pc_step_alarm_settings_title);
        navBar.setNavLeftClickable(true);
        navBar.setNavRightTextVisible(false);
        // The stored level is marked before the clicks are wired; the Save text stays hidden here
        // as well.
        updateSecondPageIcons();

        for (int i = 0; i < secondPageIcons.size(); i++) {
            final int index = i;
            ((ImageView) secondPageIcons.get(i)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    switch (index) {
                        case 0:
                            // Presets 0x8A down to 0x84 keep bit 7 set and put 10 down to 4 in the
                            // low nibble. getPcAlarmIndex maps that back to 10 minus the nibble,
                            // the same position: button 3 writes 0x87, nibble 7, index 3.
                            editingSettings.pcAlarm = 0x8A;
                            break;
                        case 1:
                            editingSettings.pcAlarm = 0x89;
                            break;
                        case 2:
                            editingSettings.pcAlarm = 0x88;
                            break;
                        case 3:
                            editingSettings.pcAlarm = 0x87;
                            break;
                        case 4:
                            editingSettings.pcAlarm = 0x86;
                            break;
                        case 5:
                            editingSettings.pcAlarm = 0x85;
                            break;
                        case 6:
                            editingSettings.pcAlarm = 0x84;
                            break;
                    }
                    updateSecondPageIcons();
                }
            });
        }
    }

    private void updateSecondPageIcons() {
        // All marks are cleared first so that exactly one ends up selected.
        for (ImageView icon : (List<ImageView>) secondPageIcons) {
            icon.setImageResource(R.drawable.unselected_icon);
        }
        List targetList = null;
        int index = 0;
        // The cases cover the whole 0..6 range getPcAlarmIndex returns, so an icon is always
        // marked, and index equals the case value.
        switch (getPcAlarmIndex()) {
            case 0:
                targetList = secondPageIcons;
                index = 0;
                break;
            case 1:
                targetList = secondPageIcons;
                index = 1;
                break;
            case 2:
                targetList = secondPageIcons;
                index = 2;
                break;
            case 3:
                targetList = secondPageIcons;
                index = 3;
                break;
            case 4:
                targetList = secondPageIcons;
                index = 4;
                break;
            case 5:
                targetList = secondPageIcons;
                index = 5;
                break;
            case 6:
                targetList = secondPageIcons;
                index = 6;
                break;
        }
        if (targetList != null) {
            ((ImageView) targetList.get(index)).setImageResource(R.drawable.selected_icon);
        }
    }

    private void showPage(int page) {
        LogUtil.debug(TAG, "setpage nPageindex is " + page);
        // Sets up the nav bar and listeners for the page; numbers outside 0..2 do nothing.
        switch (page) {
            case 0:
                showOverviewPage();
                break;
            case 1:
                showHeartRatePage();
                break;
            case 2:
                showPcAlarmPage();
                break;
        }
    }

    private void switchPage(int fromPage, int toPage) {
        // No animation when the page doesn't change.
        if (fromPage == toPage) return;

        RelativeLayout fromContainer = (RelativeLayout) pageLayouts.get(fromPage);
        RelativeLayout toContainer = (RelativeLayout) pageLayouts.get(toPage);
        // The target container becomes visible before animating, so it is drawn during the slide.
        toContainer.setVisibility(View.VISIBLE);

        // Going to a lower page slides the current page out to the right and uncovers the target.
        // Going higher slides the target in from the right over the current page.
        if (fromPage > toPage) {
            slideOutToRightListener(fromContainer, new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    // Both endings clear the target's animation and hide the old page through
                    // onSlideAnimationDone.
                    toContainer.clearAnimation();
                    onSlideAnimationDone(fromContainer);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
        } else {
            slideInFromRightListener(toContainer, new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    toContainer.clearAnimation();
                    onSlideAnimationDone(fromContainer);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
        }
    }
}

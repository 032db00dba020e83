/*
 * Edits the sleep reminder held in the shared user profile's pace config: a start time, an end
 * time, the enable switch, and a link to a weekday screen. Tapping either ring opens a 24-hour
 * time picker popup over a blurred capture of the window. Confirming writes the picked time into
 * the start or end fields chosen by editingTarget. Saving sends the config map to the server; a
 * successful edit triggers a profile refetch, and the fetch reply pushes the profile to the
 * connected device, redraws and closes the screen. onResume re-reads the profile and snapshots the
 * times and switch so onTipsNegative can put them back.
 */
package com.tortavia.cling.homepage;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import app.util.DeviceState;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingSwitchButton;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.RoundProgressBar;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.blur.RenderScriptBlur;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.model2.UserProfile;

import app.net.ServerRequest;
import app.net.ResponseListener;

public class SleepReminderActivity extends ClingFinalBaseActivity {
    private static final String TAG = "SleepReminderActivity";

    /**
     * Holds the paceConfig reference of the profile from DeviceState, so edits here change that
     * profile object itself, not a separate copy.
     */
    private UserProfile.PaceConfig reminderInfo;
    /**
     * Says which time the popup edits: 0 for start, 1 for end, -1 before either ring is tapped.
     */
    private int editingTarget = -1;

    // dirty code for restoring user profile.
    private int savedStartHour;
    /**
     * Filled on each resume; onTipsNegative copies the times and enabled state back from these
     * fields.
     */
    private int savedStartMinute;
    private int savedEndHour;
    private int savedEndMinute;
    private int savedFlags;
    private boolean savedEnabled;

    private ClingSwitchButton reminderSwitch;
    private TextView startTitleText;
    private TextView endTitleText;

    private TextView startLevelText;
    private TextView endLevelText;

    private TextView startTimeText;
    private TextView endTimeText;

    private TextView switchTitleText;
    private TextView durationText;

    private RoundProgressBar startRing;
    private RoundProgressBar endRing;
    private RelativeLayout weekdayLayout;

    private TimePicker timePicker;
    private PopupWindow timePickerPopup;

    private ImageView arrowImage;
    private ImageView iconImage;
    private ImageView weekdaysIcon;

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_sleep_reminder);
    }

    /**
     * Restores the times and the switch from the snapshot and re-derives the 0x80 bit of
     * weekChoice from the saved switch state. The UI is not redrawn here.
     */
    @Override
    protected void onTipsNegative() {
        this.reminderInfo.sleepHourB = savedStartHour;
        this.reminderInfo.sleepMinB = savedStartMinute;
        this.reminderInfo.sleepHourE = savedEndHour;
        this.reminderInfo.sleepMinE = savedEndMinute;
        this.reminderInfo.hasWeekFlag = savedEnabled;
        setFlagEnabled(savedEnabled);
    }

    @Override
    protected void onTipsPositive() {
        saveSettings();
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.top_view_sleep_reminder);
    }

    @Override
    protected void onNavText2Clicked() {
        saveSettings();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.trace(TAG);

        navBar.setNavTitle(R.string.SB_SLEEP_REMINDER);
        navBar.setNavRightText(R.string.T_Save);
        navBar.setNavRightTextColor(-1);
        navBar.setNavRightClickable(true);
        initViews();
    }

    /**
     * Copies the picker's hour and minute into the start or end fields per editingTarget, then
     * redraws both times and the duration. Leaving editing mode afterwards also marks the content
     * changed.
     */
    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (editingTarget == 0) {
                reminderInfo.sleepHourB = timePicker.getCurrentHour();
                reminderInfo.sleepMinB = timePicker.getCurrentMinute();
            } else if (editingTarget == 1) {
                reminderInfo.sleepHourE = timePicker.getCurrentHour();
                reminderInfo.sleepMinE = timePicker.getCurrentMinute();
            }
            updateTimeViews(reminderInfo.sleepHourB, reminderInfo.sleepMinB, reminderInfo.sleepHourE,
                            reminderInfo.sleepMinE, reminderInfo.startSleepThreshold, reminderInfo.endSleepThreshold);
            setEditing(false);
            timePickerPopup.dismiss();
        }
    };

    /**
     * Sends the whole pace config as a map to the profile edit call; networkCallback handles the
     * reply.
     */
    private void submitUserProfile()
    {
        showDefaultProgress();
        if (networkRequester != null) {
            Map profile = reminderInfo.toMap();
            LogUtil.debug(TAG, "edit user profile: " + profile.toString());
            networkRequester.setUserProfile(profile, networkCallback);
        }
    }

    private ResponseListener networkCallback = new ResponseListener() {
        @Override
        public void onFileDownloadResponse(ServerRequest req, Object result) {
        }

        @Override
        public void onNetworkFailed(ServerRequest req, Object error) {
            showErrorMessage(error);
        }

        @Override
        public void onResponse(ServerRequest req, String result) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest req, HttpResponse response) {
            return false;
        }

        // Routes by URL prefix. The edit reply must carry a status_code equal to the string "200"
        // before a refetch starts. The get reply syncs the device, then redraws and closes on the
        // UI thread. Every path returns false.
        @Override
        public boolean onResponse(ServerRequest req, HashMap response) {
            if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit"))
            {
                Object respCode = response.get("status_code");
                if (respCode.equals("200"))
                {
                    LogUtil.debug(TAG, "setUserProfile had the response");
                    fetchUserProfile();
                }
            }
            else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
                LogUtil.debug(TAG, "getUserProfile had the response");

                // Without a bound service the new profile is not sent to the device, but the
                // screen still redraws and closes after the toast.
                if (communicatorService != null)
                {
                    communicatorService.updateUserProfile();
                    communicatorService.setUserProfileDirectly();
                }
                else
                {
                    showToast(R.string.BLE_ERR_NO_DEV_CONNECTED);
                }

                // update ui here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshUi();
                        closeActivity();
                    }
                });
            }
            return false;
        }
    };

    private void fetchUserProfile() {
        if (networkRequester != null) {
            refetchUserProfile(networkCallback);
        }
    }

    /**
     * Maps a threshold in 0 to 30 to the sleep_levels entry at thres / 5, e.g. 12 gives index 2.
     * Values outside that range return null.
     */
    private String getLevelLabel(int thres)
    {
        Resources res = getResources();
        String[] levels = res.getStringArray(R.array.sleep_levels);

        if (thres < 0 || thres > 30)
            return null;
        return levels[thres / 5];
    }

    /**
     * Does nothing while a popup is already showing. Otherwise it builds a new popup each time,
     * sized 300 by 230 dp converted to pixels (density 2 gives 600 by 460). It fills the picker
     * from the target's current time and shows the popup with bottom gravity and a y offset of 20,
     * using the tapped ring's window.
     */
    private void showTimePicker()
    {
        if (timePickerPopup == null || !timePickerPopup.isShowing())
        {
            setEditing(true);
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View view = layoutInflater.inflate(R.layout.sleep_reminder_timepicker, null);
            timePickerPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            DisplayMetrics dMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
            float density = dMetrics.density;
            timePickerPopup.setHeight((int) (230 * density));
            timePickerPopup.setWidth((int) (300 * density));
            timePickerPopup.setAnimationStyle(R.style.popwin_anim_style);
            // With focus and outside touch off, touches outside do not close the popup; the
            // confirm and cancel buttons dismiss it.
            timePickerPopup.setFocusable(false);
            timePickerPopup.setOutsideTouchable(false);
            timePickerPopup.update();

            timePicker = (TimePicker) view.findViewById(R.id.sleep_alarm_picker);
            // disable keyboard.
            timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
            timePicker.setIs24HourView(true);
            if (editingTarget == 0) {
                timePicker.setCurrentHour(reminderInfo.sleepHourB);
                timePicker.setCurrentMinute(reminderInfo.sleepMinB);
                timePickerPopup.showAtLocation(startRing, Gravity.BOTTOM, 0, 20);
            } else if (editingTarget == 1) {
                timePicker.setCurrentHour(reminderInfo.sleepHourE);
                timePicker.setCurrentMinute(reminderInfo.sleepMinE);
                timePickerPopup.showAtLocation(endRing, Gravity.BOTTOM, 0, 20);
            }

            TextView confirmBtn = (TextView) view.findViewById(R.id.timepick_confirm);
            confirmBtn.setOnClickListener(confirmListener);

            TextView cancelBtn = (TextView) view.findViewById(R.id.timepick_cancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // setEditing(false) marks the content changed, so setContentChanged(false)
                    // must come after it to leave a cancelled edit unmarked.
                    setEditing(false);
                    setContentChanged(false);
                    timePickerPopup.dismiss();
                }
            });
        }
    }
    /**
     * Wires the switch, the two rings and the weekday row. The switch listener updates the look,
     * hasWeekFlag and the 0x80 bit together.
     */
    private void initViews()
    {
        reminderSwitch = (ClingSwitchButton) findViewById(R.id.sleep_switch);
        switchTitleText = (TextView) findViewById(R.id.sleep_reminder_switch_title);
        durationText = (TextView) findViewById(R.id.sleep_duration_text);

        startRing = (RoundProgressBar) findViewById(R.id.sleep_time_ring);
        endRing = (RoundProgressBar) findViewById(R.id.sleep_time_ring_end);
        startTimeText = (TextView) findViewById(2131305271);
        startLevelText = (TextView) findViewById(R.id.sleep_level_start);
        endTimeText = (TextView) findViewById(R.id.sleep_time_end_text);
        endLevelText = (TextView) findViewById(R.id.sleep_level_end);

        arrowImage = (ImageView) findViewById(R.id.arrow_image);
        weekdayLayout = (RelativeLayout) findViewById(R.id.sleep_weekday_layout);
        iconImage = (ImageView) findViewById(R.id.arrow_icon);
        weekdaysIcon = (ImageView) findViewById(R.id.weekday_icon);
        startTitleText = (TextView) findViewById(R.id.sleep_time_text);
        endTitleText = (TextView) findViewById(R.id.sleep_time_end);

        reminderSwitch.setOnChangeListener(new ClingSwitchButton.SwitchChangeListener() {
            @Override
            public void onSwitchChanged(ClingSwitchButton relaSwitchBtn, boolean state) {
                updateSwitchState(state);
                reminderInfo.hasWeekFlag = state;
                setFlagEnabled(state);
                setContentChanged(true);
            }
        });

        startRing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editingTarget = 0;
                showTimePicker();
            }
        });

        endRing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editingTarget = 1;
                showTimePicker();
            }
        });

        // Opening the weekday screen marks the content changed before any result comes back. On
        // return, onResume re-reads the profile and retakes the snapshot.
        weekdayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivity(SleepReminderWeekdayActivity.class);
                setContentChanged(true);
            }
        });
    }

    /**
     * Submits only when a profile config has been loaded.
     */
    private void saveSettings()
    {
        if (reminderInfo != null)
        {
            submitUserProfile();
        }
    }

    /**
     * Each resume, including a return from the weekday screen, re-reads the profile and overwrites
     * the snapshot. Cancelling therefore restores the values seen at the latest resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        UserProfile userProfile = DeviceState.getInstance().getSharedHelper();
        if (userProfile != null)
        {
            reminderInfo = userProfile.paceConfig;
        }

        // dirty code to allow cancel changes.
        if (this.reminderInfo != null)
        {
            savedStartHour = this.reminderInfo.sleepHourB;
            savedStartMinute = this.reminderInfo.sleepMinB;
            savedEndHour = this.reminderInfo.sleepHourE;
            savedEndMinute = this.reminderInfo.sleepMinE;
            savedFlags = this.reminderInfo.weekChoice;
            savedEnabled = this.reminderInfo.hasWeekFlag;
            refreshUi();
        }
    }

    @Override
    protected void onRefresh() {

    }

    /**
     * While editing, a blurred capture of the window (radius 25) covers the screen, and the
     * weekday row, nav bar buttons and switch are disabled. Content-changed is set to the opposite
     * of enable, so leaving editing mode marks the content changed.
     */
    private void setEditing(boolean enable)
    {
        ImageView blurImage = (ImageView) findViewById(R.id.sleep_blur_image);
        if (enable) {
            blurImage.setImageBitmap(RenderScriptBlur.blurBitmap(this, ClingCommonUtil.captureWindowBitmap(this), 25));
            blurImage.setVisibility(View.VISIBLE);
        } else {
            blurImage.setVisibility(View.GONE);
        }

        weekdayLayout.setEnabled(!enable);

        navBar.setNavLeftClickable(!enable);
        navBar.setNavRightClickable(!enable);

        reminderSwitch.setEnabled(!enable);
        setContentChanged(!enable);
    }

    /**
     * Sets or clears bit 0x80 of weekChoice and leaves the other bits alone: 0x1F becomes 0x9F
     * when enabled, and 0x9F goes back to 0x1F when disabled.
     */
    private void setFlagEnabled(boolean enabled) {
        if (enabled) {
            reminderInfo.weekChoice |= 0x80;
        } else {
            reminderInfo.weekChoice &= ~0x80;
        }
    }

    /**
     * Off makes the rings and weekday row unclickable and greys the texts and icons. On restores
     * clickability, the ring backgrounds and the active colors.
     */
    private void updateSwitchState(boolean state)
    {
        reminderSwitch.setSwitchState(state);
        startRing.setClickable(state);
        endRing.setClickable(state);
        weekdayLayout.setClickable(state);
        if (!state) {
            startRing.setCricleColor(getResources().getColor(R.color.swipe_sleep_color));
            startRing.setBackgroundResource(0);
            endRing.setCricleColor(getResources().getColor(R.color.swipe_sleep_color));
            endRing.setBackgroundResource(0);
            startTitleText.setTextColor(getResources().getColor(R.color.desc_hint_text));
            endTitleText.setTextColor(getResources().getColor(R.color.desc_hint_text));
            durationText.setTextColor(getResources().getColor(R.color.desc_hint_text));
            switchTitleText.setTextColor(getResources().getColor(R.color.desc_hint_text));
            startTimeText.setTextColor(getResources().getColor(R.color.desc_hint_text));
            endTimeText.setTextColor(getResources().getColor(R.color.desc_hint_text));
            startLevelText.setTextColor(getResources().getColor(R.color.desc_hint_text));
            endLevelText.setTextColor(getResources().getColor(R.color.desc_hint_text));
            arrowImage.setVisibility(View.GONE);
            iconImage.setImageResource(R.drawable.disclosure_indicator);
            weekdaysIcon.setImageResource(R.drawable.disclosure_indicator_gray);
        } else {
            startRing.setCricleColor(getResources().getColor(R.color.swipe_normal_color));
            startRing.setBackgroundResource(R.drawable.sleep_ring_start_bg);
            endRing.setCricleColor(getResources().getColor(R.color.swipe_light_color));
            endRing.setBackgroundResource(R.drawable.sleep_ring_start_bg);
            startTitleText.setTextColor(getResources().getColor(R.color.selected_text_rl));
            endTitleText.setTextColor(getResources().getColor(R.color.selected_text_rl));
            durationText.setTextColor(getResources().getColor(R.color.swipe_normal_color));
            switchTitleText.setTextColor(getResources().getColor(R.color.swipe_normal_color));
            startTimeText.setTextColor(getResources().getColor(R.color.activity_title_c));
            endTimeText.setTextColor(getResources().getColor(R.color.activity_title_c));
            startLevelText.setTextColor(getResources().getColor(R.color.swipe_deep_color));
            endLevelText.setTextColor(getResources().getColor(R.color.swipe_deep_color));
            arrowImage.setVisibility(View.VISIBLE);
            iconImage.setImageResource(R.drawable.disclosure_indicator_white);
            weekdaysIcon.setImageResource(R.drawable.disclosure_indicator_gray_white);
        }
    }

    /**
     * Posted to the UI thread because it is also called from the network callback.
     */
    private void refreshUi()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateSwitchState(reminderInfo.hasWeekFlag);
                updateTimeViews(reminderInfo.sleepHourB, reminderInfo.sleepMinB, reminderInfo.sleepHourE,
                                reminderInfo.sleepMinE, reminderInfo.startSleepThreshold, reminderInfo.endSleepThreshold);
            }
        });
    }

    /**
     * Writes both times as zero-padded HH:mm, the span between them, and the level labels for both
     * thresholds.
     */
    private void updateTimeViews(int startHour, int startMinute,
                                 int endHour, int endMinute,
                                 int startSleepThres,
                                 int endSleepThres)
    {
        String zeroChar = "%02d";
        String startHourStr = String.format(Locale.US, zeroChar, startHour);
        String startMinStr = String.format(Locale.US, zeroChar, startMinute);
        startTimeText.setText(startHourStr + ":" + startMinStr);

        String endHourStr = String.format(Locale.US, zeroChar, endHour);
        String endMinStr = String.format(Locale.US, zeroChar, endMinute);
        endTimeText.setText(endHourStr + ":" + endMinStr);

        // calculate diff hour.
        int diffHour = 0, diffMin = 0;
        // Hours wrap past midnight when the start hour is not earlier than the end hour. 22:30 to
        // 06:15 gives 24 - 22 + 6 = 8 hours, which the minute step below cuts to 7 hours 45
        // minutes.
        if (startHour >= endHour)
            diffHour = 24 - startHour + endHour;
        else
            diffHour = endHour - startHour;

        // A start minute not below the end minute borrows an hour. 07:20 to 08:10 gives 1 hour,
        // then 60 - 20 + 10 = 50 minutes and 0 hours.
        if (startMinute >= endMinute) {
            diffMin = 60 - startMinute + endMinute;
            diffHour--;
        } else {
            diffMin = endMinute - startMinute;
        }
        // Equal times reach this step as 23 hours 60 minutes: 07:00 to 07:00 first gives 24 hours,
        // then 60 minutes and 23 hours. The carry turns that back into 24 hours 0 minutes.
        if (diffMin == 60) {
            diffHour++;
            diffMin = 0;
        }
        // The same start hour with a later end minute wraps to a full day and is folded back.
        // 07:20 to 07:30 gives 24 hours 10 minutes, reduced to 0 hours 10 minutes.
        if (diffHour >= 24 && diffMin > 0)
            diffHour = diffHour % 24;
        // The span goes to formatDuration in seconds, e.g. 7 hours 45 minutes is 25200 + 2700 =
        // 27900.
        int totalSec = diffHour * 3600 + diffMin * 60;
        SpannableStringBuilder durationBuilder = ClingCommonUtil.applyTextStyle(
                ClingCommonUtil.formatDuration((long) totalSec), 12, -1);
        durationText.setText(durationBuilder);

        String startSleepDesc = getLevelLabel(startSleepThres);
        startLevelText.setText(startSleepDesc);

        String endSleepDesc = getLevelLabel(endSleepThres);
        endLevelText.setText(endSleepDesc);
    }
}

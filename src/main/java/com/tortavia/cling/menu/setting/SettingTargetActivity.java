/*
 * Lets the user edit one daily goal (steps, calories or sleep), chosen by an int extra in the
 * launching intent, and sends all three goals to the server together. onCreate reads the type,
 * loads the stored goals into the original* snapshot, binds views, builds labels, and setupViews
 * copies the snapshot into the working fields before showing either a 24-hour time picker for
 * sleep or five digit pickers for steps and calories. The listeners write user edits into the
 * working fields. Saving, or confirming on back, calls submitGoals, and goalResponseCallback
 * toasts and exits once the goal-set URL answers with a map.
 */
package com.tortavia.cling.menu.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import app.util.DeviceState;
import app.util.ClingSharedPreferenceUtil;
import app.util.LogUtil;

import com.aigestudio.wheelpicker.WheelPicker;
import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.TextConfigNumberPicker;
import com.tortavia.cling.util.baseactivity.ClingNavigationActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;

import app.model2.DayGoals;

import app.net.ServerRequest;
import app.net.ResponseListener;

public class SettingTargetActivity extends ClingNavigationActivity {

    /**
     * Goal type codes sent under STRING_SETTING_TARGET_TYPE_KEY; setupViews shows calories for any
     * code that is neither sleep nor step.
     */
    public final static int INT_SETTING_TARGET_TYPE_STEP = 0;
    public final static int INT_SETTING_TARGET_TYPE_CAL = 1;
    public final static int INT_SETTING_TARGET_TYPE_SLEEP = 2;
    public final static String STRING_SETTING_TARGET_TYPE_KEY =
            SettingTargetActivity.class.getSimpleName() + "_TARGET_TYPE_KEY";
    private static final String TAG = SettingTargetActivity.class.getSimpleName();
    private int goalType = INT_SETTING_TARGET_TYPE_STEP;
    /**
     * Snapshot of the stored goals taken by loadGoals; hasUnsavedChanges compares the working
     * fields against it.
     */
    private int originalStepGoal;
    private int originalCalGoal;
    private int originalSleepGoal;
    /**
     * Working values sent by submitGoals; all three are sent every time, so goals the user did not
     * touch are resent with their stored values.
     */
    private int stepGoal;
    private int calGoal;
    /**
     * Sleep goal in seconds, as written by timeChangeListener.
     */
    private int sleepGoal;
    private TextView saveButton;
    private TextView hintTextView;
    private LinearLayout digitPickerContainer;
    private TextConfigNumberPicker tenThousandPicker;
    private TextConfigNumberPicker thousandPicker;
    private TextConfigNumberPicker hundredPicker;
    private TextConfigNumberPicker tenPicker;
    private TextConfigNumberPicker unitPicker;
    private WheelPicker goalWheelPicker;
    private TimePicker sleepTimePicker;
    /**
     * Step choices from 10,000 to 60,000 in steps of 1,000; the wheel position is used directly as
     * an index into this list.
     */
    private List stepOptions = new ArrayList<>(Arrays.asList(
            10000, 11000, 12000, 13000, 14000, 15000, 16000, 17000, 18000, 19000, 20000, 21000, 22000, 23000, 24000, 25000,
            26000, 27000, 28000, 29000, 30000, 31000, 32000, 33000, 34000, 35000, 36000, 37000, 38000, 39000, 40000, 41000,
            42000, 43000, 44000, 45000, 46000, 47000, 48000, 49000, 50000, 51000, 52000, 53000, 54000, 55000, 56000, 57000,
            58000, 59000, 60000));

    /**
     * Calorie choices from 2,000 to 50,000 in steps of 1,000, indexed the same way as stepOptions.
     */
    private List calOptions = new ArrayList<>(Arrays.asList(
            2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 11000, 12000, 13000, 14000, 15000, 16000, 17000, 18000,
            19000, 20000, 21000, 22000, 23000, 24000, 25000, 26000, 27000, 28000, 29000, 30000, 31000, 32000, 33000, 34000,
            35000, 36000, 37000, 38000, 39000, 40000, 41000, 42000, 43000, 44000, 45000, 46000, 47000, 48000, 49000, 50000));
    /**
     * Display strings filled by buildOptionLabels, one per option at the same index.
     */
    private List stepOptionLabels = new ArrayList<>();
    private List calOptionLabels = new ArrayList<>();
    /**
     * Only selection matters; a selected position is mapped back through the option list of the
     * current goal type, and the sleep type ignores it.
     */
    private WheelPicker.OnWheelChangeListener wheelChangeListener = new WheelPicker.OnWheelChangeListener() {
        @Override
        public void onWheelScrolled(int position) {

        }

        @Override
        public void onWheelScrollStateChanged(int position) {

        }

        @Override
        public void onWheelSelected(int position) {
            if (goalType == INT_SETTING_TARGET_TYPE_STEP) {
                stepGoal = (int) stepOptions.get(position);
            } else if (goalType == INT_SETTING_TARGET_TYPE_CAL) {
                calGoal = (int) calOptions.get(position);
            }
        }
    };
    /**
     * Maps the changed picker's id to its place value and hands the new digit to adjustGoalDigit;
     * an id outside the five digit pickers changes nothing.
     */
    private NumberPicker.OnValueChangeListener digitChangeListener
            = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            int weight = 0;
            switch (picker.getId()) {
                case R.id.navibar_wheel_ten_thousand:
                    weight = 10000;
                    break;
                case R.id.navibar_wheel_thousand:
                    weight = 1000;
                    break;
                case R.id.navibar_wheel_hundred:
                    weight = 100;
                    break;
                case R.id.navibar_wheel_ten:
                    weight = 10;
                    break;
                case R.id.navibar_wheel_unit:
                    weight = 1;
                    break;
                default:
                    return;
            }
            adjustGoalDigit(weight, newVal);
        }
    };
    /**
     * Converts the chosen time into seconds, for example 7:30 gives 7*3600 + 30*60 = 27000.
     */
    private TimePicker.OnTimeChangedListener timeChangeListener
            = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            sleepGoal = hourOfDay * 60 * 60 + minute * 60;
        }
    };
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitGoals();
        }
    };
    /**
     * Only the map form of onResponse does any work; the other callbacks are empty or return
     * false.
     */
    private ResponseListener goalResponseCallback = new ResponseListener() {
        @Override
        public void onResponse(ServerRequest request, final String responseBody) {

        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object body) {

        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public boolean onResponse(ServerRequest request, final HashMap map) {
            // Reacts only to the goal-set endpoint, yet returns true for every request that
            // reaches this method.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/goal/set")) {
                if (map != null) {
                    LogUtil.logInfo(TAG, "onResponse user/goal/set map is " + map.toString());
                    // The toast and the exit touch the UI, so they are posted to the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(R.string.setting_succeed);
                            cancelAndExit();
                        }
                    });
                }
            }
            return true;
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object response) {
            showToast(R.string.msg_network_communicate_failed);
        }
    };

    /**
     * Does nothing when networkRequester is null. Otherwise it sends the current user id and all
     * three working goals, and the outcome arrives in goalResponseCallback.
     */
    private void submitGoals() {
        if (networkRequester != null) {
            int userId = DeviceState.getInstance().getUserId();
            networkRequester.setDailyGoal(userId, stepGoal, calGoal, sleepGoal, goalResponseCallback);
        }
    }

    /**
     * Fills only the original* fields; the working fields stay untouched until setupViews copies
     * these values into them.
     */
    private void loadGoals() {
        DayGoals goals = ClingSharedPreferenceUtil.getInstance().getDailyGoals();
        originalStepGoal = goals.stepsGoal;
        originalCalGoal = goals.caloriesGoal;
        originalSleepGoal = goals.sleepGoal;
        LogUtil.logInfo(TAG, "stepgoal:%d,calgoal:%d,sleepgoal:%d",
                originalStepGoal,
                originalCalGoal,
                originalSleepGoal);
    }

    /**
     * Replaces the single decimal digit at the given place value. For example stepGoal 12345 with
     * weight 100 and newVal 7 gives digitVal 3, so 12345 - 300 + 700 = 12745. For the sleep type
     * the call changes nothing.
     */
    private void adjustGoalDigit(int weight, int newVal) {
        if (goalType == INT_SETTING_TARGET_TYPE_STEP) {
            int digitVal = (stepGoal / weight) % 10;
            stepGoal = stepGoal - digitVal * weight + newVal * weight;
        } else if (goalType == INT_SETTING_TARGET_TYPE_CAL) {
            int digitVal = (calGoal / weight) % 10;
            calGoal = calGoal - digitVal * weight + newVal * weight;
        }
    }

    /**
     * The order below matters: setupViews copies the snapshot that loadGoals fills and uses the
     * view fields that bindViews assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // getInt returns 0 when the key is absent, which selects the step goal.
                goalType = bundle.getInt(STRING_SETTING_TARGET_TYPE_KEY);
            }
        }
        loadGoals();
        bindViews();
        buildOptionLabels();
        setupViews();
    }

    private void bindViews() {
        sleepTimePicker = (TimePicker) findViewById(R.id.navibar_time_picker);
        goalWheelPicker = (WheelPicker) findViewById(R.id.navibar_wheel_picker);
        digitPickerContainer = (LinearLayout) findViewById(R.id.goal_digit_picker_container);
        tenThousandPicker = (TextConfigNumberPicker) findViewById(R.id.navibar_wheel_ten_thousand);
        thousandPicker = (TextConfigNumberPicker) findViewById(R.id.navibar_wheel_thousand);
        hundredPicker = (TextConfigNumberPicker) findViewById(R.id.navibar_wheel_hundred);
        tenPicker = (TextConfigNumberPicker) findViewById(R.id.navibar_wheel_ten);
        unitPicker = (TextConfigNumberPicker) findViewById(R.id.navibar_wheel_unit);
        hintTextView = (TextView) findViewById(R.id.goal_setting_hint_text);
        saveButton = (TextView) findViewById(R.id.goal_setting_save_button);
    }

    /**
     * Builds thousands-grouped labels, for example 10000 becomes "10,000". The separator comes
     * from the default locale's symbols used by DecimalFormat; the Locale.US format call only
     * passes the string through.
     */
    private void buildOptionLabels() {
        for (int index = 0; index < stepOptions.size(); ++index) {
            int value = (int) stepOptions.get(index);
            DecimalFormat formatUtf = new DecimalFormat("###,###");
            String strUtf = String.format(Locale.US, "%s", formatUtf.format(value));
            stepOptionLabels.add(strUtf);
        }

        for (int index = 0; index < calOptions.size(); ++index) {
            int value = (int) calOptions.get(index);
            DecimalFormat formatUtf = new DecimalFormat("###,###");
            String strUtf = String.format(Locale.US, "%s", formatUtf.format(value));
            calOptionLabels.add(strUtf);
        }
    }

    /**
     * Each digit picker spans 0 to 9 and wraps around. Blocking descendant focus keeps the
     * picker's inner text field from taking focus.
     */
    private void setupDigitPicker(TextConfigNumberPicker picker, int value) {
        picker.setMinValue(0);
        picker.setMaxValue(9);
        picker.setValue(value);
        picker.setWrapSelectorWheel(true);
        picker.setDescendantFocusability(TextConfigNumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Splits the goal into five decimal digits, for example 12345 gives 1, 2, 3, 4 and 5, one per
     * picker from ten-thousands to units.
     */
    private void showGoalDigits(int goal) {
        int tenThousand = goal / 10000;
        int thousand = (goal - tenThousand * 10000) / 1000;
        int hundred = (goal - tenThousand * 10000 - thousand * 1000) / 100;
        int ten = (goal - tenThousand * 10000 - thousand * 1000 - hundred * 100) / 10;
        int unit = goal % 10;
        setupDigitPicker(tenThousandPicker, tenThousand);
        setupDigitPicker(thousandPicker, thousand);
        setupDigitPicker(hundredPicker, hundred);
        setupDigitPicker(tenPicker, ten);
        setupDigitPicker(unitPicker, unit);

    }

    /**
     * Copying the snapshot into the working fields first makes hasUnsavedChanges start out false.
     */
    private void setupViews() {
        sleepTimePicker.setIs24HourView(true);
        calGoal = originalCalGoal;
        sleepGoal = originalSleepGoal;
        stepGoal = originalStepGoal;

        if (goalType == INT_SETTING_TARGET_TYPE_SLEEP) {
            sleepTimePicker.setVisibility(View.VISIBLE);
            // Splits stored seconds into hours and minutes and drops any leftover seconds, for
            // example 27000 gives 7 hours and 30 minutes.
            int total = originalSleepGoal;
            int hours = total / 3600;
            int minutes = (total - 3600 * hours) / 60;
            // timeChangeListener is attached only near the end of this method, so setting the
            // initial time here does not pass through it.
            sleepTimePicker.setCurrentHour(hours);
            sleepTimePicker.setCurrentMinute(minutes);
            hintTextView.setVisibility(View.GONE);
            goalWheelPicker.setVisibility(View.GONE);
            digitPickerContainer.setVisibility(View.GONE);
            navBar.setNavTitle(R.string.activity_setting_sleep_target);
        } else if (goalType == INT_SETTING_TARGET_TYPE_STEP) {
            sleepTimePicker.setVisibility(View.GONE);
            goalWheelPicker.setVisibility(View.GONE);
            hintTextView.setVisibility(View.GONE);
            digitPickerContainer.setVisibility(View.VISIBLE);
            showGoalDigits(originalStepGoal);
            navBar.setNavTitle(R.string.activity_setting_step_goal);
        } else {
            sleepTimePicker.setVisibility(View.GONE);
            goalWheelPicker.setVisibility(View.GONE);
            hintTextView.setVisibility(View.GONE);
            digitPickerContainer.setVisibility(View.VISIBLE);
            showGoalDigits(originalCalGoal);
            navBar.setNavTitle(R.string.activity_setting_cal_goal);
        }
        // The same listener serves all five digit pickers and tells them apart by view id.
        tenThousandPicker.setOnValueChangedListener(digitChangeListener);
        tenThousandPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {

            }
        });
        thousandPicker.setOnValueChangedListener(digitChangeListener);
        hundredPicker.setOnValueChangedListener(digitChangeListener);
        tenPicker.setOnValueChangedListener(digitChangeListener);
        unitPicker.setOnValueChangedListener(digitChangeListener);
        goalWheelPicker.setOnWheelChangeListener(wheelChangeListener);
        sleepTimePicker.setOnTimeChangedListener(timeChangeListener);
        saveButton.setOnClickListener(saveClickListener);
    }

    /**
     * Any difference in any of the three goals counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return (sleepGoal != originalSleepGoal
                || stepGoal != originalStepGoal
                || calGoal != originalCalGoal);
    }

    /**
     * With changes pending, a dialog the user cannot dismiss asks whether to save. Yes submits,
     * and the screen then closes only when the server responds successfully; No exits without
     * sending anything. Without changes, the base class handles back.
     */
    @Override
    protected void handleBackKey() {
        if (hasUnsavedChanges()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,
                    AlertDialog.THEME_HOLO_LIGHT);
            LayoutInflater inflater =
                    (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dialog_confirmation, null);

            final AlertDialog dialog = builder.create();
            dialog.setView(dialogView, 0, 0, 0, 0);// 设置dialog的布局
            dialog.setCancelable(false);
            dialog.show();

            TextView yesAction = (TextView) dialogView.findViewById(R.id.confirm_yes_button);
            TextView noAction = (TextView) dialogView.findViewById(R.id.confirm_no_button);
            yesAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    submitGoals();
                }
            });
            noAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    cancelAndExit();
                }
            });
            navBar.setNavLeftClickable(true);
        } else {
            super.handleBackKey();
        }
    }

    /**
     * Supplies this screen's layout to the base activity.
     */
    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_setting_target_layout);
    }

    /**
     * setupViews and handleBackKey both call navBar, so it is looked up here.
     */
    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.sync_navbar);
    }

}

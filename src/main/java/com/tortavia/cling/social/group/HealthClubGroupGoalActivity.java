/*
 * onCreate fills the switch, the step field and the 24-hour time picker from the preferences of
 * the group id passed in the intent. The save action checks the step count, writes all three
 * values under that same id and closes the screen.
 */
package com.tortavia.cling.social.group;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TimePicker;

import app.util.ClingSharedPreferenceUtil;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingSwitchButton;
import com.tortavia.cling.util.baseactivity.ClingNavigationActivity;

import java.util.Locale;

/**
 * A club's daily step goal: on or off, the step count and the alarm time. It leaves them in the
 * preferences under "social_group_id" (0 for a club not yet created), where the club screens read
 * them back on resume.
 */
public class HealthClubGroupGoalActivity extends ClingNavigationActivity {
    private static final String TAG = "HealthClubGroupGoalActivity";
    /**
     * The same id keys the reads in onCreate and the writes on save, so both always touch one
     * club's values.
     */
    private int groupId = 0;
    private ClingSwitchButton goalSwitch;
    private EditText stepsEdit;
    private TimePicker timePicker;

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_health_club_group_goal);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            groupId = extras.getInt("social_group_id", 0);
        }
        navBar.setNavTitle(R.string.activity_setting_step_goal);
        navBar.setNavRightTextEnable(true);
        navBar.setNavRightText(R.string.save);

        goalSwitch = (ClingSwitchButton) findViewById(R.id.group_goal_switch);
        stepsEdit = (EditText) findViewById(R.id.group_goal_steps);
        timePicker = (TimePicker) findViewById(R.id.group_goal_time);
        // Only the display changes: getHour gives 0 to 23 either way, which is what the stored
        // text holds.
        timePicker.setIs24HourView(true);

        ClingSharedPreferenceUtil prefs = ClingSharedPreferenceUtil.getInstance();
        // Only a stored 1 turns the switch on; any other value leaves it off.
        goalSwitch.setSwitchState(prefs.getGroupStepGoalOpen(groupId) == 1);
        int steps = prefs.getGroupStepGoal(groupId);
        // A zero or negative stored goal leaves the field empty.
        if (steps > 0) {
            stepsEdit.setText(String.valueOf(steps));
        }
        String time = prefs.getGroupStepGoalTime(groupId);
        // Only "H:mm" or "HH:mm" text is applied, so "7:05" sets 7 and 5. The pattern guarantees
        // two numeric parts, so split and parseInt cannot fail here; other text keeps the picker's
        // initial time.
        if (time != null && time.matches("\\d{1,2}:\\d{2}")) {
            String[] parts = time.split(":");
            timePicker.setHour(Integer.parseInt(parts[0]));
            timePicker.setMinute(Integer.parseInt(parts[1]));
        }
    }

    @Override
    protected void onNavText2Clicked() {
        String steps = stepsEdit.getText().toString().trim();
        // Accepts one to six digits with a value above zero, so "0050" saves 50 while "", "0" and
        // "1234567" are refused. Six digits keep parseInt within int range, and a refusal writes
        // nothing and keeps the screen open.
        if (!steps.matches("\\d{1,6}") || Integer.parseInt(steps) <= 0) {
            showToast(R.string.prompt_goal_empty);
            return;
        }
        ClingSharedPreferenceUtil prefs = ClingSharedPreferenceUtil.getInstance();
        // Stored as 1 or 0, the form onCreate reads back.
        prefs.setGroupStepGoalOpen(groupId, goalSwitch.getSwitchState() ? 1 : 0);
        prefs.setGroupStepGoal(groupId, Integer.parseInt(steps));
        // Locale.US keeps ASCII digits and zero padding, so 7:05 is stored as "07:05", which the
        // pattern in onCreate accepts.
        prefs.setGroupStepGoalTime(groupId, String.format(Locale.US, "%02d:%02d", timePicker.getHour(), timePicker.getMinute()));
        // The screen closes only after all three writes.
        finish();
    }
}

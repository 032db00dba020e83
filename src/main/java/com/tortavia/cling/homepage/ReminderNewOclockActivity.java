/*
 * Lets the user pick an hour range and weekday bits for on-the-hour reminders, and turns them into
 * one reminder row per whole hour in DatabaseHelper. onCreate builds the pickers, loads the
 * weekday bits from the first stored o'clock reminder, then fills the pickers from the range saved
 * in ClingSharedPreferenceUtil or from the current hour. Saving can be reached from the save
 * button, the nav bar's right text or the positive tip. It rewrites all o'clock rows and, when the
 * BLE service bound in onResume is present, pushes reminders to it and stores the range and
 * weekdays. Any picker or weekday change marks the content as changed.
 */
package com.tortavia.cling.homepage;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.ReminderSelectWeekdayView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;

import java.util.ArrayList;
import java.util.Calendar;

import cling.db.DatabaseHelper;

public class ReminderNewOclockActivity extends ClingBleBaseActivity
{
    private final String TAG = ReminderNewOclockActivity.class.getSimpleName();
    private NumberPicker endHourPicker = null;
    private NumberPicker startHourPicker = null;
    private Button saveButton = null;
    private ReminderSelectWeekdayView weekdayView;
    private int startHour = 0;
    private int endHour = 0;
    private ArrayList existingReminders = null;
    /**
     * Bit mask of the selected weekdays. 0x7F sets seven bits; save treats 0 as no day chosen, and
     * loading replaces a stored 0 with 0x7F.
     */
    private int weekdayMask = 0x7F;//default is everyday
    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_reminder_new_oclock);
    }
    @Override
    protected void onNetworkReady() {

    }

    @Override
    protected void onServiceReady() {

    }

    @Override
    protected void onTipsNegative() {

    }

    /**
     * Takes the same save path as the save button and the nav bar text.
     */
    @Override
    protected void onTipsPositive() {
        saveOclockReminders();
    }

    /**
     * Must run before loadSavedHours, which writes into the pickers found here. Both pickers span
     * 0 to 23 and block descendant focus, so no keyboard opens for typed values.
     */
    private void initViews(){

        navBar.setNavTitle(getString(R.string.EDRT_OCLOCK_ALARM));
        weekdayView = (ReminderSelectWeekdayView) findViewById(R.id.reminder_select_weekday_view);
        startHourPicker = (NumberPicker)findViewById(R.id.start_hour_piker);
        endHourPicker = (NumberPicker)findViewById(R.id.end_hour_piker);
        saveButton = (Button)findViewById(R.id.reminder_save_btn);
        startHourPicker.setMinValue(0);
        startHourPicker.setMaxValue(23);
        startHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        endHourPicker.setMaxValue(23);
        endHourPicker.setMinValue(0);
        endHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Without weekday support the view is hidden and loadWeekdayMask is skipped, so
        // weekdayMask keeps its 0x7F default.
        if(!DisplayUtils.isWeekdayReminderSupported())
            weekdayView.setVisibility(View.GONE);
        else {
            weekdayView.setVisibility(View.VISIBLE);
            loadWeekdayMask();
        }
        startHourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                setContentChanged(true);
            }
        });
        endHourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                setContentChanged(true);
            }
        });
        weekdayView.setWeekdayCtrlOnClickListener(new ReminderSelectWeekdayView.WeekdayListener() {
            @Override
            public void onWeekdaysChanged() {
                setContentChanged(true);
            }
        });
    }

    /**
     * A stored range restores both pickers. Otherwise they start at the current hour and the next,
     * e.g. 14 and 15 at 14:20.
     */
    private void loadSavedHours(){
        int[] hourRange = ClingSharedPreferenceUtil.getInstance().getOclockTimeRange();
        if(hourRange != null)
        {
            startHour = hourRange[0];
            endHour = hourRange[1];
            startHourPicker.setValue(startHour);
            endHourPicker.setValue(endHour);
        }
        else
        {
            Calendar calendar = Calendar.getInstance();
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            startHourPicker.setValue(currentHour);
            endHourPicker.setValue(currentHour + 1);
        }
    }
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveOclockReminders();
        }
    };
    /**
     * Rebuilds the whole o'clock set. Equal start and end hours return with nothing changed, and
     * an empty weekday mask shows a toast without deleting rows. Otherwise every old o'clock
     * reminder is deleted first, then one row per hour from start to end inclusive is added with
     * minute 0 and the same mask.
     */
    private void saveOclockReminders(){
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        startHour = startHourPicker.getValue();
        endHour = endHourPicker.getValue();
        if(startHour == endHour)
            return;
        weekdayMask = weekdayView.getWeekdayBits();
        if(weekdayMask != 0) {
            PERIPHERAL_USER_REMINDER_CONTEXT reminderContext = null;
            int curTime = startHour;
            databaseHelper.deleteOclockReminders();
            // A start later than the end wraps past midnight. Start 22, end 2 adds hours 22 and
            // 23, then 0, 1 and 2, five rows in all.
            if (startHour > endHour) {//add 00:00 now
                LogUtil.debug(TAG,"00 is in");
                while (curTime <= 23) {
                    reminderContext = new PERIPHERAL_USER_REMINDER_CONTEXT();
                    reminderContext.hour = curTime;
                    reminderContext.minute = 0;
                    reminderContext.name = "o'clock alarm";
                    reminderContext.isOclockAlarm = true;
                    reminderContext.weekday = weekdayMask;
                    databaseHelper.addReminder(reminderContext);
                    curTime++;

                }
                curTime = 0;
                while(curTime <= endHour){
                    reminderContext = new PERIPHERAL_USER_REMINDER_CONTEXT();
                    reminderContext.hour = curTime;
                    reminderContext.minute = 0;
                    reminderContext.name = "o'clock alarm";
                    reminderContext.isOclockAlarm = true;
                    reminderContext.weekday = weekdayMask;
                    databaseHelper.addReminder(reminderContext);
                    curTime++;
                }
            } else {
                LogUtil.debug(TAG,"01 is in");
                while (curTime <= endHour) {
                    reminderContext = new PERIPHERAL_USER_REMINDER_CONTEXT();
                    reminderContext.hour = curTime;
                    reminderContext.minute = 0;
                    reminderContext.name = "o'clock alarm";
                    reminderContext.isOclockAlarm = true;
                    reminderContext.weekday = weekdayMask;
                    databaseHelper.addReminder(reminderContext);
                    curTime++;
                }
            }
            // The range and weekdays go into ClingSharedPreferenceUtil only when the service is bound. The
            // database rows are replaced either way, and the screen closes in both cases.
            if(communicatorService != null) {
                LogUtil.debug(TAG,"update user reminder info is in");
                communicatorService.setPeripheralUserReminderInfo();
                communicatorService.sendUserReminder();
                ClingSharedPreferenceUtil.getInstance().setOclockTimeRange(startHour, endHour);
                ClingSharedPreferenceUtil.getInstance().setReminderWeekdays(weekdayMask);
            }else
                showToast(getString(R.string.SYNC_FORCE_APP_RESTART));
            closeActivity();
        }else{
            showToast(getString(R.string.EDRN_INVALID_WEEKDAYS));
        }
    }
    /**
     * Takes the weekday bits from the first reminder flagged as o'clock in the list returned by
     * getAllReminders(true). With none found the current mask stays, and the result is always
     * pushed to weekdayView.
     */
    private void loadWeekdayMask(){
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        existingReminders = databaseHelper.getAllReminders(true);
        if(existingReminders != null) {
            for(Object item : existingReminders)
            {
                PERIPHERAL_USER_REMINDER_CONTEXT reminder = (PERIPHERAL_USER_REMINDER_CONTEXT) item;
                if(reminder.isOclockAlarm)
                {
                    weekdayMask = reminder.weekday;
                    if(weekdayMask == 0)
                        weekdayMask = 0x7F;
                    break;
                }
            }
        }
        weekdayView.setWeekdayBits(weekdayMask);
    }
    @Override
    protected void onNavText2Clicked() {
        saveOclockReminders();
    }
    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.reminder_new_oclock_top_view);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.trace(TAG);

        initViews();
        loadSavedHours();
        navBar.setNavLeftVisible(true);
        navBar.setNavRightText(R.string.T_Save);
        navBar.setNavRightTextColor(-1);
        navBar.setNavRightClickable(true);

        saveButton.setOnClickListener(saveClickListener);
    }

    /**
     * The BLE service is bound only while the screen is resumed, so communicatorService can be
     * null at save time; save then shows the restart toast instead of syncing.
     */
    @Override
    protected void onPause() {
        unbindBleService();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindBleService();
    }

}

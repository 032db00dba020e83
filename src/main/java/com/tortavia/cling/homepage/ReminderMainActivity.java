/*
 * Manages two kinds of reminders: a run of on-the-hour alarms between a stored start and end hour,
 * and single alarms that each have a time, a name and a weekday mask. Settings for the hourly run
 * (enabled flag, hour range, weekday mask) are kept in ClingSharedPreferenceUtil, while reminder
 * rows are kept in DatabaseHelper, and loadOclockAlarms turns the stored range into database rows.
 * onCreate sets the starting state and views. Each onResume binds the BLE service again, rebuilds
 * the alarm table from the database and refreshes the hourly section. After a change to stored
 * reminders, the code pushes the whole set to the device through communicatorService when it is
 * bound, by calling setPeripheralUserReminderInfo and then sendUserReminder.
 */
package com.tortavia.cling.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.util.ClingSharedPreferenceUtil;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingSwitchButton;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpResponse;

import cling.db.DatabaseHelper;

import app.model2.UserProfile;

import app.net.ServerRequest;
import app.net.ResponseListener;

@Deprecated
public class ReminderMainActivity extends ClingBleBaseActivity {

    private String tag = "ReminderMainActivity";

    /**
     * Table of alarm rows. Child 0 is kept across refreshes and each single alarm is appended
     * after it, so child i (counting from 1) is the i-th alarm added by loadAlarmList.
     */
    private TableLayout alarmListLayout = null;

    private RelativeLayout oclockTimeLayout = null;
    private TextView oclockTimeText = null;
    private ImageView alarmEmptyIcon = null;
    private RelativeLayout addAlarmLayout = null;
    private RelativeLayout oclockAddLayout = null;
    private TextView oclockLabel = null;
    private ImageView oclockIcon = null;
    private TextView oclockHint = null;
    private TextView alarmEmptyText = null;
    private Button addAlarmButton = null;

    private ClingSwitchButton oclockSwitch = null;
    private TextView oclockRepeatText = null;

    /**
     * Count of single (non-hourly) alarm rows on screen. onResume resets it and loadAlarmList
     * recounts it, and each row's delete icon decrements it. When the hourly alarms are cleared,
     * it decides whether every reminder or only the hourly ones are deleted.
     */
    private int alarmCountExcludeOclock = 0;
    private UserProfile reminderSettings = null;

    /**
     * Last list fetched with getRemindersByClock(true). refreshOclockView checks only whether it
     * is null, not whether it has entries.
     */
    private ArrayList reminderList = null;

    /**
     * Hours that have an hourly reminder. loadOclockAlarms fills it without duplicates, and
     * loadAlarmList appends the hour of each hourly row it reads.
     */
    private ArrayList oclockHours = new ArrayList<Integer>();
    private int oclockStartHour = 0;
    private int oclockEndHour = 0;
    private boolean oclockEnabled = false;
    /**
     * Two-element array from preferences: index 0 is the start hour and index 1 the end hour, both
     * inclusive in loadOclockAlarms.
     */
    private int[] oclockTimeRange = null;

    private boolean oclockSkipped = false;
    /**
     * Weekday bitmask in which bit i selects entry i of R.array.repeat_weekdays. 127 (0x7f) sets
     * the low seven bits and is shown as every day.
     */
    private int oclockWeekdays = 127;

    /**
     * Weekday mask of the last single alarm that bindAlarmViews matched.
     */
    private int alarmWeekdays = 127;

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_reminder_main);
    }

    /**
     * Shared by the add layout and the time layout, so both open the hourly-alarm editor.
     */
    private View.OnClickListener addOclockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openActivity(ReminderNewOclockActivity.class);
        }
};

    /**
     * Builds the repeat text by testing one bit per entry of R.array.repeat_weekdays. For example,
     * weekdays = 5 (bits 0 and 2) gives entry 0, a space, entry 2 and a trailing space. Bits at or
     * above the array length are ignored, and 0 gives an empty string.
     */
    private String weekdaysToString(int weekdays)
    {
        String[] weekdyArr = getResources().getStringArray(R.array.repeat_weekdays);
        int weekdayNum = weekdyArr.length;
        StringBuilder resultSb = new StringBuilder();
        for (int i=0;i<weekdayNum;++i)
        {
            int weekdayFlag = 1 << i;
            if((weekdays & weekdayFlag) > 0)
                resultSb.append(weekdyArr[i]+" ");
        }
        return resultSb.toString();
    }

    /**
     * Replaces every hourly reminder in the database with one row per whole hour of the stored
     * range, each at minute 0 with the stored weekday mask. It reads oclockEnabled but does not
     * load it, so callers must set that field first. When the field is false the method only
     * deletes the rows and empties oclockHours.
     */
    private void loadOclockAlarms() {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        oclockTimeRange = ClingSharedPreferenceUtil.getInstance().getOclockTimeRange();
        LogUtil.logInfo(tag, "REMINDER: OclockTimefromPreference is "+oclockTimeRange[0]+" "+oclockTimeRange[1]);
        oclockStartHour = oclockTimeRange[0];
        oclockEndHour = oclockTimeRange[1];
        oclockWeekdays = ClingSharedPreferenceUtil.getInstance().getReminderWeekdays();
        int startHour = oclockStartHour;
        PERIPHERAL_USER_REMINDER_CONTEXT context = null;
        // clean current oclock alarms first
        dbHelper.deleteOclockReminders();
        // oclockSkipped is reset only when the list had to be recreated, not on each call.
        if (oclockHours == null ) {
            oclockHours = new ArrayList<Integer>();
            oclockSkipped = false;
        }
        oclockHours.clear();

        // re-fill oclock alarms
        if (oclockEnabled) {
            // A start hour above the end hour wraps past midnight. Start 22 and end 2 give hours
            // 22 and 23, then 0, 1 and 2, five rows in all. Start equal to end takes the else
            // branch and makes a single row.
            if (startHour > oclockEndHour) {
                // span new day
                for (int hour=startHour; hour<=23; ++hour) {
                    context = new PERIPHERAL_USER_REMINDER_CONTEXT();
                    context.isOclockAlarm = true;
                    context.weekday = oclockWeekdays;
                    context.name = "o'clock alarm";
                    context.minute = 0;
                    context.hour = hour;
                    // The database gets a row per loop pass, while the hour list stays free of
                    // duplicates.
                    if (!oclockHours.contains(hour)) {
                        oclockHours.add(hour);
                    }
                    dbHelper.addReminder(context);
                }
                for (int hour=0; hour<=oclockEndHour; ++hour) {
                    context = new PERIPHERAL_USER_REMINDER_CONTEXT();
                    context.isOclockAlarm = true;
                    context.weekday = oclockWeekdays;
                    context.name = "o'clock alarm";
                    context.minute = 0;
                    context.hour = hour;
                    if (!oclockHours.contains(hour)) {
                        oclockHours.add(hour);
                    }
                    dbHelper.addReminder(context);
                }
            } else {
                for (int hour=startHour; hour<=oclockEndHour; ++hour) {
                    context = new PERIPHERAL_USER_REMINDER_CONTEXT();
                    context.isOclockAlarm = true;
                    context.weekday = oclockWeekdays;
                    context.name = "o'clock alarm";
                    context.minute = 0;
                    context.hour = hour;
                    if (!oclockHours.contains(hour)) {
                        oclockHours.add(hour);
                    }
                    dbHelper.addReminder(context);
                }
            }
        }
    }

    /**
     * Keeps the preference, the database rows and the device in step with the hourly switch.
     * Turning it on rebuilds the rows from the stored range and refreshes the time text. Turning
     * it off removes the rows, and then the device is updated and the hourly section redrawn.
     */
    private ClingSwitchButton.SwitchChangeListener oclockSwitchListener = new ClingSwitchButton.SwitchChangeListener() {

        @Override
        public void onSwitchChanged(ClingSwitchButton switchButton, boolean isChecked) {
            oclockEnabled = isChecked;
            LogUtil.logInfo(tag, "mOclockEnable is " + oclockEnabled);
            oclockTimeLayout.setEnabled(oclockEnabled);
            oclockAddLayout.setEnabled(oclockEnabled);

            ClingSharedPreferenceUtil.getInstance().setOclockEnabled(oclockEnabled);
            if (!oclockEnabled) {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance();
                // With no single alarms left, turning off the hourly run empties the reminder
                // store entirely. Otherwise only the hourly rows go and the single alarms stay.
                if (alarmCountExcludeOclock <= 0)
                    dbHelper.clearReminders();
                else
                    dbHelper.deleteOclockReminders();
            } else {
                loadOclockAlarms();
                refreshOclockTime();
            }
            // The device is updated only while the service is bound. When it is not bound, the
            // change stays in the database and preferences only.
            if (communicatorService != null) {
                LogUtil.logInfo(tag, "set OclockSwitch to cling");
                communicatorService.setPeripheralUserReminderInfo();
                communicatorService.sendUserReminder();
            }
            refreshOclockView();
        }
    };

    /**
     * Opens AddReminderActivity prefilled from the PERIPHERAL_USER_REMINDER_CONTEXT that
     * addAlarmView stored as the row's tag. The extra "name" is added only when the name is
     * non-null.
     */
    private View.OnClickListener editAlarmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           Intent intent = new Intent();
           PERIPHERAL_USER_REMINDER_CONTEXT reminderContext = (PERIPHERAL_USER_REMINDER_CONTEXT)v.getTag();
           String name = reminderContext.name;
           if (name != null)
            intent.putExtra("name", name);

            intent.putExtra("hour", reminderContext.hour);
            intent.putExtra("minute", reminderContext.minute);
            intent.putExtra("weekday", reminderContext.weekday);
            intent.setClass(ReminderMainActivity.this, AddReminderActivity.class);
            // The row is removed from the database before the edit screen starts. That screen
            // receives only the field values as extras, not the row itself.
            DatabaseHelper.getInstance().deleteReminder(reminderContext);
            startActivity(intent);
        }
    };

    /**
     * Fills the name and repeat text of a row by finding single alarms in the database whose hour
     * and minute equal those in timeString. It also updates the alarmWeekdays field as a side
     * effect.
     */
    private void bindAlarmViews(final TextView nameText, final TextView repeatText, final String timeString) {
        ArrayList arrlistReminder = DatabaseHelper.getInstance().getRemindersByClock(false);
        // The last two colon-separated fields are taken as hour and minute, so "07:05" gives hour
        // 7 and minute 5.
        String [] timeArr = timeString.split(":");
        int currentMinute = Integer.valueOf(timeArr[timeArr.length-1]);
        int currentHour = Integer.valueOf(timeArr[timeArr.length-2]);
        if (arrlistReminder != null) {
            // Each matching reminder overwrites the texts, so when several share a time the last
            // one in the list wins. With no match, the texts set by the caller stay.
            for (PERIPHERAL_USER_REMINDER_CONTEXT reminderContext : (ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT>)arrlistReminder) {
                if (reminderContext.hour == currentHour && reminderContext.minute == currentMinute) {
                    alarmWeekdays = reminderContext.weekday;
                    if (reminderContext.name != null) {
                        nameText.setText(reminderContext.name+":");
                    }
                    // Only the low seven bits are compared, so a full mask shows the every-day
                    // string and any other mask lists the selected day names.
                    if ((alarmWeekdays & 0x7f) == 127)
                        repeatText.setText(R.string.reminder_everyday);
                    else {
                        repeatText.setText(weekdaysToString(alarmWeekdays));
                    }
                }
            }
        }
    }

    /**
     * Chooses between the hourly time layout and the hourly add layout, colours the chosen layout
     * by the enabled preference, and records in preferences whether hourly rows exist.
     */
    private void refreshOclockView() {
        reminderList = DatabaseHelper.getInstance().getRemindersByClock(true);
        oclockEnabled = ClingSharedPreferenceUtil.getInstance().isOclockEnabled();

        // Any non-null result counts as existing hourly alarms, even an empty list.
        if (reminderList != null) {
            oclockAddLayout.setVisibility(RelativeLayout.GONE);
            oclockTimeLayout.setVisibility(RelativeLayout.VISIBLE);

            oclockTimeLayout.setOnClickListener(addOclockListener);
            ClingSharedPreferenceUtil.getInstance().setOclockExistFlag(true);

            if (oclockEnabled)
            {
                oclockTimeText.setTextColor(getResources().getColor(R.color.text_enabled));
                oclockLabel.setTextColor(getResources().getColor(R.color.text_enabled));
            }
            else
            {
                oclockTimeText.setTextColor(getResources().getColor(R.color.gray_textview));
                oclockLabel.setTextColor(getResources().getColor(R.color.gray_textview));
            }

            refreshOclockRepeat();
        } else {
            ClingSharedPreferenceUtil.getInstance().setOclockExistFlag(false);
            oclockAddLayout.setVisibility(RelativeLayout.VISIBLE);
            oclockTimeLayout.setVisibility(RelativeLayout.INVISIBLE);

            if (oclockEnabled)
            {
                oclockIcon.setVisibility(View.VISIBLE);
                oclockHint.setTextColor(getResources().getColor(R.color.text_enabled));
            }
            else
            {
                oclockIcon.setVisibility(View.INVISIBLE);
                oclockHint.setTextColor(getResources().getColor(R.color.gray_textview));
            }
            oclockAddLayout.setOnClickListener(addOclockListener);
        }

    }

    /**
     * Reloads the hourly weekday mask from preferences and shows it as the every-day string or as
     * a list of day names.
     */
    private void refreshOclockRepeat() {
        oclockWeekdays = ClingSharedPreferenceUtil.getInstance().getReminderWeekdays();
        // no weekday stored means every day
        if (oclockWeekdays == 0) {
            oclockWeekdays = 127;
        }
        oclockLabel.setText(getString(R.string.reminder_oclock) + ":");
        if ((oclockWeekdays & 0x7f) == 127)
            oclockRepeatText.setText(R.string.reminder_everyday);
        else {
            oclockRepeatText.setText(weekdaysToString(oclockWeekdays));
        }
    }

    /**
     * Get views from xml
     */
    protected void bindViews() {
        // Only views used across several methods are looked up here. The empty-list icon and text
        // are looked up again in each loadAlarmList call.
        alarmListLayout = (TableLayout) findViewById(R.id.alarm_list_table);
        addAlarmLayout = (RelativeLayout)findViewById(R.id.layout_addalarm_setting);
        oclockAddLayout = (RelativeLayout)findViewById(R.id.layout_addoclock);
        oclockTimeLayout = (RelativeLayout)findViewById(R.id.layout_oclock_time);
        oclockLabel = (TextView) findViewById(R.id.oclockLabel);
        oclockTimeText = (TextView)findViewById(R.id.oclockTime);
        oclockIcon = (ImageView)findViewById(R.id.oclock_icon);
        oclockHint = (TextView)findViewById(R.id.oclock_hint);
        oclockRepeatText = (TextView)findViewById(R.id.oclock_repeat);
        addAlarmButton = (Button)findViewById(R.id.reminder_add_button);
        oclockSwitch = (ClingSwitchButton)findViewById(R.id.oclock_switch);
    }

    /**
     * Once the service is ready, reminders held in preferences under getReminders2(true) are
     * copied into the database and pushed to the device, and then the preference copy is removed.
     */
    @Override
    protected void onServiceReady() {

        Set<PERIPHERAL_USER_REMINDER_CONTEXT> marrlistReminder = null;

        marrlistReminder = ClingSharedPreferenceUtil.getInstance().getReminders2(true);

        if (marrlistReminder != null) {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance();
            for (PERIPHERAL_USER_REMINDER_CONTEXT ctx : marrlistReminder) {
                dbHelper.addReminder(ctx);
            }
            communicatorService.setPeripheralUserReminderInfo();
            communicatorService.sendUserReminder();
        }
        // Removal runs even when nothing was found, so a pending set is applied at most once.
        ClingSharedPreferenceUtil.getInstance().removeReminders();
    }

    /**
     * Loads the flags from preferences. When the hourly run is enabled, the existing rows are left
     * alone. Otherwise they are deleted and loadOclockAlarms, seeing oclockEnabled false, only
     * deletes them again and clears oclockHours.
     */
    protected void initState() {
        oclockSkipped = ClingSharedPreferenceUtil.getInstance().hasOclockReminder();
        oclockEnabled = ClingSharedPreferenceUtil.getInstance().isOclockEnabled();
        if (oclockEnabled) {
            return;
        }

        if (!oclockEnabled) {
            DatabaseHelper.getInstance().deleteOclockReminders();
        }
        loadOclockAlarms();
    }

    @Override
    protected void onNavText2Clicked() {
        // add a new alarm
        openActivity(AddReminderActivity.class);
    }

    /**
     * Titles the bar and hides its right view. onCreate calls it before the views are bound.
     */
    protected void setupNavBar() {
        navBar.setNavTitle(getString(R.string.reminder_title));
        navBar.setNavRightViewVisible(false);
    }

    @Override
    protected void onNetworkReady() {

    }

    /**
     * Shows the stored range as whole hours, so start 8 and end 22 read "08:00 - 22:00". It also
     * syncs the switch and the enabled state of both hourly layouts with the preference.
     */
    protected void refreshOclockTime() {
        oclockEnabled = ClingSharedPreferenceUtil.getInstance().isOclockEnabled();
        oclockTimeRange = ClingSharedPreferenceUtil.getInstance().getOclockTimeRange();
        oclockStartHour = oclockTimeRange[0];
        oclockEndHour = oclockTimeRange[1];

        String start = String.format(Locale.US, "%02d", oclockStartHour)+":00";
        String end = String.format(Locale.US, "%02d", oclockEndHour)+":00";

        oclockTimeText.setText(start + " - "+ end);
        oclockSwitch.setSwitchState(oclockEnabled);
        oclockTimeLayout.setEnabled(oclockEnabled);
        oclockAddLayout.setEnabled(oclockEnabled);
    }

    /**
     * Refills the table from getRemindersByClock(true). Single alarms become rows and hourly ones
     * only add their hour to oclockHours. The caller must first clear old rows, oclockHours and
     * the count.
     */
    protected void loadAlarmList() {

        reminderList = DatabaseHelper.getInstance().getRemindersByClock(true);

        // The empty hint starts visible and is hidden as soon as one single alarm is found.
        alarmEmptyIcon = (ImageView) findViewById(R.id.alarm_add_icon);
        alarmEmptyIcon.setVisibility(View.VISIBLE);

        alarmEmptyText = (TextView)findViewById(R.id.alarm_empty_text);
        alarmEmptyText.setVisibility(View.VISIBLE);

        // A null list turns the switch and both hourly layouts off and shows a zero range.
        // oclockEnabled is set false in the field only; the preference is not changed.
        if (reminderList == null)
        {
            LogUtil.logInfo(tag, "marrlistReminder  is null");
            oclockSwitch.setSwitchState(false);
            oclockTimeLayout.setEnabled(false);
            oclockAddLayout.setEnabled(false);
            oclockEnabled = false;
            oclockTimeText.setText("00:00 - 00:00");
            return;
        } else {
            LogUtil.logInfo(tag, "marrlistReminder.size() is "+reminderList.size());
        }

        // Null entries are skipped and are not counted.
        for (PERIPHERAL_USER_REMINDER_CONTEXT  context : (ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT>)reminderList) {
            if (context == null) continue;
            if (context.isOclockAlarm) {
                oclockHours.add(context.hour);
                LogUtil.logInfo(tag,"the oclock is "+context.hour);
            } else {
                alarmCountExcludeOclock++;
                alarmEmptyIcon.setVisibility(View.GONE);
                alarmEmptyText.setVisibility(View.GONE);
                addAlarmView(context);
            }

        }
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.reminder_nav_bar);
    }

    @Override
    protected void handleNavBack() {
        super.handleNavBack();
    }

    /**
     * Views must be bound before refreshOclockView uses them. The switch listener is attached only
     * after the initial state has been drawn.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(tag);
        setupNavBar();
        bindViews();
        initState();
        refreshOclockView();
        oclockSwitch.setOnChangeListener(oclockSwitchListener);
        addAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(AddReminderActivity.class);
            }
        });
    }

    /**
     * Unbinds the BLE service here; onResume binds it again, so the service is bound only while
     * the screen is resumed.
     */
    @Override
    protected void onPause() {
        LogUtil.logInfo(tag, "onPause is in");
        super.onPause();
        unbindBleService();
    }

    /**
     * Rebuilds the whole table on each resume, then attaches the edit listener to each
     * single-alarm row.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.logInfo(tag, "onResume is in");
        bindBleService();
        int totalChild = alarmListLayout.getChildCount();
        LogUtil.logInfo(tag, "ChildCount is "+totalChild);
        // Keeps child 0 and drops every row added by earlier loads, so the rows are not duplicated
        // on each resume.
        alarmListLayout.removeViews(1, totalChild-1);    // remove every row but the first
        alarmCountExcludeOclock = 0;
        oclockHours.clear();
        loadAlarmList();
        refreshOclockTime();
        refreshOclockView();

        if (alarmCountExcludeOclock > 0) {
            LogUtil.logInfo(tag, "mAlarmNumExcludeOclock is "+alarmCountExcludeOclock);
            // Rows were appended after child 0 in load order. With three alarms, children 1, 2 and
            // 3 get the listener.
            for (int idx=1; idx<alarmCountExcludeOclock+1; ++idx) {
                RelativeLayout alarmLayout = (RelativeLayout) alarmListLayout.getChildAt(idx);
                alarmLayout.setOnClickListener(editAlarmListener);
            }
        }
    }

    /**
     * Inflates one alarm row, fills it, wires its delete icon and appends it to the table.
     */
    protected void addAlarmView(PERIPHERAL_USER_REMINDER_CONTEXT reminderContext) {
        View alarmView = getLayoutInflater().inflate(R.layout.layout_alarm_item, null);
        TextView alarmTime = (TextView)alarmView.findViewById(R.id.alarm_time);
        TextView alarmName = (TextView)alarmView.findViewById(R.id.alarm_name);
        ImageView deleteAlarmIcon = (ImageView)alarmView.findViewById(R.id.delete_alarm_icon);
        TextView alarmRepeat = (TextView)alarmView.findViewById(R.id.alarm_repeat);
        final DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        final PERIPHERAL_USER_REMINDER_CONTEXT reminder = reminderContext;
        // Zero-padded 24-hour text, so hour 7 and minute 5 give "07:05". bindAlarmViews parses
        // this same string back.
        String timeString = String.format(Locale.US, "%02d:%02d", reminderContext.hour, reminderContext.minute);

        alarmTime.setText(timeString);
        if (reminderContext.name != null)
            alarmName.setText(reminderContext.name);

        // editAlarmListener reads the reminder back from this tag.
        alarmView.setTag(reminderContext);

        // Deleting a row removes its database entry and lowers the count. The device is updated
        // while the service is bound, and the row is then taken out of the table.
        deleteAlarmIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    dbHelper.deleteReminder(reminder);
                    alarmCountExcludeOclock--;
                    if (alarmCountExcludeOclock == 0) {
                        alarmEmptyIcon.setVisibility(View.VISIBLE);
                        alarmEmptyText.setVisibility(View.VISIBLE);
                        // When the last single alarm goes and the hourly run is off, the whole
                        // reminder store is cleared.
                        if (!oclockEnabled)
                            dbHelper.clearReminders();
                    }
                    if (communicatorService != null) {
                        LogUtil.logInfo(tag, "setPeripheralUserReminderInfo is in");
                        communicatorService.setPeripheralUserReminderInfo();
                        communicatorService.sendUserReminder();
                    }
                alarmListLayout.removeView(alarmView);
                }
        });

        // A matching stored alarm replaces the name with the name followed by a colon.
        bindAlarmViews(alarmName, alarmRepeat, timeString);
        alarmListLayout.addView(alarmView);
    }

    /**
     * Handles replies to profile requests. A successful edit triggers a fresh profile fetch with
     * this same listener. A successful fetch pushes the device config directly when the service is
     * bound.
     */
    private ResponseListener networkListener = new ResponseListener() {

        @Override
        public boolean onResponse(ServerRequest srvReq, HashMap hashResult) {

            if (srvReq.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit"))  {
                // The status is compared as the string "200", not as a number.
                if (hashResult.get("status_code").equals("200")) {
                    LogUtil.logInfo(tag, "setUserProfile had the response");
                    refetchUserProfile(networkListener);
                }
            } else if (srvReq.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
                LogUtil.logInfo(tag, "getUserProfile had the response");
                if (hashResult.get("status_code").equals("200")) {
                    if (communicatorService != null) {
                        LogUtil.logInfo(tag, "setdeviceconfig");
                        communicatorService.setDeviceCfgCtx(true);
                        communicatorService.setupDeviceDirectly();
                    } else {
                        LogUtil.logInfo(tag, "mClingCommService == null");
                    }
                }
            }
            // Returns false for every reply, including those it handled.
            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest srvReq,
                                           Object objResult) {

        }

        @Override
        public boolean onSimpleResponse(ServerRequest srvReq,
                                        HttpResponse response) {
            return false;
        }

        @Override
        public void onResponse(ServerRequest srvReq, String strResult) {

        }

        @Override
        public void onNetworkFailed(ServerRequest srvReq, Object objResult) {
            // Failed requests of any kind are shown through showErrorMessage with the failure
            // object.
            showErrorMessage(objResult);
        }

    };

}

/*
 * Shows the user's reminders, keeps the hourly o'clock alarms in the reminder database in step
 * with the saved on/off switch, hour range and weekday mask, and pushes every change to the
 * connected device through communicatorService. On each resume, loadReminders splits the stored
 * reminders into o'clock hours and custom reminders, refreshSwitchState rebuilds or deletes the
 * o'clock entries, and refreshAlarmList turns the custom reminders into the section data that both
 * lists share. Row toggles and deletes write to the database first, then rebuild displayItems and
 * resend the reminders. The activity binds the service in onResume and unbinds it in onPause.
 */
package com.tortavia.cling.homepage;

import app.adapter.BaseSectionAdapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingSwitchButton;
import com.tortavia.cling.baseview.ListViewEmbedScrollView;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;

import app.util2.ClingCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import cling.db.DatabaseHelper;

import app.model2.UserProfile;

public class ReminderMainV2Activity extends ClingBleBaseActivity {

    private String TAG = "ReminderMainV2Activity";
    private RelativeLayout advancedLayout;
    private RelativeLayout rootLayout;
    private View divider;
    private ClingSwitchButton reminderSwitch;
    private RelativeLayout oclockRow;
    private TextView oclockRangeText;
    private TextView oclockCountText;
    private RelativeLayout listToggleLayout;
    private TextView listToggleText;
    private TextView emptyText;
    private TextView headerText;
    private ImageView emptyImage;
    private ListViewEmbedScrollView oclockList;
    private ListViewEmbedScrollView alarmList;
    private BaseSectionAdapter oclockAdapter;
    private BaseSectionAdapter alarmAdapter;

    private int hourValue;
    private int minuteValue;
    /**
     * Keys for each row map, in the order that buildAlarmList writes them and getView reads them
     * back: hour, minute, title, weekday mask and enabled flag.
     */
    private String[] mapKeys = {"strAlarmHour", "strAlarmMin", "strTitle", "nWeekdays", "bEnable"};
    /**
     * Row view ids that getView looks up by index, so reordering this array changes which view
     * each lookup returns.
     */
    private int[] resourceIds = {R.id.tv_alarm_hour, R.id.tv_alarm_mins, R.id.tv_alarm_note, R.id.tv_alarm_day_of_week, R.id.toggle_alarm, R.id.iv_alarm_del};
    /**
     * Section data shared by both adapters; it is rebuilt from customReminders whenever a reminder
     * is loaded, toggled or deleted.
     */
    private ArrayList displayItems = new ArrayList();

    /**
     * Number of non-o'clock reminders; it is counted in loadReminders and decremented on each
     * delete, and it reaching zero switches the screen to its empty state.
     */
    private int customCount = 0;
    private UserProfile settings = null;
    /**
     * Raw result of the database query; entries of any kind can be in it, and it is null when the
     * query returns null.
     */
    private ArrayList reminderList = null;
    /**
     * Custom reminders in database order; adapter callbacks index into it with the row position.
     */
    private ArrayList customReminders = new ArrayList();
    /**
     * Hours that have an o'clock alarm; it is filled from the database in loadReminders and
     * rebuilt in buildOclockAlarms.
     */
    private ArrayList oclockHours = new ArrayList();

    /**
     * Default o'clock range of 9 to 17, used until a stored range is read from preferences.
     */
    private int oclockStartHour = 9;
    private int oclockEndHour = 17;
    private int[] oclockTimeRange = null;
    private boolean reminderEnabled = false;
    /**
     * Bits 0 to 6 each pick one weekday, so 0x7F selects all seven days.
     */
    private int weekdayMask = 0x7F; // daily
    private int defaultWeekdayMask = 0x7F;
    /**
     * True while the o'clock list is shown and false while the alarm list is shown; the list
     * toggle views flip it.
     */
    private boolean listExpanded = true;

    private void refreshAlarmList() {
        // Runs after loadReminders in onResume, so customReminders is already filled here.
        displayItems = this.buildAlarmList(customReminders);

        // When there are no custom reminders, the adapter is neither created nor updated, so the
        // list keeps whatever data it had before.
        if (displayItems != null && displayItems.size() > 0) {
            if (this.oclockAdapter == null) {
                this.oclockAdapter = new ReminderListAdapter(this, displayItems, true);
                this.oclockList.setAdapter(this.oclockAdapter);
            } else {
                this.oclockAdapter.updateData(displayItems);
            }
        }
    }

    /**
     * One adapter class serves both lists, and showSwitch picks the row style: true shows the
     * enable toggle, false shows the delete and next icons.
     */
    private class ReminderListAdapter extends BaseSectionAdapter {
        private boolean showSwitch = false;

        public ReminderListAdapter(Context context, List list, boolean showSwitch) {
            super(context, list);
            this.showSwitch = showSwitch;
        }

        @Override
        public View getView(final int position, View contentView, ViewGroup parent) {
            View v = contentView;
            if (v == null) {
                // Recycled rows are reused as they are, so every visibility and listener below is
                // set again each time to overwrite the previous row's state.
                v = this.inflater.inflate(R.layout.rowview_reminder, null);
            }

            Object item = this.getItem(position);

            TextView tvAlarmHour = null;
            TextView tvAlarmMins = null;
            ImageView ivAlarmDel = null;
            TextView tvAlarmDayOfWeek = null;
            ClingSwitchButton toggleAlarm = null;
            ImageView ivNext = null;

            if (null != item) {
                tvAlarmHour = (TextView) v.findViewById(resourceIds[0]);
                tvAlarmMins = (TextView) v.findViewById(resourceIds[1]);
                ivAlarmDel = (ImageView) v.findViewById(resourceIds[4]);
                // Partner builds shrink the delete icon to 25 by 25 dp and swap its drawable.
                if (ClingCommonUtil.isPartnerBuild()) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ivAlarmDel.getLayoutParams();
                    lp.height = DisplayUtils.dpToPx(25f);
                    lp.width = DisplayUtils.dpToPx(25f);
                    ivAlarmDel.setLayoutParams(lp);
                    ivAlarmDel.setImageDrawable(getResources().getDrawable(R.drawable.reminderlist_delete_partner));
                }
                tvAlarmDayOfWeek = (TextView) v.findViewById(resourceIds[2]);
                toggleAlarm = (ClingSwitchButton) v.findViewById(resourceIds[3]);
                ivNext = (ImageView) v.findViewById(resourceIds[5]);

                if (this.showSwitch) {
                    ivAlarmDel.setVisibility(View.GONE);
                    ivNext.setVisibility(View.GONE);
                    toggleAlarm.setVisibility(View.VISIBLE);
                } else {
                    ivAlarmDel.setVisibility(View.VISIBLE);
                    ivNext.setVisibility(View.VISIBLE);
                    toggleAlarm.setVisibility(View.GONE);
                }

                // The row's map is stored as its tag so that the row view carries its own data.
                v.setTag(item);

                Map map = (Map) item;

                // Written into the activity fields as scratch values, so they only hold the most
                // recently bound row.
                hourValue = DisplayUtils.getMapInt(map, mapKeys[0]);
                minuteValue = DisplayUtils.getMapInt(map, mapKeys[1]);

                // Zero-padded 24-hour time, for example hour 7 and minute 5 become "07:05".
                tvAlarmHour.setText(String.format(Locale.US, "%02d:%02d", hourValue, minuteValue));

                String title = DisplayUtils.getMapString(map, mapKeys[2]);
                // A null title leaves the text from the recycled row in place.
                if (title != null) {
                    tvAlarmMins.setText(title + ",");
                }

                int nWeekdays = DisplayUtils.getMapInt(map, mapKeys[3]);
                tvAlarmDayOfWeek.setText(weekdaysText(nWeekdays));

                toggleAlarm.setSwitchState(DisplayUtils.getMapBoolean(map, mapKeys[4]));
                // The listener is attached again on every bind and captures this row's position,
                // which it uses as an index into customReminders.
                toggleAlarm.setOnChangeListener(new ClingSwitchButton.SwitchChangeListener() {
                    @Override
                    public void onSwitchChanged(ClingSwitchButton buttonview, boolean isOn) {
                        ((PERIPHERAL_USER_REMINDER_CONTEXT) customReminders.get(position)).isEnable = isOn;
                        DatabaseHelper.getInstance().addReminder((PERIPHERAL_USER_REMINDER_CONTEXT) customReminders.get(position));

                        displayItems = buildAlarmList(customReminders);
                        if (oclockAdapter != null) {
                            oclockAdapter.updateData(displayItems);
                        }
                        // The device is only updated while the service is bound; otherwise the
                        // change stays in the database and is sent on a later refresh.
                        if (communicatorService != null) {
                            LogUtil.logInfo(TAG, "set smart alarm to cling");
                            communicatorService.setPeripheralUserReminderInfo();
                            communicatorService.sendUserReminder();
                        }
                    }
                });
                ivAlarmDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PERIPHERAL_USER_REMINDER_CONTEXT reminder = (PERIPHERAL_USER_REMINDER_CONTEXT) customReminders.get(position);
                        DatabaseHelper db = DatabaseHelper.getInstance();
                        // The reminder is removed from the database before it leaves the in-memory
                        // list, so both stores drop it together.
                        db.deleteReminder(reminder);
                        customReminders.remove(reminder);

                        --customCount;
                        // The last custom reminder is gone, so the empty image and text come back
                        // and the list toggle and alarm list are hidden.
                        if (customCount == 0) {
                            emptyImage.setVisibility(View.VISIBLE);
                            emptyText.setVisibility(View.VISIBLE);
                            listToggleLayout.setVisibility(View.GONE);
                            listToggleText.setVisibility(View.GONE);
                            alarmList.setVisibility(View.GONE);
                            if (displayItems != null) {
                                displayItems.clear();
                            }

                            // With the o'clock switch off and no custom reminders left, the whole
                            // reminder table is cleared.
                            if (!reminderEnabled) {
                                db.clearReminders();
                            }
                        } else {
                            // Some reminders remain, so the rows are rebuilt and pushed into the
                            // alarm list's adapter.
                            displayItems = buildAlarmList(customReminders);
                            if (alarmAdapter != null) {
                                alarmAdapter.updateData(displayItems);
                            }
                        }

                        if (communicatorService != null) {
                            LogUtil.logInfo(TAG, "setPeripheralUserReminderInfo is in");
                            communicatorService.setPeripheralUserReminderInfo();
                            communicatorService.sendUserReminder();
                        }
                    }
                });
            }

            return v;
        }
    }

    // wraps all non-o'clock reminders into a single "alarm" section
    private ArrayList buildAlarmList(ArrayList listSource) {
        // Returns an empty list when the source is null or empty; otherwise it returns one map
        // whose "alarm" value is the list of row maps, and that list can be empty if every
        // reminder is an o'clock alarm.
        ArrayList listResult = new ArrayList();

        if (listSource != null && listSource.size() > 0) {
            ArrayList listTmp = new ArrayList();
            for (int i = 0; i < listSource.size(); ++i) {
                PERIPHERAL_USER_REMINDER_CONTEXT reminder = (PERIPHERAL_USER_REMINDER_CONTEXT) listSource.get(i);
                if (!reminder.isOclockAlarm) {
                    // Each row is a plain map keyed by mapKeys, so the adapter never touches the
                    // reminder objects when it draws a row.
                    Map mapReminder = new HashMap();
                    mapReminder.put(mapKeys[0], reminder.hour);
                    mapReminder.put(mapKeys[1], reminder.minute);
                    mapReminder.put(mapKeys[2], reminder.name);
                    mapReminder.put(mapKeys[3], reminder.weekday);
                    mapReminder.put(mapKeys[4], reminder.isEnable);
                    listTmp.add(mapReminder);
                }
            }

            Map map = new HashMap();
            map.put("alarm", listTmp);
            listResult.add(map);
        }

        return listResult;
    }

    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.rl_main_layout);
        advancedLayout = (RelativeLayout) findViewById(R.id.rl_advanced);
        divider = findViewById(R.id.v_divider);
        reminderSwitch = (ClingSwitchButton) findViewById(R.id.swb_reminder);
        oclockRow = (RelativeLayout) findViewById(R.id.rl_oclock);
        oclockRangeText = (TextView) findViewById(R.id.tv_oclock_range);
        oclockCountText = (TextView) findViewById(R.id.tv_oclock_alarm_count);
        listToggleText = (TextView) findViewById(R.id.tv_alarm_list_toggle);
        emptyImage = (ImageView) findViewById(R.id.iv_alarm_empty);
        emptyText = (TextView) findViewById(R.id.tv_alarm_empty);

        // The o'clock row opens the o'clock settings screen, and the main switch turns the o'clock
        // alarms on or off.
        this.oclockRow.setOnClickListener(this.rowClickListener);
        this.reminderSwitch.setOnChangeListener(this.switchListener);
        this.listToggleLayout = (RelativeLayout) findViewById(R.id.rl_alarm_list_toggle);
        this.headerText = (TextView) findViewById(R.id.tv_alarm_list);
        this.oclockList = (ListViewEmbedScrollView) findViewById(R.id.list_oclock);
        this.alarmList = (ListViewEmbedScrollView) findViewById(R.id.list_alarm);
        // Both lists sit inside a scroll view, and leaving them unfocusable keeps them from taking
        // focus away from it.
        this.oclockList.setFocusable(false);
        this.alarmList.setFocusable(false);

        // Partner builds hide every o'clock control and the list toggle and use a white
        // background, so only custom reminders appear there.
        if (ClingCommonUtil.isPartnerBuild()) {
            emptyImage.setImageDrawable(getResources().getDrawable(R.drawable.reminderlist_empty_partner));
            divider.setVisibility(View.GONE);
            advancedLayout.setVisibility(View.GONE);
            oclockRow.setVisibility(View.GONE);
            listToggleLayout.setVisibility(View.GONE);
            rootLayout.setBackgroundColor(Color.WHITE);
        }

        // The toggle row and its label do the same thing: each flips listExpanded and switches
        // which list is shown.
        listToggleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listExpanded = !listExpanded;
                setListVisible(listExpanded);
            }
        });
        listToggleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listExpanded = !listExpanded;
                setListVisible(listExpanded);
            }
        });
        this.alarmList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtil.logInfo(TAG, "position is " + position);
                // The clicked position indexes customReminders directly, so the opened reminder
                // depends on that list matching the list's row order.
                if (customReminders != null) {
                    PERIPHERAL_USER_REMINDER_CONTEXT revContext = (PERIPHERAL_USER_REMINDER_CONTEXT) customReminders.get(position);
                    Intent intent = new Intent();
                    if (revContext.name != null) {
                        intent.putExtra("name", revContext.name);
                    }
                    intent.putExtra("hour", revContext.hour);
                    intent.putExtra("minute", revContext.minute);
                    intent.putExtra("weekday", revContext.weekday);
                    intent.putExtra("isEnable", revContext.isEnable);
                    // isEdit tells AddReminderActivity to open an existing reminder; the fields
                    // are passed one by one rather than as the object.
                    intent.putExtra("isEdit", true);
                    intent.setClass(ReminderMainV2Activity.this, AddReminderActivity.class);
                    startActivity(intent);
                }
            }
        });
    }


    // bit i of the mask selects entry i of the weekday name array
    private String weekdaysText(int mask) {
        String week = "";
        // When all seven low bits are set, the text is the single "daily" string instead of seven
        // day names.
        if ((mask & 0x7F) == 0x7F) {
            week = getString(R.string.Common_daily);
        } else {
            String[] weekArr = getResources().getStringArray(R.array.Common_ReminderWeekArray);
            int length = weekArr.length;
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++) {
                // Each set bit i adds entry i of the array followed by a space, for example mask
                // 0x05 (bits 0 and 2) gives entry 0 and entry 2; bits past the end of the array
                // are ignored.
                if (((1 << i) & mask) > 0) {
                    sb.append(weekArr[i] + " ");
                }
            }

            week = sb.toString();
        }
        return week;
    }

    private void buildOclockAlarms() {
        DatabaseHelper db = DatabaseHelper.getInstance();
        // The stored range replaces the defaults when present; index 0 is the start hour and index
        // 1 is the end hour.
        oclockTimeRange = ClingSharedPreferenceUtil.getInstance().getOclockTimeRange();
        LogUtil.logInfo(TAG, "REMINDER: OclockTimefromPreference is " + oclockTimeRange[0] + " " + oclockTimeRange[1]);
        if (oclockTimeRange != null) {
            oclockStartHour = oclockTimeRange[0];
            oclockEndHour = oclockTimeRange[1];
        }

        weekdayMask = ClingSharedPreferenceUtil.getInstance().getReminderWeekdays();
        // one o'clock alarm per hour from the start hour to the end hour, wrapping past midnight
        int startTime = oclockStartHour;
        // All existing o'clock reminders are deleted first, so each call rebuilds them from
        // nothing instead of adding to them.
        db.deleteOclockReminders();

        if (oclockHours == null) {
            oclockHours = new ArrayList();
            reminderEnabled = false;
        }
        oclockHours.clear();
        // Entries are only written while the switch is on; when it is off, this method just leaves
        // the database and oclockHours emptied.
        if (reminderEnabled) {
            // A start later than the end means the range crosses midnight, for example 22 to 2
            // gives 22 and 23 and then 0, 1 and 2, five alarms in all.
            if (startTime > oclockEndHour) {
                while (startTime <= 23) {
                    PERIPHERAL_USER_REMINDER_CONTEXT reminder = new PERIPHERAL_USER_REMINDER_CONTEXT();
                    reminder.hour = startTime;
                    reminder.minute = 0;
                    reminder.name = "o'clock alarm";
                    reminder.isOclockAlarm = true;
                    reminder.weekday = weekdayMask;
                    if (!oclockHours.contains(startTime)) {
                        oclockHours.add(startTime);
                    }
                    db.addReminder(reminder);
                    startTime++;
                }

                // The second pass starts at midnight and runs up to the end hour, including it.
                startTime = 0;
                while (startTime <= oclockEndHour) {
                    PERIPHERAL_USER_REMINDER_CONTEXT reminder = new PERIPHERAL_USER_REMINDER_CONTEXT();
                    reminder.hour = startTime;
                    reminder.minute = 0;
                    reminder.name = "o'clock alarm";
                    reminder.weekday = weekdayMask;
                    reminder.isOclockAlarm = true;
                    if (!oclockHours.contains(startTime)) {
                        oclockHours.add(startTime);
                    }
                    db.addReminder(reminder);
                    startTime++;
                }
            } else {
                // A normal range includes both ends, for example 9 to 17 gives nine alarms, and
                // equal start and end give just one.
                while (startTime <= oclockEndHour) {
                    PERIPHERAL_USER_REMINDER_CONTEXT reminder = new PERIPHERAL_USER_REMINDER_CONTEXT();
                    reminder.hour = startTime;
                    reminder.minute = 0;
                    reminder.name = "o'clock alarm";
                    reminder.isOclockAlarm = true;
                    reminder.weekday = weekdayMask;
                    if (!oclockHours.contains(startTime)) {
                        oclockHours.add(startTime);
                    }
                    db.addReminder(reminder);
                    startTime++;
                }
            }
        }
    }

    private void setListVisible(boolean visible) {
        if (visible) {
            // The expanded state shows the o'clock list and sets both the header and the toggle
            // label to the o'clock caption.
            this.alarmList.setVisibility(View.GONE);
            this.oclockList.setVisibility(View.VISIBLE);
            this.oclockList.setEnabled(false);
            this.oclockList.setItemsCanFocus(true);
            this.headerText.setText(getString(R.string.Reminder_oclock_all));
            this.listToggleText.setText(getString(R.string.Reminder_oclock_all));
            if (this.oclockAdapter == null) {
                return;
            }
            // This pushes the current displayItems into the o'clock list's adapter; if
            // refreshAlarmList has not created that adapter yet, the method returns above.
            this.oclockAdapter.updateData(this.displayItems);
        } else {
            this.alarmList.setVisibility(View.VISIBLE);
            this.oclockList.setVisibility(View.GONE);
            this.alarmList.setEnabled(true);
            this.alarmList.setItemsCanFocus(false);
            this.headerText.setText(getString(R.string.Reminder_alarms_all));
            this.listToggleText.setText(getString(R.string.Reminder_alarms_all));
            if (this.alarmAdapter == null) {
                // The alarm list's adapter is created on first use, with delete icons instead of
                // toggles.
                this.alarmAdapter = new ReminderListAdapter(this, this.displayItems, false);
                this.alarmList.setAdapter(this.alarmAdapter);
            }

            if (this.alarmAdapter == null) {
                return;
            }
            this.alarmAdapter.updateData(this.displayItems);
        }
    }

    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openActivity(ReminderNewOclockActivity.class);
        }
    };

    private ClingSwitchButton.SwitchChangeListener switchListener = new ClingSwitchButton.SwitchChangeListener() {
        @Override
        public void onSwitchChanged(ClingSwitchButton buttonview, boolean isOn) {
            // The new state goes into preferences first, because refreshSwitchState reads the
            // switch back from there instead of from this argument.
            reminderEnabled = isOn;
            ClingSharedPreferenceUtil.getInstance().setOclockEnabled(reminderEnabled);
            refreshSwitchState();
            // After each switch change the screen returns to the o'clock list.
            setListVisible(true);
        }
    };

    private void refreshSwitchState() {
        // Preferences are the source of truth for the switch, and this syncs the on-screen switch
        // and the row's enabled state to them.
        reminderEnabled = ClingSharedPreferenceUtil.getInstance().isOclockEnabled();
        this.reminderSwitch.setSwitchState(reminderEnabled);
        this.oclockRow.setEnabled(reminderEnabled);

        oclockTimeRange = ClingSharedPreferenceUtil.getInstance().getOclockTimeRange();
        if (oclockTimeRange != null) {
            oclockStartHour = oclockTimeRange[0];
            oclockEndHour = oclockTimeRange[1];
        }

        // Shows the range as whole hours, for example 9 and 17 become "09:00 - 17:00".
        String strStartTime = String.format(Locale.US, "%02d", oclockStartHour) + ":00";
        String strEndTime = String.format(Locale.US, "%02d", oclockEndHour) + ":00";
        oclockRangeText.setText(strStartTime + " - " + strEndTime);

        refreshWeekdaysText();

        // O'clock alarms are only rebuilt when the switch is on and the build is not a partner
        // build; otherwise every stored o'clock reminder is deleted.
        if (reminderEnabled && !ClingCommonUtil.isPartnerBuild()) {
            this.oclockRow.setVisibility(View.VISIBLE);
            oclockRangeText.setTextColor(getResources().getColor(R.color.colorPrimary));
            oclockCountText.setTextColor(getResources().getColor(R.color.oclockEnabledText));

            buildOclockAlarms();
        } else {
            oclockRangeText.setTextColor(getResources().getColor(R.color.disableColor));
            oclockCountText.setTextColor(getResources().getColor(R.color.disableColor));

            DatabaseHelper db = DatabaseHelper.getInstance();
            db.deleteOclockReminders();
        }

        // Both branches change the database, so the whole reminder set is sent to the device again
        // whenever the service is bound.
        if (this.communicatorService != null) {
            LogUtil.logInfo(TAG, "set OclockSwitch to cling");

            this.communicatorService.setPeripheralUserReminderInfo();
            this.communicatorService.sendUserReminder();
        }
    }

    private void refreshWeekdaysText() {
        weekdayMask = ClingSharedPreferenceUtil.getInstance().getReminderWeekdays();
        // A stored mask of 0 would select no days, so the display falls back to every day (0x7F).
        if (weekdayMask == 0) {
            weekdayMask = defaultWeekdayMask;
        }
        oclockCountText.setText(weekdaysText(weekdayMask));
    }

    private void loadReminders() {
        // The empty state is shown first and is only hidden further down, once at least one custom
        // reminder is found.
        emptyText.setVisibility(View.VISIBLE);
        emptyImage.setVisibility(View.VISIBLE);

        this.reminderList = DatabaseHelper.getInstance().getRemindersByClock(true);
        if (this.reminderList == null) {
            // A null result is treated as "no reminders": the switch and o'clock row are turned
            // off and the list toggle is hidden.
            reminderSwitch.setSwitchState(false);
            this.oclockRow.setEnabled(false);
            listToggleLayout.setVisibility(View.GONE);
            listToggleText.setVisibility(View.GONE);
            reminderEnabled = false;
        } else {
            LogUtil.logInfo(TAG, "marrlistReminder.size() is " + this.reminderList.size());
            customCount = 0;
            if (customReminders != null) {
                // customReminders and customCount are reset before the loop so that repeated
                // resumes rebuild them rather than add to them.
                customReminders.clear();
            }
            for (Object item : this.reminderList) {
                PERIPHERAL_USER_REMINDER_CONTEXT context = (PERIPHERAL_USER_REMINDER_CONTEXT) item;
                // Null entries are skipped, so they count neither as o'clock hours nor as custom
                // reminders.
                if (context == null) {
                    continue;
                }

                if (context.isOclockAlarm) {
                    this.oclockHours.add(context.hour);
                    LogUtil.logInfo(TAG, "the oclock is " + context.hour);
                } else {
                    ++customCount;
                    customReminders.add(context);
                }
            }

            if (customCount == 0) {
                listToggleLayout.setVisibility(View.GONE);
                listToggleText.setVisibility(View.GONE);
            } else {
                // With custom reminders present, the o'clock list is shown first and only the
                // toggle view that fits the build type is made visible.
                oclockList.setVisibility(View.VISIBLE);
                alarmList.setVisibility(View.GONE);

                if (!ClingCommonUtil.isPartnerBuild()) {
                    listToggleLayout.setVisibility(View.VISIBLE);
                } else {
                    listToggleText.setVisibility(View.VISIBLE);
                }
                emptyImage.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
            }
        }
    }

    // region navigation bar view callback

    @Override
    protected void initNavBar() {
        this.navBar = (NavigationBarView) findViewById(R.id.navigation_bar);
    }

    @Override
    protected void onNavText2Clicked() {
        // The nav bar's right image (the add icon set in onCreate) opens the screen for a new
        // reminder.
        this.openActivity(AddReminderActivity.class);
    }

    @Override
    protected void onNetworkReady() {

    }

    @Override
    protected void onServiceReady() {

        // Reminders held in shared preferences are copied into the database once the service is
        // ready and then sent to the device.
        Set<PERIPHERAL_USER_REMINDER_CONTEXT> ulis = ClingSharedPreferenceUtil.getInstance().getReminders2(true);

        if (ulis != null) {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance();
            for (PERIPHERAL_USER_REMINDER_CONTEXT p : ulis) {
                dbHelper.addReminder(p);
            }
            this.communicatorService.setPeripheralUserReminderInfo();
            this.communicatorService.sendUserReminder();
        }
        // The reminders in preferences are removed whether or not any were found, so this copy
        // happens at most once per stored batch.
        ClingSharedPreferenceUtil.getInstance().

                removeReminders();
    }

    // endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);

        // navBar is used here, after super.onCreate, which is where the base activity is expected
        // to have called initNavBar to assign it.
        this.navBar.setNavTitle(getString(R.string.Title_Reminder));
        this.navBar.setNavRightImage(R.drawable.reminder_add);
        this.navBar.setNavRightImageSize(DisplayUtils.dpToPx(25f), DisplayUtils.dpToPx(25f));
        this.navBar.setNavRightImageScaleType(ImageView.ScaleType.FIT_CENTER);
        this.navBar.offsetNavRightView(DisplayUtils.dpToPx(10f));
        this.navBar.setNavRightClickable(true);
        if (ClingCommonUtil.isPartnerBuild()) {
            this.navBar.setNavRightImage(R.drawable.reminder_add_partner);
        }

        // initViews is called once here; the reminder data is loaded later, in onResume.
        initViews();

    }

    @Override
    protected void setActivityContentLayout() {
        this.setContentView(R.layout.activity_alarm_list);
    }

    @Override
    protected void onPause() {
        LogUtil.logInfo(TAG, "onPause is in");
        super.onPause();
        // The service is unbound on every pause, matching the bind done in onResume.
        this.unbindBleService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.logInfo(TAG, "onResume is in");
        // loadReminders must run before refreshAlarmList, because the list is built from the
        // customReminders it fills, and refreshSwitchState must run before the list is drawn so
        // that the o'clock entries in the database are already rebuilt.
        this.bindBleService();
        loadReminders();
        refreshSwitchState();
        refreshAlarmList();
        setListVisible(true);
    }
}

/*
 * Shows the reminder list screen, toggles the weekend alarm and manages hourly "o'clock" alarms on
 * a paired device. onCreate sets up the nav bar, binds views, prepares o'clock state and attaches
 * the switch and click listeners. Each onResume binds the BLE service, drops old reminder rows and
 * rebuilds them from DatabaseHelper. Switch changes write to shared preferences, the database or a
 * server profile request, then push reminders to the device through communicatorService. The
 * fields oclockHours, oclockStart/oclockEnd, oclockEnabled and alarmCountExcludingOclock are
 * shared state that the listeners, loadReminders and updateOclockRange all read and rewrite.
 */
package com.tortavia.cling.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpResponse;

import cling.db.DatabaseHelper;

import app.model2.UserProfile;

import app.net.ServerRequest;
import app.net.ResponseListener;

@Deprecated
public class NewReminderActivity extends ClingBleBaseActivity {
    /**
     * Passed to LogUtil.enableTag in onCreate and to every log call in this class.
     */
    private String TAG = "NewReminderActivity";
    private TableLayout reminderContainer = null;
    private Switch weekendSwitch = null;

    private RelativeLayout oclockLayout = null;
    private TextView oclockRangeText = null;
    private Switch oclockSwitch = null;
    private ImageView emptyImage = null;

    /**
     * Recounted by loadReminders after onResume resets it to 0, and decremented by each row's
     * delete icon. At 0 the empty image shows. The o'clock switch uses it to choose between
     * clearing all reminders and deleting only the o'clock ones.
     */
    private int alarmCountExcludingOclock = 0;          // Exclude the o'clock alert and count the number of reminders
    private UserProfile deviceConfig = null;
    /**
     * Raw list from getRemindersByClock(true); its elements are cast to
     * PERIPHERAL_USER_REMINDER_CONTEXT when read.
     */
    private ArrayList         reminders;                // Hold all the reminders
    /**
     * Holds boxed Integer hours. rebuildOclockAlarms skips duplicates, but loadReminders adds
     * without checking, so onResume clears the list before reloading.
     */
    private ArrayList oclockHours = new ArrayList();                // Hold the hours which have oclock alarm
    private int               oclockStart = 0;          // Hold o'clock beginning time
    private int               oclockEnd = 0;            // Hold o'clock end time
    private boolean           oclockEnabled = false;     // Hold o'clock switch value
    /**
     * Read by index: [0] is the start hour and [1] is the end hour.
     */
    private int[]             savedOclockTime = null;    // Hold the o'clock time stored in sharedpreference

    //region ResponseListener        Listening to network responses
    //  Received the network's response
    //
    private ResponseListener responseListener = new ResponseListener() {
        @Override
        public boolean onResponse(ServerRequest request, HashMap httpResponseDict)
        {
            // Responses are told apart by URL prefix built from networkService.mServerBaseUrl. Any
            // other URL falls through to return false.
            if (request.url.startsWith(networkService.mServerBaseUrl + "user/profile/edit"))
            {
                //200 success
                if (httpResponseDict.get("status_code").equals("200"))
                {
                    LogUtil.logInfo(TAG, "setUserProfile had the response");
                    // A successful profile edit fetches the profile again for this
                    // listener.
                    refetchUserProfile(responseListener);
                }
            }

            else if (request.url.startsWith(networkService.mServerBaseUrl + "user/profile/get"))
            {
                LogUtil.logInfo(TAG, "getUserProfile had the response");
                if (httpResponseDict.get("status_code").equals("200"))
                {
                    // With no communicator only a log line is written, so the fetched config is
                    // not pushed to the device.
                    if (communicatorService != null)
                    {
                        LogUtil.logInfo(TAG, "setdeviceconfig");
                        // The config context flag is set before setupDeviceDirectly is called, in
                        // that order.
                        communicatorService.setDeviceCfgCtx(true);
                        communicatorService.setupDeviceDirectly();
                    }
                    else
                    {
                        LogUtil.logInfo(TAG, "mClingCommService == null");
                    }

                }
            }
            return false;
        }

        // This callback and the three below do nothing for this screen.
        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response)
        {
            return false;
        }

        @Override
        public void onResponse(ServerRequest request, String result)
        {

        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object result)
        {

        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object data)
        {

        }

    };
    //endregion
    //region OnClickListener For Oclock Enter

    //  The click event of oclock
    //
    private View.OnClickListener oclockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // When the user comes back, onResume reloads o'clock hours from the database, so the
            // range text reflects changes made there.
            openActivity(AddOclockActivity.class);
        }
    };

    //endregion
    //region OnCheckedChangeListener   monitor the state of the weekendSwitch

    private CompoundButton.OnCheckedChangeListener weekendCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {

            // Alpha 1 for on and 0.6 for off, the same styling updateWeekendSwitch applies.
            // weekendAlarm is kept as 1 or 0.
            if (isChecked)
            {
                weekendSwitch.setAlpha(1);
                deviceConfig.deviceCfg.weekendAlarm = 1;
            }
            else
            {
                weekendSwitch.setAlpha(0.6f);
                deviceConfig.deviceCfg.weekendAlarm = 0;
            }

            // The body nests the value as {"device_cfg": {"devicecfg_weekend_alarm": 0 or 1}}.
            HashMap userInfo = new HashMap();

            if ((deviceConfig != null) && (deviceConfig.deviceCfg != null))
            {
                userInfo.put("devicecfg_weekend_alarm", deviceConfig.deviceCfg.weekendAlarm);
                HashMap reqDict = new HashMap();
                reqDict.put("device_cfg", userInfo);
                // The request passes this activity's responseListener, so its reply reaches the
                // onResponse handler above.
                ServerRequest serverRequest = new ServerRequest("setUserProfile", reqDict, NewReminderActivity.this.responseListener);
                // If addRequest throws, the stack trace is printed and swallowed. The switch and
                // the local deviceConfig keep the new value even though nothing was sent.
                try
                {
                    networkService.addRequest(serverRequest);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        }
    };

    //endregion
    //region OnCheckedChangeListener   monitor the state of the oclockSwitch

    private CompoundButton.OnCheckedChangeListener oclockCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Assigned first because rebuildOclockAlarms reads oclockEnabled to decide whether to
            // add any alarms.
            oclockEnabled = isChecked;
            LogUtil.logInfo(TAG, "mOclockEnable is " + oclockEnabled);
            oclockLayout.setEnabled(oclockEnabled);
            // Persisted so initOclockState and updateOclockRange later read the same value.
            ClingSharedPreferenceUtil.getInstance().setOclockEnabled(oclockEnabled);
            if (!oclockEnabled)
            {
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
                // With no regular reminders left, the whole reminder store is cleared. Otherwise
                // only the o'clock entries are deleted so regular reminders survive.
                if (alarmCountExcludingOclock <= 0)
                {
                    databaseHelper.clearReminders();
                }
                else
                {
                    databaseHelper.deleteOclockReminders();
                }
            }
            else
            {
                // Order matters: rebuildOclockAlarms refills oclockHours, which updateOclockRange
                // then reads to format the range text.
                rebuildOclockAlarms(); // save to database
                updateOclockRange(); // update oclockRange view
            }
            // After the database changes, the reminder info is refreshed and then sent to the
            // device, in that order.
            if (communicatorService != null)
            {
                LogUtil.logInfo(TAG, "set OclockSwitch to cling");
                communicatorService.setPeripheralUserReminderInfo();
                communicatorService.sendUserReminder();
            }
        }
    };

    /**
     * Attached to each reminder row in onResume. It reads the reminder stored as the row's tag by
     * addReminderRow.
     */
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent();
            PERIPHERAL_USER_REMINDER_CONTEXT tag = (PERIPHERAL_USER_REMINDER_CONTEXT) v.getTag();
            // "name" is only added when present, while "hour" and "minute" are always passed to
            // AddReminderActivity.
            if (tag.name != null)
            {
                intent.putExtra("name", tag.name);
            }
            intent.putExtra("hour", tag.hour);
            intent.putExtra("minute", tag.minute);
            intent.setClass(NewReminderActivity.this, AddReminderActivity.class);
            NewReminderActivity.this.startActivity(intent);
        }
    };

    //region rebuildOclockAlarms Rebuild oclock alarms into the database

    /**
     * Rebuilt the o'clock alarm here
     */

    private void rebuildOclockAlarms()
    {
        // Reads the range from shared preferences and deletes every o'clock reminder. When
        // enabled, it then adds one reminder at minute 0 for each hour in the range, wrapping past
        // midnight, and records those hours in oclockHours.
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

        //before filter the change oclockrange
        savedOclockTime = ClingSharedPreferenceUtil.getInstance().getOclockTimeRange();
        // Indexes 0 and 1 are read here, so the stored range must hold at least two values.
        LogUtil.logInfo(TAG, "REMINDER: OclockTimefromPreference is " + savedOclockTime[0] + " " + savedOclockTime[1]);
        int hour = savedOclockTime[0];
        oclockStart = hour;
        oclockEnd = savedOclockTime[1];
        // Deletion runs whether or not the alarms are enabled, so a disabled state leaves no
        // o'clock rows and an empty oclockHours.
        databaseHelper.deleteOclockReminders();
        if (oclockHours == null)
        {
            oclockHours = new ArrayList();
        }
        oclockHours.clear();
        if (oclockEnabled)
        {
            // Add oclock alarm based on oclockStart and oclockEnd time
            if (hour > oclockEnd)
            {
                // Wrapping range: with start 22 and end 2, this loop adds 22 and 23, and the loop
                // below adds 0, 1 and 2, five alarms in all.
                while (hour <= 23)
                {
                    PERIPHERAL_USER_REMINDER_CONTEXT reminder = new PERIPHERAL_USER_REMINDER_CONTEXT();
                    reminder.hour = hour;
                    reminder.minute = 0;
                    reminder.name = "o'clock alarm";
                    reminder.isOclockAlarm = true;
                    // The hour is autoboxed, so contains compares Integer values.
                    if (!oclockHours.contains(hour))
                    {
                        oclockHours.add(hour);
                    }
                    databaseHelper.addReminder(reminder);
                    hour++;
                }
                // Covers the part after midnight, from 0 through oclockEnd inclusive.
                for (int i = 0; i <= oclockEnd; i++)
                {
                    PERIPHERAL_USER_REMINDER_CONTEXT reminder = new PERIPHERAL_USER_REMINDER_CONTEXT();
                    reminder.hour = i;
                    reminder.minute = 0;
                    reminder.name = "o'clock alarm";
                    reminder.isOclockAlarm = true;
                    if (!oclockHours.contains(i))
                    {
                        oclockHours.add(i);
                    }
                    databaseHelper.addReminder(reminder);
                }
            }
            else
            {
                // Plain range: start 8 and end 20 adds 13 alarms, and start equal to end adds
                // exactly one.
                while (hour <= oclockEnd)
                {
                    PERIPHERAL_USER_REMINDER_CONTEXT reminder = new PERIPHERAL_USER_REMINDER_CONTEXT();
                    reminder.hour = hour;
                    reminder.minute = 0;
                    reminder.name = "o'clock alarm";
                    reminder.isOclockAlarm = true;
                    if (!oclockHours.contains(hour))
                    {
                        oclockHours.add(hour);
                    }
                    databaseHelper.addReminder(reminder);
                    hour++;
                }
            }
        }
    }

    //endregion

    //region bindViews Bind the associated view to the instance field

    protected void bindViews()
    {
        // Must run before onCreate attaches listeners, since those calls dereference these fields.
        reminderContainer = (TableLayout) findViewById(R.id.reminder_layout);
        weekendSwitch = (Switch) findViewById(R.id.swc_weeket_btn);
        oclockLayout = (RelativeLayout) findViewById(R.id.oclock_layout);
        oclockRangeText = (TextView) findViewById(R.id.oclock_time);
        oclockSwitch = (Switch) findViewById(R.id.swc_oclock);
    }

    //endregion
    //region initOclockState
    /*
        initiailization oclock state
     */
    protected void initOclockState()
    {
        // When enabled, it returns without touching the database. Otherwise it deletes o'clock
        // reminders, and rebuildOclockAlarms then sees oclockEnabled false, so it adds none and
        // only empties oclockHours.
        oclockEnabled = ClingSharedPreferenceUtil.getInstance().isOclockEnabled();
        if (oclockEnabled)
        {
            return;
        }
        else
        {
            if (!oclockEnabled)
            {
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
                databaseHelper.deleteOclockReminders();
            }
            rebuildOclockAlarms();
        }
    }

    //endregion

    //region setupNavBar  Setting up the NavBar

    protected void setupNavBar()
    {
        int navRightImageWidth;
        // The right nav icon is a 25dp square, shifted by 15dp, both converted to pixels.
        navRightImageWidth = DisplayUtils.dipToPx(25.0F);
        int offset;
        offset = DisplayUtils.dipToPx(15.0F);
        navBar.setNavTitle(getString(R.string.reminders));
        navBar.setNavRightImage(R.drawable.add);
        navBar.setNavRightImageSize(navRightImageWidth, navRightImageWidth);
        navBar.setNavRightImageScaleType(ImageView.ScaleType.FIT_CENTER);
        navBar.offsetNavRightView(offset);
    }

    //endregion
    //region updateOclockRange   update the time range of oclock

    protected void updateOclockRange()
    {
        // Re-read from preferences so the switch and layout below reflect the stored value.
        oclockEnabled = ClingSharedPreferenceUtil.getInstance().isOclockEnabled();
        //  Updata oclock view
        if (oclockHours.size() > 0)
        {
            // Sorting puts consecutive hours side by side. A wrapped range 22..2 sorts to
            // [0,1,2,22,23].
            Collections.sort(oclockHours);
            String startTime = null;
            String endTime = null;
            LogUtil.logInfo(TAG, "mOclockSort is " + oclockHours.toString() + " size is " + oclockHours.size());
            int i = 0;
            oclockStart = (Integer) oclockHours.get(0);
            oclockEnd = (Integer) oclockHours.get(0);
            while (i < (oclockHours.size() - 1))
            {
                // At the first gap, the start becomes the hour after it and the end the hour
                // before it. For [0,1,2,22,23] the gap between 2 and 22 gives start 22 and end 2,
                // shown as "22:00 - 02:00".
                if ((Integer) oclockHours.get(i) != ((Integer) oclockHours.get(i + 1)) - 1)
                {
                    oclockStart = (Integer) oclockHours.get(i + 1);
                    oclockEnd = (Integer) oclockHours.get(i);
                    LogUtil.logInfo(TAG, "mOclockSort is not sequent, mOclockStart is " + oclockStart + " mOclockEnd is " + oclockEnd);
                    break;
                }
                // With no gap so far, the range runs from the first hour to the latest one
                // checked. For example, [8..20] gives 08:00 - 20:00. A single hour is both start
                // and end.
                oclockStart = (Integer) oclockHours.get(0);
                oclockEnd = (Integer) oclockHours.get(i + 1);
                LogUtil.logInfo(TAG, "mOclockSort is sequent, mOclockStart is " + oclockStart + " mOclockEnd is " + oclockEnd);
                i++;
            }
            // Pads to two digits, so 8 becomes "08:00". Both ends are padded the same way.
            if (oclockStart < 10)
            {
                startTime = "0" + oclockStart + ":00";
            }
            else
            {
                startTime = oclockStart + ":00";
            }

            if (oclockEnd < 10)
            {
                endTime = "0" + oclockEnd + ":00";
            }
            else
            {
                endTime = oclockEnd + ":00";
            }
            oclockRangeText.setText(startTime + " - " + endTime);
        }
        else
        {
            // An empty list resets both ends to 0 and shows "00:00 - 00:00".
            oclockStart = 0;
            oclockEnd = 0;
            oclockRangeText.setText("00:00 - 00:00");

        }

        oclockLayout.setEnabled(oclockEnabled);
        // setChecked notifies oclockCheckedListener when the state changes, which can rebuild
        // alarms and resend reminders to the device.
        oclockSwitch.setChecked(oclockEnabled);
    }

    //endregion
    //region updateWeekendSwitch

    protected void updateWeekendSwitch()
    {
        // weekendAlarm 0 shows the switch dimmed and off, and any other value shows it on. If
        // setChecked changes the state, weekendCheckedListener fires and sends a profile request.
        deviceConfig = DeviceState.getInstance().getHelper();
        if (deviceConfig.deviceCfg.weekendAlarm == 0)
        {
            weekendSwitch.setAlpha(0.6f);
            weekendSwitch.setChecked(false);
        }
        else
        {
            weekendSwitch.setAlpha(1);
            weekendSwitch.setChecked(true);
        }
    }


    protected void loadReminders()
    {
        updateWeekendSwitch();     // Set the switch to the state at startup

        // Get all reminders
        reminders = DatabaseHelper.getInstance().getRemindersByClock(true);

        emptyImage = (ImageView) (findViewById(R.id.reminder_empty));
        // Starts visible and is hidden as soon as a reminder that is not an o'clock alarm is
        // found.
        emptyImage.setVisibility(View.VISIBLE);

        // A null list turns the o'clock switch off. If it was on, this fires
        // oclockCheckedListener.
        if (reminders == null)
        {
            LogUtil.logInfo(TAG, "marrlistReminder  is null");

            //  Update the view if reminders is空，set oclockSwitch to false
            oclockSwitch.setChecked(false);
            oclockLayout.setEnabled(false);
            oclockRangeText.setText("00:00 - 00:00");
        }
        else
        {
            LogUtil.logInfo(TAG, "marrlistReminder.size() is " + reminders.size());
            for (Iterator iterator = reminders.iterator(); iterator.hasNext(); )
            {
                PERIPHERAL_USER_REMINDER_CONTEXT reminder = (PERIPHERAL_USER_REMINDER_CONTEXT) iterator.next();
                if (reminder != null)
                {
                    // O'clock reminders only add their hour to oclockHours and get no row. Every
                    // other reminder is counted and gets a row.
                    if (reminder.isOclockAlarm)
                    {
                        oclockHours.add(reminder.hour);
                        LogUtil.logInfo(TAG, "the oclock is " + reminder.hour);
                    }
                    else
                    {
                        alarmCountExcludingOclock++;
                        // Hide the image shown when the reminder is empty
                        emptyImage.setVisibility(View.GONE);

                        //  Add a view for each reminder
                        addReminderRow(reminder);
                    }
                }
            }
            // Only reached when the list is non-null; the null branch sets the range text itself.
            updateOclockRange();
        }
    }

    @Override
    protected void initNavBar()
    {
        navBar = ((NavigationBarView) findViewById(R.id.nbv_navbar));
    }

    @Override
    protected void setNavStyleDefault()
    {
        super.setNavStyleDefault();
    }

    @Override
    protected void onNavText2Clicked()
    {
        // Opens AddReminderActivity with no extras, unlike rowClickListener, which passes the
        // row's name, hour and minute.
        openActivity(AddReminderActivity.class);
    }

    //region addReminderRow     Add an interface for a reminder

    protected void addReminderRow(final PERIPHERAL_USER_REMINDER_CONTEXT reminder)
    {
        // Inflated with no parent. It is attached to reminderContainer at the end of this method.
        View reminderRow = getLayoutInflater().inflate(R.layout.row_reminder_b, null);
        TextView timeText = (TextView) reminderRow.findViewById(R.id.reminder_time_b);
        TextView nameText = (TextView) reminderRow.findViewById(R.id.reminder_name_b);
        ImageView deleteIcon = (ImageView) reminderRow.findViewById(R.id.delete);
        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        String hourStr;
        // Zero-pads both parts, so hour 7 and minute 5 display as "07:05".
        if (reminder.hour < 10)
        {
            hourStr = "0" + (String.valueOf(reminder.hour));
        }
        else
        {
            hourStr = String.valueOf(reminder.hour);
        }
        if (reminder.minute < 10)
        {
            timeText.setText(hourStr + ":0" + reminder.minute);
        }
        else
        {
            timeText.setText(hourStr + ":" + String.valueOf(reminder.minute));
        }

        if (reminder.name != null)
        {
            nameText.setText(reminder.name);
        }

        // The tag is the reminder itself, which rowClickListener reads back on click.
        reminderRow.setTag(reminder);

        // Deleting removes the reminder from the database and decrements the count. At 0 the empty
        // image returns, and with o'clock off the store is cleared. Reminders are then resent to
        // the device and the row is removed.
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                databaseHelper.deleteReminder(reminder);
                alarmCountExcludingOclock--;
                if (alarmCountExcludingOclock == 0)
                {
                    NewReminderActivity.this.emptyImage.setVisibility(View.VISIBLE);
                    if (!oclockEnabled)
                    {
                        databaseHelper.clearReminders();
                    }
                }
                if (NewReminderActivity.this.communicatorService != null)
                {
                    LogUtil.logInfo(TAG, "setPeripheralUserReminderInfo is in");
                    NewReminderActivity.this.communicatorService.setPeripheralUserReminderInfo();
                    NewReminderActivity.this.communicatorService.sendUserReminder();
                }
                NewReminderActivity.this.reminderContainer.removeView(reminderRow);
            }
        });
        // Rows are appended after the two fixed children, matching the offset 2 that onResume
        // uses.
        this.reminderContainer.addView(reminderRow);
    }

    //endregion

    //region onServiceReady  move stored reminders into the database and send them to the device

    @Override
    protected void onServiceReady()
    {
        // Reminders held in shared preferences are added to the database one by one and then sent
        // to the device.
        Set<PERIPHERAL_USER_REMINDER_CONTEXT> migReminder = ClingSharedPreferenceUtil.getInstance().getReminders2(true);
        if (migReminder != null)
        {
            PERIPHERAL_USER_REMINDER_CONTEXT reminder = null;
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
            for (Iterator iterator = migReminder.iterator(); iterator.hasNext(); )
            {
                reminder = (PERIPHERAL_USER_REMINDER_CONTEXT) iterator.next();
                databaseHelper.addReminder(reminder);
            }
            communicatorService.setPeripheralUserReminderInfo();
            communicatorService.sendUserReminder();
        }
        // Runs whether or not any reminders were found, so a stored set is not added again on a
        // later call.
        ClingSharedPreferenceUtil.getInstance().removeReminders();
    }

    //endregion

    //region onNetworkReady

    @Override
    protected void onNetworkReady()
    {

    }

    //endregion

    //region onCreate   function executed when the interface is created

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Enabled before any log call so this activity's messages are shown.
        LogUtil.enableTag(TAG);
        setupNavBar();
        bindViews();
        // Listeners are attached after this call. The setChecked calls made later in onResume by
        // loadReminders therefore reach them when a state changes.
        initOclockState();              //initialization oclock state
        weekendSwitch.setOnCheckedChangeListener(weekendCheckedListener);
        oclockLayout.setOnClickListener(oclockClickListener);
        oclockSwitch.setOnCheckedChangeListener(oclockCheckedListener);
    }

    //endregion
    //region onPause
    @Override
    protected void onPause()
    {
        LogUtil.logInfo(TAG, "onPause is in");
        super.onPause();
        // Paired with bindBleService in onResume, so the service is bound only while this screen
        // is in the foreground.
        unbindBleService();
    }

    @Override
    protected void setActivityContentLayout()
    {
        setContentView(R.layout.rlyt_reminders_b);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        LogUtil.logInfo(TAG, "onResume is in");
        bindBleService();
        // The count includes the two fixed rows at the top of the table, which removeViews below
        // keeps.
        int childCount = reminderContainer.getChildCount();
        LogUtil.logInfo(TAG, "ChildCount is " + childCount);

        // Remove all rows after the first two
        reminderContainer.removeViews(2, childCount - 2);
        // Counters are reset before loadReminders recounts them, so repeated resumes do not double
        // the count or the hours.
        alarmCountExcludingOclock = 0;
        oclockHours.clear();
        loadReminders();
        RelativeLayout alarmItemView;
        if (alarmCountExcludingOclock > 0)
        {
            LogUtil.logInfo(TAG, "mAlarmNumExcludeOclock is " + alarmCountExcludingOclock);
            // Reminder rows sit at indexes 2 through count+1 in the order loadReminders added
            // them. For example, 3 reminders are children 2, 3 and 4. Each is cast to
            // RelativeLayout.
            for (int i = 2; i < (alarmCountExcludingOclock + 2); i++)
            {
                alarmItemView = (RelativeLayout) reminderContainer.getChildAt(i);
                alarmItemView.setOnClickListener(rowClickListener);
            }
        }
    }

}
